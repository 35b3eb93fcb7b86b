// Stand-in for the platform's XML settings reader (com.brabelor.framework): XPath over a file.
package com.brabelor.framework.api.util.file;

import com.brabelor.framework.api.exception.YssException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class XmlProcessor {
	private final Document doc;

	public XmlProcessor(String path) throws YssException {
		try {
			doc = new SAXReader().read(new File(path));
		} catch (Exception e) {
			throw new YssException("XML读取失败: " + path, e);
		}
	}

	public List<Element> getNodes(String xpath) {
		List<Element> list = new ArrayList<Element>();
		for (Node n : doc.selectNodes(xpath)) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}
}
