import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KoDHX031211_182301960 extends MIDlet
{

	// Creates a mobile application.
	public KoDHX031211_182301960()
	{
		instance = this;
	}

	// Called from application manager to free up memory
	public final void destroyApp(boolean unconditional)
	{
		if (canvas != null)
		{
			canvas.flushState();
			canvas.shutdown(true);
			canvas.stopThread();
		}
		if (canvas != null && canvas.storeDirty)
		{
			canvas.storeDirty = false;
			if (canvas.isOpen(canvas.recordStore))
			{
				canvas.closeStore(canvas.recordStore);
				canvas.recordStore = null;
			}
		}
		notifyDestroyed();
	}

	// Called from application manager to pause activity
	public final void pauseApp()
	{
		notifyPaused();
		canvas.pauseGame();
	}

	// Called from application manager to start or resume activity
	public final void startApp()
	{
		if (display == null)
		{
			display = Display.getDisplay(this);
		}
		if (canvas == null)
		{
			canvas = new GameCanvas();
			display.setCurrent(canvas);
			new Thread(canvas).start();
		}
		else
		{
			display.setCurrent(canvas);
			canvas.resumeGame();
		}
	}

	// MIDLET instance.
	static KoDHX031211_182301960		instance;

	// Canvas that implements the game engine.
	static GameCanvas			canvas =null;
	
	static Display display = null;
}
