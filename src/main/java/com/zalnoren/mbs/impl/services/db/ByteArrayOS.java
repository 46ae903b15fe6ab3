/*
 * Collects written bytes in 4096-byte arrays: when the current array fills, it is appended to
 * buffers, a fresh one starts and counter counts the arrays handed off. write(Externalizable,
 * InfoElement) lays out one record as a 13-byte zero header, the UTF name and the object's bytes.
 * It then asks the info's DB for an address and records where the record starts. If anything
 * fails, it rolls the stream back to that start. lock and unlock give callers a non-reentrant
 * mutex over the stream.
 */
package com.zalnoren.mbs.impl.services.db;

import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;

import java.io.OutputStream;
import java.util.Vector;

/**
 * OutputStream used in combination with ByteArrayIS
 */
 class ByteArrayOS extends OutputStream
{
	int offset = 0;
	int counter = 0;
	int stored = 0;
	int iteration = 0;
	byte[] buffer = new byte[4096];
	Vector buffers;
	boolean shared = false;
	static int max1 = 50;
	static int max2 = 200;
	boolean checkMax1()
	{
		// True once counter - stored reaches the limit; e.g. counter 60, stored 5 and max1 50
		// gives 55 >= 50, so true; a limit of zero or less turns the check off.
		return max1 > 0 && counter - stored >= max1;
	}
	boolean checkMax2()
	{
		return max2 > 0 && counter - stored >= max2;
	}
	static{
		try
		{
			// Any failure, such as an unparsable value or sysprops not yet set, leaves the
			// defaults in place.
			max1 = DBActivator.getInteger("mbs.db.maxBuffers1", max1, DBActivator.sysprops);
			String max = DBActivator.sysprops.getProperty("mbs.db.maxBuffers2");
			if (max != null)
			{
				max2 = Integer.parseInt(max);
			}
		}
		catch(Exception ignore)
		{
		}
	}
	/**
	 * Fourteen zeros cover both the 13-byte header and the largest end-of-array padding, 4096 -
	 * 4082.
	 */
	final static byte[] nulls = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public void write(byte[] b, int off, int len)
	{
		int inBuffer = buffer.length - offset;
		
		int len1 = len - inBuffer;
		
		// A len1 of zero also takes the else branch, so an exactly filled array is handed off at
		// once and the recursive call copies nothing.
		if (len1 < 0)
		{
			System.arraycopy(b, off, buffer, offset, len);
			offset += len;
		}
		else
		{
			System.arraycopy(b, off, buffer, offset, inBuffer);
			newBuffer();
			write(b, off + inBuffer, len1);
		}

	}
	public void write(int i)
	{
		buffer[offset] = (byte)i;
		if (++offset == buffer.length)
			newBuffer();
	}
	
	void newBuffer()
	{
		// The array is allocated with the resource manager switched to this bundle's context; the
		// previous context is restored in finally, even if allocation fails.
		String ctx = DBActivator.resman == null ? null :  DBActivator.resman.switchToBundleContext(DBActivator.context.getBundle());
		try{
			if (buffers == null)
				buffers = new Vector(3);
			buffers.addElement(buffer);
			buffer = new byte[4096];
			offset = 0;
			counter++;
			shared = false;
		}finally{
			if (ctx != null)
				DBActivator.resman.switchToContext(ctx);
		}
	}
	public int write(Externalizable ext, InfoElement info)
		throws Exception
	{
		// Pads an array that has fewer than 15 bytes left, e.g. offset 4085 writes 11 zeros, so
		// the header never spans two arrays.
		if (offset > 4081)
			write(nulls, 0, 4096 - offset);
		byte[] err_buffer = buffer;
		int err_off = offset;
		int err_counter = counter;
		write(nulls, 0, 13);
		PDataStream.writeUTF(info.name, this);
		OS os = new OS(this);
		boolean ok = false;
		try{
			ext.writeObject(os);

			byte[] newBuff = buffer;
			int newOff = offset;
			// While getNewAddress runs, the position points back at the record's header.
			buffer = err_buffer;
			offset = err_off;
			
			// Counts the bytes written after the header; e.g. start offset 4000, one new array and
			// end offset 50 give 4096 - (4013 - 50) = 133.
			int datalen = ((counter - err_counter) * buffer.length - (err_off + 13 - newOff));
			
			info.address = info.db.getNewAddress(datalen);
			ok = true;
			
			buffer = newBuff;
			offset = newOff;
			info.dataIteration = iteration;
			info.dataIndex = err_counter;
			info.dataOff = err_off;
			return datalen;
		}finally{
			os.out = null;
			if (!ok)
			{
				if (err_counter != counter)
				{
					// Drops the arrays appended since the record began, err_buffer among them, so
					// that err_buffer becomes the current array again.
					for (int i = buffers.size() - 1; counter > err_counter;)
					{
						buffers.removeElementAt(i--);
						counter --;
					}
					buffer = err_buffer;
				}
				offset = err_off;
			}
		}
	}
	
	synchronized void lock()
	{
		// Interrupts are swallowed and the loop waits again; a thread that calls lock twice blocks
		// itself.
		while(locked)
		{
			try
			{
				waiting++;
				wait();
			}
			catch(Exception ignore)
			{
			}
			finally{
				waiting --;
			}
		}
		locked = true;
	}
	boolean locked = false;
	int waiting = 0;
	synchronized void unlock()
	{
		locked = false;
		if (waiting > 0 )
			notifyAll();
	}
}
