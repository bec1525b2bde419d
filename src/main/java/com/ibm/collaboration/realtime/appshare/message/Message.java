package com.ibm.collaboration.realtime.appshare.message;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A message between the host and the server. Every message holds its fields by name, as
 * Strings, Integers, Longs, byte arrays and Lists of these or of messages, so that the one
 * MessageCodec carries them all.
 */
public abstract class Message {
	/** Numbers the messages that each need a path of their own. */
	private static final AtomicLong SEQUENCE = new AtomicLong();

	private final String messageType;
	private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

	protected Message(String messageType) {
		this.messageType = messageType;
	}

	public String getMessageType() {
		return messageType;
	}

	/**
	 * @return the field of this name, or null when it is not set
	 */
	public Object get(String name) {
		return fields.get(name);
	}

	/** A null value leaves the field unset. */
	protected void put(String name, Object value) {
		if (value != null) {
			fields.put(name, value);
		}
	}

	Map<String, Object> getFields() {
		return fields;
	}

	/** Gives this message a number of its own, so that its path is its own. */
	protected void putSequence() {
		put("sequence", Long.valueOf(SEQUENCE.incrementAndGet()));
	}

	/**
	 * @return the path of this message on the servlet: under its session ID, by type, and by
	 *         number where it has one
	 */
	public String getUrlPath() {
		String path = get("sessionID") + "/" + messageType;
		return get("sequence") == null ? path : path + "/" + get("sequence");
	}

	/**
	 * Delivers this message to a listener that implements MessageListener; others are skipped.
	 */
	public void deliver(Object listener, String fromAddress) {
		if (listener instanceof MessageListener) {
			((MessageListener) listener).messageReceived(this, fromAddress);
		}
	}

	public boolean equals(Object other) {
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		Map<String, Object> otherFields = ((Message) other).fields;
		if (!fields.keySet().equals(otherFields.keySet())) {
			return false;
		}
		for (Map.Entry<String, Object> field : fields.entrySet()) {
			if (!Objects.deepEquals(field.getValue(), otherFields.get(field.getKey()))) {
				return false;
			}
		}
		return true;
	}

	public int hashCode() {
		int hash = messageType.hashCode();
		for (Object value : fields.values()) {
			hash = 31 * hash + Arrays.deepHashCode(new Object[] { value });
		}
		return hash;
	}

	public String toString() {
		return getClass().getSimpleName() + fields.keySet();
	}
}
