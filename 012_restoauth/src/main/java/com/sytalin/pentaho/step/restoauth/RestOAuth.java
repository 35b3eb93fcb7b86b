/*
 * Runs a Kettle transformation step that sends one OAuth 1.0 signed HTTP request per input row and
 * appends the response body and status code to that row. On the first row, processRow checks the
 * HTTP method and signature method and maps each setting to an input field index where a field of
 * that name exists. callRest then reads the URL, body, credentials and headers for the row, either
 * from those fields or from the settings themselves. It builds the request with
 * createApacheRequest, signs it through the consumer that setupContext stores in RestOAuthData,
 * and executes it. setupContext must run before authorize, because authorize uses the stored
 * consumer.
 */
package com.sytalin.pentaho.step.restoauth;

import com.intuit.ipp.exception.FMSException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Arrays;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.signature.AuthorizationHeaderSigningStrategy;
import oauth.signpost.signature.HmacSha1MessageSigner;
import oauth.signpost.signature.OAuthMessageSigner;
import oauth.signpost.signature.PlainTextMessageSigner;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class RestOAuth extends BaseStep implements StepInterface {

	private static final Class<?> PKG = RestOAuthMeta.class; // for i18n purposes

	private RestOAuthMeta meta;
	private RestOAuthData data;
	
	public RestOAuth(StepMeta stepMeta,
			StepDataInterface stepDataInterface, int copyNr,
			TransMeta transMeta, Trans trans) {
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}
	
	/**
	 * Resolves the result field names once, so rows do not repeat variable substitution. An empty
	 * name means that output field is left out of the row.
	 */
	@Override
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		meta = (RestOAuthMeta) smi;
		data = (RestOAuthData) sdi;

		if (!super.init(meta, data)){
			return false;
		}
		data.resultFieldName = environmentSubstitute(meta.getFieldName());
		data.resultCodeFieldName = environmentSubstitute(meta.getResultCodeFieldName());
		return true;
	}
	

	/**
	 * Returns a copy of the input row with the response body and then the status code appended.
	 * Each is added only if its result field name is set. Any failure is raised as a
	 * KettleException, which processRow turns into an error row or a stopped step.
	 */
	private Object[] callRest(Object[] rowData) throws KettleException {
		String realUrl = null;
		String body = null;
		
		String consumerKey = null;
		String consumerSecret = null;
		String accessToken = null;
		String tokenSecret = null;
		
		// An index below zero means no input field matched the URL setting on the first row, so
		// the setting, after variable substitution, is itself the URL. If the setting is
		// "target_url" and that field sits at index 2, each row's own value at index 2 is used
		// instead.
		if (data.indexOfUrlField < 0){
		// url from the step settings
			realUrl = environmentSubstitute(meta.getUrl());
		}else{
			// get dynamic url
			realUrl = data.inputRowMeta.getString(rowData, data.indexOfUrlField);
		}
		
		if (realUrl==null || realUrl.length()==0){
			throw new KettleException(BaseMessages.getString(PKG, "RestOAuth.Exception.ErrorFindingField", "URL"));
		}
		
		if(data.useBody){
			// get dynamic body
			body = environmentSubstitute(data.inputRowMeta.getString(rowData, data.indexOfBodyField));
			if(body == null || body.length()==0){
				throw new KettleException(BaseMessages.getString(PKG, "RestOAuth.Exception.ErrorFindingField", "Body"));
			}
		}
		
		// The four credentials follow the URL rule: a matched field gives per-row values,
		// otherwise the substituted setting is used.
		if (data.indexOfConsumerKeyField < 0){
			consumerKey = environmentSubstitute(meta.getConsumerKey());
		}else{
			consumerKey = data.inputRowMeta.getString(rowData, data.indexOfConsumerKeyField);
		}
		if (data.indexOfConsumerSecretField < 0){
			consumerSecret = environmentSubstitute(meta.getConsumerSecret());
		}else{
			consumerSecret = data.inputRowMeta.getString(rowData, data.indexOfConsumerSecretField);
		}
		if (data.indexOfAccessTokenField < 0){
			accessToken = environmentSubstitute(meta.getAccessToken());
		}else{
			accessToken = data.inputRowMeta.getString(rowData, data.indexOfAccessTokenField);
		}
		if (data.indexOfTokenSecretField < 0){
			tokenSecret = environmentSubstitute(meta.getTokenSecret());
		}else{
			tokenSecret = data.inputRowMeta.getString(rowData, data.indexOfTokenSecretField);
		}
		Object[] newRow = null;
		// Cloning leaves the input array untouched, since addValueData may write into it or return
		// a larger array.
		if (rowData!=null){
			newRow = rowData.clone();
		}
		
		try{
			
			if (isDetailed()){
				logDetailed( BaseMessages.getString(PKG, "RestOAuth.Log.ConnectingToURL", realUrl));
			}

			long startTime = System.currentTimeMillis();
			
			// The consumer is rebuilt for every row because the credentials can come from row
			// fields and change from row to row.
			setupContext(consumerKey, consumerSecret, accessToken, tokenSecret);
			
			CloseableHttpClient client = HttpClientBuilder.create().build();
			
			URI uri = null;
    		try {
				uri = new URI(realUrl);
			} catch (URISyntaxException e) {
				throw new KettleException(e);
			}

			HttpRequestBase httpRequestBase = null;
			try{
				httpRequestBase = createApacheRequest(uri, body);
			}
			catch (Exception e) {
				throw new KettleException(BaseMessages.getString(PKG, "RestOAuth.Error.FailCreatingHttpBase"));
			}
			
			// when we have dynamic headers, add them
			if (data.useHeaders) {
				// set headers
				for (int i=0;i<data.nrheader;i++) {
					String value= null;
					// When no field matched, the configured header text is sent as it is, without
					// variable substitution.
					if (data.indexOfHeaderFields[i]<0) {
						value=meta.getHeaderField()[i];
					}
					else {
						value= data.inputRowMeta.getString(rowData, data.indexOfHeaderFields[i]);
					}
					httpRequestBase.addHeader(data.headerNames[i], value);
					
					if (isDebug()) {
						logDebug(BaseMessages.getString(PKG, "RestOAuth.Log.HeaderValue", data.headerNames[i], value));
					}
				}
			}
			
            HttpResponse httpResponse;
            String output = null;
            
            // sign the request with the OAuth credentials
            try {
				// Signing comes after the request is fully built. The signing strategy writes the
				// signature into an Authorization header.
				authorize(httpRequestBase);
			}
			catch (FMSException e) {
				throw new KettleException(BaseMessages.getString(PKG, "RestOAuth.Error.CannotAuthorizeRequest"), e);
			}
            
            // Execute the method
            try {
                httpResponse = client.execute(httpRequestBase);
                
                // this will get us the Content of the response based on the HTTP protocol
                Charset charset = ContentType.getOrDefault(httpResponse.getEntity()).getCharset();
                
                // if charset is null, we force UTF-8 as the encoding
                String encoding = charset == null? "UTF-8": charset.name();
                
                // we turn the content into a string so we can pass as output
                output = httpResponse.getEntity() == null ? null : IOUtils.toString(httpResponse.getEntity().getContent(),  encoding);
            }

            catch (Exception e) {
                throw new KettleException(BaseMessages.getString(PKG, "RestOAuth.Error.RunningHttpRequest"), e);
            }
            finally {
                try {
                    client.close();
                } catch (IOException e) {
                    logDebug(e.getMessage());
                }
            }

			long responseTime = System.currentTimeMillis() - startTime;
			if (isDetailed()){
				logDetailed(BaseMessages.getString(PKG, "RestOAuth.Log.ResponseTime", String.valueOf(responseTime), realUrl));
			}
			
			// httpResponse is always set at this point, since any failure in the execute block has
			// already been rethrown.
			int status = httpResponse.getStatusLine().getStatusCode();
			
			if (isDebug()){
				logDebug( BaseMessages.getString(PKG, "RestOAuth.Log.ResponseCode", "" + status));
			}
			
			// Add result field to input stream
			int returnFieldsOffset = data.inputRowMeta.size();
	
			// Add response to output
			if(data.resultFieldName!=null && data.resultFieldName.length() >0){
				newRow = RowDataUtil.addValueData(newRow, returnFieldsOffset, output);
				returnFieldsOffset++;
			}
			
			// Add status to output
			if(data.resultCodeFieldName!=null && data.resultCodeFieldName.length() >0){
				newRow = RowDataUtil.addValueData(newRow, returnFieldsOffset, new Long(status));
				returnFieldsOffset++;
			}
				

		}catch (Exception e){
			// This also wraps the KettleExceptions thrown above, so callers see the URL in the
			// message and the original error as its cause.
			throw new KettleException(BaseMessages.getString(PKG, "RestOAuth.Error.CanNotReadURL", realUrl), e);
		}
		return newRow;
		
	}

	/**
	 * Returns false when input is exhausted or the step has stopped; otherwise it emits one output
	 * row or one error row per input row and returns true.
	 */
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
		// get a row
		meta = (RestOAuthMeta) smi;
		data = (RestOAuthData) sdi;

		Object[] r = getRow(); // get row, set busy!
		if (r == null) { // no more input to be expected...

			setOutputDone();

			return false;
		}

		// One-time setup on the first row. The indexes found here persist in data for all later
		// rows.
		if (first) {

			first = false;
			data.inputRowMeta = getInputRowMeta();
			data.outputRowMeta = data.inputRowMeta.clone();
			meta.getFields(data.outputRowMeta, getStepname(), null, null, this, repository, metaStore);
			
			data.method = environmentSubstitute(meta.getMethod());
			 
			// An unsupported method or signature method logs an error and ends the step before any
			// request is sent.
			if (!Arrays.asList(RestOAuthMeta.HTTP_METHODS).contains(data.method)) {
				logError(BaseMessages.getString(PKG, "RestOAuth.Exception.MethodFieldMissing"));
				return false;
			}
			
			data.signatureMethod = environmentSubstitute(meta.getSignatureMethod());
			 
			if(!Arrays.asList(RestOAuthMeta.SIGNATURE_METHODS).contains(data.signatureMethod)) {
				logError( BaseMessages.getString(PKG, "RestOAuth.Exception.SignatureMethodFieldMissing"));
				return false;
			}
			
			// check URL field
			if(meta.getUrl()==null || meta.getUrl().length()==0){
				logError( BaseMessages.getString(PKG, "RestOAuth.Log.NoField"));
				throw new KettleException(BaseMessages.getString(PKG, "RestOAuth.Log.NoField"));
			}
			
			if (data.indexOfUrlField<0){
				String realUrlfieldName= environmentSubstitute(meta.getUrl());
				// indexOfValue gives -1 when no field has this name, which keeps the literal-URL
				// path in callRest.
				data.indexOfUrlField = data.inputRowMeta.indexOfValue(realUrlfieldName);
			}
			
			if (data.indexOfConsumerKeyField<0){
				data.indexOfConsumerKeyField = data.inputRowMeta.indexOfValue(environmentSubstitute(meta.getConsumerKey()));
			}

			if (data.indexOfConsumerSecretField<0){
				data.indexOfConsumerSecretField = data.inputRowMeta.indexOfValue(environmentSubstitute(meta.getConsumerSecret()));
			}
			if (data.indexOfAccessTokenField<0){
				data.indexOfAccessTokenField = data.inputRowMeta.indexOfValue(environmentSubstitute(meta.getAccessToken()));
			}
			if (data.indexOfTokenSecretField<0){
				data.indexOfTokenSecretField = data.inputRowMeta.indexOfValue(environmentSubstitute(meta.getTokenSecret()));
			}
			
			 // check dynamic headers field
		    // Set the number of values ... 
		    int nrargs = meta.getHeaderName() == null ? 0 : meta.getHeaderName().length;
		
		    if(nrargs>0) {
		        data.nrheader = nrargs;
		       
		        data.indexOfHeaderFields = new int[nrargs];
		        data.headerNames = new String[nrargs];
		        
		        // Each header's value setting must be non-empty. Its index stays -1 when the
		        // setting is not a field name, which makes callRest send the text literally.
		        for (int i=0;i<nrargs;i++)
		        {
		        	// Get the header names ...
		        	data.headerNames[i] = environmentSubstitute(meta.getHeaderName()[i]);
		
		            // Get the field name header values ...
		        	String field = environmentSubstitute(meta.getHeaderField()[i]);
		
		            if (field==null || field.length()==0){
		                throw new KettleException(BaseMessages.getString(PKG, "RestOAuth.Exception.HeaderFieldEmpty"));
		            }
		            
		            data.indexOfHeaderFields[i] = data.inputRowMeta.indexOfValue(field);
		            
		        } // end for
		        data.useHeaders = true;
   
		    } // end if nrargs 
		    
		    // body field, for methods that carry a body
		    if(RestOAuthMeta.isActiveBody(data.method)) {
		        String field = environmentSubstitute(meta.getBody());
		        if (field!= null && field.length()>0){
		        	data.indexOfBodyField = data.inputRowMeta.indexOfValue(field);
		        	if (data.indexOfBodyField < 0) {
		        		throw new KettleException(BaseMessages.getString(PKG, "RestOAuth.Exception.ErrorFindingField", field));
		        	}
		            
		        	data.useBody = true;
		        }
		
		    } // end if 
		}

		try {
			// add new values to the row.
			Object[] outputRowData = callRest(r);
			
			
			putRow(data.outputRowMeta, outputRowData); // copy row to output rowset(s);
			
			if (checkFeedback(getLinesRead())) {
				if(isDetailed())
					logDetailed(BaseMessages.getString(PKG, "RestOAuth.LineNumber") + getLinesRead());
			}

		} catch (KettleException e) {

			boolean sendToErrorRow = false;
			String errorMessage = null;

			// With error handling configured, the failed input row goes to the error stream and
			// processing continues. Otherwise the step logs the error, stops the whole
			// transformation and signals the end of output.
			if (getStepMeta().isDoingErrorHandling()) {
				sendToErrorRow = true;
				errorMessage = e.toString();
			} else {
				logError(BaseMessages.getString(PKG, "RestOAuth.ErrorInStepRunning") + e.getMessage());
				setErrors(1);
				logError(Const.getStackTracker(e));
				stopAll();
				setOutputDone(); // signal end to receiver(s)
				return false;
			}
			if (sendToErrorRow) {
				// Simply add this row to the error row
				putError(getInputRowMeta(), r, 1, errorMessage, null, "Rest001");
			}
		}

		return true;
	}

	@Override
	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {

		// The indexes are reset to -1 so that a later run resolves fields again from its own first
		// row.
		meta = (RestOAuthMeta) smi;
		data = (RestOAuthData) sdi;
		data.headerNames = null;
		data.indexOfHeaderFields = null;
		data.oAuthConsumer = null;
		data.useBody=false;
		data.indexOfBodyField =-1;
		data.indexOfUrlField =-1;
		data.indexOfConsumerKeyField=-1;
		data.indexOfConsumerSecretField=-1;
		data.indexOfAccessTokenField=-1;
		data.indexOfTokenSecretField=-1;
		super.dispose(meta, data);
	}
	
	/**
	 * Builds the consumer for one request from the row's credentials. The signer is chosen by the
	 * validated signature method and is given both secrets, and the signature is placed in the
	 * Authorization header.
	 */
	public void setupContext(String consumerKey, String consumerSecret, 
            					   String accessToken, String accessTokenSecret)
	{
		data.oAuthConsumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
		data.oAuthConsumer.setTokenWithSecret(accessToken, accessTokenSecret);
		data.oAuthConsumer.setSigningStrategy(new AuthorizationHeaderSigningStrategy());
	
		OAuthMessageSigner signer = null;
		switch (data.signatureMethod) {
		
			case "HMAC-SHA1":
				signer = new HmacSha1MessageSigner();
				break;
		
			case "PLAINTEXT":
				signer = new PlainTextMessageSigner();
				break;
		
			default:
				break;
		}
		
		signer.setConsumerSecret(consumerSecret);
		signer.setTokenSecret(accessTokenSecret);
		data.oAuthConsumer.setMessageSigner(signer);
	}
	
	/**
	 * Signs the request in place using the consumer from setupContext. Each signpost failure is
	 * wrapped in FMSException, which callRest converts into a KettleException.
	 */
	public void authorize(HttpRequestBase httpRequest)
	    throws FMSException
	{
	    try
	    {
	        data.oAuthConsumer.sign(httpRequest);
	        return;
	    }
	    catch(OAuthMessageSignerException e)
	    {
	        throw new FMSException(e);
	    }
	    catch(OAuthExpectationFailedException e)
	    {
	        throw new FMSException(e);
	    }
	    catch(OAuthCommunicationException e)
	    {
	        throw new FMSException(e);
	    }
	}
	
	private HttpRequestBase createApacheRequest(URI uri, String body) throws KettleException, ParseException, IOException
    {
		
		StringEntity stringEntity = null;
		
        // POST and PUT send the body as UTF-8 with a fixed JSON content type. GET and DELETE send
        // no body.
        switch (data.method) {
        
            case "GET":
                return new HttpGet(uri);
                
            case "POST":
                HttpPost httpPost = new HttpPost(uri);
                stringEntity = new StringEntity(body, "utf-8"); 
                stringEntity.setContentEncoding("UTF-8");
                stringEntity.setContentType("application/json");
                httpPost.setEntity(stringEntity);
                
                if(isDetailed()){
                	logDetailed(EntityUtils.toString(httpPost.getEntity()));
                	}
                return httpPost;
                
            case "PUT":
                HttpPut httpPut = new HttpPut(uri);
                stringEntity = new StringEntity(body, "utf-8"); 
                stringEntity.setContentEncoding("UTF-8");
                stringEntity.setContentType("application/json");
                httpPut.setEntity(stringEntity);
                
                if(isDetailed())
                	{
                	logDetailed(EntityUtils.toString(httpPut.getEntity()));
                	}
                return httpPut;
                
            case "DELETE":
                return new HttpDelete(uri);
        }
        
        // This is reached only when the method is none of the four handled cases.
        throw new KettleException("Unknown HTTP method name: " + data.method);
    }
}
