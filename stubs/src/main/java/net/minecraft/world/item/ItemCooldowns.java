// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Per-item use cooldowns of one player, counted in that player's ticks. */
public class ItemCooldowns {
    private final Map<Item, CooldownInstance> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        return getCooldownPercent(item, 0.0F) > 0.0F;
    }

    public float getCooldownPercent(Item item, float partialTick) {
        CooldownInstance cooldown = cooldowns.get(item);
        if (cooldown == null) {
            return 0.0F;
        }
        float total = cooldown.endTime() - cooldown.startTime();
        float left = cooldown.endTime() - (tickCount + partialTick);
        return Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void tick() {
        tickCount++;
        Iterator<Map.Entry<Item, CooldownInstance>> iterator = cooldowns.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().endTime() <= tickCount) {
                iterator.remove();
            }
        }
    }

    /**
     * Adding or expiring a cooldown notifies nothing here; Minecraft calls onCooldownStarted and
     * onCooldownEnded at those points.
     */
    public void addCooldown(Item item, int ticks) {
        cooldowns.put(item, new CooldownInstance(tickCount, tickCount + ticks));
    }

    public void removeCooldown(Item item) {
        cooldowns.remove(item);
    }

    private record CooldownInstance(int startTime, int endTime) {
    }
}
