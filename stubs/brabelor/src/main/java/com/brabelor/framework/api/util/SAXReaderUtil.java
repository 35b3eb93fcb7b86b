// Stand-in for the platform's XML file reader (com.brabelor.framework), on dom4j.
package com.brabelor.framework.api.util;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class SAXReaderUtil {
	public File getFile(String path) {
		return new File(path);
	}

	public Document readDocument(File file) throws DocumentException {
		return new SAXReader().read(file);
	}
}
