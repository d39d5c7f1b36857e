/*
 * Wraps an int bit set: addFlags ORs bits in, and hasFlags is true only when every bit asked for
 * is present.
 */
package com.lorrivel.iptv.adapter;

public class FlagSet {
    int bits = 0;

    public FlagSet() {
    }

    public FlagSet(int bits) {
        this.bits = bits;
    }

    public int getBits() {
        return bits;
    }

    public boolean hasFlags(int flags) {
        // With bits 12, hasFlags(4) is true but hasFlags(5) is false, because bit 1 is not set.
        return (bits & flags) == flags;
    }

    public void addFlags(int flags) {
        bits |= flags;
    }
}
