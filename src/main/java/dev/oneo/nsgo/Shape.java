/*
 * Builds closed Path outlines of rectangles whose four corners each have their own radius, with
 * optional squircle-like smoothing. roundedRect runs the radii through fit so neighbouring corners
 * never overlap, then passes equal x/y radii to ellipticRect. ellipticRect walks the corners in
 * the order top-right, bottom-right, bottom-left, top-left, drawing each one in a shared canonical
 * frame that the Corner helper maps onto the real corner. inset shrinks a radius set, for example
 * for an inner outline. The class keeps no state, so every call is independent.
 */
package dev.oneo.nsgo;

import android.graphics.Path;

/**
 * Rounded rectangles with per-corner elliptic radii, drawn as one closed path.
 * Corners can optionally be smoothed toward a squircle.
 */
final class Shape {
    /** Corner smoothing applied when smoothing is requested; 0 = plain arc. */
    static final double SMOOTHING = 0.6;

    private Shape() {}

    /**
     * Appends the rectangle {@code x,y,w,h}. {@code radii} is {@code {TL,TR,BR,BL}};
     * the radii are fitted to the size and each corner is circular.
     */
    static void roundedRect(Path p, float x, float y, float w, float h, float[] radii, boolean smooth) {
        // Fitting first means the circular radii already fit the size, so ellipticRect's
        // per-corner room limits only come into play when smoothing adds lead length.
        float[] r = fit(radii, w, h);
        float[][] c = new float[4][];
        for (int i = 0; i < 4; i++) {
            c[i] = new float[] { r[i], r[i] };
        }
        ellipticRect(p, x, y, w, h, c, smooth);
    }

    /**
     * Fits {@code r} (one radius per corner) into {@code w×h}: clamps negatives
     * to 0, then scales all four down so that no two corners sharing a side
     * exceed its length.
     */
    static float[] fit(float[] r, float w, float h) {
        // Negative radii count as square corners. For example, w=100, h=50 and all radii 40 give
        // side sums of 80; the height check gives s=50/80=0.625, so every radius becomes 25.
        float tl = Math.max(r[0], 0), tr = Math.max(r[1], 0),
                br = Math.max(r[2], 0), bl = Math.max(r[3], 0);
        float s = 1;
        // Each pair is a side length with the two radii that touch it, in the order top, right,
        // bottom, left.
        for (float[] e : new float[][] { { w, tl + tr }, { h, tr + br }, { w, br + bl }, { h, bl + tl } }) {
            // s only ever decreases, so the result is the tightest side's ratio and all four radii
            // keep their proportions; a side with zero summed radius or a negative length is
            // skipped.
            if (e[1] > 0 && e[0] >= 0 && e[1] * s > e[0]) {
                s = e[0] / e[1];
            }
        }
        return new float[] { tl * s, tr * s, br * s, bl * s };
    }

    /**
     * Shrinks each positive radius by {@code by}, clamped at zero; zero radii
     * stay zero.
     */
    static float[] inset(float[] r, float by) {
        float[] o = new float[4];
        for (int i = 0; i < 4; i++) {
            // For example, r={10,0,3,5} and by=4 give {6,0,0,1}.
            o[i] = r[i] > 0 ? Math.max(r[i] - by, 0) : 0;
        }
        return o;
    }

