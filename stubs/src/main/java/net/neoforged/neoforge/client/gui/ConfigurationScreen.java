// Stand-in for NeoForge's ConfigurationScreen: shows each value of a mod's configs as key = value.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigurationScreen extends Screen {
    private final ModContainer container;

    public ConfigurationScreen(ModContainer container, Screen parent) {
        this.container = container;
    }

    /** The screen's text, with the values as they are now. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(container.getModId()).append(" configuration");
        container.getConfigs().forEach((type, spec) -> {
            text.append("\n[").append(type).append("]");
            for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
                text.append("\n").append(value.getPath()).append(" = ").append(value.get());
            }
        });
        return text.toString();
    }
}
