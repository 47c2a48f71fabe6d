/*
 * Empty abstract base over the MIDP canvas; subclasses still supply paint.
 */
package lib;

public abstract class Canvas extends javax.microedition.lcdui.Canvas {
}
