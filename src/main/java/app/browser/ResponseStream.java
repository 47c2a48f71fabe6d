/*
 * An InputStream whose bytes are delivered by a Tab engine. read records the destination,
 * schedules itself and loops, calling the engine's process until complete clears buffer. state[46]
 * marks the request pending (0) or done (nonzero). reset retargets to a new URL up to three times.
 * link chains streams into a list.
 */
package app.browser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResponseStream extends InputStream {

	public Object[] data;
	private Hashtable headers;
	public int[] state;
	public Tab engine;
	public int slot;
	public int key;
	public boolean failed;
	public int offset, length, errorCode;
	public byte[] buffer;
	private int attempts;
	private boolean finished;
	public ResponseStream link;
	public int next, skipped;

	public final void release() {
		data = null;
		state = null;
	}

	public final void skip(final int amt) {
		skipped += amt;
	}

	/**
	 * Clearing buffer is the signal read's loop waits for.
	 */
	public final synchronized void complete(final int received) {
		length = received;
		buffer = null;
		notifyAll();
	}

	public ResponseStream() {
	}

	/**
	 * Takes the headers out of data[9], leaving that slot null.
	 */
	public ResponseStream(final Object[] data, final int[] state, final int key) {
		this.data = data;
		this.state = state;
		this.key = key;
		state[46] = 0;
		headers = (Hashtable) data[9];
		data[9] = null;
	}

	/**
	 * The fourth call returns false. Only the first reset copies data[53] into data[90], so
	 * data[90] keeps the original URL.
	 */
	public final boolean reset(final String newUrl) {
		if (attempts >= 3) return false;
		++attempts;
		key = Tab.hash(newUrl, null);
		detach();
		if (attempts == 1) {
			data[90] = data[53];
		}
		data[53] = newUrl;
		state[46] = 0;
		return true;
	}

	public final void attach(final Tab engine, final int slot) {
		this.engine = engine;
		this.slot = slot;
	}

	public final void detach() {
		engine = null;
	}

	/**
	 * Returns the new head: for A->B->C, A.unlink(B) gives A->C and returns A; A.unlink(A) returns
	 * B.
	 */
	public final ResponseStream unlink(final ResponseStream r) {
		if (r == this) {
			final ResponseStream ret = link;
			link = null;
			return ret;
		}
		ResponseStream head = this;
		while (head.link != null) {
			if (head.link == r) {
				head.link = r.link;
				r.link = null;
				break;
			}
			head = head.link;
		}
		return this;
	}

	/**
	 * With keep true the headers are dropped, so a second call returns null.
	 */
	public final Hashtable takeHeaders(final boolean keep) {
		final Hashtable ret = headers;
		if (keep) headers = null;
		return ret;
	}

	public final boolean isEmpty() {
		return data == null;
	}

	public final boolean isDone() {
		return state[46] != 0;
	}

	public final void fail(final int errorCode) {
		failed = true;
		this.errorCode = errorCode;
		Tab.schedule(this);
	}

	public final void markReady() {
		state[46] = 1;
	}

	public final void finish() {
		finished = true;
		Tab.schedule(this);
	}

	/**
	 * Masking to 0..255 keeps a byte from being mistaken for the -1 end marker.
	 */
	private byte[] oneByte = new byte[1];
	public final int read() throws IOException {
		if (read(oneByte, 0, 1) < 0) return -1;
		return oneByte[0] & 0xFF;
	}

	public final int read(final byte[] destBuffer, final int destOff, final int destLen) throws IOException {
		offset = destOff;
		length = destLen;
		buffer = destBuffer;
		Tab.schedule(this);
		while (true) {
			// Failure after finish means end of stream (-1); failure alone means an IOException.
			if (failed) {
				if (finished) return -1;
				else throw new IOException();
			}
			final Tab current = engine;
			if (current != null) {
				current.process(this);
			}
			// the buffer is cleared once the engine has delivered data; retry when nothing arrived
			if (buffer == null) {
				// A delivery of zero bytes for a nonzero request issues a fresh read instead of reporting end of stream.
				if (length == 0 && destLen > 0) return read(destBuffer, destOff, destLen);
				return length;
			}
			// Nothing was delivered yet, so the stream is scheduled again with 1000 before the
			// next pass.
			Tab.schedule(this, 1000);
		}
	}

	public final void close() {
		Tab.dispose(this, false);
	}

	/**
	 * Gives false when no engine is attached.
	 */
	public final boolean isHandlerReady() {
		if (engine == null) return false;
		return engine.ready;
	}

	public final Tab getWorkerState() {
		return engine.workerState;
	}

}
