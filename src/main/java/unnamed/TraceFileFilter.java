package unnamed;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the packet trace files, diag-packets-*.jsonl.
 */
public final class TraceFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        String name = file.getName();
        return name.startsWith("diag-packets-") && name.endsWith(".jsonl");
    }
}
