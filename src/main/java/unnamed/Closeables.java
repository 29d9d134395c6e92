package unnamed;

import java.io.Closeable;

public final class Closeables {
    private Closeables() {}

    /** Closes after a failure; an error from close is added to the first one. */
    public static void closeAndAddSuppressed(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
