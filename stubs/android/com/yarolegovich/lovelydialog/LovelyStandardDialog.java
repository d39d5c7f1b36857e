// Stand-in for LovelyDialog (com.yarolegovich.lovelydialog): a dialog with a positive and a negative
// button; a press calls the button's View.OnClickListener and closes the dialog.
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class LovelyStandardDialog extends AbsLovelyDialog<LovelyStandardDialog> {

    public LovelyStandardDialog(Context context) {
        super(context);
    }

    public LovelyStandardDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        builder.setPositiveButton(textRes, forward(listener, DialogInterface.BUTTON_POSITIVE));
        return this;
    }

    public LovelyStandardDialog setNegativeButton(int textRes, View.OnClickListener listener) {
        builder.setNegativeButton(textRes, forward(listener, DialogInterface.BUTTON_NEGATIVE));
        return this;
    }

    private static DialogInterface.OnClickListener forward(final View.OnClickListener listener, final int which) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int w) {
                // the AlertDialog closes itself after this
                listener.onClick(((AlertDialog) dialog).getButton(which));
            }
        };
    }
}
