/*
 * Draws a batch of sprites cut from one atlas bitmap using Canvas.drawVertices. It returns false
 * without drawing anything whenever the canvas, its transform or any sprite doesn't suit this
 * path. Each sprite is a record of nine floats. A first pass checks every record, then a second
 * pass turns each sprite into a four-vertex quad with six indices and draws them in groups of up
 * to 512, one call per group.
 */
package dev.oneo.nsgo;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class AtlasMesh {
    /**
     * Nine 4-byte floats per sprite: x, y, w, h, spriteScale, rotation, destinationX, destinationY,
     * and the value used as vertex alpha.
     */
    static final int SPRITE_BYTES = 36;

    /**
     * At most 512 sprites per call keeps the vertex indices at 2047 or below, within a short.
     */
    private static final int CHUNK = 512;

    private static final int VERTICES = 4;

    private static final int TRIANGLE_INDICES = 6;

    private AtlasMesh() {
    }

    static boolean draw(Canvas canvas, CanvasNode.Picture picture,
            ByteBuffer sprites, int count, float alpha, boolean nearest) {
        // Needs Android 10 or later and a hardware-accelerated canvas; otherwise it returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !canvas.isHardwareAccelerated())
            return false;
        Matrix matrix = canvas.getMatrix();
        float[] m = new float[9];
        matrix.getValues(m);
        // Only positive scale plus translation is accepted, so a point maps to device space as
        // x*sx+tx and the whole-pixel checks below are exact.
        if (!matrix.isAffine() || m[Matrix.MSKEW_X] != 0f
                || m[Matrix.MSKEW_Y] != 0f
                || m[Matrix.MSCALE_X] <= 0
                || m[Matrix.MSCALE_Y] <= 0)
            return false;
        float sx = m[Matrix.MSCALE_X];
        float sy = m[Matrix.MSCALE_Y];
        float tx = m[Matrix.MTRANS_X];
        float ty = m[Matrix.MTRANS_Y];
        ByteBuffer scan = sprites.duplicate();
        float scale = picture.scale;
        int width = picture.bitmap.getWidth();
        int height = picture.bitmap.getHeight();
        // First pass: only unrotated sprites inside the bitmap that land on whole device pixels qualify.
        for (int i = 0; i < count; i++) {
            float x = scan.getFloat(), y = scan.getFloat();
            float w = scan.getFloat(), h = scan.getFloat();
            float spriteScale = scan.getFloat(), rotation = scan.getFloat();
            // The atlas rectangle in bitmap pixels is x, y, w, h times picture.scale, rounded, and
            // must be non-empty and inside the bitmap; e.g. x=10, w=20 and scale 2 give 20..60.
            int l = Math.round(x * scale), t = Math.round(y * scale);
            int r = Math.round((x + w) * scale), b = Math.round((y + h) * scale);
            if (rotation != 0 || spriteScale <= 0 || l < 0 || t < 0 || r > width
                    || b > height || l >= r || t >= b)
                return false;
            float destinationX = scan.getFloat(), destinationY = scan.getFloat();
            // The ninth float only feeds the vertex color, so it is skipped here.
            scan.getFloat();
            // The drawn quad starts at destinationX, destinationY and spans w and h times
            // spriteScale; all four of its edges must land on whole device pixels.
            if (!pixel(destinationX * sx + tx) || !pixel(destinationY * sy + ty)
                    || !pixel((destinationX + w * spriteScale) * sx + tx)
                    || !pixel((destinationY + h * spriteScale) * sy + ty))
                return false;
        }
        scan.position(0);
        // Buffers are sized for one chunk and reused for every chunk; the same indices serve every
        // chunk because each chunk's quads start again at vertex 0.
        int chunk = Math.min(CHUNK, count);
        float[] positions = new float[chunk * VERTICES * 2];
        float[] coordinates = new float[positions.length];
        int[] colors = new int[chunk * VERTICES];
        short[] indices = indices(chunk);
        Paint paint = new Paint();
        paint.setFilterBitmap(!nearest);
        paint.setShader(new BitmapShader(picture.bitmap,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        for (int base = 0; base < count; base += chunk) {
            int n = Math.min(chunk, count - base);
            for (int index = 0; index < n; index++) {
                float x = scan.getFloat(), y = scan.getFloat();
                float w = scan.getFloat(), h = scan.getFloat();
                float spriteScale = scan.getFloat(), rotation = scan.getFloat();
                float destinationX = scan.getFloat(), destinationY = scan.getFloat();
                // A white vertex color that carries only alpha: the ninth float times alpha times
                // 255, e.g. 0.5 and 1 give 128, which is 0x80ffffff.
                int color = 0xffffff | (Math.round(scan.getFloat()
                        * alpha * 255f) << 24);
                int l = Math.round(x * scale), t = Math.round(y * scale);
                int r = Math.round((x + w) * scale), b = Math.round((y + h) * scale);
                // positions holds the quad on the canvas, and coordinates holds the atlas
                // rectangle that the bitmap shader samples.
                putQuad(positions, index, destinationX, destinationY,
                        destinationX + w * spriteScale, destinationY + h * spriteScale);
                putQuad(coordinates, index, l, t, r, b);
                Arrays.fill(colors, index * VERTICES,
                        index * VERTICES + VERTICES, color);
            }
            // The vertex count is the number of floats, two per vertex, so n quads pass n*8.
            canvas.drawVertices(Canvas.VertexMode.TRIANGLES, n * VERTICES * 2,
                    positions, 0, coordinates, 0, colors, 0,
                    indices, 0, n * TRIANGLE_INDICES, paint);
        }
        return true;
    }

    /**
     * True only for finite values with no fractional part, e.g. 12.0 but not 12.5.
     */
    private static boolean pixel(float value) {
        return Float.isFinite(value) && value == Math.rint(value);
    }

    /**
     * Writes the corners top-left, top-right, bottom-left, bottom-right as x,y pairs, eight floats
     * per quad.
     */
    private static void putQuad(float[] values, int index,
            float left, float top, float right, float bottom) {
        int o = index * 2 * VERTICES;
        values[o] = left;
        values[o + 1] = top;
        values[o + 2] = right;
        values[o + 3] = top;
        values[o + 4] = left;
        values[o + 5] = bottom;
        values[o + 6] = right;
        values[o + 7] = bottom;
    }

    /**
     * Two triangles per quad, 0,1,2 and 1,3,2 in putQuad's corner order; e.g. sprite 1 gives
     * 4,5,6,5,7,6.
     */
    private static short[] indices(int sprites) {
        short[] result = new short[sprites * TRIANGLE_INDICES];
        int index = 0;
        for (int sprite = 0; sprite < sprites; sprite++) {
            int base = sprite * VERTICES;
            result[index++] = (short) base;
            result[index++] = (short) (base + 1);
            result[index++] = (short) (base + 2);
            result[index++] = (short) (base + 1);
            result[index++] = (short) (base + 3);
            result[index++] = (short) (base + 2);
        }
        return result;
    }
}
