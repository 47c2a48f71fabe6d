package app.browser;

/** A request to save the page at url of the parent tab; attempts bounds the wait for the file. */
public final class PageRequest {

	public Tab parent;
	public String url;
	public int attempts;
	public boolean loading;

	public PageRequest(final Tab parent, final String url) {
		this.parent = parent;
		this.url = url;
		attempts = 50;
	}
}
