package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.client.HttpClientHelper;
import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Fluent client for the Databricks REST API. Version 1.2 endpoints (execution contexts and
 * commands) use basic authentication, and version 2.0 endpoints (workspace, jobs, clusters) use
 * the bearer token. All requests from one instance share one HTTP client and one context. No
 * request may be made after close(), because close() sets the client to null.
 */
public class DatabricksClient
{
    private final static ClientLogger logger = ClientLogger.getLogger(DatabricksClient.class);
   
    /**
     * Sent as the User-Agent header on every request by setCommonRequestProperties().
     */
    private final static String               USER_AGENT_TAG = "SAS_InDB/1.9";
    private final static String               APPLICATION_JSON  = "application/json";
    private final static String               UTF_8_ENCODING = "UTF-8";

    /**
     * These values index jobManagementURL_API_Version directly. Version 2 also selects
     * bearer-token authentication, and any other value selects basic authentication.
     */
    private final static int                  DATABRICKS_API_VERSION_1 = 1;
    private final static int                  DATABRICKS_API_VERSION_2 = 2;
    
    /**
     * Values of 10 or more log full request and response JSON and the extra cluster state details.
     * The default of 2 logs none of this.
     */
    private short                             traceLevel = 2;
    /**
     * Filled by setRestUrl(), which must be called before any request is built. Slot 0 is a
     * placeholder so the API version constants can be used as indexes unchanged.
     */
    private String[]                          jobManagementURL_API_Version;
    private CloseableHttpClient               httpClient;
    /**
     * One context is shared by every request this instance sends.
     */
    private final HttpContext                 httpClientContext;
    private CipherInfo                        token;
    /**
     * Holds the cluster id, content, language, format, run name, temp folder, notebook path and
     * notebook task that the request builders read.
     */
    private final DatabricksParameters        parameters = new DatabricksParameters();
   
    private String                            userName;
    private CipherInfo                        passwordCipher;
    
    /**
     * Constructor
     */
    private DatabricksClient()
    {
        // create() declares no checked exceptions, so a failure to build the HTTP client is
        // rethrown unchecked after logging.
        try
        {
            this.httpClient = HttpClientHelper.createOAuthBearerAuthentication();
        }
        catch(IOException ex)
        {
            logger.error("Exception occurred", ex);
            throw new RuntimeException(ex);
        }
        this.httpClientContext = HttpClientContext.create();
    }
    
    /**
     * Factory for a new client; the constructor is private.
     */
    public static DatabricksClient create() { return new DatabricksClient(); }
    
    /**
     * Clean up resources when the client is no longer needed.
     * 
     * @throws IOException
     */
    public void close() throws IOException
    {
        // Each field is set to null after release, so calling close() twice does nothing the
        // second time. Only the password cipher is destroyed; the token is left to its owner.
        if( this.httpClient != null )
        {
            this.httpClient.close();
            this.httpClient = null;
        }
        if( this.passwordCipher != null )
        {
            this.passwordCipher.destroy();
            this.passwordCipher = null;
        }
    }
    
    /**
     * Define the base URI for the service
     * 
     * @param url - full URI for the service
     */
    public DatabricksClient setRestUrl(String url)                      
    { 
        jobManagementURL_API_Version = new String[] {"INVALID", url + "/api/1.2", url + "/api/2.0"};
        return this; 
    }
    
    /**
     * Set the cluster id
     * @param clusterid - databricks cluster id
     */
    public DatabricksClient setClusterId(String clusterid)              
    { 
        parameters.setClusterId(clusterid);
        return this; 
    }
    
    /**
     * Set the personal access token for bearer authentication
     * @param token - CipherInfo object containing the token
     */
    public DatabricksClient setToken(CipherInfo token)                  
    { 
        // The reference is kept and decrypted on each version 2.0 request; close() does not
        // destroy it.
        this.token = token; 
        return this; 
    }
    
    /**
     * Set the username for basic authentication
     * @param user - user name
     */
    public DatabricksClient setUsername(String user)                    
    { 
       this.userName = user;
       return this; 
    }
    
    /**
     * Set CipherInfo containing password when using basic authentication
     * @param cipher - CipherInfo object containing the password
     */
    public DatabricksClient setPassword(CipherInfo cipher)                    
    { 
       // close() destroys this cipher, so the caller must not use it after closing the client.
       this.passwordCipher = cipher;
       return this; 
    }
    
