/*
 * Walks the movie maker: a scene overlay, a camera or gallery photo, a preview frame that can be
 * zoomed and dragged, a progress overlay that submits the photo and then starts the finished
 * movie. Each step pushes an overlay onto the root view group, so child counts (1 base, then
 * scene, preview and progress at 1, 2 and 3) show where the flow stands, and animate lets overlay
 * animations finish before the next step. Later tests drive the progress overlay's error paths
 * directly, check the movie screen's share, make-new and close results, and send messages straight
 * to the background submit service.
 */
package com.dalnono.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;
import android.widget.ZoomControls;

import com.dalnono.android.moviemaker.ProgressOverlay;
import com.dalnono.android.services.BackgroundOddcastService;
import com.dalnono.android.views.ImageResizeView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.Device;

public class MovieMakerTest extends AppTestCase {

	private static void animate() {
		// 700 ms of main-looper time covers an overlay's slide-in or slide-out so the view
		// hierarchy is final before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
	}

	private static String alert() {
		// Reads the message of whichever alert dialog was shown last, so each call sees only the
		// newest alert.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Builds a small 64x48 picture of one known colour in the given format; quality 90 affects
	 * only JPEG, since PNG ignores it.
	 */
	private static byte[] picture(Bitmap.CompressFormat format) {
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(0xff806040);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(format, 90, out);
		return out.toByteArray();
	}

	private static int pixel(View v, int x, int y) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(x, y) & 0xffffff;
	}

	@Test
	public void withoutACameraTheMovieMakerOnlyAlerts() {
		DjangoActivity home = launch();
		// Both the back and the front camera feature must be off for the no-camera path; the front
		// camera alone would count as a camera.
		shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
		home.doMovieMaker();
		assertEquals("A camera is not installed on this device.", alert());
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void sceneCameraFrameSendProgressThenTheMovieAndMakeNew() {
		DjangoActivity home = launch();
		shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		home.doMovieMaker();
		Intent start = shadowOf(home).getNextStartedActivity();
		DjangoMovieMakerActivity maker = Robolectric.buildActivity(DjangoMovieMakerActivity.class, start).setup().get();
		ViewGroup root = (ViewGroup) maker.findViewById(R.id.rootView);

		maker.findViewById(R.id.scene2).performClick();
		animate();
		// Child 1 is the scene overlay that the scene button just added.
		root.getChildAt(1).findViewById(R.id.camera).performClick();
		Intent capture = shadowOf(maker).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		new Canvas(photo).drawColor(0xff806040);
		// The capture result carries the photo as a Bitmap in the "data" extra, the form a camera
		// app returns for a capture without an output file.
		shadowOf(maker).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		animate();

		View preview = root.getChildAt(2);
		View frame = preview.findViewById(R.id.previewframe);
		// The photo passes through JPEG on its way to the preview, so the red channel is only
		// checked to within 4 of 0x80.
		assertTrue(Math.abs((pixel(frame, frame.getWidth() / 2, frame.getHeight() / 2) >> 16) - 0x80) < 4); // after JPEG
		((ZoomControls) preview.findViewById(R.id.zoomControls)).getChildAt(1).performClick();
		long now = android.os.SystemClock.uptimeMillis();
		// A down then a move of (40, 20) drags the picture inside the frame after the zoom press.
		frame.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		frame.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 140, 120, 0));
		preview.findViewById(R.id.next).performClick();
		animate();

