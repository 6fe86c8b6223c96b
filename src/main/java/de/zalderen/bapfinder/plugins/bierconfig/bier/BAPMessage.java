/*
 * Turns one received TCMPacket into flat telegram fields: four data bytes, a 32-bit sender ID, an
 * origination code, a header ID, a status byte and, for ESP3, radio metadata from the optional
 * data. The packet constructor picks readESP2 or readESP3 by protocol, marks a failed read with
 * HEADERID_UNKNOWN1, then packs the data bytes into dataBytes. isLearnButtonPressed and
 * hasRegularData read single bits of those bytes, chosen by protocol and origination. Static
 * helpers give unsigned values, hex strings and bit fields.
 */
package de.zalderen.bapfinder.plugins.bierconfig.bier;

import java.io.ByteArrayInputStream;

public class BAPMessage implements Cloneable {

	// - Header-IDs  ----------------------------------------------------
	// RRT: Received Radio Telegram
	public final static byte HEADERID_RRT = 0;
	public final static byte HEADERID_UNKNOWN1 = 1;
	public final static byte HEADERID_UNKNOWN2 = 2;
	// TRT: Transmit Radio Telegram
	public final static byte HEADERID_TRT = 3;
	// RMT: Removed Module Telegram
	public final static byte HEADERID_RMT = 4;
	// TCT: Transmit Control Telegram
	public final static byte HEADERID_TCT = 5;
	// TCM: TCM confirmation
	public final static byte HEADERID_TCM = 8;

	// - Origination Protocol IDs  --------------------------------------
	public final static byte ORG_RPS = 5;
	public final static byte ORG_1BS = 6;
	public final static byte ORG_4BS = 7;
	public final static byte ORG_HRC = 8;
	public final static byte ORG_6DT = 10;
	public final static byte ORG_MDA = 11;

	// - Error and status codes -----------------------------------------
	public final static byte ERR_SYNTAX_H_SEQ = 8;
	public final static byte ERR_SYNTAX_LENGTH = 9;
	public final static byte ERR_SYNTAX_CHKSUM = 10;
	public final static byte ERR_SYNTAX_ORG = 11;
	public final static byte ERR_MODEM_DUP_ID = 12;
	public final static byte ERR = 25;
	public final static byte ERR_TX_IDRANGE = 34;
	public final static byte ERR_MODEM_NOTWANTEDACK = 40; // No wanted ACK message received
	public final static byte ERR_MODEM_NOTACK = 41; // Got a message, but it was not an ACK
	public final static byte OK = 88;

	// - Status requests and their response ----------------------------------------
	public final static byte INF_RX_SENSITIVITY = (byte)136;
	public final static byte INF_INIT = (byte)137;
	public final static byte INF_SW_VER = (byte)140;
	public final static byte INF_IDBASE = (byte)152;
	public final static byte INF_MODEM_STATUS = (byte)168;



	// Data fields ----------------------------------------------------------------
	private long bapID = 0;

	/**
	 * Raw frame bytes taken from the packet's completeData; the copy constructor and clone share
	 * this array rather than copying it.
	 */
	private byte[] message = null;
	private int byte0 = 0;
	private int byte1 = 0;
	private int byte2 = 0;
	private int byte3 = 0;
	private int dataBytes = 0;

	private long objectID = 0;
	private long datum_uhrzeit = 0;

	private boolean highspeedMessage = false;

	private int protocol = TCMPacket.PROTOCOL_ESP2;

	private int orgByte = 0;
	/**
	 * Starts at 1, equal to HEADERID_UNKNOWN1, so a message whose protocol matches neither reader
	 * keeps that header ID.
	 */
	private int headerID = 1;

	protected int status = 0; // Must be unsigned

	/**
	 * Stays 0xFF unless ESP3 optional data of at least seven bytes supplies a value.
	 */
	private int signalStrength = 0xFF;

	private int subtelegramCount = 0;

	private long destinationID = -1;

	private int securityLevel = 0;


	public BAPMessage() {
	}

