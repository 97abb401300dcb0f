package com.caltaro.fei.island;

import com.mojang.logging.LogUtils;
import com.caltaro.fei.Config;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * Deterministic ring of small, irregular END STONE islands around the
 * central island. A satellite is generated in full when the chunk holding
 * its center is passed to {@link #placePending}, then marked placed in
 * {@link PlacementData} so it is never generated twice.
 *
 * <p>The ring is a pure function of the level seed plus config and is not
 * persisted — only the placed flags are stored.
 *
 * <p>{@link #isSatellite} tells whether given bounds contain a satellite's
 * center.
 */
public final class SatelliteRing {

    private static final Logger LOGGER = LogUtils.getLogger();

    private SatelliteRing() {}

    /** A ring slot: index + block center; the shape seed derives from the level seed. */
    public record Satellite(int index, BlockPos center, long shapeSeed) {}

    /** Computes the ring — a pure function of level seed + config. */
    public static List<Satellite> computeRing(ServerLevel level) {
        int count = Config.SATELLITE_COUNT.get();
        int radius = Config.SATELLITE_RING_RADIUS.get();
        int y = Config.SATELLITE_RING_Y.get();
        // The same level seed and config always give the same ring. Placed flags are keyed by
        // index, so after a config change a slot whose index is already marked stays unplaced at
        // its new position.
        Random random = new Random(level.getSeed() ^ 0x5A7E11_17E5L);
        List<Satellite> ring = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Even spacing around the circle, angle jittered by up to ±20% of
            // a slot and radius by ±8% so the ring doesn't look machine-drawn.
            double angle = (Math.PI * 2 * i / count)
                    + (random.nextDouble() - 0.5) * (Math.PI / count) * 0.8;
            // r lies in [0.92, 1.08) × radius, for example 460 to under 540 for a radius of 500.
            double r = radius * (0.92 + random.nextDouble() * 0.16);
            // Offsets Y by -8 to +8 inclusive.
            int islandY = y + random.nextInt(17) - 8;
            BlockPos center = BlockPos.containing(
                    Math.cos(angle) * r, islandY, Math.sin(angle) * r);
            // Draws happen in a fixed order, so each slot depends on all earlier draws. Changing
            // count or the draw order moves every slot.
            ring.add(new Satellite(i, center, random.nextLong()));
        }
        return ring;
    }

    /**
     * Places any not-yet-placed satellite anchored in {@code chunkPos}
     * (its center lies in the chunk).
     */
    public static void placePending(ServerLevel level, ChunkPos chunkPos) {
        if (!Config.SATELLITE_RING_ENABLED.get()) return;
        PlacementData data = PlacementData.get(level);
        // The ring is recomputed on every call rather than cached.
        for (Satellite satellite : computeRing(level)) {
            if (data.isPlaced(satellite.index())) continue;
            if (!new ChunkPos(satellite.center()).equals(chunkPos)) continue;
            int blocks = generateBlob(level, satellite);
            // Marked placed even when nothing was placed because the whole area was not air.
            data.markPlaced(satellite.index());
            LOGGER.info("Placed satellite ferry island {} at {} ({} blocks)",
                    satellite.index(), satellite.center(), blocks);
        }
    }

    /**
     * True if any ring slot's center lies inside {@code [min, max]}.
     */
    public static boolean isSatellite(ServerLevel level, BlockPos min, BlockPos max) {
        if (!Config.SATELLITE_RING_ENABLED.get()) return false;
        for (Satellite satellite : computeRing(level)) {
            BlockPos c = satellite.center();
            if (c.getX() >= min.getX() && c.getX() <= max.getX()
                    && c.getY() >= min.getY() && c.getY() <= max.getY()
                    && c.getZ() >= min.getZ() && c.getZ() <= max.getZ()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills a small irregular blob of END STONE centered on the slot: an
     * ellipsoid with a noisy edge, placed only into air. Returns the number
     * of blocks placed.
     */
    private static int generateBlob(ServerLevel level, Satellite satellite) {
        Random random = new Random(satellite.shapeSeed());
        BlockPos c = satellite.center();
        int rx = 4 + random.nextInt(3);      // 4–6
        int rz = 4 + random.nextInt(3);      // 4–6
        int ry = 3 + random.nextInt(2);      // 3–4
        int placed = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -rx; dx <= rx; dx++) {
            for (int dz = -rz; dz <= rz; dz++) {
                for (int dy = -ry; dy <= ry; dy++) {
                    // Normalised ellipsoid distance: d ≤ 1 is inside, and the shell with d > 0.72
                    // is thinned.
                    double d = sq((double) dx / rx) + sq((double) dy / ry)
                            + sq((double) dz / rz);
                    if (d > 1.0) continue;
                    // The edge draw comes before the air check, so the shape does not depend on
                    // blocks already in the world.
                    if (d > 0.72 && random.nextFloat() < 0.35f) continue; // rough edge
                    pos.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                    if (!level.getBlockState(pos).isAir()) continue;
                    // UPDATE_CLIENTS sends the change to clients without notifying neighbouring
                    // blocks.
                    level.setBlock(pos, Blocks.END_STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
                    placed++;
                }
            }
        }
        return placed;
    }

    private static double sq(double v) {
        return v * v;
    }

    /**
     * Per-level saved set of placed satellite indices. Marked dirty when a
     * satellite is placed.
     */
    public static final class PlacementData extends SavedData {

        private static final String NAME = "fei_satellite_ring";
        private static final SavedData.Factory<PlacementData> FACTORY =
                new SavedData.Factory<>(PlacementData::new, PlacementData::load);

        private final BitSet placed = new BitSet();

        public static PlacementData get(ServerLevel level) {
            // Yields an empty set when nothing is stored yet.
            return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
        }

        private static PlacementData load(CompoundTag tag, HolderLookup.Provider registries) {
            PlacementData data = new PlacementData();
            for (int index : tag.getIntArray("placed")) data.placed.set(index);
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Stored as the indices of the set bits.
            tag.putIntArray("placed", placed.stream().toArray());
            return tag;
        }

        boolean isPlaced(int index) {
            return placed.get(index);
        }

        void markPlaced(int index) {
            placed.set(index);
            setDirty();
        }
    }
}
