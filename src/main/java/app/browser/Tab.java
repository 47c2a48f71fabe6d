/*
 * Each Tab is both a layer on the screen and the loader for that layer's pages. navigate routes an
 * address in one of four ways: menu:, dialog: and overlay: addresses open new tabs through
 * MainCanvas; nint: ids listed by isAction run a command; other internal pages are built as markup
 * by internalPage and parsed at once; web addresses go to a worker thread. That thread runs run,
 * which reads the body through open and a ResponseStream, then calls finish, which parses the body
 * and installs it with show. The loading field is compared by identity on every step, so a stopped
 * or replaced load quietly drops out. The statics hold settings written to one record store and
 * bookmark-style lists written one record per list, plus the string, image, font and drawing
 * helpers used by MainCanvas.
 */
package app.browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

import lib.RecordStore;

/**
 * A tab on the screen (type bits: 1 page, 2 menu, 4 overlay, 8 dialog, 16 inline editor) and
 * the engine that loads its pages. The statics hold the device profile, settings, lists,
 * strings, images and the drawing helpers that MainCanvas uses.
 */
public final class Tab implements Runnable {

	/**
	 * Of this device profile, pageStep is read here as the scroll step; zero or less falls back to
	 * three quarters of the visible height.
	 */
	public static int platform, bugProfile, commandMode, toneType, pageStep, maxTextSize, motoLimit;
	public static int fileReadPermission, fileWritePermission;
	/**
	 * In this file fileApiEnabled gates readFile and debugMode gates logInput.
	 */
	public static boolean hasAlpha, hasSmoothAlpha, hasAlphaLevels, hasPointer, hasPointerMotion, markerFound,
			fileApiEnabled, swapSoftKeys, smallScreen, panelBug, narrowScreen, highMemory, skipIndicatorCheck,
			isNokia3220, softKeyBounceFix, exitFullScreenForInput, limitedIcons, slowDevice, recreateTextBox,
			confirmInput, hasVideo, wideScreenDevice, landscapeSwap, simpleGraphics, nokiaN70Family, joystickBackFix,
			seRightSoftFix, noFullScreen, exitCommandOnScreens, alphaWorkaround, actOnRelease, smallMotoScreen,
			clampBuffer, lowMemory, slowGraphics, simplePaint, noBoldFonts, idenSound, idenInput, samsungWideFlag,
			samsungTallFlag, samsungPlatform, samsungQvga, rotateWithTouch, nativeKeyRepeat, samsungModelFlag,
			alternateInput, doubleBuffer, fullRepaint, altModelFlag, nativeCommands, deferredRepaint, windowsCe,
			qwertyPda, ignoreFirstCommand, jbedFlag, relayoutOnResize, intentKeyFix, mauiFlag, smsSupported,
			noSpriteTest, startKeyIsStar, hasIndicator, commandsOnTop, zoomAvailable, warnWidePages, inputLocked,
			skinFailed, debugMode;
	public static String keyMapFrom, keyMapTo, operetteUa;
	public static byte[][] glyphCache;
	public static int tag0Value, tag4Value, tag15Value, tag17Value;

	/**
	 * The persisted ones among these are written and read back by saveSettings and loadSettings in
	 * one fixed order. started and startupReady are set by the first show of a page tab, and
	 * saving is true only while a save job runs.
	 */
	public static boolean rotated, fullScreenContent, showClock, clock24h, started, startupReady, historyMigrated,
			thumbnailsDeduplicated, storesMigrated, inputBoxShown, refreshSearchEngines, animationsEnabled, saving;
	/**
	 * searchEngineIndex and usedInputs are persisted; scrollbarWidth narrows a full tab's layout
	 * width and sizes the scroll bar.
	 */
	public static int scaleBenchmark, drawBenchmark, scaleBenchmarkMin, searchEngineIndex, keyRepeatDelay,
			usedInputs, scrollbarWidth, modalProgress, modalTotal, lockProgress, uploadDone, uploadTotal, updateTimeout;
	public static String appName, versionName, buildName, updateUrl, alternateStartUrl, profilePath, skinPath;
	public static long freeMemory, imageMemory;
	/**
	 * Indexed through fontIndex, so entries 0 to 5 are used.
	 */
	public static Font[] fonts;
	/**
	 * Eight slots each, made by preInit and only ever widened by measureGlyphs.
	 */
	public static int[] fontTop, fontBottom;
	/**
	 * Indices 10 to 16 colour page backgrounds, text, links, focus and boxes in paint; 30 and 40
	 * colour the scroll bar.
	 */
	public static int[] skinColors;
	/**
	 * One string per line of resource 0; getText gives "" for an index out of range.
	 */
	public static String[] strings;
	/**
	 * Each list holds entries made by createEntry: [0] url or null for an empty slot, [1] title,
	 * [5] Integer type char, [6] Integer flags, [8] an optional cached Page.
	 */
	public static Vector bookmarks, speedDials, searchEngines;

	private static final String SETTINGS = "c1";
	/**
	 * Images loaded by resource id, kept until freeImages or initSession.
	 */
	private static Hashtable images = new Hashtable();
	/**
	 * Head of the chain of open response streams linked through their link field; only changed
	 * while holding the Tab.class monitor.
	 */
	private static ResponseStream streams;
	/**
	 * Lists queued by saveList(list, false); saveSettings(true) writes and drains them.
	 */
	private static final Vector pendingLists = new Vector();
	/**
	 * Markup of the main menu, built by buildMenus and dropped into internal page 66.
	 */
	private static String mainMenu = "";
	/**
	 * Set by speedDialUrl and read once by the next load, which marks the new page as a speed dial
	 * shortcut and clears it.
	 */
	private static String lastSpeedDial;
	private static long lastActivity;
	private static Calendar calendar;

	/**
	 * Bits as in the class comment; a menu is opened with 10, so it is a box as well as a menu.
	 */
	public final int type;
	public final Tab ownerTab;
	/**
	 * The owner's page at the moment this tab was made, not followed afterwards.
	 */
	public final Page opener;
	public Page page;
	/**
	 * The page being fetched; run, superseded and process compare it by identity, so setting it to
	 * null or to another page cancels the old load.
	 */
	public Page loading;
	/**
	 * Entries of createEntry whose [8] holds the page that was left, so back can show it again
	 * without a new request.
	 */
	public Vector history = new Vector();
	public boolean needsLayout, closed, submitting, ready;
	/**
	 * -1 when idle; activate sets 127 when the edited field is its form's only visible text field
	 * and 126 otherwise, and Page.handleInput accepts text only in 126.
	 */
	public int state = -1;
	/**
	 * Index of the owner in MainCanvas.tabs for an inline editor with an owner, else -1.
	 */
	public int pointerOwner;
	public Tab workerState;
	/**
	 * The save-page request of this tab, made by action 94; the save job takes it from its
	 * overlay's owner.
	 */
	public PageRequest request;

	private int x, y, w, h;
	/**
	 * Scroll animation: prepare moves page.scrollY from fromY toward targetY, timed from
	 * animStart.
	 */
	private int fromY, targetY, animStart;
	/**
	 * Where the current press began and the scroll offset at that moment, so a drag can be
	 * measured from them.
	 */
	private int downX, downY, downScroll;
	private boolean pressed, dragged, longPressed;
	/**
	 * Whether the page being loaded should push the current one onto the history once it is shown.
	 */
	private boolean pushLoading;
	/**
	 * The open connection, its body stream, the stream handed to readers and the body length (0
	 * when unknown); closeConnection clears connection and current together.
	 */
	private HttpConnection connection;
	private InputStream in;
	private ResponseStream current;
	private int length;
	/**
	 * A non-null saveName turns run into the save job instead of a page load.
	 */
	private String saveName, saveUrl;

	public Tab(final int type, final Tab owner) {
		this.type = type;
		ownerTab = owner;
		opener = owner != null ? owner.page : null;
		// Only an inline editor (bit 16) with an owner records the owner's place among the canvas
		// tabs.
		pointerOwner = (type & 16) != 0 && owner != null ? MainCanvas.tabs.indexOf(owner) : -1;
		// A normal tab is its own worker state; the save job points it at its overlay.
		workerState = this;
	}

	/** The save-page job: writes the body of the overlay page's base url to the file name. */
	public Tab(final MainCanvas canvas, final String name) {
		// Type 0 keeps this job out of every hasType test. It needs an overlay tab (bit 4) whose
		// owner holds a request, and it saves the overlay page's base address.
		type = 0;
		ownerTab = canvas.findTab(4);
		opener = ownerTab.page;
		pointerOwner = -1;
		workerState = ownerTab;
		request = ownerTab.ownerTab.request;
		saveName = name;
		saveUrl = opener.base;
	}

	public final boolean hasType(final int t) {
		return (type & t) != 0;
	}

	// ---------------------------------------------------------------- navigation

	/** Opens url from this tab: menu:, dialog: and overlay: in new tabs, actions, or a page. */
	public final void navigate(String url, final String base, final String params) {
		// The canvas monitor is held for the whole routing, so tab changes and the page swap in
		// show cannot interleave with paint code that locks the same object.
		final MainCanvas canvas = MainCanvas.instance;
		synchronized (canvas) {
			// menu: gives 10 (box and menu bits), dialog: 8, overlay: 4, and 0 means an ordinary
			// address.
			final int kind = hasPrefix(url, "menu:") ? 10 : hasPrefix(url, "dialog:") ? 8 : hasPrefix(url, "overlay:") ? 4 : 0;
			if (kind != 0) {
				Tab from = this;
				// A link chosen inside a menu closes the menu first, and the new tab is opened
				// over the menu's owner.
				if (hasType(2)) {
					canvas.closeTab(this);
					from = ownerTab;
				}
				canvas.openTab(url.substring(url.indexOf(':') + 1), params, kind, from);
				// openTab is expected to leave the new tab on top, so base goes to the page that
				// was just opened.
				MainCanvas.topTab().page.base = base;
				return;
			}
			url = normalizeUrl(url);
			final int id = specialPageId(url);
			if (isAction(id)) {
				action(id);
			} else if (!hasType(1) && page != null) {
				final Tab pageTab = canvas.findTab(1);
				canvas.closeTabsAbove(pageTab);
				pageTab.navigate(url, base, params);
			} else {
				load(url, base, params, true);
			}
		}
	}

