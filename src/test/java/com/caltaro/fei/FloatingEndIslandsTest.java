/*
 * Each test drives an End world through Launcher commands (fill, structure, load, unload, tick,
 * restart, spin) and then checks which sub-levels the mod assembled, their names and block counts,
 * whether their blocks left the world, and the velocities set on their bodies. The static block
 * starts Launcher with the mod once for the class. Before each test, configs are read from an
 * empty temporary folder and a new Launcher is built. After each test, the End level's
 * LevelEvent.Unload is posted. The last test shows that this event drops the level's queued
 * chunks.
 */
package com.caltaro.fei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caltaro.fei.island.SatelliteRing;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

/** Each test plays an End world through the stand-in host, with the mod loaded once per run. */
class FloatingEndIslandsTest {
    static {
        // This runs once, when the class is initialised. A failure is rethrown as
        // ExceptionInInitializerError, so the class cannot initialise and no test runs without the
        // mod.
        try {
            Launcher.start(Path.of("target/classes"));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @TempDir
    Path configDir;
    Launcher game;

    @BeforeEach
    void newWorld() {
        // @TempDir gives each test a new, empty folder, so settings written by an earlier test's
        // config call are not read again.
        Launcher.loadConfigs(configDir);
        game = new Launcher();
    }

    @AfterEach
    void unloadWorld() {
        // This runs even for tests that swapped in a new Launcher, so it unloads the level of
        // whichever world the test ended on.
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(game.level));
    }

    private void config(String toml) throws Exception {
        // The file name pairs the mod id with the COMMON type registered in FloatingEndIslands.
        // writeString overwrites the file, so each call replaces every earlier setting rather than
        // adding to it.
        Files.writeString(configDir.resolve("floatingendislands-common.toml"), toml);
        Launcher.loadConfigs(configDir);
    }

    private void run(String... lines) {
        for (String line : lines) game.run(line);
    }

    private List<ServerSubLevel> subLevels() {
        // Each entry is cast to ServerSubLevel to reach its name and block count, in the
        // container's own order.
        return game.subLevels().getAllSubLevels().stream().map(ServerSubLevel.class::cast).toList();
    }

    private List<String> names() {
        return subLevels().stream().map(ServerSubLevel::getName).toList();
    }

    private boolean isAir(int x, int y, int z) {
        return game.level.getBlockState(new BlockPos(x, y, z)).isAir();
    }

    @Test
    void floatingIslandBecomesOneSubLevelAndLeavesTheWorld() {
        // The fill covers 5 × 3 × 5 = 75 blocks, all in chunk (1, 1). Loading chunks 0..2 on both
        // axes also loads every neighbouring chunk.
        run("fill end_stone 20 100 20 24 102 24", "load 0 0 2 2", "tick 6");
        assertEquals(List.of("fei:island"), names());
        assertEquals(75, subLevels().get(0).getBlockCount());
        // (22, 101, 22) is the centre of the filled box; it must be air once the island is
        // assembled.
        assertTrue(isAir(22, 101, 22));
    }

    @Test
    void islandReachingIntoALaterChunkWaitsThenSealsAsOne() {
        // Two arms that join only in chunk x 1.
        run("fill end_stone 8 100 4 17 100 5", "fill end_stone 8 100 10 17 100 11", "fill end_stone 16 100 4 17 100 11",
                "load -1 -1 0 1", "tick 5");
        // Only chunks -1..0 on x are loaded, but the joining column at x 16..17 is in chunk 1. The
        // island is therefore still waiting, and nothing is assembled.
        assertEquals(List.of(), names());
        run("load 1 -1 2 1", "tick 5");
        assertEquals(List.of("fei:island"), names());
        // Each arm has 10 × 2 = 20 blocks and the column has 2 × 8 = 16 blocks. The column
        // overlaps 4 blocks of each arm, giving 20 + 20 + 16 − 8 = 48.
        assertEquals(48, subLevels().get(0).getBlockCount());

        // The awaited chunk was scanned once and unloaded before the island reached it.
        game = new Launcher();
        // The island spans x 12..15, which is all chunk 0, so its only awaited chunk is chunk 1 on
        // its x side. That chunk was loaded and scanned while still empty, then unloaded.
        run("load 1 0 1 0", "tick 1", "unload 1 0 1 0", "fill end_stone 12 100 4 15 101 8", "load 0 0 0 0", "tick 1");
        assertEquals(List.of(), names());
        // Reloading the awaited chunk is enough to seal the island, even though that chunk adds no
        // blocks.
        run("load 1 0 1 0", "tick 2");
        assertEquals(List.of("fei:island"), names());
    }

    @Test
    void smallAnchoredAndOversizedIslandsStayTerrain() throws Exception {
        config("satelliteRingEnabled = false");
        // The shapes are a 2 × 1 × 2 island of 4 blocks, a 17 × 6 × 17 island of 1734 blocks, and
        // a 5 × 1 × 5 obsidian slab at Y 48. The ring is disabled so that no satellite is counted.
        run("fill end_stone 4 100 4 5 100 5", "fill end_stone 4 100 36 20 105 52", "fill obsidian 98 48 -2 102 48 2");
        String[] anchors = {"bedrock", "end_portal", "end_portal_frame", "end_gateway"};
        for (int i = 0; i < anchors.length; i++) {
            // The islands start at x 36, 68, 100 and 132, in chunks 2, 4, 6 and 8, so loading
            // chunks -1..9 covers all of them. Each island is 5 × 3 × 5 with its anchor block at
            // the centre.
            int x = 36 + 32 * i;
            run("fill end_stone " + x + " 100 4 " + (x + 4) + " 102 8", "fill " + anchors[i] + " " + (x + 2) + " 101 6 " + (x + 2) + " 101 6");
        }
        run("load -1 -1 9 4", "tick 40");
        assertEquals(List.of(), names());
        // Sample one block from each case. (132, 100, 4) is a corner of the end_gateway island.
        assertFalse(isAir(4, 100, 4) || isAir(10, 102, 40) || isAir(100, 48, 0) || isAir(132, 100, 4));
    }

    @Test
    void oversizedIslandOverAStructurePieceConvertsOnlyWhenEnabled() throws Exception {
        // The island is 15 × 6 × 15 = 1350 blocks, and the structure piece covers it exactly.
        String[] world = {"fill end_stone 4 100 4 18 105 18", "structure minecraft:end_city 4 100 4 18 105 18", "load -1 -1 2 2", "tick 10"};
        run(world);
        assertEquals(List.of("fei:structure"), names());
        assertEquals(1350, subLevels().get(0).getBlockCount());

        config("convertStructures = false");
        // A new Launcher gives a fresh world, so the same commands run under the new setting.
        game = new Launcher();
        run(world);
        assertEquals(List.of(), names());
    }

    @Test
    void satellitesArePlacedOnceAndAssembleAsSatellites() throws Exception {
        config("satelliteCount = 1");
        // The ring is computed from the level, and the first centre is used. Shifting by 4 turns
        // block coordinates into a chunk index, and the load covers the 3 × 3 chunks around that
        // centre.
        BlockPos center = SatelliteRing.computeRing(game.level).get(0).center();
        String load = "load " + ((center.getX() >> 4) - 1) + " " + ((center.getZ() >> 4) - 1) + " "
                + ((center.getX() >> 4) + 1) + " " + ((center.getZ() >> 4) + 1);
        run(load, "tick 6");
        assertEquals(List.of("fei:satellite"), names());

        // After a restart, reloading the same chunks still gives one sub-level with air at the
        // centre. This shows the satellite is not placed or assembled a second time.
        run("restart", load, "tick 6");
        assertEquals(1, subLevels().size());
        assertTrue(isAir(center.getX(), center.getY(), center.getZ()));

        config("satelliteRingEnabled = false");
        game = new Launcher();
        run(load, "tick 6");
        assertEquals(List.of(), names());
    }

    @Test
    void islandSpinIsDampedAndCappedAndItBobs() throws Exception {
        run("fill end_stone 20 100 20 24 102 24", "load 0 0 2 2", "tick 6");
        ServerLevel overworld = game.server.getLevel(Level.OVERWORLD);
        overworld.setBlock(new BlockPos(0, 100, 0), Blocks.END_STONE.defaultBlockState(), 2);
        game.level.setBlock(new BlockPos(0, 100, 0), Blocks.END_STONE.defaultBlockState(), 2);
        // Two controls are set up: an overworld sub-level named fei:island with its spin set
        // directly, and an End sub-level under another name. The loop at the end checks that
        // neither one is damped, capped or bobbed.
        ServerSubLevel otherWorld = SubLevelAssemblyHelper.assembleBlocks(overworld, new BlockPos(0, 100, 0), Set.of(new BlockPos(0, 100, 0)), null);
        otherWorld.setName("fei:island");
        SubLevelAssemblyHelper.assembleBlocks(game.level, new BlockPos(0, 100, 0), Set.of(new BlockPos(0, 100, 0)), null).setName("other");
        RigidBodyHandle otherWorldBody = SubLevelContainer.getContainer(overworld).getPhysicsSystem().getPhysicsHandle(otherWorld);
        otherWorldBody.addLinearAndAngularVelocity(new Vector3d(), new Vector3d(0, 3, 0));

        run("spin 0 3 0", "tick 1");
        RigidBodyHandle island = game.body(subLevels().get(0)), other = game.body(subLevels().get(1));
        // The requested 3 is capped to 0.25. The next step gives 0.225 = 0.25 × 0.9, so each step
        // removes a tenth of the spin.
        assertEquals(0.25, island.getAngularVelocity(new Vector3d()).y, 1e-9);
        run("tick 1");
        assertEquals(0.225, island.getAngularVelocity(new Vector3d()).y, 1e-9);
        // A nonzero vertical linear velocity is the bob.
        assertTrue(island.getLinearVelocity(new Vector3d()).y != 0);
        for (RigidBodyHandle untouched : List.of(other, otherWorldBody)) {
            assertEquals(new Vector3d(0, 3, 0), untouched.getAngularVelocity(new Vector3d()));
            assertEquals(new Vector3d(), untouched.getLinearVelocity(new Vector3d()));
        }
    }

    @Test
    void noBobbingWhenDisabled() throws Exception {
        config("bobbingEnabled = false");
        run("fill end_stone 20 100 20 24 102 24", "load 0 0 2 2", "tick 20");
        // With bobbing off, 20 ticks leave linear velocity at exactly zero.
        assertEquals(new Vector3d(), game.body(subLevels().get(0)).getLinearVelocity(new Vector3d()));
    }

    @Test
    void configFileIsReadWithFallbacksAndShownOnTheConfigScreen() throws Exception {
        // The file holds three kinds of value: a satellite count, a maxAngularVelocity outside
        // what is allowed, and an allowlist with one invalid id.
        config("satelliteCount = 3\nchunkScansPerTick = 64\nmaxAngularVelocity = 50.0\n"
                + "structureAllowlist = [\"minecraft:end_city\", \"Not An Id\"]");
        run("load -10 -10 10 10", "tick 12");
        // Loading chunks -10..10 on both axes reaches all three satellites; the test expects
        // exactly three.
        assertEquals(List.of("fei:satellite", "fei:satellite", "fei:satellite"), names());

        ModContainer mod = Launcher.MODS.get(0);
        String screen = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null).toString();
        assertTrue(screen.contains("satelliteCount = 3"), screen);
        // A value of 50 is shown as 0.25, so an out-of-range value falls back rather than being
        // clamped or kept. The entry that is not a valid id is dropped from the list.
        assertTrue(screen.contains("maxAngularVelocity = 0.25"), screen);
        assertTrue(screen.contains("structureAllowlist = [minecraft:end_city]"), screen);
    }

