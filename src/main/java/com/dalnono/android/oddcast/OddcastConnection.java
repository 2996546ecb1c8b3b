package com.dalnono.android.oddcast;

import android.os.Handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Submits a picture and a video id to Oddcast's video generator on one background thread and
 * reports the outcome through gHandler.
 */
public class OddcastConnection {

	/**
	 * Bound to the Looper of the thread that calls initialize; every outcome is posted there.
	 */
	private static Handler gHandler = null;
	private static ExecutorService gWorker = Executors.newSingleThreadExecutor();

	public static void initialize() {
		if (gHandler == null) {
			gHandler = new Handler();
		}
	}

	/**
	 * One submission. doSuccess receives the request id to poll with OddcastMonitor, doFailure the
	 * STATUS code of a refused submission, doException a network or parse error.
	 */
	public static abstract class RequestVideo {
		private int fVideoID;
		private byte[] fImageData;

		public RequestVideo(int videoID, byte[] imageData) {
			fVideoID = videoID;
			fImageData = imageData;
		}

		public abstract void doSuccess(String response);

		public abstract void doFailure(String status);

		public abstract void doException(Throwable e);

		void run() {
			try {
				URL url = new URL("http://host.oddcast.com/api/vsgen.php?vid=" + fVideoID);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "image/jpeg");
				OutputStream os = conn.getOutputStream();
				os.write(fImageData);
				os.close();

				InputStream response = conn.getInputStream();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setExpandEntityReferences(false);
				Element e = dbf.newDocumentBuilder().parse(response).getDocumentElement();
				response.close();

				// STATUS 0 accepts the job under the request id RID; any other code refuses it.
				final String status = e.getAttribute("STATUS");
				final String rid = e.getAttribute("RID");
				gHandler.post(new Runnable() {
					public void run() {
						if (status.equals("0")) {
							doSuccess(rid);
						} else {
							doFailure(status);
						}
					}
				});
			} catch (final Throwable th) {
				gHandler.post(new Runnable() {
					public void run() {
						doException(th);
					}
				});
			}
		}
	}

	public static void enqueueRequest(final RequestVideo request) {
		initialize();
		gWorker.execute(new Runnable() {
			public void run() {
				request.run();
			}
		});
	}
}
