// Stand-in for the platform's file-store paths (com.brabelor.framework): <root>/<module>/, root =
// setting "filestore.root", else the "filestore" folder on the classpath.
package com.brabelor.framework.api.util;

import com.brabelor.framework.settings.PlatformSettings;

import java.io.File;
import java.net.URL;

public class FileStorePathUtil {
	private final String module;

	public FileStorePathUtil(String module) {
		this.module = module;
	}

	public String getFilePath() {
		String root = PlatformSettings.get("filestore.root");
		if (root == null) {
			URL url = FileStorePathUtil.class.getClassLoader().getResource("filestore");
			if (url != null && "file".equals(url.getProtocol())) {
				try {
					root = new File(url.toURI()).getPath();
				} catch (java.net.URISyntaxException e) {
					root = url.getPath();
				}
			} else {
				root = System.getProperty("user.dir") + File.separator + "filestore";
			}
		}
		return root + File.separator + module + File.separator;
	}
}
