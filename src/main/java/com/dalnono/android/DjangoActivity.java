/*
 * Runs the main screen: it sets up the cache and network singletons, hosts a NavigationView whose
 * callbacks open the other screens, and plays a three-image startup splash over it. onResume
 * chains timed fades of the first two images. The third image fades only after both the post-fade
 * delay has set fSplashSequenceDone and didStart has set fOpenGLRunning, so whichever of the two
 * comes second starts it. Tapping any splash image, or pausing the activity, ends the splash at
 * once by clearing fStartup, which stops a running fade from starting the next step. Background
 * music is paused in onPause and resumed after the splash or on a later resume.
 */
package com.dalnono.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.talvibex.exceptions.ExceptionHandler;
import com.dalnono.android.net.Cache;
import com.dalnono.android.net.Connection;
import com.dalnono.android.oddcast.OddcastConnection;
import com.dalnono.android.oddcast.OddcastMonitor;
import com.dalnono.android.opengl.NavigationView;

import java.util.List;

public class DjangoActivity extends Activity implements NavigationView.Callback {
	/**
	 * Compile-time constant set to true, so onCreate always installs the crash-reporting handler.
	 */
	private final static boolean DEBUG = true;

	private NavigationView fNavigationView;
	private ImageView fImage1;
	private ImageView fImage2;
	private ImageView fImage3;
	private Handler fHandler;
	/**
	 * True while the splash is showing. onCreate sets it, and onPause, fastForward or the final
	 * fade clear it. doFade reads it to decide whether to continue the fade chain.
	 */
	private boolean fStartup;

	private ExceptionHandler fExceptionHandler;

	/**
	 * Both flags must be true before the last splash image fades; see didStart and the delayed
	 * runnable in onResume.
	 */
	private boolean fOpenGLRunning;
	private boolean fSplashSequenceDone;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (DEBUG) {
			// Kept so onDestroy can put back the default handler that was in place before.
			fExceptionHandler = new ExceptionHandler(this);
		}

		// These static services are set up before super.onCreate and before the layout is
		// inflated.
		Cache.initialize(this);
		Connection.initialize();
		OddcastConnection.initialize();
		OddcastMonitor.initialize();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		fNavigationView = (NavigationView) findViewById(R.id.navigationView1);
		// From here on, NavigationView menu choices arrive in the do* methods below, and its
		// startup arrives in didStart.
		fNavigationView.setCallback(this);
		fStartup = true;

		// No need to kick the music off; this is done in the
		// splash screen.

		fHandler = new Handler();
		fImage1 = (ImageView) findViewById(R.id.imageView1);
		fImage2 = (ImageView) findViewById(R.id.imageView2);
		fImage3 = (ImageView) findViewById(R.id.imageView3);

		fImage1.setVisibility(View.VISIBLE);
		fImage2.setVisibility(View.VISIBLE);
		fImage3.setVisibility(View.VISIBLE);

