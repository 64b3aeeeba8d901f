/*
 * Producer backed by a fixed-capacity blocking queue: placeContext blocks while full and
 * getNextContext blocks while empty.
 */
package com.dalretra.gsc.teleporter.jTeleporter1.proCoLib;

import java.util.concurrent.ArrayBlockingQueue;

public class ProCoQueueProducer extends ProCoProducer {

	ArrayBlockingQueue<ProCoContext> m_Queue;
	int m_nMaxElements;

	public ProCoQueueProducer(int nMaxElements) {
		m_nMaxElements = nMaxElements;
		// A capacity below 1 makes ArrayBlockingQueue throw IllegalArgumentException.
		m_Queue = new ArrayBlockingQueue<ProCoContext>(m_nMaxElements);
	}

	@Override
	public ProCoContext getNextContext() {
		ProCoContext oContext;
		try {
			oContext = m_Queue.take();
		} catch (Exception e) {
			// An interrupted wait yields the null context, so the calling consumer stops.
			oContext = ProCoNullContext.value;
		}
		return oContext;
	}

	public void clearQueue() {
		m_Queue.clear();
	}

	public void placeContext(ProCoContext oContext) throws InterruptedException {
		m_Queue.put(oContext);
	}

}
