/*
 * A function object with two modes chosen by kind. ENTRY_FORMATTER turns a Map.Entry into "key :
 * value". CLASS_NAME_FORMATTER maps a RequestFilter to the simple name of its class.
 */
package unnamed;

import java.util.Arrays;
import java.util.Map;

public final class ToStringFormatter extends LambdaBase implements UnaryFunction {
    public static final ToStringFormatter ENTRY_FORMATTER = new ToStringFormatter(1, 0);
    public static final ToStringFormatter CLASS_NAME_FORMATTER = new ToStringFormatter(1, 1);
    public final int kind;

    public ToStringFormatter(int argument, int kind) {
        super(argument);
        this.kind = kind;
    }

    @Override
    public final Object apply(Object object) {
        switch (this.kind) {
            default:
                final RequestFilter filter = (RequestFilter) object;
                return filter.getClass().getSimpleName();
            case 0:
                // The key must be a String, or a ClassCastException is thrown. For example, an
                // entry ("hosts", {"a","b"}) becomes "hosts : [a, b]".
                final Map.Entry entry = (Map.Entry) object;
                final String name = (String) entry.getKey();
                Object value = entry.getValue();
                final StringBuilder sb = new StringBuilder();
                sb.append(name);
                sb.append(" : ");
                // Only object arrays are expanded. A primitive array such as int[] is not an
                // Object[], so it prints in its default form.
                if (value instanceof Object[]) {
                    Object[] objects = (Object[]) value;
                    value = Arrays.toString(objects);
                }
                sb.append(value);
                return sb.toString();
        }
    }
}
