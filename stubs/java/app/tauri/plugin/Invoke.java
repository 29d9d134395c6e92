// Stand-in for the Tauri runtime's Invoke: one command call from the web view, with its JSON
// arguments, settled once by resolve or reject. The host hands the outcome to a listener.
package app.tauri.plugin;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Invoke {
    /** Receives the outcome: the resolved value (null for none), or the rejection message. */
    public interface Listener {
        void settled(Invoke invoke, JSObject value, String error);
    }

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public final String command;
    private final JSObject args;
    private final Listener listener;

    public Invoke(String command, JSObject args, Listener listener) {
        this.command = command;
        this.args = args;
        this.listener = listener;
    }

    public JSObject getArgs() {
        return args;
    }

    public <T> T parseArgs(Class<T> type) {
        try {
            return MAPPER.readValue(args.toString(), type);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid arguments: " + e.getMessage(), e);
        }
    }

    public void resolve() {
        listener.settled(this, null, null);
    }

    public void resolve(JSObject value) {
        listener.settled(this, value, null);
    }

    public void reject(String message) {
        listener.settled(this, null, message == null ? "" : message);
    }

}
