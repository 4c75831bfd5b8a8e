// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestHelper (not served by any registry): only what slrdungeons calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * What a game test works with: its level, its structure's origin and size, assertions, and
 * delayed checks. The runner calls {@link #tick()} once per server tick until {@link #isDone()}.
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final BlockPos size;
    private final int timeoutTicks;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<Runnable> succeedWhen = new ArrayList<>();
    private long ticks;
    private boolean succeeded;
    @Nullable
    private Throwable error;

    /**
     * Unlike Minecraft, whose helper is built from the test's GameTestInfo, this stub takes the
     * level, origin, size and timeout directly and keeps its own tick count, scheduled tasks and
     * outcome.
     */
    public GameTestHelper(ServerLevel level, BlockPos origin, BlockPos size, int timeoutTicks) {
        this.level = level;
        this.origin = origin.immutable();
        this.size = size.immutable();
        this.timeoutTicks = timeoutTicks;
    }

    public ServerLevel getLevel() {
        return level;
    }

    // --- positions ---

    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative.getX(), relative.getY(), relative.getZ());
    }

    public BlockPos relativePos(BlockPos absolute) {
        return absolute.offset(-origin.getX(), -origin.getY(), -origin.getZ());
    }

    public Vec3 absoluteVec(Vec3 relative) {
        return relative.add(origin.getX(), origin.getY(), origin.getZ());
    }

    public Vec3 relativeVec(Vec3 absolute) {
        return absolute.subtract(origin.getX(), origin.getY(), origin.getZ());
    }

    public AABB getBounds() {
        return new AABB(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + size.getX(), origin.getY() + size.getY(), origin.getZ() + size.getZ());
    }

    // --- entities ---

    public <E extends Entity> E spawn(EntityType<E> type, BlockPos relative) {
        return spawn(type, Vec3.atBottomCenterOf(relative));
    }

    public <E extends Entity> E spawn(EntityType<E> type, Vec3 relative) {
        E entity = type.create(level);
        if (entity == null) {
            throw new GameTestAssertException("Failed to create entity " + type);
        }
        if (entity instanceof Mob mob) {
            mob.setPersistenceRequired();
        }
        Vec3 at = absoluteVec(relative);
        entity.moveTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
        level.addFreshEntity(entity);
        return entity;
    }

    // --- assertions ---

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) {
            throw new GameTestAssertException(message);
        }
    }

    public <N> void assertValueEqual(N actual, N expected, String name) {
        if (!Objects.equals(actual, expected)) {
            throw new GameTestAssertException("Expected " + name + " to be " + expected + ", but was " + actual);
        }
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    // --- outcome and timing ---

    public void succeed() {
        succeeded = true;
    }

    public void succeedWhen(Runnable check) {
        succeedWhen.add(check);
    }

    public void runAfterDelay(long delay, Runnable task) {
        scheduled.add(new Scheduled(ticks + delay, task));
    }

    public void runAtTickTime(long tick, Runnable task) {
        scheduled.add(new Scheduled(tick, task));
    }

    public long getTick() {
        return ticks;
    }

    /** Advances the test by one tick: due delayed tasks, then the succeedWhen checks; records a failure. */
    public void tick() {
        if (isDone()) {
            return;
        }
        ticks++;
        try {
            Iterator<Scheduled> iterator = new ArrayList<>(scheduled).iterator();
            while (iterator.hasNext()) {
                Scheduled task = iterator.next();
                if (task.tick() <= ticks) {
                    scheduled.remove(task);
                    task.task().run();
                }
            }
            for (Runnable check : new ArrayList<>(succeedWhen)) {
                try {
                    check.run();
                    succeeded = true;
                } catch (GameTestAssertException notYet) {
                    if (ticks >= timeoutTicks) {
                        throw notYet;
                    }
                }
            }
            if (!succeeded && ticks >= timeoutTicks) {
                throw new GameTestAssertException("Game test timed out after " + timeoutTicks + " ticks");
            }
        } catch (Throwable thrown) {
            error = thrown;
        }
    }

    /** Records a failure thrown by the test method itself. */
    public void fail(Throwable thrown) {
        error = thrown;
    }

    public boolean isDone() {
        return succeeded || error != null;
    }

    public boolean hasSucceeded() {
        return succeeded && error == null;
    }

    @Nullable
    public Throwable getError() {
        return error;
    }

    private record Scheduled(long tick, Runnable task) {
    }
}
