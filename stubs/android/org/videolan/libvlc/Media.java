// Stand-in for LibVLC's Media: the address of a stream or file for the stand-in MediaPlayer.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {

    final LibVLC libVLC;
    final Uri uri;
    private boolean hwDecoderEnabled;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        this.hwDecoderEnabled = enabled;
    }

    public void release() {
    }
}
