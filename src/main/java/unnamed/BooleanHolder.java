/*
 * A mutable, serializable box for one boolean whose string form is "true" or "false".
 */
package unnamed;

import java.io.Serializable;

public final class BooleanHolder extends Object implements Serializable {
    public boolean value;

    @Override
    public final String toString() {
        return Boolean.toString(value);
    }
}
