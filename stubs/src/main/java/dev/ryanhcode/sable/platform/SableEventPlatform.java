// Stand-in for Sable's event platform: the post-physics-tick callbacks, kept for the whole run.
package dev.ryanhcode.sable.platform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ObjDoubleConsumer;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

public final class SableEventPlatform {
    public static final SableEventPlatform INSTANCE = new SableEventPlatform();

    private final List<ObjDoubleConsumer<SubLevelPhysicsSystem>> postPhysicsTick = new CopyOnWriteArrayList<>();

    private SableEventPlatform() {}

    public void onPostPhysicsTick(ObjDoubleConsumer<SubLevelPhysicsSystem> callback) {
        postPhysicsTick.add(callback);
    }

    /** Runs each callback after a physics step of {@code timeStep} seconds. */
    public void firePostPhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        for (ObjDoubleConsumer<SubLevelPhysicsSystem> callback : postPhysicsTick) {
            callback.accept(system, timeStep);
        }
    }
}
