/*
 * Asset kinds with display names; parseString maps XML type text to a constant and toString gives
 * back the display name, so parseString(t.toString()) returns t for each constant.
 */
package com.dalretra.gsc.teleporter.assetmap;

public enum AssetType {
	AUDIO("Audio"), IMAGES("Images"), METADATA("Metadata"),
	METADATA_SNAPSHOT("MetadataSnapshot"), VIDEO("Video");

	private final String type;

	private AssetType(final String value) {
		this.type = value;
	}

	public static AssetType parseString(String value) {
		AssetType type = null;
		// Matching ignores case, so "TRACK" gives AUDIO; a null value throws NullPointerException
		// here.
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

		// Unrecognised text such as "Photo" ends here with IllegalArgumentException.
		if (type == null) {
			String msg = String.format(
					"%s is not a valid value for an asset type", value);
			throw new IllegalArgumentException(msg);
		}
		return type;
	}

	@Override
	public String toString() {
		return type;
	}
}
