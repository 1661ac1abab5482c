import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starts Cannon in MicroEmulator's headless host once, then drives GameCanvas through its keys.
 */
public class GameCanvasTest
{
	static GameCanvas canvas;

	static void startHost()
	{
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "176", "208", "Cannon"});
		waitFor(() -> GameCanvas.midlet != null && GameCanvas.midlet.canvas != null);
		canvas = GameCanvas.midlet.canvas;
	}

	static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	static void press(int keyCode)
	{
		canvas.keyPressed(keyCode);
	}

	@BeforeClass
	public static void start()
	{
		startHost();
	}

	@Test
	public void startShowsTitleAndSoftKey1OpensMenu()
	{
		waitFor(() -> Display.getDisplay(GameCanvas.midlet).getCurrent() == canvas);
		assertSame(canvas, Display.getDisplay(GameCanvas.midlet).getCurrent());
		assertEquals(GameCanvas.INIT, GameCanvas.state);
		press(GameCanvas.KEY_SOFT_1);
		assertEquals(GameCanvas.MENU, GameCanvas.state);
	}
}
