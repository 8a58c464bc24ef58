/*
 * A timer task that, when the timer runs it, hands its stored splash canvas to
 * SplashCanvas.closeSplash to close it.
 */
package org.zalrelin.midp.common;

import java.util.TimerTask;

// Closes the splash screen when the splash timer fires.
public class SplashTask extends TimerTask {
	private SplashCanvas canvas;

	// The second argument is passed null by the only caller and is not used.
	public SplashTask(SplashCanvas canvas, Object unused) {
		this.canvas = canvas;
	}

	public void run() {
		SplashCanvas.closeSplash(canvas);
	}
}
