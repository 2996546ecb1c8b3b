/*
 * Renders a horizontally scrolling OpenGL menu of 13 pages over a parallax background of tiled
 * images, clouds, plants and labels, and turns taps and horizontal drags into page animations or
 * into calls on a Callback. All motion state sits in offset, a page position where 0 is the first
 * page and 13 is the same place again after wrapping. Touch handlers, a shared Timer thread and
 * the GL draw all read or change it, and all of them take the view's lock. Navigation methods
 * start an Animation, which the Timer drives with a cosine ease until it ends and snaps to its
 * final state. Rendering is on demand, so each change is followed by requestRender, and the first
 * draw loads every texture on the GL thread.
 */
package com.dalnono.android.opengl;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.dalnono.android.DjangoApplication;
import com.dalnono.android.R;
import com.dalnono.android.utils.Broadcast;
import com.dalnono.android.utils.Receiver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class NavigationView extends GLSurfaceView implements DjangoApplication.Callback {
	private static final int CASTINDEX = 7;
	/**
	 * Number of pages in the carousel; offset and curPage wrap by this count, and draw shows page
	 * 0 again at position 13.
	 */
	private static final int FOREGROUNDPAGEWIDTH = 13;
	/**
	 * Distinct background images per row; loadTexture picks an image by column modulo this, so
	 * columns below 0 or past 23 repeat the row.
	 */
	private static final int BACKGROUNDWIDTH = 24;
	/**
	 * Exclusive upper column for background tiles; draw loads columns -10 through 27.
	 */
	private static final int BACKGROUNDXTILES = 28;
	private static final int BACKGROUNDHEIGHT = 2;
	/**
	 * Length in seconds of a page-to-page animation.
	 */
	private static final double DELTATIME = 1.4;
	/**
	 * Parallax multipliers for page movement: scrollSpeed takes SLOW while moving among pages 1 to
	 * 6 and FAST elsewhere, and drawForegroundTile scales each page's shift by it.
	 */
	private static final float SLOW = 2.3f;
	private static final float FAST = 5.5f;


	/**
	 * Actions the view hands to its host when a tapped area's code asks for them; didStart is
	 * posted to the UI thread after the first frame is drawn.
	 */
	public interface Callback {
		public void doTickets();
		public void doLayar();
		public void doMovieMaker();
		public void doGallery();
		public void doRingtones();
		public void doVideos(int index);
		public void doWallpaper();
		public void didStart();
	}

	/**
	 * Surface size in pixels from onSurfaceChanged; the aspect ratio and the pixel-to-clip scaling
	 * in every draw method come from these.
	 */
	private int fWidth = 100;
	private int fHeight = 100;

	/**
	 * Set on touch down and cleared on up or cancel; touchMoved ignores motion and touchEnd skips
	 * tap handling unless it is set.
	 */
	private boolean isInTouchLoop;
	/**
	 * X where the touch began, moved to the current x once a drag starts so the drag is measured
	 * from that point.
	 */
	private float startTouchPos;
	/**
	 * One daemon Timer shared by every instance, so animation ticks from all views run on the same
	 * background thread.
	 */
	private static Timer fTimeQueue = new Timer(true);
	/**
	 * Task of the running animation, or null when idle; the navigation and touch methods refuse to
	 * start anything while it is set.
	 */
	private TimerTask fTimer;
	private Callback fCallback;
	private Receiver fMovieReceiver;

	/**
	 * One background image placed at column x and row y (0 upper, 1 lower) in background units;
	 * tile is the GL texture name.
	 */
	private static class BackgroundTile {
		int x;
		int y;
		int tile;

		BackgroundTile(int xpos, int ypos, int t) {
			x = xpos;
			y = ypos;
			tile = t;
		}
	}


	/**
	 * Wall-clock seconds at which the current animation began, and its length in seconds.
	 */
	private double startTime;
	private double deltaTime;

	/**
	 * How far pages slide per page of offset, taken from the running animation or from the drag
	 * position.
	 */
	private float scrollSpeed = FAST;
	private Animation animation;

	/**
	 * One timed transition: start runs once when it begins, animate gets eased progress from 0 to
	 * 1 on every tick, finish runs once after a final animate(1.0), and pageSpeed supplies
	 * scrollSpeed for the run.
	 */
	private interface Animation {
		float pageSpeed();

		void animate(double delta);

		void finish();

		void start();
	}

	/**
	 * Scene lists built on the first draw: background tiles, the 13 pages indexed by page number,
	 * the 8 labels, layers drawn in front of the pages, and layers drawn behind them.
	 */
	private ArrayList<BackgroundTile> glBackgroundTiles;
	private AbstractNavView glPageTiles[];
	private AbstractNavView glPageLabelTiles[];
	private ArrayList<ForegroundTile> glForegroundTiles;
	private ArrayList<ForegroundTile> glTreeTiles;
	private AbstractNavView gMenuButton;

	/**
	 * Carousel position in pages: integers rest on a page, fractions are mid-slide, and values
	 * near 13 show page 0 again. startOffset holds the value at touch down.
	 */
	private double offset;
	private double startOffset;

	private boolean isPlaying = false;

	/**
	 * Opacity of the black overlay from 0 to 1, drawn last over everything; values under 0.01 draw
	 * nothing.
	 */
	private double fadeblack;

	/**
	 * Pages on each side of the current move; fPageRight is also the page that touches are
	 * hit-tested and highlighted against.
	 */
	private AbstractNavView fPageLeft;
	private AbstractNavView fPageRight;
	private Renderer fRenderer;

	/**
	 * fPageAlpha is the drag distance in pages while dragging, and is interpolated from
	 * startPageAlpha to endPageAlpha during page animations.
	 */
	private double fPageAlpha;
	private double startPageAlpha;
	private double endPageAlpha;
	private boolean isDragging;
	/**
	 * The page at index 8, kept so a movie change can rebuild it; fNeedMovieReset asks the next
	 * draw to do so on the GL thread.
	 */
	private MoviePage fMoviePage;
	private boolean fNeedMovieReset;


	/**
	 * A quad spanning -1 to 1 in x and y, ordered for a four-vertex triangle strip; every element
	 * is drawn by scaling and moving this quad.
	 */
	private static final float GVertices[] = {
		-1,-1, 0,
		1,-1, 0,
		-1,1, 0,
		1,1, 0,
	};




	/**
	 * Texture coordinates for the quad's corners, inset 0.002 from each edge so sampling stays
	 * just inside the image.
	 */
	private static final float GTextures[] = {
		0.002f, 0.998f,
		0.998f, 0.998f,
		0.002f, 0.002f,
		0.998f, 0.002f,
	};

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(); 
	}

	public NavigationView(Context context) {
		super(context);
		initialize(); 
	}

	/**
	 * Replaces the default callback whose methods do nothing; fCallback stays non-null unless null
	 * is passed here.
	 */
	public void setCallback(Callback c) {
		fCallback = c;
	}

	/**
	 * Installs a do-nothing callback, attaches the renderer, and subscribes to application
	 * callbacks and to the moviechanged broadcast, which rebuilds the movie page; onDestroy undoes
	 * the renderer link and both subscriptions.
	 */
	private void initialize() {
		fCallback = new Callback() {

			@Override
			public void doTickets() {
			}

			@Override
			public void doLayar() {
			}

			@Override
			public void doMovieMaker() {
			}

			@Override
			public void doGallery() {
			}

			@Override
			public void doRingtones() {
			}

			@Override
			public void doVideos(int index) {
			}

			@Override
			public void doWallpaper() {
			}

			@Override
			public void didStart() {
			}

		};
		fRenderer = new Renderer(this);
		setRenderer(fRenderer);
		// Frames are drawn only after requestRender, which is why every state change in this class
		// requests one.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		DjangoApplication.sharedApplication().addCallback(this);
		fMovieReceiver = new Receiver() {

			@Override
			public void receive(String msg, Intent args) {
				reloadMoviePage();
			}
			
		};
		Broadcast.registerReceiver("moviechanged", fMovieReceiver);
	}
	
	/**
	 * Detaches the renderer so later frames only clear the screen, and drops both subscriptions
	 * made in initialize.
	 */
	public void onDestroy() {
		fRenderer.release();
		DjangoApplication.sharedApplication().removeCallback(this);
		Broadcast.unregisterReceiver(fMovieReceiver);
	}

	/**
	 * Seconds as a double, so animation timing keeps millisecond precision.
	 */
	private double currentTime() {
		return System.currentTimeMillis() / 1000.0;
	}

	/**
	 * Stops the timer and jumps the running animation to its end. The animation is taken out of
	 * the field and fTimer cleared before finish runs, so a finish that starts another animation,
	 * as goHome does, is neither cancelled nor overwritten. With no timer set this does nothing.
	 */
	private void endAnimation() {
		if (fTimer != null) {
			fTimer.cancel();
			fTimer = null;
			if (animation != null) {
				Animation tmp = animation;
				animation = null;

				tmp.animate(1.0);
				tmp.finish();
			}
		}
	}

	/**
	 * Turns elapsed time into cosine-eased progress: 0 at t = 0, 0.5 halfway, 1 at deltaTime. With
	 * deltaTime 1.4 and t 0.35, (1 - cos(pi/4)) / 2 is about 0.146, so motion starts and ends
	 * slowly.
	 */
	private void updateAnimationAtTime(double t) {
		double change = (1 - Math.cos(t / deltaTime * Math.PI)) / 2;
		if (animation != null) {
			animation.animate(change);
		}
	}

	/**
	 * Timer tick: ends the animation once its length has passed, otherwise advances it, holding
	 * the view's lock so it does not interleave with touch handling or draw.
	 */
	private synchronized void driveAnimation() {
		double d = currentTime() - startTime;
		if (d >= deltaTime) {
			endAnimation();
		}
		else {
			updateAnimationAtTime(d);
		}
	}

	/**
	 * Begins anim lasting dt seconds. A running animation is first ended, so it lands on its final
	 * state. start runs before pageSpeed is read, and the timer fires every 20 ms from 20 ms on,
	 * each tick calling driveAnimation.
	 */
	private void startAnimation(final double dt, final Animation anim) {
		if (fTimer != null) {
			endAnimation();
		}

		animation = anim;

		startTime = currentTime();
		deltaTime = dt;
		if (anim != null) {
			anim.start();
		}
		scrollSpeed = anim.pageSpeed();

		fTimer = new TimerTask() {

			@Override
			public void run() {
				// Runs on the shared Timer thread every 20 ms, not on the UI or GL thread.
				// Animation callbacks therefore change offset and fPageAlpha from this thread,
				// holding the view's lock as the touch handlers and draw do.
				driveAnimation();
			}

		};
		fTimeQueue.schedule(fTimer, 20, 20);
	}


	/**
	 * Page nearest offset, wrapped into 0 to 12. Offset 12.6 rounds to 13 and wraps to 0; offset
	 * -0.7 rounds to -1, and Java's remainder keeps the sign, so 13 is added to give 12.
	 */
	private int curPage() {
		int pg = (int) Math.floor(offset + 0.5);
		pg %= FOREGROUNDPAGEWIDTH;
		if (pg < 0) {
			pg += FOREGROUNDPAGEWIDTH;
		}
		return pg;
	}

	/**
	 * Sets the page on that side and sizes it to the current surface; null clears the side.
	 */
	private void setPageRight(AbstractNavView r) {
		fPageRight = r;
		if (fPageRight != null) {
			fPageRight.setPageSize(fWidth, fHeight);
		}
	}

	private void setPageLeft(AbstractNavView r) {
		fPageLeft = r;
		if (fPageLeft != null) {
			fPageLeft.setPageSize(fWidth, fHeight);
		}
	}

	/**
	 * Animates one page back: from page cur above 0 it slides to cur - 1, and from page 0 it wraps
	 * to page 12. Does nothing while an animation runs.
	 */
	private void itemLeft() {
		if (fTimer == null) {
			final double oldOffset = offset;
			final int cur = curPage();

			if (cur > 0) {
				startAnimation(DELTATIME, new Animation() {

					@Override
					public void start() {
						setPageRight(glPageTiles[cur]);
						setPageLeft(glPageTiles[cur - 1]);

						startPageAlpha = fPageAlpha;
						endPageAlpha = 1.0;

						requestRender();
					}

					@Override
					public float pageSpeed() {
						// Slow parallax when the move starts on pages 2 to 6, so it lands on pages
						// 1 to 5.
						return cur > 1 && cur <= 6 ? SLOW : FAST;
					}

					@Override
					public void animate(double delta) {
						// Both values interpolate linearly in the eased progress: at 0.5 each is
						// halfway from its start to its end.
						fPageAlpha = endPageAlpha * delta + startPageAlpha
								* (1 - delta);

						offset = oldOffset * (1 - delta) + (cur - 1) * delta;
						requestRender();
					}

					@Override
					public void finish() {
						// The landing page becomes the right page so later taps are hit-tested
						// against it.
						setPageRight(glPageTiles[cur - 1]);
						fPageAlpha = 0;

						offset = cur - 1;
						requestRender();
					}

				});
			}
			else {
				// Wrap from page 0: an offset at or below 0 is lifted by 13, so the slide runs
				// down to 12 instead of across every page. Offset -0.2 becomes 12.8 and animates
				// to 12.
				double oOffset = oldOffset;
				if (oOffset <= 0) {
					oOffset += FOREGROUNDPAGEWIDTH;
				}
				final double oOffsetF = oOffset;

				startAnimation(DELTATIME, new Animation() {

					@Override
					public void start() {
						setPageRight(glPageTiles[0]);
						setPageLeft(glPageTiles[12]);

						startPageAlpha = fPageAlpha;
						endPageAlpha = 1.0;

						offset = oOffsetF;
						requestRender();
					}

					@Override
					public float pageSpeed() {
						return FAST;
					}

					@Override
					public void animate(double delta) {
						fPageAlpha = endPageAlpha * delta + startPageAlpha
								* (1 - delta);

						offset = oOffsetF * (1 - delta) + 12 * delta;
						requestRender();
					}

					@Override
					public void finish() {
						setPageRight(glPageTiles[12]);
						fPageAlpha = 0;

						offset = 12;
						requestRender();
					}

				});
			}
		}
	}

	/**
	 * Animates one page forward. Below page 12 it slides to cur + 1; from page 12 it slides to 13,
	 * where the copy of page 0 is drawn, and finish resets offset to 0, which shows the same
	 * picture.
	 */
	private void itemRight() {
		if (fTimer == null) {
			final double oldOffset = offset;
			final int cur = curPage();

			if (cur < 12) {
				startAnimation(DELTATIME, new Animation() {
					@Override
					public void start() {
						setPageLeft(glPageTiles[cur]);
						setPageRight(glPageTiles[cur + 1]);

						// startPageAlpha is one more than the current drag amount and falls to 0
						// over the move.
						startPageAlpha = 1 + fPageAlpha;
						endPageAlpha = 0;

						fPageAlpha = startPageAlpha;
						requestRender();
					}

					@Override
					public float pageSpeed() {
						// Slow parallax when starting from pages 1 to 5, so moves landing on pages
						// 2 to 6 drift slower.
						return cur >= 1 && cur < 6 ? SLOW : FAST;
					}

					@Override
					public void animate(double delta) {
						fPageAlpha = endPageAlpha * delta + startPageAlpha
								* (1 - delta);

						offset = oldOffset * (1 - delta) + (cur + 1) * delta;
						requestRender();
					}

					@Override
					public void finish() {
						fPageAlpha = 0;

						offset = cur + 1;
						requestRender();
					}

				});
			}
			else {
				startAnimation(DELTATIME, new Animation() {

					@Override
					public void start() {
						setPageLeft(glPageTiles[cur]);
						setPageRight(glPageTiles[0]);

						startPageAlpha = 1 + fPageAlpha;
						endPageAlpha = 0;

						fPageAlpha = startPageAlpha;
						requestRender();
					}

					@Override
					public float pageSpeed() {
						return FAST;
					}

					@Override
					public void animate(double delta) {
						fPageAlpha = endPageAlpha * delta + startPageAlpha
								* (1 - delta);

						offset = oldOffset * (1 - delta) + (cur + 1) * delta;
						requestRender();
					}

					@Override
					public void finish() {
						fPageAlpha = 0;
						// Offsets 13 and 0 show the same page, so returning to 0 keeps curPage and
						// later page indices in range.
						offset = 0;
						requestRender();
					}

				});
			}
		}
	}

	/**
	 * Jumps back by section: from pages 1 to 6 straight to page 0, from pages 7 to 12 one page
	 * back, and from page 0 it wraps to 12 through itemLeft. From page 4 the target is 0; from
	 * page 9 it is 8.
	 */
	private void pageLeft() {
		if (fTimer == null) {
			final double oldOffset = offset;
			final int cur = curPage();
			if (cur <= 0) {
				itemLeft();
			}
			else {
				int tp = cur - 1;
				if (cur < 7) {
					tp = 0;
				}

				final int target = tp;

				startAnimation(DELTATIME, new Animation() {

					@Override
					public void start() {
						setPageRight(glPageTiles[cur]);
						setPageLeft(glPageTiles[target]);

						startPageAlpha = fPageAlpha;
						endPageAlpha = 1.0;
						requestRender();
					}

					@Override
					public float pageSpeed() {
						return FAST;
					}

					@Override
					public void animate(double delta) {
						fPageAlpha = endPageAlpha * delta + startPageAlpha
								* (1 - delta);

						offset = oldOffset * (1 - delta) + target * delta;
						requestRender();
					}

					@Override
					public void finish() {
						setPageRight(glPageTiles[target]);
						fPageAlpha = 0;

						offset = target;
						requestRender();
					}

				});
			}
		}
	}

	/**
	 * Jumps forward by section: from page 1 to page 7, skipping pages 2 to 6, and from 0 or from 7
	 * to 11 one page forward; from page 12 it wraps through itemRight. From page 0 the target is
	 * 1; from page 5 it is 7.
	 */
	private void pageRight() {
		if (fTimer == null) {
			final double oldOffset = offset;
			final int cur = curPage();

			if (cur >= 12) {
				itemRight();
			}
			else {
				int tp = cur + 1;
				if (tp > 1 && tp < 7) {
					tp = 7;
				}
				final int target = tp;

				startAnimation(DELTATIME, new Animation() {
					@Override
					public void start() {
						setPageLeft(glPageTiles[cur]);
						setPageRight(glPageTiles[target]);

						startPageAlpha = 1 + fPageAlpha;
						endPageAlpha = 0;

						fPageAlpha = startPageAlpha;
						requestRender();
					}

					@Override
					public float pageSpeed() {
						return FAST;
					}

					@Override
					public void animate(double delta) {
						fPageAlpha = endPageAlpha * delta + startPageAlpha
								* (1 - delta);

						offset = oldOffset * (1 - delta) + target * delta;
						requestRender();
					}

					@Override
					public void finish() {
						fPageAlpha = 0;
						offset = target;
						requestRender();
					}

				});
			}
		}
	}

	/**
	 * Animates to the page for section index pg: indices 0 and 1 are pages 0 and 1, and higher
	 * indices add 5, so 2 goes to page 7 and 3 to page 8. Direction comes from comparing with
	 * curPage, never from wrapping; nothing happens if already there or while an animation runs.
	 */
	private void runToPage(int pg) {
		if (fTimer == null) {

			int tp = pg;
			if (pg > 1) {
				tp += 5;
			}

			final double oldOffset = offset;
			final int cur = curPage();
			final int target = tp;
			if (cur != tp) {
				int move = tp - cur;

				if (move < 0) {
					startAnimation(DELTATIME, new Animation() {

						@Override
						public void start() {
							setPageRight(glPageTiles[cur]);
							setPageLeft(glPageTiles[target]);

							startPageAlpha = fPageAlpha;
							endPageAlpha = 1.0;
							requestRender();
						}

						@Override
						public float pageSpeed() {
							return FAST;
						}

						@Override
						public void animate(double delta) {
							fPageAlpha = endPageAlpha * delta + startPageAlpha
									* (1 - delta);

							offset = oldOffset * (1 - delta) + target * delta;
							requestRender();
						}

						@Override
						public void finish() {
							setPageRight(glPageTiles[target]);
							fPageAlpha = 0;

							offset = target;
							requestRender();
						}

					});
				}
				else {

					startAnimation(DELTATIME, new Animation() {

						@Override
						public void start() {
							setPageLeft(glPageTiles[cur]);
							setPageRight(glPageTiles[target]);

							startPageAlpha = 1 + fPageAlpha;
							endPageAlpha = 0;
							requestRender();
						}

						@Override
						public float pageSpeed() {
							return FAST;
						}

						@Override
						public void animate(double delta) {
							fPageAlpha = endPageAlpha * delta + startPageAlpha
									* (1 - delta);

							offset = oldOffset * (1 - delta) + target * delta;
							requestRender();
						}

						@Override
						public void finish() {
							fPageAlpha = 0;

							offset = target;
							requestRender();
						}

					});
				}
			}
		}
	}

	/**
	 * Second half of goHome: with the screen black, puts the carousel on page 0 at once and fades
	 * the overlay out over half a second. It runs from the first animation's finish inside
	 * driveAnimation, so it holds the view's lock.
	 */
	private void goHome2() {
		setPageRight(glPageTiles[0]);
		fPageAlpha = 0;
		offset = 0;

		startAnimation(.5, new Animation() {


			@Override
			public void start() {
				fadeblack = 1;
			}

			@Override
			public float pageSpeed() {
				return FAST;
			}

			@Override
			public void animate(double delta) {
				fadeblack = 1 - delta;
				requestRender();
			}

			@Override
			public void finish() {
				fadeblack = 0;
				requestRender();
			}


		});
	}

	/**
	 * Fades to black over half a second, then goHome2 jumps to page 0 and fades back in, so the
	 * jump is hidden behind the black.
	 */
	private void goHome() {
		if (fTimer == null) {
			startAnimation(.5, new Animation() {

				@Override
				public void start() {
					fadeblack = 0;
				}

				@Override
				public float pageSpeed() {
					return FAST;
				}

				@Override
				public void animate(double delta) {
					fadeblack = delta;
					requestRender();
				}

				@Override
				public void finish() {
					fadeblack = 1;
					requestRender();

					goHome2();
				}

			});
		}
	}

	/**
	 * Runs on each new GL surface: loads the shared quad and texture coordinates into native-order
	 * direct buffers, enables texturing and blending, and clears glBackgroundTiles so the next
	 * draw reloads every texture into the new context.
	 */
	private void initSurfaceData(GL10 gl) {
		ByteBuffer vbb = ByteBuffer.allocateDirect(GVertices.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer triangleVB = vbb.asFloatBuffer();
		triangleVB.put(GVertices);
		triangleVB.position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, triangleVB);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		vbb = ByteBuffer.allocateDirect(GTextures.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer textureVB = vbb.asFloatBuffer();
		textureVB.put(GTextures);
		textureVB.position(0);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureVB);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Premultiplied-alpha blending: source color is added unscaled, so color components must
		// already be multiplied by alpha, as drawBlackout and drawMenuButton do.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);

		glBackgroundTiles = null;
	}

	/**
	 * Records the new surface size under the lock so draw never sees a half-updated size, and
	 * resizes the two side pages.
	 */
	private synchronized void initSurfaceCoordinates(GL10 gl, int width, int height) {
		fWidth = width;
		fHeight = height;

		initProjection(gl);
		if (fPageLeft != null) {
			fPageLeft.setPageSize(fWidth, fHeight);
		}
		if (fPageRight != null) {
			fPageRight.setPageSize(fWidth, fHeight);
		}
	}

	/**
	 * Resets the projection to identity, so clip space -1 to 1 maps straight to the viewport and
	 * all scaling happens in the modelview matrix.
	 */
	private void initProjection(GL10 gl) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
	}

	/**
	 * Maps pos linearly from oldMin..oldMax to newMin..newMax; lerp(0.5, 0, 1, 0, 1.9) gives 0.95.
	 * Values outside the old range extrapolate.
	 */
	static float lerp(float pos, float oldMin, float oldMax, float newMin,
			float newMax) {
		float alpha = (pos - oldMin) / (oldMax - oldMin);
		return (newMax - newMin) * alpha + newMin;
	}

	/**
	 * Maps a page offset to a background x so the background moves at different rates per section:
	 * pages 0 to 1 cover 1.9 of 13 scroll units, pages 1 to 6 cover 3.35, and pages 6 to 13 cover
	 * 7.75. Offset 3.5 gives 3.575, a fraction of 0.275, and with aspect 1.5 the result is 1.25 +
	 * 24 * 0.275 = 7.85.
	 */
	static float offsetToBackgroundOffset(float offset, float aspect) {
		float aoffset;
		if (offset <= 1) {
			aoffset = lerp(offset, 0, 1, 0, 1.9f);
		}
		else if (offset < 6) {
			aoffset = lerp(offset, 1, 6, 1.9f, 5.25f);
		}
		else {
			aoffset = lerp(offset, 6, FOREGROUNDPAGEWIDTH, 5.25f, 13f);
		}

		// 0-1
		float off = aoffset / 13;

		float minX = aspect - .25f;
		float maxX = minX + BACKGROUNDWIDTH;
		return minX + (maxX - minX) * off;
	}

	/**
	 * Draws one background image at its column and row, shifted left by the background offset.
	 * Scaling x by 1 / aspect keeps units square in pixels, and the 0.5 scale shrinks the 2-unit
	 * quad to 1 unit so neighbouring tiles meet; row 0 is centred at y 0.5, row 1 at -0.5. Texture
	 * name 0 is skipped.
	 */
	private void drawBackgroundTile(GL10 gl, BackgroundTile t) {

		if (glBackgroundTiles != null) {
			float aspect = (float) fWidth / (float) fHeight;

			float noff = offsetToBackgroundOffset((float) offset, aspect);

			gl.glLoadIdentity();
			gl.glScalef(1.0f / aspect, 1.0f, 1.0f);

			gl.glTranslatef(t.x, 0.5f - t.y, 0.0f);
			gl.glTranslatef(-noff, 0, 0);
			gl.glScalef(0.5f, 0.5f, 1.0f);

			int tdIndex = t.tile;
			if (tdIndex != 0) {
				gl.glColor4f(1, 1, 1, 1);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, tdIndex);
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			}
		}
	}

	/**
	 * Covers the viewport, the 2x scale making the quad overreach it, with black at fadeblack
	 * opacity; under premultiplied blending this scales what lies beneath by 1 - fadeblack.
	 */
	private void drawBlackout(GL10 gl) {
		if (fadeblack >= .01) {
			gl.glLoadIdentity();
			gl.glScalef(2.0f, 2.0f, 1.0f);

			gl.glColor4f(0, 0, 0, (float) fadeblack);

			gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}
	}

	/**
	 * Draws a page or label a pages away from offset. The shift is scrollSpeed * a screen
	 * half-widths, so with FAST 5.5 a page one step ahead sits 5.5 half-widths right, off screen.
	 * The last transform moves the origin to the top-left corner and maps pixels to units with y
	 * pointing down: fHeight pixels span 2 units and fWidth span 2 * aspect.
	 */
	private void drawForegroundTile(GL10 gl, AbstractNavView page, double a) {
		if (page != null) {
			float aspect = (float) fWidth / (float) fHeight;
			gl.glLoadIdentity();
			gl.glScalef(1.0f / aspect, 1.0f, 1.0f);

			float trans = (float) (scrollSpeed * a * aspect);

			gl.glTranslatef(trans, 0, 0);
			gl.glColor4f(1, 1, 1, 1);
			gl.glTranslatef(-aspect, 1.0f, 0.0f);
			gl.glScalef(2.0f / fHeight, -2.0f / fHeight, 1.0f);

			page.setPageSize(fWidth, fHeight);
			page.drawSkew(gl, trans);
		}
	}

	/**
	 * Fades the menu button in with distance from page 0: offset 0 gives 0, so it is hidden, 0.5
	 * gives half, and 1 to 5 give full. Offsets above 5 are taken 13 lower, so 12.5 becomes -0.5
	 * and also hides it, while 11 becomes -2, then -1 after the +1 step, for full strength. All
	 * four color components carry the fade because of premultiplied blending.
	 */
	private void drawMenuButton(GL10 gl) {
		float aspect = (float) fWidth / (float) fHeight;


		gl.glLoadIdentity();
		gl.glScalef(1.0f / aspect, 1.0f, 1.0f);

		double poffset = offset;
		if (poffset > 5) {
			poffset -= FOREGROUNDPAGEWIDTH;
		}
		if (poffset < -1) {
			poffset += 1;
		}
		else if (poffset >= -1 && poffset <= 0) {
			poffset = 0;
		}
		double fade = Math.abs(poffset);
		if (fade > 1) {
			fade = 1;
		}
		if (fade < 0) {
			fade = 0;
		}
		gl.glColor4f((float) fade, (float) fade, (float) fade, (float) fade);

		gl.glTranslatef(-aspect, 1.0f, 0.0f);
		gl.glScalef(2.0f / fHeight, -2.0f / fHeight, 1.0f);

		gMenuButton.setPageSize(fWidth, fHeight);
		gMenuButton.draw(gl);
	}



	/**
	 * Places a parallax layer at its own rate: a = (offset - xAdd()) * xMul() screen half-widths,
	 * moved left by a, then drawn in the same pixel coordinates as pages.
	 */
	private void drawForeground(GL10 gl, ForegroundTile fg) {
		float aspect = (float) fWidth / (float) fHeight;

		float a = (float) ((offset - fg.xAdd()) * fg.xMul());

		gl.glLoadIdentity();
		gl.glScalef(1.0f / aspect, 1.0f, 1.0f);

		gl.glTranslatef(-a, 0, 0);

		if (a >= -.5 && a <= .5) {
			Log.d("Django", "In range " + a);
		}

		gl.glColor4f(1, 1, 1, 1);
		gl.glTranslatef(-aspect, 1.0f, 0.0f);
		gl.glScalef(2.0f / fHeight, -2.0f / fHeight, 1.0f);

		fg.setPageSize(fWidth, fHeight);
		fg.draw(gl);
	}

	/**
	 * Draws one frame on the GL thread under the view's lock. The first call after a new surface
	 * builds every page, label, tile and layer, because textures need the live GL context, and
	 * puts the page under offset on the right; later calls rebuild the movie page when asked.
	 * Layers then go back to front: background, rear layers, pages, front layers, labels, menu
	 * button, black overlay.
	 */
	private synchronized void draw(GL10 gl) {
		Log.d("Django", "Offset = " + offset);
		if (glBackgroundTiles == null) {
			glBackgroundTiles = new ArrayList<BackgroundTile>();
			glPageTiles = new AbstractNavView[FOREGROUNDPAGEWIDTH];
			glPageLabelTiles = new AbstractNavView[8];
			glForegroundTiles = new ArrayList<ForegroundTile>();
			glTreeTiles = new ArrayList<ForegroundTile>();

			// Columns -10 to 27 in both rows, 76 tiles; columns beyond the 24 images repeat them
			// so the background does not run out at either end.
			for (int x = -10; x < BACKGROUNDXTILES; x++) {
				for (int y = 0; y < BACKGROUNDHEIGHT; y++) {
					loadTexture(gl, x, y);
				}
			}

			for (int i = 0; i < glPageTiles.length; i++) {
				loadPage(gl, i);
			}

			for (int i = 0; i < glPageLabelTiles.length; i++) {
				loadPageLabels(gl, i);
			}

			loadMenuButton(gl);

			addForegroundTiles(gl);

			setPageRight(glPageTiles[curPage()]);
			setPageLeft(null);
			fPageAlpha = 0;
		}
		else {
			if (fNeedMovieReset) {
				fNeedMovieReset = false;
				
				fMoviePage.releaseTextures(gl);
				fMoviePage = new MoviePage(gl, getResources());
				glPageTiles[8] = fMoviePage;
			}
		}

		initProjection(gl);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);

		for (BackgroundTile t : glBackgroundTiles) {
			drawBackgroundTile(gl, t);
		}

		for (ForegroundTile fg : glTreeTiles) {
			drawForeground(gl, fg);
		}

		{
			// Page i is drawn i - offset pages away; page 0 is drawn again at position 13 so the
			// slide from page 12 to 13 shows it arriving.
			int pos = 0;
			for (AbstractNavView p : glPageTiles) {
				drawForegroundTile(gl, p, pos++ - offset);
			}
			drawForegroundTile(gl, glPageTiles[0], pos - offset);
		}

		for (ForegroundTile fg : glForegroundTiles) {
			drawForeground(gl, fg);
		}


		// Labels move less than pages: offsets 1 to 6 all map to label position 1, and above that
		// offset - 5 is used. Offset 9 puts label 4 in place; offset 13 puts the repeat of label 0
		// at position 8 in place.
		double poffset = offset;
		if (poffset >= 1) {
			poffset -= 5;
			if (poffset < 1) {
				poffset = 1;
			}
		}

		{
			int i;
			for (i = 0; i < glPageLabelTiles.length; i++) {
				drawForegroundTile(gl, glPageLabelTiles[i], i - poffset);
			}

			drawForegroundTile(gl, glPageLabelTiles[0], i - poffset);
		}

		drawMenuButton(gl);

		drawBlackout(gl);

		// Tells the host once, on the UI thread, that the first frame has been drawn.
		if (!hasStarted) {
			hasStarted = true;
			post(new Runnable() {

				@Override
				public void run() {
					fCallback.didStart();
				}

			});
		}
	}

	private boolean hasStarted;


	/**
	 * Forwards GLSurfaceView's surface and frame calls to the view; once release clears pThis,
	 * frames only clear the screen.
	 */
	private static class Renderer implements GLSurfaceView.Renderer {
		private NavigationView pThis;

		public Renderer(NavigationView carouselView) {
			pThis = carouselView;
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			if (pThis != null) {
				pThis.draw(gl);
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int x, int y) {
			gl.glViewport(0, 0, x, y);

			if (pThis != null) {
				pThis.initSurfaceCoordinates(gl, x, y);
			}
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

			if (pThis != null) {
				pThis.initSurfaceData(gl);
			}
		}

		public void release() {
			this.pThis = null;
		}
	}

	/**
	 * Marks the movie page for rebuilding on the next draw; GL objects are replaced on the GL
	 * thread, so this only sets a flag and requests a frame. Before the first draw fMoviePage is
	 * null and this does nothing, since that draw builds it anyway.
	 */
	public synchronized void reloadMoviePage() {
		if (fMoviePage != null) {
			fNeedMovieReset = true;
			requestRender();
		}
	}

	/**
	 * Application callback: movies finished loading, so the movie page is rebuilt.
	 */
	@Override
	public void loadedMovies() {
		reloadMoviePage();
	}

	/**
	 * Creates the parallax layers: two cloud images and a tree go in glTreeTiles, drawn behind the
	 * pages, and plants, grass and two figures in glForegroundTiles, drawn in front. Several
	 * images are added twice with their fifth arguments 13 apart, the carousel's wrap length.
	 */
	private void addForegroundTiles(GL10 gl) {
		ForegroundTile ft = null;

		ft = new ForegroundTile(gl, getResources(), R.drawable.fg_clouds_1, 4,
				1.0f, 0.0f, .8f);
		glTreeTiles.add(ft);
		ft = new ForegroundTile(gl, getResources(), R.drawable.fg_clouds_1, 4,
				1.0f, 13.0f, .8f);
		glTreeTiles.add(ft);

		ft = new ForegroundTile(gl, getResources(), R.drawable.fg_clouds_2, 4,
				1.0f, 12.5f, 1.2f);
		glTreeTiles.add(ft);
		ft = new ForegroundTile(gl, getResources(), R.drawable.fg_clouds_2, 4,
				1.0f, -0.5f, 1.2f);
		glTreeTiles.add(ft);

		ft = new ForegroundTile(gl, getResources(), R.drawable.fg_big_tree_1, 8,
				1.2f, 7.3f, 2.8f);
		glTreeTiles.add(ft);

		ft = new ForegroundTile(gl, getResources(),
				R.drawable.fg_cotton_plants_1, 8, 1.0f, 0.25f, 4.5f);
		glForegroundTiles.add(ft);
		ft = new ForegroundTile(gl, getResources(),
				R.drawable.fg_cotton_plants_1, 8, 1.0f, 13.25f, 4.5f);
		glForegroundTiles.add(ft);

		ft = new ForegroundTile(gl, getResources(),
				R.drawable.fg_cotton_plants_2, 8, 1.0f, 10.75f, 4.5f);
		glForegroundTiles.add(ft);
		ft = new ForegroundTile(gl, getResources(), R.drawable.fg_flowers_1, 8,
				1.0f, 4.08f, 4.5f);
		glForegroundTiles.add(ft);

		ft = new ForegroundTile(gl, getResources(), R.drawable.fg_tall_grass, 8,
				1.0f, 8.1f, 6.5f);
		glForegroundTiles.add(ft);

		ft = new ForegroundTile(gl, getResources(), R.drawable.prt_1_android,
				8, 1.0f, 4.75f, 3.0f);
		glForegroundTiles.add(ft);
		ft = new ForegroundTile(gl, getResources(), R.drawable.prt_2_android,
				8, 1.0f, 3.9f, 1.3f);
		glForegroundTiles.add(ft);
	}

	/**
	 * Loads the background image for column x and row y and records it under the unwrapped x. The
	 * column wraps modulo 24 into the image set: x = -3 gives -3 in Java, plus 24 is 21, the 22nd
	 * image of the row.
	 */
	private void loadTexture(GL10 gl, int x, int y) {
		System.gc();

		int resID = 0;

		int xnum = x % BACKGROUNDWIDTH;
		if (xnum < 0) {
			xnum += BACKGROUNDWIDTH;
		}

		switch (y) {
			case 0:
				switch (xnum) {
				case 0:
					resID = R.drawable.x1y1;
					break;
				case 1:
					resID = R.drawable.x2y1;
					break;
				case 2:
					resID = R.drawable.x3y1;
					break;
				case 3:
					resID = R.drawable.x4y1;
					break;
				case 4:
					resID = R.drawable.x5y1;
					break;
				case 5:
					resID = R.drawable.x6y1;
					break;
				case 6:
					resID = R.drawable.x7y1;
					break;
				case 7:
					resID = R.drawable.x8y1;
					break;
				case 8:
					resID = R.drawable.x9y1;
					break;
				case 9:
					resID = R.drawable.x10y1;
					break;
				case 10:
					resID = R.drawable.x11y1;
					break;
				case 11:
					resID = R.drawable.x12y1;
					break;
				case 12:
					resID = R.drawable.x13y1;
					break;
				case 13:
					resID = R.drawable.x14y1;
					break;
				case 14:
					resID = R.drawable.x15y1;
					break;
				case 15:
					resID = R.drawable.x16y1;
					break;
				case 16:
					resID = R.drawable.x17y1;
					break;
				case 17:
					resID = R.drawable.x18y1;
					break;
				case 18:
					resID = R.drawable.x19y1;
					break;
				case 19:
					resID = R.drawable.x20y1;
					break;
				case 20:
					resID = R.drawable.x21y1;
					break;
				case 21:
					resID = R.drawable.x22y1;
					break;
				case 22:
					resID = R.drawable.x23y1;
					break;
				case 23:
					resID = R.drawable.x24y1;
					break;
			}
			break;
			case 1:
				switch (xnum) {
				case 0:
					resID = R.drawable.x1y2;
					break;
				case 1:
					resID = R.drawable.x2y2;
					break;
				case 2:
					resID = R.drawable.x3y2;
					break;
				case 3:
					resID = R.drawable.x4y2;
					break;
				case 4:
					resID = R.drawable.x5y2;
					break;
				case 5:
					resID = R.drawable.x6y2;
					break;
				case 6:
					resID = R.drawable.x7y2;
					break;
				case 7:
					resID = R.drawable.x8y2;
					break;
				case 8:
					resID = R.drawable.x9y2;
					break;
				case 9:
					resID = R.drawable.x10y2;
					break;
				case 10:
					resID = R.drawable.x11y2;
					break;
				case 11:
					resID = R.drawable.x12y2;
					break;
				case 12:
					resID = R.drawable.x13y2;
					break;
				case 13:
					resID = R.drawable.x14y2;
					break;
				case 14:
					resID = R.drawable.x15y2;
					break;
				case 15:
					resID = R.drawable.x16y2;
					break;
				case 16:
					resID = R.drawable.x17y2;
					break;
				case 17:
					resID = R.drawable.x18y2;
					break;
				case 18:
					resID = R.drawable.x19y2;
					break;
				case 19:
					resID = R.drawable.x20y2;
					break;
				case 20:
					resID = R.drawable.x21y2;
					break;
				case 21:
					resID = R.drawable.x22y2;
					break;
				case 22:
					resID = R.drawable.x23y2;
					break;
				case 23:
					resID = R.drawable.x24y2;
					break;
			}
			break;
		}

		int tx = Util.loadBitmapAsTexture(gl, getResources(), resID).texture;
		glBackgroundTiles.add(new BackgroundTile(x, y, tx));
	}

	private void loadMenuButton(GL10 gl) {

		gMenuButton = new GlobalMenuView(gl, getResources());
	}

	/**
	 * Builds page index: 0 is the table of contents, 1 to 6 character pages given 51 to 56, the
	 * range touchEnd plays clips for, 7 images (100), 8 the movie page, 9 a page given 20 and 21,
	 * 10 movie maker (104), 11 tickets (103) and 12 a quote page given 0. touchEnd dispatches on
	 * these numbers.
	 */
	private void loadPage(GL10 gl, int index) {
		System.gc();

		int resID;
		int labelID = 0;

		switch (index) {
			case 1:
				resID = R.drawable.ch_1_android;
				labelID = R.drawable.ch1_android_label;
				break;
			case 2:
				resID = R.drawable.ch_2_android;
				labelID = R.drawable.ch2_android_label;
				break;
			case 3:
				resID = R.drawable.ch_3_android;
				labelID = R.drawable.ch3_android_label;
				break;
			case 4:
				resID = R.drawable.ch_4_android;
				labelID = R.drawable.ch4_android_label;
				break;
			case 5:
				resID = R.drawable.ch_5_android;
				labelID = R.drawable.ch5_android_label;
				break;
			case 6:
				resID = R.drawable.ch_6_android;
				labelID = R.drawable.ch6_android_label;
				break;
			case 7:
				resID = R.drawable.toc;
				break;
			case 8:
				resID = R.drawable.toc;
				break;
			case 9:
				resID = R.drawable.toc;
				break;
			case 10:
				resID = R.drawable.toc;
				break;
			default:
				resID = R.drawable.toc;
		}

		if (index >= 1 && index <= 6) {
			glPageTiles[index] = new CharacterView(gl,
					index + 50, getResources(), resID,
					labelID, index != 4);
		}
		else if (index == 0) {
			glPageTiles[index] = new TableOfContents(gl, getResources());
		}
		else
			if (index == 8) {
				fMoviePage = new MoviePage(gl, getResources());
				glPageTiles[index] = fMoviePage;
			}
			else if (index == 9) {
				glPageTiles[index] = new PageImageView(gl, 20, 21, getResources(),
						R.drawable.page_ringtones, R.drawable.page_wallpapers);
			}
			else if (index == 7) {
				glPageTiles[index] = new PageImageView(gl, 100, getResources(),
						R.drawable.page_images);
			}
			else if (index == 10) {
				glPageTiles[index] = new PageImageView(gl, 104, getResources(),
						R.drawable.page_moviemaker);
			}
			else if (index == 11) {
				glPageTiles[index] = new PageImageView(gl, 103, getResources(),
						R.drawable.page_tickets);
			}
			else if (index == 12) {
				glPageTiles[index] = new PageImageView(gl, 0, getResources(),
						R.drawable.page_quote);
			}
			else if (index >= 7) {
				String l[] = new String[] { "Images", "Videos", "Downloads",
						"Tickets", "Quote" };
				glPageTiles[index] = new TestPageItem(gl, l[index - 7],
						index + 100 - 7);
			}
			else {
				Util.Texture t = Util.loadBitmapAsTexture(gl, getResources(),
						resID);
				glPageTiles[index] = new PageData(t.texture,
						(float) t.aspect);
			}
	}

	/**
	 * Builds label index from its image; only label 7 gets code 1000, which touchEnd treats as go
	 * home, while code 0 lets a tap fall through to the page.
	 */
	private void loadPageLabels(GL10 gl, int index) {
		System.gc();

		int resID = 0;

		switch (index) {
			case 0:
				resID = R.drawable.label_django;
				break;
			case 1:
				resID = R.drawable.label_characters;
				break;
			case 2:
				resID = R.drawable.label_images;
				break;
			case 3:
				resID = R.drawable.label_videos;
				break;
			case 4:
				resID = R.drawable.label_downloads;
				break;
			case 5:
				resID = R.drawable.label_moviemaker;
				break;
			case 6:
				resID = R.drawable.label_tickets;
				break;
			case 7:
				resID = R.drawable.label_back;
				break;
		}

		glPageLabelTiles[index] = new PageLabelView(gl,
				index == 7 ? 1000 : 0, getResources(),
				resID, true, true);
	}

	/**
	 * Clamps a drag distance to plus or minus the view width.
	 */
	private float rubberBand(float x) {
		int w = getWidth();
		if (x < -w) {
			x = -w;
		}
		if (x > w) {
			x = w;
		}

		return x;
	}

	private boolean isInTopTouchArea;

	/**
	 * Touch down, ignored while an animation runs or before a page is in place. Records the start
	 * point and offset, then highlights the page's tapped area unless the tap is on the menu
	 * button away from page 0, where touchEnd goes home instead.
	 */
	private void touchBegin(float x, float y) {
		if (fTimer == null) {
			if (fPageRight != null) {
				isInTopTouchArea = true;
				isInTouchLoop = true;
				startTouchPos = x;
				isDragging = false;

				startOffset = offset;

				if (fTimer == null) {
					double poffset = Math.floor(offset + 0.5);

					if (gMenuButton.hitDetect(x, y) == null || 0 == poffset) {
						fPageRight.hiliteHitArea(x, y);
						requestRender();
					}
					else {
						requestRender();
					}
				}
			}
		}

	}

	/**
	 * Returns a random element; Math.random is below 1, so the index lies in 0 to length - 1 and
	 * the clamps only guard the edges. With three items, 0.7 picks index 2.
	 */
	private static int pickRand(int a[]) {
		int index = (int) (Math.random() * a.length);
		if (index < 0) {
			index = 0;
		}
		if (index >= a.length) {
			index = (a.length - 1);
		}
		return a[index];
	}

	/**
	 * Touch up. A tap without drag is tested against the menu button, then the label under the
	 * current offset, then the right page, and the hit code picks the action. A drag over 100
	 * pixels pages in its direction; a shorter one springs back to where it started.
	 */
	private void touchEnd(float x, float y) {
		if (isInTouchLoop && fTimer == null) { // Trap if the timer is in
			// progress and a touch is
			// sneaking in
			if (!isDragging) {
				if (gMenuButton.hitDetect(x, y) != null
						&& 0 != Math.floor(offset + 0.5)) {
					isInTouchLoop = false;
					goHome();
					return;
				}

				// Same offset-to-label mapping as draw, clamped to the 8 labels, so the label
				// tested is the one on screen.
				double poffset = offset;
				if (poffset >= 1) {
					poffset -= 5;
					if (poffset < 1) {
						poffset = 1;
					}
				}

				int curPage = (int) Math.floor(0.5 + poffset);
				if (curPage < 0) {
					curPage = 0;
				}
				if (curPage >= glPageLabelTiles.length) {
					curPage = glPageLabelTiles.length - 1;
				}
				AbstractNavView v;
				fPageRight.unhiliteHitArea();
				v = glPageLabelTiles[curPage].hitDetect(x, y);

				// Labels with code 0 do not take the tap; it goes to the page instead.
				if (v == null || v.getHitCode() == 0) {
					v = fPageRight.hitDetect(x, y);
				}

				if (v != null) {
					int vid = v.getHitCode();
					// Codes under 10 are section indices for runToPage.
					if (vid < 10) {
						runToPage(vid);
					}
					else if (vid >= 20 && vid < 30) {
						switch (vid) {
							case 20:
								fCallback.doRingtones();
								break;
							case 21:
								fCallback.doWallpaper();
								break;
						}
					}
					else if (vid >= 50 && vid <= 60) {
						// Codes 50 to 60 play a voice clip, picked at random for most codes; 54
						// plays nothing.
						int soundID = 0;

						switch (vid) {
							case 52:
								soundID = pickRand(new int[] {
										R.raw.django_schultz_01,
										R.raw.django_schultz_02,
										R.raw.django_schultz_03 });
								break;
							case 53:
								soundID = pickRand(new int[] {
										R.raw.django_calvin_01,
										R.raw.django_calvin_02,
										R.raw.django_calvin_03 });
								break;
							case 54:
								break;
							case 55:
								soundID = pickRand(new int[] {
										R.raw.django_stephen_01,
										R.raw.django_stephen_02,
										R.raw.django_stephen_03 });
								break;
							case 56:
								soundID = R.raw.django_gordon_01;
								break;
							default:
								soundID = pickRand(new int[] {
										R.raw.django_django_01,
										R.raw.django_django_02,
										R.raw.django_django_03 });
								break;
						}

						if (soundID != 0) {
							doPlay(soundID);
						}
					}
					else if (vid >= 40 && vid < 60) {
						// Codes 50 to 59 are taken by the branch above, so this one acts on 40 to
						// 49, passing 0 to 9 as the video index.
						fCallback.doVideos(vid - 40);
					}
					else if (vid >= 100 && vid < 200) {
						switch (vid) {
							case 100:
								fCallback.doGallery();
								break;
							case 103:
								fCallback.doTickets();
								break;
							case 104:
								fCallback.doMovieMaker();
								break;
						}
					}
					else if (vid == 998) {
						itemLeft();
					}
					else if (vid == 999) {
						itemRight();
					}
					else if (vid == 1000) {
						goHome();
					}

				}
				requestRender();
			}
		}
		isInTouchLoop = false;
		if (isDragging) {
			float xDelta = x - startTouchPos;
			// xDelta counts from where the drag began; moving the finger left by over 100 pixels
			// goes forward.
			if (xDelta < -100) {
				fPageRight.unhiliteHitArea();
				requestRender();
				if (isInTopTouchArea) {
					itemRight();
				}
				else {
					pageRight();
				}
				isInTouchLoop = false;
				isDragging = false;
			}
			else if (xDelta > 100) {
				fPageRight.unhiliteHitArea();
				requestRender();
				if (isInTopTouchArea) {
					itemLeft();
				}
				else {
					pageLeft();
				}

				isInTouchLoop = false;
				isDragging = false;
			}
			else {
				// A drag right from page 0 wraps offset to near 13; lifting startOffset by 13
				// makes the spring-back take that short way. Start 0 and offset 12.9 become a move
				// from 12.9 to 13, and finish turns 13 into 0.
				if (offset > 11 && startOffset < 1) {
					startOffset += FOREGROUNDPAGEWIDTH;
				}

				final double oldOffset = offset;
				final double oldAlpha = fPageAlpha;

				// Spring back over half a second, keeping the drag's parallax speed.
				startAnimation(0.5, new Animation() {

					@Override
					public float pageSpeed() {
						return scrollSpeed;
					}

					@Override
					public void start() {
					}

					@Override
					public void animate(double delta) {
						fPageAlpha = oldAlpha * (1 - delta);

						offset = oldOffset * (1 - delta) + startOffset * delta;
						requestRender();
					}

					@Override
					public void finish() {
						fPageAlpha = 0;

						offset = startOffset;
						if (startOffset >= 12.5) {
							offset = 0;
						}
						requestRender();
					}

				});
			}
		}
	}

	/**
	 * Plays one clip at a time with background music paused; later requests are ignored until the
	 * clip completes, which releases the player and resumes the music.
	 */
	private void doPlay(int id) {
		if (!isPlaying) {
			isPlaying = true;
			DjangoApplication.sharedApplication().pauseBackgroundMusic();
			MediaPlayer player = MediaPlayer.create(
					DjangoApplication.sharedApplication().getBaseContext(), id);

			player.setVolume(1.0f, 1.0f);
			player
			.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					isPlaying = false;
					DjangoApplication.sharedApplication()
					.resumeBackgroundMusic();
				}
			});
			player.start();
		}
	}

	private void touchCancel() {
		isInTouchLoop = false;
	}

	/**
	 * Drag tracking. Past 10 pixels of motion the touch becomes a drag, the highlight is removed
	 * and the start point resets here, so offset does not jump. Offset moves by xDelta / (3 *
	 * width) pages: at width 480, 240 pixels left gives -1/6, so offset rises by 1/6. Negative
	 * results wrap by 13.
	 */
	private void touchMoved(float x, float y) {
		float xDelta = x - startTouchPos;
		if (isInTouchLoop) {
			if (!isDragging
					&& Math.abs(xDelta) > 10) {
				isDragging = true;
				if (fPageRight != null) {
					fPageRight.unhiliteHitArea();
					requestRender();
				}
				xDelta = 0;
				startTouchPos = x;
			}
			if (isDragging) {

				xDelta = rubberBand(xDelta);
				setPageLeft(null);

				// Pages 1 to 6 drift at the slow parallax rate while dragging.
				scrollSpeed = (offset >= 1 && offset <= 6) ? SLOW : FAST;

				fPageAlpha = xDelta / (getWidth() * 3);
				if (fPageAlpha < -.49) {
					fPageAlpha = -0.49;
				}
				if (fPageAlpha > 0.49) {
					fPageAlpha = .49;
				}

				offset = startOffset - fPageAlpha;
				if (offset < 0) {
					offset += FOREGROUNDPAGEWIDTH;
				}
				requestRender();
			}
		}
	}

	/**
	 * All touch handling holds the view's lock, the same one the timer tick and draw take, so
	 * offset changes do not interleave. Every event is consumed.
	 */
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchBegin(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_CANCEL:
				touchCancel();
				break;
			case MotionEvent.ACTION_UP:
				touchEnd(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				touchMoved(event.getX(), event.getY());
				break;
		}
		return true;
	}

	/**
	 * True while resting on or near page 0, below half a page; wrapped offsets near 13 do not
	 * count.
	 */
	public synchronized boolean onFirstPage() {
		return offset < .5;
	}

	/**
	 * Animates to page 0 unless an animation is running or page 0 is already current.
	 */
	public synchronized void setHomePage() {
		runToPage(0);
	}

}