	public BAPMessage(BAPMessage m) {
		this.bapID = m.bapID;
		this.message = m.message;
		this.objectID = m.objectID;
		this.byte3 = m.byte3;
		this.byte2 = m.byte2;
		this.byte1 = m.byte1;
		this.byte0 = m.byte0;
		this.dataBytes = m.dataBytes;
		this.orgByte = m.orgByte;
		this.headerID = m.headerID;
		this.status = m.status;
		this.highspeedMessage = m.highspeedMessage;
		this.protocol = m.protocol;
		this.datum_uhrzeit = m.datum_uhrzeit;
		this.destinationID = m.destinationID;
		this.securityLevel = m.securityLevel;
		this.signalStrength = m.signalStrength;
		this.subtelegramCount = m.subtelegramCount;
	}


	public BAPMessage(TCMPacket packet, long bapID) {
		this.bapID = bapID;
		this.protocol = packet.protocol;
		this.message = packet.completeData;
		datum_uhrzeit = packet.timestamp;

		highspeedMessage = true;

		// Versionsspezifisch
		switch (protocol) {
		case TCMPacket.PROTOCOL_ESP2:
			if (!readESP2(packet))  {
				headerID = BAPMessage.HEADERID_UNKNOWN1;
			}
			break;

		case TCMPacket.PROTOCOL_ESP3:
			if (!readESP3(packet)) {
				headerID = BAPMessage.HEADERID_UNKNOWN1;
			}
			break;
		}
		// Recomputed after either reader, so this is what getDataBytes returns, with byte3 most
		// significant: byte3..byte0 = 0x12, 0x34, 0x56, 0x78 gives 0x12345678.
		dataBytes=((byte3&0xFF) <<24
				| (byte2&0xFF) <<16
				| (byte1&0xFF) <<8
				| byte0&0xFF);
	}


	/**
	 * Reads fixed offsets of the ESP2 frame: header bits in byte 2, origination in byte 3, data
	 * bytes 4 to 7 with byte3 first, the big-endian sender ID in 8 to 11 and status in 12. The
	 * header ID is the top three bits of byte 2, e.g. 0x6B (0110 1011) gives 3, HEADERID_TRT.
	 */
	private boolean readESP2(TCMPacket packet) {
		objectID = BAPMessage.byteArrToLong(message,8);
		// Zuerst die Daten zuweisen, damit abgefragt werden kann, ob der Lern-Button gedrückt wurde
		byte3=byteArrToInt(message,4);
		byte2=byteArrToInt(message,5);
		byte1=byteArrToInt(message,6);
		byte0=byteArrToInt(message,7);

		// Origination Byte auslesen
		orgByte=message[3];

		// Header aufsplitten
		headerID=readBits(message[2],0,3);

		// Status Byte
		status=byteArrToInt(message, 12);

		return true;
	}


	/**
	 * Accepts only radio packets. When the optional data has at least seven bytes, it reads the
	 * subtelegram count, the big-endian destination ID, signal strength and security level. Any
	 * nonzero security level is refused. Each rejection prints to standard error and returns
	 * false, so the constructor marks the header as unknown.
	 */
	private boolean readESP3(TCMPacket packet) {
		if (packet.type != TCMPacket.TYPE_RADIO) {
			System.err.println(String.format("Packet type %d is not supported",packet.type));
			return false;
		}

		// Optionale Daten
		if (packet.optionalData != null && packet.optionalData.length >= 7) {
			byte[] opt = packet.optionalData;
			subtelegramCount = opt[0] & 0xFF;
			destinationID = 0;
			destinationID |= (((long)opt[1] & 0xFF) << 24);
			destinationID |= (((long)opt[2] & 0xFF) << 16);
			destinationID |= (((long)opt[3] & 0xFF) << 8);
			destinationID |= (((long)opt[4] & 0xFF));
			signalStrength = opt[5] & 0xFF;
			securityLevel = opt[6] & 0xFF;
		}

		if (securityLevel != 0) {
			// Verschlüsselte Telegramme werden nicht unterstützt
			System.err.println(String.format("Security type %d is not supported",securityLevel));
			return false;
		}
		ByteArrayInputStream bin = new ByteArrayInputStream(packet.data);


		// The first payload byte selects the origination code: 0xA5 maps to ORG_4BS, 0xD5 to
		// ORG_1BS and 0xF6 to ORG_RPS; any other value is rejected.
		int choice = bin.read();
		switch (choice) {
		case 0xA5:
			orgByte = ORG_4BS; break;
		case 0xD5:
			orgByte = ORG_1BS; break;
		case 0xF6:
			orgByte = ORG_RPS; break;
		default:
			System.err.println(String.format("Unsupported choice %02X",choice));
			return false;
		}


		// RPS and 1BS telegrams carry one data byte, kept in byte3 with the others zeroed; 4BS
		// carries four, read most significant first.
		switch (orgByte) {
		case ORG_RPS:
			byte3 = bin.read();
			byte2 = 0;
			byte1 = 0;
			byte0 = 0;
			break;
		case ORG_1BS:
			byte3 = bin.read();
			byte2 = 0;
			byte1 = 0;
			byte0 = 0;
			break;
		case ORG_4BS:
			byte3 = bin.read();
			byte2 = bin.read();
			byte1 = bin.read();
			byte0 = bin.read();
			break;
		}
		objectID  = 0;
		objectID |= (((long)bin.read() & 0xFF) << 24);
		objectID |= (((long)bin.read() & 0xFF) << 16);
		objectID |= (((long)bin.read() & 0xFF) << 8);
		objectID |= (((long)bin.read() & 0xFF));


		dataBytes=((byte3&0xFF) <<24
				| (byte2&0xFF) <<16
				| (byte1&0xFF) <<8
				| byte1&0xFF);

		status = bin.read();

		// Every ESP3 telegram that gets this far is given HEADERID_RRT, since ESP3 has no
		// ESP2-style header bits to read it from.
		headerID = BAPMessage.HEADERID_RRT;
		return true;

	}

