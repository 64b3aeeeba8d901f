package com.dalretra.gsc.teleporter;

import com.dalretra.gsc.teleporter.jTeleporter1.utils.XMLHelper;

import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Command object to request order information from the content site and
 * output order metadata to the console.
 * 
 * This class exists in parallel with ExtractOrdersCommand.  In fact, it may be better just to 
 * treat this as a flag to the ExtractOrdersCommad
 * 
 *
 */
public class GetOrderInfoCommand implements Command {

	private String priorityMode;
	private boolean bPrintSimpleFormat;
	private JTeleporter tele;
	private Logger log = Logger.getLogger(GetOrderInfoCommand.class);
	
	/**
	 * Constructor
	 * @param tele Teleporter API to make the request
	 * @param bPrintSimpleFormat whether to display a brief summary
	 * @param priorityMode order priority mode ("rush", "norush", otherwise all orders)
	 */
	public GetOrderInfoCommand(JTeleporter tele,
							   boolean bPrintSimpleFormat, String priorityMode) {
		this.tele = tele;
		this.bPrintSimpleFormat = bPrintSimpleFormat;
		this.priorityMode = priorityMode;
	}

	public void execute() throws Exception {
		Document orders;

		// Any mode other than the two express constants lists all orders.
		if (priorityMode.equals(Params.EXPRESS_ORDERS_ONLY)) {
			log.info("Getting available express orders.");
			orders = tele.getUserOrdersExpress();
		} else if (priorityMode.equals(Params.NO_EXPRESS_ORDERS_ONLY)) {
			log.info("Getting available non-express orders.");
			orders = tele.getUserOrdersNonExpress();
		} else {
			log.info("Getting available orders.");
			orders = tele.getUserOrders();
		}

		//how many orders?
		Element root = orders.getRootElement();

		// The path is relative to the root element: its orders child, then each order.
		List<Node> nodeList = root.selectNodes("orders/order");

		int numOrders = nodeList.size();

		if (1==numOrders)
			log.info(String.format("Found %d order.", numOrders));
		else
			log.info(String.format("Found %d orders.", numOrders));

		// The full format prints the whole response document. The simple format prints one line
		// per order with batch_id and xmlfile.
		if (!bPrintSimpleFormat) {
			System.out.println(orders.asXML());
		} else {
			//We just print out the order id and the fulfillment xml url.

			for (Node orderNode : nodeList) {
				System.out.printf("Order ID: %s, XML URL: %s\n",
						XMLHelper.getString(orderNode, "batch_id"),
						XMLHelper.getString(orderNode, "xmlfile"));
			}
		}
	}
	
	/**
	 * This runs both output formats using config.xml from the working directory.
	 */
	public static void main(String[] args) throws Exception {
		TeleporterConfig config = TeleporterConfig.getInstance("config.xml");
		JTeleporter tele = new JTeleporter(config);
		
		boolean bSimpleFormat = true;
		String priorityMode = Params.ALL_ORDERS;
		Command getOrderInfo = new GetOrderInfoCommand(tele, bSimpleFormat, priorityMode);
		getOrderInfo.execute();
		
		bSimpleFormat = false;
		getOrderInfo = new GetOrderInfoCommand(tele, bSimpleFormat, priorityMode);
		getOrderInfo.execute();
	}
}
