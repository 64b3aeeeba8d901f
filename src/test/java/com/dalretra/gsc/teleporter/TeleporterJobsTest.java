/*
 * Runs each command end to end: every test gets a fresh fixture with its own temp folder, site
 * process and config, and runs TeleporterMain one or more times. It then checks the files under
 * the destination roots, the delivery XML per order, the captured output and log, and the request
 * lines the site printed. A listing run after a download checks the received marks the download
 * sent, since the site keeps them in memory while its process lives.
 */
package com.dalretra.gsc.teleporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.zip.GZIPOutputStream;

import org.dom4j.DocumentException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of the program, run through TeleporterMain against the content-site stand-in.
 */
class TeleporterJobsTest {

	@TempDir
	Path tempDir;

	ContentSiteFixture site;

	@BeforeEach
	void startSite() throws Exception {
		site = new ContentSiteFixture(tempDir);
	}

	@AfterEach
	void stopSite() throws Exception {
		site.close();
	}

	@Test
	void listsOrdersAsXmlAllExpressOrNonExpress() throws Exception {
		site.run("-i");
		assertTrue(site.out.contains("<batch_id>1001</batch_id>") && site.out.contains("<batch_id>1002</batch_id>"), site.out);
		// The express flag is the third column of orders.txt, and only 1001 has yes, so -rush
		// keeps it and -norush drops it.
		site.run("-i", "-rush");
		assertTrue(site.out.contains("<batch_id>1001</batch_id>") && !site.out.contains("<batch_id>1002</batch_id>"), site.out);
		site.run("-i", "-norush");
		assertTrue(!site.out.contains("<batch_id>1001</batch_id>") && site.out.contains("<batch_id>1002</batch_id>"), site.out);
	}

	@Test
	void listsOrdersAsText() throws Exception {
		site.run("-i", "-txt");
		// (?s) lets .* cross lines; only the first line is matched in full, and its URL carries
		// whatever port the fixture got, because the site builds it from the Host header.
		assertTrue(site.out.matches("(?s)Order ID: 1001, XML URL: http://localhost:\\d+/hal/Fulfillment.aspx\\?order_id=1001\n"
				+ "Order ID: 1002, .*Order ID: 1003, .*Order ID: 1004, .*"), site.out);
	}

	@Test
	void downloadsAnOrderByAssetTypeAndMarksItReceived() throws Exception {
		site.run("-oid", "1001");

		// The asset type in the XML is "track", yet the .wav file lands under Audio.
		assertEquals(ContentSiteFixture.content("a1.wav"), Files.readString(site.downloaded("Audio", "1001", "a1.wav")));
		assertTrue(Files.exists(site.downloaded("Audio", "1001", "a2.wav")));
		assertTrue(Files.exists(site.downloaded("Images", "1001", "cover.jpg")));
		assertTrue(Files.exists(site.downloaded("Metadata", "1001", "meta.xml")));
		String ticket = ticket("1001");
		// All four files of 1001, with no error.
		assertTrue(ticket.contains("<state>Delivered</state>") && ticket.contains("<all>4</all>")
				&& ticket.contains("<done>4</done>") && ticket.contains("<errors>0</errors>"), ticket);

		// requested waits for the line to arrive; the mark uses the site's order ID HAL-5001, not
		// the batch ID 1001.
		assertTrue(site.requested("TaskReceived.aspx?order_id=HAL-5001&task_id=7001&type=Audio"), site.requests());
		assertTrue(site.requested("TaskReceived.aspx?order_id=HAL-5001&task_id=7004&type=Metadata"), site.requests());
		assertFalse(site.requests().contains("task_id=7003&type=Images"), "Images has accept_files false");
		// A second listing without 1001 shows the order itself was marked received too.
		site.run("-i", "-txt");
		assertFalse(site.out.contains("Order ID: 1001"), site.out);
	}

	@Test
	void downloadsEveryOrderOfAList() throws Exception {
		// Comma and semicolon both separate IDs.
		site.run("-oid", "1001,1002;1004");
		assertTrue(Files.exists(site.downloaded("delivery", "delivery_1001.xml")));
		assertTrue(Files.exists(site.downloaded("delivery", "delivery_1002.xml")));
		assertTrue(Files.exists(site.downloaded("delivery", "delivery_1004.xml")));
	}

	@Test
	void downloadsAllExpressOrders() throws Exception {
		// "all" with -rush picks only the express orders, so 1002 and 1003 get no delivery file.
		site.run("-oid", "all", "-rush");
		assertTrue(Files.exists(site.downloaded("delivery", "delivery_1001.xml")));
		assertFalse(Files.exists(site.downloaded("delivery", "delivery_1002.xml")));
		assertFalse(Files.exists(site.downloaded("delivery", "delivery_1003.xml")));
	}

