/*
 * An exception that carries a message for the user, and optionally its cause; the program's other
 * failures extend it.
 */
package torrotro;

/**
 * A failure the program reports to the user: a bad request, configuration or model, or a run that could not go on.
 */
public class TorrotroException extends Exception {

    public TorrotroException(String message) {
        super(message);
    }

    public TorrotroException(String message, Throwable cause) {
        super(message, cause);
    }
}
