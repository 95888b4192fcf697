/*
 * Draws a phone-style keypad shell around a central screen area and turns touches on that shell
 * into key events for the owning activity. A background thread, started in surfaceCreated, redraws
 * the whole frame in a loop while mbLoop is true. surfaceDestroyed clears that flag and joins the
 * thread. onTouchEvent maps each touch through getKeyStatus to a button code and stores the held
 * button in obratiaKeyStatus. The draw loop reads that field to choose each button's pressed or
 * released image. Every bitmap is decoded once in the constructor, and all positions are fixed
 * pixel coordinates.
 */
package com.obratia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;

/**
 * SurfaceHolder.Callback ties the draw thread's lifetime to the surface, and the Runnable is that
 * thread's body.
 */
public class MilliEmulatorShellSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback, Runnable {
	/**
	 * Supplies keyboardVisible, midlet and the emulator display to Draw, and receives every key
	 * event that onTouchEvent synthesizes.
	 */
	MilliEmulatorShell activity;
	/**
	 * The UI thread writes this flag and the draw thread polls it. It is volatile so that the draw
	 * thread sees the false written in surfaceDestroyed and leaves its loop.
	 */
	volatile boolean mbLoop = false;
	/**
	 * Also serves as the lock held around each frame in run().
	 */
	SurfaceHolder mSurfaceHolder;
	/**
	 * A new thread is created on each surfaceCreated, so only the latest one is joined.
	 */
	private Thread drawThread;

	/**
	 * Holds the currently held button. 0 means none, 1 to 4 are up, down, left and right, 5 is
	 * okay, 7 is green and 8 is red. Codes 9 to 15 are keys 1, 3, 7, 9, *, 0 and #, and 16 is
	 * more-games. Codes 6 and 17 are never stored here.
	 */
	private int obratiaKeyStatus = 0;

	// touch areas for the different buttons
	private final Coordinate center = new Coordinate(82, 209);
	/**
	 * A touch counts as being on the d-pad when its distance from center (82,209) is at most this
	 * many pixels.
	 */
	private final int radius = 80;
	/**
	 * Each Small/Big pair gives the inclusive top-left and bottom-right corners of a touch
	 * rectangle tested in getKeyStatus.
	 */
	private final Coordinate greenSmall = new Coordinate(90, 260);
	private final Coordinate greenBig = new Coordinate(160, 320);
	private final Coordinate redSmall = new Coordinate(400, 260);
	private final Coordinate redBig = new Coordinate(470, 320);
	private final Coordinate okaySmall = new Coordinate(410, 199);
	private final Coordinate okayBig = new Coordinate(474, 263);
	private final Coordinate key1Small = new Coordinate(14, 10);
	private final Coordinate key1Big = new Coordinate(73, 52);
	private final Coordinate key3Small = new Coordinate(85, 10);
	private final Coordinate key3Big = new Coordinate(144, 52);
	private final Coordinate key7Small = new Coordinate(14, 67);
	private final Coordinate key7Big = new Coordinate(73, 109);
	private final Coordinate key9Small = new Coordinate(85, 67);
	private final Coordinate key9Big = new Coordinate(144, 109);
	private final Coordinate starSmall = new Coordinate(414, 12);
	private final Coordinate starBig = new Coordinate(473, 54);
	private final Coordinate key0Small = new Coordinate(414, 69);
	private final Coordinate key0Big = new Coordinate(473, 111);
	private final Coordinate poundSmall = new Coordinate(414, 127);
	private final Coordinate poundBig = new Coordinate(473, 169);
	private final Coordinate moregamesSmall = new Coordinate(0, 290);
	/**
	 * The bottom edge at y=2000 lets any touch from x 0 to 70 and y 290 downward count as
	 * more-games.
	 */
	private final Coordinate moregamesBig = new Coordinate(70, 2000);
	/**
	 * This rectangle is the same 160..400 by 0..320 area that Draw fills as the screen panel. It
	 * is tested last, so on shared edges the earlier buttons win, e.g. x=160, y=300 is green.
	 */
	private final Coordinate emulatorSmall = new Coordinate(160, 0);
	private final Coordinate emulatorBig = new Coordinate(400, 320);

