// Stand-in for Minecraft's Screen: the base of a GUI screen, rendered as text by the launcher.
package net.minecraft.client.gui.screens;

public class Screen {
}
