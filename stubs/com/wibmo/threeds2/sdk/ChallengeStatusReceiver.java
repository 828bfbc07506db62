// Stand-in for the 3DS SDK (not served): receives the one outcome of a challenge, and the screen's
// page events before it.
package com.wibmo.threeds2.sdk;

import com.wibmo.threeds2.sdk.event.ACSPageEvents;
import com.wibmo.threeds2.sdk.event.CompletionEvent;
import com.wibmo.threeds2.sdk.event.ProtocolErrorEvent;
import com.wibmo.threeds2.sdk.event.RuntimeErrorEvent;

public interface ChallengeStatusReceiver {
    void acsPageActionTaken(ACSPageEvents event);
    void completed(CompletionEvent completionEvent);
    void cancelled(CompletionEvent completionEvent);
    void timedout();
    void protocolError(ProtocolErrorEvent protocolErrorEvent);
    void runtimeError(RuntimeErrorEvent runtimeErrorEvent);
}
