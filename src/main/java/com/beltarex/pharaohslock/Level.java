/*
 * Base for puzzle levels: holds the level description, a random generator seeded from it, the
 * board and the move and time counters. create picks a subclass from the type text and retries
 * with a new seed when construction sets error. The scramble helpers draw from the seeded
 * generator, so one seed gives the same sequence of random choices. Progress is left to
 * subclasses, while reset, the pausable timer and recordStats handle a session's bookkeeping.
 */
package com.beltarex.pharaohslock;

import java.util.BitSet;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

public abstract class Level {
    public LevelInfo info;
    public boolean error;
    protected Random rng;    
    protected Grid grid;
    /**
     * Tiles grouped by pair number from the level description; scrambleOrientation turns a group
     * as one.
     */
    private TreeMap<Integer,Vector<Tile>> rotationSets;
    protected boolean complete;
    protected boolean saved;
    protected boolean trapActive;
    protected long startTime;
    protected long endTime;
    private int moves;
    /**
     * Start of the running stretch in ms, where 0 means paused; timeElapsed holds whole seconds
     * from earlier stretches.
     */
    private long timerStart;
    private int timeElapsed;
    // --------------------------------------------------------------------------
    public Level(LevelInfo info) {
        this.info = info;
        this.error = false;
        // Seeded so equal seeds give the same scramble.
        rng = new Random(info.seed);
        grid = null;
        rotationSets = new TreeMap<Integer, Vector<Tile> >();
        // grid is still null here, so this only clears counters and starts the timers.
        reset(true);
    }
    // --------------------------------------------------------------------------
    public static Level create(LevelInfo level) {
        
        if (level != null) {
            Level l = null;
            int tries = 0;
            // ++tries < 5 allows four attempts; each failure moves the seed on by 100 in the
            // caller's LevelInfo, so the accepted seed stays there.
            while (++tries < 5) {
                if (level.type.equals("path")) {
                    l = new PathLevel(level);
                } else if (level.type.equals("matching")) {
                    l = new MatchingLevel(level);
                } else if (level.type.equals("twist")) {
                    l = new TwistLevel(level);
                } else {
                    Util.error("invalid game type");
                }

                // An unknown type leaves l null, which also ends the loop at once.
                if (l == null || !l.error) {
                    break;
                }
            
                Util.warning("failed to generate level - trying another seed");
                level.seed += 100;
            }
            return l;
        } else {
            Util.error("invalid level ID");
            return null;
        }
    }
    // --------------------------------------------------------------------------
    public String getType() { return info.type; }
    // --------------------------------------------------------------------------
    public boolean isTrapActive() { return trapActive; }
    // --------------------------------------------------------------------------
    protected void setTileRestrictions(Vector<Tile> tiles) {
        // Entries past either list are ignored; "empty" clears the cell, other entries set type
        // and movement flags.
        for (int i=0; i<info.tiles.size()  && i<tiles.size(); i++) {
            String s = info.tiles.get(i);
            if (s.equals("empty")) {
                tiles.set(i, null);
                continue;
            }

            tiles.get(i).type = s; 
            if (s.equals("norotate") || s.equals("move")) { 
                tiles.get(i).canRotate = false;
            } else if (s.equals("nomove") || s.equals("rotate")) {
                tiles.get(i).canMove = false;
            } else if (s.equals("fixed")) {
                tiles.get(i).canRotate = false;
                tiles.get(i).canMove = false;
            } else if (s.equals("trap")) {
                tiles.get(i).canRotate = false;
                tiles.get(i).canMove = false;
                tiles.get(i).isTrap = true;
            } else if (s.startsWith("pair")) {
                // The text after "pair" is the group number, e.g. "pair2" joins group 2;
                // non-numeric text throws NumberFormatException.
                int set = Integer.parseInt(s.substring(4));
                tiles.get(i).type = "pair";
                tiles.get(i).canMove = true;
                tiles.get(i).rotationSet = set;
                if (!rotationSets.containsKey(set)) {
                    rotationSets.put(set, new Vector<Tile>());
                }
                rotationSets.get(set).add(tiles.get(i));
            } 
        }
    }
    // --------------------------------------------------------------------------
    public static Level create(String id, String type, int rows, int cols, int swaps, int rotations) {
        LevelInfo level = new LevelInfo();
        level.gate = -1; 
        level.index = -1;
        level.name = id;
        level.type = type;
        // Seed from 0 to 9999999, so these levels differ each time; only "matching" builds a
        // level, other types give null.
        level.seed = (int)(Math.random() * 1e7);
        level.rows = rows;
        level.cols = cols;
        level.swaps = swaps;
        level.rotations = rotations;
        level.leastMoves = 0;
        
        Level l = null;
        if (type.equals("matching")) {
            l = new MatchingLevel(level);
        }
        return l;
    }
    // --------------------------------------------------------------------------
    public static boolean canSwap(Tile t1, Tile t2) {
        // A tile swaps only with a different movable tile of the same type.
        return (t1 != null && t2 != null && t1 != t2 && t1.canMove && t2.canMove && t1.getType().equals(t2.getType()));
    }
    // --------------------------------------------------------------------------
    public void reset(boolean full) {
        complete = false;
        saved = false;
        trapActive = false;
        moves = 0;
        timeElapsed = 0;
        // Both the stopwatch and the start time restart; endTime 0 lets isComplete stamp a fresh
        // end.
        timerStart = System.currentTimeMillis();
        startTime = System.currentTimeMillis();
        endTime = 0;
        
        if (grid != null) {
            // full is passed on as resetAngle, so only a full reset rebuilds tile angles and
            // screen positions.
            grid.reset(full);
        }
    }
    // --------------------------------------------------------------------------
    public abstract void updateProgress(Tile t);
    // --------------------------------------------------------------------------
    public void scramblePlacement(Vector<Tile> tiles, int swaps) {
        // Build scrambled tile array
        BitSet [] alreadySwapped = new BitSet[tiles.size()];
        for (int i=0; i<alreadySwapped.length; i++) {
            alreadySwapped[i] = new BitSet();
        }

        // Only refused picks use up the 1000 tries; if they run out the shortfall is reported.
        int tries = 1000;
        while (swaps > 0 && tries > 0) {
            // Get two random indexes that are not the same
            int i1, i2;
            i1 = rng.nextInt(tiles.size());
            // Redraws i2 until it differs from i1.
            for (i2=i1; i2==i1; i2=rng.nextInt(tiles.size()));
            
            // See if we can swap
            if (canSwap(tiles.get(i1), tiles.get(i2)) && !tiles.get(i1).equivalentTo(tiles.get(i2)) && !alreadySwapped[i1].get(i2)) {
                // Swap the tiles
                Tile tmp = tiles.get(i2);
                // Equivalent pairs and pairs swapped before are refused, so no counted swap simply
                // reverses an earlier one; the vector is reordered but tile index fields stay as
                // they were.
                tiles.set(i2, tiles.get(i1));
                tiles.set(i1, tmp);
                
                // No need to swap these again
                alreadySwapped[i1].set(i2);
                alreadySwapped[i2].set(i1);
                swaps--;
            } else {
                // Try again (decrement failsafe counter)
                tries--;
            }
        }
        if (swaps != 0) {
            Util.error("Failed to scramble level placement");
        }
    }
    // --------------------------------------------------------------------------
    public void scrambleOrientation(Vector<Tile> tiles, int rotations) {
        BitSet alreadyRotated = new BitSet();
        
        int tries = 1000;
        // Unlike scramblePlacement, every pick uses up a try here, so at most 1000 draws happen.
        while (rotations > 0 && --tries >= 0) {
            int index = rng.nextInt(tiles.size());                            
            Tile t = tiles.get(index);

            // Can we rotate this tile?
            if (t != null && t.canRotate && !alreadyRotated.get(index)) {
                // Get number of degrees of rotation (90 degree increments)
                int deg = (rng.nextInt(3) + 1) * 90;
                
                // Rotate this tile or tile set
                boolean changed = false;
                // deg is 90, 180 or 270, never a full turn. A grouped tile turns every member by
                // the same amount and marks each by its index field, which must match its vector
                // slot; a group counts as one rotation.
                Iterator<Tile> iter = getRotationSet(t);                
                if (iter != null) {
                    while (iter.hasNext()) {
                        t = iter.next();
                        changed |= t.rotateLayers(deg);  
                        alreadyRotated.set(t.index);
                    }
                } else {
                    changed |= t.rotateLayers(deg);  
                    // Only a rotation that rotateLayers reports as a change marks the tile or
                    // counts.
                    if (changed) alreadyRotated.set(index);
                }
                if (changed) rotations--;
            }
        }
        if (rotations != 0) {
            Util.error("Failed to scramble level rotation");
        }        
    }
    // --------------------------------------------------------------------------
    public void scrambleTwists(Vector<Tile> tiles, int rows, int cols, int twists) {
        int tries = 1000;
        while (twists > 0 && tries > 0) {
            int index;
            // The cell must not be in the last column or row so its 2x2 block fits; e.g. with cols
            // 4, indexes 3 and 7 are redrawn.
            do {
                index = rng.nextInt(tiles.size());
            } while (!(index % cols < (cols-1) && (index / cols < (rows-1))));
                        
            Tile t1 = tiles.get(index);
            Tile t2 = tiles.get(index + 1);
            Tile t3 = tiles.get(index + cols + 1);
            Tile t4 = tiles.get(index + cols);
            
            if (t1 != null && t2 != null && t3 != null && t4 != null 
                    && t1.canTwist && t2.canTwist && t3.canTwist && t4.canTwist) {
                // Each tile moves one step opposite to Grid.twist given the same cells in the
                // order top-left, top-right, bottom-right, bottom-left, so one such twist undoes
                // it.
                twists--;

                // Rotate the tiles (counter clockwise)
                tiles.set(index, t2);
                tiles.set(index + 1, t3);
                tiles.set(index + cols + 1, t4);
                tiles.set(index + cols, t1);                
            } else {
                tries--;
            }
        }
        if (twists != 0) {
            Util.error("Failed to scramble level twists");
        }        
    }
    // --------------------------------------------------------------------------
    public Iterator<Tile> getRotationSet(Tile t) {
        // Null for ungrouped tiles, which callers treat as turning the tile alone.
        if (t.rotationSet >= 0 && rotationSets.containsKey(t.rotationSet)) {
            return rotationSets.get(t.rotationSet).iterator();                
        }
        return null;
    }
    // --------------------------------------------------------------------------
    public void render(final float [] matrix) {
        grid.render(matrix);
    }
    // --------------------------------------------------------------------------
    public void timerPause() { 
        if (timerStart != 0) {
            // Whole seconds are added at each pause, so a 1.9 s stretch counts 1 and the fraction
            // is dropped.
            timeElapsed += ((System.currentTimeMillis() - timerStart) / 1000); 
        }
        timerStart = 0;
    }    
    // --------------------------------------------------------------------------
    public void timerResume() { 
        // Resuming a running timer keeps its start.
        if (timerStart != 0) {
            // Timer is already running
        } else {
            timerStart = System.currentTimeMillis();
        }
    }
    // --------------------------------------------------------------------------
    public int getTime() { 
        int t = timeElapsed;
        if (timerStart != 0) {
            // Adds the running stretch; e.g. 10 stored seconds plus 2.5 s running gives 12.
            t += ((System.currentTimeMillis() - timerStart) / 1000);
        }
        return t;
    }
    // --------------------------------------------------------------------------
    public Grid getGrid() { return grid; }
    // --------------------------------------------------------------------------
    public void addMove() { moves++; }
    // --------------------------------------------------------------------------
    public int getMoves() { return moves; }
    // --------------------------------------------------------------------------
    public int getParMoves() { return info.swaps; }
    // --------------------------------------------------------------------------
    public boolean isComplete() { 
        // endTime is set on the first call that finds the level complete.
        if (complete && endTime == 0) {
            endTime = System.currentTimeMillis();
        }    
        return complete; 
    }
    // --------------------------------------------------------------------------
    public boolean isSaved() { return saved; }
    // --------------------------------------------------------------------------
    public void recordStats() {
        // Stores this session's moves and time, saves, and marks the level so isSaved reports
        // true.
        Puzzle.levelManager.setLevelStats(info, getMoves(), getTime());
        Puzzle.playClientManager.save();
        saved = true;
    }
}
