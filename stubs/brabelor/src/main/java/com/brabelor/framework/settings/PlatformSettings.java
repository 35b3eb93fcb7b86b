// Stand-in for the platform's configuration store (com.brabelor.framework): settings come from
// brabelor.properties on the classpath; a JVM system property of the same key overrides a value.
package com.brabelor.framework.settings;

import java.io.InputStream;
import java.util.Properties;

public final class PlatformSettings {
	private static Properties file;

	private PlatformSettings() {
	}

	private static synchronized Properties file() {
		if (file == null) {
			file = new Properties();
			try (InputStream in = PlatformSettings.class.getClassLoader().getResourceAsStream("brabelor.properties")) {
				if (in != null) {
					file.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
				}
			} catch (java.io.IOException e) {
				throw new IllegalStateException("brabelor.properties unreadable", e);
			}
		}
		return file;
	}

	public static String get(String key) {
		return System.getProperty(key, file().getProperty(key));
	}

	public static String get(String key, String def) {
		String v = get(key);
		return v == null ? def : v;
	}
}
