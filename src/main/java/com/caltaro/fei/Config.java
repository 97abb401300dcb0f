/*
 * Declares every setting of the mod on one shared NeoForge ModConfigSpec builder, in three groups:
 * island detection, the satellite ring and island physics. Each public static field is a handle
 * for one entry, and the builder records its key, the comment written into the config file, a
 * default, and a range or validator. Static fields initialise from top to bottom, so the entries
 * are registered in the order they appear. The finished spec is built last from everything defined
 * before it.
 */
package com.caltaro.fei;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

public class Config {
    /**
     * Shared by every entry below. It must stay the first static field so that the builder exists
     * before any define call runs.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // ---- island detection ----

    public static final ModConfigSpec.IntValue MAX_ISLAND_BLOCK_COUNT = BUILDER
            .comment("Maximum number of connected blocks an End island can have and still be",
                     "auto-registered as a Sable sub-level. Detection is purely size-based —",
                     "any block type counts, there is no include/exclude list. Islands above",
                     "this size (including the main dragon-fight island) are left as static terrain.")
            .defineInRange("maxIslandBlockCount", 750, 1, 100000);

    /**
     * This range is checked on its own. Nothing here ties it to maxIslandBlockCount, so the two
     * bounds are independent values in the file.
     */
    public static final ModConfigSpec.IntValue MIN_ISLAND_BLOCK_COUNT = BUILDER
            .comment("Minimum connected block count for auto-registration. Keeps stray single",
                     "blocks (broken bridges, decoration) from becoming physics objects.")
            .defineInRange("minIslandBlockCount", 16, 1, 10000);

    /**
     * With convertStructures off, the walk limit described below is 750 + 250 = 1000 blocks by
     * default, and a margin of 0 stops the walk at maxIslandBlockCount itself. With it on, the
     * walk runs out to the larger of the two caps, structureMaxBlockCount by default, plus this
     * margin.
     */
    public static final ModConfigSpec.IntValue FLOOD_FILL_ABORT_MARGIN = BUILDER
            .comment("How many blocks past maxIslandBlockCount the flood fill is allowed to walk",
                     "before giving up early on an oversized island. Higher values cost more CPU",
                     "on large landmasses but make the size cutoff itself less relevant to tune.")
            .defineInRange("floodFillAbortMargin", 250, 0, 100000);

    /**
     * Allowed range is 1 to 64. With the default of 2, a burst of 40 newly loaded chunks takes 20
     * ticks to work through.
     */
    public static final ModConfigSpec.IntValue CHUNK_SCANS_PER_TICK = BUILDER
            .comment("How many newly-loaded End chunks are scanned for islands per server tick.",
                     "Chunk load events only enqueue work; the actual scanning and flood fill",
                     "run on the server tick with this budget, so bursts of chunk loads",
                     "(teleports, fresh worldgen) don't spike a single tick.")
            .defineInRange("chunkScansPerTick", 2, 1, 64);

    /**
     * A plain true/false entry with no range. It decides which cap applies to structure pieces,
     * not whether they can convert at all.
     */
    public static final ModConfigSpec.BooleanValue CONVERT_STRUCTURES = BUILDER
            .comment("Whether free-floating pieces of recognized structures (e.g. the End ship,",
                     "a piece of minecraft:end_city) get their own, larger size allowance",
                     "(structureMaxBlockCount) instead of maxIslandBlockCount. Note: a structure",
                     "small enough to pass the regular island threshold converts either way —",
                     "detection has no block filter by design.")
            .define("convertStructures", true);

    /**
     * Only takes effect when convertStructures is on. The default of 2000 is well above the
     * regular 750 cap, so an end_city piece up to 2000 blocks still qualifies.
     */
    public static final ModConfigSpec.IntValue STRUCTURE_MAX_BLOCK_COUNT = BUILDER
            .comment("Maximum connected block count for islands that overlap a piece of a",
                     "structure from structureAllowlist. The End ship is roughly 500-1000 blocks",
                     "depending on how much of it generates intact.")
            .defineInRange("structureMaxBlockCount", 2000, 1, 100000);

