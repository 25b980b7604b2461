package com.ralnoro.hadoop.ep.client;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.logging.ClientLogger;
import com.ralnoro.hadoop.ep.security.CipherInfo;
import com.ralnoro.spark.ep.LivyClient;
import com.ralnoro.spark.ep.protocol.ExecutionRequest;

import java.io.IOException;
import java.util.Properties;
import java.util.Scanner;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
*
* Main Synapse client application class.
*
*/

public class SynapseClient {

	private static final ClientLogger logger = ClientLogger.getLogger(SynapseClient.class);

	private String synapseEndpoint;
	private boolean isTrace;
	private String rbacFileName;
	private String azureResourceName;

	/**
	 * A convenience routine to read a JSON file into memory.
	 * @param fileName the JSON file name.
	 * @throws IOException Signals an IO error has occurred.
	 * @throws JSONException Signals that a JSON decode error has occurred during processing.
	 * @return The parsed JSON file contents.
	 */
	private JSONObject readRBACFile(final String fileName) throws IOException, JSONException {
		// The assert is checked only when assertions are enabled. new String uses the platform
		// default charset.
		byte [] bytes = UtilityFunctions.readLocalFileIntoArray(fileName);
		assert(bytes != null);
		return new JSONObject(new String(bytes));
	}

	/**
	 * Parse the command line parameters.
	 * @param args Command line parameters.
	 */
	private void parseArguments(final String[] args) throws IOException {
		int indx = 0;

		// The default is set before parsing so that "-r" can override it. It matches
		// HttpClientHelper.SYNAPSE_DEFAULT_RESOURCE_NAME.
		azureResourceName = "https://dev.azuresynapse.net/";
		for (; indx < args.length; ++indx) {
			String arg = args[indx];
			if (arg == null)
				throw new IOException("Null argument specified at index [" + indx + "]");
			switch (arg) {
			case "-u":
				// Value options consume the next argument. A repeated option keeps the last value.
				if (indx + 1 >= args.length)
					throw new IOException("No value was specified for option: " + arg + ".");
				synapseEndpoint = args[++indx];
				break;

			case "-r":
				if (indx + 1 >= args.length)
					throw new IOException("No value was specified for option: " + arg + ".");
				azureResourceName = args[++indx];
				break;

			case "-f":
				if (indx + 1 >= args.length)
					throw new IOException("No value was specified for option: " + arg + ".");
				rbacFileName = args[++indx];
				break;

			case "-d":
				isTrace = true;
				break;
				
			default:
				throw new IOException("An invalid option was specified: " + arg + ".");
			}
		}

		// check for required options
		if (rbacFileName == null) {
			// "-f" and "-u" are required; "-r" and "-d" are optional.
			throw new IOException("RBAC file name was not specified.");
		}
		if (synapseEndpoint == null) {
			throw new IOException("Synapse endpoint URL was not specified.");
		}

	}

	/**
	 * Main entry route for module.
	 * @param args Command line parameters.
	 * @throws Exception Signals that the application has encountered an error.
	 */
	private void runIt(final String [] args) throws Exception {
		int sessionId = -1;
		this.parseArguments(args);
		JSONObject rbacData = readRBACFile(rbacFileName);
		// The file must contain appId, password, tenant and displayName. Any missing key throws
		// JSONException.
		String applicationID = rbacData.getString("appId");
		CipherInfo pwdCipher = new CipherInfo(rbacData.getString("password"));
		String tenantID = rbacData.getString("tenant");
		String displayName = rbacData.getString("displayName");
		logger.info("Connecting to Synapse using principal : " + displayName);
		Properties props = new Properties();
		props.setProperty("jobmanagementurl", this.synapseEndpoint);
		props.setProperty("sessionType", "livysynapse");
		props.setProperty(InputParms.SAS_EP_AZURE_TENANT_ID.getConfigParm(), tenantID);
		props.setProperty(InputParms.SAS_EP_AZURE_RESOURCE_NAME.getConfigParm(), this.azureResourceName);
		
		// Level 12 reaches the threshold of 10 that HttpClientHelper uses for verbose logging;
		// level 2 stays below it.
		LivyClient client = LivyClient.create(props).setCredentials(applicationID, pwdCipher).setTraceLevel(isTrace ? (short)12 : (short)2).initialize();

		try {

			JSONObject response = client.startInteractiveSession();
			String state = response.getString("state");
			if(!state.equals("idle")) {
				logger.error(response.toString(2));
				throw new IOException("Failed to start SAS Embedded Process application on Synapse.");
			}
			// sessionId stays -1 until this line, so the finally block shuts down only a session
			// whose id was recorded.
			sessionId = response.getInt("id");
			System.out.println("#----------------------------------------------#");
			System.out.println("# Ready for user interaction. Enter one Scala  #");
			System.out.println("# statement per line. Multiple statements must #");
			System.out.println("# be separated by semicolon (;).               #");
			System.out.println("#----------------------------------------------#");

			Scanner scanner = new Scanner(System.in);
			String code;
			for(;;) {
				System.out.print("\n#> ");
				// At the end of input, nextLine throws. The catch below ends the loop and the
				// session is still shut down. Only the exact text "quit" exits normally.
				code=scanner.nextLine();
				if(code == null || code.length() == 0 || code.equals("\n"))
					continue;
				if(code.equals("quit")) {
					break;
				}
				ExecutionRequest exec = new ExecutionRequest();
				// The statement is encoded with the platform default charset.
				exec.setSourceCode(code.getBytes());

				client.executeProgram(exec, sessionId, "SCALA");
				// LivyClient logs a statement's output; its error is only kept in the request.
				if (exec.getStatus() != 1) {
					logger.error(exec.getMessage());
				}
			}

		} catch (Exception e) {
			logger.info("Exit with: " + e.getMessage());
		} finally {
			if (sessionId != -1) {
				// delete any existing session
				int status = client.shutdownSession(sessionId);
				logger.info("Shutdown status: " + status);
			}
		}
		// The exit code is 0 even when an exception was caught above. Errors from argument parsing
		// and startup are thrown before the try and never reach this line.
		System.exit(0);
	}

	/**
	 * Main entry route for module.
	 * @param args Command line parameters.
	 * @throws Exception Signals that the application has encountered an error.
	 */
	public static void main(final String [] args) throws Exception {
		new SynapseClient().runIt(args);
	}

}