    /**
     * Adjust level of trace output for debugging purposes
     * 
     * @param level
     */
    public DatabricksClient setTraceLevel(short level)                  
    { 
        // Use 10 or more to log request bodies, response bodies and cluster start-up progress.
        this.traceLevel = level; 
        return this; 
    }
    
    /**
     * Source code wrapped as bas64 encoded string
     * @param content - base64 source code
     */
    public DatabricksClient setContent(String content)                  
    { 
        // Sent unchanged as "content" when createNotebookApplication() imports the notebook.
        this.parameters.setContent(content); 
        return this; 
    }
    
    /**
     * Set the programming language for execution code
     * @param language - python/scala/r
     */
    public DatabricksClient setLanguage(String language)                
    { 
        this.parameters.setLanguage(language); 
        return this; 
    }

    /**
     * Set the temporary workspace folder to use for temporary notebooks and files that must be created in the workspace
     * 
     * @param path
     */
    public DatabricksClient setWorkspaceTempFolder(String path)         
    { 
        // createNotebookApplication() uses this folder both as the parent of the randomized
        // notebook path and as the directory it creates through mkdirs.
        this.parameters.setWorkspaceTempFolder(path); 
        return this; 
    }
    
    /**
     * Set the format of the source code, ie. SOURCE, JUPYTER, or DBC
     * @param format
     */
    public DatabricksClient setNotebookFormat(String format)
    {
        this.parameters.setNotebookFormat(format);
        return this;
    }
    
    /**
     * Set optional run name for display in Databricks
     * 
     * @param runName
     */
    public DatabricksClient setRunName(String runName)         
    { 
        // Sent as "run_name" by runNotebookApplication().
        this.parameters.setRunName(runName); 
        return this; 
    }
    
    /**
     * Execute web request and parse JSON response from Databricks
     * 
     * @param request - HttpUriRequest - POST/GET
     * @return JSONObject - containing contents of response OR throws exceptions on errors
     * @throws IOException
     * @throws JSONException
     */
    private JSONObject executeHttpRequest(final HttpUriRequest request)
            throws IOException, JSONException
    {
        // The response is closed in finally, so the connection is released even when validation
        // throws. Validation errors propagate to the caller.
        CloseableHttpResponse response = null;
        JSONObject jObject;
        try
        {
            response = this.httpClient.execute(request, this.httpClientContext);
            jObject = HttpClientHelper.validateHttpResponse(response, this.traceLevel);
        }
        finally
        {
            if( response != null )
                response.close();
        }
        return jObject;
    }
    
    /**
     * Apply this method to all HTTP requests (POST/GET) to set common headers such as user-agent, content-type, and authorization
     * 
     * @param request - HTTPReqeust object - either POST or GET
     * @param isAuthToken - true = use bearer token; false = use basic authentication
     * @return HTTPRequest object with headers set
     * @throws IOException
     */
    private HttpRequest setCommonRequestProperties(final HttpRequest request, boolean isAuthToken)
            throws IOException
    {
        /*--- Set user agent ---*/
        request.setHeader("User-Agent", DatabricksClient.USER_AGENT_TAG);
        /*--- Databricks requires JSON format on all requests ---*/
        request.setHeader("Content-Type", DatabricksClient.APPLICATION_JSON);
        /*--- API 2.0 requests use token authentication, API 1.2 requests use basic authentication ---*/
        if( isAuthToken )
        {
            // Version 2.0 operations fail before sending if no token is set.
            if( this.token == null ||  !this.token.isSet() )
                throw new IOException("The requested Databricks operation requires a token.");
            request.setHeader("Authorization", "Bearer " + this.token.deCrypt());
        }
        else
        {
            if( this.passwordCipher == null ||  !this.passwordCipher.isSet() )
                throw new IOException("The requested Databricks operation requires a password.");
            // The header value is the base64 of "user:password". Example: user "u" and password
            // "p" give "u:p", which becomes "Basic dTpw".
            request.setHeader("Authorization", "Basic " + new String(Base64.encodeBase64((this.userName + ":" + this.passwordCipher.deCrypt()).getBytes())));
        }
        return request;
    }
    
