package app.fleet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.brisazo.monarch.R;
import com.brisazo.monarch.sugarModel.Breadcrumb;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Draws a breadcrumb route into map tiles and colors each segment by speed. All points are
 * projected once here, so each tile call only scales and offsets them.
 */
public class BreadcrumbTileProvider implements TileProvider {

    private List<Breadcrumb> breadcrumbs;
    private SphericalMercatorProjection projection;
    private Point[] points;
    private Point[] midpoints;
    private double[] speeds;
    private double[] midSpeeds;

    private float density;
    private float tileScale;

    private int tileSize;
    private float baseWidth;
    private float outlineWidth;
    private int[] speedColors;
    private int highSpeedColor;

    public BreadcrumbTileProvider(Context context, List<Breadcrumb> breadcrumbs) {
        if (context == null)
            return;
        this.breadcrumbs = breadcrumbs;
        speedColors = loadSpeedColors(context);
        highSpeedColor = context.getResources().getColor(R.color.breadcrumb_highspeed);
        this.density = context.getResources().getDisplayMetrics().density;
        // Densities off the 0.25 grid fall back to 1.0. For example, 2.625 (2.625 % 0.25 = 0.125)
        // renders as 1.0, while 3.0 is kept.
        if (!isDensityAligned(this.density)) {
            this.density = 1.0f;
        }
        // Tile edge in pixels, e.g. density 2.0 gives 512. The 256 passed below does not include
        // density; density enters per tile through tileScale.
        this.tileSize = (int) (density * 256);
        this.projection = new SphericalMercatorProjection(256.0d);
        computeProjection();
    }

    /**
     * Projects every breadcrumb and the midpoint of every segment onto the world plane once, so
     * that each tile only has to scale and offset the projected points.
     */
    private void computeProjection() {
        points = new Point[breadcrumbs.size()];
        // There is one midpoint and one mean speed per segment, so one fewer than points. The max
        // keeps the length at 0 instead of -1 for an empty list.
        midpoints = new Point[Math.max(breadcrumbs.size() - 1, 0)];
        speeds = new double[breadcrumbs.size()];
        midSpeeds = new double[Math.max(breadcrumbs.size() - 1, 0)];

        LatLng lastLatLng = null;
        for (int i = 0; i < breadcrumbs.size(); i++) {
            Breadcrumb curCrumb = breadcrumbs.get(i);
            LatLng curLatLng = curCrumb.getLatLng();

            points[i] = projection.toPoint(curLatLng);

            speeds[i] = curCrumb.getSpeed();

            if (i > 0) {
                LatLng midPt = SphericalUtil.interpolate(lastLatLng, curLatLng, 0.5);
                midpoints[i - 1] = projection.toPoint(midPt);
                // Mean of the raw speeds at both ends, not normalized. For example, 40 and 80 give
                // 60.
                midSpeeds[i - 1] = (curCrumb.getSpeed() + speeds[i - 1]) / 2;
            }
            lastLatLng = curLatLng;
        }
    }

    /**
     * Render an individual line segment. If the speeds differ and neither is above full speed, the
     * segment is drawn using a linear gradient. Otherwise it is drawn in a solid color.
     *
     * @param speed0        the normalized speed at p0, where 1.0 is full speed.
     * @param speed1        as above, at p1.
     */
    private void drawSegment(Canvas canvas, Matrix matrix, Paint gradientPaint, Paint flatPaint, PixelPoint p0, PixelPoint p1, float speed0, float speed1) {
        // Equal speeds must take the solid path, because the gradient scale below divides by
        // speed1 - speed0.
        if (speed0 == speed1)
            drawSolidSegment(canvas, flatPaint, p0, p1, speed0);
        else if (speed0 > 1 || speed1 > 1) {
            // If either end is above full speed, the whole segment gets the high-speed color,
            // since interpolateColor returns it for values above 1.
            drawSolidSegment(canvas, flatPaint, p0, p1, Math.max(speed0, speed1));
        } else {
            // The matrix is shared by all segments, so without the reset the previous segment's
            // transform would accumulate.
            matrix.reset();

            // Orient the gradient to the current direction of the line segment.
            matrix.preRotate((float) Math.toDegrees(Math.atan2(p1.y - p0.y, p1.x - p0.x)), (float) p0.x, (float) p0.y);
            matrix.preTranslate((float) p0.x, (float) p0.y); // move the gradient origin to the segment start

            // Scale the unit gradient to the pixel length of the line.
            float distance = (float) Math.sqrt(Math.pow(p1.x - p0.x, 2) + Math.pow(p1.y - p0.y, 2));
            matrix.preScale(distance, distance);

            // Scale from the full (0.0-1.0) gradient to the segment of it that we actually use.
            float scale = 1 / (speed1 - speed0);
            matrix.preScale(scale, scale);
            matrix.preTranslate(-speed0, 0);

            gradientPaint.getShader().setLocalMatrix(matrix);
            canvas.drawLine((float) p0.x, (float) p0.y, (float) p1.x, (float) p1.y, gradientPaint);
        }
    }

