// Stand-in for the platform's application context (com.brabelor.framework): list-head
// definitions by menu id, read from every listheads.properties on the classpath
// (menuId=key:title;key:title...). An undefined menu id gives null.
package com.brabelor.framework.api.context;

import com.brabelor.mvc.pojo.sysinit.HeadKey;
import com.brabelor.mvc.pojo.sysinit.ListHeadDtl;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AppContext {
	private static AppContext instance;
	private final Map<String, ListHeadDtl> heads = new HashMap<String, ListHeadDtl>();

	public static synchronized AppContext getInstance() {
		if (instance == null) {
			instance = new AppContext();
		}
		return instance;
	}

	private AppContext() {
		try {
			Enumeration<URL> urls = AppContext.class.getClassLoader().getResources("listheads.properties");
			while (urls.hasMoreElements()) {
				Properties p = new Properties();
				try (InputStream in = urls.nextElement().openStream()) {
					p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
				for (String menuId : p.stringPropertyNames()) {
					ListHeadDtl dtl = new ListHeadDtl(menuId);
					int order = 0;
					for (String col : p.getProperty(menuId).split(";")) {
						String[] kv = col.split(":", 2);
						if (!kv[0].trim().isEmpty()) {
							dtl.getHeadKeyList().add(new HeadKey(kv[0].trim(), kv.length > 1 ? kv[1].trim() : kv[0].trim(), order++));
						}
					}
					heads.put(menuId, dtl);
				}
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException("listheads.properties unreadable", e);
		}
	}

	public ListHeadDtl getListHeadMap(String menuId) {
		return heads.get(menuId);
	}
}
