/*
 * Form handling is tested against a local server that serves one page with three forms: a
 * one-field GET search, a login with a password, a hidden value and a submit button, and a form
 * with method post. The tests fill fields through the text box, then check the soft keys during
 * and after a send and the query the server received. Host.delay holds back each answer's text
 * after its '|' so that a send can be caught in progress, and fast() resets it after every test.
 */
package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class FormTest {

	static String base;

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		base = Host.serve("/form", 200, null, "<title>Form</title>"
				+ "<form action=\"find\" method=\"get\">Find <input name=\"q\"></form>"
				+ "<form action=\"/login\">User <input name=\"u\"> Pass <input type=\"password\" name=\"p\">"
				+ "<input type=\"hidden\" name=\"h\" value=\"1\"><input type=\"submit\" value=\"Log in\"></form>"
				+ "<form action=\"post\" method=\"post\">Note <input name=\"n\"></form>");
		// The '|' splits the answer so that the delay holds back its body text.
		Host.serve("/find", 200, null, "<title>Found</title>|found");
		Host.serve("/login", 200, null, "<title>Welcome</title>in");
		// its action has no page on the server: the answer is 404
		Host.serve("/lost", 200, null, "<form action=\"nowhere\">Lost <input name=\"q\"></form>");
	}

	@After
	public void fast() {
		Host.delay = 0;
	}

	/** Opens the form page and edits its n-th focusable item. */
	static void edit(final int n, final String text) throws Exception {
		// n presses step the focus to the n-th item, and the next key opens its text box.
		for (int i = 0; i < n; i++) Host.key(-2);
		Host.key(-5);
		Host.type(text);
	}

	@Test
	public void aOneFieldFormIsSentAtOnce() throws Exception {
		final Page form = Host.open(base + "/form");
		// A 500 ms delay keeps the send in progress long enough to see its soft keys.
		Host.delay = 500;
		edit(1, "red fox");
		Host.screen();
		assertEquals(24, MainCanvas.leftCommandIndex);
		assertEquals(3, MainCanvas.rightCommandIndex);
		Host.key(-6);
		Host.until("the page's soft keys", () -> {
			Host.screen();
			return MainCanvas.leftCommandIndex == 0 && MainCanvas.rightCommandIndex == 12;
		});
		Host.until("the answer", () -> "Found".equals(MainCanvas.currentPage().title));
		// Spaces are sent as '+', so "red fox" becomes q=red+fox on the relative action "find".
		assertEquals("/find?q=red+fox", Host.lastRequest);
		Host.key(-7);
		Host.until("the form", () -> MainCanvas.currentPage() == form);
	}

	/** After a send the form page has Menu and Back again, no status, and its tab sends no more. */
	static void assertSendEnded(final Page form) {
		Host.screen();
		assertEquals(0, MainCanvas.leftCommandIndex);
		assertEquals(12, MainCanvas.rightCommandIndex);
		assertEquals(0, form.status);
		assertFalse(form.tab.submitting);
	}

	@Test
	public void theFormPageGetsItsSoftKeysBackWhenTheSendingEnds() throws Exception {
		final Page form = Host.open(base + "/form");
		edit(1, "fox");
		Host.until("the answer", () -> "Found".equals(MainCanvas.currentPage().title));
		Host.key(-7);
		Host.until("the form", () -> MainCanvas.currentPage() == form);
		assertSendEnded(form);
		final Page lost = Host.open(base + "/lost");
		edit(1, "x");
		Host.until("the message", () -> MainCanvas.topTab().hasType(4));
		Host.key(-7);
		Host.until("the form", () -> MainCanvas.topTab().hasType(1));
		assertSendEnded(lost);
		// Hide redraws the page at once, without its sending bar, long before the answer
		Host.open(base + "/form");
		Host.delay = 3000;
		edit(1, "hid");
		final int y = MainCanvas.logicalHeight - MainCanvas.softKeyHeight - 2;
		// Samples a pixel 2 px above the soft keys, where the sending bar is drawn in skin colour
		// 14.
		Host.until("the sending bar", () -> Host.shown(1, y) == (Tab.skinColors[14] & 0xffffff));
		// a tap on Hide
		MainCanvas.instance.commandAction(MainCanvas.commands[24], MainCanvas.instance);
		// Skin colour 10 at the same spot means the page was redrawn without the bar while the
		// answer is still about 3 s away.
		Host.until("the page redrawn", () -> Host.shown(1, y) == (Tab.skinColors[10] & 0xffffff));
		assertEquals("Form", MainCanvas.currentPage().title);
		Host.until("the answer", () -> "Found".equals(MainCanvas.currentPage().title));
	}

	@Test
	public void stopCancelsTheSending() throws Exception {
		final Page form = Host.open(base + "/form");
		Host.delay = 1000;
		edit(1, "slow");
		// Stopping within the 1 s delay keeps the form page: after 1.5 s the answer has had time
		// to arrive but is not shown.
		Host.key(-7);
		Host.screen();
		assertEquals(0, MainCanvas.leftCommandIndex);
		Thread.sleep(1500);
		assertEquals(form, MainCanvas.currentPage());
	}

	@Test
	public void twoFieldsAreFilledThenSentWithTheButton() throws Exception {
		Host.open(base + "/form");
		edit(2, "ann");
		edit(1, "secret");
		Host.key(-2);
		Host.key(-5);
		Host.until("the answer", () -> "Welcome".equals(MainCanvas.currentPage().title));
		// Fields are sent in document order and include the hidden h=1, while the submit button's
		// value is left out.
		assertEquals("/login?u=ann&p=secret&h=1", Host.lastRequest);
	}

	@Test
	public void aFormThatCannotBeSentSaysSo() throws Exception {
		Host.open(base + "/form");
		// The sixth focusable item belongs to a form that is not sent; a message page appears
		// instead of a request.
		edit(6, "note");
		Host.until("the message", () -> "nint:46".equals(MainCanvas.currentPage().url));
		Host.key(-7);
		Host.until("the form", () -> MainCanvas.topTab().hasType(1));
	}
}
