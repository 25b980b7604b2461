package com.ralnoro.spark.ep.channels.file;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.hadoop.io.BytesWritable;

/**
 * A record's bytes with the SQL type of the value they hold (java.sql.Types.BINARY, or 50001/50008
 * for text), serializable so pairs of them can be shuffled by Spark.
 */
public class SerializableBytesWritable extends BytesWritable implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int TEXT = 50001;

    private int valueDataType;

    public SerializableBytesWritable() {
    }

    public SerializableBytesWritable(byte[] bytes, int length, int valueDataType) {
        set(bytes, 0, length);
        this.valueDataType = valueDataType;
    }

    public int getValueDataType() {
        return valueDataType;
    }

    public void setValueDataType(int valueDataType) {
        this.valueDataType = valueDataType;
    }

    /**
     * Sets the record length to newLen; the bytes kept are those within the old length.
     */
    public void reset(int newLen) {
        setSize(newLen);
    }

    /**
     * Copies len bytes of src from srcOff into this record's bytes at dstOff.
     */
    public void copyFromInto(byte[] src, int srcOff, int dstOff, int len) {
        System.arraycopy(src, srcOff, getBytes(), dstOff, len);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(valueDataType);
        out.writeInt(getLength());
        out.write(getBytes(), 0, getLength());
    }

    private void readObject(ObjectInputStream in) throws IOException {
        valueDataType = in.readInt();
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        set(bytes, 0, bytes.length);
    }
}
