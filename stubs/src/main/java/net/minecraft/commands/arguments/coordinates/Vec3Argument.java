// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.Vec3Argument (not served by any registry): "x y z" with "~" for "relative to the source", used by the host's own commands.
package net.minecraft.commands.arguments.coordinates;

import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/** Three coordinates, each absolute ({@code 12.5}) or relative to the source ({@code ~}, {@code ~-3}). */
public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.pos3d.incomplete", "Incomplete (expected 3 coordinates)"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_DOUBLE =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.pos.missing.double", "Expected double"));

    public static Vec3Argument vec3() {
        return new Vec3Argument();
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getPosition(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        // This stub does not read caret (local) coordinates; the game's Vec3Argument also accepts
        // ^ forms and rejects mixing them with ~ or absolute ones.
        int start = reader.getCursor();
        WorldCoordinate x = WorldCoordinate.parse(reader);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        WorldCoordinate y = WorldCoordinate.parse(reader);
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        WorldCoordinate z = WorldCoordinate.parse(reader);
        return new Coordinates(x, y, z);
    }

    @Override
    public Collection<String> getExamples() {
        return List.of("0 0 0", "~ ~ ~", "0.1 -0.5 .9", "~0.5 ~1 ~-5");
    }

    /** One coordinate: a number, possibly relative. */
    public record WorldCoordinate(boolean relative, double value) {
        static WorldCoordinate parse(StringReader reader) throws CommandSyntaxException {
            boolean relative = false;
            if (reader.canRead() && reader.peek() == '~') {
                relative = true;
                reader.skip();
            }
            if (!reader.canRead() || reader.peek() == ' ') {
                if (relative) {
                    return new WorldCoordinate(true, 0);
                }
                throw ERROR_EXPECTED_DOUBLE.createWithContext(reader);
            }
            // The number is kept as typed here; the game's vec3() adds 0.5 to an absolute x or z
            // written without a decimal point, so 12 becomes 12.5.
            return new WorldCoordinate(relative, reader.readDouble());
        }

        double get(double origin) {
            return relative ? origin + value : value;
        }
    }

    /** The three coordinates, resolved against a source's position. */
    public record Coordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) {
        public Vec3 getPosition(CommandSourceStack source) {
            Vec3 origin = source.getPosition();
            return new Vec3(x.get(origin.x), y.get(origin.y), z.get(origin.z));
        }
    }
}