	// positioning for off/on pictures
	private final Coordinate co_up_off = new Coordinate(50, 163);
	/**
	 * Pressed images have their own origins, usually up and to the left of the released ones; key
	 * 1 moves from (14,10) to (1,-2).
	 */
	private final Coordinate co_up_on = new Coordinate(43, 141);
	private final Coordinate co_down_off = new Coordinate(50, 241);
	private final Coordinate co_down_on = new Coordinate(47, 248);
	private final Coordinate co_left_off = new Coordinate(33, 180);
	private final Coordinate co_left_on = new Coordinate(10, 174);
	private final Coordinate co_right_off = new Coordinate(110, 180);
	private final Coordinate co_right_on = new Coordinate(116, 174);
	private final Coordinate co_green_off = new Coordinate(108, 282);
	private final Coordinate co_green_on = new Coordinate(90, 270);
	private final Coordinate co_red_off = new Coordinate(413, 282);
	private final Coordinate co_red_on = new Coordinate(400, 270);
	private final Coordinate co_key_1_off = new Coordinate(14, 10);
	/**
	 * The negative y draws the pressed key 1 image partly above the top edge of the view.
	 */
	private final Coordinate co_key_1_on = new Coordinate(1, -2);
	private final Coordinate co_key_3_off = new Coordinate(85, 10);
	private final Coordinate co_key_3_on = new Coordinate(72, -2);
	private final Coordinate co_key_7_off = new Coordinate(14, 67);
	private final Coordinate co_key_7_on = new Coordinate(1, 55);
	private final Coordinate co_key_9_off = new Coordinate(85, 67);
	private final Coordinate co_key_9_on = new Coordinate(72, 55);
	private final Coordinate co_star_off = new Coordinate(414, 12);
	private final Coordinate co_star_on = new Coordinate(401, 0);
	private final Coordinate co_key_0_off = new Coordinate(414, 69);
	private final Coordinate co_key_0_on = new Coordinate(401, 57);
	private final Coordinate co_pound_off = new Coordinate(414, 127);
	private final Coordinate co_pound_on = new Coordinate(401, 115);
	private final Coordinate co_okay_off = new Coordinate(410, 199);
	private final Coordinate co_okay_on = new Coordinate(397, 186);
	private final Coordinate co_moregames_off = new Coordinate(10, 282);
	private final Coordinate co_moregames_on = new Coordinate(0, 270);

	// Bitmaps displayed to the user.
	private Bitmap moregames_off = null, moregames_on = null;
	/**
	 * All bitmaps below are decoded in the constructor and only read afterwards by Draw.
	 */
	private Bitmap up_off = null, down_off = null, left_off = null,
			right_off = null;
	private Bitmap up_on = null, down_on = null, left_on = null, right_on = null;

	private Bitmap key_0_off = null, key_1_off = null, key_3_off = null,
			key_7_off = null, key_9_off = null, star_off = null,
			pound_off = null;
	private Bitmap key_0_on = null, key_1_on = null, key_3_on = null,
			key_7_on = null, key_9_on = null, star_on = null, pound_on = null;

	private Bitmap okay_off = null, okay_on = null;
	private Bitmap green_off = null, green_on = null, red_off = null,
			red_on = null;
	/**
	 * Drawn at (160,100) inside the screen panel, below the red title text.
	 */
	private Bitmap shell_game = null;

