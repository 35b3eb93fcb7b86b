/*
 * init stores the settings and the error-output set; the normal outputs are accepted but never
 * stored. validate runs every check, appending one localized message per problem to
 * validationErrors. If the list is not empty at the end, it throws a single RuntimeException that
 * lists all the messages numbered. The list lives in the instance and is never cleared.
 */
package org.pentaho.di.engine.spark.impl.ops.uniquerows.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.pentaho.di.engine.spark.api.SparkOperation;
import org.pentaho.di.i18n.BaseMessages;

/**
 * Collects every problem in the unique-rows settings and in how the step is connected, then throws
 * once with all of them: field names must be plain SQL names, a counter needs its field, and
 * duplicates are sent to an error output exactly when the step has one.
 */
public class UniqueRowsAelMetaValidator {
  private static final Class<?> PKG = UniqueRowsAelMetaValidator.class;

  private static final String VALIDATION_MESSAGE_MISSING_COUNTER_FIELD =
    "UniqueRowsAelMetaValidator.MissingCounterFieldValidationMessage";
  private static final String VALIDATION_MESSAGE_NO_ERROR_OUTPUT =
    "UniqueRowsAelMetaValidator.RedirectWithoutErrorOutputValidationMessage";
  private static final String VALIDATION_MESSAGE_ERROR_OUTPUT_NOT_USED =
    "UniqueRowsAelMetaValidator.ErrorOutputWithoutRedirectValidationMessage";
  private static final String VALIDATION_MESSAGE_INVALID_FIELD_NAME =
    "UniqueRowsAelMetaValidator.InvalidFieldNameValidationMessage";

  /**
   * A name must start with a letter or an underscore, followed only by letters, digits or
   * underscores. For example "id_2" and "_x" pass, while "2id", "first name" and "" fail.
   */
  private static final String FIELD_NAME_VALIDATION_REGEX = "^[a-zA-Z_][a-zA-Z0-9_]*$";

  private final UniqueRowsAelMeta uniqueRowsAelMeta;
  private final Set<SparkOperation> expectedErrorOutputs;

  private final List<String> validationErrors = new ArrayList<>();

  private UniqueRowsAelMetaValidator( UniqueRowsAelMeta uniqueRowsAelMeta, Set<SparkOperation> expectedErrorOutputs ) {
    this.uniqueRowsAelMeta = uniqueRowsAelMeta;
    this.expectedErrorOutputs = expectedErrorOutputs;
  }

  /**
   * The normal outputs need no check: the unique rows always go to them (or are counted when there
   * are none).
   */
  public static UniqueRowsAelMetaValidator init( UniqueRowsAelMeta uniqueRowsAelMeta,
                                                 Set<SparkOperation> expectedOutputs,
                                                 Set<SparkOperation> expectedErrorOutputs ) {
    return new UniqueRowsAelMetaValidator( uniqueRowsAelMeta, expectedErrorOutputs );
  }

  public void validate() {
    // A counter field that is null or only whitespace gives the missing-field message. Any other
    // value goes through the name check, so " cnt" with a leading space is reported as an invalid
    // name.
    if ( uniqueRowsAelMeta.isAddCounterToOputut() ) {
      String counterField = uniqueRowsAelMeta.getCounterField();
      if ( counterField == null || counterField.trim().isEmpty() ) {
        validationErrors.add( BaseMessages.getString( PKG, VALIDATION_MESSAGE_MISSING_COUNTER_FIELD ) );
      } else {
        validateFieldName( counterField, "counter" );
      }
    }
    // Compare fields are checked only when the list is non-empty; an empty or null list means all
    // input fields are compared, and those names are not checked here.
    if ( uniqueRowsAelMeta.hasCompareFields() ) {
      uniqueRowsAelMeta.getCompareFields()
        .forEach( field -> validateFieldName( field.getCompareField().getFieldName(), "compare" ) );
    }
    // A null error-output set counts as having none. The two checks that follow require the
    // redirect flag and the presence of an error output to agree; each mismatch adds one message.
    boolean hasErrorOutput = expectedErrorOutputs != null && !expectedErrorOutputs.isEmpty();
    if ( uniqueRowsAelMeta.isRedirectDuplicateRow() && !hasErrorOutput ) {
      validationErrors.add( BaseMessages.getString( PKG, VALIDATION_MESSAGE_NO_ERROR_OUTPUT ) );
    }
    if ( !uniqueRowsAelMeta.isRedirectDuplicateRow() && hasErrorOutput ) {
      validationErrors.add( BaseMessages.getString( PKG, VALIDATION_MESSAGE_ERROR_OUTPUT_NOT_USED ) );
    }

    if ( !validationErrors.isEmpty() ) {
      throw new RuntimeException( buildExceptionMessage() );
    }
  }

  private void validateFieldName( String fieldName, String fieldType ) {
    // A null name fails as well. The message receives the field kind ("counter" or "compare"), the
    // name and the pattern as arguments.
    if ( fieldName == null || !fieldName.matches( FIELD_NAME_VALIDATION_REGEX ) ) {
      validationErrors.add( BaseMessages.getString( PKG, VALIDATION_MESSAGE_INVALID_FIELD_NAME, fieldType, fieldName,
        FIELD_NAME_VALIDATION_REGEX ) );
    }
  }

  private String buildExceptionMessage() {
    StringBuilder sb = new StringBuilder();
    // With two errors the text is the header line, then "    Validation Error 1:  …" and "
    // Validation Error 2:  …", each on its own line.
    sb.append( "\n  Unique Rows Validation Errors:\n" );
    for ( int i = 0; i < validationErrors.size(); i++ ) {
      sb.append( "    Validation Error " ).append( i + 1 ).append( ":  " ).append( validationErrors.get( i ) )
        .append( "\n" );
    }
    return sb.toString();
  }
}
