/*
 * Registers a table described by an MDF metadata file in HDFS as an external Hive table. main
 * checks the argument count and hands off to ToolRunner. run parses option pairs and finds the MDF
 * through getMDFfilename and MdfFilter; getMetadata then reads it with SPDMDFReader, builds the
 * Hive columns, and fills the tableprop map and the DPFLOCATION field as side effects. run needs
 * both of these filled before it builds the StorageDescriptor and Table and calls createTable, and
 * it closes the metastore client on every path out once the client is opened.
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
 *  MetastoreRegistration is used to register a SAS format metadata, table.mdf, to hive metastore
 *
 *  Usage : MetastoreRegistration 
 *      			-table <tablename in HDFS (i.e. file.mdf name without mdf extension)>
 *                 		-mdflocation <the directory of the file.mdf located at in HDFS>
 *                 		-renametable <unregistered tablename, by default, it's tablename in HDFS>
 *                 		-database <database in hive, by default, it's default in hive>
 *                 		-owner <hive user, by default, it's anonymous>
 */
public class MetastoreRegistration extends Configured implements Tool {
	private final static Logger logger = Logger.getLogger(MetastoreRegistration.class);
	/**
	 * Both flags are read once, when the instance is constructed, so a log level changed later
	 * does not alter the debug or trace output of this run.
	 */
	private final boolean debugEnabled = logger.isDebugEnabled();
	private final boolean traceEnabled = logger.isTraceEnabled();
	/**
	 * Written into every registered table's properties as spde.serde.version.number.
	 */
	private static final String SPDE_SERDE_VERSION_NUMBER = "9.43";

	/**
	 * Set by getMetadata to the parent directory of the first DPF file, and used as the table's
	 * storage location. It stays null when the MDF lists no DPF names, which run treats as an
	 * error.
	 */
	private String DPFLOCATION = null;
	/**
	 * Table parameters collected by getMetadata: byte order, record length, encoding, and
	 * per-column offsets and lengths. run must create the map before calling getMetadata, or the
	 * first put fails.
	 */
	private HashMap<String, String> tableprop;

	public static void main(final String[] args) throws Exception {
		// Fewer than two arguments cannot hold even one option and its value, so the usage text is
		// printed and the JVM exits with -1 before any Hadoop setup.
		if (args.length < 2) {
			System.err.println("Usage: MetastoreRegistration\n" + "    -table          <Required: Table name on HDFS location>\n"
					+ "    -mdflocation    <Required: HDFS directory location containing the MDF file>\n" + "    -renametable    <Optional: Rename table name>\n"
					+ "    -database       <Optional: Assign database name>\n" + "    -owner          <Optional: Assign owner name>\n");
			System.exit(-1);
		}

		// ToolRunner moves generic Hadoop options such as -D settings into the Configuration and
		// passes the remaining arguments to run. run's return value becomes the process exit code.
		final int exitCode = ToolRunner.run(new MetastoreRegistration(), args);
		System.exit(exitCode);
	}

