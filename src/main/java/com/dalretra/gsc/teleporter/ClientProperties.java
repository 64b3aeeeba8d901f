/*
 * Process-wide client identity: name and version from TeleporterVersion, plus a user-agent string
 * that joins them with the Java and OS system properties. It is built once when the class loads
 * and reached through the static instance field; main prints the name and version.
 */
package com.dalretra.gsc.teleporter;

public class ClientProperties {

	/**
	 * get an instance of the client properties
	 */
	public static ClientProperties instance = null;
	
	private String _version;
	private String _client;
	private String _userAgent;

	public static final String JavaVersion = System.getProperty("java.version");
	public static final String OsName     =  System.getProperty("os.name");
	public static final String OsVersion  =  System.getProperty("os.version");
	public static final String OsArch  =  System.getProperty("os.arch");
	private static final String defaultValue = "???";
	
	//static initializer
	static {
		if(null == instance){
			instance = new ClientProperties();
		}
	}
	
	private ClientProperties(){
		//set the client name and version
		readVersionProperties();	
		//set the user agent string
		setUserAgent();
	}
	
	private void readVersionProperties(){

	    _client = TeleporterVersion.CLIENT;
	    _version = TeleporterVersion.VERSION;
	    
        setIfNullOrEmpty(_version, defaultValue);
        setIfNullOrEmpty(_client, defaultValue);
	}
	
	private void setUserAgent(){
		// Yields client/version(Java+javaVersion;osName+osVersion;osArch), with each part filled
		// from the fields above.
		_userAgent = String.format("%s/%s(Java+%s;%s+%s;%s)", _client, _version, JavaVersion, OsName, OsVersion, OsArch);
	}
	
	
	private void setIfNullOrEmpty(String property, String value){
		if(null == property || 0 == property.length()){
			property = value;
		}
	}

	public String getClient(){
		return _client;
	}
	
	public String getVersion(){
		return _version;
	}
	
	public String getUserAgent(){
		return _userAgent;
	}
	
	public static void main(String[] args){
		ClientProperties clientProps =ClientProperties.instance; 
		System.out.printf("Client: %s\n", clientProps.getClient());
		System.out.printf("Version: %s\n", clientProps.getVersion()); 
	}
	
}
