package app.browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/** Writes downloads to the file system (JSR-75) and records the files that were saved. */
public final class FileTransfer {

	public int bytesDone = -1;
	public int bytesTotal = -1;
	private final String root;
	private final Vector stored = new Vector();

	/** Fails where the device has no file root. */
	public FileTransfer() {
		final Enumeration roots = FileSystemRegistry.listRoots();
		root = "file:///" + roots.nextElement();
	}

	public final String fileUrl(final String name) {
		return root + name;
	}

	/** Copies in to the file, counting bytesDone of bytesTotal (0 when the length is unknown). */
	public final void write(final String fileUrl, final InputStream in, final int total) throws IOException {
		final FileConnection fc = (FileConnection) Connector.open(fileUrl, Connector.READ_WRITE);
		try {
			if (fc.exists()) fc.truncate(0);
			else fc.create();
			final OutputStream out = fc.openOutputStream();
			try {
				bytesTotal = Math.max(total, 0);
				bytesDone = 0;
				final byte[] buf = new byte[2048];
				int n;
				while ((n = in.read(buf, 0, buf.length)) >= 0) {
					out.write(buf, 0, n);
					bytesDone += n;
				}
			} finally {
				out.close();
			}
		} finally {
			bytesDone = bytesTotal = -1;
			fc.close();
		}
	}

	public final synchronized void store(final String url) {
		if (!stored.contains(url)) stored.addElement(url);
	}

	/** True once url has been stored and its file exists; asks up to attempts times. */
	public final boolean has(final String url, final int attempts) {
		for (int i = 0; i < attempts; i++) {
			if (stored.contains(url)) {
				try {
					final FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
					try {
						if (fc.exists()) return true;
					} finally {
						fc.close();
					}
				} catch (IOException e) {
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}
}
