/*
 * Holds the command-line option names as string constants. ORDER_DOWNLOAD_ALL, ALL_ORDERS and
 * DOWNLOAD_ALL_TYPES all share the value "all", so the code that reads them must tell them apart
 * by context, not by value.
 */
package com.dalretra.gsc.teleporter;

public class Params {
	public static final String GET_ORDER_INFO = "i";
	public static final String TEXT_ORDER_INFO = "txt";
	
	public static final String ORDER_DOWNLOAD = "oid";
	
	public static final String ORDER_DOWNLOAD_ALL = "all";
	
	public static final String CHECK_FILES = "chk";
	
	public static final String BUNDLE_BY = "bundleby";
	
	public static final String CONFIG_FILE_PATH = "cf";
	
	public static final String DISABLE_FILE_LOG = "n";
	
	public static final String ALL_ORDERS = "all";
	
	public static final String EXPRESS_ORDERS_ONLY = "rush";
	
	public static final String NO_EXPRESS_ORDERS_ONLY = "norush";
	
	public static final String DOWNLOAD_ALL_TYPES = "all";
	
	public static final String DOWNLOAD_AUDIO    = "audio";
	public static final String DOWNLOAD_METADATA = "metadata";
	public static final String DOWNLOAD_IMAGES   = "images";
	public static final String DOWNLOAD_VIDEO    = "video";
}
