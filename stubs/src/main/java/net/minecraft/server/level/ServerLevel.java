// Stand-in for Minecraft's ServerLevel: blocks from Y 0 to 256 in chunks that the host loads
// and unloads, its saved data, its structure pieces and its tick (game time and physics step).
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ServerLevel extends Level {
    private static final int MIN_Y = 0;
    private static final int MAX_Y = 256;

    private final MinecraftServer server;
    private final long seed;
    private long gameTime;
    /** Every chunk that holds blocks, loaded or not: the level's saved terrain. */
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final Registry<Structure> structures =
            Map.of(ResourceLocation.tryParse("minecraft:end_city"), new Structure())::get;
    private final RegistryAccess registryAccess = new RegistryAccess(Map.of(Registries.STRUCTURE, structures));
    private final StructureManager structureManager = new StructureManager();
    private final DimensionDataStorage dataStorage = new DimensionDataStorage(registryAccess);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension);
        this.server = server;
        this.seed = seed;
    }

    public int getMinBuildHeight() {
        return MIN_Y;
    }

    public int getMaxBuildHeight() {
        return MAX_Y;
    }

    public int getMinSection() {
        return MIN_Y >> 4;
    }

    public long getSeed() {
        return seed;
    }

    public long getGameTime() {
        return gameTime;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /**
     * Outside Y 0 to 256 this gives plain air, not Minecraft's void air. In an unloaded chunk it
     * reads the saved block without loading the chunk, whereas Minecraft's getBlockState loads it.
     */
    public BlockState getBlockState(BlockPos pos) {
        if (pos.getY() < MIN_Y || pos.getY() >= MAX_Y) return Blocks.AIR.defaultBlockState();
        return section(pos).getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /**
     * The flags are ignored, so none of Minecraft's neighbour updates or client syncs happen. It
     * also returns true when the state is unchanged, where Minecraft returns false.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < MIN_Y || pos.getY() >= MAX_Y) return false;
        section(pos).setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        return true;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    private LevelChunkSection section(BlockPos pos) {
        return chunk(new ChunkPos(pos)).getSections()[(pos.getY() - MIN_Y) >> 4];
    }

    private LevelChunk chunk(ChunkPos pos) {
        return chunks.computeIfAbsent(pos, p -> new LevelChunk(p, (MAX_Y - MIN_Y) >> 4));
    }

    /** The host's part: loads the chunk and posts ChunkEvent.Load. */
    public void loadChunk(int x, int z) {
        LevelChunk chunk = chunk(new ChunkPos(x, z));
        chunkSource.loaded.put(chunk.getPos(), chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(this, chunk));
    }

    /** The host's part: unloads the chunk; its blocks stay saved. */
    public void unloadChunk(int x, int z) {
        chunkSource.loaded.remove(new ChunkPos(x, z));
    }

    /** The host's part: unloads every chunk. */
    public void unloadAll() {
        chunkSource.loaded.clear();
    }

    /** The host's part: one level tick, game time then the physics step. */
    public void tick() {
        gameTime++;
        SubLevelContainer.getContainer(this).getPhysicsSystem().step();
    }
}
