package com.ralnoro.access.hadoop.ep.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

/**
 * The keep list of a task: the names of the columns the program keeps, read from a local or
 * cluster file.
 */
public class KeepListConfiguration {
  private FSDataInputStream in;
  private String keepList;

  public KeepListConfiguration(String fileName) throws IOException {
    Path path = new Path(fileName);
    in = path.getFileSystem(new Configuration()).open(path);
  }

  /**
   * Returns the list as written in the file, without leading and trailing blanks.
   */
  public String get() throws IOException {
    if (keepList == null) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      IOUtils.copyBytes((InputStream) in, out, 4096, false);
      keepList = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
    }
    return keepList;
  }

  public void close() throws IOException {
    if (in != null) {
      in.close();
      in = null;
    }
  }
}
