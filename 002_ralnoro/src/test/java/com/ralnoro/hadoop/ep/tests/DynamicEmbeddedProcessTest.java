/*
 * Drives one task through the engine's whole sequence in this order: create the task environment,
 * connect, prepare, start the DS2 program, fill and hand over one input buffer, drain the output
 * buffers, then join, disconnect and destroy. Input rows are encoded by hand from each input
 * column's indicator and value offsets and decoded the same way from the output metadata, so the
 * round trip checks that both layouts agree. Two further tests cover input metadata given as XML
 * bytes with no file name, and the error for a metadata file that is unnamed or absent.
 */
package com.ralnoro.hadoop.ep.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.access.hadoop.ep.metadata.ColumnMetadataInfo;
import com.ralnoro.access.hadoop.ep.metadata.MetadataInfo;
import com.ralnoro.access.hadoop.ep.utils.MapperUtil;
import com.ralnoro.hadoop.ep.Alvaro;
import com.ralnoro.hadoop.ep.DynamicEmbeddedProcess;
import com.ralnoro.hadoop.ep.NativeBuffer;
import com.ralnoro.hadoop.ep.TaskContext;
import com.ralnoro.hadoop.ep.output.OutputChannelInterface;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The engine life cycle of one task, with the native engine stand-in (stubs/hdepjni) passing rows
 * through: rows written into an input buffer come back from the output buffers. (Tests stay out of
 * the package com.ralnoro.hadoop.ep: Version reads that package's manifest, which only the jar
 * carries.)
 */
public class DynamicEmbeddedProcessTest {

  /**
   * Four columns in order: a 20-byte VARCHAR, a DOUBLE, an INT and a DATE. ROWS and the decoding
   * loop below rely on this same order.
   */
  private static final String HDMD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<hdmd fileType=\"DELIMITED\"><columns>"
      + "<column name=\"name\" type=\"VARCHAR\" bytelength=\"20\" charlength=\"20\"/>"
      + "<column name=\"price\" type=\"DOUBLE\"/>"
      + "<column name=\"qty\" type=\"INT\"/>"
      + "<column name=\"day\" type=\"DATE\"/>"
      + "</columns></hdmd>";

  /**
   * The first row has no nulls. The other two leave name, qty, price and day null between them, so
   * every column type is checked with a null.
   */
  private static final Object[][] ROWS = {
      { "bolt", 0.25, 100, Date.valueOf("2024-02-29") },
      { null, 1.5, null, Date.valueOf("1960-01-01") },
      { "washer", null, -7, null },
  };

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Every test uses this context: the given metadata file name (null is passed in two tests), a
   * pass-through DS2 thread program, and the temporary folder as the memory-map cache directory.
   */
  private TaskContext newTaskContext(String metadataFileName) {
    TaskContext ctx = new TaskContext();
    ctx.setInputMetadataFileName(metadataFileName);
    ctx.setDs2Bytes("thread t; method run(); set in; end; endthread;".getBytes(StandardCharsets.UTF_8));
    ctx.setMMapCacheDir(folder.getRoot().getAbsolutePath());
    return ctx;
  }

