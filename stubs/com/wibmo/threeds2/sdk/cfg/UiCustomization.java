// Stand-in for the 3DS SDK (not served): the look of the challenge screen. Unset values keep the
// screen's defaults.
package com.wibmo.threeds2.sdk.cfg;

public final class UiCustomization {
    public enum FontType { ROBOTO_MEDIUM, ROBOTO_REGULAR }

    public enum ButtonTextTransformType { LOWER_CASE, UPPER_CASE }

    private String primaryColor;
    private String textColor;
    private String buttonTextColor;
    private FontType fontType;
    private String buttonTextTransform;

    /** Toolbar and submit button background, "#RGB" or "#RRGGBB". */
    public String getPrimaryColor() { return primaryColor; }
    public void setPrimaryColor(String primaryColor) { this.primaryColor = primaryColor; }
    public String getTextColor() { return textColor; }
    public void setTextColor(String textColor) { this.textColor = textColor; }
    public String getButtonTextColor() { return buttonTextColor; }
    public void setButtonTextColor(String buttonTextColor) { this.buttonTextColor = buttonTextColor; }
    public FontType getFontType() { return fontType; }
    public void setFontType(FontType fontType) { this.fontType = fontType; }
    /** The name of a {@link ButtonTextTransformType}. */
    public String getButtonTextTransform() { return buttonTextTransform; }
    public void setButtonTextTransform(String buttonTextTransform) { this.buttonTextTransform = buttonTextTransform; }
}
