import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Quitting ends the game loop for good, so this runs in a JVM of its own.
 */
public class QuitTest
{
	@Test
	public void softKey2OnTitleQuits() throws Exception
	{
		GameCanvasTest.startHost();
		Cannon cannon = GameCanvas.midlet;
		GameCanvasTest.press(GameCanvas.KEY_SOFT_2);
		assertFalse(GameCanvas.alive);
		GameCanvas.generalThread.join(2000);
		assertFalse(GameCanvas.generalThread.isAlive());
		assertNotSame(cannon, MIDletBridge.getCurrentMIDlet());
	}
}
