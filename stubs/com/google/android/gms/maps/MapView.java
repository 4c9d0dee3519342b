// Stand-in for Google Maps: only what GoogleMapsFragment calls. It draws no map tiles, only a
// marker shape and the coordinates as text on a plain background.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

/**
 * A plain view: a light background, a pin for each marker placed by a Web Mercator projection
 * around the camera target, and under each pin its title and its coordinates.
 */
public class MapView extends View {
    private static final int BACKGROUND_COLOR = Color.rgb(0xE0, 0xE0, 0xE0);
    private static final int MARKER_COLOR = Color.rgb(0xD3, 0x2F, 0x2F);

    private final GoogleMap map = new GoogleMap(this);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public MapView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        markerPaint.setColor(MARKER_COLOR);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * density);
    }

    // The lifecycle calls a map view expects from its fragment; nothing to do here.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND_COLOR);

        if (map.markers.isEmpty()) {
            return;
        }
        LatLng centre = map.cameraTarget != null ? map.cameraTarget : map.markers.get(0).getPosition();
        // World size in pixels at this zoom: 256 dp tiles, 2^zoom of them across.
        double worldSize = 256 * density * Math.pow(2, map.cameraZoom);

        for (MarkerOptions marker : map.markers) {
            LatLng p = marker.getPosition();
            if (p == null) {
                continue;
            }
            float x = (float) (getWidth() / 2.0 + (projectX(p) - projectX(centre)) * worldSize);
            float y = (float) (getHeight() / 2.0 + (projectY(p) - projectY(centre)) * worldSize);
            drawPin(canvas, x, y);

            float lineHeight = textPaint.getTextSize() * 1.3f;
            float textY = y + lineHeight;
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), x, textY, textPaint);
                textY += lineHeight;
            }
            canvas.drawText(String.format(Locale.US, "%.6f, %.6f", p.latitude, p.longitude), x, textY, textPaint);
        }
    }

    /**
     * A round head with a point at (x, y).
     */
    private void drawPin(Canvas canvas, float x, float y) {
        float r = 12 * density;
        float headY = y - 2.5f * r;
        canvas.drawCircle(x, headY, r, markerPaint);
        Path point = new Path();
        point.moveTo(x - r * 0.8f, headY + r * 0.6f);
        point.lineTo(x + r * 0.8f, headY + r * 0.6f);
        point.lineTo(x, y);
        point.close();
        canvas.drawPath(point, markerPaint);
    }

    // Web Mercator, as a fraction of the world size.
    private static double projectX(LatLng p) {
        return (p.longitude + 180.0) / 360.0;
    }

    private static double projectY(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        sin = Math.min(Math.max(sin, -0.9999), 0.9999);
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
