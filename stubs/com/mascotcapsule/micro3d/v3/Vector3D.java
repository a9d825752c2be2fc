// Stand-in for the phone's Micro3D v3 3D API, written from this game's calls.
// Fixed point: 4096 = 1.0.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final int getX() { return x; }
    public final int getY() { return y; }
    public final int getZ() { return z; }

    public final void setX(int x) { this.x = x; }
    public final void setY(int y) { this.y = y; }
    public final void setZ(int z) { this.z = z; }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vector3D v) {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    // Scales this vector to length 4096; a zero vector stays zero.
    public final void unit() {
        long ax = x, ay = y, az = z;
        long m = Math.max(Math.abs(ax), Math.max(Math.abs(ay), Math.abs(az)));
        if (m == 0) {
            return;
        }
        // bring the largest component to [2^28, 2^30): precise, and no overflow
        while (m >= 1L << 30) {
            m >>= 1; ax >>= 1; ay >>= 1; az >>= 1;
        }
        while (m < 1L << 28) {
            m <<= 1; ax <<= 1; ay <<= 1; az <<= 1;
        }
        long len = Util3D.sqrt(ax * ax + ay * ay + az * az);
        x = div(ax * 4096, len);
        y = div(ay * 4096, len);
        z = div(az * 4096, len);
    }

    private static int div(long n, long d) {
        return (int) ((n >= 0 ? n + d / 2 : n - d / 2) / d);
    }

    // a x b, scaled by 1/4096.
    public static final Vector3D outerProduct(Vector3D a, Vector3D b) {
        return new Vector3D(
                (int) (((long) a.y * b.z - (long) a.z * b.y) / 4096),
                (int) (((long) a.z * b.x - (long) a.x * b.z) / 4096),
                (int) (((long) a.x * b.y - (long) a.y * b.x) / 4096));
    }
}
