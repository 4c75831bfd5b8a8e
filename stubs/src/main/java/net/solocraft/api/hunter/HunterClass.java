// Stand-in for SoloCraft's net.solocraft.api.hunter.HunterClass (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.api.hunter;

import net.minecraft.network.chat.Component;

/** A hunter job: its SoloCraft job number and name. Job 0 is the unawakened hunter. */
public record HunterClass(int jobId, String name) {

    public boolean isUnawakened() {
        return jobId == 0;
    }

    public Component displayName() {
        return Component.literal(name);
    }
}
