// Stand-in for the phone's Micro3D v3 3D API, written from this game's calls.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private Light light;
    private boolean transparency;

    public Effect3D() {
    }

    public final void setLight(Light light) {
        this.light = light;
    }

    public final void setTransparency(boolean on) {
        transparency = on;
    }
}
