package calritix.kettle.middlewareWS;

/**
 * The Class Probando.
 */
public class Probando {
}
