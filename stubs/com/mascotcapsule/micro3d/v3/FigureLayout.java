// Stand-in for the phone's Micro3D v3 3D API, written from this game's calls.
// Projection and view transform for drawing figures.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private int near, far, width, height;
    private int centerX, centerY;
    private AffineTrans trans;

    public FigureLayout() {
    }

    public final void setPerspective(int near, int far, int width, int height) {
        this.near = near;
        this.far = far;
        this.width = width;
        this.height = height;
    }

    public final void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public final void setAffineTrans(AffineTrans t) {
        trans = t;
    }
}
