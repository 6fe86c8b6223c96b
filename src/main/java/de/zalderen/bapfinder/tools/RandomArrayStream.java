package de.zalderen.bapfinder.tools;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stream in memory that can be read and written at any position (big-endian, as DataInput and
 * DataOutput). Writing past the end makes the stream longer.
 */
public class RandomArrayStream {
	private byte[] buffer = new byte[64];
	private int length;
	private int position;
	
	/**
	 * Replaces the content with the file's bytes and moves to the start.
	 */
	public void load(File file) throws IOException {
		buffer = Files.readAllBytes(file.toPath());
		length = buffer.length;
		position = 0;
	}
	
	public void seek(int position) {
		this.position = position;
	}
	
	/**
	 * Cuts the stream at the current position.
	 */
	public void trim() {
		length = Math.min(position, length);
	}
	
	/**
	 * @return number of bytes from the position to the end
	 */
	public int available() {
		return Math.max(length - position, 0);
	}
	
	/**
	 * Reads up to b.length bytes.
	 * 
	 * @return number of bytes read, -1 at the end
	 */
	public int read(byte[] b) {
		int count = Math.min(b.length, available());
		if (count == 0 && b.length > 0) {
			return -1;
		}
		System.arraycopy(buffer, position, b, 0, count);
		position += count;
		return count;
	}
	
	public int readInt() throws IOException {
		return (int) readBytes(4);
	}
	
	public long readLong() throws IOException {
		return readBytes(8);
	}
	
	private long readBytes(int count) throws IOException {
		if (available() < count) {
			throw new EOFException();
		}
		long value = 0;
		for (int i = 0; i < count; i++) {
			value = (value << 8) | (buffer[position++] & 0xFF);
		}
		return value;
	}
	
	public void write(byte[] b) {
		ensure(b.length);
		System.arraycopy(b, 0, buffer, position, b.length);
		position += b.length;
		length = Math.max(length, position);
	}
	
	public void writeInt(int value) {
		writeBytes(value, 4);
	}
	
	public void writeLong(long value) {
		writeBytes(value, 8);
	}
	
	public void writeBoolean(boolean value) {
		writeBytes(value ? 1 : 0, 1);
	}
	
	/**
	 * Writes each char in two bytes, as DataOutput.writeChars; the length is not written.
	 */
	public void writeString(String value) {
		for (int i = 0; i < value.length(); i++) {
			writeBytes(value.charAt(i), 2);
		}
	}
	
	private void writeBytes(long value, int count) {
		ensure(count);
		for (int i = count - 1; i >= 0; i--) {
			buffer[position++] = (byte) (value >>> (8 * i));
		}
		length = Math.max(length, position);
	}
	
	private void ensure(int count) {
		if (position + count > buffer.length) {
			buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + count));
		}
	}
	
	public void close() {
		buffer = new byte[0];
		length = 0;
		position = 0;
	}
}
