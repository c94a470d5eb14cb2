// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol;

/** A parameter value of a formatted message. */
public abstract class ParamValue implements Cloneable {
    @Override
    public ParamValue clone() {
        try {
            return (ParamValue) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
