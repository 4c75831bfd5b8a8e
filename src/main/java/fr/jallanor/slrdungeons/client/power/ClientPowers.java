package fr.jallanor.slrdungeons.client.power;

import com.mojang.blaze3d.platform.InputConstants;

import fr.jallanor.slrdungeons.client.SlrWidgets;
import fr.jallanor.slrdungeons.network.PowerNetwork;
import fr.jallanor.slrdungeons.power.ShadowPower;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.settings.KeyModifier;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The power HUD above the hotbar: one slot per unlocked power with its key badge and label. A spent
 * slot fills as its cooldown runs out and shows the seconds left; while the Grasp is held its slot
 * reads "Holding". While the Stealth cooldown runs, a status word sits above the strip.
 * Also sends the power keys to the server and hides the entities the server reports as veiled.
 */
@EventBusSubscriber(modid = "slrdungeons", value = Dist.CLIENT)
public final class ClientPowers {

    /** Height of a slot, in GUI pixels. */
    private static final int SLOT_HEIGHT = 15;
    /**
     * Horizontal space between two slots, in GUI pixels; it is counted only between slots, never
     * at the ends of the strip.
     */
    private static final int GAP = 4;
    /** Horizontal padding inside a slot. */
    private static final int PAD = 5;
    /** Padding of the key badge around its letter. */
    private static final int BADGE_PAD = 3;
    /** Distance of the strip from the bottom of the screen. */
    private static final int BOTTOM = 62;

    /** Remaining cooldown per power, in ticks, as of the last HUD update. Empty until one arrived. */
    private static int[] left = new int[0];
    /** The full cooldown per power, to measure the fill against; empty until the server sent it. */
    private static int[] total = new int[0];
    /** Bit mask of the locked powers. */
    private static int locked;
    /** Stealth cooldown remaining and its full length, in ticks. */
    private static int stealthLeft;
    private static int stealthTotal;
    /**
     * Whether the server reports the Grasp as held; only the label and its colour depend on it.
     */
    private static boolean grasping;
    /** The client's game time at the last HUD update, so countdowns advance between updates. Long.MIN_VALUE while unset. */
    private static long stamped = Long.MIN_VALUE;
    /** Last hold state pushed to the server, so the Grasp sends only on transitions. */
    private static boolean graspDown;
    /** Entity ids whose rendering is suppressed, as reported by the server. */
    private static final Set<Integer> VEILED = new HashSet<>();

    private ClientPowers() {
    }

    /** A HUD landed: take the cooldowns and stamp them against this tick. */
    public static void accept(PowerNetwork.PowerHud hud) {
        // The arrays are kept as received; they are indexed by power ordinal and may be shorter
        // than the power list.
        left = hud.left();
        total = hud.total();
        locked = hud.locked();
        stealthLeft = hud.stealthLeft();
        stealthTotal = hud.stealthTotal();
        grasping = hud.grasping();
        // Without a level this stays Long.MIN_VALUE, and remaining then shows the server's figures
        // unchanged.
        stamped = now();
    }

    /** Starts or stops hiding an entity, as the server says. */
    public static void veil(PowerNetwork.StealthVeil payload) {
        if (payload.hidden()) {
            VEILED.add(payload.entityId());
        } else {
            VEILED.remove(payload.entityId());
        }
    }

    /**
     * Everything returns to its initial state, so the next world starts with no cooldowns, holds
     * or hidden entities.
     */
    @SubscribeEvent
    public static void onLeaveWorld(ClientPlayerNetworkEvent.LoggingOut event) {
        left = new int[0];
        total = new int[0];
        locked = 0;
        stealthLeft = 0;
        stealthTotal = 0;
        grasping = false;
        graspDown = false;
        stamped = Long.MIN_VALUE;
        VEILED.clear();
    }

    /**
     * Long.MIN_VALUE marks "no clock"; remaining treats it as unset.
     */
    private static long now() {
        Minecraft client = Minecraft.getInstance();
        return client.level == null ? Long.MIN_VALUE : client.level.getGameTime();
    }

    /** The countdown as it should read right now: the server's figure minus what has passed since it landed. */
    private static int remaining(int value) {
        // Unset stamp or nothing owed: show the figure itself, clamped at zero.
        if (stamped == Long.MIN_VALUE || value <= 0) {
            return Math.max(0, value);
        }
        // For example, 100 ticks stamped at game time 500 and read at 530 gives 70. If the clock
        // reads earlier than the stamp, the server's figure is shown as is.
        long gone = now() - stamped;
        return gone < 0 ? value : (int) Math.max(0, value - gone);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // Without a player, or with a screen open, a held Grasp is released.
        if (client.player == null || client.screen != null) {
            graspRelease();
            return;
        }
        // Keys are only sent to a server that registered the power channel.
        if (!serverListens()) {
            return;
        }

        // Each queued click is drained and sent as its own press, so fast taps between ticks are
        // not lost.
        while (PowerKeys.EXCHANGE.consumeClick()) {
            send(ShadowPower.EXCHANGE, true);
        }
        while (PowerKeys.STEALTH.consumeClick()) {
            send(ShadowPower.STEALTH, true);
        }
        // The Grasp is held, not tapped: hold state rides up on change alone.
        boolean down = PowerKeys.GRASP.isDown();
        // Only transitions go up, so a held key sends one press and one release.
        if (down != graspDown) {
            graspDown = down;
            send(ShadowPower.GRASP, down);
        }
    }

