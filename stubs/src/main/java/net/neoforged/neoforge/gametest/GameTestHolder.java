// Stand-in for NeoForge's net.neoforged.neoforge.gametest.GameTestHolder (not served by any registry): marks a class
// holding game tests for a mod (the value is the mod id / template namespace).
package net.neoforged.neoforge.gametest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GameTestHolder {
    String value() default "minecraft";
}
