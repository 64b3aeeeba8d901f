package com.dalretra.gsc.teleporter;

import com.dalretra.gsc.teleporter.assetmap.AssetMapHelper;
import com.dalretra.gsc.teleporter.jTeleporter1.proCoLib.ProCoQueuePool;
import com.dalretra.gsc.teleporter.jTeleporter1.utils.XMLHelper;
import com.dalretra.gsc.teleporter.jTeleporter1.utils.XMLNodeHelper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;

/**
 * =============================================================================
 * 
 * Purpose: This program parses orders for asset download, fills the download
 * queue, accepts the encodes which have been downloaded
 * 
 *       =============================================================================
 */

public class JTeleporter {
	// data members
	int m_nThreads = 3;
	String m_Credentials = null;
	String m_strContentSiteBase = null;
	Document m_UserOrders;
	public boolean m_bCheckOnly = false; // only check CRC
	public ProCoQueuePool m_GlobalPool; // The global thread pool for downloads
	public UniqueSessionIDHolder m_GlobalSessionIDHolder; // The global session ID pool
	private TeleporterConfig teleporterConfig;

	private Logger log = Logger.getLogger(JTeleporter.class);

	public JTeleporter(TeleporterConfig teleConfig) throws Exception {
		this.teleporterConfig = teleConfig;
		this.configureTeleporter();
	}

	/**
	 * Extract a single order
	 * 
	 * @param orderId
	 *            order id to extract
	 * @throws Exception
	 */
	public void extractSingleOrder(String orderId) throws Exception {

		// Only the side effect is used here: the parsed response is stored in m_UserOrders, which
		// the XPath below searches.
		getUserOrder(orderId);

		// the order id is bound as a variable, not spliced into the expression
		XPath orderXPath = DocumentHelper.createXPath("//order[batch_id=$batchId]");
		SimpleVariableContext variables = new SimpleVariableContext();
		variables.setVariableValue("batchId", orderId);
		orderXPath.setVariableContext(variables);

		Node orderNode = orderXPath.selectSingleNode(m_UserOrders);

		if (orderNode == null) {
			throw new Exception(String.format(
					"There is no order with ID = %s.", orderId));
		}

		// process order.
		extractSingleOrder(orderNode);
	}

	/**
	 * Extract all orders
	 * 
	 * @throws Exception
	 */
	public void extractAllOrders(String priorityMode) throws Exception {
		// Only failures while fetching the order list are wrapped here. Per-order failures are
		// caught inside extractSingleOrder(Node).
		try {
			if (priorityMode.equals(Params.EXPRESS_ORDERS_ONLY)) {
				getUserOrdersExpress();
			} else if (priorityMode.equals(Params.NO_EXPRESS_ORDERS_ONLY)) {
				getUserOrdersNonExpress();
			} else
				getUserOrders();
		} catch (Exception e) {
			String msg = "Cannot obtain available order information from the content site."
					+ "Seek technical support!";
			throw new Exception(msg, e);
		}

		List<Node> ordersList = m_UserOrders.selectNodes("//order");

		for (Node node : ordersList) {
			// Each order catches its own failures, so one bad order does not stop the rest.
			extractSingleOrder(node);
		}
	}

	/**
	 * 
	 * @param xmlAsString
	 *            XML String containing order metadata downloaded from the content site
	 * @return result of DOM4J.parseText(xmlAsString)
	 * @throws Exception
	 */
	public Document getUserOrdersDocument(String xmlAsString) throws Exception {
		String[] errorString;

		try {
			// m_UserOrders is replaced on every fetch, so later lookups see only the most recent
			// response.
			m_UserOrders = DocumentHelper.parseText(xmlAsString);
			log.info("...parsing XML order information finished...");

			if ((m_UserOrders.getRootElement().selectNodes("orders/order"))
					.isEmpty()) {
				log.info("No order available.");
			}
		}

		// the response is not XML; log the error details it contains
		catch (DocumentException dE) {
			// Non-XML replies are split into rough fields. For example,
			// {"status":401,"message":"Bad credentials"} yields status:401 and message:Bad
			// credentials.
			errorString = xmlAsString.replaceAll("\"", "").replaceAll("\\{", "").replaceAll("\\}", "").split(",");

			log.error("ERROR when processing DOM4J (XML) document! This can be a nested error too.");
			log.error("Therefore some related details:");

			for (int i = 0; i < errorString.length; i++) {
				if (errorString[i].contains("status")) {
					log.error(errorString[i]);
				}

				else if (errorString[i].contains("error")) {
					log.error(errorString[i]);
				}

				else if (errorString[i].contains("message")) {
					log.error(errorString[i]);
					if (errorString[i].contains("Bad credentials")) {
						log.error("=> Please check \"user_name\" and \"user_password\" in config.xml!");
						// For bad credentials, a fresh DocumentException without a message is
						// thrown in place of the parse exception.
						throw new DocumentException();
					}
				}
			}
			throw dE;
		}

		log.info("...getting order information finished successfully.");
		return m_UserOrders;
	}

