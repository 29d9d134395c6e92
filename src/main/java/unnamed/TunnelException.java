package unnamed;

/**
 * An AppException subtype that carries only a message.
 */
public final class TunnelException extends AppException {

    public TunnelException(String message) {
        super(message);
    }

}
