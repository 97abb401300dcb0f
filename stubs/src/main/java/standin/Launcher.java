// The stand-in host: loads a mod as the NeoForge loader does and drives one End level by a world
// script, as a single-player game would. The README lists the script's commands.
package standin;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlParser;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Vector3d;

public final class Launcher {
    /** The loaded mods; the game's buses and callbacks are static, so a run loads them once. */
    public static final List<ModContainer> MODS = new ArrayList<>();

    public MinecraftServer server;
    public ServerLevel level;

    public Launcher() {
        run("seed 0");
    }

    /** Usage: Launcher MOD_JAR_OR_CLASSES WORLD_SCRIPT; configs are read from ./config. */
    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]));
        loadConfigs(Path.of("config"));
        Launcher game = new Launcher();
        for (String line : Files.readAllLines(Path.of(args[1]))) game.run(line);
    }

    /**
     * Reads the mods of {@code mod}'s META-INF/neoforge.mods.toml; for each, constructs its @Mod
     * classes (both dists) with its container and registers its @EventBusSubscriber classes on
     * NeoForge.EVENT_BUS.
     */
    public static void start(Path mod) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {mod.toUri().toURL()}, Launcher.class.getClassLoader());
        try (FileSystem jar = Files.isDirectory(mod) ? null : FileSystems.newFileSystem(mod)) {
            Path root = jar == null ? mod : jar.getPath("/");
            List<Class<?>> classes = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = root.relativize(file).toString().replace('/', '.');
                    classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
                }
            }
            UnmodifiableConfig toml = new TomlParser().parse(root.resolve("META-INF/neoforge.mods.toml"),
                    FileNotFoundAction.THROW_ERROR);
            for (UnmodifiableConfig entry : toml.<List<UnmodifiableConfig>>get("mods")) {
                ModContainer container = new ModContainer(entry.get("modId"));
                MODS.add(container);
                for (Class<?> type : classes) {
                    // The annotation's dist is ignored and the constructor must take exactly a
                    // ModContainer; NeoForge's loader skips classes not meant for the running side
                    // and also accepts constructors taking the mod's IEventBus or the Dist.
                    Mod annotation = type.getAnnotation(Mod.class);
                    if (annotation != null && annotation.value().equals(container.getModId())) {
                        type.getConstructor(ModContainer.class).newInstance(container);
                    }
                    EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                    if (subscriber != null && subscriber.modid().equals(container.getModId())) {
                        NeoForge.EVENT_BUS.register(type);
                    }
                }
            }
        }
    }

    /** Loads each registered config from {@code dir}/MODID-TYPE.toml; a missing file gives the defaults. */
    public static void loadConfigs(Path dir) {
        for (ModContainer container : MODS) {
            container.getConfigs().forEach((type, spec) -> {
                // Every type is read from this one folder and a missing file is not written;
                // NeoForge reads server configs from the world's serverconfig folder and writes a
                // missing file out with the defaults.
                Path file = dir.resolve(container.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
                spec.acceptConfig(Files.exists(file) ? new TomlParser().parse(file, FileNotFoundAction.THROW_ERROR) : null);
            });
        }
    }

    /** Runs one line of a world script. */
    public void run(String line) {
        String[] a = line.strip().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) return;
        switch (a[0]) {
            case "seed" -> {
                server = new MinecraftServer(Long.parseLong(a[1]));
                level = server.getLevel(Level.END);
            }
            case "fill" -> {
                Block block = block(a[1]);
                BlockPos min = pos(a, 2), max = pos(a, 5);
                for (int x = min.getX(); x <= max.getX(); x++) {
                    for (int y = min.getY(); y <= max.getY(); y++) {
                        for (int z = min.getZ(); z <= max.getZ(); z++) {
                            level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }
            case "structure" -> level.structureManager().addPiece(
                    level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(ResourceLocation.tryParse(a[1])),
                    pos(a, 2), pos(a, 5));
            case "load", "unload" -> {
                for (int x = Integer.parseInt(a[1]); x <= Integer.parseInt(a[3]); x++) {
                    for (int z = Integer.parseInt(a[2]); z <= Integer.parseInt(a[4]); z++) {
                        if (a[0].equals("load")) level.loadChunk(x, z); else level.unloadChunk(x, z);
                    }
                }
            }
            case "tick" -> {
                for (int i = Integer.parseInt(a[1]); i > 0; i--) server.tick();
            }
            case "spin" -> {
                Vector3d spin = new Vector3d(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]));
                for (SubLevel subLevel : subLevels().getAllSubLevels()) body(subLevel).addLinearAndAngularVelocity(new Vector3d(), spin);
            }
            case "sublevels" -> {
                for (SubLevel subLevel : subLevels().getAllSubLevels()) {
                    RigidBodyHandle body = body(subLevel);
                    System.out.printf("%s: %d blocks, linear velocity %s, angular velocity %s%n",
                            ((ServerSubLevel) subLevel).getName(), ((ServerSubLevel) subLevel).getBlockCount(),
                            format(body.getLinearVelocity(new Vector3d())), format(body.getAngularVelocity(new Vector3d())));
                }
            }
            case "restart" -> {
                // The unload event is posted before the data is saved, so anything a listener
                // marks dirty here is still written; a real server saves all chunks and data first
                // and posts LevelEvent.Unload afterwards.
                NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
                level.getDataStorage().save();
                level.unloadAll();
            }
            case "config" -> {
                for (ModContainer mod : MODS) {
                    mod.getCustomExtension(IConfigScreenFactory.class)
                            .ifPresent(factory -> System.out.println(factory.createScreen(mod, null)));
                }
            }
            default -> throw new IllegalArgumentException("Unknown script command: " + line);
        }
    }

    public ServerSubLevelContainer subLevels() {
        return SubLevelContainer.getContainer(level);
    }

    public RigidBodyHandle body(SubLevel subLevel) {
        return subLevels().getPhysicsSystem().getPhysicsHandle((ServerSubLevel) subLevel);
    }

    private static Block block(String name) {
        try {
            Field field = Blocks.class.getField(name.toUpperCase(Locale.ROOT));
            return (Block) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unknown block " + name, e);
        }
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static String format(Vector3d v) {
        return String.format(Locale.ROOT, "(%.3f, %.3f, %.3f)", v.x, v.y, v.z);
    }
}
