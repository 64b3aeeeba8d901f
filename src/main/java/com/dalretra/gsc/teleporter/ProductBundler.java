/*
 * Bundles every downloaded file by product, using one delivery setting for all asset types. It
 * turns on downloads for that setting and puts each file under a folder named from the product
 * UPC, optionally with the order ID added; the folder is created when missing. The accept and
 * override answers ignore the asset type they are given.
 */
package com.dalretra.gsc.teleporter;

import com.dalretra.gsc.teleporter.assetmap.AssetMapAssetHelper;
import com.dalretra.gsc.teleporter.assetmap.AssetMapFileHelper;
import com.dalretra.gsc.teleporter.assetmap.AssetType;

import java.io.File;

public class ProductBundler implements Bundler {

	private DeliverySetting productBundleDelivery;

	
	public ProductBundler(DeliverySetting productBundleSetting) {
		productBundleDelivery = productBundleSetting;
		
		// Ensure that files of this setting are downloaded.
		productBundleDelivery.setDownloadFiles(true);
	}
	
	public String getDestinationRoot(String orderId, AssetMapAssetHelper asset) {
		
		String upc = asset.getProductUpc();
		return getDestinationRoot(orderId, upc);
	}
	
	public String getDestinationRoot(String orderId, String upc) {
		
		String productRootFolder = productBundleDelivery.getDestinationRoot();

		String productFolder = "";
		
		if (productBundleDelivery.getUseOrderIdInDestination())
			productFolder = String.format("%s_%s", upc, orderId);
		else
			productFolder = upc;

		File dir = new File(productRootFolder, productFolder);
		
		// Creates the whole path when missing, so callers get a folder they can write to; an
		// existing folder is reused.
		if (!dir.exists())
			dir.mkdirs();
		
		return dir.getAbsolutePath();
	}

	public boolean markDownloadReceived(AssetType assetType) {
		return productBundleDelivery.getMarkFilesAccepted();
	}

	public boolean overrideReceived(AssetType assetType) {
		return productBundleDelivery.getOverrideReceived();
	}
	
	public boolean needToDownload(AssetMapFileHelper encode) {
		// Same received and override test as OrderContext's selection, without the check that the
		// setting exists and has downloads on.
		return (!encode.isAssetReceived() || productBundleDelivery.getOverrideReceived());
	}
	
	public DeliverySetting[] getDeliverySettings() {
		
		// A one-element array, so the ticket lists this single setting whenever its downloads are
		// on.
		DeliverySetting[] settings = {productBundleDelivery};
		return settings;
	}

}
