/*
 * Manages an image cache made of three parts: an in-memory LruCache of bitmaps sized from the
 * heap, a disk cache directory, and a SharedPreferences index whose values have the form 'path
 * timestamp'. As an activity lifecycle listener, it counts started activities. When the count
 * falls to zero, it starts a cleanup on a new five-thread executor. The cleanup first drops index
 * entries whose files are missing or expired. It then deletes each file in the disk cache
 * directory whose absolute path is not among the remaining entries. initApp must run before
 * getInstance, which builds the single instance from the stored application context.
 */
package cz.dornetix.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.collection.LruCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Image implements Application.ActivityLifecycleCallbacks {

    /**
     * Index of disk cache entries; CacheEntry parses each value as a path and a millisecond
     * timestamp.
     */
    private final SharedPreferences indexPrefs;
    private final File diskCacheDir;
    /**
     * Set by initApp; until then isInitialized is false and getInstance throws from
     * checkInitialized.
     */
    private static boolean initialized = false;
    private static Context appContext;
    /**
     * Cleanup executor. Null or terminated means no cleanup is running, which is what startCleanup
     * tests before creating a new one.
     */
    private ExecutorService executor;
    private final LruCache memoryCache;
    private final ThreadPoolExecutor threadPool;

    /**
     * Age limit compared with now minus the entry timestamp: 5 × 86,400,000 ms.
     */
    private long expiryMillis = 432000000L; // 5 dní
    private boolean expiryEnabled = true;
    private boolean useCacheDir = true;
    private boolean cleanupEnabled = true;
    private int concurrency = 1;
    private int createdActivities = 0;
    /**
     * Started minus stopped activities; reaching zero in onActivityStopped marks the app as gone
     * to the background.
     */
    private int startedActivities = 0;

    /**
     * Parses one index value split at the first space, so 'img/a.png 1000' gives path 'img/a.png'
     * and timestamp 1000. A value with no space leaves timestamp 0, which loadIndex treats as
     * never expiring. An unparsable second part takes the current time instead.
     */
    private static class CacheEntry {
        private String path;
        private long timestamp;
        private final String key;

        public CacheEntry(String key, String value) {
            this.key = key;
            String[] parts = value.split(" ", 2);
            if (parts.length > 0) this.path = parts[0];
            if (parts.length > 1) {
                try {
                    this.timestamp = Long.parseLong(parts[1]);
                } catch (Exception e) {
                    this.timestamp = System.currentTimeMillis();
                }
            }
        }

        static String pathOf(CacheEntry entry) { return entry.path; }

        public String getPath() { return path; }
        public long getTimestamp() { return timestamp; }
        public String getKey() { return key; }

        @Override
        public String toString() {
            // Produces the same 'path timestamp' form the constructor parses.
            return path + " " + timestamp;
        }
    }

    /**
     * Throws NullPointerException when initApp has not run, so getInstance never builds the
     * instance with a null context.
     */
    static void checkInitialized() {
        if (!isInitialized()) {
            throw new NullPointerException("Image not initialized, make sure to call Image.initApp first!");
        }
    }

    public static void runCleanup() {
        getInstance().startCleanup();
    }

    public static class CacheOptions {

    }

    public static class ImageTask {

    }

    private static volatile Image instance;

    private Image(Context context) {

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = am.getMemoryClass();
        // getMemoryClass is the per-app heap limit in megabytes, so this is one eighth of it in
        // bytes; a class of 256 gives 33,554,432 bytes.
        int cacheSize = 1024 * 1024 * memClass / 8;

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Weighs each entry by its bitmap byte count, matching the byte-based cacheSize,
                // so eviction follows memory used rather than entry count.
                return bitmapSize(key, bitmap);
            }
            protected int bitmapSize(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };

        int cores = Runtime.getRuntime().availableProcessors();
        // On a 4-core device this gives 8 core and 16 maximum threads. Because the queue is
        // unbounded, extra tasks wait in it rather than adding threads beyond the core size.
        threadPool = new ThreadPoolExecutor(
                cores * 2,
                cores * 4,
                30L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>()
        );

        indexPrefs = context.getSharedPreferences("diskindex", Context.MODE_PRIVATE);

        // Field initializers run before this body, so useCacheDir is true here and the cache lives
        // under the app's cache directory.
        File base = useCacheDir ? context.getCacheDir() : context.getFilesDir();
        diskCacheDir = new File(base, "diskcache");
        ensureDirectory(diskCacheDir);
    }

    public static Image getInstance() {
        // Double-checked locking. The volatile field lets the unlocked first read see a fully
        // built instance, and the second check inside the lock stops two threads from both
        // constructing one.
        if (instance == null) {
            checkInitialized();
            synchronized (Image.class) {
                if (instance == null) {
                    instance = new Image(appContext);
                }
            }
        }
        return instance;
    }

    public enum Animation {
        Default,
        Always,
        None
    }

    public interface LoadListener {

    }

    public static synchronized boolean isInitialized() {
        return initialized && appContext != null;
    }

    public static synchronized void initApp(Application application) {
        appContext = application.getApplicationContext();
        // initialized must be set before getInstance, whose checkInitialized would otherwise
        // throw. Registering the instance makes it receive every activity's lifecycle events.
        initialized = true;
        application.registerActivityLifecycleCallbacks(getInstance());
    }

    /**
     * Paralelní mazání souborů, které nejsou v indexu
     */
    private void waitForDeletions(File imagePath, List<String> usedImagesList) {

        if (!imagePath.exists()) return;

        String[] files = imagePath.list();
        // An empty directory, or one that cannot be listed (list returns null), needs no deletion.
        if (files == null || files.length == 0) return;

        // Pokud executor neexistuje nebo je shutdown, nic nemažeme
        if (executor == null || executor.isShutdown()) return;

        // 1) Spustíme mazací úlohy paralelně
        List<Future<?>> futures = new ArrayList<>();
        // One task per file name, all queued on the cleanup executor. That executor also runs the
        // cleanup itself, which leaves four of its five threads for deletions.
        for (Runnable task : buildDeleteTasks(imagePath, usedImagesList, files)) {
            futures.add(executor.submit(task));
        }

        // 2) Čekáme na dokončení úloh; po první chybě rušíme nedokončené
        //    - shutdownNow() → ukončuje celý executor (pozor může ubít i cleanupTask!)
        boolean errorOccurred = false;

        // get rethrows a failed delete task's exception wrapped in ExecutionException; futures
        // that have already finished are still read after an error.
        for (Future<?> f : futures) {
            try {
                if (errorOccurred && !f.isDone()) {
                    f.cancel(true);
                    continue;
                }
                f.get(); // signalizuje chybu → zastavíme executor
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // zachování stavu threadu
                executor.shutdownNow(); // hned shutdownem executor
                errorOccurred = true;
            } catch (ExecutionException e) {
                executor.shutdownNow();
                errorOccurred = true;
            }
        }
    }

    /**
     * Walks every index entry. It drops entries whose file is gone, deletes both file and entry
     * for expired ones, and returns the paths of the rest. All removals go into one editor applied
     * at the end, which writes asynchronously. Example with now at 500,000,000: a timestamp of
     * 60,000,000 is 440,000,000 ms old, over the 432,000,000 limit, so the entry is removed; a
     * timestamp of 0 or -1 never expires.
     */
    private List<String> loadIndex(long now) {
        List<String> usedImages = new ArrayList<>();

        Map<String, ?> all = indexPrefs.getAll();
        SharedPreferences.Editor editor = indexPrefs.edit();

        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            // toString accepts any stored type, but CacheEntry expects the 'path timestamp' form.
            String value = entry.getValue().toString();
            CacheEntry ce = new CacheEntry(key, value);

            File file = new File(ce.getPath());
            if (!file.exists()) {
                // odstranit záznam
                editor.remove(key);
                continue;
            }

            boolean expired =
                    expiryEnabled &&
                            ce.getTimestamp() != -1 &&
                            ce.getTimestamp() != 0 &&
                            ((now - ce.getTimestamp()) > expiryMillis);

            if (expired) {
                if (file.exists() && !file.delete()) {
                    ce.getPath();
                    ce.getKey();
                }
                editor.remove(key);
                continue;
            }

            usedImages.add(CacheEntry.pathOf(ce));
        }

        editor.apply();
        return usedImages;
    }

    /**
     * Synchronized so two stop events cannot both start a cleanup. An existing executor that has
     * not terminated means a cleanup is still running.
     */
    private synchronized void startCleanup() {

        if (executor != null && !executor.isTerminated()) return;

        // spustit cleanup task
        executor = Executors.newFixedThreadPool(5);
        // cleanupTask runs on the same executor it later shuts down.
        executor.execute(this::cleanupTask);
    }

    private void cleanupTask() {

        try {
            // One timestamp is taken so every entry is judged against the same moment.
            long now = System.currentTimeMillis();

            // ---- 1) Načti záznamy z indexu ----
            List<String> usedImages = loadIndex(now);

            // ---- 2) Paralelně prohledej diskcache a smaž neplatné záznamy ----
            waitForDeletions(diskCacheDir, usedImages);

            // ---- 3) Vypni executor ----
            if (executor != null) {
                // shutdownNow stops the pool, including the thread running this method; clearing
                // the field lets the next startCleanup create a new executor.
                executor.shutdownNow();
                executor = null;
            }

        } catch (Exception e) {
        }
    }

    private boolean ensureDirectory(File directory) {
        if (directory.exists()) {
            return true;
        }
        return directory.mkdirs();
    }

    /**
     * Vytvoření mazacích tasků
     */
    private static List<Runnable> buildDeleteTasks(File path, List<String> usedImages, String[] imageList) {
        List<Runnable> tasks = new ArrayList<>();

        for (String image : imageList) {
            tasks.add(() -> {
                // Builds the directory's absolute path, then the separator, then the file name.
                // Only an index path equal to this exact string keeps the file.
                String imagePath = path.getAbsolutePath() + File.separator + image;
                // contains scans the whole list for each file, comparing strings exactly.
                if (!usedImages.contains(imagePath)) {
                    new File(imagePath).delete();
                }
            });
        }

        return tasks;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        createdActivities++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // aplikace přešla do pozadí → úklid diskové cache
        if (--startedActivities == 0) {
            // When switching activities, the next one starts before the current one stops, so the
            // count passes through one rather than zero and no cleanup runs.
            runCleanup();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        createdActivities--;
    }

}