    /**
     * An empty list is accepted. The supplier gives the value for a newly added element, and the
     * validator rejects any element that is not a String or that ResourceLocation.tryParse cannot
     * parse, such as one with upper-case letters.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> STRUCTURE_ALLOWLIST = BUILDER
            .comment("Structure IDs whose pieces grant the extended structureMaxBlockCount",
                     "allowance. The End ship is a piece of minecraft:end_city.")
            .defineListAllowEmpty("structureAllowlist", List.of("minecraft:end_city"),
                    () -> "minecraft:end_city",
                    obj -> obj instanceof String s && ResourceLocation.tryParse(s) != null);

    // ---- satellite ring ----

    public static final ModConfigSpec.BooleanValue SATELLITE_RING_ENABLED = BUILDER
            .comment("Whether the ring of pushable ferry islands generates around the central island.")
            .define("satelliteRingEnabled", true);

    /**
     * Range 1 to 32, so the ring always has at least one satellite when it is enabled.
     */
    public static final ModConfigSpec.IntValue SATELLITE_COUNT = BUILDER
            .comment("Number of satellite ferry islands in the ring around the central island.")
            .defineInRange("satelliteCount", 8, 1, 32);

    /**
     * The minimum of 64 keeps the ring from being configured inside a tiny radius around the
     * origin.
     */
    public static final ModConfigSpec.IntValue SATELLITE_RING_RADIUS = BUILDER
            .comment("Distance (blocks) from world center 0,0 at which the satellite ring generates.",
                     "Should be just past the edge of the main dragon-fight island.")
            .defineInRange("satelliteRingRadius", 140, 64, 1024);

    /**
     * Range 16 to 128, given as the centre height rather than the bottom of the island.
     */
    public static final ModConfigSpec.IntValue SATELLITE_RING_Y = BUILDER
            .comment("Center height (Y) of generated satellite islands.")
            .defineInRange("satelliteRingY", 65, 16, 128);

    // ---- island physics ----

    public static final ModConfigSpec.DoubleValue ANGULAR_DAMPING = BUILDER
            .comment("Fraction of an island's spin removed per second. High enough by default that",
                     "off-center propeller thrust only tilts an island briefly instead of flipping",
                     "it — the wobble settles in under a second once thrust stops. Linear velocity",
                     "is never damped — islands drift Newtonian-style until acted on.")
            .defineInRange("angularDamping", 2.0, 0.0, 10.0);

    /**
     * 0.25 rad/s × 180/π ≈ 14.3°/s, which is where the "~14°/s" below comes from.
     */
    public static final ModConfigSpec.DoubleValue MAX_ANGULAR_VELOCITY = BUILDER
            .comment("Hard cap on island spin rate (radians/second). The default (~14°/s) makes",
                     "flipping an island essentially impossible even under sustained off-center",
                     "propeller thrust.")
            .defineInRange("maxAngularVelocity", 0.25, 0.05, 20.0);

    /**
     * When this is false, the amplitude and period below are still loaded and validated, but the
     * bob is off.
     */
    public static final ModConfigSpec.BooleanValue BOBBING_ENABLED = BUILDER
            .comment("Whether registered islands slowly bob up and down. The bob is a pure",
                     "oscillation superimposed on the island's velocity — it adds no net drift",
                     "and doesn't interfere with pushes or braking.")
            .define("bobbingEnabled", true);

    /**
     * Measured one way from the drift line. With the default of 0.4, the total swing from top to
     * bottom is 0.8 blocks.
     */
    public static final ModConfigSpec.DoubleValue BOBBING_AMPLITUDE = BUILDER
            .comment("How far (blocks) an island bobs above/below its drift line.")
            .defineInRange("bobbingAmplitude", 0.4, 0.05, 4.0);

    /**
     * Lower bound of 2 seconds. With the default of 12 seconds, an island takes 6 seconds to go
     * from its lowest point to its highest.
     */
    public static final ModConfigSpec.DoubleValue BOBBING_PERIOD = BUILDER
            .comment("Seconds per full bob cycle (up and back down).")
            .defineInRange("bobbingPeriod", 12.0, 2.0, 120.0);

    /**
     * Must stay below every define call: build() only captures entries that are already on the
     * builder when this initialiser runs.
     */
    static final ModConfigSpec SPEC = BUILDER.build();
}
