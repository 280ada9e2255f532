/*
 * Describes one node of a file tree: its children keyed by name, a parent link, compressed and
 * uncompressed sizes, timestamps, attribute bits and a sync State that starts as Unknown.
 */
package com.misatix.android.get2coin;

import java.util.HashMap;

public class CFSEntry {
    public enum State {Uptodate, NeedsUpload, Uploading, NeedsDownload, Downloading, NeedsDelete, Deleting, Conflict, Unknown}

    public String name;
    public String path;
    public long uncompsize;
    public boolean modified;
    public long compsize;
    public int timestamp;
    public int attributes;
    public HashMap<String, CFSEntry> children;
    public CFSEntry parent;
    State state = State.Unknown;
    boolean selected;
    int systemTimestamp;
    public boolean transfer_finished;

    public boolean isDirectory() {
        return (attributes&0x10) != 0;   //directory attribute bit
    }
}
