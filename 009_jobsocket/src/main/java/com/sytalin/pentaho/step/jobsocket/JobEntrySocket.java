/*
 * A job entry that stores a port setting, saves and loads it through job XML and the repository,
 * and on execution binds a server socket on that port. A port of "0" or empty skips binding. A
 * failed bind or a non-numeric port terminates the JVM. The socket lives in a static field, so
 * every instance in the JVM shares it.
 */
package com.sytalin.pentaho.step.jobsocket;

import java.net.ServerSocket;
import java.util.List;

import org.pentaho.di.cluster.SlaveServer;
import org.pentaho.di.core.Result;
import org.pentaho.di.core.annotations.JobEntry;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.job.entry.JobEntryBase;
import org.pentaho.di.job.entry.JobEntryInterface;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

@JobEntry(id = "SocketJobEntry", name = "SocketJobEntry.Name", description = "SocketJobEntry.TooltipDesc", image = "socket.png", categoryDescription = "Socket.CategoryName", i18nPackageName = "com.sytalin.pentaho.step.jobsocket", documentationUrl = "https://docs.example/opensocket/", casesUrl = "https://docs.example/opensocket/", forumUrl = "https://docs.example/opensocket/")
public class JobEntrySocket extends JobEntryBase implements Cloneable, JobEntryInterface {
    private static Class<?> PKG = JobEntrySocket.class;
    /**
     * One reference for all instances. Each successful execute overwrites it with the newly bound
     * socket.
     */
    private static ServerSocket serversocket = null;
    /**
     * Defaults to "0", which execute treats as no port configured.
     */
    private String porta = "0";

    public JobEntrySocket(String name) {
        super(name, "");
    }

    public JobEntrySocket() {
        this("");
    }

    public String getDialogClassName() {
        return com.sytalin.pentaho.step.jobsocket.JobEntrySocketDialog.class.getName();
    }

    @Override
    public Object clone() {
        return super.clone();
    }

    @Override
    public String getXML() {
        StringBuilder retval = new StringBuilder();
        retval.append(super.getXML());
        // The tag name "porta" must match the one read in loadXML and the repository attribute
        // key.
        retval.append("      ").append(XMLHandler.addTagValue("porta", porta));

        return retval.toString();
    }

    public void loadXML(Node entrynode, List<DatabaseMeta> databases, List<SlaveServer> slaveServers, Repository rep,
            IMetaStore metaStore) throws KettleXMLException {
        try {
            super.loadXML(entrynode, databases, slaveServers);

            setPorta(XMLHandler.getNodeValue(XMLHandler.getSubNode(entrynode, "porta")));
        } catch (Exception e) {
            throw new KettleXMLException("Plug-in Socket foi incapaz de ler informados steps do XML", e);
        }
    }

    public void saveRep(Repository rep, IMetaStore metaStore, ObjectId id_job) throws KettleException {
        try {
            rep.saveJobEntryAttribute(id_job, getObjectId(), "porta", porta);
        } catch (KettleDatabaseException dbe) {
            throw new KettleException("Imposssalvar step no reposit" + id_job, dbe);
        }
    }

    public void loadRep(Repository rep, IMetaStore metaStore, ObjectId id_jobentry, List<DatabaseMeta> databases,
            List<SlaveServer> slaveServers) throws KettleException {
        try {
            porta = rep.getJobEntryAttributeString(id_jobentry, "porta");
        } catch (KettleDatabaseException dbe) {
            throw new KettleException("Imposscarregar o step do reposit" + id_jobentry, dbe);
        }
    }

    public Result execute(Result prev_result, int nr) {

        // The stored value may be a variable. For example, "${P}" with P=5000 resolves to "5000"
        // and is bound. A value that resolves to "0" or "" only prints a notice.
        if (environmentSubstitute(porta) == null || environmentSubstitute(porta).equals("0")
                || environmentSubstitute(porta).equals("")) {
            System.out.println("Nao foi informada nenhuma porta no kettle.properties para este job");
        } else {
            try {
                // Binding fails when the port is already held, e.g. by another running instance
                serversocket = new ServerSocket(Integer.parseInt(environmentSubstitute(porta)));
            } catch (Exception e) {
                logBasic("Porta " + environmentSubstitute(porta) + " sendo usada");
                // This ends the whole JVM, so the method never returns a failed Result.
                System.exit(404);
            }
        }

        // Every return path reaches here, so the entry always reports success with zero errors.
        prev_result.setNrErrors(0L);
        prev_result.setResult(true);

        return prev_result;
    }

    @Override
    public boolean evaluates() {
        return true;
    }

    @Override
    public boolean isUnconditional() {
        return false;
    }

    public String getPorta() {
        return porta;
    }

    public void setPorta(String porta) {
        this.porta = porta;
    }

    public static Class<?> getPKG() {
        return PKG;
    }

    public static void setPKG(Class<?> pKG) {
        PKG = pKG;
    }

}
