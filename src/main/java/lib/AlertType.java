/*
 * Holds only the MIDP INFO alert type; the private constructor blocks instances.
 */
package lib;

public final class AlertType {

	public static final javax.microedition.lcdui.AlertType INFO = javax.microedition.lcdui.AlertType.INFO;

	private AlertType() {
	}
}
