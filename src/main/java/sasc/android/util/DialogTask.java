/*
 * Runnable, posted to the UI thread by AndroidUtils.showTitledMessage, that builds a cancellable
 * dialog with an OK button, an optional title and the message in a padded, scrolling text view.
 */
package sasc.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ScrollView;
import android.widget.TextView;

final class DialogTask implements Runnable {

    private final String title;
    private final String message;
    private final Activity activity;

    DialogTask(final Activity activity, final String title, final String message) {
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    @Override
    public final void run() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog dialog;

        builder.setCancelable(true);

        DialogInterface.OnClickListener listener = new DialogCancelListener(this);

        builder.setPositiveButton("OK", listener);

        if (title != null) {
            builder.setTitle(title);
        }

        dialog = builder.create();

        // Wrapping the text in a ScrollView lets messages longer than the screen be read.
        final ScrollView scrollView = new ScrollView(activity.getApplicationContext());

        final TextView textView = new TextView(activity.getApplicationContext());
        textView.setText(message);
        textView.setPadding(15, 15, 15, 15);


        scrollView.addView(textView);

        dialog.setView(scrollView);

        // The dialog is shown only while the activity is not finishing, since its window may
        // already be going away.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

}
