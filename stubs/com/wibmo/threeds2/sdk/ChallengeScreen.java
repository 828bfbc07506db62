// Stand-in for the 3DS SDK (not served): the plain challenge screen. Submit completes with "Y",
// cancel ends as cancelled, and no answer within the timeout ends as timed out.
package com.wibmo.threeds2.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wibmo.threeds2.sdk.cfg.UiCustomization;
import com.wibmo.threeds2.sdk.event.ACSPageEvents;
import com.wibmo.threeds2.sdk.event.CompletionEvent;

import java.util.Locale;

final class ChallengeScreen extends Dialog {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout;
    private final UiCustomization ui;

    ChallengeScreen(Activity activity, UiCustomization ui, String sdkTransactionID,
                    ChallengeStatusReceiver receiver, int timeoutMinutes) {
        super(activity);
        this.ui = ui;
        setCancelable(false);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = text(activity, "Purchase authentication");
        setColor(ui.getPrimaryColor(), title::setBackgroundColor);
        EditText otp = new EditText(activity);
        otp.setTag("otp");
        otp.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button submit = button(activity, "Submit");
        setColor(ui.getPrimaryColor(), submit::setBackgroundColor);
        Button cancel = button(activity, "Cancel");
        layout.addView(title);
        layout.addView(text(activity, "Enter the one-time password sent to your phone."));
        layout.addView(otp);
        layout.addView(submit);
        layout.addView(cancel);
        setContentView(layout);

        timeout = () -> {
            close();
            receiver.timedout();
        };
        submit.setOnClickListener(v -> {
            receiver.acsPageActionTaken(ACSPageEvents.SUBMIT_OTP);
            close();
            receiver.completed(new CompletionEvent(sdkTransactionID, "Y", null));
        });
        cancel.setOnClickListener(v -> {
            close();
            receiver.cancelled(new CompletionEvent(sdkTransactionID, "N", "Challenge cancelled by the user"));
        });
        setOnShowListener(d -> receiver.acsPageActionTaken(ACSPageEvents.THREEDS_ACS_LOADED));
        handler.postDelayed(timeout, timeoutMinutes * 60_000L);
    }

    void close() {
        handler.removeCallbacks(timeout);
        dismiss();
    }

    private TextView text(Activity activity, String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        setColor(ui.getTextColor(), view::setTextColor);
        if (ui.getFontType() != null) {
            view.setTypeface(Typeface.create(ui.getFontType() == UiCustomization.FontType.ROBOTO_MEDIUM
                    ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        }
        return view;
    }

    private Button button(Activity activity, String label) {
        Button button = new Button(activity);
        button.setTag(label.toLowerCase(Locale.ROOT));
        String transform = ui.getButtonTextTransform();
        button.setText(UiCustomization.ButtonTextTransformType.UPPER_CASE.name().equals(transform) ? label.toUpperCase(Locale.ROOT)
                : UiCustomization.ButtonTextTransformType.LOWER_CASE.name().equals(transform) ? label.toLowerCase(Locale.ROOT) : label);
        setColor(ui.getButtonTextColor(), button::setTextColor);
        return button;
    }

    private interface ColorSetter {
        void set(int color);
    }

    /** "#RGB" is widened to "#RRGGBB"; an unset colour leaves the default. */
    private static void setColor(String color, ColorSetter setter) {
        if (color == null) return;
        String hex = color.length() == 4
                ? "#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3)
                : color;
        setter.set(Color.parseColor(hex));
    }
}
