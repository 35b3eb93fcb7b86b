/*
 * Connects to a Kettle repository and runs the jobs and transformations stored in it. The
 * constructor calls init to read kettle.xml and set the connection fields and repType, then
 * initializes the Kettle environment. It then connects either a database repository, using
 * credentials from the "kettle" DbLink, or a file repository. The connected handle and its root
 * directory are kept in repository and repdir, and the run, list and info methods resolve names
 * against that root directory, so they need a successful construction first. getArgsByName opens
 * its own short-lived database repository connection to read a job's parameter keys.
 */
package com.brabelor.kettle;

import com.brabelor.framework.api.common.co.DbLink;
import com.brabelor.framework.api.exception.YssException;
import com.brabelor.framework.api.logger.LogManager;
import com.brabelor.framework.api.logger.Logger;
import com.brabelor.framework.api.service.HttpServiceFactory;
import com.brabelor.framework.api.util.FileStorePathUtil;
import com.brabelor.framework.api.util.file.XmlProcessor;
import com.brabelor.platform.support.dataservice.service.IDbLinkDataService;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.job.Job;
import org.pentaho.di.job.JobMeta;
import org.pentaho.di.repository.LongObjectId;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.repository.RepositoryDirectory;
import org.pentaho.di.repository.RepositoryDirectoryInterface;
import org.pentaho.di.repository.RepositoryObject;
import org.pentaho.di.repository.RepositoryObjectType;
import org.pentaho.di.repository.filerep.KettleFileRepository;
import org.pentaho.di.repository.filerep.KettleFileRepositoryMeta;
import org.pentaho.di.repository.kdr.KettleDatabaseRepository;
import org.pentaho.di.repository.kdr.KettleDatabaseRepositoryMeta;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;

/**
 * kettle资源库连接<br>
 * 可连接多种资源库：文件、数据库。
 */
public class YssKettleRepository {
	
	/**
	 * init must run before the branch because it is what sets repType, and it throws on an empty
	 * repType. If the constructor returns normally, a repository is connected and isStart is true;
	 * any failure resets isStart and is wrapped in YssException.
	 */
	public YssKettleRepository() throws YssException{
		try {
			this.init();
			KettleEnvironment.init();
			// After init, repType is either "DbRepository" or "XmlRepository", so every
			// non-database case goes to the file repository.
			if (repType.equalsIgnoreCase("DbRepository")) {
				this.connectDbRepository();
			} else {
				this.connectFileRepository();
			}
			this.isStart = true;
		}catch (Exception e) {
			isStart = false;
			throw new YssException(e);
		}
	}
	/**
	 * isStart only mirrors whether construction finished; setStart changes the flag without
	 * touching the connection.
	 */
	public boolean isStart() {
		return isStart;
	}
	public void setStart(boolean isStart) {
		this.isStart = isStart;
	}
	private Logger logger = LogManager.getLogger(getClass());

	/**
	 * The directory this resolves to holds kettle.xml and is also the default location of the file
	 * repository.
	 */
	private FileStorePathUtil fileUtil = new FileStorePathUtil("yssperipheral");

	// 数据库连接
	private String server = "";

	private String database = "";

	private String port = "";

	private String user = "";

	private String password = "";

	private String job = "";

	private String transform = "";

	private String repName = "";

	private String repPassword = "";

	private String repType = "";

	/**
	 * Filled only when the rep element is not a database repository; otherwise it stays null.
	 */
	private ArrayList<String> listFileName = null;

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getTransform() {
		return transform;
	}

