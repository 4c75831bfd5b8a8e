/*
 * Runs the island boss's story beats and keeps one shared boss bar for the King. risen, woke, fell
 * and risenAsShadow are one-off events, while tick does repeated upkeep: it greets new arrivals,
 * and only while a live, awake King exists does it release his hold, refresh the bar and check for
 * rage. State lives in three places: the static bar, tags in each player's PlayerPersisted
 * compound (welcome stamp and kingslayer flag), and tags on the King (raged flag and held-until
 * tick). woke freezes the King and queues a Script that frees him after HOLD ticks, and
 * releaseIfDue in tick frees him too once that deadline passes. Delayed steps run title and
 * chronicle messages a few ticks after the event.
 */
package fr.jallanor.slrdungeons.jeju;

import fr.jallanor.slrdungeons.cinematic.Cinematics;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.story.chronicle.ChronicleScript;
import fr.jallanor.slrdungeons.story.chronicle.GateChronicle;
import fr.jallanor.slrdungeons.util.SlrPlayers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.solocraft.entity.BeruBossEntity;
import net.solocraft.entity.BeruDeadBodyEntity;
import net.solocraft.util.ShadowMonarchManager;

import org.joml.Vector3f;

/**
Beru's story beats on the island: the island rising, the first greeting on its shore, the King waking, his
rage below half health, his fall and his rising as a shadow. Also keeps the King's boss bar.
*/
public final class BeruScenes {
    /**
     * No instances; every member is static, so the boss bar is shared by the whole server.
     */
    private BeruScenes() {}

    /** Audience range for the awakening. */
    public static final double AUDIENCE = 96.0D;

    /**
     * The bar is added within 80 blocks but only dropped past 100, so a player between the two
     * keeps whatever bar state they had, which avoids flicker at the edge.
     */
    private static final double BAR_RANGE = 80.0D;
    private static final double BAR_DROP = 100.0D;
    /**
     * Kingslayer credit radius in fell, narrower than the 96-block AUDIENCE used for the wake and
     * rage beats.
     */
    private static final double FOUGHT = 64.0D;

    /** Violet accent colour of the awakening cinematic. */
    private static final int VIOLET = 0x9B2FD9;

    /**
     * TAG_RAGED sits on the King's own data and makes the rage one-shot; TAG_KINGSLAYER sits in
     * the player's PlayerPersisted compound and is read back by slewTheKing.
     */
    private static final String TAG_RAGED = "slrdungeons_beru_raged";
    private static final String TAG_KINGSLAYER = "slrdungeons_ant_kingslayer";

    /** Persisted stamp of the island the hunter was last welcomed to. */
    private static final String TAG_WELCOMED = "slrdungeons_jeju_welcomed";

    /** Game tick until which Beru stays frozen after waking. */
    private static final String TAG_HELD_UNTIL = "slrdungeons_beru_held_until";
    /**
     * Used both as the ticks added to the stamped release deadline and as the Script's length, so
     * both release paths agree on when the King walks again.
     */
    private static final int HOLD = 66;

    /**
     * Created lazily by showBar and set back to null by hideBar; it lives only in this static
     * field.
     */
    @Nullable
    private static ServerBossEvent bar;

    /** The island has risen: told to every online player. */
    public static void risen(ServerLevel overworld) {
        MinecraftServer server = overworld.getServer();
        // Goes to every online player in any dimension, not just those near the island.
        for (ServerPlayer hunter : server.getPlayerList().getPlayers()) {
            title(hunter, "title.slrdungeons.jeju.risen", "title.slrdungeons.jeju.risen.under", ChatFormatting.LIGHT_PURPLE, 90);
            hunter.playNotifySound(ModSounds.FX_HORN.get(), SoundSource.MASTER, 0.6F, 0.86F);
            GateChronicle.tell(hunter, ChronicleScript.Chapter.JEJU_RISEN);
        }
    }

    /** Island upkeep: the first-sight greeting, then the King's hold, bar and rage; hides the bar without a live, awake King. */
    public static void tick(ServerLevel overworld, JejuIslandData island, @Nullable Entity king) {
        // The greeting runs before the King checks, so it works while the King is absent or
        // asleep.
        welcome(overworld, island);
        // A missing, non-living or dead King, or a sleeping island, hides the bar; once bar is
        // null, repeated calls do nothing.
        if (!(king instanceof LivingEntity living) || !living.isAlive() || !island.awake()) {
            hideBar();
            return;
        }
        // The release check comes first, so a King whose hold has expired moves again on the same
        // tick the bar and rage are handled.
        releaseIfDue(overworld, living);
        showBar(overworld, living);
        rageIfWounded(overworld, living);
    }

