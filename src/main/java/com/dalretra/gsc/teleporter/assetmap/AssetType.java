package com.dalretra.gsc.teleporter.assetmap;

public enum AssetType {
	AUDIO, IMAGES, METADATA, METADATA_SNAPSHOT, VIDEO;

	private String type;

	private void setTypeValue(final String value) {
		this.type = (value == null || value.length() <= 0
				|| value.equalsIgnoreCase("track") ? "Audio"
				: value);
	}

	public static AssetType parseString(String value) {
		AssetType type = null;
		if (value.equalsIgnoreCase("audio")
				|| value.equalsIgnoreCase("track")) {
			type = AUDIO;
		} else if (value.equalsIgnoreCase("images")) {
			type = IMAGES;
		} else if (value.equalsIgnoreCase("metadata")) {
			type = METADATA;
		} else if (value.equalsIgnoreCase("MetadataSnapshot")
				|| value.equalsIgnoreCase("metadata_snapshot")) {
			type = METADATA_SNAPSHOT;
		} else if (value.equalsIgnoreCase("video")) {
			type = VIDEO;
		}

		if (type == null) {
			String msg = String.format(
					"%s is not a valid value for an asset type", value);
			throw new IllegalArgumentException(msg);
		}
		type.setTypeValue(value);
		return type;
	}

	@Override
	public String toString() {
		return type;
	}
}
