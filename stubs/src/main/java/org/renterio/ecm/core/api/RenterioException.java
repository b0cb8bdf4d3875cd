package org.renterio.ecm.core.api;

/**
 * Stand-in for the host's runtime exception: it carries an HTTP status, 500 unless given.
 */
public class RenterioException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    protected int statusCode = 500;

    public RenterioException(String message) {
        super(message);
    }

    public RenterioException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public RenterioException(String message, Throwable cause) {
        super(message, cause);
    }

    public RenterioException(Throwable cause) {
        super(cause);
    }

    public int getStatusCode() {
        return statusCode;
    }
}
