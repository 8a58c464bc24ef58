/*
 * Shows a full-screen splash that makes itself current when constructed and returns the display to
 * a given screen on a key press, a pointer press or a timer task due five seconds after it
 * appears. In mode 0, paint draws the embedded image on white, and a thread started from
 * showNotify flips frame every 500 ms and repaints, so the image alternates with two centred text
 * lines.
 */
package org.zalrelin.midp.common;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {
	/**
	 * Shared switch read by paint and run; 0 selects the embedded image and the half-second
	 * alternation.
	 */
	public static int mode = 0;

	private Display display;

	private Displayable returnScreen;

	private Timer timer = new Timer();

	private Image image = null;

	private boolean running = false;

	private boolean active = true;

	/**
	 * Alternates between 0 (image shown) and 1 (text shown) on each pass of run.
	 */
	private int frame = 0;

	// A blank 1x1 PNG: placeholder for the splash art.
	private byte imageData[] = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13,
			73, 72, 68, 82, 0, 0, 0, 1, 0, 0, 0, 1, 8, 0, 0, 0, 0, 58, 126, -101,
			85, 0, 0, 0, 10, 73, 68, 65, 84, 120, -38, 99, -8, 15, 0, 1, 1, 1, 0,
			28, -80, -116, -103, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	public SplashCanvas(Display display, Displayable returnScreen) {
		this.display = display;
		this.returnScreen = returnScreen;
		display.setCurrent(this);
	}

	protected void keyPressed(int keyCode) {
		dismiss();
	}

	protected void paint(Graphics graphics) {
		int colour = 0xFFFFFF;
		graphics.setColor(colour);
		graphics.fillRect(0, 0, getWidth(), getHeight());

		// The image is built on the first paint; if that throws, the screen stays white and image
		// stays null, so the next paint retries.
		if (mode == 0 && image == null) {
			try {
				image = Image.createImage(imageData, 0, imageData.length);
			}
			catch (Exception e) {
				System.out.println(e.getMessage());
				System.out.println(e);
				return;
			}
		}

		if (frame == 0) {
			graphics.drawImage(image, getWidth() / 2, getHeight() / 2,
					Graphics.VCENTER | Graphics.HCENTER);
			if (mode == 0) {
				return;
			}
		}

		colour = 0x000000;
		graphics.setColor(colour);
		Font font = Font.getDefaultFont();
		String text = "";
		// Top-anchored at the middle minus one font height and at the middle, so the two lines
		// stack around the vertical centre.
		graphics.drawString(decode(text), getWidth() / 2, getHeight() / 2
				- font.getHeight(), Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(decode(text), getWidth() / 2, getHeight() / 2,
				Graphics.TOP | Graphics.HCENTER);
	}

	protected void pointerPressed(int x, int y) {
		dismiss();
	}

	protected void showNotify() {
		timer.schedule(new SplashTask(this, null), 5000);
		// Must be set before the thread starts, since run returns at once in mode 0 if running is
		// false.
		running = true;
		new Thread(this).start();
	}

	private void dismiss() {
		// Lets the animation thread return at its next check, while cancelling the timer keeps the
		// pending task from dismissing again.
		running = false;
		timer.cancel();
		display.setCurrent(returnScreen);
	}

	public void run() {
		boolean hold = mode == 0;
		try {
			while (true) {
				if (hold) {
					if (running) {
						hold = false;
						continue;
					}
					if (mode == 0) {
						return;
					}
				}
				else {
					Thread.sleep(500);
					repaint();
				}
				frame = (frame + 1) % 2;
				hold = true;
			}
		}
		catch (InterruptedException interrupted) {
		}
	}

	// Lets the timer task close the splash screen.
	static void closeSplash(SplashCanvas canvas) {
		canvas.dismiss();
	}

	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		int i = 0;
		while (i < length) {
			// XORs each char with a five-value key picked by index mod 5, e.g. index 7 gives 7 % 5
			// = 2, the value 86; applying it twice restores the input.
			chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 92
					: i % 5 == 1 ? 100 : i % 5 == 2 ? 86 : i % 5 == 3 ? 35 : 99));
			i++;
		}
		return new String(chars);
	}
}
