package com.caltaro.fei.physics;

import com.caltaro.fei.Config;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;

/**
 * Server-side island motion in the End.
 * <p>
 * After each physics tick, every island sub-level (identified by a {@code "fei:"} name prefix)
 * has its rigid body adjusted:
 * <ul>
 *   <li><b>End rotation</b> — the angular velocity decays by the configured damping and is
 *   capped at the configured maximum.</li>
 *   <li><b>End bobbing</b> — an optional sinusoidal vertical velocity.</li>
 * </ul>
 * Only islands in the End are touched.
 */
public final class IslandPhysicsController {
    private static final double TWO_PI = Math.PI * 2.0;

    // Scratch vectors reused every tick to avoid per-body allocation.
    private static final Vector3d ANGULAR = new Vector3d();
    /**
     * These scratch vectors are shared statics, so this callback must not run concurrently.
     */
    private static final Vector3d ANGULAR_DELTA = new Vector3d();
    private static final Vector3d LINEAR_DELTA = new Vector3d();

    private IslandPhysicsController() {}

    public static void register() {
        SableEventPlatform.INSTANCE.onPostPhysicsTick(IslandPhysicsController::postPhysicsTick);
    }

    private static void postPhysicsTick(final SubLevelPhysicsSystem physicsSystem, final double timeStep) {
        final ServerLevel level = physicsSystem.getLevel();
        if (level.dimension() != Level.END) return; // this driver is End-only

        final SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return;

        // Retention is clamped at zero, so damping × timeStep ≥ 1 stops rotation in one step
        // instead of reversing it. Damping 0.5 at a 0.05 s step keeps 97.5%.
        final double angularDamping = Config.ANGULAR_DAMPING.get();
        final double maxAngular = Config.MAX_ANGULAR_VELOCITY.get();
        // Per-step velocity retention for a pure first-order decay.
        final double retention = Math.max(0.0, 1.0 - angularDamping * timeStep);

        final boolean bobbingEnabled = Config.BOBBING_ENABLED.get();
        final double bobOmega = TWO_PI / Config.BOBBING_PERIOD.get();
        final double bobAccel = Config.BOBBING_AMPLITUDE.get() * bobOmega * bobOmega;
        final double gameTime = level.getGameTime() * 0.05; // ticks -> seconds

        for (final SubLevel subLevel : container.getAllSubLevels()) {
            if (!(subLevel instanceof final ServerSubLevel serverSubLevel) || serverSubLevel.isRemoved()) {
                continue;
            }
            final String name = serverSubLevel.getName();
            if (name == null || !name.startsWith("fei:")) {
                continue; // not an island sub-level
            }

            final RigidBodyHandle handle = physicsSystem.getPhysicsHandle(serverSubLevel);
            if (handle == null || !handle.isValid()) continue;

            // --- Angular velocity (End rotation) --------------------------------------------
            final Vector3d angularVel = ANGULAR_DELTA.zero();
            handle.getAngularVelocity(ANGULAR);
            final double speed = ANGULAR.length();
            // Near-zero spin is left alone so target / speed never divides by a vanishing length.
            if (speed >= 1.0E-4) {
                final double target = Math.min(speed * retention, maxAngular);
                // The scaled vector is a delta: adding (target/speed − 1)·ω to ω gives ω rescaled
                // to the target length. With speed 2, retention 0.9 and a cap of 1, the target is
                // 1 and the factor is −0.5, so the body is left at half its spin.
                ANGULAR.mul(target / speed - 1.0, angularVel); // relative change to reach target
            }

            // --- Vertical bobbing -----------------------------------------------------------
            final Vector3d linearVel = LINEAR_DELTA.zero();
            if (bobbingEnabled) {
                // Phase stagger from the sub-level id so islands do not bob in lockstep.
                final double phase = (serverSubLevel.getUniqueId().hashCode() & 0xFFFF) * (TWO_PI / 0x10000);
                // Velocity change for a position offset of A·sin(ωt): the acceleration Aω²·sin is
                // integrated over one step. Amplitude 0.5 with a 10 s period gives ω ≈ 0.628 and a
                // peak of ≈ 0.197 per second squared.
                linearVel.y = bobAccel * Math.sin(gameTime * bobOmega + phase) * timeStep;
            }

            // Skips the physics call when neither delta changes anything.
            if (linearVel.y != 0.0 || angularVel.lengthSquared() > 0.0) {
                handle.addLinearAndAngularVelocity(linearVel, angularVel);
            }
        }
    }
}
