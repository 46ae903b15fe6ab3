/*
 * Reads back, as an InputStream, a byte range that starts in one array and continues through the
 * later arrays of a Vector. init sets the start array, the offset in it, the total byte count and
 * the list of following arrays. Each read or save moves along the current array and takes the next
 * one from buffers at index when it reaches the end. Once len bytes are used up, the stream closes
 * itself and later calls return -1.
 */
package com.zalnoren.mbs.impl.services.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * InputStream used in combination with ByteArrayOS
 */
 class ByteArrayIS extends InputStream
{
	byte[] buffer;
	Vector buffers;
	int off;
	int len;
	int index;
	public void init(byte[] buffer, int off, int len, Vector buffers)
	{
		this.buffer = buffer;
		this.off = off;
		this.len = len;
		this.buffers = buffers;
		index = 0;
	}
	public void close()
	{
		buffer = null;
		buffers = null;
	}
	public int read()
	{
		if (buffer == null)
		{
			return -1;
		}
		int b = buffer[off++] & 0xFF;
		// len counts the bytes left in the whole range, so reaching zero closes the stream even if
		// the current array holds more data.
		if (--len == 0)
			close();
		else if (off == buffer.length)
			if (index == buffers.size())
			{
				close();
			}
			else
			{
				buffer = (byte[])buffers.elementAt(index++);
				off = 0;
			}
		return b;
	}
	public int read(byte[] b, int off, int len)
	{
		if (buffer == null)
			return -1;
		int read = 0;
		if (len > this.len)
			len = this.len;
		int tocopy;
		for(;;)
		{
			// Copies at most what is left in the current array; e.g. this.off 4090 in a 4096 array
			// with 20 wanted copies 6 now and 14 from the next array.
			tocopy = len > buffer.length - this.off ? buffer.length - this.off : len;
			System.arraycopy(buffer, this.off, b, off, tocopy);
			read += tocopy;
			len -= tocopy;
			this.len -= tocopy;
			if (len <= 0)
			{
				break;
			}
			off += tocopy;
			buffer = (byte[])buffers.elementAt(index++);
			this.off = 0;
		}
		// this.off is advanced only for the last chunk, after the loop, so the position ends just
		// past the final copy.
		if (this.len == 0)
			close();
		else if ((this.off += tocopy) == buffer.length)
		{
			buffer = (byte[])buffers.elementAt(index++);
			this.off = 0;
		}
		return read;
	}
	public int save(int len, RandomAccessFile ras)
		throws IOException
	{
		if (buffer == null)
		{
			return -1;
		}
		int saved = 0;
		if (len > this.len)
		{
			len = this.len;
		}
		int tosave;
		for(;;)
		{
			tosave = len > buffer.length - off ? buffer.length - off : len;
			ras.write(buffer, off, tosave);
			saved += tosave;
			len -= tosave;
			this.len -= tosave;
			if (len <= 0)
			{
				break;
			}
			buffer = (byte[])buffers.elementAt(index++);
			off = 0;
		}
		if (this.len == 0)
		{
			close();
		} 
		else if ((off += tosave) == buffer.length)
		{
			buffer = (byte[])buffers.elementAt(index++);
			off = 0;
		}
		return saved;
	}
}