    @Test
    void chunksOutsideTheEndOrInTheSubLevelContainerAreIgnored() {
        ServerLevel overworld = game.server.getLevel(Level.OVERWORLD);
        // plotX is 2^20 × 16 = 16777216, the first block of chunk 2^20, where the sub-level
        // container keeps its sub-levels. An island there must be ignored.
        int plotX = (1 << 20) * 16;
        run("fill end_stone " + (plotX + 20) + " 100 20 " + (plotX + 24) + " 102 24", "load " + (plotX / 16) + " 0 " + (plotX / 16 + 2) + " 2");
        for (int x = 0; x <= 2; x++) {
            // These overworld chunks are loaded directly on the level, so their load events come
            // from a dimension that is not the End.
            for (int z = 0; z <= 2; z++) overworld.loadChunk(x, z);
        }
        overworld.setBlock(new BlockPos(20, 100, 20), Blocks.END_STONE.defaultBlockState(), 2);
        run("tick 10");
        assertEquals(List.of(), names());
        assertEquals(List.of(), SubLevelContainer.getContainer(overworld).getAllSubLevels());
    }

    @Test
    void chunkLoadedOffTheServerThreadIsScannedOnIt() throws Exception {
        run("fill end_stone 20 100 20 24 102 24", "load 0 0 2 0", "load 0 2 2 2", "load 0 1 0 1", "load 2 1 2 1");
        // This chunk's load event fires on another thread. The island must still be assembled once
        // ticks run on the server thread.
        Thread loader = new Thread(() -> game.run("load 1 1 1 1"));
        loader.start();
        loader.join();
        run("tick 6");
        assertEquals(List.of("fei:island"), names());
    }

