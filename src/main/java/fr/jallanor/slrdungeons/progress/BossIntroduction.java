package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Introduces a dungeon boss the moment it first turns on a player, with a title, subtitle and
 * sound. A marker on the boss keeps it to one reveal per boss.
 *
 * <p>The lines are addressed to a radius, not to the whole server: "a boss woke up" means nothing
 * to whoever is standing on the other continent.</p>
 */
public final class BossIntroduction {

    /** The distance, in blocks, within which players see the reveal. */
    private static final double AUDIENCE_RANGE = 40.0;
    /** The marker that keeps the reveal to a single occurrence per boss. */
    private static final String TAG_ANNOUNCED = "slrdungeons_announced";

    // Title timings, in ticks.
    private static final int FADE_IN = 8;
    /**
     * Together the timings keep the title up for 8 + 45 + 16 = 69 ticks.
     */
    private static final int HOLD = 45;
    private static final int FADE_OUT = 16;

    private BossIntroduction() {
    }

    @SubscribeEvent
    public static void onTargetChanged(LivingChangeTargetEvent event) {
        // Only the BOSS tier is revealed, not MINI_BOSS. Shadow soldiers are excluded even at boss
        // tier.
        if (!(event.getEntity() instanceof DungeonMobEntity boss)
                || boss instanceof DungeonShadowEntity // a soldier is not a presence
                || boss.tier() != MobTier.BOSS) {
            return;
        }
        // Clearing the target or turning on a non-player does nothing and leaves the marker unset.
        if (!(event.getNewAboutToBeSetTarget() instanceof ServerPlayer)) {
            return;
        }
        if (!(boss.level() instanceof ServerLevel level)) {
            return;
        }
        // The marker lives in the boss's persistent data, so a reload does not repeat the reveal.
        CompoundTag marker = boss.getPersistentData();
        if (marker.getBoolean(TAG_ANNOUNCED)) {
            return;
        }
        // The marker is set before sending. A boss that first targets a player with no one else in
        // range still uses up its reveal.
        marker.putBoolean(TAG_ANNOUNCED, true);

        Component name = boss.displayName().copy().withStyle(boss.dungeonRank().colour(), ChatFormatting.BOLD);
        Component where = Component.translatable("title.slrdungeons.boss.subtitle",
                        Component.literal(boss.dungeonRank().id()).withStyle(boss.dungeonRank().colour()),
                        Component.translatable("dungeon.slrdungeons." + boss.definition().dungeonId()))
                .withStyle(ChatFormatting.GRAY);

        // The limit is squared to match distanceToSqr without a square root: 40 becomes 1600.
        double limit = AUDIENCE_RANGE * AUDIENCE_RANGE;
        // Only players in the boss's own level are considered, within a 40-block sphere.
        for (ServerPlayer audience : level.getPlayers(p -> p.distanceToSqr(boss) <= limit)) {
            // The timings are sent before the texts so the title uses them.
            audience.connection.send(new ClientboundSetTitlesAnimationPacket(FADE_IN, HOLD, FADE_OUT));
            audience.connection.send(new ClientboundSetTitleTextPacket(name));
            audience.connection.send(new ClientboundSetSubtitleTextPacket(where));
        }
        level.playSound(null, boss.blockPosition(), ModSounds.BOSS_REVEAL.get(), SoundSource.HOSTILE, 0.9F, 1.0F);
    }
}
