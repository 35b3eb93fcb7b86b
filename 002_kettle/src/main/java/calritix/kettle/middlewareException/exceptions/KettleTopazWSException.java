package calritix.kettle.middlewareException.exceptions;

import org.pentaho.di.core.exception.KettleException;

/**
 * The Class KettleTopazWSException.
 */
public class KettleTopazWSException extends KettleException {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new kettle topaz ws exception.
	 *
	 * @param mensaje the mensaje
	 */
	public KettleTopazWSException(String mensaje) {
		super(mensaje);
	}

	/**
	 * Instantiates a new kettle topaz ws exception.
	 *
	 * @param mensaje the mensaje
	 * @param e the e
	 */
	public KettleTopazWSException(String mensaje, Throwable e) {
		// Keeps the underlying cause, so the Kettle exception reports both this message and the
		// original stack trace.
		super(mensaje, e);
	}
}
