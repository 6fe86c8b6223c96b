/*
 * Reads one serial frame from a stream, scanning byte by byte for an ESP2 start (0xA5 0x5A plus 12
 * bytes) or an ESP3 start (0x55, a CRC-checked header, data, optional data and a data checksum). A
 * frame that stays incomplete within its wait or fails a checksum is dropped and the scan resumes.
 * Null is returned once the overall timeout passes without a frame.
 */
package de.zalderen.bapfinder.plugins.bierconfig.bier;

import de.zalderen.bapfinder.tools.Tools;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class TCMPacket {

	public static final int TYPE_RADIO = 0x01;
	public static final int TYPE_RESPONSE = 0x02;
	public static final int TYPE_RADIO_SUB_TEL = 0x03;
	public static final int TYPE_EVENT = 0x04;
	public static final int TYPE_COMMON_COMMAND = 0x05;
	public static final int TYPE_SMART_ACK_COMMAND = 0x06;
	public static final int TYPE_REMOTE_MAN_COMMAND = 0x07;

	public static final int PROTOCOL_UNKNOWN = 0;
	public static final int PROTOCOL_ESP2 = 1;
	public static final int PROTOCOL_ESP3 = 2;

	/**
	 * One of the PROTOCOL_ constants. type is the ESP3 packet type and is 0 for ESP2, where
	 * optionalData is null and data is the whole frame.
	 */
	public int protocol;
	public int type;
	public byte[] data;
	public byte[] optionalData;
	public byte[] completeData;
	public long timestamp;

	public TCMPacket(int protocol, int type, byte[] data,
			byte[] optionalData, byte[] completeData, long timestamp) {
		super();
		this.protocol = protocol;
		this.type = type;
		this.data = data;
		this.optionalData = optionalData;
		this.completeData = completeData;
		this.timestamp = timestamp;
	}


	/**
	 * Wraps a byte array and parses it with a 5000 ms timeout; failures while closing the streams
	 * are ignored.
	 */
	public static TCMPacket readTCMPacket(byte[] data) throws Exception {
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream din = new DataInputStream(bin);
		TCMPacket tcmPacket = readTCMPacket(din, 5000);
		try {
			din.close();
		} catch (Exception e) {
		}
		try {
			bin.close();
		} catch (Exception e) {
		}
		return tcmPacket;
	}

	public static TCMPacket readTCMPacket(DataInputStream inputStream, long timeout) throws Exception {
		long startTime = System.currentTimeMillis();

		// temporaere Inputs
		int tmpByte = -1;

		// Warten auf Datenpakete von der BAP
		while(true) {
			// Beenden, wenn kein Paket kommt
			if ((startTime + timeout) <= System.currentTimeMillis()) {
				return null;
			}

			while (inputStream.available() == 0
					&& (startTime + timeout) > System.currentTimeMillis()) {
				Thread.sleep(10);
			}

			// Beenden, wenn kein Paket kommt
			if (inputStream.available() == 0) {
				return null;
			}

			// String einlesen
			switch(tmpByte) {
			case 0xA5:	// Start eines neuen Paketes
				tmpByte = inputStream.read();
				switch (tmpByte) {
				case 0x5A:	// ESP2

					byte[] message = new byte[14];
					message[0] = (byte)0xA5;
					message[1] = (byte)0x5A;

					long bytesToRead = 12;
					long start = System.currentTimeMillis();
					while(((start+2000) > System.currentTimeMillis()) && (inputStream.available()<bytesToRead))
						Thread.sleep(10);
					if (inputStream.available()>=bytesToRead) {
						for (int i = 0, j = 2; i < bytesToRead; i++,j++) {
							message[j] = inputStream.readByte();
						}

						return new TCMPacket(PROTOCOL_ESP2, 0, message, null, message, System.currentTimeMillis());

					} else {
						continue;
					}

				}
				// If the byte after 0xA5 is not 0x5A, it stays in tmpByte and is tested as a start
				// byte on the next pass.
				break;

			case 0x55:	// ESP3

				tmpByte = inputStream.read();

				// The mark sits just after the first header byte, so each reset below rewinds
				// there while tmpByte still holds that byte, and the scan resumes from it.
				inputStream.mark(512);

				byte[] header = new byte[6];
				header[0] = (byte) 0x55;
				header[1] = (byte) tmpByte;

				long start = System.currentTimeMillis();
				long bytesToRead = 4;
				while(((start+2000) > System.currentTimeMillis()) && (inputStream.available()<bytesToRead))
					Thread.sleep(10);
				if (inputStream.available()>=bytesToRead) {
					inputStream.readFully(header, 2, 4);
				} else {
					inputStream.reset();
					continue;
				}

				// The CRC from Tools.calculateCRC8(header, 1, 4) must equal the sixth header byte;
				// on mismatch the stream rewinds to the mark.
				byte headerCRC = Tools.calculateCRC8(header,1,4);
				if (headerCRC != header[5]) {
					System.err.println("ESP3 Prüfsummenfehler im Header");
					inputStream.reset();
					continue;
				}


				int dataLength = 0;

				// Data length is big-endian in header bytes 1 and 2, e.g. 0x00 0x0A gives 10
				// bytes; header byte 3 is the optional length and byte 4 the packet type.
				dataLength |= ((header[1] & 0xFF) << 8);
				dataLength |= ((header[2] & 0xFF));

				byte[] data = new byte[dataLength];

				start = System.currentTimeMillis();
				bytesToRead = dataLength;
				while(((start+2000) > System.currentTimeMillis()) && (inputStream.available()<bytesToRead))
					Thread.sleep(10);
				if (inputStream.available()>=bytesToRead) {
					inputStream.readFully(data);
				} else {
					inputStream.reset();
					continue;
				}


				int optionalDataLength = header[3] & 0xFF;
				byte[] optionalData = new byte[optionalDataLength];

				// start is not reset here, so the optional data shares the two-second window begun
				// for the data.
				bytesToRead = optionalDataLength;
				while(((start+2000) > System.currentTimeMillis()) && (inputStream.available()<bytesToRead))
					Thread.sleep(10);
				if (inputStream.available()>=bytesToRead) {
					inputStream.readFully(optionalData);
				} else {
					inputStream.reset();
					continue;
				}

				int packetType = header[4];
				int checksum = inputStream.read();


				byte[] checkdata = new byte[dataLength+optionalDataLength];
				System.arraycopy(data, 0, checkdata, 0, dataLength);
				System.arraycopy(optionalData, 0, checkdata, dataLength, optionalDataLength);

				byte dataCRC = Tools.calculateCRC8(checkdata);
				if (dataCRC != (byte)checksum) {
					System.err.println("ESP3 Prüfsummenfehler im Datenbereich");
					inputStream.reset();
					continue;
				}


				// completeData holds header, data, optional data and checksum in stream order,
				// e.g. 6 + 10 + 7 + 1 = 24 bytes.
				byte[] completeData = new byte[header.length+data.length+optionalData.length+1];
				System.arraycopy(header, 0, completeData, 0, header.length);
				System.arraycopy(data, 0, completeData, header.length, data.length);
				System.arraycopy(optionalData, 0, completeData, header.length+data.length, optionalData.length);
				completeData[completeData.length-1] = (byte)checksum;

				return new TCMPacket(PROTOCOL_ESP3, packetType, data, optionalData, completeData, System.currentTimeMillis());

			default:	// Fehlerhafte Zeichenkette
				tmpByte = inputStream.read();	// Zeichen verwerfen
				break;
			}
		}
	}


}
