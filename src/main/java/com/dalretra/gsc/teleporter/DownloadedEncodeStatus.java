package com.dalretra.gsc.teleporter;

import org.apache.http.StatusLine;

/**
 * The outcome of an encode download: the HTTP status line of the response and
 * the content length the server announced for it.
 */
public class DownloadedEncodeStatus {

	private StatusLine statusLine;
	private long contentReferenceLength;

	/**
	 * Both values are stored as given. The length is the one the server announced, not a count of
	 * bytes received.
	 */
	public DownloadedEncodeStatus(StatusLine statusLine, long contentReferenceLength) {
		this.statusLine = statusLine;
		this.contentReferenceLength = contentReferenceLength;
	}

	public StatusLine getStatusLine() {
		return statusLine;
	}

	public long getContentReferenceLength() {
		return contentReferenceLength;
	}
}
