// Stand-in of the Paper/Bukkit API (not the real server): only what DeathPenalty and its libraries call.
package org.bukkit.configuration.file;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** Builds plain Java values (maps, lists, strings, numbers, booleans) from YAML. */
public class YamlConstructor extends SafeConstructor {
    public YamlConstructor() {
        super(new LoaderOptions());
    }
}
