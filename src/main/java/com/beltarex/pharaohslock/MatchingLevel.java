/*
 * Builds a matching puzzle from random symbols. It picks a symbol for every node of a (rows+1) by
 * (cols+1) lattice, and each tile takes the four nodes around it as its corners, so in the solved
 * layout all corners meeting at a node agree. The tiles are then shuffled and turned, placed in a
 * Grid and checked once; a level that still counts as complete is flagged as an error.
 * updateProgress walks every node, edges included, highlights corners that agree and sets complete
 * once every node agrees.
 */
package com.beltarex.pharaohslock;

import java.util.Vector;

public class MatchingLevel extends Level {

	// creates a new matching level
    public MatchingLevel(LevelInfo level) {
        super(level);

       // generate all tiles
       int rows = level.rows + 1;
       // The lattice has one more row and column than the tiles because nodes sit at tile corners,
       // e.g. a 2x3 level has 3x4 = 12 nodes.
       int cols = level.cols + 1;
       int[] textures = new int[rows * cols];
       for (int i = 0; i < rows * cols; i++) {
           // Each node's symbol is drawn independently, so neighbouring nodes may get the same
           // symbol.
           int index = rng.nextInt(MatchingTile.TEXTURES.length);
           textures[i] = MatchingTile.TEXTURES[index];
       }
       Vector<Tile> source = new Vector<Tile>();
       for (int j = 0; j < level.rows; j++) {
           for (int i = 0; i < level.cols; i++) {
               // Corners run clockwise from top-left: top-left, top-right, bottom-right,
               // bottom-left. E.g. tile i=1, j=0 in a 3-column level uses nodes 1, 2, 6 and 5.
               int[] corners = {
                    textures[(j    ) * cols + (i    )],
                    textures[(j    ) * cols + (i + 1)],
                    textures[(j + 1) * cols + (i + 1)],
                    textures[(j + 1) * cols + (i    )],
               };
               source.add(new MatchingTile(corners));
           }
       }
       // Restrictions and backgrounds are applied to the solved order, before scrambling.
       setTileRestrictions(source);

       // set the background for each tile
       for (Tile tile : source) {
           if (tile != null) {
               tile.setBackgroundResource();
           }
       }

       // scramble the rotation and placement of the tiles
       scramblePlacement(source, level.swaps);
       // Placement is shuffled before orientation, using the level's swap and rotation counts.
       scrambleOrientation(source, level.rotations);

       // build grid and initialize
       grid = new Grid(source, level.rows, level.cols, level.canRotate());
       // Passing null means no tile counts as just changed, so every matching node can highlight.
       updateProgress(null);

       // detect error
       if (complete) {
    	   // If scrambling left every node matching, the level would start solved, so it is
    	   // flagged instead.
    	   Util.error("failed to scramble matching level");
    	   error = true;
       }
    }

    // indicates how close the level is to being completed
    @Override
    public void updateProgress(Tile change) {
        // Once complete, the method does nothing and the highlights stay as they were.
        if (!complete) {

            // check every grid node where up to four tile corners meet
            long now = System.currentTimeMillis();
            boolean possible = true;
            // This maps each neighbour of a node to the corner touching it: the tile up-left meets
            // the node at its corner 2, up-right at 3, down-right at 0 and down-left at 1.
            int[] indices = { 2, 3, 0, 1 };
            MatchingTile[] matches = new MatchingTile[4];
            // Starting at -1 includes the border nodes, where fewer than four tiles meet; null
            // entries are skipped.
            for (int j = -1; j < grid.rows; j++) {
                for (int i = -1; i < grid.cols; i++) {
                    boolean hilight = true;
                    int hilightValue = -1;
                    matches[0] = (MatchingTile)grid.getTileOnGrid(i    , j    );
                    matches[1] = (MatchingTile)grid.getTileOnGrid(i + 1, j    );
                    matches[2] = (MatchingTile)grid.getTileOnGrid(i + 1, j + 1);
                    matches[3] = (MatchingTile)grid.getTileOnGrid(i    , j + 1);
                    int matchCount = 0;
                    for (int k = 0; k < 4; k++) {
                        if (matches[k] != null) {
                            matchCount++;
                        }
                    }
                    for (int k = 0; k < 4; k++) {
                        if (matches[k] != null) {
                            if (hilightValue == -1) {
                                hilightValue = matches[k].getCornerValue(indices[k]);
                            }
                            // A node also stays unlit when it touches the tile just changed, so
                            // that update cannot declare the level complete.
                            if (matches[k].getCornerValue(indices[k]) != hilightValue || matches[k] == change) {
                                hilight = false;
                            }
                        }
                    }
                    for (int k = 0; k < 4; k++) {
                        if (matches[k] != null) {
                            // matchCount == 1 tells the tile that no other tile shares this node.
                            matches[k].hilightCorner(indices[k], hilight, now, matchCount == 1);
                        }
                    }
                    // A single unlit node keeps complete false.
                    possible &= hilight;
                }
            }

            // check completion
            complete = possible;
        }
    }
}
