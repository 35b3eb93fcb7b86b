// Stand-in for the platform's web-resource path lookup (com.brabelor.framework): paths relative to
// the setting "web.root" (default: working folder).
package com.brabelor.framework.api.util;

import com.brabelor.framework.settings.PlatformSettings;

import java.io.File;

public class WebResourceLoader {
	public static String getResourcePath(String relative) {
		String root = PlatformSettings.get("web.root", System.getProperty("user.dir"));
		return new File(root, relative).getPath() + File.separator;
	}
}
