/*
 * Parses an asset-map root into asset helpers and a set of UPCs; the constructor does all parsing,
 * so the getters only copy results into new arrays.
 */
package com.dalretra.gsc.teleporter.assetmap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Node;

public class AssetMapHelper {

	private List<AssetMapAssetHelper> assets;
	private Set<String> upcs;
	private Node assetMapRoot;

	public AssetMapHelper(final Node assetMapRoot) {
		this.assetMapRoot = assetMapRoot;
		assets = new ArrayList<AssetMapAssetHelper>();
		upcs = new HashSet<String>();
		this.parseXml();
	}

	public AssetMapAssetHelper[] getAssets() {
		return assets.toArray(new AssetMapAssetHelper[] {});
	}

	public String[] getUpcs() {
		// Set order, not document order; duplicate UPCs appear once and the array is empty when
		// the map has no products.
		return upcs.toArray(new String[upcs.size()]);
	}

	private void parseXml() {
		String upc = null;
		final List<Node> productNodes = assetMapRoot
				.selectNodes("products/product");
		if (productNodes == null || productNodes.isEmpty()) {
			// UPC is not defined. Parse assets under "assets" node.
			final List<Node> assets = assetMapRoot.selectNodes("assets/*");
			this.parseAssets(null, assets);
		} else {
			for (Node productNode : productNodes) {

				// Get product UPC
				upc = productNode.selectSingleNode("upc").getText();
				upcs.add(upc);

				// Get asset list
				final List<Node> assets = productNode.selectNodes("assets/*");
				this.parseAssets(upc, assets);
			}
		}

	}

	private void parseAssets(final String upc, final List<Node> assetList) {

		AssetMapAssetHelper assetHelper;

		for (Node assetNode : assetList) {
			assetHelper = new AssetMapAssetHelper(upc, assetNode);
			assets.add(assetHelper);
		}
	}

}