	public byte[] getMessage() {
		return message;
	}

	public boolean isHighspeedMessage() {
		return highspeedMessage;
	}

	public void setHighspeedMessage(boolean highspeedMessage) {
		this.highspeedMessage = highspeedMessage;
	}


	public long getBapID() {
		return bapID;
	}

	public void setBapID(long bapID) {
		this.bapID = bapID;
	}

	public int getOrgByte() {
		return orgByte;
	}

	public long getObjectID() {
		return objectID;
	}

	public int getHeaderID() {
		return headerID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status=status;
	}

	public int getByte0() {
		return byte0;
	}

	public void setByte0(int value) {
		this.byte0=value;
	}

	public int getByte1() {
		return byte1;
	}

	public void setByte1(int value) {
		this.byte1=value;
	}

	public int getByte2() {
		return byte2;
	}

	public void setByte2(int value) {
		this.byte2=value;
	}

	public int getByte3() {
		return byte3;
	}

	public void setByte3(int value) {
		this.byte3=value;
	}

	public int getDataBytes() {
		return dataBytes;
	}

	public void setUnsignedByte3(int value) {
		this.byte3=value;
	}

	public long getDatum_uhrzeit() {
		return datum_uhrzeit;
	}

	public void setDatum_uhrzeit(long datum_uhrzeit) {
		this.datum_uhrzeit = datum_uhrzeit;
	}

	public void setObjectID(long objectID) {
		this.objectID = objectID;
	}


	/**
	 * A cleared bit 3 (0x08) counts as pressed: in byte0 for ESP2 and ESP3 4BS, in byte3 for ESP3
	 * 1BS; RPS and unknown protocols give false. For ESP2, byte0 = 0x80 gives true and 0x08 gives
	 * false.
	 */
	public boolean isLearnButtonPressed() {
		switch (protocol) {
		case TCMPacket.PROTOCOL_ESP2:
			return (byte0 & 0x8) == 0;
		case TCMPacket.PROTOCOL_ESP3:
			switch (orgByte) {
			case ORG_4BS:
				return (byte0 & 0x8) == 0;
			case ORG_1BS:
				return (byte3 & 0x8) == 0;
			default:
				return false;
			}
		}
		return false;
	}

	/**
	 * When the learn bit reads as pressed, bit 7 (0x80) of that same byte must also be clear;
	 * otherwise the message counts as regular. For ESP2, byte0 = 0x00 gives true and 0x80 gives
	 * false; an unknown protocol gives false.
	 */
	public boolean hasRegularData() {
		switch (protocol) {
		case TCMPacket.PROTOCOL_ESP2:
			return isLearnButtonPressed() ? (byte0 & 0x80) == 0 : true;
		case TCMPacket.PROTOCOL_ESP3:
			switch (orgByte) {
			case ORG_4BS:
				return isLearnButtonPressed() ? (byte0 & 0x80) == 0 : true;
			case ORG_1BS:
				return isLearnButtonPressed() ? (byte3 & 0x80) == 0 : true;
			default:
				return true;
			}
		}
		return false;
	}