	/**
	 * Registers for surface callbacks and decodes every bitmap up front, so Draw never touches
	 * resources.
	 */
	public MilliEmulatorShellSurfaceView(MilliEmulatorShell activity) {
		super(activity);
		this.activity = activity;

		mSurfaceHolder = getHolder(); // 获得SurfaceHolder对象
		// Surface callbacks are what start and stop the draw thread; without this the view would
		// never draw.
		mSurfaceHolder.addCallback(this); // 注册事件
		setFocusable(true);

		// surfaceCreated sets this again before each thread start, so this assignment alone does
		// not start drawing.
		mbLoop = true;

		// Each call opens and decodes one raw resource synchronously on the constructing thread.
		key_0_off = getKeyBitmap(getContext(), R.drawable.btn_0_off);
		key_1_off = getKeyBitmap(getContext(), R.drawable.btn_1_off);
		key_3_off = getKeyBitmap(getContext(), R.drawable.btn_3_off);
		key_7_off = getKeyBitmap(getContext(), R.drawable.btn_7_off);
		key_9_off = getKeyBitmap(getContext(), R.drawable.btn_9_off);
		key_0_on = getKeyBitmap(getContext(), R.drawable.btn_0_on);
		key_1_on = getKeyBitmap(getContext(), R.drawable.btn_1_on);
		key_3_on = getKeyBitmap(getContext(), R.drawable.btn_3_on);
		key_7_on = getKeyBitmap(getContext(), R.drawable.btn_7_on);
		key_9_on = getKeyBitmap(getContext(), R.drawable.btn_9_on);
		up_off = getKeyBitmap(getContext(), R.drawable.btn_up_off);
		down_off = getKeyBitmap(getContext(), R.drawable.btn_down_off);
		left_off = getKeyBitmap(getContext(), R.drawable.btn_left_off);
		right_off = getKeyBitmap(getContext(), R.drawable.btn_right_off);
		up_on = getKeyBitmap(getContext(), R.drawable.btn_up_on);
		down_on = getKeyBitmap(getContext(), R.drawable.btn_down_on);
		left_on = getKeyBitmap(getContext(), R.drawable.btn_left_on);
		right_on = getKeyBitmap(getContext(), R.drawable.btn_right_on);
		green_off = getKeyBitmap(getContext(), R.drawable.btn_green_off);
		green_on = getKeyBitmap(getContext(), R.drawable.btn_green_on);
		red_off = getKeyBitmap(getContext(), R.drawable.btn_red_off);
		red_on = getKeyBitmap(getContext(), R.drawable.btn_red_on);
		moregames_off = getKeyBitmap(getContext(), R.drawable.btn_switch_off);
		star_off = getKeyBitmap(getContext(), R.drawable.btn_star_off);
		pound_off = getKeyBitmap(getContext(), R.drawable.btn_pound_off);
		okay_off = getKeyBitmap(getContext(), R.drawable.btn_okay_off);
		// This loads the same resource as moregames_off, so the pressed state differs only by its
		// draw position.
		moregames_on = getKeyBitmap(getContext(), R.drawable.btn_switch_off);
		star_on = getKeyBitmap(getContext(), R.drawable.btn_star_on);
		pound_on = getKeyBitmap(getContext(), R.drawable.btn_pound_on);
		okay_on = getKeyBitmap(getContext(), R.drawable.btn_okay_on);
		shell_game = getKeyBitmap(getContext(), R.drawable.shell_game);
	}

