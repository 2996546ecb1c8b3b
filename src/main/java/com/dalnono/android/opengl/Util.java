/*
 * Turns bitmaps or canvas drawings into OpenGL ES textures. Each loader generates and binds a
 * texture name and scales the image to a square power-of-two tile no larger than 512. It then
 * uploads the tile and returns a Texture holding the name plus the source size and aspect, so
 * callers can draw it undistorted. The GL calls need the thread that owns the current context.
 */
package com.dalnono.android.opengl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

class Util {

	/**
	 * Rounds up to a power of two by copying the highest set bit into every lower bit and adding
	 * one. So 250 becomes 256, 256 stays 256, and 0 gives 0.
	 */
	private static int nearestPowerOf2(int v) {
		v--;
		v |= v >> 1;
		v |= v >> 2;
		v |= v >> 4;
		v |= v >> 8;
		v |= v >>16;
		return v+1;
	}
	private static final int MAXTILESIZE = 512;

	public interface Draw {
		void draw(Canvas c);
	}

	public static class Texture {
		int texture;
		double aspect;
		int width;
		int height;
		Texture(int t, int w, int h, double a) {
			texture = t;
			aspect = a;
			width = w;
			height = h;
		}
		void deleteTexture(GL10 gl) {
			int[] txlist = { texture };
			gl.glDeleteTextures(1, txlist, 0);
		}
	}
	
	public static Texture loadDrawingAsTexture(GL10 gl, int width, int height, Draw callback) {
		int[] texture = new int[1];
		gl.glGenTextures(1, texture, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		double aspect = (double) width / height;
		// The tile is square and sized by the larger dimension. For 640 by 120 that is 1024
		// against 128, so 1024, which is then capped at 512. The drawing is stretched to fill the
		// tile, and aspect restores its shape when drawn.
		int tilesize = nearestPowerOf2(width);
		int htilesize = nearestPowerOf2(height);
		if (tilesize < htilesize) {
			tilesize = htilesize;
		}
		if (tilesize > MAXTILESIZE) {
			tilesize = MAXTILESIZE;
		}
		Bitmap tmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tmp);
		canvas.drawColor(0x00000000);
		callback.draw(canvas);
		Bitmap sbmap = Bitmap.createScaledBitmap(tmp, tilesize, tilesize, true);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, sbmap, 0);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		// Both bitmaps can be recycled because texImage2D has already copied the pixels into GL.
		tmp.recycle();
		sbmap.recycle();
		return new Texture(texture[0], width, height, aspect);
	}
	
	public static Texture loadBitmapAsTexture(GL10 gl, Bitmap bmap) {
		int[] texture = new int[1];
		gl.glGenTextures(1, texture, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		int width = bmap.getWidth();
		int height = bmap.getHeight();
		double aspect = (double) width / height;
		int tilesize = nearestPowerOf2(width);
		int htilesize = nearestPowerOf2(height);
		if (tilesize < htilesize) {
			tilesize = htilesize;
		}
		if (tilesize > MAXTILESIZE) {
			tilesize = MAXTILESIZE;
		}
		Bitmap tmp = Bitmap.createScaledBitmap(bmap, tilesize, tilesize, true);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tmp, 0);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		tmp.recycle();
		return new Texture(texture[0], width, height, aspect);
	}

	public static Texture loadBitmapAsTexture(GL10 gl, Resources res, int bmapRes) {
		Bitmap bmap = BitmapFactory.decodeResource(res, bmapRes);
		Texture t = loadBitmapAsTexture(gl, bmap);
		bmap.recycle();
		return t;
	}

}
