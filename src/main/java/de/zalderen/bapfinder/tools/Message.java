/*
 * Holds one device answer in three mutable fields behind IMessage; Tools.send fills it from a
 * reply datagram's data type, answer type and the bytes that follow them.
 */
package de.zalderen.bapfinder.tools;

import de.zalderen.bapfinder.IBAPFinder.IMessage;

/**
 * Answer of a device: message type (IMessage.MESSAGE_*), data type and the rest of the payload.
 */
public class Message implements IMessage {
	private int messageType;
	private int dataType;
	/**
	 * The stream is kept by reference, so reads through getData move the position that every
	 * holder of it shares.
	 */
	private RandomArrayStream data;
	
	public Message(int messageType, int dataType, RandomArrayStream data) {
		this.messageType = messageType;
		this.dataType = dataType;
		this.data = data;
	}
	
	@Override
	public int getMessageType() {
		return messageType;
	}
	
	@Override
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
	
	@Override
	public int getDataType() {
		return dataType;
	}
	
	@Override
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	
	@Override
	public RandomArrayStream getData() {
		return data;
	}
	
	@Override
	public void setData(RandomArrayStream data) {
		this.data = data;
	}
}
