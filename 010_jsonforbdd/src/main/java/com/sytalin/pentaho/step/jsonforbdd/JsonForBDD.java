/*
 * Turns a stream of input rows into one JSON document split across the output rows, one fragment
 * per row. The first row emits a header with column types, tenant, table, full-load flag and
 * environment, opens the "data" array and adds the first record. Each later row emits a
 * comma-prefixed record. After the last row, one extra row carries the closing brackets. Output
 * only forms valid JSON when the fragments are joined in row order. processRow relies on first,
 * nome_coluna and previousRow persisting between calls.
 */
package com.sytalin.pentaho.step.jsonforbdd;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowDataUtil;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class JsonForBDD extends BaseStep implements StepInterface {

	/**
	 * Field names read from the first row's metadata; every later row reuses them as JSON keys, so
	 * the input layout must not change mid-stream.
	 */
	private String[] nome_coluna;
	/**
	 * Stays null until a row has been processed, which lets the end of the stream be told apart
	 * from a stream with no rows at all.
	 */
	private Object[] previousRow;

	public JsonForBDD( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans )
	{
		super( stepMeta, stepDataInterface, copyNr, transMeta, trans );
	}
	
	public boolean init( StepMetaInterface stepMetaInterface, StepDataInterface stepDataInterface )
  {
		JsonForBDDMeta meta = (JsonForBDDMeta)stepMetaInterface;
		JsonForBDDData data = (JsonForBDDData)stepDataInterface;
		
		if (super.init( meta, data ) ) {
			logBasic("Inicializando o plug-in");
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Called once per incoming row and once more when getRow returns null; returning false tells
	 * the engine this step is finished.
	 */
	public boolean processRow(StepMetaInterface stepMetaInterface, StepDataInterface stepDataInterface) throws KettleException {
		JsonForBDDMeta meta = (JsonForBDDMeta)stepMetaInterface;
		JsonForBDDData data = (JsonForBDDData)stepDataInterface;
		 
		StringBuilder dados = new StringBuilder();
		Object[] r = getRow();

		// No final da execução o valor de r sera nulo e previousRow não, com isso é identificado o encerramento da execução
		if(r==null && previousRow!=null) {
			// O JSON é finalizado com "]}"
			dados.append("]}");
			// Imprime a linha e seta o Done
			Object[] outputRow = RowDataUtil.addValueData(r, data.outputRowMeta.size()-1, dados.toString());
			// This closing row holds only "]}" and ends both the data array and the outer object.
			putRow(data.outputRowMeta, outputRow);
			setOutputDone();
			return false;
			
		}

		// Nenhuma linha foi recebida
		if(r==null) {
			// With no input rows nothing is emitted, not even an empty document.
			setOutputDone();
			return false;
		}

		if (first) {
			logRowlevel("Processando a primeira linha");
			first = false;
			String environment = meta.getEnvironment();
			String tabela = meta.getTabela();
			// The layout is computed once and reused for every row, including the closing one;
			// cloning keeps getFields' column removals away from the input metadata.
			data.outputRowMeta = getInputRowMeta().clone(); 
			meta.getFields(data.outputRowMeta, getStepname(), null, null, this, null, null);
			// Obtendo nome das colunas
			nome_coluna = getInputRowMeta().getFieldNames();
			// Obtendo os tipos das colunas
			dados.append("{\"metadata\":{");
			// Builds a map of column name to Kettle type description, for example
			// {"id":"Integer","nome":"String"}.
			for (int i = 0; i < getInputRowMeta().size(); i++) {
				if(i==0) {
					dados.append("\""+nome_coluna[i]+"\":"+"\""+getInputRowMeta().getValueMeta(i).getTypeDesc()+"\"");
				}else {
					dados.append(",\""+nome_coluna[i]+"\":"+"\""+getInputRowMeta().getValueMeta(i).getTypeDesc()+"\"");
				}
			}
			if(tabela==null || tabela.equals("")) {
				tabela="tabela";
			}

			if(environment==null || environment.equals("")) {
				// This is the text null, so the header reads "environment":"null" rather than a
				// JSON null.
				environment="null";
			}
			
			// full_load is written quoted, as "1" or "0", from the meta's check flag.
			dados.append("},\"cliente\":\""+environmentSubstitute(getVariable("TENANT_NAME"))+"\""+
						 ",\"tabela\":\""+tabela+"\""+
						 ",\"full_load\":\""+meta.getCheck()+"\""+
						 ",\"environment\":\""+environmentSubstitute(environment)+"\""+
						 ",\"data\":[");
			
			// Obtendo os dados em texto
			for (int i = 0; i < getInputRowMeta().size(); i++) {
				String sub = getInputRowMeta().getValueMeta(i).getString(r[i]);
				String valor = null;
				// Numeric values lose a trailing ".0", so "12.0" becomes "12", while "3.5" and the
				// two-character ".0" are left unchanged.
				if(getInputRowMeta().getValueMeta(i).isBigNumber()||getInputRowMeta().getValueMeta(i).isInteger()||getInputRowMeta().getValueMeta(i).isNumber()) {
					if(sub!=null) {
						if(sub.length()>2) {
							if((sub.substring(sub.length()-2, sub.length())).equals(".0")) {
								valor = sub.substring(0, sub.length()-2);
							}else {
								valor = getInputRowMeta().getValueMeta(i).getString(r[i]);
							}	
						}else {
							valor = getInputRowMeta().getValueMeta(i).getString(r[i]);
						}
					}else {
						valor = getInputRowMeta().getValueMeta(i).getString(r[i]);
					}
				}else {
					valor = getInputRowMeta().getValueMeta(i).getString(r[i]);
				}

				// A null value makes escapeJson return null, and string concatenation then writes
				// the quoted text "null".
				if(i==0) {
					dados.append("{\""+nome_coluna[i]+"\":\""+escapeJson(valor) +"\"");
				}else {
					dados.append(",\""+nome_coluna[i]+"\":\""+escapeJson(valor) +"\"");
				}
			}	
			// Fecha a linha
			dados.append("}");
			// Imprime a linha de dados e seta previousRow com os valores atuais
			Object[] outputRow = RowDataUtil.addValueData(r, data.outputRowMeta.size()-1, dados.toString());
			putRow(data.outputRowMeta, outputRow);
			previousRow = r;
			return true;
		} else {
			// Later rows start with a comma, so joining the fragments gives a comma-separated list
			// inside the data array.
			for (int i = 0; i < getInputRowMeta().size(); i++) {
				String sub = getInputRowMeta().getValueMeta(i).getString(r[i]);
				String valor = null;
				if(getInputRowMeta().getValueMeta(i).isBigNumber() || getInputRowMeta().getValueMeta(i).isInteger()
						|| getInputRowMeta().getValueMeta(i).isNumber()) {
					if(sub!=null && sub.length()>2) {
						if((sub.substring(sub.length()-2, sub.length())).equals(".0")) {
							valor = sub.substring(0, sub.length()-2);
						}else {
							valor = getInputRowMeta().getValueMeta(i).getString(r[i]);
						}	
					}else {
						valor = getInputRowMeta().getValueMeta(i).getString(r[i]);
					}
				}else {
					valor = getInputRowMeta().getValueMeta(i).getString(r[i]);
				}
				if(i==0) {
					dados.append(",{\""+nome_coluna[i]+"\":\""+escapeJson(valor) +"\"");
				}else {
					dados.append(",\""+nome_coluna[i]+"\":\""+escapeJson(valor) +"\"");
				}
			}
			dados.append("}");
			// Atualiza previousRow com os valores atuais
			previousRow=r;
		}
		// Imprime a linha de dados
		Object[] outputRow = RowDataUtil.addValueData(r, data.outputRowMeta.size()-1, dados.toString());
		// The fragment is written at index outputRowMeta.size()-1 of the row array; with a single
		// output field that is index 0.
		putRow(data.outputRowMeta, outputRow);
		
		// Logs progress only at the engine's feedback interval.
		if (checkFeedback(getLinesRead())) {
			logBasic("Linenr " + getLinesRead());
		}
		
		return true;
	}

	public void dispose(StepMetaInterface stepMetaInterface, StepDataInterface stepDataInterface) {
		logBasic("Encerrando o plug-in");

		JsonForBDDMeta meta = (JsonForBDDMeta)stepMetaInterface;
		JsonForBDDData data = (JsonForBDDData)stepDataInterface;

		super.dispose(meta, data);
	}

	private static String escapeJson(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
	
}