		View progress = root.getChildAt(3).findViewById(R.id.progress);
		// The progress bar's leftmost pixel turns to the fill colour once progress starts, so this
		// waits for the submission to begin.
		assertTrue(Device.runUntil(() -> pixel(progress, 2, progress.getHeight() / 2) == 0xE0B020, 12000));
		final Intent[] started = { null };
		assertTrue(Device.runUntil(() -> {
			// Each call pops the next started intent, so intents for other activities are dropped
			// here while polling for the movie screen.
			ShadowActivity.IntentForResult next = shadowOf(maker).getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent().getClassName().equals(DjangoVideoActivity.class.getName())) {
				started[0] = next.intent;
			}
			return started[0] != null;
		}, 25000));
		Intent video = started[0];
		assertTrue(video.getStringExtra("url").startsWith("http://host.oddcast.com/movies/movie.mp4?rid="));

		// Extra "request" 1 is what the movie screen's make-new button sends back, and it clears
		// every overlay, leaving only the base view.
		shadowOf(maker).receiveResult(video, Activity.RESULT_OK, new Intent().putExtra("request", 1));
		assertEquals(1, root.getChildCount());
		assertFalse(maker.isFinishing());
		maker.onBackPressed();
		assertTrue(maker.isFinishing());
	}

	@Test
	public void galleryPhotoPreviewsAndBackStepsOutOneOverlayAtATime() {
		launch();
		DjangoMovieMakerActivity maker = Robolectric.buildActivity(DjangoMovieMakerActivity.class).setup().get();
		ViewGroup root = (ViewGroup) maker.findViewById(R.id.rootView);
		maker.findViewById(R.id.scene1).performClick();
		animate();
		root.getChildAt(1).findViewById(R.id.photo).performClick();
		Intent pick = shadowOf(maker).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri chosen = Uri.parse("content://media/external/images/media/7");
		shadowOf(maker.getContentResolver()).registerInputStream(chosen,
				new ByteArrayInputStream(picture(Bitmap.CompressFormat.PNG)));
		shadowOf(maker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
		animate();
		View frame = root.getChildAt(2).findViewById(R.id.previewframe);
		// PNG is lossless, so unlike the camera path the exact colour comes through.
		assertEquals(0x806040, pixel(frame, frame.getWidth() / 2, frame.getHeight() / 2));

		root.getChildAt(2).findViewById(R.id.back).performClick();
		animate();
		// The preview's own back button removes only the preview overlay, leaving base and scene.
		assertEquals(2, root.getChildCount());
		maker.onBackPressed();
		animate();
		assertEquals(1, root.getChildCount());
		assertFalse(maker.isFinishing());
		// With no overlay left, back finishes the activity.
		maker.onBackPressed();
		assertTrue(maker.isFinishing());
	}

	@Test
	public void pictureSetBeforeLayoutIsFramedOnceLaidOut() {
		ImageResizeView frame = new ImageResizeView(RuntimeEnvironment.getApplication());
		Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		new Canvas(photo).drawColor(0xff806040);
		frame.setImageBitmap(photo);
		// The picture was set while the view had no size, and laying out afterwards must still fit
		// and draw it.
		frame.layout(0, 0, 200, 150);
		assertEquals(0x806040, pixel(frame, 100, 75));
	}

	@Test
	public void refusedSubmissionStatusErrorAndNetworkErrorAlertAndGoBack() {
		launch();
		DjangoMovieMakerActivity maker = Robolectric.buildActivity(DjangoMovieMakerActivity.class).setup().get();
		ViewGroup root = (ViewGroup) maker.findViewById(R.id.rootView);

		new ProgressOverlay(7, picture(Bitmap.CompressFormat.JPEG), maker, R.layout.overlay_progress, maker)
				.presentOverlay(root);
		animate();
		// A failed submission removes the progress overlay, so the root is back to one child.
		assertTrue(Device.runUntil(() -> root.getChildCount() == 1, 5000));
		// With 7 as first argument the service answers with an error status, which is shown with
		// its code.
		assertEquals("Error contacting Oddcast: 104", alert());

		new ProgressOverlay(1, picture(Bitmap.CompressFormat.PNG), maker, R.layout.overlay_progress, maker)
				.presentOverlay(root);
		animate();
		assertTrue(Device.runUntil(() -> root.getChildCount() == 1, 12000));
		// This PNG has no face in it, so the submission comes back with a face-detection error.
		assertEquals("Unable to detect a face in the picture", alert());

		// A null image makes the submission fail as a network problem rather than a reported
		// status.
		new ProgressOverlay(1, null, maker, R.layout.overlay_progress, maker).presentOverlay(root);
		animate();
		assertTrue(Device.runUntil(() -> root.getChildCount() == 1, 5000));
		assertTrue(alert().startsWith("There was a problem contacting the Oddcast servers"));
	}

	@Test
	public void madeMoviePlaysSharesAndReturnsMakeNew() {
		launch();
		String url = "http://host.oddcast.com/movies/movie.mp4?rid=1000";
		Intent intent = new Intent().putExtra("url", url);
		DjangoVideoActivity movie = Robolectric.buildActivity(DjangoVideoActivity.class, intent).setup().get();
		assertEquals(url, shadowOf((VideoView) movie.findViewById(R.id.videoPlayer)).getVideoURIString());

		movie.findViewById(R.id.share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		// Share item 0 posts through the SDK, whose log line under that tag includes the movie URL
		// as the link.
		assertTrue(ShadowLog.getLogsForTag("Facebook").get(0).msg.contains("link=" + url));

		movie.findViewById(R.id.share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent twitter = shadowOf(movie).getNextStartedActivity();
		assertEquals(DjangoWebActivity.class.getName(), twitter.getComponent().getClassName());
		// Share item 1 opens the app's web screen on a share URL whose text carries the encoded
		// movie URL.
		assertTrue(twitter.getStringExtra("url").startsWith("https://twitter.com/share?text=My+Django+Movie%3A+http"));

		movie.findViewById(R.id.makenew).performClick();
		assertTrue(movie.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(movie).getResultCode());
		// RESULT_OK with "request" 1 is the result that, fed back to the movie maker, clears it to
		// start anew.
		assertEquals(1, shadowOf(movie).getResultIntent().getIntExtra("request", 0));

		// A fresh activity is needed because the first one is already finishing.
		DjangoVideoActivity closed = Robolectric.buildActivity(DjangoVideoActivity.class, intent).setup().get();
		closed.findViewById(R.id.close).performClick();
		assertTrue(closed.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
	}

	@Test
	public void oddcastServiceHandsTheSubmitOutcomeToItsClients() throws Exception {
		BackgroundOddcastService service = Robolectric.buildService(BackgroundOddcastService.class).create().get();
		Messenger messenger = new Messenger(service.onBind(new Intent()));
		final List<Message> replies = new ArrayList<Message>();
		Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Message.obtain(msg) copies the message, since the looper recycles the original
				// once handleMessage returns.
				replies.add(Message.obtain(msg));
			}
		});
		// Registering the same messenger twice puts it in the listener list twice, so one
		// submission yields two replies.
		for (int i = 0; i < 2; i++) { // registered twice, it hears each response twice
			Message register = Message.obtain(null, BackgroundOddcastService.MSG_REGISTERLISTENER);
			register.replyTo = client;
			messenger.send(register);
		}

		// arg1 3 with a JPEG in the "image" entry of the bundle is a submission the service
		// reports as a success.
		Message submit = Message.obtain(null, BackgroundOddcastService.MSG_SUBMIT, 3, 0);
		Bundle data = new Bundle();
		data.putByteArray("image", picture(Bitmap.CompressFormat.JPEG));
		submit.setData(data);
		messenger.send(submit);
		assertTrue(Device.runUntil(() -> replies.size() == 2, 10000));
		assertEquals(BackgroundOddcastService.MSG_SUCCESS, replies.get(1).what);
		// The success reply carries the server's answer as a string under "response".
		assertNotNull(replies.get(1).getData().getString("response"));

		// arg1 9 with no image data ends in an exception reply, again delivered twice.
		messenger.send(Message.obtain(null, BackgroundOddcastService.MSG_SUBMIT, 9, 0));
		assertTrue(Device.runUntil(() -> replies.size() == 4, 10000));
		assertEquals(BackgroundOddcastService.MSG_EXCEPTION, replies.get(3).what);
	}
}
