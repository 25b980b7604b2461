/*
 * Converts between HDMD objects and XML through one lazily built JAXB context. Parsed metadata
 * files are kept in a static map keyed by file name, so each JVM reads a file once. createHdmd
 * parses a stream and createXml writes UTF-8. getHdmdSingleton combines a cache lookup with
 * createHdmd.
 */
package com.ralnoro.hadoop.ep.hdmd.schema;

import com.ralnoro.access.hadoop.ep.client.InputParms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;

/**
 * Reads and writes HDMD XML (schema hdmd.xsd). The HDMD of a metadata file is read once per JVM
 * and shared.
 */
public class HdmdFactory {
  private static volatile JAXBContext jaxbContext;
  /**
   * Keys are the file name strings exactly as passed, so two spellings of one path are read and
   * cached separately; entries are never removed.
   */
  private static final Map<String, Hdmd> hdmdCache = new ConcurrentHashMap<String, Hdmd>();

  private HdmdFactory() {
  }

  private static JAXBContext getContext() throws JAXBException {
    if (jaxbContext == null) {
      jaxbContext = JAXBContext.newInstance(Hdmd.class);
    }
    return jaxbContext;
  }

  public static Hdmd createHdmd(InputStream in) throws JAXBException {
    // The stream is left open; the caller closes it.
    return (Hdmd) getContext().createUnmarshaller().unmarshal(in);
  }

  public static byte[] createXml(Hdmd hdmd) throws IOException {
    try {
      Marshaller marshaller = getContext().createMarshaller();
      // UTF-8 is also the encoding named in the written XML declaration.
      marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      marshaller.marshal(hdmd, out);
      return out.toByteArray();
    } catch (JAXBException e) {
      throw new IOException(e);
    }
  }

  /**
   * The HDMD of the job's input metadata file (sas.ep.input.metadata).
   */
  public static Hdmd getInputHdmdSingleton(JobConf jobConf) throws IOException {
    String fileName = jobConf.get(InputParms.SAS_EP_INPUT_METADATA.getConfigParm());
    if (fileName == null) {
      throw new IOException("Input metadata must be provided.");
    }
    return getHdmdSingleton(jobConf, fileName);
  }

  public static Hdmd getHdmdSingleton(Configuration conf, String fileName) throws IOException {
    Hdmd hdmd = hdmdCache.get(fileName);
    // A file that fails to parse is not cached, so the next call reads it again.
    if (hdmd == null) {
      Path path = new Path(fileName);
      // try-with-resources closes the file stream whether or not the XML parses.
      try (FSDataInputStream in = path.getFileSystem(conf).open(path)) {
        hdmd = createHdmd(in);
      } catch (JAXBException e) {
        throw new IOException("Invalid HDMD metadata in " + fileName, e);
      }
      hdmdCache.put(fileName, hdmd);
    }
    return hdmd;
  }
}
