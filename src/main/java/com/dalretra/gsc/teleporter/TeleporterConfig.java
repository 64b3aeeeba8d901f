/*
 * Loads the XML configuration file once at construction and copies its values into fields. These
 * cover the site URL and credentials, bundling method, thread and retry counts, delivery message
 * root, accept and checksum flags, and one DeliverySetting per setting node keyed by its type.
 * Callers then read and adjust these through getters and setters; the delivery-setting map is
 * handed out as the same live object.
 */
package com.dalretra.gsc.teleporter;

import com.dalretra.gsc.teleporter.jTeleporter1.utils.XMLHelper;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;

/**
 * class supports configuration settings, reads configuration
 * file and stores configuration settings
 */
public class TeleporterConfig {
	
	private Node  configXmlRootNode = null;
	private Document configXML = null;
	
	private String contentSiteBaseUrl;
	private String userName;
	private String userPassword;
	private String deliveryMessageRoot;
	private String configFilePath;	

	private int numThreads;
	private int download_retry_counter;
	
	private boolean acceptOrder;
	private boolean logDownloadChecksums;

	private BundleBySetting bundleBy;

	private Map<DeliverySettingType, DeliverySetting> deliverySettings;
	
	private TransferType transferType = TransferType.DEFAULT;
	
	/**
	 * create and initialize a TeleporterConfig object from the given configuration file
	 * 
	 * @param strFilePath
	 */
	public TeleporterConfig(String strFilePath) {
		// Only a DocumentException from parsing is caught and rethrown as IllegalArgumentException
		// carrying the absolute path, so a bad file fails construction.
		try {
			
			File f = new File(strFilePath);
			this.configFilePath = f.getAbsolutePath();			
			this.configXML = XMLHelper.getXmlDocument(strFilePath);
			
		} catch (DocumentException ex) {
			
			File configFile = new File(strFilePath);
			String msg =
			    "Could not load configuration file at " +
			     configFile.getAbsolutePath();

			throw new IllegalArgumentException(msg, ex);
		}
		
		configXmlRootNode = configXML.getRootElement();
		contentSiteBaseUrl = XMLHelper.getString(configXmlRootNode, "app_settings/content_site_base");
		userName = XMLHelper.getString(configXmlRootNode, "app_settings/user_name");
		userPassword = XMLHelper.getString(configXmlRootNode, "app_settings/user_password");
		setBundleBySetting(XMLHelper.getString(configXmlRootNode, "app_settings/bundle_by"));
		// parseInt throws NumberFormatException when the threads or retry-counter text is not an
		// integer.
		numThreads = Integer.parseInt(XMLHelper.getString(configXmlRootNode, "app_settings/threads"));
		download_retry_counter = Integer.parseInt(XMLHelper.getString(configXmlRootNode, "app_settings/download_retry_counter"));
		deliveryMessageRoot = XMLHelper.getString(configXmlRootNode, "delivery_settings/delivery_message_root");
		// parseBoolean is true only for "true" in any case; any other text gives false.
		acceptOrder = Boolean.parseBoolean(XMLHelper.getString(configXmlRootNode, "delivery_settings/accept_order"));
		logDownloadChecksums = Boolean.parseBoolean(XMLHelper.getString(configXmlRootNode, "delivery_settings/log_download_checksums"));
		// Must run after acceptOrder is read, because each DeliverySetting is built with that
		// flag.
		setDeliverySettings();
	}
	
	public static TeleporterConfig getInstance(String configFile) {
		return new TeleporterConfig(configFile);
	}
	
	private void setDeliverySettings() {
		deliverySettings = new HashMap<DeliverySettingType,DeliverySetting>();
		List<Node> deliverySettingNodes = configXmlRootNode.selectNodes("delivery_settings/setting");
		for (Node deliverySettingNode : deliverySettingNodes) {
			DeliverySetting deliverySetting = new DeliverySetting(deliverySettingNode, acceptOrder);
			DeliverySettingType deliverySettingType = deliverySetting.getDeliverySettingType();
			// Two setting nodes of the same type leave only the later one in the map.
			deliverySettings.put(deliverySettingType,deliverySetting);
		}
	}
	
	public void setBundleBySetting(String bundleBy) {
		this.bundleBy = BundleBySetting.parseString(bundleBy);
	}
	
