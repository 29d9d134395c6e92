package unnamed;

import xyz.haiqicha.qibotoolbox.R;

public final class StyleAttrs {
    private StyleAttrs() {}

    /**
     * appcompat's AlertDialog styleable, in the order DialogController's indices name: layout,
     * buttonIconDimen, buttonPanelSideLayout, listItemLayout, listLayout, multiChoiceItemLayout,
     * showTitle, singleChoiceItemLayout. aapt numbers these attributes in another order, so the
     * generated styleable array is not used.
     */
    public static final int[] ALERT_DIALOG = {android.R.attr.layout, R.attr.buttonIconDimen,
            R.attr.buttonPanelSideLayout, R.attr.listItemLayout, R.attr.listLayout, R.attr.multiChoiceItemLayout,
            R.attr.showTitle, R.attr.singleChoiceItemLayout};
}
