package eu.renmetra.prorecord.activities.buttonsstetemanager;

import android.widget.Button;

/**
 * Group of buttons tied to a pressed button.
 * Setting this group disables all buttons of the group; resetting enables them again.
 */
public class ButtonsGroup {
    private Button[] buttonsList;
    private Button pressedButton;

    /**
     * The array is kept as given, not copied. The pressed button need not be one of the buttons.
     */
    public ButtonsGroup(Button pressed, Button[] buttons) {
        pressedButton = pressed;
        this.buttonsList = buttons;
    }

    public Button getPressed() {
        return this.pressedButton;
    }

    /**
     * A null element in the array makes this throw.
     */
    public void setGroup() {
        for (Button button: buttonsList) {
            button.setEnabled(false);
        }
    }

    public void resetGroup() {
        for (Button button: buttonsList) {
            button.setEnabled(true);
        }
    }
}
