// Stand-in for the 3DS SDK (not served): one payment's authentication data and its challenge.
package com.wibmo.threeds2.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.wibmo.threeds2.sdk.cfg.UiCustomization;
import com.wibmo.threeds2.sdk.event.ErrorMessage;
import com.wibmo.threeds2.sdk.event.ProtocolErrorEvent;
import com.wibmo.threeds2.sdk.event.RuntimeErrorEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public final class Transaction {
    private static final int B64 = Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING;

    private final AuthenticationRequestParameters parameters;
    private final UiCustomization uiCustomization;
    private ChallengeScreen challengeScreen;
    private boolean closed;

    Transaction(Context context, String sdkAppID, String sdkReferenceNumber, String messageVersion, UiCustomization uiCustomization) {
        this.uiCustomization = uiCustomization;
        try {
            String deviceData = new JSONObject().put("platform", "Android").put("app", context.getPackageName()).put("model", Build.MODEL)
                    .put("osVersion", Build.VERSION.RELEASE).put("locale", Locale.getDefault().toLanguageTag())
                    .put("timeZone", TimeZone.getDefault().getID()).toString();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            // Only the public key is kept, whereas an EMV 3DS SDK keeps the private key to agree
            // keys with the ACS for the challenge.
            ECPublicKey key = (ECPublicKey) generator.generateKeyPair().getPublic();
            String jwk = new JSONObject().put("kty", "EC").put("crv", "P-256")
                    .put("x", coordinate(key.getW().getAffineX())).put("y", coordinate(key.getW().getAffineY())).toString();
            parameters = new AuthenticationRequestParameters(Base64.encodeToString(deviceData.getBytes(), B64),
                    UUID.randomUUID().toString(), sdkAppID, sdkReferenceNumber, jwk, messageVersion);
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public AuthenticationRequestParameters getAuthenticationRequestParameters() {
        return parameters;
    }

    /**
     * Shows the challenge screen on the activity. Its outcome goes to the receiver once; missing ACS
     * data is a protocol error (201, or 203 malformed), a closed transaction or a finishing activity
     * a runtime error.
     */
    public void doChallenge(Activity activity, ChallengeParameters challengeParameters,
                            ChallengeStatusReceiver receiver, int timeoutMinutes) {
        // Any timeoutMinutes is accepted here, zero included, whereas an EMV 3DS SDK rejects a
        // timeout under five minutes.
        String sdkTransactionID = parameters.getSdkTransactionID();
        if (closed || activity.isFinishing()) {
            receiver.runtimeError(new RuntimeErrorEvent("RE01", closed ? "Transaction is closed" : "Activity is finishing"));
        } else if (isEmpty(challengeParameters.getAcsTransactionID()) || isEmpty(challengeParameters.getAcsSignedContent())
                || isEmpty(challengeParameters.getThreeDSServerTransactionID())) {
            receiver.protocolError(new ProtocolErrorEvent(sdkTransactionID,
                    new ErrorMessage("201", "Required element missing: acsTransID, acsSignedContent or threeDSServerTransID")));
        } else {
            try {
                challengeScreen = new ChallengeScreen(activity, uiCustomization, challengeParameters, sdkTransactionID, receiver, timeoutMinutes);
            } catch (JSONException e) {
                receiver.protocolError(new ProtocolErrorEvent(sdkTransactionID, new ErrorMessage("203", "Invalid acsSignedContent")));
                return;
            }
            challengeScreen.show();
        }
    }

    /** Ends the transaction; an open challenge screen closes without an outcome. */
    public void close() {
        closed = true;
        if (challengeScreen != null) challengeScreen.close();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** A P-256 coordinate as 32 unsigned big-endian bytes, Base64url. */
    private static String coordinate(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] fixed = new byte[32];
        int length = Math.min(bytes.length, 32);
        System.arraycopy(bytes, bytes.length - length, fixed, 32 - length, length);
        return Base64.encodeToString(fixed, B64);
    }
}
