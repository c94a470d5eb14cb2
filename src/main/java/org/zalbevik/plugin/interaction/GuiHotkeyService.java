/*
 * Strips a player's interaction slots that still point at the root interaction
 * `LEGACY_ROOT_INTERACTION_ID`. Then, if the hotkey is switched on, it passes the player's level
 * data to `StatsKeyBinding.syncPlayer` so their personal key is pushed. `isServerEnabled` is the
 * shared on/off switch and is also checked by `StatsKeyBinding` on every key press. The config
 * given to the constructor is used only when no plugin instance exists, and as the target of debug
 * logging.
 */
package org.zalbevik.plugin.interaction;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import org.zalbevik.plugin.RPGLevelingPlugin;
import org.zalbevik.plugin.components.PlayerLevelData;
import org.zalbevik.plugin.config.LevelingConfig;
import org.zalbevik.plugin.utils.DebugLogger;

public final class GuiHotkeyService {

	/**
	 * Compared against each slot's interaction id during sync; every slot mapped to this id is
	 * removed.
	 */
	static final String LEGACY_ROOT_INTERACTION_ID="Root_RPGLeveling_OpenGui";

	private static final DebugLogger DEBUG=DebugLogger.forEnclosingClass();

	@Nonnull
	private final LevelingConfig config;

	public GuiHotkeyService(@Nonnull LevelingConfig config){
		this.config=config;
	}

	public boolean isServerEnabled(){
		RPGLevelingPlugin plugin=RPGLevelingPlugin.getInstance();
		// Prefers the running plugin's current config over the one captured at construction, so a
		// reloaded config is seen without building a new service.
		LevelingConfig live=plugin!=null?plugin.getLevelingConfig():config;
		return live.isEnableGuiOpenHotkey();
	}

	/**
	 * Clears any saved Ability-slot claim left by older builds, then pushes this
	 * player's personal key when the hotkey is enabled on the server.
	 */
	public void syncForPlayer(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store){
		// Cleanup runs first and whether or not the hotkey is enabled, so even a disabled server
		// drops the stale slot mapping.
		clearLegacyAbilityClaim(ref,store);
		RPGLevelingPlugin plugin=RPGLevelingPlugin.getInstance();
		PlayerRef playerRef=store.getComponent(ref,PlayerRef.getComponentType());
		// Skipped when the plugin is not up, the entity has no `PlayerRef`, or the hotkey is off.
		// A null `data` is allowed and `syncPlayer` treats it as no personal key.
		if(plugin!=null&&playerRef!=null&&isServerEnabled()){
			PlayerLevelData data=store.getComponent(ref,plugin.getPlayerLevelDataType());
			StatsKeyBinding.syncPlayer(playerRef,data);
		}
	}

	/**
	 * Removes persisted legacy RPGLeveling OpenGui bindings from every interaction slot
	 * that still maps to them.
	 */
	private void clearLegacyAbilityClaim(@Nonnull Ref<EntityStore> ref,@Nonnull Store<EntityStore> store){
		try{
			Interactions interactions=store.getComponent(ref,Interactions.getComponentType());
			if(interactions==null){
				return;
			}
			boolean removed=false;
			// Walks a copy of the key set because `removeInteractionId` changes the map being
			// iterated; iterating the live key set while removing could throw.
			for(InteractionType mapped:new ArrayList<>(interactions.getInteractions().keySet())){
				if(LEGACY_ROOT_INTERACTION_ID.equals(interactions.getInteractionId(mapped))){
					interactions.removeInteractionId(mapped);
					removed=true;
				}
			}
			if(removed){
				DEBUG.info(config,"[GuiHotkey] cleared legacy Ability-slot OpenGui claim");
			}
		}catch(Exception e){
			DEBUG.warning(config,()->"[GuiHotkey] legacy claim clear failed: "+e.getMessage());
		}
	}

}
