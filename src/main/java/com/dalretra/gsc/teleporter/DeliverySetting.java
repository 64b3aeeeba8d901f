/*
 * One delivery setting element from the configuration, read through its XML helper base. It holds
 * the setting type from the type attribute, the destination root, and flags for downloading,
 * accepting files, overriding received state and putting the order id in the path. Only the
 * download flag can change after construction.
 */
package com.dalretra.gsc.teleporter;

import com.dalretra.gsc.teleporter.jTeleporter1.utils.XMLNodeHelper;

import org.dom4j.Node;

public class DeliverySetting extends XMLNodeHelper {
    private boolean downloadFiles = false;
    private boolean useOrderIdInDestination = true;
    private boolean markFilesAccepted = false;
    private boolean overrideReceived = false;
    private String destinationRoot;
    private DeliverySettingType settingType;

    /**
     * A metadata snapshot takes its accept flag from acceptOrder and keeps override-received
     * false; other types read accept_files and override_received. An unknown type attribute,
     * matched case-sensitively by name, leaves the type null.
     */
    public DeliverySetting(Node deliverySettingNode, boolean acceptOrder) {
        super(deliverySettingNode);
        String typeValue = this.getString("@type");
        settingType = DeliverySettingType.getDeliverySettingType(typeValue);
        destinationRoot = this.getString("destination_root");
        downloadFiles = getBoolean("@download", false);
        if(settingType == DeliverySettingType.METADATA_SNAPSHOT){
            markFilesAccepted = acceptOrder;
        } else {
            markFilesAccepted = getBoolean("accept_files", false);
            overrideReceived = getBoolean("override_received", false);
        }
        useOrderIdInDestination = getBoolean("use_order_id_in_destination", true);
    }

    /**
     * Missing, empty or unreadable values give the default. Any other text goes through
     * Boolean.parseBoolean, so "TRUE" is true but "yes" is false rather than the default.
     */
    private boolean getBoolean(String xPath, boolean defaultVal) {
        boolean parsedBool = defaultVal;
        try {
            String val = this.getString(xPath);
            if (null != val && (!val.equals(""))) {
                parsedBool = Boolean.parseBoolean(val);
            }
        }
        catch (Exception ex) {
            // fall back to the default value
            parsedBool = defaultVal;
        }

        return parsedBool;
    }
    
    public boolean getDownloadFiles() {
        return this.downloadFiles;
    }

    public boolean getUseOrderIdInDestination() {
        return useOrderIdInDestination;
    }

    public boolean getMarkFilesAccepted() {
        return markFilesAccepted;
    }

    public boolean getOverrideReceived() {
        return overrideReceived;
    }
    
    public String getDestinationRoot() {
        return destinationRoot;
    }

    public DeliverySettingType getDeliverySettingType() {
        return settingType;
    }
    
    public void setDownloadFiles(boolean b){
        downloadFiles = b;
    }
    
}
