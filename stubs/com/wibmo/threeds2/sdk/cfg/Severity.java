// Stand-in for the 3DS SDK (not served): the severity of a device warning.
package com.wibmo.threeds2.sdk.cfg;

public enum Severity { LOW, MEDIUM, HIGH }
