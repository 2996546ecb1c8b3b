/*
 * Keeps a disk cache of downloaded images and hands out bitmaps scaled down to a requested size.
 * getImage returns a bitmap at once when the file is already cached, or a placeholder when the URL
 * has failed before. Otherwise it queues the URL and returns null. Ten worker threads take queued
 * URLs, download each to a file named by encodeURL and post Callback.loaded or Callback.failure
 * through fHandler, after which the caller is expected to call getImage again. fQueue, fLoading,
 * fFailure and fShutdown are shared under the fQueue lock.
 */
package com.dalnono.android.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;

import com.dalnono.android.DjangoApplication;
import com.dalnono.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 *
 * A cache for image resources
 *
 *
 */
public class Cache
{

    /**
     * Singleton set once by initialize and returned by get; it stays null until initialize has
     * run.
     */
    public static Cache				gCache;
    /**
     * Each character in this string is replaced by '_' when a URL is turned into a cache file
     * name.
     */
    private static final String	ReservedChars	= "|\\?*<\":>+[]/'";

    /**
     * Both methods run on the thread that owns fHandler, never on a worker thread.
     */
    public interface Callback
    {
        public void loaded(String url);

        public void failure(String url, Throwable error);
    }

    /**
     * Created on the thread that constructs the Cache, which is the thread calling initialize, so
     * every posted callback runs on that thread's looper.
     */
    private Handler							fHandler	= new Handler();
    /**
     * URLs waiting for a worker, keyed by URL. Its monitor also guards fLoading, fFailure and
     * fShutdown, and workers wait on it.
     */
    private HashMap<String, QueueItem>		fQueue		= new HashMap<String, QueueItem>();
    /**
     * Items a worker has taken but whose callbacks have not yet run; getImage attaches new
     * callbacks here instead of queueing the URL twice.
     */
    private HashMap<String, QueueItem>		fLoading	= new HashMap<String, QueueItem>();
    private File								fCacheDir;
    private boolean							fShutdown;
    /**
     * URLs that answered with a non-2xx status; entries are only ever added, so such a URL gets
     * the placeholder for the life of the Cache.
     */
    private HashSet<String>					fFailure	= new HashSet<String>();

