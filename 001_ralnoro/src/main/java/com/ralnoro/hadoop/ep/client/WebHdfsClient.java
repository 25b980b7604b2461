/*
 * Exposes HDFS operations over the WebHDFS REST API. Each method strips the scheme prefix from the
 * path, appends it to the REST URL with an "op" query, and sends a request carrying a Basic
 * Authorization header built from the username and the text returned by the password cipher's
 * deCrypt(). The HTTP status then becomes a return value or an IOException. The builder setters
 * must all be called before any request, because every request reads those three fields. open and
 * writeToFile move data in 8192-byte chunks through readBlobFromHdfs and through writeBlobToHdfs
 * then appendBlobToFile.
 */
package com.ralnoro.hadoop.ep.client;

import com.ralnoro.hadoop.ep.security.CipherInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * @Description Client for HDFS operations over the WebHDFS REST API,
 *              authenticating with HTTP basic authentication.
 */
public class WebHdfsClient {
	private static Logger logger = Logger.getLogger(WebHdfsClient.class);
	/**
	 * Chunk size in bytes for open and writeToFile, also sent to the server as the buffer size
	 * query parameter; 1024*8 is 8192.
	 */
	private static final int MAX_BUFFER_SIZE = 1024*8;
	
	/**
	 * Prefix the stripped path is concatenated onto with no separator added, so a URL ending in
	 * "/webhdfs/v1" plus "/user/a" gives ".../webhdfs/v1/user/a".
	 */
	private String resturl;
	private String username;
	private CipherInfo passwordCipher;
	/**
	 * One client and one context serve every request this instance makes, so any state the context
	 * gathers carries over from call to call.
	 */
	private CloseableHttpClient httpClient;
	private HttpContext httpClientContext;

	/**
	 * Static entry point for the fluent setters, as in
	 * create().setRestUrl(u).setUsername(n).setPassword(c).
	 */
	public static WebHdfsClient create() {
		return new WebHdfsClient();
	}

	/**
	 * The HTTP client and context are built here; the URL and credentials stay null until the
	 * setters are called.
	 */
	public WebHdfsClient() {
		this.httpClient = HttpClients.createDefault();
		this.httpClientContext = HttpClientContext.create();
	}

	/**
	 * Returns this so the setters can be chained.
	 */
	public WebHdfsClient setRestUrl(String url) {
		this.resturl = url;
		return this;
	}

	public WebHdfsClient setUsername(String username) {
		this.username = username;
		return this;
	}

	public WebHdfsClient setPassword(CipherInfo cipher) {
		this.passwordCipher = cipher;
		return this;
	}

	/**
	 * Concatenates the body's lines and parses them as one JSON object. readLine drops line
	 * breaks, which JSON allows between tokens, so parsing is unaffected; an empty body makes the
	 * JSONObject constructor throw JSONException.
	 */
	private JSONObject getHttpResponseAsJSON(CloseableHttpResponse response) throws IOException, JSONException {
		String responseBody = null;
		StringBuffer buffer = new StringBuffer();

		Reader reader = new InputStreamReader(response.getEntity().getContent());
		BufferedReader bufferedReader = new BufferedReader(reader);

		while (( responseBody = bufferedReader.readLine()) != null) {
			buffer.append(responseBody);
		}

		JSONObject jObject = new JSONObject(buffer.toString());
		return jObject;
	}

	/*
	 * A path that starts with the saswebhdfs scheme has the scheme prefix
	 * stripped so it can be appended to the REST URL.
	 */
	private String removePrefix(String url) {
		String newUrl = null;

		if (url.startsWith("saswebhdfs:/")) {
			newUrl = url.substring(12);
			return newUrl;
		}

		return url;
	}

