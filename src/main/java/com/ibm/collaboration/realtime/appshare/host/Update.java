package com.ibm.collaboration.realtime.appshare.host;

/**
 * One screen update from the host. Its type tells what it is: 1 a region's image, 2 the mouse,
 * 4 the end of a transaction, 6 the header that carries the share's UpdateContext.
 */
public class Update {
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_MOUSE = 2;
	public static final int TYPE_END_TRANSACTION = 4;
	public static final int TYPE_HEADER = 6;

	private final int type;
	private UpdateContext context;
	private final byte[] keyframeBytes;
	private final int row;
	private final int column;
	private final int x;
	private final int y;
	private final int id;
	private long timeStamp;
	private final long sequenceNumber;

	private Update(int type, UpdateContext context, byte[] keyframeBytes, int row, int column, int x, int y, int id, long sequenceNumber) {
		this.type = type;
		this.context = context;
		this.keyframeBytes = keyframeBytes;
		this.row = row;
		this.column = column;
		this.x = x;
		this.y = y;
		this.id = id;
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * A mouse update.
	 * @param keyframeBytes the cursor image, or null when only the position changed
	 */
	public Update(byte[] keyframeBytes, int x, int y, int id) {
		this(TYPE_MOUSE, null, keyframeBytes, 0, 0, x, y, id, 0);
	}

	/**
	 * A header update, which starts the share's layout.
	 */
	public Update(UpdateContext context) {
		this(TYPE_HEADER, context, null, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * An image update of a region, at x and y within the share, stamped with the time it is made.
	 */
	public Update(int row, int column, int x, int y, byte[] keyframeBytes, long sequenceNumber) {
		this(TYPE_IMAGE, null, keyframeBytes, row, column, x, y, 0, sequenceNumber);
		this.timeStamp = System.currentTimeMillis();
	}

	public static Update getEndTransactionUpdate() {
		return new Update(TYPE_END_TRANSACTION, null, null, 0, 0, 0, 0, 0, 0);
	}

	public int getType() {
		return type;
	}

	public byte[] getKeyframeBytes() {
		return keyframeBytes;
	}

	public UpdateContext getContext() {
		return context;
	}

	public void setContext(UpdateContext context) {
		this.context = context;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getId() {
		return id;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}
}
