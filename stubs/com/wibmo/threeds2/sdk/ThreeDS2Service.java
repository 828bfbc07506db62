// Stand-in for the 3DS SDK (not served): initialise once with the screen's look (device checks
// give the warnings), create a transaction per payment, clean up at the end of the flow.
package com.wibmo.threeds2.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Debug;

import com.wibmo.threeds2.sdk.cfg.Severity;
import com.wibmo.threeds2.sdk.cfg.UiCustomization;
import com.wibmo.threeds2.sdk.cfg.Warning;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ThreeDS2Service {
    public static final ThreeDS2Service INSTANCE = new ThreeDS2Service();

    /**
     * The stub makes a new id each time the process starts, whereas an EMV 3DS SDK creates the SDK
     * App ID at install or update and keeps it.
     */
    private static final String SDK_APP_ID = UUID.randomUUID().toString();
    private static final String SDK_REFERENCE_NUMBER = "3DS_LOA_SDK_STANDIN_010000";

    private Context context;
    private UiCustomization uiCustomization;
    private List<Warning> warnings;

    private ThreeDS2Service() {
    }

    /** Throws IllegalStateException when already initialised and not cleaned up. */
    public void initialize(Context context, UiCustomization uiCustomization) {
        if (warnings != null) throw new IllegalStateException("3DS SDK is already initialised");
        this.context = context.getApplicationContext();
        this.uiCustomization = uiCustomization;
        warnings = new ArrayList<>();
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            warnings.add(new Warning("SW01", "The device is jailbroken.", Severity.HIGH));
        }
        if (Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")) {
            warnings.add(new Warning("SW03", "An emulator is being used to run the App.", Severity.HIGH));
        }
        if (Debug.isDebuggerConnected()) {
            warnings.add(new Warning("SW04", "A debugger is attached to the App.", Severity.MEDIUM));
        }
    }

    public List<Warning> getWarnings() {
        requireInitialised();
        return warnings;
    }

    /** directoryServerID is the card scheme's registered id (RID), e.g. "A000000003". */
    public Transaction createTransaction(String directoryServerID, String messageVersion) {
        requireInitialised();
        // Only the id's form is checked here and messageVersion not at all, whereas an EMV 3DS SDK
        // rejects an unsupported version.
        if (directoryServerID == null || !directoryServerID.matches("A\\d{9}")) {
            throw new IllegalArgumentException("Invalid directory server id: " + directoryServerID);
        }
        return new Transaction(context, SDK_APP_ID, SDK_REFERENCE_NUMBER, messageVersion, uiCustomization);
    }

    public void cleanup() {
        context = null;
        uiCustomization = null;
        warnings = null;
    }

    private void requireInitialised() {
        if (warnings == null) throw new IllegalStateException("3DS SDK is not initialised");
    }
}