    /**
     * Create all POST requests using this method, JSONObject and API ENDPOINT is required for all parameters
     * @param data - JSONObject containing HTTP request data
     * @param apiVersion - 1 for execution contexts and commands; 2 for workspace, jobs and clusters
     * @param urlOperation - private setting to define the API URI for HTTP requests
     * @return HttpPost object
     * @throws IOException
     * @throws JSONException
     */
    private HttpPost createHttpPostRequest(JSONObject data, int apiVersion, String urlOperation)
            throws IOException, JSONException
    {
        // At high trace levels the whole body is logged, including base64 notebook content.
        if( this.traceLevel >= 10 )
        {
            logger.info("Request data:\n" + data.toString(2));
        }
        
        // apiVersion must be 1 or 2. A value of 0 yields the placeholder URL, and any other value
        // throws ArrayIndexOutOfBoundsException.
        HttpPost request = new HttpPost(this.jobManagementURL_API_Version[apiVersion] + urlOperation);
        StringEntity stringEntity = new StringEntity(data.toString(), UTF_8_ENCODING);
        stringEntity.setContentType(APPLICATION_JSON);
        request.setEntity(stringEntity);
        // Bearer token only for version 2; every other version gets basic authentication.
        return (HttpPost) setCommonRequestProperties(request, (apiVersion == 2));
    }

    /**
     * Create all GET requests using this method, include GET parameters in urlOperation if required for the request
     * 
     * @param apiVersion - 1 for execution contexts and commands; 2 for workspace, jobs and clusters
     * @param urlOperation - URI to use for request
     * @return httpGet - new object for GET request
     * @throws IOException
     */
    private HttpGet createHttpGetRequest(int apiVersion, String urlOperation)
            throws IOException
    {
        // urlOperation may carry a query string. It is appended exactly as given, so values in it
        // must already be URL-safe.
        HttpGet request = new HttpGet(this.jobManagementURL_API_Version[apiVersion] + urlOperation);
        return (HttpGet) setCommonRequestProperties(request, (apiVersion == 2));
    }

    /**
     * Create directory in Databricks workspace filesystem
     * 
     * @param path - full path to workspace directory
     * @return true for success and false to all other status
     * @throws IOException
     * @throws JSONException
     */
    public boolean makeDirectoryInWorkspace(String path)
            throws IOException, JSONException
    {
        JSONObject data = new JSONObject();
        data.put("path", path);
        HttpPost httpPost = createHttpPostRequest(data, DatabricksClient.DATABRICKS_API_VERSION_2, "/workspace/mkdirs");
        // A successful mkdirs returns an empty object, so any non-empty body is reported as false.
        JSONObject jObject = executeHttpRequest(httpPost);
        /*-----------------------------------------------------------------------------------------------
         *  Example success response:
         *  
         *   {
         *   }
         *-----------------------------------------------------------------------------------------------*/
        return jObject.length() == 0;
    }

    /**
     * Delete a folder in the Databricks workspace filesystem (non-recursive)
     * 
     * @param path - full path to folder
     * @return true on success
     * @throws IOException
     * @throws JSONException
     */
    public boolean deleteFolderInWorkspace(String path)
            throws IOException, JSONException
    {
        JSONObject data = new JSONObject();
        data.put("path", path);
        // Always non-recursive; only the given path is requested for deletion.
        data.put("recursive", false);
        HttpPost httpPost = createHttpPostRequest(data, DatabricksClient.DATABRICKS_API_VERSION_2, "/workspace/delete");
        JSONObject jObject = executeHttpRequest(httpPost);
        /*-----------------------------------------------------------------------------------------------
         *  Example success response:
         *  
         *   {
         *   }
         *-----------------------------------------------------------------------------------------------*/
        return jObject.length() == 0;
    }

    /**
     * Get the status of the workspace object at the given path
     * 
     * @param path - full path to the object in the workspace
     * @return JSONObject or error otherwise
     * @throws IOException
     * @throws JSONException
     */
    public JSONObject getNotebookStatus(String path)
            throws IOException, JSONException
    {
        // The path is appended to the query unencoded.
        String arg = "?path=" + path; 
        HttpGet httpGet = createHttpGetRequest(DatabricksClient.DATABRICKS_API_VERSION_2, "/workspace/get-status" + arg);
        return executeHttpRequest(httpGet);
    }
    