	/**
	 * Ids that name commands rather than pages; navigate passes each of them to action instead of
	 * loading it.
	 */
	private static boolean isAction(final int id) {
		switch (id) {
			case 51: case 59: case 81: case 83: case 92: case 93: case 94: case 96:
			case 110: case 115: case 117: case 121: case 122:
				return true;
			default:
				return false;
		}
	}

	/**
	 * The first group acts on the tab stack as it is; the rest first close every tab above the
	 * page tab and then work on its page.
	 */
	private void action(final int id) {
		final MainCanvas canvas = MainCanvas.instance;
		final Tab pageTab = canvas.findTab(1);
		switch (id) {
			case 81:
				canvas.closeTab(MainCanvas.topTab());
				return;
			// Stops with keep set, so whatever has arrived is shown.
			case 110:
				pageTab.stop(true);
				return;
			case 115:
				// Activates the focused item of this tab's page, which the options page offers as
				// its first link.
				if (page != null) activate(page.focus);
				return;
			case 117:
				pageTab.back();
				return;
			case 121:
				confirm();
				return;
			case 122:
				canvas.closeTab(this);
				return;
			case 51:
				pageTab.page.restoreCommands();
				return;
			default:
				break;
		}
		canvas.closeTabsAbove(pageTab);
		final Page p = pageTab.page;
		if (id == 92) {
			pageTab.state = -1;
			canvas.showUrlBox(null);
		} else if (id == 93) {
			final Object[] e = createEntry();
			e[0] = p.getLocation();
			e[1] = p.title;
			bookmarks.addElement(e);
			saveList(bookmarks, true);
			canvas.focusTab(90, false);
		} else if (id == 94) {
			// Internal pages are not saved; the request carries the final location after any
			// redirect.
			if (specialPageId(p.url) != -1) return;
			pageTab.request = new PageRequest(pageTab, p.getLocation());
			new ContentLoader(pageTab.request).start();
		} else if (id == 96) {
			canvas.setRotated(!rotated);
			saveSettings(false);
		} else if (id == 83) {
			canvas.toggleFullScreenContent();
			saveSettings(false);
		} else {
			// Any remaining action id, which is 59 given isAction, leaves the application.
			Browser.exit();
		}
	}

	/** The dialog's Yes: deletes the focused entry of the list page and shows the list again. */
	private void confirm() {
		final MainCanvas canvas = MainCanvas.instance;
		final Tab list = canvas.findTab(1);
		// The list page is the page tab; its url picks the backing Vector through listFor.
		final int listId = specialPageId(list.page.url);
		final Vector v = listFor(listId);
		// For list pages the links are built in entry order and nothing else on them is focusable,
		// so this index is also the entry's index: focus on the third link gives 2 and entries[2].
		final int i = list.selectedIndex();
		// The dialog is closed before the list changes, so focusTab below redraws the list without
		// it.
		canvas.closeTab(this);
		if (v == null || i < 0 || list.page.entries == null || i >= list.page.entries.size()) return;
		final Object entry = list.page.entries.elementAt(i);
		// Speed dials keep their slots so keys 1 to 9 keep their places; the deleted one becomes
		// an empty slot, while other lists lose the entry.
		if (v == speedDials) v.setElementAt(emptySlot(), v.indexOf(entry));
		else v.removeElement(entry);
		saveList(v, true);
		// The list is written at once and its page shown again.
		canvas.focusTab(listId, true);
	}

	private static Vector listFor(final int id) {
		switch (id) {
			case 90: return bookmarks;
			case 91: return MainCanvas.recentEntries;
			case 109: return searchEngines;
			case 136: return speedDials;
			default: return null;
		}
	}

	/**
	 * An entry with no url and type 'S'; page 65 shows it as an empty numbered slot and list pages
	 * skip it.
	 */
	private static Object[] emptySlot() {
		final Object[] e = createEntry();
		e[5] = new Integer('S');
		return e;
	}

	/** Shows url in this tab: internal pages at once, web pages from a loading thread. */
	private void load(final String url, final String base, final String params, final boolean push) {
		// Any load still running is dropped first, so at most one page loads per tab.
		stop(false);
		final Page p = new Page(this, url);
		p.base = base;
		p.params = params;
		// The flag only holds when this load came straight from speedDialUrl.
		p.shortcutUrl = url.equals(lastSpeedDial) ? url : null;
		lastSpeedDial = null;
		setCommands(p);
		final int id = specialPageId(url);
		// Internal pages are built, parsed and shown on the calling thread, with no loading state.
		if (id != -1) {
			p.parse(internalPage(id, p));
			show(p, push);
			return;
		}
		// loading is set before the thread starts because run reads it as its first step.
		p.loadState = 1;
		loading = p;
		pushLoading = push;
		MainCanvas.instance.startProgressTask();
		startThread(this);
	}

	private void setCommands(final Page p) {
		final int id = specialPageId(p.url);
		// The default pair is for a page tab; the branches are tested in order, so a menu, which
		// has box bits too, takes the first one.
		int left = 0, right = 12;
		if (hasType(2)) {
			left = 1;
			right = 4;
		} else if (hasType(8)) {
			left = 5;
			right = 6;
		} else if (hasType(4)) {
			left = 23;
			right = 4;
		} else if (listFor(id) != null) {
			left = 2;
		}
		p.leftCommand = left;
		p.rightCommand = right;
	}

	/** Makes p this tab's page; the page it replaces goes on the history when push is set. */
	private void show(final Page p, final boolean push) {
		// The page that is left keeps its object in entry [8], so back restores it with its scroll
		// place and focus.
		if (push && page != null) {
			final Object[] e = createEntry();
			e[0] = page.url;
			e[1] = page.title;
			e[8] = page;
			history.addElement(e);
		}
		page = p;
		p.finished = true;
		p.loadState = 0;
		p.lastUsed = System.currentTimeMillis();
		// A restored page reopens at its own scroll offset with no animation.
		fromY = targetY = p.scrollY;
		updateBounds();
		if (hasType(1)) {
			submitting = false;
			// The first page shown in the session writes the settings when none were read at
			// start.
			if (!started) {
				started = true;
				if (!startupReady) {
					startupReady = true;
					saveSettings(false);
				}
			}
			MainCanvas.suspended = false;
			// notifyAll needs the canvas monitor; navigate and run take it before they reach here.
			MainCanvas.instance.notifyAll();
			// Below 100000 free bytes the canvas is asked to transition, which it may use to free
			// memory.
			if (Runtime.getRuntime().freeMemory() < 100000) MainCanvas.instance.transitionForward(0);
		}
		MainCanvas.requestRepaint();
	}

	/** Back in the history: the cached page, or its url loaded again once memory was released. */
	public final void back() {
		// An empty history leaves the page as it is.
		if (history.isEmpty()) return;
		final Object[] e = (Object[]) history.lastElement();
		history.removeElement(e);
		// An entry without a cached page loads its url again, without pushing onto the history.
		if (e[8] != null) show((Page) e[8], false);
		else load((String) e[0], null, null, false);
	}

	/** Ends the load: keep shows what arrived, otherwise the page that loads is dropped. */
	public final void stop(final boolean keep) {
		final Page p = loading;
		if (p == null) return;
		// Cleared before the connection closes, so the worker's loop and superseded see at once
		// that the load is over.
		loading = null;
		MainCanvas.instance.cancelRepaintTask();
		closeConnection();
		// With keep set, the page is shown only if some bytes arrived; otherwise the current page
		// stays.
		if (keep && p.received > 0) finish(p);
		MainCanvas.requestRepaint();
	}

	/** On this host close waits for a blocked read: this load's own connection closes on a thread of its own. */
	private void closeConnection() {
		// The fields are cleared first so a later process call sees that its stream is no longer
		// current and fails it.
		final ResponseStream s = current;
		final HttpConnection c = connection;
		current = null;
		connection = null;
		// The stream is failed with the same code that process uses for a stream that is no longer
		// current.
		if (s != null) s.fail(2);
		if (c != null) startThread(new Runnable() {
			public void run() {
				try {
					c.close();
				} catch (IOException e) {
				}
			}
		});
	}

	public final Page getActivePage() {
		// While a form is sent, the page that holds the form stays the active one.
		return loading != null && !submitting ? loading : page;
	}

	// ---------------------------------------------------------------- engine

	public final void run() {
		if (saveName != null) {
			save();
			return;
		}
		final Page p = loading;
		ResponseStream s = null;
		String error = null;
		try {
			// Headers and redirects are handled by open; only then is the page in the body-reading
			// state 3.
			s = open(p.url, p);
			p.loadState = 3;
			final byte[] buf = new byte[2048];
			// Copies 2 KB at a time and stops early once the load is stopped or replaced; received
			// grows after each write.
			for (int n; (n = s.read(buf, 0, buf.length)) >= 0 && loading == p; p.received += n) p.body.write(buf, 0, n);
		} catch (IOException e) {
			// The exception message, when there is one, is added in parentheses after the url in
			// the alert.
			error = e.getMessage() != null ? " (" + e.getMessage() + ")" : "";
		} catch (OutOfMemoryError e) {
			// Running out of memory frees entry caches and fails the load with an alert without
			// detail.
			MainCanvas.clearEntryCaches();
			error = "";
		}
		synchronized (MainCanvas.instance) {
			// The stream is closed and released even when this load was superseded.
			if (s != null) {
				s.close();
				s.release();
			}
			// A superseded load must not touch the tab: another page may already be loading or
			// shown.
			if (loading != p) return;
			loading = null;
			// A failed or finished form submission gives the form's page back its soft keys.
			if (submitting) page.restoreCommands();
			submitting = false;
			MainCanvas.instance.cancelRepaintTask();
			if (error != null) {
				MainCanvas.instance.showAlert(getText(61) + " " + p.url + error);
				MainCanvas.requestRepaint();
			} else {
				finish(p);
			}
		}
	}

