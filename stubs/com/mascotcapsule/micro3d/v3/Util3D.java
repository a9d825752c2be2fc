// Stand-in for the phone's Micro3D v3 3D API, written from this game's calls.
package com.mascotcapsule.micro3d.v3;

public class Util3D {
    private Util3D() {
    }

    // Integer square root (rounded down); 0 for n <= 0.
    public static final int sqrt(int n) {
        return n <= 0 ? 0 : (int) sqrt((long) n);
    }

    static long sqrt(long n) {
        long r = 0;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return r;
    }
}
