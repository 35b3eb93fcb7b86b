/*
 * Launches either a Pentaho Carte server or a single Kettle job or transformation from the command
 * line. args[0] picks the mode ("carte", "job", or anything else for a transformation), args[1]
 * names the file under the integracao/source/ classpath folder without extension, args[2] is a log
 * level, and each argument from index 3 on is a NAME=value parameter. System properties for
 * encoding, plugin folder, KETTLE_HOME and the JNDI root are set first, ahead of
 * KettleEnvironment.init and Carte.runCarte.
 */
package com.sytalin.pentaho;

import java.io.File;
import java.net.BindException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.pentaho.di.cluster.SlaveServer;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.job.Job;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.repository.filerep.KettleFileRepository;
import org.pentaho.di.repository.filerep.KettleFileRepositoryMeta;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.www.Carte;
import org.pentaho.di.www.SlaveServerConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Main {

	public static void main(String[] args) throws Exception {
		// args[0] is read outside any try block, so running with no arguments ends main with an
		// ArrayIndexOutOfBoundsException.
		String tipoExecucao = args[0].toString();
		//INTEGRACAO
		String jobTransformation = "";

		//NAO VERIFICA NO CARTE
		try{
			// When the classpath folder is missing, getResource returns null and string
			// concatenation turns it into the text "null" followed by args[1], which the
			// startsWith check below detects; a missing args[1] is swallowed so Carte mode can run
			// with one argument, leaving jobTransformation empty.
			jobTransformation = Main.class.getClassLoader().getResource("integracao/source/")+args[1].toString(); //OBTEM JOB OU TRANSFORMATION
			if(jobTransformation.startsWith("null")){
				System.out.println("Diretorio do job/transformation nao encontrado: " + jobTransformation);
				System.exit(0);
			}
		} catch (java.lang.ArrayIndexOutOfBoundsException e){
			//necessario para carte
		}

		//CONFIGURACOES DIRETORIO KETTLE
		String diretorioKettle = new File(".").getAbsolutePath() + "/config/";
		// A non-empty DEFAULT_JNDI_ROOT environment variable overrides the JNDI root; otherwise
		// the config directory doubles as it.
		String defaultJndiRoot = System.getenv("DEFAULT_JNDI_ROOT");
	    String diretorioPluginsWS = new File(".").getAbsolutePath() + "/plugins/";

	    //CONFIGURACOES DO SSL, ENCODE E DIRETORIOS
	    System.setProperty("Dhttps.protocols", "TLSv1,TLSv1.1,TLSv1.2");
		System.setProperty("file.encoding", "UTF-8");
	    System.setProperty("DEFAULT_PLUGIN_BASE_FOLDERS", diretorioPluginsWS);
	    System.setProperty("KETTLE_HOME", diretorioKettle);
	    System.setProperty("org.eclipse.jetty.server.Request.maxFormContentSize", "10485760"); //10mb

	    //CASO TENHA PREENCHIDO A VARIAVEL, USA KETTLE_JNDI_ROOT SENÃO O MESMO AO KETTLE_HOME
	    if (defaultJndiRoot != null && !defaultJndiRoot.isEmpty()) {
	    	System.setProperty("KETTLE_JNDI_ROOT", defaultJndiRoot);
		} else {
			System.setProperty("KETTLE_JNDI_ROOT", diretorioKettle);
		}

		if(tipoExecucao.equals("carte")){

			// Only Carte mode gets this compatibility flag, set before runCarte starts the server.
			System.setProperty("KETTLE_COMPATIBILITY_SEND_RESULT_XML_WITH_FULL_STATUS","Y");

			try {
	            SlaveServer carteMaster = new SlaveServer();
	            SlaveServerConfig config = new SlaveServerConfig();

	            // Both the file path and its parse failures end up in the generic catch below,
	            // which only prints the exception.
	            File file = new File(diretorioKettle + ".kettle/carte-configuration.xml"); //XML DE CONFIGURAÇÃO DO CARTE
	            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	            //NAO RESOLVE ENTIDADES EXTERNAS DO XML
	            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	            dbf.setExpandEntityReferences(false);
	            DocumentBuilder db = dbf.newDocumentBuilder();
	            Document doc = db.parse(file);
	            doc.getDocumentElement().normalize();
	            NodeList nodeList = doc.getElementsByTagName("slaveserver");

	            // If several slaveserver elements exist, each overwrites the same SlaveServer, so
	            // the last one wins; a missing child tag makes item(0) null and throws, which the
	            // generic catch prints.
	            for (int i = 0; i < nodeList.getLength(); i++) {
	                Node node = nodeList.item(i);

	                if (node.getNodeType() == Node.ELEMENT_NODE) {
	                    Element tElement = (Element) node;
	                    carteMaster.setName(tElement.getElementsByTagName("name").item(0).getTextContent());
	                    carteMaster.setHostname(tElement.getElementsByTagName("hostname").item(0).getTextContent());
	                    carteMaster.setPort(tElement.getElementsByTagName("port").item(0).getTextContent());
	                    carteMaster.setUsername(tElement.getElementsByTagName("username").item(0).getTextContent());
	                    carteMaster.setPassword(tElement.getElementsByTagName("password").item(0).getTextContent());
	                    carteMaster.setMaster("Y".equals(tElement.getElementsByTagName("master").item(0).getTextContent()));
	                }
	            }

	            nodeList = doc.getElementsByTagName("slave_config");

	            for (int i = 0; i < nodeList.getLength(); i++) {
	                Node node = nodeList.item(i);

	                if (node.getNodeType() == Node.ELEMENT_NODE) {
	                    Element tElement = (Element) node;
	                    // Non-numeric values throw NumberFormatException, also just printed by the
	                    // generic catch.
	                    config.setMaxLogLines(Integer.parseInt(tElement.getElementsByTagName("max_log_lines").item(0).getTextContent()));
	                    config.setMaxLogTimeoutMinutes(Integer.parseInt(tElement.getElementsByTagName("max_log_timeout_minutes").item(0).getTextContent()));
	                    config.setObjectTimeoutMinutes(Integer.parseInt(tElement.getElementsByTagName("object_timeout_minutes").item(0).getTextContent()));
	                }
	            }

	            config.setSlaveServer(carteMaster);

	            Carte.runCarte(config);

			} catch(BindException e){
				System.out.println("Ja existe uma instancia na porta solicitada.");
				System.exit(0);
			} catch(Exception e){
				System.out.println(e);
			}
		} else {

			try {
				//INICIALIZA O AMBIENTE DO KETTLE
				KettleEnvironment.init();

				//NOME DO REPOSITORIO
				String repositoryName = "DEFAULT";

				//DIRETORIO DO REPOSITORIO
				String repositoryDirectory = Main.class.getClassLoader().getResource("integracao/source/").toString();

				KettleFileRepositoryMeta repositoryMeta = new KettleFileRepositoryMeta();
				repositoryMeta.setName(repositoryName);
				repositoryMeta.setBaseDirectory(repositoryDirectory);

				KettleFileRepository repository = new KettleFileRepository();
				repository.init(repositoryMeta);

				// Any mode other than "carte" and "job" falls through to the transformation
				// branch, loading jobTransformation plus ".ktr".
				if (tipoExecucao.equals("job")) {
					//CARREGA O JOB ESPECIFICO

					JobMeta metadata = new JobMeta(jobTransformation + ".kjb", null);
					Job job = new Job(null, metadata);
					job.shareVariablesWith(metadata);
					job.setRepository(repository);

					// Unrecognised or other level names fall back to BASIC; a missing args[2]
					// throws ArrayIndexOutOfBoundsException, caught at the end with a hint about
					// the launch script.
					if(args[2].toString().equals("MINIMAL")){
						job.setLogLevel(LogLevel.MINIMAL);
					} else if(args[2].toString().equals("DETAILED")){
						job.setLogLevel(LogLevel.DETAILED);
					} else if(args[2].toString().equals("DEBUG")){
						job.setLogLevel(LogLevel.DEBUG);
					} else if(args[2].toString().equals("ROWLEVEL")){
						job.setLogLevel(LogLevel.ROWLEVEL);
					} else if(args[2].toString().equals("ERROR")){
						job.setLogLevel(LogLevel.ERROR);
					} else {
						job.setLogLevel(LogLevel.BASIC);
					}

					// Variables are initialised with no parent space, then the job's internal
					// Kettle variables are set before parameters are copied in.
					job.initializeVariablesFrom(null);
					job.getJobMeta().setInternalKettleVariables(job);

					job.copyParametersFrom(job.getJobMeta());

					// Each argument is split at its first "=", so "ARQ=a=b" gives name "ARQ" and
					// value "a=b"; an argument without "=" makes indexOf return -1 and substring
					// throws StringIndexOutOfBoundsException, which neither catch handles, so it
					// leaves main.
					for (int index = 3; index < args.length; index++) {
						int pos = args[index].toString().indexOf("=");
						metadata.setParameterValue(args[index].toString().substring(0, pos), args[index].toString().substring(pos + 1));
					}

					metadata.setInternalKettleVariables(job); // NAO ALTERAR O TRECHO DESTA LINHA

					// Activation runs after all parameter values are assigned so the values given
					// on the command line become the active variables.
					metadata.activateParameters();

					//EXECUTA O JOB
					job.start();
					job.waitUntilFinished();

					//VERIFICA ERROS DE JOB
					if (job.getErrors() > 0) {
						System.out.println("Erro ao tentar executar o job!!!");
					}
					job.setFinished(true);

				} else {
					//CARREGA A TRANSFORMACAO ESPECIFICA
					TransMeta metadata = new TransMeta(jobTransformation + ".ktr");
					Trans trans = new Trans(metadata);

					// Unlike the job branch, only BASIC and DEBUG are recognised here; any other
					// value leaves the transformation's own log level unchanged.
					if(args[2].toString().equals("BASIC")){
						trans.setLogLevel(LogLevel.BASIC);
					} else if(args[2].toString().equals("DEBUG")){
						trans.setLogLevel(LogLevel.DEBUG);
					}

					// Same NAME=value splitting as the job branch, but values are set on the Trans
					// itself rather than on its metadata.
					for (int index = 3; index < args.length; index++) {
						int pos = args[index].toString().indexOf("=");
						trans.setParameterValue(args[index].toString().substring(0, pos), args[index].toString().substring(pos + 1));
					}

					//EXECUTA A TRANSFORMACAO
					trans.execute(null);
					trans.waitUntilFinished();

					//VERIFICA ERROS DE TRANSFORMATION
					if (trans.getErrors() > 0) {
						System.out.println("Erro ao tentar executar a transformacao!!!");
					}
				}
				//DESCONECTA APOS A EXECUCAO DO JOB/TRANSFORMATION
				repository.disconnect();
			} catch (KettleException e) {
				e.printStackTrace();
			} catch (java.lang.ArrayIndexOutOfBoundsException e){
				System.out.println("Verifique se os parametros estao informados corretamente no bat ou sh.");
			}
		}
	}
}
