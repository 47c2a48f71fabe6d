/*
 * Passes title, text, image and type unchanged to the MIDP alert it extends.
 */
package lib;

import javax.microedition.lcdui.Image;

public class Alert extends javax.microedition.lcdui.Alert {

	public Alert(final String title, final String text, final Image image, final javax.microedition.lcdui.AlertType type) {
		super(title, text, image, type);
	}
}