	/**
	 * Size changes are ignored because layout and hit areas use fixed pixel coordinates.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag is reset before the thread starts, so a surface that is destroyed and then
		// recreated runs the loop again.
		mbLoop = true;
		drawThread = new Thread(this);
		drawThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The draw thread sees this at the next loop check and exits; the surface is given up
		// only after its last frame.
		mbLoop = false;
		try {
			// Waiting for the thread to return ensures no lockCanvas or unlockCanvasAndPost runs
			// after this callback returns. An interrupt ends the wait early and is swallowed.
			drawThread.join();
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void run() {
		// There is no sleep between frames, so the thread redraws as fast as lockCanvas lets it.
		while (mbLoop) {
			synchronized (mSurfaceHolder) {
				Draw();
			}
		}
	}

	private void Draw() {
		// lockCanvas gives null when the surface is not ready. In that case the frame is skipped
		// without an unlock, since nothing was locked.
		Canvas canvas = mSurfaceHolder.lockCanvas();
		if (mSurfaceHolder == null || canvas == null)
			return;

		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.FILL);
		// Clears a 1000 by 1000 region in black, larger than any fixed coordinate used below, so
		// the previous frame's pressed images vanish.
		canvas.drawRect(0, 0, 1000, 1000, mPaint);

		// Each button compares obratiaKeyStatus against its own code and draws exactly one of its
		// two images. Only the single held button appears pressed.
		if (obratiaKeyStatus != 1)
			canvas.drawBitmap(up_off, co_up_off.getX(), co_up_off.getY(),
					mPaint);
		else
			canvas.drawBitmap(up_on, co_up_on.getX(), co_up_on.getY(), mPaint);

		if (obratiaKeyStatus != 2)
			canvas.drawBitmap(down_off, co_down_off.getX(), co_down_off.getY(),
					mPaint);
		else
			canvas.drawBitmap(down_on, co_down_on.getX(), co_down_on.getY(),
					mPaint);

		if (obratiaKeyStatus != 3)
			canvas.drawBitmap(left_off, co_left_off.getX(), co_left_off.getY(),
					mPaint);
		else
			canvas.drawBitmap(left_on, co_left_on.getX(), co_left_on.getY(),
					mPaint);

		if (obratiaKeyStatus != 4)
			canvas.drawBitmap(right_off, co_right_off.getX(),
					co_right_off.getY(), mPaint);
		else
			canvas.drawBitmap(right_on, co_right_on.getX(), co_right_on.getY(),
					mPaint);

		if (obratiaKeyStatus != 7)
			canvas.drawBitmap(green_off, co_green_off.getX(),
					co_green_off.getY(), mPaint);
		else
			canvas.drawBitmap(green_on, co_green_on.getX(), co_green_on.getY(),
					mPaint);

		if (obratiaKeyStatus != 8)
			canvas.drawBitmap(red_off, co_red_off.getX(), co_red_off.getY(),
					mPaint);
		else
			canvas.drawBitmap(red_on, co_red_on.getX(), co_red_on.getY(), mPaint);

		// The seven keypad keys are drawn only when the activity's keyboard flag is set.
		// getKeyStatus does not read this flag, so their touch rectangles respond either way.
		if (activity.keyboardVisible) {
			// Draw #1 Button
			if (obratiaKeyStatus != 9)
				canvas.drawBitmap(key_1_off, co_key_1_off.getX(),
						co_key_1_off.getY(), mPaint);
			else
				canvas.drawBitmap(key_1_on, co_key_1_on.getX(),
						co_key_1_on.getY(), mPaint);

			// Draw #3 Button
			if (obratiaKeyStatus != 10)
				canvas.drawBitmap(key_3_off, co_key_3_off.getX(),
						co_key_3_off.getY(), mPaint);
			else
				canvas.drawBitmap(key_3_on, co_key_3_on.getX(),
						co_key_3_on.getY(), mPaint);

			// Draw #7 Button
			if (obratiaKeyStatus != 11)
				canvas.drawBitmap(key_7_off, co_key_7_off.getX(),
						co_key_7_off.getY(), mPaint);
			else
				canvas.drawBitmap(key_7_on, co_key_7_on.getX(),
						co_key_7_on.getY(), mPaint);

			// Draw #9 Button
			if (obratiaKeyStatus != 12)
				canvas.drawBitmap(key_9_off, co_key_9_off.getX(),
						co_key_9_off.getY(), mPaint);
			else
				canvas.drawBitmap(key_9_on, co_key_9_on.getX(),
						co_key_9_on.getY(), mPaint);

			// Draw "*" Button
			if (obratiaKeyStatus != 13)
				canvas.drawBitmap(star_off, co_star_off.getX(),
						co_star_off.getY(), mPaint);
			else
				canvas.drawBitmap(star_on, co_star_on.getX(), co_star_on.getY(),
						mPaint);

			// Draw #0 Button
			if (obratiaKeyStatus != 14)
				canvas.drawBitmap(key_0_off, co_key_0_off.getX(),
						co_key_0_off.getY(), mPaint);
			else
				canvas.drawBitmap(key_0_on, co_key_0_on.getX(),
						co_key_0_on.getY(), mPaint);

			// Draw "#" Button
			if (obratiaKeyStatus != 15)
				canvas.drawBitmap(pound_off, co_pound_off.getX(),
						co_pound_off.getY(), mPaint);
			else
				canvas.drawBitmap(pound_on, co_pound_on.getX(),
						co_pound_on.getY(), mPaint);
		}

		// Draw Okay
		if (obratiaKeyStatus != 5)
			canvas.drawBitmap(okay_off, co_okay_off.getX(), co_okay_off.getY(),
					mPaint);
		else
			canvas.drawBitmap(okay_on, co_okay_on.getX(), co_okay_on.getY(),
					mPaint);

		// Draw "MoreGames" Button
		if (obratiaKeyStatus != 16)
			canvas.drawBitmap(moregames_off, co_moregames_off.getX(),
					co_moregames_off.getY(), mPaint);
		else
			canvas.drawBitmap(moregames_on, co_moregames_on.getX(),
					co_moregames_on.getY(), mPaint);

		// Draw the recommendation panel in the screen area
		Paint tPaint = new Paint();
		// Repaints the screen rectangle black over anything drawn earlier, matching the
		// emulatorSmall/emulatorBig touch area.
		tPaint.setAntiAlias(true);
		tPaint.setColor(Color.BLACK);
		tPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(160, 0, 400, 320, tPaint);

		tPaint = new Paint();
		tPaint.setAntiAlias(true);
		tPaint.setColor(Color.GREEN);
		tPaint.setStyle(Paint.Style.FILL);
		// Text coordinates are baselines, so the first line sits 50 px down inside the panel.
		canvas.drawText("The game is not compatible for your phone", 165, 50,
				tPaint);
		canvas.drawText("We recommend you another good game", 175, 70, tPaint);

		tPaint = new Paint();
		tPaint.setAntiAlias(true);
		tPaint.setColor(Color.RED);
		tPaint.setStyle(Paint.Style.FILL);
		tPaint.setFakeBoldText(true);
		// Stretches the title horizontally by 1.8 without changing its height.
		tPaint.setTextScaleX(1.8f);
		canvas.drawText("Devil Hunter", 220, 90, tPaint);
		// Reuses mPaint from the background fill; its black colour does not tint a bitmap draw.
		canvas.drawBitmap(shell_game, 160, 100, mPaint);
		// Once a midlet exists, the emulator display is drawn at the panel's origin (160,0) after
		// the panel, so it covers the recommendation text and image.
		if (activity.midlet != null)
			activity.getEmulatorContext().getDeviceDisplay().draw(canvas, 160, 0);
		// Posting also releases the lock taken in lockCanvas; every path that got a canvas must
		// reach this call.
		mSurfaceHolder.unlockCanvasAndPost(canvas);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Touch positions are truncated to whole pixels to match the integer hit areas.
		int x = (int) event.getX();
		int y = (int) event.getY();

		Log.d("TouchDebug", String.format("x=%d, y=%d", x, y));

		int tempStatus = getKeyStatus(x, y);

		// On ACTION_UP the held button is used instead of the finger's position, so sliding off a
		// button still releases the key that was pressed. A new ACTION_DOWN while a button is held
		// is ignored, which keeps one button active at a time. Other actions such as ACTION_MOVE
		// reach the switch, but every case acts only on DOWN or UP.
		if (event.getAction() == MotionEvent.ACTION_UP)
			tempStatus = obratiaKeyStatus;
		else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (obratiaKeyStatus != 0)
				return true;
		}

		// A tempStatus of 0, or 6, matches no case and the touch is simply consumed.
		switch (tempStatus) {
		case 1: // up
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				obratiaKeyStatus = 1;
				// The synthesized press goes through the activity's normal key dispatch, as if a
				// hardware d-pad key were pressed.
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				obratiaKeyStatus = 0;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
			}
			break;
		case 2: // down
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				obratiaKeyStatus = 2;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				obratiaKeyStatus = 0;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
			}
			break;
		case 3: // left
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				obratiaKeyStatus = 3;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				obratiaKeyStatus = 0;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
			}
			break;
		case 4: // right
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				obratiaKeyStatus = 4;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				obratiaKeyStatus = 0;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
			}
			break;
		case 5:

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Okay starts the game emulator on a separate thread and then also sends a
				// DPAD_CENTER press.
				new Thread(new Runnable() {
					public void run() {
						activity.startGameEmulator();
					}
				}).start();

				obratiaKeyStatus = 5;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				obratiaKeyStatus = 0;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
			}

			break;
		case 7: {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				obratiaKeyStatus = 7;
				// Green and red send the fixed codes 999 and 998 instead of KeyEvent constants.
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 999));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				obratiaKeyStatus = 0;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 999));
			}
		}
			break;
		case 8: {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				obratiaKeyStatus = 8;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 998));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				obratiaKeyStatus = 0;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 998));
			}
		}
			break;
		case 9: {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				obratiaKeyStatus = 9;
				// The keypad cases from 9 to 15 pass raw numeric key codes directly rather than
				// named constants.
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 49));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				obratiaKeyStatus = 0;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 49));
			}
			break;
		}
		case 10: {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				obratiaKeyStatus = 10;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 51));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				obratiaKeyStatus = 0;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 51));
			}
			break;
		}
		case 11: {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				obratiaKeyStatus = 11;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 55));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				obratiaKeyStatus = 0;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 55));
			}
			break;
		}
		case 12: {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				obratiaKeyStatus = 12;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 57));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				obratiaKeyStatus = 0;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 57));
			}
			break;
		}
		case 13: {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				obratiaKeyStatus = 13;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 42));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				obratiaKeyStatus = 0;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 42));
			}
			break;
		}
		case 14: {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				obratiaKeyStatus = 14;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 48));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				obratiaKeyStatus = 0;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 48));
			}
			break;
		}
		case 15: {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				obratiaKeyStatus = 15;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 35));
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				obratiaKeyStatus = 0;
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 35));
			}
			break;
		}
		case 16: {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Status is reset at once, so the button is never drawn pressed, and the matching
				// ACTION_UP finds status 0 and falls through every case.
				obratiaKeyStatus = 0;
				// The new activity is launched from a worker thread so the touch handler returns
				// immediately.
				new Thread(new Runnable() {
					public void run() {
						Intent intent = new Intent(activity,
								MoreGameActivity.class);
						activity.startActivity(intent);
					}
				}).start();
				// statistics
				int networkStatus = Utils.getNetStatus(activity);
				if (networkStatus != 0) {
					new Thread(new Runnable() {
						public void run() {
							// The request is built and executed on its own thread, tagged with
							// button id "11" and an empty ref app id.
							StatRequest request = StatClient.getInstance()
									.getRequest();
							request.addButtonID("11");
							request.addRefAppId("");
							request.execute();
						}
					}).start();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP)
				obratiaKeyStatus = 0;
		}
			break;
		// A tap on the screen area starts the emulator, but obratiaKeyStatus stays 0. Nothing is
		// drawn pressed and the next ACTION_DOWN is accepted at once.
		case 17:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				new Thread(new Runnable() {
					public void run() {
						activity.startGameEmulator();
					}
				}).start();
			}
			break;
		}

		// Returning true for every action keeps this view receiving the rest of each gesture,
		// including the ACTION_UP that releases a key.
		return true;
	}

	/**
	 * An immutable integer point that holds the hit-test helpers used by getKeyStatus.
	 */
	public class Coordinate {
		private int x;
		private int y;

