/*
 * Tells an ordinary order from a metadata snapshot by its order ID text, and gives each kind a
 * display name for logs.
 */
package com.dalretra.gsc.teleporter;

public enum OrderType {
	DAVE_ORDER, METADATA_SNAPSHOT;
	
	public static OrderType getOrderType(String orderId) {
		// The match ignores case, so "metadatasnapshot" also counts as a snapshot; any other ID is
		// a normal order, and a null ID throws a NullPointerException.
		if (orderId.equalsIgnoreCase("MetadataSnapshot"))
			return OrderType.METADATA_SNAPSHOT;
		else
			return OrderType.DAVE_ORDER;
	}
	
	public String toString() {
		String str = "";
		
		switch (this) {
			case DAVE_ORDER:
				str = "DAVe Order";
				break;
			case METADATA_SNAPSHOT:
				str = "Metadata Snapshot";
				break;
			// No constant reaches this; it applies only if new constants are added without a case.
			default:
				str = "unknown";
		}
		
		return str;
	}
}
