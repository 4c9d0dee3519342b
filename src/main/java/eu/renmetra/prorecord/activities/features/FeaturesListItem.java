/*
 * Plain holder for one feature row: name, description, feature type and button state, read and
 * changed directly by the adapter and list fragment.
 */
package eu.renmetra.prorecord.activities.features;

public class FeaturesListItem {

    /**
     * Values 1, 2 and 3 match the feature status codes, so statuses are assigned to buttonState
     * directly.
     */
    public static final int BUTTON_STATE_ON = 1;
    public static final int BUTTON_STATE_OFF = 2;
    public static final int BUTTON_STATE_DEMO = 3;


    String itemName, itemDescription;
    int itemType;
    int buttonState;

    public FeaturesListItem(String itemName, String itemDescription, int itemType, int buttonState) {
        this.itemName = itemName;
        this.itemDescription = itemDescription;
        this.itemType = itemType;
        this.buttonState = buttonState;
    }


}
