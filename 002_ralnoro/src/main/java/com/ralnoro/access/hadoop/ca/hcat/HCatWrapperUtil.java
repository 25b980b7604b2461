/*
 * Turns a Hive table's metastore description into an Hdmd metadata object and, on request, writes
 * it as XML to a temporary file whose path is recorded in the job configuration. configureHCatalog
 * builds a HiveConf, registers the table and optional filter with HCatInputFormat, then copies
 * every property that changed back into the JobConf. getHdmd reads the table through getMetadata,
 * which picks an HCatalog or metastore-client backend by what the classpath holds. It fills
 * separators, encoding, location and one column per field, using hive12 or hive13 and the
 * STRING/CHAR length helpers. getHdmd reads the schema through HCatInputFormat.getTableSchema, so
 * the configuration must already carry what configureHCatalog copied into it, as createHdmd
 * arranges.
 */
package com.ralnoro.access.hadoop.ca.hcat;

import com.ralnoro.access.hadoop.ca.input.hcat.HCatWrapperInputFormat;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorException;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorHelper;
import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.access.hadoop.ep.metadata.MetadataConfigParms;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.access.hadoop.ep.utils.UtilityFunctions;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.hdmd.schema.ObjectFactory;
import com.ralnoro.hadoop.ep.security.SecurityUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.serde2.OpenCSVSerde;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hive.hcatalog.common.HCatUtil;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.apache.log4j.Logger;

public class HCatWrapperUtil {

    private static final Logger logger = Logger.getLogger(HCatWrapperUtil.class);
    /**
     * Read once when the class loads, so later changes to the logger level do not switch the debug
     * messages in hive12 and hive13 on or off.
     */
    private static final boolean debugEnabled = logger.isDebugEnabled();

    /**
     * Using the hive-site.xml file on the classpath of the running application, or if not found, the
     * properties from the running Hadoop Application's Configuration ( from Hadoop xml files ).
     * Build a HiveConf using Hive's HCatUtil class.
     * 
     * @param config
     * @return HiveConf
     */
    public static HiveConf buildHiveConf(Configuration config) throws IOException {

        // Check if a hive-site.xml file exists in the classpath
        URL hiveSiteURL = HCatWrapperInputFormat.class.getClassLoader().getResource("hive-site.xml");

        // Built before the Kerberos check so that its full key set can serve as the list of keys
        // to overlay below.
        HiveConf baseConf = HCatUtil.getHiveConf(config);

        // Determines which method of Authentication should be used based on the config
        boolean isKerberos = config.get("hive.server2.authentication", "").trim().equalsIgnoreCase("KERBEROS");

        // no hive-site.xml with Kerberos: take the values from the configuration
        if ((hiveSiteURL == null || hiveSiteURL.toString().isEmpty()) && isKerberos) {
            // Only keys HiveConf already knows are overlaid; a key present only in config is never
            // added, and a key config lacks keeps its HiveConf value.
            for (Object o : baseConf.getAllProperties().keySet()) {
                String key = (String) o;
                String configValue = config.get(key);
                if (configValue != null) {
                    baseConf.set(key, configValue);
                }
            }

            // Rebuilt from the overlaid HiveConf so that the returned object is derived from the
            // copied values rather than the first load.
            baseConf = HCatUtil.getHiveConf(baseConf);
        }

        return baseConf;
    }

    /**
     * Writes a key into conf when its value changed between the two snapshots, or when it is
     * unchanged but conf has no value for it. Example: old "a", new "b", conf "a" sets "b"; old
     * "x", new "x", conf unset sets "x"; old "x", new "x", conf "y" leaves "y".
     */
    public static void copyChangedProperties(JobConf conf, Properties oldProperties, Properties newProperties) {
        for (Object o : newProperties.keySet()) {
            String key = (String) o;
            String oldValue = oldProperties.getProperty(key);
            String newValue = newProperties.getProperty(key);
            String configValue = conf.get(key);
            // modified by getHiveConf if we managed to replace it
            if (configValue != null && StringUtils.equals(oldValue, newValue))
                continue;
            // no value now
            if (newValue == null)
                continue;
            // doesn't make much difference
            if (StringUtils.equals(oldValue, newValue) && StringUtils.equals(configValue, newValue))
                continue;

            conf.set(key, newValue);
        }
    }

