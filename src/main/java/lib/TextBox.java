/*
 * Passes title, initial text, maximum size and input constraints unchanged to the MIDP text box.
 */
package lib;

public class TextBox extends javax.microedition.lcdui.TextBox {

	public TextBox(final String title, final String text, final int maxSize, final int constraints) {
		super(title, text, maxSize, constraints);
	}
}
