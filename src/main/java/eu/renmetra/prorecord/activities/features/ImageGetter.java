package eu.renmetra.prorecord.activities.features;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.StringRes;
import android.text.Html;

import com.garvidex.basetools.Logger;

import eu.renmetra.prorecord.R;
import eu.renmetra.prorecord.visuals.display.DeviceDimensionsHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Resolves the names used in <img> tags of Html.fromHtml text to asset images listed in imageMap,
 * and sizes each one to fit the target view.
 */
public class ImageGetter implements Html.ImageGetter {
    private int maxX, maxY;
    private Context context;
    /**
     * Each entry holds the tag name, a string resource with the asset file name, and a width and
     * height in dp. A width of -1 means fill maxX and derive the height from the image's aspect
     * ratio.
     */
    static ImageMap[] imageMap = {
            new ImageMap("htu_icon_apply", R.string.htu_icon_apply, 14, 14),
            new ImageMap("htu_icon_play", R.string.htu_icon_play, 14, 14),
            new ImageMap("htu_icon_save", R.string.htu_icon_save, 14, 14),
            new ImageMap("htu_icon_undo", R.string.htu_icon_undo, 14, 14),
            new ImageMap("htu_cutout_chart", R.string.htu_cutout_chart, -1, 0),
            new ImageMap("htu_gain_chart", R.string.htu_gain_chart, -1, 0),
            new ImageMap("htu_geotags_box", R.string.htu_geotags_box, -1, 0),
            new ImageMap("htu_timerecordings_item", R.string.htu_timerecordings_item, -1, 0),
            new ImageMap("htu_timerecordings_icon", R.string.htu_timerecordings_icon, 80, 60)
    };
    /**
     * Class constructor with needed resource Id reference.
     * @param context needed first to get application's context and second to acquire
     *                image from given resource Id.
     * @param maxX max value of image's with.
     * @param maxY max value of image's height.
     */
    public ImageGetter(Context context, int maxX, int maxY) {
        this.context = context;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Interface's method implementation.
     * @param source the identifier of image which should be used (instead of &lt;img/&gt; tag).
     * @return the loaded and prepared image.
     * @throws Resources.NotFoundException if the given ID does not exist.
     * @description Drawable generator. Import preparation and resizing is perform here, depends
     *              on desired image's width and height and to which view it should fit.
     */
    @Override
    public Drawable getDrawable(String source) {
        // An unknown name falls back to the first entry, because locateRes returns 0 when nothing
        // matches.
        int imageIndex = locateRes(source);
        Drawable d = null;
        // The dp sizes are converted to pixels here, but entries with -1 overwrite them below once
        // the intrinsic size is known.
        int sx = Math.round(DeviceDimensionsHelper.convertDpToPixel(imageMap[imageIndex].sizeX, context));
        int sy = Math.round(DeviceDimensionsHelper.convertDpToPixel(imageMap[imageIndex].sizeY, context));
        Logger.log("LoadedImageSize", "Width: " + sx + " / Height: " + sy);
        String fileName = context.getResources().getText(imageMap[imageIndex].resourceId)
            .toString();
        try {
            InputStream image = context.getAssets().open(fileName);
            d = Drawable.createFromStream(image, null);
            image.close();
            if(imageMap[imageIndex].sizeX == -1) {
                sx = maxX;
                // Scales to the full width and keeps the aspect ratio, e.g. maxX 600 and a 300x200
                // image give sy = 600 * 200 / 300 = 400. Integer division truncates any remainder.
                sy = maxX * d.getIntrinsicHeight() / d.getIntrinsicWidth();
                Logger.log("InsWidth", " " + sx );
            } else if(imageMap[imageIndex].sizeY == -1) {
                sy = maxY;
                sx = maxY * d.getIntrinsicWidth() / d.getIntrinsicHeight();
                Logger.log("InsHeight", " " + sy);
            }
            // Without bounds the drawable has no size and would not show in the text.
            d.setBounds(0, 0, sx, sy);
        } catch (IOException e) {
            // missing asset: no image is returned
        }
        // Returns null when the asset cannot be opened.
        return d;
    }

    /**
     * Locating proper image in declared images array.
     * @param source supplied text representation of image's identifier in array.
     * @return image's declaration id from array.
     */
    protected int locateRes(String source) {
        // Stays 0 when no entry matches, so callers always get a valid index.
        int res = 0;
        for(int i = 0; i < imageMap.length; i++) {
            if(imageMap[i].source.contentEquals(source)) {
                res = i;
                break;
            }
        }
        return res;
    }

    private static class ImageMap {
        String source;
        @StringRes int resourceId;
        int sizeX, sizeY;

        ImageMap(String source, @StringRes int resource, int x, int y) {
            this.source = source;
            this.resourceId = resource;
            this.sizeX = x;
            this.sizeY = y;
        }
    }
}
