// Stand-in for LibVLC's VLCEvent: the base of the events a MediaPlayer reports.
package org.videolan.libvlc;

public abstract class VLCEvent {

    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