    private void drawSolidSegment(Canvas canvas, Paint paint, PixelPoint p0, PixelPoint p1, float speed) {
        paint.setColor(interpolateColor(speedColors, speed));
        canvas.drawLine((float) p0.x, (float) p0.y, (float) p1.x, (float) p1.y, paint);
    }

    private static int[] loadSpeedColors(Context context) {
        return new int[]{
                context.getResources().getColor(R.color.breadcrumb_lowspeed),
                context.getResources().getColor(R.color.breadcrumb_mid1speed),
                context.getResources().getColor(R.color.breadcrumb_mid3speed),
        };
    }

    /**
     * A very simplistic linear Lagrange interpolation used for piecewise elements of the input
     * array.
     *
     * @param colors a list of colors, evenly distributed across the range 0.0 (first element) and
     *               1.0 (last element).
     * @param x      the value to interpolate a color for; values above 1.0 get the high-speed color.
     * @return an interpolated color.
     */
    private int interpolateColor(int[] colors, float x) {
        if (x > 1) {
            return highSpeedColor;
        }
        int r = 0, g = 0, b = 0;
        // Position along the color list. With three colors, x = 0.75 gives 1.5, so colors[1] and
        // colors[2] each weigh 0.5 and colors[0] weighs 0. Each channel term is truncated, and the
        // result is always opaque.
        float weight = x * (colors.length - 1);
        for (int i = 0; i < colors.length; ++i) {
            // The quantized weight of each point.
            float qw = Math.max(1 - Math.abs(weight - i), 0);
            r += (int) (Color.red(colors[i]) * qw);
            g += (int) (Color.green(colors[i]) * qw);
            b += (int) (Color.blue(colors[i]) * qw);
        }
        return Color.rgb(r, g, b);
    }

    /**
     * Draws every segment of the route into tile (tx, ty). A segment whose ends lie on different
     * sides of full speed is split at its midpoint.
     */
    private void drawRoute(Canvas canvas, Matrix matrix, Paint gradientPaint, Paint flatPaint, int tx, int ty) {

        PixelPoint startPt = new PixelPoint(),
                midPt = new PixelPoint(),
                endPt = new PixelPoint();
        gradientPaint.setStrokeWidth(baseWidth);
        flatPaint.setStrokeWidth(baseWidth);
        // Each pass draws the segment from crumb i-1 to crumb i, so fewer than two crumbs draw
        // nothing.
        for (int i = 1; i < breadcrumbs.size(); ++i) {
            startPt.project(points[i - 1], tx, ty);
            midPt.project(midpoints[i - 1], tx, ty);
            endPt.project(points[i], tx, ty);

            // Draw a black border along the segment.
            flatPaint.setStrokeWidth(outlineWidth);
            flatPaint.setColor(Color.BLACK);
            flatPaint.setStyle(Paint.Style.STROKE);
            drawLine(canvas, flatPaint, startPt, endPt);

            startPt.project(points[i - 1], tx, ty);
            endPt.project(points[i], tx, ty);

            // Draw a black dot at the joint, under the colored one drawn below.
            flatPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle((float) endPt.x, (float) endPt.y, outlineWidth / 2.0f, flatPaint);
            flatPaint.setStrokeWidth(baseWidth);

            // Compute sensible gradient endpoints.
            float startSpeed = normalizeSpeed(speeds[i - 1]);
            float midSpeed = Math.min(normalizeSpeed(midSpeeds[i - 1]), 1);
            float endSpeed = normalizeSpeed(speeds[i]);

            // Draw a filled circle to ensure that lines meet nicely.
            flatPaint.setStyle(Paint.Style.FILL);
            flatPaint.setColor(interpolateColor(speedColors, endSpeed));
            canvas.drawCircle((float) endPt.x, (float) endPt.y, baseWidth / 2.0f, flatPaint);

            // The actual line, which may be comprised of two separate segments.
            flatPaint.setStyle(Paint.Style.STROKE);
            // True only when exactly one end is above full speed. For example, 50 and 90 normalize
            // to about 0.83 and 1.5, so the segment is drawn as two halves meeting at the
            // midpoint.
            boolean crossesSpeedBoundary = (startSpeed > 1) ^ (endSpeed > 1);
            if (crossesSpeedBoundary) {
                drawSegment(canvas, matrix, gradientPaint, flatPaint, startPt, midPt, startSpeed, midSpeed);
                drawSegment(canvas, matrix, gradientPaint, flatPaint, midPt, endPt, midSpeed, endSpeed);
            } else {
                drawSegment(canvas, matrix, gradientPaint, flatPaint, startPt, endPt, startSpeed, endSpeed);
            }
        }
    }

