package app.browser;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One document of a tab: its url, title, items (parsed from a small HTML subset), layout, soft
 * keys and load state. An item is an Object[]: [0] Integer kind, [1] text or value, [2] href or
 * field name, [3] the form (Object[]{action, method, Vector of fields}), [4] Integer field type.
 */
public final class Page {

	public static final int TEXT = 0, LINK = 1, FIELD = 2, SUBMIT = 3, BREAK = 4, LINE = 5;
	public static final int INPUT_TEXT = 0, INPUT_PASSWORD = 1, INPUT_HIDDEN = 2;
	private static final int MARGIN = 3;

	public static Image[] tabIcons;
	public static Image[] statusIcons;

	public final Tab tab;
	public String url;
	public String location;
	public String title;
	public String base;
	public String params;
	public String shortcutUrl;
	public int security;
	public long lastUsed;
	public Vector renderCache;
	public boolean fitToWidth = true;
	public int layoutWidth;
	public int contentHeight;
	public int leftCommand, rightCommand, savedLeftCommand, savedRightCommand;
	public char pageType;
	public boolean finished;
	public int loadState;
	public int status;
	public int received, total;
	public ByteArrayOutputStream body = new ByteArrayOutputStream();
	public Vector items = new Vector();
	public Vector entries;
	public int focus = -1;
	public int scrollY;

	public Page(final Tab tab, final String url) {
		this.tab = tab;
		this.url = url;
		pageType = Tab.specialPageId(url) != -1 ? 'i' : 'w';
		security = url.startsWith("https:") ? 3 : 0;
	}

	public final String getLocation() {
		return location != null ? location : url;
	}

	public final void release(final int level) {
		if (level >= 1) renderCache = null;
		if (level >= 2) items = new Vector();
	}

	public final int getTotal() {
		return total;
	}

	public final int getReceived() {
		return received;
	}

	public final int getProgress() {
		return Math.min(received, total);
	}

	public final boolean canZoom() {
		return !fitToWidth;
	}

	public final boolean hasShortcut() {
		return shortcutUrl != null;
	}

	public final String getShortcutUrl() {
		return shortcutUrl;
	}

	/** Internal pages show the skin's page icon; web pages have none. */
	public final Image getFavicon() {
		return pageType == 'i' && tabIcons != null ? tabIcons[0] : null;
	}

	public final void setStatus(final int s) {
		status = s;
		MainCanvas.requestRepaint();
	}

	public final void onResize() {
		renderCache = null;
	}

	/** Stops the sending of a form: the page keeps its place and gets its soft keys back. */
	public final void cancel() {
		if (!tab.submitting) return;
		tab.submitting = false;
		tab.stop(false);
		restoreCommands();
	}

	public final void restoreCommands() {
		setStatus(0);
		if (leftCommand == 24) {
			leftCommand = savedLeftCommand;
			rightCommand = savedRightCommand;
		}
	}

	/** Fills the field being edited; send also submits its form. False when no field is edited. */
	public final boolean handleInput(final String text, final boolean send) {
		final Object[] field = focusedItem();
		if (tab.state != 126 || field == null || kind(field) != FIELD) return false;
		tab.state = -1;
		field[1] = text;
		renderCache = null;
		if (send) submitForm((Object[]) field[3]);
		return true;
	}

	/** Sends the focused field's form with text as its value; 0 when the form cannot be sent. */
	public final int submit(final String text) {
		final Object[] field = focusedItem();
		if (field == null || kind(field) != FIELD) return 0;
		field[1] = text;
		renderCache = null;
		return submitForm((Object[]) field[3]);
	}

	/** A GET to the form's action with the names and values of its fields. */
	public final int submitForm(final Object[] form) {
		if (form == null || !"get".equals(form[1])) return 0;
		// the fields replace the query of the action's address
		final String action = Tab.resolve(getLocation(), (String) form[0]);
		final StringBuffer q = new StringBuffer(action.indexOf('?') < 0 ? action : action.substring(0, action.indexOf('?')));
		char sep = '?';
		final Vector fields = (Vector) form[2];
		for (int i = 0; i < fields.size(); i++) {
			final Object[] f = (Object[]) fields.elementAt(i);
			if (f[2] == null || kind(f) == SUBMIT && f != focusedItem()) continue;
			q.append(sep).append(Tab.urlEncode((String) f[2], true)).append('=').append(Tab.urlEncode((String) f[1], true));
			sep = '&';
		}
		tab.navigate(q.toString(), null, null);
		return 1;
	}

	public final Object[] focusedItem() {
		return focus >= 0 && focus < items.size() ? (Object[]) items.elementAt(focus) : null;
	}

