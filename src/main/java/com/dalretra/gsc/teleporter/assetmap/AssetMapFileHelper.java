/*
 * Holds the fields of one files/file node, read once at construction, plus the owning asset's type
 * and its display name.
 */
package com.dalretra.gsc.teleporter.assetmap;

import com.dalretra.gsc.teleporter.jTeleporter1.utils.XMLNodeHelper;

public class AssetMapFileHelper {

	private boolean isAssetReceived;
	private String checksum;
	private String sAssetType;
	private String fileName;
	private String taskId;
	private String ucsDownloadUrl;
	private AssetType assetType;

	public AssetMapFileHelper(AssetType assetType, XMLNodeHelper fileNode) {
		// Any case and surrounding spaces match, so " YES " counts as received; a missing received
		// element makes getString return null and trim throw.
		isAssetReceived = fileNode.getString("received").trim()
				.equalsIgnoreCase("yes");
		checksum = fileNode.getString("checksum");
		fileName = fileNode.getString("file_name");
		taskId = fileNode.getString("task_id");
		ucsDownloadUrl = fileNode.getString("ucs_download_url");
		setAssetType(assetType);
	}

	private void setAssetType(AssetType assetType) {
		this.assetType = assetType;
		// Caches the display name, e.g. METADATA_SNAPSHOT gives "MetadataSnapshot"; assetType must
		// not be null.
		sAssetType = this.assetType.toString();
	}

	public boolean isAssetReceived() {
		return isAssetReceived;
	}

	public String getAssetTypeStr() {
		return sAssetType;

	}

	public AssetType getAssetType() {
		return assetType;
	}

	public String getChecksum() {
		return checksum;
	}

	public String getFileName() {
		return fileName;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getUcsDownloadUrl() {
		return ucsDownloadUrl;
	}
}
