/*
 * Starts the app in Robolectric as a phone would: the launcher activity DjangoActivity, with the
 * device's part from Device and the outside servers from the stand-in server. Run it with
 * `mvn test -Dtest=Launcher`; it reports what the app shows.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.dalnono.android.DjangoActivity;
import com.dalnono.android.DjangoApplication;
import com.dalnono.android.R;
import com.dalnono.android.opengl.NavigationView;

import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	/** The app asks the servers for the trailers as it is created, before the test itself runs. */
	@BeforeClass
	public static void startServers() {
		StandInServer.ensureRunning();
	}

	@Test
	public void launch() {
		Device.start();
		DjangoActivity activity = Robolectric.buildActivity(DjangoActivity.class).setup().get();
		NavigationView carousel = (NavigationView) activity.findViewById(R.id.navigationView1);

		Device.runUntil(() -> !DjangoApplication.sharedApplication().getMovies().isEmpty(), 15000);
		for (DjangoApplication.Movie m : DjangoApplication.sharedApplication().getMovies()) {
			System.out.println("trailer: " + m.getName() + " " + m.getVideoUrl());
		}

		GL10 gl = Device.surface(carousel);
		GLStandIn frame = GLStandIn.handler(gl);
		System.out.println("carousel " + carousel.getWidth() + "x" + carousel.getHeight() + ": first frame drawn, "
				+ frame.drawCalls + " quads, " + frame.textures + " textures");

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		boolean splash = activity.findViewById(R.id.imageView3).getVisibility() == View.VISIBLE;
		System.out.println("splash screens " + (splash ? "still showing" : "done") + "; carousel on its first page: "
				+ carousel.onFirstPage());
	}
}