	public static int kind(final Object[] item) {
		return ((Integer) item[0]).intValue();
	}

	public static boolean focusable(final Object[] item) {
		final int k = kind(item);
		return k == LINK || k == SUBMIT || k == FIELD && ((Integer) item[4]).intValue() != INPUT_HIDDEN;
	}

	/** The number of visible text fields in the form. */
	public static int textFields(final Object[] form) {
		int n = 0;
		final Vector fields = (Vector) form[2];
		for (int i = 0; i < fields.size(); i++) {
			final Object[] f = (Object[]) fields.elementAt(i);
			if (kind(f) == FIELD && ((Integer) f[4]).intValue() != INPUT_HIDDEN) n++;
		}
		return n;
	}

	private void add(final int kind, final String text, final String ref, final Object[] form, final int type) {
		final Object[] item = new Object[] {new Integer(kind), text, ref, form, new Integer(type)};
		items.addElement(item);
		if (form != null && (kind == FIELD || kind == SUBMIT)) ((Vector) form[2]).addElement(item);
	}

	/** Reads the markup into items and title. */
	public final void parse(final String s) {
		items = new Vector();
		renderCache = null;
		String href = null;
		Object[] form = null;
		final int n = s.length();
		int i = 0;
		while (i < n) {
			final int lt = s.indexOf('<', i);
			final int end = lt < 0 ? n : lt;
			if (end > i) {
				final String text = collapse(decode(s.substring(i, end)));
				if (text.trim().length() > 0 || text.length() > 0 && items.size() > 0) add(href != null ? LINK : TEXT, text, href, null, 0);
			}
			if (lt < 0) break;
			final int gt = s.indexOf('>', lt);
			if (gt < 0) break;
			final String tag = s.substring(lt + 1, gt);
			i = gt + 1;
			String name = tag.trim().toLowerCase();
			int sp = 0;
			while (sp < name.length() && name.charAt(sp) > ' ') sp++;
			name = name.substring(0, sp);
			if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
			if (name.equals("title") || name.equals("script") || name.equals("style")) {
				final int close = s.toLowerCase().indexOf("</" + name, i);
				final int stop = close < 0 ? n : close;
				if (name.equals("title")) title = collapse(decode(s.substring(i, stop))).trim();
				i = close < 0 ? n : s.indexOf('>', close) + 1;
			} else if (name.equals("br")) {
				add(LINE, null, null, null, 0);
			} else if (name.equals("a")) {
				href = attribute(tag, "href");
			} else if (name.equals("/a")) {
				href = null;
			} else if (name.equals("input")) {
				final String type = lower(attribute(tag, "type"), "text");
				final String value = attribute(tag, "value");
				if (type.equals("submit")) {
					add(SUBMIT, value != null ? value : Tab.getText(13), attribute(tag, "name"), form, 0);
				} else {
					add(FIELD, value != null ? value : "", attribute(tag, "name"), form,
							type.equals("password") ? INPUT_PASSWORD : type.equals("hidden") ? INPUT_HIDDEN : INPUT_TEXT);
				}
			} else if (isBlock(name)) {
				add(BREAK, null, null, null, 0);
				if (name.equals("form")) {
					final String action = attribute(tag, "action");
					form = new Object[] {action != null ? action : "", lower(attribute(tag, "method"), "get"), new Vector()};
				} else if (name.equals("/form")) {
					form = null;
				}
			}
		}
	}

	private static boolean isBlock(final String name) {
		final String n = name.startsWith("/") ? name.substring(1) : name;
		return n.equals("p") || n.equals("div") || n.equals("li") || n.equals("tr") || n.equals("form")
				|| n.length() == 2 && n.charAt(0) == 'h' && n.charAt(1) >= '1' && n.charAt(1) <= '6';
	}

	private static String lower(final String s, final String def) {
		return s == null ? def : s.toLowerCase();
	}

	/** The value of attribute name in a tag, quoted or not, entities decoded; null when absent. */
	static String attribute(final String tag, final String name) {
		final String t = tag.toLowerCase();
		int i = 0;
		while ((i = t.indexOf(name, i)) > 0) {
			final char before = t.charAt(i - 1);
			int j = i + name.length();
			while (j < t.length() && t.charAt(j) == ' ') j++;
			if ((before == ' ' || before == '\t' || before == '\n') && j < t.length() && t.charAt(j) == '=') {
				j++;
				while (j < t.length() && t.charAt(j) == ' ') j++;
				if (j >= t.length()) return "";
				final char q = t.charAt(j);
				int e;
				if (q == '"' || q == '\'') {
					e = t.indexOf(q, ++j);
				} else {
					e = j;
					while (e < t.length() && t.charAt(e) > ' ') e++;
					// the slash that closes <input name=x/> is not part of the value
					if (e == t.length() && e - j > 1 && t.charAt(e - 1) == '/') e--;
				}
				return decode(tag.substring(j, e < 0 ? t.length() : e));
			}
			i += name.length();
		}
		return null;
	}

