/*
 * Extends the LCDUI List, adding only a constructor that passes its title and type straight
 * through.
 */
package lib;

public class List extends javax.microedition.lcdui.List {

	public List(final String title, final int type) {
		super(title, type);
	}
}
