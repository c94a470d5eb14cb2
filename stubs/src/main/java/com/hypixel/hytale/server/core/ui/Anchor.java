// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.ui;

/** Where an element sits in its parent; unset sides are null. */
public class Anchor {
    private Value<Integer> left;
    private Value<Integer> right;
    private Value<Integer> top;
    private Value<Integer> bottom;
    private Value<Integer> width;
    private Value<Integer> height;

    public void setLeft(Value<Integer> left) {
        this.left = left;
    }

    public void setRight(Value<Integer> right) {
        this.right = right;
    }

    public void setTop(Value<Integer> top) {
        this.top = top;
    }

    public void setBottom(Value<Integer> bottom) {
        this.bottom = bottom;
    }

    public void setWidth(Value<Integer> width) {
        this.width = width;
    }

    public void setHeight(Value<Integer> height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "(Left: " + left + ", Right: " + right + ", Top: " + top + ", Bottom: " + bottom
                + ", Width: " + width + ", Height: " + height + ")";
    }
}
