/*
 * Checks option handling, configuration errors, asset type detection, creating an XML path and the
 * producer–consumer pool, all without starting the site; the configuration tests read config.xml
 * from the working directory.
 */
package com.dalretra.gsc.teleporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalretra.gsc.teleporter.assetmap.AssetMapAssetHelper;
import com.dalretra.gsc.teleporter.assetmap.AssetType;
import com.dalretra.gsc.teleporter.jTeleporter1.proCoLib.ProCoQueuePool;
import com.dalretra.gsc.teleporter.jTeleporter1.utils.XMLNodeHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the jobs rest on that need no content site: options, the configuration, asset types, XML and the pool.
 */
class TeleporterRulesTest {

	@TempDir
	Path tempDir;

	@Test
	void printsUsageWithoutACommand() throws Exception {
		// -oid without a value counts as no command, so main prints usage and returns before any
		// configuration is read.
		String out = ContentSiteFixture.main("-oid");
		assertTrue(out.contains("usage: "), out);
	}

	@Test
	void rejectsAMissingConfigurationAndBadOptions() throws Exception {
		String missing = tempDir.resolve("nosuch.xml").toString();
		Exception e = assertThrows(IllegalArgumentException.class,
				() -> TeleporterMain.main(new String[] { "-cf", missing, "-i", "-n" }));
		// The message names the path given with -cf.
		assertEquals("Could not load configuration file at " + missing, e.getMessage());

		Path noVideo = tempDir.resolve("config.xml");
		// Removes the whole Video setting from the project's config.xml: (?s) lets .*? cross
		// lines, and being lazy it stops at the first closing tag. With -video requested, the
		// missing setting is an error.
		Files.writeString(noVideo, Files.readString(Path.of("config.xml")).replaceAll("(?s)<setting type=\"Video\".*?</setting>", ""));
		e = assertThrows(RuntimeException.class,
				() -> TeleporterMain.main(new String[] { "-cf", noVideo.toString(), "-i", "-n", "-video" }));
		assertEquals("The configuration file does not contain a setting for Video.", e.getMessage());

		e = assertThrows(IllegalArgumentException.class,
				() -> TeleporterMain.main(new String[] { "-cf", "config.xml", "-i", "-n", "-bundleby", "Foo" }));
		assertEquals("'Foo' is not a valid value to specify bundling.", e.getMessage());
	}

	@Test
	void readsAssetTypesFromTypeElementAndFileName() throws Exception {
		// Type "track" with a .wav name gives Audio, and a _vidtrk name gives Video. A _vidtrkimg
		// name gives Images even with type Audio, and a metadata element without a type gives
		// Metadata.
		assertEquals(AssetType.AUDIO, assetType("asset", "track", "a.wav"));
		assertEquals("Audio", AssetType.AUDIO.toString());
		assertEquals(AssetType.VIDEO, assetType("asset", "track", "a_vidtrk.mp4"));
		assertEquals(AssetType.IMAGES, assetType("asset", "Audio", "a_vidtrkimg.jpg"));
		assertEquals(AssetType.METADATA, assetType("metadata", null, "a.xml"));
		assertEquals("Metadata", AssetType.METADATA.toString());
	}

	@Test
	void createsAPathMissingFromAHelperReadFromAString() throws Exception {
		XMLNodeHelper helper = new XMLNodeHelper("<order><batch_id>1001</batch_id></order>");
		// setString creates the missing files/count path in a document parsed from text, and the
		// existing batch_id stays readable.
		helper.setString("files/count", "2");
		assertEquals("1001", helper.getString("batch_id"));
		assertEquals("2", helper.getString("files/count"));
	}

	@Test
	@Timeout(10)
	void runsEveryContextPlacedInAFullPool() throws Exception {
		// With 1 passed to both the constructor and start, three contexts of 100 ms each must wait
		// to be placed. finish must return only after all three ran, and the timeout fails the
		// test if placing blocks for good.
		AtomicInteger ran = new AtomicInteger();
		ProCoQueuePool pool = new ProCoQueuePool(1);
		pool.start(1);
		for (int i = 0; i < 3; i++) {
			pool.placeContext(oState -> {
				Thread.sleep(100);
				ran.incrementAndGet();
			});
		}
		pool.finish();
		assertEquals(3, ran.get());
	}

	private static AssetType assetType(String element, String type, String fileName) throws Exception {
		// One unreceived file under an element of the given name, with the type attribute only
		// when one is given; the helper is given UPC 111.
		String xml = "<" + element + (type == null ? "" : " type=\"" + type + "\"") + "><files><file><file_name>" + fileName
				+ "</file_name><received>no</received></file></files></" + element + ">";
		return new AssetMapAssetHelper("111", DocumentHelper.parseText(xml).getRootElement()).getAssetType();
	}
}
