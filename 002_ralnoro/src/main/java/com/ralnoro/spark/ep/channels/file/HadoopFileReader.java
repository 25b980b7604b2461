package com.ralnoro.spark.ep.channels.file;

import com.ralnoro.access.hadoop.ca.util.CodeAcceleratorParms;
import com.ralnoro.access.hadoop.ep.metadata.KeyDefinition;
import com.ralnoro.hadoop.ep.hdmd.schema.Hdmd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.io.BinaryComparable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;

/**
 * Reads the records of the inner (user or file-type) record reader and hands each key and value
 * on as a SerializableBytesWritable: binary values as BINARY, anything else as text. With a local
 * order by (sas.ca.local.order.by), the key is the compound key of the record: the values of the
 * order-by columns (fields of a delimited record, or the column's bytes of a binary one), NUL
 * separated.
 */
public class HadoopFileReader implements RecordReader<Writable, Writable> {
    private final RecordReader<Writable, Writable> innerReader;
    /**
     * These are reused buffers, refilled by every inner next call.
     */
    private final Writable innerKey;
    private final Writable innerValue;
    /** The local order-by columns by position in the HDMD, null without a local order by. */
    private final int[] keyColumns;
    private final List<Hdmd.Columns.Column> columns;
    private final Pattern separator;

    public HadoopFileReader(RecordReader<Writable, Writable> innerReader, JobConf jobConf, Hdmd hdmd) throws IOException {
        this.innerReader = innerReader;
        this.innerKey = innerReader.createKey();
        this.innerValue = innerReader.createValue();
        // Null when the HDMD lists no columns, which turns off the compound key.
        this.columns = hdmd.getColumns() == null ? null : hdmd.getColumns().getColumn();
        String fieldSeparator = hdmd.getFieldsep() == null ? null : hdmd.getFieldsep().getFieldSeperatorCodePoint();
        // Quoted so that a separator such as | or . is matched literally; without one in the HDMD,
        // a comma is used.
        this.separator = Pattern.compile(Pattern.quote(fieldSeparator == null ? "," : fieldSeparator));
        String localOrderBy = jobConf.get(CodeAcceleratorParms.LOCALORDERBY.getConfigParm());
        if (localOrderBy == null || localOrderBy.trim().isEmpty() || columns == null) {
            keyColumns = null;
            return;
        }
        KeyDefinition[] keys = KeyDefinition.createKeysDefinition(localOrderBy);
        keyColumns = new int[keys.length];
        for (int k = 0; k < keys.length; k++) {
            keyColumns[k] = -1;
            for (int c = 0; c < columns.size(); c++) {
                // If names repeat, the last matching column wins.
                if (columns.get(c).getName().equalsIgnoreCase(keys[k].getKeyName())) {
                    keyColumns[k] = c;
                }
            }
            if (keyColumns[k] < 0) {
                throw new IOException("Local order by column [" + keys[k].getKeyName() + "] is not in the input metadata.");
            }
        }
    }

    @Override
    public boolean next(Writable key, Writable value) throws IOException {
        if (!innerReader.next(innerKey, innerValue)) {
            return false;
        }
        // The value is copied first, because the compound key is cut from the copied value.
        copy(innerValue, (SerializableBytesWritable) value);
        if (keyColumns == null) {
            copy(innerKey, (SerializableBytesWritable) key);
        } else {
            setCompoundKey((SerializableBytesWritable) value, (SerializableBytesWritable) key);
        }
        return true;
    }

    private void setCompoundKey(SerializableBytesWritable record, SerializableBytesWritable key) {
        ByteArrayOutputStream compoundKey = new ByteArrayOutputStream();
        String[] fields = null;
        if (record.getValueDataType() != Types.BINARY) {
            // A limit of -1 keeps trailing empty fields, so "a,b,," gives four fields and the
            // positions stay aligned.
            fields = separator.split(new String(record.getBytes(), 0, record.getLength(), StandardCharsets.UTF_8), -1);
        }
        // For example, with order-by columns at positions 1 and 0, the record "x,y,z" gives the
        // key "y", NUL, "x".
        for (int k = 0; k < keyColumns.length; k++) {
            if (k > 0) {
                compoundKey.write(0);
            }
            if (fields != null) {
                // A record with too few fields contributes an empty value for that column.
                byte[] field = keyColumns[k] < fields.length ? fields[keyColumns[k]].getBytes(StandardCharsets.UTF_8) : new byte[0];
                compoundKey.write(field, 0, field.length);
            } else {
                Hdmd.Columns.Column column = columns.get(keyColumns[k]);
                int offset = column.getOffset() == null ? 0 : column.getOffset();
                int length = column.getBytelength() == null ? 0 : column.getBytelength();
                // The length is clamped to the bytes left in the record: offset 8, length 10 and a
                // 12-byte record write 4 bytes, and an offset past the end writes 0.
                compoundKey.write(record.getBytes(), offset, Math.max(0, Math.min(length, record.getLength() - offset)));
            }
        }
        key.set(compoundKey.toByteArray(), 0, compoundKey.size());
        // The compound key is always typed as text, even when it is cut from a binary record.
        key.setValueDataType(SerializableBytesWritable.TEXT);
    }

    private static void copy(Writable from, SerializableBytesWritable to) {
        // BytesWritable is tested before BinaryComparable because it is one too; this order keeps
        // binary values typed as BINARY.
        if (from instanceof BytesWritable) {
            BytesWritable bytes = (BytesWritable) from;
            to.set(bytes.getBytes(), 0, bytes.getLength());
            to.setValueDataType(Types.BINARY);
        } else if (from instanceof BinaryComparable) {
            BinaryComparable text = (BinaryComparable) from;
            to.set(text.getBytes(), 0, text.getLength());
            to.setValueDataType(SerializableBytesWritable.TEXT);
        } else {
            // Any other Writable falls back to its string form, encoded as UTF-8 text.
            byte[] bytes = String.valueOf(from).getBytes(StandardCharsets.UTF_8);
            to.set(bytes, 0, bytes.length);
            to.setValueDataType(SerializableBytesWritable.TEXT);
        }
    }

    @Override
    public Writable createKey() {
        // next casts the key and value it is given to SerializableBytesWritable, so callers must
        // pass objects from these factories.
        return new SerializableBytesWritable();
    }

    @Override
    public Writable createValue() {
        return new SerializableBytesWritable();
    }

    @Override
    public long getPos() throws IOException {
        // Position and progress come from the inner reader, because this reader only reshapes its
        // records.
        return innerReader.getPos();
    }

    @Override
    public void close() throws IOException {
        innerReader.close();
    }

    @Override
    public float getProgress() throws IOException {
        return innerReader.getProgress();
    }
}
