// Stand-in for the platform's list-column definition (com.brabelor.mvc): property key and title.
package com.brabelor.mvc.pojo.sysinit;

import java.io.Serializable;

public class HeadKey implements Serializable {
	private static final long serialVersionUID = 1L;
	private String key;
	private String text;
	private int order;

	public HeadKey() {
	}

	public HeadKey(String key, String text, int order) {
		this.key = key;
		this.text = text;
		this.order = order;
	}

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public int getOrder() { return order; }
	public void setOrder(int order) { this.order = order; }
}
