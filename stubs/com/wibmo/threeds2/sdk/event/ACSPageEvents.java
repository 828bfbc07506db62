// Stand-in for the 3DS SDK (not served): what happened on the challenge screen.
package com.wibmo.threeds2.sdk.event;

public enum ACSPageEvents { THREEDS_ACS_LOADED, SUBMIT_OTP, OTP_AUTO_SUBMIT }
