/*
 * Implements a Hadoop FileSystem for the "saswebhdfs" scheme by forwarding each operation to a
 * WebHdfsClient, passing the path as Path.toString() so the client can strip the scheme prefix.
 * The user, password cipher and URL are static, so all instances in the JVM share them. They must
 * be set through the package-level setters before initialize, because initialize copies their
 * current values into the client. JSON parse failures from the client are rethrown as IOException.
 */
package com.ralnoro.hadoop.ep.client;

import com.ralnoro.hadoop.ep.security.CipherInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;
import org.codehaus.jettison.json.JSONException;

public class WebHdfsFileSystem extends FileSystem {
	private WebHdfsClient webhdfsClient;
	/**
	 * Static fields: a value set once applies to every later instance.
	 */
	private static String userName;
	private static String webhdfsURL;
	private static CipherInfo cipherInfo;
	
	static void setUsername(String user) {
		userName = user;
	}
	
	static void setPassword(CipherInfo cipher) {
		cipherInfo = cipher;
	}
	
	/**
	 * If building the CipherInfo throws, the trace is printed and cipherInfo keeps whatever value
	 * it had before.
	 */
	static void setPassword(String password) {
		try {
			cipherInfo = new CipherInfo(password);
		} catch (IOException e) {			
			e.printStackTrace();
		}
	}
	
	static void setWebhdfsURL(String value) {
		webhdfsURL = value;
	}
	
	@Override
	public void initialize(URI name, Configuration conf) throws IOException {	
		// A URL set through setWebhdfsURL takes precedence and is written into the configuration.
		// Otherwise the URL is read from "sas.ep.webhdfsurl" and then stays in the static field
		// for later instances.
		if(webhdfsURL == null) {
			webhdfsURL = conf.get("sas.ep.webhdfsurl");
		}else {
			conf.set("sas.ep.webhdfsurl", webhdfsURL);
		}	
		
		webhdfsClient = WebHdfsClient.create().setRestUrl(webhdfsURL)
				.setUsername(userName).setPassword(cipherInfo); 	
	}
	
	@Override
	public String getScheme() {
		return "saswebhdfs";
	}
	
	@Override
	public URI getUri() {
		return null;
	}
	
	public WebHdfsClient getWebHdfsClient() {
		return webhdfsClient;
	}
	
	@Override
	public FSDataInputStream open(Path filepath) throws IOException {
		try {
			return webhdfsClient.open(filepath.toString());
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	@Override
	public FSDataOutputStream create(Path filepath, FsPermission permission, boolean overwrite,
            int bufferSize, short replication, long blockSize, Progressable progress) throws IOException {
		// Writing goes through WebHdfsOutputStream, which is given this file system; the
		// permission, overwrite, buffer size, replication, block size and progress arguments are
		// not passed on.
		WebHdfsOutputStream os = new WebHdfsOutputStream(filepath);
        os.setWebHdfsFileSystem(this);
        
        return new FSDataOutputStream(os, statistics);
	}
	
	@Override
	public FSDataOutputStream append(Path filePath, int bufferSize, Progressable progress)
			throws IOException {
		return null;
	}

	@Override
	public boolean rename(Path srcFile, Path destFile) throws IOException {
		return webhdfsClient.rename(srcFile.toString(), destFile.toString());
	}
	
	
	@Override
	public boolean delete(Path filepath, boolean recursive) throws IOException {
		// The recursive flag is not forwarded; the client sends DELETE without it.
		return webhdfsClient.deleteFile(filepath.toString());
	}
	
	@Override
	public FileStatus[] listStatus(Path path) throws IOException {	
		try {
			// A missing path reaches the caller as null from the client, not as
			// FileNotFoundException.
			return webhdfsClient.listStatus(path.toString());
		} catch (JSONException e) {			
			throw new IOException(e);
		}
	}

	@Override
	public void setWorkingDirectory(Path new_dir) {
	}

	@Override
	public Path getWorkingDirectory() {
		return null;
	}

	@Override
	public boolean mkdirs(Path filepath, FsPermission permission) throws IOException {
		// The permission argument is not sent; the client either returns true or throws.
		return webhdfsClient.makeDirectory(filepath.toString());
	}

	@Override
	public FileStatus getFileStatus(Path filepath) throws IOException {
		try {
			// A missing path yields null from the client, which is reported as FileNotFoundException.
			FileStatus status = webhdfsClient.getFileStatus(filepath.toString());
			if (status == null) {
				throw new FileNotFoundException("File does not exist: " + filepath);
			}
			return status;
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public FSDataInputStream open(Path f, int bufferSize) throws IOException {
		return null;
	}
	
	@Override
	public void setPermission(Path filePath, FsPermission permission) throws IOException {
		// The permission reaches the server in octal form through the client.
		webhdfsClient.setPermission(filePath.toString(), permission);
	}
}
