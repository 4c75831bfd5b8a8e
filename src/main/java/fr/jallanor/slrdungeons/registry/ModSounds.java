/*
 * Declares every sound event of the slrdungeons namespace on one NeoForge DeferredRegister and
 * exposes the resulting lazy holders. Fixed sounds are static fields. Two lookup tables are
 * generated while the class initializes: one voice set per CreatureVoice constant, and one
 * call/hurt/death trio per CreatureRegistry definition whose tier is BOSS. Every holder is created
 * through sound(), which needs SOUNDS to exist already, so all entries are queued as the class
 * loads. register() then attaches the register to the mod bus, and only after that do the holders
 * resolve to real SoundEvent instances.
 */
package fr.jallanor.slrdungeons.registry;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.CreatureVoice;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registre des évènements sonores du mod. */
public final class ModSounds {

    /**
     * Every sound() call uses this register. Java runs static initializers in source order, so if
     * this field moved below any field that calls sound(), that call would see null and class
     * loading would fail. Entries can only be added before the register's registration event
     * fires. Loading the class ahead of register() ensures that order.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "slrdungeons");

    /**
     * Each field here is a holder, not a SoundEvent. It carries the id slrdungeons:<name> at once
     * but yields the event only after the register has run, so resolving its value earlier fails.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BOSS_REVEAL = sound("boss_reveal");

    // Kit d'effets sonores (fx.*).
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_EXPLOSION = sound("fx.explosion");
    /**
     * Dotted names are used verbatim as the registry path, so this id is slrdungeons:fx.roar, and
     * the resource pack's sound entry must use that exact dotted string.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_ROAR = sound("fx.roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_SWEEP = sound("fx.sweep");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_CAST = sound("fx.cast");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_SUMMON = sound("fx.summon");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_SHOOT = sound("fx.shoot");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_TELEPORT = sound("fx.teleport");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_POWER_UP = sound("fx.power_up");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_POWER_DOWN = sound("fx.power_down");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_HUM = sound("fx.hum");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_SHOCKWAVE = sound("fx.shockwave");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_CHARGE = sound("fx.charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_HORN = sound("fx.horn");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_SOUL = sound("fx.soul");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_SUCCESS = sound("fx.success");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_CLANG = sound("fx.clang");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_HEAVY_HIT = sound("fx.heavy_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_STOMP = sound("fx.stomp");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_WINGS = sound("fx.wings");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_BITE = sound("fx.bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_SHATTER = sound("fx.shatter");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_CHIME = sound("fx.chime");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_PULSE = sound("fx.pulse");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_RUBBLE = sound("fx.rubble");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_PAGE = sound("fx.page");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_FIRE = sound("fx.fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_DARK_RISE = sound("fx.dark_rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_FUSE = sound("fx.fuse");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_HOWL = sound("fx.howl");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_PERIL = sound("fx.peril");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_DEFLECT = sound("fx.deflect");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_POSTURE_BREAK = sound("fx.posture_break");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_DEATHBLOW = sound("fx.deathblow");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_SYSTEM_ALERT = sound("fx.system_alert");
    public static final DeferredHolder<SoundEvent, SoundEvent> FX_PENALTY = sound("fx.penalty");

    // Accroches sonores natives du mod.
    public static final DeferredHolder<SoundEvent, SoundEvent> KILLING_GROUND_CAST = sound("killing_ground_cast");
    public static final DeferredHolder<SoundEvent, SoundEvent> KILLING_GROUND_PULSE = sound("killing_ground_pulse");
    public static final DeferredHolder<SoundEvent, SoundEvent> BULWARK_RAISE = sound("bulwark_raise");
    public static final DeferredHolder<SoundEvent, SoundEvent> BULWARK_BREAK = sound("bulwark_break");
    public static final DeferredHolder<SoundEvent, SoundEvent> LAST_STAND_SEAL = sound("last_stand_seal");
    public static final DeferredHolder<SoundEvent, SoundEvent> LAST_STAND_RELEASE = sound("last_stand_release");
    // Apparition d'un champion et ouverture d'un sigil.
    public static final DeferredHolder<SoundEvent, SoundEvent> CHAMPION_SPAWN = sound("champion_spawn");
    public static final DeferredHolder<SoundEvent, SoundEvent> GATE_SIGIL_OPEN = sound("gate_sigil_open");
    public static final DeferredHolder<SoundEvent, SoundEvent> CODEX_FIRST_CLEAR = sound("codex_first_clear");

    // Accroches sonores propres au centaure.
    public static final DeferredHolder<SoundEvent, SoundEvent> CENTAUR_CHARGE = sound("centaur_charge");
    public static final DeferredHolder<SoundEvent, SoundEvent> CENTAUR_LANCE = sound("centaur_lance");
    public static final DeferredHolder<SoundEvent, SoundEvent> CENTAUR_SHOCKWAVE = sound("centaur_shockwave");
    public static final DeferredHolder<SoundEvent, SoundEvent> CENTAUR_STORM = sound("centaur_storm");

    public static final DeferredHolder<SoundEvent, SoundEvent> DUNGEON_BREAK = sound("dungeon_break");
    public static final DeferredHolder<SoundEvent, SoundEvent> DOUBLE_DUNGEON = sound("double_dungeon");

    // Voix du bestiaire par famille : appel, plainte sur blessure, cri de mort et, pour certaines, pas.
    public static final DeferredHolder<SoundEvent, SoundEvent> BEAST_CALL = sound("beast_call");
    /**
     * These hand-named family sounds are separate registrations from the generated
     * creature.<family>.* events built by registerCreatureVoices. Both sets exist side by side
     * under different ids.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BEAST_HURT = sound("beast_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEAST_DEATH = sound("beast_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> BEAST_STEP = sound("beast_step");
    public static final DeferredHolder<SoundEvent, SoundEvent> VERMIN_CALL = sound("vermin_call");
    public static final DeferredHolder<SoundEvent, SoundEvent> VERMIN_HURT = sound("vermin_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> VERMIN_DEATH = sound("vermin_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> INSECT_CALL = sound("insect_call");
    public static final DeferredHolder<SoundEvent, SoundEvent> INSECT_HURT = sound("insect_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> INSECT_DEATH = sound("insect_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> INSECT_STEP = sound("insect_step");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_CALL = sound("spider_call");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_HURT = sound("spider_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_DEATH = sound("spider_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIDER_STEP = sound("spider_step");
    public static final DeferredHolder<SoundEvent, SoundEvent> HUMANOID_CALL = sound("humanoid_call");
    public static final DeferredHolder<SoundEvent, SoundEvent> HUMANOID_HURT = sound("humanoid_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> HUMANOID_DEATH = sound("humanoid_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> HUMANOID_STEP = sound("humanoid_step");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETAL_CALL = sound("skeletal_call");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETAL_HURT = sound("skeletal_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETAL_DEATH = sound("skeletal_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKELETAL_STEP = sound("skeletal_step");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLIME_CALL = sound("slime_call");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLIME_HURT = sound("slime_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLIME_DEATH = sound("slime_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLIME_STEP = sound("slime_step");
    public static final DeferredHolder<SoundEvent, SoundEvent> WINGED_CALL = sound("winged_call");
    public static final DeferredHolder<SoundEvent, SoundEvent> WINGED_HURT = sound("winged_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> WINGED_DEATH = sound("winged_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> FUNGAL_CALL = sound("fungal_call");
    public static final DeferredHolder<SoundEvent, SoundEvent> FUNGAL_HURT = sound("fungal_hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> FUNGAL_DEATH = sound("fungal_death");

    /** Évènements (appel/plainte/mort/pas) d'une famille de voix de bestiaire (cf. {@link CreatureVoice}). */
    public record CreatureVoiceEvents(DeferredHolder<SoundEvent, SoundEvent> ambient,
                                      DeferredHolder<SoundEvent, SoundEvent> hurt,
                                      DeferredHolder<SoundEvent, SoundEvent> death,
                                      @Nullable DeferredHolder<SoundEvent, SoundEvent> step) {}

