/*
 * Launches the MIDlet once in start() and records the screen it shows at launch and after the
 * splash, then cancels the animation timer so that tests advance moves by calling animTask.run()
 * themselves. The tests then drive the game by setting BoardCanvas fields directly and by sending
 * key codes through keys(). The canvas and the static fields BoardCanvas.screen and soundOn are
 * shared by every test, so each test sets the screen, board and options it relies on. MD5 results
 * are checked against the JDK's MessageDigest.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless host, one game for the whole class. The exit
 * test ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KulkiTest {
	static Kulki kulki;
	static BoardCanvas canvas;
	/**
	 * Captured during start() so that the first test can check the splash sequence after it has
	 * finished.
	 */
	static int screenAtLaunch;
	static int screenAfterSplash;
	/**
	 * Time from launch until screen 2 appeared, or just over 10000 if it never appeared.
	 */
	static long menuAfterMillis;

	@BeforeClass
	public static void start() throws Exception {
		long t0 = System.currentTimeMillis();
		Headless.main(new String[] { "--usesystemclassloader", "Kulki" });
		kulki = (Kulki) MIDletBridge.getCurrentMIDlet();
		canvas = kulki.game;
		screenAtLaunch = BoardCanvas.screen;
		// Polls every 10 ms and gives up after 10 s, so a missing menu makes the first test fail
		// instead of hanging the run.
		while (BoardCanvas.screen != 2 && System.currentTimeMillis() - t0 < 10000)
			Thread.sleep(10);
		menuAfterMillis = System.currentTimeMillis() - t0;
		screenAfterSplash = BoardCanvas.screen;
		Thread.sleep(100);
		// The tests drive the animation ticks themselves.
		canvas.animTask.cancel();
	}

	static void newBoard(int difficulty, int hints) {
		canvas.difficulty = difficulty;
		canvas.hintCount = hints;
		// Menu action 0 starts a game, which spawns balls; the board is then emptied and the score
		// zeroed so that each test places its own balls.
		canvas.handleMenuAction(0);
		for (int x = 0; x < 9; x++)
			Arrays.fill(canvas.board[x], 0);
		canvas.score = 0;
	}

	/**
	 * Writes count cells of one colour from (x, y), stepping by (dx, dy). For example, put(1, 4,
	 * 0, 0, 1, 8) fills column 4, rows 0 to 7. There is no bounds check, so every cell must stay
	 * within 0 to 8.
	 */
	static void put(int color, int x, int y, int dx, int dy, int count) {
		for (int i = 0; i < count; i++)
			canvas.board[x + i * dx][y + i * dy] = color;
	}

	static void keys(int... codes) {
		for (int code : codes)
			canvas.keyPressed(code);
	}

	/**
	 * Needs five scores; later tests pass them in descending order, so slot 1 holds the best.
	 */
	static void table(int... scores) {
		canvas.score1 = scores[0]; canvas.name1 = "A";
		canvas.score2 = scores[1]; canvas.name2 = "B";
		canvas.score3 = scores[2]; canvas.name3 = "C";
		canvas.score4 = scores[3]; canvas.name4 = "D";
		canvas.score5 = scores[4]; canvas.name5 = "E";
	}

	/**
	 * Gives the reference digest as two lowercase hex digits per byte, the form expected from the
	 * game's own digest.
	 */
	static String md5Hex(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off alpha so that the result compares with plain 0xRRGGBB colours.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void startShowsSplashThenMenuAndLoadsOptions() {
		assertEquals(1, screenAtLaunch);
		assertEquals(2, screenAfterSplash);
		// The splash stays up for at least 1.2 s.
		assertTrue(menuAfterMillis >= 1200);
		assertEquals("New game", canvas.topMenu.getItem(0));
		assertEquals("Exit", canvas.topMenu.getItem(4));
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("$Opcje"));
	}

	@Test
	public void topMenuWrapsAndRunsEachItem() {
		BoardCanvas.screen = 2;
		keys(-1, -1, -5); // 0 -> 4 -> 3: About
		assertEquals(3, BoardCanvas.screen);
		keys(48); // any key leaves the about screen
		assertEquals(2, BoardCanvas.screen);
		keys(-2, -2, -5); // 3 -> 4 -> 0: New game
		assertEquals(4, BoardCanvas.screen);
		keys(-7, 48, -2, -5); // game over, back to the menu, High-score
		assertEquals(5, BoardCanvas.screen);
		keys(48, -2, -5, 8, -2, -5); // Options, back out of them, About
		assertEquals(3, BoardCanvas.screen);
		keys(48);
	}

	@Test
	public void newGameHasThreeBallsAndPreviewPerHintCount() {
		// 176 by 220 is the screen size; the three preview slots are sampled at x = 16, 34 and 52,
		// at y = 193.
		Image image = Image.createImage(176, 220);
		for (int hints = 0; hints <= 3; hints++) {
			canvas.hintCount = hints;
			canvas.handleMenuAction(0);
			assertEquals(4, BoardCanvas.screen);
			// 81 cells minus the three balls a new game spawns.
			assertEquals(78, canvas.countEmptyCells());
			canvas.paint(image.getGraphics());
			for (int i = 0; i < 3; i++) {
				int shown = pixel(image, 16 + 18 * i, 193);
				// Slots at or past hintCount show grey, or black when there are no hints at all;
				// shown slots match the centre pixel of that ball's image. With hints = 1, slot 0
				// shows a ball and slots 1 and 2 are grey.
				int expected = i >= hints ? (hints == 0 ? 0 : 0x808080)
						: pixel(canvas.ballImages[canvas.nextBalls[i] - 1], 8, 8);
				assertTrue(canvas.nextBalls[i] >= 1 && canvas.nextBalls[i] <= canvas.difficulty);
				assertEquals(expected, shown);
			}
		}
	}

	@Test
	public void moveTravelsTheFreePathSixTicksACell() {
		newBoard(5, 3);
		canvas.board[0][0] = 1;
		canvas.cursorCol = 0;
		canvas.cursorRow = 0;
		// Selects the ball, moves the cursor three cells right, and sends the ball to (3, 0).
		keys(-5, -4, -4, -4, -5);
		assertTrue(canvas.animating);
		assertEquals(0, canvas.board[0][0]);
		// A second ball chosen and sent on mid-move stays put.
		canvas.board[8][8] = 2;
		canvas.cursorCol = canvas.cursorRow = 8;
		keys(-5, -3, -5);
		assertEquals(2, canvas.board[8][8]);
		// Cells are 18 px and a tick moves 3 px, so three cells take 18 ticks. Tick 17 is still
		// moving at 51 px; tick 18 lands the ball.
		for (int tick = 1; tick < 18; tick++) {
			canvas.animTask.run();
			assertTrue(canvas.animating);
			assertEquals(3 * tick, canvas.movingCol * 18 + canvas.animOffset);
		}
		canvas.animTask.run();
		assertFalse(canvas.animating);
		assertEquals(1, canvas.board[3][0]);
		// Two balls placed by hand plus three spawned after the move.
		assertEquals(81 - 2 - 3, canvas.countEmptyCells());

		// A walled-in ball stays selected and nothing moves.
		newBoard(5, 3);
		canvas.board[0][0] = 1;
		canvas.board[1][0] = 2;
		canvas.board[0][1] = 2;
		canvas.cursorCol = 0;
		canvas.cursorRow = 0;
		// The target (2, 2) cannot be reached, so no move starts and no balls spawn.
		keys(-5, -2, -2, -4, -4, -5);
		assertFalse(canvas.animating);
		assertEquals(0, canvas.selectedX);
		assertEquals(1, canvas.board[0][0]);
		assertEquals(78, canvas.countEmptyCells());
	}

	@Test
	public void landingBallCompletesLineWhichIsClearedAndScored() {
		newBoard(5, 3);
		put(2, 0, 0, 1, 0, 4);
		canvas.board[4][5] = 2;
		canvas.board[8][8] = 3;
		canvas.selectedX = 4;
		canvas.selectedY = 5;
		canvas.cursorCol = 4;
		canvas.cursorRow = 0;
		// Moving the ball from (4, 5) to (4, 0) completes five in row 0.
		keys(-5);
		for (int tick = 0; tick < 30; tick++)
			canvas.animTask.run();
		assertFalse(canvas.animating);
		assertEquals(25, canvas.score);
		// Only the ball at (8, 8) remains: the line was cleared and no balls spawned after that
		// move.
		assertEquals(80, canvas.countEmptyCells());
	}

	@Test
	public void gameOverAsksForNameAndFilesIt() {
		newBoard(5, 3);
		table(50, 40, 30, 20, 10);
		// 35 falls between 40 and 30, so it takes slot 3 and pushes the others down; 10 drops off
		// the table.
		canvas.score = 35;
		canvas.nameForm = null;
		keys(-7);
		assertEquals(6, BoardCanvas.screen);
		assertNotNull(canvas.nameForm);
		canvas.nameField.setString("");
		canvas.commandAction(null, canvas.nameForm);
		assertEquals(5, BoardCanvas.screen);
		assertEquals("Anonymous", canvas.name3);
		assertEquals(35, canvas.score3);
		assertEquals("C", canvas.name4);
		assertEquals(20, canvas.score5);

		// A full board ends the game; a score below the table asks for no name.
		newBoard(5, 3);
		for (int x = 0; x < 9; x++)
			put(1 + x % 2, x, 0, 0, 1, 9);
		canvas.board[0][0] = canvas.board[0][1] = canvas.board[0][2] = 0;
		canvas.nameForm = null;
		canvas.spawnBalls();
		assertEquals(6, BoardCanvas.screen);
		assertNull(canvas.nameForm);
		keys(48);
		assertEquals(2, BoardCanvas.screen);

		// Game over while a ball is on its way: the next game starts clean.
		newBoard(5, 3);
		canvas.board[4][2] = 1;
		canvas.selectedX = 4;
		canvas.selectedY = 2;
		// Fire starts a move, -7 ends the game mid-move and 48 returns to the menu. The stale
		// move's ticks must not add a ball to the new game, so only its three spawns remain.
		keys(-5, -7, 48);
		canvas.handleMenuAction(0);
		for (int tick = 0; tick < 30; tick++)
			canvas.animTask.run();
		assertEquals(78, canvas.countEmptyCells());
	}

	@Test
	public void highScoreScreenShowsTableAndChecksum() throws Exception {
		table(50, 40, 30, 20, 10);
		BoardCanvas.screen = 5;
		canvas.paint(Image.createImage(176, 220).getGraphics());
		String shown = "High Score" + 49 + "A" + "A";
		// The canvas digest must equal the JDK MD5 of the same string.
		assertEquals(md5Hex(shown.getBytes()), canvas.digest(shown));
		keys(48);
	}

	@Test
	public void optionsSetSoundDifficultyHintsAndBackGoesUp() {
		BoardCanvas.screen = 2;
		BoardCanvas.soundOn = true;
		canvas.handleMenuAction(2); // options
		// In the options menu, item 0 toggles sound, item 1 opens the difficulty list (item 2
		// there gives 9), and item 2 opens the hints list (item 1 there gives 1).
		canvas.handleMenuAction(0);
		assertFalse(BoardCanvas.soundOn);
		canvas.handleMenuAction(1);
		canvas.handleMenuAction(2);
		assertEquals(9, canvas.difficulty);
		canvas.handleMenuAction(2);
		canvas.handleMenuAction(1);
		assertEquals(1, canvas.hintCount);
		canvas.handleMenuAction(1); // difficulty submenu, then back to the options
		keys(-7);
		canvas.handleMenuAction(0);
		assertTrue(BoardCanvas.soundOn);
		keys(8); // back to the top menu, where 3 is About
		canvas.handleMenuAction(3);
		assertEquals(3, BoardCanvas.screen);
		keys(48);
	}

	@Test
	public void soundsPlayOnlyWhileSoundIsOn() throws Exception {
		// Each sound resource must start with the AMR file header.
		for (String name : new String[] { "/m.amr", "/ud.amr", "/e.amr", "/a.amr", "/s.amr" }) {
			byte[] head = new byte[6];
			assertEquals(6, Kulki.class.getResourceAsStream(name).read(head));
			assertEquals("#!AMR\n", new String(head, "ASCII"));
		}
		final int[] starts = new int[1];
		// Replaces the player with a proxy that only counts start() calls.
		kulki.upDownSound.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
				new Class[] { Player.class }, (proxy, method, args) -> {
					if (method.getName().equals("start"))
						starts[0]++;
					return null;
				});
		BoardCanvas.screen = 2;
		BoardCanvas.soundOn = true;
		keys(-1);
		assertEquals(1, starts[0]);
		BoardCanvas.soundOn = false;
		keys(-2);
		assertEquals(1, starts[0]);
		// Restores the shared static for the tests that follow.
		BoardCanvas.soundOn = true;
	}

	@Test
	public void bonusSequenceThenEachTwoAddsHundred() {
		newBoard(5, 3);
		canvas.cheatInput = "";
		// These are the digit keys 5, 2, 7 and 4; the sequence itself scores nothing.
		keys(53, 50, 55, 52);
		assertEquals(0, canvas.score);
		keys(50, 50);
		assertEquals(200, canvas.score);
		// Any other key ends the bonus, so later 2s add nothing.
		keys(53, 50);
		assertEquals(200, canvas.score);
		keys(53, 55, 50);
		assertEquals(200, canvas.score);
	}

	@Test
	public void rulesFindPathGoesRoundWallsAndFailsWhenBlocked() {
		newBoard(5, 3);
		// The path from (0, 0) to (8, 0) goes down 8, right 8 and up 8, for 24 steps.
		put(1, 4, 0, 0, 1, 8); // a wall down column 4, open at the bottom row
		// Occupancy must be refreshed after each board change, before findPath.
		canvas.markOccupied();
		assertTrue(canvas.findPath(0, 0, 8, 0));
		assertEquals(24, canvas.pathLength);
		int x = 0, y = 0;
		// Directions are stored from path[2] on: 1 up, 2 down, 3 left, 4 right. Each step must
		// land on an empty cell.
		for (int step = 2; step <= canvas.pathLength + 1; step++) {
			int d = canvas.path[step];
			x += d == 4 ? 1 : d == 3 ? -1 : 0;
			y += d == 2 ? 1 : d == 1 ? -1 : 0;
			assertEquals(0, canvas.board[x][y]);
		}
		assertEquals(8, x);
		assertEquals(0, y);

		canvas.board[4][8] = 1; // the wall closed: the search runs out of cells
		canvas.markOccupied();
		assertFalse(canvas.findPath(0, 0, 8, 0));
	}

	@Test
	public void rulesClearLinesEachDirectionAndBonuses() {
		// Horizontal, vertical, diagonal and anti-diagonal runs through (4, 4); for example, (6,
		// 2) stepping (-1, +1) passes through (5, 3), (4, 4), (3, 5) and (2, 6).
		int[][] lines = { { 2, 4, 1, 0 }, { 4, 2, 0, 1 }, { 2, 2, 1, 1 }, { 6, 2, -1, 1 } };
		for (int[] l : lines) {
			newBoard(5, 3);
			// Keeps the board from being emptied, so the empty-board bonus stays out of these
			// scores.
			canvas.board[0][8] = 3;
			put(1, l[0], l[1], l[2], l[3], 4);
			canvas.clearLines(4, 4);
			assertEquals(0, canvas.score); // four are no line
			put(1, l[0], l[1], l[2], l[3], 5);
			canvas.clearLines(4, 4);
			assertEquals(25, canvas.score);
			assertEquals(80, canvas.countEmptyCells());
		}
		newBoard(7, 3); // difficulty bonus and an emptied board
		put(1, 0, 0, 1, 0, 6);
		canvas.clearLines(0, 0);
		assertEquals(36 + 6 + 1 + 100, canvas.score);

		newBoard(5, 3); // two lines through one ball
		canvas.board[0][8] = 3;
		put(1, 2, 4, 1, 0, 5);
		put(1, 4, 2, 0, 1, 5);
		canvas.clearLines(4, 4);
		// The two lines share (4, 4): 9 balls give 9 × 9 plus 9.
		assertEquals(81 + 9, canvas.score);

		newBoard(5, 3); // four lines: the sum is tripled
		canvas.board[0][8] = 3;
		for (int[] l : lines)
			put(1, l[0], l[1], l[2], l[3], 5);
		canvas.clearLines(4, 4);
		// 17 distinct balls: 17 × 17, tripled for four lines.
		assertEquals(17 * 17 * 3, canvas.score);
	}

	@Test
	public void rulesTableKeepsOrderTiesGoBelow() {
		table(50, 40, 30, 20, 10);
		// A tie goes below the existing 30, into slot 4.
		canvas.score = 30;
		canvas.showNameEntry();
		canvas.nameField.setString("N");
		canvas.commandAction(null, canvas.nameForm);
		assertEquals("C", canvas.name3);
		assertEquals("N", canvas.name4);
		assertEquals(20, canvas.score5);
		canvas.score = 60;
		// The form is reused with "N" still entered; 60 takes slot 1 and every entry shifts down.
		canvas.commandAction(null, canvas.nameForm);
		assertEquals("N", canvas.name1);
		assertEquals("A", canvas.name2);
		assertEquals(30, canvas.score5);
		keys(48);
	}

	@Test
	public void rulesTextLinesNumberedFromOneWithEscapes() {
		TextLoader texts = new TextLoader();
		assertEquals("New record", texts.getLine(1));
		assertEquals("Anonymous", texts.getLine(22));
		// Numbers outside the text table come back as '#' followed by the number.
		assertEquals("#0", texts.getLine(0));
		assertEquals("#23", texts.getLine(23));
		assertEquals("\u0142\u0142\n\u017c\u0104", texts.decodeEscapes("<*@l><*@l>\\n<*@z><*@A>"));
	}

	@Test
	public void rulesDigestIsMd5AndHexIsLowercase() throws Exception {
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 37);
		// Hashes every length from 1 to 200 bytes, mixing the single-byte and range updates, so
		// inputs end inside a block, fill it exactly, and leave too little room for the length,
		// which forces an extra padding block.
		for (int n = 0; n < data.length; n++) {
			DigestState state = new DigestState();
			state.updateByte(data[0]);
			state.updateBytes(data, 1, n);
			byte[] hash = new byte[16];
			state.getDigest(hash, 0);
			assertEquals(md5Hex(Arrays.copyOf(data, n + 1)), new String(HexUtil.toHex(hash)));
		}
		// Converts two bytes starting at offset 1.
		assertEquals("a7ff", new String(HexUtil.toHexRange(new byte[] { 0, (byte) 0xa7, -1 }, 1, 2)));
	}

	@Test
	public void zExitSavesOptionsAndNextStartLoadsThem() throws Exception {
		canvas.difficulty = 7;
		canvas.hintCount = 2;
		BoardCanvas.soundOn = false;
		table(90, 80, 70, 60, 50);
		BoardCanvas.screen = 2;
		// Menu item 4 is Exit; exiting saves the options and the high-score table.
		canvas.handleMenuAction(4);
		assertNotSame(kulki, MIDletBridge.getCurrentMIDlet());

		canvas.difficulty = 5;
		canvas.hintCount = 3;
		BoardCanvas.soundOn = true;
		table(1, 1, 1, 1, 1);
		// The values set just above are overwritten by the ones saved at exit.
		kulki.loadOptions();
		assertEquals(7, canvas.difficulty);
		assertEquals(2, canvas.hintCount);
		assertFalse(BoardCanvas.soundOn);
		assertEquals("A", canvas.name1);
		assertEquals(50, canvas.score5);
	}
}
