/*
 * Drives the running browser to save a served page to a file, and checks that the menu has no save
 * item without a file system. BODY is served at /keep once before the tests, and base holds the
 * server's address for them.
 */
package app.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {

	static final String BODY = "<title>Keep</title>Keep this page.";
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		base = Host.serve("/keep", 200, null, BODY);
	}

	@Test
	public void savingAPageWritesItsBytesToAFile() throws Exception {
		Host.open(base + "/keep");
		Host.menu(94);
		Host.until("the save page", () -> "nint:60".equals(MainCanvas.currentPage().url));
		// Menu item 94 opens the save page at "nint:60", which starts with params "s=0".
		assertEquals("s=0", MainCanvas.currentPage().params);
		Host.key(-2);
		Host.key(-5);
		Host.type("kept.html");
		// After the name is typed, the params report success and the name, and a second tab is
		// open.
		Host.until("saved", () -> "s=1&u=kept.html".equals(MainCanvas.currentPage().params));
		assertEquals(2, MainCanvas.tabs.size());
		final File root = new File(System.getProperty("user.home"), ".microemulator/filesystem");
		File saved = null;
		// Each folder under the emulator's file system root is searched, since the test does not
		// fix which one receives the file.
		for (final File r : root.listFiles()) {
			if (new File(r, "kept.html").exists()) saved = new File(r, "kept.html");
		}
		assertArrayEquals(BODY.getBytes("UTF-8"), Files.readAllBytes(saved.toPath()));
		Host.key(-7);
	}

	@Test
	public void withoutAFileSystemTheMenuHasNoSavePage() throws Exception {
		final FileTransfer ft = MainCanvas.fileTransfer;
		try {
			MainCanvas.fileTransfer = null;
			Tab.fileApiEnabled = false;
			Tab.buildMenus();
			MainCanvas.instance.commandAction(MainCanvas.commands[0], MainCanvas.instance);
			Host.until("the menu", () -> MainCanvas.topTab().hasType(2) && MainCanvas.currentPage() != null);
			assertFalse(Host.text(MainCanvas.currentPage()).contains("nint:94"));
			assertTrue(Host.text(MainCanvas.currentPage()).contains("nint:93"));
			Host.key(-7);
		} finally {
			MainCanvas.fileTransfer = ft;
			Tab.fileApiEnabled = true;
			Tab.buildMenus();
		}
	}
}
