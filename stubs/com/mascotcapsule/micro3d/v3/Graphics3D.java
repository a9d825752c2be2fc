// Stand-in for the phone's Micro3D v3 3D API, written from this game's calls.
// Keeps what it is given and draws nothing.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private Graphics target;
    private Figure figure;
    private int x, y;
    private FigureLayout layout;
    private Effect3D effect;

    public Graphics3D() {
    }

    public final void bind(Graphics g) {
        target = g;
    }

    public final void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
        this.figure = figure;
        this.x = x;
        this.y = y;
        this.layout = layout;
        this.effect = effect;
    }

    public final void flush() {
    }

    public final void release(Graphics g) {
        target = null;
    }
}
