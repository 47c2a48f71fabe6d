package app.browser;

/**
 * Records the classes whose statics must be set anew when the MIDlet is started again in the
 * same VM: 0 Browser, 4 MainCanvas.
 */
public final class Static {

	private static int registered;
	private static boolean used;

	public static void regClass(final int id) {
		registered |= 1 << id;
	}

	/** Called by each new MIDlet instance; the second and later reset what the first left. */
	public static synchronized void restart() {
		if (used) {
			if ((registered & 1) != 0) {
				Browser.clears();
				Browser.cinitclone();
			}
			if ((registered & 1 << 4) != 0) {
				MainCanvas.clears();
				MainCanvas.cinitclone();
			}
		}
		used = true;
	}
}