	private String readUrl(String strUrl) throws Exception {
		log.info("...URL creation finished...");
		String strXml = NetHelper.readUrl(strUrl,
				this.teleporterConfig.getContentSiteBaseUrl(),
				this.teleporterConfig.getUserName(),
				this.teleporterConfig.getPassword());
		log.info("...downloading XML order information finished...");
		return strXml;
	}

	public Document getUserOrders() throws Exception {
		log.info("Fetching XML order information for all orders...");
		// Resulting form: <base>/<VERSION>/GetOrders.aspx.
		String strUrl = m_strContentSiteBase + "/" + TeleporterVersion.VERSION
				+ "/GetOrders.aspx";
		return getUserOrdersDocument(readUrl(strUrl));
	}

	public Document getUserOrdersExpress() throws Exception {
		log.info("Fetching XML order information for all express orders...");
		String strUrl = m_strContentSiteBase + "/" + TeleporterVersion.VERSION
				+ "/GetExpressOrders.aspx";
		return getUserOrdersDocument(readUrl(strUrl));
	}

	public Document getUserOrdersNonExpress() throws Exception {
		log.info("Fetching XML order information for all non-express orders...");
		String strUrl = m_strContentSiteBase + "/" + TeleporterVersion.VERSION
				+ "/GetNonExpressOrders.aspx";
		return getUserOrdersDocument(readUrl(strUrl));
	}

	private Document getUserOrder(String batchID) throws Exception {
		log.info("Fetching XML order information for order " + batchID + "...");
		String strUrl = m_strContentSiteBase + "/" + TeleporterVersion.VERSION
				+ "/GetOrder.aspx?order_id=" + batchID;
		return getUserOrdersDocument(readUrl(strUrl));
	}

	// extract a single order from the HAL response
	private void extractSingleOrder(Node orderNode) {
		AvailableOrderHelper orderHelper = null;
		XMLNodeHelper nhOrder = null;

		try {
			nhOrder = new XMLNodeHelper(orderNode);
			orderHelper = new AvailableOrderHelper(nhOrder);

			String batchId = orderHelper.getBatchId();
			log.info(String.format("Downloading order %s.", batchId));

			String orderId = orderHelper.getHalOrderId();
			String fulfillmentXmlUrl = createVersionControlledUrl(orderHelper
					.getFulfillmentXmlUrl());

			OrderType orderType = orderHelper.getOrderType();

			AssetMapHelper assetMap = getAssetsInOrder(batchId, fulfillmentXmlUrl);

			OrderContext orderContext = new OrderContext(orderId, batchId,
					assetMap, orderType, this.teleporterConfig);
			// Pool, session holder and check-only mode must all be set before downloadFiles
			// starts.
			orderContext.setThreadPool(m_GlobalPool);
			orderContext.setUniqueSessionIdHolder(m_GlobalSessionIDHolder);
			orderContext.setIsCheckOnly(m_bCheckOnly); // apply the CRC checking
														// only

			// kick-off download with the appropriate strategy
			// (synchronous/async)
			orderContext.downloadFiles();

		} catch (Throwable t) {
			// orderHelper is null when the failure happens before it is built, so the message then
			// shows null as the id.
			String msg = String
					.format("Unrecoverable failure for order_id = %s.  The order has been skipped.",
							orderHelper != null ? orderHelper.getBatchId() : null);
			this.log.error(msg, t);
		}
	}

	// Get the HAL assetmap in an order
	private AssetMapHelper getAssetsInOrder(String batchID, String assetMapXmlUrl)
			throws Exception {
		// download the asset_map for this order
		String strDeliveryMessageRoot = this.teleporterConfig
				.getDeliveryMessageRoot();

		// There is one fulfillment file per batch, e.g. fulfillment_123.xml.
		String assetsXMLFileName = String.format("fulfillment_%s.xml", batchID);

		// create base folder if not already present
		File baseFolder = new File(strDeliveryMessageRoot);
		// mkdirs returns false when the folder already exists, so the result is not checked. A
		// real failure surfaces when saving.
		baseFolder.mkdirs();

		File assetMapFile = new File(strDeliveryMessageRoot, assetsXMLFileName);
		String assetMapFilePath = assetMapFile.getPath();

		// download the xml from HAL
		downloadFulfillmentXml(assetMapFilePath, assetMapXmlUrl);

		// extract assets from the fulfillment xml
		return getAssetsFromFulfillmentXml(assetMapFilePath);
	}

