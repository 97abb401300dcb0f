// Stand-in for Sable's SubLevel: a group of blocks that moves as one body.
package dev.ryanhcode.sable.sublevel;

public abstract class SubLevel {
}