	/** Shows the body that arrived and records the page. */
	private void finish(final Page p) {
		p.loadState = 4;
		// The byte buffer is dropped before parsing so the raw body and the parsed items are not
		// both held.
		final byte[] body = p.body.toByteArray();
		p.body = null;
		try {
			// UTF-8 is assumed; where it is not supported the platform default charset is used.
			p.parse(new String(body, "UTF-8"));
		} catch (IOException e) {
			p.parse(new String(body));
		}
		show(p, pushLoading);
		addRecent(p);
	}

	/** Each loaded web page goes first into the history list, once, thirty at most. */
	private static void addRecent(final Page p) {
		final Vector r = MainCanvas.recentEntries;
		// Walks from the end so removals do not shift entries still to be checked; every older
		// entry with the same url goes.
		for (int i = r.size() - 1; i >= 0; i--) {
			if (p.url.equals(entryAt(r, i)[0])) r.removeElementAt(i);
		}
		final Object[] e = createEntry();
		e[0] = p.url;
		e[1] = p.title;
		e[8] = p;
		r.insertElementAt(e, 0);
		// After the insert at most one entry is over the limit: with 31 entries, index 30 is
		// dropped.
		if (r.size() > 30) r.removeElementAt(30);
		MainCanvas.instance.focusTab(91, false);
	}

	/**
	 * Sends the request and follows redirects (three at most): the stream holds the response
	 * headers (data[9]) and the url (data[53]), and is attached to this engine.
	 */
	private ResponseStream open(String url, final Page p) throws IOException {
		// Only slots 9 (headers) and 53 (current url) of these arrays are filled here; the arrays
		// belong to the stream.
		final Object[] data = new Object[91];
		final int[] st = new int[47];
		ResponseStream s = null;
		while (true) {
			final HttpConnection c = (HttpConnection) Connector.open(url);
			// Connector.open can take time, so the load is checked again before anything is
			// stored.
			superseded(p, c);
			connection = c;
			c.setRequestProperty("User-Agent", MainCanvas.userAgent);
			if (p != null) p.loadState = 2;
			// Sending the request and reading the status line happen here, so this call blocks on
			// the network.
			final int code = c.getResponseCode();
			final Hashtable headers = new Hashtable();
			// Headers are read by index until the value is null; keys are stored lower-cased, and
			// an index with a null key is skipped.
			for (int i = 0; c.getHeaderField(i) != null; i++) {
				if (c.getHeaderFieldKey(i) != null) headers.put(c.getHeaderFieldKey(i).toLowerCase(), c.getHeaderField(i));
			}
			data[9] = headers;
			data[53] = url;
			// One stream serves the whole redirect chain; its hash comes from the first url.
			if (s == null) s = new ResponseStream(data, st, hash(url, null));
			final String to = c.getHeaderField("location");
			// Only a 3xx with a Location header redirects; a 3xx without one continues as a normal
			// response.
			if (code >= 300 && code < 400 && to != null) {
				c.close();
				url = resolve(url, to);
				// reset refusing the new url ends the load with the status code as the error.
				if (!s.reset(url)) throw new IOException(String.valueOf(code));
				continue;
			}
			if (code >= 400) {
				c.close();
				throw new IOException(String.valueOf(code));
			}
			// Checked once more before the body opens, since the status and headers may have taken
			// long.
			superseded(p, c);
			in = c.openInputStream();
			// An unknown length (-1) becomes 0, which Page and FileTransfer read as unknown.
			length = Math.max(0, (int) c.getLength());
			if (p != null) {
				p.total = length;
				p.location = url;
			}
			// current must be set before the stream is attached, because process fails every
			// stream that is not current.
			current = s;
			s.attach(this, 0);
			// The chain is shared by every tab, so it changes only under the class monitor;
			// dispose removes streams under the same lock.
			synchronized (Tab.class) {
				s.link = streams;
				streams = s;
			}
			// ready stays true until dispose takes the stream away.
			ready = true;
			return s;
		}
	}

	/** A load that was stopped or replaced goes no further. */
	private void superseded(final Page p, final HttpConnection c) throws IOException {
		// p is null for the save job, which is never superseded.
		if (p != null && loading != p) {
			c.close();
			throw new IOException();
		}
	}

	/** Delivers body bytes into the stream's buffer; the end of the body reads as -1. */
	public final void process(final ResponseStream s) {
		// A stream left over from a stopped load gets failure code 2 instead of data.
		if (s != current) {
			s.fail(2);
			return;
		}
		try {
			// Reads at most s.length bytes at s.offset; this call blocks until data arrives.
			final int n = in.read(s.buffer, s.offset, s.length);
			if (n < 0) {
				// End of body: the stream is marked ready and finished, then failed with code 0.
				s.markReady();
				s.finish();
				s.fail(0);
			} else {
				s.complete(n);
			}
		} catch (IOException e) {
			// A read error fails the stream with code 1.
			s.fail(1);
		}
	}

	/** Wakes whoever waits on the stream. */
	public static void schedule(final ResponseStream s) {
		synchronized (s) {
			s.notifyAll();
		}
	}

