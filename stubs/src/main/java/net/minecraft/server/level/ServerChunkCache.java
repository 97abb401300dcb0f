// Stand-in for Minecraft's ServerChunkCache: the loaded chunks of a level.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    final Map<ChunkPos, LevelChunk> loaded = new HashMap<>();

    /** The chunk when it is loaded, else null. */
    public LevelChunk getChunkNow(int x, int z) {
        return loaded.get(new ChunkPos(x, z));
    }
}
