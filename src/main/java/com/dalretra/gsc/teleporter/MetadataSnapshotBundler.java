/*
 * Supplies bundling decisions for a metadata snapshot delivery, taking its destination, acceptance
 * flag and settings list from the single DeliverySetting given to the constructor.
 */
package com.dalretra.gsc.teleporter;

import com.dalretra.gsc.teleporter.assetmap.AssetMapAssetHelper;
import com.dalretra.gsc.teleporter.assetmap.AssetMapFileHelper;
import com.dalretra.gsc.teleporter.assetmap.AssetType;

import java.io.File;

/**
 * In this configuration, everything configurable is derived from the metadata snapshot delivery setting.
 */
public class MetadataSnapshotBundler implements Bundler {

	DeliverySetting metadataSnapshotDelivery;
	public MetadataSnapshotBundler(DeliverySetting metadataSnapshotSetting){
		metadataSnapshotDelivery = metadataSnapshotSetting;
	}
	
	@Override
	public String getDestinationRoot(String orderId, AssetMapAssetHelper assetMapHandler) {
		// With getUseOrderIdInDestination true, root /out and order A1 give /out/A1, otherwise
		// just /out; the directory is created if missing and its absolute path is returned.
		String destinationRoot = metadataSnapshotDelivery.getDestinationRoot();
		File dir;
		if(metadataSnapshotDelivery.getUseOrderIdInDestination()){
			dir = new File(destinationRoot , orderId);
		}
		else {
			dir = new File(destinationRoot);
		}
		if(!dir.exists()) dir.mkdirs();
		return dir.getAbsolutePath();
	}

	@Override
	public boolean markDownloadReceived(AssetType type) {
		return metadataSnapshotDelivery.getMarkFilesAccepted();
	}

	@Override
	public boolean overrideReceived(AssetType type) {
		// Always false here, whatever the asset type.
		return false;
	}

	@Override
	public DeliverySetting[] getDeliverySettings() {
		DeliverySetting[] settings = {metadataSnapshotDelivery};
		return settings;
	}
	@Override
	public boolean needToDownload(AssetMapFileHelper encode){
		// A file is fetched only while its asset is not yet marked as received.
		return !encode.isAssetReceived();
	}
}