    /**
     * Delete the notebook application from the Databricks workspace filesystem
     * 
     * @return true on success and false otherwise
     */
    public boolean deleteNotebookApplication()
    {
        try
        {
            // Deletes the path stored by createNotebookApplication(). Failures are logged and
            // reported as false instead of thrown.
            return this.deleteFolderInWorkspace(this.parameters.getNotebookPath());
        }
        catch( IOException | JSONException ex )
        {
            DatabricksClient.logger.error("Exception occurred", ex);
            return false;
        }
    }
    
    /**
     * Create a notebook application in the Databricks workspace with source code from the content string
     * 
     * @return String path to the notebook in the workspace; otherwise throw exception 
     * @throws IOException
     * @throws JSONException
     */
    public String createNotebookApplication()
            throws IOException, JSONException
    {
        //--- Generate a randomized notebook path in the workspace folder ---
        String tempFolder = this.parameters.getWorkspaceTempFolder();
        // A random file name keeps runs that share one temp folder from overwriting each other's
        // notebooks.
        String notebookPath = SparkUtils.createRandomizedFilenameInDirectory(tempFolder);
        
        //--- Populate parameters for the run method ---
        this.parameters.setNotebookPath(notebookPath);
        // runNotebookApplication() later parses the stored task as JSON, so this must run before
        // that call.
        this.parameters.setNotebookTask(notebookPath);
        
        //--- Make sure the workspace folder exists ---
        if( !this.makeDirectoryInWorkspace(this.parameters.getWorkspaceTempFolder()) )
        {
            throw new IOException("Failed to create temporary directory ["+this.parameters.getWorkspaceTempFolder()+"] in workspace.");
        }
        
        /*-----------------------------------------------------------------------------
         * JSON parameters:
         *    path         - REQUIRED; full path to the notebook application on workspace
         *    content      - REQUIRED; bas64 encoding of source code
         *    format       - REQUIRED for non-DBC files; one of 
         *                     SOURCE - default and easiest format for scala/py/r code IF created with .scala/.py/.r file extension, otherwise error occurs
         *                     JUPYTER- Jupyter notebook
         *                     DBC    - Databricks archive
         *    language     - OPTIONAL when format == SOURCE; when using extension mentioned previously, Databricks infers language; otherwise require this parameter
         *    overwrite    - OPTIONAL; when true: allow overwrites existing notebook
         ----------------------------------------------------------------------------*/
        JSONObject data = new JSONObject();
        // With overwrite set, importing to an existing path replaces that notebook instead of
        // failing.
        data.put("overwrite", true);
        // Null parameters are left out of the request body rather than sent as null.
        if( this.parameters.getNotebookPath() != null )             data.put("path", this.parameters.getNotebookPath());
        if( this.parameters.getNotebookFormat() != null )           data.put("format", this.parameters.getNotebookFormat());
        if( this.parameters.getContent() != null )                  data.put("content", this.parameters.getContent());
        if( this.parameters.getLanguage() != null )                 data.put("language", this.parameters.getLanguage());
        
        HttpPost httpPost = createHttpPostRequest(data, DatabricksClient.DATABRICKS_API_VERSION_2, "/workspace/import");
        // The import response is only validated. The caller gets back the path generated above.
        executeHttpRequest(httpPost);
        /*-----------------------------------------------------------------------------------------------
         *  Example success response:
         *  
         *   {
         *   }
         *-----------------------------------------------------------------------------------------------*/
        return notebookPath;
    }
    
    /**
     * This method fires and forgets a new Databricks 'job' for notebook execution
     * 
     *  createNotebookApplication must be called before calling this method to set the notebook path
     * @return runID assigned by Databricks runtime
     * @throws JSONException
     * @throws IOException
     */
    public int runNotebookApplication()
        throws JSONException, IOException
    {
        JSONObject data = new JSONObject();
        // Precondition: createNotebookApplication() has stored the notebook task as a JSON object
        // string; otherwise parsing the task fails.
        data.put("run_name", this.parameters.getRunName());
        data.put("existing_cluster_id", this.parameters.getClusterId());
        data.put("notebook_task", new JSONObject(this.parameters.getNotebookTask()));
        
        HttpPost httpPost = this.createHttpPostRequest(data, DatabricksClient.DATABRICKS_API_VERSION_2, "/jobs/runs/submit");
        JSONObject jObject = executeHttpRequest(httpPost);
        // Only the run id is returned; the run itself continues on the cluster.
        return jObject.getInt("run_id");
    }
    