	/**
	 * 
	 * @param path, The path of the file on HDFS.
	 * @return FileStatus, or null if the path does not exist
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException 
	 */
	public FileStatus getFileStatus(String path) throws ClientProtocolException, IOException, JSONException {
		// A 404 returns null before the generic status check, and the finally block still closes
		// the response on that early return.
		String absPath = removePrefix(path);
		String requestUrl = resturl + absPath + "?op=GETFILESTATUS";
		CloseableHttpResponse response = null;
		FileStatus fStatus = null;

		try {
			HttpGet httpGet = new HttpGet(requestUrl);
			httpGet.setHeader("Content-type", "application/json");
			// The header is "Basic " plus the Base64 of "user:password"; for user "u" and password
			// "p" it is "Basic dTpw". The cipher is asked for the password again on every request.
			httpGet.setHeader("Authorization", "Basic " + new String(Base64.encodeBase64((this.username + ":" + this.passwordCipher.deCrypt()).getBytes())));
			response = this.httpClient.execute(httpGet, this.httpClientContext);

			if (response.getStatusLine().getStatusCode() == 404) {
				return null;
			}

			if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {				
				throw new IOException("Failed to get the status of the file or directory. HTTP error code : " + 
						response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
			}

			JSONObject jResponse = getHttpResponseAsJSON(response);
			JSONObject jStatus = jResponse.getJSONObject("FileStatus");

			// Fields come from the "FileStatus" object of the reply. The permission string is read
			// as octal, so "755" becomes 493 (rwxr-xr-x). The Path is the stripped request path,
			// not the path originally passed in.
			fStatus = new FileStatus(jStatus.getLong("length"), 
					jStatus.getString("type").equals("DIRECTORY"), 
					jStatus.getInt("replication"), 
					jStatus.getLong("blockSize"), 
					jStatus.getLong("modificationTime"), 
					jStatus.getLong("accessTime"), 
					new FsPermission(Short.parseShort(jStatus.getString("permission"), 8)), 
					jStatus.getString("owner"), 
					jStatus.getString("group"), 
					new Path(absPath));
		}
		finally {
			if (response != null) {
				response.close();
			}
		}

		return fStatus;
	}
	
	/**
	 * This function checks whether the given path (file or directory) 
	 * exists or not.
	 * @param path
	 * @return
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 */
	public boolean isExist(String path) throws ClientProtocolException, IOException {
		// Sends the same GETFILESTATUS request as getFileStatus but reads only the status code:
		// 404 gives false, any 2xx gives true, and any other code throws with the request URL. The
		// body is never parsed.
		String absPath = removePrefix(path);
		String requestUrl = resturl + absPath + "?op=GETFILESTATUS";
		CloseableHttpResponse response = null;
		boolean isExist = false;

		try {
			HttpGet httpGet = new HttpGet(requestUrl);
			httpGet.setHeader("Content-type", "application/json");
			httpGet.setHeader("Authorization", "Basic " + new String(Base64.encodeBase64((this.username + ":" + this.passwordCipher.deCrypt()).getBytes())));
			response = this.httpClient.execute(httpGet, this.httpClientContext);

			if (response.getStatusLine().getStatusCode() == 404) {
				isExist = false;
			} else {
				if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
					throw new IOException("Failed to locate HDFS file or directory. HTTP error code : " + 
							response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase() + " " + requestUrl);	
				}
				isExist = true;
			}
		} finally {
			if (response != null) {
				response.close();
			}
		}

		return isExist;
	}

	/**
	 * Unlike getFileStatus and isExist, a 404 is not treated specially here; it falls into the
	 * non-2xx branch and throws IOException.
	 */
	public boolean isDirectory(String path) throws ClientProtocolException, IOException, JSONException{
		String absPath = removePrefix(path);
		String requestUrl = resturl + absPath + "?op=GETFILESTATUS";
		CloseableHttpResponse response = null;
		boolean isDirectory = false;

		try {
			HttpGet httpGet = new HttpGet(requestUrl);
			httpGet.setHeader("Content-type", "application/json");
			httpGet.setHeader("Authorization", "Basic " + new String(Base64.encodeBase64((this.username + ":" + this.passwordCipher.deCrypt()).getBytes())));
			response = this.httpClient.execute(httpGet, this.httpClientContext);

			if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
				throw new IOException("Failed to locate DBFS file or directory. HTTP error code : " + 
						response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());	
			}

			JSONObject jResponse = getHttpResponseAsJSON(response);
			JSONObject fStatus = jResponse.getJSONObject("FileStatus");

			String type = fStatus.getString("type");

			// Only the exact type string "DIRECTORY" yields true; any other type, such as a file,
			// yields false.
			if(type.equals("DIRECTORY")) {
				isDirectory = true;
			}
		}
		finally {
			if (response != null) {
				response.close();
			}
		}

