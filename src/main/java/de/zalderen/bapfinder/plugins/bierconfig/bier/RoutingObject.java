package de.zalderen.bapfinder.plugins.bierconfig.bier;

/**
 * Mutable routing entry. Nothing is validated, and description and lastLearnMessage may be null.
 * locked starts true with either constructor.
 */
public class RoutingObject {

	private long ownID;
	private long foreignID;
	private int type;
	private String description;
	private boolean highlight;
	private long timestamp;
	private boolean locked = true;

	private byte[] lastLearnMessage;

	public RoutingObject() {
	}

	/**
	 * Does not set locked, so a new entry stays locked until setLocked(false) is called.
	 */
	public RoutingObject(long ownID, long foreignID, int type, String description,
			boolean highlight, long timestamp, byte[] lastLearnMessage) {
		super();
		this.ownID = ownID;
		this.foreignID = foreignID;
		this.type = type;
		this.description = description;
		this.highlight = highlight;
		this.timestamp = timestamp;
		this.setLastLearnMessage(lastLearnMessage);
	}

	/**
	 * Returns the description.
	 * @return String
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the foreignID.
	 * @return long
	 */
	public long getForeignID() {
		return foreignID;
	}

	/**
	 * Returns the ownID.
	 * @return long
	 */
	public long getOwnID() {
		return ownID;
	}

	/**
	 * Returns the highlight.
	 * @return boolean
	 */
	public boolean isHighlight() {
		return highlight;
	}

	/**
	 * Returns the type.
	 * @return int
	 */
	public int getType() {
		return type;
	}

	/**
	 * Returns the timestamp.
	 * @return long
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Sets the description.
	 * @param description The description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Sets the foreignID.
	 * @param foreignID The foreignID to set
	 */
	public void setForeignID(long foreignID) {
		this.foreignID = foreignID;
	}

	/**
	 * Sets the highlight.
	 * @param highlight The highlight to set
	 */
	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}

	/**
	 * Sets the ownID.
	 * @param ownID The ownID to set
	 */
	public void setOwnID(long ownID) {
		this.ownID = ownID;
	}

	/**
	 * Sets the type.
	 * @param type The type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Sets the timestamp.
	 * @param timestamp The timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isLocked() {
		return locked;
	}

	/**
	 * Keeps the caller's array, not a copy, so later changes to it show through
	 * getLastLearnMessage.
	 */
	public void setLastLearnMessage(byte[] lastLearnMessage) {
		this.lastLearnMessage = lastLearnMessage;
	}

	public byte[] getLastLearnMessage() {
		return lastLearnMessage;
	}


}
