// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.map.AssetMap;
import com.hypixel.hytale.protocol.BenchRequirement;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

/**
 * A recipe: its inputs, its main output and the benches it needs, registered by id with
 * {@code CraftingRecipe.getAssetMap().register(...)}.
 */
public class CraftingRecipe {
    private static final AssetMap<String, CraftingRecipe> ASSET_MAP = new AssetMap<>(CraftingRecipe::getId);

    private final String id;
    private final MaterialQuantity[] input;
    private final MaterialQuantity primaryOutput;
    private final BenchRequirement[] benchRequirement;

    public CraftingRecipe(String id, MaterialQuantity[] input, MaterialQuantity primaryOutput,
                          BenchRequirement[] benchRequirement) {
        this.id = id;
        this.input = input;
        this.primaryOutput = primaryOutput;
        this.benchRequirement = benchRequirement;
    }

    public static AssetMap<String, CraftingRecipe> getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    public MaterialQuantity[] getInput() {
        return input;
    }

    public MaterialQuantity getPrimaryOutput() {
        return primaryOutput;
    }

    /** The benches the recipe is made at, or null when it needs none. */
    public BenchRequirement[] getBenchRequirement() {
        return benchRequirement;
    }
}
