package fr.jallanor.slrdungeons.entity.shadow;

import fr.jallanor.slrdungeons.army.VeteranPerk;
import fr.jallanor.slrdungeons.army.Veterans;
import fr.jallanor.slrdungeons.entity.ai.StateAwareMeleeGoal;

/**
 * Melee for shadows. A Swift veteran may attack while up to 3 ticks of its cooldown remain, when the veteran rules allow it.
 */
public class ShadowMeleeGoal extends StateAwareMeleeGoal {

	private final DungeonShadowEntity shadow;

	public ShadowMeleeGoal(DungeonShadowEntity shadow, double speedModifier, boolean followingTargetEvenIfNotSeen) {
		super(shadow, speedModifier, followingTargetEvenIfNotSeen);
		this.shadow = shadow;
	}

	@Override
	protected boolean isTimeToAttack() {
		if (shadow.veteranPerk() == VeteranPerk.SWIFT && Veterans.rulesAllow(shadow.level())) {
			// The Swift perk lets the shadow swing once 3 or fewer ticks of cooldown remain. When
			// the rules forbid it, the normal timing applies.
			return getTicksUntilNextAttack() <= VeteranPerk.SWIFT_TICKS;
		}
		return super.isTimeToAttack();
	}

}
