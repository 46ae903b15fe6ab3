package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.IOException;

/**
 * DB interface.<br>
 *
 * @see DBManager
 */
public interface DB {

	// #begin value types

	/** DB entry has empty value. */
	public static final byte EMPTY = 0x00;

	/** DB entry has string value. */
	public static final byte STRING = 0x02;

	/** DB entry has integer value. */
	public static final byte INT = 0x04;

	/** DB entry has short value. */
	public static final byte SHORT = 0x06;

	/** DB entry has long value. */
	public static final byte LONG = 0x08;

	/** DB entry has boolean value. */
	public static final byte BOOLEAN = 0x0A;

	/** DB entry has byte value. */
	public static final byte BYTE = 0x0C;

	/** DB entry has char value. */
	public static final byte CHARACTER = 0x0E;

	/** DB entry has float value. */
	public static final byte FLOAT = 0x10;

	/** DB entry has double value. */
	public static final byte DOUBLE = 0x12;

	/** DB entry has extern value. */
	public static final byte EXTERN = 0x14;

	/** DB entry is damaged. */
	public static final byte DAMAGED = 0x20;

	// #end

	// #begin list modes

	/** List only nodes. */
	public static final byte NODE = 0x00;

	/** List only keys. */
	public static final byte KEY = 0x01;

	/** List nodes and keys. */
	public static final byte ALL = 0x02;

	// #end

	/**
	 * Sets a value at given path, with the specified type.
	 *
	 * @param path the path as String[]
	 * @param value The Object representing the value to set.
	 * @param type the type of the object.
	 * @throws java.io.IOException - If the requested file operation fails
	 * @throws IllegalArgumentException - If the value can't be set with the specified type
	 */
	public void setValue(String []path, Object value, byte type)
		throws IOException, IllegalArgumentException;

	/**
	 * Sets an integer value at given path.
	 *
	 * @param path the path as String[]
	 * @param value The integer value to set.
	 * @throws java.io.IOException - If the requested file operation fails
	 */
	public void setValue(String []path, int value) throws IOException;

	/**
	 * Sets a long value at given path.
	 *
	 * @param path the path as String[]
	 * @param value The long value to set.
	 * @throws java.io.IOException - If the requested file operation fails
	 */
	public void setValue(String []path, long value) throws IOException;

	/**
	 * Sets a double value at given path.
	 *
	 * @param path the path as String[]
	 * @param value The double value to set.
	 * @throws java.io.IOException - If the requested file operation fails
	 */
	public void setValue(String []path, double value) throws IOException;

	/**
	 * Gets a value of given path.
	 *
	 * @param path the path as String[]
	 * @return The value of the entry at the specified path.
	 * @throws java.io.IOException - If the requested file operation fails
	 */
	public Object getValue(String []path) throws IOException;

	/**
	 * Gets a value of given path.
	 *
	 * @param path the path as String[]
	 * @param value The Externalizable that is to be initialized with
	 * the value at the specified path.
	 * @throws java.io.IOException - If the requested file operation fails
	 * @throws IllegalArgumentException - If the value can't be read into the Externalizable
	 */
	public void getValue(String []path, Externalizable value) throws IOException, IllegalArgumentException;

	/**
	 * Gets a value of given path.
	 *
	 * @param path the path as String[]
	 * @param buffer The buffer to which the value will be stored.
	 * @param offset	The offset in buffer at which the value will be stored.
	 * @param length The maximum number of bytes to read.
	 * @return The number of bytes that were read.
	 * @throws java.io.IOException - If the requested file operation fails
	 * @throws IndexOutOfBoundsException - If the offset plus length exceeds the size of the buffer
	 */
	public int getValue(String []path, byte[] buffer, int offset, int length)
		throws IOException, IndexOutOfBoundsException;
		
	/**
	 * Gets an integer value stored at given path.
	 * 
	 * @param path the path as String[]
	 * @return the stored value
	 * @throws java.io.IOException - If the requested file operation fails
	 */
	public int getIntValue(String []path) throws IOException;

	/**
	 * Gets a long value stored at given path.
	 * 
	 * @param path the path as String[]
	 * @return the stored value
	 * @throws java.io.IOException - If the requested file operation fails
	 */
	public long getLongValue(String []path) throws IOException;

	/**
	 * Gets a double value stored at given path.
	 * 
	 * @param path the path as String[]
	 * @return the stored value
	 * @throws java.io.IOException - If the requested file operation fails
	 */
	public double getDoubleValue(String []path) throws IOException;

	/**
	 * Checks if the given path is represented in the DB.
	 *
	 * @param path the path as String[]
	 * @return true if the node exists, false otherwise
	 * @throws java.io.IOException - If the requested file operation fails
	 */
	public boolean isPresent(String []path) throws IOException;

	/**
	 * Deletes the given node and all its children.
	 *
	 * @param path the path as String[]
	 * @throws java.io.IOException - If the requested file operation fails
	 */
	public void delete(String []path) throws IOException;

	/**
	 * Lists the existing keys/nodes at given path.
	 *
	 * @param path the path as String[]
	 * @param mode one of {@link #NODE}, {@link #KEY} or {@link #ALL}
	 * @return array containing the existing nodes/keys/both
	 * @throws java.io.IOException - If the requested file operation fails
	 */
	public String[] list(String []path, byte mode) throws IOException;

	/**
	 * Returns the type of value at the specified path.
	 *
	 * @param path the path as String[]
	 * @return the type of the requested entry as a byte
	 * @throws java.io.IOException - If the requested file operation fails
	 */
	public byte getType(String []path) throws IOException;

	/**
	 * Checks if the value at the specified path is an array.
	 *
	 * @param path the path as String[]
	 * @return true if the node at the specified path is an array, false otherwise
	 * @throws java.io.IOException - If the requested file operation fails
	 */
	public boolean isArray(String []path) throws IOException;

	/**
	 * Moves the whole node and its value to the new location.
	 *
	 * @param source the source path as String[]
	 * @param destination the destination path as String[]
	 * @throws java.io.IOException - If the requested file operation fails
	 */
	public void move(String[] source, String destination[]) throws IOException;

	/**
	 * Returns a DBNode encapsulating the node at the given path.
	 *
	 * @param path the path as String[]
	 * @return a DBNode.
	 * @throws java.io.IOException - If the requested file operation fails
	 * @see com.zalnoren.mbs.services.db.DBNode
	 */
	public DBNode getNode(String []path)
		throws IOException;

	/**
	 * Grants exclusive access to the particular DB until the holder of the
	 * lock calls {@link #unlock}.
	 */
	public void lock();

	/**
	 * Unlocks exclusive access to the particular DB
	 * @see #lock()
	 */
	public void unlock();

	/**
	 * Ensures that in-memory data is saved to disk.
	 */
	public void save();

	/**
	 * Makes a backup of the DB data.
	 *
	 * @see #save()
	 */
	public void backup();

	/**
	 * Checks whether the DB is in a critical state.
	 *
	 * @return true if the DB is critical, false otherwise.
	 * @see #isClosed()
	 */
	public boolean isCritical();

	/**
	 * Checks whether the DB was closed.
	 *
	 * @return true if the DB was closed, false otherwise.
	 * @see #isCritical()
	 */
	public boolean isClosed();
}
