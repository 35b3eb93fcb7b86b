/*
 * Holds the step's per-run state, shared between processRow, callRest and the signing methods: the
 * field indexes found on the first row, header and body settings, result field names and the
 * current OAuth consumer.
 */
package com.sytalin.pentaho.step.restoauth;

import oauth.signpost.OAuthConsumer;

import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class RestOAuthData extends BaseStepData implements StepDataInterface{

	/**
	 * Replaced for every row by setupContext and used by authorize.
	 */
	public OAuthConsumer oAuthConsumer;
	
	RowMetaInterface outputRowMeta;
	RowMetaInterface inputRowMeta;

	// HTTP method
	public String method = null;
	public String signatureMethod = null;
	
	// Index of field url
	public int indexOfUrlField;

	// HTTP headers
	public int nrheader;
	public int[] indexOfHeaderFields;
	public String[] headerNames;
	
	public boolean useHeaders;
	
	// HTTP body
	public boolean useBody;
	public int indexOfBodyField;
	
	public int indexOfConsumerKeyField;
	public int indexOfConsumerSecretField;
	public int indexOfAccessTokenField;
	public int indexOfTokenSecretField;
	
	public String resultFieldName;
	public String resultCodeFieldName;
	
	public RestOAuthData(){
		super();
		// -1 means the setting is a literal value rather than a field, until processRow resolves
		// it on the first row.
		indexOfUrlField=-1;
		indexOfBodyField=-1;
		nrheader=0;
		indexOfConsumerKeyField = -1;
		indexOfConsumerSecretField = -1;
		indexOfAccessTokenField = -1;
		indexOfTokenSecretField = -1;
	}

}
