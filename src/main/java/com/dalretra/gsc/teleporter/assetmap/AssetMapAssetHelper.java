/*
 * Builds one asset from an asset-map XML node: it resolves the asset type, then wraps each
 * files/file child in an AssetMapFileHelper that shares that type, keeping the UPC it was given
 * (null when the map has no products).
 */
package com.dalretra.gsc.teleporter.assetmap;

import com.dalretra.gsc.teleporter.jTeleporter1.utils.XMLNodeHelper;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Node;

public class AssetMapAssetHelper {

	private String productUpc;
	private AssetType assetType;
	private List<AssetMapFileHelper> assetFiles;

	public AssetMapAssetHelper(final String upc, final Node assetNode) {
		productUpc = upc;
		assetFiles = new ArrayList<AssetMapFileHelper>();

		// Must run before the loop, since every file helper copies assetType when it is built.
		setAssetType(assetNode);
		final List<Node> fileNodes = assetNode.selectNodes("files/file");
		for (Node fileNode : fileNodes) {
			final AssetMapFileHelper fileHelper = new AssetMapFileHelper(
					assetType, new XMLNodeHelper(fileNode));
			assetFiles.add(fileHelper);
		}

	}

	private void setAssetType(Node assetNode) {
		final Node typeAttribute = assetNode.selectSingleNode("@type");
		// Only the first file name is checked, and at least one files/file/file_name must exist or
		// getText below throws NullPointerException.
		final Node fileName = assetNode.selectSingleNode("files/file/file_name");

		String type = "";
		// Check for case of vidtrk*
		if (fileName.getText().contains("vidtrk")) {
			// special case of images
			if (fileName.getText().contains("vidtrkimg")) {
				type = "Images";
			} else {
				type = "Video";
			}
		} else if (typeAttribute != null) {
			// The type is defined in the XML
			type = typeAttribute.getText();
		} else {
			type = assetNode.getName();
		}

		this.assetType = AssetType.parseString(type);
	}

	public String getProductUpc() {
		return productUpc;
	}

	public AssetType getAssetType() {
		return assetType;
	}

	public AssetMapFileHelper[] getAssetFiles() {
		return this.assetFiles.toArray(new AssetMapFileHelper[] {});
	}

}
