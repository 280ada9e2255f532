/*
 * Holds a name and a byte buffer in two package-visible fields.
 */
package com.misatix.android.get2coin;

public class CloudDirEntry {
	String name;
	byte[] buf;
}