    /**
     * Appends the rectangle {@code x,y,w,h} with independent x/y radii per corner,
     * {@code c[i]={rx,ry}} (corners {@code TL,TR,BR,BL}). Each corner is drawn in
     * its own frame; with smoothing, straight leads blend into the arc.
     */
    static void ellipticRect(Path p, float x, float y, float w, float h, float[][] c, boolean smooth) {
        // Rows are in path order starting at the top-right, so the outline runs clockwise on
        // screen. u points along the edge that leads into the corner and v along the edge that
        // leaves it; the room values come from ellipticLimit and share each side between its two
        // corners.
        double TL = c[0][0], TLy = c[0][1], TR = c[1][0], TRy = c[1][1],
                BR = c[2][0], BRy = c[2][1], BL = c[3][0], BLy = c[3][1];
        // Right and bottom edges.
        double L = x + w, B = y + h;
        // Per corner: {cornerX, cornerY, uX, uY, vX, vY, radius along u,
        // radius along v, room along u, room along v}.
        double[][] corner = {
                { L, y, 1, 0, 0, 1, TR, TRy, ellipticLimit(w, TR, TL), ellipticLimit(h, TRy, BRy) },
                { L, B, 0, 1, -1, 0, BRy, BR, ellipticLimit(h, BRy, TRy), ellipticLimit(w, BR, BL) },
                { x, B, -1, 0, 0, -1, BL, BLy, ellipticLimit(w, BL, BR), ellipticLimit(h, BLy, TLy) },
                { x, y, 0, -1, 1, 0, TLy, TL, ellipticLimit(h, TLy, BLy), ellipticLimit(w, TL, TR) },
        };
        double smoothing = smooth ? SMOOTHING : 0;
        for (int i = 0; i < 4; i++) {
            double[] cc = corner[i];
            double a = cc[6], b = cc[7];
            double R = Math.max(a, b);
            // Both radii are zero here, so the corner is sharp. The first corner still has to open
            // the subpath.
            if (R <= 0) {
                if (i == 0) {
                    // Degenerate square: no quarter arc, just the corner vertex.
                    p.moveTo((float) cc[0], (float) cc[1]);
                } else {
                    p.lineTo((float) cc[0], (float) cc[1]);
                }
                continue;
            }
            // The canonical corner is a circle of radius R; Corner scales u by ba and v by bb, so
            // the drawn curve reaches a along u and b along v.
            double ba = a / R, bb = b / R;
            // Room available for the smoothed corner; never below R.
            double S = R;
            if (ba > 0 && bb > 0) {
                // Dividing by ba and bb converts the real room into canonical units, which lets
                // the leads grow only as far as the tighter axis allows.
                S = Math.max(Math.min(cc[8] / ba, cc[9] / bb), R);
            }
            // kk is limited so that the total corner length (1+kk)R fits within S. For example,
            // R=10 and S=13 give kk=min(0.6,0.3)=0.3; with no smoothing, kk is 0.
            double kk = Math.max(Math.min(smoothing, S / R - 1), 0);
            // ks is how far from the corner point, along each edge, the corner's curve begins.
            double ks = Math.min((1 + kk) * R, S);
            // theta is the sweep of the true circular part: 90 degrees at kk=0, and 36 degrees at
            // kk=0.6, with the rest of the turn carried by the leads.
            double theta = (Math.PI / 2) * (1 - kk);
            double p2 = Math.sin(theta / 2) * R * Math.sqrt(2);
            double p1 = R * Math.tan((Math.PI / 2 - theta) / 4);
            double phi = (Math.PI / 4) * kk;
            double c2 = p1 * Math.cos(phi);
            double d2 = c2 * Math.tan(phi);
            // With kk=0: theta is 90 degrees, p2=R, p1=0 and c2=d2=0, and ks=R, so q=0 and no
            // leads are drawn. The corner is then a plain quarter arc.
            double q = Math.max((ks - p2 - c2 - d2) / 3, 0);
            double q1 = 2 * q;
            Corner U = new Corner(cc, ba, bb);
            if (i == 0) {
                // Every corner after the first starts with a straight edge from the previous
                // corner's end point.
                p.moveTo(U.x(-ks, 0), U.y(-ks, 0));
            } else {
                p.lineTo(U.x(-ks, 0), U.y(-ks, 0));
            }
            // The tolerance scales with R so that rounding noise does not produce zero-length
            // curves.
            boolean mm = q1 + q + c2 > 1e-9 * R; // a straight lead exists
            if (mm) {
                // The entry lead runs along the u edge and ends at an offset of d2 toward the
                // inside, where it meets the arc.
                p.cubicTo(U.x(-ks + q1, 0), U.y(-ks + q1, 0),
                        U.x(-ks + q1 + q, 0), U.y(-ks + q1 + q, 0),
                        U.x(-ks + q1 + q + c2, d2), U.y(-ks + q1 + q + c2, d2));
            }
            // Canonical corner arc centered at (-R,+R), from (-R,0) to (0,R).
            double cr = (4.0 / 3) * Math.tan(theta / 4) * R;
            // The arc is centred on the corner's diagonal. At theta=90 degrees, sa is -90 and ea
            // is 0 degrees, which give the endpoints (-R,0) and (0,R).
            double sa = -Math.PI / 4 - theta / 2, ea = -Math.PI / 4 + theta / 2;
            double px = -R + R * Math.cos(sa), py = R + R * Math.sin(sa);
            double qx = -R + R * Math.cos(ea), qy = R + R * Math.sin(ea);
            // These are the unit tangents at the two arc endpoints; the control points sit cr
            // along them.
            double tx0 = -Math.sin(sa), ty0 = Math.cos(sa);
            double tx3 = -Math.sin(ea), ty3 = Math.cos(ea);
            p.cubicTo(U.x(px + cr * tx0, py + cr * ty0), U.y(px + cr * tx0, py + cr * ty0),
                    U.x(qx - cr * tx3, qy - cr * ty3), U.y(qx - cr * tx3, qy - cr * ty3),
                    U.x(qx, qy), U.y(qx, qy));
            if (mm) {
                // The exit lead mirrors the entry lead along v and ends at (0,ks), where the next
                // straight edge starts.
                p.cubicTo(U.x(0, ks - q1 - q), U.y(0, ks - q1 - q),
                        U.x(0, ks - q1), U.y(0, ks - q1),
                        U.x(0, ks), U.y(0, ks));
            }
        }
        // close draws the final edge, along the top, back to the first corner's starting point.
        p.close();
    }

    /**
     * The share of {@code length} that belongs to a corner of radius {@code u}
     * next to a corner of radius {@code v}; 0 when both radii are zero.
     */
    private static double ellipticLimit(double length, double u, double v) {
        // For example, w=100 with u=30 and v=10 gives this corner 75 of the side.
        if (u + v > 0) {
            return length * u / (u + v);
        }
        return 0;
    }

    /**
     * Maps the canonical corner frame onto one real corner, scaling the u and v
     * axes by the corner's relative radii.
     */
    private static final class Corner {
        /**
         * The array is the corner row itself, held by reference; only indices 0 to 5 are read.
         */
        final double[] c; // {cornerX, cornerY, uX, uY, vX, vY, ...}
        final double ba, bb;

        Corner(double[] c, double ba, double bb) {
            this.c = c;
            this.ba = ba;
            this.bb = bb;
        }

        float x(double u, double v) {
            // The point is the corner plus u steps along (uX,uY) scaled by ba, plus v steps along
            // (vX,vY) scaled by bb; y follows the same rule.
            return (float) (c[0] + c[2] * u * ba + c[4] * v * bb);
        }

        float y(double u, double v) {
            return (float) (c[1] + c[3] * u * ba + c[5] * v * bb);
        }
    }
}
