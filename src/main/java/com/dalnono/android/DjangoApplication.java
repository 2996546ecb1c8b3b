/*
 * Application singleton holding process-wide state: a shared scratch buffer, the movie list, the
 * Facebook session and the binding to the background sound service. The constructor stores the
 * instance, so sharedApplication works anywhere once the framework has created it. onCreate starts
 * and binds BackgroundSoundService and keeps its Messenger while connected, so pause and resume
 * messages can be sent. It also requests the video list, and Connection answers through success or
 * failure. success rebuilds fMovies and notifies each registered Callback. doFacebookOperation
 * runs an operation once a session exists, authorizing first when needed.
 */
package com.dalnono.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.dalnono.android.net.Connection;
import com.dalnono.android.services.BackgroundSoundService;
import com.dalnono.android.utils.AlertUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DjangoApplication extends Application implements Connection.Callback {

	/**
	 * One video entry with its title, video URL and thumbnail URL; only success creates these.
	 */
	public static class Movie {
		private String name;
		private String videoUrl;
		private String thumbUrl;

		private Movie(String n, String vUrl, String tUrl) {
			name = n;
			videoUrl = vUrl;
			thumbUrl = tUrl;
		}

		public String getName() {
			return name;
		}

		public String getVideoUrl() {
			return videoUrl;
		}

		public String getThumbUrl() {
			return thumbUrl;
		}
	}

	/**
	 * Implemented by screens that need to know when the movie list has been replaced.
	 */
	public interface Callback {
		public void loadedMovies();
	}

	// Shared temporary buffer
	private final static int kBufferSize = 16384;
	/**
	 * Every caller gets this same 16 KB array, so its contents hold only until another caller
	 * writes to it.
	 */
	private static byte[] gBuffer = new byte[kBufferSize];

	public static byte[] getTempBuffer() {
		return gBuffer;
	}

	private static DjangoApplication gApplication;

	public static DjangoApplication sharedApplication() {
		return gApplication;
	}

	public DjangoApplication() {
		// The framework creates the Application once per process; before that, sharedApplication
		// returns null.
		gApplication = this;
	}

	private ArrayList<Callback> fCallback = new ArrayList<Callback>();
	private ArrayList<Movie> fMovies = new ArrayList<Movie>();

	// Facebook
	private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	private Facebook fFacebook;

	// Service connector for background audio
	private Messenger fService;
	/**
	 * fService is null until the bind completes and again after a disconnect; pause and resume do
	 * nothing in those windows.
	 */
	private ServiceConnection fConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			fService = new Messenger(service);
		}

		public void onServiceDisconnected(ComponentName className) {
			fService = null;
		}
	};

	public void onCreate() {
		super.onCreate();

		// Initialize Facebook connection and set up a service.
		fFacebook = new Facebook(FACEBOOK_APP_ID);

		Intent intent = new Intent(this, BackgroundSoundService.class);
		// The service is started as well as bound, so it keeps running apart from this binding.
		startService(intent);
		bindService(intent, fConnection, Context.BIND_AUTO_CREATE);

		/*
		 * Query for the list of movies to play.
		 */
		Connection.RequestUrl r =
				new Connection.RequestUrl(
						"http://media.example/api/videos.android.json");
		// The reply comes back through success or failure on this object.
		Connection.send(r, this);
	}

	/**
	 * Ask the background sound service to pause the music.
	 */
	public void pauseBackgroundMusic() {
		// The null check covers the time before onServiceConnected. A RemoteException from a dead
		// service is ignored.
		if (fService != null) {
			Message msg = Message.obtain(null, BackgroundSoundService.MSG_PAUSE);
			try {
				fService.send(msg);
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Ask the background sound service to resume the music.
	 */
	public void resumeBackgroundMusic() {
		if (fService != null) {
			Message msg = Message.obtain(null, BackgroundSoundService.MSG_RESUME);
			try {
				fService.send(msg);
			} catch (RemoteException e) {
			}
		}
	}

	public void addCallback(Callback c) {
		// Duplicates are allowed: a callback added twice is notified twice and needs two removals.
		fCallback.add(c);
	}

	public void removeCallback(Callback c) {
		fCallback.remove(c);
	}

	public List<Movie> getMovies() {
		// Returns the live list, which success clears and refills in place.
		return fMovies;
	}

	/**
	 * Main callback when movies have been loaded
	 */
	public void success(final JSONObject obj) {
		JSONArray array = obj.optJSONArray("videos");
		// A reply without a "videos" array counts as a failure and leaves the previous list
		// untouched.
		if (array == null) {
			failure();
			return;
		}
		int len = array.length();

		fMovies.clear();
		for (int i = 0; i < len; ++i) {
			JSONObject data = array.optJSONObject(i);
			// optString yields an empty string for a missing field, so an entry can have an empty
			// title or URL.
			String name = data.optString("video_title");
			String url = data.optString("video_url");
			String thumb = data.optString("thumb_url");
			fMovies.add(new Movie(name, url, thumb));
		}

		// Callbacks run only after the whole list has been rebuilt.
		for (Callback c : fCallback) {
			c.loadedMovies();
		}
	}

	public void failure() {
		Toast.makeText(this, "Network connecton error", Toast.LENGTH_LONG).show();
	}

	// ----- Facebook functionality

	public void saveFacebookState() {
		// The token and expiry go to the "globalcontext" preferences; commit writes them
		// synchronously.
		SharedPreferences prefs = getSharedPreferences("globalcontext", 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("facebook_token", fFacebook.getAccessToken());
		edit.putLong("facebook_expires", fFacebook.getAccessExpires());
		edit.commit();
	}

	/**
	 * Invoked when a facebook operation is required (like sign in). This will
	 * do the authorization, and if successful will invoke the runnable
	 * afterwards
	 */

	public void doFacebookOperation(Activity activity, final Runnable runnable) {
		doFacebookOperation(activity, false, runnable);
	}

	public Facebook getFacebook() {
		return fFacebook;
	}

	/**
	 * With a valid session, op runs at once on the caller's thread. Otherwise authorization is
	 * forced through the dialog with no extra permissions requested.
	 */
	public void doFacebookOperation(final Activity activity,
			final boolean async,
			final Runnable op) {

		if (fFacebook.isSessionValid()) {
				// The facebook state is valid, we have a session already;
				// run the op immediately
				op.run();
			}
		else {

			// Authorize
			fFacebook.authorize(activity, new String[] {

			}, Facebook.FORCE_DIALOG_AUTH,

			new Facebook.DialogListener() {

				// When async, op runs on the listener's thread and the state is saved later on the
				// UI thread, so the two may overlap. Otherwise both run on the UI thread, saving
				// first and then running op.
				public void onComplete(Bundle values) {
					// Save new facebook state
					if (async) {
						// Runs the operation directly on this thread
						op.run();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								saveFacebookState();
							}
						});
					} else {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								saveFacebookState();
								op.run();
							}
						});
					}
				}

				public void onFacebookError(FacebookError error) {
					doNotAuthenticated(true);
				}

				public void onError(DialogError e) {
					doNotAuthenticated(true);
				}

				public void onCancel() {
					doNotAuthenticated(false);
				}

				// Errors show an alert on the UI thread, while a cancel shows nothing. In none of
				// these cases does op run.
				private void doNotAuthenticated(final boolean error) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (error) {
								AlertUtil.message(activity,
										"Ugh!",
										"There was a problem sharing this.");
							}
						}
					});
				}
			});
		}
	}

}
