package org.pentaho.di.sdk.myplugins.jobentries.smbget;

import org.pentaho.di.sdk.myplugins.jobentries.commons.JobEntryDownloadParams;

/**
 * Download parameters for the SMB get entry. It adds no fields, only a toString that wraps the
 * parent's.
 */
public class JobEntrySmbGetParamsDO extends JobEntryDownloadParams {
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("JobEntrySmbGetParamsDO(");
        sb.append("super=").append(super.toString());
        sb.append(")");
        return sb.toString();
    }
}