		public Coordinate(int initX, int initY) {
			x = initX;
			y = initY;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		/**
		 * Uses Euclidean distance, inclusive at the edge. Touch (82,289) is exactly 80 from
		 * (82,209) and counts as inside.
		 */
		public boolean inCircle(Coordinate another, int radius) {
			if (Math
					.sqrt((getX() - another.getX()) * (getX() - another.getX())
							+ (getY() - another.getY())
							* (getY() - another.getY())) <= radius)
				return true;
			else
				return false;
		}

		/**
		 * Both bounds are inclusive on each axis, so the corner (160,320) still hits the green
		 * rectangle.
		 */
		public boolean inRectangle(Coordinate small, Coordinate big) {
			if (getX() >= small.getX() && getX() <= big.getX()
					&& getY() >= small.getY() && getY() <= big.getY())
				return true;
			else
				return false;
		}

		/**
		 * Splits the plane around another along its two diagonals and returns the quadrant this
		 * point lies in, remembering that screen y grows downward.
		 */
		public int getPosition(Coordinate another) {

			int line1, line2;

			// With dx = this.x - another.x and dy = this.y - another.y, line1 is dy - dx and line2
			// is dy + dx. Touch (82,150) against (82,209) gives dy=-59 and dx=0, so both are -59
			// and the result is 1 (up). Touch (150,209) gives line1=-68 and line2=68, which falls
			// to 4 (right). Points exactly on a diagonal, including the centre itself, also fall
			// to 4.
			line1 = this.getY() - this.getX() - another.getY() + another.getX();
			line2 = this.getY() + this.getX() - another.getY() - another.getX();

			if (line1 < 0 && line2 < 0) // 1 for top
				return 1;
			else if (line1 > 0 && line2 > 0) // 2 for down
				return 2;
			else if (line1 > 0 && line2 < 0) // 3 for left
				return 3;
			else
				// 4 for right
				return 4;
		}
	}

