package com.dalretra.gsc.teleporter;

import com.dalretra.gsc.teleporter.assetmap.AssetMapFileHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds information pertaining to the processing of an encode
 *
 */
public class EncodeContext 
{
    //members pertaining to the encode
	private int numRetries = 3;
    private boolean m_bAcceptEncodes =  false;	// mark encode received on the content site when true
    private boolean m_bOverrideEncode =  false;	// Override encode
    private boolean m_bCheckOnly =  false; // only check CRC
    private boolean isFileReceived; //whether this file was previously received
    private boolean logDownloadChecksums; //whether to output checksum data to the log file after downloading asests
    private String user;
    private String pw;
	private String downloadFolder;
    private String m_strDownloadLink =  "";
    private String m_strAcceptEncodeLink = "";
    private String fileName = "";
    private String taskID = "";
    private String expectedMD5 = "";
    private String assetType;
    private String contentSiteBaseUrl;
    
    //members pertaining to the order
    private String orderId;
    private OrderContext order;
    private Logger log = Logger.getLogger(EncodeContext.class);
    private UniqueSessionIDHolder m_sessionIDHolder;

    /**
     * 
     * @param fileHelper asset map file helper containing encode metadata
     * @param config client's Teleporter configuration
     * @param order OrderContext object housing this EncodeContext
     */
    public EncodeContext(AssetMapFileHelper fileHelper, TeleporterConfig config,
    		OrderContext order)
    {
    	// The configured count replaces the default of 3 and is the total number of download
    	// attempts. A value of zero or less means downloadEncode makes no attempt at all.
    	numRetries = config.getNumDownloadRetries();
    	
    	this.orderId = order.getOrderId();
    	this.fileName = fileHelper.getFileName();
    	this.taskID = fileHelper.getTaskId();
		// This is upper-cased so it can be compared with the upper-cased MD5 in verifyChecksum.
		// That makes hex letter case irrelevant.
		this.expectedMD5 = fileHelper.getChecksum().toUpperCase();
		this.assetType = fileHelper.getAssetTypeStr();
		this.isFileReceived = fileHelper.isAssetReceived();
		this.contentSiteBaseUrl = config.getContentSiteBaseUrl();
    	this.user = config.getUserName();
    	this.pw = config.getPassword();
    	this.m_sessionIDHolder = order.getUniqueSessionIdHolder();
    	this.order = order;
    	this.logDownloadChecksums = config.getLogDownloadChecksums();
		
		// Both URLs are built from the order id, task id, asset type and base URL assigned above.
		// These two calls must stay after those assignments.
		setDownloadUrl(fileHelper);
		setAcceptEncodeUrl();
    }
    
    /**
     * downloads an asset file from the content site.  After downloading, verifies
     * the checksum and, if enabled, tells the content site that the file has been received.
     * In check-only mode, only the checksum of the existing file is verified.
     * @throws Exception
     */
    public void processEncode() throws Exception
    {
    	//this file has no expected MD5.  It may have been improperly marked on the
    	//content site.
    	if(null == expectedMD5 || 0 == expectedMD5.length())
    	{
    		log.error(String.format("ERROR: No checksum found in fulfillment XML for '%s'",
    				this.fileName));
    		// With no checksum, the encode is counted as failed and then as finished, and no
    		// download is attempted.
    		this.order.encodeFailed();
    		finishEncode();
    		return;
    	}
    	
    	// Check-only mode only verifies a file already on disk. It never downloads or accepts, and
    	// this branch does not call finishEncode or return a session context.
    	if ( m_bCheckOnly )
    	{
    		if ( verifyChecksum() == false )
    		{
    			throw new Exception ( String.format ("%s ... CRC error", fileName) );
    		}
    	}
    	else
    	{
    		//If this file is already marked as downloaded, don't download it.
    		//user is responsible for ensuring this truth.
    		if(!this.isFileReceived)
    		{
				// downloadEncode itself calls finishEncode and returns the session context on
				// every exit path.
				downloadEncode();
    		}
    		else
    		{
    			log.info("Skip download: "+this.fileName+" already marked as received within the fulfillment xml.");
    			finishEncode();
    			m_sessionIDHolder.returnContext(m_sessionIDHolder.getContext());
    		}
    	}
    }

