// Stand-in for Minecraft's ResourceLocation: a namespaced id, parsed and compared.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    /** Parses {@code ns:path}, or {@code path} in the minecraft namespace; null when a character is not allowed. */
    public static ResourceLocation tryParse(String id) {
        int colon = id.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = id.substring(colon + 1);
        return namespace.matches("[a-z0-9_.-]*") && path.matches("[a-z0-9_./-]*")
                ? new ResourceLocation(namespace, path) : null;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
