// Stand-in for the server API: one entity's value of an attribute.
package org.bukkit.attribute;

/** An attribute's base value on one entity (no modifiers here). */
public final class AttributeInstance {
    private double base;

    /** An instance starting at the attribute's default. */
    public AttributeInstance(Attribute attribute) {
        this.base = attribute.getDefaultValue();
    }

    public void setBaseValue(double value) {
        this.base = value;
    }

    /** The effective value: the base value, as no modifiers exist. */
    public double getValue() {
        return base;
    }
}
