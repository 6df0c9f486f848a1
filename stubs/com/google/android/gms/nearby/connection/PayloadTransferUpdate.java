// In-process stand-in for Nearby's PayloadTransferUpdate; the medium reports no transfer progress,
// so this is only a parameter type.
package com.google.android.gms.nearby.connection;

public class PayloadTransferUpdate {}