	/** Waits up to ms for the stream to get data or fail. */
	public static void schedule(final ResponseStream s, final int ms) {
		synchronized (s) {
			// A stream that has failed or has no buffer does not wait.
			if (!s.failed && s.buffer != null) {
				try {
					s.wait(ms);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/** Takes the stream off the chain and its engine; keepAlive leaves the connection open. */
	public static void dispose(final ResponseStream s, final boolean keepAlive) {
		final Tab engine = s.engine;
		synchronized (Tab.class) {
			// Removing from the chain happens under the class monitor, like the insert in open.
			if (streams != null) streams = streams.unlink(s);
		}
		s.detach();
		if (engine != null) {
			engine.ready = false;
			// The connection closes only when the stream is still its engine's current one and
			// keepAlive is not set.
			if (!keepAlive && engine.current == s) engine.closeConnection();
		}
	}

	/** Writes the settings and the lists not yet written; stop also ends every load. */
	public static void flush(final boolean stop) {
		// Lists waiting in pendingLists are written here too.
		saveSettings(true);
		while (stop && streams != null) dispose(streams, false);
	}

	public static int hash(final String url, final String salt) {
		// Without salt the value is the url's hashCode; with one it is url.hashCode() * 31 +
		// salt.hashCode().
		final int h = url.hashCode();
		return salt == null ? h : h * 31 + salt.hashCode();
	}

	/** The save-page job. */
	private void save() {
		final FileTransfer ft = MainCanvas.fileTransfer;
		final String fileUrl = ft.fileUrl(saveName);
		// saving and request.loading stay set for the whole transfer; only saving is cleared in
		// every case.
		saving = true;
		request.loading = true;
		try {
			// A null page means no progress fields and no superseded check.
			final ResponseStream s = open(saveUrl, null);
			try {
				// The stream is closed whether the write succeeds or fails.
				ft.write(fileUrl, s, length);
			} finally {
				s.close();
			}
			// Once the file is written, two loaders start from it: one for the overlay tab and one
			// for the request.
			new ContentLoader(ownerTab, fileUrl).start();
			new ContentLoader(request, fileUrl).start();
		} catch (IOException e) {
			// On failure the request stops waiting and an alert names the file.
			request.loading = false;
			MainCanvas.instance.showAlert(getText(63) + " " + saveName);
		} finally {
			saving = false;
		}
	}

	public static void startThread(final Runnable r) {
		new Thread(r).start();
	}

	public static void startTask(final Task t) {
		// pendingTask is set before scheduling, as the task runs on the timer thread with no
		// delay.
		MainCanvas.pendingTask = t;
		MainCanvas.instance.timer.schedule(t, 0);
	}

	/** Waits on o until notified or ms pass; 0 waits a quarter second, so an early notify is not missed. */
	public static void waitFor(final Object o, final long ms) {
		synchronized (o) {
			try {
				// 0 waits 250 ms, not forever as Object.wait(0) would.
				o.wait(ms > 0 ? ms : 250);
			} catch (InterruptedException e) {
			}
		}
	}

	// ---------------------------------------------------------------- internal pages

	public static String internalUrl(final int n) {
		// Internal pages are addressed as nint: followed by their id.
		return "nint:" + n;
	}

	public static int specialPageId(final String url) {
		if (!hasPrefix(url, "nint:")) return -1;
		int n = 0, i = 5;
		// Reads the digits after the prefix: "nint:65" gives 65, "nint:65x" also 65, and "nint:"
		// gives -1 since no digit was read.
		for (; i < url.length() && Character.isDigit(url.charAt(i)); i++) n = n * 10 + url.charAt(i) - '0';
		return i > 5 ? n : -1;
	}

	private static String param(final String params, final String name) {
		if (params == null) return null;
		// The leading & lets the first parameter match and stops "su=" from matching "u=": with
		// "s=1&u=x", name u is found at 4 and the value starts at 4 + 1 + 2, giving "x".
		final String s = "&" + params;
		final int i = s.indexOf("&" + name + "=");
		if (i < 0) return null;
		final int e = s.indexOf('&', i + 1);
		// The value runs to the next & or the end and is returned without decoding.
		return s.substring(i + name.length() + 2, e < 0 ? s.length() : e);
	}

	/** The markup of internal page id; list pages also keep the entries they show. */
	private String internalPage(final int id, final Page p) {
		// Every internal page begins with its title; each case closes the title element before
		// adding its body.
		final StringBuffer b = new StringBuffer("<title>");
		final Vector list = listFor(id);
		switch (id) {
			case 65:
				// The speed dial page numbers slots from 1, the number a key press uses through
				// speedDialUrl.
				appendEscaped(b, appName).append("</title>");
				for (int i = 0; i < speedDials.size(); i++) {
					final Object[] e = entryAt(speedDials, i);
					b.append("<div>");
					if (e[0] != null) link(b, (String) e[0], (i + 1) + ". " + label(e));
					else b.append(i + 1).append(". ").append(getText(54));
					b.append("</div>");
				}
				break;
			case 66:
				appendEscaped(b, getText(28)).append("</title>").append(mainMenu);
				break;
			// The options page: a link that activates the focused item, and a delete dialog link
			// when the list tab offers one.
			case 68:
				appendEscaped(b, getText(70)).append("</title>");
				// A box opened over a list asks about its owner's page; a tab without an owner
				// asks about itself.
				final Tab owner = ownerTab != null ? ownerTab : this;
				final int dialog = deleteDialog(owner);
				link(b, internalUrl(115), getText(48));
				if (dialog != -1) link(b, "dialog:" + internalUrl(dialog), getText(49));
				break;
			case 70:
				// The params are appended as markup without escaping.
				appendEscaped(b, getText(60)).append("</title>").append(p.params != null ? p.params : "");
				break;
			case 60:
				appendEscaped(b, getText(109)).append("</title>");
				// With s=1 the page reports the value of u, escaped; without it, the page shows a
				// text field named u.
				if ("1".equals(param(p.params, "s"))) appendEscaped(b.append(getText(59)).append(' '), param(p.params, "u"));
				else b.append(getText(58)).append("<br><input name=\"u\">");
				break;
			case 99: case 50: case 43: case 139:
				// Four confirmation dialogs share one title and differ in their text.
				appendEscaped(b, getText(49)).append("</title>").append(getText(id == 99 ? 50 : id == 50 ? 51 : id == 43 ? 52 : 53));
				break;
			default:
				if (list == null) {
					// Pages that are not lists show the application name and, for three ids, a
					// fixed text.
					final int text = id == 46 ? 55 : id == 144 ? 56 : id == 126 ? 57 : -1;
					appendEscaped(b, appName).append("</title>");
					if (text != -1) b.append(getText(text));
					break;
				}
				appendEscaped(b, getText(id == 90 ? 44 : id == 91 ? 45 : id == 109 ? 46 : 47)).append("</title>");
				// entries keeps the shown entries in link order; confirm relies on that order.
				p.entries = new Vector();
				for (int i = 0; i < list.size(); i++) {
					final Object[] e = entryAt(list, i);
					// Empty speed dial slots have no url and are left out.
					if (e[0] == null) continue;
					p.entries.addElement(e);
					link(b, (String) e[0], label(e));
				}
				break;
		}
		return b.toString();
	}

	private static void link(final StringBuffer b, final String href, final String text) {
		// Both the address and the text are escaped, so Page.attribute and Page.decode give back
		// what was written.
		appendEscaped(b.append("<div><a href=\""), href).append("\">");
		appendEscaped(b, text).append("</a></div>");
	}

	private static String label(final Object[] e) {
		final String t = (String) e[1];
		// A missing or empty title falls back to the url.
		return t != null && t.length() > 0 ? t : (String) e[0];
	}

	/** The delete dialog for the focused entry of a list tab, or -1. */
	private static int deleteDialog(final Tab t) {
		switch (t.page == null ? -1 : specialPageId(t.page.url)) {
			case 90: return 99;
			case 91: return 50;
			// The first search engine can never be deleted: only a focused index above 0 gets the
			// dialog.
			case 109: return t.selectedIndex() > 0 ? 43 : -1;
			case 136: return 139;
			default: return -1;
		}
	}

	/** The main menu's items, on the ids of the commands that name them, and the lists. */
	public static void buildMenus() {
		// Parallel arrays: an item's command id and the index of its label.
		final int[] ids = {92, 93, 94, 109, 90, 91, 136, 96, 83, 59};
		final int[] labels = {20, 8, 21, 46, 44, 45, 47, 22, 17, 27};
		final StringBuffer b = new StringBuffer();
		for (int i = 0; i < ids.length; i++) {
			// Saving a page is offered only when a FileTransfer exists.
			if (ids[i] == 94 && MainCanvas.fileTransfer == null) continue;
			final boolean list = ids[i] == 109 || ids[i] == 90 || ids[i] == 91 || ids[i] == 136;
			// List items take their label from the strings; the others from the label of the
			// command at that index.
			link(b, internalUrl(ids[i]), list ? getText(labels[i]) : MainCanvas.commands[labels[i]].getLabel());
		}
		mainMenu = b.toString();
	}

	// ---------------------------------------------------------------- focus, keys, pointer

	/** The focused item's place among the page's focusable items, or -1. */
	public final int selectedIndex() {
		// No page or no focus gives -1.
		if (page == null || page.focus < 0) return -1;
		int n = 0;
		// Counts the focusable items before the focused one: items TEXT, LINK, LINK with focus 2
		// give 1.
		for (int i = 0; i < page.focus && i < page.items.size(); i++) {
			if (Page.focusable((Object[]) page.items.elementAt(i))) n++;
		}
		return n;
	}

	/** Opens a link, edits a field or sends a form. */
	private void activate(final int index) {
		if (page == null || index < 0 || index >= page.items.size()) return;
		final Object[] item = (Object[]) page.items.elementAt(index);
		final int k = Page.kind(item);
		if (k == Page.LINK) {
			final String href = (String) item[2];
			// A link in a menu closes the menu and goes to its owner unresolved, since menu links
			// hold whole addresses.
			if (hasType(2)) {
				MainCanvas.instance.closeTab(this);
				ownerTab.navigate(href, null, null);
			} else if (specialPageId(page.url) == 109) {
				searchEngineIndex = selectedIndex();
				MainCanvas.openInputBox((String) item[1], "", TextField.ANY, false);
			} else {
				navigate(resolve(page.getLocation(), href), null, null);
			}
		} else if (k == Page.FIELD) {
			final Object[] form = (Object[]) item[3];
			// The state tells the input's later handling whether this field is the form's only
			// visible text field.
			state = form != null && Page.textFields(form) == 1 ? 127 : 126;
			MainCanvas.openInputBox(item[2] != null ? (String) item[2] : null, (String) item[1],
					((Integer) item[4]).intValue() == Page.INPUT_PASSWORD ? TextField.PASSWORD : TextField.ANY, false);
		} else if (k == Page.SUBMIT) {
			// The focus moves to the button first, so submitForm sends this button's name and
			// value and skips other buttons.
			page.focus = index;
			page.submitForm((Object[]) item[3]);
		}
	}

	public final void keyEvent(final int key, final int mode) {
		if (page == null) return;
		switch (key) {
			case 1:
				// Keys 1 and 6 move the focus back and forward, 2 and 5 scroll a step up and down,
				// and -5 activates the focused item; a positive mode marks a repeat.
				move(-1, mode > 0);
				break;
			case 6:
				move(1, mode > 0);
				break;
			case 2:
				scrollTo(targetY - step());
				break;
			case 5:
				scrollTo(targetY + step());
				break;
			case -5:
				activate(page.focus);
				break;
			default:
				break;
		}
	}

	private int step() {
		// With no pageStep and a visible height of 200, a step is 150.
		return pageStep > 0 ? pageStep : view() * 3 / 4;
	}

	/** The height that shows the page: the tab's, less a box's border. */
	private int view() {
		// A box has a 2-pixel border above and below.
		return hasType(8) ? h - 4 : h;
	}

	/** Moves the focus to the next focusable item on screen, else scrolls; repeat jumps at once. */
	private void move(final int dir, final boolean repeat) {
		final Page p = page;
		// Moving needs the pieces of each item, so the page is laid out first when its cache is
		// gone.
		if (p.renderCache == null) layout();
		int next = p.focus;
		int[] span = null;
		while (true) {
			next += dir;
			if (next < 0 || next >= p.items.size()) {
				next = -1;
				break;
			}
			// Items that cannot take focus, or have no pieces on screen, are skipped.
			if (!Page.focusable((Object[]) p.items.elementAt(next)) || (span = p.itemSpan(next)) == null) continue;
			// Forward stops at the first item that ends below the view's top; backward at the
			// first that starts above its bottom.
			if (dir > 0 ? span[1] > targetY : span[0] < targetY + view()) break;
		}
		// The found item takes focus only if part of it lies inside the view; otherwise the view
		// scrolls one step instead.
		if (next != -1 && (dir > 0 ? span[0] < targetY + view() : span[1] > targetY)) {
			p.focus = next;
			// An item taller than the view shows its top: span 50 to 260 with a view of 100
			// scrolls to min(50, 160), which is 50.
			if (span[1] > targetY + view()) scrollTo(Math.min(span[0], span[1] - view()));
			else if (span[0] < targetY) scrollTo(span[0]);
		} else {
			scrollTo(targetY + dir * step());
			final int[] f = p.itemSpan(p.focus);
			// After a plain scroll, a focus that left the view is dropped.
			if (f != null && (f[1] <= targetY || f[0] >= targetY + view())) p.focus = -1;
		}
		// While a key repeats the view jumps to the target, with no animation.
		if (repeat) p.scrollY = targetY;
		MainCanvas.requestRepaint();
	}

	private void scrollTo(final int to) {
		if (page == null) return;
		fromY = page.scrollY;
		// The target stays between 0 and the page height less the view: 500 high with a 200 view
		// allows 0 to 300.
		targetY = clamp(to, 0, Math.max(0, page.contentHeight - view()));
		animStart = (int) System.currentTimeMillis();
		MainCanvas.requestRepaint();
	}

	public final boolean isScrolling() {
		return page != null && page.scrollY != targetY;
	}

	public final boolean contains(final int px, final int py) {
		return px >= x && py >= y && px < x + w && py < y + h;
	}

	private int inner(final int px, final int py, final boolean vertical) {
		final int border = hasType(8) ? 2 : 0;
		// Turns screen coordinates into page coordinates: the tab's corner and box border are
		// taken off and, vertically, the scroll offset added.
		return vertical ? py - y - border + page.scrollY : px - x - border;
	}

	public final void pointerDown(final int px, final int py) {
		pressed = true;
		dragged = longPressed = false;
		downX = px;
		downY = py;
		downScroll = page != null ? page.scrollY : 0;
	}

	/** A press that began on another tab moves here but never taps. */
	public final void pointerMove(final int px, final int py) {
		if (!pressed) {
			// A press that began on another tab starts here, marked long, so its release does not
			// tap.
			pointerDown(px, py);
			longPressed = true;
		}
		if (page == null) return;
		// More than 4 pixels of vertical movement turns the press into a drag for the rest of the
		// gesture.
		if (Math.abs(py - downY) > 4) dragged = true;
		if (dragged) {
			// The page follows the finger with no animation: from 100, a finger 30 pixels lower
			// gives 70, clamped to the page.
			targetY = fromY = page.scrollY = clamp(downScroll - (py - downY), 0, Math.max(0, page.contentHeight - view()));
			MainCanvas.requestRepaint();
		}
	}

	public final void pointerUp(final int px, final int py) {
		pressed = false;
		// Drags and long presses never activate an item on release.
		if (page == null || dragged || longPressed) return;
		final int item = page.itemAt(inner(px, py, false), inner(px, py, true));
		if (item >= 0 && Page.focusable((Object[]) page.items.elementAt(item))) {
			page.focus = item;
			activate(item);
		}
		MainCanvas.requestRepaint();
	}

	/** Focuses the item under the finger and runs the page's left soft key command. */
	public final void onLongPress() {
		if (page == null || dragged) return;
		// Marked long so the release that follows does not also tap.
		longPressed = true;
		final int item = page.itemAt(inner(downX, downY, false), inner(downX, downY, true));
		if (item >= 0 && Page.focusable((Object[]) page.items.elementAt(item))) page.focus = item;
		clearStatus();
		// The left soft key command of the page runs as if the key were pressed.
		MainCanvas.instance.commandAction(MainCanvas.commands[page.leftCommand], MainCanvas.instance);
	}

	/** The soft keys of the top tab's page; the middle one selects when an item is focused. */
	public final void clearStatus() {
		if (page == null) return;
		MainCanvas.leftCommandIndex = page.leftCommand;
		MainCanvas.rightCommandIndex = page.rightCommand;
		// The middle key's command depends on whether an item has focus.
		MainCanvas.centerCommandIndex = selectedIndex() >= 0 ? 29 : 23;
	}

	/** The inline editor's text goes into the owner page's field, and the popup closes. */
	public final void setInputText(final String text) {
		if (ownerTab != null && ownerTab.page != null) {
			// The owner is put in state 126 so that handleInput accepts the text; the form is not
			// sent.
			ownerTab.state = 126;
			ownerTab.page.handleInput(text, false);
		}
		MainCanvas.instance.closeTab(this);
	}

	public final void onPopupClosed() {
		needsLayout = true;
	}

	public final void release(final int mode) {
		// Capped at level 1, so only the render cache is dropped and the items survive.
		if (page != null) page.release(Math.min(mode, 1));
	}

	// ---------------------------------------------------------------- layout and paint

	public final void updateBounds() {
		final MainCanvas c = MainCanvas.instance;
		// The soft key bar is reserved at the top only when the canvas can draw it; the command
		// bar at the bottom only when it is needed.
		final int top = c.canDraw() ? MainCanvas.softKeyBarHeight : 0;
		final int bottom = MainCanvas.logicalHeight - (c.needsCommandBar() ? MainCanvas.softKeyHeight : 0);
		if (hasType(8)) {
			// A menu is three quarters of the width; other boxes leave 8 pixels on each side: on a
			// 240-wide screen, 180 and 224.
			final int bw = hasType(2) ? MainCanvas.logicalWidth * 3 / 4 : MainCanvas.logicalWidth - 16;
			if (bw != w) needsLayout = true;
			w = bw;
			if (page != null && (needsLayout || page.renderCache == null)) layout();
			// A box is as tall as its content plus borders, but no taller than the free height
			// less 8.
			h = Math.min((page != null ? page.contentHeight : 0) + 4, bottom - top - 8);
			x = hasType(2) ? 2 : 8;
			// Menus sit 2 pixels above the bottom on the left; other boxes are centred vertically.
			y = hasType(2) ? bottom - h - 2 : top + (bottom - top - h) / 2;
		} else {
			if (MainCanvas.logicalWidth != w) {
				needsLayout = true;
				// A width change on the page tab also clears the canvas's page caches.
				if (hasType(1)) MainCanvas.clearPageCaches();
			}
			x = 0;
			y = top;
			w = MainCanvas.logicalWidth;
			h = bottom - top;
		}
	}

	private int innerWidth() {
		// A box loses its 4 pixels of border; a full tab loses the scroll bar's width.
		return hasType(8) ? w - 4 : w - scrollbarWidth;
	}

	/** Lays the page out again; internal pages are built anew first. */
	public final void layout() {
		if (page == null) return;
		// Internal pages are built again on relayout, so their lists and strings are current.
		if (needsLayout && page.pageType == 'i') page.parse(internalPage(specialPageId(page.url), page));
		needsLayout = false;
		page.layout(innerWidth());
		// A focus beyond the items, left from before a rebuild, is dropped.
		if (page.focus >= page.items.size()) page.focus = -1;
		// A menu always focuses its first focusable item when nothing has focus; the loop stops
		// once one is found.
		for (int i = 0; hasType(2) && page.focus < 0 && i < page.items.size(); i++) {
			if (Page.focusable((Object[]) page.items.elementAt(i))) page.focus = i;
		}
		final int max = Math.max(0, page.contentHeight - view());
		// Both the shown offset and the animation target are clamped to the new height.
		page.scrollY = clamp(page.scrollY, 0, max);
		fromY = targetY = clamp(targetY, 0, max);
	}

	public final void prepare(final boolean repeating) {
		if (page == null) return;
		// Runs before each frame; a layout width that no longer matches the tab forces a new
		// layout.
		if (needsLayout || page.renderCache == null || page.layoutWidth != innerWidth()) layout();
		// A repeating frame jumps to the target; otherwise MainCanvas.animate moves the offset
		// from fromY toward targetY, timed from animStart.
		page.scrollY = repeating ? targetY : MainCanvas.animate(page.scrollY, targetY, fromY, animStart);
	}

	public final boolean covers(final Tab t) {
		return x <= t.x && y <= t.y && x + w >= t.x + t.w && y + h >= t.y + t.h;
	}

	public final boolean isOpaque() {
		// Only the inline editor lets the tabs below show through.
		return !hasType(16);
	}

	public final void paint(final Graphics g) {
		final int[] c = skinColors;
		final boolean box = hasType(8);
		// The canvas clip is saved here and restored at the end, so tabs painted later are not
		// clipped to this one.
		final int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		fillColor(g, x, y, w, h, box ? c[14] : c[10]);
		final Page p = page;
		if (p != null && p.renderCache != null) {
			final int border = box ? 2 : 0;
			final int ox = x + border, oy = y + border - p.scrollY;
			g.setFont(fonts[fontIndex(2)]);
			for (int i = 0; i < p.renderCache.size(); i++) {
				final Object[] piece = (Object[]) p.renderCache.elementAt(i);
				final int[] r = (int[]) piece[1];
				final int px = ox + r[0], py = oy + r[1];
				// Pieces wholly above or below the tab are not drawn.
				if (py + r[3] < y || py > y + h) continue;
				final int k = Page.kind((Object[]) p.items.elementAt(r[4]));
				final boolean focused = r[4] == p.focus;
				// Fields and buttons are boxes with a border and text inset by 4 pixels; fields
				// that have focus are filled with the focus colour.
				if (k == Page.FIELD || k == Page.SUBMIT) {
					fillColor(g, px, py, r[2], r[3], focused ? c[13] : k == Page.SUBMIT ? c[14] : c[16]);
					g.setColor(c[15]);
					g.drawRect(px, py, r[2] - 1, r[3] - 1);
					g.setColor(c[11]);
					g.drawString((String) piece[0], px + 4, py, Graphics.TOP | Graphics.LEFT);
				} else {
					// Focused text gets a highlight one pixel wider on each side.
					if (focused) fillColor(g, px - 1, py, r[2] + 2, r[3], c[13]);
					g.setColor(k == Page.LINK ? c[12] : c[11]);
					g.drawString((String) piece[0], px, py, Graphics.TOP | Graphics.LEFT);
					// Links are underlined 2 pixels above the bottom of their piece.
					if (k == Page.LINK) g.drawLine(px, py + r[3] - 2, px + r[2] - 1, py + r[3] - 2);
				}
			}
			if (p.status != 0) {
				final int bh = textHeight(0) + 4;
				fillColor(g, x, y + h - bh, w, bh, c[14]);
				g.setColor(c[15]);
				g.drawLine(x, y + h - bh, x + w - 1, y + h - bh);
				g.setColor(c[11]);
				// The status bar shows the loading page's bytes in thousands: 2500 received shows
				// 2k.
				drawText(g, 0, getText(22) + " " + (loading != null ? loading.received / 1000 : 0) + "k", x + 4, y + h - bh + 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (box) {
			g.setColor(c[15]);
			g.drawRect(x, y, w - 1, h - 1);
		}
		g.setClip(cx, cy, cw, ch);
	}

	/** The scroll bar of a page taller than the tab. */
	public final void paintOverlay(final Graphics g) {
		final int v = view();
		if (page == null || page.contentHeight <= v) return;
		final int bx = x + w - scrollbarWidth;
		fillColor(g, bx, y, scrollbarWidth, v, skinColors[30]);
		// The thumb is the view's share of the page, at least twice the bar's width: view 200,
		// page 800 and width 3 give 50; scrolled 300 of a possible 600, it starts 75 down.
		final int th = Math.max(scrollbarWidth * 2, v * v / page.contentHeight);
		fillColor(g, bx, y + (v - th) * page.scrollY / Math.max(1, page.contentHeight - v), scrollbarWidth, th, skinColors[40]);
	}

	// ---------------------------------------------------------------- start, settings, storage

	public static void preInit() {
		// Defaults in force before loadSettings, and whatever loadSettings cannot read keeps them.
		platform = -1;
		modalProgress = -1;
		uploadDone = -1;
		scaleBenchmark = drawBenchmark = -1;
		scaleBenchmarkMin = 3;
		updateUrl = "";
		updateTimeout = 1;
		showClock = true;
		clock24h = true;
		animationsEnabled = true;
		keyRepeatDelay = 400;
		scrollbarWidth = 3;
		appName = "Browser";
		versionName = "1.0";
		buildName = "1";
		alternateStartUrl = internalUrl(65);
		profilePath = "";
		skinPath = "";
		started = startupReady = rotated = fullScreenContent = false;
		historyMigrated = thumbnailsDeduplicated = storesMigrated = inputBoxShown = refreshSearchEngines = false;
		searchEngineIndex = 0;
		fontTop = new int[8];
		fontBottom = new int[8];
	}

	/** Reads the stored settings; startupReady tells that they were found. */
	public static void loadSettings() {
		// Cleared first so it is true only when every field was read.
		startupReady = false;
		try {
			// A missing store, an empty one (a null record) or a short record all throw, and the
			// catch leaves the fields read so far in place.
			final DataInputStream d = new DataInputStream(new ByteArrayInputStream(readRecord(SETTINGS)));
			rotated = d.readBoolean();
			fullScreenContent = d.readBoolean();
			showClock = d.readBoolean();
			clock24h = d.readBoolean();
			historyMigrated = d.readBoolean();
			thumbnailsDeduplicated = d.readBoolean();
			storesMigrated = d.readBoolean();
			inputBoxShown = d.readBoolean();
			refreshSearchEngines = d.readBoolean();
			animationsEnabled = d.readBoolean();
			scaleBenchmark = d.readInt();
			drawBenchmark = d.readInt();
			searchEngineIndex = d.readInt();
			usedInputs = d.readInt();
			// The order must match saveSettings field for field.
			skinPath = d.readUTF();
			startupReady = true;
		} catch (Throwable t) {
		}
	}

	/** Writes the settings; withLists also writes the lists that wait to be written. */
	public static void saveSettings(final boolean withLists) {
		// Waiting lists are written before the settings record.
		while (withLists && !pendingLists.isEmpty()) {
			final Vector v = (Vector) pendingLists.elementAt(0);
			pendingLists.removeElementAt(0);
			writeRecord(listName(v), v);
		}
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		final DataOutputStream d = new DataOutputStream(b);
		try {
			d.writeBoolean(rotated);
			d.writeBoolean(fullScreenContent);
			d.writeBoolean(showClock);
			d.writeBoolean(clock24h);
			d.writeBoolean(historyMigrated);
			d.writeBoolean(thumbnailsDeduplicated);
			d.writeBoolean(storesMigrated);
			d.writeBoolean(inputBoxShown);
			d.writeBoolean(refreshSearchEngines);
			d.writeBoolean(animationsEnabled);
			d.writeInt(scaleBenchmark);
			d.writeInt(drawBenchmark);
			d.writeInt(searchEngineIndex);
			d.writeInt(usedInputs);
			// The same order as loadSettings; adding a field means adding it at the same place in
			// both.
			d.writeUTF(skinPath);
		} catch (IOException e) {
		}
		// A write failure is ignored, so settings can be lost without notice.
		writeBytes(SETTINGS, b.toByteArray());
	}

	/** The old stores are gone once this has run. */
	public static void initStorage() {
		storesMigrated = true;
	}

	/** Session state starts empty: no streams, no cached images. */
	public static void initSession() {
		streams = null;
		images = new Hashtable();
		pendingLists.removeAllElements();
		userActivity();
	}

	/** After the lists are read: the search engine index stays inside the list. */
	public static void finishLoading() {
		// An index that no longer fits the list falls back to 0: three engines and index 5 give 0.
		if (searchEngineIndex >= searchEngines.size()) searchEngineIndex = 0;
		refreshSearchEngines = false;
	}

	public static void removeStore(final String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Throwable t) {
		}
	}

	private static byte[] readRecord(final String name) throws RecordStoreException {
		final RecordStore rs = RecordStore.openRecordStore(name, false);
		try {
			// Only record 1 is used; a store without records gives null, and a store that does not
			// exist throws.
			return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
		} finally {
			rs.closeRecordStore();
		}
	}

	private static void writeBytes(final String name, final byte[] data) {
		try {
			final RecordStore rs = RecordStore.openRecordStore(name, true);
			try {
				// Relies on the first record added to a new store getting id 1.
				if (rs.getNumRecords() > 0) rs.setRecord(1, data, 0, data.length);
				else rs.addRecord(data, 0, data.length);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Throwable t) {
		}
	}

	private static String listName(final Vector v) {
		// Any list other than these three is written as the history store.
		return v == bookmarks ? "b1" : v == speedDials ? "d1" : v == searchEngines ? "e1" : "h1";
	}

	/** Writes the list to its store now, or with the next flush. */
	public static void saveList(final Vector list, final boolean now) {
		// Without now the list is queued once, however often it is saved, until the next flush.
		if (now) writeRecord(listName(list), list);
		else if (!pendingLists.contains(list)) pendingLists.addElement(list);
	}

	/** A list is one record of lines: url TAB title TAB type TAB flags. */
	public static void writeRecord(final String name, final Vector list) {
		final StringBuffer b = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			final Object[] e = entryAt(list, i);
			// Tabs and newlines inside url or title become spaces since they separate fields and
			// lines; a missing url is written empty and loaded back as null.
			b.append(e[0] != null ? clean((String) e[0]) : "").append('\t').append(e[1] != null ? clean((String) e[1]) : "").append('\t');
			// The type is written as its char and the flags as a decimal number, giving lines like
			// url TAB title TAB B TAB 0.
			b.append((char) getIntField(e, 5)).append('\t').append(getIntField(e, 6)).append('\n');
		}
		try {
			writeBytes(name, b.toString().getBytes("UTF-8"));
		} catch (IOException e) {
		}
	}

	private static String clean(final String s) {
		return s.replace('\t', ' ').replace('\n', ' ');
	}

	/** A list from its store (null when there is none) or from a resource. */
	public static Vector loadList(final boolean fromStore, final String name, final int resId) {
		final byte[] data;
		try {
			// A store that cannot be opened or a failed read gives null.
			data = fromStore ? readRecord(name) : loadResource(resId);
		} catch (Throwable t) {
			return null;
		}
		// No record in the store gives null; a missing resource gives an empty list.
		if (data == null) return fromStore ? null : new Vector();
		final Vector list = new Vector();
		final String[] lines = lines(data);
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].length() == 0) continue;
			final Object[] e = createEntry();
			// Missing trailing fields come back as "", so short lines still load.
			final String[] f = split(lines[i], '\t', 4);
			e[0] = f[0].length() > 0 ? f[0] : null;
			e[1] = f[1];
			if (f[2].length() > 0) e[5] = new Integer(f[2].charAt(0));
			try {
				// Flags that are not a number keep the default 0.
				e[6] = new Integer(Integer.parseInt(f[3].trim()));
			} catch (NumberFormatException x) {
			}
			list.addElement(e);
		}
		return list;
	}

	private static String[] split(final String s, final char c, final int n) {
		final String[] out = new String[n];
		int start = 0;
		for (int i = 0; i < n; i++) {
			// The last field takes the rest of the string, separators and all: "a\tb" split in
			// four gives "a", "b", "" and "".
			final int e = i == n - 1 ? -1 : s.indexOf(c, start);
			// Once start is past the end every further field is "".
			out[i] = start > s.length() ? "" : s.substring(start, e < 0 ? s.length() : e);
			start = e < 0 ? s.length() + 1 : e + 1;
		}
		return out;
	}

	private static String[] lines(final byte[] data) {
		String s;
		try {
			s = new String(data, "UTF-8");
		} catch (IOException e) {
			s = new String(data);
		}
		final Vector v = new Vector();
		int start = 0;
		// Splits on newlines; a final newline adds no empty line, and text after the last newline
		// is kept.
		for (int e; (e = s.indexOf('\n', start)) >= 0; start = e + 1) v.addElement(s.substring(start, e));
		if (start < s.length()) v.addElement(s.substring(start));
		final String[] out = new String[v.size()];
		for (int i = 0; i < out.length; i++) {
			final String l = (String) v.elementAt(i);
			// A trailing carriage return is removed, so CRLF text reads the same.
			out[i] = l.endsWith("\r") ? l.substring(0, l.length() - 1) : l;
		}
		return out;
	}

	public static Object[] createEntry() {
		// Nine slots, with type 'B' and flags 0 unless set.
		final Object[] e = new Object[9];
		e[5] = new Integer('B');
		e[6] = new Integer(0);
		return e;
	}

	public static Object[] entryAt(final Vector list, final int i) {
		return (Object[]) list.elementAt(i);
	}

	public static int getIntField(final Object[] entry, final int i) {
		// A slot that is null or not an Integer counts as 0.
		return entry[i] instanceof Integer ? ((Integer) entry[i]).intValue() : 0;
	}

	public static boolean entryHasFlag(final Object[] entry, final int bit) {
		return (getIntField(entry, 6) & bit) != 0;
	}

	public static boolean containsEntry(final Object[] entry, final Vector list) {
		for (int i = 0; i < list.size(); i++) {
			final Object url = entryAt(list, i)[0];
			// Entries match by url; null urls never match.
			if (url != null && url.equals(entry[0])) return true;
		}
		return false;
	}

	public static boolean sameBytes(final byte[] a, final byte[] b) {
		// Two nulls do not count as equal.
		if (a == null || b == null || a.length != b.length) return false;
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) return false;
		}
		return true;
	}

	/** A fresh thumbnail: the icon placeholder. */
	public static byte[] emptyThumbnail() {
		return loadResource(3);
	}

	/** The url of speed dial key (1-9) after * or #; an empty slot gives null, or the list when asked. */
	public static String speedDialUrl(final int star, final int key, final boolean orList) {
		// key is a character code: '*' then '3' picks index 2.
		final int i = key - '1';
		if (star != '*' && star != '#' || i < 0 || i >= speedDials.size()) return null;
		final String url = (String) entryAt(speedDials, i)[0];
		// Set on every valid key, even for an empty slot, so the next load alone sees it.
		lastSpeedDial = url;
		// An empty slot gives the speed dial list when orList is set, else null.
		return url != null ? url : orList ? internalUrl(136) : null;
	}

	public static void prepareUpdate() {
		MainCanvas.pendingUpdate = true;
	}

	// ---------------------------------------------------------------- device, input, memory

	public static String getProperty(final String name) {
		try {
			// Any error, such as a security refusal, gives null.
			return System.getProperty(name);
		} catch (Throwable t) {
			return null;
		}
	}

	public static boolean classExists(final String name) {
		try {
			Class.forName(name);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public static boolean checkMarker(final char[] name) {
		return classExists(new String(name));
	}

	/** Compares the dotted numbers after the last slash of two platform strings. */
	public static int compareVersion(final String a, final String b) {
		// The part after the last slash is padded with ".0.0.0" so it has at least three numbers:
		// "X/2.10" against "Y/2.9" compares 2, 10, 0 with 2, 9, 0 and gives 1.
		final String[] va = split(a.substring(a.lastIndexOf('/') + 1) + ".0.0.0", '.', 4);
		final String[] vb = split(b.substring(b.lastIndexOf('/') + 1) + ".0.0.0", '.', 4);
		// Only the first three numbers count; anything after them is ignored.
		for (int i = 0; i < 3; i++) {
			final int d = number(va[i]) - number(vb[i]);
			if (d != 0) return d;
		}
		return 0;
	}

	private static int number(final String s) {
		int n = 0;
		// Only leading digits count: "3b" gives 3 and "" gives 0.
		for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)); i++) n = n * 10 + s.charAt(i) - '0';
		return n;
	}

