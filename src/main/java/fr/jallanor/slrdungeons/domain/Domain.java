/*
 * Models one player's claimed circle in a single dimension: an owner, a centre, a clamped radius
 * and the time of the last move, plus an insertion-ordered map of allowed players, a list of post
 * positions and a guard roster. Containment and overlap compare squared horizontal distances,
 * ignore Y, and answer false for any other dimension. Moving or resizing re-clamps the radius,
 * then drops posts that fall outside. save writes everything to NBT. load rebuilds it, returning
 * null when the owner, dimension or centre is unreadable, and caps allowed players, posts and
 * guards at their limits.
 */
package fr.jallanor.slrdungeons.domain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * One player's Domain: a horizontal circle around a centre, with its allowed players, posts and guards.
 */
public final class Domain {

    /**
     * Lower bound applied by clampRadius.
     */
    public static final int MIN_RADIUS = 16;
    /** The maximum radius. */
    public static final int MAX_RADIUS = 48;
    public static final int MIN_GUARDS = 2;
    /** At most this many guards are kept on the roster. */
    public static final int MAX_GUARDS = 8;
    /** At most this many posts are kept. */
    public static final int MAX_POSTS = 4;
    /** The cap on allowed players (on top of the owner). */
    public static final int MAX_ALLOWED = 24;

    /**
     * One guard on the roster.
     */
    public static final class Guard {
        /** Roster identifier; guards with a blank one are skipped on load. */
        public final String rosterId;
        /** The creature type of this guard. */
        public String creatureId;
        /** Display name. */
        public String name;
        /** Level, at least 1. */
        public int level;
        /** The rarity grade of this guard. */
        public String grade;
        /** Confirmed kills, never negative. */
        public int kills;
        /** Veteran trait title (empty if none). */
        public String veteranTitle;
        /** Veteran perk string (empty if none). */
        public String veteranPerk;
        /** Time this guard is wounded until; 0 = healthy. */
        public long woundedUntil;

        /**
         * True only while woundedUntil is strictly after gameTime. For example, woundedUntil 1200
         * at gameTime 1200 already counts as healthy, and the value 0 reads as healthy for any
         * positive game time.
         */
        public boolean wounded(long gameTime) {
            return woundedUntil > gameTime;
        }

        /**
         * Normalises every field except rosterId: null strings become empty, level is raised to at
         * least 1, and kills and woundedUntil to at least 0. rosterId is stored exactly as given.
         */
        public Guard(String rosterId, String creatureId, String name, int level, String grade, int kills,
                String veteranTitle, String veteranPerk, long woundedUntil) {
            this.rosterId = rosterId;
            this.creatureId = creatureId == null ? "" : creatureId;
            this.name = name == null ? "" : name;
            this.level = Math.max(1, level);
            this.grade = grade == null ? "" : grade;
            this.kills = Math.max(0, kills);
            this.veteranTitle = veteranTitle == null ? "" : veteranTitle;
            this.veteranPerk = veteranPerk == null ? "" : veteranPerk;
            this.woundedUntil = Math.max(0L, woundedUntil);
        }

        /**
         * The short keys written here must match the ones Guard.load reads back.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putString("id", rosterId);
            t.putString("creature", creatureId);
            t.putString("name", name);
            t.putInt("level", level);
            t.putString("grade", grade);
            t.putInt("kills", kills);
            t.putString("title", veteranTitle);
            t.putString("perk", veteranPerk);
            t.putLong("wounded", woundedUntil);
            return t;
        }

        /**
         * Missing keys read as empty strings or zero, and the constructor then lifts level to 1,
         * so a damaged entry still yields a Guard. Domain.load filters out the ones with a blank
         * id.
         */
        static Guard load(CompoundTag t) {
            return new Guard(t.getString("id"), t.getString("creature"), t.getString("name"),
                    t.getInt("level"), t.getString("grade"), t.getInt("kills"),
                    t.getString("title"), t.getString("perk"), t.getLong("wounded"));
        }
    }