    @Override
    public synchronized Tile getTile(int tx, int ty, int zoom) {
        // tileScale is the factor of magnification from the world plane to pixels at this zoom level.
        // It, baseWidth and outlineWidth are fields shared by the map's tile threads, so one tile
        // is drawn at a time.
        tileScale = (float) (density * Math.pow(2, zoom));

        Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Matrix matrix = new Matrix();

        // Paint used to draw line segments without a gradient. This is more efficient than using a
        // gradient in cases where the two stops have the same color.
        Paint flatPaint = new Paint();
        flatPaint.setStyle(Paint.Style.STROKE);
        flatPaint.setStrokeWidth(density * 3.0f);
        flatPaint.setStrokeCap(Paint.Cap.BUTT);
        flatPaint.setStrokeJoin(Paint.Join.ROUND);
        flatPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // Paint used to draw line segments with a speed gradient.
        Paint gradientPaint = new Paint();
        gradientPaint.setStyle(Paint.Style.STROKE);
        gradientPaint.setStrokeWidth(density * 3.0f);
        gradientPaint.setStrokeCap(Paint.Cap.BUTT);
        gradientPaint.setStrokeJoin(Paint.Join.ROUND);
        gradientPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // The colors spread evenly from 0 to 1 along x, matching interpolateColor's spacing. CLAMP
        // holds the end colors outside that range.
        gradientPaint.setShader(new LinearGradient(0, 0, 1, 0, speedColors, null, Shader.TileMode.CLAMP));
        gradientPaint.getShader().setLocalMatrix(matrix);

        // Line width grows with zoom, clamped between 2 and 6 density-independent pixels.
        baseWidth = (float) Math.max(2, Math.min(6, Math.pow(1.4, zoom) / 20));
        baseWidth *= density;
        outlineWidth = baseWidth + (density / 2);

        drawRoute(canvas, matrix, gradientPaint, flatPaint, tx, ty);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return new Tile(tileSize, tileSize, stream.toByteArray());
    }

    private class PixelPoint {
        double x;
        double y;

        /**
         * Converts a world-plane point into pixel coordinates within tile (tx, ty).
         */
        public PixelPoint project(Point w, int tx, int ty) {
            // Example: density 2 and zoom 3 give tileScale 16. A world x of 128 becomes 2048, and
            // in tile tx = 4 (tileSize 512) that is 2048 - 2048 = 0, the left edge. Points off the
            // tile fall outside 0..tileSize and are clipped.
            x = w.x * tileScale - tx * tileSize;
            y = w.y * tileScale - ty * tileSize;
            return this;
        }
    }

    /**
     * Draw a line from p0 to p1 using paint.
     */
    private void drawLine(Canvas canvas, Paint paint, PixelPoint p0, PixelPoint p1) {
        canvas.drawLine((float) p0.x, (float) p0.y, (float) p1.x, (float) p1.y, paint);
    }

    /**
     * Maps a speed onto the gradient range, where 60 is full speed (1.0).
     */
    private static float normalizeSpeed(double speed) {
        // Negative speeds count as 0. For example, 30 gives 0.5 and 90 gives 1.5.
        return (float) (Math.max(speed, 0) / 60);
    }

    /**
     * Returns true if the density is a multiple of 0.25; other densities are rendered at 1.0.
     */
    private boolean isDensityAligned(Float density) {
        return ((density % 0.25f) == 0);
    }
}
