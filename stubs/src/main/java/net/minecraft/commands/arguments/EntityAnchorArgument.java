// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityAnchorArgument (not served by any registry): only what slrdungeons calls.
package net.minecraft.commands.arguments;

import java.util.Locale;

import javax.annotation.Nullable;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** {@code feet} or {@code eyes}: which point of an entity a look or position refers to. */
public class EntityAnchorArgument implements ArgumentType<EntityAnchorArgument.Anchor> {
    private static final DynamicCommandExceptionType ERROR_INVALID =
            new DynamicCommandExceptionType(name -> Component.translatableWithFallback("argument.anchor.invalid", "Invalid entity anchor position %s", name));

    public static EntityAnchorArgument anchor() {
        return new EntityAnchorArgument();
    }

    @Override
    public Anchor parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String name = reader.readUnquotedString();
        Anchor anchor = Anchor.getByName(name);
        if (anchor == null) {
            reader.setCursor(start);
            throw ERROR_INVALID.createWithContext(reader, name);
        }
        return anchor;
    }

    public enum Anchor {
        FEET("feet"),
        EYES("eyes");

        private final String name;

        Anchor(String name) {
            this.name = name;
        }

        @Nullable
        public static Anchor getByName(String name) {
            for (Anchor anchor : values()) {
                if (anchor.name.equals(name.toLowerCase(Locale.ROOT))) {
                    return anchor;
                }
            }
            return null;
        }

        /** The anchored point of {@code entity}: its feet position or its eyes. */
        public Vec3 apply(Entity entity) {
            return this == EYES ? entity.getEyePosition() : entity.position();
        }

        /** The anchored point of the command's entity, or the command's position when there is none. */
        public Vec3 apply(CommandSourceStack source) {
            Entity entity = source.getEntity();
            return entity == null ? source.getPosition() : apply(entity);
        }
    }
}
