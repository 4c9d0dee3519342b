package eu.renmetra.prorecord.activities.components;

/**
 * To handle size changes of a layout.
 *
 */
public interface UpdateMyLayout {
    /**
     * Only the previous left and top are reported, not the old right and bottom.
     */
    public void onResize(int left, int top, int right, int bottom, int oldLeft, int oldTop);
}
