import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the GameCanvas on the first start and shows it on every start.
 */
public class Cannon extends MIDlet
{
	GameCanvas canvas;

	public void startApp()
	{
		if (canvas == null)
		{
			canvas = new GameCanvas(this);
			GameCanvas.state = GameCanvas.INIT;
			canvas.startCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp()
	{
		canvas.doPauseApp();
	}

	public void destroyApp(boolean unconditional)
	{
		GameCanvas.alive = false;
	}

	public void exitGame()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
