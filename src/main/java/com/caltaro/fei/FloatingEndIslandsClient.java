package com.caltaro.fei;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * dist = CLIENT keeps this entry point from loading on dedicated servers, where the config screen
 * classes don't exist.
 */
@Mod(value = "floatingendislands", dist = Dist.CLIENT)
public class FloatingEndIslandsClient {
    public FloatingEndIslandsClient(ModContainer container) {
        // Adds a "Config" button on this mod's page in the NeoForge mods screen (client-only).
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
