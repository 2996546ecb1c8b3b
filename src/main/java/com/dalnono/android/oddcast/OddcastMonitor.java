/*
 * Polls a remote job-status endpoint on a shared timer thread and hands each result to subclass
 * callbacks on the thread that called initialize. A caller runs initialize once, then passes a
 * MonitorStatus subclass built for a request ID to enqueue. Each tick fetches and parses an XML
 * status document and posts progress, completion, an error code or a thrown exception to the
 * handler until a terminal status cancels the task.
 */
package com.dalnono.android.oddcast;

import android.os.Handler;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OddcastMonitor {

    /**
     * Created by initialize, and run posts to it, so initialize must be called before the first
     * poll fires; Handler() binds to the calling thread's Looper.
     */
    private static Handler gHandler = null;
    /**
     * A single Timer means one background thread runs every queued monitor in turn.
     */
    private static Timer gTimer = new Timer();

    public static void initialize() {
        if (gHandler == null) {
            gHandler = new Handler();
        }
    }
    
    public static void enqueue(TimerTask task) {
        // First poll after five seconds, then every five seconds until the task cancels itself; a
        // TimerTask can be scheduled only once.
        gTimer.schedule(task, 5000, 5000);
    }

    public static abstract class MonitorStatus extends TimerTask {
        private String requestID;

        public MonitorStatus(String reqID) {
            requestID = reqID;
        }


        public void run() {
            try {
                URL url = new URL("http://host.oddcast.com/api/vsgenstatus.php?rid=" + requestID);

                URLConnection urlConnection = url.openConnection();

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Entity expansion and external entities are turned off so the parser does not
                // fetch other resources named in the response.
                dbf.setExpandEntityReferences(false);
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                    // Not every parser supports these features.
                }
                DocumentBuilder parser = dbf.newDocumentBuilder();
                InputStream response = urlConnection.getInputStream();
                Document doc;
                try {
                    doc = parser.parse(response);
                }
                finally {
                    response.close();
                }

                Element e = doc.getDocumentElement();

                final String status = e.getAttribute("STATUS");
                // Status "1" means still running, so a PROGRESS such as "42%" is passed on as
                // "42".
                if (status.equals("1")) {
                    String perc = e.getAttribute("PROGRESS");
                    if (perc.endsWith("%")) {
                        perc = perc.substring(0, perc.length() - 1);
                    }
                    final String p = perc;
                    gHandler.post(new Runnable() {
                        public void run() {
                            doInProgress(p);
                        }
                    });
                } else if (status.equals("2")) {
                    final String vid = e.getAttribute("VID");
                    gHandler.post(new Runnable() {
                        public void run() {
                            doComplete(vid);
                        }
                    });
                    cancel();
                } else {
                    gHandler.post(new Runnable() {
                        public void run() {
                            doError(status);
                            cancel();
                        }
                    });
                    cancel();
                }
            } catch (final Throwable e) {
                gHandler.post(new Runnable() {
                    public void run() {
                        doException(e);
                    }
                });
            }
        }

        public abstract void doComplete(String videoId);
        public abstract void doInProgress(String progress);
        public abstract void doError(String error);
        public abstract void doException(Throwable err);
    }
}
