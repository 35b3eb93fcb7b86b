/*
 * Names the filter's result codes: negative codes are errors, while non-negative codes are filter
 * outcomes.
 */
package com.ralvalor.iss;

public enum KeyWordFilterResultEnum {
	ERROR(-1),
	PARAM_ERROR(-2),
	UNKNOWN_FILE_TYPE(-3),
	NO_KEYWORD(0),
	BLOCK(1),
	REPLACE(2),
	PASS(4);
	
	int value;
	
	private KeyWordFilterResultEnum(int val){
		this.value = val;
	}
	
	public int value(){
		return value;
	}
}
