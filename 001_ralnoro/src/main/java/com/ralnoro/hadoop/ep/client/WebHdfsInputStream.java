/*
 * Serves single-byte reads from a byte array held in memory, with position as the index of the
 * next byte to return. reset rewinds position to zero, and getPos reports it.
 */
package com.ralnoro.hadoop.ep.client;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.fs.PositionedReadable;
import org.apache.hadoop.fs.Seekable;

public class WebHdfsInputStream extends InputStream implements Seekable, PositionedReadable {

    private WebHdfsFileSystem fs;
    private byte[] bytes;
    private long position;
    
    public WebHdfsInputStream(byte[] bytes) {
        this.bytes = bytes;
        position = 0;
    }

    public void setWebHdfsFileSystem(WebHdfsFileSystem fs) {
        this.fs = fs;
    }

	public int read(long position, byte[] bytes, int offset, int length) throws IOException {
		throw new UnsupportedOperationException();
	}

	public int read() throws IOException {
		// Once every byte has been returned, each further call reports end of stream.
		if(position >= bytes.length) {
			return -1;
		}
		// The 0xFF mask maps a stored byte to 0..255, so a data byte of -1 is never mistaken for
		// the end-of-stream -1 above; for example, byte -1 returns 255.
		return bytes[(int)position++] & 0xFF;
	}
	
	@Override
	public void reset() throws IOException {
		position = 0;
	}

	public void readFully(long position, byte[] buffer, int offset,int length) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	public void readFully(long position, byte[] buffer) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void seek(long pos) throws IOException {
		throw new UnsupportedOperationException();
	}

	public long getPos() throws IOException {
		return position;
	}

	public boolean seekToNewSource(long targetPos) throws IOException {
		throw new UnsupportedOperationException();
	}

}
