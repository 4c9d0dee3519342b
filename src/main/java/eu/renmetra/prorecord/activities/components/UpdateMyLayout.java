package eu.renmetra.prorecord.activities.components;

/**
 * To handle size changes of a layout.
 *
 */
public interface UpdateMyLayout {
    /**
     * Reports the previous and the new size of the view, with its line count and line height.
     */
    public void onResize(int oldWidth, int oldHeight, int width, int height, int lineCount, int lineHeight);
}
