package fr.jallanor.slrdungeons.endgame.monarch;

import fr.jallanor.slrdungeons.api.GodDominionRules;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.progress.GodDominion;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * The damage bands of an Enemy Monarch fight: the god bands of {@link GodDominionRules}, scaled by
 * the rule {@code slrEnemyMonarchStrikePercent} for blows on a Monarch and floored by
 * {@code slrEnemyMonarchFloorPercent} for a Monarch's blows on the hunter.
 *
 * <p>{@link GodDominion} applies the same maths to the gods of the dungeons. The two handlers below
 * read the rules and pass them in, so the maths stays free of the level; they run after the gods'
 * own handlers, which see a Monarch as a god outside its dungeon.</p>
 */
public final class MonarchDominion {

    /** The highest floor a Monarch's blow can have, in percent of the hunter's max health. */
    private static final int FLOOR_CEILING_PERCENT = 35;

    private MonarchDominion() {
    }

    /**
     * A blow on an Enemy Monarch, as kept by its bar.
     *
     * @param amount        the blow after armour
     * @param bar           the Monarch's max health
     * @param key           how the Monarch treats the blow, as {@link GodDominion#refusalKey} tells
     * @param army          whether a shadow of the hunter's army struck it
     * @param armyPercent   the army's share of the hunter's strike, in percent
     * @param strikePercent the rule {@code slrEnemyMonarchStrikePercent}
     * @return the damage kept: nothing for a refusal, the blow itself for a bypass, otherwise the blow
     *         lifted to the key's floor and held under its cap, both scaled by the strike percentage
     */
    public static float strike(float amount, float bar, GodDominion.DivineKey key, boolean army,
                               int armyPercent, int strikePercent) {
        switch (key) {
            case REFUSED:
                return 0f;
            case BYPASS:
            case NOT_DIVINE:
                return amount;
            default:
                break;
        }
        // At the default of 60 a Monarch blow lands between 4.8% and 7.2% of the bar; an army at
        // 50% halves that again.
        float scale = strikePercent / 100.0f;
        if (army) {
            scale *= armyPercent / 100.0f;
        }
        if (scale <= 0f) {
            return 0f;
        }
        return switch (key) {
            case BLADE -> GodDominionRules.divineStrike(amount, bar,
                    GodDominionRules.BLADE_STRIKE_FLOOR_PERCENT * scale,
                    GodDominionRules.BLADE_STRIKE_CAP_PERCENT * scale);
            case WINDOW -> GodDominionRules.divineStrike(amount, bar,
                    GodDominionRules.WINDOW_STRIKE_FLOOR_PERCENT * scale,
                    GodDominionRules.WINDOW_STRIKE_CAP_PERCENT * scale);
            default -> GodDominionRules.divineStrike(amount, bar,
                    GodDominionRules.MONARCH_STRIKE_FLOOR_PERCENT * scale,
                    GodDominionRules.MONARCH_STRIKE_CAP_PERCENT * scale);
        };
    }

    /**
     * A Monarch's blow on the hunter, lifted to at least {@code floorPercent} of the hunter's max
     * health (the rule {@code slrEnemyMonarchFloorPercent}). The floor is held at 35% so that the
     * floor alone never fells a hunter in two blows; a floor of 0 leaves the blow as it is.
     */
    public static float hunterBlow(float amount, float maxHealth, int floorPercent) {
        // A Monarch always counts as a boss, so the floor is never halved.
        return GodDominionRules.floorFor(amount, maxHealth, true,
                Math.min(floorPercent, FLOOR_CEILING_PERCENT));
    }

    /** A blow on a summoned Monarch, held within its band once the gods' rules have run. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMonarchPre(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof DungeonMobEntity monarch) || monarch.level().isClientSide()
                || !monarch.getTags().contains(MonarchSummons.MONARCH_TAG)) {
            return;
        }
        DamageSource source = event.getSource();
        ServerPlayer credited = GodDominion.creditedPlayer(source, monarch.getServer());
        // A Monarch holds its arena as a god holds its dungeon, and has no altar to open.
        GodDominion.DivineKey key = GodDominion.refusalKey(monarch, source, true,
                credited != null && MonarchIdentity.complete(credited), false);
        Level level = monarch.level();
        event.setNewDamage(strike(event.getNewDamage(), monarch.getMaxHealth(), key,
                GodDominion.isShadowBlow(source),
                SlrGameRules.count(level, SlrGameRules.GOD_SHADOW_STRIKE_PERCENT, 100),
                SlrGameRules.count(level, SlrGameRules.ENEMY_MONARCH_STRIKE_PERCENT, 60)));
    }

    /**
     * A summoned Monarch's blow on a hunter, lifted to the floor. HIGH, registered after
     * {@link GodDominion}: the gods' cap has run, and the handlers that spare a hunter a fatal blow
     * still see the lifted blow.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHunterPre(LivingDamageEvent.Pre event) {
        Entity attacker = event.getSource().getEntity();
        if (!(event.getEntity() instanceof ServerPlayer hunter) || attacker == null
                || !attacker.getTags().contains(MonarchSummons.MONARCH_TAG)) {
            return;
        }
        event.setNewDamage(hunterBlow(event.getNewDamage(), hunter.getMaxHealth(),
                SlrGameRules.count(hunter.level(), SlrGameRules.ENEMY_MONARCH_FLOOR_PERCENT, 12)));
    }

    /** Whether a creature is an Enemy Monarch, which leaves no soul to extract. A null id keeps it. */
    public static boolean deniesSoul(@Nullable String creatureId) {
        return EnemyMonarch.byCreature(creatureId).isPresent();
    }
}
