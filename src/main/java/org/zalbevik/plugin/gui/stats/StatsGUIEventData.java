/*
 * Decodes and encodes the event payload sent by the stats GUI, using a BuilderCodec that maps each
 * string-valued key to a public field. String fields decode a missing value to the empty string.
 * Numeric fields travel as strings and are parsed on decode. Every getter writes a default instead
 * of null, so encoding never emits a null value.
 */
package org.zalbevik.plugin.gui.stats;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class StatsGUIEventData {
    public String statName;
    public String action;
    /**
     * Holds zero when the key is absent, empty or not a whole number, so handlers cannot tell an
     * explicit 0 from a missing amount.
     */
    public Integer amount;
    public String navBar;
    /**
     * Unlike the other numbers, this stays null when missing or invalid and encodes as the empty
     * string, so a missing claim level stays distinguishable from a claim level of 0.
     */
    public Integer claimLevel;
    public String classId;
    public Integer classTier;
    public String dropdownValue;

    public static final BuilderCodec<StatsGUIEventData> CODEC = BuilderCodec.builder(StatsGUIEventData.class, StatsGUIEventData::new)
        .append(new KeyedCodec<>("StatName", Codec.STRING),
            (data, value) -> data.statName = value != null ? value : "",
            (data) -> data.statName != null ? data.statName : "")
        .add()
        .append(new KeyedCodec<>("Action", Codec.STRING),
            (data, value) -> data.action = value != null ? value : "",
            (data) -> data.action != null ? data.action : "")
        .add()
        .append(new KeyedCodec<>("Amount", Codec.STRING),
            (data, value) -> {
                // The amount is parsed without trimming, so " 5" fails and becomes 0. ClaimLevel
                // and ClassTier trim first, so there " 5" gives 5.
                if (value != null && !value.isEmpty()) {
                    try {
                        data.amount = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        data.amount = 0;
                    }
                } else {
                    data.amount = 0;
                }
            },
            (data) -> data.amount != null ? String.valueOf(data.amount) : "0")
        .add()
        .append(new KeyedCodec<>("NavBar", Codec.STRING),
            (data, value) -> data.navBar = value != null ? value : "",
            (data) -> data.navBar != null ? data.navBar : "")
        .add()
        .append(new KeyedCodec<>("ClaimLevel", Codec.STRING),
            (data, value) -> {
                if (value != null && !value.isEmpty()) {
                    try {
                        data.claimLevel = Integer.parseInt(value.trim());
                    } catch (NumberFormatException e) {
                        data.claimLevel = null;
                    }
                } else {
                    data.claimLevel = null;
                }
            },
            (data) -> data.claimLevel != null ? String.valueOf(data.claimLevel) : "")
        .add()
        .append(new KeyedCodec<>("ClassId", Codec.STRING),
            (data, value) -> data.classId = value != null ? value : "",
            (data) -> data.classId != null ? data.classId : "")
        .add()
        .append(new KeyedCodec<>("ClassTier", Codec.STRING),
            (data, value) -> {
                // Missing, empty and invalid tiers all become 0; for example, "x" and "" both
                // decode to 0.
                if (value != null && !value.isEmpty()) {
                    try {
                        data.classTier = Integer.parseInt(value.trim());
                    } catch (NumberFormatException e) {
                        data.classTier = 0;
                    }
                } else {
                    data.classTier = 0;
                }
            },
            (data) -> data.classTier != null ? String.valueOf(data.classTier) : "0")
        .add()
        .append(new KeyedCodec<>("@DropdownValue", Codec.STRING),
            (data, value) -> data.dropdownValue = value != null ? value : "",
            (data) -> data.dropdownValue != null ? data.dropdownValue : "")
        .add()
        .build();
}