    /** Lets Beru move again once the shockwave's hold window has run out. */
    private static void releaseIfDue(ServerLevel level, LivingEntity king) {
        // Only a Mob can be frozen; one that already has AI needs nothing. Any other frozen King
        // is also freed unless the hold below still applies.
        if (!(king instanceof Mob mob) || !mob.isNoAi()) {
            return;
        }
        CompoundTag data = mob.getPersistentData();
        long now = level.getGameTime();
        long until = data.getLong(TAG_HELD_UNTIL);
        // Stays held only while the tag exists, the deadline is ahead and it is at most HOLD ticks
        // away. Example: woken at tick 1000 stamps 1066; at 1030 the gap is 36, so he is held; at
        // 1066 he is released.
        if (data.contains(TAG_HELD_UNTIL) && now < until && until - now <= HOLD) {
            return;
        }
        // Releasing clears the stamp, restores AI and ends the scream animation.
        data.remove(TAG_HELD_UNTIL);
        mob.setNoAi(false);
        if (mob instanceof BeruBossEntity beru) {
            beru.setAnimation("empty");
        }
    }

    /** Greets each hunter once when first stepping onto the current island. */
    private static void welcome(ServerLevel overworld, JejuIslandData island) {
        BlockPos centre = island.centre();
        // No greeting until the island has a centre and its terrain is built.
        if (centre == null || !island.terrainBuilt()) {
            return;
        }
        // The centre, packed into a long, stamps which island was greeted, so a new island at
        // another centre greets each player again.
        long mark = centre.asLong();
        for (ServerPlayer hunter : SlrPlayers.in(overworld)) {
            CompoundTag data = persisted(hunter);
            // Skips players already greeted for this centre and those not standing on the island.
            if (data.getLong(TAG_WELCOMED) == mark || !JejuHandler.onIsland(overworld, hunter.blockPosition())) {
                continue;
            }
            // The stamp is written before the title, so the next tick does not greet again.
            data.putLong(TAG_WELCOMED, mark);
            title(hunter, "title.slrdungeons.jeju.welcome", "title.slrdungeons.jeju.welcome.under", ChatFormatting.DARK_PURPLE, 70);
            hunter.playNotifySound(ModSounds.DOUBLE_DUNGEON.get(), SoundSource.AMBIENT, 0.8F, 0.9F);
            GateChronicle.tell(hunter, ChronicleScript.Chapter.JEJU_NEST);
        }
    }

    /** The King wakes: frame it, hold him frozen for a moment and let the nearby ants screech back. */
    public static void woke(ServerLevel level, Entity king) {
        // Collected before freezing: living, non-spectator players within 96 blocks.
        List<ServerPlayer> audience = audience(level, king, AUDIENCE);

        if (king instanceof Mob mob) {
            // Freezing also stops the current path, and the deadline stamp keeps releaseIfDue from
            // freeing him early.
            mob.setNoAi(true);
            mob.getNavigation().stop();
            mob.getPersistentData().putLong(TAG_HELD_UNTIL, level.getGameTime() + HOLD);
        }
        if (king instanceof BeruBossEntity beru) {
            beru.setAnimation("scream");
        }
        level.playSound(null, king.blockPosition(), ModSounds.DOUBLE_DUNGEON.get(), SoundSource.HOSTILE, 3.0F, 0.85F);
        level.playSound(null, king.blockPosition(), ModSounds.FX_ROAR.get(), SoundSource.HOSTILE, 3.5F, 0.86F);

        Component kicker = Component.translatable("cinematic.slrdungeons.kicker.ant_king");
        Component name = Component.translatable("cinematic.slrdungeons.beru.name");
        Component under = Component.translatable("cinematic.slrdungeons.beru.under");
        List<UUID> watchers = new ArrayList<>();
        for (ServerPlayer hunter : audience) {
            // Players who can take a cinematic get the full boss frame; the rest get a plain title
            // with the same name and subtitle keys.
            if (Cinematics.canShow(hunter)) {
                boolean camera = Cinematics.mayTakeCamera(hunter, 100);
                Cinematics.send(hunter, Cinematics.Kind.BOSS, camera, king.getId(), king.position(),
                        kicker, name, under, VIOLET, 60, List.of());
            } else {
                title(hunter, "cinematic.slrdungeons.beru.name", "cinematic.slrdungeons.beru.under", ChatFormatting.DARK_PURPLE, 50);
            }
            watchers.add(hunter.getUUID());
            GateChronicle.tell(hunter, ChronicleScript.Chapter.BERU_WAKE);
        }

        // Nearby ants screech back.
        screech(level, king);
        UUID kingId = king.getUUID();
        // The Script gets the King's UUID, not the entity, and runs for HOLD ticks.
        Cinematics.run(new Script(level, kingId, HOLD));
    }

