/*
 * Registers an SPD Engine data set stored on HDFS as an external Hive table. run reads flag/value
 * pairs and finds the table's MDF file in the given directory. It stops if the target table
 * already exists. getMetadata reads the MDF, rejects data set kinds it does not handle, fills the
 * shared tableprop map, sets DPFLOCATION and returns the Hive columns. run then builds a storage
 * descriptor naming SpdeSerDe and SPDInputFormat and creates the table, so tableprop must exist
 * before getMetadata runs, and DPFLOCATION is only meaningful after it.
 */
package com.ralnoro.hadoop.serde.spde.hive;

import com.ralnoro.hadoop.serde.spde.hive.utilities.SerdeUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

/**
 * This is an example of Tool implementation to register a Spd Engine HDFS data
 * set to the Hive metastore
 */
public class MetastoreRegistration extends Configured implements Tool {

	private static final Logger logger = Logger
			.getLogger(MetastoreRegistration.class);

	/**
	 * Log levels are read once when the instance is built, so a later level change does not alter
	 * which debug and trace lines are written.
	 */
	private final boolean debugEnabled = logger.isDebugEnabled();
	private final boolean traceEnabled = logger.isTraceEnabled();

	/**
	 * Written into every registered table's properties under spde.serde.version.number.
	 */
	private static final String SPDE_SERDE_VERSION_NUMBER = "9.43";

	
	/**
	 * Set only by getMetadata, and only when the MDF lists at least one DPF file; run throws if it
	 * is still null afterwards.
	 */
	private String DPFLOCATION = null;
	/**
	 * Created in run before getMetadata writes into it, then handed to the Table as its parameter
	 * map.
	 */
	private HashMap<String, String> tableprop;

	public static void main(String[] args) throws Exception {

		// Fewer than two arguments cannot hold even one flag and its value, so usage is printed
		// and the process exits with -1.
		if (args.length < 2) {
			System.err
					.println("Usage: MetastoreRegistration\n"
							+ "    -table          <Required: Table name on HDFS location>\n"
							+ "    -mdflocation    <Required: HDFS directory location containing the MDF file>\n"
							+ "    -renametable    <Optional: Rename table name>\n"
							+ "    -database       <Optional: Assign database name>\n"
							+ "    -owner          <Optional: Assign owner name>\n");
			System.exit(-1);
		}

		// ToolRunner applies generic Hadoop options to the configuration, passes the remaining
		// arguments to run, and run's return value becomes the exit status.
		int exitCode = ToolRunner.run(new MetastoreRegistration(), args);
		System.exit(exitCode);
	}

