/*
 * The tests cover the browser's lists (main menu, bookmarks, search engines and the other
 * deletable lists) and settings that persist across a restart. Before each test, the MIDlet is
 * brought to a known state: one tab, no rotation, no full-screen content, no load in progress, and
 * an internal page on the page tab. Helpers read the first record of a record store as UTF-8 text
 * and step the focus to a given link.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class ListsTest {

	static String base;

	@Before
	public void start() throws Exception {
		Host.start();
		base = Host.serve("/list", 200, null, "<title>Listed</title>text");
		while (MainCanvas.tabs.size() > 1) MainCanvas.instance.closeTab(top());
		// Menu items 96 and 83 toggle these settings, so they run only when the setting is on.
		if (Tab.rotated) Host.menu(96);
		if (Tab.fullScreenContent) Host.menu(83);
		// Waits for any earlier load to finish so that it cannot overtake the navigation below.
		Host.until("no load", () -> MainCanvas.instance.findTab(1).loading == null);
		MainCanvas.instance.findTab(1).navigate(Tab.internalUrl(65), null, null);
	}

	static Tab top() {
		return MainCanvas.topTab();
	}

	static String record(final String store) throws Exception {
		// Opens without creating, so a missing store throws RecordStoreException; record 1 is the
		// first record id in MIDP.
		final RecordStore rs = RecordStore.openRecordStore(store, false);
		final byte[] b = rs.getRecord(1);
		// A record with no data reads as null and is treated as empty text.
		final String s = b == null ? "" : new String(b, "UTF-8");
		rs.closeRecordStore();
		return s;
	}

	/** Moves the focus down to the link to href. */
	static void focus(final String href) throws Exception {
		// Tries up to 20 focus steps; slot 2 of the focused item holds its link target.
		for (int i = 0; i < 20; i++) {
			final Object[] item = MainCanvas.currentPage().focusedItem();
			if (item != null && href.equals(item[2])) return;
			Host.key(-2);
		}
		throw new AssertionError("no link to " + href);
	}

	@Test
	public void theMainMenuOpensItsItemsAndBackClosesIt() throws Exception {
		Host.key(-6);
		Host.until("the menu", () -> top().hasType(2));
		Host.screen();
		assertEquals(1, MainCanvas.leftCommandIndex);
		assertEquals(4, MainCanvas.rightCommandIndex);
		Host.key(-7);
		Host.until("the menu closed", () -> top().hasType(1));
		Host.key(-6);
		Host.until("the menu", () -> top().hasType(2));
		focus("nint:90");
		Host.key(-6);
		Host.until("the bookmarks", () -> "nint:90".equals(MainCanvas.currentPage().url));
		assertEquals(1, MainCanvas.tabs.size());
	}

	@Test
	public void aMessageShowsItsTextAndBackClosesIt() throws Exception {
		MainCanvas.instance.showAlert("Something happened");
		Host.until("the message", () -> top().hasType(4));
		assertTrue(Host.text(MainCanvas.currentPage()).contains("Something happened"));
		Host.screen();
		assertEquals(4, MainCanvas.rightCommandIndex);
		Host.key(-7);
		Host.until("the message closed", () -> top().hasType(1));
	}

	@Test
	public void addBookmarkThenOpenAndDeleteItFromTheList() throws Exception {
		Host.open(base + "/list");
		Host.menu(93);
		// Polls until the new bookmark shows up in the in-memory list.
		Host.until("the bookmark", () -> Tab.containsEntry(new Object[] {base + "/list"}, Tab.bookmarks));
		// The stored line holds the address and the title separated by a tab.
		assertTrue(record("b1").contains(base + "/list\tListed"));
		Host.menu(90);
		Host.until("the bookmarks", () -> "nint:90".equals(MainCanvas.currentPage().url));
		focus(base + "/list");
		Host.screen();
		assertEquals(2, MainCanvas.leftCommandIndex);
		Host.key(-6);
		Host.until("the item menu", () -> "nint:68".equals(MainCanvas.currentPage().url));
		Host.key(-5);
		Host.until("the bookmark's page", () -> (base + "/list").equals(MainCanvas.currentPage().url));
		Host.menu(90);
		Host.until("the bookmarks", () -> "nint:90".equals(MainCanvas.currentPage().url));
		focus(base + "/list");
		// With the bookmark focused, the clear key opens the delete dialog; the first answer below
		// declines, and the second one confirms.
		Host.key(-8);
		Host.until("the delete dialog", () -> "nint:99".equals(MainCanvas.currentPage().url));
		Host.key(-7);
		Host.until("No", () -> top().hasType(1));
		Host.key(-8);
		Host.until("the delete dialog", () -> "nint:99".equals(MainCanvas.currentPage().url));
		Host.key(-6);
		Host.until("Yes", () -> top().hasType(1));
		assertFalse(Tab.containsEntry(new Object[] {base + "/list"}, Tab.bookmarks));
		assertFalse(record("b1").contains(base + "/list"));
		assertFalse(Host.text(MainCanvas.currentPage()).contains(base + "/list"));
	}

	@Test
	public void theClearKeyOpensTheDeleteDialogOfEachList() throws Exception {
		// Each pair holds a list's menu id and the internal id at which its delete dialog opens.
		final int[][] lists = {{91, 50}, {109, 43}, {136, 139}};
		Host.open(base + "/list");
		// Fills speed-dial slot 0 so that this list has an entry to delete.
		Tab.speedDials.setElementAt(new Object[] {base + "/list", "Listed", null, null, null, new Integer('S'), new Integer(1), null, null}, 0);
		for (int i = 0; i < lists.length; i++) {
			final int list = lists[i][0];
			Host.menu(list);
			Host.until("list " + list, () -> ("nint:" + list).equals(MainCanvas.currentPage().url));
			Host.key(-2);
			// In list 109, the clear key on the first item must open nothing and leave one tab, so
			// focus steps on to the entry that is deleted.
			if (list == 109) {
				Host.key(-8);
				assertEquals(1, MainCanvas.tabs.size());
				Host.key(-2);
			}
			Host.key(-8);
			final int dialog = lists[i][1];
			Host.until("dialog " + dialog, () -> ("nint:" + dialog).equals(MainCanvas.currentPage().url));
			Host.key(-6);
			Host.until("Yes", () -> top().hasType(1));
		}
		assertEquals(null, Tab.entryAt(Tab.speedDials, 0)[0]);
		// Deleting from the search-engine list leaves exactly one engine.
		assertEquals(1, Tab.searchEngines.size());
		assertFalse(Tab.containsEntry(new Object[] {base + "/list"}, MainCanvas.recentEntries));
	}

	@Test
	public void aSearchOpensTheChosenEngine() throws Exception {
		Host.serve("/engine", 200, null, "<title>Results</title>found");
		// Points the first search engine at the local server.
		Tab.entryAt(Tab.searchEngines, 0)[0] = base + "/engine?q=";
		Host.menu(109);
		Host.until("the search engines", () -> "nint:109".equals(MainCanvas.currentPage().url));
		Host.key(-2);
		Host.key(-5);
		Host.until("a text box", () -> Browser.display.getCurrent() instanceof TextBox);
		Host.type("cats");
		Host.until("the engine", () -> "Results".equals(MainCanvas.currentPage().title));
		assertEquals("/engine?q=", Host.lastRequest);
	}

	@Test
	public void rotationAndFullScreenLayOutAgainAndLastToTheNextStart() throws Exception {
		Host.open(base + "/list");
		Host.screen();
		// Keeps the current layout so it can be compared after rotation and full screen.
		final Object laidOut = MainCanvas.currentPage().renderCache;
		Host.menu(96);
		Host.menu(83);
		Host.screen();
		assertTrue(MainCanvas.currentPage().renderCache != laidOut);
		// Once rotated, the logical width equals the physical height.
		assertEquals(MainCanvas.physicalHeight, MainCanvas.logicalWidth);
		// The restart keeps the in-memory record stores, so both settings must survive it; the two
		// menu calls that follow toggle them off again for later tests.
		Host.restart();
		assertTrue(Tab.rotated);
		assertTrue(Tab.fullScreenContent);
		Host.menu(96);
		Host.menu(83);
	}
}
