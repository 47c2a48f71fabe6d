package lib;

import app.browser.Static;

/**
 * The program's MIDlet base. A new instance in a VM where an earlier one has run resets the
 * registered classes' statics first, so that the program starts clean again.
 */
public abstract class MIDlet extends javax.microedition.midlet.MIDlet {

	protected MIDlet() {
		Static.restart();
	}
}
