// Stand-in for the host's extra output fields of a file input step (names of the fields that
// carry file name, row number and such); none are set here.
package org.pentaho.di.trans.steps.file;

public class BaseFileInputAdditionalField {
}
