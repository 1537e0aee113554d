package com.pelneren.webservice;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * skip() sigue saltando hasta saltar n bytes o llegar al final del stream.
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException {
		long totalBytesSkipped = 0L;
		while (totalBytesSkipped < n) {
			long bytesSkipped = in.skip(n - totalBytesSkipped);
			// The wrapped skip() can return 0 before the end. Reading one byte tells the end of
			// the stream apart from a stall.
			if (bytesSkipped == 0L) {
				if (read() < 0) {
					break; // fin del stream
				}
				bytesSkipped = 1;
			}
			totalBytesSkipped += bytesSkipped;
		}
		return totalBytesSkipped;
	}
}