    /**
     * Poll the run until it reaches a final life cycle state
     * 
     * @param runID returned by runNotebookApplication()
     * @return true on success
     * @throws JSONException
     * @throws IOException
     */
    public boolean monitorNotebookExecution(int runID)
            throws JSONException, IOException
    {
        HttpGet httpGet = createHttpGetRequest(DatabricksClient.DATABRICKS_API_VERSION_2, "/jobs/runs/get?run_id="+runID);
        JSONObject jObject;
        
        // Polls once per second with no upper bound. It leaves the loop only when a terminal
        // life-cycle state arrives or a request throws.
        while(true)
        {
            jObject = executeHttpRequest(httpGet);
            JSONObject jStateObject = jObject.getJSONObject("state");
            String state = jStateObject.getString("life_cycle_state");
            if( state.equalsIgnoreCase("terminated") || 
                    state.equalsIgnoreCase("skipped")   || 
                    state.equalsIgnoreCase("internal_error") )
            {
                break;
            }
            try { Thread.sleep(1000); } catch( InterruptedException ex ) { Thread.currentThread().interrupt(); throw new InterruptedIOException("Interrupted while waiting for the notebook run to finish."); }
        }
        
        if( this.traceLevel >= 10 )
        {
            logger.info(jObject.toString(2));
        }
        String resultState = null;
        JSONObject jStateObject = jObject.getJSONObject("state");
        String state = jStateObject.getString("life_cycle_state");
        // result_state is read only for TERMINATED runs, so SKIPPED and INTERNAL_ERROR always
        // return false.
        if( state.equalsIgnoreCase("terminated") )
            resultState = jStateObject.getString("result_state");
        return (resultState != null && resultState.equalsIgnoreCase("SUCCESS"));
    }
    
    /**
     * Retrieves the tracking URL for jobs submitted with runNotebookApplication()
     * 
     * @param runID returned by runNotebookApplication()
     * @return URL - string
     * @throws JSONException
     * @throws IOException
     */
    public String getTrackingURL(int runID)
            throws JSONException, IOException
    {
        HttpGet httpGet = createHttpGetRequest(DatabricksClient.DATABRICKS_API_VERSION_2, "/jobs/runs/get?run_id="+runID);
        JSONObject jObject = executeHttpRequest(httpGet);
        return jObject.getString("run_page_url");
    }
    
    /**
     * Create a new execution context using the specified language for the command executions
     * 
     * @param language - one of python/scala/r
     * @return String context id 
     * @throws IOException
     * @throws JSONException
     */
    public String createExecutionContext(String language)
            throws IOException, JSONException
    {
        JSONObject data = new JSONObject();
        data.put("clusterId", this.parameters.getClusterId());
        // Lower-cased because the API takes lower-case language names, for example "Python"
        // becomes "python". A null language throws NullPointerException here.
        data.put("language", language.toLowerCase());
        
        HttpPost httpPost = createHttpPostRequest(data, DatabricksClient.DATABRICKS_API_VERSION_1, "/contexts/create");
        JSONObject jObject = executeHttpRequest(httpPost);
        return jObject.getString("id");
    }
    
    /**
     * Same as above, but use default language setting to create the execution context
     * 
     * @return String context id
     * @throws IOException
     * @throws JSONException
     */
    public String createExecutionContext()
            throws IOException, JSONException
    {
        // Uses the language from setLanguage(), which must have been set.
        return this.createExecutionContext(this.parameters.getLanguage());
    }
    
    /**
     * Destroy an existing execution context within Databricks
     * 
     * @param contextId - returned by createExecutionContext()
     * @return id from the Databricks response
     * @throws IOException
     * @throws JSONException
     */
    public String destroyExecutionContext(String contextId)
            throws IOException, JSONException
    {
        JSONObject data = new JSONObject();
        // The cluster id is sent only when one has been set.
        if( this.parameters.getClusterId() != null )
            data.put("clusterId", this.parameters.getClusterId());
        data.put("contextId", contextId);
        
        HttpPost httpPost = this.createHttpPostRequest(data, DatabricksClient.DATABRICKS_API_VERSION_1, "/contexts/destroy");
        JSONObject jObject = this.executeHttpRequest(httpPost);
        return jObject.getString("id");
    }
    
