/*
 * Runs a Nokia FullCanvas game in which a ball is launched from a moving basket and must land in
 * the next basket, climbing baskets stage by stage over three stages. A high-priority
 * GeneralThread ticks about every 100 ms. Under the canvas lock it advances the PLAYING state
 * machine (playState plus its stateCount tick counter), moves the baskets and draws into the
 * offImage back buffer. keyPressed, synchronized on the same canvas, drives the menus and
 * launches. paint only copies offImage to the screen, and offImage2 caches the play-field
 * background that each tick copies back to erase sprites. Nearly all state is static and shared
 * between the thread and the key handler.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas
{
	/* *************[ Constants ]************* */

	// key mapping for operational systems
	static final int KEY_UP_1 = -1;
	static final int KEY_DOWN_1 = -2;
	static final int KEY_LEFT_1 = -3;
	static final int KEY_RIGHT_1 = -4;
	static final int KEY_FIRE_1 = -5;
	static final int KEY_SOFT_1 = -6;
	static final int KEY_SOFT_2 = -7;

	// state values for GameCanvas
	static final int INIT = 0;
	static final int MENU = 1;
	static final int EXPLAIN = 2;
	static final int STORY = 3;
	static final int OPENING = 4;
	static final int PLAYING = 5;
	static final int GAME_END = 6;
	static final int GAME_OVER = 7;
	static final int FINAL_ENDING = 8;
	static final int DRAW_PAUSE = 9;
	static final int PAUSE_HELP = 10;


	// playState values for GameCanvas
	static final int CREATE_BALL = 0;
	static final int READY = 1;
	static final int JUMP = 2;
	static final int FLY = 3;
	static final int SUCCESS = 4;
	static final int EXPLODE = 5;
	static final int SCROLL = 6;
	static final int BONUS = 7;
	static final int BONUS_SUCCESS = 8;
	static final int BONUS_FAIL = 9;
	static final int ENDING_ANI = 10;
	
	/**
	 * Menu rows are menuItemHeight pixels tall and start at menuItemStartY. Both come from
	 * LCD_HEIGHT in the constructor and in gameInitialize, for example 38 and 45 on a
	 * 208-pixel-high screen.
	 */
	public static int menuItemHeight, menuItemStartY;
	/**
	 * Each entry packs one menu label's clip in menuImg: the low 8 bits give its width and bits
	 * 10-17 its source Y. drawFrame, drawExplain and drawStory read them as value & 0xFF and
	 * (value >> 10) & 0xFF. Entries 4 and 5 are the two sound on/off labels.
	 */
	static final int[] MENU_ITEM =
	{ 0x0052, 0x3444, 0x682D, 0x9C2F, 0x9C0D, 0x9C0D };
	/**
	 * sound gates playSound and is flipped by the fourth menu item; keyEnable gates the whole of
	 * keyPressed.
	 */
	public static boolean lightEnable = false,vibration = true,sound = true,keyEnable = true;
	
	static int menuIndex;
	
	/**
	 * state selects the screen and playState the step within PLAYING; the game thread and
	 * keyPressed both write them. The initial -1 matches no case in show or keyPressed, and paint
	 * treats it like any state other than INIT.
	 */
	public static int state = -1, playState;

	/**
	 * Sprite sheets shared by all drawing code. ballImg is cut at column 15*ballType and row
	 * 15*curStage, so each stage has its own ball row.
	 */
	public static Image backImg, ballImg, basketImg, letterImg, mountainImg,
			cannonImg, gunportImg, planeImg, statusImg,
			inject1Img, inject2Img, endingImg, menuImg, finalImg,
			stageImg, greatFireImg, titleImg;


	/**
	 * offImage is the full-screen back buffer that paint copies out. offImage2 holds the play
	 * field below the status bar: it is captured by drawing offImage onto offScreen2 at y
	 * -STATUS_HEIGHT, and each tick draws it back at STATUS_HEIGHT to erase the previous frame's
	 * sprites.
	 */
	Image offImage, offImage2;
	Graphics offScreen, offScreen2;

	public static Cannon midlet;
	
	public static GeneralThread generalThread;
	
	/**
	 * Word-wrapped lines of ENDING_STR, filled by stringParser in nextStage and scrolled by the
	 * FINAL_ENDING branch of the thread.
	 */
	public static Vector endingLines;


	/*---------------[ Game Variables]----------*/

	public static boolean needAllClear = false
			, checkSuccess = false, isBonus, bonusSuccess;
	
	/**
	 * endingLineNb is the index of the text line shown on the window's first row and may be
	 * negative, which leaves the leading rows blank. endingMaxLine is the window height in rows,
	 * (LCD_HEIGHT - 100) / 13, for example 8 on a 208-pixel screen.
	 */
	public static int endingLineNb, endingMaxLine; 
	
	//canvasSetting variables
	public static int basket1X, basket1Y, basket1Velo,
					  v1X, v1Y, bound1X1, bound1X2, fix1Y, fix2Y,
					  basket2Velo, basket2X, basket2Y, v2X, v2Y, bound2X1, bound2X2;
	/**
	 * Basket 1 holds the ball and basket 2 is the target. Each moves basketNX by vNX per tick
	 * between its bounds. Its Y is fixNY plus the thread's moveNY/4, where moveNY gains |vNX|*vNY
	 * each tick. centerVaryN makes vNY flip at the screen center.
	 */
	public static boolean centerVary1, centerVary2;
	/**
	 * Basket 3 is the basket after the target. setMoreBasketInfo computes it only so that it can
	 * scroll into view during SCROLL; distance2 is its height above basket 2.
	 */
	public static int basket3X, basket3Y, distance2, v3Y;
	public static int add; 
	/**
	 * Snapshots taken when SCROLL begins. Each scroll step sets the live values to snapshot + add,
	 * so positions are recomputed from a fixed base instead of piling up rounding.
	 */
	public static int tempCurHeight, tempBallY, tempBasket1Y, tempBasket2Y, tempBasket3Y;

	/**
	 * ballY, like every basket Y, is in logical units that are scaled by THIS_HEIGHT/STD_HEIGHT
	 * when drawn; X values are plain pixels. distance is the target's height above basket 1 as
	 * decoded from BASKET_INFO. ballType is the sprite column of the spinning ball.
	 */
	public static int ballX, ballY, ballVelo, ballType, distance;

	/**
	 * Counts ticks spent in the current playState or end-screen step. SUCCESS starts SCROLL at -1
	 * and the bonus steps start ENDING_ANI at -10, so that the first increment lands on a chosen
	 * frame.
	 */
	public static int stateCount;
	

	/**
	 * curBasket counts baskets reached in the stage (0..MAX_BASKET) and curHeight is the scrolled
	 * background offset in pixels. life starts at 20 and time counts ticks down from 150.
	 */
	public static int curBasket = 0, curHeight = 0, curStage, life, time;

	/**
	 * A launch starts 20 units upward and slows by 4 each tick, so the ball rises 20+16+12+8+4 =
	 * 60 units over five ticks, stalls for one tick and then falls.
	 */
	public static final int JUMP_VELO = -20, ACCEL = 4
							, STD_HEIGHT = 52
							;	// high of the screen
	
	/**
	 * A logical Y value y is drawn at STATUS_HEIGHT + y*THIS_HEIGHT/STD_HEIGHT, so 52 logical
	 * units span half the play field. On a 176x208 screen HEIGHT is 186 and THIS_HEIGHT is 93.
	 * LAND_HEIGHT is then 176*3*52/(4*93) = 73, drawn at pixel 22 + 73*93/52 = 152.
	 */
	public static int LAND_HEIGHT
							// height of the land.
					, THIS_HEIGHT
					;	// high of the screen

	/**
	 * MAX_BASKET is the index of the bonus basket. Each BASKET_INFO row must hold MAX_BASKET + 2
	 * words, because setBasketInfo reads curBasket + 1 and setMoreBasketInfo reads curBasket + 2
	 * while curBasket is below MAX_BASKET. BG_HEIGHT is the tile height used to wrap backImg
	 * vertically.
	 */
	public static int BASKET_WIDTH = 15, STATUS_HEIGHT
					, LCD_WIDTH, LCD_HEIGHT, WIDTH, HEIGHT
					, MAX_BASKET = 20
					, BG_HEIGHT = 208, MOUNTAIN_HEIGHT = 33;
	
	/**
	 * Offsets from the blast center for up to five explosion sprites. ENDING_ANI draws stateCount
	 * - 17 of them, so the count grows from 0 to 5 over ticks 17 to 22 and never indexes past the
	 * last row.
	 */
	public static int[][] explodePos = {
		{5, -25},
		{-60, -35},
		{60, -30},
		{-30, -28},
		{30, -28}
	};
	
	/**
	 * Indexed by curStage, so it needs one row per stage. drawOpening draws column 0 in bold and
	 * column 1 in the normal font.
	 */
	public static String[][] OPENING_STR =
	{
		{" -TARGET : ", "     Armored Troop"},
		{" -TARGET : ", "     Air-Force Base"},
		{" -LAST TARGET : ", "  Presidential Mansion"}
	};

	public static String[] HOWTOPLAY_TEXT =
	{"The Goal of game is to", "lift up Cannon balls to ",
			"the Main Cannon, using", "moving baskets.", "SHOOT-OK key"};
	/**
	 * Twenty-seven lines, shown ten at a time by drawStory. The scroll limits in keyPressed depend
	 * on this length.
	 */
	public static String[] STORY_TEXT =
	{
		"Borong nation and", "Chorong nation. The weak", "Chorong always gets",
		"attacked by the strong", "neighbor Borong, so", "that Chorong decides to",
		"develop a new weapon.", "After numerous failures,", "Chorong finally succeeds",
		"in developing a new bomb,", "which range could attack", "Borong. But the bomb had",
		"a serious fault that it", "had to be dropped from a", "high place in order to",
		"explode successfully.", "So the Chorong nation", "installed the cannon on",
		"the highest place. But", "the problem was how to", "move the bombs up there..",
		"Will the Chorong nation", "successfully move the", "bomb and revenge the",
		"Borong?? Everything is", "up to you.", "Good Luck!"
	};
	/**
	 * Wrapped to WIDTH - 5 pixels by stringParser once the last stage is finished.
	 */
	public static String ENDING_STR = "The enemy Striked his Flag!!"
									+" Finally We escaped from pressure of the enemy,"
									+"and Winned the Peace!!";

	// one packed word per basket: bounds, distance, x position, speeds and center flag
	public static final int[][] BASKET_INFO = {
		{
			9245216, 9248160, 9242400, 9247264, 9247264, 9248032, 9242272, 9248032, 9243168,
			9243168, 9242400, 9241376, 9242272, 9248032, 42802592, 9247264, 9247264, 9247904,
			9247264, 9242400, 9245216, 13436576
		},
		{
			9245216, 9248032, 9242528, 9248164, 5048096, 7144736, 9243168, 9247904,
			9248160, 9242404, 9243168, 9243168, 9242396, 9248032, 76356896, 9247904,
			9242396, 9247264, 9242404, 9248164, 9245216, 13436576
		},
		{
			9245216, 9241888, 9248036, 9248032, 5048224, 9242396, 9247264, 9242528,
			9248160, 9242396, 9241372, 9247264, 9242397, 9248032, 40703264, 9248028,
			9242400, 9242405, 40703392, 9242532, 9245216, 13436576
		}
	};
	

	/**
	 * Tune data, one array per effect. The constructor wraps each array in a Sound of type 1, the
	 * Nokia tone format. playSound selects them by the numbers 0..11 in the order the arrays are
	 * declared.
	 */
	byte[] airplane3 = { 2,74,58,64,4,0,37,28,-78,48,45,2,48,45,2,48,45,2,48,45,2,48,45,2,48,45,2,48,45,2,48,45,0,0};
	byte[] bonus = { 2,74,58,64,4,0,11,28,-126,-51,43,18,-51,0};
	byte[] boom = { 2,74,58,64,4,0,7,28,-78,-51,0};
	byte[] b_success = { 2,74,58,64,4,0,53,28,70,-92,24,70,-92,24,66,4,40,-125,21,32,-62,16,33,67,21,32,-60,-109,-87,6,16,-127,10,32,-59,72,48,-124,8,81,36,90,0};
	byte[] end_drop = { 2,74,58,64,4,0,35,28,-78,-76,39,66,52,57,67,84,49,66,-12,43,66,116,35,67,-108,53,67,20,47,66,-76,0};
	byte[] end_shoot = { 2,74,58,64,4,0,5,28,93,-96,0};
	byte[] ending = { 2,74,58,64,4,0,113,28,70,-124,32,-126,-12,33,66,20,73,26,16,-126,11,-48,-124,18,70,-124,40,66,-120,47,66,16,73,26,16,-126,11,-48,-123,8,81,36,104,66,8,47,66,16,73,26,16,-95,10,32,-67,8,65,36,104,-125,116,47,67,116,73,26,32,
-35,18,70,-120,55,68,-111,-96,0};
	byte[] gain = { 2,74,58,64,4,0,9,22,-126,45,35,64,0};
	byte[] gameover =  { 2,74,58,64,4,0,15,28,69,-88,56,-45,77,56,-45,5,0};
	byte[] intro =  { 2,74,58,64,4,0,-51,28,70,-124,32,-126,-12,33,66,20,73,26,16,-126,11,-48,-124,18,70,-124,40,66,-120,47,66,16,73,26,16,-126,11,-48,-123,8,81,36,104,66,8,47,66,16,73,26,16,-95,10,32,-67,8,65,36,104,66,8,47,66,20,33,68,-111,-95,8,17,-95,8,17,-95,10,16,-94,11,-48,-124,18,70,-124,32,-126,-12,33,66,20,73,26,16,-126,11,-48,-124,18,70,-124,40,66,-120,47,66,16,73,26,16,-126,11,
-48,-123,8,81,36,104,66,8,47,66,16,73,26,21,-94,11,-47,37,104,70,-123,104,70,-123,104,0};
	byte[] shoot =  { 2,74,58,64,4,0,7,28,-125,69,0};
	byte[] success = { 2,74,58,64,4,0,9,28,-125,112,37,0,0};
	
   public static Sound airplane3Sound;
   public static Sound bonusSound;
   public static Sound boomSound;
   public static Sound b_successSound;
   public static Sound end_dropSound;
   public static Sound end_shootSound;
   public static Sound endingSound;
   public static Sound gainSound;
   public static Sound gameoverSound;
   public static Sound introSound;
   public static Sound shootSound;
   public static Sound successSound;
   
   /**
    * pauseParam is false while the application is paused, which makes the game thread only sleep;
    * alive ends its loop. Each *Ing flag is set when its sound starts and blocks that sound from
    * starting again until soundInit clears the flag.
    */
   public static boolean pauseParam = true, alive = true
		   , airplane3Ing = false, bonusIng = false, boomIng = false
		   , b_successIng = false, end_dropIng = false, end_shootIng = false
		   , endingIng = false, gainIng = false, gameoverIng = false
		   , introIng = false, shootIng = false, successIng = false;
   
   /**
    * Game loop thread. Each iteration runs one step of the current screen, then sleeps 100 ms in
    * PLAYING, or 200-300 ms while paused or on screens that do not animate.
    */
   public static class GeneralThread extends Thread {

		private final GameCanvas gameCanvas;
		/**
		 * Accumulated vertical offsets of baskets 1 and 2, in quarter units. They are cleared by
		 * initialize and when a scroll finishes, because setBasketInfo has just set new fixNY
		 * bases at that point.
		 */
		int move1Y, move2Y;
		
		public GeneralThread(GameCanvas gc)
		{// GeneralThread
			gameCanvas = gc;
		}
		/**
		 * Called from keyPressed on the select key while in READY, under the canvas lock. Clearing
		 * the sound flags lets every effect play again for this shot, and clearing checkSuccess
		 * re-arms the one-time landing test in FLY.
		 */
		public void setJumpInit()
		{// setJumpInit
			gameCanvas.soundInit();
			gameCanvas.playSound(10);
			playState = JUMP;
			stateCount = 0;
			ballVelo = JUMP_VELO;
			checkSuccess = false;
		}
		/**
		 * Each branch reads state afresh every iteration, so changes made by keyPressed or by the
		 * previous step take effect on the next tick.
		 */
		public void run()
		{// run
			while (alive)
			{// while-alive
				if (pauseParam)
				{// while-if-pauseParam
					if (state == PLAYING)
					{// while-if-state-playing
						// keyPressed holds the same lock, so soft key 2 cannot quit in the middle of a
						// step, and no step runs after it.
						synchronized (gameCanvas)
						{
						// Re-checks the state after taking the lock, because keyPressed may have
						// left PLAYING while this thread waited; in that case the loop restarts
						// without running a step.
						if (state != PLAYING) continue;
						// Basket movement and the countdown are frozen while scrolling, during the
						// bonus intro and during the ending animation.
						if (playState != SCROLL && playState != BONUS
								&& playState != ENDING_ANI)
						{// while-if-state-playing-if-1
							// Erases last tick's sprites by restoring the cached play-field
							// background below the status bar.
							Drawer.drawImage(gameCanvas.offScreen, 0, STATUS_HEIGHT, gameCanvas.offImage2);
							// The basket keeps moving while its next X stays inside [bound1X1,
							// bound1X2 - BASKET_WIDTH]; otherwise both directions reverse so it
							// retraces its path. With bounds 0 and 176 and v1X 4, a basket at 158
							// would reach 162 > 161, so it turns back instead.
							if (basket1X + v1X >= bound1X1 && basket1X + v1X <= bound1X2 - BASKET_WIDTH)
							{// while-if-state-playing-if-if-1
								// flip vertical direction when the basket reaches the screen center
								if (centerVary1 && (basket1X == WIDTH/2 - 7
										|| (basket1X > WIDTH/2 - 7 && basket1X - Math.abs(v1X) < WIDTH/2 - 7)))
								{
									// Fires when the basket sits exactly at WIDTH/2 - 7, or less
									// than one step to the right of it. With WIDTH 176 that is 81,
									// or 83 at speed 4 because 83 - 4 < 81. The vertical direction
									// then bends the path into a V.
									v1Y *= -1;
								}
							}
							else
							{
								v1X *= -1;
								v1Y *= -1;
							}
							if (basket2X + v2X >= bound2X1 && basket2X + v2X <= bound2X2 - BASKET_WIDTH)
							{
								if (centerVary2 && (basket2X == WIDTH/2 - 7
										|| (basket2X > WIDTH/2 - 7 && basket2X - Math.abs(v2X) < WIDTH/2 - 7)))
								{
									v2Y *= -1;
								}
							}
							else
							{
								v2X *= -1;
								v2Y *= -1;
							}
							// Vertical motion is tied to horizontal speed. For example, v1X 3 and
							// v1Y -2 add -6 per tick, which raises the basket 1.5 logical units
							// per tick. Dividing the running sum by 4, rather than each step,
							// keeps the fractions.
							move1Y += Math.abs(v1X) * v1Y;
							move2Y += Math.abs(v2X) * v2Y;
							basket1X += v1X;
							basket1Y = fix1Y + move1Y/4;
							basket2X += v2X;
							basket2Y = fix2Y + move2Y/4;

							// The status bar shows time/10 and is redrawn every tenth tick, so 150
							// ticks display 15 down to 0.
							time -= 1;
							if (time % 10 == 0) gameCanvas.drawTime(time/10);
							// Running out of time is handled like a missed shot: EXPLODE costs a
							// life and resets time to 150.
							if (time < 0)
							{
								time = 9;
								playState = EXPLODE;
								stateCount = 0;
							}
						}
						switch (playState)
						{// while-state-playing-switch
						// On tick 1 the ball is parked past the right edge. Ticks 2-4 lower it
						// onto basket 1 at basket1Y - 15, -12 and -9 with a letter overlay. Tick 5
						// draws it at -6, seats it on the basket and moves to READY.
						case CREATE_BALL:
							stateCount++;
							if (stateCount < 2)
							{
								ballX = LCD_WIDTH + 5;
								gameCanvas.drawBasketFirst();
							}
							else
							{
								ballX = basket1X;
								ballY = basket1Y - 12 + (stateCount-3) * 3;
								ballType = 0;
								gameCanvas.drawBasketFirst();
								if (stateCount < 5)
									Drawer.drawClipImage(gameCanvas.offScreen, letterImg,
														ballX-5, STATUS_HEIGHT + ballY * THIS_HEIGHT/STD_HEIGHT - 21,
														25, 23, 55, 57);

								if (stateCount >= 5)
								{// while-state-playing-switch-create_ball-if-if-1
									stateCount = 0;
									ballY = basket1Y;
									playState = READY;
								}// while-state-playing-switch-create_ball-if-if-1
							}
							gameCanvas.playSound(7);
							break;
						// READY waits for keyPressed to call setJumpInit; meanwhile the ball rides
						// along with basket 1.
						case READY: // ready handling
							ballX = basket1X;
							gameCanvas.drawBallFirst1();
							break;
						// JUMP lasts one tick: basket 1 is drawn 3 units lower for a recoil frame,
						// then restored so that FLY starts from its true height.
						case JUMP: // jump handling
							basket1Y += 3;
							ballX = basket1X;
							ballY = basket1Y;
							ballType = 0;
							gameCanvas.drawBallFirst1();
							playState = FLY;
							stateCount = 0;
							basket1Y -= 3;
							ballY = basket1Y;
							break;
						// ballX stays fixed at the launch X throughout the flight, so the target
						// basket has to move under the ball.
						case FLY: // fly
							gameCanvas.playSound(4);
							ballY += ballVelo;
							ballVelo += ACCEL;
							ballType++;
							if (ballType > 4)
								ballType = 0;
							// The landing test runs only once, on the first falling tick whose
							// next Y reaches basket 2. After a miss checkSuccess stays true and
							// the ball keeps falling. A catch needs ballX within 5 pixels of
							// basket2X on either side.
							if (!checkSuccess && ballVelo >= 0
									&& ballY + ballVelo >= basket2Y)
							{
								checkSuccess = true;
								if (ballX > (basket2X - 6)
										&& ballX < (basket2X + 6))
								{
									stateCount = 0;
									if (isBonus)
										playState = BONUS_SUCCESS;
									else
										playState = SUCCESS;
								}
							}
							else
							if (isBonus && ballY + ballVelo >= basket1Y)
							{
								// In the bonus shot, falling back to the launch height without a
								// catch ends the bonus as failed instead of exploding.
								stateCount = 0;
								playState = BONUS_FAIL;
							}
							else
							if ((ballY + ballVelo) * THIS_HEIGHT
							/ STD_HEIGHT > HEIGHT)
							{
								// Otherwise a ball whose next position would be drawn below the
								// play field explodes.
								stateCount = 0;
								playState = EXPLODE;
							}
							gameCanvas.drawBasketFirst();
							break;
						// For four ticks basket 2 dips 2 units on tick 0 and recovers on tick 2,
						// with the ball riding in it. After that SCROLL starts at stateCount -1.
						case SUCCESS: // success
							if (stateCount == 0)
								basket2Y += 2;
							else
							if (stateCount == 2)
								basket2Y -= 2;
							gameCanvas.playSound(11);
							ballY = basket2Y;
							ballX = basket2X;
							ballType = 0;
							stateCount++;
							if (stateCount > 3)
							{
								stateCount = -1;
								playState = SCROLL;
								// for scrolling basket1,2
								gameCanvas.setMoreBasketInfo();
								// setMoreBasketInfo runs before the snapshots are taken, so basket
								// 3 scrolls together with the others.
								tempCurHeight = curHeight;
								tempBallY = ballY;
								tempBasket1Y = basket1Y;
								tempBasket2Y = basket2Y;
								tempBasket3Y = basket3Y;
							}
							gameCanvas.drawBallFirst2();
							break;
						// Shows the blast on ticks 1-3 and takes a life on tick 4. A ball below
						// the play field is drawn at the bottom edge instead of at its off-screen
						// Y.
						case EXPLODE: // explode
							gameCanvas.playSound(2);
							DeviceControl.startVibra(100, 1000);
							stateCount++;
							if (stateCount == 2 && vibration) {}
							gameCanvas.drawBasketFirst();
							if (ballY * THIS_HEIGHT / STD_HEIGHT > HEIGHT)
								Drawer.drawClipImage(gameCanvas.offScreen, menuImg, ballX - 7, LCD_HEIGHT-15, 29, 29, 79, 12);
							else
								Drawer.drawClipImage(gameCanvas.offScreen, menuImg, ballX - 7, STATUS_HEIGHT + ballY * THIS_HEIGHT / STD_HEIGHT - 11, 29, 29, 79, 12);
							
							if (stateCount > 3)
							{
								life--;
								// With no bonus lives, life only drops below 0 on the 21st loss.
								// GAME_OVER is handled on the thread's next iteration; the break
								// leaves only the switch, so this frame is still repainted.
								if (life < 0)
								{
									stateCount = 3;
									ballX = LCD_WIDTH + 1;
									state = GAME_OVER;
									 break;
								}
								stateCount = 0;
								time = 150;
								gameCanvas.drawLife();
								gameCanvas.drawTime(time / 10);
								playState = CREATE_BALL;
							}
							break;
						// Timeline after SUCCESS sets stateCount to -1: tick 0 draws nothing,
						// ticks 1-5 shift everything down by stateCount*distance/5, tick 6
						// promotes basket 2 and rebuilds the background cache, and the following
						// tick ends the scroll. Basket motion is frozen throughout.
						case SCROLL:// scroll
							stateCount++;
							if (stateCount == 6)
							{
								// Incremented before setBasketInfo, which copies basket 2 into
								// basket 1 and reads the new target from curBasket + 1.
								curBasket++;
								time = 150;
								gameCanvas.setBasketInfo();
								Drawer.drawFillRect(gameCanvas.offScreen, 0, 0, WIDTH, LCD_HEIGHT, 0x80c0ff);
								Drawer.drawImage(gameCanvas.offScreen, 0, LCD_HEIGHT - MOUNTAIN_HEIGHT, mountainImg);
								Drawer.drawImage(gameCanvas.offScreen, 0, STATUS_HEIGHT + curHeight % BG_HEIGHT - BG_HEIGHT, backImg);
								Drawer.drawImage(gameCanvas.offScreen, 0, STATUS_HEIGHT + curHeight % BG_HEIGHT, backImg);
								gameCanvas.drawStatusWin();
								// The rebuilt background is captured into offScreen2 before any
								// basket is drawn, so the cache holds no sprites.
								Drawer.drawImage(gameCanvas.offScreen2, 0, -STATUS_HEIGHT, gameCanvas.offImage);
								// offScreen draw on offScreen2
								gameCanvas.drawBallFirst1();
								stateCount++;
							}
							else
							if (stateCount >= 7)
							{
								stateCount = 0;
								move1Y = move2Y = 0;
								// Reaching basket MAX_BASKET starts the bonus intro. Its letter
								// overlays stay on screen because basket motion, which restores
								// the cached background, is frozen during BONUS.
								if (curBasket == MAX_BASKET)
								{
									// After the last basket the bonus stage intro follows.
									playState = BONUS;
									if (curStage < 2) {
										Drawer.drawClipImage(gameCanvas.offScreen, letterImg,
												(WIDTH-58)/2, STATUS_HEIGHT + (HEIGHT-32)/2, 58, 14, 3, 8);
										Drawer.drawClipImage(gameCanvas.offScreen, letterImg,
												(WIDTH-64)/2, STATUS_HEIGHT + (HEIGHT-32)/2 + 18, 64, 14, 0, 22);
									}
								}
								else playState = READY;
							}
							else
							if (stateCount >= 1)
							{
								// Example with distance 20 and THIS_HEIGHT 93: add goes 4, 8, 12,
								// 16, 20 logical units, and the background offset grows in steps
								// of 7 pixels toward 35, since 20*93/52 = 35. The caught basket,
								// planned at LAND_HEIGHT - distance, therefore ends back near land
								// level.
								add = stateCount * distance / 5;
								curHeight = tempCurHeight + (stateCount * (distance*THIS_HEIGHT/STD_HEIGHT)/5);
								ballY = tempBallY + add;
								basket1Y = tempBasket1Y + add;
								basket2Y = tempBasket2Y + add;
								basket3Y = tempBasket3Y + add;

								Drawer.drawFillRect(gameCanvas.offScreen, 0, 0, WIDTH, LCD_HEIGHT, 0x80c0ff);
								Drawer.drawImage(gameCanvas.offScreen, 0, LCD_HEIGHT - MOUNTAIN_HEIGHT, mountainImg);
								Drawer.drawImage(gameCanvas.offScreen, 0, STATUS_HEIGHT + curHeight % BG_HEIGHT - BG_HEIGHT, backImg);
								Drawer.drawImage(gameCanvas.offScreen, 0, STATUS_HEIGHT + curHeight % BG_HEIGHT, backImg);
								// Basket 3 is basket curBasket + 2. Index MAX_BASKET is drawn as
								// the gunport and MAX_BASKET + 1 as the plane, matching the
								// sprites the draw methods use for those targets.
								if (curBasket == MAX_BASKET - 2)
									Drawer.drawImage(gameCanvas.offScreen, basket3X - 2, STATUS_HEIGHT + basket3Y * THIS_HEIGHT / STD_HEIGHT, gunportImg);
		  						else if (curBasket == MAX_BASKET - 1)
									Drawer.drawImage(gameCanvas.offScreen, basket3X - 15, STATUS_HEIGHT + basket3Y * THIS_HEIGHT / STD_HEIGHT, planeImg);
								else
									Drawer.drawImage(gameCanvas.offScreen, basket3X, STATUS_HEIGHT + basket3Y * THIS_HEIGHT / STD_HEIGHT, basketImg);

								gameCanvas.drawBallFirst2();
								gameCanvas.drawStatusWin();
							}
							break;
						// The bonus intro lasts seven ticks. The seventh arms the bonus shot and
						// returns to READY, with the gunport as launcher and the plane as target.
						case BONUS: // bonus stage intro
							stateCount++;
							if (stateCount == 7)
							{
								gameCanvas.playSound(0);
								isBonus = true;
								playState = READY;
							}
							else gameCanvas.playSound(1);
							break;
						case BONUS_SUCCESS:// bonus_success
							gameCanvas.playSound(3);
							stateCount++;
							// The success banner shows for nine ticks, and stage 1 patches one
							// glyph of it. Bonus lives are added once, on tick 4: 3 in stage 0 and
							// 7 in stage 1. In the last stage neither the banner nor the lives are
							// given.
							if (stateCount < 10)
							{
								gameCanvas.drawBallFirst2();
								if (curStage < 2) {
									Drawer.drawClipImage(gameCanvas.offScreen, letterImg,
											(WIDTH-80)/2, STATUS_HEIGHT + (HEIGHT-15)/2, 80, 15, 0, 36);
									if (curStage == 1)
									{
										Drawer.drawFillRect(gameCanvas.offScreen, (WIDTH-80)/2 + 61, STATUS_HEIGHT + (HEIGHT-15)/2, 9, 11, 0x80c0ff);
										Drawer.drawClipImage(gameCanvas.offScreen, letterImg,
												(WIDTH-80)/2 + 61, STATUS_HEIGHT + (HEIGHT-15)/2, 9, 11, 71, 25);
									}
									if (stateCount == 4) {
										if (curStage == 0) life += 3;
										else life += 7;
										gameCanvas.drawLife();
									}
								}
							}
							else
							{
								// Starting at -10 makes ENDING_ANI's first tick -9, the frame that
								// sets up its scene.
								stateCount = -10;
								bonusSuccess = true;
								playState = ENDING_ANI;
							}
							break;
						case BONUS_FAIL: // bonus fail
							stateCount++;
							if (stateCount < 10)
							{
								gameCanvas.drawBallFirst1();
								if (curStage < 2) {
									Drawer.drawClipImage(gameCanvas.offScreen, letterImg,
											(WIDTH-52)/2, STATUS_HEIGHT + (HEIGHT-15)/2, 52, 15, 0, 51);
								}
							}
							else
							{
								stateCount = -10;
								bonusSuccess = false;
								playState = ENDING_ANI;
							}
							break;
						// Ticks -9..9 show the plane crossing (success) or the cannon firing at it
						// (failure). Ticks 10..34 show a per-stage scene where the bomb falls and
						// explodes, and tick 35 calls nextStage.
						case ENDING_ANI: // ending animation
							stateCount++;
							if (stateCount < 10)
							{
								// Tick -9 draws the scene once and captures it into offScreen2;
								// later ticks restore it before drawing sprites.
								if (stateCount == -9)
								{
									gameCanvas.drawEndingBg();
									Drawer.drawFillRect(gameCanvas.offScreen, 0, LCD_HEIGHT-10, WIDTH, 11, Drawer.rgbPixel(0, 160, 0));
									Drawer.drawImage(gameCanvas.offScreen, 0, LCD_HEIGHT-40, mountainImg);
									Drawer.drawImage(gameCanvas.offScreen2, 0, -STATUS_HEIGHT, gameCanvas.offImage);
									ballX = 25 + 15;
									ballY = LCD_HEIGHT - 50;
								}
								else Drawer.drawImage(gameCanvas.offScreen, 0, STATUS_HEIGHT, gameCanvas.offImage2);

								if (bonusSuccess)
								{
									// The plane's X is WIDTH*stateCount/10: off the left edge on
									// negative ticks and at 158 on tick 9 for a 176-pixel width.
									Drawer.drawImage(gameCanvas.offScreen, WIDTH*stateCount/10, 25, planeImg);
									Drawer.drawClipImage(gameCanvas.offScreen, inject2Img, WIDTH*stateCount/10 + 17, 25, 12, 9, 12*curStage, 0);
									if (stateCount < 0) Drawer.drawClipImage(gameCanvas.offScreen, letterImg, (WIDTH-53)/2, (LCD_HEIGHT-15)/2, 53, 15, 0, 66);
								}
								else
								{
									// On a failed bonus the cannon is drawn 3 pixels back on tick
									// 3 as a recoil frame.
									if (stateCount==3) Drawer.drawImage(gameCanvas.offScreen, 7, LCD_HEIGHT-45, cannonImg);
									else Drawer.drawImage(gameCanvas.offScreen, 10, LCD_HEIGHT-45, cannonImg);
									if (stateCount > 4)
									{
										// Each tick the ball covers 1/(10 - stateCount) of the
										// remaining way to (WIDTH - 3, 25). The divisor reaches 1
										// on tick 9, so the ball arrives exactly.
										ballX += (WIDTH-3-ballX)/(10-stateCount);
										ballY += (25-ballY)/(10-stateCount);
									}
									// Stages 0 and 1 cycle through the five ball frames; the last
									// stage holds a single frame.
									if (stateCount > 3)
									{
										if (curStage < 2) {
											ballType+=1;
											if (ballType > 4) ballType = 0;
										}
										else ballType = 4;
										Drawer.drawClipImage(gameCanvas.offScreen, ballImg, ballX, ballY, 15, 15, 15*ballType, 15*curStage);
									}
									if (stateCount < 0) Drawer.drawClipImage(gameCanvas.offScreen, letterImg, (WIDTH-53)/2, (LCD_HEIGHT-15)/2, 53, 15, 0, 66);
								}
							}
							else
							{
								// On tick 35 nextStage resets stateCount and leaves PLAYING.
								if (stateCount < 35)
								{
									if (stateCount == 10)
									{
										gameCanvas.drawEndingBg();
										try {
											// Loaded per stage when this scene starts. If loading
											// fails, the exception is printed and endingImg keeps
											// its previous image.
											endingImg = Image.createImage("/ending"+curStage+".png");
										} catch (Exception e) {
					            			System.out.println("exception!!!!!!");
					           			}
										Drawer.drawClipImage(gameCanvas.offScreen, endingImg,
												0, LCD_HEIGHT - 40, 176, 40, 0, 40*curStage);

										Drawer.drawImage(gameCanvas.offScreen2, 0, -STATUS_HEIGHT, gameCanvas.offImage);
										ballX = 0 - 3;
										ballY = 25;
									}
									else Drawer.drawImage(gameCanvas.offScreen, 0, STATUS_HEIGHT, gameCanvas.offImage2);

									if (bonusSuccess)
									{
										// Success timeline: the plane carries the bomb until tick
										// 13, and the bomb falls at WIDTH*3/8 over ticks 14-16 to
										// LCD_HEIGHT - 20. Ticks 17-22 add one blast per tick, and
										// from tick 23 the fire image fills a band 40 +
										// 20*curStage pixels from the bottom.
										Drawer.drawImage(gameCanvas.offScreen, WIDTH*(stateCount-10)/8, 25, planeImg);
										if (stateCount < 14)
											Drawer.drawClipImage(gameCanvas.offScreen, inject2Img, WIDTH*(stateCount-10)/8 + 17, 25, 12, 9, 12*curStage, 0);
										else if (stateCount < 17)
											Drawer.drawClipImage(gameCanvas.offScreen, ballImg, WIDTH*3/8, 25 + (LCD_HEIGHT-20-25)*(stateCount-14)/3, 15, 15, 0, 15*curStage);
										else if (stateCount < 23)
											for (int i=0;i<stateCount-17;i++)
												Drawer.drawClipImage(gameCanvas.offScreen, menuImg, WIDTH*1/2+explodePos[i][0] - 7, 25 + (LCD_HEIGHT-25) + explodePos[i][1], 29, 29, 79, 12);
										else
											Drawer.drawImage(gameCanvas.offScreen, 0, LCD_HEIGHT-(40+curStage*20), greatFireImg);
									}
									else
									{
										// Failure timeline: the ball homes on (WIDTH/2, LCD_HEIGHT
										// - 20) using the same 1/(17 - stateCount) scheme and
										// arrives on tick 16. Blasts and fire then follow as in
										// the success case.
										if (stateCount < 17)
										{
											if (curStage < 2) {
												ballType+=1;
												if (ballType > 4) ballType = 0;
											}
											else ballType = 3;

											if (stateCount > 10)
											{
												ballX += (WIDTH/2-ballX)/(17-stateCount);
												ballY += (LCD_HEIGHT-20-ballY)/(17-stateCount);
											}
											Drawer.drawClipImage(gameCanvas.offScreen, ballImg, ballX, ballY, 15, 15, 15*ballType, 15*curStage);
										}
										else
											if (stateCount < 23)
												for (int i=0;i<stateCount-17;i++)
													Drawer.drawClipImage(gameCanvas.offScreen, menuImg, WIDTH*3/8 + explodePos[i][0] - 7, 25 + (LCD_HEIGHT-25) + explodePos[i][1], 29, 29, 79, 12);
											else
												Drawer.drawImage(gameCanvas.offScreen, 0, LCD_HEIGHT-(40+curStage*20), greatFireImg);
									}
								}
								else gameCanvas.nextStage();
							}
							break;
						}// while-state-playing-switch
						// Repainting inside the lock shows a finished step. The sleep that follows
						// runs outside the lock, which gives keyPressed its chance between ticks.
						gameCanvas.repaint();
						}
						gameCanvas.pause(100);
					}// while-if-state-playing
					else if (state == GAME_OVER)
					{// while-if-state-game_over
						// GAME_OVER runs as one blocking pass: it types the title one letter per
						// 300 ms, waits a second, resets the game and returns to the menu.
						gameCanvas.playSound(8);
						gameCanvas.drawBack();
						Font font = gameCanvas.offScreen.getFont();
						gameCanvas.offScreen.setFont(Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize()));
						String msg = "GAME OVER";
						// Runs length + 1 times, and the first pass draws an empty prefix. X is
						// centered for the full text, so letters already drawn stay in place as
						// the text grows.
						for (int i=0;i<=msg.length();i++){
							Drawer.drawString(gameCanvas.offScreen, (WIDTH-gameCanvas.offScreen.getFont().stringWidth("GAME OVER"))/2
												, (LCD_HEIGHT-12)/2
												, -2, -5, msg.substring(0, i));
							gameCanvas.repaint();
    						gameCanvas.pause(300);
						}
						// Restores the previous font so later text is not bold.
						gameCanvas.offScreen.setFont(font);
						gameCanvas.pause(1000);
						stateCount = 0;
						gameCanvas.gameInitialize();
						state = MENU;
						Drawer.clearScreen(gameCanvas.offScreen);
						gameCanvas.show();
					}// while-if-state-game_over
					else if (state == FINAL_ENDING)
					{// while-if-state-final_ending
						// stateCount 0 draws finalImg once, 1 scrolls the text one line per
						// second, and 2 only sleeps until soft key 1 returns to the menu.
						gameCanvas.playSound(6);
						if (stateCount == 0)
						{
							Drawer.clearScreen(gameCanvas.offScreen);
							Drawer.drawImage(gameCanvas.offScreen, 0, 0, finalImg);
							stateCount = 1;
						}// while if-state-final_ending-if-1
						
						if (stateCount == 1)
						{// while-if-state-final_ending-if-2
							Drawer.drawFillRect(gameCanvas.offScreen, 0, 63, WIDTH, LCD_HEIGHT-63, 0xFFFFFFFE);
							int lineNb = 0;
							while (lineNb < endingMaxLine)
							{// while-if-state-final_ending-if-2-while
								// Rows whose index falls outside the text stay blank, which makes
								// the text enter from the bottom while endingLineNb is negative.
								if (lineNb + endingLineNb >= 0
										&& ((lineNb + endingLineNb) < endingLines.size()))
									Drawer.drawString(gameCanvas.offScreen, 4, 63 + 13*lineNb
											, (String)endingLines.elementAt(lineNb + endingLineNb));
								lineNb++;
							}
							gameCanvas.repaint();
							gameCanvas.pause(1000);
							// Stops once the window has moved two rows past the end of the text.
							// With 8 rows and five lines it stops on the pass where endingLineNb
							// is -1: the last line then sits on row 5, and -THE END- is written on
							// row 7.
							if (lineNb + endingLineNb >= endingLines.size()+2)
							{// while-if-state-final_ending-if-2-if-1
								stateCount = 2;
								Drawer.drawString(gameCanvas.offScreen, (WIDTH-gameCanvas.offScreen.getFont().stringWidth("-THE END-")) / 2
										, 63 + 13*(endingMaxLine-1)
										, "-THE END-");
								gameCanvas.repaint();
							}// while-if-state-final_ending-if-2-if-1
							else endingLineNb++;
						}// while-if-state-final_ending-if-2
						else
						{
							gameCanvas.pause(300);
						}
					}// while if-state-final_ending
					else gameCanvas.pause(300);
				}// while-if-pauseParam
				else gameCanvas.pause(200);
			}// while-alive
		}// run
	}// GeneralThread class

    /**
     * Does nothing when sound is off. Otherwise every call first stops all twelve sounds, then
     * starts the requested one only if its flag is clear; the numbers 0..11 follow the order in
     * which the sound fields are declared.
     */
    public void playSound(int soundnum)
    {// playSound
        if(sound)
        {// if
        	airplane3Sound.stop();
			bonusSound.stop();
			boomSound.stop();  
			b_successSound.stop();
			end_dropSound.stop();
			end_shootSound.stop();
			endingSound.stop();
			gainSound.stop();
			gameoverSound.stop();
			introSound.stop();
			shootSound.stop(); 
			successSound.stop();

            switch(soundnum)
            {// switch
                 case 0:
				  if (!airplane3Ing) { airplane3Sound.play(1); airplane3Ing = true; }
                    break;
                 case 1:
				  if (!bonusIng) { bonusSound.play(1); bonusIng = true; }
                    break;
				case 2:
				  if (!boomIng) { boomSound.play(1); boomIng = true; }
                    break;
                case 3:
				  if (!b_successIng) { b_successSound.play(1); b_successIng = true; }
                    break;
				case 4:
				  if (!end_dropIng) { end_dropSound.play(1); end_dropIng = true; }
                    break;
                case 5:
                	if (!end_shootIng) { end_shootSound.play(1); end_shootIng = true; }
                    break;
				case 6:
				  if (!endingIng) { endingSound.play(1); endingIng = true; }
                    break;
				case 7:
				  if (!gainIng) { gainSound.play(1); gainIng = true; }
                    break;
				case 8:
				  if (!gameoverIng) { gameoverSound.play(1); gameoverIng = true; }
                    break;
                case 9:
					if (!introIng) { introSound.play(1); introIng = true; }
                    break;
				case 10:
					if (!shootIng) { shootSound.play(1); shootIng = true; }
                    break;
                case 11:
					if (!successIng) { successSound.play(1); successIng = true; }
                    break;
            }// switch
        }// if
    }// playSound

    /**
     * Empty; the *Ing flags are reset only by soundInit.
     */
    public void soundStateChanged(Sound sound, int event)
    {// soundStateChanged
    	
    }// soundStateChanged

	public void startCanvas()
	{// startCanvas	
		gameInitialize();
	}// startCanvas

    /**
     * Lets the game thread run again and redraws the INIT or MENU screen through show; other
     * screens are redrawn by the thread's next step or by a key.
     */
    public void showNotify()
    {// showNotify
    	pauseParam = true;
    	show();
    }// showNotify

    /**
     * Makes the thread idle and parks a running game in PAUSE_HELP, where any key redraws the
     * status bar and resumes PLAYING at the same play step.
     */
    void doPauseApp()
    {// doPauseApp
        pauseParam = false;
        if (state == PLAYING) state = PAUSE_HELP;
    }// doPauseApp
	
	/**
	 * Sizes are derived first because the buffers and layout depend on them. Images and sounds are
	 * loaded next, and the game thread starts last, once everything it reads exists.
	 */
	public GameCanvas(Cannon cannon)
	{
		midlet = cannon;

		LCD_WIDTH = getWidth();
		LCD_HEIGHT = getHeight();
		
		STATUS_HEIGHT = 22;
		
		WIDTH = LCD_WIDTH;
		HEIGHT = LCD_HEIGHT - STATUS_HEIGHT;

		THIS_HEIGHT = HEIGHT / 2;
		LAND_HEIGHT = (HEIGHT - 10) * 3 * STD_HEIGHT / (4 * THIS_HEIGHT);
		
		menuItemHeight = (LCD_HEIGHT - 14) / 5;
		menuItemStartY = 7 + menuItemHeight;
		
		endingMaxLine = (LCD_HEIGHT - 100) / 13;
		
		offImage = Image.createImage(WIDTH, LCD_HEIGHT);
		offScreen = offImage.getGraphics();

		offImage2 = Image.createImage(WIDTH, HEIGHT);
		offScreen2 = offImage2.getGraphics();
		
		// A single try covers every image, so one failed load leaves that image and every image
		// listed after it null.
		try {
			titleImg = Image.createImage("/title_e.png");
			endingImg = Image.createImage("/ending.png");
			
			System.gc();
			greatFireImg = Image.createImage("/greatfire.png");
			backImg = Image.createImage("/back.png");
			finalImg = Image.createImage("/final.png");
			menuImg = Image.createImage("/menu_e2.png");
			mountainImg = Image.createImage("/mountain.png");
			stageImg = Image.createImage("/stage.png");
			ballImg = Image.createImage("/ball.png");
			basketImg = Image.createImage("/basket.png");
			letterImg = Image.createImage("/letter_e2.png");
			cannonImg = Image.createImage("/cannon.png");
			gunportImg = Image.createImage("/gunport.png");
			planeImg = Image.createImage("/plane.png");
			inject1Img = Image.createImage("/inject1.png");
			inject2Img = Image.createImage("/inject2.png");
			statusImg = Image.createImage("/status.png");
		} catch (Exception e) {}

		endingLines = new Vector();
		airplane3Sound = new Sound(airplane3,1);
        airplane3Sound.init(airplane3,1);
        bonusSound = new Sound(bonus,1);
        bonusSound.init(bonus,1);
        boomSound = new Sound(boom,1);
        boomSound.init(boom,1);
        b_successSound = new Sound(b_success,1);
        b_successSound.init(b_success,1);
        end_dropSound = new Sound(end_drop,1);
        end_dropSound.init(end_drop,1);
        end_shootSound = new Sound(end_shoot,1);
        end_shootSound.init(end_shoot,1);
        endingSound = new Sound(ending,1);
        endingSound.init(ending,1);
        gainSound = new Sound(gain,1);
        gainSound.init(gain,1);
        gameoverSound = new Sound(gameover,1);
        gameoverSound.init(gameover,1);
        shootSound = new Sound(shoot,1);
        shootSound.init(shoot,1);
        successSound = new Sound(success,1);
        successSound.init(success,1);
        
        introSound = new Sound(intro,1);
        introSound.init(intro,1);

		// From here on the thread runs, but until state becomes PLAYING, GAME_OVER or FINAL_ENDING
		// it only sleeps.
		generalThread = new GeneralThread(this);
		generalThread.setPriority(Thread.MAX_PRIORITY);
		generalThread.start();
	}
	/**
	 * Word-wraps text into lines, which is cleared first. Lines break at spaces, so every line
	 * after the first starts with the space it broke on.
	 */
	public void stringParser(Vector lines, Font font, String text,
			int width)
	{// stringParser
		// Example: if width fits "aa bb" but not "aa bb cc", the text "aa bb cc" yields "aa bb"
		// and " cc". search marks the end of the longest candidate that still fits, and old marks
		// the start of the pending line.
		lines.removeAllElements();

		String line;
		int search = 0, old = 0, next = 0, nextSpace = 0;

		while (search <= text.length())
		{// while
			// Searching from search + 1 skips the space the current candidate ends on.
			nextSpace = text.indexOf(" ", (search + 1));
			// With no further space, nextSpace is set past the end. That marks the candidate as
			// the rest of the text, and later lets search pass the length and end the loop.
			if (nextSpace < 0)
			{// if
				nextSpace = text.length() + 1;
				line = text.substring(old);
			}// if
			else
			{// else
				line = text.substring(old, nextSpace);
			}// else

			// A candidate that fits and is not the tail simply extends the line to the next space.
			if (font.stringWidth(line) < width && nextSpace <= text.length())
			{// if
				search = nextSpace;
			}// if
			else
			{// else
				// Otherwise a line is emitted: a tail that fits is taken whole and search moves
				// past the end, while a candidate that is too long is cut at the last space that
				// fit.
				if (font.stringWidth(line) < width)
					search = nextSpace;

				if (search > text.length())
				{// if
					line = text.substring(old);
					next = search;
				}// if
				else
				{// else
					line = text.substring(old, search);
					next = search;
				}// else
				lines.addElement(line);
				old = next;
			}// else
		}// while
	}// stringParser
	
	/**
	 * Full reset for a new game at stage 0 with 20 lives. It also recomputes the layout values the
	 * constructor set, and is used after game over and when quitting to the menu.
	 */
	public void gameInitialize()
	{
		curBasket = 0;
		curHeight = 0;
		BASKET_WIDTH = 15;
		STATUS_HEIGHT = 22;

		WIDTH = LCD_WIDTH;
		HEIGHT = LCD_HEIGHT - STATUS_HEIGHT;

		THIS_HEIGHT = HEIGHT / 2;
		LAND_HEIGHT = (HEIGHT - 10) * 3 * STD_HEIGHT / (4 * THIS_HEIGHT);

		MAX_BASKET = 20;
		
		BG_HEIGHT = 208;
		MOUNTAIN_HEIGHT = 33;
		
		menuItemHeight = (LCD_HEIGHT - 14) / 5;
		menuItemStartY = 7 + menuItemHeight;
		
		endingMaxLine = (LCD_HEIGHT - 100) / 13;
		
		curStage = 0;
		playState = CREATE_BALL;
		life = 20;
	}
	
	/**
	 * Draws the INIT or MENU screen into offScreen; other screens are drawn by their own code.
	 */
	public void show()
	{
		switch (state)
		{
			case INIT:
				Drawer.clearScreen(offScreen);
				repaint();
				playSound(9);
				break;
			case MENU:
				menuIndex = 0;
				drawFrame();
				repaint();
				break;
		}
	}
	
	private void drawBorder()
	{
		Drawer.drawLine(offScreen, 5, 5, WIDTH-5, 5, Drawer.rgbPixel(0xFF, 0xFC, 0));
		Drawer.drawLine(offScreen, 5, LCD_HEIGHT-5, WIDTH-5, LCD_HEIGHT-5, Drawer.rgbPixel(0xFF, 0x98, 0));
		Drawer.drawLine(offScreen, 5, 5, 5, LCD_HEIGHT-5, Drawer.rgbPixel(0xFF, 0xFC, 0));
		Drawer.drawLine(offScreen, WIDTH-5, 6, WIDTH-5, LCD_HEIGHT-5, Drawer.rgbPixel(0xFF, 0x98, 0));
	}
	
	private void drawExplain()
	{
		Drawer.drawFillRect(offScreen, 0, 0, WIDTH, HEIGHT+STATUS_HEIGHT, Drawer.rgbPixel(0xFF, 0xC0, 0));		
		Drawer.drawFillRect(offScreen, 0+10, 35, WIDTH-20, LCD_HEIGHT-50, Drawer.rgbPixel(0xFF, 0xF2, 0));
		Drawer.drawRect(offScreen, 0+10, 35, WIDTH-20, LCD_HEIGHT-50, Drawer.rgbPixel(0xC2, 0xBE, 0x7D));
		
		Drawer.drawClipImage(offScreen, menuImg
							, 0+10
							, menuItemStartY - menuItemHeight
							  + (menuItemHeight-16) / 2
							, (MENU_ITEM[1]) & 0xFF, 13
							, 0
							, ((MENU_ITEM[1]) >> 10) & 0xFF);

		drawBorder();
		
		int startX = (WIDTH-140)>>1;
		int startY = (LCD_HEIGHT-143)>>1;
		
		for (int i = 0; i < HOWTOPLAY_TEXT.length; i ++)
			Drawer.drawString(offScreen, startX + 5, startY + 0 + i*15
									  , HOWTOPLAY_TEXT[i]);
	}
	
	/**
	 * First and one-past-last visible STORY_TEXT lines. The window always spans ten lines, so
	 * storyStart stays within 0..17 for the 27 lines.
	 */
	public static int storyStart = 0, storyEnd = 10;
	
	private void drawStory()
	{
		Drawer.drawFillRect(offScreen, 0, 0, WIDTH, HEIGHT+STATUS_HEIGHT, Drawer.rgbPixel(0xFF, 0xC0, 0));		
		Drawer.drawFillRect(offScreen, 0+10, 35, WIDTH-20, LCD_HEIGHT-45, Drawer.rgbPixel(0xFF, 0xF2, 0));
		Drawer.drawRect(offScreen, 0+10, 35, WIDTH-20, LCD_HEIGHT-45, Drawer.rgbPixel(0xC2, 0xBE, 0x7D));
		// The scroll marker moves 8 pixels per line scrolled, from y 42 down to 178.
		Drawer.drawFillRect(offScreen, WIDTH-18, (storyStart)*8+42, 4, 13, Drawer.rgbPixel(0xFF, 0x98, 0));		
		drawBorder();

		Drawer.drawClipImage(offScreen, menuImg
							, 0+10
							, menuItemStartY - menuItemHeight
							  + (menuItemHeight-16) / 2
							, (MENU_ITEM[2]) & 0xFF, 13
							, 0
							, ((MENU_ITEM[2]) >> 10) & 0xFF);
		
		
		int startX = (WIDTH-140)>>1;
		int startY = (LCD_HEIGHT-143)>>1;
		
		int index = 0;
		// Draws the ten-line window storyStart..storyEnd - 1. Key handling keeps the window within
		// the lines of STORY_TEXT.
		for (int i = storyStart; i < storyEnd; i ++, index ++)
			Drawer.drawString(offScreen, startX - 2, startY + 0 + index*15
									  , STORY_TEXT[i]);
	}
	
	/**
	 * Menu screen: the header on the first row, the highlight bar on row menuIndex, then the four
	 * item labels.
	 */
	private void drawFrame()
	{
		Drawer.drawFillRect(offScreen, 0, 0, WIDTH, HEIGHT+STATUS_HEIGHT, Drawer.rgbPixel(0xFF, 0xC0, 0));		
		
		Drawer.drawClipImage(offScreen, menuImg
							, (WIDTH-106)>>1
							, menuItemStartY - menuItemHeight
							  + (menuItemHeight-16) / 2
							, 110, 16, 0, 52);
		Drawer.drawClipImage(offScreen, menuImg
							, (WIDTH-106)>>1
							, menuItemStartY + menuIndex*menuItemHeight
							  + (menuItemHeight-18) / 2
							, 110, 16, 0, 68);
		
		drawBorder();

		Drawer.drawClipImage(offScreen, menuImg
							, (WIDTH-75)>>1
							, menuItemStartY + 0*menuItemHeight
							  + (menuItemHeight-16) / 2 + 1
							, (MENU_ITEM[0]) & 0xFF, 13
							, 0
							, ((MENU_ITEM[0]) >> 10) & 0xFF);
		
		Drawer.drawClipImage(offScreen, menuImg
							, (WIDTH-75)>>1
							, menuItemStartY + 1*menuItemHeight
							  + (menuItemHeight-16) / 2 + 1
							, (MENU_ITEM[1]) & 0xFF, 13
							, 0
							, ((MENU_ITEM[1]) >> 10) & 0xFF);
		
		Drawer.drawClipImage(offScreen, menuImg
							, (WIDTH-75)>>1
							, menuItemStartY + 2*menuItemHeight
							  + (menuItemHeight-16) / 2 + 1
							, (MENU_ITEM[2]) & 0xFF, 13
							, 0
							, ((MENU_ITEM[2]) >> 10) & 0xFF);
		
		Drawer.drawClipImage(offScreen, menuImg
							, (WIDTH-75)>>1
							, menuItemStartY + 3*menuItemHeight
							  + (menuItemHeight-16) / 2 + 1
							, (MENU_ITEM[3]) & 0xFF, 13
							, 0
							, ((MENU_ITEM[3]) >> 10) & 0xFF);

		// The fourth row also gets an on or off label at x 110 that follows the sound flag.
		if (sound)
			Drawer.drawClipImage(offScreen, menuImg
								, 110
								, menuItemStartY + 3*menuItemHeight
								  + (menuItemHeight-16) / 2 + 1
								, (MENU_ITEM[4]) & 0xFF, 13
								, 49
								, ((MENU_ITEM[4]) >> 10) & 0xFF);
		else Drawer.drawClipImage(offScreen, menuImg
								, 110
								, menuItemStartY + 3*menuItemHeight
								  + (menuItemHeight-16) / 2 + 1
								, (MENU_ITEM[5]) & 0xFF, 13
								, 66
								, ((MENU_ITEM[5]) >> 10) & 0xFF);
	}
	
	/**
	 * Redraws the play-field background and recaptures it into offScreen2, then draws the status
	 * bar and a 140x140 box holding the stage number from stageImg column 9*curStage. Used by the
	 * mission card and the game-over screen.
	 */
	private void drawBack()
	{
		int startX = (WIDTH-140)/2;
		int startY = (LCD_HEIGHT-140)/2;

		Drawer.drawFillRect(offScreen, 0, 0, WIDTH, LCD_HEIGHT
				, 0x80c0ff);
		Drawer.drawImage(offScreen, 0, LCD_HEIGHT - MOUNTAIN_HEIGHT, mountainImg);
		Drawer.drawImage(offScreen, 0, STATUS_HEIGHT + curHeight % BG_HEIGHT - BG_HEIGHT, backImg);
		Drawer.drawImage(offScreen, 0, STATUS_HEIGHT + curHeight % BG_HEIGHT, backImg);
		Drawer.drawImage(offScreen2, 0, -STATUS_HEIGHT, offImage); // offScreen draw on offScreen2
		drawStatusWin();
		
		drawRoundBox(startX, startY, 140, 140);
		
		Drawer.drawClipImage(offScreen, menuImg
							, (WIDTH-110)/2
							, startY + 9
							, 110, 16, 0, 68);

		Drawer.drawClipImage(offScreen, stageImg
							, (WIDTH-110)/2+17
							, startY + 10
							, 9, 12
							, 9*curStage, 0);
		Drawer.drawClipImage(offScreen, stageImg
							, (WIDTH-110)/2+29
							, startY + 10
							, 62, 12
							, 27, 0);
	}
	
	/**
	 * Mission card for curStage, drawn over drawBack's box. The bold font is swapped in and
	 * restored before the last string.
	 */
	private void drawOpening()
	{
		int startX = (WIDTH-140)/2;
		int startY = (LCD_HEIGHT-140)/2;
		
		Drawer.clearScreen(offScreen);
		drawBack();
		
		Font font = offScreen.getFont();
		offScreen.setFont(Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize()));

		Drawer.drawString(offScreen, (WIDTH-offScreen.getFont().stringWidth("*MISSION*"))/2
				, startY + 30
				, "*MISSION*");
		
		Drawer.drawString(offScreen, startX+7
				, startY + 90
				, " -BOMB : ");
		
		Drawer.drawClipImage(offScreen, ballImg
				, startX + 70, startY + 100, 15, 15
				, 0, 15*curStage);
		
		Drawer.drawString(offScreen, startX+7, startY + 53 + 0, OPENING_STR[curStage][0]);
		offScreen.setFont(font);
		Drawer.drawString(offScreen, startX+7, startY + 53 + 16, OPENING_STR[curStage][1]);
	}
	
	/**
	 * The 2-pixel orange strips are drawn after the dark lines and paint over whatever parts of
	 * those lines pass through them.
	 */
	private void drawRoundBox(int x, int y, int width, int height)
	{
		Drawer.drawFillRect(offScreen, x+2, y+2, width-4, height-4, Drawer.rgbPixel(0xFF, 0xC0, 0));
		Drawer.drawLine(offScreen, x+4, y+0, x+4, y+height, Drawer.rgbPixel(0x80, 0, 0));
		Drawer.drawLine(offScreen, x+0, y+4, x+width, y+4, Drawer.rgbPixel(0x80, 0, 0));
		Drawer.drawLine(offScreen, x+0, y+height-5, x+width, y+height-5, Drawer.rgbPixel(0x80, 0, 0));
		Drawer.drawLine(offScreen, x+width-5, y+0, x+width-5, y+height, Drawer.rgbPixel(0x80, 0, 0));
		
		Drawer.drawFillRect(offScreen, x+2, y+0, 2, height, Drawer.rgbPixel(0xFF, 0xC0, 0));
		Drawer.drawFillRect(offScreen, x+0, y+2, width, 2, Drawer.rgbPixel(0xFF, 0xC0, 0));
		Drawer.drawFillRect(offScreen, x+width-4, y+0, 2, height, Drawer.rgbPixel(0xFF, 0xC0, 0));
		Drawer.drawFillRect(offScreen, x+0, y+height-4, width, 2, Drawer.rgbPixel(0xFF, 0xC0, 0));
	}
	
	/**
	 * Starts a stage: resets per-stage values, draws and caches the background, then places
	 * baskets 1 and 2. It runs inside keyPressed's lock, so the thread's first step sees the
	 * complete setup.
	 */
	public void playStart()
	{
		initialize();

		Drawer.drawFillRect(offScreen, 0, 0, WIDTH, LCD_HEIGHT
				, 0x80c0ff);
		Drawer.drawImage(offScreen, 0, LCD_HEIGHT - MOUNTAIN_HEIGHT, mountainImg);
		Drawer.drawImage(offScreen, 0, STATUS_HEIGHT + curHeight % BG_HEIGHT - BG_HEIGHT, backImg);
		Drawer.drawImage(offScreen, 0, STATUS_HEIGHT + curHeight % BG_HEIGHT, backImg);
		Drawer.drawImage(offScreen2, 0, -STATUS_HEIGHT, offImage); // offScreen draw on offScreen2
		drawStatusWin();
		// Relies on initialize having set curBasket to 0, so that basket 1 is decoded fresh at
		// LAND_HEIGHT.
		setBasketInfo();
		repaint();
		
		playState = CREATE_BALL;
	}

	/**
	 * Per-stage reset; life and curStage are left alone so they carry over from one stage to the
	 * next.
	 */
	public void initialize()
	{
		time = 150;
		
		curHeight = 0;
		curBasket = 0;
		isBonus = false;
		// Clears the thread's drift accumulators so the new baskets start from their fixed Y.
		generalThread.move1Y = generalThread.move2Y = 0;
	}

	public void drawStatusWin()
	{
		Drawer.drawImage(offScreen, 0, 0, statusImg);
		
		drawLife();
		drawTime(time/10);
		drawHeight();
	}

	/**
	 * Up to 8 lives are drawn as icons in rows of four, 9 pixels apart with 7 pixels between rows.
	 * Larger counts are drawn as an icon, a second glyph and two digits, for example 1 and 2 for
	 * 12.
	 */
	public void drawLife()
	{
		Drawer.drawFillRect(offScreen, 4, 4, 39, 14, Drawer.rgbPixel(0xFF, 0xCC, 0));
	
		if (life <= 8)
		{
			for (int i = 0;i < life;i++)
				Drawer.drawClipImage(offScreen, letterImg,
					7+9*(i%4), 4+7*(i/4), 6, 7, 66, 12);
		}
		else
		{
			Drawer.drawClipImage(offScreen, letterImg
					, 10, 7, 6, 7, 66, 12);
			Drawer.drawClipImage(offScreen, letterImg
					, 18, 7, 5, 7, 66, 21);
			Drawer.drawClipImage(offScreen, letterImg
	               , 25, 7, 7, 8, 7*(life/10), 0);
			Drawer.drawClipImage(offScreen, letterImg
	               , 33, 7, 7, 8, 7*(life%10), 0);
		}
	}

	/**
	 * Draws a two-digit number from letterImg's digit strip, where digit d is cut at source X 7*d;
	 * callers pass time/10.
	 */
	public void drawTime(int time)
	{
		Drawer.drawFillRect(offScreen, 157, 7, 14, 8, Drawer.rgbPixel(0xFF, 0xCC, 0));
		Drawer.drawClipImage(offScreen, letterImg
                   , 157, 7, 7, 8, 7*(time/10), 0);
		Drawer.drawClipImage(offScreen, letterImg
                   , 164, 7, 7, 8, 7*(time%10), 0);
				
	}

	/**
	 * Shows curBasket*5 with leading zeros suppressed: 15 draws tens 1 and ones 5. 100 draws 1, 0
	 * and 0, because the tens digit is forced whenever a hundreds digit is shown.
	 */
	public void drawHeight()
	{
		int tempHeight = curBasket*5;
		boolean hundred = false;
		
		int hundredpos = tempHeight/100;
		
		Drawer.drawFillRect(offScreen, 52, 7, 18, 8, Drawer.rgbPixel(0xFF, 0xCC, 0));
		if (hundredpos != 0)
		{	
			Drawer.drawClipImage(offScreen, letterImg
                       , 52, 7, 7, 8, 7*hundredpos, 0);
			hundred = true;
		}
		int tenpos = (tempHeight%100)/10;
			if ((tenpos != 0) || hundred)
				Drawer.drawClipImage(offScreen, letterImg
                               , 56, 7, 7, 8, 7*tenpos, 0);

		int onepos = tempHeight%10;
		Drawer.drawClipImage(offScreen, letterImg
                 , 63, 7, 7, 8, 7*onepos, 0);
		}

	/**
	 * Fields of a BASKET_INFO word: bits 0-1 center flag (1 means on), 2-5 vY + 8, 6-9 vX + 8,
	 * 10-13 X in eighths of WIDTH, 14-20 distance, 21-24 right bound and 25-28 left bound, both in
	 * quarters of WIDTH. Basket 1 is copied from basket 2 except for a stage's first basket.
	 */
	public void setBasketInfo()
	{
		// for basket1
		if (curBasket > 0)
		{// if
				basket1X = basket2X;
				basket1Y = basket2Y;
				v1X = v2X;
				bound1X1 = bound2X1;
				bound1X2 = bound2X2;
				v1Y = v2Y;
				fix1Y = basket1Y;
				centerVary1 = centerVary2;
		}// if
		else
		{// else
			// Example: an X field of 4 with WIDTH 176 gives 176*4/8 - 7 = 81, which centers the
			// 15-pixel basket.
			basket1X = WIDTH*(BASKET_INFO[curStage][curBasket] >> 10 & 0b1111)/8
					- BASKET_WIDTH/2;
			basket1Y =LAND_HEIGHT;
			fix1Y = basket1Y;
			// The fields store speed + 8, so 12 means 4 and 5 means -3.
			v1X = (BASKET_INFO[curStage][curBasket] >> 6 & 0b1111) - 8;
			v1Y = (BASKET_INFO[curStage][curBasket] >> 2 & 0b1111) - 8;
			bound1X1 = WIDTH * (BASKET_INFO[curStage][curBasket] >> 25 & 0b1111) / 4;
			bound1X2 = WIDTH * (BASKET_INFO[curStage][curBasket] >> 21 & 0b1111) / 4;
			
			centerVary1 = (BASKET_INFO[curStage][curBasket] & 0b11) == 1;
		}// else
		v2X = (BASKET_INFO[curStage][curBasket + 1] >> 6 & 0b1111) - 8;
		v2Y = (BASKET_INFO[curStage][curBasket + 1] >> 2 & 0b1111) - 8;
		basket2X = WIDTH*(BASKET_INFO[curStage][curBasket + 1] >> 10 & 0b1111)/8 
				- BASKET_WIDTH/2;
		distance = (BASKET_INFO[curStage][curBasket + 1] >> 14 & 0b1111111);

		// An X field of 0 gives a negative X. The target then keeps basket 1's column and speeds
		// and sits distance above basket 2's current Y, which the copy above makes equal to basket
		// 1's.
		if (basket2X < 0) {
			basket2X = basket1X;
			v2Y = v1Y;
			v2X = v1X;
			basket2Y -= distance;
		}
		else basket2Y = LAND_HEIGHT - distance
						- Math.abs(WIDTH/2-basket2X)
							* v2Y / 4;
		// Otherwise the target sits distance above land, shifted by its slope term: a basket 40
		// pixels from center with v2Y 2 is placed 40*2/4 = 20 units higher.
		fix2Y = basket2Y;
		bound2X1 = WIDTH * (BASKET_INFO[curStage][curBasket + 1] >> 25 & 0b1111) / 4;
		bound2X2 = WIDTH * (BASKET_INFO[curStage][curBasket + 1] >> 21 & 0b1111) / 4;
		centerVary2 = (BASKET_INFO[curStage][curBasket + 1] & 0b11) == 1;
	}
	
	/**
	 * Looks one basket further ahead for the scroll animation. It uses the same decoding as basket
	 * 2, placed distance2 above basket 2's planned height, or in basket 2's column when its X
	 * field is 0.
	 */
	public void setMoreBasketInfo()
	{
		v3Y = (BASKET_INFO[curStage][curBasket + 2] >> 2 & 0b1111) - 8;
		basket3X = WIDTH * (BASKET_INFO[curStage][curBasket + 2] >> 10 & 0b1111) / 8
				- BASKET_WIDTH / 2;
		distance2 = BASKET_INFO[curStage][curBasket + 2] >> 14 & 0b1111111;
		if (basket3X < 0)
		{
			basket3X = basket2X;
			v3Y = v2Y;
			basket3Y = basket2Y - distance2;
		}
		else {
			basket3Y = LAND_HEIGHT - distance2 - distance
					- Math.abs(WIDTH/2-basket3X)
					* v3Y / 4;
		}
	}
	
	/**
	 * Indices 0-3 follow the menu rows drawn by drawFrame. The sound toggle only redraws the
	 * frame; keyPressed repaints afterwards.
	 */
	private void itemSelected(int index)
	{
		switch (index)
		{
			case 0: // START
				state = OPENING;
				drawOpening();
				repaint();
				break;
			case 1: // EXPLAIN
				state = EXPLAIN;
				drawExplain();
				repaint();
				break;
			case 2: // STORY
				state = STORY;
				storyStart = 0; storyEnd = 10;
				drawStory();
				repaint();
				break;
			case 3: // SOUND
				if (sound) sound = false;
				else sound = true;
				drawFrame();
				break;
		}
	}
	
	/**
	 * INIT draws titleImg straight to the screen, centered as a 176x208 image. Every other state,
	 * including the initial -1, blits offImage; needAllClear clears the screen first.
	 */
	public void paint(Graphics g)
	{
		switch (state)
		{
			case INIT:
				Drawer.drawFillRect(offScreen, 0, 0, WIDTH, HEIGHT+STATUS_HEIGHT, Drawer.rgbPixel(0xFF, 0xC0, 0));
				Drawer.drawImage(g
						, (LCD_WIDTH - 176) >> 1
						, (LCD_HEIGHT - 208) >> 1
						, titleImg);
				break;
			default:
				if (needAllClear) Drawer.clearScreen(g);
				Drawer.drawImage(g, ((LCD_WIDTH - WIDTH) / 2), 0, offImage);
				break;
		}
	}
	
	/**
	 * Synchronized with the game thread's step, so changes made here never interleave with a tick.
	 * Each screen handles its own keys, and the thread does the animation.
	 */
	public synchronized void keyPressed(int keyCode)
	{
		if (!keyEnable) return;
		
		switch (state)
		{
		
			case INIT:
			switch (keyCode) {

			case KEY_SOFT_1:
			case KEY_FIRE_1:
			state = MENU;
			drawFrame();
			break;
			
			case KEY_SOFT_2:
			midlet.exitGame();
			break;
			
			default:
			break;

			}
			repaint();
			break;
			
			case MENU:
			switch (keyCode) {
			// menuIndex is clamped to the four items, 0..3.
			case KEY_UP_1:
			{
			if (menuIndex <= 0)
			menuIndex = 0;
			else
			menuIndex--;
			drawFrame();
			}
			break;
			case KEY_DOWN_1:
			{
			if (menuIndex >= 3)
			menuIndex = 3;
			else
			menuIndex++;
			drawFrame();
			}
			break;
			case KEY_FIRE_1:
			itemSelected(menuIndex);
			break;
			
			case KEY_SOFT_2:
			state = INIT;
			show();
			break;
			default:
			break;
			}
			repaint();
			break;
			
			case EXPLAIN:
			switch (keyCode) {
			case KEY_SOFT_2:
			state = MENU;
			drawFrame();
			repaint();
			break;
			default:
			break;
			}
			break;
			
			case STORY:
			switch (keyCode) {
			case KEY_SOFT_2:
			state = MENU;
			drawFrame();
			repaint();
			break;
			case KEY_UP_1:
			{
				if (storyStart > 0)
				{storyStart--;storyEnd--;}
				
				drawStory();
				repaint();
			}
			break;
			case KEY_DOWN_1:
			{
				if (storyEnd < STORY_TEXT.length)
				{storyStart++;storyEnd++;}
				
				drawStory();
				repaint();
			}
			break;
			default:
			break;
			}
			break;
			
			// Any key on the mission card starts the stage.
			case OPENING:
			playStart();
			state = PLAYING;
			break;
			
			// Only READY accepts a launch. Soft key 2 quits to the menu from any play step and
			// stops vibration first.
			case PLAYING:
			if (playState == READY)
			{
				switch (keyCode)
				{
				case KEY_FIRE_1:
					generalThread.setJumpInit();
					break;
				}
			}
			switch (keyCode) {
			case KEY_SOFT_2:
				DeviceControl.stopVibra();
				state = MENU;
				stateCount = 0;
				gameInitialize();
				Drawer.drawFillRect(offScreen, 0, 0, LCD_WIDTH, LCD_HEIGHT, -2);
				drawFrame();
				repaint();
				break;
			}
			break;
			
			// Only soft key 1 leaves the ending; until then the thread keeps idling in
			// FINAL_ENDING.
			case FINAL_ENDING:
			switch (keyCode) {
			case KEY_SOFT_1:
				state = MENU;
				stateCount = 0;
				gameInitialize();
				Drawer.drawFillRect(offScreen, 0, 0, LCD_WIDTH, LCD_HEIGHT, -2);
				drawFrame();
				repaint();
				break;
			}
			break;
			
			// Any key resumes after a pause, with the status bar redrawn first.
			case PAUSE_HELP:
			drawStatusWin();
			state = PLAYING;
			break;
			
		}
	}
	
	public void keyReleased(int keyCode) {
	}
	
	/**
	 * Draws the ball at basket 1 before the baskets, so the basket sprite overlaps it. At the last
	 * two baskets the gunport and plane replace the plain basket, and at MAX_BASKET the loaded
	 * gunport shows inject1Img instead of a ball.
	 */
	public void drawBallFirst1()
	{
		int basket1Y2 = STATUS_HEIGHT + basket1Y * THIS_HEIGHT/STD_HEIGHT;
		int basket2Y2 = STATUS_HEIGHT + basket2Y * THIS_HEIGHT/STD_HEIGHT;
		
		if (curBasket == MAX_BASKET - 1)
		{
			Drawer.drawClipImage(offScreen, ballImg
					, basket1X, basket1Y2
					, 15, 15
					, 0, 15*curStage);
			Drawer.drawImage(offScreen, basket1X, basket1Y2, basketImg);
			Drawer.drawImage(offScreen, basket2X - 2, basket2Y2, gunportImg);
		}
		else if (curBasket == MAX_BASKET)
		{
			Drawer.drawImage(offScreen, basket1X - 2, basket1Y2, gunportImg);
			
			Drawer.drawClipImage(offScreen, inject1Img
					, basket1X - 2 + 5, basket1Y2
					, 10, 8
					, 10*curStage, 0);
			Drawer.drawImage(offScreen, basket2X - 15, basket2Y2, planeImg);
		}
		else
		{
			Drawer.drawClipImage(offScreen, ballImg
					, basket1X, basket1Y2
					, 15, 15
					, 0, 15*curStage);
			Drawer.drawImage(offScreen, basket1X, basket1Y2, basketImg);
			Drawer.drawImage(offScreen, basket2X, basket2Y2, basketImg);
		}
	}

	/**
	 * Same as drawBallFirst1 but with the ball caught in basket 2; a catch at the gunport or the
	 * plane shows inject1Img or inject2Img instead.
	 */
	public void drawBallFirst2()
	{
		int basket1Y2 = STATUS_HEIGHT + basket1Y * THIS_HEIGHT/STD_HEIGHT;
		int basket2Y2 = STATUS_HEIGHT + basket2Y * THIS_HEIGHT/STD_HEIGHT;

		if (curBasket == MAX_BASKET - 1)
		{
			Drawer.drawImage(offScreen, basket1X, basket1Y2, basketImg);
			Drawer.drawImage(offScreen, basket2X - 2, basket2Y2, gunportImg);
			Drawer.drawClipImage(offScreen, inject1Img
					, basket2X - 2 + 5, basket2Y2
					, 10, 8
					, 10*curStage, 0);
		}
		else if (curBasket == MAX_BASKET)
		{
			Drawer.drawImage(offScreen, basket1X - 2, basket1Y2, gunportImg);
			Drawer.drawImage(offScreen, basket2X - 15, basket2Y2, planeImg);
			Drawer.drawClipImage(offScreen, inject2Img
					, basket2X - 15 + 17, basket2Y2
					, 12, 9
					, 12*curStage, 0);
		}
		else
		{
			Drawer.drawClipImage(offScreen, ballImg
					, basket2X, basket2Y2
					, 15, 15
					, 0, 15*curStage);
			Drawer.drawImage(offScreen, basket1X, basket1Y2, basketImg);
			Drawer.drawImage(offScreen, basket2X, basket2Y2, basketImg);
		}
	}

	/**
	 * Draws both baskets and then the ball on top at ballX and ballY, for a ball in flight or
	 * parked off-screen.
	 */
	public void drawBasketFirst()
	{
		int basket1Y2 = STATUS_HEIGHT + basket1Y * THIS_HEIGHT/STD_HEIGHT;
		int basket2Y2 = STATUS_HEIGHT + basket2Y * THIS_HEIGHT/STD_HEIGHT;
		
		if (curBasket == MAX_BASKET - 1)
		{
			Drawer.drawImage(offScreen, basket1X, basket1Y2, basketImg);
			Drawer.drawImage(offScreen, basket2X - 2, basket2Y2, gunportImg);
		}
		else if (curBasket == MAX_BASKET)
		{
			Drawer.drawImage(offScreen, basket1X - 2, basket1Y2, gunportImg);
			Drawer.drawImage(offScreen, basket2X - 15, basket2Y2, planeImg);
		}
		else
		{
			Drawer.drawImage(offScreen, basket1X, basket1Y2, basketImg);
			Drawer.drawImage(offScreen, basket2X, basket2Y2, basketImg);
		}
		Drawer.drawClipImage(offScreen, ballImg
										, ballX
										, STATUS_HEIGHT + ballY*THIS_HEIGHT/STD_HEIGHT
										, 15, 15
										, 15*ballType
										, 15*curStage);
	}
	
	/**
	 * Sky plus one backImg tile whose bottom edge sits 50 pixels above the bottom of the screen.
	 */
	public void drawEndingBg()
	{
		Drawer.drawFillRect(offScreen, 0, 0, WIDTH, LCD_HEIGHT
				, 0x80c0ff);
		Drawer.drawImage(offScreen, 0, LCD_HEIGHT - BG_HEIGHT - 50, backImg);
	}

	/**
	 * Called by the thread at the end of ENDING_ANI. After stages 0 and 1 the next mission card is
	 * shown and waits for a key. After stage 2 the ending text is wrapped and FINAL_ENDING starts
	 * at stateCount 0, so finalImg is drawn first.
	 */
	public void nextStage()
	{
		stateCount = 0;
		if (curStage < 2)
		{
			curStage++;
			state = OPENING;
			drawOpening();
		}
		else
		{
			stateCount = 0;
			// Starting at -(rows - 1) leaves only the last row filled, so the first text line
			// appears at the bottom.
			endingLineNb = -endingMaxLine+1;	// start with blank lines
			stringParser(endingLines, offScreen.getFont(), ENDING_STR
					, WIDTH-5);
			state = FINAL_ENDING;
		}
	}
	
	/**
	 * Sleeps for ms milliseconds; an interruption just ends the sleep early.
	 */
	public void pause(int ms)
	{
		try
        {// try
			Thread.sleep(ms);
		}// try
		catch (Exception e)
        {// catch
		}// catch
	}
	
	/**
	 * Clears every *Ing flag except introIng, so other effects can play again after each launch
	 * while introIng, once set, stays set.
	 */
	public void soundInit()
	{
		airplane3Ing = bonusIng = boomIng = b_successIng = end_dropIng = end_shootIng = endingIng = gainIng = gameoverIng = shootIng = successIng = false;
	}
}
