// Stand-in for the 3DS SDK (not served): the plain challenge screen, with the ACS's text. Submit
// sends the typed OTP to the ACS and completes with the status it answers, cancel ends as
// cancelled, and no answer within the timeout ends as timed out.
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
import com.wibmo.threeds2.sdk.event.RuntimeErrorEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

final class ChallengeScreen extends Dialog {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout;
    private final UiCustomization ui;

    ChallengeScreen(Activity activity, UiCustomization ui, ChallengeParameters challenge, String sdkTransactionID,
                    ChallengeStatusReceiver receiver, int timeoutMinutes) throws JSONException {
        super(activity);
        // The stub reads acsSignedContent as plain JSON and shows its challengeInfoText at once,
        // whereas in EMV 3DS it is a JWS that the SDK verifies, carrying the ACS URL and the ACS's
        // ephemeral key, and the screen's text comes from the ACS's first CRes.
        JSONObject content = new JSONObject(challenge.getAcsSignedContent());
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
        TextView info = text(activity, content.getString("challengeInfoText"));
        info.setTag("info");
        layout.addView(info);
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
            // The CReq goes out as plain JSON with only these four fields, whereas an EMV 3DS SDK
            // encrypts each CReq and CRes under keys agreed with the ACS.
            Map<String, String> creq = Map.of("messageType", "CReq", "acsTransID", challenge.getAcsTransactionID(),
                    "sdkTransID", sdkTransactionID, "challengeDataEntry", otp.getText().toString());
            new Thread(() -> {
                JSONObject cres = post(content.optString("acsURL"), new JSONObject(creq));
                handler.post(() -> {
                    if (!isShowing()) return;
                    close();
                    if (cres.has("transStatus")) receiver.completed(new CompletionEvent(sdkTransactionID, cres.optString("transStatus"), null));
                    else receiver.runtimeError(new RuntimeErrorEvent("RE02", cres.optString("errorDescription")));
                });
            }).start();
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

    /** The ACS's JSON answer, or the failure as its errorDescription. */
    private static JSONObject post(String url, JSONObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            return new JSONObject(Map.of("errorDescription", String.valueOf(e.getMessage())));
        }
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