    /**
     * Built during class initialization, in source order after the fields above it. The
     * LinkedHashMap keeps the order of CreatureVoice.values() for iteration, and the unmodifiable
     * wrapper stops callers from changing the table.
     */
    private static final Map<String, CreatureVoiceEvents> CREATURE_VOICES = registerCreatureVoices();

    /**
     * Registers three or four events per voice family, all named creature.<family>.<kind>.
     * Example: a family id f whose voice has a step yields creature.f.ambient, creature.f.hurt,
     * creature.f.death and creature.f.step. Without a step, the fourth slot is null and no step
     * event is registered. Two constants sharing a family id would register the same name twice,
     * which DeferredRegister rejects with an exception during class loading.
     */
    private static Map<String, CreatureVoiceEvents> registerCreatureVoices() {
        var map = new LinkedHashMap<String, CreatureVoiceEvents>();
        for (CreatureVoice voice : CreatureVoice.values()) {
            // The family id becomes part of a resource path, so it may only contain lowercase
            // letters, digits, and _ - . / characters. Any other character makes building the id
            // throw.
            String f = voice.familyId();
            map.put(f, new CreatureVoiceEvents(
                    sound("creature." + f + ".ambient"),
                    sound("creature." + f + ".hurt"),
                    sound("creature." + f + ".death"),
                    voice.hasStep() ? sound("creature." + f + ".step") : null));
        }
        return Collections.unmodifiableMap(map);
    }

