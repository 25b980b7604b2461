/*
 * Wraps REST endpoints under an API base URL for DBFS file work and for reading or editing a
 * cluster's Spark configuration. The DBFS work covers status, mkdirs, delete, list, read, put, and
 * the create/add-block/close streaming upload. Each method that talks to the service builds its
 * request with the shared client and context, adds a bearer header from the freshly decrypted
 * token, and closes the response in a finally block. Any status outside 200–299 becomes an
 * IOException, except that isExist() reads 404 as absent. Reads are assembled by open(), which
 * sizes the file with getFileSize() and pulls it in chunks through readBlock(). Uploads either go
 * in one multipart put, or call openFile(), then writeBlockToFile() for each block, then
 * closeStream() with the same handle.
 */
package com.ralnoro.hadoop.ep.client;

import com.ralnoro.hadoop.ep.security.CipherInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.conf.Configured;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/*****************************************************************************************************
	The following is a client class for DBFS operations that uses the REST API.
******************************************************************************************************/
public class DbfsClient extends Configured  {

	  /**
	   * Bounds the length of each chunk requested by open().
	   */
	  private static final int    MAX_BUFFER_SIZE = 8192;	// Block size used when reading a file
	  /**
	   * Sent as the User-Agent header on each request this class makes.
	   */
	  private static final String USER_AGENT_TAG = "SAS_InDB/1.9";
	  private static final Logger logger = Logger.getLogger(DbfsClient.class);
	  /**
	   * Prefix of each request URL; the three-argument constructor stores it with "/api/2.0"
	   * appended, while setRestUrl() stores its argument unchanged.
	   */
	  private String resturl;				// DataBricks REST URL
	  /**
	   * Decrypted anew for each request into the bearer Authorization header, so no field of this
	   * class keeps the plain text.
	   */
	  private CipherInfo token;				// Cipher info containing crypted token   
	  /**
	   * Used by the cluster methods: matched case-insensitively against list entries in
	   * getClusterInfo() and passed as the cluster_id query parameter in getConfigProperty() and
	   * getSparkVersion().
	   */
	  private String clusterID;
	  /**
	   * One client shared by all requests from this object, so connections can be reused across
	   * calls.
	   */
	  private CloseableHttpClient httpClient;
	  /**
	   * Passed to every execute() call, so any state the context gathers carries from one request
	   * to the next.
	   */
	  private HttpContext httpClientContext;
	  /**
	   * Starts at 0, so no tracing output appears until setTraceLevel() raises it to 10 or more.
	   */
	  private short traceLevel;

	 /**
     *  Construct a DBFS client for a cluster.
     *
     * @param resturl	REST hostname URL
     * @param token		Databricks REST security token 
     * @param clusterID	Cluster ID
     */
	  public DbfsClient(String resturl, CipherInfo token, String clusterID) {
	    this.resturl= resturl + "/api/2.0";
	    this.token = token;
	    this.clusterID = clusterID;
	   
	    // create an HTTP client
	    this.httpClient = HttpClients.createDefault();
	    this.httpClientContext = HttpClientContext.create();
    }
	  
	  /**
	     *  Construct a DBFS client for a cluster.
	     *
	     * @param resturl		REST hostname URL
	     * @param token			Databricks REST security token (plain text)
	     * @param clusterID		Cluster ID
	     * @throws IOException 
	     */
		  public DbfsClient(String resturl, String token, String clusterID) throws IOException {
		    // Wraps the plain token in a CipherInfo so this object holds it only in that form; any
		    // IOException from that constructor propagates to the caller.
		    this(resturl, new CipherInfo(token), clusterID);
	    }
	  
		/**
		 * Leaves resturl, token and clusterID unset; every request reads them, so the setters must
		 * fill them before the first call.
		 */
		public DbfsClient () 
		{
		    // create an HTTP client
		    this.httpClient = HttpClients.createDefault();
		    this.httpClientContext = HttpClientContext.create();
		}
		
