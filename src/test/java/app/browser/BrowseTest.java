package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowseTest {

	static String base;

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		base = Host.serve("/a", 200, null, "<html><title>Page A</title><body><p>Hello <a href=\"b\">to B</a></body></html>");
		Host.serve("/b", 200, null, "<title>Page B</title>Second");
		Host.serve("/moved", 302, "/b", "");
		Host.serve("/missing", 404, null, "no");
	}

	@Test
	public void openingAnAddressShowsItsTitleAndTextAndRecordsIt() throws Exception {
		final Page p = Host.open(base + "/a");
		assertEquals("Page A", p.title);
		assertTrue(Host.text(p).contains("Hello "));
		assertEquals(base + "/a", Tab.entryAt(MainCanvas.recentEntries, 0)[0]);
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
		assertEquals(29, MainCanvas.centerCommandIndex);
		Host.key(-5);
		Host.until("page B", () -> "Page B".equals(MainCanvas.currentPage().title));
		Host.screen();
		Host.key(-7);
		Host.until("page A again", () -> MainCanvas.currentPage() == a);
	}

	@Test
	public void aRedirectIsFollowed() throws Exception {
		final Page p = Host.open(base + "/moved");
		assertEquals("Page B", p.title);
		assertEquals(base + "/b", p.getLocation());
	}

	@Test
	public void anAddressThatFailsShowsAMessageAndKeepsThePage() throws Exception {
		final Page a = Host.open(base + "/a");
		Host.menu(92);
		Host.type(base + "/missing");
		Host.until("the message", () -> MainCanvas.topTab().hasType(4));
		assertEquals("nint:70", MainCanvas.currentPage().url);
		assertTrue(Host.text(MainCanvas.currentPage()).contains(base + "/missing (404)"));
		assertEquals(a, MainCanvas.instance.findTab(1).page);
		Host.key(-7);
		Host.until("the message closed", () -> MainCanvas.topTab().hasType(1));
	}
}
