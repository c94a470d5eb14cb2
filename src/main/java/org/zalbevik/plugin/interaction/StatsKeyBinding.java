/*
 * Binds the stats key on two levels: a server-wide default written into the
 * `InputActionDefinition` asset, and per-player keys sent as packets to single clients. `register`
 * wires the press handler, then `applyConfiguredKey` compares the asset's loaded keycode with the
 * effective config key. When they differ, it rebuilds the asset from the bundled json and resends
 * each online player's own key. Presses pass through `onPressed`, which checks the server switch
 * and toggles the GUI on the player's world thread. Outcomes are recorded as `NearbyDebugFile`
 * counters and startup checks rather than thrown.
 */
package org.zalbevik.plugin.interaction;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InputKey;
import com.hypixel.hytale.server.core.asset.type.inputaction.InputActionDefinition;
import com.hypixel.hytale.server.core.event.events.player.PlayerInputActionEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.commands.StatsGuiOpener;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.debug.NearbyDebugChecks;
import org.zalbevik.plugin.debug.NearbyDebugFile;
import org.zalbevik.plugin.utils.PlayerWorldHelper;

/**
 * The stats sheet keybind: a {@link PlayerInputActionEvent.Started} listener on the
 * input action "Zalbevik_RPGLeveling_OpenStats".
 *
 * <p>The server fallback key is applied by {@link #applyConfiguredKey}, which rewrites
 * the action's Keycode field from the operator's {@code GuiOpenKey} and reloads the
 * asset. A player may additionally choose a personal key from {@link #PLAYER_KEYS},
 * which is pushed to that player's client only.
 */
public final class StatsKeyBinding {

	/** Input-action id; also names the bundled definition json. */
	public static final String ACTION_ID="Zalbevik_RPGLeveling_OpenStats";

	/**
	 * Classpath location of the bundled json. `overrideKey` reads it as its base document, and
	 * `register` names it in its failure hint.
	 */
	private static final String RESOURCE="Server/InputActions/"+ACTION_ID+".json";

	/**
	 * Static-only holder; never instantiated.
	 */
	private StatsKeyBinding(){
	}

	/**
	 * Registers the listener, then applies the configured fallback key. Failures are
	 * recorded as startup checks instead of being thrown.
	 */
	public static void register(@Nonnull RPGLevelingPlugin plugin){
		Object registration;
		try{
			// Catches `Throwable`, not just `Exception`, so errors from the platform call also
			// become a failed check instead of aborting plugin start.
			registration=plugin.registerInputAction(PlayerInputActionEvent.Started.class,ACTION_ID,
				event->onPressed(plugin,event));
		}catch(Throwable t){
			NearbyDebugFile.noteStartup(NearbyDebugChecks.Check.fail("u8 stats key registered","registerInputAction threw: "+t));
			return;
		}
		// A null registration is reported with a hint that the json resource may be missing.
		// `applyConfiguredKey` still runs afterwards and records its own check.
		NearbyDebugFile.noteStartup(registration!=null
			?NearbyDebugChecks.Check.pass("u8 stats key registered",ACTION_ID)
			:NearbyDebugChecks.Check.fail("u8 stats key registered",
				"registerInputAction returned null: is "+RESOURCE+" in the jar?"));
		applyConfiguredKey(plugin);
	}

