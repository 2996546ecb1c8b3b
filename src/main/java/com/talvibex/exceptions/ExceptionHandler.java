/*
 * Installs a process-wide uncaught-exception handler that writes a heap dump and a crash.log text
 * file to the cache directory, then passes the exception on to the handler that was installed
 * before it. When the class is constructed again, a crash.log left by an earlier run becomes a
 * report with device build details. The report is framed with a header and a CRC-32 checksum,
 * Base64-encoded, posted on a background thread and then deleted. removeExceptionHandler restores
 * the saved handler.
 */
package com.talvibex.exceptions;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ExceptionHandler {
	private Thread.UncaughtExceptionHandler oldHandler;
	
	public ExceptionHandler(final Activity activity) {
		// Saved before being replaced, so the new handler can pass exceptions on and
		// removeExceptionHandler can restore it.
		oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		
		final File cacheDir = activity.getCacheDir();
		String packageName = null;
		String packagePath = null;
		String buildDate = null;
		// Any failure here leaves the values not yet set as null, which the crash log then prints
		// as "null".
		try {
			packageName = activity.getPackageName();
			packagePath = activity.getPackageCodePath();
			PackageManager pm = activity.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			ZipFile zip = new ZipFile(ai.sourceDir);
			ZipEntry classes = zip.getEntry("classes.dex");
			zip.close();
			// The build date is the timestamp of classes.dex inside the installed package archive.
			long timeStamp = classes.getTime();
			buildDate = SimpleDateFormat.getInstance().format( new Date( timeStamp ) );			
		}
		catch (Exception e) {
		}
		
		final String pName = packageName;
		final String pPath = packagePath;
		final String bDate = buildDate;
		
		// Replace the old exception handler with an exception handler
		// that logs the exception in a crash log file, then chains
		// to the original handler.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// Get a core dump for later inspection
				try {
					// The heap dump is tried first, and its failure does not stop the text log.
					Debug.dumpHprofData(new File(cacheDir, "coredump.hprof").getAbsolutePath());
				} catch (IOException e) {
				}
				
				try 
				{
					// Write out the exception stack trace
					CharArrayWriter writer = new CharArrayWriter();
					PrintWriter pw = new PrintWriter(writer);
					pw.println("Application " + pName);
					pw.println("App Path    " + pPath);
					pw.println("Built on    " + bDate);
					pw.println();
					
					pw.println("Thread: " + thread.toString());
					ex.printStackTrace(pw);
					pw.close();
					
					// Overwrites any earlier crash.log, so only the latest crash is kept.
					File f = new File(cacheDir,"crash.log");
					FileWriter fw = new FileWriter(f);
					fw.write(writer.toCharArray());
					fw.close();
				}
				catch ( IOException ioe )
				{
				}
				// Passing on to the saved handler lets the previous crash handling still take
				// place.
				oldHandler.uncaughtException(thread, ex);				
			}
		});
		
		// If a crash was logged last time around, report it
		
		File f = new File(activity.getCacheDir(),"crash.log");
		// Checked after the new handler is in place. sendBugAlert deletes the file, so each log is
		// reported once.
		if ( f.exists() ) {
			sendBugAlert(f);
		}
	}
	
	// Restore the original exception handler
	public void removeExceptionHandler()
	{
		Thread.setDefaultUncaughtExceptionHandler(oldHandler);
	}

	/**
	 * Builds a frame of a fixed 4-byte marker, version 1, the CRC-32 of the payload cast to int
	 * (same low 32 bits), then the payload. The whole frame is Base64-encoded with 76-character
	 * lines and written as the request body.
	 */
	private void sendData(byte[] data) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		dos.writeInt(0xfe1f0de1);
		dos.writeInt(1);
		
		CRC32 crc = new CRC32();
		crc.update(data, 0, data.length);
		
		dos.writeInt((int)crc.getValue());
		dos.write(data);
		dos.close();
		
		data = baos.toByteArray();
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		baos = new ByteArrayOutputStream();
		Base64Encoder encoder = new Base64Encoder( baos, bais );
		encoder.setLineLength(76);
		encoder.process();

		URL url = new URL("http://bugs.example/webharness/bug");		
		URLConnection conn = url.openConnection();
		conn.setDoOutput(true);
		
		OutputStream os = conn.getOutputStream();
		os.write(baos.toByteArray());
		os.close();
		
		// Opening the input stream sends the request and waits for the reply, whose content is
		// discarded.
		InputStream is = conn.getInputStream();
		is.close();
	}
	
	/**
	 * The log file is deleted in finally even when reading or sending fails. The upload thread
	 * works from the in-memory copy, so the deletion does not affect it.
	 */
	private void sendBugAlert(File f)
	{
		try
		{
			// Write out the exception stack trace
			CharArrayWriter writer = new CharArrayWriter();
			PrintWriter pw = new PrintWriter(writer);
			pw.println("Bug Report Generated " + new Date().toString());
			pw.println();
			
			pw.println("Build.Board: " + android.os.Build.BOARD);
			pw.println("Build.Bootloader: " + android.os.Build.BOOTLOADER);
			pw.println("Build.Brand: " + android.os.Build.BRAND);
			pw.println("Build.Cpu_abi: " + android.os.Build.CPU_ABI);
			pw.println("Build.Cpu_abi2: " + android.os.Build.CPU_ABI2);
			pw.println("Build.Device: " + android.os.Build.DEVICE);
			pw.println("Build.Display: " + android.os.Build.DISPLAY);
			pw.println("Build.Fingerprint: " + android.os.Build.FINGERPRINT);
			pw.println("Build.Hardware: " + android.os.Build.HARDWARE);
			pw.println("Build.Host: " + android.os.Build.HOST);
			pw.println("Build.ID: " + android.os.Build.ID);
			pw.println("Build.Manufacturer: " + android.os.Build.MANUFACTURER);
			pw.println("Build.Model: " + android.os.Build.MODEL);
			pw.println("Build.Product: " + android.os.Build.PRODUCT);
			pw.println("Build.Radio: " + android.os.Build.RADIO);
			pw.println("Build.Tags: " + android.os.Build.TAGS);
			pw.println("Build.Type: " + android.os.Build.TYPE);
			pw.println();
			
			pw.println("Exception caught:");
			FileReader fr = new FileReader(f);
			// Copies the crash log in 512-char chunks; read returns -1 at end of file, which ends
			// the loop.
			char[] buffer = new char[512];
			for(;;)
			{
				int len = fr.read(buffer);
				if ( len <= 0 ) break;
				pw.write(buffer, 0, len);
			}
			
			fr.close();
			pw.close();
			
			final byte[] data;
			try {
				data = writer.toString().getBytes("UTF-8");
				// The upload runs on its own thread so the constructor does not wait on the
				// network; send errors are dropped.
				Thread thread = new Thread() {
					public void run()
					{
						try {
							sendData(data);
						} catch (IOException e) {
							;
						}
					}
				};
				thread.start();
			} 
			catch (UnsupportedEncodingException e) 
			{
				// Never happens--UTF-8 is always there
			}				
		}
		catch ( IOException ioe )
		{
		}
		finally
		{
			// Whether we sent the alert or not, get rid of the original
			// file
			f.delete();			
		}		
	}
	
}
