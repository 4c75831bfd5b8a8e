package fr.jallanor.slrdungeons.army;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowRoster;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowService;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.entity.shadow.ShadowPromotionHandler;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * A soldier with {@value #KILLS}+ kills earns a title and a perk of his own. They are stamped into
 * his record, so re-summoning him brings the same veteran back.
 *
 * See {@link VeteranPerk} for the perks.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class Veterans {

    private Veterans() {}

    /** Kills a soldier needs to become a veteran. */
    public static final int KILLS = 100;

    /** The veteran's title id. Travels in the record. */
    public static final String TAG_TITLE = "slrdungeons_veteran_title";

    /** The perk id a veteran carries. */
    public static final String TAG_PERK = "slrdungeons_veteran_perk";

    /** Hunter title granted to the owner when a soldier becomes a veteran. */
    public static final String COMMANDER_TITLE = "veteran_commander";

    /** Title ids a veteran can be given. */
    public static final List<String> TITLES = List.of(
            "unbroken", "reaper", "relentless", "silent", "ironclad", "dread",
            "undying", "nightblade", "warden", "ashen", "hollow", "grim");

    /** Attribute modifier ids owned by this mod. */
    private static final ResourceLocation TOUGHNESS_ID =
            SlrDungeons.id("shadow_veteran_toughness");
    private static final ResourceLocation STEADFAST_ID =
            SlrDungeons.id("shadow_veteran_steadfast");

    /** A soldier carrying a title. */
    public static boolean isVeteran(@Nullable CompoundTag data) {
        // Only the title marks a veteran; a perk without a title does not count.
        return data != null && !data.getString(TAG_TITLE).isEmpty();
    }

    /** His title id, or empty when he has none yet. */
    public static String titleOf(@Nullable CompoundTag data) {
        return data == null ? "" : data.getString(TAG_TITLE);
    }

    @Nullable
    public static VeteranPerk perkOf(@Nullable CompoundTag data) {
        // A missing or unrecognised perk id gives null.
        return data == null ? null : VeteranPerk.byId(data.getString(TAG_PERK));
    }

    /** Translation key of a title id. */
    public static String titleKey(String titleId) {
        return "army.slrdungeons.veteran.title." + titleId;
    }

    /** Title id picked from the seed. */
    public static String titleFor(String seedSource) {
        // Deterministic in the seed, so the same creature always gets the same title.
        int h = seedSource.hashCode();
        // floorMod keeps the index non-negative when the mixed hash is negative.
        int index = Math.floorMod(mix(h), TITLES.size());
        return TITLES.get(index);
    }

    /** His perk, rolled from the same seed as his title. */
    public static VeteranPerk perkFor(String seedSource) {
        VeteranPerk[] all = VeteranPerk.values();
        // XORing the seed with a constant keeps the perk's index from simply following the title's
        // index. The same seed still always gives the same pair. Reordering the constants changes
        // only new rolls, not ids already stored.
        int index = Math.floorMod(mix(seedSource.hashCode() ^ 0x9e3779b9), all.length);
        return all[index];
    }

    /** Integer hash finalizer. */
    private static int mix(int h) {
        // Spreads the bits so strings with close hash codes still land on different indices.
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        return h;
    }

    /**
     * Copies a veteran's title and perk from one compound into another that has none yet.
     */
    public static void merge(@Nullable CompoundTag into, @Nullable CompoundTag from) {
        // Never overwrites an existing title. The perk is copied as it stands, even when it is
        // empty.
        if (into == null || from == null || isVeteran(into) || !isVeteran(from)) {
            return;
        }
        into.putString(TAG_TITLE, from.getString(TAG_TITLE));
        into.putString(TAG_PERK, from.getString(TAG_PERK));
    }

    /**
     * Names a soldier a veteran once he has enough kills and his owner is online.
     *
     * @return true the moment he is first named; he is announced here
     */
    public static boolean promoteIfEarned(DungeonShadowEntity soldier) {
        if (!(soldier.level() instanceof ServerLevel level)) {
            return false;
        }
        CompoundTag data = soldier.getPersistentData();
        // The record is reapplied before the gamerule check, so turning the rule off still strips
        // his perk through apply.
        if (isVeteran(data)) {
            // Already named: just reapply the title and perk.
            apply(soldier);
            return false;
        }
        if (!level.getGameRules().getBoolean(SlrGameRules.SHADOW_VETERANS)) {
            return false;
        }
        // Both announcing and rewarding need the owner online. An offline owner only delays the
        // promotion until a later call.
        if (ShadowPromotionHandler.killsOf(soldier) < KILLS || soldier.ownerId() == null) {
            return false;
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(soldier.ownerId());
        if (owner == null) {
            return false;
        }

        // His record may already carry a title; keep it instead of rolling a new one.
        CompoundTag entry = ShadowService.entryOf(soldier);
        // The title in his record wins, so a re-summoned soldier stays the same veteran.
        if (isVeteran(entry)) {
            merge(data, entry);
            apply(soldier);
            return false;
        }

        // Seeded by his roster id, falling back to his UUID.
        String rosterId = data.getString("sl_shadow_id");
        // For example, with no roster id the seed is his UUID string, which changes if he is
        // summoned as a new entity.
        String seed = rosterId.isEmpty() ? soldier.getUUID().toString() : rosterId;
        data.putString(TAG_TITLE, titleFor(seed));
        data.putString(TAG_PERK, perkFor(seed).id());
        // The record is written after stamping, so a later re-summon brings the title back.
        ShadowService.writeRecord(soldier);
        apply(soldier);
        announce(level, owner, soldier);
        return true;
    }

    /**
     * Makes a record's soldier a veteran regardless of his kills.
     *
     * @param live the soldier when one is loaded, to be updated at once - or null
     * @return true only when his title is newly written
     */
    public static boolean force(ServerPlayer owner, CompoundTag entry, @Nullable DungeonShadowEntity live) {
        // Computed before anything is written, since the writes below would make every entry look
        // like a veteran.
        boolean fresh = !isVeteran(entry);
        // Raise the kill tally to the veteran threshold.
        if (live != null) {
            // The tally is only raised to the threshold, never lowered.
            live.getPersistentData().putInt("slrdungeons_shadow_kills", Math.max(KILLS,
                    ShadowPromotionHandler.killsOf(live)));
            ShadowPromotionHandler.carry(live, entry);
        }
        if (entry.getInt("slrdungeons_shadow_kills") < KILLS) {
            entry.putInt("slrdungeons_shadow_kills", KILLS);
        }
        // An existing title and perk are kept.
        if (fresh) {
            String seed = entry.getString("id");
            entry.putString(TAG_TITLE, titleFor(seed));
            entry.putString(TAG_PERK, perkFor(seed).id());
        }
        if (live != null) {
            // Copies the title into the body only when it has none, then restores the body from
            // the record.
            merge(live.getPersistentData(), entry);
            ShadowService.restoreRecord(live, entry);
            apply(live);
        }
        // Re-store the owner's shadow monarch compound under its key.
        owner.getPersistentData().put("sololeveling_shadow_monarch",
                owner.getPersistentData().getCompound("sololeveling_shadow_monarch"));
        // A soldier who was already a veteran is neither announced nor rewarded again.
        if (!fresh) {
            return false;
        }
        // A loaded soldier is announced; otherwise only the owner is rewarded.
        if (live != null && live.level() instanceof ServerLevel level) {
            announce(level, owner, live);
        } else {
            rewardOwner(owner, ShadowRoster.sourceOf(entry));
        }
        return true;
    }

    /**
     * Applies his title and perk to the soldier, including the perk's attribute modifiers.
     * Idempotent.
     */
    public static void apply(DungeonShadowEntity soldier) {
        CompoundTag data = soldier.getPersistentData();
        // With the rule off his title is kept, but his perk becomes null, and both modifiers below
        // drop to 0.
        boolean on = rulesAllow(soldier.level());
        VeteranPerk perk = on ? perkOf(data) : null;
        soldier.setVeteran(titleOf(data), perk);

        // The amount is 0 whenever the perk differs, so switching perks clears the old modifier,
        // and repeated calls change nothing.
        ArmyModifiers.set(soldier, Attributes.ARMOR_TOUGHNESS, TOUGHNESS_ID,
                perk == VeteranPerk.TOUGHNESS ? VeteranPerk.TOUGHNESS_AMOUNT : 0.0,
                AttributeModifier.Operation.ADD_VALUE, true);
        ArmyModifiers.set(soldier, Attributes.KNOCKBACK_RESISTANCE, STEADFAST_ID,
                perk == VeteranPerk.STEADFAST ? VeteranPerk.STEADFAST_AMOUNT : 0.0,
                AttributeModifier.Operation.ADD_VALUE, true);
    }

    /** Whether the veteran gamerule is on; when it is off, perks are not applied. */
    public static boolean rulesAllow(@Nullable Level level) {
        return SlrGameRules.enabled(level, SlrGameRules.SHADOW_VETERANS, true);
    }

    private static void announce(ServerLevel level, ServerPlayer owner, DungeonShadowEntity soldier) {
        ParticleBatch flare = ParticleBatch.broadcast(level);
        // The flare sits at 60% of his height.
        double top = soldier.getY() + soldier.getBbHeight() * 0.6;
        flare.particles(ParticleTypes.SOUL_FIRE_FLAME,
                soldier.getX(), top, soldier.getZ(), 30, 0.45, 0.7, 0.45, 0.04);
        flare.particles(ParticleTypes.ENCHANT,
                soldier.getX(), top + 0.6, soldier.getZ(), 40, 0.6, 0.6, 0.6, 0.4);
        flare.send();
        level.playSound(null, soldier.blockPosition(), ModSounds.FX_CAST.get(),
                SoundSource.HOSTILE, 0.9f, 0.86f);

        VeteranPerk perk = perkOf(soldier.getPersistentData());
        owner.sendSystemMessage(Component.translatable("army.slrdungeons.veteran.risen",
                soldier.getDisplayName(),
                perk == null ? Component.empty()
                        : Component.translatable(perk.nameKey()).withStyle(ChatFormatting.GOLD))
                .withStyle(ChatFormatting.GRAY));
        // Announcing also rewards the owner, so force does not reward a second time.
        rewardOwner(owner, soldier.sourceId());
        SlrLog.debug("Army: {}'s {} became a veteran ({}, {})",
                owner.getGameProfile().getName(), soldier.sourceId(),
                titleOf(soldier.getPersistentData()), perk);
    }

    private static void rewardOwner(ServerPlayer owner, String creatureId) {
        QuestSignals.emit(owner, "shadow_veteran", creatureId);
        HunterTitles.grant(owner, COMMANDER_TITLE);
    }

    /**
     * Lifesteal - a veteran with the perk heals for a share of the damage his blows dealt.
     */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        if (!(event.getSource().getEntity() instanceof DungeonShadowEntity soldier)) {
            return;
        }
        // This reads the perk cached on the body by apply, which is null while the rule is off.
        if (soldier.veteranPerk() != VeteranPerk.LIFESTEAL || event.getNewDamage() <= 0.0f) {
            return;
        }
        if (!soldier.isAlive() || !rulesAllow(soldier.level())) {
            return;
        }
        // For example, 20 damage heals 20 × 0.05 = 1 health.
        soldier.heal(event.getNewDamage() * VeteranPerk.LIFESTEAL_SHARE);
    }
}