  @Test
  public void rowsWrittenToTheInputBuffersComeBackFromTheOutputBuffers() throws Exception {
    File hdmdFile = folder.newFile("input.xml");
    Files.write(hdmdFile.toPath(), HDMD.getBytes(StandardCharsets.UTF_8));
    TaskContext ctx = newTaskContext(hdmdFile.getAbsolutePath());

    DynamicEmbeddedProcess ep = DynamicEmbeddedProcess.getInstance();
    // createTaskEnv, connect and prepare are called in that order before the output metadata and
    // fetch size are requested. disconnect and destroyTaskEnv undo them at the end.
    ep.createTaskEnv(ctx);
    ep.connect(ctx);
    ep.prepare(ctx);
    MetadataInfo outputMetadata = ep.getOutputMetadataInfoWithRenames(ctx);
    // The test fills exactly one input buffer, so the fetch size must hold all three rows.
    assertTrue(ep.getFetchSize(ctx) >= ROWS.length);

    // executeDS2 returns an object that is later joined and checked for an exception. The program
    // therefore runs alongside the buffer exchange below.
    Alvaro alvaro = ep.executeDS2(ctx);

    ColumnMetadataInfo[] in = ctx.getInputMetadataInfo().getColumns();
    long recLen = ctx.getNativeInputRecordLength();
    NativeBuffer input = ep.getInputEmptyBuffer(ctx);
    // Row r starts at r * recLen. Each column has an int indicator at getIndOffset, holding the
    // value's byte length or -1 for null, and its value at getOffset. For example, "bolt" sets the
    // indicator to 4 and writes four UTF-8 bytes. A DOUBLE or DATE sets it to 8, and an INT sets
    // it to 4.
    for (int r = 0; r < ROWS.length; r++) {
      long row = r * recLen;
      for (int c = 0; c < in.length; c++) {
        long ind = row + in[c].getIndOffset();
        long off = row + in[c].getOffset();
        Object value = ROWS[r][c];
        if (value == null) {
          input.setInt(ind, -1);
        } else if (value instanceof String) {
          byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
          input.setInt(ind, bytes.length);
          input.setByteArray(off, bytes);
        } else if (value instanceof Double) {
          input.setInt(ind, 8);
          input.setDouble(off, (Double) value);
        } else if (value instanceof Integer) {
          input.setInt(ind, 4);
          input.setInt(off, (Integer) value);
        } else {
          // Only Date values reach this branch. A date is written in its double form, with an
          // 8-byte indicator.
          input.setInt(ind, 8);
          input.setDateAsDouble(off, (Date) value);
        }
      }
    }
    // The total length is set to the row count times the record length, here 3 * recLen, together
    // with the row count, record format and record length the buffer describes.
    input.setLength(ROWS.length * recLen);
    input.setRowArraySize(ROWS.length);
    input.setRecordFormat((short) 10);
    input.setNativeRecordLength(recLen);
    ep.putInputFilledBuffer(ctx, input);
    // Marks the input side as finished. The output loop below then drains buffers until
    // getOutputFilledBuffer returns null.
    ep.inputFilledBufferWriterDone(ctx);

    ColumnMetadataInfo[] out = outputMetadata.getColumns();
    List<Object[]> rows = new ArrayList<Object[]>();
    NativeBuffer output;
    // Each filled output buffer is checked for its record format and for a length of rows times
    // record length. It is then switched to the output metadata's byte order before any value is
    // read.
    while ((output = ep.getOutputFilledBuffer(ctx)) != null) {
      OutputChannelInterface.assertRecordFormat(output);
      assertEquals(output.getRowArraySize() * output.getNativeRecordLength(), output.getLength());
      output.setByteOrder(outputMetadata.getByteOrder());
      for (int r = 0; r < output.getRowArraySize(); r++) {
        long row = r * output.getNativeRecordLength();
        Object[] values = new Object[out.length];
        for (int c = 0; c < out.length; c++) {
          int length = output.getInt(row + out[c].getIndOffset());
          long off = row + out[c].getOffset();
          if (length < 0) {
            values[c] = null;
          } else if (c == 0) {
            values[c] = new String(output.getTrimmed(off, length), StandardCharsets.UTF_8);
          } else if (c == 1) {
            values[c] = output.getDouble(off);
          } else if (c == 2) {
            values[c] = output.getInt(off);
          } else {
            values[c] = output.getDateFromDouble(off);
          }
        }
        rows.add(values);
      }
      // Each drained buffer is handed back as empty. After the loop, outputEmptyBufferWriterDone
      // marks that no more will be returned.
      ep.putOutputEmptyBuffer(ctx, output);
    }
    ep.outputEmptyBufferWriterDone(ctx);
    // The program must have ended without recording an exception before the task is disconnected
    // and destroyed.
    alvaro.join();
    assertNull(alvaro.getException());
    ep.disconnect(ctx);
    ep.destroyTaskEnv(ctx);

    // Compares whole rows in order, including the nulls and the leap-day date. It then checks that
    // a column name and the DATE type come through the output metadata.
    assertEquals(ROWS.length, rows.size());
    for (int r = 0; r < ROWS.length; r++) {
      assertArrayEquals(ROWS[r], rows.get(r));
    }
    assertEquals("name", out[0].getName());
    assertEquals(java.sql.Types.DATE, out[3].getDataType());
  }

  @Test
  public void inputMetadataGivenAsXmlAloneIsParsed() throws Exception {
    // With no file name, the metadata comes from the XML bytes alone. createTaskEnv parses them
    // into the four columns asserted below.
    TaskContext ctx = newTaskContext(null);
    ctx.setInputMetadataXML(HDMD.getBytes(StandardCharsets.UTF_8));
    DynamicEmbeddedProcess ep = DynamicEmbeddedProcess.getInstance();
    ep.createTaskEnv(ctx);
    ep.destroyTaskEnv(ctx);
    assertEquals(4, ctx.getInputMetadataInfo().getColumns().length);
  }

  @Test
  public void aMissingInputMetadataFileEndsInTheCoresMessage() throws Exception {
    // The expected text is the resource bundle's no-input-metadata message. A null name and a path
    // to a file that does not exist must each raise an IOException that starts with it.
    String message = MapperUtil.getResourceBundle(null, null)
        .getString("mapper.configure.no.input.metadata.file.txt");
    DynamicEmbeddedProcess ep = DynamicEmbeddedProcess.getInstance();
    for (String fileName : new String[] { null, new File(folder.getRoot(), "none.xml").getPath() }) {
      try {
        ep.createTaskEnv(newTaskContext(fileName));
        fail("Expected an IOException for input metadata file " + fileName);
      } catch (IOException e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith(message));
      }
    }
  }
}