	public int run(String[] args) throws Exception {

		Configuration conf = getConf();
		JobConf jobConf = new JobConf(conf);
		
		String tablename = null;
		String dbname = null;
		String newtablename = null;
		String owner = null;
		String MDFLOCATION = null;

		// Arguments are read as flag/value pairs, stepping by two; stopping at length - 1 keeps i
		// + 1 in range, so an odd trailing argument is ignored. Example: -table t -owner bob sets
		// tablename to t at i = 0 and owner to bob at i = 2; unknown flags are skipped with their
		// value, and a repeated flag keeps its last value.
		for (int i = 0; i < args.length - 1; i++, i++) {
			if (args[i].equalsIgnoreCase("-table")) {
				tablename = args[i + 1];
			} else if (args[i].equalsIgnoreCase("-mdflocation")) {
				MDFLOCATION = args[i + 1];
			} else if (args[i].equalsIgnoreCase("-renametable")) {
				newtablename = args[i + 1];
			} else if (args[i].equalsIgnoreCase("-database")) {
				dbname = args[i + 1];
			} else if (args[i].equalsIgnoreCase("-owner")) {
				owner = args[i + 1];
			}
		}

		// Get the language and country of the locale of the user running the
		// Hadoop MR
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		SPDInputParms.USER_LOCALE_LANGUAGE.setConfigParm(language);
		SPDInputParms.USER_LOCALE_COUNTRY.setConfigParm(country);
		
		// Resolved before the defaults below, so the lookup uses the original -table name, not the
		// -renametable name; it throws IOException if the location is not a directory or holds no
		// match.
		String MDF_FILENAME = getMDFfilename(jobConf,tablename,MDFLOCATION);

		// Missing options fall back to the source table name, the default database and the owner
		// anonymous.
		if (newtablename == null) {
			newtablename = tablename;
		}

		if (dbname == null) {
			dbname = "default";
		}

		if (owner == null) {
			owner = "anonymous";
		}

		// Data table properties
		tableprop = new HashMap<String, String>();

		// Set up hive configuration from the local hive-site.xml config file
		HiveConf hiveConfig = new HiveConf(conf, this.getClass());
		HiveMetaStoreClient metastore = SerdeUtils
				.getHiveMetaStoreClient(hiveConfig);

		// check if the table name passed in by the caller is already registered
		// in the Hive metastore
		if (metastore.tableExists(dbname, newtablename)) {
			logger.error("Table " + dbname + "." + newtablename
					+ " is already registered in the Hive metastore.");
			return 1;
		}

		ArrayList<FieldSchema> fs_list = null;
		// The passed-in list is replaced inside getMetadata, so only the returned list matters;
		// the call also fills tableprop and DPFLOCATION.
		fs_list = getMetadata(jobConf,fs_list,MDF_FILENAME);

		if (DPFLOCATION == null) {
			throw new RuntimeException(SerdeUtils.getResourceBundle()
					.getString("SPDInputformat.dpf.file.not.found.error.txt"));
		}

		HashMap<String, String> serdeparms = new HashMap<String, String>();
		serdeparms.put("serialization.format", "1");

		SerDeInfo serdeinfo = new SerDeInfo("serde",
				"com.ralnoro.hadoop.serde.spde.hive.SpdeSerDe", serdeparms);

		// Columns come from the MDF, the location is the qualified directory of the first DPF
		// file, and -1 buckets with empty bucket and sort columns means no bucketing.
		StorageDescriptor sd = new StorageDescriptor(fs_list, // columns
																// (input)
				DPFLOCATION, // location
				"com.ralnoro.hadoop.serde.spde.hive.SPDInputFormat", // input
																	// format
				"org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat", // output
																				// format
				false, // compressed?
				-1, // num buckets
				serdeinfo, // SerDeInfo
				new ArrayList<String>(), // bucket cols
				new ArrayList<>(), // sort cols
				new HashMap<String, String>()); // parameters

		Table tbl = new Table(newtablename, // table name
				dbname, // database name
				owner, // table owner
				0, // create time
				0, // last access
				0, // retention in days (0 = forever)
				sd, // storage descriptor
				new ArrayList<FieldSchema>(), // partition keys
				tableprop, // table properties
				"", // view original text
				"", // view expanded text
				TableType.EXTERNAL_TABLE.toString()); // table type

		// Add external table parameter
		tableprop.put("EXTERNAL", "TRUE");

		metastore.createTable(tbl);

		logger.info(MessageFormat.format(
				SerdeUtils.getResourceBundle().getString(
						"metastore.registration.table.registered.txt"),
				dbname, newtablename));
		
		return 0;
	}
	
