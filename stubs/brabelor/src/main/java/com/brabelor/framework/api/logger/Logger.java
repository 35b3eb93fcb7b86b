// Stand-in for the platform's logger (com.brabelor.framework): writes to java.util.logging.
package com.brabelor.framework.api.logger;

import java.util.logging.Level;

public class Logger {
	private final java.util.logging.Logger jul;

	Logger(String name) {
		this.jul = java.util.logging.Logger.getLogger(name);
	}

	public void log(String message) {
		jul.log(Level.INFO, message);
	}

	public void log(String message, Throwable t) {
		jul.log(Level.WARNING, message, t);
	}

	public void debug(String message) {
		jul.log(Level.FINE, message);
	}
}
