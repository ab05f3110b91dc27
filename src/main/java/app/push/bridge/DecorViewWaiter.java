/*
 * Retries a decor-view check on the UI thread until it succeeds or the attempt limit is reached,
 * then replies once with the outcome. Mode 0 runs the check and, if it fails, posts a mode 1
 * instance after 80 ms. Mode 1 only reposts a mode 0 instance with the attempt count raised by
 * one. The two constructors differ only in argument order, and that order is what selects the
 * mode.
 */
package app.push.bridge;

import android.view.View;

import ir.doonesh.hooshdars.MainActivity;

import callbacks.ReplyResult;

public final class DecorViewWaiter implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int attempts;
    public final ReplyResult result;

    public DecorViewWaiter(MainActivity activity, int attempts, ReplyResult result) {
        this.mode = 0;
        this.activity = activity;
        this.attempts = attempts;
        this.result = result;
    }

    public DecorViewWaiter(MainActivity activity, ReplyResult result, int attempts) {
        this.mode = 1;
        this.activity = activity;
        this.result = result;
        this.attempts = attempts;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                View decorView = activity.getWindow().getDecorView();
                boolean ready = MainActivity.moveWebViewScrollbarLeft(decorView);
                // Starting from 0, checks run at attempts 0 through 20, so there are at most 21
                // checks, each at least 80 ms apart. After the last one, success(false) is sent
                // rather than an error.
                if (ready || attempts >= 20) {
                    result.success(ready);
                } else {
                    activity.getWindow().getDecorView().postDelayed(
                        new DecorViewWaiter(activity, result, attempts),
                        80L
                    );
                }
                break;
            default:
                activity.getWindow().getDecorView().post(
                    new DecorViewWaiter(activity, attempts + 1, result)
                );
                break;
        }
    }
}
