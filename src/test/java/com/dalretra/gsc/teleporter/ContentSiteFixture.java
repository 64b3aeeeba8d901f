/*
 * Builds a per-test content site for TeleporterMain: it writes order data into a folder, finds a
 * free port, writes a matching config.xml, and starts stubs/ContentSite.java as a separate JVM on
 * that port. It then captures the program's standard output and its log4j messages. The
 * constructor's order matters: configure needs the port, and the site must report that it is
 * listening before any test runs the program. Request lines printed by the site are collected on a
 * background thread so tests can wait for them. close stops the process and detaches appenders
 * from the shared root logger.
 */
package com.dalretra.gsc.teleporter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/**
 * Starts the content-site stand-in as the README does, on a free loopback port, with a small
 * data folder and a config.xml written into a temporary folder, and runs TeleporterMain against it.
 * Orders: 1001 (express, UPC 111: two track files, an image, metadata), 1002 (a vidtrk file and a
 * file already received), 1003 (a metadata snapshot), 1004 (a file with a wrong checksum).
 */
class ContentSiteFixture implements AutoCloseable {

	final Path downloads;
	final Path config;
	/**
	 * Receives what the program logs through the root logger, formatted as the bare message plus a
	 * newline; tests search it as one text.
	 */
	final StringWriter log = new StringWriter();
	/**
	 * Set only by run, and each run replaces it; main returns its text instead.
	 */
	String out;

