package com.ralnoro.hadoop.ep.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.fs.Path;
import org.codehaus.jettison.json.JSONException;

/**
 * Every write call sends its bytes to filepath as a separate writeToFile call.
 * setWebHdfsFileSystem must be called before the first write.
 */
public class WebHdfsOutputStream extends OutputStream {

    private WebHdfsFileSystem fs;
    private Path filepath;
    
    public WebHdfsOutputStream(Path filepath) {
        this.filepath = filepath;
    }

    public void setWebHdfsFileSystem(WebHdfsFileSystem fs) {
        this.fs = fs;
    }

    @Override
    public void write(byte[] blob, int offset, int length) {
        this.write(blob);
    }

    @Override
    public void write(byte[] blob) {
        InputStream is = new ByteArrayInputStream(blob);
        try {
            // Each call wraps only this array, so a single write covers one whole client request.
            fs.getWebHdfsClient().writeToFile(is, filepath.toString());
        } catch (IOException | JSONException e) {
            // Client failures are printed here and not passed on to the caller.
            e.printStackTrace();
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
