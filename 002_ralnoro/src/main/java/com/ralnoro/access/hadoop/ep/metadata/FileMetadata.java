package com.ralnoro.access.hadoop.ep.metadata;

import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;
import com.ralnoro.hadoop.ep.hdmd.schema.HdmdFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.bind.JAXBException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Reads HDMD XML into a {@link MetadataInfo} and writes it to files.
 */
public class FileMetadata {

  public MetadataInfo getMetadata(byte[] xml) throws MetadataException {
    try (ByteArrayInputStream in = new ByteArrayInputStream(xml)) {
      Hdmd hdmd = HdmdFactory.createHdmd(in);
      return new MetadataInfo(xml, hdmd);
    } catch (JAXBException | IOException e) {
      throw new MetadataException("Invalid HDMD metadata. " + e.getMessage(), e);
    }
  }

  /**
   * Writes the metadata to a local or cluster file, replacing it.
   */
  public static void writeMetadataToFile(byte[] xml, String fileName) throws IOException {
    Path path = new Path(fileName);
    FileSystem fs = path.getFileSystem(new Configuration());
    try (FSDataOutputStream out = fs.create(path, true)) {
      out.write(xml);
    }
  }
}
