/*
 * Key summary with its fingerprint range, enabled mask and pending count. Every field except
 * marked is final. The six-argument constructor delegates with enabled set to true, and marked
 * stays false until setMarked is called.
 */
package com.zenromex.smart.model;

/**
 * A key and its fingerprints: first and last fingerprint index (0-based), the mask of enabled
 * fingerprints, how many are pending, and whether the key is enabled and marked.
 */
public class SimpleKeyInfo {
    private final short keyId;
    private final String name;
    private final int firstIndex, lastIndex;
    private final short enabledMask;
    private final int pendingCount;
    private final boolean enabled;
    private boolean marked;

    public SimpleKeyInfo(short keyId, String name, int firstIndex, int lastIndex, short enabledMask, int pendingCount) {
        this(keyId, name, firstIndex, lastIndex, enabledMask, pendingCount, true);
    }

    public SimpleKeyInfo(short keyId, String name, int firstIndex, int lastIndex, short enabledMask, int pendingCount,
                         boolean enabled) {
        this.keyId = keyId;
        this.name = name;
        this.firstIndex = firstIndex;
        this.lastIndex = lastIndex;
        this.enabledMask = enabledMask;
        this.pendingCount = pendingCount;
        this.enabled = enabled;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    @Override
    public String toString() {
        // The mask is ANDed with 0xFFFF so a negative short prints as four hex digits: (short)
        // 0xFFFF prints as ffff rather than ffffffff. The indices print as a range such as 0..3.
        return "key " + keyId + " " + name + ", fingerprints " + firstIndex + ".." + lastIndex
                + ", mask " + Integer.toHexString(enabledMask & 0xFFFF) + ", pending " + pendingCount
                + ", enabled " + enabled + ", marked " + marked;
    }
}
