package com.dalretra.gsc.teleporter;

import com.dalretra.gsc.teleporter.jTeleporter1.utils.InputParamsParser;
import com.dalretra.gsc.teleporter.jTeleporter1.utils.TimeFormatter;

import org.apache.log4j.Logger;

public class ExtractOrdersCommand implements Command {

	private JTeleporter tele;
	private InputParamsParser ipp;
	private Logger log = Logger.getLogger(ExtractOrdersCommand.class);

	/**
	 * An ExtractOrdersCommand may be invoked by users from the command line and
	 * is intended to pull all available or the given orders from the content site
	 * 
	 * @param teleporter
	 * @param ipp
	 */
	public ExtractOrdersCommand(JTeleporter teleporter, InputParamsParser ipp) {
		tele = teleporter;
		this.ipp = ipp;
	}

	public void execute() throws Exception {

		boolean bCheckOnly = ipp.checkExistence(Params.CHECK_FILES);

		// start the timer
		long startTime = System.currentTimeMillis();

		// This is set before the pool starts and orders are built, so every OrderContext created
		// below picks up check-only mode.
		tele.m_bCheckOnly = bCheckOnly; // set CRC checkonly mode

		tele.startPool(); // start pool, if there is one

		String oidValue = ipp.getValue(Params.ORDER_DOWNLOAD);

		try {
			// The all-orders keyword matches regardless of case. Any other value is treated as a
			// list of order ids.
			if (oidValue.equalsIgnoreCase(Params.ORDER_DOWNLOAD_ALL)) {
				if (ipp.checkExistence(Params.EXPRESS_ORDERS_ONLY)) {
					tele.extractAllOrders(Params.EXPRESS_ORDERS_ONLY);
				} else if (ipp.checkExistence(Params.NO_EXPRESS_ORDERS_ONLY)) {
					tele.extractAllOrders(Params.NO_EXPRESS_ORDERS_ONLY);
				} else {
					tele.extractAllOrders(Params.ALL_ORDERS);
				}
			} else {
				extractOrders(oidValue);
			}
		} finally {
			// finishPool runs even when extraction throws.
			tele.finishPool(); // finish the pool, if there is one
		}

		// output elapsed time
		long elapsed = System.currentTimeMillis() - startTime;
		log.info(String.format("%s elapsed.", TimeFormatter.formatTime(elapsed)));
	}

	/**
	 * extract a group of orders
	 * 
	 * @param strOrderList
	 *            a batch of orders (delimited by , or ;) to extract
	 * @throws Exception
	 */
	public void extractOrders(String strOrderList) throws Exception {
		// "A1,B2;C3" yields three ids. "A1,,B2" passes an empty id through, while trailing empty
		// pieces are dropped by split.
		String[] vstrOrders = strOrderList.split("[;,]");
		for (String orderNum : vstrOrders) {
			tele.extractSingleOrder(orderNum);
		}
	}
}
