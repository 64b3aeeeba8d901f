/*
 * Holds one available order read from an XML node: batch id, order id, fulfillment XML URL and
 * file count, all kept as strings, plus an order type derived from the order id.
 */
package com.dalretra.gsc.teleporter;

import com.dalretra.gsc.teleporter.jTeleporter1.utils.XMLNodeHelper;

import org.dom4j.DocumentException;

public class AvailableOrderHelper {

	private String batchId;
	private String halOrderId;
	private String fulfillmentXmlUrl;
	private String fileCount;
	private OrderType type;

	/**
	 * Parses the XML text and delegates to the node constructor; a parse failure surfaces as
	 * DocumentException.
	 */
	public AvailableOrderHelper(String orderXml) throws DocumentException {
		this(XMLNodeHelper.loadHelperFromString(orderXml));
	}

	public AvailableOrderHelper(XMLNodeHelper orderNode) {
		
		batchId = orderNode.getString("batch_id");
		halOrderId = orderNode.getString("order_id");
		fulfillmentXmlUrl = orderNode.getString("xmlfile");
		fileCount = orderNode.getString("files");
		type = OrderType.getOrderType(halOrderId);
	}

	public String getBatchId() {
		return batchId;
	}

	public String getHalOrderId() {
		return halOrderId;
	}

	public String getFileCount() {
		return fileCount;
	}

	/**
	 * @return the fulfillmentXmlUrl
	 */
	public String getFulfillmentXmlUrl() {
		return fulfillmentXmlUrl;
	}

	/**
	 * @return the orderType
	 */
	public OrderType getOrderType() {
		return type;
	}

}
