// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.ui;

/** One choice of a dropdown: the text shown and the value the dropdown reports when it is picked. */
public record DropdownEntryInfo(String label, String value) {
}