    /**
     * Checks on the status of a context previously allocated with this plugin
     * 
     * @param contextId
     * @return - status of the execution context
     * @throws IOException
     * @throws JSONException
     */
    public String getExecutionContextStatus(String contextId)
            throws IOException, JSONException
    {
        // Precondition: setClusterId() was called. An unset id is concatenated as the text "null",
        // and the ids are not URL-encoded.
        String requestString = "?clusterId="+this.parameters.getClusterId()+"&contextId="+contextId;
        HttpGet httpGet = createHttpGetRequest(DatabricksClient.DATABRICKS_API_VERSION_1, "/contexts/status"+requestString);
        JSONObject jObject = executeHttpRequest(httpGet);
        return jObject.getString("status");
    }
    
    /**
     * Once the command has been submitted, this method is used to monitor progress
     * 
     * @param request
     * @param contextId
     * @param commandId
     * @return true if successful; otherwise false with request.message providing error message
     * @throws IOException
     * @throws JSONException
     */
    private boolean monitorCommandExecution(ExecutionRequest request, String contextId, String commandId)
            throws IOException, JSONException
    {
        String requestString = "?clusterId="+this.parameters.getClusterId()+"&contextId="+contextId+"&commandId="+commandId;
        HttpGet httpGet = createHttpGetRequest(DatabricksClient.DATABRICKS_API_VERSION_1, "/commands/status"+requestString);
        JSONObject jObject;
        
        // Polls every 500 ms with no upper bound until the command reaches Finished, Cancelled or
        // Error.
        while(true)
        {
            jObject = executeHttpRequest(httpGet);
            String state = jObject.getString("status");
            if( state.equalsIgnoreCase("Finished") || 
                    state.equalsIgnoreCase("Cancelled")   || 
                    state.equalsIgnoreCase("Error") )
            {
                break;
            }
            try { Thread.sleep(500); } catch( InterruptedException ex ) { Thread.currentThread().interrupt(); throw new InterruptedIOException("Interrupted while waiting for the command to finish."); }
        }
        
        // Results are read for every terminal status, including Cancelled. A missing "results"
        // object throws JSONException.
        JSONObject jResultObject = jObject.getJSONObject("results");
        String resultType = jResultObject.getString("resultType");
        if( resultType.equalsIgnoreCase("error") )
        {
            String summary = jResultObject.getString("summary");
            String cause = jResultObject.getString("cause");
            logger.error("Execution failed: Sumamry:["+summary+"] Cause:["+cause+"]");
            // The cause becomes the request's message so the caller can report why execution
            // failed.
            request.setMessage(cause);
            return false;
        }
        // Text output becomes the request's message, as printed data such as a dataset's HDMD
        // is read from there.
        if( resultType.equalsIgnoreCase("text") )
        {
            String data = jResultObject.getString("data");
            logger.info("Execution result data:["+data+"]");
            request.setMessage(data);
            return true;
        }
        // Any other result type counts as failure.
        return false;
    }
    
    /**
     * Execute the indicated source code with the specified language within the specified context that must already been created
     * 
     * @param contextId - returned by createExecutionContext()
     * @param code - program source code to be executed
     * @param language - the language used by the code: py/scala/r
     * 
     * @return commandId - use to track execution through Databricks API cluster calls
     * 
     * @throws IOException
     * @throws JSONException
     */
    private String executeCommand(String contextId, String code, String language)
            throws IOException, JSONException
    {
        JSONObject data = new JSONObject();
        data.put("clusterId", this.parameters.getClusterId());
        // Lower-cased for the same reason as in createExecutionContext().
        data.put("language", language.toLowerCase());
        data.put("contextId", contextId);
        data.put("command", code);
        
        HttpPost httpPost = createHttpPostRequest(data, DatabricksClient.DATABRICKS_API_VERSION_1, "/commands/execute");
        JSONObject jObject = executeHttpRequest(httpPost);
        return jObject.getString("id");
    }
    
