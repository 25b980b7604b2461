package com.ralnoro.spark.ep;

import com.ralnoro.access.hadoop.ep.metadata.MetadataHelper;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;

/**
 * Hands a data set named in interpreted code over to the session driver's Java side, and turns a
 * Spark schema into HDMD.
 */
public class SessionDatasetHolder {
  private static Dataset<Row> heldDataset;

  private SessionDatasetHolder() {
  }

  public static synchronized void hold(Dataset<Row> dataset) {
    heldDataset = dataset;
  }

  /**
   * Returns the held data set and forgets it.
   */
  public static synchronized Dataset<Row> release() {
    Dataset<Row> dataset = heldDataset;
    heldDataset = null;
    return dataset;
  }

  public static byte[] convertStructTypeToHDMDBytes(StructType schema, int dbMaxText)
      throws IOException {
    try {
      return HdmdFactory.createXml(MetadataHelper.createHdmdFromSparkSchema(schema, dbMaxText));
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  public static String convertStructTypeToHDMDString(StructType schema, int dbMaxText)
      throws IOException {
    return new String(convertStructTypeToHDMDBytes(schema, dbMaxText), StandardCharsets.UTF_8);
  }
}
