package unnamed;

import android.content.Context;
import android.util.TypedValue;

public final class ThemeAttrs {
    private ThemeAttrs() {}

    /** The theme's value for the attribute, or null when the theme does not set it. */
    public static TypedValue resolveAttribute(Context context, int attrId) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrId, value, true) ? value : null;
    }
}
