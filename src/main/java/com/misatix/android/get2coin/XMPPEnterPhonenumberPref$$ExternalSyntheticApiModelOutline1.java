package com.misatix.android.get2coin;

/**
 * Declares no members; it holds no state and no behavior.
 */
public final class XMPPEnterPhonenumberPref$$ExternalSyntheticApiModelOutline1 {
}
