/*
 * Checks the browser's life cycle: a fresh start shows the "nint:65" page with fixed soft-key
 * indexes, a pause and resume keep the same canvas on the display, and exit writes the history
 * before a restart builds a new canvas with a single tab.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

	@Test
	public void startPageIsOnScreenWithItsSoftKeys() throws Exception {
		Host.restart();
		Host.screen();
		assertEquals("nint:65", MainCanvas.currentPage().url);
		assertEquals(0, MainCanvas.leftCommandIndex);
		assertEquals(12, MainCanvas.rightCommandIndex);
		assertEquals(23, MainCanvas.centerCommandIndex);
	}

	@Test
	public void aResumeAfterAPauseKeepsTheScreen() throws Exception {
		Host.start();
		final MainCanvas canvas = MainCanvas.instance;
		Browser.instance.pauseApp();
		Browser.instance.startApp();
		assertTrue(MainCanvas.instance == canvas);
		assertEquals(canvas, Browser.display.getCurrent());
	}

	@Test
	public void exitWritesTheHistoryAndTheBrowserStartsAgain() throws Exception {
		Host.start();
		final String base = Host.serve("/exit", 200, null, "<title>Bye</title>bye");
		Host.open(base + "/exit");
		final MainCanvas first = MainCanvas.instance;
		// Menu item 59 sets Browser.quitting once the browser has finished exiting.
		Host.menu(59);
		Host.until("the end", () -> Browser.quitting);
		final RecordStore rs = RecordStore.openRecordStore("h1", false);
		// The first history record starts with the address and the title, each followed by a tab.
		assertTrue(new String(rs.getRecord(1), "UTF-8").startsWith(base + "/exit\tBye\t"));
		rs.closeRecordStore();
		Host.restart();
		assertTrue(MainCanvas.instance != first);
		assertEquals(1, MainCanvas.tabs.size());
		assertEquals("nint:65", MainCanvas.currentPage().url);
	}
}