	final int port;
	private final Process site;
	/**
	 * A StringBuffer because the pump thread appends while test threads read.
	 */
	private final StringBuffer requests = new StringBuffer();
	private final WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);

	ContentSiteFixture(Path dir) throws Exception {
		downloads = dir.resolve("downloads");
		config = dir.resolve("config.xml");
		Path data = dir.resolve("site");
		Files.createDirectories(data);
		Files.writeString(data.resolve("orders.txt"),
				"1001 HAL-5001 yes\n1002 HAL-5002 no\n1003 MetadataSnapshot no\n1004 HAL-5004 no\n");
		order(data, "1001", "<products><product><upc>111</upc><assets>"
				+ asset("track", file(data, "1001", "a1.wav", "7001", "no", null) + file(data, "1001", "a2.wav", "7002", "no", null))
				+ asset("Images", file(data, "1001", "cover.jpg", "7003", "no", null))
				+ asset("Metadata", file(data, "1001", "meta.xml", "7004", "no", null)) + "</assets></product></products>");
		order(data, "1002", "<products><product><upc>222</upc><assets>"
				+ asset("track", file(data, "1002", "v_vidtrk.mp4", "7101", "no", null))
				+ asset("track", file(data, "1002", "recv.wav", "7102", "yes", null)) + "</assets></product></products>");
		order(data, "1003", "<assets>" + asset("MetadataSnapshot", file(data, "1003", "snapshot.xml", "7201", "no", null)) + "</assets>");
		order(data, "1004", "<products><product><upc>444</upc><assets>"
				+ asset("track", file(data, "1004", "bad.wav", "7401", "no", "0123456789abcdef0123456789abcdef"))
				+ asset("Images", file(data, "1004", "good.jpg", "7402", "no", null)) + "</assets></product></products>");

		// Port 0 lets the system pick a free port; the socket is closed again so the site process
		// can bind the same number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs after the port is known because content_site_base embeds it; the program reads the
		// file only later, in run.
		configure();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Uses the JDK running the tests and a path relative to the working directory, so tests
		// must run from the project root. The user and password match those configure writes.
		site = new ProcessBuilder(java, "stubs/ContentSite.java", String.valueOf(port), data.toString(), "tester", "pw")
				.redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(site.getInputStream(), StandardCharsets.UTF_8));
		// The site prints its listening line only after server.start(), so the server accepts once
		// this returns. Errors are merged into this stream, so a crash shows up as the first line,
		// or as null when the process ended silently.
		String first = reader.readLine();
		if (first == null || !first.contains("listening")) {
			throw new IllegalStateException("content-site stand-in did not start: " + first);
		}
		// Every later line is a request line or an answer failure. The daemon thread keeps
		// draining the pipe so the process never blocks on it, and it does not keep the JVM alive.
		Thread pump = new Thread(() -> reader.lines().forEach(line -> requests.append(line).append('\n')));
		pump.setDaemon(true);
		pump.start();
		// The root logger outlives each test, which is why close removes this appender again.
		Logger.getRootLogger().addAppender(appender);
	}

	/** Writes config.xml: threads 1, two tries a file, Images not marked received; each pair of arguments replaces text. */
	void configure(String... replacements) throws Exception {
		// Every call rebuilds from this base text, so replacements of an earlier call are dropped.
		// String.replace changes every occurrence, so tests pass search text such as
		// "<user_password>pw<" that occurs once.
		String xml = "<configuration><app_settings><content_site_base>http://localhost:" + port + "/hal</content_site_base>"
				+ "<user_name>tester</user_name><user_password>pw</user_password><bundle_by>AssetType</bundle_by>"
				+ "<threads>1</threads><download_retry_counter>2</download_retry_counter></app_settings><delivery_settings>"
				+ "<delivery_message_root>" + downloads.resolve("delivery") + "</delivery_message_root>"
				+ "<accept_order>true</accept_order><log_download_checksums>false</log_download_checksums>"
				+ setting("Audio", true) + setting("Images", false) + setting("Metadata", true) + setting("Video", true)
				+ setting("MetadataSnapshot", false) + setting("ProductBundle", true) + "</delivery_settings></configuration>";
		// Arguments are taken in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
		// last one.
		for (int i = 0; i < replacements.length; i += 2) {
			xml = xml.replace(replacements[i], replacements[i + 1]);
		}
		Files.writeString(config, xml);
	}

	/** Runs the program with this config and without a log file. */
	void run(String... args) throws Exception {
		// The test's arguments come after -cf and -n; since the parser's map keeps the last value
		// of a repeated option, a -cf in args would win.
		List<String> all = new ArrayList<>(Arrays.asList("-cf", config.toString(), "-n"));
		all.addAll(Arrays.asList(args));
		out = main(all.toArray(new String[0]));
	}

	/** Runs TeleporterMain and returns what it printed. */
	static String main(String... args) throws Exception {
		PrintStream systemOut = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// System.out is swapped process-wide, so output printed by other threads during the call
		// is captured too; the finally restores it even when main throws, as in assertThrows
		// tests.
		System.setOut(new PrintStream(bytes, true));
		try {
			TeleporterMain.main(args);
		} finally {
			System.setOut(systemOut);
		}
		return bytes.toString();
	}

	/** Waits for the stand-in to print a request line holding this text. */
	boolean requested(String text) throws InterruptedException {
		// Polls at most 100 times at 50 ms, about five seconds, because a request line reaches the
		// buffer only through the pump thread some time after the request.
		for (int i = 0; i < 100 && requests.indexOf(text) < 0; i++) {
			Thread.sleep(50);
		}
		return requests.indexOf(text) >= 0;
	}

	String requests() {
		// Returns what has been collected so far, without waiting.
		return requests.toString();
	}

	Path downloaded(String... path) {
		return Path.of(downloads.toString(), path);
	}

	/** The text the sample data holds for a file. */
	static String content(String name) {
		// Both file() and the tests build content from this, so a test can compare a downloaded
		// file without reading the site folder.
		return "bytes of " + name + "\n";
	}

	@Override
	public void close() throws Exception {
		site.destroy();
		// waitFor makes sure the process has ended before the test returns.
		site.waitFor();
		Logger root = Logger.getRootLogger();
		root.removeAppender(appender);
		// Also removes and closes any FileAppender on the root logger, such as one left by a run
		// without -n, so it does not carry into the next test.
		for (Object each : Collections.list(root.getAllAppenders())) {
			if (each instanceof FileAppender) {
				root.removeAppender((FileAppender) each);
				((FileAppender) each).close();
			}
		}
	}

	private String setting(String type, boolean acceptFiles) {
		// Each type gets its own destination_root under downloads named after the type, which is
		// what the tests' downloaded(type, ...) paths rely on.
		return "<setting type=\"" + type + "\" download=\"true\"><destination_root>" + downloads.resolve(type)
				+ "</destination_root><accept_files>" + acceptFiles + "</accept_files></setting>";
	}

	private static void order(Path data, String batchId, String body) throws Exception {
		// The batch folder exists already because the file() calls in this call's argument are
		// evaluated first and create it.
		Files.writeString(data.resolve(batchId).resolve("fulfillment.xml"), "<fulfillment>" + body + "</fulfillment>");
	}

	private static String asset(String type, String files) {
		return "<asset type=\"" + type + "\"><files>" + files + "</files></asset>";
	}

	private static String file(Path data, String batchId, String name, String taskId, String received, String checksum)
			throws Exception {
		// Without a given checksum, the entry gets the MD5 of the written bytes in lower-case hex;
		// order 1004's bad.wav passes a fixed one that does not match.
		byte[] bytes = content(name).getBytes(StandardCharsets.UTF_8);
		Files.createDirectories(data.resolve(batchId));
		Files.write(data.resolve(batchId).resolve(name), bytes);
		if (checksum == null) {
			checksum = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
		}
		return "<file><file_name>" + name + "</file_name><checksum>" + checksum + "</checksum><task_id>" + taskId
				+ "</task_id><received>" + received + "</received></file>";
	}
}
