package app.browser;

import java.util.TimerTask;

/**
 * A job on MainCanvas's timer. Kinds: 0 key-repeat tick, 1 progress, 2 clock, 4 end of a pending
 * speed-dial key, 5 one frame, 6 open url, 24 fade.
 */
public final class Task extends TimerTask {

	public static boolean frameQueued;
	public String url;
	private final int kind;

	public Task(final int kind) {
		this.kind = kind;
	}

	public final void run() {
		final MainCanvas canvas = MainCanvas.instance;
		if (canvas == null) return;
		switch (kind) {
			case 0:
				canvas.tickAnimation();
				break;
			case 2:
				canvas.updateClock();
				canvas.repaintCommandBar();
				break;
			case 4:
				canvas.pendingSoftKey = 0;
				canvas.repaintCommandBar();
				break;
			case 5:
				frameQueued = false;
				canvas.repaint();
				break;
			case 6:
				synchronized (canvas) {
					MainCanvas.topTab().navigate(url, null, null);
					if (MainCanvas.pendingTask == this) MainCanvas.pendingTask = null;
				}
				break;
			default:
				canvas.repaintCommandBar();
				break;
		}
	}

	/** Asks for one repaint soon; while one is queued, further requests are folded into it. */
	public static void requestFrame() {
		if (frameQueued || MainCanvas.instance == null) return;
		frameQueued = true;
		MainCanvas.instance.timer.schedule(new Task(5), 30);
	}

	/** Asks for the next animation frame while the page's tab is still scrolling. */
	public static void scheduleFrame(final Page page) {
		if (page != null && page.tab.isScrolling()) requestFrame();
	}

	/** Tabs came or went: the soft keys follow the new top tab. */
	public static void notifyChange() {
		if (MainCanvas.instance != null) MainCanvas.instance.repaintCommandBar();
	}
}
