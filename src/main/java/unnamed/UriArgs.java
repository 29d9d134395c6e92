package unnamed;

import app.tauri.annotation.InvokeArg;

/**
 * Arguments of the export command: the content Uri chosen to receive the diagnostics.
 */
@InvokeArg
public final class UriArgs {
    public String uri;
}
