/*
 * Runs one job on its own thread, chosen by the constructor through kind. Kind 1 navigates the
 * source request's parent to an overlay page with "s=0". Kind -1 asks fileTransfer about url and,
 * on a hit, opens the same overlay with "s=1" and the file name. Kind 0 closes the tab and hands
 * url to fileTransfer.
 */
package app.browser;

public final class ContentLoader extends Thread {

	private Tab engine;
	public String url;
	public int kind;
	public PageRequest request;
	public PageRequest source;

	/**
	 * kind stays 0 here, which selects the close-and-store branch.
	 */
	public ContentLoader(final Tab engine, final String url) {
		this.engine = engine;
		this.url = url;
	}

	public ContentLoader(final PageRequest request, final String url) {
		kind = -1;
		this.request = request;
		this.url = url;
	}

	/**
	 * url is left null, which the kind 1 branch never reads.
	 */
	public ContentLoader(final PageRequest request) {
		kind = 1;
		source = request;
	}

	public final void run() {
		// kind 1: reload overlay, kind -1: cached resource lookup, otherwise close the tab and store the url
		if (kind == 1) {
			source.parent.navigate("overlay:" + Tab.internalUrl(60), source.url, "s=0");
		} else if (kind == -1) {
			if (MainCanvas.fileTransfer.has(url, request.attempts)) {
				// For "a/b/page.txt" this gives "page.txt"; with no slash, -1 + 1 = 0 keeps the
				// whole url.
				final String s = url.substring(url.lastIndexOf('/') + 1);
				request.parent.navigate("overlay:" + Tab.internalUrl(60), request.url, "s=1&u=" + s);
			}
			// Cleared whether or not the lookup found the resource.
			request.loading = false;
		} else {
			MainCanvas.instance.closeTab(this.engine);
			MainCanvas.fileTransfer.store(url);
		}
	}

}
