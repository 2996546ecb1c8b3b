/*
 * The device's part for the launcher and the tests: MediaPlayer plays the raw clips, the media
 * store takes files as MediaStoreStandIn does, the
 * NavigationView's renderer gets a surface and frames through the GL stand-in, and the main
 * looper runs while the app waits on its background threads.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.provider.MediaStore;

import com.dalnono.android.opengl.NavigationView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.server.StandInServer;

public class Device {
	/** Length a raw clip plays for. */
	public static final int CLIP_MILLIS = 600;

	public static void start() {
		StandInServer.ensureRunning();
		Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(CLIP_MILLIS, 0));
	}

	/** Gives the view's renderer a surface of the view's size and draws one frame. */
	public static GL10 surface(NavigationView view) {
		GL10 gl = GLStandIn.create();
		GLSurfaceView.Renderer renderer = renderer(view);
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
		renderer.onDrawFrame(gl);
		return gl;
	}

	public static void frame(NavigationView view, GL10 gl) {
		renderer(view).onDrawFrame(gl);
	}

	private static GLSurfaceView.Renderer renderer(NavigationView view) {
		try {
			Field f = NavigationView.class.getDeclaredField("fRenderer");
			f.setAccessible(true);
			return (GLSurfaceView.Renderer) f.get(view);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper, its clock in step, until the condition holds or timeoutMillis have passed. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
