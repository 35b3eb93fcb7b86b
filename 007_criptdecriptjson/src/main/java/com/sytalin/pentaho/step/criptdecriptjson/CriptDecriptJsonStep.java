/*
 * Acts as a Pentaho Kettle transformation step that, for each incoming row, takes the value of one
 * configured input field and either GZIP-compresses it and Base64-encodes it (option 0) or
 * Base64-decodes it and GZIP-decompresses it (option 1), then appends the result as an extra
 * column. `init` stores the meta and data objects. On the first row, `processRow` builds the
 * output layout in the shared data object, and every later `putRow` reuses it. `dispose` only logs
 * and delegates.
 */
package com.sytalin.pentaho.step.criptdecriptjson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class CriptDecriptJsonStep extends BaseStep implements StepInterface {

	public CriptDecriptJsonStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
			Trans trans) {
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}
	
	CriptDecriptJsonStepMeta meta;
	CriptDecriptJsonStepData data;
	

	@Override
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		meta = (CriptDecriptJsonStepMeta) smi;
        data = (CriptDecriptJsonStepData) sdi;

        if (super.init(meta, data)) {
        	logBasic("Inicializando o plug-in");
            return true;
        }
        return false;		
	}
	
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
		
		meta = (CriptDecriptJsonStepMeta) smi;
	    data = (CriptDecriptJsonStepData) sdi;	    
	    String stringCriptDecript = "";
	    
	    logBasic("Processando linha!");
	    Object[] r = getRow();
	    // A null row means the input is exhausted, so the output is closed and returning false
	    // stops further calls.
	    if (r == null) {
	      setOutputDone();
	      return false;
	    }

	    // The output layout is derived once: the input meta is cloned and then extended by the
	    // meta's `getFields`, so later rows share it.
	    if (first) {
	      logRowlevel("Processando a primeira linha");
	      first = false;
	      data.outputRowMeta = getInputRowMeta().clone();
	      meta.getFields(data.outputRowMeta, getStepname(), null, null, this, null, null);
	    }

	    // Only the first field whose name equals the configured input field is transformed. If no
	    // field matches, the result stays the initial empty string.
	    for (int i = 0, size = getInputRowMeta().size(); i < size; i++) {
	    	String valuemeta = getInputRowMeta().getFieldNames()[i];

	        if (!valuemeta.equals(meta.getInputField())) {
	    		
	    	}else {
	    		String dataCriptDecript = getInputRowMeta().getValueMeta(i)
	                    .getString(r[i]);

		        if (dataCriptDecript == null) {
		        	stringCriptDecript = null;
		        }else if (meta.getCriptDecript() == 0) {
		        	stringCriptDecript = compressStringToBase64(dataCriptDecript);	        	
		        }else if (meta.getCriptDecript() == 1) {
		        	stringCriptDecript = decompressStringFromBase64(dataCriptDecript);
		        }else{
		        	logBasic("A opção selecionada para o campo \"Criptografar / Descriptografar\" não é válida");
		        }
		        
		        break;
	    	}
	    }
	    
	    // The result is written at the last index of the output layout, after all input values.
	    Object[] outputRow = RowDataUtil.addValueData(r, data.outputRowMeta.size() - 1, stringCriptDecript);

	    // Send the row on
	    putRow(data.outputRowMeta, outputRow);

	    return true;
	}
	
	private String compressStringToBase64(String data) {
		try {
	        // The capacity is only an initial size hint. The stream grows as needed.
	        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length());
	        GZIPOutputStream gzip = new GZIPOutputStream(bos);
		    gzip.write(data.getBytes("UTF8"));
	        // Closing the GZIP stream before reading the buffer is required so the deflater
	        // flushes and the GZIP trailer is written. Without it, the output would be truncated
	        // and could not be decompressed.
	        gzip.close();
	        byte[] compressed = bos.toByteArray();
	        bos.close();
	        compressed = Base64.getEncoder().encode(compressed);
	        
	        logBasic("Campo criptografado com sucesso");
	        
	        // Base64 output is pure ASCII, so converting the bytes to a string keeps each byte as
	        // one character.
	        return new String(compressed);
		}catch (IOException e) {
			logBasic("Houve um erro ao criptografar o texto: \n" + e.getMessage());
			return null;
		}
    	
        
    }

    private String decompressStringFromBase64(String compressedText) {
    	try {
	        byte[] compressed = compressedText.getBytes();
	        Base64.Decoder d = Base64.getDecoder();
	    	
	    	try {
	    		// If decoding throws, only a message is logged and the undecoded bytes go on to
	    		// the GZIP reader, which then fails with an IOException.
	    		compressed = d.decode(compressed);
	    	}catch (Exception e) {
				logBasic("Não foi possível descriptografar, a String informada não parece estar no formato Base64");
			}
	    	
	    	// The 32-byte size serves as both the inflater's input buffer and the chunk size of
	    	// each read.
	    	int BUFFER_SIZE = 32;
	        ByteArrayInputStream is = new ByteArrayInputStream(compressed);
	        GZIPInputStream gis = new GZIPInputStream(is, BUFFER_SIZE);
	        // Collect all bytes first so multi-byte UTF-8 characters are not split between reads
	        ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
	        byte[] data = new byte[BUFFER_SIZE];
	        int bytesRead;
	        while ((bytesRead = gis.read(data)) != -1) {
	            decompressed.write(data, 0, bytesRead);
	        }
	        gis.close();
	        is.close();
	        String string = decompressed.toString("UTF8");
	        
	        // The decompressed text itself is logged only at detailed, debug or row-level logging.
	        if (isDetailed() || isDebug() || isRowLevel()) {
	        	logBasic(string);
	        }
	        
	        logBasic("Campo descriptografado com sucesso");
	        
	        return string;
        }catch (IOException e) {
			logBasic("Houve um erro ao descriptografar o texto: \n" + e.getMessage());
			// Unlike compression, a failure here returns a fixed message string as the field value
			// rather than null.
			return "Houve um erro ao tentar descriptografar o texto";
		}
    }

	@Override
	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {	
		logBasic("Encerrando o plug-in");
		CriptDecriptJsonStepMeta meta = (CriptDecriptJsonStepMeta) smi;
	    CriptDecriptJsonStepData data = (CriptDecriptJsonStepData) sdi;
		super.dispose(meta, data);
	}
}
