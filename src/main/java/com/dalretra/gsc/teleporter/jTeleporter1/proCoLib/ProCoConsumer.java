package com.dalretra.gsc.teleporter.jTeleporter1.proCoLib;

public class ProCoConsumer implements Runnable {
	ProCoProducer m_Producer;

	public ProCoConsumer(ProCoProducer prod) {
		m_Producer = prod;
	}

	/**
	 * This method is invoked by the containing Thread. It keeps asking the
	 * ProCoProducer who is the producer for a new context. We assume for now
	 * that when the ProCoProducer has no more work it will return a ProCoContext
	 * that will signal us to finish.
	 */
	public void run() {
		// getNextContext may block. The loop ends only on the shared null context.
		while (true) {

			// Get the next chunk of work
			ProCoContext ctx = m_Producer.getNextContext();

			// Compared by reference, so another ProCoNullContext instance would be executed rather
			// than stopping the thread.
			if (ctx == ProCoNullContext.value) {
				return;
			}

			// Exceptions from a context are ignored so the consumer keeps
			// running
			try {
				// Contexts always receive a null state.
				ctx.execute(null);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * This is a helper function meant to be a convenience when setting up
	 * Consumer objects and their containing Threads. It will be rare to make
	 * the Thread objects without a ProCoProducer and ProCoConsumer.
	 * 
	 * @param pr
	 *            The producer to associate with the Consumers
	 * @param nThreads
	 *            The number of threads to create
	 * @param bStart
	 *            Whether to start the threads immediately or not
	 * @return The Thread objects containing ProCoConsumer objects
	 */
	public static Thread[] createThreadPool(ProCoProducer pr, int nThreads,
			boolean bStart) {
		// Throws NegativeArraySizeException for a negative count. Zero gives an empty pool.
		Thread[] vco = new Thread[nThreads];
		for (int i = 0; i < vco.length; i++) {
			Thread th = new Thread(new ProCoConsumer(pr));
			vco[i] = th;
			// Threads are named T-0 to T-(n-1).
			vco[i].setName("T-" + String.valueOf(i));
			// When bStart is false, the caller must start every thread.
			if (bStart)
				th.start();
		}
		return vco;
	}
}