	/** The index of an inline editor's key among its keys after from, or -1. */
	public static int editKeyIndex(final int key, final int from, final boolean digitsOnly) {
		// Searches after from: key '#' with from -1 gives 11, or -1 when only digits are allowed.
		return (digitsOnly ? "0123456789" : "0123456789*#").indexOf(key, from + 1);
	}

	public static void userActivity() {
		lastActivity = System.currentTimeMillis();
	}

	public static void logInput(final int value) {
		if (debugMode) System.out.println("input " + value + " at " + lastActivity);
	}

	/** Records the kinds of input used (1 pointer, 8 keys) in the settings. */
	public static void reportEvent(final int kind) {
		usedInputs |= kind;
	}

	public static void measureMemory() {
		// Collecting first makes the reading reflect memory that could be freed.
		System.gc();
		freeMemory = Runtime.getRuntime().freeMemory();
	}

	public static Calendar getCalendar(final boolean gmt, final boolean reuse) {
		// With reuse set an existing calendar is kept, whatever zone it was made with, and only
		// its time is updated.
		if (!reuse || calendar == null) calendar = gmt ? Calendar.getInstance(TimeZone.getTimeZone("GMT")) : Calendar.getInstance();
		calendar.setTime(new java.util.Date());
		return calendar;
	}

