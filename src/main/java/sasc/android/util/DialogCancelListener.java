/*
 * Cancels the clicked dialog when its button is pressed; DialogTask attaches it to the OK button
 * of each message dialog.
 */
package sasc.android.util;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {

    final DialogTask dialogTask;

    DialogCancelListener(DialogTask dialogTask) {
        this.dialogTask = dialogTask;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
