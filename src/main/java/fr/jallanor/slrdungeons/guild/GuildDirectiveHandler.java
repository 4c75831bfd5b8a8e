package fr.jallanor.slrdungeons.guild;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.ChampionHandler;
import fr.jallanor.slrdungeons.dungeon.DungeonBreakHandler;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Watches what gets done and pays when an order is completed.
 *
 * <p>Progress is kept against the term it was made in, not against quest
 * state. A half-done order does not carry over into the next term.</p>
 */
public final class GuildDirectiveHandler {

    /** Which term the player's progress is recorded against. */
    private static final String TAG_TERM = "slrdungeons_directive_term";
    /**
     * How many qualifying things were done in the recorded term.
     */
    private static final String TAG_DONE = "slrdungeons_directive_done";
    /** Set once the directive of that term has been paid for. */
    private static final String TAG_PAID = "slrdungeons_directive_paid";

    private GuildDirectiveHandler() {}

    /**
     * The sub-tag is created on first use, so reads never need a null check.
     */
    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }

    private static long termOf(long gameTime) {
        return gameTime / GuildDirective.TERM;
    }

    /** @return how much of the current order is done */
    public static int progress(Player player) {
        long term = termOf(player.level().getGameTime());
        // Progress left over from an earlier term reads as 0, without being cleared.
        return persisted(player).getLong(TAG_TERM) == term ? persisted(player).getInt(TAG_DONE) : 0;
    }

    private static boolean paid(Player player) {
        long term = termOf(player.level().getGameTime());
        // A paid flag from an earlier term is ignored in the same way.
        return persisted(player).getLong(TAG_TERM) == term && persisted(player).getBoolean(TAG_PAID);
    }

    // -- credit --------------------------------------------------------------

    /**
     * Record one completed thing of the kind the association is asking for.
     *
     * @param rank gates below this do not count; <code>null</code> for things
     *             that are not gates at all, such as a harvest made at home.
     */
    public static void note(ServerPlayer player, GuildDirective.StoryKind kind, DungeonRank rank) {
        if (!SlrGameRules.enabled(player.level(), SlrGameRules.GUILD_DIRECTIVES, true)) return;

        long now = player.level().getGameTime();
        GuildDirective directive = GuildDirective.inForce(now);
        // Only the kind in force counts. Once a term is paid, further credit is ignored until the
        // next term.
        if (directive.kind() != kind || paid(player)) return;
        // A null rank skips the rank floor. Any non-null rank below the directive's floor is
        // dropped.
        if (rank != null && rank.numeric() < directive.rank().numeric()) return;

        long term = termOf(now);
        int done = progress(player) + 1;
        // A new term starts unpaid.
        if (persisted(player).getLong(TAG_TERM) != term) {
            persisted(player).putBoolean(TAG_PAID, false);
        }
        // Progress is keyed by term number, not by directive id. Reordering the rota mid-term
        // would carry these counts over to a different order.
        persisted(player).putLong(TAG_TERM, term);
        persisted(player).putInt(TAG_DONE, done);
        // Payment happens when the count reaches the requirement. The paid check above means it
        // happens once per term.
        if (done < directive.required()) return;

        pay(player, directive);
    }

    /** Marks the term's directive as paid and grants reputation with every guild. */
    private static void pay(ServerPlayer player, GuildDirective directive) {
        persisted(player).putBoolean(TAG_PAID, true);

        for (HunterAssociation.Guild guild : HunterAssociation.all()) {
            // Rival guilds grant half the reputation.
            int worth = guild.rival() ? directive.reputation() / 2 : directive.reputation();
            GuildStanding.adjust(player, guild.name(), worth);
        }

        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.directive.filed",
                        Component.translatable(directive.nameKey())), ChatFormatting.GOLD));
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.directive.noted",
                        directive.reputation()), ChatFormatting.AQUA));
        SlrLog.debug("{} filed the directive {}", player.getGameProfile().getName(), directive.id());
    }

    // -- the hooks that feed it -----------------------------------------------

    /** Kills feed the kill-based directives. One handler for all of them. */
    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getEntity() instanceof DungeonMobEntity creature)) return;
        // Shadows never count toward directives.
        if (creature instanceof DungeonShadowEntity) return;

        ServerPlayer hunter = killerOf(event, creature);
        if (hunter == null) return;
        DungeonRank gate = creature.dungeonRank();

        // The boss of the gate.
        if (creature.tier() == MobTier.BOSS) {
            note(hunter, GuildDirective.StoryKind.DECAPITATE, gate);
        }

        if (ChampionHandler.isChampion(creature)) {
            note(hunter, GuildDirective.StoryKind.ACCOUNT, gate);
        }

        if (DungeonBreakHandler.escaped(creature)) {
            // Credited at the rank of the gate the creature came from.
            note(hunter, GuildDirective.StoryKind.SWEEP, gate);
        }
    }

    /** The directly responsible player, or null for environmental deaths. */
    private static ServerPlayer killerOf(LivingDeathEvent event, DungeonMobEntity creature) {
        return SlrKills.credit(event);
    }
}
