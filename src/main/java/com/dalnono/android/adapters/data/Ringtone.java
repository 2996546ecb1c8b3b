/*
 * Wraps a sound stored as a raw resource so it can be played once or copied into the shared
 * ringtones folder and registered with the media store as the default phone ringtone. The
 * constructor fixes the file name, and install and isInstalled both resolve the same path from it,
 * so isInstalled only reports whether the copied file exists. Each play call creates its own
 * player, which frees itself when playback ends.
 */
package com.dalnono.android.adapters.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.dalnono.android.DjangoApplication;
import com.dalnono.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Ringtone {
	private String name, fileName;
	private int rawResID;
	
	public Ringtone(String name, String file, int rawResID) {
		this.name = name;
		// The ".aif" suffix is appended here, so "bell" becomes "bell.aif", the name both install
		// and isInstalled look for in the ringtones folder.
		this.fileName = file + ".aif";
		this.rawResID = rawResID;
	}
	
	public String getName() {
		return name;
	}
	
	public int getRawResourceID() {
		return rawResID;
	}
	
	public void play() {
		MediaPlayer mp = MediaPlayer.create(DjangoApplication.sharedApplication().getBaseContext(), rawResID);
		mp.setVolume(1.0f, 1.0f);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Releasing here is the only cleanup, since play keeps no reference to the player
				// after starting it.
				mp.release();
				
			}
		});
		mp.start();
	}
	
	public void install() throws IOException {
		Context base = DjangoApplication.sharedApplication().getBaseContext();
		File destFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
		File dest = new File(destFolder, fileName);
		
		// Creates the ringtones folder when it is absent, so opening the output stream below does
		// not fail for lack of a parent directory.
		destFolder.mkdirs();
		
		byte []bytes = new byte[512];
		InputStream inputStream = base.getResources().openRawResource(rawResID);
		OutputStream outputStream = new FileOutputStream(dest);

		int x;
		try {
			// Copies in 512-byte chunks and writes only the count read, so a final read of 300
			// bytes writes exactly 300.
			while ((x = inputStream.read(bytes)) > 0) {
				outputStream.write(bytes, 0, x);
			}
		} finally {
			// Runs even when the copy throws, so neither stream stays open after a failed copy.
			outputStream.close();
			inputStream.close();
		}
		
		// Asks the media scanner to index the copied file.
		DjangoApplication.sharedApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + dest.getAbsoluteFile())));
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, dest.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, this.name);
		// Read after the streams are closed, so the size covers the whole copy.
		values.put(MediaStore.MediaColumns.SIZE, dest.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-aiff");
		values.put(MediaStore.Audio.Media.ARTIST, base.getString(R.string.app_name));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		
		// Picks the audio content URI for the storage volume that holds the path.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(dest.getAbsolutePath());
		
		Uri newUri = DjangoApplication.sharedApplication().getContentResolver().insert(uri, values);
		// The newly inserted media row becomes the default phone ringtone.
		RingtoneManager.setActualDefaultRingtoneUri(base, RingtoneManager.TYPE_RINGTONE, newUri);
		Toast.makeText(base, "Ringtone Installed", Toast.LENGTH_LONG).show();
	}

	public boolean isInstalled() {
		File destFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
		File dest = new File(destFolder, fileName);
		
		return dest.exists();
	}
	
}
