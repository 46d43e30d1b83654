package cz.dornetix.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The apps' own copy of Android's AsyncTask: doInBackground runs on the given executor, then
 * onPostExecute gets its result on the main thread unless the task was cancelled.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    public static final ExecutorService THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();

    private final AtomicBoolean cancelled = new AtomicBoolean();
    private volatile Thread worker;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    /**
     * onPreExecute runs on the calling thread, before the work is handed to the executor.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        onPreExecute();
        executor.execute(() -> {
            worker = Thread.currentThread();
            Result result = null;
            try {
                if (!isCancelled()) {
                    result = doInBackground(params);
                }
            } finally {
                worker = null;
            }
            final Result finalResult = result;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!isCancelled()) {
                    onPostExecute(finalResult);
                }
            });
        });
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean changed = cancelled.compareAndSet(false, true);
        Thread thread = worker;
        if (mayInterruptIfRunning && thread != null) {
            thread.interrupt();
        }
        return changed;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }
}