	public int getSignalStrength() {
		return signalStrength;
	}


	/**
	 * Delegates to the copy constructor, which copies every field but shares the message array.
	 */
	public BAPMessage clone() {
		return new BAPMessage(this);
	}

	/*
	 * 	byteArrToInt
	 * 		Wandelt Byte in einen unsigned Int um
	 * 	in:
	 * 		ar		byte[]		Array
	 * 		start	int			Stelle im Array
	 * 	out:
	 * 		low		int			Das Ergebnis als unsigned Byte
	 */
	public static int byteArrToInt(byte[] ar, int start ) {
		int low=ar[start] & 0xff;
		return low;
	}


	public static long byteArrToLong(byte[] ar, int start) {
		long ret=0;
		// Casting the first byte to long before shifting by 24 keeps values of 0x80 and above
		// positive: bytes FF 00 00 01 give 4278190081. Needs four bytes from start onward.
		ret=(((long)(ar[start]&0xFF) << 24) | ((ar[start+1]&0xFF) << 16) | ((ar[start+2]&0xFF) << 8) | (ar[start+3]&0xFF));
		return ret;
	}


	/*
	 * 	reformMessage
	 * 		Erzeugt einen String für Ausgaben
	 * 	in:
	 * 		message 	byte[]	Nachricht
	 * 		bapid		long	Stationsnummer
	 * 	out:
	 * 		newMessage	string	Nachricht Hex-codiert
	 *
	 * 	Format:
	 *	Stationsnummer#Nachricht#Timestamp (Millisekunden)
	 */

	static public String reformMessage(byte[] message, long bapid) {
		// The trailing timestamp is the time of this call, not the message's own timestamp.
		StringBuffer newMessage = new StringBuffer(100);

		newMessage.append( String.valueOf(bapid) );
		newMessage.append( '#' );
		newMessage.append( getHexString(message) );
		newMessage.append( '#' );
		newMessage.append( String.valueOf(System.currentTimeMillis()) );

		return newMessage.toString();
	}

	public static String getHexString(byte[] bs) {
		StringBuffer ret = new StringBuffer(bs.length);
		for (int i = 0; i < bs.length; i++) {
			// Adding 0x100 forces a three-digit hex string whose last two digits are kept, so each
			// byte yields two lower-case digits, e.g. 0x0A gives "10a" and then "0a".
			String hex  = Integer.toHexString(0x0100 + (bs[i] & 0x00FF)).substring(1);
			ret.append(((hex.length() < 2 ? "0" : "") + hex));
		}
		return ret.toString();
	}

	/*
	 * 	readBits
	 * 		Liesst Bitfelder aus
	 * 	in:
	 * 		data		int		zu lesendes Byte
	 * 		offset		int		Startposition
	 * 		length		int		Anzahl eingelesener Bits
	 */
	static public int readBits(int data, int offset, int length) {
		// Offset counts from the most significant bit, so readBits(0xF0000000, 0, 4) returns 15. A
		// negative offset, or a field running past bit 0, throws.
		if ((offset+length>32) || (offset<0) || (offset>31)) {
			throw new ArrayIndexOutOfBoundsException();
		}
		int bitposition = 31-offset;
		int result = 0;
		int i = 0;

		for (i = 0; i < length; i++) {
			result = result<<1;
			result = result | (data>>bitposition & 1);
			bitposition--;
		}

		return result;
	}

	/**
	 * Same bit order for a byte: offset 0 is bit 7, and readBits((byte)0x6B, 0, 3) returns 3. Sign
	 * extension of a negative byte is harmless, because no shift here exceeds 7.
	 */
	static public int readBits(byte data, int offset, int length) {
		if ((offset+length>8) || (offset<0) || (offset>7)) {
			throw new ArrayIndexOutOfBoundsException();
		}
		int bitposition = 7-offset;
		int result = 0;
		int i = 0;

		for (i = 0; i < length; i++) {
			result = result<<1;
			result = result | (data>>bitposition & 1);
			bitposition--;
		}
		return result;
	}

}
