import javax.microedition.midlet.MIDlet;

public final class Launcher extends MIDlet
{
	static PlayCanvas cache = null;

	//startApp may run again after a pause; the screen is set up only once.
	boolean pendingInit = true;

	static Launcher instance;

	public Launcher()
	{
		// Kept static so quit can reach the running MIDlet.
		instance = this;
		cache = new PlayCanvas();
	}

	public final void destroyApp(boolean unconditional) { notifyDestroyed(); }
	public final void pauseApp() { notifyPaused(); }

	public static void quit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		// Clears instance, so quit can run only once.
		instance = null;
	}

	public final void startApp()
	{
		if (pendingInit)
		{
			cache.initScreen();
			pendingInit = false;
		}
	}
}