	/**
	 * Applies the operator's `GuiOpenKey` to the loaded action definition, reloading it
	 * and resyncing online players only when the key actually changed. A failure here is
	 * recorded, not thrown.
	 */
	public static void applyConfiguredKey(@Nonnull RPGLevelingPlugin plugin){
		LevelingConfig config=plugin.getLevelingConfig();
		String raw=config.getGuiOpenKey();
		// `invalid` only drives the warning and the wording of the check. The key actually applied
		// always comes from `getEffectiveGuiOpenKey`.
		boolean invalid=LevelingConfig.resolveGuiOpenKey(raw)==null;
		String wanted=config.getEffectiveGuiOpenKey();
		if(invalid){
			plugin.getLogger().atWarning().log("[RPGLeveling] GuiOpenKey \""+raw
				+"\" is not a key name; using H. Examples: \"H\", \"K\", \"Number1\", \"F6\", \"Kp0\", or \"\" for no key.");
		}
		try{
			// Comparing first avoids a reload and a resync of every player when nothing changed. A
			// null loaded key (action absent) never equals `wanted`, so an override is attempted
			// and any failure lands in the catch.
			if(!Objects.equals(loadedKey(),wanted)){
				overrideKey(wanted);
				resyncOnlinePlayers(plugin);
			}
			// Re-read after the override so the check reports what the asset store really holds.
			// For example, wanted K but still loaded H gives a failed check.
			String loaded=loadedKey();
			String detail="key "+(wanted.isEmpty()?"none":wanted)
				+(invalid?" (GuiOpenKey \""+raw+"\" is not a key name)":"");
			// Precedence is: mismatch fails; a match with an invalid raw value is a note;
			// otherwise it passes. For example, GuiOpenKey "foo" with H loaded yields a note.
			NearbyDebugFile.noteStartup(!Objects.equals(loaded,wanted)
				?NearbyDebugChecks.Check.fail("u8 stats key default","wanted "+wanted+", loaded "+loaded)
				:invalid
				?NearbyDebugChecks.Check.note("u8 stats key default",detail)
				:NearbyDebugChecks.Check.pass("u8 stats key default",detail));
		}catch(Throwable t){
			NearbyDebugFile.noteStartup(NearbyDebugChecks.Check.fail("u8 stats key default","override failed: "+t));
		}
	}

	/** The keycode the loaded definition currently carries, or null if the action is absent. */
	@Nullable
	private static String loadedKey(){
		var def=InputActionDefinition.getAssetMap().getAsset(ACTION_ID);
		if(def==null||def.isUnknown()){
			return null;
		}
		var key=def.getKeycode();
		// A definition without a keycode maps to "", the same value an empty wanted key uses for
		// no key. A no-key config therefore compares equal and is not reloaded each time.
		return key==null?"":key.name();
	}

	/**
	 * Re-decodes the shipped definition with the Keycode field swapped (removed for an
	 * empty key) and loads it back into the asset store under the same pack.
	 */
	private static void overrideKey(@Nonnull String key) throws Exception{
		// The rebuilt asset is loaded into the same pack the current one came from; with no pack
		// the override is abandoned with an exception.
		String packKey=InputActionDefinition.getAssetMap().getAssetPack(ACTION_ID);
		if(packKey==null){
			throw new IllegalStateException(ACTION_ID+" is not loaded");
		}
		String json;
		try(InputStream in=StatsKeyBinding.class.getClassLoader().getResourceAsStream(RESOURCE)){
			if(in==null){
				throw new IllegalStateException(RESOURCE+" missing from the jar");
			}
			// Always starts from the bundled json, not the current asset, so repeated overrides
			// never build on earlier edits.
			json=new String(in.readAllBytes(),StandardCharsets.UTF_8);
		}
		BsonDocument doc=BsonDocument.parse(json);
		if(key.isEmpty()){
			doc.remove("Keycode");
		}else{
			doc.put("Keycode",new BsonString(key));
		}
		var store=InputActionDefinition.getAssetStore();
		// Decodes under the same pack and id, then loads that single asset, so the new definition
		// is registered under the existing action id.
		store.loadAssets(packKey,java.util.List.of(store.decode(packKey,ACTION_ID,doc)));
	}

	/** Keys a player may choose as their personal stats key. */
	public static final List<String> PLAYER_KEYS=List.of("B","G","H","J","K","L","N","O","P","U","V","Y","Z");

	/** Normalizes a stored per-player key; anything outside {@link #PLAYER_KEYS} becomes empty. */
	@Nonnull
	public static String personalKey(@Nullable String stored){
		if(stored==null){
			return "";
		}
		// Trims and upper-cases before the lookup, so " k " becomes K. Values not in the list,
		// such as "F6" or "Q", return "", meaning no personal key.
		String key=stored.trim().toUpperCase(java.util.Locale.ROOT);
		return PLAYER_KEYS.contains(key)?key:"";
	}

	/** The key this player should have bound: their own choice, else the server fallback. */
	@Nonnull
	public static String effectiveKey(@Nonnull LevelingConfig config,@Nullable PlayerLevelData data){
		String own=personalKey(data!=null?data.getGuiHotkeySlot():null);
		// For example, stored "j" yields J, while stored null or "Q" yields the server fallback.
		return own.isEmpty()?config.getEffectiveGuiOpenKey():own;
	}

