/*
 * Runs the application's lifecycle and holds static state that other classes read: the running
 * instance, its display and a quitting flag. startApp always records the instance and display. On
 * resume after a pause it does nothing more; otherwise it builds MainCanvas only once. destroyApp
 * flushes tabs and saves recent entries before clearing the started flag.
 */
package app.browser;

import lib.Display;
import lib.MIDlet;

public class Browser extends MIDlet {

	public static Display display;
	private boolean paused;
	private static boolean started;
	public static boolean quitting;
	public static Browser instance;

	static {
		Static.regClass(0);
		cinitclone();
	}

	public static void cinitclone() {
	}

	/**
	 * Resetting started lets a later startApp build a new MainCanvas.
	 */
	public static void clears() {
		display = null;
		started = false;
		quitting = false;
		instance = null;
	}

	/**
	 * Needs startApp to have run first, since instance is only set there.
	 */
	public static void exit() {
		instance.destroyApp(false);
		instance.notifyDestroyed();
	}

	public void pauseApp() {
		paused = true;
	}

	public void startApp() {
		instance = this;
		display = Display.getDisplay(this);
		// A resume after pauseApp only clears the flag, so the existing canvas is kept.
		if (paused) {
			paused = false;
			return;
		}
		if (started) return;
		started = true;
		new MainCanvas();
	}

	public void destroyApp(final boolean force) {
		quitting = true;
		if (MainCanvas.instance != null) {
			Tab.flush(true);
			Tab.writeRecord("h1", MainCanvas.recentEntries);
			// The timer is left running while Tab.saving is set.
			if (!Tab.saving) MainCanvas.instance.timer.cancel();
		}
		started = false;
	}

}