	/**
	 * Gets the bundling method to use.  This determines which folder
	 * the file is downloaded into.
	 */
	public BundleBySetting getBundleBySetting() {
		return bundleBy;
	}
	
	public Map<DeliverySettingType,DeliverySetting> getDeliverySettings() {
		return deliverySettings;
	}
	
	public boolean checkAssetTypeSettings(String strType) {
		
		if (strType == null) {
			// A null type falls back to "Audio".
			strType = "Audio"; // default type
		}
		
		// An absolute path from the document root, so it finds a node only under a root element
		// named configuration; true just means the node exists.
		Node node = configXmlRootNode.selectSingleNode("/configuration/assetTypeSettings/" + strType);

		return (node != null);
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return userPassword;
	}

	public String getConfigFilePath() {
		return configFilePath;
	}

	public String getContentSiteBaseUrl() {
		return contentSiteBaseUrl;
	}

	public String getDeliveryMessageRoot() {
		return deliveryMessageRoot;
	}
	
	public boolean getAcceptOrder() {
		return acceptOrder;
	}

	public int getNumThreads() {
		return numThreads;
	}
	
	public void setNumThreads(int num) {
		numThreads = num;
	}

	public int getNumDownloadRetries() {
		return download_retry_counter;
	}
	
	public void setDownloadAllAssetTypes() {
		
		boolean bDownload = true;
		
		// Every configured setting is switched on; types with no setting node stay absent.
		Iterator<DeliverySetting> iterator = deliverySettings.values().iterator();
		while (iterator.hasNext()) {
			DeliverySetting setting = iterator.next();
			setting.setDownloadFiles(bDownload);
		}
	}

	public void setDownloadDeliverySetting(
			DeliverySettingType deliverySettingType, boolean downloadFiles) {

		DeliverySetting setting 
            = deliverySettings.get(deliverySettingType);
		
		// A missing setting is ignored when turning downloads off, but throws when turning them
		// on, so an explicit request for an unconfigured type fails loudly.
		if (setting != null) {
			setting.setDownloadFiles(downloadFiles);
		} else if (downloadFiles) {
			String msg = "The configuration file does not contain a setting for %s.";
			msg = String.format(msg, deliverySettingType.getTypeName());
			throw new RuntimeException(msg);
		}
	}
	
	public DeliverySetting getDeliverySetting(DeliverySettingType type) {
		return deliverySettings.get(type);
	}
	
	public Map<DeliverySettingType, DeliverySetting> getAssetTypeDeliverySettings() {
		
		// Always has these four keys, but a value is null for any type with no setting node.
		Map<DeliverySettingType, DeliverySetting> assetTypeSettings = 
			new HashMap<DeliverySettingType, DeliverySetting>();
		
		DeliverySetting audioSetting = deliverySettings.get(DeliverySettingType.AUDIO);
		assetTypeSettings.put(DeliverySettingType.AUDIO, audioSetting);
		
		DeliverySetting imagesSetting = deliverySettings.get(DeliverySettingType.IMAGES);
		assetTypeSettings.put(DeliverySettingType.IMAGES, imagesSetting);
		
		DeliverySetting metadataSetting = deliverySettings.get(DeliverySettingType.METADATA);
		assetTypeSettings.put(DeliverySettingType.METADATA, metadataSetting);
		
		DeliverySetting videoSetting = deliverySettings.get(DeliverySettingType.VIDEO);
		assetTypeSettings.put(DeliverySettingType.VIDEO, videoSetting);
		
		return assetTypeSettings;
	}
	
	public TransferType getTransferType() {
		return transferType;
	}
	
	public void setTransferType(TransferType type) {
		transferType = type;
	}
	
	public boolean getLogDownloadChecksums() {
		return this.logDownloadChecksums;
	}
	
	/**
	 * Loads a fixed local config file and prints the bundle method and each setting's download
	 * flag.
	 */
	public static void main(String[] args) {
		
		String configFile = "C:\\projects\\hal\\client\\jteleporter2\\dev_config.xml";
		
		TeleporterConfig config = new TeleporterConfig(configFile);
		
		Collection<DeliverySetting> delSettings = config.getDeliverySettings().values();
		System.out.println("Bundle method: " + config.bundleBy);
		System.out.println("Teleporter will use these delivery settings:");
		for (DeliverySetting setting : delSettings) {
		    System.out.print(setting.getDeliverySettingType());
		    System.out.println(", download = " + setting.getDownloadFiles());	
		}
	}
}
