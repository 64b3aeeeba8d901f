/*
 * Bundling choice, either by asset type or by product, parsed from configuration text.
 */
package com.dalretra.gsc.teleporter;

public enum BundleBySetting {
	ASSET_TYPE, PRODUCT;

	/**
	 * Matches "Product" or "AssetType", ignoring case. Any other text throws, and null fails on
	 * the method call.
	 */
	public static BundleBySetting parseString(String value) {
		if (value.equalsIgnoreCase("Product")) {
			return PRODUCT;
		} else if (value.equalsIgnoreCase("AssetType")) {
			return ASSET_TYPE;
		}
		String msg = String.format(
				"'%s' is not a valid value to specify bundling.", value);
		throw new IllegalArgumentException(msg);
	}

	@Override
	public String toString() {
		String label = "";
		switch (this) {
		case ASSET_TYPE:
			label = "Asset Type";
			break;
		case PRODUCT:
			label = "Product";
			break;
		default:
			label = "unknown";
			break;
		}
		return label;
	}
}