    /**
     * Generate the HDMD that is required to access the Table Data
     * 
     * @param conf - Configuration
     * @param dbName - Database Name
     * @param tableName - Table Name
     * @throws IOException
     */
    public static void generateHDMD(JobConf conf, String dbName, String tableName) throws IOException {
        Path path;
        FSDataOutputStream stream = null;
        FileSystem fs;

        try {
            // Create the HDMD file
            String tempDir = conf.get(InputParms.SAS_EP_TEMP_DIR.getConfigParm(), "");
            if (tempDir.trim().length() == 0) {
                tempDir = conf.get("hadoop.tmp.dir");
            }

            // The millisecond clock keeps names distinct between calls; two calls for the same
            // table within one millisecond get the same path, which the exists check below handles
            // by deleting the earlier file.
            String id = Long.toString(System.currentTimeMillis());

            // Example: tempDir "/tmp", dbName "sales", tableName "orders", id "123" gives
            // "/tmp/sales.orders_123.sashdmd".
            String INPUT_METADATA = tempDir + "/" + dbName + "." + tableName + "_" + id + ".sashdmd";
            // The path is recorded before the file is written, so it stays in conf even if getHdmd
            // or the write fails.
            conf.set(InputParms.SAS_EP_INPUT_METADATA.getConfigParm(), INPUT_METADATA);

            path = new Path(INPUT_METADATA);
            fs = path.getFileSystem(conf);
            if (fs.exists(path)) {
                // clean up the temp metadata file.
                fs.delete(path, true);
                logger.warn(path + " existed. File was deleted before HDMD was generated.");
            }

            stream = fs.create(path);

            // getHdmd reads the table schema from conf, so the HCatalog input must already have
            // been configured on this JobConf, for example by configureHCatalog.
            Hdmd hdmd = getHdmd(conf);

            byte[] xmlBytes = HdmdFactory.createXml(hdmd);
            stream.write(xmlBytes);

        } finally {
            // Closes the stream on every path; any exception from getHdmd or the write still
            // propagates to the caller.
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Returns true when the HCatalog client class loads, false when only the metastore client
     * class loads, and throws a RuntimeException when neither is on the classpath. It runs again
     * on every getMetadata call.
     */
    private static boolean useHCatalog() {
        try {
            Class.forName("org.apache.hive.hcatalog.api.HCatClient");
            return true;
        } catch (ClassNotFoundException e) {
            try {
                Class.forName("org.apache.hadoop.hive.metastore.HiveMetaStoreClient");
                return false;
            } catch (ClassNotFoundException e1) {
                logger.error("Exception occurred", e1);
                throw new RuntimeException(e1);
            }
        }
    }

    public static Hdmd getHdmd(Configuration config) throws IOException {
        // Declared outside the try so the finally block can close it on every path once it has
        // been opened.
        TableMetadata table = null;
        List<HCatFieldSchema> filteredFields = null;
        // Becomes true only when a select list is given and its size differs from the table's
        // column count; it is handed to setInputFormat at the end.
        boolean isAnyColumnDropped = false;

        String dbName = config.get(CodeAcceleratorParms.HCAT_DBNAME.getConfigParm(), "");
        String tableName = config.get(CodeAcceleratorParms.HCAT_TABLE.getConfigParm(), "");

        // A blank database name falls back to Hive's "default" database for both the lookup and
        // the schema name written to the HDMD.
        if (dbName.trim().length() == 0)
            dbName = "default";

        logger.info("Retrieving HDMD from HCatalog. Table: " + dbName + "." + tableName);

        try {
            ObjectFactory of = new ObjectFactory();

            Hdmd metadataInfo = of.createHdmd();

            table = getMetadata(config, dbName, tableName);

            Map<String, String> tblProps = table.getTableProperties();

            Hdmd.Fieldsep hdmdFieldSeparator = of.createHdmdFieldsep();
            Map<String, String> storageParms = table.getSerdeParams();
            // Delimiter precedence: "field.delim", then "separatorChar", then "," only when the
            // table uses OpenCSVSerde; otherwise null is passed to the separator setter.
            String fieldDelimiter = storageParms.get("field.delim");
            if (fieldDelimiter == null) {
                fieldDelimiter = storageParms.get("separatorChar");
                if (fieldDelimiter == null && table.getSerdeLib().equals(OpenCSVSerde.class.getName())) {
                    fieldDelimiter = ",";
                }
            }
            hdmdFieldSeparator.setFieldSeperatorCodePoint(fieldDelimiter);
            metadataInfo.setFieldsep(hdmdFieldSeparator);

            String textQualifier = storageParms.get("quoteChar");
            // The OpenCSVSerde uses the quoteChar Parameter
            // If this parameter is missing the default it uses is a double quote "
            if (textQualifier == null && table.getSerdeLib().equals(OpenCSVSerde.class.getName())) {
                textQualifier = "\"";
            }

            // The text qualifier element is added only when "quoteChar" is set or the serde is
            // OpenCSVSerde; other tables get no qualifier at all.
            if (textQualifier != null) {
                Hdmd.Textqual hdmdTextQualifier = of.createHdmdTextqual();
                hdmdTextQualifier.setTextQualifierCodePoint(textQualifier);
                metadataInfo.setTextqual(hdmdTextQualifier);
            }

            // get skip linecount
            String skipHeaderLines = tblProps.get("skip.header.line.count");
            if (skipHeaderLines != null) {
                // A non-numeric header count throws NumberFormatException here, which the catch
                // below turns into an IOException.
                metadataInfo.setHeaderLines(new Integer(skipHeaderLines));
            }

            String ceiValue = tblProps.get("cei");
            String encodingValue = tblProps.get(MetadataConfigParms.INPUT_META_ENCODING.getXmlTag());

            Hdmd.Encoding encoding = of.createHdmdEncoding();

            // Without either table property, the cei comes from the session-encoding parameter,
            // defaulting to 20. When at least one property is present, each present one is set
            // independently and the session value is not used.
            if (ceiValue == null && encodingValue == null) {
                int sessionEncoding = config
                        .getInt(InputParms.SAS_EP_SAS_SESSION_ENCODING.getConfigParm(), 20);
                encoding.setCei(sessionEncoding);
            } else {
                if (ceiValue != null) {
                    encoding.setCei(Integer.valueOf(ceiValue));
                }

                if (encodingValue != null) {
                    encoding.setValue(encodingValue);
                }
            }

            metadataInfo.setEncoding(encoding);

            // Scheme may be null. For hdfs or maprfs locations only the path part is used;
            // otherwise the table location string is passed as is.

            String inputFolder;
            URI locURI = new Path(table.getLocation()).toUri();
            if (locURI.getScheme() != null
                    && (locURI.getScheme().equalsIgnoreCase("hdfs") || locURI.getScheme().equalsIgnoreCase(
                            "maprfs"))) {
                inputFolder = locURI.getPath();
            } else {
                inputFolder = table.getLocation();
            }

            metadataInfo.setInputDir(inputFolder);
            metadataInfo.setTableName(tableName);
            metadataInfo.setSchemaName(dbName);
            // Managed only when the table type string equals "MANAGED_TABLE" exactly, case
            // included.
            metadataInfo.setManagedData(table.getTabletype().equals("MANAGED_TABLE"));

            // ---------------------
            // WORK ON THE COLUMNS
            // ---------------------
            // Get only the Schema details using Hive's API
            HCatSchema schema = org.apache.hive.hcatalog.mapreduce.HCatInputFormat.getTableSchema(config);

            // The schema comes from the HCatalog input info stored in config, not from the table
            // object above; an empty field list fails the whole call.
            List<HCatFieldSchema> allTableFields = schema.getFields();
            if (allTableFields == null || allTableFields.size() == 0) {
                throw new CodeAcceleratorException(MessageFormat.format(
                        MapperUtil.getResourceBundle(config).getString("ca.hcat.columns.missing"),
                        schema.toString()));
            }

            Hdmd.Columns hdmdColumns = of.createHdmdColumns();
            metadataInfo.setColumns(hdmdColumns);

            List<Hdmd.Columns.Column> hdmdColumnList = hdmdColumns.getColumn();

            // A missing, zero or negative limit becomes 1024; it caps STRING lengths and is the
            // default VARCHAR length in hive13.
            int dbMaxText = config.getInt(CodeAcceleratorParms.DBMAX_TEXT.getConfigParm(), 1024);

            if (dbMaxText <= 0)
                dbMaxText = 1024;

            // The returned Method is invoked on each field by hive12 or hive13, and its result is
            // cast to HCatFieldSchema.Type or PrimitiveTypeInfo according to isHive12.
            Method method = CodeAcceleratorHelper.getFieldMethod();
            boolean isHive12 = CodeAcceleratorHelper.isHive12();

            // if RecordService isn't installed build a list of Fields matching the SELECT columns so if a MR
            // job is run ( versus a
            // SAS proc ) then Hive recordLengths match the HDMD
            if (!SecurityUtil.isSentryRecordServiceInstalled()) {
                // A non-null list means the fields emitted below are collected so that HCatalog's
                // output schema can be rewritten to match the HDMD columns.
                filteredFields = new ArrayList<HCatFieldSchema>();
            }

            // Restrict the fields to the selected columns, if any.
            List<Hdmd.Columns.Column> selectColumnList = UtilityFunctions.getSelectColumnList(config);
            // When a select list exists, the field list is replaced by the matching subset, and
            // the loop below reads entry i of the select list as the description of field i.
            if (selectColumnList != null) {
                if (selectColumnList.size() != allTableFields.size()) {
                    isAnyColumnDropped = true;
                }

                allTableFields = (List<HCatFieldSchema>) UtilityFunctions.getSelectFieldSchema(selectColumnList,
                        allTableFields);
            }

            for (int colIdx = 0; colIdx < allTableFields.size(); colIdx++) {
                Hdmd.Columns.Column selectColumn = (selectColumnList != null) ? selectColumnList.get(colIdx)
                        : null;
                Hdmd.Columns.Column hdmdColumn = of.createHdmdColumnsColumn();
                HCatFieldSchema field = allTableFields.get(colIdx);

                // want a schema which matches HDMD entries
                if (filteredFields != null)
                    filteredFields.add(field);

                // A select-column name overrides the Hive field name, and this name is the one
                // used for every table-property lookup in the type mappers.
                String colName = (selectColumn == null) ? field.getName() : selectColumn.getName();

                if (selectColumn != null) {
                    // copy over those attributes we need.
                    Integer byteLength = selectColumn.getBytelength();
                    // A copied byte length survives only for types whose mapper sets none: numeric
                    // types overwrite it, CHAR/VARCHAR with a char type overwrite it with
                    // charlength*4, and STRING keeps it.
                    if (byteLength != null && byteLength != 0) {
                        hdmdColumn.setBytelength(byteLength);
                    }
                }

                hdmdColumnList.add(hdmdColumn);

                if (isHive12) {
                    hive12(method, field, hdmdColumn, tblProps, dbMaxText, config, colName);
                } else {
                    hive13(method, field, hdmdColumn, tblProps, dbMaxText, config, colName);
                }
            }

            // if we don't have RecordService, make the Hive Schema match our Select columns
            if (filteredFields != null) {
                // Built only from the fields that got HDMD columns, in the same order, so record
                // lengths read through Hive match the metadata.
                HCatSchema outSchema = new HCatSchema(filteredFields);

                // Job.getInstance works on a copy of config, so the serialized schema has to be
                // copied back by key below to take effect.
                Job job = Job.getInstance(config);
                org.apache.hive.hcatalog.mapreduce.HCatInputFormat.setOutputSchema(job, outSchema);

                // copy over those values that are the result of our new settings,
                String os = job.getConfiguration().get("mapreduce.lib.hcat.output.schema");
                config.set("mapreduce.lib.hcat.output.schema", os);
            }

            // Called after all columns are built, so it sees the finished metadata and the
            // dropped-column flag.
            table.setInputFormat(config, metadataInfo, isAnyColumnDropped);

            return metadataInfo;
        } catch (Exception e) {
            logger.error("Exception occurred", e);
            throw new IOException(e);
        } finally {
            if (table != null) {
                table.close();
            }
        }
    }

    /**
     * Must run before getHdmd on the same configuration, because it is what places the HCatalog
     * input and filter settings into conf.
     */
    public static HCatInputFormat configureHCatalog(JobConf conf, String schemaName, String tableName)
            throws IOException {

        // create the starting point
        HiveConf hiveConf = buildHiveConf(conf);
        // This must be a snapshot taken before setInput and setFilter, which change hiveConf. If it
        // is not, old and new properties compare equal and their settings do not reach conf.
        Properties oldProperties = hiveConf.getAllProperties();
        // setInput and setFilter record their settings in hiveConf, not in conf; only the copy
        // step below moves them into the job configuration.
        HCatInputFormat inner = HCatInputFormat.setInput(hiveConf, schemaName, tableName);

        // A blank filter is skipped, so the table is read without partition filtering.
        String filterStr = conf.get(CodeAcceleratorParms.HCAT_FILTER.getConfigParm(), "").trim();
        if (filterStr.length() > 0) {
            inner.setFilter(filterStr);
        }

        // Compare the values for each of the cached properties and see which ones have changed!
        copyChangedProperties(conf, oldProperties, hiveConf.getAllProperties());

        return inner;
    }

    /**
     * Maps one field using Hive 0.13 type info into type, C type and byte or char length, then
     * applies per-column table properties. Unlike hive12, it supports DECIMAL as a 16-byte
     * numeric, and DATE, TIME, TIMESTAMP, CHAR and VARCHAR.
     */
    private static void hive13(Method method, HCatFieldSchema field, Hdmd.Columns.Column column,
            Map<String, String> tblProps, int dbMaxText, Configuration config, String colName) {
        PrimitiveTypeInfo result0_13;
        if (debugEnabled)
            logger.debug("Using HIVE 0.13 types");
        // The name must be set first, because the STRING and CHAR helpers read it from the column
        // to find SASFMT and length properties.
        column.setName(colName);

        HCatalogSupportedType fieldTypeMapped0_13;
        try {
            // Reflection failures are rethrown as CodeAcceleratorException and end the whole
            // getHdmd call.
            result0_13 = (PrimitiveTypeInfo) method.invoke(field);
            fieldTypeMapped0_13 = HCatalogSupportedType.fromSchemaType(result0_13);
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            throw new CodeAcceleratorException(e);
        }
        switch (fieldTypeMapped0_13) {
        case LONG:
        case BIGINT:
            column.setType("BIGINT");
            column.setCType("int64");
            column.setBytelength(8);
            break;
        case FLOAT:
        case DOUBLE:
        case REAL:
            column.setType("DOUBLE");
            column.setBytelength(8);
            column.setCType("double");
            break;
        case DECIMAL:
            column.setType("DECIMAL");
            column.setBytelength(16);
            column.setCType("numeric");
            break;
        case INT:
            column.setType("INT");
            column.setCType("int32");
            column.setBytelength(4);
            break;
        case SHORT:
        case SMALLINT:
            column.setType("SMALLINT");
            column.setCType("int16");
            column.setBytelength(2);
            break;
        case STRING:
            setSTRINGColumnLengthAndType(column, tblProps, dbMaxText);
            break;
        case BYTE:
        case TINYINT:
            column.setType("TINYINT");
            column.setCType("int8");
            column.setBytelength(1);
            break;
        case DATE:
            column.setType("DATE");
            column.setCharlength(22);
            column.setCType("double");
            break;
        case TIME:
            column.setType("TIME");
            column.setCharlength(3);
            column.setCType("double");
            break;
        case TIMESTAMP:
            column.setType("TIMESTAMP");
            column.setCharlength(22);
            column.setCType("double");
            break;
        case CHAR: {
            // The type is set before the helper runs because the helper reads column.getType() as
            // its starting data type.
            column.setType("CHAR");
            // CHAR with no length from the type info defaults to 255, while VARCHAR below defaults
            // to dbMaxText.
            int colLength = getColumnLengthFromPrimitiveTypeInfo(result0_13, 255);
            setCHARColumnLengthAndType(column, tblProps, colLength);
        }
            break;
        case VARCHAR: {
            column.setType("VARCHAR");
            int colLength = getColumnLengthFromPrimitiveTypeInfo(result0_13, dbMaxText);
            setCHARColumnLengthAndType(column, tblProps, colLength);
        }
            break;
        case BINARY:
        case ARRAY:
        case BOOLEAN:
        case MAP:
        case STRUCT:
        case UNKNOWN:
        case VOID:
            // Unsupported types fail with a localized message naming the mapped type.
            throw new CodeAcceleratorException(MessageFormat.format(
                    MapperUtil.getResourceBundle(config).getString("ca.hcat.unsupported.type"),
                    fieldTypeMapped0_13));
        }

        // HIVE specific column attributes
        String key = colName + ".offset";
        // These keys are matched with Map.get, so they are case-sensitive, unlike the
        // case-insensitive SASFMT and ".length" lookups; a non-numeric offset throws
        // NumberFormatException.
        String value = tblProps.get(key);
        if (value != null) {
            column.setOffset(Integer.valueOf(value));
        }
        key = colName + ".format";
        value = tblProps.get(key);
        if (value != null) {
            column.setFormat(value);
        }
        key = colName + ".tag";
        value = tblProps.get(key);
        if (value != null) {
            column.setTag(value);
        }
        // end of HIVE specific column attributes
    }

    /**
     * Same flow as hive13 but for the Hive 0.12 type enum, with a narrower mapping: DECIMAL is
     * stored as an 8-byte double, and REAL and all date, time and character types are rejected.
     */
    private static void hive12(Method method, HCatFieldSchema field, Hdmd.Columns.Column column,
            Map<String, String> tblProps, int dbMaxText, Configuration config, String colName) {
        HCatFieldSchema.Type fieldType;
        if (debugEnabled)
            logger.debug("Using HIVE 0.12 types");
        column.setName(colName);

        HCatalogSupportedType fieldTypeMapped0_12;
        try {
            // The reflective getter returns the HCatFieldSchema.Type enum here rather than a
            // PrimitiveTypeInfo.
            fieldType = (HCatFieldSchema.Type) method.invoke(field);
            fieldTypeMapped0_12 = HCatalogSupportedType.fromSchemaType(fieldType);
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            throw new CodeAcceleratorException(e);
        }
        switch (fieldTypeMapped0_12) {
        case LONG:
        case BIGINT:
            column.setType("BIGINT");
            column.setCType("int64");
            column.setBytelength(8);
            break;
        case FLOAT:
        case DOUBLE:
        case DECIMAL:
            column.setType("DOUBLE");
            column.setBytelength(8);
            column.setCType("double");
            break;
        case INT:
            column.setType("INT");
            column.setCType("int32");
            column.setBytelength(4);
            break;
        case SHORT:
        case SMALLINT:
            column.setType("SMALLINT");
            column.setCType("int16");
            column.setBytelength(2);
            break;
        case STRING:
            setSTRINGColumnLengthAndType(column, tblProps, dbMaxText);
            break;
        case BYTE:
        case TINYINT:
            column.setType("TINYINT");
            column.setCType("int8");
            column.setBytelength(1);
            break;
        case REAL:
        case DATE:
        case TIME:
        case TIMESTAMP:
        case CHAR:
        case VARCHAR:
        case BINARY:
        case ARRAY:
        case BOOLEAN:
        case MAP:
        case STRUCT:
        case UNKNOWN:
        case VOID:
            // Every enum value listed here ends the mapping with an exception, so no column is
            // left half-filled without failing the call.
            throw new CodeAcceleratorException(MessageFormat.format(
                    MapperUtil.getResourceBundle(config).getString("ca.hcat.unsupported.type"),
                    fieldTypeMapped0_12));
        }

        // HIVE specific column attributes
        String key = colName + ".offset";
        // Same per-column overrides as hive13, also looked up case-sensitively by exact
        // "<colName>.<attribute>" key.
        String value = tblProps.get(key);
        if (value != null) {
            column.setOffset(Integer.valueOf(value));
        }
        key = colName + ".format";
        value = tblProps.get(key);
        if (value != null) {
            column.setFormat(value);
        }
        key = colName + ".tag";
        value = tblProps.get(key);
        if (value != null) {
            column.setTag(value);
        }
        // end of HIVE specific column attributes
    }

    /**
     * Scans every entry with a case-insensitive key match, so "sasfmt:Price" matches column
     * "Price". It returns the first match in the map's iteration order, or null when none matches.
     */
    public static String findColumnFullDataTypeInSASFMT(Map<String, String> tblProps, String colName) {
        String key = "SASFMT:" + colName;
        String sasfmtDataType = null;
        for (Map.Entry<String, String> entry : tblProps.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                sasfmtDataType = entry.getValue();
                break;
            }
        }
        return sasfmtDataType;
    }

    /**
     * Case-insensitive linear scan for "<colName>.length"; the raw string is returned, for example
     * "10.0", and callers convert it through Double.
     */
    public static String findUserDefinedColumnLengthInTableProperties(Map<String, String> tblProps,
            String colName) {
        String key = colName + ".length";
        for (Map.Entry<String, String> entry : tblProps.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key))
                return entry.getValue();
        }