	private AssetMapHelper getAssetsFromFulfillmentXml(String assetMapFilePath)
			throws IOException {
		Document assetMap = null;

		try {
			Reader reader = new FileReader(assetMapFilePath);
			assetMap = XMLHelper.getXmlDocument(reader);
		} catch (DocumentException ex) {
			// chances are that the downloaded asset_map is cut off
			String msg = String.format(
					"Unable to load fulfillment xml at %s", assetMapFilePath);
			IOException ioe = new IOException(msg);
			// The original stack trace is kept, but the parse exception is not attached as the
			// cause.
			ioe.setStackTrace(ex.getStackTrace());
			throw ioe;
		}

		AssetMapHelper amh = new AssetMapHelper(assetMap.getRootElement());
		return amh;
	}

	/**
	 * Download the fulfillment xml, trying up to three times before the last
	 * exception is passed on.
	 */
	private void downloadFulfillmentXml(String assetsXMLFileToStoreTo,
			String assetMapXMLAddress) throws Exception {
		// There are three attempts with 100 ms pauses between them. The last exception is
		// rethrown.
		int nRetry = 3;

		while (nRetry > 0) {
			try {
				NetHelper.saveURL(assetMapXMLAddress, assetsXMLFileToStoreTo,
						m_strContentSiteBase,
						this.teleporterConfig.getUserName(),
						this.teleporterConfig.getPassword());
			} catch (Exception ee) {
				nRetry--;
				if (nRetry <= 0) {
					throw ee;
				}
				Thread.sleep(100); // be nice and wait a while before the next
									// retry
				continue;
			}
			// Reached only after a save that did not throw.
			break;
		}
	}

	public boolean startPool() throws Exception {
		// There is no pool in single-threaded mode, so this and finishPool return false and do
		// nothing.
		if (m_GlobalPool == null)
			return false;
		this.m_GlobalPool.start(this.m_nThreads);
		return true;
	}

	public boolean finishPool() throws Exception {
		if (m_GlobalPool == null)
			return false;
		m_GlobalPool.finish();
		return true;
	}

	private void configureTeleporter() throws Exception {
		m_strContentSiteBase = this.teleporterConfig.getContentSiteBaseUrl();

		// Single threaded/multi-threaded?
		setNumThreads();

		// no global pool?
		setGlobalPool();

		// create a global sessionID pool
		int nGSize = m_nThreads + 2;
		// The session pool holds two more ids than there are threads, e.g. 3 threads give 5 ids.
		m_GlobalSessionIDHolder = new UniqueSessionIDHolder(nGSize);

	}

	private void setGlobalPool() {
		// A thread count of one, zero or less means no pool.
		if (m_nThreads <= 1) {
			// Single Thread, we don't create a pool
			m_GlobalPool = null;

		} else {
			// create a global thread pool we use by default for all downloads,
			// sized for up to 64K pending downloads
			m_GlobalPool = new ProCoQueuePool(0x10000);
		}
	}

	private void setNumThreads() {
		// This is a config flag, teleporter can support multi-threading
		this.m_nThreads = this.teleporterConfig.getNumThreads();

		// The count is capped at 15 but has no lower bound.
		if (m_nThreads > 15) {
			System.out.println("The maximum number of threads allowed is 15.");
			m_nThreads = 15;
		}
	}
	
	private String createVersionControlledUrl(String strUrl) {
		String strArray[] = StringUtils.split(strUrl, '/');
		String result[] = new String[strArray.length + 2];
		
		int offset = 0;
		
		for (int i=0; i < strArray.length; i++) {
			if (i == 1) {
				offset++;
			} else if (i == 3) {
				result[i + offset] = TeleporterVersion.VERSION;
				offset++;
			}
			
			result[i + offset] = strArray[i];
		}
		
		return StringUtils.join(result, '/');
	}

	public static void main(String[] args) throws Exception {
		TeleporterConfig config = TeleporterConfig.getInstance("config.xml");
		JTeleporter tele = new JTeleporter(config);

		/* print the bundle-by setting of the TeleporterConfig for both values */

		config.setBundleBySetting("Product");
		System.out.println(tele.teleporterConfig.getBundleBySetting().toString());
		config.setBundleBySetting("AssetType");
		System.out.println(tele.teleporterConfig.getBundleBySetting().toString());
	}
}
