/*
 * Checks the project's own AsyncTask. A result computed on a pool thread reaches onPostExecute on
 * the main looper's thread. A task cancelled while its background work still runs never gets
 * onPostExecute. Two latches in Task let the test decide when the background work may finish.
 */
package cz.dornetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {

    private static class Task extends AsyncTask<Integer, Void, Integer> {
        /**
         * Counted down once doInBackground has begun, so the test can cancel a task that is surely
         * in flight.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Holds doInBackground until the test counts it down; the 5-second timeout lets a stuck
         * run end anyway.
         */
        final CountDownLatch release = new CountDownLatch(1);
        Integer result;
        Thread postThread;

        @Override
        protected Integer doInBackground(Integer... values) {
            started.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
            // With the argument 21 this returns 42, the value the test expects.
            return values[0] * 2;
        }

        @Override
        protected void onPostExecute(Integer result) {
            this.result = result;
            postThread = Thread.currentThread();
        }
    }

    @Test
    public void theResultReachesOnPostExecuteOnTheMainThreadUnlessCancelled() throws Exception {
        Task task = new Task();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 21);
        task.release.countDown();
        // Robolectric's main looper does not run on its own; waitForPost idles it until
        // onPostExecute has run.
        waitForPost(task);
        assertEquals(Integer.valueOf(42), task.result);
        assertEquals(Looper.getMainLooper().getThread(), task.postThread);

        Task cancelled = new Task();
        cancelled.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
        cancelled.started.await(5, TimeUnit.SECONDS);
        // cancel(false) does not interrupt the thread, so doInBackground still returns once
        // released; the check is that its result is dropped.
        cancelled.cancel(false);
        cancelled.release.countDown();
        // The pause gives the pool thread time to finish, so a wrongly posted onPostExecute would
        // run in the idle that follows.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cancelled.result);
    }

    private static void waitForPost(Task task) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 seconds, stopping as soon as a result arrives.
        for (int i = 0; i < 250 && task.result == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