	private ArrayList<FieldSchema> getMetadata(JobConf jobconf,ArrayList<FieldSchema> fs_list, String mdffilename)  throws IOException {
		SPDMDFReader readMDF = null;
		
		try {
			readMDF = new SPDMDFReader(mdffilename, jobconf);
			
			// The checks run in this order, and the first match logs its message and throws
			// IOException; the finally block still closes the reader.
			if (readMDF.isSPDS) {
				String msg =  SerdeUtils.getResourceBundle().getString("metastore.registration.table.unsupported.spds.error.txt");
				logger.error(msg);
				throw new IOException(msg);
			}
			
			if (readMDF.isCompressed) {
				String msg =  SerdeUtils.getResourceBundle().getString("metastore.registration.table.unsupported.compressed.error.txt");
				logger.error(msg);
				throw new IOException(msg);
			}
			
			if (readMDF.isEncrypted) {
				String msg =  SerdeUtils.getResourceBundle().getString("metastore.registration.table.unsupported.encrypted.error.txt");
				logger.error(msg);
				throw new IOException(msg);
			}
			
			if (readMDF.isPasswordProtected) {
				String msg =  SerdeUtils.getResourceBundle().getString("metastore.registration.table.unsupported.passwordprotected.error.txt");
				logger.error(msg);
				throw new IOException(msg);
			}
			
			// These keys, together with the per-column length, offset and SASFMT entries below,
			// become the Hive table parameters.
			tableprop.put("spd.byte.order", readMDF.getByteOrder().toString());
			tableprop.put("spd.mdf.location", mdffilename);

			tableprop.put("spd.record.length",
					Integer.toString(readMDF.getObservationLength()));
			String tableEncoding = readMDF.CeiToJavaEncoding();

			tableprop.put("spd.encoding", tableEncoding);

			tableprop.put("spde.serde.version.number",
					SPDE_SERDE_VERSION_NUMBER);
			
			String[] DPFfilenames = readMDF.getDPFnames();

			// only the directory of the first DPF file is used as the
			// table location
			if (DPFfilenames.length > 0 ) {

				// The parent directory is qualified with its file system's scheme and authority,
				// so a DPF path such as /data/t/part.dpf gives a full URI for /data/t as the
				// location.
				Path dpfpath = new Path(DPFfilenames[0]);
				Path dpfparent = dpfpath.getParent();
				
				Path fspath = dpfparent.getFileSystem(jobconf).
				      makeQualified(dpfparent);
				DPFLOCATION = fspath.toString();
				
				logger.debug("DPFLOCATION set to " + DPFLOCATION);
			}

			// The loop reads columnMetaList by index up to the count from getNumofColumns.
			SerdeUtils.ColumnMeta[] columnMetaList = readMDF.getColumnInfo();
			int numofcolumns = readMDF.getNumofColumns();

			tableprop.put("spd.column.count", Integer.toString(numofcolumns));

			fs_list = new ArrayList<FieldSchema>();

			for (int i = 0; i < numofcolumns; i++) {

				SerdeUtils.ColumnMeta currColumnMeta = columnMetaList[i];

				String columnName = currColumnMeta.name;
				String type = currColumnMeta.type;

				if (traceEnabled) {
					logger.trace("Column name: " + columnName);
					logger.trace("Column type: " + type);
				}

				FieldSchema fs;

				// Property keys use the lower-cased name, while the FieldSchema keeps the name as
				// read from the MDF.
				String lcStr = columnName.toLowerCase();

				// A varchar column with col_len 20 becomes the VARCHAR type name followed by (20)
				// and gets no length key. A time column with col_len 8 gets SASFMT:<name> =
				// TIME(8.0) and is exposed as a string. Every other type gets <name>.length.
				if (type.equalsIgnoreCase(FormatType.VARCHAR.getTypeName())) {
					type = FormatType.VARCHAR.getTypeName() + "("
							+ currColumnMeta.col_len + ")";
				} else if (type.equalsIgnoreCase("time")) {
					tableprop.put("SASFMT:" + lcStr,
							"TIME("
									+ Integer.toString(currColumnMeta.col_len)
									+ ".0)");
					type = FormatType.STRING.getTypeName();
				} else {
					tableprop.put(lcStr + ".length",
							Integer.toString(currColumnMeta.col_len));
				}

				// Every column, whatever its type, records its byte offset within the record.
				tableprop.put(lcStr + ".offset",
						Integer.toString(currColumnMeta.col_offset));

				fs = new FieldSchema(columnName, type, null);

				fs_list.add(fs);
			}
		} finally {
			if (readMDF != null) {
				readMDF.close();
			}
		}
		
		return fs_list;
	}
	
	private String getMDFfilename(JobConf jobconf, final String tablename,
			String mdflocation) throws IOException {

		// FileSystem.get returns the default file system of the configuration, so mdflocation is
		// resolved against it.
		FileSystem fs = FileSystem.get(jobconf);

		Path directoryPath = new Path(mdflocation);

		if (fs.isDirectory(directoryPath)) {

			// Only entries accepted by MdfFilter for this table name are listed; the first entry
			// of the listing is taken as the MDF file.
			MdfFilter filter = new MdfFilter(tablename, fs);

			FileStatus[] fileList = fs.listStatus(directoryPath, filter);

			if (fileList.length > 0) {
				
				if (debugEnabled) {
					logger.debug("MDF path:" + fileList[0].getPath().toString());
				}
				return fileList[0].getPath().toString();
			}
			
			String msg = SerdeUtils.getResourceBundle().getString(
					"SPDInputformat.mdf.file.not.found.error.txt");
			logger.error(msg);
			throw new IOException(msg);
		}
		
		// Reached when mdflocation is not an existing directory; a matching file given directly is
		// not accepted.
		String msg = SerdeUtils.getResourceBundle().getString(
				"metastore.registration.table.invalid.location.error.txt");
		logger.error(msg);
		throw new IOException(msg);
	}

}
