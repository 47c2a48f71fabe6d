/*
 * Checks the browser's rules piece by piece: resolving and normalizing addresses, parsing a subset
 * of markup into a list of items, wrapping words in a layout and finding the item under a point,
 * and writing a list of entries to a record and reading it back. Host.start() runs once before all
 * tests, so MainCanvas.instance and its tab 1 exist for each new Page. One test also drives the
 * running browser against a page served by Host to check how a GET form builds its request.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void linksResolveAgainstThePageAddress() {
		// The base has a query and a fragment; relative references drop both, so "d.html" replaces
		// only the last path segment, while "?y=2" keeps the path and swaps the query.
		final String base = "http://h:8/a/b/c.html?x=1#f";
		assertEquals("http://h:8/a/b/d.html", Tab.resolve(base, "d.html"));
		assertEquals("http://h:8/a/e", Tab.resolve(base, "../e"));
		assertEquals("http://h:8/a/b/", Tab.resolve(base, "./"));
		assertEquals("http://h:8/z", Tab.resolve(base, "/z"));
		assertEquals("http://h:8/a/b/c.html?y=2", Tab.resolve(base, "?y=2"));
		assertEquals("http://other/p", Tab.resolve(base, "//other/p"));
		assertEquals("https://s/", Tab.resolve(base, "https://s/"));
		// A base with no path resolves as if its path were "/".
		assertEquals("http://h/x", Tab.resolve("http://h", "x"));
		// Normalizing trims the spaces and adds an http scheme, while a "nint:" address is left as
		// it is.
		assertEquals("http://localhost:8000/", Tab.normalizeUrl(" localhost:8000/ "));
		assertEquals("nint:65", Tab.normalizeUrl("nint:65"));
	}

	@Test
	public void theMarkupSubset() throws Exception {
		final Page p = new Page(MainCanvas.instance.findTab(1), "http://h/");
		p.parse("<HTML><Title>T &amp; t</Title><script>x<y</script><style>p{}</style>"
				+ "<h1>Head</h1>a&lt;b&gt;&quot;&#65;&nbsp;<a href='l.html'>link</a>"
				+ "<form action=/f><input name=n value=\"v w\"><input type=hidden name=h value=1>"
				+ "<input type=password name=p><INPUT TYPE=SUBMIT VALUE=Go></form><unknown>end");
		assertEquals("T & t", p.title);
		final String text = Host.text(p);
		// Host.text gives each item as a line of two fields, its text or value and then its link
		// or field name, with null where one is absent; script and style content does not appear,
		// and entities are decoded except &nbsp;.
		assertTrue(text, text.startsWith("null null\nHead null\nnull null\na<b>\"A&nbsp; null\nlink l.html\n"));
		assertTrue(text, text.contains("v w n\n1 h\n p\nGo null\nnull null\nend null"));
		// Item 6 is the first input, and its element 3 is the form it belongs to, holding the
		// action and a method that defaults to "get" when none is given.
		final Object[] form = (Object[]) ((Object[]) p.items.elementAt(6))[3];
		assertEquals("/f", form[0]);
		assertEquals("get", form[1]);
		assertEquals(2, Page.textFields(form));
		// Item 8 is replaced by a password field holding "abc", so its three characters are shown
		// as "***".
		p.items.setElementAt(new Object[] {new Integer(Page.FIELD), "abc", "p", form, new Integer(Page.INPUT_PASSWORD)}, 8);
		assertEquals("***", Page.shownText((Object[]) p.items.elementAt(8)));
		// a tag's name ends at any white space
		p.parse("<a\nhref=\"/next\">Next</a><p\t>");
		assertEquals("Next /next\nnull null\n", Host.text(p));
		// a GET form's fields replace the query of its action's address
		final String base = Host.serve("/search", 200, null, "<form action=\"\"><input name=\"q\"></form>");
		Host.open(base + "/search?q=old");
		// The wait needs two requests to /search: the first page load and then the form's
		// submission.
		FormTest.edit(1, "new");
		Host.until("the search", () -> Host.requests("/search") == 2);
		assertEquals("/search?q=new", Host.lastRequest);
	}

	@Test
	public void layoutWrapsWordsAndTheFocusSkipsWhatCannotBeFocused() throws Exception {
		final Tab tab = MainCanvas.instance.findTab(1);
		final Page p = new Page(tab, "http://h/");
		p.parse("one two three four five six seven eight nine ten <a href=x>first</a> text <input type=hidden name=h> <a href=y>second</a>");
		p.layout(60);
		int lines = 0, last = -1;
		for (int i = 0; i < p.renderCache.size(); i++) {
			final int[] r = (int[]) ((Object[]) p.renderCache.elementAt(i))[1];
			// Each box's x plus width stays within the 60 wide layout, unless the box starts at x
			// 3.
			assertTrue(r[0] + r[2] <= 60 || r[0] == 3);
			if (r[1] != last) lines++;
			last = r[1];
		}
		// A change of y marks a new line, so more than three lines shows the text was wrapped.
		assertTrue(lines > 3);
		assertEquals(-1, p.itemAt(1000, 1000));
		// The point at the last box's x and y maps to an item that can take the focus.
		assertTrue(Page.focusable((Object[]) p.items.elementAt(p.itemAt(((int[]) ((Object[]) p.renderCache.lastElement())[1])[0], last))));
	}

	@Test
	public void aListKeepsItsEntriesThroughItsRecord() {
		final Vector list = new Vector();
		final Object[] e = Tab.createEntry();
		e[0] = "http://h/a";
		e[1] = "A\ttitle";
		e[5] = new Integer('S');
		e[6] = new Integer(1);
		list.addElement(e);
		list.addElement(Tab.createEntry());
		Tab.writeRecord("t1", list);
		final Vector back = Tab.loadList(true, "t1", 0);
		assertEquals(2, back.size());
		assertEquals("http://h/a", Tab.entryAt(back, 0)[0]);
		// The tab in the title comes back as a space.
		assertEquals("A title", Tab.entryAt(back, 0)[1]);
		assertEquals('S', Tab.getIntField(Tab.entryAt(back, 0), 5));
		assertTrue(Tab.entryHasFlag(Tab.entryAt(back, 0), 1));
		// An entry left empty comes back with a null address.
		assertEquals(null, Tab.entryAt(back, 1)[0]);
		assertEquals(null, Tab.loadList(true, "", 0));
		assertEquals(2, Tab.loadList(false, null, 67).size());
	}
}
