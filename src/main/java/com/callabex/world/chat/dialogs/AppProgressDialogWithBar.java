/*
 * Shows a non-cancellable dialog with a title, a horizontal bar and a count text such as "3/10".
 * Each public method wraps its view updates in a Runnable and passes it to runOnMain. runOnMain
 * runs the Runnable at once on the main thread, or posts it to the main looper otherwise. Callers
 * open the dialog with showProgressWithTitle, then set the maximum and report progress. Runnables
 * posted from one thread run in the order they were posted.
 */
package com.callabex.world.chat.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callabex.world.R;

/**
 * A dialog with a title and a horizontal progress bar. setMaxBar and updateBar may be called from
 * a background thread: they are handed to the main thread.
 */
public class AppProgressDialogWithBar extends Dialog {

    private TextView title;
    private TextView count;
    private ProgressBar bar;
    /**
     * Bound to the main looper, so posted runnables touch the views on the UI thread whichever
     * thread calls the dialog.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public AppProgressDialogWithBar(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress_bar);
        setCancelable(false);
        title = (TextView) findViewById(R.id.dialogProgressTitle);
        count = (TextView) findViewById(R.id.dialogProgressCount);
        bar = (ProgressBar) findViewById(R.id.dialogProgressBar);
    }

    public void showProgressWithTitle(final String text) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                title.setText(text);
                // Resets the bar and clears the count, so a reused dialog does not show the
                // previous run's progress until setMaxBar or updateBar writes it.
                bar.setProgress(0);
                count.setText("");
                show();
            }
        });
    }

    public void setMaxBar(final int max) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                bar.setMax(max);
                // Keeps the current progress in the text, e.g. progress 0 and max 10 give "0/10".
                count.setText(bar.getProgress() + "/" + max);
            }
        });
    }

    public void updateBar(final int progress) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                bar.setProgress(progress);
                // The count uses the maximum already on the bar, e.g. updateBar(3) after
                // setMaxBar(10) shows "3/10".
                count.setText(progress + "/" + bar.getMax());
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        // Comparing loopers lets a call made on the main thread run synchronously instead of being
        // deferred to a later message.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