		/** Construct a DbFSClient object
		* 
		*/
		public static DbfsClient create ()
		{
			// Factory for chained setup, for example
			// create().setRestUrl(...).setToken(...).setClusterID(...).
			return new DbfsClient();
		}
			
	  
	 /** Set the REST URL
	 *
	 * @param resturl			REST hostname URL
	 */
		public DbfsClient setRestUrl(String resturl) 
		{
			// Stored as given, so the caller supplies the full API base including any version
			// path; request paths such as "/dbfs/list" are appended directly to it.
			this.resturl= resturl;
			return this;
		}
	  
	 /** Set the cluster ID
	 *
	 * @param clusterID			Cluster ID
	 */
		public DbfsClient setClusterID(String clusterID) 
		{
			// Returns this so calls can be chained; setToken() and setTraceLevel() follow the same
			// pattern.
			this.clusterID = clusterID;
			return this;
		}
		
	 /** Set the crypted token
	 *
	 * @param token			Token containing ciphered information
	 */
		public DbfsClient setToken(CipherInfo token) 
		{
			// A token replaced here takes effect on the next request, because each request
			// decrypts the token when it is built.
			this.token = token;
			return this;
		}
		
		/** Create a JSON object from an HTTP response
		 * 
		 */		
		private JSONObject getHttpResponseAsJSON (CloseableHttpResponse response) throws IOException, JSONException
		{
			// Joins the body's lines without separators before parsing; JSON treats the lost line
			// breaks as whitespace, and the content stream is released when the caller closes the
			// response.
			StringBuilder	buffer = new StringBuilder();
			String responseBody;
			
	     	// convert DataBricks string response into JSON
		    Reader reader = new InputStreamReader(response.getEntity().getContent());
		    BufferedReader bufferedReader = new BufferedReader(reader);
		    while ((responseBody = bufferedReader.readLine())!= null) {
		       buffer.append(responseBody);
		    }
		    // Throws JSONException if the joined body is not a JSON object.
		    return new JSONObject(buffer.toString());		
		}
		
		/** Create a string from an HTTP response
		 * 
		 */		
		private String getHttpResponseAsString (CloseableHttpResponse response) throws IOException
		{
	        // Builds a one-line error text from status and body, for example "HTTP request failed:
	        // HTTP: 400 Bad Request [{...}]"; only writeBlockToFile() uses it.
	        StringBuilder buffer  = new StringBuilder("HTTP request failed: ");
	        String responseBody;
	        
	        buffer.append(" HTTP: ").append(response.getStatusLine().getStatusCode())
		    .append(" ").append(response.getStatusLine().getReasonPhrase())
		    .append(" [");

	        // append the response body
		    Reader reader = new InputStreamReader(response.getEntity().getContent());
		    BufferedReader bufferedReader = new BufferedReader(reader);
		    while ((responseBody = bufferedReader.readLine())!= null) {
		       buffer.append(responseBody);
		    }
	        buffer.append("]");		
	       
	        // DEBUG
    		if (traceLevel >= 10)
    		{
    			// At trace level 10 or more, each response header is logged as name=value.
    			Header responseHeaders[] = response.getAllHeaders();
            	for (int i = 0; i <responseHeaders.length; i++)
            	{
            		logger.info("RESPONSE Header: " + responseHeaders[i].getName() + "=" + responseHeaders[i].getValue());
            	}
    		}	        
	       
		    // Closing the buffered reader also closes the entity content stream underneath it.
		    bufferedReader.close();
		    return buffer.toString();  
		}
		
		/** Enable REST debugging and tracing
		 * 
		 * @param level trace level; 10 or above logs requests and responses
		 */		
		public DbfsClient setTraceLevel(short level)
		{
	    	this.traceLevel = level;
	    	return this;
		}
		
