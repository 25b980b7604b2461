package com.ralnoro.hadoop.ep.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.hadoop.fs.Path;
import org.codehaus.jettison.json.JSONException;

/**
 * The first write call creates filepath with its bytes; every later call appends its bytes.
 * setWebHdfsFileSystem must be called before the first write.
 */
public class WebHdfsOutputStream extends OutputStream {

    private WebHdfsFileSystem fs;
    private Path filepath;
    private boolean created;
    
    public WebHdfsOutputStream(Path filepath) {
        this.filepath = filepath;
    }

    public void setWebHdfsFileSystem(WebHdfsFileSystem fs) {
        this.fs = fs;
    }

    @Override
    public void write(byte[] blob, int offset, int length) throws IOException {
        try {
            if (created) {
                fs.getWebHdfsClient().appendBlobToFile(filepath.toString(), Arrays.copyOfRange(blob, offset, offset + length));
            } else {
                fs.getWebHdfsClient().writeToFile(new ByteArrayInputStream(blob, offset, length), filepath.toString());
                created = true;
            }
        } catch (IOException | JSONException e) {
            // Client failures are printed here and passed on to the caller.
            e.printStackTrace();
            throw new IOException("Failed to write to " + filepath, e);
        }
    }

    public Path getFilePath() {
        return this.filepath;
    }

    public void setFilePath(Path filepath) {
        this.filepath = filepath;
    }

	@Override
	public void write(int b) throws IOException {
		throw new UnsupportedOperationException();
	}

}
