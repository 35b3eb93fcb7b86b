/*
 * Wraps FilterExecutor's native calls behind one shared executor. Class initialization loads the
 * native keyword-filter library, records whether loading succeeded, and creates the executor
 * whatever the result. kwfTransactionInit returns -1 instead of calling native code when the
 * library is absent. The remaining methods pass their arguments through unchanged and return the
 * native result.
 */
package com.ralvalor.iss;

import java.util.logging.Logger;

public class KeyWordsFilterTransaction {
	private static final Logger log = Logger.getLogger(KeyWordsFilterTransaction.class.getName());	
	/**
	 * Set in both branches of the static block, so it is never null when kwfTransactionInit
	 * unboxes it for the comparison.
	 */
	private static Boolean isDllLoad;
    private static FilterExecutor fer;
	static {
		String dllPath = "/usr/local/xdja-fdap/lib/libkeywordfilter.so";
		try {
            System.load(dllPath);
            isDllLoad=true;
        } catch (UnsatisfiedLinkError e) {
            log.severe("Cannot load " + dllPath + " library:  " + e.toString());
            isDllLoad=false;
        }
		// Created even when loading failed, and every wrapper, static or instance, goes through
		// this one shared object.
		fer= new FilterExecutor();
	}
	
	public static int kwfTransactionInit(int filter_type){
		if (isDllLoad == false) {
			return -1;
		}
		return fer.init(filter_type);
	}
	
	public static int kwfTransactionUninit(int filter_type){
		return fer.uninit(filter_type);	
	}
	
	public static int kwfLoadDictFromDB(int task_type, int task_id){
		return fer.loadKeyWordDictFromDB(task_type, task_id);
	}
	
	public static int kwfFlushDict(int task_type){
		return fer.flushKeyWordDict(task_type);
	}
	
	/**
	 * Although this is an instance method, it uses the static executor, so the result doesn't
	 * depend on which instance is called.
	 */
	public int kwfLoadDict(int filter_type, int task_id, String dict_path, int charset){
		return fer.loadKeyWordDict(filter_type, task_id, dict_path, charset);
	}

	public int kwfReloadDict(int filter_type, int task_id, String dict_path, int charset){
		return fer.reloadKeyWordDict(filter_type, task_id, dict_path, charset);	
	}
	
	public int kwfReloadAllDict(int filter_type, String dictIdxPath, int charset){
		return fer.reloadAllKeyWordDict(filter_type, dictIdxPath, charset);
	}

	public int kwfRemoveDict(int filter_type){
		return fer.removeKeyWordDict(filter_type);
	}
	
	public int kwfProcessFileFilter(int filter_type, int task_id, String src_filename, String dst_filename, int action, int filter_field){
		return fer.executeFileFilter(filter_type, task_id, src_filename, dst_filename, action,  filter_field);
	}
	
	public String kwfProcessDatabaseFilter(int taskType, int taskId, String srcJsonStr, int len, int action, String nofilterIndex, int charset, String msg){
		return fer.executeDatabaseFilter(taskType, taskId, srcJsonStr, len, action, nofilterIndex, charset, msg);
	}
	
	public String kwfProcessTextContentFilter(int filter_type, int task_id, String text, int text_len, int action, int charset){
		return fer.executeTextContentFilter(filter_type, task_id, text, text_len, action, charset);
	}
}
