// Stand-in for LovelyDialog (com.yarolegovich.lovelydialog): an information dialog closed by its OK
// button.
package com.yarolegovich.lovelydialog;

import android.content.Context;

public class LovelyInfoDialog extends AbsLovelyDialog<LovelyInfoDialog> {

    public LovelyInfoDialog(Context context) {
        super(context);
        builder.setPositiveButton(android.R.string.ok, null);
    }
}