		// A tap on any of the three stacked splash images skips the rest of the splash.
		fImage1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fastForward();
			}
		});
		fImage2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fastForward();
			}
		});
		fImage3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fastForward();
			}
		});
	}

	/**
	 * Intercept the back button so we can go to the landing page
	 */
	public boolean onKeyDown(int aKeyCode, KeyEvent aMessage) {
		// Keys other than Back return false without reaching super. Back gets the default handling
		// only on the first page; on any other page it returns to the home page and consumes the
		// event.
		boolean result = false;
		if (aKeyCode == KeyEvent.KEYCODE_BACK) {
			if (fNavigationView.onFirstPage()) {
				result = super.onKeyDown(aKeyCode, aMessage);
			} else {
				fNavigationView.setHomePage();
				result = true;
			}
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		DjangoApplication.sharedApplication().pauseBackgroundMusic();

		// Leaving during the splash drops it entirely, so the next onResume sees fStartup false
		// and only resumes the music.
		if (fStartup) {
			fStartup = false;
			fImage1.setVisibility(View.GONE);
			fImage2.setVisibility(View.GONE);
			fImage3.setVisibility(View.GONE);

			fImage1.setOnClickListener(null);
			fImage2.setOnClickListener(null);
			fImage3.setOnClickListener(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only the first resume after onCreate runs the splash. Image 1 starts fading after 1 s
		// and takes 1.5 s. Image 2 then waits 1 s and fades for 1.5 s. After a further 1.5 s the
		// sequence is marked done, so the last image can start fading about 6.5 s after resume at
		// the earliest.
		if (fStartup) {
			fImage1.setVisibility(View.VISIBLE);
			fImage2.setVisibility(View.VISIBLE);
			fImage3.setVisibility(View.VISIBLE);

			fade(fImage1, new Runnable() {
				public void run() {
					fade(fImage2, new Runnable() {
						public void run() {
							// Resume the background music once the
							// first splash images have faded out.
							DjangoApplication.sharedApplication()
									.resumeBackgroundMusic();

							// Delay a little, and we'll fade out the
							// final splash screen.
							fHandler.postDelayed(new Runnable() {
								// If the view has not reported its start yet, didStart will call
								// fadeOutSplash itself later.
								public void run() {
									fSplashSequenceDone = true;
									if (fOpenGLRunning) {
										fadeOutSplash();
									}
								}
							}, 1500);
						}
					});
				}
			});

		} else {
			DjangoApplication.sharedApplication().resumeBackgroundMusic();
		}
	}

	/**
	 * Fades the last image without the 1 s lead-in. Its completion clears fStartup, which ends the
	 * splash.
	 */
	protected void fadeOutSplash() {
		doFade(fImage3, new Runnable() {
			public void run() {
				fStartup = false;
			}
		});
	}

	/**
	 * Guarded by fStartup, so the cleanup and music resume happen at most once per splash.
	 */
	protected void fastForward() {
		if (fStartup) {
			fStartup = false;
			fImage1.setVisibility(View.GONE);
			fImage2.setVisibility(View.GONE);
			fImage3.setVisibility(View.GONE);

			fImage1.setOnClickListener(null);
			fImage2.setOnClickListener(null);
			fImage3.setOnClickListener(null);
			DjangoApplication.sharedApplication().resumeBackgroundMusic();
		}
	}

	/**
	 * Waits 1 s before fading. The Handler was created in onCreate, so the fade starts on the UI
	 * thread.
	 */
	private void fade(final ImageView image, final Runnable next) {
		fHandler.postDelayed(new Runnable() {
			public void run() {
				doFade(image, next);
			}
		}, 1000);
	}

	/**
	 * Fades the image from opaque to transparent over 1.5 s, hides it at the end, and runs next
	 * only if the splash has not been cancelled meanwhile.
	 */
	private void doFade(final ImageView image, final Runnable next) {
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(1500);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// An AlphaAnimation does not keep its end state, so without GONE the image would
				// reappear at full opacity.
				image.setVisibility(View.GONE);
				if (fStartup) {
					next.run();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		});
		image.startAnimation(fadeOut);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		fNavigationView.onDestroy();

		// Null whenever no handler was created in onCreate.
		if (fExceptionHandler != null) {
			fExceptionHandler.removeExceptionHandler();
			fExceptionHandler = null;
		}
	}

	/**
	 * True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY.
	 */
	public boolean isIntentAvailable(Intent intent) {
		final PackageManager packageManager = getPackageManager();
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		return resolveInfo.size() > 0;
	}

	@Override
	public void doTickets() {
		Intent i = new Intent(this, DjangoWebActivity.class);
		// The page address travels to the web activity in the "url" extra.
		i.putExtra("url", "http://www.fandango.com/djangounchained_145508/movieoverview");
		startActivity(i);

		overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
	}

	@Override
	public void doLayar() {
		String uri = "layar://examplelayer";
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Opens the custom-scheme URI in the app that handles it when one is installed; otherwise
		// opens that app's store listing in a viewer.
		if (isIntentAvailable(i) == true) {
			startActivity(i); // Layar app is installed
		} else {
			Intent intent =
					new Intent(Intent.ACTION_VIEW, Uri
							.parse("https://play.google.com/store/apps/details?id=com.layar&hl=en"));
			startActivity(intent);
		}
	}

	@Override
	public void doMovieMaker() {
		// The alert appears only when neither a rear nor a front camera is reported; either one is
		// enough to open the movie maker.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)
				&& !getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_FRONT)) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage("A camera is not installed on this device.");
			alertDialogBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						// The OK button only dismisses the dialog.
						public void onClick(
								DialogInterface dialog, int which) {
						}
					});
			alertDialogBuilder.show();
		} else {
			Intent i = new Intent(this, DjangoMovieMakerActivity.class);
			startActivity(i);

			overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
		}
	}

	@Override
	public void doGallery() {
		Intent i = new Intent(this, DjangoImageActivity.class);
		startActivity(i);

		overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
	}

	@Override
	public void doRingtones() {
		Intent i = new Intent(this, DjangoRingtoneActivity.class);
		startActivity(i);

		overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
	}

	@Override
	public void doVideos(int index) {
		Intent i = new Intent(this, DjangoPlayerActivity.class);
		// index selects from the list DjangoApplication loaded; an index outside it throws
		// IndexOutOfBoundsException.
		DjangoApplication.Movie m = DjangoApplication.sharedApplication().getMovies().get(index);
		i.putExtra("url", m.getVideoUrl());
		startActivity(i);

		overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
	}

	@Override
	public void doWallpaper() {
		Intent i = new Intent(this, DjangoWallpaperListActivity.class);
		startActivity(i);

		overridePendingTransition(R.anim.push_top_in, R.anim.push_top_out);
	}

	@Override
	public void didStart() {
		// Counterpart of the delayed runnable in onResume: whichever of the two runs second fades
		// the last splash image.
		fOpenGLRunning = true;
		if (fSplashSequenceDone) {
			fadeOutSplash();
		}
	}
}
