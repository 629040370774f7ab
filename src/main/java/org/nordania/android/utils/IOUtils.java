package org.nordania.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility methods for streams.
 */
public final class IOUtils {

	private IOUtils() {
		// no op.
	}

	/**
	 * Closes the closeable, if any, and ignores the errors.
	 * @param closeable
	 */
	public static void close(final Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (final IOException e) {
				// no op.
			}
		}
	}

	/**
	 * Reads the stream to its end as UTF-8 and closes it.
	 * @param input
	 * @return the content of the stream
	 * @throws IOException
	 */
	public static String toString(final InputStream input) throws IOException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int read;
			while ((read = input.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			close(input);
		}
	}
}
