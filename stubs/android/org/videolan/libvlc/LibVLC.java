// Stand-in for LibVLC's LibVLC (org.videolan.libvlc): the library instance; it keeps the
// context and options it is given and loads no native code.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {

    final Context context;
    final ArrayList<String> options;

    public LibVLC(Context context, ArrayList<String> options) {
        this.context = context;
        this.options = options;
    }

    public void release() {
    }
}
