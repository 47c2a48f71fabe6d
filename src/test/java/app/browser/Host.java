package app.browser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.lcdui.TextBox;

import com.sun.net.httpserver.HttpServer;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Starts the MIDlet in MicroEmulator's headless host, in this VM, and drives its canvas. */
final class Host {

	static HttpServer server;
	/** The path and query of the last request that the server answered. */
	static volatile String lastRequest;
	private static final java.util.Map<String, Integer> counts = new java.util.concurrent.ConcurrentHashMap<>();
	/** How long the server waits before it sends the rest of an answer. */
	static volatile int delay;

	/** Starts the MIDlet unless it runs already. */
	static void start() throws Exception {
		if (MainCanvas.instance == null || Browser.quitting) restart();
	}

	/** Ends the MIDlet if it runs, then starts it again in this VM. */
	static void restart() throws Exception {
		final MainCanvas old = MainCanvas.instance;
		if (Browser.instance != null && !Browser.quitting) Browser.exit();
		System.setProperty("java.awt.headless", "true");
		if (old == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
					"--impl", "org.microemu.cldc.file.FileSystem", "app.browser.Browser"});
		} else {
			// the host starts its MIDlet again, with the same record stores
			final java.lang.reflect.Field f = Common.class.getDeclaredField("instance");
			f.setAccessible(true);
			((Common) f.get(null)).initMIDlet(true);
		}
		until("the start page", () -> MainCanvas.instance != null && MainCanvas.instance != old && !MainCanvas.suspended
				&& MainCanvas.currentPage() != null && Tab.startupReady);
		// the loading screen is white where the status bar will be
		until("the end of the loading screen", () -> (screen()[0] & 0xffffff) != 0xffffff);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void until(final String what, final Check c) throws Exception {
		final long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				if (c.ok()) return;
			} catch (RuntimeException e) {
				if (System.currentTimeMillis() > end) throw e;
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key as the device reports it, on the screen as it is painted. */
	static void key(final int code) throws Exception {
		until("the last address to open", () -> MainCanvas.pendingTask == null);
		screen();
		MainCanvas.instance.keyPressed(code);
		MainCanvas.instance.keyReleased(code);
	}

	/** Runs an item of the main menu by its id, as a tap on it would. */
	static void menu(final int id) throws Exception {
		MainCanvas.instance.commandAction(MainCanvas.commands[0], MainCanvas.instance);
		until("the main menu", () -> MainCanvas.topTab().hasType(2));
		MainCanvas.topTab().navigate(Tab.internalUrl(id), null, null);
	}

	/** Types text into the text box on screen and presses OK. */
	static void type(final String text) throws Exception {
		until("a text box", () -> Browser.display.getCurrent() instanceof TextBox);
		final TextBox box = (TextBox) Browser.display.getCurrent();
		box.setString(text);
		MainCanvas.instance.commandAction(MainCanvas.commands[9], box);
		until("the text box closed", () -> Browser.display.getCurrent() != box);
	}

	/** Opens url through the address box and waits until the page tab shows it. */
	static Page open(final String url) throws Exception {
		final Page before = MainCanvas.instance.findTab(1).page;
		menu(92);
		type(url);
		until(url, () -> MainCanvas.instance.findTab(1).page != before && url.equals(MainCanvas.instance.findTab(1).page.url));
		return MainCanvas.currentPage();
	}

	/** How many requests the server has answered at path. */
	static int requests(final String path) {
		return counts.getOrDefault(path, 0);
	}

	/** The texts and link targets of a page's items, one a line. */
	static String text(final Page p) {
		final StringBuffer b = new StringBuffer();
		for (int i = 0; i < p.items.size(); i++) {
			final Object[] item = (Object[]) p.items.elementAt(i);
			b.append(item[1]).append(' ').append(item[2]).append('\n');
		}
		return b.toString();
	}

	/** Paints the canvas into an image and returns its pixels. */
	static int[] screen() {
		final MainCanvas c = MainCanvas.instance;
		final Image img = Image.createImage(c.getWidth(), c.getHeight());
		final Graphics g = img.getGraphics();
		c.paint(g);
		final int[] px = new int[c.getWidth() * c.getHeight()];
		img.getRGB(px, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
		return px;
	}

	/** The colour of the canvas's pixel at x, y as the host shows it now. */
	static int shown(final int x, final int y) {
		final J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		final int[] px = new int[1];
		d.getDisplayImage().getRGB(px, 0, 1, d.getDisplayPaintable().x + x, d.getDisplayPaintable().y + y, 1, 1);
		return px[0] & 0xffffff;
	}

	/** Serves body (text/html) at path on this machine; returns the server's base url. */
	static String serve(final String path, final int code, final String location, final String body) throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			server.start();
		}
		server.createContext(path, ex -> {
			lastRequest = ex.getRequestURI().toString();
			counts.merge(path, 1, Integer::sum);
			// the part after a '|' comes delay ms after the rest
			final int cut = Math.max(0, body.indexOf('|'));
			final byte[] b = body.replace("|", "").getBytes("UTF-8");
			if (location != null) ex.getResponseHeaders().add("Location", location);
			ex.getResponseHeaders().add("Content-Type", "text/html");
			ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			final OutputStream o = ex.getResponseBody();
			o.write(b, 0, cut);
			o.flush();
			try {
				Thread.sleep(delay);
				o.write(b, cut, b.length - cut);
				o.close();
			} catch (InterruptedException | IOException e) {
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
