/*
 * Declares the native entry points of the keyword filter: setup and teardown per task type,
 * loading dictionaries from the database, from files or from an index file, and filtering files,
 * JSON database records or text. Their bodies come from the shared library that
 * KeyWordsFilterTransaction loads before it creates an instance.
 */
package com.ralvalor.iss;

public class FilterExecutor {
	public native int init(int taskType);
	
	public native int uninit(int taskType);
	
	public native int loadKeyWordDictFromDB(int taskType, int taskId);
	
	public native int flushKeyWordDict(int taskType);
	
	public native int loadKeyWordDict(int taskType, int taskId, String keyWordDictFileName, int charset);
	
	public native int reloadKeyWordDict(int taskType, int taskId, String keyWordDictFileName, int charset);
	
	public native int reloadAllKeyWordDict(int taskType, String keyWordDictIndexFileName, int charset);
	
	public native int removeKeyWordDict(int taskType);
	
	public native int executeFileFilter(int taskType, int taskId, String srcFileName,String dstFiletName, int action, int filterField);
	
	public native String executeDatabaseFilter(int taskType, int taskId, String srcJsonStr, int len, int action, String nofilterIndex, int charset, String msg);
	
	public native String executeTextContentFilter(int taskType, int taskId, String text, int text_len, int action, int charset);
}
