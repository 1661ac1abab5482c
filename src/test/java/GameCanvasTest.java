/*
 * Starts the Cannon MIDlet once in MicroEmulator's headless host, on a 176 by 208 resizable device
 * with an in-memory record store, then drives GameCanvas by calling its keyPressed directly and
 * checks its static fields. Every test shares that one canvas and the static game state, so toMenu
 * runs before each test to bring the game back to the menu, with sound on and the top item
 * highlighted. The game advances on its own thread, so waitFor polls until the loop reaches a
 * wanted state. startPlay, placeUpperBasket, launchIntoUpperBasket and playBonusStage build on one
 * another to reach deeper game states.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Cannon in MicroEmulator's headless host once, then drives GameCanvas through its keys
 * and reads the results from its static fields.
 */
public class GameCanvasTest
{
	static GameCanvas canvas;
	/**
	 * Copied once, right after start and before any test runs, because tests run in no fixed order
	 * and later ones change these fields.
	 */
	static int stateAtStart;
	static boolean introAtStart;

	static void startHost()
	{
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "176", "208", "Cannon"});
		// Startup counts as finished only when the midlet exists, its canvas is the current
		// displayable and the intro flag is on; hostStartsTitleWithIntroSound depends on all
		// three.
		waitFor(() -> GameCanvas.midlet != null && GameCanvas.midlet.canvas != null
				&& Display.getDisplay(GameCanvas.midlet).getCurrent() == GameCanvas.midlet.canvas
				&& GameCanvas.introIng);
		canvas = GameCanvas.midlet.canvas;
	}

	static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		// The condition is tested before the deadline, so a condition that is already true never
		// fails, even after a long wait.
		while (!condition.getAsBoolean())
		{
			// Fails the test 20 seconds after the call, rather than letting a stuck game loop hang
			// the run.
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(5);
		}
	}

	static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// Rethrown unchecked, since the waitFor and test callers declare no checked
			// exceptions.
			throw new RuntimeException(e);
		}
	}

	static void press(int keyCode)
	{
		// Runs on the test thread, not through the host's event queue; the assertions right after
		// a press assume the key is handled before the call returns.
		canvas.keyPressed(keyCode);
	}

	@BeforeClass
	public static void start()
	{
		startHost();
		stateAtStart = GameCanvas.state;
		introAtStart = GameCanvas.introIng;
	}

	/** Brings the game back to the menu from wherever the last test left it. */
	@Before
	public void toMenu()
	{
		// Reset here because soundItemTurnsSoundOffAndOn turns sound off partway through and would
		// leave it off if it failed there.
		GameCanvas.sound = true;
		// Game over leads back to the menu without a key (see explosionWithNoLifeLeftEndsGame), so
		// this waits for it instead of pressing.
		waitFor(() -> GameCanvas.state != GameCanvas.GAME_OVER);
		if (GameCanvas.state == GameCanvas.PAUSE_HELP || GameCanvas.state == GameCanvas.OPENING)
			press(GameCanvas.KEY_FIRE_1);
		if (GameCanvas.state != GameCanvas.MENU)
			press(GameCanvas.state == GameCanvas.INIT || GameCanvas.state == GameCanvas.FINAL_ENDING
					? GameCanvas.KEY_SOFT_1 : GameCanvas.KEY_SOFT_2);
		assertEquals(GameCanvas.MENU, GameCanvas.state);
		// The highlight stops at item 0, so three presses reach the top from any of the four
		// items.
		for (int i = 0; i < 3; i++)
			press(GameCanvas.KEY_UP_1);
	}

	/** From the menu: START, then any key, until a ball rests on the lower basket. */
	static void startPlay()
	{
		press(GameCanvas.KEY_FIRE_1);
		assertEquals(GameCanvas.OPENING, GameCanvas.state);
		press(GameCanvas.KEY_LEFT_1);
		assertEquals(GameCanvas.PLAYING, GameCanvas.state);
		waitFor(() -> GameCanvas.playState == GameCanvas.READY);
	}

	/** Stops both baskets, with the upper one right above the resting ball or offset from it. */
	static void placeUpperBasket(int offset)
	{
		GameCanvas.v1X = GameCanvas.v2X = GameCanvas.v1Y = GameCanvas.v2Y = 0;
		sleep(150);
		// An offset of 0 puts the upper basket straight above the resting ball; tests pass 40 to
		// make the ball miss.
		GameCanvas.basket2X = GameCanvas.basket1X + offset;
	}

	/** Launches the resting ball into a placed upper basket and waits for the catch. */
	static void launchIntoUpperBasket(int playState)
	{
		placeUpperBasket(0);
		press(GameCanvas.KEY_FIRE_1);
		waitFor(() -> GameCanvas.playState == playState);
	}

	@Test
	public void hostStartsTitleWithIntroSound()
	{
		assertEquals(GameCanvas.INIT, stateAtStart);
		assertTrue(introAtStart);
		assertSame(canvas, Display.getDisplay(GameCanvas.midlet).getCurrent());
	}

	@Test
	public void titleOpensMenuBySoftKey1OrFire()
	{
		// Starts in the menu, so soft key 2 goes back to the title, where it is then used to leave
		// and return.
		press(GameCanvas.KEY_SOFT_2);
		assertEquals(GameCanvas.INIT, GameCanvas.state);
		press(GameCanvas.KEY_SOFT_1);
		assertEquals(GameCanvas.MENU, GameCanvas.state);
		press(GameCanvas.KEY_SOFT_2);
		press(GameCanvas.KEY_FIRE_1);
		assertEquals(GameCanvas.MENU, GameCanvas.state);
	}

	@Test
	public void menuHighlightStaysWithinItemsAndSoftKey2GoesBack()
	{
		press(GameCanvas.KEY_UP_1);
		// Pressing up on item 0 keeps it at 0, and down on item 3 keeps it at 3.
		assertEquals(0, GameCanvas.menuIndex);
		for (int i = 1; i <= 3; i++)
		{
			press(GameCanvas.KEY_DOWN_1);
			assertEquals(i, GameCanvas.menuIndex);
		}
		press(GameCanvas.KEY_DOWN_1);
		assertEquals(3, GameCanvas.menuIndex);
		press(GameCanvas.KEY_UP_1);
		assertEquals(2, GameCanvas.menuIndex);
		press(GameCanvas.KEY_SOFT_2);
		assertEquals(GameCanvas.INIT, GameCanvas.state);
	}

	@Test
	public void howToPlayOpensAndGoesBack()
	{
		press(GameCanvas.KEY_DOWN_1);
		press(GameCanvas.KEY_FIRE_1);
		assertEquals(GameCanvas.EXPLAIN, GameCanvas.state);
		press(GameCanvas.KEY_SOFT_2);
		assertEquals(GameCanvas.MENU, GameCanvas.state);
	}

	@Test
	public void storyScrollsWithinItsLines()
	{
		press(GameCanvas.KEY_DOWN_1);
		press(GameCanvas.KEY_DOWN_1);
		press(GameCanvas.KEY_FIRE_1);
		assertEquals(GameCanvas.STORY, GameCanvas.state);
		assertEquals(0, GameCanvas.storyStart);
		// The view shows ten lines: start 0, end 10. Twenty-one presses down stop at start 17, end
		// 27, and twenty up return to 0.
		assertEquals(10, GameCanvas.storyEnd);
		press(GameCanvas.KEY_DOWN_1);
		assertEquals(1, GameCanvas.storyStart);
		for (int i = 0; i < 20; i++)
			press(GameCanvas.KEY_DOWN_1);
		assertEquals(17, GameCanvas.storyStart);
		assertEquals(27, GameCanvas.storyEnd);
		for (int i = 0; i < 20; i++)
			press(GameCanvas.KEY_UP_1);
		assertEquals(0, GameCanvas.storyStart);
		press(GameCanvas.KEY_SOFT_2);
		assertEquals(GameCanvas.MENU, GameCanvas.state);
	}

	@Test
	public void soundItemTurnsSoundOffAndOn()
	{
		for (int i = 0; i < 3; i++)
			press(GameCanvas.KEY_DOWN_1);
		press(GameCanvas.KEY_FIRE_1);
		assertFalse(GameCanvas.sound);
		// Cleared by hand so the checks below show that leaving the menu sets the intro flag only
		// when sound is on.
		GameCanvas.introIng = false;
		press(GameCanvas.KEY_SOFT_2);
		assertEquals(GameCanvas.INIT, GameCanvas.state);
		assertFalse(GameCanvas.introIng);
		press(GameCanvas.KEY_SOFT_1);
		for (int i = 0; i < 3; i++)
			press(GameCanvas.KEY_DOWN_1);
		press(GameCanvas.KEY_FIRE_1);
		assertTrue(GameCanvas.sound);
		press(GameCanvas.KEY_SOFT_2);
		assertTrue(GameCanvas.introIng);
	}

	@Test
	public void startShowsBriefingThenBallRestsOnLowerBasket()
	{
		press(GameCanvas.KEY_FIRE_1);
		assertEquals(GameCanvas.OPENING, GameCanvas.state);
		assertEquals(0, GameCanvas.curStage);
		press(GameCanvas.KEY_SOFT_1);
		assertEquals(GameCanvas.PLAYING, GameCanvas.state);
		assertEquals(GameCanvas.CREATE_BALL, GameCanvas.playState);
		waitFor(() -> GameCanvas.playState == GameCanvas.READY);
		// The new ball sits exactly on the lower basket's position.
		assertEquals(GameCanvas.basket1Y, GameCanvas.ballY);
		assertEquals(GameCanvas.basket1X, GameCanvas.ballX);
	}

	@Test
	public void caughtBallScrollsUpOneBasket()
	{
		startPlay();
		placeUpperBasket(0);
		press(GameCanvas.KEY_FIRE_1);
		assertEquals(GameCanvas.JUMP, GameCanvas.playState);
		waitFor(() -> GameCanvas.playState == GameCanvas.SCROLL);
		waitFor(() -> GameCanvas.playState == GameCanvas.READY);
		assertEquals(1, GameCanvas.curBasket);
		// A clock above 140 after the catch shows it was set back for the new basket.
		assertTrue(GameCanvas.time > 140);
	}

	@Test
	public void fireWhileBallFliesDoesNothing()
	{
		startPlay();
		press(GameCanvas.KEY_FIRE_1);
		waitFor(() -> GameCanvas.playState == GameCanvas.FLY);
		press(GameCanvas.KEY_FIRE_1);
		assertEquals(GameCanvas.FLY, GameCanvas.playState);
	}

	@Test
	public void missedBallOrTimeoutExplodesAndCostsALife()
	{
		startPlay();
		placeUpperBasket(40);
		press(GameCanvas.KEY_FIRE_1);
		waitFor(() -> GameCanvas.playState == GameCanvas.EXPLODE);
		waitFor(() -> GameCanvas.playState == GameCanvas.READY);
		// The miss costs one life, 20 to 19, and the ball stays on basket 0.
		assertEquals(19, GameCanvas.life);
		assertEquals(0, GameCanvas.curBasket);
		// Setting the clock to 1 makes it run out on the next ticks, which explodes the ball as a
		// miss does.
		GameCanvas.time = 1;
		waitFor(() -> GameCanvas.playState == GameCanvas.EXPLODE);
		waitFor(() -> GameCanvas.playState == GameCanvas.READY);
		assertEquals(18, GameCanvas.life);
		assertTrue(GameCanvas.time > 140);
	}

	/** Plays the last basket of the current stage and its bonus stage, caught or missed. */
	static void playBonusStage(boolean catchIt)
	{
		// Set so that the next catch is the stage's last basket, which leads into its bonus stage.
		GameCanvas.curBasket = GameCanvas.MAX_BASKET - 1;
		launchIntoUpperBasket(GameCanvas.BONUS);
		waitFor(() -> GameCanvas.playState == GameCanvas.READY);
		assertTrue(GameCanvas.isBonus);
		if (catchIt)
			launchIntoUpperBasket(GameCanvas.BONUS_SUCCESS);
		else
		{
			placeUpperBasket(40);
			press(GameCanvas.KEY_FIRE_1);
			waitFor(() -> GameCanvas.playState == GameCanvas.BONUS_FAIL);
		}
		waitFor(() -> GameCanvas.playState == GameCanvas.ENDING_ANI);
		// After the ending animation the game leaves PLAYING for the next briefing or the final
		// ending.
		waitFor(() -> GameCanvas.state != GameCanvas.PLAYING);
	}

	@Test
	public void caughtBonusGivesLivesAndLeadsToNextBriefing()
	{
		startPlay();
		playBonusStage(true);
		assertEquals(GameCanvas.OPENING, GameCanvas.state);
		assertEquals(1, GameCanvas.curStage);
		// Lives go from 20 to 23 after the first caught bonus and to 30 after the second.
		assertEquals(23, GameCanvas.life);
		press(GameCanvas.KEY_FIRE_1);
		waitFor(() -> GameCanvas.playState == GameCanvas.READY);
		assertEquals(0, GameCanvas.curBasket);
		assertFalse(GameCanvas.isBonus);
		playBonusStage(true);
		assertEquals(2, GameCanvas.curStage);
		assertEquals(30, GameCanvas.life);
	}

	@Test
	public void missedBonusGivesNoLives()
	{
		startPlay();
		playBonusStage(false);
		assertEquals(GameCanvas.OPENING, GameCanvas.state);
		assertEquals(1, GameCanvas.curStage);
		// A missed bonus still moves on to stage 1 but leaves lives at 20.
		assertEquals(20, GameCanvas.life);
	}

	@Test
	public void explosionWithNoLifeLeftEndsGame()
	{
		// Set before startPlay, so the game over is shown to send stage back to 0 and lives back
		// to 20.
		GameCanvas.curStage = 1;
		startPlay();
		GameCanvas.life = 0;
		GameCanvas.time = 1;
		waitFor(() -> GameCanvas.state == GameCanvas.GAME_OVER);
		waitFor(() -> GameCanvas.state == GameCanvas.MENU);
		assertEquals(20, GameCanvas.life);
		assertEquals(0, GameCanvas.curStage);
	}

	@Test
	public void lastStageEndsInFinalEnding()
	{
		GameCanvas.curStage = 2;
		startPlay();
		playBonusStage(true);
		assertEquals(GameCanvas.FINAL_ENDING, GameCanvas.state);
		// The off-screen font is the one used to measure how the ending text was split into lines.
		Font font = canvas.offScreen.getFont();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < GameCanvas.endingLines.size(); i++)
		{
			String line = (String) GameCanvas.endingLines.elementAt(i);
			// Each line must fit within WIDTH minus 5 pixels.
			assertTrue(line, font.stringWidth(line) <= GameCanvas.WIDTH - 5);
			// Every line but the first starts with a space, and joined they give ENDING_STR, so
			// the split loses no characters.
			assertEquals(line, i > 0, line.startsWith(" "));
			text.append(line);
		}
		assertEquals(GameCanvas.ENDING_STR, text.toString());
		waitFor(() -> GameCanvas.stateCount == 2);
		// Once stateCount reaches 2, endingLineNb plus endingMaxLine equals the line count plus 2.
		assertEquals(GameCanvas.endingLines.size() + 2, GameCanvas.endingLineNb + GameCanvas.endingMaxLine);
		press(GameCanvas.KEY_SOFT_1);
		assertEquals(GameCanvas.MENU, GameCanvas.state);
		assertEquals(0, GameCanvas.curStage);
	}

	@Test
	public void softKey2QuitsGameToMenu()
	{
		GameCanvas.curStage = 1;
		startPlay();
		GameCanvas.curBasket = 1;
		launchIntoUpperBasket(GameCanvas.SCROLL);
		waitFor(() -> GameCanvas.playState == GameCanvas.READY);
		// word 3 of stage 1 moves the upper basket up or down as it goes sideways
		waitFor(() -> Math.abs(GameCanvas.basket2Y - GameCanvas.fix2Y) >= 2);
		// Lowered so that quitting can be seen to restore the full 20 lives.
		GameCanvas.life = 5;
		press(GameCanvas.KEY_SOFT_2);
		assertEquals(GameCanvas.MENU, GameCanvas.state);
		assertEquals(20, GameCanvas.life);
		assertEquals(0, GameCanvas.curBasket);
		assertEquals(GameCanvas.CREATE_BALL, GameCanvas.playState);
		// the first baskets of stage 0 move only sideways, so they stay at their set heights
		startPlay();
		assertEquals(GameCanvas.fix1Y, GameCanvas.basket1Y);
		assertEquals(GameCanvas.fix2Y, GameCanvas.basket2Y);
	}

	@Test
	public void hostPauseFreezesPlayUntilAKey() throws Exception
	{
		startPlay();
		// Pauses through the host's midlet access, as the host would, rather than by a key.
		MIDletBridge.getMIDletAccess(GameCanvas.midlet).pauseApp();
		assertEquals(GameCanvas.PAUSE_HELP, GameCanvas.state);
		sleep(150);
		int time = GameCanvas.time;
		// Resuming the midlet does not resume play: the state stays PAUSE_HELP and the clock stays
		// still until a key is pressed.
		MIDletBridge.getMIDletAccess(GameCanvas.midlet).startApp();
		sleep(500);
		assertEquals(GameCanvas.PAUSE_HELP, GameCanvas.state);
		assertEquals(time, GameCanvas.time);
		press(GameCanvas.KEY_LEFT_1);
		assertEquals(GameCanvas.PLAYING, GameCanvas.state);
		waitFor(() -> GameCanvas.time < time);
	}

	@Test
	public void basketInfoWordsSetBaskets()
	{
		GameCanvas.curStage = 2;
		GameCanvas.curBasket = 0;
		// Called directly on the test thread after choosing stage and basket, so the word's fields
		// can be read without playing.
		canvas.setBasketInfo();
		assertEquals(81, GameCanvas.basket1X);
		assertEquals(GameCanvas.LAND_HEIGHT, GameCanvas.basket1Y);
		assertEquals(15, GameCanvas.basket2X);
		assertEquals(-4, GameCanvas.v2X);
		// word 12 of stage 2: centre flag, vertical speed -1, horizontal speed 4, x 1/8
		GameCanvas.curBasket = 11;
		canvas.setBasketInfo();
		assertEquals(15, GameCanvas.basket2X);
		assertEquals(4, GameCanvas.v2X);
		assertEquals(-1, GameCanvas.v2Y);
		assertEquals(52, GameCanvas.distance);
		// With integer division, 73 / 4 is 18, so the upper basket sits 52 minus 18, that is 34,
		// above LAND_HEIGHT.
		assertEquals(GameCanvas.LAND_HEIGHT - 52 + 73 / 4, GameCanvas.basket2Y);
		assertTrue(GameCanvas.centerVary2);
		canvas.setMoreBasketInfo();
		assertEquals(147, GameCanvas.basket3X);
		assertEquals(GameCanvas.LAND_HEIGHT - 104, GameCanvas.basket3Y);
		// word 14: bounds 1/4 to 3/4 of the width; the lower basket takes over the upper one
		GameCanvas.curBasket = 13;
		canvas.setBasketInfo();
		assertEquals(15, GameCanvas.basket1X);
		assertEquals(4, GameCanvas.v1X);
		// On the 176-pixel screen a quarter is 44 and three quarters is 132.
		assertEquals(44, GameCanvas.bound2X1);
		assertEquals(132, GameCanvas.bound2X2);
		assertFalse(GameCanvas.centerVary2);
		// word 10: an x field of 0 takes the lower basket's x and speeds, 52 units above it
		GameCanvas.curBasket = 8;
		GameCanvas.basket2X = 30;
		GameCanvas.basket2Y = 20;
		canvas.setMoreBasketInfo();
		assertEquals(30, GameCanvas.basket3X);
		assertEquals(20 - 52, GameCanvas.basket3Y);
		GameCanvas.curBasket = 9;
		GameCanvas.v2X = -2;
		GameCanvas.v2Y = 1;
		canvas.setBasketInfo();
		assertEquals(30, GameCanvas.basket2X);
		assertEquals(-2, GameCanvas.v2X);
		assertEquals(1, GameCanvas.v2Y);
		assertEquals(20 - 52, GameCanvas.basket2Y);
		// Put back because the other tests start from stage 0 and basket 0, and toMenu does not
		// reset them.
		GameCanvas.curStage = 0;
		GameCanvas.curBasket = 0;
	}

	@Test
	public void basketsTurnBeforeLeavingTheirBounds()
	{
		startPlay();
		GameCanvas.v1X = 4;
		GameCanvas.v2X = -4;
		// Bounds widened to the whole 176-pixel width, so only the screen edges limit the baskets.
		GameCanvas.bound1X1 = GameCanvas.bound2X1 = 0;
		GameCanvas.bound1X2 = GameCanvas.bound2X2 = 176;
		GameCanvas.basket1X = 155;
		GameCanvas.basket2X = 6;
		int max1 = 0, min2 = 176;
		// Samples every 5 ms for 800 ms, keeping the lower basket's largest x and the upper
		// basket's smallest.
		for (long end = System.currentTimeMillis() + 800; System.currentTimeMillis() < end; sleep(5))
		{
			max1 = Math.max(max1, GameCanvas.basket1X);
			min2 = Math.min(min2, GameCanvas.basket2X);
		}
		// The lower basket's left edge never passes 176 minus its width, the upper one never goes
		// below 0, and both speeds end reversed.
		assertTrue("lower basket at " + max1, max1 <= 176 - GameCanvas.BASKET_WIDTH);
		assertTrue("upper basket at " + min2, min2 >= 0);
		assertTrue(GameCanvas.v1X < 0 && GameCanvas.v2X > 0);
	}
}