    /** Below half health, once: the enrage frame, speed and strength for nearby ants, an action-bar line for each hunter. */
    private static void rageIfWounded(ServerLevel level, LivingEntity king) {
        CompoundTag data = king.getPersistentData();
        if (data.getBoolean(TAG_RAGED)) {
            return;
        }
        // Rages at exactly half or below. Example: max health 300 at 150 health is not above 150,
        // so he rages.
        if (king.getHealth() > king.getMaxHealth() * 0.5F) {
            return;
        }
        // The flag is set before the effects, so the rage can never repeat on the King.
        data.putBoolean(TAG_RAGED, true);
        if (king instanceof BeruBossEntity beru) {
            beru.setAnimation("scream");
            // The scream animation is cleared after 45 ticks.
            Cinematics.run(new Delayed(45, server -> beru.setAnimation("empty")));
        }
        level.playSound(null, king.blockPosition(), ModSounds.FX_ROAR.get(), SoundSource.HOSTILE, 4.0F, 0.9F);
        level.playSound(null, king.blockPosition(), ModSounds.FX_SHOCKWAVE.get(), SoundSource.HOSTILE, 2.5F, 0.85F);
        // One sonic boom at 60% of the King's height.
        level.sendParticles(ParticleTypes.SONIC_BOOM, king.getX(), king.getY() + king.getBbHeight() * 0.6, king.getZ(),
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        // Ants within 48 blocks get speed and strength for 15 seconds.
        for (Mob ant : level.getEntitiesOfClass(Mob.class, king.getBoundingBox().inflate(48.0D), JejuHandler::isColony)) {
            // Amplifier 1 is Speed II and amplifier 0 is Strength I.
            ant.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 300, 1, false, true));
            ant.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 300, 0, false, true));
        }
        // The audience is gathered again at rage time, so it holds whoever is near now.
        for (ServerPlayer hunter : audience(level, king, AUDIENCE)) {
            hunter.displayClientMessage(Component.translatable("message.slrdungeons.beru.rage")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), true);
            GateChronicle.tell(hunter, ChronicleScript.Chapter.BERU_RAGE);
        }
    }

    /** The King fell: everyone who fought nearby, and the slayer, is marked as a kingslayer and told shortly after. */
    public static void fell(ServerLevel level, Entity king, @Nullable ServerPlayer slayer) {
        // The bar goes and ColonyAI's grudge for this King is dropped, so ants stop avenging a
        // dead King.
        hideBar();
        ColonyAI.forgetKing(king.getUUID());
        // The set removes duplicates when the slayer is also in range; the slayer gets credit even
        // from beyond 64 blocks.
        Set<ServerPlayer> fought = new HashSet<>(audience(level, king, FOUGHT));
        if (slayer != null) {
            fought.add(slayer);
        }
        // UUIDs are kept rather than players, so the delayed step finds each player again and
        // skips anyone who logged out.
        List<UUID> told = new ArrayList<>();
        for (ServerPlayer hunter : fought) {
            persisted(hunter).putBoolean(TAG_KINGSLAYER, true);
            told.add(hunter.getUUID());
        }
        // The titles follow after a short delay.
        Cinematics.run(new Delayed(12, server -> {
            for (UUID id : told) {
                ServerPlayer hunter = server.getPlayerList().getPlayer(id);
                if (hunter == null) {
                    continue;
                }
                title(hunter, "title.slrdungeons.beru.fell", "title.slrdungeons.beru.fell.under", ChatFormatting.GOLD, 90);
                hunter.playNotifySound(ModSounds.FX_SUCCESS.get(), SoundSource.MASTER, 0.8F, 0.86F);
                GateChronicle.tell(hunter, ChronicleScript.Chapter.BERU_FALLS);
            }
        }));
    }

    /** A shadow rising next to Beru's body: tells its owner, or else the nearest player. */
    public static void risenAsShadow(ServerLevel level, Entity shadow) {
        // Only a shadow within 4 blocks of a Beru dead body counts; other shadows are ignored.
        boolean fromABody = !level.getEntitiesOfClass(BeruDeadBodyEntity.class, shadow.getBoundingBox().inflate(4.0D)).isEmpty();
        if (!fromABody) {
            return;
        }
        Cinematics.run(new Delayed(6, server -> {
            ServerPlayer owner = null;
            // An unknown or offline owner falls back to the nearest player within 24 blocks, if
            // that is a ServerPlayer.
            UUID ownerId = ShadowMonarchManager.getShadowOwnerUUID(shadow);
            if (ownerId != null) {
                owner = server.getPlayerList().getPlayer(ownerId);
            }
            if (owner == null) {
                Player nearest = level.getNearestPlayer(shadow, 24.0D);
                owner = nearest instanceof ServerPlayer p ? p : null;
            }
            if (owner == null) {
                return;
            }
            title(owner, "title.slrdungeons.beru.risen", "title.slrdungeons.beru.risen.under", ChatFormatting.DARK_PURPLE, 90);
            GateChronicle.tell(owner, ChronicleScript.Chapter.BERU_ARISE);
        }));
    }

    /** Whether this hunter ever felled the King. */
    public static boolean slewTheKing(Player hunter) {
        // False for any player who was never marked.
        return persisted(hunter).getBoolean(TAG_KINGSLAYER);
    }

    // ---------------------------------------------------------------- private

    private static void showBar(ServerLevel level, LivingEntity king) {
        // Built once per King presence with darkened screen and boss music; hideBar throws it
        // away.
        if (bar == null) {
            bar = new ServerBossEvent(Component.translatable("boss.slrdungeons.beru"),
                    BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);
            bar.setDarkenScreen(true);
            bar.setPlayBossMusic(true);
        }
        // Clamped to 0..1. Example: 90 of 120 health gives 0.75.
        bar.setProgress(Math.max(0.0F, Math.min(1.0F, king.getHealth() / king.getMaxHealth())));
        // Iterates a copy because removePlayer changes the bar's own player list.
        for (ServerPlayer shown : List.copyOf(bar.getPlayers())) {
            // Drops players who are removed, in another level, or beyond 100 blocks.
            if (shown.isRemoved() || shown.level() != level || shown.distanceToSqr(king) > BAR_DROP * BAR_DROP) {
                bar.removePlayer(shown);
            }
        }
        for (ServerPlayer hunter : SlrPlayers.in(level)) {
            double distance = hunter.distanceToSqr(king);
            boolean shown = bar.getPlayers().contains(hunter);
            // Living players within 80 blocks are added. Example: a player at 90 blocks stays as
            // they were: shown if shown, hidden if not.
            if (!shown && distance <= BAR_RANGE * BAR_RANGE && hunter.isAlive()) {
                bar.addPlayer(hunter);
            } else if (shown && distance > BAR_DROP * BAR_DROP) {
                bar.removePlayer(hunter);
            }
        }
    }

    public static void hideBar() {
        if (bar != null) {
            // Clears viewers before dropping the reference, so no client keeps a stale bar.
            bar.removeAllPlayers();
            bar = null;
        }
    }

    private static List<ServerPlayer> audience(ServerLevel level, Entity centre, double range) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer hunter : SlrPlayers.in(level)) {
            // Compares squared distances to avoid square roots; spectators and dead players are
            // left out.
            if (hunter.isAlive() && !hunter.isSpectator() && hunter.distanceToSqr(centre) <= range * range) {
                out.add(hunter);
            }
        }
        return out;
    }

    private static void title(ServerPlayer hunter, String titleKey, String subtitleKey, ChatFormatting colour, int stay) {
        // Fade in 8 ticks, stay for the given ticks, fade out 20. The timing is sent before the
        // text so it applies to this title.
        hunter.connection.send(new ClientboundSetTitlesAnimationPacket(8, stay, 20));
        hunter.connection.send(new ClientboundSetTitleTextPacket(Component.translatable(titleKey)
                .withStyle(colour, ChatFormatting.BOLD)));
        hunter.connection.send(new ClientboundSetSubtitleTextPacket(Component.translatable(subtitleKey)
                .withStyle(ChatFormatting.GRAY)));
    }

    /** Up to six colony ants near the King play an insect voice. */
    private static void screech(ServerLevel level, Entity king) {
        int voices = 0;
        for (Mob ant : level.getEntitiesOfClass(Mob.class, king.getBoundingBox().inflate(32.0D), JejuHandler::isColony)) {
            // The counter goes up before the check, so ants 0–5 sound and the seventh breaks the
            // loop. Pitch falls between 0.8 and 1.1.
            if (voices++ >= 6) {
                break;
            }
            level.playSound(null, ant.blockPosition(), ModSounds.creatureVoice("insect").ambient().get(),
                    SoundSource.HOSTILE, 1.2F, 0.8F + level.random.nextFloat() * 0.3F);
        }
    }

    private static CompoundTag persisted(Player hunter) {
        CompoundTag data = hunter.getPersistentData();
        // The PlayerPersisted compound is added on first use, so the getCompound after it always
        // finds a stored tag.
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }

    // --------------------------------------------------------------- scripts

    /** The hold after waking: a violet dust ring around Beru, then frees him. */
    private static final class Script implements Cinematics.Script {
        /**
         * The colour matches VIOLET's channels: 0x9B/255 ≈ 0.61, 0x2F/255 ≈ 0.18, 0xD9/255 ≈ 0.85.
         */
        private static final DustParticleOptions VIOLET_DUST = new DustParticleOptions(new Vector3f(0.61F, 0.18F, 0.85F), 1.6F);

        /**
         * The dimension and UUID are resolved again each tick, so the Script stops on its own if
         * the King unloads or dies.
         */
        private final ResourceKey<Level> dimension;
        private final UUID king;
        private final int length;
        private int age;

        Script(ServerLevel level, UUID king, int length) {
            this.dimension = level.dimension();
            this.king = king;
            this.length = length;
        }

        @Override
        public boolean tick(MinecraftServer server) {
            ServerLevel level = server.getLevel(dimension);
            Entity entity = level == null ? null : level.getEntity(king);
            // Returning false ends the Script; a missing or dead King is left untouched.
            if (!(entity instanceof Mob mob) || !mob.isAlive()) {
                return false;
            }
            age++;
            // Every fourth tick, ten dust points 36° apart form a ring that turns 0.3 rad per tick
            // and widens 0.05 per tick. Example: width 2 at age 40 gives radius 1.6 + 2.0 = 3.6.
            if (age % 4 == 0) {
                Vec3 at = mob.position();
                double radius = mob.getBbWidth() * 0.8D + age * 0.05D;
                for (int i = 0; i < 10; i++) {
                    double angle = age * 0.3D + i * Math.PI / 5.0D;
                    level.sendParticles(VIOLET_DUST, at.x + Math.cos(angle) * radius, at.y + 0.2D,
                            at.z + Math.sin(angle) * radius, 1, 0.0D, 0.05D, 0.0D, 0.0D);
                }
            }
            // The scream animation ends at tick 50, before the hold does.
            if (age == 50 && mob instanceof BeruBossEntity beru) {
                beru.setAnimation("empty");
            }
            // At age 66 (length equals HOLD) this matches the stamped deadline, so both release
            // paths meet.
            if (age >= length) {
                // The held window just runs out: the King walks again.
                mob.setNoAi(false);
                mob.getPersistentData().remove(TAG_HELD_UNTIL);
                return false;
            }
            return true;
        }
    }

    /** One-shot delayed action as a sequencer step. */
    private static final class Delayed implements Cinematics.Script {
        private final Consumer<MinecraftServer> action;
        /**
         * Ticks left before the action runs.
         */
        private int wait;

        Delayed(int wait, Consumer<MinecraftServer> action) {
            this.wait = wait;
            this.action = action;
        }

        @Override
        public boolean tick(MinecraftServer server) {
            // Decrements first, so Delayed(12) keeps running for 11 ticks and acts on the 12th; a
            // wait of 1 or less acts on the first tick.
            if (--wait > 0) {
                return true;
            }
            action.accept(server);
            return false;
        }
    }
}