    private final UUID owner;
    private String ownerName;
    private ResourceKey<Level> dimension;
    private BlockPos centre;
    private int radius;
    /**
     * Game time of creation or of the last move.
     */
    private long movedAt;

    /**
     * Player id to last known name. Insertion order is kept, so saves and listings list players in
     * the order they were added.
     */
    private final Map<UUID, String> allowed = new LinkedHashMap<>();
    private final List<BlockPos> posts = new ArrayList<>();
    private final List<Guard> guards = new ArrayList<>();

    /**
     * centre is copied with immutable(), so later changes to a caller's mutable position cannot
     * shift the circle. centre must not be null.
     */
    public Domain(UUID owner, String ownerName, ResourceKey<Level> dimension, BlockPos centre, int radius, long gameTime) {
        this.owner = owner;
        this.ownerName = ownerName == null ? "" : ownerName;
        this.dimension = dimension;
        this.centre = centre.immutable();
        this.radius = clampRadius(radius);
        this.movedAt = gameTime;
    }

    /**
     * For example, 10 becomes 16, 30 stays 30 and 100 becomes 48.
     */
    public static int clampRadius(int r) {
        return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, r));
    }

    public UUID owner() { return owner; }
    public String ownerName() { return ownerName; }
    public ResourceKey<Level> dimension() { return dimension; }
    public BlockPos centre() { return centre; }
    public int radius() { return radius; }
    /** Time of the last move. */
    public long movedAt() { return movedAt; }
    /**
     * These return the live collections, so edits made through them are what save writes.
     */
    public Map<UUID, String> allowed() { return allowed; }
    public List<BlockPos> posts() { return posts; }
    public List<Guard> guards() { return guards; }

    @Nullable
    public Guard guard(String rosterId) {
        // Linear scan of the roster that returns the first guard with an equal id.
        for (Guard g : guards) if (g.rosterId.equals(rosterId)) return g;
        return null;
    }

    /** True for the owner and anyone they allow. */
    public boolean trusts(UUID player) {
        // The owner is trusted without appearing in the allowed map.
        return owner.equals(player) || allowed.containsKey(player);
    }

    // ── Containment ───────────────────────────────────────────────────────

    /**
     * Is this point inside? Distance is measured from the centre of the centre block.
     */
    public boolean contains(ResourceKey<Level> level, double x, double z) {
        // The edge is inclusive. With the centre block at x=0, z=0 and radius 16, the point
        // x=16.5, z=0.5 gives dx=16 and is inside, while x=17 gives dx=16.5 and is outside.
        if (!dimension.equals(level)) return false;
        double dx = x - (centre.getX() + 0.5);
        double dz = z - (centre.getZ() + 0.5);
        return dx * dx + dz * dz <= (double) radius * radius;
    }

    public boolean contains(ResourceKey<Level> level, BlockPos pos) {
        // Tests the block's middle, so a block is inside when its centre lies within the circle.
        return contains(level, pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    /**
     * True when a circle at {@code otherCentre} with {@code otherRadius} would touch or overlap this one.
     */
    public boolean overlaps(ResourceKey<Level> level, BlockPos otherCentre, int otherRadius) {
        if (!dimension.equals(level)) return false;
        // Works in long arithmetic so that squaring distances between far-apart coordinates cannot
        // overflow an int. Both centres use block corners, so the half-block offset cancels out.
        long dx = otherCentre.getX() - centre.getX();
        long dz = otherCentre.getZ() - centre.getZ();
        // Touching counts as overlap. Radii 16 and 16 give a reach of 32, and centres 32 blocks
        // apart give 1024 <= 1024, which is true.
        long reach = (long) radius + otherRadius;
        return dx * dx + dz * dz <= reach * reach;
    }

    // ── Mutation ──────────────────────────────────────────────────────────

    void setOwnerName(String name) { if (name != null && !name.isBlank()) this.ownerName = name; }

    /**
     * Posts are filtered only after the new dimension, centre and radius are assigned, because
     * contains reads those fields.
     */
    void move(ResourceKey<Level> dim, BlockPos newCentre, int newRadius, long gameTime) {
        this.dimension = dim;
        this.centre = newCentre.immutable();
        this.radius = clampRadius(newRadius);
        this.movedAt = gameTime;
        // Posts left outside the new circle are dropped.
        posts.removeIf(p -> !contains(dim, p));
    }

    /**
     * Keeps the centre and dimension. Shrinking removes any post that is now outside the circle.
     */
    void setRadius(int newRadius) {
        this.radius = clampRadius(newRadius);
        posts.removeIf(p -> !contains(dimension, p));
    }

    // ── Serialization ─────────────────────────────────────────────────────

    CompoundTag save() {
        // The dimension is stored as its resource location string, which load parses back.
        CompoundTag tag = new CompoundTag();
        tag.putUUID("owner", owner);
        tag.putString("owner_name", ownerName);
        tag.putString("dimension", dimension.location().toString());
        tag.put("centre", NbtUtils.writeBlockPos(centre));
        tag.putInt("radius", radius);
        tag.putLong("moved_at", movedAt);

        // Each allowed player becomes a compound holding its id and name. The list keeps the map's
        // order.
        ListTag allow = new ListTag();
        for (var e : allowed.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("id", e.getKey());
            t.putString("name", e.getValue());
            allow.add(t);
        }
        tag.put("allowed", allow);

        ListTag postList = new ListTag();
        for (BlockPos p : posts) postList.add(NbtUtils.writeBlockPos(p));
        tag.put("posts", postList);

        ListTag guardList = new ListTag();
        for (Guard g : guards) guardList.add(g.save());
        tag.put("guards", guardList);
        return tag;
    }

    /** Returns null if the record cannot be read — one corrupt entry must not empty the world's domains. */
    @Nullable
    static Domain load(CompoundTag tag) {
        // Without an owner id there is no key to file the domain under, so the record is rejected.
        if (!tag.hasUUID("owner")) return null;
        var dim = ResourceLocation.tryParse(tag.getString("dimension"));
        // readBlockPos yields an empty Optional when the centre is missing or malformed, which
        // becomes null here and rejects the record.
        var centre = NbtUtils.readBlockPos(tag, "centre").orElse(null);
        if (dim == null || centre == null) return null;

        // Going through the constructor re-clamps the radius, so a missing radius (read as 0)
        // becomes 16.
        Domain d = new Domain(tag.getUUID("owner"), tag.getString("owner_name"),
                ResourceKey.create(Registries.DIMENSION, dim), centre, tag.getInt("radius"), tag.getLong("moved_at"));

        ListTag allow = tag.getList("allowed", Tag.TAG_COMPOUND);
        // Stops reading once MAX_ALLOWED players are in, and skips entries that have no id.
        for (int i = 0; i < allow.size() && d.allowed.size() < MAX_ALLOWED; i++) {
            CompoundTag t = allow.getCompound(i);
            if (t.hasUUID("id")) d.allowed.put(t.getUUID("id"), t.getString("name"));
        }
        // Posts were written as three-int arrays by writeBlockPos. Entries of any other length are
        // skipped, and reading stops at MAX_POSTS.
        ListTag postList = tag.getList("posts", Tag.TAG_INT_ARRAY);
        for (int i = 0; i < postList.size() && d.posts.size() < MAX_POSTS; i++) {
            int[] xyz = postList.getIntArray(i);
            if (xyz.length == 3) d.posts.add(new BlockPos(xyz[0], xyz[1], xyz[2]));
        }
        ListTag guardList = tag.getList("guards", Tag.TAG_COMPOUND);
        for (int i = 0; i < guardList.size() && d.guards.size() < MAX_GUARDS; i++) {
            Guard g = Guard.load(guardList.getCompound(i));
            // Skips blank roster ids, and keeps only the first guard for a repeated id, so
            // guard(id) stays unambiguous.
            if (!g.rosterId.isBlank() && d.guard(g.rosterId) == null) d.guards.add(g);
        }
        return d;
    }
}
