// Stand-in for LibVLC's util.VLCUtil: the stand-in player has no native code, so every CPU suits it.
package org.videolan.libvlc.util;

import android.content.Context;

public class VLCUtil {

    public static boolean hasCompatibleCPU(Context context) {
        return true;
    }
}
