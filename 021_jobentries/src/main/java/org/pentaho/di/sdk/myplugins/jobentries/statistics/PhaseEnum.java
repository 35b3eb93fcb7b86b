/*
 * Numbers the stages a file passes through, from pre-download to success, each with a description.
 * It also maps an int code back to its stage.
 */
package org.pentaho.di.sdk.myplugins.jobentries.statistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum PhaseEnum {
	UNKNOWN(-1,"未知"),
	PRE_DOWNLOAD(0,"下载前处理，包括:要删除文件或目录、所有要创建的目录"),
	DOWNLOAD(1,"文件下载"),
	FILE_TYPE_CHECK(2,"文件类型检测"),
	VIRUS_DETECTION(3,"病毒检测"),
	KEYWORD_FILTER(4,"关键字过滤"),
	UPLOAD(5,"上传"),
	SUCCESS(6,"成功处理")
	;

	private final int code;

	private String message;

	/**
	 * No constant uses this constructor, and it would leave message null.
	 */
	PhaseEnum(final int code) {
		this.code = code;
	}

	PhaseEnum(final int code, final String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * 获取枚举码
	 */
	public int code() {
		return code;
	}

	/**
	 * 获取枚举描述信息
	 */
	public String message() {
		return message;
	}

	/**
	 * 缓存所有阶段码的集合
	 */
	private static Map<Integer, PhaseEnum> codes = new ConcurrentHashMap<>();

	static {
		// Fills the lookup once, when the class loads. Codes are distinct, so each constant gets
		// its own key.
		for (PhaseEnum phase : PhaseEnum.values()) {
			codes.put(phase.code(), phase);
		}
	}


	public static PhaseEnum valueOf(int code) {
		// Unlisted codes fall back to UNKNOWN. For example, valueOf(9) gives UNKNOWN, while
		// valueOf(5) gives UPLOAD. This int overload sits beside the enum's built-in
		// valueOf(String).
		return codes.get(code) == null ? UNKNOWN : codes.get(code);
	}

}
