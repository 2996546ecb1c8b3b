/*
 * Checks the ringtone list: previewing plays a raw clip, and installing copies it to the public
 * ringtones folder, registers it in the media store and makes it the default ringtone. row builds
 * a fresh screen for each call, so a second call shows whether the installed state outlives the
 * screen that set it. The failure test blocks the target path with a directory and expects a toast
 * with the button still usable.
 */
package com.dalnono.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class RingtoneTest extends AppTestCase {

	private View row(int position) {
		// Building a new activity each time makes the adapter read installed state afresh rather
		// than reuse views from an earlier screen.
		DjangoRingtoneActivity screen = Robolectric.buildActivity(DjangoRingtoneActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.ringtoneList);
		ListAdapter adapter = list.getAdapter();
		assertEquals(3, adapter.getCount());
		// Passing null as convertView forces a newly inflated row for that position.
		return adapter.getView(position, null, list);
	}

	private static File installed(String name) {
		// Installed files go to the public ringtones directory as the row's display name plus
		// ".aif".
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), name + ".aif");
	}

	@Test
	public void previewPlaysAndInstallCopiesRegistersAndSetsTheRingtone() throws Exception {
		launch();
		View row = row(0);
		assertEquals("Django Anthem", ((TextView) row.findViewById(R.id.ringtoneName)).getText().toString());
		row.findViewById(R.id.rtPreview).performClick();
		assertEquals(R.raw.anthem, shadowOf(players.get(players.size() - 1)).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(players.size() - 1)).getState());

		ImageView install = (ImageView) row.findViewById(R.id.rtSend);
		install.performClick();
		File file = installed("Django Anthem");
		try (InputStream raw = DjangoApplication.sharedApplication().getResources().openRawResource(R.raw.anthem)) {
			// The installed file must match the raw resource byte for byte.
			assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
		Context app = DjangoApplication.sharedApplication();
		// The default ringtone URI points at the media store row the install inserted, so querying
		// it shows what was registered.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		try (Cursor entry = app.getContentResolver().query(ringtone, null, null, null, null)) {
			assertTrue(entry.moveToFirst());
			assertEquals(file.getAbsolutePath(), entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.DATA)));
			assertEquals("Django", entry.getString(entry.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
			assertEquals("true", entry.getString(entry.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)));
		}
		// A successful install disables the button and switches it to the installed image.
		assertFalse(install.isEnabled());
		assertEquals(R.drawable.rt_installed, shadowOf(install.getDrawable()).getCreatedFromResId());

		View again = row(0).findViewById(R.id.rtSend);
		// A fresh screen sees the file already in place and shows the row as installed too.
		assertFalse(again.isEnabled());
	}

	@Test
	public void failedInstallToastsAndLeavesTheButtonEnabled() {
		launch();
		View install = row(1).findViewById(R.id.rtSend);
		// A directory where the file belongs makes the copy fail, driving the error path.
		assertTrue(installed("Curiosity").mkdirs()); // a folder where the file should go
		install.performClick();
		assertEquals("Unable to install ringtone", ShadowToast.getTextOfLatestToast());
		// On failure the button stays enabled so the install can be tried again.
		assertTrue(install.isEnabled());
	}
}