	@Test
	void bundlesByProduct() throws Exception {
		// Product bundling puts all four types into one folder named <upc>_<batch_id>, here
		// 111_1001, under the ProductBundle root, and the Audio root is never created.
		site.run("-oid", "1001", "-bundleby", "Product");
		for (String name : new String[] { "a1.wav", "a2.wav", "cover.jpg", "meta.xml" }) {
			assertTrue(Files.exists(site.downloaded("ProductBundle", "111_1001", name)), name);
		}
		assertFalse(Files.exists(site.downloaded("Audio")));
	}

	@Test
	void downloadsOnlyTheFlaggedAssetTypes() throws Exception {
		// "-oid all" names all orders, not all asset types
		site.run("-oid", "all", "-audio");
		assertTrue(Files.exists(site.downloaded("Audio", "1001", "a1.wav")));
		assertFalse(Files.exists(site.downloaded("Images", "1001", "cover.jpg")));
		// 1002 is among "all" orders, but its _vidtrk file is Video and is left out.
		assertFalse(Files.exists(site.downloaded("Video", "1002", "v_vidtrk.mp4")));
		// The total counts only the two Audio tracks, so it follows the type filter.
		assertTrue(ticket("1001").contains("<all>2</all>"), ticket("1001"));
	}

	@Test
	void checkOnlyReportsAChangedFileAndDownloadsNothing() throws Exception {
		Path changed = site.downloaded("Audio", "1001", "a1.wav");
		Files.createDirectories(changed.getParent());
		// A file already on disk whose bytes no longer match the MD5 in the fulfillment XML.
		Files.writeString(changed, "changed on disk");

		site.run("-oid", "1001", "-chk");

		// -chk logs the mismatch, but neither replaces the file nor fetches a2.wav, which is not
		// on disk.
		assertTrue(site.log.toString().contains("a1.wav ... CRC error"), site.log.toString());
		assertEquals("changed on disk", Files.readString(changed));
		assertFalse(Files.exists(site.downloaded("Audio", "1001", "a2.wav")));
	}

	@Test
	void downloadsAMetadataSnapshotWithoutMarkingTheOrderReceived() throws Exception {
		// 1003's assets sit directly under the root, without a product element.
		site.run("-oid", "1003");
		assertTrue(Files.exists(site.downloaded("MetadataSnapshot", "1003", "snapshot.xml")));
		assertTrue(ticket("1003").contains("<state>Delivered</state>"));
		// Delivered, yet the next listing still shows 1003, so no order-received mark was sent.
		site.run("-i", "-txt");
		assertTrue(site.out.contains("Order ID: 1003"), site.out);
	}

	@Test
	void downloadsThroughAThreadPoolOfAtMostFifteen() throws Exception {
		// Asks for 20 threads; the run caps this at 15, prints the cap, and records 15 in the
		// delivery XML.
		site.configure("<threads>1</threads>", "<threads>20</threads>");
		site.run("-oid", "1001");
		assertTrue(site.out.contains("The maximum number of threads allowed is 15."), site.out);
		String ticket = ticket("1001");
		assertTrue(ticket.contains("<done>4</done>") && ticket.contains("<threads>15</threads>"), ticket);
	}

	@Test
	void writesTheLogFileUnlessN() throws Exception {
		// Calls main directly to leave out -n, so the log goes to teleporter.log under
		// delivery_message_root; the four lines of orders.txt give the count.
		ContentSiteFixture.main("-cf", site.config.toString(), "-i");
		assertTrue(Files.readString(site.downloaded("delivery", "teleporter.log")).contains("Found 4 orders."));
	}

	@Test
	void countsAFileFailingEveryRetryAsAnErrorAndKeepsTheOrder() throws Exception {
		// bad.wav's fixed checksum never matches its bytes, so each of the two tries set by
		// download_retry_counter fails.
		site.run("-oid", "1004");

		// After the last failed try, only an __ERROR_ marker named after the file is left, not the
		// file itself.
		assertTrue(Files.exists(site.downloaded("Audio", "1004", "__ERROR_bad.wav.err")));
		assertFalse(Files.exists(site.downloaded("Audio", "1004", "bad.wav")));
		assertTrue(Files.exists(site.downloaded("Images", "1004", "good.jpg")));
		String ticket = ticket("1004");
		// One failed file leaves state Tried and keeps the order listed, while good.jpg of the
		// same order still arrives.
		assertTrue(ticket.contains("<state>Tried</state>") && ticket.contains("<errors>1</errors>"), ticket);
		site.run("-i", "-txt");
		assertTrue(site.out.contains("Order ID: 1004"), site.out);
	}

