package com.ralnoro.access.hadoop.ep.utils;

import com.ralnoro.access.hadoop.ep.metadata.FileMetadata;
import com.ralnoro.access.hadoop.ep.metadata.MetadataException;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

/**
 * The messages of the Embedded Process tasks (resource bundle EPMessages) and the reading of
 * their metadata.
 */
public class MapperUtil {
  private static final String BUNDLE_NAME = "com.ralnoro.access.hadoop.ep.utils.EPMessages";

  private MapperUtil() {
  }

  /**
   * The messages for the given locale; a null language or country means the JVM's.
   */
  public static ResourceBundle getResourceBundle(String country, String language) {
    Locale locale = Locale.getDefault();
    if (language != null) {
      locale = new Locale(language, country == null ? "" : country);
    }
    return ResourceBundle.getBundle(BUNDLE_NAME, locale);
  }

  /**
   * Reads and parses the HDMD metadata file, local or on the cluster.
   */
  public static MetadataInfo getMetadataFromFile(String fileName, Configuration conf)
      throws IOException {
    Path path = new Path(fileName);
    FileSystem fs = path.getFileSystem(conf);
    if (!fs.exists(path)) {
      throw new MetadataException(getResourceBundle(null, null)
          .getString("mapper.configure.no.input.metadata.file.txt") + " [" + fileName + "]");
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (FSDataInputStream in = fs.open(path)) {
      IOUtils.copyBytes(in, out, 4096, false);
    }
    return new FileMetadata().getMetadata(out.toByteArray());
  }
}
