/*
 * Enum-like set of delivery setting kinds, each with a name and the XPath of its element in the
 * configuration. Every constant registers itself in a static name map as it is built. Lookups go
 * by exact name or by asset type, while equality compares names ignoring case.
 */
package com.dalretra.gsc.teleporter;

import com.dalretra.gsc.teleporter.assetmap.AssetType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DeliverySettingType {

    private String typeName;
    private String configXPath;

    /**
     * Registers into types, so that map must exist before any constant is built. Static fields
     * initialize in text order, which is why the map is declared above the constants.
     */
    private DeliverySettingType(String typeName, String configXPath) {
        this.typeName = typeName;
        this.configXPath = configXPath;
        types.put(typeName, this);
    }

    public String getTypeName() {
        return typeName;
    }

    public String getConfigXPath() {
        return configXPath;
    }

    @Override
    public String toString() {
        return typeName;
    }
    
    @Override
    public boolean equals(Object obj){
    	if(!(obj instanceof DeliverySettingType)){
    		return false;
    	}
    	DeliverySettingType rhs = (DeliverySettingType)obj;
    	return typeName.equalsIgnoreCase(rhs.getTypeName());
    }
    
    @Override
    public int hashCode(){
    	return typeName.hashCode();
    }
    
    // ENUM Implementation
    private static Map<String, DeliverySettingType> types = new HashMap<String, DeliverySettingType>();

    private static final String PRODUCT_BUNDLE_NAME = "ProductBundle";
    private static final String AUDIO_SETTING_NAME = "Audio";
    private static final String IMAGES_SETTING_NAME = "Images";
    private static final String METADATA_SETTING_NAME = "Metadata";
    private static final String METADATA_SNAPSHOT_SETTING_NAME = "MetadataSnapshot";
    private static final String VIDEO_SETTING_NAME = "Video";
    
    /**
     * A HashMap values view over the six constants, in no fixed order.
     */
    public static Collection<DeliverySettingType> getAllTypes(){
        return types.values();
    }
    
    /**
     * Exact, case-sensitive key match: "Audio" finds the audio setting, but "audio" gives null.
     */
    public static DeliverySettingType getDeliverySettingType(String typeName) {
        return types.get(typeName);
    }

    /**
     * Maps five asset types to the setting of the same name; PRODUCT_BUNDLE has no asset type. Any
     * unlisted constant gives null, and a null argument throws NullPointerException from the
     * switch.
     */
    public static DeliverySettingType getDeliverySettingType(AssetType type) {
        DeliverySettingType settingType = null;
        switch (type) {
            case AUDIO:
                settingType = AUDIO;
                break;
            case METADATA:
                settingType = METADATA;
                break;
            case IMAGES:
                settingType = IMAGES;
                break;
            case METADATA_SNAPSHOT:
                settingType = METADATA_SNAPSHOT;
                break;
            case VIDEO:
                settingType = VIDEO;
        }

        return settingType;
    }

    /**
     * Each XPath picks the setting element under delivery_settings whose type attribute equals the
     * constant's name.
     */
    public static DeliverySettingType PRODUCT_BUNDLE = new DeliverySettingType(
            PRODUCT_BUNDLE_NAME, "delivery_settings/setting[@type=\"ProductBundle\"]");

    public static DeliverySettingType AUDIO = new DeliverySettingType(
            AUDIO_SETTING_NAME, "delivery_settings/setting[@type=\"Audio\"]");

    public static DeliverySettingType IMAGES = new DeliverySettingType(
            IMAGES_SETTING_NAME, "delivery_settings/setting[@type=\"Images\"]");

    public static DeliverySettingType METADATA = new DeliverySettingType (
            METADATA_SETTING_NAME, "delivery_settings/setting[@type=\"Metadata\"]");

    public static DeliverySettingType METADATA_SNAPSHOT =  new DeliverySettingType(
            METADATA_SNAPSHOT_SETTING_NAME, "delivery_settings/setting[@type=\"MetadataSnapshot\"]");

    public static DeliverySettingType VIDEO = new DeliverySettingType(
            VIDEO_SETTING_NAME, "delivery_settings/setting[@type=\"Video\"]");

}
