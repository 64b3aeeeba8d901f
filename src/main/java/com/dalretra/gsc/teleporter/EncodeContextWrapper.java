/*
 * Adapts an EncodeContext to the ProCoContext interface, so that one encode can run as a
 * ProCoContext task.
 */
package com.dalretra.gsc.teleporter;

import com.dalretra.gsc.teleporter.jTeleporter1.proCoLib.ProCoContext;

public class EncodeContextWrapper implements ProCoContext
{
	EncodeContext encContext = null; 
	
	public EncodeContextWrapper ( EncodeContext ec )
	{
		encContext = ec;
	}
	
	/**
	 * The argument is unused, and any exception from processEncode propagates to the caller
	 * unchanged.
	 */
	public void execute(Object object) throws Exception
	{
	    // wrapped EncodeContext object is processed thru thread pool
        encContext.processEncode();
	}
}