    /** Évènements sonores d'une famille de voix de bestiaire ;
     *  lève une IAE si la famille n'est pas enregistrée. */
    public static CreatureVoiceEvents creatureVoice(String family) {
        // The lookup matches the exact family string. A null or unregistered family finds nothing
        // and reaches the exception, whereas bossVoice returns null in the same situation.
        var ev = CREATURE_VOICES.get(family);
        if (ev == null) {
            throw new IllegalArgumentException("No creature voice registered for family " + family);
        }
        return ev;
    }

    /**
     * Returns a read-only live view of the table's keys in registration order. Adding or removing
     * through it throws UnsupportedOperationException.
     */
    public static Set<String> creatureVoiceFamilies() {
        return CREATURE_VOICES.keySet();
    }

    // Voix de l'Architecte, puis les deux voix de la statue : la Loi et les Commandements.
    public static final DeferredHolder<SoundEvent, SoundEvent> ARCHITECT_ARRIVAL = sound("architect_voice_arrival");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARCHITECT_COUNT = sound("architect_voice_count");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARCHITECT_TEST = sound("architect_voice_test");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARCHITECT_PHASE = sound("architect_voice_phase");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARCHITECT_SEAL = sound("architect_voice_seal");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARCHITECT_DEATH = sound("architect_voice_death");
    public static final DeferredHolder<SoundEvent, SoundEvent> STATUE_LAW = sound("statue_voice_law");
    public static final DeferredHolder<SoundEvent, SoundEvent> STATUE_COMMANDMENTS = sound("statue_voice_commandments");
    // Voix du Né-de-cendre :
    public static final DeferredHolder<SoundEvent, SoundEvent> ASHBORN_WAIT = sound("ashborn_voice_wait");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASHBORN_PLAN = sound("ashborn_voice_plan");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASHBORN_VESSEL = sound("ashborn_voice_vessel");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASHBORN_GIFT = sound("ashborn_voice_gift");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASHBORN_SYSTEM = sound("ashborn_voice_system");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASHBORN_RISE = sound("ashborn_voice_rise");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASHBORN_CROWNED = sound("ashborn_voice_crowned");