	/**
	 * Returns 0 after a successful registration and 1 if the target table already exists. A
	 * missing MDF, unsupported MDF features or a missing DPF location end in exceptions instead.
	 */
	@Override
	public int run(final String[] args) throws Exception {
		final Configuration conf = getConf();
		final JobConf jobConf = new JobConf(conf);
		String tablename = null;
		String dbname = null;
		String newtablename = null;
		String owner = null;
		String MDFLOCATION = null;

		// Options are read as flag/value pairs starting at index 0, with flags matched
		// case-insensitively; for example {-table, t1, -mdflocation, /d} checks indexes 0 and 2.
		// An unknown flag is skipped together with its value, a repeated flag keeps its last
		// value, and a trailing flag with no value is never examined.
		for (int i = 0; i < (args.length - 1); i++, i++) {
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

		// Sets the user locale language and country from java's Locale class
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		SPDInputParms.USER_LOCALE_LANGUAGE.setConfigParm(language);
		SPDInputParms.USER_LOCALE_COUNTRY.setConfigParm(country);

		// The MDF is located before any defaults are applied, so the HDFS table name and the MDF
		// location must come from the arguments; -renametable changes only the Hive name.
		final String MDF_FILENAME = getMDFfilename(jobConf, tablename, MDFLOCATION);

		if (newtablename == null)
			newtablename = tablename;
		if (dbname == null)
			dbname = "default";
		if (owner == null)
			owner = "anonymous";

		tableprop = new HashMap<String, String>();

		HiveConf hiveConfig = new HiveConf(conf, this.getClass());
		HiveMetaStoreClient metastore = new HiveMetaStoreClient(hiveConfig);
		try {

		// Checked before the MDF is read, so an existing Hive table is never overwritten. The
		// check uses the possibly renamed name, so the same HDFS table can be registered again
		// under another name.
		if (metastore.tableExists(dbname, newtablename)) {
			logger.error("Table " + dbname + "." + newtablename + " is already registered in the Hive metastore.");
			return 1;
		}

		ArrayList<FieldSchema> fs_list = null;
		fs_list = getMetadata(jobConf, fs_list, MDF_FILENAME);

		// getMetadata leaves DPFLOCATION null when the MDF names no DPF files, which leaves no
		// data directory to point the table at.
		if (DPFLOCATION == null) {
			throw new RuntimeException(SerdeUtils.getResourceBundle().getString("SPDInputformat.dpf.file.not.found.error.txt"));
		}

		HashMap<String, String> serdeparms = new HashMap<String, String>();
		serdeparms.put("serialization.format", "1");
		final SerDeInfo serdeinfo = new SerDeInfo("serde", "com.ralnoro.hadoop.serde.spde.hive.SpdeSerDe", serdeparms);
		// Storage is the directory that holds the first DPF file, read through SPDInputFormat and
		// SpdeSerDe. The table is unbucketed (-1 buckets) and has no bucket or sort columns.
		final StorageDescriptor sd = new StorageDescriptor(fs_list, DPFLOCATION, "com.ralnoro.hadoop.serde.spde.hive.SPDInputFormat", "org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat", false, -1,
				serdeinfo, new ArrayList<String>(), new ArrayList<>(), new HashMap<>());
		// Built as an external table with zero create time, access time and retention, no
		// partition keys, empty view texts, and tableprop as its parameters.
		final Table tbl = new Table(newtablename, dbname, owner, 0, 0, 0, sd, new ArrayList<>(), tableprop, "", "", TableType.EXTERNAL_TABLE.toString());
		// Together with the EXTERNAL_TABLE type, this marks the table external in Hive, so
		// dropping it in Hive leaves the data files in place.
		tableprop.put("EXTERNAL", "TRUE");
		metastore.createTable(tbl);

		logger.info(MessageFormat.format(SerdeUtils.getResourceBundle().getString("metastore.registration.table.registered.txt"), dbname, newtablename));

		return 0;
		} finally {
			// Also runs on the early return of 1 and on any exception thrown after the client was
			// opened.
			metastore.close();
		}
	}

	/**
	 * Opens the MDF and rejects features the registration cannot handle. It then turns each
	 * column's metadata into a Hive FieldSchema while recording offsets, lengths and format hints
	 * in tableprop. The reader is closed in finally whether this succeeds or throws.
	 */
	@SuppressWarnings("resource")
	private ArrayList<FieldSchema> getMetadata(final JobConf jobconf, ArrayList<FieldSchema> fs_list, final String mdffilename) throws IOException {
		SPDMDFReader readMDF = null;
		try {
			readMDF = new SPDMDFReader(mdffilename, jobconf);

			// currently not supporting spds file format as an input file to
			// register a hive metastore table
			if (readMDF.isSPDS) {
				final String msg = SerdeUtils.getResourceBundle().getString("metastore.registration.table.unsupported.spds.error.txt");
				logger.error(msg);
				throw new IOException(msg);
			}

			// Compressed, encrypted and password-protected tables are refused the same way: the
			// localized message is logged and thrown, before anything is put in tableprop.
			if (readMDF.isCompressed) {
				final String msg = SerdeUtils.getResourceBundle().getString("metastore.registration.table.unsupported.compressed.error.txt");
				logger.error(msg);
				throw new IOException(msg);
			}

			if (readMDF.isEncrypted) {
				final String msg = SerdeUtils.getResourceBundle().getString("metastore.registration.table.unsupported.encrypted.error.txt");
				logger.error(msg);
				throw new IOException(msg);
			}

			if (readMDF.isPasswordProtected) {
				final String msg = SerdeUtils.getResourceBundle().getString("metastore.registration.table.unsupported.passwordprotected.error.txt");
				logger.error(msg);
				throw new IOException(msg);
			}

			tableprop.put("spd.byte.order", readMDF.getByteOrder().toString());
			tableprop.put("spd.mdf.location", mdffilename);
			tableprop.put("spd.record.length", Integer.toString(readMDF.getObservationLength()));
			final String tableEncoding = readMDF.CeiToJavaEncoding();
			tableprop.put("spd.encoding", tableEncoding);
			tableprop.put("spde.serde.version.number", SPDE_SERDE_VERSION_NUMBER);

			final String[] DPFfilenames = readMDF.getDPFnames();
			// Only the first DPF name is used, and its parent directory becomes the data location;
			// for example, a first name of /data/t1/f0 gives /data/t1.
			if (DPFfilenames.length > 0) {
				final Path dpfpath = new Path(DPFfilenames[0]);
				DPFLOCATION = dpfpath.getParent().toString();
			}
			final SerdeUtils.ColumnMeta[] columnMetaList = readMDF.getColumnInfo();

			final int numofcolumns = readMDF.getNumofColumns();
			tableprop.put("spd.column.count", Integer.toString(numofcolumns));

			String str, lcStr;
			String type;

			// Populate the list of column in schema
			fs_list = new ArrayList<FieldSchema>();

			// Walks exactly numofcolumns entries of the column array in MDF order, and that order
			// becomes the Hive column order.
			for (int i = 0; i < numofcolumns; i++) {
				SerdeUtils.ColumnMeta currColumnMeta = columnMetaList[i];
				str = currColumnMeta.name;
				type = currColumnMeta.type;

				if (traceEnabled) {
					logger.trace("Column name: " + str);
					logger.trace("Column type: " + type);
				}

				// Property keys use the lower-cased column name, while the FieldSchema keeps the
				// original case.
				lcStr = str.toLowerCase();

				// A varchar column carries its length in the Hive type, e.g. col_len 20 gives
				// varchar(20), and gets no .length property.
				if (type.equalsIgnoreCase(FormatType.VARCHAR.getTypeName())) {
					type = FormatType.VARCHAR.getTypeName() + "(" + currColumnMeta.col_len + ")";
				} else if (type.equalsIgnoreCase("time")) {
					tableprop.put("SASFMT:" + lcStr, "TIME(" + Integer.toString(currColumnMeta.col_len) + ".0)");
					type = FormatType.STRING.getTypeName();
				} else {
					tableprop.put(lcStr + ".length", Integer.toString(currColumnMeta.col_len));
				}
				// Every column, whatever its type, records its byte offset within the record.
				tableprop.put(lcStr + ".offset", Integer.toString(currColumnMeta.col_offset));
				fs_list.add(new FieldSchema(str, type, null));
			}
		} finally {
			if (readMDF != null)
				readMDF.close();
		}

		return fs_list;
	}

	/**
	 * Lists mdflocation on the default file system for files that MdfFilter accepts for tablename
	 * and returns the first one listed. A path that is not a directory (including one that does
	 * not exist) and a directory with no match both log an error and throw IOException.
	 */
	private String getMDFfilename(final JobConf jobconf, final String tablename, final String mdflocation) throws IOException {
		final FileSystem fs = FileSystem.get(jobconf);
		final Path directoryPath = new Path(mdflocation);

		if (fs.isDirectory(directoryPath)) {
			MdfFilter filter = new MdfFilter(tablename, fs);

			// listStatus promises no order, so when several files match, the one chosen is
			// whichever comes first in the listing.
			FileStatus fileList[] = fs.listStatus(directoryPath, filter);
			if (fileList.length > 0) {
				if (debugEnabled)
					logger.debug("MDF path:" + fileList[0].getPath().toString());
				return fileList[0].getPath().toString();
			} else {
				final String msg = SerdeUtils.getResourceBundle().getString("SPDInputformat.mdf.file.not.found.error.txt");
				logger.error(msg);
				throw new IOException(msg);
			}
		} else {
			final String msg = SerdeUtils.getResourceBundle().getString("metastore.registration.table.invalid.location.error.txt");
			logger.error(msg);
			throw new IOException(msg);
		}
	}
}
