/*
 * Upload parameters for the SMB put entry, returned by its getConfigClass. It adds no fields of
 * its own, only a toString wrapping the parent's.
 */
package org.pentaho.di.sdk.myplugins.jobentries.smbput;

import org.pentaho.di.sdk.myplugins.jobentries.commons.JobEntryUploadParams;

public class JobEntrySmbPutParamsDO extends JobEntryUploadParams {
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("JobEntrySmbPutParamsDO(");
        sb.append("super=").append(super.toString());
        sb.append(")");
        return sb.toString();
    }
}
