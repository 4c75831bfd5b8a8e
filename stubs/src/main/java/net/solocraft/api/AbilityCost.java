// Stand-in for SoloCraft's net.solocraft.api.AbilityCost (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.api;

/** How much mana an ability takes. */
public enum AbilityCost { LOW, MEDIUM, HIGH }