    /** Let the hold go, server included — called when there is no player or a screen is open. */
    private static void graspRelease() {
        if (graspDown) {
            graspDown = false;
            // The local state resets even when the server no longer listens, so no stale hold is
            // sent later.
            if (serverListens()) {
                send(ShadowPower.GRASP, false);
            }
        }
    }

    private static boolean serverListens() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.hasChannel(PowerNetwork.PowerKey.TYPE);
    }

    private static void send(ShadowPower power, boolean down) {
        // The power travels as its ordinal, so the order of the ShadowPower constants is part of
        // what the server receives.
        PacketDistributor.sendToServer(new PowerNetwork.PowerKey(power.ordinal(), down));
    }

    /**
     * Cached because values() builds a new array on every call.
     */
    private static final ShadowPower[] POWERS = ShadowPower.values();
    /** Resolved names per power and the two status words; resolved once per Language, not per frame. */
    private static @Nullable Language wordsIn;
    /**
     * These arrays are indexed by power ordinal.
     */
    private static final String[] NAMES = new String[POWERS.length];
    private static String holdingWord = "";
    private static String veiledWord = "";
    /** The key letter per power, cached against the binding's key and modifier, since building it allocates a component each call. */
    private static final String[] LETTERS = new String[POWERS.length];
    private static final InputConstants.Key[] LETTER_KEYS = new InputConstants.Key[POWERS.length];
    private static final KeyModifier[] LETTER_MODIFIERS = new KeyModifier[POWERS.length];
    /** The seconds a spent slot last read, per power, and the text built from them, so the text is rebuilt only when the seconds change. */
    private static final int[] SECONDS_SHOWN = new int[POWERS.length];
    private static final String[] SECONDS_TEXT = new String[POWERS.length];
    /** The unlocked powers to draw this frame. */
    private static final ShadowPower[] HELD = new ShadowPower[POWERS.length];
    /** Slot and badge widths per drawn slot. */
    private static final int[] SLOT_WIDTHS = new int[POWERS.length];
    private static final int[] BADGE_WIDTHS = new int[POWERS.length];

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // Nothing to draw without a player, with the GUI hidden, or before the first HUD update.
        if (client.player == null || client.options.hideGui || left.length == 0) {
            return;
        }
        // Collect the unlocked powers the server sent cooldowns for.
        int count = 0;
        for (ShadowPower power : POWERS) {
            // Powers past the end of left are skipped, so left[ordinal] in label and drawSlot
            // stays in range.
            if ((locked & power.bit()) == 0 && power.ordinal() < left.length) {
                HELD[count++] = power;
            }
        }
        if (count == 0) {
            return;
        }
        resolveWords();
        GuiGraphics g = event.getGuiGraphics();
        // Every slot reserves room for the holding word, so the Grasp slot keeps its width when
        // its label changes.
        int holdingWidth = client.font.width(holdingWord);
        int rowWidth = 0;
        for (int i = 0; i < count; i++) {
            BADGE_WIDTHS[i] = badgeWidth(client, HELD[i]);
            SLOT_WIDTHS[i] = slotWidth(client, HELD[i], BADGE_WIDTHS[i], holdingWidth);
            rowWidth += SLOT_WIDTHS[i] + (i > 0 ? GAP : 0);
        }
        // Centred: slots of 40 and 50 give a row of 40 + 4 + 50 = 94.
        int x = (g.guiWidth() - rowWidth) / 2;
        int y = g.guiHeight() - BOTTOM;
        int rowX = x;
        int rowY = y;
        // count changes in the loop above, so the lambda needs this unchanging copy.
        int slots = count;
        SlrWidgets.batched(g, () -> {
            int at = rowX;
            for (int i = 0; i < slots; i++) {
                drawSlot(g, client, at, rowY, HELD[i], SLOT_WIDTHS[i], BADGE_WIDTHS[i]);
                at += SLOT_WIDTHS[i] + GAP;
            }
            // While the Stealth cooldown runs, its status word sits centered above the strip.
            if (stealthTotal > 0 && remaining(stealthLeft) > 0) {
                g.drawString(client.font, veiledWord, (g.guiWidth() - client.font.width(veiledWord)) / 2, rowY - 13, 0xFFD0BEFF, true);
            }
        });
    }

    /** Resolved words for the strip: power names and the two status words, translated once per Language; key letters are rebuilt too. */
    private static void resolveWords() {
        Language language = Language.getInstance();
        // Identity check: a new Language instance means the words must be translated again.
        if (language == wordsIn) {
            return;
        }
        for (ShadowPower power : POWERS) {
            NAMES[power.ordinal()] = Component.translatable(power.nameKey()).getString();
        }
        holdingWord = Component.translatable("hud.slrdungeons.power.holding").getString();
        veiledWord = Component.translatable("hud.slrdungeons.power.veiled").getString();
        // Key names are translated too, so the cached badge letters are dropped and rebuilt on
        // next use.
        Arrays.fill(LETTERS, null);
        wordsIn = language;
    }

    /** What the slot reads: the seconds it owes while spent, the hand being held, or the power's name. */
    private static String label(ShadowPower power) {
        int index = power.ordinal();
        int owed = remaining(left[index]);
        if (owed > 0) {
            // Ceiling at 20 ticks per second: 21 ticks read 2s, 20 read 1s, 1 reads 1s.
            int seconds = (owed + 19) / 20;
            if (SECONDS_TEXT[index] == null || SECONDS_SHOWN[index] != seconds) {
                SECONDS_TEXT[index] = seconds + "s";
                SECONDS_SHOWN[index] = seconds;
            }
            return SECONDS_TEXT[index];
        }
        return grasping && power == ShadowPower.GRASP ? holdingWord : NAMES[index];
    }

    /** The slot's width: room for the badge and for the wider of the power's name and the holding word. */
    private static int slotWidth(Minecraft client, ShadowPower power, int badge, int holdingWidth) {
        int name = Math.max(client.font.width(NAMES[power.ordinal()]), holdingWidth);
        return PAD + badge + PAD + name + PAD;
    }

    /** The key badge's width: the key letter plus padding on both sides. */
    private static int badgeWidth(Minecraft client, ShadowPower power) {
        return client.font.width(keyLetter(power)) + BADGE_PAD * 2;
    }

    /** One slot: background, cooldown fill, rim, key badge and label. */
    private static void drawSlot(GuiGraphics g, Minecraft client, int x, int y, ShadowPower power, int width, int badge) {
        boolean ready = remaining(left[power.ordinal()]) <= 0;
        SlrWidgets.surface(g, x, y, width, SLOT_HEIGHT);
        // While spent, a translucent fill grows across the slot as the cooldown runs out.
        int owed = remaining(left[power.ordinal()]);
        // total may be shorter than left or hold zero; then no fill is drawn, since the division
        // below needs a positive length.
        int full = total.length > power.ordinal() ? total[power.ordinal()] : 0;
        if (!ready && full > 0) {
            // The long product keeps large cooldowns from overflowing. For example, width 60, full
            // 200, owed 50 gives 58 * 150 / 200 = 43 pixels, clamped to the slot's interior.
            int done = (int) ((long) (width - 2) * (full - owed) / full);
            g.fill(x + 1, y + 1, x + 1 + Math.max(0, Math.min(width - 2, done)), y + SLOT_HEIGHT - 1, 0x38D0BEFF);
        }
        // The rim carries the status: brighter once the power is ready.
        int rim = ready ? 0xFF414D70 : 0xFF2C3550;
        g.renderOutline(x, y, width, SLOT_HEIGHT, rim);

        // The key badge, brighter when the power is ready.
        g.fill(x + PAD - BADGE_PAD, y + 2, x + PAD - BADGE_PAD + badge, y + SLOT_HEIGHT - 2, ready ? 0x59D0BEFF : 0x332C3550);
        g.drawString(client.font, keyLetter(power), x + PAD, y + 4, ready ? 0xFFD0BEFF : 0xFFB4BFD5, false);

        // The label: the seconds it owes while spent, the holding word while the Grasp is held, or the power's name.
        boolean holding = grasping && power == ShadowPower.GRASP;
        g.drawString(client.font, label(power), x + PAD + badge + PAD - 3, y + 4, holding ? 0xFFEAD29C : ready ? 0xFFF2F4FC : 0xFFB4BFD5, false);
    }

    /** The binding's display text for a power's badge, cached per key and modifier since building it allocates a component. */
    private static String keyLetter(ShadowPower power) {
        // No default branch, so a new ShadowPower constant fails to compile until it gets a
        // binding here.
        KeyMapping mapping = switch (power) {
            case EXCHANGE -> PowerKeys.EXCHANGE;
            case GRASP -> PowerKeys.GRASP;
            case STEALTH -> PowerKeys.STEALTH;
        };
        int index = power.ordinal();
        InputConstants.Key key = mapping.getKey();
        KeyModifier modifier = mapping.getKeyModifier();
        // Reference comparison: rebinding the key or its modifier rebuilds the text, and so does a
        // letter cleared by resolveWords.
        if (LETTERS[index] == null || LETTER_KEYS[index] != key || LETTER_MODIFIERS[index] != modifier) {
            LETTERS[index] = mapping.getTranslatedKeyMessage().getString();
            LETTER_KEYS[index] = key;
            LETTER_MODIFIERS[index] = modifier;
        }
        return LETTERS[index];
    }

    /** Skips rendering entities the server reported as veiled. */
    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // The isEmpty check skips the boxed lookup for every entity while nothing is veiled.
        if (!VEILED.isEmpty() && VEILED.contains(event.getEntity().getId())) {
            event.setCanceled(true);
        }
    }
}
