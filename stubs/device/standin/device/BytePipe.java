// Stand-in for one direction of the dongle's RFCOMM byte stream. Unlike java.io's piped streams it
// does not tie either end to a thread, so any app thread may read or write (the service's comm
// thread and the screens' worker threads both do). Closing it ends the link: reads drain what is
// left and then return -1, writes fail.
package standin.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class BytePipe {
	private byte[] buf = new byte[4096];
	private int start;
	private int count;
	private boolean closed;

	final InputStream in = new InputStream() {
		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return take(b, off, len);
		}

		@Override
		public int available() {
			synchronized (BytePipe.this) {
				return count;
			}
		}

		@Override
		public void close() {
			BytePipe.this.close();
		}
	};

	final OutputStream out = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			put(b, off, len);
		}

		@Override
		public void close() {
			BytePipe.this.close();
		}
	};

	private synchronized void put(byte[] b, int off, int len) throws IOException {
		if (closed) throw new IOException("Broken pipe");
		if (start + count + len > buf.length) {
			byte[] n = count + len > buf.length ? new byte[Math.max(buf.length * 2, count + len)] : buf;
			System.arraycopy(buf, start, n, 0, count);
			buf = n;
			start = 0;
		}
		System.arraycopy(b, off, buf, start + count, len);
		count += len;
		notifyAll();
	}

	private synchronized int take(byte[] b, int off, int len) throws IOException {
		if (len == 0) return 0;
		while (count == 0 && !closed) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		if (count == 0) return -1;
		int n = Math.min(len, count);
		System.arraycopy(buf, start, b, off, n);
		start += n;
		count -= n;
		return n;
	}

	synchronized void close() {
		closed = true;
		notifyAll();
	}
}
