// Stand-in for the phone's Micro3D v3 3D API, written from this game's calls.
// A 3x4 matrix: rotation part 4096 = 1.0, translation (m03, m13, m23) in plain
// units. Angles: 4096 = a full turn. Rotations are right-handed.
package com.mascotcapsule.micro3d.v3;

/**
 * Holds a 3x4 fixed-point matrix. Sines come from a 4096-entry table rounded to the nearest unit,
 * and cosine reads that table a quarter turn ahead, so cos(0) is SIN[1024], which is 4096. Every
 * product goes through row, which sums in long and divides by 4096, so each result is truncated
 * toward zero. mul adds t's rotated translation to this matrix's own translation, and setRotation
 * and lookAt each overwrite all twelve fields.
 */
public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    // sin of angle i (4096 = full turn), 4096 = 1.0
    private static final int[] SIN = new int[4096];

    static {
        for (int i = 0; i < 4096; i++) {
            SIN[i] = (int) Math.floor(Math.sin(i * Math.PI / 2048) * 4096 + 0.5);
        }
    }

    private static int sin(int a) {
        return SIN[a & 4095];
    }

    private static int cos(int a) {
        return SIN[(a + 1024) & 4095];
    }

    public AffineTrans() {
    }

    public AffineTrans(AffineTrans t) {
        set(t);
    }

    public final void setIdentity() {
        m00 = 4096; m01 = 0;    m02 = 0;    m03 = 0;
        m10 = 0;    m11 = 4096; m12 = 0;    m13 = 0;
        m20 = 0;    m21 = 0;    m22 = 4096; m23 = 0;
    }

    public final void set(AffineTrans t) {
        m00 = t.m00; m01 = t.m01; m02 = t.m02; m03 = t.m03;
        m10 = t.m10; m11 = t.m11; m12 = t.m12; m13 = t.m13;
        m20 = t.m20; m21 = t.m21; m22 = t.m22; m23 = t.m23;
    }

    // this = this x t
    public final void mul(AffineTrans t) {
        int a00 = m00, a01 = m01, a02 = m02;
        int a10 = m10, a11 = m11, a12 = m12;
        int a20 = m20, a21 = m21, a22 = m22;
        m00 = row(a00, a01, a02, t.m00, t.m10, t.m20);
        m01 = row(a00, a01, a02, t.m01, t.m11, t.m21);
        m02 = row(a00, a01, a02, t.m02, t.m12, t.m22);
        m03 = row(a00, a01, a02, t.m03, t.m13, t.m23) + m03;
        m10 = row(a10, a11, a12, t.m00, t.m10, t.m20);
        m11 = row(a10, a11, a12, t.m01, t.m11, t.m21);
        m12 = row(a10, a11, a12, t.m02, t.m12, t.m22);
        m13 = row(a10, a11, a12, t.m03, t.m13, t.m23) + m13;
        m20 = row(a20, a21, a22, t.m00, t.m10, t.m20);
        m21 = row(a20, a21, a22, t.m01, t.m11, t.m21);
        m22 = row(a20, a21, a22, t.m02, t.m12, t.m22);
        m23 = row(a20, a21, a22, t.m03, t.m13, t.m23) + m23;
    }

    private static int row(int a, int b, int c, int x, int y, int z) {
        return (int) (((long) a * x + (long) b * y + (long) c * z) / 4096);
    }

    public final void rotationX(int angle) {
        int s = sin(angle), c = cos(angle);
        setIdentity();
        m11 = c; m12 = -s;
        m21 = s; m22 = c;
    }

    public final void rotationY(int angle) {
        int s = sin(angle), c = cos(angle);
        setIdentity();
        m00 = c;  m02 = s;
        m20 = -s; m22 = c;
    }

    public final void rotationZ(int angle) {
        int s = sin(angle), c = cos(angle);
        setIdentity();
        m00 = c; m01 = -s;
        m10 = s; m11 = c;
    }

    // Rotation by angle about axis (Rodrigues); translation cleared.
    public final void setRotation(Vector3D axis, int angle) {
        Vector3D n = new Vector3D(axis.x, axis.y, axis.z);
        n.unit();
        long x = n.x, y = n.y, z = n.z;
        long s = sin(angle), c = cos(angle), t = 4096 - c;
        // (t * a * b) carries 4096^3, s * a carries 4096^2
        m00 = (int) ((t * x * x / 4096 + c * 4096) / 4096);
        m01 = (int) ((t * x * y / 4096 - s * z) / 4096);
        m02 = (int) ((t * x * z / 4096 + s * y) / 4096);
        m10 = (int) ((t * x * y / 4096 + s * z) / 4096);
        m11 = (int) ((t * y * y / 4096 + c * 4096) / 4096);
        m12 = (int) ((t * y * z / 4096 - s * x) / 4096);
        m20 = (int) ((t * x * z / 4096 - s * y) / 4096);
        m21 = (int) ((t * y * z / 4096 + s * x) / 4096);
        m22 = (int) ((t * z * z / 4096 + c * 4096) / 4096);
        m03 = 0;
        m13 = 0;
        m23 = 0;
    }

    // View matrix: camera at position, looking along look; rows are
    // right, up and -look, translation = -R * position.
    public final void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        Vector3D f = new Vector3D(look.x, look.y, look.z);
        f.unit();
        Vector3D s = Vector3D.outerProduct(f, up);
        s.unit();
        Vector3D u = Vector3D.outerProduct(s, f);
        u.unit();
        m00 = s.x;  m01 = s.y;  m02 = s.z;
        m10 = u.x;  m11 = u.y;  m12 = u.z;
        m20 = -f.x; m21 = -f.y; m22 = -f.z;
        m03 = -row(m00, m01, m02, position.x, position.y, position.z);
        m13 = -row(m10, m11, m12, position.x, position.y, position.z);
        m23 = -row(m20, m21, m22, position.x, position.y, position.z);
    }

    // Returns rotation * v / 4096 + translation as a new vector.
    public final Vector3D transform(Vector3D v) {
        return new Vector3D(
                row(m00, m01, m02, v.x, v.y, v.z) + m03,
                row(m10, m11, m12, v.x, v.y, v.z) + m13,
                row(m20, m21, m22, v.x, v.y, v.z) + m23);
    }
}
