/*
 * Loads the teleporter configuration and applies command-line overrides from the parsed
 * parameters. The constructor reads the file named by the config path parameter, or config.xml. It
 * then sets the bundling method and prunes the product bundle setting, applies the download flags,
 * and finally fixes the transfer type. Afterwards getTeleporterConfig hands out the adjusted
 * configuration.
 */
package com.dalretra.gsc.teleporter;

import com.dalretra.gsc.teleporter.jTeleporter1.utils.InputParamsParser;

import java.util.Map;

public class ConfigSettingsOverrideHelper {
    
    static final String DEFAULT_CONFIG_FILE_NAME = "config.xml";
    
    boolean isAudioSpecified;
    boolean isImagesSpecified;
    boolean isMetadataSpecified;
    boolean isVideoSpecified;
    boolean isAllTypesSpecified;
    
    InputParamsParser ipp;
    TeleporterConfig config;
    
    public ConfigSettingsOverrideHelper(InputParamsParser ipp) throws Exception {

        this.ipp = ipp;

        String configFilePath = getConfigFilePath(ipp);
        config = new TeleporterConfig(configFilePath);
        setBundleMethod();
        overrideDownloadSettings();
        setTransferType();
        
    }

    /**
     * Always sets TransferType.DEFAULT; no parameter is consulted.
     */
    private void setTransferType() throws Exception {
        TransferType transferType = TransferType.DEFAULT;
        config.setTransferType(transferType);
    }

    /**
     * The bundle-by parameter is applied first so that the pruning below sees the final bundling
     * choice.
     */
    private void setBundleMethod() {
        if (ipp.checkExistence(Params.BUNDLE_BY)) {
            String bundleBy = ipp.getValue(Params.BUNDLE_BY);
            config.setBundleBySetting(bundleBy);
        }

        // now get the settings in synch: when bundling by AssetType, drop any product bundle setting.
        checkRemoveProductBundleSetting();
    }

    /**
     * Bundling by asset type has no use for a product bundle setting, so that entry is removed
     * from the map the config returns. Bundling by product leaves the map unchanged.
     */
    private void checkRemoveProductBundleSetting() {
        Map<DeliverySettingType, DeliverySetting> deliverySettings = config.getDeliverySettings();
        BundleBySetting bundleBySetting = config.getBundleBySetting();
        if (BundleBySetting.ASSET_TYPE == bundleBySetting
                && deliverySettings.containsKey(DeliverySettingType.PRODUCT_BUNDLE)) {
            deliverySettings.remove(DeliverySettingType.PRODUCT_BUNDLE);
        } 
    }

    private String getConfigFilePath(InputParamsParser ipp) {
        if (ipp.checkExistence(Params.CONFIG_FILE_PATH)) {
            return ipp.getValue(Params.CONFIG_FILE_PATH);
        }
        return DEFAULT_CONFIG_FILE_NAME;
    }

    /**
     * Records which download parameters are present into the flag fields, so it must run before
     * those fields are read.
     */
    private boolean checkForDownloadOverrides() {
        isAudioSpecified = ipp.checkExistence(Params.DOWNLOAD_AUDIO);
        isImagesSpecified = ipp.checkExistence(Params.DOWNLOAD_IMAGES);
        isMetadataSpecified = ipp.checkExistence(Params.DOWNLOAD_METADATA);
        isVideoSpecified = ipp.checkExistence(Params.DOWNLOAD_VIDEO);
        isAllTypesSpecified = ipp.checkExistence(Params.DOWNLOAD_ALL_TYPES);
        
        return isAudioSpecified || isImagesSpecified || isMetadataSpecified || isVideoSpecified || isAllTypesSpecified;
    }
    
    /**
     * With no download parameter present, the config file values stand. The all-types flag wins
     * over the others. Otherwise each of the four types is turned on only when its flag is given,
     * so passing only the audio flag turns audio on and images, metadata and video off.
     */
    private void overrideDownloadSettings(){
        
        if(checkForDownloadOverrides()){
                //download all
                if(isAllTypesSpecified){
                    config.setDownloadAllAssetTypes();
                }
                else{
                    config.setDownloadDeliverySetting(DeliverySettingType.AUDIO, isAudioSpecified);
                    config.setDownloadDeliverySetting(DeliverySettingType.IMAGES, isImagesSpecified);                  
                    config.setDownloadDeliverySetting(DeliverySettingType.METADATA, isMetadataSpecified);                   
                    config.setDownloadDeliverySetting(DeliverySettingType.VIDEO, isVideoSpecified);
                }
        }  
    }
    
    public TeleporterConfig getTeleporterConfig(){
        return config;
    }
}
