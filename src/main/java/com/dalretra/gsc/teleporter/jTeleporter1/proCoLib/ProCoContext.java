/*
 * Unit of work; ProCoConsumer passes null as state and ignores thrown exceptions.
 */
package com.dalretra.gsc.teleporter.jTeleporter1.proCoLib;

public interface ProCoContext {
	public abstract void execute(Object oState) throws Exception;
}
