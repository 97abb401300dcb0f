package com.caltaro.fei;

import com.caltaro.fei.physics.IslandPhysicsController;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

/**
 * Common entry point, loaded on both dists: registers the config and the island physics.
 */
@Mod("floatingendislands")
public class FloatingEndIslands {
    public FloatingEndIslands(ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        IslandPhysicsController.register();
    }
}
