package com.dalretra.gsc.teleporter.jTeleporter1.proCoLib;

/**
 * One producer is shared by all consumer threads, so getNextContext must tolerate concurrent
 * calls.
 */
public abstract class ProCoProducer {
	/**
	 * Every ProCoProducer needs to supply the abstract function
	 * getNextContext(). The system relies on the ProCoProducer to supply the
	 * next chunk of work for the consumers. Consumers will stop when none are
	 * available by receiving the ProCoNullContext
	 */
	public abstract ProCoContext getNextContext();

}
