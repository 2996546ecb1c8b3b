/*
 * Plays the video whose address arrives in the "url" intent extra, with standard media controls,
 * and offers three buttons: one finishes with a result asking the caller to make another, one
 * shares the video link through Facebook or Twitter, and one simply closes. Sharing goes through a
 * chooser dialog that dispatches by item index. Twitter opens a share page in DjangoWebActivity,
 * while Facebook runs a feed dialog through the application's Facebook helper. Every exit path
 * goes through the overridden finish so the slide-down animation is applied.
 */
package com.dalnono.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DjangoVideoActivity extends Activity {

	private VideoView fVideoView;
	private MediaController fMediaController;
	/**
	 * Video address from the launching intent, reused as the shared link for both Facebook and
	 * Twitter.
	 */
	private String fMovieURL;
	
    @Override
    public void onCreate(Bundle icicle) 
    {
    	super.onCreate(icicle);

        setContentView(R.layout.videolayout);

        fVideoView = (VideoView)findViewById(R.id.videoPlayer);
        
        fMediaController = new MediaController(this);
        fMediaController.setAnchorView(fVideoView);
        fVideoView.setMediaController(fMediaController);
        
        // A missing "url" extra gives null here, which is passed straight to Uri.parse.
        fMovieURL = getIntent().getStringExtra("url");
        
        fVideoView.setVideoURI(Uri.parse(fMovieURL));
        
        View btn = findViewById(R.id.makenew);
        btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// pop this off
	        	doDone(1);
			}
		});
        
        btn = findViewById(R.id.share);
        btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	share();
			}
		});
        
        btn = findViewById(R.id.close);
        btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        // Playback starts right away, without waiting for the video to be prepared.
        fVideoView.start();
    }

    /**
     * Finishes with RESULT_OK and puts the code in the "request" extra, so the caller can tell
     * this exit from a plain close, which sets no result.
     */
    private void doDone(int aResultCode) {
    	Intent intent = new Intent();
    	intent.putExtra("request", aResultCode);
		setResult(Activity.RESULT_OK, intent);
		finish();
    }

    private void share() {
    	AlertDialog.Builder shareAlert = new AlertDialog.Builder(this);
    	shareAlert.setTitle("Share your movie");
    	// The item order matters: the switch below maps index 0 to Facebook and 1 to Twitter, so
    	// the array and the cases must change together.
    	shareAlert.setItems(new String[] { "Facebook", "Twitter" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0:
						shareFacebook();
						break;
					case 1:
						shareTwitter();
						break;
				}
			}
    	});
     
    	shareAlert.setCancelable(true);
    	shareAlert.show();    	
    }
    
    private void shareTwitter() {
    	try {
			// The whole message, including the video URL, is percent-encoded as one "text" query
			// parameter. UTF-8 is a charset every Java platform must support, so the catch below
			// only satisfies the checked exception.
			String msgUrl = "https://twitter.com/share?text="+URLEncoder.encode("My Django Movie: "+fMovieURL, "UTF-8");
			Intent showweb = new Intent(this, DjangoWebActivity.class);
			showweb.putExtra("url", msgUrl);
			startActivity(showweb);
		} catch (UnsupportedEncodingException exc) {
			exc.printStackTrace();
		} 
    }
    
    private void shareFacebook() {
    	final DjangoApplication application = DjangoApplication.sharedApplication();
    	// The feed post runs inside a Runnable handed to the application, which decides when to
    	// run it.
    	application.doFacebookOperation(this, new Runnable() {
			
			@Override
			public void run() {
		    	Bundle params = new Bundle();
		        params.putString("link", fMovieURL);
		        params.putString("caption", "Starring...");
		        params.putString("description", "And you can too using the Django app for iPhone and Android");
		        params.putString("name", "I made a Django Movie");

		        Facebook facebook = application.getFacebook();
		        // Cancel and complete are ignored, and errors are only logged, so the user gets no
		        // feedback on the outcome.
		        facebook.dialog(DjangoVideoActivity.this, "feed", params, new Facebook.DialogListener() {

					@Override
					public void onCancel() {
					}

					@Override
					public void onComplete(Bundle values) {
					}

					@Override
					public void onError(DialogError e) {
						Log.d("FuelTV",  "Post Error", e);
					}

					@Override
					public void onFacebookError(FacebookError e) {
						Log.d("FuelTV",  "Facebook Post Error", e);
					}
		        });
			}
		});
    }
    
    /**
     * Overridden so every close, including the result path in doDone, plays the bottom push
     * animation.
     */
    public void finish() {
    	super.finish();
    	overridePendingTransition(R.anim.push_bottom_out, R.anim.push_bottom_in);
    }
}