    /**
     * Run the source code of the request in the given context and record its final status
     * 
     * @param request - request containing source code to run
     * @param contextId
     * @param language
     * @throws JSONException
     * @throws IOException
     */
    public void executeCommand(ExecutionRequest request, String contextId, String language)
            throws JSONException, IOException
    {
        // Submits the command, waits for its terminal status, then records status 1 for success or
        // 2 for failure, plus the elapsed time.
        String code = new String(request.getSourceCode());
        long start = System.currentTimeMillis();
        String cmdid = this.executeCommand(contextId, code, language);
        boolean isSuccess = this.monitorCommandExecution(request, contextId, cmdid);
        if( isSuccess )
            request.setStatus(1);
        else
            request.setStatus(2);
        // The elapsed time covers both the submit and the whole polling wait.
        long elapsedTime = System.currentTimeMillis()-start;
        request.setElapsedTime(elapsedTime);
        logger.info("Execution request finished in " + elapsedTime + " ms. Final status: ["+request.getStatusString()+"]");
    }
    
    /**
     * Same as above but use default language when executing the command
     * 
     * @param contextId
     * @param code
     * @return commandId
     * @throws IOException
     * @throws JSONException
     */
    public String executeCommand(String contextId, String code)
            throws IOException, JSONException
    {
        // Only submits. It returns the command id without waiting, so the caller must poll through
        // getCommandStatus().
        return executeCommand(contextId, code, this.parameters.getLanguage());
    }

    /**
     * Cancel the execution of given command that was previously initialized by the executeCommand() command id
     * 
     * @param contextId
     * @param commandId
     * @return id from the Databricks response
     * @throws IOException
     * @throws JSONException
     */
    public String cancelCommand(String contextId, String commandId)
            throws IOException, JSONException
    {
        JSONObject data = new JSONObject();
        data.put("clusterId", this.parameters.getClusterId());
        data.put("contextId", contextId);
        data.put("commandId", commandId);
        
        HttpPost httpPost = createHttpPostRequest(data, DatabricksClient.DATABRICKS_API_VERSION_1, "/commands/cancel");
        JSONObject jObject = executeHttpRequest(httpPost);
        return jObject.getString("id");
    }
    
    /**
     * Return the status of a command
     * 
     * @param contextId
     * @param commandId
     * @return status of the command
     * @throws IOException
     * @throws JSONException
     */
    public String getCommandStatus(String contextId, String commandId)
            throws IOException, JSONException
    {
        String requestString = "?clusterId="+this.parameters.getClusterId()+"&contextId="+contextId+"&commandId="+commandId;
        HttpGet httpGet = createHttpGetRequest(DatabricksClient.DATABRICKS_API_VERSION_1, "/commands/status"+requestString);
        JSONObject jObject = executeHttpRequest(httpGet);
        return jObject.getString("status");
    }

    /**
     * Return information about the specified cluster
     * 
     * @param clusterid String - cluster id used to start the service
     * @return JSONObject - use toString(2) method to view results OR 
     *                      use org.codehaus.jettison.json.JSONObject methods to extract information about the service
     * @throws IOException
     * @throws JSONException
     */
    public JSONObject getClusterInformation(String clusterid)
            throws IOException, JSONException
    {
        // The cluster id is appended to the query unencoded.
        HttpGet httpGet = createHttpGetRequest(DatabricksClient.DATABRICKS_API_VERSION_2, "/clusters/get?cluster_id="+clusterid);
        return executeHttpRequest(httpGet);
    }

    /**
     * Extract state variable from getClusterInformation() call
     * @param clusterid String - cluster id used to start the service
     * @return String - the value of the state variable
     * @throws IOException
     * @throws JSONException
     */
    public String getClusterState(String clusterid)
            throws IOException, JSONException
    {
        JSONObject clusterInfo = getClusterInformation(clusterid);
        return clusterInfo.getString("state");
    }
    