    /**
     * downloads an asset and returns when control can be passed forward.
     * 
     * @throws Exception
     */
    public void downloadEncode() throws Exception
    {
        // This session context is taken once and handed back on each exit: skip, final failure, or
        // after acceptEncode.
        String strEncodeFilePath = getFilePath();
        String strEncodeDownloadLink = m_strDownloadLink;
        String strSessionID = m_sessionIDHolder.getContext();
        
        // This counts total attempts. For example, 3 means at most three downloads with a 100 ms
        // pause between them.
        int nRetry = this.numRetries;
        
        while (nRetry > 0)
        {
        	log.info(String.format("Starts: %s",fileName));
            DownloadedEncodeStatus dess = null;
            try 
            {
            	File encodeFile = new File(strEncodeFilePath);
            	// An existing file is kept unless override is set.
            	if(!encodeFile.exists() || this.m_bOverrideEncode) //only do it, if it not already received (downloaded)
            	{
                    dess = NetHelper.saveURL(strEncodeDownloadLink, strEncodeFilePath, contentSiteBaseUrl, user, pw);
	                // Any bad result throws and renames the file to an error name. The next
	                // attempt therefore finds no file at this path and downloads again.
	                performDownloadStatusChecksAndRenaming(dess);
	                log.info(String.format("'%s' ... CRC OK.", this.fileName));
	                finishEncode();
	                break;
            	}
            	else
            	{
            		log.info("Skip download: "+this.fileName+" exists in target directory and 'override_received' config is set to '"+this.m_bOverrideEncode+"'.");
                    finishEncode();
                    m_sessionIDHolder.returnContext(strSessionID);
                    return;
            	}
        	}
            catch (Exception exc)
            {
                // failed.  If there are retries remaining, decrement nRetry and try again.
                nRetry--;
                log.error(String.format("%s caused a '%s' retries left: %d",
                		this.fileName, exc.getMessage(), nRetry));
                
                // Once attempts are used up, the order is marked failed. finishEncode and
                // acceptEncode are not called on this path.
                if ( nRetry <= 0 )
                {
                	m_sessionIDHolder.returnContext(strSessionID);
	                this.order.encodeFailed();
                    return;
                }
                
                try
                {
                	Thread.sleep ( 100 );	// be nice
                }
                catch (Exception ignore){}
            }
        }
        
        //file downloaded, accept encode (CRC validated before we get here)
        try
        {
        	// This is reached only through the break after a verified download. The finally block
        	// returns the session context even if accepting throws.
        	acceptEncode();
        }
        finally
        {
        	m_sessionIDHolder.returnContext(strSessionID);
        }
    }

    /**
     * The checks run in order: 4xx, 5xx, short file, then checksum. The first match wins, so the
     * MD5 is computed only when the earlier checks pass.
     */
    private void performDownloadStatusChecksAndRenaming(DownloadedEncodeStatus dess) throws Exception {
        // Check HTTP-Status without breaking download attempt
        //client error 4xx
        //server error 5xx

        String statusMessage = null;
        long downloadedFileLength = new File(getFilePath()).length();

        // Integer division gives the status class, e.g. 404 / 100 = 4.
        if(dess.getStatusLine().getStatusCode()/100 == 4) {
            statusMessage = String.format("bad HTTP status code %d (%s) for %s",
                    dess.getStatusLine().getStatusCode(),
                    dess.getStatusLine().getReasonPhrase(),
                    this.fileName);
        } else if(dess.getStatusLine().getStatusCode()/100 == 5) {
            statusMessage = String.format("bad HTTP status code %d (%s) for %s",
                    dess.getStatusLine().getStatusCode(),
                    dess.getStatusLine().getReasonPhrase(),
                    this.fileName);
        } else if(dess.getContentReferenceLength() > downloadedFileLength) {
            statusMessage = String.format("connection for %s was broken before download was finished",
                                            this.fileName);
        } else if(!verifyChecksum()){
            statusMessage = String.format("unexpected checksum for %s. Most likely " +
                                            "you've got the wrong asset version",
                                            this.fileName);
        }

        // A failed check always moves the file aside before throwing. If the rename fails, its
        // exception carries the original message.
        if(!StringUtils.isEmpty(statusMessage)) {
            renameEncodeFileName(statusMessage);
            throw new Exception(statusMessage);
        }
    }

