// Stand-in for FML's net.neoforged.fml.config.IConfigSpec (not served by any registry): only what slrdungeons calls.
package net.neoforged.fml.config;

import javax.annotation.Nullable;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;

/** A config spec that a {@link ModConfig} holds: it checks and corrects the file's data, then reads it. */
public interface IConfigSpec {
    /** Whether the config's values have been loaded. */
    boolean isLoaded();

    /** Whether every value of the spec is in {@code config} and of the right kind. */
    boolean isCorrect(UnmodifiableCommentedConfig config);

    /** Puts the default of every missing or wrong value (and the comments) into {@code config}. */
    void correct(CommentedConfig config);

    /** Takes the loaded file's data (null when it is unloaded); the values read from it from now on. */
    void acceptConfig(@Nullable ILoadedConfig config);

    /** A loaded config file: its data, and a way to write it back. */
    interface ILoadedConfig {
        CommentedConfig config();

        void save();
    }
}
