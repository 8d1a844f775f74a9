// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Unlike Paper's Transformation, this stub has no getters, so the copied values cannot be read
 * back.
 */
public class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = new Vector3f(translation);
        this.leftRotation = new Quaternionf(leftRotation);
        this.scale = new Vector3f(scale);
        this.rightRotation = new Quaternionf(rightRotation);
    }
}
