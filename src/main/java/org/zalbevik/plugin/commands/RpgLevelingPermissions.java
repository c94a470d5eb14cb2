/*
 * Holds the permission node strings for the plugin's commands and decides whether a sender counts
 * as an admin when the info output is built. `ADMIN_COMMAND_NODES` groups the admin-only nodes,
 * and `maySeeAdminCommandsInInfo` accepts a sender that passes any one of several checks. The
 * class has a private constructor and only static members, so it is never instantiated.
 */
package org.zalbevik.plugin.commands;

import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;

import java.util.UUID;

public final class RpgLevelingPermissions {

   private RpgLevelingPermissions() {
   }

   public static final String COMMAND_GUI = "rpgleveling.command.gui";
   public static final String COMMAND_INFO = "rpgleveling.command.info";

   public static final String COMMAND_CLASSES = "rpgleveling.command.classes";

   /**
    * The wildcard node is checked through `hasPermission` with this exact string, just like the
    * single nodes.
    */
   public static final String COMMAND_ALL = "rpgleveling.command.*";
   public static final String COMMAND_SETLEVEL = "rpgleveling.command.setlevel";
   public static final String COMMAND_SETPOINTS = "rpgleveling.command.setpoints";
   public static final String COMMAND_SETRESET = "rpgleveling.command.setreset";
   public static final String COMMAND_SETZENITH = "rpgleveling.command.setzenith";
   public static final String COMMAND_GIVEREROLL = "rpgleveling.command.givereroll";
   public static final String COMMAND_SETCLASSTIER = "rpgleveling.command.setclasstier";
   public static final String COMMAND_RESETSTATS = "rpgleveling.command.resetstats";
   public static final String COMMAND_RESETSTATSALL = "rpgleveling.command.resetstatsall";
   public static final String COMMAND_RESETALL = "rpgleveling.command.resetall";
   public static final String COMMAND_RESETREWARDS = "rpgleveling.command.resetrewards";
   public static final String COMMAND_RESETREWARDSALL = "rpgleveling.command.resetrewardsall";
   public static final String COMMAND_ADDXP = "rpgleveling.command.addxp";
   public static final String COMMAND_RELOAD = "rpgleveling.command.reload";
   public static final String COMMAND_SYNCDB = "rpgleveling.command.syncdb";

   public static final String COMMAND_XPRATEBOOST = "rpgleveling.command.xprateboost";
   public static final String COMMAND_XPRATEBOOST_ALL = "rpgleveling.command.xprateboost.all";
   public static final String COMMAND_XPRATEBOOST_PLAYER = "rpgleveling.command.xprateboost.player";
   public static final String COMMAND_XPRATEBOOST_CLEARALL = "rpgleveling.command.xprateboost.clearall";
   public static final String COMMAND_XPRATEBOOST_CLEARPLAYER = "rpgleveling.command.xprateboost.clearplayer";
   public static final String COMMAND_XPRATEBOOST_STOP = "rpgleveling.command.xprateboost.stop";

   /**
    * This array defines which nodes count as admin for `maySeeAdminCommandsInInfo`. The
    * player-facing gui, info and classes nodes are left out, so holding them never reveals admin
    * commands. A new admin command's node must be appended here to count.
    */
   public static final String[] ADMIN_COMMAND_NODES = { COMMAND_SETLEVEL, COMMAND_SETPOINTS, COMMAND_SETRESET, COMMAND_SETZENITH, COMMAND_GIVEREROLL,
         COMMAND_SETCLASSTIER, COMMAND_RESETSTATS, COMMAND_RESETSTATSALL, COMMAND_RESETALL, COMMAND_RESETREWARDS, COMMAND_RESETREWARDSALL, COMMAND_ADDXP,
         COMMAND_RELOAD, COMMAND_SYNCDB, COMMAND_XPRATEBOOST, COMMAND_XPRATEBOOST_ALL, COMMAND_XPRATEBOOST_PLAYER, COMMAND_XPRATEBOOST_CLEARALL,
         COMMAND_XPRATEBOOST_CLEARPLAYER, COMMAND_XPRATEBOOST_STOP };

   /**
    * The checks run in this order: the server-wide admin node, membership in the `OP` group, the
    * plugin wildcard, then each admin node. The first match returns `true`, and a sender that
    * passes none gets `false`.
    */
   public static boolean maySeeAdminCommandsInInfo(CommandSender sender) {
      if (sender.hasPermission("hytale.command.admin")) {
         return true;
      }
      // A sender without a UUID skips the group lookup entirely, and the group must be named
      // exactly `"OP"` for `contains` to match.
      UUID uuid = sender.getUuid();
      if (uuid != null && PermissionsModule.get().getGroupsForUser(uuid).contains("OP")) {
         return true;
      }
      if (sender.hasPermission(COMMAND_ALL)) {
         return true;
      }
      // The loop stops at the first admin node the sender holds; if the sender has none of the
      // twenty nodes, it falls through to `false`.
      for (String p : ADMIN_COMMAND_NODES) {
         if (sender.hasPermission(p)) {
            return true;
         }
      }
      return false;
   }
}
