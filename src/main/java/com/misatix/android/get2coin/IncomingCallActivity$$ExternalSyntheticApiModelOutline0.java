package com.misatix.android.get2coin;

public final class IncomingCallActivity$$ExternalSyntheticApiModelOutline0 {
}