		return isDirectory;
	}

	/**
	 * This method creates a directory on HDFS.
	 * @param path
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public boolean makeDirectory(String path) throws ClientProtocolException, IOException {
		// Sends MKDIRS as a PUT. Any 2xx status returns true and anything else throws, so the
		// method never returns false, and the response body is not read.
		String absPath = removePrefix(path);
		String requestUrl = resturl + absPath + "?op=MKDIRS";
		CloseableHttpResponse response = null;
		boolean isOk = true;

		try {
			HttpPut httpPut = new HttpPut(requestUrl);
			httpPut.setHeader("Content-type", "application/json");
			httpPut.setHeader("Authorization", "Basic " + new String(Base64.encodeBase64((this.username + ":" + this.passwordCipher.deCrypt()).getBytes())));
			response = this.httpClient.execute(httpPut, this.httpClientContext);

			if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) {
				isOk = true;
			} else {
				throw new IOException("Failed to make directory on HDFS. HTTP error code : " + 
						response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase() + " " + requestUrl);	
			}
		}
		finally {
			if (response != null) {
				response.close();
			}
		}

		return isOk;
	}

	/**
	 * Sends DELETE with no recursive query parameter; like makeDirectory, it either returns true
	 * or throws.
	 */
	public boolean deleteFile(String path) throws ClientProtocolException, IOException {
		String absPath = removePrefix(path);
		String requestUrl = resturl + absPath + "?op=DELETE";
		CloseableHttpResponse response = null;
		boolean isOk = true;

		try {
			HttpDelete httpDelete = new HttpDelete(requestUrl);
			httpDelete.setHeader("Content-type", "application/json");
			httpDelete.setHeader("Authorization", "Basic " + new String(Base64.encodeBase64((this.username + ":" + this.passwordCipher.deCrypt()).getBytes())));
			response = this.httpClient.execute(httpDelete, this.httpClientContext);

			if (response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) {
				isOk = true;
			} else {
				throw new IOException("Failed to delete HDFS file. HTTP error code : " + 
						response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase() + " " + requestUrl);	
			}
		}
		finally {
			if (response != null) {
				response.close();
			}
		}

		return isOk;
	}

	/**
	 * Reads the length from GETFILESTATUS so open can size its reads with an int.
	 */
	public int getFileSize(String path) throws ClientProtocolException, IOException, JSONException {
		String absPath = removePrefix(path);
		String requestUrl = resturl + absPath + "?op=GETFILESTATUS";
		CloseableHttpResponse response = null;
		int fileSize = 0;

		try {
			HttpGet httpGet = new HttpGet(requestUrl);
			httpGet.setHeader("Content-type", "application/json");
			httpGet.setHeader("Authorization", "Basic " + new String(Base64.encodeBase64((this.username + ":" + this.passwordCipher.deCrypt()).getBytes())));
			response = this.httpClient.execute(httpGet, this.httpClientContext);

			if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
				throw new IOException("Failed to locate HDFS file or directory. HTTP error code : " + 
						response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());	
			}

			JSONObject jResponse = getHttpResponseAsJSON(response);
			JSONObject fStatus = jResponse.getJSONObject("FileStatus");

			long length = fStatus.getLong("length");
			// A length above Integer.MAX_VALUE (2147483647) cannot be held in the int size or in
			// one byte array, so a 3000000000-byte file throws here instead of wrapping to a
			// negative size.
			if (length > Integer.MAX_VALUE) {
				throw new IOException("File is too large to open: " + length + " bytes");
			}
			fileSize = (int) length;
		}
		finally {
			if (response != null) {
				response.close();
			}
		}

		return fileSize;
	}

	/**
	 * Requests the byte range [offset, offset+length) with OPEN and reads the whole entity into
	 * memory. This is a GET, so the default client follows the server's redirect by itself, and
	 * only the final status is checked.
	 */
	public byte[] readBlobFromHdfs(String path, 
			int offset, 
			int length) throws ClientProtocolException, IOException, JSONException {
		String absPath = removePrefix(path);
		String requestUrl = 
				resturl + absPath + 
				"?op=OPEN" + 
				"&offset=" + offset +
				"&length=" + length + 
				"&bufferSize=" + MAX_BUFFER_SIZE;
		CloseableHttpResponse response = null; 
		byte[] content = null;
		try {
			HttpGet httpGet = new HttpGet(requestUrl);
			httpGet.setHeader("Content-type", "application/json");
			httpGet.setHeader("Authorization", "Basic " + new String(Base64.encodeBase64((this.username
					+ ":" + this.passwordCipher.deCrypt()).getBytes())));
			response = this.httpClient.execute(httpGet, this.httpClientContext);

			if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
				throw new IOException("Failed to open file on HDFS. HTTP error code : " + 
						response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());	
			}

			HttpEntity entity = response.getEntity();
			content = EntityUtils.toByteArray(entity);
		} finally {
			if (response != null) {
				response.close();
			}
		}
		
		return content;
	}
	

	/**
	 * Creates or overwrites a file in two requests. The first PUT carries no body and must get
	 * exactly 307, so even a 2xx status throws. The Location header of that reply is the target of
	 * a second PUT that carries the bytes.
	 */
	public void writeBlobToHdfs(String path, byte[] blob) throws ClientProtocolException, IOException, JSONException {
		String absPath = removePrefix(path);
		String requestUrl = 
				resturl + absPath + 
				"?op=CREATE" + 
				"&overwrite=true" + 
				"&buffersize=" + MAX_BUFFER_SIZE;
		String redirectUrl = null;
		CloseableHttpResponse response = null; 	

		try {			
			HttpPut httpPut = new HttpPut(requestUrl);
			httpPut.setHeader("Content-type", "application/json");
			httpPut.setHeader("Authorization", "Basic " + new String(Base64.encodeBase64((this.username
					+ ":" + this.passwordCipher.deCrypt()).getBytes())));
			response = this.httpClient.execute(httpPut, this.httpClientContext);
			
			if (response.getStatusLine().getStatusCode() != 307) {
				throw new IOException("Failed to create file on HDFS. HTTP error code : " + 
						response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());	
			}

			redirectUrl = response.getLastHeader("Location").getValue();

			// The first response is closed and set to null before the second request, so the
			// finally block closes only the second one and never closes the same response twice.
			if (response != null) {
				response.close();
				response = null;
			}
			
			// The redirected PUT gets no Content-type or Authorization header, only the byte
			// entity.
			HttpPut httpPutRedirect = new HttpPut(redirectUrl);
			httpPutRedirect.setEntity(new ByteArrayEntity(blob));
			response = this.httpClient.execute(httpPutRedirect, this.httpClientContext);
			
			if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
				throw new IOException("Failed to create file on HDFS. HTTP error code : " + 
						response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());	
			}
		}finally {
			if (response != null) {
				response.close();
			}
		}
	}
	
	/**
	 * Uses the same two-step redirect as writeBlobToHdfs, with POST and APPEND. writeToFile calls
	 * it only after the first chunk has created the file.
	 */
	public void appendBlobToFile(String path, byte[] blob) throws ClientProtocolException, IOException, JSONException {
		String absPath = removePrefix(path);
		String requestUrl = 
				resturl + absPath + 
				"?op=APPEND" + 
				"&buffersize=" + MAX_BUFFER_SIZE;
		String redirectUrl = null;
		CloseableHttpResponse response = null; 	

		try {			
			HttpPost httpPost = new HttpPost(requestUrl);
			httpPost.setHeader("Content-type", "application/json");
			httpPost.setHeader("Authorization", "Basic " + new String(Base64.encodeBase64((this.username
					+ ":" + this.passwordCipher.deCrypt()).getBytes())));
			response = this.httpClient.execute(httpPost, this.httpClientContext);
			
			if (response.getStatusLine().getStatusCode() != 307) {
				throw new IOException("Failed to create file on HDFS. HTTP error code : " + 
						response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());	
			}

			redirectUrl = response.getLastHeader("Location").getValue();

			// Releases the first response before the redirected request, for the same reason as in
			// writeBlobToHdfs.
			if (response != null) {
				response.close();
				response = null;
			}
			
			HttpPost httpPostRedirect = new HttpPost(redirectUrl);
			httpPostRedirect.setEntity(new ByteArrayEntity(blob));
			response = this.httpClient.execute(httpPostRedirect, this.httpClientContext);
			
			if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
				throw new IOException("Failed to create file on HDFS. HTTP error code : " + 
						response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());	
			}
		}finally {
			if (response != null) {
				response.close();
			}
		}
	}
	
	/**
	 * Buffers the whole file in memory and wraps the bytes in a stream. For 20000 bytes it reads
	 * 8192 at offset 0, 8192 at 8192 and 3616 at 16384, and remaining reaches 0.
	 */
	public FSDataInputStream open(String filepath) throws ClientProtocolException, IOException, JSONException {
		int offset = 0;
		int length = 0;
		int remaining = 0;
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();		
		remaining = getFileSize(filepath);
		
		// A zero-length file still issues one read with length 0; the loop is then skipped and the
		// stream is empty.
		if(remaining < MAX_BUFFER_SIZE) {
			length = remaining;
		}else {
			length = MAX_BUFFER_SIZE;
		}
		
		byte[] chunk = readBlobFromHdfs(filepath, offset, length);
		output.write(chunk);	
				
		remaining = remaining - length;
		offset += length;
		
		while(remaining > 0) {
			if(remaining < MAX_BUFFER_SIZE) {
				length = remaining;
			}else {
				length = MAX_BUFFER_SIZE;
			}
			
			chunk = readBlobFromHdfs(filepath, offset, length);
			output.write(chunk);
		
			remaining = remaining - length;
			offset += length;
		}	
		

		byte[] bytes = output.toByteArray();	
		WebHdfsInputStream in = new WebHdfsInputStream(bytes);
		FSDataInputStream is = new FSDataInputStream(in);
		return is;	
	}
	
	/**
	 * The stream is read until its end. The first chunk creates or overwrites the file,
	 * and every later chunk is appended. Example: 20000 bytes may give a create of 8192, then
	 * appends of 8192 and 3616.
	 */
	public void writeToFile(InputStream in, String filepath) throws IOException, JSONException {
		int length = 0;
		byte[] blob = null;
		byte[] buffer = new byte[MAX_BUFFER_SIZE];
		
		// Each chunk is read into the start of the buffer and sent separately
		length = in.read(buffer, 0, MAX_BUFFER_SIZE);
		if (length < 0) {
			// An empty stream still creates an empty file.
			length = 0;
		}
		
		// The copy keeps only the bytes this read returned, so a short read of, say, 100 bytes
		// sends exactly 100 bytes.
		blob = Arrays.copyOfRange(buffer, 0, length);		
		writeBlobToHdfs(filepath, blob);
		
		// Each further read becomes its own APPEND request, until read returns -1. The stream is
		// not closed here, so the caller still owns it.
		while((length = in.read(buffer, 0, MAX_BUFFER_SIZE)) != -1) {
			blob = Arrays.copyOfRange(buffer, 0, length);		
			appendBlobToFile(filepath, blob);
		}
	}
	
	public void setPermission(String filePath, FsPermission permission) 
			throws ClientProtocolException, IOException {
		// toOctal renders rwxr-xr-x as 755.
		String requestUrl = resturl + removePrefix(filePath) + "?op=SETPERMISSION&permission=" + permission.toOctal();
		CloseableHttpResponse response = null;

		try {
			HttpPut httpPut = new HttpPut(requestUrl);
			httpPut.setHeader("Content-type", "application/json");
			httpPut.setHeader("Authorization", "Basic " + new String(Base64.encodeBase64((this.username + ":" + this.passwordCipher.deCrypt()).getBytes())));
			response = this.httpClient.execute(httpPut, this.httpClientContext);

			// Any 2xx status is success; any other status throws with the request URL. The
			// response body is not read.
			if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
				throw new IOException("Failed to set file permissions. HTTP error code : " + 
						response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase() + " " + requestUrl);	
			}	
		}
		finally {
			if (response != null) {
				response.close();
			}
		}
	}
	
	/**
	 * Lists a directory with LISTSTATUS. A 404 returns null, as getFileStatus does, and an empty
	 * directory gives a zero-length array.
	 */
	public FileStatus[] listStatus(String path) throws ClientProtocolException, IOException, JSONException {
		String absPath = removePrefix(path);
		String requestUrl = resturl + absPath + "?op=LISTSTATUS";
		CloseableHttpResponse response = null;
		FileStatus fStatus = null;
		FileStatus[] statusArray = null;

		try {
			HttpGet httpGet = new HttpGet(requestUrl);
			httpGet.setHeader("Content-type", "application/json");
			httpGet.setHeader("Authorization", "Basic " + new String(Base64.encodeBase64((this.username + ":" + this.passwordCipher.deCrypt()).getBytes())));
			response = this.httpClient.execute(httpGet, this.httpClientContext);

			if (response.getStatusLine().getStatusCode() == 404) {
				return null;
			}

			if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {				
				throw new IOException("Failed to get the status of the file or directory. HTTP error code : " + 
						response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
			}

			JSONObject jResponse = getHttpResponseAsJSON(response);
			JSONObject jStatuses = jResponse.getJSONObject("FileStatuses");
			JSONArray jStatusArray = jStatuses.getJSONArray("FileStatus");
			
			JSONObject jStatus = null;
			statusArray = new FileStatus[jStatusArray.length()];
			
			// Each child's path joins the stripped request path and its pathSuffix, so "/user/a"
			// with suffix "b.txt" becomes "/user/a/b.txt".
			for(int i = 0; i < jStatusArray.length(); i++) {
				jStatus = jStatusArray.getJSONObject(i);

				fStatus = new FileStatus(jStatus.getLong("length"), 
						jStatus.getString("type").equals("DIRECTORY"), 
						jStatus.getInt("replication"), 
						jStatus.getLong("blockSize"), 
						jStatus.getLong("modificationTime"), 
						jStatus.getLong("accessTime"), 
						new FsPermission(Short.parseShort(jStatus.getString("permission"), 8)), 
						jStatus.getString("owner"), 
						jStatus.getString("group"), 
						// LISTSTATUS of a file answers with the file itself and an empty suffix.
						jStatus.getString("pathSuffix").isEmpty() ? new Path(absPath)
								: new Path(absPath, jStatus.getString("pathSuffix")));
				
				statusArray[i] = fStatus;
			}
		}
		finally {
			if (response != null) {
				response.close();
			}
		}

		return statusArray;
	}
	
	/**
	 * For example, a destination of "saswebhdfs:/tmp/b" is stripped to "tmp/b" and sent as
	 * destination=/tmp/b.
	 */
	public boolean rename(String srcFile, String destFile) throws ClientProtocolException, IOException {
		String absSrc = removePrefix(srcFile);
		String absDest = removePrefix(destFile);
		// Both paths are stripped of the scheme prefix. The destination is appended as given, so
		// it must already be valid inside a URL; WebHDFS wants it absolute.
		String requestUrl = resturl + absSrc + "?op=RENAME&destination=/" + absDest;
		CloseableHttpResponse response = null;
		boolean isOk = true;

		try {
			HttpPut httpPut = new HttpPut(requestUrl);
			httpPut.setHeader("Content-type", "application/json");
			httpPut.setHeader("Authorization", "Basic " + new String(Base64.encodeBase64((this.username + ":" + this.passwordCipher.deCrypt()).getBytes())));
			response = this.httpClient.execute(httpPut, this.httpClientContext);

			// Returns true on any 2xx status and throws otherwise; the body is not inspected.
			if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
				throw new IOException("Failed to rename file. HTTP error code : " + 
						response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase() + " " + requestUrl);	
			}
		}
		finally {
			if (response != null) {
				response.close();
			}
		}

		return isOk;
	}
	
	
	
}
