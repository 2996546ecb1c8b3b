/*
 * Lists the application's movies as vertically stacked, centred trailer cards. Each card has a
 * normal and a highlighted texture, drawn from the cached thumbnail or, until that loads, a
 * bundled placeholder. A cache callback broadcasts "moviechanged" when a thumbnail arrives, and a
 * movie whose image cannot be decoded gets no card.
 */
package com.dalnono.android.opengl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.Log;

import com.dalnono.android.DjangoApplication;
import com.dalnono.android.R;
import com.dalnono.android.net.Cache;
import com.dalnono.android.utils.Broadcast;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class MoviePage extends AbstractParentView {
    private ArrayList<TextureItem> toc = new ArrayList<TextureItem>();

    /**
     * Placeholder images, cycled by movie index.
     */
    private static final int gMovieID[] = {
        R.drawable.django_trailer_a_medium,
        R.drawable.django_trailer_b_medium
    };
    
    private Cache.Callback fCallback;
    
    public MoviePage(GL10 gl, Resources res) {
        super(0);

        fCallback = new MovieCallback();

        List<DjangoApplication.Movie> list = DjangoApplication.sharedApplication().getMovies();

        final TextPaint paint = new TextPaint();
        
        int i = 0;
        for (final DjangoApplication.Movie movie : list) {
            // i advances for every movie, including undecodable ones, so the hit code is always 40
            // plus the movie's list index.
            // The trailer's own thumbnail once Cache has it; fCallback reloads the page when it
            // arrives.
            Bitmap thumb = Cache.get().getImage(movie.getThumbUrl(), 420, 264, fCallback);
            // getImage may return null while loading, in which case movies at even indexes use the
            // first placeholder and odd ones the second.
            final Bitmap bmap = thumb != null ? thumb : BitmapFactory.decodeResource(res, gMovieID[i % gMovieID.length]);
            if (bmap != null) {
                Util.Texture tx = Util.loadDrawingAsTexture(gl, 420, 264, new Util.Draw() {
                    public void draw(Canvas canvas) {
                        paint.setAntiAlias(true);

                        // The whole bitmap is stretched to 420x264 without keeping its aspect
                        // ratio.
                        canvas.drawBitmap(bmap,
                                new Rect(0, 0, bmap.getWidth(), bmap.getHeight()),
                                new Rect(0, 0, 420, 264), paint);
                    }
                });
                Util.Texture htx = Util.loadDrawingAsTexture(gl, 420, 264, new Util.Draw() {
                    public void draw(Canvas canvas) {
                        paint.setAntiAlias(true);

                        canvas.drawBitmap(bmap,
                                new Rect(0, 0, bmap.getWidth(), bmap.getHeight()),
                                new Rect(0, 0, 420, 264), paint);
                        // A half-transparent white wash marks the highlighted state.
                        canvas.drawColor(0x80FFFFFF);
                    }
                });
                toc.add(new TextureItem(i + 40, tx, htx, 0));
            }
            i += 1;
        }
    }

    protected void repositionChildren(int width, int height) {
        // Example: at 320x480 with two cards, each is 210x132 with a gap of 10. The block height
        // of 284 includes a trailing gap, so the first card starts at y 98 and the second at y
        // 240.
        int cwidth = width * 420 / 640;
        int cheight = width * 264 / 640;
        int sep = width * 20 / 640;
        int h = (cheight + sep) * toc.size();
        int ypos = (height - h) / 2;
        for (TextureItem t : toc) {
            t.setPosition((width - cwidth) / 2, ypos, cwidth, cheight);
            ypos += cheight + sep;
        }
    }

    public Iterable<? extends AbstractNavView> getChildren() {
        return toc;
    }

    /**
     * The class is static, so it holds no reference to the page or its textures.
     */
    private static class MovieCallback implements Cache.Callback {
        
        public void loaded(String url) {
            Broadcast.broadcast("moviechanged", null);
        }

        public void failure(String url, Throwable th) {
            Log.d("Django", "Unable to load " + url);
        }
    }
}
