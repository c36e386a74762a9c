// Stand-in for the server API: a 3D vector.
package org.bukkit.util;

/** A mutable 3D vector. */
public class Vector {
    private double x;
    private double y;
    private double z;

    /** A vector of the given parts. */
    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Sets the y part and returns this vector. */
    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    /** Subtracts another vector from this one and returns this vector. */
    public Vector subtract(Vector other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
        return this;
    }

    /** Multiplies every part and returns this vector. */
    public Vector multiply(double factor) {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }

    /** The squared length. */
    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    /** Scales this vector to length 1 and returns it. */
    public Vector normalize() {
        return multiply(1.0 / Math.sqrt(lengthSquared()));
    }
}