	@Test
	void countsAFileWithoutAChecksumAsAnErrorAndDoesNotDownloadIt() throws Exception {
		Path fulfillment = tempDir.resolve("site").resolve("1004").resolve("fulfillment.xml");
		// Leaves an empty checksum element for bad.wav.
		Files.writeString(fulfillment, Files.readString(fulfillment).replace("0123456789abcdef0123456789abcdef", ""));

		site.run("-oid", "1004");

		// No download request for task 7401 means the file was skipped before fetching, and no
		// error marker is written for it.
		assertFalse(site.requests().contains("task_id=7401"), site.requests());
		assertFalse(Files.exists(site.downloaded("Audio", "1004", "__ERROR_bad.wav.err")));
		assertTrue(Files.exists(site.downloaded("Images", "1004", "good.jpg")));
	}

	@Test
	void reportsBadCredentialsAndFailsOnAPageThatIsNotXml() throws Exception {
		// The site answers 401 with a JSON body; the program logs its message and a hint, and
		// parsing that body as XML throws.
		site.configure("<user_password>pw<", "<user_password>wrong<");
		assertThrows(DocumentException.class, () -> site.run("-i"));
		assertTrue(site.log.toString().contains("message:Bad credentials\n"
				+ "=> Please check \"user_name\" and \"user_password\" in config.xml!"), site.log.toString());

		// configure starts from the base text again, so the password is back to pw; only the path
		// changes, and the site's plain-text 404 body fails to parse.
		site.configure("/hal<", "/nohal<");
		assertThrows(DocumentException.class, () -> site.run("-i"));
	}

	@Test
	void failsOnACutReplyAndClosesTheConnectionAfterAListing() throws Exception {
		// 900 bytes of text gzip-compressed; below, only the first half of the compressed bytes is
		// sent.
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
			out.write("<orders/>".repeat(100).getBytes());
		}
		// A raw socket server on loopback answers instead of the site process, and the port
		// replacement points content_site_base at it.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			site.configure("localhost:" + site.port, "localhost:" + server.getLocalPort());
			// Serves two connections in turn. The first gets a gzip reply cut in half, and the
			// second a complete 9-byte listing. The result is whether the client then closes that
			// second connection; if it does not within 5 seconds, the read throws and closed.get()
			// fails.
			FutureTask<Boolean> closed = new FutureTask<>(() -> {
				try (Socket socket = server.accept()) {
					// One read takes in the request without parsing it.
					socket.getInputStream().read(new byte[8192]);
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nConnection: close\r\n\r\n".getBytes());
					socket.getOutputStream().write(gzip.toByteArray(), 0, gzip.size() / 2);
				}
				try (Socket socket = server.accept()) {
					socket.getInputStream().read(new byte[8192]);
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\n<orders/>".getBytes());
					socket.setSoTimeout(5000);
					return socket.getInputStream().read() == -1;
				}
			});
			new Thread(closed).start();

			// The first listing fails on the cut gzip body; the second succeeds, and closed.get()
			// waits for the server thread's answer.
			assertThrows(EOFException.class, () -> site.run("-i"));
			site.run("-i");
			assertTrue(closed.get());
		}
	}

	@Test
	void failsOnAnUnknownOrderAndStopsThePool() throws Exception {
		site.configure("<threads>1</threads>", "<threads>3</threads>");
		// Three threads are configured so that a pool exists when the run fails; GetOrder.aspx
		// returns an empty order list for 9999.
		Exception e = assertThrows(Exception.class, () -> site.run("-oid", "9999"));
		assertEquals("There is no order with ID = 9999.", e.getMessage());
		// No live thread whose name starts with T- may remain after the failed run.
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("T-")));
	}

	@Test
	void skipsFilesReceivedOnTheSiteOrPresentUnlessOverridden() throws Exception {
		// Only the Images setting gets override_received.
		site.configure("<setting type=\"Images\" download=\"true\">",
				"<setting type=\"Images\" download=\"true\"><override_received>true</override_received>");
		// Both files exist before the run.
		for (String present : new String[] { "Audio/1001/a1.wav", "Images/1001/cover.jpg" }) {
			Files.createDirectories(site.downloads.resolve(present).getParent());
			Files.writeString(site.downloads.resolve(present), "earlier download");
		}

		site.run("-oid", "1001,1002");

		// Audio keeps the earlier bytes because a file already present is skipped.
		assertEquals("earlier download", Files.readString(site.downloaded("Audio", "1001", "a1.wav")));
		// Images is fetched again because of the override.
		assertEquals(ContentSiteFixture.content("cover.jpg"), Files.readString(site.downloaded("Images", "1001", "cover.jpg")));
		assertTrue(Files.exists(site.downloaded("Video", "1002", "v_vidtrk.mp4")));
		// recv.wav is marked received in 1002's fulfillment XML, so it is not downloaded.
		assertFalse(Files.exists(site.downloaded("Audio", "1002", "recv.wav")));
	}

	private String ticket(String batchId) throws Exception {
		// delivery_<batchId>.xml under delivery_message_root, which configure sets to
		// downloads/delivery.
		return Files.readString(site.downloaded("delivery", "delivery_" + batchId + ".xml"));
	}
}