	/**
	 * Tests hit areas in a fixed order and the first match wins. The d-pad circle is checked
	 * before any rectangle, and the screen area is checked last. Returns 0 when nothing matches.
	 */
	private int getKeyStatus(int x, int y) {
		Coordinate co = new Coordinate(x, y);
		int tempStatus = 0;

		if (co.inCircle(center, radius))
			tempStatus = co.getPosition(center);
		else if (co.inRectangle(greenSmall, greenBig))
			tempStatus = 7;
		else if (co.inRectangle(redSmall, redBig))
			tempStatus = 8;
		else if (co.inRectangle(okaySmall, okayBig))
			tempStatus = 5;
		else if (co.inRectangle(key1Small, key1Big))
			tempStatus = 9;
		else if (co.inRectangle(key3Small, key3Big))
			tempStatus = 10;
		else if (co.inRectangle(key7Small, key7Big))
			tempStatus = 11;
		else if (co.inRectangle(key9Small, key9Big))
			tempStatus = 12;
		else if (co.inRectangle(starSmall, starBig))
			tempStatus = 13;
		else if (co.inRectangle(key0Small, key0Big))
			tempStatus = 14;
		else if (co.inRectangle(poundSmall, poundBig))
			tempStatus = 15;
		else if (co.inRectangle(moregamesSmall, moregamesBig))
			tempStatus = 16;
		else if (co.inRectangle(emulatorSmall, emulatorBig))
			tempStatus = 17;

		return tempStatus;
	}

	/**
	 * Opens the raw resource, decodes it with default options and closes the stream, swallowing
	 * any close error. BitmapFactory returns null if the data cannot be decoded.
	 */
	public Bitmap getKeyBitmap(Context context, int resId) {
		InputStream is = context.getResources().openRawResource(resId);
		BitmapFactory.Options options = new BitmapFactory.Options();

		Bitmap bm = BitmapFactory.decodeStream(is, null, options);
		try {
			is.close();
		} catch (IOException e) {
		}

		return bm;
	}
}