        return null;
    }

    /**
     * Reads the length of a Hive 0.13 CHAR or VARCHAR type info through its getLength method; a
     * missing or negative length leaves the default length.
     * 
     * @param result
     * @param defaultLength
     * @return
     */
    private static int getColumnLengthFromPrimitiveTypeInfo(PrimitiveTypeInfo result, int defaultLength) {
        try {
            // getLength is looked up on the runtime class of the type info; one without it throws
            // NoSuchMethodException, which is rethrown as CodeAcceleratorException.
            Method m = result.getClass().getMethod("getLength");
            Integer lengthValue = (Integer) m.invoke(result);
            if (lengthValue != null && lengthValue >= 0)
                defaultLength = lengthValue;
        } catch (SecurityException | NoSuchMethodException | IllegalArgumentException
                | IllegalAccessException | InvocationTargetException e) {
            throw new CodeAcceleratorException(e);
        }
        return defaultLength;
    }

    /**
     * Use default time precision & scale if null was specified in SASFMT or any errors occurred during
     * parsing as the SASFMT metadata informtion came from Hive tableProperty
     * 
     * @param column
     * @param sasfmt
     * @return
     */
    public static int parseTimeSASFmt(Hdmd.Columns.Column column, String sasfmt) {
        // Example "TIME(8.3)": open 4, dot 6, close 8, so precision "8" and scale "3" give a
        // return of 8 and scale 3. "TIME(8)" has no dot and yields 8 with scale 0. An open paren
        // at index 0 does not count as a format.
        int openParenIndex = sasfmt.indexOf('('), dot = sasfmt.indexOf('.');
        int closeParenIndex = sasfmt.indexOf(')');
        int scale = 0;
        String precStr;
        String scaleStr;
        int offset;
        boolean hasParenFmt = openParenIndex > 0;
        boolean hasDotScale = hasParenFmt && (dot > openParenIndex) && (closeParenIndex > dot);

        if (hasDotScale) { // check to see if TIMEXX.Y is correctly specified in sasfmt table property
            precStr = sasfmt.substring(openParenIndex + 1, dot).trim();
            scaleStr = sasfmt.substring(dot + 1, closeParenIndex).trim();
            try {
                offset = Integer.parseInt(precStr);
                scale = Integer.parseInt(scaleStr);
            } catch (NumberFormatException nfe) {
                logger.error("Invalid Time SASFMT hive tableproperty; using default Time precision instead:"
                        + sasfmt);
                // Unparsable numbers fall back to 8 and scale 0, the same values used when the
                // format is missing.
                offset = 8;
                scale = 0;
            }
        } else {
            offset = 8;
            logger.error("Invalid Time SASFMT hive tableproperty:" + sasfmt);
        }
        // Scale is written to the column while the precision is returned, and callers use the
        // returned value as the char length.
        column.setScale(scale);

        return offset;
    }

    /**
     * This method handles Hive 0.13 VARCHAR & CHAR types and extracts the column length; it will use the
     * user-defined length if we were able to retrieve it from SAS format and/or user-override from HIVE
     * TableProperties; otherwise, it will use the given default length
     * 
     * @param column
     * @param tblProps
     * @param defaultLength
     */
    public static void setCHARColumnLengthAndType(Hdmd.Columns.Column column,
            Map<String, String> tblProps, int defaultLength) {
        // The SASFMT property can replace both the type and the length; without it the column
        // keeps the type set by hive13 and the length passed in.
        String fieldLength = null;
        String columnName = column.getName();
        String dataType = column.getType();

        String sasfmt = findColumnFullDataTypeInSASFMT(tblProps, columnName);
        if (sasfmt != null) {
            int openParenIndex = sasfmt.indexOf('(');
            if (openParenIndex > 0) {
                // Example "char(10)" gives dataType "CHAR" and fieldLength "10"; with no closing
                // paren, everything after "(" is taken as the length.
                dataType = sasfmt.substring(0, openParenIndex).trim().toUpperCase();

                int closeParenIndex = sasfmt.indexOf(')');
                if (closeParenIndex > openParenIndex) {
                    fieldLength = sasfmt.substring(openParenIndex + 1, closeParenIndex);
                } else {
                    fieldLength = sasfmt.substring(openParenIndex + 1);
                }
            }
        }

        // we need a recognizable SAS like data types
        if ("DATETIME".equalsIgnoreCase(dataType)) {
            dataType = "TIMESTAMP";
            // A DATETIME format turns the column into TIMESTAMP with char length 22.
            defaultLength = 22;
        } else if ("VARCHAR".equalsIgnoreCase(dataType) || "CHAR".equalsIgnoreCase(dataType)) {
            column.setCType("char");
            if (fieldLength == null) {
                // A SASFMT length wins over the "<col>.length" property, which is consulted only
                // when SASFMT gave none.
                fieldLength = findUserDefinedColumnLengthInTableProperties(tblProps, columnName);
            }
            if (fieldLength != null) {
                // Parsed through Double so "12.0" becomes 12. Unlike the STRING path, the length
                // is not capped by dbMaxText here.
                defaultLength = Double.valueOf(fieldLength).intValue();
            }

            // Example: char length 10 gives byte length 40, four bytes per character.
            column.setBytelength(defaultLength * 4); // bytelength for char bytes is *4
        } else if ("TIME".equalsIgnoreCase(dataType)) {
            defaultLength = parseTimeSASFmt(column, sasfmt);
        } else {
            // Any other SASFMT type, such as "DATE(9)", gets char length 22 and keeps the C type
            // set earlier, if any.
            defaultLength = 22;
        }

        column.setCharlength(defaultLength);
        // The type is written last so the column carries the SASFMT-derived type, or the original
        // one when SASFMT gave none.
        column.setType(dataType);
    }

    /**
     * This method handles Hive STRING types and extracts the column length; it will use the
     * user-defined length if we were able to retrieve it from SAS format and/or user-override from HIVE
     * TableProperties; otherwise, it will use the configured maxtext. This method also populates the
     * datatype & charlength into the HDMD
     * 
     * @param column
     * @param tblProps
     * @param dbMaxText is the maxtext
     */
    public static void setSTRINGColumnLengthAndType(Hdmd.Columns.Column column,
            Map<String, String> tblProps, int dbMaxText) {
        String dataType = null;
        String columnLenInSASFMT = null;
        String columnDataTypeInSASFMT;

        // Starts at the maxtext limit, which also bounds every user-supplied length below.
        int columnLength = dbMaxText;

        String columnName = column.getName();
        columnDataTypeInSASFMT = findColumnFullDataTypeInSASFMT(tblProps, columnName);
        if (columnDataTypeInSASFMT != null) {
            int openParenIndex = columnDataTypeInSASFMT.indexOf('(');
            if (openParenIndex > 0) {
                dataType = columnDataTypeInSASFMT.substring(0, openParenIndex).trim().toUpperCase();

                int closeParenIndex = columnDataTypeInSASFMT.indexOf(')');
                if (closeParenIndex > openParenIndex) {
                    columnLenInSASFMT = columnDataTypeInSASFMT.substring(openParenIndex + 1, closeParenIndex);
                } else {
                    columnLenInSASFMT = columnDataTypeInSASFMT.substring(openParenIndex + 1);
                }
            }
        }
        // No SASFMT entry, or one without "(", leaves the column as VARCHAR with length dbMaxText.
        if (dataType == null || dataType.trim().isEmpty()) {
            dataType = "VARCHAR";
        }

        if (dataType.equalsIgnoreCase("DATETIME")) {
            dataType = "TIMESTAMP";
            columnLength = 22;
        } else if (dataType.equalsIgnoreCase("VARCHAR") || dataType.equalsIgnoreCase("CHAR")) {
            // CHAR is stored as VARCHAR on this path, whereas the CHAR helper keeps CHAR as given.
            dataType = "VARCHAR";
            column.setCType("char");
            if (columnLenInSASFMT == null) {
                // get user defined length from table properties
                columnLenInSASFMT = findUserDefinedColumnLengthInTableProperties(tblProps, columnName);
            }
            if (columnLenInSASFMT != null) {
                // We want the MIN( maxText, user defined length )
                // user defined string types will have a ".0" and need to be converted to an INTEGER
                columnLength = Math.min((int) Double.parseDouble(columnLenInSASFMT), dbMaxText);
            }
        } else if (dataType.equalsIgnoreCase("TIME")) {
            columnLength = parseTimeSASFmt(column, columnDataTypeInSASFMT);
        } else {
            // Other SASFMT types, such as "DATE(9)", get char length 22.
            columnLength = 22;
        }

        column.setCharlength(columnLength);
        column.setType(dataType);
    }

    /**
     * Opens the metadata backend only to read the table's input file format, then closes it before
     * returning.
     */
    public static String getTableInputFormat(JobConf jobConf, String schemaName, String tableName)
            throws IOException {
        TableMetadata table = getMetadata(jobConf, schemaName, tableName);

        String inputFormat = table.getInputFileFormat();
        table.close();

        return inputFormat;
    }

    /**
     * Chains the required order, configureHCatalog then getHdmd, on the same JobConf and then
     * points the job's input at the table location.
     */
    public static Hdmd createHdmd(JobConf jobConf, String schemaName, String tableName) throws IOException {
        // set up the input, and pull back the schema
        configureHCatalog(jobConf, schemaName, tableName);

        Hdmd inputHDMD = HCatWrapperUtil.getHdmd(jobConf);

        String inputDir = inputHDMD.getInputDir();
        // Input settings change only when the HDMD has a non-empty input directory; otherwise the
        // JobConf keeps its existing input paths.
        if (inputDir != null && inputDir.length() > 0) {
            jobConf.set(InputParms.SAS_EP_INPUT.getConfigParm(), inputHDMD.getInputDir());
            FileInputFormat.setInputPaths(jobConf, new Path(inputHDMD.getInputDir()));
        }

        return inputHDMD;
    }

    /**
     * The backend is chosen on every call by useHCatalog; callers own the returned object and must
     * close it, as getHdmd and getTableInputFormat do.
     */
    public static TableMetadata getMetadata(Configuration conf, String schemaName, String tableName)
            throws IOException {
        if (useHCatalog()) {
            return new HCatTableMetadata(conf, schemaName, tableName);
        } else {
            return new HiveTableMetadata(conf, schemaName, tableName);
        }
    }
}