	// ---------------------------------------------------------------- strings and urls

	public static void loadDefaultStrings() {
		strings = lines(loadResource(0));
	}

	public static String getText(final int n) {
		return n >= 0 && n < strings.length ? strings[n] : "";
	}

	public static boolean hasPrefix(final String s, final String prefix) {
		return s != null && s.startsWith(prefix);
	}

	private static boolean hasScheme(final String u) {
		// Anything with :// after its first character, or an internal prefix, counts as having a
		// scheme.
		return u.indexOf("://") > 0 || hasPrefix(u, "nint:") || hasPrefix(u, "menu:") || hasPrefix(u, "dialog:") || hasPrefix(u, "overlay:");
	}

	/** A bare host name gets http://. */
	public static String normalizeUrl(final String u) {
		final String s = u.trim();
		return s.length() == 0 || hasScheme(s) ? s : "http://" + s;
	}

	/** href resolved against the page address base. */
	public static String resolve(final String base, final String href) {
		// Without an href the base itself is the result.
		if (href == null) return base;
		final int scheme = base == null ? -1 : base.indexOf("://");
		// A base without :// cannot resolve anything, so href is returned as it is.
		if (hasScheme(href) || scheme < 0) return href;
		// A protocol-relative href takes only the base's scheme: "http:" + "//host/x".
		if (href.startsWith("//")) return base.substring(0, scheme + 1) + href;
		final int slash = base.indexOf('/', scheme + 3);
		final String root = slash < 0 ? base : base.substring(0, slash);
		String path = slash < 0 ? "/" : base.substring(slash);
		final int q = path.indexOf('?'), f = path.indexOf('#');
		final int cut = q < 0 ? f : f < 0 ? q : Math.min(q, f);
		// An empty href or a fragment gives the base unchanged.
		if (href.length() == 0 || href.startsWith("#")) return base;
		if (cut >= 0) path = path.substring(0, cut);
		// A query-only href replaces the base's query and keeps its path.
		if (href.startsWith("?")) return root + path + href;
		path = href.startsWith("/") ? href : path.substring(0, path.lastIndexOf('/') + 1) + href;
		final Vector parts = new Vector();
		// Splitting in count + 1 parts keeps every segment; the first one, before the leading
		// slash, is skipped.
		final String[] seg = split(path, '/', count(path, '/') + 1);
		for (int i = 1; i < seg.length; i++) {
			final boolean last = i == seg.length - 1;
			if (seg[i].equals("..")) {
				if (!parts.isEmpty()) parts.removeElementAt(parts.size() - 1);
				// A final ".." or "." keeps a trailing slash: /a/b/.. gives /a/.
				if (last) parts.addElement("");
			} else if (seg[i].equals(".")) {
				if (last) parts.addElement("");
			} else {
				parts.addElement(seg[i]);
			}
		}
		final StringBuffer b = new StringBuffer(root);
		for (int i = 0; i < parts.size(); i++) b.append('/').append(parts.elementAt(i));
		// An empty path resolves to the root with a slash.
		return parts.isEmpty() ? b.append('/').toString() : b.toString();
	}

