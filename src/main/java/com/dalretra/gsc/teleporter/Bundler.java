/*
 * Contract for every bundling strategy: whether to download each file, where to write each asset,
 * how to set received flags per asset type, and which settings are in use.
 */
package com.dalretra.gsc.teleporter;

import com.dalretra.gsc.teleporter.assetmap.AssetMapAssetHelper;
import com.dalretra.gsc.teleporter.assetmap.AssetMapFileHelper;
import com.dalretra.gsc.teleporter.assetmap.AssetType;

public interface Bundler {
	
	public boolean needToDownload(AssetMapFileHelper encode);

	public String getDestinationRoot(String orderId, AssetMapAssetHelper assetHelper);
	
	public boolean markDownloadReceived(AssetType type);
	
	public boolean overrideReceived(AssetType type);
	
	public DeliverySetting[] getDeliverySettings();
}
