/*
 * Each test boots the game fresh in MicroEmulator's headless device with an in-memory record
 * store, then drives it through DisplayAccess key, pointer and command calls. After every input it
 * waits in settle, so the asserts see the screen and state that the input produced. Tests read
 * MemoryCanvas fields directly (cursor, cardGrid, faceUp, matched, moves) to choose cells and
 * check results. Cells are numbered 0 to 35 row by row, so cell / 6 is the row and cell % 6 the
 * column. Helpers that use board need showBoard to run first.
 */
package org.zalrelin.midp.matchup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;
import org.zalrelin.midp.common.SplashCanvas;

// Starts the game in MicroEmulator's headless device and plays it as a user does.
public class MatchupMIDletTest {
	private DisplayAccess display;

	private MemoryCanvas board;

	@Before
	public void start() throws InterruptedException {
		// The system class loader gives the game the same MemoryCanvas and SplashCanvas classes as
		// the test, which the instanceof checks and casts need.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader",
				"system", MatchupMIDlet.class.getName() });
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		settle();
	}

	@Test
	public void splashClosesOnKeyOrAfterFiveSeconds() throws InterruptedException {
		assertTrue(display.getCurrent() instanceof SplashCanvas);
		key(Canvas.FIRE);
		assertTrue(display.getCurrent() instanceof MemoryCanvas);
		// A second launch leaves its splash untouched, so only the timer can close it within the
		// 5.5 second wait.
		start();
		Thread.sleep(5500);
		settle();
		assertTrue(display.getCurrent() instanceof MemoryCanvas);
		// every splash shown so far is closed by now, and its thread ends
		Thread.sleep(600);
		assertFalse(splashThreadRuns());
	}

	@Test
	public void newBoardHasTwelveLettersOnThreeCellsEach() throws InterruptedException {
		showBoard();
		assertFreshBoard();
		int letters = 0;
		// Only the lowest cell of each triple equals its own sameLetter()[0], so each letter is
		// counted once: 12 letters times 3 cells is 36.
		for (int cell = 0; cell < 36; cell++) {
			if (sameLetter(cell)[0] == cell) {
				letters++;
			}
		}
		assertEquals(12, letters);
	}

	@Test
	public void cursorMovesAndWrapsAtEachEdge() throws InterruptedException {
		showBoard();
		// The asserts imply a start at row 2, column 2: three presses go 2, 1, 0, then wrap to 5;
		// one more DOWN or RIGHT wraps 5 back to 0.
		for (int i = 0; i < 3; i++) {
			key(Canvas.UP);
			key(Canvas.LEFT);
		}
		assertEquals(5, board.cursorRow);
		assertEquals(5, board.cursorCol);
		key(Canvas.DOWN);
		key(Canvas.RIGHT);
		assertEquals(0, board.cursorRow);
		assertEquals(0, board.cursorCol);
	}

	@Test
	public void threeEqualLettersAreMatchedAtTheNextSelection() throws InterruptedException {
		showBoard();
		int[] cells = sameLetter(0);
		for (int i = 0; i < 3; i++) {
			fireAt(cells[i]);
		}
		// The fourth selection, on a different letter, is what marks the triple matched, and every
		// selection counts as a move, giving 4.
		fireAt(cellWithout("" + letter(0)));
		for (int i = 0; i < 3; i++) {
			assertTrue(board.matched[cells[i] / 6][cells[i] % 6]);
		}
		assertEquals(4, board.moves);
	}

	@Test
	public void tapTurnsTheCardAndTakesTheLastRowAndColumn() throws InterruptedException {
		showBoard();
		// Three pixels into column 1, row 4.
		tap(board.cellWidth + 3, 4 * board.cellHeight + 3);
		assertEquals(4, board.cursorRow);
		assertEquals(1, board.cursorCol);
		assertTrue(board.faceUp[4][1]);
		// The bottom-right pixel must still map to row 5, column 5.
		tap(board.getWidth() - 1, board.getHeight() - 1);
		assertEquals(5, board.cursorRow);
		assertEquals(5, board.cursorCol);
		assertTrue(board.faceUp[5][5]);
	}

	@Test
	public void solvedBoardShowsStatusThenStartsAfresh() throws InterruptedException {
		showBoard();
		for (int cell = 0; cell < 36; cell++) {
			int[] cells = sameLetter(cell);
			// The taps run only when cell is the first of its triple: 12 triples of 3 taps make 36
			// moves.
			for (int i = 0; cells[0] == cell && i < 3; i++) {
				tapCell(cells[i]);
			}
		}
		assertEquals(36, board.moves);
		// the status box covers the middle of a grid line
		Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int[] pixel = new int[1];
		// Reads one pixel at mid-height on the line between columns 2 and 3 and masks off alpha
		// before comparing with white.
		screen.getRGB(pixel, 0, 1, 3 * board.cellWidth, screen.getHeight() / 2, 1, 1);
		assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
		// The next repaint after the status box is what resets the board.
		display.repaint();
		settle();
		assertFreshBoard();
	}

	@Test
	public void helpShowsAnAlertThatReturnsToTheBoard() throws InterruptedException {
		showBoard();
		// Command indices as the tests use them: 0 exit, 1 help, 2 about; on an alert, 0 dismisses
		// it.
		choose(1);
		assertTrue(display.getCurrent() instanceof Alert);
		choose(0);
		assertSame(board, display.getCurrent());
	}

	@Test
	public void aboutShowsTheOtherAlert() throws InterruptedException {
		showBoard();
		choose(1);
		Displayable help = display.getCurrent();
		choose(0);
		choose(2);
		assertTrue(display.getCurrent() instanceof Alert);
		assertNotSame(help, display.getCurrent());
	}

	@Test
	public void exitLeavesTheGame() throws InterruptedException {
		showBoard();
		// the emulator stops the game's event queue, so there is nothing to settle
		display.commandAction(command(0), board);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void resumeShowsTheBoardNotTheSplash() throws Exception {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		// No FIRE follows the resume, so the board must appear without passing through the splash
		// again.
		access.pauseApp();
		access.startApp();
		settle();
		assertTrue(display.getCurrent() instanceof MemoryCanvas);
	}

	@Test
	public void onlyHiddenCardsTurnAndUnequalOnesTurnBack() throws InterruptedException {
		showBoard();
		int[] cells = sameLetter(0);
		for (int i = 0; i < 3; i++) {
			tapCell(cells[i]);
		}
		// A tap on a face-up card is not a move, so the count stays 3.
		tapCell(cells[0]);
		assertEquals(3, board.moves);
		int x = cellWithout("" + letter(0));
		// This tap resolves the triple as matched and turns x; tapping the already matched
		// cells[1] adds nothing, so the count is 4.
		tapCell(x);
		tapCell(cells[1]);
		assertEquals(4, board.moves);
		int y = cellWithout("" + letter(0) + letter(x));
		int z = cellWithout("" + letter(0) + letter(x) + letter(y));
		tapCell(y);
		tapCell(z);
		// A fourth letter after three unequal face-up cards turns x, y and z back down, ending at
		// 7 moves.
		tapCell(cellWithout("" + letter(0) + letter(x) + letter(y) + letter(z)));
		int[] unequal = { x, y, z };
		for (int i = 0; i < 3; i++) {
			assertFalse(board.faceUp[unequal[i] / 6][unequal[i] % 6]);
			assertFalse(board.matched[unequal[i] / 6][unequal[i] % 6]);
		}
		assertEquals(7, board.moves);
	}

	// Waits until the emulator has handled the queued events and the screens they set.
	private void settle() throws InterruptedException {
		// A second round waits for serial work that the first round's events may have queued; the
		// five-second limit fails the test instead of hanging it.
		for (int round = 0; round < 2; round++) {
			final CountDownLatch done = new CountDownLatch(1);
			display.getDisplay().callSerially(new Runnable() {
				public void run() {
					done.countDown();
				}
			});
			assertTrue(done.await(5, TimeUnit.SECONDS));
		}
	}

	private static boolean splashThreadRuns() {
		// True if any live thread's stack has a frame in SplashCanvas.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (int i = 0; i < stack.length; i++) {
				if (stack[i].getClassName().equals(SplashCanvas.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	private void showBoard() throws InterruptedException {
		key(Canvas.FIRE);
		board = (MemoryCanvas) display.getCurrent();
	}

	private void key(int gameAction) throws InterruptedException {
		// Maps the game action to the current canvas's key code, so the current screen must be a
		// Canvas.
		display.keyPressed(((Canvas) display.getCurrent()).getKeyCode(gameAction));
		settle();
	}

	private void tap(int x, int y) throws InterruptedException {
		display.pointerPressed(x, y);
		settle();
	}

	private void tapCell(int cell) throws InterruptedException {
		// Two pixels inside the cell's top-left corner.
		tap(cell % 6 * board.cellWidth + 2, cell / 6 * board.cellHeight + 2);
	}

	private void fireAt(int cell) throws InterruptedException {
		// Moves only DOWN and RIGHT, relying on wrapping; each axis takes at most five presses.
		while (board.cursorRow != cell / 6) {
			key(Canvas.DOWN);
		}
		while (board.cursorCol != cell % 6) {
			key(Canvas.RIGHT);
		}
		key(Canvas.FIRE);
	}

	private Command command(int index) {
		// The index follows the order of the current screen's command list.
		return ((CommandUI) display.getCurrentUI().getCommandsUI().elementAt(index))
				.getCommand();
	}

	private void choose(int index) throws InterruptedException {
		display.commandAction(command(index), display.getCurrent());
		settle();
	}

	private char letter(int cell) {
		return board.cardGrid[cell / 6][cell % 6];
	}

	// The three cells, in order, that hold the letter of the given cell.
	private int[] sameLetter(int cell) {
		// Cells are found in ascending order, so cells[0] is the lowest; a fourth slot lets a
		// fourth equal letter reach the count assertion.
		int[] cells = new int[4];
		int found = 0;
		for (int other = 0; other < 36; other++) {
			if (letter(other) == letter(cell)) {
				cells[found++] = other;
			}
		}
		assertEquals(3, found);
		return cells;
	}

	private int cellWithout(String letters) {
		int cell = 0;
		// Returns the lowest cell whose letter is not in letters; callers exclude at most four of
		// twelve letters, so one is always found.
		while (letters.indexOf(letter(cell)) >= 0) {
			cell++;
		}
		return cell;
	}

	private void assertFreshBoard() {
		// A fresh board is six by six, with no card face up or matched and zero moves.
		assertEquals(6, board.cardGrid.length);
		for (int row = 0; row < 6; row++) {
			assertEquals(6, board.cardGrid[row].length);
			for (int column = 0; column < 6; column++) {
				assertFalse(board.faceUp[row][column] || board.matched[row][column]);
			}
		}
		assertEquals(0, board.moves);
	}
}
