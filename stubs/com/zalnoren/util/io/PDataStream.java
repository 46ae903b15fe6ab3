package com.zalnoren.util.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the maker's PDataStream: primitives in big-endian order and strings in java.io's
 * modified UTF-8 with a 2-byte length, as DataOutputStream and DataInputStream write and read them.
 */
public class PDataStream {
  public static void writeUTF(String s, OutputStream os) throws IOException {
    new DataOutputStream(os).writeUTF(s);
  }

  public static void writeInt(int v, OutputStream os) throws IOException {
    new DataOutputStream(os).writeInt(v);
  }

  public static void writeLong(long v, OutputStream os) throws IOException {
    new DataOutputStream(os).writeLong(v);
  }

  public static void writeShort(short v, OutputStream os) throws IOException {
    new DataOutputStream(os).writeShort(v);
  }

  public static void writeChar(char v, OutputStream os) throws IOException {
    new DataOutputStream(os).writeChar(v);
  }

  public static void writeFloat(float v, OutputStream os) throws IOException {
    new DataOutputStream(os).writeFloat(v);
  }

  public static void writeDouble(double v, OutputStream os) throws IOException {
    new DataOutputStream(os).writeDouble(v);
  }

  public static String readUTF(InputStream is) throws IOException {
    return new DataInputStream(is).readUTF();
  }

  public static int readInt(InputStream is) throws IOException {
    return new DataInputStream(is).readInt();
  }

  public static long readLong(InputStream is) throws IOException {
    return new DataInputStream(is).readLong();
  }

  public static short readShort(InputStream is) throws IOException {
    return new DataInputStream(is).readShort();
  }

  public static char readChar(InputStream is) throws IOException {
    return new DataInputStream(is).readChar();
  }

  public static float readFloat(InputStream is) throws IOException {
    return new DataInputStream(is).readFloat();
  }

  public static double readDouble(InputStream is) throws IOException {
    return new DataInputStream(is).readDouble();
  }
}
