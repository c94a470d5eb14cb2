// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol;

/** An input action as the client binds it. */
public class InputActionConfig {
    public String id;
    public InputKey keycode;

    public InputActionConfig(String id, InputKey keycode) {
        this.id = id;
        this.keycode = keycode;
    }

    public InputActionConfig(InputActionConfig other) {
        this(other.id, other.keycode);
    }
}
