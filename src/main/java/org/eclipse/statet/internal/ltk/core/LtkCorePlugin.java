package org.eclipse.statet.internal.ltk.core;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.statet.jcommons.lang.NonNullByDefault;


/**
 * Logs the errors of the LTK core. No OSGi framework runs here, so the errors go to the JDK's
 * logging, whose default handler prints them with their stack trace to the standard error.
 */
@NonNullByDefault
public final class LtkCorePlugin {
	
	
	private static final Logger LOGGER= Logger.getLogger(LtkCorePlugin.class.getName());
	
	
	public static void logError(final String message, final Throwable e) {
		LOGGER.log(Level.SEVERE, message, e);
	}
	
	
	private LtkCorePlugin() {
	}
	
}
