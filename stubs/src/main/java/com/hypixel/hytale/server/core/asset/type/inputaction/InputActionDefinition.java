// Stand-in for the Hytale server API: only what this plugin calls.
package com.hypixel.hytale.server.core.asset.type.inputaction;

import com.hypixel.hytale.protocol.InputActionConfig;
import com.hypixel.hytale.protocol.InputKey;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.BsonDocument;

/** An input action asset ({@code Server/InputActions/<id>.json}): an id and its default key. */
public class InputActionDefinition {
    private static final AssetMap MAP = new AssetMap();
    private static final AssetStore STORE = new AssetStore();

    private final String id;
    private final InputKey keycode;

    public InputActionDefinition(String id, InputKey keycode) {
        this.id = id;
        this.keycode = keycode;
    }

    public static AssetMap getAssetMap() {
        return MAP;
    }

    public static AssetStore getAssetStore() {
        return STORE;
    }

    /** Loads {@code Server/InputActions/<id>.json} from a plugin's resources into its pack. */
    public static boolean loadFromResources(ClassLoader loader, String pack, String id) {
        try (InputStream in = loader.getResourceAsStream("Server/InputActions/" + id + ".json")) {
            if (in == null) {
                return false;
            }
            BsonDocument doc = BsonDocument.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            STORE.loadAssets(pack, List.of(STORE.decode(pack, id, doc)));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String getId() {
        return id;
    }

    public InputKey getKeycode() {
        return keycode;
    }

    public boolean isUnknown() {
        return false;
    }

    public InputActionConfig toPacket() {
        return new InputActionConfig(id, keycode);
    }

    /** The loaded definitions, the pack each came from and the index clients know it by. */
    public static class AssetMap {
        private final Map<String, InputActionDefinition> assets = new ConcurrentHashMap<>();
        private final Map<String, String> packs = new ConcurrentHashMap<>();
        private final Map<String, Integer> indexes = new ConcurrentHashMap<>();

        public InputActionDefinition getAsset(String id) {
            return assets.get(id);
        }

        public String getAssetPack(String id) {
            return packs.get(id);
        }

        public int getIndex(String id) {
            return indexes.getOrDefault(id, -1);
        }

        public int getNextIndex() {
            return indexes.size();
        }

        synchronized void put(String pack, InputActionDefinition definition) {
            assets.put(definition.getId(), definition);
            packs.put(definition.getId(), pack);
            indexes.putIfAbsent(definition.getId(), indexes.size());
        }
    }

    /** Decodes definitions and loads them into the map. */
    public static class AssetStore {
        public InputActionDefinition decode(String pack, String id, BsonDocument doc) {
            InputKey key = doc.containsKey("Keycode") ? InputKey.valueOf(doc.getString("Keycode").getValue()) : null;
            return new InputActionDefinition(id, key);
        }

        public void loadAssets(String pack, List<InputActionDefinition> definitions) {
            for (InputActionDefinition definition : definitions) {
                MAP.put(pack, definition);
            }
        }
    }
}
