/*
 * Holds the client name and the version string; OrderContext puts VERSION into the order-accept
 * URL path.
 */
package com.dalretra.gsc.teleporter;

public interface TeleporterVersion {

	public static final String CLIENT = "Teleporter";
	public static final String VERSION = "20181123";
}
