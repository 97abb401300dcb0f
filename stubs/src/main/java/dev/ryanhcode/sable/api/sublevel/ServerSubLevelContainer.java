// Stand-in for Sable's ServerSubLevelContainer: a server level's sub-levels, their physics
// system, and the chunks set aside to keep sub-levels in (from chunk X 2^20 on, no terrain).
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class ServerSubLevelContainer extends SubLevelContainer {
    private static final int MIN_CHUNK_X = 1 << 20;

    private final SubLevelPhysicsSystem physicsSystem;

    ServerSubLevelContainer(ServerLevel level) {
        this.physicsSystem = new SubLevelPhysicsSystem(level);
    }

    public SubLevelPhysicsSystem getPhysicsSystem() {
        return physicsSystem;
    }

    /** True for the chunks where sub-levels are kept. */
    public boolean inBounds(ChunkPos pos) {
        return pos.x >= MIN_CHUNK_X;
    }
}