	/** Decodes &amp; &lt; &gt; &quot; and &#N;; other entities stay as written. */
	static String decode(final String s) {
		if (s.indexOf('&') < 0) return s;
		final StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			final int semi = c == '&' ? s.indexOf(';', i) : -1;
			if (semi > i && semi - i < 10) {
				final String e = s.substring(i + 1, semi);
				int ch = -1;
				if (e.equals("amp")) ch = '&';
				else if (e.equals("lt")) ch = '<';
				else if (e.equals("gt")) ch = '>';
				else if (e.equals("quot")) ch = '"';
				else if (e.startsWith("#")) {
					try {
						ch = Integer.parseInt(e.substring(1));
					} catch (NumberFormatException x) {
					}
				}
				if (ch >= 0) {
					b.append((char) ch);
					i = semi;
					continue;
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	private static String collapse(final String s) {
		final StringBuffer b = new StringBuffer();
		boolean space = false;
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c <= ' ') {
				if (!space) b.append(' ');
				space = true;
			} else {
				b.append(c);
				space = false;
			}
		}
		return b.toString();
	}

	/**
	 * Wraps the items to width with the text font. Each piece on screen is an Object[]{String,
	 * int[]{x, y, w, h, item}} in renderCache.
	 */
	public final void layout(final int width) {
		final Font font = Tab.fonts[Tab.fontIndex(2)];
		final int lh = font.getHeight() + 1;
		final int space = font.charWidth(' ');
		final Vector pieces = new Vector();
		int x = MARGIN, y = MARGIN;
		for (int i = 0; i < items.size(); i++) {
			final Object[] item = (Object[]) items.elementAt(i);
			final int k = kind(item);
			if (k == BREAK || k == LINE) {
				if (x > MARGIN || k == LINE) {
					x = MARGIN;
					y += lh;
				}
			} else if (k == TEXT || k == LINK) {
				final String text = (String) item[1];
				int start = 0;
				while (start < text.length()) {
					while (start < text.length() && text.charAt(start) == ' ') {
						if (x > MARGIN) x += space;
						start++;
					}
					int e = text.indexOf(' ', start);
					if (e < 0) e = text.length();
					if (e == start) break;
					final String word = text.substring(start, e);
					final int ww = font.stringWidth(word);
					if (x + ww > width - MARGIN && x > MARGIN) {
						x = MARGIN;
						y += lh;
					}
					pieces.addElement(new Object[] {word, new int[] {x, y, ww, lh, i}});
					x += ww;
					start = e;
				}
			} else if (k != FIELD || ((Integer) item[4]).intValue() != INPUT_HIDDEN) {
				final String label = shownText(item);
				final int bw = Math.min(width - 2 * MARGIN, Math.max(k == FIELD ? 80 : 0, font.stringWidth(label) + 8));
				if (x + bw > width - MARGIN && x > MARGIN) {
					x = MARGIN;
					y += lh + 2;
				}
				pieces.addElement(new Object[] {label, new int[] {x, y, bw, lh + 1, i}});
				x += bw + space;
			}
		}
		contentHeight = y + lh + MARGIN;
		layoutWidth = width;
		renderCache = pieces;
	}

	/** A field shows its value, a password as stars; a button its label. */
	public static String shownText(final Object[] item) {
		final String s = (String) item[1];
		if (kind(item) != FIELD || ((Integer) item[4]).intValue() != INPUT_PASSWORD) return s;
		final StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) b.append('*');
		return b.toString();
	}

	/** The top and bottom of an item's pieces, or null when it has none. */
	public final int[] itemSpan(final int item) {
		int[] span = null;
		for (int i = 0; renderCache != null && i < renderCache.size(); i++) {
			final int[] r = (int[]) ((Object[]) renderCache.elementAt(i))[1];
			if (r[4] != item) continue;
			if (span == null) span = new int[] {r[1], r[1] + r[3]};
			span[1] = Math.max(span[1], r[1] + r[3]);
		}
		return span;
	}

	/** The item of the piece at x, y (page coordinates), or -1. */
	public final int itemAt(final int x, final int y) {
		for (int i = 0; renderCache != null && i < renderCache.size(); i++) {
			final int[] r = (int[]) ((Object[]) renderCache.elementAt(i))[1];
			if (x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3]) return r[4];
		}
		return -1;
	}
}
