// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.protocol;

public class StringParamValue extends ParamValue {
    public String value;

    public StringParamValue(String value) {
        this.value = value;
    }
}