    @Test
    void chunkScansPerTickBoundsTheScansOfOneTick() throws Exception {
        // With one scan a tick, the nine chunks take nine ticks. The island's chunk is scanned on
        // tick 5, and it is assembled in that same tick.
        config("chunkScansPerTick = 1");
        // The island's chunk is the fifth of nine to load.
        run("fill end_stone 20 100 20 24 102 24", "load 0 0 2 2", "tick 4");
        assertEquals(List.of(), names());
        run("tick 1");
        assertEquals(List.of("fei:island"), names());
    }

    @Test
    void oneIslandIsAssembledPerTickAndOneWhoseChunkUnloadsIsFoundAgain() throws Exception {
        config("chunkScansPerTick = 64");
        // The two islands are 4 × 2 × 4 each and both lie in chunk (1, 1). Only one is assembled
        // on the first tick.
        run("fill end_stone 18 100 18 21 101 21", "fill end_stone 25 100 25 28 101 28", "load 0 0 2 2", "tick 1");
        assertEquals(1, subLevels().size());
        // Unloading the chunk before the second island's turn stops it from being assembled.
        run("unload 1 1 1 1", "tick 1");
        assertEquals(1, subLevels().size());
        // Reloading the chunk makes the second island found again, and it is assembled within two
        // ticks.
        run("load 1 1 1 1", "tick 2");
        assertEquals(2, subLevels().size());
    }

    @Test
    void levelUnloadDropsItsQueuedChunks() {
        run("fill end_stone 20 100 20 24 102 24", "load 0 0 2 2");
        // Unloading the level before any tick drops the nine queued chunks, so nothing is found.
        // Loading them again afterwards works as normal.
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(game.level));
        run("tick 6");
        assertEquals(List.of(), names());
        run("load 0 0 2 2", "tick 6");
        assertEquals(List.of("fei:island"), names());
    }
}
