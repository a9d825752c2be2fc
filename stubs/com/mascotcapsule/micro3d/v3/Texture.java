// Stand-in for the phone's Micro3D v3 3D API, written from this game's calls.
// Reads the named resource and keeps nothing of it.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture {
    private final boolean forModel;

    public Texture(String name, boolean forModel) throws IOException {
        this.forModel = forModel;
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        try {
            byte[] buf = new byte[512];
            while (in.read(buf) > 0) {
            }
        } finally {
            in.close();
        }
    }

    public final void dispose() {
    }
}