		// Check if a file or directory exists or not
		//
		public boolean isExist(String filename) throws IOException
		{
			HttpGet httpGet = null;
		    // Queries get-status; only the status code decides the result and the body is not
		    // read.
		    String requestUrl = resturl + "/dbfs/get-status?path="+filename;
		    CloseableHttpResponse response=null;
		    boolean rc;
		    
			try {
				httpGet = new HttpGet(requestUrl);
				httpGet.setHeader("User-Agent", USER_AGENT_TAG);
				httpGet.setHeader("Content-type", "application/json");
				httpGet.setHeader("Authorization", "Bearer "+token.deCrypt());
				
				response = httpClient.execute(httpGet, httpClientContext);
			    
			    // 404 is the one non-2xx status taken as an answer, meaning "does not exist"; any
			    // other status outside 200–299 throws.
			    if (response.getStatusLine().getStatusCode() == 404)
			      rc = false;
			    else if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) { 
			        throw new IOException("Failed to locate DBFS file or directory. HTTP error code : " + response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
			    }
			    else
			      rc = true;

			}
			finally
			{
				// The response is closed on every path, including the throw above.
				if (response != null)
					response.close();
			}
			return rc;
		}	
		
		// Checks if a pathname is a directory 
		//
		public boolean isDirectory (String pathName) throws IOException, JSONException
		{
			HttpGet httpGet = null;
		    // Same get-status query as isExist(), but here a 404 throws instead of returning
		    // false, and the JSON body's is_dir flag gives the result.
		    String requestUrl = resturl + "/dbfs/get-status?path="+pathName;
		    CloseableHttpResponse response=null;
		    JSONObject jResponse;
		    boolean isDirectory;
		    JSONObject data = new JSONObject();
		    
		    try 
		    {
		    	data.put("path", pathName);
		  
		    	StringEntity stringEntity = new StringEntity(data.toString());
			    stringEntity.setContentType("application/json");
			    
				httpGet = new HttpGet(requestUrl);
				httpGet.setHeader("User-Agent", USER_AGENT_TAG);
				httpGet.setHeader("Content-type", "application/json");
				httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());
				
			    response = httpClient.execute(httpGet, httpClientContext);
		       
			    if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) { 
			        throw new IOException("Failed to locate DBFS file or directory. HTTP error code : " + response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
			    } 
		    	jResponse = getHttpResponseAsJSON (response);
		    	// getBoolean throws JSONException if is_dir is absent from the reply.
		    	isDirectory = jResponse.getBoolean("is_dir");
		    }
		    finally
		    {
		    	if (response != null)
		    		response.close();
		    }
		    return isDirectory;
		}

		// Make directory (recursively)
		//
		public boolean makeDirectory (String pathName) throws IOException, JSONException
		{
		    String requestUrl = resturl + "/dbfs/mkdirs";
		    CloseableHttpResponse response=null;
		    JSONObject data = new JSONObject();
		    HttpPost httpPost = null;
		    
		    try 
		    {
		    	// The path travels in a JSON body, so it needs no URL encoding here.
		    	data.put("path", pathName);
		  
		    	StringEntity stringEntity = new StringEntity(data.toString());
			    stringEntity.setContentType("application/json");
			    
				httpPost = new HttpPost(requestUrl);
				httpPost.setHeader("User-Agent", USER_AGENT_TAG);
				httpPost.setHeader("Content-type", "application/json");
				httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
				httpPost.setEntity(stringEntity);
				
			    response = httpClient.execute(httpPost, httpClientContext);
		       
			    if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) { 
			        throw new IOException("Failed to create DBFS directory. HTTP error code : " + response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
			    }
		    }
		    finally
		    {
		    	if (response != null)
		    		response.close();
		    }
		    // Always true when it returns; failures surface only as IOException or JSONException.
		    return true;
		}
		
		
		//
		// Start uploading data to a file.
		// Returns a "handle" to be used to connect to an output stream used to store the value
		// in DBFS.
		//
		public long openFile(String filename, boolean overwrite) throws JSONException, IOException
		{
			CloseableHttpResponse response=null;
			long handle;
		    // First step of a streamed upload: the returned handle must be passed to
		    // writeBlockToFile() for each block and then to closeStream().
		    String requestUrl = resturl + "/dbfs/create";
		    JSONObject jRunObject;
		    HttpPost httpPost = null;
		    JSONObject data = new JSONObject();
		    
		    try
		    {
		    	data.put("path",filename);
		    	// overwrite is sent as a JSON boolean, not as a string.
		    	data.put("overwrite", overwrite);
	
		    	StringEntity stringEntity = new StringEntity(data.toString());
			    stringEntity.setContentType("application/json");
		 	     
			    httpPost = new HttpPost(requestUrl);
			    httpPost.setHeader("User-Agent", USER_AGENT_TAG);
			    httpPost.setHeader("Content-type", "application/json");
			    httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
			    httpPost.setEntity(stringEntity);
	
			    response  = httpClient.execute(httpPost, httpClientContext);
		    	if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) { 
		    		throw new IOException("Failed to open file. HTTP error code : " + response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
		    	} 
	
		    	jRunObject = getHttpResponseAsJSON (response);
		    	// The handle is read as a long from the "handle" field of the JSON reply.
		    	handle = jRunObject.getLong("handle");
		    }
		    finally
		    {
		    	if (response != null)
		    		response.close();
		    }
		    return handle;
		}
		
		/**
		 * Last step of the openFile()/writeBlockToFile() sequence; it sends the same handle in a
		 * JSON body.
		 */
		public void closeStream(long handle) throws JSONException, IOException
		{
			CloseableHttpResponse response=null;
		    String requestUrl = resturl + "/dbfs/close";
		    StringEntity stringEntity = null;
		    HttpPost httpPost = null;
		    JSONObject data = new JSONObject();
		    
		    try
		    {
		    	data.put("handle",handle);
			    stringEntity = new StringEntity(data.toString());
			    stringEntity.setContentType("application/json");

			    httpPost = new HttpPost(requestUrl);
			    httpPost.setHeader("User-Agent", USER_AGENT_TAG);
			    httpPost.setHeader("Content-type", "application/json");
			    httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
			    httpPost.setEntity(stringEntity);

			    response  = httpClient.execute(httpPost, httpClientContext);
		      
			    if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) { 
			    	throw new IOException("Failed to close file stream. HTTP error code : " + response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
			    }
		    }
		    finally
		    {
		    	if (response != null)
		    		response.close();
		    }
			
		}
		
		// Deletes a file
		// 
		public boolean deleteFile(String filename) throws IOException, JSONException
		{
		    String requestUrl = resturl + "/dbfs/delete";
		    CloseableHttpResponse response=null;
		    StringEntity stringEntity;
		    HttpPost httpPost;
		    JSONObject data = new JSONObject();
		    
		    try
		    {
			    data.put("path",filename);
			    // recursive is always true, so deleting a directory also removes its contents.
			    data.put("recursive", true);
		    	stringEntity = new StringEntity(data.toString());
			    stringEntity.setContentType("application/json");

			    httpPost = new HttpPost(requestUrl);
			    httpPost.setHeader("User-Agent", USER_AGENT_TAG);
			    httpPost.setHeader("Content-type", "application/json");
			    httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
			    httpPost.setEntity(stringEntity);

			    response  = httpClient.execute(httpPost, httpClientContext);
		      
			    if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) { 
		    	throw new IOException("Failed to delete file " + filename + ". HTTP error code : " + response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
		      }
		    }
		    finally
		    {
		    	if (response != null)
		    		response.close();
		    }
		    // Returns true whenever it returns; an error status throws instead.
		    return true;
		}
		
		// Get a file size
		//
		public int getFileSize(String filename) throws IOException, JSONException
		{
			CloseableHttpResponse response=null;
			JSONArray files;
			JSONObject file;
			JSONObject responseJSON;
			int fileSize;
		    // URLEncoder applies form encoding to the path, for example "/tmp/a b" becomes
		    // "%2Ftmp%2Fa+b".
		    String requestURL = resturl + "/dbfs/list?path="+URLEncoder.encode(filename, "UTF-8");
		      
		    try 
		    {
				HttpGet httpGet = new HttpGet(requestURL);
				httpGet.setHeader("User-Agent", USER_AGENT_TAG);
				httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());
	
				response = httpClient.execute(httpGet, httpClientContext);
		       
				if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) { 
		    		throw new IOException("Failed to get file size. HTTP error code : " + response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
		    	} 
				responseJSON = getHttpResponseAsJSON (response);
				files = responseJSON.getJSONArray("files");
				// Only the first entry of the files array is read; getJSONObject(0) throws
				// JSONException if the array is empty.
				file = files.getJSONObject(0);
		    	// The size is read as a long and must fit an int, which is also the type of the
		    	// offsets and lengths used by open().
		    	long size = file.getLong("file_size");
		    	if (size > Integer.MAX_VALUE) {
		    		throw new IOException("File is too large to open: " + size + " bytes");
		    	}
		    	// Example: a reported size of 3,000,000,000 exceeds 2,147,483,647 and throws
		    	// above, so this cast cannot wrap.
		    	fileSize = (int) size;
		    }
		    finally
		    {
		    	if (response != null)
		    		response.close();
		    }
		    return fileSize;
		}
		

	    /**
	     * Copies a file from the local filesystem to DBFS.
	     *
	     * @param srcFile a local file's absolute path
	     * @param destFile a DBFS file absolute path to copy the file to
	     * @throws IOException 
		 */
		public void copyFileFromLocal(String srcFile, String destFile) throws IOException
		{
		    String requestURL = resturl + "/dbfs/put";
		    CloseableHttpResponse response=null;
		      
		    // send request
		    HttpPost httpPost = new HttpPost(requestURL);
		    // Unlike the JSON requests, no Content-type header is set here; the multipart entity
		    // supplies its own type with the boundary.
		    httpPost.setHeader("User-Agent", USER_AGENT_TAG);
		    httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
		       
		    // read file
		    File file = new File(srcFile);
		    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		    // FileBody streams the local file when the request is sent rather than loading it at
		    // this point.
		    builder.addPart("contents",new FileBody(file));
		    builder.addPart("path",new StringBody(destFile, ContentType.TEXT_PLAIN));
		    // overwrite is fixed to "true", so an existing DBFS file at destFile is replaced.
		    builder.addPart("overwrite",new StringBody("true", ContentType.TEXT_PLAIN));
		    HttpEntity multipart = builder.build();
		    httpPost.setEntity(multipart);
		    // execute() runs before the try block, so if it throws there is no response to close.
		    response = httpClient.execute(httpPost,httpClientContext);
		    
		    try
		    {
			    if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) { 
			        throw new IOException("Failed to copy file to DBFS. HTTP error code : " + response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
			    }
			    else
			    	return;
		    }
		    finally
		    {
		    	// response cannot be null here, because execute() either returned one or threw
		    	// before the try block.
		    	response.close();
		    }
		}
		

		
		//
		//  Read a whole file from DBFS and write it to a local file.
		//
		public void copyFileToLocal(String srcFile, String destFile) throws IOException, JSONException
		{
			// A single read is capped at 1 MB, so the file is fetched block by block through open().
			InputStream in = open(srcFile);
			// open() holds the whole file in memory before it is written; REPLACE_EXISTING lets an
			// existing local file at destFile be overwritten.
			Files.copy(in, new File(destFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
				
		//
		//  Read a block of data from a file.
		//
		public String readFile(String srcFile, int offset, int length) throws IOException, JSONException
		{
			// Decodes the bytes with the platform default charset, so how non-ASCII text comes out
			// depends on that setting.
			return new String(readBlock(srcFile, offset, length));
		}
		
		//
		//  Read a block of data from a file as raw bytes.
		//
		private byte[] readBlock(String srcFile, int offset, int length) throws IOException, JSONException
		{
			CloseableHttpResponse response = null;
			JSONObject responseJSON;
			
			String requestUrl = resturl + "/dbfs/read?";
		    // The path is URL-encoded, while offset and length are appended as plain decimal ints.
		    requestUrl = requestUrl + "path="+URLEncoder.encode(srcFile, "UTF-8");
		    requestUrl = requestUrl + "&offset="+offset;
		    // Each request asks for length bytes starting at offset.
		    requestUrl = requestUrl + "&length="+length;
		     
		    try 
		    {
			    HttpGet httpGet = new HttpGet(requestUrl);
			    httpGet.setHeader("User-Agent", USER_AGENT_TAG);
			    httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());
			    
			    response = httpClient.execute(httpGet, httpClientContext);
			    
			    if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) { 
			        throw new IOException("Failed to read file " + srcFile + ". HTTP error code : " + response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
			    }
			    
			    responseJSON = getHttpResponseAsJSON (response);
		       
			    // The reply carries the bytes base64-encoded in "data"; every 4 characters decode
			    // to 3 bytes.
			    String data = responseJSON.getString("data");
			    byte[] bytes = data.getBytes();
			    return Base64.decodeBase64(bytes);
			    
		    }
		    finally
		    {
		    	if (response != null)
		    		response.close();
		    }
		}
		

		// 
		// Write a buffer of data to file.
		//
		public void writeBlockToFile(long handle, byte[] content) throws JSONException, IOException 
		{
			CloseableHttpResponse response = null;
			
			String requestUrl = resturl + "/dbfs/add-block";
		    StringEntity stringEntity;
		    HttpPost httpPost;
	
		    JSONObject data = new JSONObject();
		    
		    try
		    {
		    	// Encode using base64 encoding 
		    	byte[] encodedContent = Base64.encodeBase64(content);
	
		    	// Base64 grows the payload by a third: 3 content bytes become 4 characters, so a
		    	// 6,000-byte block is sent as 8,000 characters.
		    	data.put("handle",handle);
			    data.put("data",new String(encodedContent));
			    stringEntity = new StringEntity(data.toString());
			    stringEntity.setContentType("application/json");
	
			    httpPost = new HttpPost(requestUrl);
			    httpPost.setHeader("User-Agent", USER_AGENT_TAG);
			    httpPost.setHeader("Content-type", "application/json");
			    httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
			    httpPost.setEntity(stringEntity);
			    	
			    response = httpClient.execute(httpPost, httpClientContext);
			       
			    if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300)
			    { 
			    	// On failure the response body goes into both the log entry and the exception
			    	// message, whereas the other methods report only the status.
			    	String httpErrorMsg = getHttpResponseAsString (response);
					logger.error(httpErrorMsg);
					throw new IOException(httpErrorMsg);	
			    }
			    else
			    	return;
		    }
		    finally
		    {
		    	if (response != null)
		    		response.close();
		    }
		}
		//
		// Write a string of content to a DBFS file.
		//
		public void writeToFile(long handle, String content) throws JSONException, IOException 
		{
			// String.getBytes() uses the platform default charset, so the stored bytes depend on
			// that setting.
			writeBlockToFile (handle, content.getBytes());
		}
		
		// Get information about a cluster 
		private JSONObject getClusterInfo() throws JSONException, IOException
		{
			CloseableHttpResponse response = null;
		    // The full cluster list is fetched and searched locally for clusterID.
		    String requestUrl = resturl + "/clusters/list";
		    JSONObject jResponse;
		    JSONArray clusters;
		    JSONObject clusterInfo = new JSONObject();
		    boolean found = false;
		    
		    try
		    {
			    HttpGet httpGet = new HttpGet(requestUrl);
			    httpGet.setHeader("User-Agent", USER_AGENT_TAG);
			    httpGet.setHeader("Content-type", "application/json");
			    httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());
			    
			    response = httpClient.execute(httpGet, httpClientContext);
			    
			    if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) { 
			    	throw new IOException("Failed to get cluster list. HTTP error code : " + response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
			    }
		    
		    	jResponse = getHttpResponseAsJSON (response);

			    // find the entry for our cluster in the "clusters" array
			    clusters = jResponse.getJSONArray("clusters");
			    for (int i = 0; i < clusters.length(); i++)
			    {
			    	clusterInfo = clusters.getJSONObject(i);
			    	// The comparison ignores case; the first matching entry wins and the loop
			    	// stops there.
			    	if (clusterInfo.getString("cluster_id").equalsIgnoreCase(clusterID))
			    	{
			    		found = true;
			    		break;
			    	}
			    }
			    
			    // An empty clusters array or a missing match ends here with an IOException, so a
			    // normal return always carries a real list entry.
			    if (!found)
			    	throw new IOException("Could not find cluster ID in list of clusters: " + clusterID);
		    }
		    finally
		    {
		    	if (response != null)
		    		response.close();
		    }
		    return clusterInfo;
		}
		
		public void setConfigProperty(String name, String value) throws JSONException, IOException
		{
			CloseableHttpResponse response = null;
		    JSONObject data = new JSONObject();
		    JSONObject jRunObject, prop = new JSONObject();
		   			
		    
		    try
		    {
		    			
		    	// The current entry is read first because the edit request below is built from its
		    	// fields.
		    	JSONObject clusterInfo = getClusterInfo();
				    
			    data.put("cluster_id",clusterID);
			    // get() throws JSONException if any of these keys is missing from the cluster
			    // entry.
			    data.put("cluster_name",clusterInfo.get("cluster_name"));
			    data.put("spark_version",clusterInfo.get("spark_version"));
			    data.put("num_workers", clusterInfo.get("num_workers"));
			    data.put("node_type_id",clusterInfo.get("node_type_id"));
			    data.put("driver_node_type_id", clusterInfo.get("driver_node_type_id"));
			
			    // The entry must hold a spark_conf object; its existing keys are carried into the
			    // edit request.
			    prop = clusterInfo.getJSONObject("spark_conf");	  
			    // put() replaces any existing value for the same key and leaves the other
			    // spark_conf keys as they were.
			    prop.put(name, value);
			    data.put("spark_conf",prop);
			    
			    // DEBUG
		    	if (traceLevel >= 10)
				{
					// toString(2) pretty-prints the request with two-space indentation.
					logger.info("REQUEST: " + data.toString(2));
				}
		    	
			    StringEntity stringEntity = new StringEntity(data.toString());
			    stringEntity.setContentType("application/json");
			
			    HttpPost httpPost = new HttpPost(resturl + "/clusters/edit");
			    httpPost.setHeader("User-Agent", USER_AGENT_TAG);
			    httpPost.setHeader("Content-type", "application/json");
			    httpPost.setHeader("Authorization", "Bearer " + token.deCrypt());
			    httpPost.setEntity(stringEntity);
			
			    response = httpClient.execute(httpPost, httpClientContext);
			    
			    if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) { 
			        throw new IOException("Failed to set configuration property. HTTP error code : " + response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
			    }
		       
			    // The reply is parsed only for tracing output; its content does not affect the
			    // outcome.
			    jRunObject = getHttpResponseAsJSON (response);
				
				// DEBUG
		    	if (traceLevel >= 10)
				{
					logger.info(jRunObject.toString(2));
				}
		    }
		    finally
		    {
		    	if (response != null)
		    		response.close();
		    }
		}
		
		public String getConfigProperty(String name) throws IOException, JSONException
		{
			CloseableHttpResponse response=null;
			JSONObject responseJSON;
			String value;
			JSONObject sparkConf;
		   
		    // clusterID is appended without encoding, the same way as in getSparkVersion().
		    String requestUrl = resturl + "/clusters/get?cluster_id="+clusterID;
		  
		    try
		    {
			    HttpGet httpGet = new HttpGet(requestUrl);
			    httpGet.setHeader("User-Agent", USER_AGENT_TAG);
			    httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());
			    
			    response = httpClient.execute(httpGet, httpClientContext);
			    if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) { 
			        throw new IOException("Failed to get configuration property. HTTP error code : " + response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
			    }
		    
			    responseJSON = getHttpResponseAsJSON (response);
		    	sparkConf = responseJSON.getJSONObject("spark_conf");
		    	// getString throws JSONException if the key is missing, so an unset property
		    	// reaches the caller as an exception rather than as null.
		    	value = sparkConf.getString(name);
		    }
		    finally
		    {
		    	if (response != null)
		    		response.close();
		    }
		    return value;
		}
		

		public String getSparkVersion() throws IOException, JSONException
		{
			CloseableHttpResponse response=null;
			JSONObject responseJSON;
			String version;
			
		    String requestUrl = resturl + "/clusters/get?cluster_id="+clusterID;
		    
		    try
		    {
			    HttpGet httpGet = new HttpGet(requestUrl);
			    httpGet.setHeader("User-Agent", USER_AGENT_TAG);
			    httpGet.setHeader("Authorization", "Bearer " + token.deCrypt());
			    
			    response = httpClient.execute(httpGet, httpClientContext);
			    if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) { 
			        throw new IOException("Failed to get Spark version. HTTP error code : " + response.getStatusLine().getStatusCode()+" "+response.getStatusLine().getReasonPhrase());
			    }
			    
			    responseJSON = getHttpResponseAsJSON (response);
		    	// Reads spark_version from the same clusters/get reply that getConfigProperty()
		    	// uses.
		    	version = responseJSON.getString("spark_version");
		    }
		    finally
		    {
		    	if (response != null)
		    		response.close();
		    }
		    return version;
		}

		// Open a file and return an InputStream
		//
		public InputStream open(String filepath) throws ClientProtocolException, IOException, JSONException
		{
		 	// The whole file is gathered into memory before the stream is returned, so memory use
		 	// grows with the file size, which getFileSize() limits to an int.
		 	int offset = 0;
		 	int 			length=0;
			int 			remaining = 0;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
		 	
			// read file
			remaining = getFileSize(filepath);
			// The first chunk is read outside the loop, so even an empty file triggers one read
			// with length 0.
			if (remaining < DbfsClient.MAX_BUFFER_SIZE)
				length = remaining;
			else
				length = DbfsClient.MAX_BUFFER_SIZE;
			byte[] chunk = readBlock(filepath,offset,length);
		 	output.write(chunk);
	 		// Example for 20,000 bytes: reads of 8,192 at offset 0 and 8,192 at offset 8,192, then
	 		// 3,616 at offset 16,384, leaving remaining at 0.
	 		remaining -= length;
	 		offset += length;
			// A file of exactly 8,192 bytes is finished after the first read, because remaining is
			// already 0 here.
			while (remaining > 0) {
				if (remaining < DbfsClient.MAX_BUFFER_SIZE)
					length = remaining;
				else
					length = DbfsClient.MAX_BUFFER_SIZE;
				
				chunk = readBlock(filepath,offset,length);
			 	output.write(chunk);
	 			remaining -= length;
	 			offset += length;
			}
			// The returned stream is backed by a byte array, so closing it releases no network
			// resource.
			byte bytes[] = output.toByteArray();
			InputStream in = new ByteArrayInputStream(bytes);
			return in;
		}
	
}
