package unnamed;

public final class StyleAttrs {
    private StyleAttrs() {}

    public static final int[] ALERT_DIALOG = androidx.appcompat.R.styleable.AlertDialog;
}
