/*
 * Turns the command line into one command and runs it: the parsed options choose between the order
 * listing and the download. The configuration read through those options feeds both the logging
 * setup and the single JTeleporter instance that the chosen command receives. Options are checked
 * before anything is configured, so a call without a command only prints usage.
 */
package com.dalretra.gsc.teleporter;

import com.dalretra.gsc.teleporter.jTeleporter1.utils.InputParamsParser;

/**
 * Starts JTeleporter from the command line: reads the options and the
 * configuration file, sets up logging and runs the requested command.
 */
public class TeleporterMain {

	public static void main(String[] args) throws Exception {
		InputParamsParser ipp = new InputParamsParser(args);
		boolean bOrderInfo = ipp.checkExistence(Params.GET_ORDER_INFO);

		// Download needs a value after its option: the option alone, or followed directly by
		// another option such as -rush, gives null here and ends in the usage text without reading
		// any configuration.
		if (!bOrderInfo && ipp.getValue(Params.ORDER_DOWNLOAD) == null) {
			printUsage();
			return;
		}

		// The configuration comes first because logging is set up from it together with the
		// options, and JTeleporter is only created after both.
		TeleporterConfig config = new ConfigSettingsOverrideHelper(ipp).getTeleporterConfig();
		new LogConfiguration(ipp, config).configureLogging();
		JTeleporter tele = new JTeleporter(config);

		Command command;
		if (bOrderInfo) {
			String priorityMode = Params.ALL_ORDERS;
			// When both express options are given, the express-only one wins because it is checked
			// first; with neither, the mode stays at all orders.
			if (ipp.checkExistence(Params.EXPRESS_ORDERS_ONLY)) {
				priorityMode = Params.EXPRESS_ORDERS_ONLY;
			} else if (ipp.checkExistence(Params.NO_EXPRESS_ORDERS_ONLY)) {
				priorityMode = Params.NO_EXPRESS_ORDERS_ONLY;
			}
			command = new GetOrderInfoCommand(tele, ipp.checkExistence(Params.TEXT_ORDER_INFO), priorityMode);
		} else {
			// The download command receives the whole parser rather than single values, unlike the
			// listing command.
			command = new ExtractOrdersCommand(tele, ipp);
		}
		command.execute();
	}

	/**
	 * Prints to System.out rather than to the log, since logging has not been configured yet when
	 * this runs.
	 */
	private static void printUsage() {
		System.out.println(TeleporterVersion.CLIENT + " " + TeleporterVersion.VERSION);
		System.out.println("usage: java -jar jteleporter-" + TeleporterVersion.VERSION + ".jar -i [-txt] [-rush|-norush] [options]");
		System.out.println("       java -jar jteleporter-" + TeleporterVersion.VERSION + ".jar -oid <id[,id;id...]|all> [-rush|-norush] [-chk] [options]");
		System.out.println("  -i                  list the orders waiting on the content site (-txt: one line per order)");
		System.out.println("  -oid <ids>|all      download the given orders, or all of them");
		System.out.println("  -rush, -norush      only express / only non-express orders");
		System.out.println("  -chk                only check the MD5 of files already downloaded");
		System.out.println("options:");
		System.out.println("  -cf <path>          configuration file (default: config.xml)");
		System.out.println("  -bundleby <Product|AssetType>  folder layout of the downloads");
		System.out.println("  -audio -images -metadata -video  download only these asset types; -all: every type");
		System.out.println("  -n                  no log file (teleporter.log in delivery_message_root)");
	}
}
