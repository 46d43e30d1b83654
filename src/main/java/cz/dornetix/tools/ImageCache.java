package cz.dornetix.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.collection.LruCache;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ImageCache je tøída pracující a cache obrázkù. Obrázky ukládá do LruCache a do adresáøové struktury
 * na disk. Vìtšina zpùsobù, jak vložit obrázek do ImageView, je asynchroní. Jedná se o téma znovupouitelné
 * tøídy pro naètení a správu obrázkù.
 */
@Deprecated
public class ImageCache {

    /**
     * The product 5 × 24 × 60 × 60 × 1000 = 432,000,000 ms is computed in int arithmetic and then
     * widened to long. It fits in an int, but a longer period written the same way could overflow
     * before the widening.
     */
    private static final long DISK_CACHE_DURATION_DEFAULT = 5 * 24 * 60 * 60 * 1000; // 5 dnù
    private static final String DISK_CACHE_FILE = "diskindex";
    private static final String DISK_CACHE_DIR = "diskcache";

    public static final int ANIMATION_NO = 0;
    public static final int ANIMATION_YES = 1;
    public static final int ANIMATION_DEFAULT = 2;

    public static final int LIFE_SAVED = -1;
    public static final int LIFE_OFFLINE = 0;

    private ThreadPoolExecutor executor;
    private LruCache<String, Bitmap> memoryCache;
    private SharedPreferences diskCache;
    private long diskCacheDuration = DISK_CACHE_DURATION_DEFAULT;
    private boolean useImageExpiration = true;
    private boolean useCacheDir = true;
    private boolean prefferExternalStorage = true;
    private int inSampleSize = 1; //zmenšující faktor (pokud je 8, obrázek má po naètení jen 1/8 velikosti)

    public ImageCache(Context context) {
        init(true, true, true, DISK_CACHE_DURATION_DEFAULT, context);
    }

    public ImageCache(boolean useCacheDir, boolean prefferExternalStorage, boolean useImageExpiration,
                      long diskCacheDuration, Context context) {
        init(useCacheDir, prefferExternalStorage, useImageExpiration, diskCacheDuration, context);
    }

