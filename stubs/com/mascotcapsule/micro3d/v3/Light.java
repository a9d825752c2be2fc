// Stand-in for the phone's Micro3D v3 3D API, written from this game's calls.
// Directional light: direction (4096 = 1.0) and intensities.
package com.mascotcapsule.micro3d.v3;

public class Light {
    private final Vector3D dir;
    private final int dirIntensity;
    private final int ambIntensity;

    public Light(Vector3D dir, int dirIntensity, int ambIntensity) {
        this.dir = dir;
        this.dirIntensity = dirIntensity;
        this.ambIntensity = ambIntensity;
    }
}