    // Variantes FR des répliques de l'Architecte.
    public static final DeferredHolder<SoundEvent, SoundEvent> ARCHITECT_ARRIVAL_FR = sound("architect_voice_arrival_fr");
    /**
     * Each _fr entry is its own registration with a distinct id. Nothing in this class links a
     * line to its _fr variant or chooses between them.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> ARCHITECT_COUNT_FR = sound("architect_voice_count_fr");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARCHITECT_TEST_FR = sound("architect_voice_test_fr");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARCHITECT_PHASE_FR = sound("architect_voice_phase_fr");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARCHITECT_SEAL_FR = sound("architect_voice_seal_fr");
    public static final DeferredHolder<SoundEvent, SoundEvent> ARCHITECT_DEATH_FR = sound("architect_voice_death_fr");
    // Variantes FR des deux voix de statue :
    public static final DeferredHolder<SoundEvent, SoundEvent> STATUE_LAW_FR = sound("statue_voice_law_fr");
    public static final DeferredHolder<SoundEvent, SoundEvent> STATUE_COMMANDMENTS_FR = sound("statue_voice_commandments_fr");
    // Variantes FR des répliques du Né-de-cendre (wait/plan/vessel/gift, puis system/rise/crowned) :
    public static final DeferredHolder<SoundEvent, SoundEvent> ASHBORN_WAIT_FR = sound("ashborn_voice_wait_fr");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASHBORN_PLAN_FR = sound("ashborn_voice_plan_fr");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASHBORN_VESSEL_FR = sound("ashborn_voice_vessel_fr");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASHBORN_GIFT_FR = sound("ashborn_voice_gift_fr");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASHBORN_SYSTEM_FR = sound("ashborn_voice_system_fr");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASHBORN_RISE_FR = sound("ashborn_voice_rise_fr");
    public static final DeferredHolder<SoundEvent, SoundEvent> ASHBORN_CROWNED_FR = sound("ashborn_voice_crowned_fr");
    // La voix du Système : acquisition et activation, par langue.
    public static final DeferredHolder<SoundEvent, SoundEvent> SYSTEM_ACQUIRED_FR =
            sound("system_voice_acquired_fr");
    /**
     * Unlike the lines above, both languages here carry an explicit suffix (_fr and _en), so no
     * unsuffixed system_voice_* event is registered.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SYSTEM_ACTIVATED_FR =
            sound("system_voice_activated_fr");
    public static final DeferredHolder<SoundEvent, SoundEvent> SYSTEM_ACQUIRED_EN =
            sound("system_voice_acquired_en");
    public static final DeferredHolder<SoundEvent, SoundEvent> SYSTEM_ACTIVATED_EN =
            sound("system_voice_activated_en");

    /**
     * The constructor is private because the class only holds static registrations, and it is
     * never instantiated.
     */
    private ModSounds() {}

    /**
     * Queues one sound event and returns its holder. The supplier is deferred, so the SoundEvent
     * is only created when the register fires. It gets the id slrdungeons:<name> and a variable
     * range, meaning its audible distance grows with playback volume instead of staying fixed.
     * DeferredRegister throws if this is called after that event, or twice with the same name.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", name)));
    }

    // Voix de boss par créature : un trio call/hurt/death par boss, enregistré depuis CreatureRegistry.
    private static final Map<String, SoundProfileEvents> BOSS_VOICES = registerBossVoices();

    /**
     * Holds the three sounds a boss voices, namely call, hurt and death. Unlike
     * CreatureVoiceEvents it has no step slot, and registerBossVoices fills every component.
     */
    public record SoundProfileEvents(DeferredHolder<SoundEvent, SoundEvent> call,
                                     DeferredHolder<SoundEvent, SoundEvent> hurt,
                                     DeferredHolder<SoundEvent, SoundEvent> death) {}

    /**
     * Only definitions whose tier is exactly BOSS get entries, and every other creature reads as
     * null from bossVoice. Example: a boss id y registers boss_y_call, boss_y_hurt and
     * boss_y_death. BOSS_VOICES is the last static field, so this runs at the end of ModSounds
     * initialization. CreatureRegistry.all() must therefore be usable at that point, and any of
     * its code that reads ModSounds fields then would see them uninitialized. Two bosses with the
     * same id would register duplicate names and throw.
     */
    private static Map<String, SoundProfileEvents> registerBossVoices() {
        var map = new LinkedHashMap<String, SoundProfileEvents>();
        for (CreatureDefinition def : CreatureRegistry.all()) {
            if (def.tier() != MobTier.BOSS) {
                continue;
            }
            String id = def.id();
            map.put(id, new SoundProfileEvents(
                    sound("boss_" + id + "_call"),
                    sound("boss_" + id + "_hurt"),
                    sound("boss_" + id + "_death")));
        }
        return Collections.unmodifiableMap(map);
    }

    /** Évènements sonores d'un boss, ou {@code null} si la créature n'a pas de voix dédiée. */
    @Nullable
    public static SoundProfileEvents bossVoice(String creatureId) {
        // Returns null without throwing for unknown ids, non-boss creatures and a null id, so
        // callers need a fallback for those cases.
        return BOSS_VOICES.get(creatureId);
    }

    public static void register(IEventBus modEventBus) {
        // Calling this method initializes ModSounds first, so every holder, including both
        // generated tables, is queued before the bus fires the registration event.
        // DeferredRegister allows only one bus, and a second call throws.
        SOUNDS.register(modEventBus);
    }
}
