package com.dalretra.gsc.teleporter.jTeleporter1.proCoLib;

/**
 * This class represents a special context of the Producer which functions as a
 * signal to the consumers that they need to stop working
 */
public class ProCoNullContext implements ProCoContext {

	/**
	 * Consumers stop only when they get this exact instance.
	 */
	public static ProCoNullContext value = new ProCoNullContext();

	/**
	 * This interface item requires an override. In this case there is no work to
	 * do.
	 */
	public void execute(Object oState) {
		// Do nothing
	}

}
