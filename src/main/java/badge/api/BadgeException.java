package badge.api;

/**
 * A launcher badge could not be set (no launcher support, unresolvable intent...).
 */
public class BadgeException extends Exception {

    private static final long serialVersionUID = 1L;

    public BadgeException(String message) {
        super(message);
    }

    public BadgeException(String message, Throwable cause) {
        super(message, cause);
    }
}
