// Stand-in for the phone's Micro3D v3 3D API, written from this game's calls.
// Holds no model: the data is not parsed.
package com.mascotcapsule.micro3d.v3;

public class Figure {
    private Texture texture;
    private ActionTable action;
    private int actionNo;
    private int frame;

    public Figure(byte[] data) {
    }

    public final void setTexture(Texture t) {
        texture = t;
    }

    public final void setPosture(ActionTable act, int action, int frame) {
        this.action = act;
        this.actionNo = action;
        this.frame = frame;
    }

    public final void dispose() {
        texture = null;
        action = null;
    }
}
