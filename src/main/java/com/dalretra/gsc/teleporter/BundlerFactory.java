/*
 * Builds the Bundler for an order type from the teleporter configuration, or throws when no
 * bundler fits.
 */
package com.dalretra.gsc.teleporter;

public class BundlerFactory {

	/**
	 * DAVE_ORDER orders follow the configured bundle setting: by asset type they use all delivery
	 * settings, and by product they use the product bundle setting. METADATA_SNAPSHOT orders
	 * ignore the bundle setting. Any other combination throws IllegalArgumentException naming both
	 * values.
	 */
	public static Bundler getBundler(OrderType orderType, TeleporterConfig config)
	{
		Bundler bundler = null;
		switch(orderType)
		{
		case DAVE_ORDER:
			switch(config.getBundleBySetting())
			{
			case ASSET_TYPE:
				bundler = new AssetTypeBundler(config.getDeliverySettings());
				break;
			case PRODUCT:
				bundler = new ProductBundler(config.getDeliverySetting(DeliverySettingType.PRODUCT_BUNDLE));
				break;
			default:
				break;	
			}
			break;
		case METADATA_SNAPSHOT:
			bundler = new MetadataSnapshotBundler(config.getDeliverySetting(DeliverySettingType.METADATA_SNAPSHOT));
			break;
		default:
			break;
		}
		
		if(null == bundler)
		{
			String msg = String.format(
					"Cannot create bundler for order type %s and bundle setting %s",
					orderType, config.getBundleBySetting());
			throw new IllegalArgumentException(msg);
		}
		
		return bundler;
	}
	
}
