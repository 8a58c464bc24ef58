/*
 * Builds a MemoryCanvas with exit, help and info commands. In mode 0, the first startApp shows a
 * SplashCanvas, which passes the display to that canvas once dismissed. Commands then either end
 * the MIDlet or show one of two info alerts over the canvas, and the display returns to the canvas
 * when the alert closes.
 */
package org.zalrelin.midp.matchup;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.zalrelin.midp.common.SplashCanvas;

public class MatchupMIDlet extends MIDlet implements CommandListener {
	public static int mode = 0;

	private static final String emptyStringA = "";

	private static final String emptyStringB = "";

	private Command exitCommand = new Command(MatchupMIDlet.decode(emptyStringA),
			Command.EXIT, 1);

	private Command helpCommand = new Command(MatchupMIDlet.decode(emptyStringA),
			Command.HELP, 1);

	/**
	 * Has the same type and priority as helpCommand, so commandAction tells the two apart only by
	 * identity.
	 */
	private Command infoCommand = new Command(MatchupMIDlet.decode(emptyStringA),
			Command.HELP, 1);

	private Display display = null;

	private MemoryCanvas screen;

	private Alert helpAlert = new Alert(MatchupMIDlet.decode(emptyStringA),
			MatchupMIDlet.decode(emptyStringA),
			null, AlertType.INFO);

	private Alert aboutAlert = new Alert(MatchupMIDlet.decode(emptyStringA),
			MatchupMIDlet.decode(emptyStringA),
			null, AlertType.INFO);

	public MatchupMIDlet() {
		screen = new MemoryCanvas();
		screen.addCommand(exitCommand);
		screen.addCommand(helpCommand);
		screen.addCommand(infoCommand);
		screen.setCommandListener(this);
	}

	public void startApp() {
		if (mode == 0) {
			// display is null only before the first start, so only that call shows the splash;
			// later calls, such as a resume after pauseApp, show the canvas directly.
			if (display == null) {
				display = Display.getDisplay(this);
				new SplashCanvas(display, screen);
				return;
			}
		}
		display.setCurrent(screen);
	}

	public void pauseApp() {
	}

	public void commandAction(Command command, Displayable displayable) {
		Command target = exitCommand;
		if (mode == 0) {
			if (command == exitCommand) {
				destroyApp(false);
				notifyDestroyed();
				return;
			}
			// In mode 0 the help command shows helpAlert and returns, so only the info command
			// reaches the aboutAlert check.
			target = helpCommand;
		}
		if (command == target) {
			Display.getDisplay(this).setCurrent(helpAlert, screen);
			if (mode == 0) {
				return;
			}
		}
		if (command == infoCommand) {
			Display.getDisplay(this).setCurrent(aboutAlert, screen);
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		int i = 0;
		while (i < length) {
			// Uses the same cycling XOR as SplashCanvas.decode but with its own key, e.g. index 6
			// gives 6 % 5 = 1, the value 123.
			chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 67
					: i % 5 == 1 ? 123 : i % 5 == 2 ? 64 : i % 5 == 3 ? 85
							: 62));
			i++;
		}
		return new String(chars);
	}
}