    /**
     * Poll the state of a cluster until it reaches a final state
     * 
     * @param clusterid
     * @return - true when RUNNING; otherwise return false
     * @throws IOException
     * @throws JSONException
     */
    public boolean monitorClusterStartUp(String clusterid)
            throws IOException, JSONException
    {
        HttpGet httpGet = createHttpGetRequest(DatabricksClient.DATABRICKS_API_VERSION_2, "/clusters/get?cluster_id="+clusterid);
        while(true)
        {
            // Polls once per second with no upper bound until a terminal cluster state arrives.
            JSONObject clusterInfo = executeHttpRequest(httpGet);
            String state = clusterInfo.getString("state");
            if( this.traceLevel >= 10 )
            {
                // When tracing, "state_message" and "num_workers" must be present, or
                // JSONException ends the wait.
                String stateMessage = clusterInfo.getString("state_message");
                int workerNodes = clusterInfo.getInt("num_workers");
                logger.info("Cluster:["+clusterid+"] Current state:["+state+"] State message:["+stateMessage+"] Worker nodes:["+workerNodes+"]");
            }
            // Returns on the first terminal state; only RUNNING counts as success.
            if( state.equalsIgnoreCase("TERMINATED") ||
                 state.equalsIgnoreCase("RUNNING") ||
                 state.equalsIgnoreCase("UNKNOWN") ||
                 state.equalsIgnoreCase("ERROR") )
            {
                return state.equalsIgnoreCase("RUNNING");
            }
            try { Thread.sleep(1000); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); throw new InterruptedIOException("Interrupted while waiting for cluster start-up."); }
        }
    }
    
    /**
     * Create a new cluster using the setting from the supplied clusterinfo object
     * 
     * @param clusterInfo
     * @return cluster id of the new cluster
     * @throws JSONException
     * @throws IOException
     */
    public String createNewCluster(DatabricksCluster clusterInfo)
            throws JSONException, IOException
    {
      JSONObject data = clusterInfo.buildClusterInfoObject();
      
      HttpPost httpPost = createHttpPostRequest(data, DatabricksClient.DATABRICKS_API_VERSION_2, "/clusters/create");
      // The new cluster id is returned without waiting for start-up; use monitorClusterStartUp()
      // for that.
      JSONObject jObject = executeHttpRequest(httpPost);
      /*-----------------------------------------------------------------------------------------------
       *  Example success response:
       *  
       *   {
       *     "cluster_id": "0319-184150-nark889"
       *   }
       *-----------------------------------------------------------------------------------------------*/
      return jObject.getString("cluster_id");
    }
    
    /**
     * Helper method used to start/restart/stop a cluster
     * 
     * @param clusterid - databricks cluster id
     * @param action - one of start/restart/delete commands used by Databricks REST API
     * @return JSONObject - Databricks response
     * @throws JSONException
     * @throws IOException
     */
    private JSONObject startOrStopCluster(String clusterid, String action)
            throws JSONException, IOException
    {
        // Every action sends only the cluster id; the action name becomes the last path segment.
        JSONObject data = new JSONObject();
        data.put("cluster_id", clusterid);
        HttpPost httpPost = createHttpPostRequest(data, DatabricksClient.DATABRICKS_API_VERSION_2, "/clusters/"+action);
        return executeHttpRequest(httpPost);
    }
    
    /**
     * Start a Databricks cluster and wait until it reaches a final state
     * 
     * @param clusterid String - databricks cluster id
     * @return true when the cluster is RUNNING
     * @throws JSONException
     * @throws IOException
     */
    public boolean startCluster(String clusterid)
            throws JSONException, IOException
    {
        // The start response is ignored. The result depends only on the state that the polling
        // below reaches.
        startOrStopCluster(clusterid, "start");
        return this.monitorClusterStartUp(clusterid);
    }
    public boolean startCluster()
            throws JSONException, IOException
    {
        // Uses the cluster id from setClusterId().
        String clusterid = this.parameters.getClusterId();
        return this.startCluster(clusterid);
    }
    
    /**
     * Restart a cluster that is currently running
     * 
     * @param clusterid String - databricks cluster id
     * @return JSONObject - Databricks response
     * @throws JSONException
     * @throws IOException
     */
    public JSONObject restartCluster(String clusterid)
            throws JSONException, IOException
    {
        return startOrStopCluster(clusterid, "restart");
    }
    
    /**
     * Stop running cluster from Databricks runtime
     * 
     * @param clusterid String - databricks cluster id
     * @return JSONObject - Databricks response
     * @throws JSONException
     * @throws IOException
     */
    public JSONObject stopCluster(String clusterid)
            throws JSONException, IOException
    {
        // Calls the API's "delete" action, which is how this client stops a cluster.
        return startOrStopCluster(clusterid, "delete");
    }
    
    /**
     * Stop cluster with default settings
     * 
     * @return JSONObject - Databricks response
     * @throws JSONException
     * @throws IOException
     */
    public JSONObject stopCluster()
            throws JSONException, IOException
    {
        return startOrStopCluster(this.parameters.getClusterId(), "delete");
    }
}
