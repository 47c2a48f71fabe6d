/*
 * Each method forwards one call to the MIDP display held in the final field and returns its result
 * unchanged. getDisplay builds a new wrapper on every call, but all wrappers for one MIDlet share
 * its single MIDP display.
 */
package lib;

import javax.microedition.lcdui.Displayable;

/** Wraps the MIDP display of a MIDlet. */
public final class Display {

	private final javax.microedition.lcdui.Display display;

	private Display(final javax.microedition.lcdui.Display display) {
		this.display = display;
	}

	public static Display getDisplay(final MIDlet m) {
		return new Display(javax.microedition.lcdui.Display.getDisplay(m));
	}

	public void setCurrent(final Displayable d) {
		display.setCurrent(d);
	}

	/**
	 * Shows the alert first, then the given screen once the alert is dismissed.
	 */
	public void setCurrent(final javax.microedition.lcdui.Alert a, final Displayable next) {
		display.setCurrent(a, next);
	}

	public Displayable getCurrent() {
		return display.getCurrent();
	}

	public boolean vibrate(final int duration) {
		return display.vibrate(duration);
	}

	public int numAlphaLevels() {
		return display.numAlphaLevels();
	}

	public int numColors() {
		return display.numColors();
	}
}
