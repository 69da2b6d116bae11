/*
 * Writes and reads nullable values on a data stream in one shared framing: a boolean presence
 * flag, then for byte arrays an int length and the bytes. Strings ride on the byte-array form as
 * UTF-8. String arrays add a count, then each element as a string. Serialized objects are first
 * turned into a byte array with Java serialization. Nothing in the stream names a value's type, so
 * each reader must be called in the same order as the writer that produced the bytes.
 */
package syteto.proxysniffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Nullable values on a data stream: a boolean flag (false: null), then a length and the bytes.
 * Text goes as UTF-8; objects that are passed whole go as Java serialization inside a byte array.
 */
public class ObjectTransfer
{
    public static void writeObjectByteArray (DataOutputStream _dout, byte[] _data) throws IOException
    {
        // The flag alone stands for null. An empty array writes true and length 0, so null and
        // empty stay distinct for the reader.
        _dout.writeBoolean (_data != null);
        if (_data == null)
            return;
        _dout.writeInt (_data.length);
        _dout.write (_data);
    }

    public static byte[] readObjectByteArray (DataInputStream _din) throws IOException
    {
        if (_din.readBoolean() == false)
            return null;
        // The length read decides the allocation. readFully then blocks until that many bytes
        // arrive, or throws EOFException if the stream ends first.
        byte[] data = new byte[_din.readInt()];
        _din.readFully (data);
        return data;
    }

    public static void writeObjectString (DataOutputStream _dout, String _text) throws IOException
    {
        // The length written is the UTF-8 byte count, not the char count: "é" is 1 char but 2
        // bytes, so it is written as true, 2 and two bytes.
        writeObjectByteArray (_dout, (_text == null) ? null : _text.getBytes (StandardCharsets.UTF_8));
    }

    public static String readObjectString (DataInputStream _din) throws IOException
    {
        byte[] data = readObjectByteArray (_din);
        return (data == null) ? null : new String (data, StandardCharsets.UTF_8);
    }

    public static void writeObjectStringArray (DataOutputStream _dout, String[] _texts) throws IOException
    {
        _dout.writeBoolean (_texts != null);
        if (_texts == null)
            return;
        _dout.writeInt (_texts.length);
        for (int i = 0; i < _texts.length; i++)
            writeObjectString (_dout, _texts[i]);
    }

    public static String[] readObjectStringArray (DataInputStream _din) throws IOException
    {
        if (_din.readBoolean() == false)
            return null;
        // Each element carries its own flag, so null entries inside a non-null array come back as
        // null.
        String[] texts = new String[_din.readInt()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = readObjectString (_din);
        return texts;
    }

    public static void writeObjectSerialized (DataOutputStream _dout, Object _obj) throws IOException
    {
        if (_obj == null) {
            writeObjectByteArray (_dout, null);
            return;
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream oout = new ObjectOutputStream (bout);
        oout.writeObject (_obj);
        // Closing flushes the object stream's buffered data into bout before toByteArray; reading
        // the array earlier could give incomplete bytes.
        oout.close();
        writeObjectByteArray (_dout, bout.toByteArray());
    }

    public static Object readObjectSerialized (DataInputStream _din) throws IOException
    {
        byte[] data = readObjectByteArray (_din);
        if (data == null)
            return null;
        // The object's bytes were already read in full from the outer stream, so a failure inside
        // readObject leaves the outer stream at the next value.
        try (ObjectInputStream oin = new ObjectInputStream (new ByteArrayInputStream (data))) {
            return oin.readObject();
        }
        catch (ClassNotFoundException _e) {
            // ClassNotFoundException is wrapped so callers only have to handle IOException.
            throw new IOException (_e);
        }
    }
}