    public boolean verifyChecksum() throws Exception {
    	String current = MD5Helper.computeFileMD5String(getFilePath()).toUpperCase();

    	if(logDownloadChecksums) {
    		log.info("Current checksum ("+this.fileName+"):  "+current);
    		log.info("Expected checksum ("+this.fileName+"): "+this.expectedMD5);
    	}

        return this.expectedMD5.equals(current);
    }

    public void renameEncodeFileName(String statusMessage) throws Exception {
        // For example, "clip.mov" becomes "__ERROR_clip.mov.err".
        String newErrorFileName = ("__ERROR_"+this.fileName+".err");
        String newErrorFilePath = StringUtils.replaceOnce(this.getFilePath(), fileName, newErrorFileName);

        log.info("Renaming "+this.fileName+" to "+newErrorFileName);

        try {
            // REPLACE_EXISTING lets a later failure overwrite an error file left by an earlier
            // attempt.
            Files.move(Paths.get(getFilePath()), Paths.get(newErrorFilePath), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new Exception("Exception while renaming encode file on file system with prior download " +
                    "issue. Renaming was started due to: "+statusMessage+". Details: "+e.getMessage());
        }
    }
    
    public void acceptEncode() throws Exception 
    {
        // The content site is told about receipt only when accepting is enabled. Otherwise this
        // does nothing.
        if (m_bAcceptEncodes)
        {
	        String msg = String.format("Marking %s received.", this.fileName);
	        this.log.info(msg);
	        NetHelper.readUrl(m_strAcceptEncodeLink,this.contentSiteBaseUrl, this.user, this.pw);
        }
    }
    
    public void finishEncode() throws Exception
    {
    	order.encodeFinished();
    }
    
    /**
     * 
     * @return String file path for this encode
     */
    public String getFilePath() {
		// downloadFolder must be set through setDownloadFolder first. With a null folder, File
		// resolves the name against the working directory.
		File file= new File(this.downloadFolder,fileName);
		return file.getAbsolutePath();
	}
	
	/**
	 * Set the flag denoting whether to mark encodes accepted
	 * @param bSetting
	 */
	public void setAcceptEncode ( boolean bSetting )
	{
		m_bAcceptEncodes = bSetting;
	}
	
	/**
	 * Set the folder where encodes should be downloaded
	 * @param strFolder
	 */
	public void setDownloadFolder ( String strFolder )
	{
		downloadFolder = strFolder;
	}
    
	/**
	 * Compute the download url for this asset
	 * @param assetMapFileHelper
	 */
	private void setDownloadUrl(AssetMapFileHelper assetMapFileHelper)
	{
		//offer alternate download url if present
		String ucsDownloadUrl = assetMapFileHelper.getUcsDownloadUrl();
		// A non-empty alternate URL is used exactly as given.
		if(null != ucsDownloadUrl && ucsDownloadUrl.length() != 0)
		{
			m_strDownloadLink = ucsDownloadUrl;
		}
		else //otherwise fall back to the hardcoded url
		{
	        // For example: <base>/<VERSION>/Download.aspx?order_id=7&type=video&task_id=42.
	        m_strDownloadLink = String.format("%s/%s/Download.aspx?order_id=%s&type=%s&task_id=%s",
	        		this.contentSiteBaseUrl,TeleporterVersion.VERSION,this.orderId,this.assetType,this.taskID);
		}
	}
	
	// Override Encode
	public void setOverrideReceived(boolean bOverrideReceived) {
		m_bOverrideEncode = bOverrideReceived;
	}	
	
	// Only check CRC
	public void setIsCheckOnly(boolean bIsCheckOnly) {
		m_bCheckOnly = bIsCheckOnly;
	}
	
    /**
     * compute the accept encode url for this asset
     */
    private void setAcceptEncodeUrl()
    {
        m_strAcceptEncodeLink = String.format("%s/%s/TaskReceived.aspx?order_id=%s&task_id=%s&type=%s",
        		this.contentSiteBaseUrl, TeleporterVersion.VERSION, this.orderId, this.taskID, this.assetType);
    }
}