	/**
	 * Rebinds the stats action on this player's client only. An empty key sends null,
	 * which unbinds.
	 */
	public static void pushKey(@Nonnull PlayerRef playerRef,@Nonnull String key){
		try{
			var map=InputActionDefinition.getAssetMap();
			var definition=map.getAsset(ACTION_ID);
			// Without a loaded definition there is no packet form to start from, so nothing is
			// sent.
			if(definition==null||definition.isUnknown()){
				return;
			}
			// Starts from the definition's packet form so the other fields follow the server
			// definition and only the keycode is changed for this player.
			var config=new com.hypixel.hytale.protocol.InputActionConfig(definition.toPacket());
			// `InputKey.valueOf` throws for a name outside the enum; the catch below turns that
			// into a counted failure.
			config.keycode=key.isEmpty()?null:InputKey.valueOf(key);
			// Written only to this player's connection, keyed by the action's asset index, so
			// other clients keep their current binding.
			playerRef.getPacketHandler().write(new com.hypixel.hytale.protocol.packets.assets.UpdateInputActionConfigs(
				com.hypixel.hytale.protocol.UpdateType.AddOrUpdate,
				map.getNextIndex(),
				Map.of(map.getIndex(ACTION_ID),config)
			));
			NearbyDebugFile.count("key.pushed");
		}catch(Throwable t){
			// Failures are counted, never thrown, so one bad push cannot break login handling or
			// the resync loop.
			NearbyDebugFile.countFailure("key.push.failed",t.toString());
		}
	}

	/**
	 * Pushes the player's own key when they have one; otherwise the client's binding is
	 * left as it is.
	 */
	public static void syncPlayer(@Nonnull PlayerRef playerRef,@Nullable PlayerLevelData data){
		String own=personalKey(data!=null?data.getGuiHotkeySlot():null);
		// An empty personal key sends nothing, so such a player keeps whatever binding their
		// client already has.
		if(!own.isEmpty()){
			pushKey(playerRef,own);
		}
	}

	/** Re-sends every online player's own key after the server fallback changed. */
	private static void resyncOnlinePlayers(@Nonnull RPGLevelingPlugin plugin){
		for(PlayerRef playerRef:Universe.get().getPlayers()){
			// A single retry per player covers the player changing worlds between resolving the
			// world and the task running.
			resyncPlayer(plugin,playerRef,1);
		}
	}

	private static void resyncPlayer(@Nonnull RPGLevelingPlugin plugin,@Nonnull PlayerRef playerRef,int retries){
		World world=PlayerWorldHelper.resolveWorld(playerRef);
		if(world==null){
			return;
		}
		// Component reads must happen on the world's thread, hence the queued task.
		world.execute(()->{
			Ref<EntityStore> ref=playerRef.getReference();
			if(ref==null||!ref.isValid()){
				return;
			}
			if(!ref.getStore().isInThread()){
				// The player's store is not owned by this thread; retry on the world
				// the player currently resolves to.
				if(retries>0){
					// Called from `resyncOnlinePlayers` with `retries` at 1, so a second thread
					// mismatch gives up silently.
					resyncPlayer(plugin,playerRef,retries-1);
				}
				return;
			}
			// A missing level-data component passes as null, which `syncPlayer` treats as no
			// personal key.
			syncPlayer(playerRef,ref.getStore().getComponent(ref,plugin.getPlayerLevelDataType()));
		});
	}

	/**
	 * Handles a press of the stats key: hops onto the player's world thread and toggles
	 * the stats GUI, counting the outcome.
	 */
	private static void onPressed(@Nonnull RPGLevelingPlugin plugin,@Nonnull PlayerInputActionEvent event){
		NearbyDebugFile.count("key.started");
		GuiHotkeyService hotkeys=plugin.getGuiHotkeyService();
		// Checked on each press against the live config, so turning the hotkey off takes effect
		// without unregistering the listener.
		if(hotkeys==null||!hotkeys.isServerEnabled()){
			NearbyDebugFile.count("key.skipped.switchOff");
			return;
		}
		PlayerRef playerRef=event.getPlayerRefComponent();
		World world=PlayerWorldHelper.resolveWorld(playerRef);
		if(playerRef==null||world==null){
			NearbyDebugFile.count("key.skipped.noWorld");
			return;
		}
		// The toggle runs on the world thread, and its returned label becomes part of the counter
		// name. For example, a label "opened" would count as key.opened.
		world.execute(()->NearbyDebugFile.count("key."+StatsGuiOpener.toggleFromKey(playerRef,world)));
	}
}
