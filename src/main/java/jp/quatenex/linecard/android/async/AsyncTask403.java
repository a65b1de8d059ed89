package jp.quatenex.linecard.android.async;

import android.os.AsyncTask;

/**
 * The app's base for background tasks. It keeps the contract of {@link AsyncTask} as is: the
 * executors, the status, cancellation, progress publishing and the callbacks, and a task runs once
 * only (a second execute throws IllegalStateException).
 */
public abstract class AsyncTask403<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
