/*
 * Keeps ButtonsGroup objects so that pressing a button disables the buttons tied to it. setPressed
 * first re-enables the buttons of every group, then disables the buttons of each group whose
 * pressed button is the given one.
 */
package eu.renmetra.prorecord.activities.buttonsstetemanager;

import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps button groups to disable and re-enable their buttons.
 */
public class ButtonsStateManager {
    private List<ButtonsGroup> buttonsGroups;

    public ButtonsStateManager() {
        buttonsGroups = new ArrayList<>();
    }

    /**
     * Matching is by reference: a button with no group leaves everything enabled.
     */
    public void setPressed(Button buttonPressed) {
        reset();
        for (ButtonsGroup group: buttonsGroups) {
            if (group.getPressed() == buttonPressed) {
                group.setGroup();
            }
        }
    }

    public void reset() {
        for (ButtonsGroup group: buttonsGroups) {
            group.resetGroup();
        }
    }

    public void addGroup(ButtonsGroup group) {
        buttonsGroups.add(group);
    }

}
