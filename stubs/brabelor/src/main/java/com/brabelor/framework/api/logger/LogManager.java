// Stand-in for the platform's logger factory (com.brabelor.framework).
package com.brabelor.framework.api.logger;

public class LogManager {
	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getName());
	}
}
