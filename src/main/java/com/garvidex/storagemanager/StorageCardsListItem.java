package com.garvidex.storagemanager;

/**
 * One entry of the storage cards list in the action bar: the card's location and the label shown
 * for it.
 */
public class StorageCardsListItem {

    protected String cardLocationPath;
    protected String label;

    public StorageCardsListItem(String cardLocationPath, String label) {
        this.cardLocationPath = cardLocationPath;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
