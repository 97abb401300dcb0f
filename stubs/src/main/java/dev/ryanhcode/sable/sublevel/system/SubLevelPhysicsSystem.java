// Stand-in for Sable's physics system: a rigid body per sub-level, and a step each level tick
// that fires the post-physics-tick callbacks. It simulates no collisions or forces.
package dev.ryanhcode.sable.sublevel.system;

import java.util.HashMap;
import java.util.Map;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;

public class SubLevelPhysicsSystem {
    private static final double TIME_STEP = 0.05;

    private final ServerLevel level;
    private final Map<ServerSubLevel, RigidBodyHandle> bodies = new HashMap<>();

    public SubLevelPhysicsSystem(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The sub-level's rigid body, at rest when first asked for. */
    public RigidBodyHandle getPhysicsHandle(ServerSubLevel subLevel) {
        return bodies.computeIfAbsent(subLevel, s -> new RigidBodyHandle());
    }

    public void step() {
        SableEventPlatform.INSTANCE.firePostPhysicsTick(this, TIME_STEP);
    }
}
