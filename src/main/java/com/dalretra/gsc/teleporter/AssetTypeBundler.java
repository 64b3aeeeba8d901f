/*
 * Sends each asset to the delivery setting for its asset type and answers the bundling questions
 * from that setting: where files go, whether to download, and how to treat received flags. The
 * asset type becomes a setting type through DeliverySettingType, and that setting type is looked
 * up in the map; a type with no entry yields null.
 */
package com.dalretra.gsc.teleporter;

import com.dalretra.gsc.teleporter.assetmap.AssetMapAssetHelper;
import com.dalretra.gsc.teleporter.assetmap.AssetMapFileHelper;
import com.dalretra.gsc.teleporter.assetmap.AssetType;

import java.io.File;
import java.util.Map;

public class AssetTypeBundler implements Bundler {

	Map<DeliverySettingType, DeliverySetting> deliverySettings;
	
	public AssetTypeBundler(Map<DeliverySettingType, DeliverySetting> deliverySettings)
	{
		this.deliverySettings = deliverySettings;
	}

	public String getDestinationRoot(String orderId, AssetMapAssetHelper assetHelper) {
		AssetType assetType = assetHelper.getAssetType();
		DeliverySetting deliverySetting = getDeliverySetting(assetType);
		return getDestinationRoot(orderId, deliverySetting);
	}
	
	/**
	 * Creates the folder and any missing parents when it is absent. For example, root "deliveries"
	 * and order "42" give the absolute path of deliveries/42 when the order id is used, and of
	 * deliveries alone when it is not.
	 */
	public String getDestinationRoot(String orderId, DeliverySetting deliverySetting)
	{
		String destinationRoot = deliverySetting.getDestinationRoot();
		File dir;
		if(deliverySetting.getUseOrderIdInDestination())
		{
			dir = new File(destinationRoot, orderId);
		} else {
			dir = new File(destinationRoot);
		}
		
		if(!dir.exists())
		{
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}


	public boolean markDownloadReceived(AssetType type) {
		DeliverySetting deliverySetting = getDeliverySetting(type);
		return deliverySetting.getMarkFilesAccepted();
	}
	
	public boolean overrideReceived(AssetType type) {
		DeliverySetting deliverySetting = getDeliverySetting(type);
		return deliverySetting.getOverrideReceived();
	}

	
	private DeliverySetting getDeliverySetting(AssetType assetType)
	{
		DeliverySettingType deliveryType = DeliverySettingType.getDeliverySettingType(assetType);
		return deliverySettings.get(deliveryType);
	}

	public DeliverySetting[] getDeliverySettings() {
		return deliverySettings.values().toArray(new DeliverySetting[] {});
	}

	/**
	 * True only when a setting exists, downloading is on, and the file is either not yet received
	 * or received files are to be fetched again. A received file whose setting has no override is
	 * skipped.
	 */
	public boolean needToDownload(AssetMapFileHelper encode) {
		DeliverySetting setting = getDeliverySetting(encode.getAssetType());
		return (null != setting && setting.getDownloadFiles() && (!encode.isAssetReceived() || setting.getOverrideReceived()));
	}

	
}
