/*
 * Runs HTTP GET requests one at a time on a single background thread and delivers the parsed JSON
 * to a Callback on the thread that called initialize. send records the URL at the front of gQueue
 * and the thread takes requests from the back, so they run in the order sent. A top-level JSON
 * array is wrapped in an object under "array". On any network or parse error a toast is shown and
 * Callback.failure runs.
 */
package com.dalnono.android.net;

import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.dalnono.android.DjangoApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Connection
{

    /**
     * Both methods run on gHandler's thread.
     */
    public interface Callback
    {
        public void success(JSONObject json);

        public void failure();

    }

    public static class RequestUrl implements RequestQuery
    {
        private String	url;

        public RequestUrl(String u)
        {
            url = u;
        }

        @Override
        public String url()
        {
            return url;
        }

    }

    public interface RequestQuery
    {
        public String url();
    }

    /**
     * Holds the URL string, already taken from the RequestQuery in send, together with its
     * callback.
     */
    static class RequestItem
    {
        private RequestItem(String req, Callback resp)
        {
            this.request = req;
            response = resp;
        }

        private String		request;
        Callback	response;
    }

    /**
     * Requests are added at the front and removed from the back, which gives first-in, first-out
     * order.
     */
    private static LinkedList<RequestItem>	gQueue	= new LinkedList<RequestItem>();

    /**
     * Set by the first initialize call; it binds to that thread's looper, which is where all
     * callbacks run.
     */
    private static Handler					gHandler;

    /**
     * A single instance, started in the static initializer, serves every request for the life of
     * the process.
     */
    static class ProcessThread extends Thread
    {

        private ProcessThread()
        {
        }

        @Override
        public void run()
        {
            // One read buffer is reused for every request.
            byte[] array = new byte[1024];
            while (true) {
                final RequestItem rr;
                synchronized (gQueue) {
                    while (gQueue.isEmpty()) {
                        try {
                            gQueue.wait();
                        }
                        catch (InterruptedException ex) {
                        }
                    }
                    rr = gQueue.removeLast();
                }
                // A request taken before initialize has run is logged and dropped without calling
                // its callback.
                if (gHandler == null) {
                    Log.e("Django", "Connection request before startup: "
                            + rr.request);
                    continue;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    URL url = new URL(rr.request);
                    URLConnection conn = url.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(20000);
                    BufferedInputStream is = new BufferedInputStream(
                            conn.getInputStream());
                    try {
                        while (true) {
                            int len = is.read(array);
                            if (len <= 0) {
                                break;
                            }
                            baos.write(array, 0, len);
                        }
                    }
                    finally {
                        is.close();
                    }
                    baos.close();
                }
                catch (final Throwable th) {
                    Log.e("Django", "Exception on network connection", th);
                    // A socket timeout gets one message and every other failure gets the
                    // connection message.
                    final boolean timeout = th instanceof SocketTimeoutException;
                    gHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            String s = timeout
                                    ? "Something's clearly wrong here. (We're working on a fix.)"
                                    : "Whoops, this isn't loading. Check your Internet connection.";
                            Toast.makeText(DjangoApplication.sharedApplication(),
                                    s, Toast.LENGTH_LONG).show();
                            rr.response.failure();
                        }
                    });
                    continue;
                }
                try {
                    String jsonString = new String(baos.toByteArray(), "UTF-8");
                    JSONTokener tokener = new JSONTokener(jsonString);
                    Object oval = tokener.nextValue();
                    final JSONObject obj;
                    // A top-level array becomes {"array": [...]} so success always gets a
                    // JSONObject.
                    if (oval instanceof JSONArray) {
                        obj = new JSONObject();
                        obj.put("array", oval);
                    }
                    else {
                        // Any other top-level value fails this cast, and the catch below reports
                        // failure.
                        obj = (JSONObject) oval;
                    }
                    gHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            rr.response.success(obj);
                        }
                    });
                }
                catch (final Throwable th) {
                    Log.e("Django", "Exception on network connection", th);
                    gHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            Toast
                                    .makeText(
                                            DjangoApplication.sharedApplication(),
                                            "Something's clearly wrong here. (We're working on a fix.)",
                                            Toast.LENGTH_LONG).show();
                            rr.response.failure();
                        }
                    });
                }
            }
        }
    };

    static {
        // A daemon thread, so it does not keep the process alive.
        Thread t = new ProcessThread();
        t.setDaemon(true);
        t.start();
    }

    public static void initialize()
    {
        if (gHandler == null) {
            gHandler = new Handler();
        }
    }

    /**
     * req.url() is read on the calling thread; the callback later runs on gHandler's thread.
     */
    public static void send(RequestQuery req, Callback resp)
    {
        initialize();
        synchronized (gQueue) {
            gQueue.addFirst(new RequestItem(req.url(), resp));
            gQueue.notify();
        }
    }

    /**
     * Pending requests get failure synchronously on the calling thread; a request already being
     * fetched still completes normally.
     */
    public static void onDestroy()
    {
        synchronized (gQueue) {
            for (RequestItem r : gQueue) {
                r.response.failure();
            }
            gQueue.clear();
        }
    }

}
