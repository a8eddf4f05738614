/*
 * Recolours a bitmap pixel by pixel. The setters store six tint parameters, all 0 until set. blur
 * and blendBlur run the same loop and differ only in whether the red, green and blue settings are
 * mixed in. Set the parameters first: while value is still 0, every pixel comes out black.
 */
package ui.styles;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The colour kernel that tints template icons, run in plain Java on the CPU. A template is drawn
 * in greys (the grey level gives the shading) and may mark the parts that take the secondary
 * colour with coloured pixels. Alpha is kept.
 * <ul>
 * <li>{@link #blur}: every pixel takes the hue and saturation set here and the set value scaled
 * by the pixel's lightness.</li>
 * <li>{@link #blendBlur}: as blur, mixed with the set red/green/blue (scaled by the same
 * lightness) in proportion to the pixel's own saturation, so grey parts stay primary and
 * coloured parts turn secondary.</li>
 * </ul>
 */
public class RenderScriptBlur {

    private float hue;
    private float saturation;
    private float value;
    private float red;
    private float green;
    private float blue;

    /**
     * @param hue in degrees, 0 to 360
     */
    public void setHue(float hue) {
        this.hue = hue;
    }

    /**
     * @param saturation 0 to 1
     */
    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    /**
     * @param value 0 to 1
     */
    public void setValue(float value) {
        this.value = value;
    }

    /**
     * @param red 0 to 1
     */
    public void setRed(float red) {
        this.red = red;
    }

    /**
     * @param green 0 to 1
     */
    public void setGreen(float green) {
        this.green = green;
    }

    /**
     * @param blue 0 to 1
     */
    public void setBlue(float blue) {
        this.blue = blue;
    }

    /**
     * Writes the tinted pixels of in into out, which must be mutable and of the same size.
     */
    public void blur(Bitmap in, Bitmap out) {
        run(in, out, false);
    }

    /**
     * Like {@link #blur}, with the secondary colour blended in; out must be mutable and of the
     * same size as in.
     */
    public void blendBlur(Bitmap in, Bitmap out) {
        run(in, out, true);
    }

    private void run(Bitmap in, Bitmap out, boolean blend) {
        int width = in.getWidth();
        int height = in.getHeight();
        // The whole image is read into one int array and written back in one call.
        int[] pixels = new int[width * height];
        in.getPixels(pixels, 0, width, 0, 0, width, height);
        float[] hsv = new float[3];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int r = Color.red(pixel);
            int g = Color.green(pixel);
            int b = Color.blue(pixel);
            // Perceived lightness uses the Rec. 601 luma weights and runs from 0 for black to 1
            // for white; mid grey (128,128,128) gives about 0.502.
            float lightness = (0.299f * r + 0.587f * g + 0.114f * b) / 255f;

            hsv[0] = hue;
            hsv[1] = saturation;
            // With value 0.8, that grey gets brightness 0.40 at the set hue and saturation.
            hsv[2] = value * lightness;
            int tinted = Color.HSVToColor(hsv);
            if (blend) {
                int max = Math.max(r, Math.max(g, b));
                // share is the pixel's own HSV saturation: 0 for any grey, so greys keep the plain
                // tint, and 1 for pure red (255,0,0). Black is tested first to avoid dividing by
                // zero.
                float share = max == 0 ? 0 : (max - Math.min(r, Math.min(g, b))) / (float) max;
                // For pure red, lightness 0.299 and setRed(1) give a red channel of round(0.299 ×
                // 255) = 76.
                tinted = Color.rgb(
                        Math.round(Color.red(tinted) * (1 - share) + red * lightness * 255 * share),
                        Math.round(Color.green(tinted) * (1 - share) + green * lightness * 255 * share),
                        Math.round(Color.blue(tinted) * (1 - share) + blue * lightness * 255 * share));
            }
            // Color.rgb and HSVToColor make opaque colours, so the source alpha byte is put back
            // over the tinted channels.
            pixels[i] = (pixel & 0xFF000000) | (tinted & 0x00FFFFFF);
        }
        out.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