	private static int count(final String s, final char c) {
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) n++;
		}
		return n;
	}

	public static String urlEncode(final String s, final boolean plus) {
		final StringBuffer b = new StringBuffer();
		byte[] bytes;
		try {
			// Characters are encoded as UTF-8 bytes, falling back to the platform default when
			// that charset is missing.
			bytes = s.getBytes("UTF-8");
		} catch (IOException e) {
			bytes = s.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			final int c = bytes[i] & 0xff;
			// Letters, digits and -_.* stay; with plus a space becomes "+", anything else %XX in
			// upper case: "a b&" gives "a+b%26".
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0) b.append((char) c);
			else if (c == ' ' && plus) b.append('+');
			else b.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
		}
		return b.toString();
	}

	/** s with every find replaced; an empty find leaves s as it is. */
	public static String replace(final String s, final String find, final String with) {
		if (find.length() == 0) return s;
		final StringBuffer b = new StringBuffer();
		int start = 0;
		// Matches do not overlap: replacing "aa" by "b" in "aaa" gives "ba".
		for (int i; (i = s.indexOf(find, start)) >= 0; start = i + find.length()) b.append(s.substring(start, i)).append(with);
		return b.append(s.substring(start)).toString();
	}

	/** Replaces the char from by to; to 0 deletes it. */
	public static void replaceChar(final StringBuffer b, final int from, final int to) {
		for (int i = 0; i < b.length(); i++) {
			if (b.charAt(i) != from) continue;
			// Deleting steps the index back so the char that moved into place is checked too.
			if (to == 0) b.deleteCharAt(i--);
			else b.setCharAt(i, (char) to);
		}
	}

	/**
	 * Escapes the four characters Page.decode turns back.
	 */
	public static StringBuffer appendEscaped(final StringBuffer b, final String s) {
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c == '&') b.append("&amp;");
			else if (c == '<') b.append("&lt;");
			else if (c == '>') b.append("&gt;");
			else if (c == '"') b.append("&quot;");
			else b.append(c);
		}
		return b;
	}

	// ---------------------------------------------------------------- resources and images

	public static byte[] loadResource(final int id) {
		// Resources live under /res/ by number; a missing one gives null.
		final InputStream r = Tab.class.getResourceAsStream("/res/" + id);
		if (r == null) return null;
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buf = new byte[1024];
			for (int n; (n = r.read(buf)) >= 0;) out.write(buf, 0, n);
			r.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public static Image loadImage(final int id) {
		final Integer key = new Integer(id);
		// A resource is decoded once and then served from the cache.
		Image img = (Image) images.get(key);
		if (img == null) {
			final byte[] data = loadResource(id);
			if (data == null) return null;
			img = Image.createImage(data, 0, data.length);
			images.put(key, img);
		}
		return img;
	}

	public static void freeImages() {
		images.clear();
	}

	/** A file of the file system (a skin, say), or null. */
	public static byte[] readFile(final String path, final String name) {
		// Disabled file access or an empty path gives null without trying.
		if (!fileApiEnabled || path == null || path.length() == 0) return null;
		try {
			final FileConnection fc = (FileConnection) Connector.open(path + name, Connector.READ);
			try {
				final DataInputStream d = fc.openDataInputStream();
				// The whole file is read into an array sized by fileSize; any error gives null.
				final byte[] data = new byte[(int) fc.fileSize()];
				d.readFully(data);
				d.close();
				return data;
			} finally {
				fc.close();
			}
		} catch (Throwable t) {
			return null;
		}
	}

	public static Image cropImage(final Image img, final int cx, final int cy, final int cw, final int ch, final int transform) {
		return Image.createImage(img, cx, cy, cw, ch, transform);
	}

	/** Scales pixels to size along axis (0 width, 1 height); the other side follows when proportional. */
	public static int[] scalePixels(final int[] px, final int pw, final int ph, final int size, final int axis, final boolean proportional) {
		// The side not chosen follows the ratio when proportional, and is never 0: 100x50 scaled
		// to width 40 gives 40x20.
		final int nw = axis == 0 ? size : proportional ? Math.max(1, pw * size / ph) : pw;
		final int nh = axis == 1 ? size : proportional ? Math.max(1, ph * size / pw) : ph;
		final int[] out = new int[nw * nh];
		for (int j = 0; j < nh; j++) {
			// Nearest neighbour: each target pixel copies the source pixel at the scaled row and
			// column.
			for (int i = 0; i < nw; i++) out[j * nw + i] = px[j * ph / nh * pw + i * pw / nw];
		}
		return out;
	}

	public static Image resizeImage(final Image img, final int axis, final int size, final int minSize, final boolean proportional) {
		final int iw = img.getWidth(), ih = img.getHeight();
		final int[] px = new int[iw * ih];
		img.getRGB(px, 0, iw, 0, 0, iw, ih);
		// The size is raised to minSize, and the other side comes from the pixel count.
		final int s = Math.max(minSize, size);
		final int[] out = scalePixels(px, iw, ih, s, axis, proportional);
		return axis == 0 ? Image.createRGBImage(out, s, out.length / s, true) : Image.createRGBImage(out, out.length / s, s, true);
	}

	/** Decodes image bytes into out: [0] pixels, [1] width, [2] height; no side above max. */
	public static void decodeImage(final byte[] data, final int off, final int len, final int max, final Object[] out) {
		final Image img = Image.createImage(data, off, len);
		int iw = img.getWidth(), ih = img.getHeight();
		int[] px = new int[iw * ih];
		img.getRGB(px, 0, iw, 0, 0, iw, ih);
		// Only an image with a side above max shrinks; its longer side becomes max: 300x100 with
		// max 120 gives 120x40.
		if (iw > max || ih > max) {
			final int axis = iw >= ih ? 0 : 1;
			px = scalePixels(px, iw, ih, max, axis, true);
			if (axis == 0) {
				iw = max;
				ih = px.length / max;
			} else {
				ih = max;
				iw = px.length / max;
			}
		}
		out[0] = px;
		out[1] = new Integer(iw);
		out[2] = new Integer(ih);
	}

	/** The decoded icon laid over the gradient rows (row y over gradient[y - offset]), opaque. */
	public static Image tintImage(final Object[] decoded, final int[] gradient, final int offset) {
		final int[] px = (int[]) decoded[0];
		final int iw = ((Integer) decoded[1]).intValue(), ih = ((Integer) decoded[2]).intValue();
		final int[] out = new int[px.length];
		for (int j = 0; j < ih; j++) {
			// Rows above the offset or past the gradient take its first or last colour.
			final int bg = gradient[clamp(j - offset, 0, gradient.length - 1)];
			for (int i = 0; i < iw; i++) {
				final int p = px[j * iw + i], a = p >>> 24;
				// Each pixel is blended over its row colour by its own alpha: 255 keeps the pixel,
				// 0 shows the background.
				out[j * iw + i] = 0xff000000 | mix(bg, p, a, 255);
			}
		}
		return Image.createRGBImage(out, iw, ih, false);
	}

	/** The colour n/d of the way from c1 to c2. */
	private static int mix(final int c1, final int c2, final int n, final int d) {
		int rgb = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			final int a = c1 >> shift & 0xff, b = c2 >> shift & 0xff;
			// Each channel moves n/d of the way from c1 to c2, and d 0 counts as 1: from 0 to 255
			// at 1/2 gives 127.
			rgb |= (a + (b - a) * n / Math.max(1, d)) << shift;
		}
		return rgb;
	}

	// ---------------------------------------------------------------- fonts and drawing

	/** Fonts 0-1 small, 2-3 medium (plain, bold); big screens take the next size. */
	public static int fontIndex(final int n) {
		// Screens at least 320 wide take the index two higher, capped at 5: font 2 becomes 4.
		return Math.min(n + (MainCanvas.physicalWidth >= 320 ? 2 : 0), 5);
	}

	/** Widens fontTop/fontBottom[f] to the ink of s above and below the baseline (never below 0). */
	public static void measureGlyphs(final int f, final String s) {
		// The slots are never negative; an empty or null string changes nothing else.
		fontTop[f] = Math.max(fontTop[f], 0);
		fontBottom[f] = Math.max(fontBottom[f], 0);
		if (s == null || s.length() == 0) return;
		final Font font = fonts[f];
		final int iw = font.stringWidth(s), ih = font.getHeight(), base = font.getBaselinePosition();
		// The string is drawn black on white off screen, and every row with a non-white pixel
		// counts as ink.
		final Image img = Image.createImage(iw, ih);
		final Graphics g = img.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, iw, ih);
		g.setColor(0);
		g.setFont(font);
		g.drawString(s, 0, 0, Graphics.TOP | Graphics.LEFT);
		final int[] row = new int[iw];
		for (int j = 0; j < ih; j++) {
			img.getRGB(row, 0, iw, 0, j, iw, 1);
			for (int i = 0; i < iw; i++) {
				if ((row[i] & 0xffffff) != 0xffffff) {
					// With a baseline at 10, ink in row 2 widens the top to 8 and ink in row 12
					// widens the bottom to 3.
					fontTop[f] = Math.max(fontTop[f], base - j);
					fontBottom[f] = Math.max(fontBottom[f], j - base + 1);
					break;
				}
			}
		}
	}

	public static int textWidth(final int f, final String s) {
		return fonts[fontIndex(f)].stringWidth(s);
	}

	public static int textHeight(final int f) {
		return fonts[fontIndex(f)].getHeight();
	}

	public static int baselineHeight(final int f) {
		return fonts[fontIndex(f)].getBaselinePosition();
	}

	public static void drawText(final Graphics g, final int f, final String s, final int tx, final int ty, final int anchor) {
		g.setFont(fonts[fontIndex(f)]);
		g.drawString(s, tx, ty, anchor);
	}

	/** s cut to width, with suffix after the cut. */
	public static String truncate(final int f, final String s, final int width, final String suffix) {
		if (textWidth(f, s) <= width) return s;
		final String tail = suffix == null ? "" : suffix;
		int n = s.length();
		while (n > 0 && textWidth(f, s.substring(0, n) + tail) > width) n--;
		return s.substring(0, n) + tail;
	}

	public static int clamp(final int v, final int lo, final int hi) {
		// When lo is above hi, lo wins.
		return Math.max(lo, Math.min(hi, v));
	}

	public static void fillColor(final Graphics g, final int fx, final int fy, final int fw, final int fh, final int color) {
		g.setColor(color);
		g.fillRect(fx, fy, fw, fh);
	}

	public static void fillGradient(final Graphics g, final int fx, final int fy, final int fw, final int fh, final int c1, final int c2) {
		if (fw <= 0) return;
		for (int i = 0; i < fh; i++) {
			// Row i takes i/(fh - 1) of the way; a single row takes c1.
			g.setColor(mix(c1, c2, i, fh - 1));
			g.drawLine(fx, fy + i, fx + fw - 1, fy + i);
		}
	}

	/** Tiles the status bar's skin image over the area. */
	public static void fillBackground(final Graphics g, final int fx, final int fy, final int fw, final int fh) {
		final Image tile = MainCanvas.instance.statusImage;
		final int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(fx, fy, fw, fh);
		// Tiles start at a multiple of the tile width, so the pattern lines up between calls: x 25
		// with a 10-wide tile starts at 20.
		for (int tx = fx - fx % tile.getWidth(); tx < fx + fw; tx += tile.getWidth()) g.drawImage(tile, tx, fy, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	/** The icon of the page tab's load state, over the status bar's skin image. */
	public static void drawStatusIcons(final Graphics g) {
		final Tab t = MainCanvas.instance.findTab(1);
		final Page p = t == null ? null : t.getActivePage();
		if (p == null || Page.statusIcons == null) return;
		// The load state picks the icon, and states beyond the icon set show the last one.
		final Image icon = Page.statusIcons[Math.min(p.loadState, Page.statusIcons.length - 1)];
		if (icon != null) {
			// The icon is centred half a status image's width from the right edge and halfway down
			// the soft key bar.
			g.drawImage(icon, MainCanvas.logicalWidth - MainCanvas.instance.statusImage.getWidth() / 2, MainCanvas.softKeyBarHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
}