	public void setTransform(String transform) {
		this.transform = transform;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRepName(String repName) {
		this.repName = repName;
	}

	public void setRepPassword(String repPassword) {
		this.repPassword = repPassword;
	}

	public ArrayList<String> getListFileName() {
		return listFileName;
	}

	public void setListFileName(ArrayList<String> listFileName) {
		this.listFileName = listFileName;
	}

	public String getRepType() {
		return repType;
	}

	public void setRepType(String repType) {
		this.repType = repType;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	// kettle 资源库的连接句柄
	private Repository repository = null;

	/**
	 * Root directory of the connected repository, set by either connect method; while it is null,
	 * getJobNames and getTransNames return an empty array.
	 */
	private RepositoryDirectoryInterface repdir = null;

	/**
	 * Database type taken from the DbLink; getDatabaseRepositoryXMl turns it into the type element
	 * of the connection XML.
	 */
	private String dbType = "";
	
	private boolean isStart = false;

	/**
	 * 读取kettle.xml文件，配置资源库连接
	 * 
	 * @throws YssException
	 */
	private void init() throws YssException {
		// If kettle.xml is missing, no field is set, and the empty-repType check at the end of
		// init throws.
		File xmlFile = new File(fileUtil.getFilePath() + "kettle.xml");
		if (xmlFile.exists()) {
			XmlProcessor xml = new XmlProcessor(fileUtil.getFilePath()
					+ "kettle.xml");
			List<Element> nodes = xml.getNodes("/appinfo/rep"); //$NON-NLS-1$
			Iterator<Element> iter = nodes.iterator();
			// Only the first /appinfo/rep element is read; any later ones are ignored.
			if (iter.hasNext()) {
				Element elem = iter.next();
				Iterator<Element> repinfo = elem.elementIterator("repinfo");
				// 判断是否是资源库 DbRepository
				if ("DbRepository".equalsIgnoreCase(elem
						.attributeValue("RepositoryType"))) {
					// 获取数据库连接信息
					IDbLinkDataService service = (IDbLinkDataService) HttpServiceFactory
							.getInstance().createService(IDbLinkDataService.class);
					// Host, port and login come from the data service link marked "kettle", not
					// from the XML, so a missing link aborts init.
					DbLink link = service.getLinkByDBMark("kettle");
					if (link == null) {
						throw new YssException("未配置kettle资源库连接信息。");
					}
					this.server = link.getC_IP();
					this.port = link.getC_PORT();
					this.database = link.getC_DB_NAME();
					this.user = link.getC_USER();
					this.password = link.getC_PWD();
					this.dbType = link.getC_DB_TYPE();
					// 获取资源库信息
					while (repinfo.hasNext()) {
						Element repelem = repinfo.next();
						if ((repelem.attributeValue("repName") != null)
								&& (repelem.attributeValue("repName").trim()
										.length() > 0)) {
							this.setRepName(repelem.attributeValue("repName"));
						}
						if ((repelem.attributeValue("repPassword") != null)
								&& (repelem.attributeValue("repPassword").trim()
										.length() > 0)) {
							this.setRepPassword(repelem
									.attributeValue("repPassword"));
						}
						if ((repelem.attributeValue("job") != null)
								&& (repelem.attributeValue("job").trim()
										.length() > 0)) {
							this.setJob(repelem.attributeValue("job"));
						}
						if ((repelem.attributeValue("transform") != null)
								&& (repelem.attributeValue("transform").trim()
										.length() > 0)) {
							this.setTransform(repelem
									.attributeValue("transform"));
						}
					}
					// repType is set last, after all fields are read, because the constructor
					// branches on it.
					this.setRepType("DbRepository");
				} else {
					if (this.listFileName == null) {
						this.listFileName = new ArrayList<String>();
					}
					while (repinfo.hasNext()) {
						Element repelem = repinfo.next();
						if ((repelem.attributeValue("fileName") != null)
								&& (repelem.attributeValue("fileName").trim()
										.length() > 0)) {
							this.listFileName.add(repelem
									.attributeValue("fileName"));
						}
					}
					this.setRepType("XmlRepository");
				}
			}
		}
		if ("".equalsIgnoreCase(repType)) {
			throw new YssException("未指定kettle资源库类型！");
		}
	}

	/**
	 * 连接文件资源库
	 * 
	 * @throws YssException 
	 */
	private void connectFileRepository() throws YssException {

		try {
			// The system property kettle.file.repository, given as a URL, overrides the default
			// directory URI; new File(url.toURI()) accepts only file: URLs, and anything else ends
			// in YssException.
			URL url = new URL(System.getProperty("kettle.file.repository",
					new File(fileUtil.getFilePath()).toURI().toString()));
			KettleFileRepositoryMeta repInfo = new KettleFileRepositoryMeta(
					"KettleFileRepository", "file-repo", "file-repo",
					new File(url.toURI()).getPath());
			KettleFileRepository fileRepository = new KettleFileRepository();
			fileRepository.init(repInfo); // 初始化
			// When the file repository reports no root directory id, a LongObjectId of 0 stands in
			// for it, so repdir is never left without an id.
			Object rootDirectoryId = (fileRepository.getRootDirectoryID() != null ? fileRepository
					.getRootDirectoryID() : new LongObjectId(0));
			repdir = new RepositoryDirectory();
			repdir.setObjectId((ObjectId) rootDirectoryId);
			repository = fileRepository;
		} catch (Exception e) {
			throw new YssException(e);
		}

	}

	public static void main(String... args) {

	}

	/**
	 * 链接数据库资源库
	 * 
	 */
	public void connectDbRepository() throws YssException {
		try {
			DatabaseMeta dataMeta = new DatabaseMeta(
					getDatabaseRepositoryXMl());
			KettleDatabaseRepositoryMeta repInfo = new KettleDatabaseRepositoryMeta();
			repInfo.setConnection(dataMeta);
			KettleDatabaseRepository dbRepository = new KettleDatabaseRepository();
			dbRepository.init(repInfo);
			// repName and repPassword come from the repinfo attributes and stay "" when kettle.xml
			// gives none.
			dbRepository.connect(repName, repPassword);
			repdir = new RepositoryDirectory();
			repdir.setObjectId(dbRepository.getRootDirectoryID());
			repository = dbRepository;
		} catch (KettleException e) {
			throw new YssException(e);
		}
	}

	// 生成资源库数据库连接的XML描述
	private String getDatabaseRepositoryXMl() {
		// The type is uppercased and only "ORA" is renamed; for example "ora" becomes "ORACLE" and
		// "mysql" becomes "MYSQL".
		String type = this.dbType.toUpperCase();
		if ("ORA".equals(type))
			type = "ORACLE";
		StringBuilder sb = new StringBuilder();
		// Native access is used; every value except the type passes through escapeXml so it cannot
		// break the element structure.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append("<connection>").append("<name>jsmsadc_etl</name>")
				.append("<type>").append(type).append("</type>")
				.append("<server>").append(escapeXml(server)).append("</server>")
				.append("<access>Native</access>").append("<database>")
				.append(escapeXml(database)).append("</database>").append("<port>")
				.append(escapeXml(port)).append("</port>").append("<username>")
				.append(escapeXml(user)).append("</username>").append("<password>")
				.append(escapeXml(password)).append("</password>")
				.append("<servername/>").append("<data_tablespace/>")
				.append("<index_tablespace/>").append("</connection>");

		return sb.toString();
	}

	/**
	 * & is replaced first so the entities produced by the later replacements are not escaped
	 * again; for example "a<b&c" becomes "a&lt;b&amp;c". String.valueOf turns a null field into
	 * the text "null".
	 */
	private static String escapeXml(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	// 运行转换，传入转换名称和转换参数信息。
	public void runTransfer(String transName, Map<String, String> params)
			throws YssException {
		Trans trans = null;
		try {
			// A null map is treated as empty, so the transformation runs with its own parameter
			// defaults.
			if (null == params) {
				params = new HashMap<String, String>();
			}
			TransMeta transMeta = repository.loadTransformation(repository
					.getTransformationID(transName, repdir), null);
			trans = new Trans(transMeta);

			// 设置参数值
			Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String paraname = entry.getKey();
				String paravalue = entry.getValue();
				// Each value is set on both the meta and the Trans instance built from it.
				transMeta.setParameterValue(paraname, paravalue);
				trans.setParameterValue(paraname, paravalue);
			}

			// 执行传输过程
			trans.execute(null);
			trans.waitUntilFinished();
			if (trans.getErrors() > 0) {
				throw new YssException("传输过程中发生异常");
			}
		} catch (Exception e) {
			throw new YssException(e);
		}
	}

	// 运行作业，传入作业名称，和作业参数信息。
	public void runJob(String jobName, HashMap<String, String> params)
			throws YssException {

		try {
			if (null == params) {
				params = new HashMap<String, String>();
			}
			JobMeta jobMeta = repository.loadJob(repository.getJobId(jobName,
					repdir), null);
			// The job meta gets the same repository handle that the Job itself is given.
			jobMeta.setRepository(repository);
			Job job = new Job(repository, jobMeta);

			// 设置参数值
			Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String paraname = entry.getKey();
				String paravalue = entry.getValue();
				jobMeta.setParameterValue(paraname, paravalue);
				job.setParameterValue(paraname, paravalue);
			}

			// 执行作业过程
			job.start();
			job.waitUntilFinished();
			if (job.getErrors() > 0) {
				// The job's log text becomes the message, and the catch keeps it by rewrapping
				// with e.getMessage().
				throw new YssException(job.getResult().getLogText());
			}
		} catch (Exception e) {
			throw new YssException(e.getMessage(), e);
		}
	}

	/**
	 * 获取资源库根目录下的作业列表。
	 * 
	 * @throws YssException
	 */

	public String[] getJobNames() throws YssException {
		if (repdir != null) {
			try {
				// Lists names in the root directory only, not in subdirectories.
				return repository.getJobNames(repdir.getObjectId(), false);
			} catch (KettleException ex) {
				throw new YssException(ex);
			}
		}
		return new String[] {};
	}

	/**
	 * 获取作业的信息，出错时返回null。
	 */
	public RepositoryObject getInfoByJobName(String jobName) {

		// Kettle errors are logged and null is returned instead of an exception, so callers must
		// check for null; getInfoByTransName follows the same pattern.
		try {
			ObjectId objectId = repository.getJobId(jobName, repdir);
			return repository.getObjectInformation(objectId,
					RepositoryObjectType.JOB);
		} catch (KettleException e) {
			logger.log(e.getMessage());
		}
		return null;
	}

	/**
	 * 获取资源库根目录下的转化列表。
	 * 
	 * @throws YssException
	 */
	public String[] getTransNames() throws YssException {
		if (repdir != null) {
			try {
				// Like getJobNames, lists only the root directory and returns an empty array
				// before a connection exists.
				return repository.getTransformationNames(repdir.getObjectId(), false);
			} catch (KettleException ex) {
				throw new YssException(ex);
			}
		}
		return new String[] {};
	}

	/**
	 * 获取转化的信息，出错时返回null。
	 */
	public RepositoryObject getInfoByTransName(String transName) {
		try {
			ObjectId objectId = repository.getTransformationID(transName,
					repdir);
			return repository.getObjectInformation(objectId,
					RepositoryObjectType.TRANSFORMATION);
		} catch (KettleException e) {
			logger.log(e.getMessage());
		}
		return null;
	}
	/**
	 * 获取作业的参数名列表。
	 */
	public List<String> getArgsByName(String name){
		List<String> list = new ArrayList<String>();
		KettleDatabaseRepository dbRepository = null;
		try {
			// The job is loaded first only to obtain its object id for the attribute lookups
			// below.
			JobMeta jobMeta = repository.loadJob(repository.getJobId(name,
					repdir), null);
			jobMeta.setRepository(repository);
			
			// A second database repository connection is built from the same settings as
			// connectDbRepository, independent of the repository field. The finally block
			// disconnects it whether reading succeeds or fails.
			DatabaseMeta dataMeta = new DatabaseMeta(
					getDatabaseRepositoryXMl());
			KettleDatabaseRepositoryMeta repInfo = new KettleDatabaseRepositoryMeta();
			repInfo.setConnection(dataMeta);
			dbRepository = new KettleDatabaseRepository();
			dbRepository.init(repInfo);
			dbRepository.connect(repName, repPassword);
			
			// Keys are read by index 0 to count-1 in stored order; for example, a count of 2
			// yields the keys at index 0 and 1. On a Kettle error the message is logged and
			// whatever keys were already collected are returned, possibly none.
			int count = dbRepository.connectionDelegate.countNrJobAttributes(jobMeta.getObjectId(), "PARAM_KEY") ;
			for(int i=0;i<count;i++){
				String key = dbRepository.connectionDelegate.getJobAttributeString(jobMeta.getObjectId(), i, "PARAM_KEY");
				list.add(key);
			}
			
		} catch (KettleException e) {
			logger.log(e.getMessage());
		} finally {
			if (dbRepository != null) {
				dbRepository.disconnect();
			}
		}
		return list;
	}
	
}
