// Stand-in for Minecraft's StructureManager: the structure pieces placed in a level, each a box.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private record Piece(Structure structure, BlockPos min, BlockPos max) {}

    private final List<Piece> pieces = new ArrayList<>();

    /** The host's part: a piece of {@code structure} now covers the box from min to max. */
    public void addPiece(Structure structure, BlockPos min, BlockPos max) {
        pieces.add(new Piece(structure, min, max));
    }

    /** A valid start when a piece of {@code structure} covers {@code pos}. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        for (Piece piece : pieces) {
            if (piece.structure() == structure
                    && pos.getX() >= piece.min().getX() && pos.getX() <= piece.max().getX()
                    && pos.getY() >= piece.min().getY() && pos.getY() <= piece.max().getY()
                    && pos.getZ() >= piece.min().getZ() && pos.getZ() <= piece.max().getZ()) {
                return new StructureStart(true);
            }
        }
        return new StructureStart(false);
    }
}