    /**
     * Prepares the cache directory, prunes old files, registers the shutdown hook and starts the
     * workers, in that order.
     */
    private Cache(Context context)
    {
        fCacheDir = new File(context.getCacheDir(), "images");
        if (!fCacheDir.exists()) {
            fCacheDir.mkdirs();
        }
        // Cutoff is five days back: 5*24*60*60*1000 = 432,000,000 ms, which still fits in an int.
        long expires = System.currentTimeMillis() - (5 * 24 * 60 * 60 * 1000);
        File[] files = fCacheDir.listFiles();
        for (File f : files) {
            // Names starting with "." are kept whatever their age.
            if (!f.getName().startsWith(".") && f.lastModified() < expires) {
                f.delete();
            }
        }
        // Sets fShutdown under the lock and wakes every waiting worker so each one leaves its
        // loop.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run()
            {
                synchronized (fQueue) {
                    fShutdown = true;
                    fQueue.notifyAll();
                }
            }
        });
        // Ten workers share one queue, so up to ten downloads run at once.
        for (int i = 0; i < 10; i++) {
            Thread th = new Thread(new NetworkThread());
            th.start();
        }
    }

    /**
     * Locks the Cache instance, not fQueue, so it does not stop workers that are writing files at
     * the same time.
     */
    public synchronized void deleteAll()
    {
        File[] files = fCacheDir.listFiles();
        for (File f : files) {
            if (!f.getName().startsWith(".")) {
                f.delete();
            }
        }
    }

    /**
     * Only the first call creates the Cache; later calls, even with another Context, do nothing.
     */
    public static synchronized void initialize(Context context)
    {
        if (gCache == null) {
            gCache = new Cache(context);
        }
    }

    public static Cache get()
    {
        return gCache;
    }

    /**
     * name is the encoded cache file name; callback collects every caller waiting on the same URL.
     */
    private static class QueueItem
    {
        String										name;
        ArrayList<Cache.Callback>	callback;

        QueueItem(String n)
        {
            name = n;
            callback = new ArrayList<Cache.Callback>();
        }

        synchronized void addCallback(Callback c)
        {
            callback.add(c);
        }
    }

    private static String encodeURL(String url)
    {
        StringBuffer buffer = new StringBuffer();
        int i = url.indexOf("//");
        if (i != -1) {
            url = url.substring(i + 2);
        }
        int len = url.length();
        for (i = 0; i < len; i++) {
            char c = url.charAt(i);
            if (ReservedChars.indexOf(c) != -1) {
                buffer.append('_');
            }
            else
                buffer.append(c);
        }
        return buffer.toString();
    }

    /**
     * Decodes in two passes: the first reads only the image bounds, the second decodes with a
     * sample size chosen so the result is not far above width by height.
     */
    private Bitmap getImage(File f, int width, int height) throws IOException
    {
        FileInputStream fis = new FileInputStream(f);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inTempStorage = DjangoApplication.getTempBuffer();
        BitmapFactory.decodeStream(fis, null, options);
        fis.close();
        // The larger of the two ratios wins; e.g. 800x600 into 200x200 gives 4 and 3, so the
        // sample size is 4 and the result is about 200x150. Ratios below 1 are raised to 1 so
        // small images are not enlarged.
        int wscale = options.outWidth / width;
        int hscale = options.outHeight / height;
        if (wscale < hscale) {
            wscale = hscale;
        }
        if (wscale < 1) {
            wscale = 1;
        }
        FileInputStream sampleStream = new FileInputStream(f);
        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        sampleOptions.inSampleSize = wscale;
        sampleOptions.inTempStorage = DjangoApplication.getTempBuffer();
        Bitmap bmap = BitmapFactory.decodeStream(sampleStream, null, sampleOptions);
        sampleStream.close();
        if (bmap == null) {
            throw new IOException("Unable to decode " + f);
        }
        return bmap;
    }

    /**
     * Returns a bitmap from the file cache, a placeholder for a failed URL, or null when a
     * download is pending, in which case callback is told later. Zero width or height returns null
     * without queueing anything.
     */
    public Bitmap getImage(String url, int width, int height, Callback callback)
    {
        Bitmap bitmap = null;
        if (width == 0 || height == 0) {
            return null;
        }
        String fileName = null;
        boolean fileLoad = false;
        File fileCache = null;
        boolean failLoad;
        // Under the lock a URL already queued or loading only gains this callback, so each URL is
        // fetched by at most one worker at a time.
        synchronized (fQueue) {
            QueueItem item = fQueue.get(url);
            if (item != null) {
                item.addCallback(callback);
                return null;
            }
            QueueItem loading = fLoading.get(url);
            if (loading != null) {
                loading.addCallback(callback);
                return null;
            }
            failLoad = fFailure.contains(url);
            if (!failLoad) {
                fileName = encodeURL(url);
                fileCache = new File(fCacheDir, fileName);
                fileLoad = fileCache.exists();
                if (!fileLoad) {
                    // fQueue.notify wakes a single waiting worker, which is enough for one new
                    // item.
                    QueueItem queued = new QueueItem(fileName);
                    queued.addCallback(callback);
                    fQueue.put(url, queued);
                    fQueue.notify();
                    return null;
                }
            }
        }
        // Placeholder: a dark square of the requested size with the broken-link drawable drawn at
        // (5,5).
        if (failLoad) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xFF111111);
            Bitmap bl = BitmapFactory.decodeResource(DjangoApplication
                    .sharedApplication().getResources(), R.drawable.brokenlink);
            if (bl != null) {
                canvas.drawBitmap(bl, 5, 5, new Paint());
                bl.recycle();
            }
            return bitmap;
        }
        // Decoding happens outside the lock. If the file cannot be read or decoded it is deleted
        // and the URL is queued again below.
        if (fileLoad) {
            try {
                return getImage(fileCache, width, height);
            }
            catch (Throwable e) {
                fileCache.delete();
            }
        }
        // This point is reached only after a cached file failed to decode, so fileName is set and
        // the method returns null while the URL is fetched again.
        synchronized (fQueue) {
            QueueItem item = new QueueItem(fileName);
            item.addCallback(callback);
            fQueue.put(url, item);
            fQueue.notify();
        }
        return bitmap;
    }

    /**
     * Removes the callback from queued and in-flight items.
     */
    public void removeCallback(Callback callback)
    {
        synchronized (fQueue) {
            for (QueueItem qitem : fQueue.values()) {
                qitem.callback.remove(callback);
            }
            for (QueueItem qitem : fLoading.values()) {
                qitem.callback.remove(callback);
            }
            // Queued items left with no callbacks are dropped so no worker downloads them;
            // in-flight items stay even when empty.
            Iterator<Map.Entry<String, QueueItem>> iter = fQueue.entrySet()
                    .iterator();
            while (iter.hasNext()) {
                Map.Entry<String, QueueItem> qitem = iter.next();
                if (qitem.getValue().callback.size() == 0) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Worker loop: take one URL, download it to its cache file unless the file already exists,
     * then post the result to fHandler.
     */
    private class NetworkThread implements Runnable
    {
        @Override
        public void run()
        {
            HttpParams params = new BasicHttpParams();
            // Connection timeout is 5 s and read timeout 10 s; a timeout ends up in the catch
            // block below.
            HttpConnectionParams.setConnectionTimeout(params, 5000);
            HttpConnectionParams.setSoTimeout(params, 10000);
            HttpClient httpClient = new DefaultHttpClient(params);
            while (!fShutdown) {
                QueueItem q = null;
                String qurl = null;
                synchronized (fQueue) {
                    // A single wait; after waking, the state is checked again because the queue
                    // may already be empty or shutdown may have begun.
                    if (!fShutdown && fQueue.isEmpty()) {
                        try {
                            fQueue.wait();
                        }
                        catch (InterruptedException e1) {
                        }
                    }
                    if (fShutdown) {
                        break;
                    }
                    if (fQueue.isEmpty()) {
                        continue;
                    }
                    // Takes whichever entry the HashMap iterates first, so URLs are not served in
                    // request order.
                    Iterator<Map.Entry<String, QueueItem>> qiter = fQueue.entrySet()
                            .iterator();
                    Map.Entry<String, QueueItem> qe = qiter.next();
                    qurl = qe.getKey();
                    q = qe.getValue();
                    qiter.remove();
                    // The item moves to fLoading before the lock is released, so getImage calls
                    // for this URL attach to it rather than queueing it again.
                    fLoading.put(qurl, q);
                }
                if (q != null) {
                    try {
                        File f = new File(fCacheDir, q.name);
                        // The file may already exist when the same URL was queued twice or another
                        // worker wrote it meanwhile; callers just get loaded.
                        if (f.exists()) {
                            final QueueItem qq = q;
                            final String qqurl = qurl;
                            fHandler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    synchronized (fQueue) {
                                        fLoading.remove(qqurl);
                                    }
                                    for (Callback c : qq.callback) {
                                        c.loaded(qqurl);
                                    }
                                }
                            });
                            continue;
                        }
                        HttpGet get = new HttpGet(qurl);
                        HttpResponse response = httpClient.execute(get);
                        int rcode = response.getStatusLine().getStatusCode();
                        // Any non-2xx status marks the URL as failed and still reports loaded, so
                        // a later getImage call returns the placeholder.
                        if (rcode < 200 || 299 < rcode) {
                            if (response.getEntity() != null) {
                                response.getEntity().consumeContent();
                            }
                            synchronized (fQueue) {
                                fFailure.add(qurl);
                            }
                            final QueueItem qq = q;
                            final String qqurl = qurl;
                            fHandler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    synchronized (fQueue) {
                                        fLoading.remove(qqurl);
                                    }
                                    for (Callback c : qq.callback) {
                                        c.loaded(qqurl);
                                    }
                                }
                            });
                            continue;
                        }
                        HttpEntity uEntity = response.getEntity();
                        // BufferedHttpEntity reads the whole body into memory before anything is
                        // written to disk.
                        BufferedHttpEntity bufEntity = new BufferedHttpEntity(
                                uEntity);
                        if (!fCacheDir.exists()) {
                            fCacheDir.mkdirs();
                        }
                        FileOutputStream fos = new FileOutputStream(f);
                        InputStream is = bufEntity.getContent();
                        byte[] buffer = new byte[1024];
                        try {
                            while (true) {
                                int len = is.read(buffer);
                                if (len <= 0) {
                                    break;
                                }
                                fos.write(buffer, 0, len);
                            }
                        }
                        finally {
                            fos.close();
                        }
                        is.close();
                        bufEntity.consumeContent();
                        final QueueItem qq = q;
                        final String qqurl = qurl;
                        fHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                synchronized (fQueue) {
                                    fLoading.remove(qqurl);
                                }
                                for (Callback c : qq.callback) {
                                    c.loaded(qqurl);
                                }
                            }
                        });
                    }
                    catch (final Throwable ex) {
                        // On an exception the URL is not added to fFailure, so the next getImage
                        // call retries it. A partly written file is removed.
                        new File(fCacheDir, q.name).delete();
                        final QueueItem qq = q;
                        final String qqurl = qurl;
                        fHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                synchronized (fQueue) {
                                    fLoading.remove(qqurl);
                                }
                                for (Callback c : qq.callback) {
                                    c.failure(qqurl, ex);
                                }
                            }
                        });
                    }
                }
            }
            // Reached once fShutdown is set; closes this worker's connections.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Clears only waiting items; downloads already in fLoading still finish and post their
     * callbacks.
     */
    public void onDestroy()
    {
        synchronized (fQueue) {
            fQueue.clear();
        }
    }

}
