/*
 * Downloads the files of one order and tracks them until every selected file has either finished
 * or failed, then writes a delivery ticket XML and optionally tells the content site the order was
 * received. setNumFilesToDownload and downloadAllFiles walk the asset map with the same selection
 * rule, so the counter's total matches the number of EncodeContexts started. Downloads run on the
 * caller thread or, once setThreadPool is called, on a pool. encodeFinished and encodeFailed
 * update the shared SerialCounter and call finishOrder, which acts only when done plus errors
 * reaches the selected count.
 */
package com.dalretra.gsc.teleporter;

import com.dalretra.gsc.teleporter.assetmap.AssetMapAssetHelper;
import com.dalretra.gsc.teleporter.assetmap.AssetMapFileHelper;
import com.dalretra.gsc.teleporter.assetmap.AssetMapHelper;
import com.dalretra.gsc.teleporter.assetmap.AssetType;
import com.dalretra.gsc.teleporter.jTeleporter1.proCoLib.ProCoContext;
import com.dalretra.gsc.teleporter.jTeleporter1.proCoLib.ProCoQueuePool;
import com.dalretra.gsc.teleporter.jTeleporter1.utils.TimeFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class OrderContext {
	///////////////////////////////////////////////////////////////////////////////////////////////////
	// class members, variables
	///////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * turn on order auto-accept feature
	 */
	private boolean bAutoAcceptOrder;

	/**
	 * Whether or not to download encodes.  If true, not encodes will be downloaded, default = false
	 */
	private boolean isCheckOnly;
	
	/**
	 * when downloading encode files, we need some reasonable number of retries - when an error occurs and the
	 * network connection break, for example
	 */
	private int numRetries;

	/**
	 * number of files to download in this order
	 */
	private int numFilesToDownload;

	/**
	 * the original "order Id" we were given
	 */
	private String orderId;
	
	/**
	 * The batch ID actually assigned
	 */
	private String batchId;

	/**
	 * where the asset map file downloaded from content site or passed locally is located.
	 */
	private String assetMapFilePath;
	
	/**
	 * Where the final delivery xml will go.
	 */
	private String deliveryMessageRootFolder;

	/**
	 * how we should bundle the files we have downloaded
	 */
	private Bundler bundler;

	/**
	 * the map we are processing
	 */
	private AssetMapHelper assetMap;

	/**
	 * The assets in the asset map.
	 */
	private AssetMapAssetHelper[] assets;
	
	/**
	 * The delivery settings.
	 */
	private Map<DeliverySettingType, DeliverySetting> deliverySettings;
	
	/**
	 * The order type.
	 */
	private OrderType orderType;
	
	/**
	 * Null until setThreadPool is called; it decides whether downloads run queued or inline, and
	 * its thread count is reported in the ticket.
	 */
	private ProCoQueuePool threadPool;
	
	private TeleporterConfig teleporterConfig;
	
	/**
	 * Only stored here and handed back by getUniqueSessionIdHolder.
	 */
	private UniqueSessionIDHolder globalSessionIdHolder;
	
	/**
	 * Count is the number of selected files, and done and errors grow as encodes report back;
	 * finish detection and the ticket totals read all three.
	 */
	private SerialCounter encodesCounter;
	/**
	 * Set in init; the ticket's time_span is measured from this moment.
	 */
	private Date m_StartTime;

	private Logger log = Logger.getLogger(OrderContext.class);

	/**
	 * OrderContext constructor
	 * 
	 * @param oid  The orderId passed from the call, if it is for an order download
	 * @param bid  The batchId of the order downloaded
	 */
	public OrderContext(String oid, String bid, AssetMapHelper assetMap, OrderType orderType,
			                TeleporterConfig config) {
		orderId = oid;
		batchId = bid;
		this.assetMap = assetMap;
		assets = assetMap.getAssets();
		// Built from the delivery message root and the batch ID: root "out" and batch "B7" give
		// the absolute form of out/fulfillment_B7.xml.
		assetMapFilePath = 
			new File(config.getDeliveryMessageRoot(), String.format("fulfillment_%s.xml", batchId)).getAbsolutePath();
		this.orderType = orderType;
		init(orderType, config);
	}
	

	private void init(OrderType orderType, TeleporterConfig config) {
		teleporterConfig = config;
		bAutoAcceptOrder = config.getAcceptOrder();
		deliveryMessageRootFolder = config.getDeliveryMessageRoot();
		numRetries = config.getNumDownloadRetries();
		encodesCounter = new SerialCounter();
		// The bundler chosen for the order type supplies each file's destination folder and its
		// accept and override flags.
		bundler = BundlerFactory.getBundler(orderType, config);
		// This is the config's own map object, so later download-flag changes made through the
		// config also change which files this order selects.
		deliverySettings = config.getDeliverySettings();
		m_StartTime = new Date();
	}
	
	/**
	 * Downloads all files in the assetMap for which it cans, according to the appropriate settings.
	 */
	public void downloadFiles() throws Exception {
		
		// Counting first sets the counter total before any encode can report back.
		setNumFilesToDownload();
		
		// With nothing selected no encode ever runs, so the ticket is written here: done 0 plus
		// errors 0 equals 0, and done 0 equals count 0, so the ticket says Delivered, and the
		// order is accepted when auto-accept is on.
		if (numFilesToDownload == 0) {
			log.info("No files to download.");
			finishOrder();
		}
		
		// When the count is zero this loop selects nothing and starts no downloads.
		downloadAllFiles();
	}
	
	public void setNumFilesToDownload() {
		int numFiles = 0;

		// Must use the same selection rule as downloadAllFiles; if they disagree, done plus errors
		// never equals numFilesToDownload or equals it too early.
		for (AssetMapAssetHelper asset : assets) {
			
			for (AssetMapFileHelper fileHelper : asset.getAssetFiles()) {

				AssetType type = fileHelper.getAssetType();
				DeliverySettingType deliverySettingType = DeliverySettingType.getDeliverySettingType(type);
				// An asset type with no configured setting yields null, which downloadAssetType
				// treats as "skip".
				DeliverySetting deliverySetting = deliverySettings.get(deliverySettingType);
				if (downloadAssetType(fileHelper, deliverySetting))
					numFiles ++;
				
			}
		}

		numFilesToDownload = numFiles;
		encodesCounter.setCount(numFiles);
	} //setNumFilesToDownload()

	private void downloadAllFiles() throws IOException, DocumentException, Exception {
		for (AssetMapAssetHelper asset : assets) {
			
			for (AssetMapFileHelper fileHelper : asset.getAssetFiles()) {

				AssetType type = fileHelper.getAssetType();
				DeliverySettingType deliverySettingType = DeliverySettingType.getDeliverySettingType(type);
				DeliverySetting deliverySetting = deliverySettings.get(deliverySettingType);
				if (downloadAssetType(fileHelper, deliverySetting)) {
					
					// Each selected file gets its own EncodeContext holding this OrderContext; the
					// folder comes from the bundler per asset, and the accept and override flags
					// come from it per asset type.
					EncodeContext downloadContext = new EncodeContext(fileHelper, teleporterConfig, this);
					downloadContext.setIsCheckOnly(isCheckOnly());
					downloadContext.setDownloadFolder(bundler.getDestinationRoot(batchId, asset));
					downloadContext.setAcceptEncode(bundler.markDownloadReceived(asset.getAssetType()));
					downloadContext.setOverrideReceived(bundler.overrideReceived(asset.getAssetType()));
					
					startDownload(downloadContext);
				}
			}
		}
	}
	
	private void startDownload(final EncodeContext encodeContext) 
		throws IOException, DocumentException, Exception {
		
		// With a pool the encode is queued and this returns at once; without one, each file is
		// processed inline before the loop moves on.
		if (threadPool != null) {
			threadPool.placeContext(new ProCoContext() {
				public void execute(Object o) throws Exception {
					encodeContext.processEncode();
				}
			});
		} else {
			encodeContext.processEncode();
		}
	} 

	/**
	 * Synchronized together with encodeFailed, so that counter updates and the finish check from
	 * pool threads happen one at a time; only the call that brings done plus errors up to the
	 * total writes the ticket.
	 */
	public synchronized void encodeFinished() throws DocumentException, IOException, URISyntaxException {
		encodesCounter.incrementDone();
		printStatus();
		finishOrder();
	}
	
	/**
	 * Returns true once finished. Example with 3 selected files: 2 done and 1 error makes 3, so it
	 * is finished, but done 2 differs from count 3, so there is no accept and the ticket says
	 * Tried.
	 */
	public boolean finishOrder() 
	    throws URISyntaxException {
		if (isOrderFinishedDownloading() == true) {
			if (encodesCounter.getDone() == encodesCounter.getCount()) {
				if (bAutoAcceptOrder) {							
				
					try {
						acceptOrder();
					} catch (IOException ex) {
						log.error("Error attempting to mark order accepted.");
						// An accept failure propagates as a RuntimeException, so the ticket is not
						// written on that call.
						throw new RuntimeException(ex);
					}
				}
				log.info(String.format("Order %s done.", batchId));
				writeOrderTicketDom4j(true);
			} else {
				if (bAutoAcceptOrder)
					log.error(String.format("Order %s will not be marked as received because at least one file failed to download.", orderId));
				writeOrderTicketDom4j(false);
			}
			return true;
		}
		
		return false;
	}

	private boolean isOrderFinishedDownloading() {
		// Errors count toward completion, so an order with failed files still reaches the end.
		boolean bNoMoreEncodes = (numFilesToDownload == (encodesCounter.getDone() + encodesCounter.getErrors()));
		return bNoMoreEncodes;
	}


	public void acceptOrder() throws IOException, URISyntaxException {
		
		// We don't mark metadata snapshots as received.
		if (orderType != OrderType.METADATA_SNAPSHOT) {
			
			// Metadata snapshot orders never reach the server call. The log line comes before the
			// request, so it is written even if readUrl throws.
			String strAcceptUrl = composeAcceptUrl();
			log.info(String.format("Order %s marked as received.", orderId));
			NetHelper.readUrl(strAcceptUrl, 
							  teleporterConfig.getContentSiteBaseUrl(), 
							  teleporterConfig.getUserName(), 
							  teleporterConfig.getPassword());
		}
	}
	
	public void setIsCheckOnly(boolean isCheckOnly) {
		this.isCheckOnly = isCheckOnly;
	}

	public boolean isCheckOnly() {
		return isCheckOnly;
	}

	/**
	 * Composes the URL used by Teleporter to notify the server that the order
	 * has been marked as complete.
	 */
	private String composeAcceptUrl() {
		// The base URL is followed by the client version segment; order "42" gives
		// <base>/<VERSION>/OrderReceived.aspx?order_id=42. It uses orderId, not batchId.
		String strUrl = String.format("%s/%s/OrderReceived.aspx?order_id=%s", 
				teleporterConfig.getContentSiteBaseUrl(), TeleporterVersion.VERSION, orderId);
		return strUrl;
	}

	private void printStatus() {
		log.info(String.format("Order ID: %s Count: %d Done: %d Err: %d", batchId, 
				encodesCounter.getCount(), encodesCounter.getDone(), encodesCounter.getErrors()));
	}
	
	/**
	 * A file is selected only when its type has a setting with downloads on, and it is either not
	 * yet received or the setting overrides received; a received file with override off is
	 * skipped.
	 */
	private boolean downloadAssetType(AssetMapFileHelper fileHelper, DeliverySetting deliverySetting) {
		
		return (deliverySetting != null && 
				deliverySetting.getDownloadFiles() && 
				(!fileHelper.isAssetReceived() ||
				 deliverySetting.getOverrideReceived()));
	}
	
	/**
	 * Writes the status of this order to the delivery message file.
	 */
	@SuppressWarnings("unchecked")
	public void writeOrderTicketDom4j(boolean bFinished) {
		
		// With no delivery message root configured, no ticket is written at all.
		if (deliveryMessageRootFolder == null || deliveryMessageRootFolder.length() <= 0)
			return;
		
		// The name depends only on the batch, so each call for this order overwrites the previous
		// ticket.
		String deliveryMessageFileName = String.format("delivery_%s.xml", batchId);
	    File deliveryMessageFile = new File(deliveryMessageRootFolder, deliveryMessageFileName);
	    
	    Date now = new Date();
	    // Elapsed milliseconds since init, formatted by TimeFormatter below.
	    long timeSpan = now.getTime() - m_StartTime.getTime();
	    
	    Document orderTicketDocument = DocumentHelper.createDocument();
	    
	    Element orderTicket = orderTicketDocument.addElement("order_ticket");
	    
	    Element orderIdElem = orderTicket.addElement("order_id");
	    orderIdElem.setText(batchId);
	    
	    Element assetMapElem = orderTicket.addElement("asset_map");
	    assetMapElem.setText(assetMapFilePath);
	    
	    Element dateElem = orderTicket.addElement("date");
	    // Month/day/four-digit year followed by the 12-hour time with seconds and AM/PM.
	    dateElem.setText(String.format("%1$tm/%1$td/%1$tY %1$tr", now));
	    
	    Element timeSpanElem = orderTicket.addElement("time_span");
	    timeSpanElem.setText(String.format("%s", TimeFormatter.formatTime(timeSpan)));
	    
	    Element stateElem = orderTicket.addElement("state");
	    // The finishOrder caller passes true only when every selected file finished without error.
	    if (bFinished)
	    	stateElem.setText("Delivered");
	    else
	    	stateElem.setText("Tried");
	    
	    Element filesElement = orderTicket.addElement("files");
	    
	    Element filesAll = filesElement.addElement("all");
	    filesAll.setText(String.valueOf(encodesCounter.getCount()));
	    
	    Element filesDone = filesElement.addElement("done");
	    filesDone.setText(String.valueOf(encodesCounter.getDone()));
	    
	    Element filesErrors = filesElement.addElement("errors");
	    filesErrors.setText(String.valueOf(encodesCounter.getErrors()));
	    
	    Element optionsElement = orderTicket.addElement("options");
	    
	    Element retryCounter = optionsElement.addElement("retry_counter");
	    retryCounter.setText(String.valueOf(numRetries));
	    
	    Element threads = optionsElement.addElement("threads");
	    // Without a pool, downloads ran inline, so one thread is reported.
	    if (this.threadPool != null)
	    	threads.setText(String.valueOf(this.threadPool.threadCount()));
	    else
	    	threads.setText("1");
	    
	    Element acceptOrders = optionsElement.addElement("accept_orders");
	    acceptOrders.setText(String.valueOf(bAutoAcceptOrder));
	    
	    Element bundleOptions = optionsElement.addElement("bundle_by");
	    // Uses the bundler's settings rather than this order's map, and lists only those with
	    // downloads enabled.
	    DeliverySetting[] deliverySettings = bundler.getDeliverySettings();
	    for (DeliverySetting deliverySetting : deliverySettings) {
	    	
	    	if (!deliverySetting.getDownloadFiles())
	    		continue;
	    	
	    	Element setting = bundleOptions.addElement("setting");
	    	setting.addAttribute("type", deliverySetting.getDeliverySettingType().toString());
	    	
	    	Element destFolder = setting.addElement("destination_root");
	    	destFolder.setText(deliverySetting.getDestinationRoot());
	    	
	    	boolean markFilesReceived = deliverySetting.getMarkFilesAccepted();
	    	Element markReceived = setting.addElement("accept_files");
	    	markReceived.setText(String.valueOf(markFilesReceived));
	    }	    	    

	    // A write failure is only logged, so finishOrder still returns true.
	    try {
		    OutputFormat format = OutputFormat.createPrettyPrint();
		     
		    XMLWriter writer = new XMLWriter( new FileOutputStream(deliveryMessageFile), format );
		    try {
		    	writer.write( orderTicket );
		    } finally {
		    	// Closing in finally releases the file stream even when the write throws.
		    	writer.close();
		    }
	    } catch (IOException ioe) {
	    	log.error(String.format("Could not write delivery message to %s.", deliveryMessageRootFolder), ioe);
	    }
	    
	}

	/**
	 * Tell OrderContext that an encode has failed.
	 */
	public synchronized void encodeFailed()
	    throws URISyntaxException {
		// A failure still moves done plus errors toward the total, so the order can finish, but
		// done stays below count and the ticket says Tried.
		encodesCounter.incrementErrors();
		printStatus();
		finishOrder();
	}

	/**
	 * A collection of the delivery setting names
	 */
	public Collection<DeliverySettingType> getDeliverySettingNodeNames() {
		// Returns the map's live key set rather than a copy.
		return deliverySettings.keySet();
	}
	
	/**
	 * Gets the delivery settings.
	 */
	public Map<DeliverySettingType,DeliverySetting> getDeliverySettings() {
		return deliverySettings;
	}

	/**
	 * Gets the Order ID.
	 */
	public String getOrderId() {
		return orderId;
	}
	
	/**
	 * Sets the teleporter configuration object.
	 */
	public void setTeleporterConfig(TeleporterConfig config) {
		this.teleporterConfig = config;
	}
	
	public void setThreadPool(ProCoQueuePool threadPool) {
		this.threadPool = threadPool;
	}
	
	public void setUniqueSessionIdHolder(UniqueSessionIDHolder globalSessionIDHolder) {
		this.globalSessionIdHolder = globalSessionIDHolder;
	}
	
	public UniqueSessionIDHolder getUniqueSessionIdHolder() {
		return this.globalSessionIdHolder;
	}
	
	public int getNumFilesToDownload() {
		return numFilesToDownload;
	}

	public AssetMapHelper getAssetMap() {
		return assetMap;
	}

	public String getBatchId() {
		return batchId;
	}
	
	/**
	 * Gets the class that will properly bundle the files that are downloaded.
	 */
	public Bundler getBundler() {
		return bundler;
	}

	
	/**
	 * Builds a small sample document with three var elements and writes it three times: compact
	 * and pretty to the console, then pretty to a file.
	 */
	public static void main(String[] args) throws IOException {
		
		Document d = DocumentHelper.createDocument();

        String[] vars = { "a", "b", "c"};
		Element e = d.addElement("order");
        int i = 0;
        for (String var : vars) {
        	Element setting = e.addElement("var");
        	// Ids are one-based: "a" gets 1 and "c" gets 3.
        	String index = String.valueOf(i+1);
        	setting.addAttribute("id", index);
        	setting.addText(var);

        	i++;
        }
        
        System.out.println(d.asXML());
        
        OutputFormat format = OutputFormat.createPrettyPrint();
        XMLWriter writer = new XMLWriter( System.out, format );
        writer.write( d );
        
        // Only this third writer is closed, which flushes the file.
        writer = new XMLWriter( new FileWriter(new File("c:\\documents and settings\\someuser\\desktop\\test.xml")), format );
        writer.write( d );
        writer.close();
	}
	
}
