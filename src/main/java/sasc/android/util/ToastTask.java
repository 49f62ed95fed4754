/*
 * Runnable posted to the UI thread by AndroidUtils.showToast that shows the message as a long
 * toast through the application context.
 */
package sasc.android.util;

import android.app.Activity;
import android.widget.Toast;

final class ToastTask implements Runnable {

    private final Activity activity;
    private final String message;

    ToastTask(final Activity activity, final String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
