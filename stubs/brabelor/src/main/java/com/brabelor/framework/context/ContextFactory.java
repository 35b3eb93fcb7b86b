// Stand-in for the platform's context lookup (com.brabelor.framework): one context per thread,
// its user taken from the setting "context.user" (default "admin").
package com.brabelor.framework.context;

import com.brabelor.framework.settings.PlatformSettings;

public class ContextFactory {
	private static final ThreadLocal<Context> CURRENT = new ThreadLocal<Context>();

	public static Context getContext() {
		Context c = CURRENT.get();
		if (c == null) {
			c = new Context(PlatformSettings.get("context.user", "admin"));
			CURRENT.set(c);
		}
		return c;
	}
}