    private Bitmap decodeBitmap(String source) throws IOException {
        // Orientation is read from EXIF before decoding, because BitmapFactory ignores it and the
        // pixels would otherwise show unrotated.
        ExifInterface exif = new ExifInterface(source);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, which halves the size
        // counted in the RAM cache.
        options.inPreferredConfig = Bitmap.Config.RGB_565; //HQ ARGB_8888
        // With inSampleSize 4, a 4000×3000 source decodes to 1000×750, which is 1/16 of the
        // pixels.
        options.inSampleSize = inSampleSize;
        options.inScaled = false; //pro retina displeje...
        Bitmap bmp = BitmapFactory.decodeFile(source, options);
        int rotation = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }
        if (rotation != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            // Rotation allocates a second bitmap and returns it in place of the decoded one.
            // Mirrored EXIF orientations are left as decoded.
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        }
        return bmp;
    }

    private CachedImage getCachedImage(String url) {
        String data = diskCache.getString(url, null);
        return data == null ? null : new CachedImage(url, data);
    }

    private void init(boolean useCacheDir, boolean prefferExternalStorage, boolean useImageExpiration,
                      long diskCacheDuration, Context context) {
        this.useCacheDir = useCacheDir;
        this.prefferExternalStorage = prefferExternalStorage;
        this.useImageExpiration = useImageExpiration;
        this.diskCacheDuration = diskCacheDuration;

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass() is in megabytes, so a class of 256 gives 268,435,456 bytes here.
        final int maxMemory = 1024 * 1024 * manager.getMemoryClass();
        // One eighth of the app's heap class is the RAM cache budget, for example 268,435,456 / 8
        // = 33,554,432 bytes.
        final int cacheSize = maxMemory / 8;

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are in bytes to match cacheSize; a 1000×1000 RGB_565 bitmap counts as
                // 2,000,000.
                return bitmap.getByteCount();
            }
        };

        int processors = Runtime.getRuntime().availableProcessors();
        // Core and maximum size are both twice the CPU count, for example 8 threads on 4 cores.
        // The queue is unbounded, so extra tasks wait in it instead of creating more threads.
        executor = new ThreadPoolExecutor(processors * 2, processors * 2, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());

        diskCache = context.getSharedPreferences(DISK_CACHE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Naète obrázek do vnitøní ram cache a vrátí jeho bitmapu.
     *
     * @param image Obrázek.
     * @return Bitmapa obrázku.
     */
    private Bitmap loadCachedImage(CachedImage image) {
        Bitmap bmp;
        try {
            bmp = decodeBitmap(image.getFile());
            if (bmp != null) {
                image.setLastUsedTime(System.currentTimeMillis());
                diskCache.edit().putString(image.getUrl(), image.toString()).apply();
                addBitmapToMemoryCache(image.getUrl(), bmp);
            }
        } catch (Exception | OutOfMemoryError e) {
            bmp = null;
        }
        return bmp;
    }

    private void onImageLoadFailed(ImageView imageView, ImageLoadListener listener) {
        // The tag is cleared on failure so that a later call with the same URL is not skipped by
        // the early return in setImageToImageView.
        imageView.setTag(null);
        if (listener != null) {
            listener.onImageLoadFailed(imageView);
        }
    }

    private void setBitmap(ImageView imageView, Bitmap bitmap, boolean animated, ImageLoadListener listener) {
        imageView.setImageBitmap(bitmap);
        // The tag is cleared after success for the same reason: the view no longer counts as
        // "loading this URL".
        imageView.setTag(null);
        if (animated) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
            alphaAnimation.setInterpolator(new DecelerateInterpolator());
            alphaAnimation.setDuration(500);
            imageView.startAnimation(alphaAnimation);
        }
        if (listener != null) {
            listener.onImageLoaded(bitmap, imageView);
        }
    }

    public interface ImageLoadListener {
        void onImageLoaded(Bitmap bitmap, ImageView imageView);

        void onImageLoadFailed(ImageView imageView);
    }

    private static class CachedImage {
        private final String url;
        private String file;
        private long time;

        /**
         * Index values have the form "<path> <time>", split at the first space. With no space, or
         * a space at index 0, file stays null and time stays 0. An unparsable time is replaced by
         * the current time.
         */
        public CachedImage(String url, String data) {
            this.url = url;
            int i = data.indexOf(" ");
            if (i > 0) {
                this.file = data.substring(0, i);
                String timeText = data.substring(i + 1);
                try {
                    this.time = Long.parseLong(timeText);
                } catch (Exception e) {
                    this.time = System.currentTimeMillis();
                }
            }
        }

        public CachedImage(String url, String file, long time) {
            this.url = url;
            this.file = file;
            this.time = time;
        }

        public String getFile() {
            return file;
        }

        public long getLastUsedTime() {
            return time;
        }

        public String getUrl() {
            return url;
        }

        public void setFile(String file) {
            this.file = file;
        }

        public void setLastUsedTime(long time) {
            this.time = time;
        }

        @Override
        public String toString() {
            // This is the exact inverse of the parsing constructor, and it is what gets stored in
            // the disk index. A path that contains a space would split at the wrong place when
            // read back.
            return file + " " + time;
        }
    }

    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private final boolean animated;
        private final CachedImage cachedImage;
        private final ImageLoadListener listener;

        public ImageLoadTask(ImageView imageView, CachedImage image, int animation, ImageLoadListener listener) {
            this.imageViewReference = new WeakReference<>(imageView);
            this.cachedImage = image;
            // ANIMATION_DEFAULT fades in only when the image arrives asynchronously. A RAM-cache
            // hit fades only for ANIMATION_YES.
            this.animated = animation == ANIMATION_YES || animation == ANIMATION_DEFAULT;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                // The view is blanked before loading, so a recycled view does not show its
                // previous image while the new one loads.
                imageView.setImageBitmap(null);
            }
        }

        protected Bitmap doInBackground(String... params) {
            ImageView imageView = imageViewReference.get();
            Bitmap bitmap;
            if (imageView != null) {
                Object object = imageView.getTag();
                String mediaUrl = cachedImage.getUrl();
                // The tag holds the URL the view currently wants. If it changed while this task
                // was queued, the view was reused, so the work is cancelled instead of done.
                if (object != null && object.toString().equals(mediaUrl)) {
                    bitmap = loadCachedImage(cachedImage);
                    if (bitmap == null) {
                        // When the indexed file cannot be decoded, the image is downloaded again
                        // under a new random file name.
                        bitmap = downloadImage(mediaUrl, imageView.getContext());
                    }
                } else {
                    bitmap = null;
                    cancel(true);
                }
            } else {
                bitmap = null;
                cancel(true);
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled result is treated as no bitmap, but the failure listener fires only if
            // the view still wants this URL.
            if (isCancelled()) {
                bitmap = null;
            }
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                Object object = imageView.getTag();
                String mediaUrl = cachedImage.getUrl();
                // This is checked again on the UI thread, because the view may have been rebound
                // while the background work ran.
                if (object != null && mediaUrl.equals(object.toString())) {
                    if (bitmap == null) {
                        onImageLoadFailed(imageView, listener);
                    } else {
                        setBitmap(imageView, bitmap, animated, listener);
                    }
                }
            }
        }
    }

    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private final boolean animated;
        private final String cacheIndex;
        private final String url;
        private final ImageLoadListener listener;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(null);
            }
        }

        private ImageDownloadTask(ImageView view, String url, String index, int animation, ImageLoadListener listener) {
            this.imageViewReference = new WeakReference<>(view);
            this.url = url;
            this.cacheIndex = index;
            this.animated = animation == ANIMATION_YES || animation == ANIMATION_DEFAULT;
            this.listener = listener;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            ImageView imageView = imageViewReference.get();
            Bitmap bitmap;
            if (imageView != null) {
                Object object = imageView.getTag();
                if (object != null && url.equals(object.toString())) {
                    bitmap = downloadImage(url, cacheIndex, imageView.getContext());
                } else {
                    bitmap = null;
                    cancel(true);
                }
            } else {
                bitmap = null;
                cancel(true);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                Object object = imageView.getTag();
                if (object != null && url.equals(object.toString())) {
                    if (bitmap == null) {
                        onImageLoadFailed(imageView, listener);
                    } else {
                        setBitmap(imageView, bitmap, animated, listener);
                    }
                }
            }
        }
    }

    /**
     * Uloží obrázek do vnitøní ram cache.
     *
     * @param key Klíè, pod kterým je obrázek uloenm v cache.
     * @param bitmap Bitmapa obrázku.
     * @return True pokud byl zápis do cache úspìšný.
     */
    public boolean addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (memoryCache != null) {
            // An existing entry is never replaced. In that case the new bitmap is not stored and
            // false is returned.
            if (getBitmapFromMemoryCache(key) == null) {
                memoryCache.put(key, bitmap);
                return true;
            }
        }
        return false;
    }

    /**
     * Vyèistí disk cache od všech položek, které jsou ji neplatné.
     *
     * @param context Kontext.
     */
    public void cleanDiskCache(Context context) {
        try {
            long now = System.currentTimeMillis();
            SharedPreferences.Editor editor = diskCache.edit();
            for (Map.Entry<String, ?> entry : diskCache.getAll().entrySet()) {
                String mediaUrl = entry.getKey();
                String mediaData = entry.getValue().toString();
                CachedImage image = new CachedImage(mediaUrl, mediaData);
                File file = new File(image.getFile());
                if (!file.exists()) {
                    editor.remove(mediaUrl);
                } else {
                    if (useImageExpiration) {
                        //kontrola platnosti
                        if (image.getLastUsedTime() != LIFE_OFFLINE && image.getLastUsedTime() != LIFE_SAVED) {
                            // With the default duration, an entry stamped at time T is removed
                            // once now exceeds T + 432,000,000 ms.
                            if (now - image.getLastUsedTime() > diskCacheDuration) {
                                //vymaz obrazek (pokud je to mozne)
                                if (file.exists()) {
                                    boolean result = file.delete();
                                    if (!result) {
                                        //nedokazal smazat obrazek
                                        Log.e("nelze smazat obrazek: " + image.getFile()
                                                + " => " + image.getUrl());
                                    }
                                }
                                //vymaz index...
                                editor.remove(mediaUrl);
                            }
                        }
                    }
                }
            }
            // apply() updates the in-memory preferences immediately, so the orphan scans below
            // already see the entries removed above. Files of expired entries therefore count as
            // orphans.
            editor.apply();
            //uklid i obrazky, ktere by mozna zbyly na SD karte
            //(nemely by je tam byt, pokud to cache pracuje spravne)
            if (prefferExternalStorage && Tools.isMemoryCard()) {
                File rootFile = useCacheDir ? context.getExternalCacheDir()
                        : context.getExternalFilesDir(null);
                if (rootFile != null) {
                    File cache = new File(rootFile.getAbsolutePath() + File.separator + DISK_CACHE_DIR);
                    if (!cache.exists()) {
                        cache.mkdir();
                    }
                    String[] list = cache.list();
                    if (list != null) {
                        for (String filename : list) {
                            filename = cache.getAbsolutePath() + File.separator + filename;
                            File file = new File(filename);
                            boolean delete = true;
                            // The whole index is re-read and parsed for every file, so this scan
                            // costs files × entries.
                            for (Map.Entry<String, ?> entry : diskCache.getAll().entrySet()) {
                                String mediaUrl = entry.getKey();
                                String mediaData = entry.getValue().toString();
                                CachedImage image = new CachedImage(mediaUrl, mediaData);
                                // Paths are compared as full absolute strings, so a file only
                                // survives if its index path was built from the same root
                                // directory.
                                if (filename.equals(image.getFile())) {
                                    delete = false; //neni sirotek
                                    break;
                                }
                            }
                            if (delete) {
                                //obrazek je sirotek, vymaz
                                file.delete();
                            }
                        }
                    }
                }
            }
            //uklid i obrazky, ktere by mozna zbyly
            //(nemely by je tam byt, pokud to cache pracuje spravne)
            File rootFile = useCacheDir ? context.getCacheDir() : context.getFilesDir();
            File cache = new File(rootFile.getAbsolutePath() + File.separator + DISK_CACHE_DIR);
            if (!cache.exists()) {
                cache.mkdir();
            }
            String[] list = cache.list();
            if (list != null) {
                for (String filename : list) {
                    filename = cache.getAbsolutePath() + File.separator + filename;
                    File file = new File(filename);
                    boolean delete = true;
                    for (Map.Entry<String, ?> entry : diskCache.getAll().entrySet()) {
                        String mediaUrl = entry.getKey();
                        String mediaData = entry.getValue().toString();
                        CachedImage image = new CachedImage(mediaUrl, mediaData);
                        if (filename.equals(image.getFile())) {
                            delete = false; //neni sirotek
                            break;
                        }
                    }
                    if (delete) {
                        //obrazek je sirotek, vymaz
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            //chyba
        }
    }

    /**
     * Smaže kompletní disk cache (diskindex.xml)
     * i s obrázky v adresáøové struktuøe (diskcache/).
     *
     * @param context Kontext.
     */
    public void deleteDiskCache(Context context) {
        try {
            long now = System.currentTimeMillis();
            SharedPreferences.Editor editor = diskCache.edit();
            // Every key in the index is removed. The RAM cache is left untouched, so bitmaps
            // already decoded stay available until evicted.
            for (Map.Entry<String, ?> entry : diskCache.getAll().entrySet()) {
                String mediaUrl = entry.getKey();
                editor.remove(mediaUrl);
            }
            editor.apply();
            //smaz obrazky v cache
            File rootFile = useCacheDir ? context.getCacheDir() : context.getFilesDir();
            File cache = new File(rootFile + File.separator + DISK_CACHE_DIR);
            Tools.deleteRecursive(cache);
            //uklid i obrazky, ktere by mozna zbyly v externi cache
            if (Tools.isMemoryCard()) {
                rootFile = useCacheDir ? context.getExternalCacheDir() : context.getExternalFilesDir(null);
                cache = new File(rootFile + File.separator + DISK_CACHE_DIR);
                Tools.deleteRecursive(cache);
            }
        } catch (Exception e) {
            //chyba
        }
    }

    /**
     * Smaže obrázek zadaný svojí URL z disku a vymaže jej z vnitøní cache.
     *
     * @param url URL obrázku.
     */
    public void deleteImage(String url) {
        // Removes the image from all three places: the file, the disk index and the RAM cache. An
        // unknown URL changes nothing.
        CachedImage image = getCachedImage(url);
        if (image != null) {
            //smaz soubor z disku
            File file = new File(image.getFile());
            if (file.exists()) {
                file.delete();
            }
            SharedPreferences.Editor editor = diskCache.edit();
            editor.remove(url);
            editor.apply();
            //smaz z memory cache
            memoryCache.remove(url);
        }
    }

    public Bitmap downloadImage(String url, Context context) {
        // Each call picks a fresh 32-character hex name with the dashes stripped, so repeated
        // downloads of one URL write new files. The index entry for the URL is overwritten and
        // points to the newest one.
        return this.downloadImage(url, UUID.randomUUID().toString().replace("-", ""), context);
    }

    // stáhne obrázek do disk cache pod zadaným názvem souboru a zaindexuje ho
    private Bitmap downloadImage(String url, String cacheIndex, Context context) {
        System.currentTimeMillis();
        try {
            File rootFile = useCacheDir ? context.getCacheDir() : context.getFilesDir();
            // External storage is used only when both the preference and the card check allow it.
            // If the external directory is null, the internal root chosen above stays in effect.
            if (prefferExternalStorage && Tools.isMemoryCard()) {
                File externalFile = useCacheDir ? context.getExternalCacheDir()
                        : context.getExternalFilesDir(null);
                if (externalFile != null) {
                    rootFile = externalFile;
                }
            }
            File cache = new File(rootFile + File.separator + DISK_CACHE_DIR);
            if (!cache.exists() && !cache.mkdirs()) {
                return null;
            }
            File file = new File(cache, cacheIndex);
            // A return value of 0 is treated as a successful download. Any other value leads to
            // the partial file being removed below.
            if (DataManager.downloadUrlToFile(url, file, context) == 0) {
                Bitmap bmp = decodeBitmap(file.getAbsolutePath());
                if (bmp != null) {
                    addBitmapToMemoryCache(url, bmp);
                    // The download time is stored as the last-used time, so expiry is counted from
                    // the download.
                    CachedImage image = new CachedImage(url, file.getAbsolutePath(), System.currentTimeMillis());
                    // The index is written only after a successful decode, so an undecodable file
                    // is left on disk without an entry until cleanDiskCache removes it as an
                    // orphan.
                    SharedPreferences.Editor editor = diskCache.edit();
                    editor.putString(url, image.toString());
                    editor.apply();
                }
                return bmp;
            }
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception | OutOfMemoryError e) {
            //chyba
        }
        return null;
    }

    /**
     * Vrátí bitmapu již uloeného obrázku.
     *
     * @param key Klíè, pod kterým je obrázek v cache uloen.
     * @return Bitmapa obrázku nebo null, pokud obrázek nebyl nalezen.
     */
    public Bitmap getBitmapFromMemoryCache(String key) {
        if (memoryCache != null) {
            return memoryCache.get(key);
        } else {
            return null;
        }
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    /**
     * Naète obrázek zadaný URL adresou a vrátí jeho bitmapu.
     * Pokud je obrázek naèten v cache, pouije tento obrázek. V opaèném pøípadì je obrázek stáhnut
     * z internetu a uloen.
     *
     * @param url URL adresa obrázku.
     * @return Bitmapa obrázku.
     */
    public Bitmap getImage(String url, Context context) {
        // This runs synchronously on the calling thread, including disk decoding and network
        // download, so it must not be called from the UI thread.
        if (!TextUtils.isEmpty(url)) {
            Bitmap bmp = getBitmapFromMemoryCache(url);
            if (bmp == null) {
                CachedImage cachedImage = getCachedImage(url);
                if (cachedImage != null) {
                    bmp = loadCachedImage(cachedImage);
                }
                if (bmp == null) {
                    bmp = downloadImage(url, context);
                }
            }
            return bmp;
        }
        return null;
    }

    /**
     * Vrací cestu k uloenému obrázku v cache.
     *
     * @param url URL obrázku.
     * @return Cesta k uloenému obrázku v cache.
     */
    public String getImagePath(String url) {
        CachedImage bmp = getCachedImage(url);
        return bmp == null ? null : bmp.getFile();
    }

    /**
     * Vrací informaci o tom, zda je obrázek v ram cache anebo v disk cache.
     *
     * @param url URL obrázku.
     * @return True pokud se obrázek nachází v ram cache nebo v disk cache.
     */
    public boolean isImageCached(String url) {
        if (!TextUtils.isEmpty(url)) {
            boolean bmp = getBitmapFromMemoryCache(url) != null;
            if (!bmp) {
                bmp = getCachedImage(url) != null;
            }
            return bmp;
        }
        return false;
    }

    /**
     * Vrátí true, pokud je obrázek uloen v disk cache.
     *
     * @param url URL adresa obrázku.
     * @return True pokud je obrázek uloen v disk cache.
     */
    public boolean isImageStored(String url) {
        return !TextUtils.isEmpty(url) && getCachedImage(url) != null;
    }

    /**
     * Uvolní bitmapy uloené v ram cache.
     */
    public void releaseMemoryCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    /**
     * Vloí obrázek z URL adresy do ImageView. Obrázek je odloen do cache
     * (pokud u neexistuje) a následnì dekódován a zobrazen ve ImageView. Obrázek je zobrazen pomocí
     * animace fade in.
     *
     * @param url       Adresa obrázku.
     * @param imageView ImageView, do kterého je obrázek vloen.
     * @param context   Kontext.
     */
    @Deprecated
    public void setImageToImageView(String url, ImageView imageView, Context context) {
        this.setImageToImageView(url, imageView, ANIMATION_DEFAULT, null);
    }

    public void setImageToImageView(String url, ImageView imageView) {
        this.setImageToImageView(url, imageView, ANIMATION_DEFAULT, null);
    }

    /**
     * Vloí obrázek z URL adresy do ImageView. Obrázek je odloen do cache
     * (pokud u neexistuje) a následnì dekódován a zobrazen ve ImageView. Obrázek je zobrazen pomocí
     * animace fade in.
     *
     * @param url       Adresa obrázku.
     * @param imageView ImageView, do kterého je obrázek vloen.
     * @param listener  Listener na vloení obrázku.
     * @param context   Kontext.
     */
    @Deprecated
    public void setImageToImageView(String url, ImageView imageView, ImageLoadListener listener, Context context) {
        this.setImageToImageView(url, imageView, ANIMATION_DEFAULT, listener);
    }

    public void setImageToImageView(String url, ImageView imageView, ImageLoadListener listener) {
        this.setImageToImageView(url, imageView, ANIMATION_DEFAULT, listener);
    }

    /**
     * Vloí obrázek z URL adresy do ImageView. Obrázek je odloen do cache
     * (pokud u neexistuje) a následnì dekódován a zobrazen ve ImageView.
     *
     * @param url       Adresa obrázku.
     * @param imageView ImageView, do kterého je obrázek vloen.
     * @param animation Parametr pro animaci (ANIMATION_NO, ANIMATION_YES, ANIMATION_DEFAULT).
     * @param listener  Listener na vloení obrázku.
     * @param context   Kontext.
     */
    @Deprecated
    public void setImageToImageView(String url, ImageView imageView, int animation, ImageLoadListener listener,
                                         Context context) {
        this.setImageToImageView(url, imageView, animation, listener);
    }

    public void setImageToImageView(String url, ImageView imageView, int animation, ImageLoadListener listener) {
        // A null or empty URL clears the view and reports failure synchronously, without touching
        // the tag.
        if (url == null || url.length() == 0) {
            imageView.setImageBitmap(null);
            onImageLoadFailed(imageView, listener);
        } else {
            Object tag = imageView.getTag();
            // A view already tagged with this URL is assumed to be loading or showing it, so
            // nothing is done and the listener is not called.
            if (tag != null && tag.toString().equals(url)) {
                return; //vyplneno...
            }
            //nastaveni tagu...
            imageView.setTag(url);
            //kontrola, zda je obrazek v cache
            Bitmap bitmap = getBitmapFromMemoryCache(url);
            if (bitmap == null) {
                CachedImage cachedImage = getCachedImage(url);
                try {
                    if (cachedImage != null) {
                        ImageLoadTask task = new ImageLoadTask(imageView, cachedImage, animation, listener);
                        task.executeOnExecutor(executor);
                    } else {
                        // The file name is chosen here on the UI thread and passed to the task, so
                        // the task writes to exactly this name.
                        String cacheIndex = UUID.randomUUID().toString().replace("-", "");
                        ImageDownloadTask task = new ImageDownloadTask(imageView, url, cacheIndex, animation, listener);
                        task.executeOnExecutor(executor);
                    }
                } catch (RejectedExecutionException e) {
                    //thread pool nejspis zahlcen...
                }
            } else {
                // This is a synchronous RAM-cache hit, so the listener fires before this method
                // returns.
                setBitmap(imageView, bitmap, animation == ANIMATION_YES, listener);
            }
        }
    }

    public void setInSampleSize(int inSampleSize) {
        this.inSampleSize = inSampleSize;
    }
}
