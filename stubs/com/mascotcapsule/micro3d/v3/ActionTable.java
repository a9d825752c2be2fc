// Stand-in for the phone's Micro3D v3 3D API, written from this game's calls.
// Holds no animation: the data is not parsed.
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
    public ActionTable(byte[] data) {
    }

    public final void dispose() {
    }
}
