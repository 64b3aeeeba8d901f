/*
 * Bounded work queue with its own consumer threads: start launches them, callers queue contexts,
 * and finish sends one null context per thread then waits for each.
 */
package com.dalretra.gsc.teleporter.jTeleporter1.proCoLib;

public class ProCoQueuePool extends ProCoQueueProducer {

	Thread[] m_vConsumers = null;

	public ProCoQueuePool(int nMaxElements) {
		super(nMaxElements);
	}

	public void start(int nThreads) throws Exception {
		if (m_vConsumers != null)
			stop();
		clearQueue();
		m_vConsumers = ProCoConsumer.createThreadPool(this, nThreads, true);
	}

	public int threadCount() {
		// Throws NullPointerException before start has run.
		return m_vConsumers.length;
	}

	public void finish() throws Exception {
		if (m_vConsumers == null)
			return;

		for (int i = 0; i < m_vConsumers.length; i++) {
			placeContext(ProCoNullContext.value); // signal consumers to die
		}

		for (int i = 0; i < m_vConsumers.length; i++) { // each gets one
														// NullContext
			m_vConsumers[i].join();
		}
	}

	public void stop() throws Exception {
		// Pending work is dropped first so consumers reach the stop signals without running it.
		clearQueue();
		finish();
	}
}
