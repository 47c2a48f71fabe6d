/*
 * Browsing is exercised end to end: a local HTTP server serves fixed pages, and each test drives
 * the running MIDlet through menu items, typed addresses, key and pointer events. It then polls
 * canvas and page state until the expected page appears. The MIDlet and server start once for the
 * class, so tabs, history and pages carry over from one test to the next. The /slow page sends its
 * text in two parts, and /loop redirects to itself.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowseTest {

	static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Starts the MIDlet only if none is running yet.
		Host.start();
		base = Host.serve("/a", 200, null, "<html><title>Page A</title><body><p>Hello <a href=\"b\">to B</a></body></html>");
		Host.serve("/b", 200, null, "<title>Page B</title>Second");
		Host.serve("/moved", 302, "/b", "");
		Host.serve("/missing", 404, null, "no");
		// Redirects to itself, so only the client's redirect limit ends the chain.
		Host.serve("/loop", 302, "/loop", "");
		// The text before the '|' is sent at once and the rest after Host.delay ms, so a load can
		// be caught halfway.
		Host.serve("/slow", 200, null, "<title>Slow</title>First part. |Second part.");
		// Forty repeated paragraphs put the final link far down the page, so the pointer test has
		// to scroll to reach it.
		Host.serve("/long", 200, null, "<title>Long</title>" + "<p>A line of text.".repeat(40) + "<p><a href=\"b\">to B</a>");
	}

	@Test
	public void openingAnAddressShowsItsTitleAndTextAndRecordsIt() throws Exception {
		final Page p = Host.open(base + "/a");
		assertEquals("Page A", p.title);
		Host.menu(92);
		Host.type(base.substring(7) + "/b");
		Host.until("a bare address", () -> (base + "/b").equals(MainCanvas.currentPage().url));
		assertTrue(Host.text(p).contains("Hello "));
		// Index 1 holds /a, one place below the newer /b.
		assertEquals(base + "/a", Tab.entryAt(MainCanvas.recentEntries, 1)[0]);
		// Painting the screen updates the soft-key command indexes checked below.
		Host.screen();
		assertEquals(0, MainCanvas.leftCommandIndex);
		assertEquals(12, MainCanvas.rightCommandIndex);
	}

	@Test
	public void followingALinkAndGoingBack() throws Exception {
		final Page a = Host.open(base + "/a");
		Host.screen();
		Host.key(-2);
		Host.screen();
		// After the key press and repaint, the center command index reflects focus on the page's
		// link.
		assertEquals(29, MainCanvas.centerCommandIndex);
		Host.key(-5);
		Host.until("page B", () -> "Page B".equals(MainCanvas.currentPage().title));
		Host.screen();
		Host.key(-7);
		// Going back must restore the very same Page object, not a freshly loaded copy.
		Host.until("page A again", () -> MainCanvas.currentPage() == a);
	}

	@Test
	public void stopEndsTheLoadAndKeepsWhatArrived() throws Exception {
		// the rest comes 15 s later: a stop that waits for it, or holds the canvas, takes too long
		Host.delay = 15000;
		// The finally resets the delay, so later tests get their full answers at once.
		try {
			Host.menu(92);
			Host.type(base + "/slow");
			Host.until("the first part", () -> {
				// A page that is still loading with received > 0 means the first part arrived but
				// the rest has not.
				final Page p = MainCanvas.instance.findTab(1).loading;
				return p != null && p.received > 0;
			});
			Host.screen();
			assertEquals(3, MainCanvas.rightCommandIndex);
			final long stopped = System.currentTimeMillis();
			Host.key(-7);
			Host.until("the part that arrived", () -> "Slow".equals(MainCanvas.currentPage().title));
			// The stop must take effect within 5 s, well short of the 15 s the rest would take.
			assertTrue(System.currentTimeMillis() - stopped < 5000);
			assertTrue(Host.text(MainCanvas.currentPage()).contains("First part."));
			// Only the text that arrived before the stop is kept.
			assertFalse(Host.text(MainCanvas.currentPage()).contains("Second"));
		} finally {
			Host.delay = 0;
		}
	}

	@Test
	public void releasedPagesLoadAgainOnBack() throws Exception {
		Host.open(base + "/a");
		Host.open(base + "/b");
		// Releases held pages, so the back step below has to fetch /a from the server again, as
		// lastRequest shows.
		MainCanvas.instance.recoverMemory(2);
		Host.key(-7);
		Host.until("page A loaded again", () -> "Page A".equals(MainCanvas.currentPage().title));
		assertEquals("/a", Host.lastRequest);
	}

	@Test
	public void aTapOpensALinkADragScrollsAndALongPressOpensTheMenu() throws Exception {
		final Page p = Host.open(base + "/long");
		Host.screen();
		final MainCanvas c = MainCanvas.instance;
		// Press, drag and release move the pointer up by 80 pixels (100 to 20), which scrolls the
		// page down; the check allows for at least 60.
		c.pointerPressed(60, 100);
		c.pointerDragged(60, 60);
		c.pointerReleased(60, 20);
		Host.screen();
		assertTrue(p.scrollY >= 60);
		c.pointerPressed(60, 100);
		// Holding the pointer 1.3 s without releasing it counts as a long press here and opens the
		// menu.
		Thread.sleep(1300);
		Host.until("the menu", () -> MainCanvas.topTab().hasType(2));
		c.pointerReleased(60, 100);
		Host.key(-7);
		Host.until("the page", () -> MainCanvas.topTab().hasType(1));
		// The last render-cache entry holds the link's box, with its x in slot 0 and its page y in
		// slot 1.
		final int[] link = (int[]) ((Object[]) p.renderCache.lastElement())[1];
		for (int i = 0; i < 10; i++) Host.key(-4);
		Thread.sleep(300);
		Host.screen();
		// Turns the link's page y into a screen y: add the soft-key bar height, subtract the
		// scroll, and add 2 px to land inside the link. With a bar of 20, a link at 700 and a
		// scroll of 650, y is 72.
		final int y = MainCanvas.softKeyBarHeight + link[1] - p.scrollY + 2;
		c.pointerPressed(link[0] + 2, y);
		c.pointerReleased(link[0] + 2, y);
		Host.until("page B", () -> "Page B".equals(MainCanvas.currentPage().title));
	}

	@Test
	public void theAddressBoxCommands() throws Exception {
		final MainCanvas c = MainCanvas.instance;
		Host.open(base + "/b");
		Host.menu(92);
		Host.until("the address box", () -> Browser.display.getCurrent() instanceof TextBox);
		final TextBox box = (TextBox) Browser.display.getCurrent();
		// Command 18 fills the box with the current page's address, and command 11 clears it, as
		// the asserts show.
		c.commandAction(MainCanvas.commands[18], box);
		assertEquals(base + "/b", box.getString());
		c.commandAction(MainCanvas.commands[11], box);
		assertEquals("", box.getString());
		// Command 15 swaps the box for the list of recent addresses, newest first; selecting an
		// entry returns to the same box with that address filled in.
		c.commandAction(MainCanvas.commands[15], box);
		Host.until("the recent addresses", () -> Browser.display.getCurrent() instanceof List);
		final List recent = (List) Browser.display.getCurrent();
		assertEquals(base + "/b", recent.getString(0));
		c.commandAction(List.SELECT_COMMAND, recent);
		Host.until("the address box", () -> Browser.display.getCurrent() == box);
		assertEquals(base + "/b", box.getString());
		// Command 10 closes the box and brings back the canvas.
		c.commandAction(MainCanvas.commands[10], box);
		Host.until("the page", () -> Browser.display.getCurrent() == c);
	}

	@Test
	public void aRedirectIsFollowed() throws Exception {
		final Page p = Host.open(base + "/moved");
		// The 302 from /moved is followed to /b, and getLocation reports that final address rather
		// than the one asked for.
		assertEquals("Page B", p.title);
		assertEquals(base + "/b", p.getLocation());
	}

	@Test
	public void aFourthRedirectFails() throws Exception {
		Host.menu(92);
		Host.type(base + "/loop");
		Host.until("the message", () -> MainCanvas.topTab().hasType(4) && MainCanvas.currentPage() != null);
		assertTrue(Host.text(MainCanvas.currentPage()).contains(base + "/loop (302)"));
		// Four requests to /loop: the first one plus three followed redirects, after which the
		// fourth redirect is refused.
		assertEquals(4, Host.requests("/loop"));
		Host.key(-7);
	}

	@Test
	public void anAddressThatFailsShowsAMessageAndKeepsThePage() throws Exception {
		final Page a = Host.open(base + "/a");
		Host.menu(92);
		Host.type(base + "/missing");
		Host.until("the message", () -> MainCanvas.topTab().hasType(4));
		// An internal message address replaces the failed one, while the page tab keeps page A
		// underneath.
		assertEquals("nint:70", MainCanvas.currentPage().url);
		assertTrue(Host.text(MainCanvas.currentPage()).contains(base + "/missing (404)"));
		assertEquals(a, MainCanvas.instance.findTab(1).page);
		Host.key(-7);
		Host.until("the message closed", () -> MainCanvas.topTab().hasType(1));
	}
}
