// Stand-in for the Paper API (stubs/): only the members Comparator calls.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();
    double getBaseValue();
    void setBaseValue(double value);
}
