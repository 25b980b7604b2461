/*
 * Builds HDMD column descriptions from a Hive metastore table or a Spark schema, turns HDMD back
 * into Spark schemas and Hive CREATE TABLE text, and reads PARTITIONED BY and STORED AS out of
 * output-table option strings. Both HDMD builders pass each column's SQL type name through
 * createColumn, which sets the HDMD type, C type and byte length. toHiveType maps HDMD columns
 * back to Hive types. The metastore methods share one static client, opened lazily by
 * getHiveMetaStoreClient and reset by closeHiveMetaStoreClient. The remaining helpers are
 * stateless string and schema conversions.
 */
package com.ralnoro.access.hadoop.ep.metadata;

import com.ralnoro.access.hadoop.ep.client.FileType;
import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdTypes;

import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.log4j.Logger;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * Operations on HDMD metadata.
 */
public class MetadataHelper {
  private static final Logger logger = Logger.getLogger(MetadataHelper.class);

  /**
   * Captures the text inside the parentheses after PARTITIONED BY, allowing one level of nested
   * parentheses, so "PARTITIONED BY (a STRING, b DECIMAL(10,2))" yields "a STRING, b
   * DECIMAL(10,2)" instead of stopping at the first closing parenthesis.
   */
  private static final Pattern PARTITIONED_BY = Pattern.compile("PARTITIONED\\s+BY\\s*\\(((?:[^()]|\\([^()]*\\))*)\\)",
      Pattern.CASE_INSENSITIVE);
  /**
   * Captures the single word after STORED AS, e.g. "stored as Parquet" gives "Parquet".
   */
  private static final Pattern STORED_AS = Pattern.compile("STORED\\s+AS\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
  /**
   * The first number after an opening parenthesis: 20 for "varchar(20)", and the precision 10 for
   * "decimal(10,2)".
   */
  private static final Pattern TYPE_LENGTH = Pattern.compile("\\(\\s*(\\d+)");

  /**
   * Shared by every metastore call in the process; once it is open, the configuration passed to
   * later calls is ignored until closeHiveMetaStoreClient clears it.
   */
  private static HiveMetaStoreClient hiveMetaStoreClient;

  private MetadataHelper() {
  }

  /**
   * Renames the output columns the task's renamed columns name. These are "old=new" pairs, one a
   * line or separated by commas; the old name is matched ignoring case.
   */
  public static void renameOutputColumns(TaskContext taskContext, Hdmd hdmd) {
    String renamedColumns = taskContext.getRenamedColumns();
    if (renamedColumns == null || renamedColumns.trim().isEmpty() || hdmd.getColumns() == null) {
      return;
    }
    // Runs of commas, CRs and LFs all separate pairs, so "a=x,b=y" and "a=x\r\nb=y" both give two
    // pairs; empty pieces are dropped by the check below.
    for (String pair : renamedColumns.split("[,\\r\\n]+")) {
      int equals = pair.indexOf('=');
      // Skips a piece with no '=' or with '=' first, such as "abc" or "=x".
      if (equals <= 0) {
        continue;
      }
      String oldName = pair.substring(0, equals).trim();
      String newName = pair.substring(equals + 1).trim();
      // Every column with the old name is renamed, and later pairs see earlier renames: "a=b, b=c"
      // turns column a into b and then into c.
      for (Hdmd.Columns.Column column : hdmd.getColumns().getColumn()) {
        if (oldName.equalsIgnoreCase(column.getName())) {
          column.setName(newName);
        }
      }
    }
  }

  /*
   * Hive metastore
   */

  /**
   * The metastore client of this process, opened on first use with the Hive configuration of conf.
   */
  public static synchronized HiveMetaStoreClient getHiveMetaStoreClient(Configuration conf) throws IOException {
    if (hiveMetaStoreClient == null) {
      try {
        // Stays null when construction throws, so the next call tries to connect again.
        hiveMetaStoreClient = new HiveMetaStoreClient(new HiveConf(conf, HiveConf.class));
      } catch (Exception e) {
        throw new IOException("Failed to connect to the Hive metastore. " + e.getMessage(), e);
      }
    }
    return hiveMetaStoreClient;
  }

  public static synchronized void closeHiveMetaStoreClient() {
    if (hiveMetaStoreClient != null) {
      hiveMetaStoreClient.close();
      // Clearing the field makes the next getHiveMetaStoreClient open a new client with the
      // configuration it is given.
      hiveMetaStoreClient = null;
    }
  }

  public static boolean doesTableExist(Configuration conf, String schemaName, String tableName) throws IOException {
    try {
      return getHiveMetaStoreClient(conf).tableExists(schemaName, tableName);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  public static Hdmd createHdmdFromHiveMetaStore(Configuration conf, String schemaName, String tableName, int dbMaxText)
      throws IOException {
    return createHdmdFromHiveMetaStore(conf, schemaName, tableName, dbMaxText, true);
  }

  /**
   * The HDMD of a metastore table: its location, its columns (partition columns last) and, for a
   * text table, its field delimiter. With useSelectList, only the columns of
   * sas.ep.select.column.list are kept, in that order.
   */
  public static Hdmd createHdmdFromHiveMetaStore(Configuration conf, String schemaName, String tableName, int dbMaxText,
      boolean useSelectList) throws IOException {
    Table table;
    try {
      table = getHiveMetaStoreClient(conf).getTable(schemaName, tableName);
    } catch (Exception e) {
      throw new IOException("Table " + schemaName + "." + tableName + " was not found. " + e.getMessage(), e);
    }
    // Copied so that appending the partition keys leaves the table's own column list unchanged;
    // partition columns end up after the data columns.
    List<FieldSchema> fields = new ArrayList<>(table.getSd().getCols());
    fields.addAll(table.getPartitionKeys());

    Hdmd hdmd = new Hdmd();
    hdmd.setSchemaName(schemaName);
    hdmd.setTableName(tableName);
    hdmd.setInputDir(table.getSd().getLocation());
    // Only the table type MANAGED_TABLE counts as managed; every other type gives false.
    hdmd.setManagedData("MANAGED_TABLE".equals(table.getTableType()));
    String delimiter = table.getSd().getSerdeInfo().getParameters().get("field.delim");
    // A field.delim serde parameter is what marks the table as delimited; without one the file
    // type is left unset.
    if (delimiter != null) {
      hdmd.setFileType(FileType.DELIMITED);
      Hdmd.Fieldsep fieldsep = new Hdmd.Fieldsep();
      fieldsep.setFieldSeperatorCodePoint(delimiter);
      hdmd.setFieldsep(fieldsep);
    }
    hdmd.setColumns(new Hdmd.Columns());
    String selectList = useSelectList ? conf.get(InputParms.SAS_EP_SELECT_COLUMN_LIST.getConfigParm()) : null;
    if (selectList != null && !selectList.trim().isEmpty()) {
      // Entries are trimmed and matched ignoring case, and output follows the list: "b, A" on a
      // table (a, b, p) gives b then a, named as the table spells them. A duplicate entry adds the
      // column twice, and any unknown name fails the whole call.
      for (String name : selectList.split(",")) {
        FieldSchema field = findField(fields, name.trim());
        if (field == null) {
          throw new IOException("The selected column " + name.trim() + " is not in table " + schemaName + "." + tableName);
        }
        hdmd.getColumns().getColumn().add(createColumn(field.getName(), field.getType(), dbMaxText));
      }
    } else {
      for (FieldSchema field : fields) {
        hdmd.getColumns().getColumn().add(createColumn(field.getName(), field.getType(), dbMaxText));
      }
    }
    return hdmd;
  }

  private static FieldSchema findField(List<FieldSchema> fields, String name) {
    for (FieldSchema field : fields) {
      // The first field whose name matches ignoring case; null when none does.
      if (field.getName().equalsIgnoreCase(name)) {
        return field;
      }
    }
    return null;
  }

  /**
   * "SELECT `a`, `b`": the template's columns, in its order, those the table has.
   */
  public static StringBuffer generateSelectedColumnsUsingTemplateHdmd(Configuration conf, Hdmd tableHdmd,
      String templateFileName, int traceLevel) throws IOException {
    Hdmd template = HdmdFactory.getHdmdSingleton(conf, templateFileName);
    Set<String> tableColumns = new HashSet<>();
    for (Hdmd.Columns.Column column : tableHdmd.getColumns().getColumn()) {
      // Lowercased with Locale.ROOT so the match ignores case in the same way whatever the default
      // locale is.
      tableColumns.add(column.getName().toLowerCase(Locale.ROOT));
    }
    StringBuffer sql = new StringBuffer("SELECT ");
    String separator = "";
    for (Hdmd.Columns.Column column : template.getColumns().getColumn()) {
      if (tableColumns.contains(column.getName().toLowerCase(Locale.ROOT))) {
        // The template's spelling of the name is used, in backquotes.
        sql.append(separator).append('`').append(column.getName()).append('`');
        separator = ", ";
      } else if (traceLevel >= 10) {
        logger.info("Template column " + column.getName() + " is not in the table.");
      }
    }
    // The separator is still empty only when no column was appended.
    if (separator.isEmpty()) {
      throw new IOException("None of the template's columns is in the table.");
    }
    return sql;
  }

  /*
   * Spark schemas
   */

  public static Hdmd createHdmdFromSparkSchema(StructType schema, int dbMaxText) {
    // With empty maps every string column gets dbMaxText as its length and no encoding is set.
    return createHdmdFromSparkSchema(schema, dbMaxText, Collections.<String, String>emptyMap(),
        Collections.<String, String>emptyMap());
  }

  /**
   * The HDMD of a Spark schema. A string column takes its length from the table's declared column
   * type (varchar(n), char(n)) when tableColumns names it, else dbMaxText.
   */
  public static Hdmd createHdmdFromSparkSchema(StructType schema, int dbMaxText, Map<String, String> tableProperties,
      Map<String, String> tableColumns) {
    Hdmd hdmd = new Hdmd();
    hdmd.setColumns(new Hdmd.Columns());
    for (StructField field : schema.fields()) {
      // Looked up by the exact field name; a declared type such as varchar(20) wins over Spark's
      // catalog string, which would say string and fall back to dbMaxText.
      String declared = tableColumns.get(field.name());
      hdmd.getColumns().getColumn().add(createColumn(field.name(),
          declared != null ? declared : field.dataType().catalogString(), dbMaxText));
    }
    // Read from the table property named by the XML tag, i.e. "encoding".
    String encoding = tableProperties.get(MetadataConfigParms.INPUT_META_ENCODING.getXmlTag());
    if (encoding != null) {
      Hdmd.Encoding hdmdEncoding = new Hdmd.Encoding();
      hdmdEncoding.setValue(encoding);
      hdmd.setEncoding(hdmdEncoding);
    }
    return hdmd;
  }

  /**
   * An HDMD column for a Hive or Spark SQL type name (int, bigint, decimal(10,2), varchar(20),
   * string, ...).
   */
  private static Hdmd.Columns.Column createColumn(String name, String sqlType, int dbMaxText) {
    Hdmd.Columns.Column column = new Hdmd.Columns.Column();
    column.setName(name);
    String type = sqlType.trim().toLowerCase(Locale.ROOT);
    // Everything before the first parenthesis: " Decimal(10, 2) " becomes "decimal(10, 2)" with
    // base type "decimal"; "varchar(20)" has base "varchar" and goes to the default branch.
    String baseType = type.replaceAll("\\(.*", "").trim();
    Matcher length = TYPE_LENGTH.matcher(type);
    switch (baseType) {
    case "tinyint":
    // Booleans are carried as one-byte TINYINT values.
    case "boolean":
      setType(column, HdmdTypes.TINYINT, HdmdTypes.C_TYPE_INT8, 1);
      break;
    case "smallint":
      setType(column, HdmdTypes.SMALLINT, HdmdTypes.C_TYPE_INT16, 2);
      break;
    case "int":
    case "integer":
      setType(column, HdmdTypes.INT, HdmdTypes.C_TYPE_INT32, 4);
      break;
    case "bigint":
      setType(column, HdmdTypes.BIGINT, HdmdTypes.C_TYPE_INT64, 8);
      break;
    case "float":
      setType(column, HdmdTypes.REAL, HdmdTypes.C_TYPE_FLOAT, 4);
      break;
    case "double":
      setType(column, HdmdTypes.DOUBLE, HdmdTypes.C_TYPE_DOUBLE, 8);
      break;
    case "date":
      // Dates and timestamps are both carried as 8-byte doubles in the C type.
      setType(column, HdmdTypes.DATE, HdmdTypes.C_TYPE_DOUBLE, 8);
      break;
    case "timestamp":
      setType(column, HdmdTypes.TIMESTAMP, HdmdTypes.C_TYPE_DOUBLE, 8);
      break;
    case "decimal":
      setType(column, HdmdTypes.DECIMAL, "numeric", 19);
      Matcher scale = Pattern.compile(",\\s*(\\d+)").matcher(type);
      // Precision goes into charlength and scale into scale, defaulting to 10 and 0:
      // "decimal(12,3)" gives 12 and 3, a bare "decimal" gives 10 and 0. The byte length is always
      // 19.
      column.setCharlength(length.find() ? Integer.parseInt(length.group(1)) : 10);
      column.setScale(scale.find() ? Integer.parseInt(scale.group(1)) : 0);
      break;
    case "binary":
      // Binary gets dbMaxText bytes but no charlength.
      setType(column, HdmdTypes.BINARY, HdmdTypes.C_TYPE_CHAR, dbMaxText);
      break;
    default:
      // Strings, char, varchar and any unrecognized type become VARCHAR. The character length
      // comes from the parentheses, else dbMaxText, and the byte length allows four bytes per
      // character: varchar(20) gives 20 and 80, and string with dbMaxText 1024 gives 1024 and
      // 4096.
      int charLength = length.find() ? Integer.parseInt(length.group(1)) : dbMaxText;
      setType(column, HdmdTypes.VARCHAR, HdmdTypes.C_TYPE_CHAR, charLength * 4);
      column.setCharlength(charLength);
      break;
    }
    return column;
  }

  private static void setType(Hdmd.Columns.Column column, String type, String cType, int byteLength) {
    column.setType(type);
    column.setCType(cType);
    column.setBytelength(byteLength);
  }

  /**
   * The Spark schema of the rows read from records of this metadata.
   */
  public static StructType createSparkSchemaFromHdmd(MetadataInfo metadataInfo) {
    List<StructField> fields = new ArrayList<>();
    for (ColumnMetadataInfo column : metadataInfo.getColumns()) {
      // Columns keep the metadata's order, and each field is nullable.
      fields.add(DataTypes.createStructField(column.getName(), toSparkType(column), true));
    }
    return DataTypes.createStructType(fields);
  }

  private static DataType toSparkType(ColumnMetadataInfo column) {
    switch (column.getDataType()) {
    case Types.DECIMAL:
    case Types.NUMERIC:
      // Decimals take Spark's maximum precision with the column's own scale, so the HDMD precision
      // is not carried over.
      return DataTypes.createDecimalType(DecimalType.MAX_PRECISION(), column.getScale());
    case Types.INTEGER:
      return DataTypes.IntegerType;
    case Types.FLOAT:
    case Types.REAL:
      return DataTypes.FloatType;
    case Types.SMALLINT:
      return DataTypes.ShortType;
    case Types.BIGINT:
      return DataTypes.LongType;
    case Types.TINYINT:
      return DataTypes.ByteType;
    case Types.DOUBLE:
      return DataTypes.DoubleType;
    case Types.TIMESTAMP:
      return DataTypes.TimestampType;
    case Types.DATE:
      return DataTypes.DateType;
    case Types.BINARY:
      return DataTypes.BinaryType;
    // CHAR, VARCHAR and any type not listed become strings.
    default:
      return DataTypes.StringType;
    }
  }

  public static void dumpStructType(StructType structType, String title) {
    logger.info(title + ":");
    for (StructField field : structType.fields()) {
      // NOT NULL is added only for non-nullable fields.
      logger.info("  " + field.name() + " " + field.dataType().catalogString() + (field.nullable() ? "" : " NOT NULL"));
    }
  }

  /*
   * Output tables
   */

  /**
   * CREATE TABLE `schema`.`table` (columns) followed by the table options, and STORED AS the file
   * format when one is given.
   */
  public static StringBuffer constructCreateTableSQLStatement(Hdmd hdmd, String schemaName, String tableName,
      String tableOptions, String fileFormat) {
    StringBuffer sql = new StringBuffer("CREATE TABLE `").append(schemaName).append("`.`").append(tableName).append("` (");
    String separator = "";
    for (Hdmd.Columns.Column column : hdmd.getColumns().getColumn()) {
      sql.append(separator).append('`').append(column.getName()).append("` ").append(toHiveType(column));
      separator = ", ";
    }
    sql.append(')');
    // Options are appended verbatim after the column list, e.g. "... (`a` INT) PARTITIONED BY (p
    // STRING)", so they can carry any clauses Hive accepts there.
    if (tableOptions != null && tableOptions.length() > 0) {
      sql.append(' ').append(tableOptions);
    }
    if (fileFormat != null) {
      sql.append(" STORED AS ").append(fileFormat);
    }
    return sql;
  }

  private static String toHiveType(Hdmd.Columns.Column column) {
    // A missing type is treated as VARCHAR; the name is uppercased before it is compared.
    String type = column.getType() == null ? HdmdTypes.VARCHAR : column.getType().toUpperCase(Locale.ROOT);
    switch (type) {
    case HdmdTypes.DECIMAL:
    case HdmdTypes.NUMERIC:
      // Precision is capped at 38, and a missing or non-positive length also gives 38: charlength
      // 50 with scale 2 gives DECIMAL(38,2); a missing scale becomes 0.
      int precision = column.getCharlength() == null || column.getCharlength() <= 0 ? 38 : Math.min(column.getCharlength(), 38);
      return "DECIMAL(" + precision + "," + (column.getScale() == null ? 0 : column.getScale()) + ")";
    case HdmdTypes.REAL:
      return "FLOAT";
    case HdmdTypes.DATETIME:
      return "TIMESTAMP";
    case HdmdTypes.CHAR:
    case HdmdTypes.VARCHAR:
      // CHAR is written as VARCHAR too; without a positive length the column becomes STRING.
      return column.getCharlength() != null && column.getCharlength() > 0 ? "VARCHAR(" + column.getCharlength() + ")" : "STRING";
    case HdmdTypes.TIME:
    case HdmdTypes.STRING:
      return "STRING";
    default:
      // Any other HDMD type, such as INT or DOUBLE, is returned as its uppercased name.
      return type;
    }
  }

  /**
   * The column names of the options' PARTITIONED BY (a STRING, b INT), or null when there is none.
   */
  public static List<String> getPartitionedColumnsFromOutputTableOptions(String tableOptions) {
    Matcher matcher = PARTITIONED_BY.matcher(tableOptions);
    // Only the first PARTITIONED BY clause is read.
    if (!matcher.find()) {
      return null;
    }
    List<String> columns = new ArrayList<>();
    // Splits only on commas that are not inside parentheses, so "a STRING, b DECIMAL(10,2)" gives
    // two entries. Each entry keeps its first word with backquotes removed, giving a and b.
    for (String column : matcher.group(1).split(",(?![^(]*\\))")) {
      columns.add(column.trim().split("\\s+")[0].replace("`", ""));
    }
    return columns;
  }

  /**
   * Drops the columns the table options partition by, which the table then declares in its
   * PARTITIONED BY clause.
   */
  public static void removePartitionedColumnsFromHDMD(Hdmd hdmd, String tableOptions) {
    List<String> partitionColumns = getPartitionedColumnsFromOutputTableOptions(tableOptions);
    if (partitionColumns == null) {
      return;
    }
    // The iterator's remove is used so columns can be dropped while the list is being walked;
    // names match ignoring case.
    for (Iterator<Hdmd.Columns.Column> it = hdmd.getColumns().getColumn().iterator(); it.hasNext();) {
      String name = it.next().getName();
      for (String partitionColumn : partitionColumns) {
        if (partitionColumn.equalsIgnoreCase(name)) {
          it.remove();
          break;
        }
      }
    }
  }

  /**
   * The file format of the options' STORED AS, or null when there is none.
   */
  public static String getPartitionedTableOutputFileFormat(String tableOptions) {
    Matcher matcher = STORED_AS.matcher(tableOptions);
    // Lowercased so that "STORED AS ORC" gives "orc", which getHWCTableOutputFileFormat compares
    // against.
    return matcher.find() ? matcher.group(1).toLowerCase(Locale.ROOT) : null;
  }

  /**
   * The file format the Hive Warehouse Connector writes the output table in: ORC, the only one it
   * writes, unless the options store it otherwise, which fails.
   */
  public static String getHWCTableOutputFileFormat(String tableOptions) throws IOException {
    String format = getPartitionedTableOutputFileFormat(tableOptions);
    // No STORED AS, or STORED AS orc in any case, gives "orc"; any other format, such as parquet,
    // throws.
    if (format != null && !format.equals("orc")) {
      throw new IOException("The Hive Warehouse Connector does not write tables STORED AS " + format + ".");
    }
    return "orc";
  }

  /**
   * The names as a Scala argument list: "a", "b".
   */
  public static String getPartitionColumnsAsStringSeparatedByComma(List<String> columns) {
    StringBuilder list = new StringBuilder();
    for (String column : columns) {
      if (list.length() > 0) {
        list.append(", ");
      }
      // Each name is wrapped in double quotes and joined with ", ": [a, b] gives "a", "b"; an
      // empty list gives an empty string.
      list.append('"').append(column).append('"');
    }
    return list.toString();
  }
}
