package com.beltarex.pharaohslock;

import java.util.Random;

/**
 * Eight pins, two per side. Each path joins two pins and takes one drawing layer from 1 upward;
 * layer 0 is the background.
 */
public class PathTile extends Tile {
    public static final int PINS = 8;

    /**
     * Indexed by dest - src after sorting the pins (1 to 7); index 0 is unused. Odd and even start
     * pins sit at different spots on a side, so they use separate tables.
     */
    private static final int evenPinTextures[] = {0, R.drawable.connection1, R.drawable.connection2, R.drawable.connection3, R.drawable.connection4, R.drawable.connection5, R.drawable.connection2, R.drawable.connection7};
    private static final int oddPinTextures[] = {0, R.drawable.connection7, R.drawable.connection6, R.drawable.connection5, R.drawable.connection8, R.drawable.connection3, R.drawable.connection6, R.drawable.connection1};
    private static final int evenPinAltTextures[] = {0, R.drawable.connection1glow, R.drawable.connection2glow, R.drawable.connection3glow, R.drawable.connection4glow, R.drawable.connection5glow, R.drawable.connection2glow, R.drawable.connection7glow};
    private static final int oddPinAltTextures[] = {0, R.drawable.connection7glow, R.drawable.connection6glow, R.drawable.connection5glow, R.drawable.connection8glow, R.drawable.connection3glow, R.drawable.connection6glow, R.drawable.connection1glow};
    private static final int evenPinRotations[] = {0, 0, 0, 0, 0, 0, 270, 0};
    private static final int oddPinRotations[] = {0, 90, 90, 180, 0, 270, 0, 0};

    private int connections[];
    private int layers[];
    private boolean active[];

    public PathTile(int maxPaths) {
        // Eight pins allow at most four paths, so anything outside 1..4 becomes 4.
        if (maxPaths > 4 || maxPaths <= 0)
            maxPaths = 4;
        numResources = maxPaths + 1;    //	Plus 1 for the background

        hilighted = new boolean[numResources];
        for (int i = 0; i < numResources; i++)
            hilighted[i] = false;

        connections = new int[PINS];
        layers = new int[PINS];
        for (int i = 0; i < PINS; i++) {
            connections[i] = -1;
            layers[i] = -1;
        }

        resources = new int[numResources];
        altResources = new int[numResources];
        orientations = new int[numResources];
        activationTimestamp = new long[numResources];
        resources[0] = R.drawable.background_normal;
        for (int i = 1; i < numResources; i++)
            resources[i] = 0;
        for (int i = 0; i < numResources; i++)
            altResources[i] = 0;
        for (int i = 0; i < numResources; i++)
            orientations[i] = 0;
        // The background slot keeps -1 since reset clears only the path layers; 0 on a path layer
        // means not yet activated.
        activationTimestamp[0] = -1;
        for (int i = 1; i < numResources; i++)
            activationTimestamp[i] = 0;
        active = new boolean[numResources];
        for (int i = 0; i < numResources; i++)
            active[i] = false;
    }

    @Override
    public boolean equivalentTo(Tile tile) {
        PathTile pt = (PathTile) tile;

        //	Create a given rotation of this tile and compare to the other
        for (int r = 0; r < (PINS / 2); r++) {
            // Matches when some shift of this tile's pin array by whole sides, with each target
            // pin shifted back by the same amount, equals the other tile's array.
            boolean same = true;
            for (int i = 0; i < PINS; i++) {
                int target = connections[(r * 2 + i) % PINS];
                if ((target == -1 ? -1 : (target + PINS - r * 2) % PINS) != pt.connections[i])
                    same = false;
            }
            if (same)
                return true;
        }

        return false;
    }

    /**
     * Fills each empty layer with a random path, giving up on that layer after 1000 failed tries.
     */
    public void addRandomPaths(Random rng) {
        for (int i = 1; i < numResources; i++) {
            if (resources[i] > 0)
                continue;

            int src, dest;
            int loopBreaker = 1000;
            do {
                if (--loopBreaker < 0) break;
                src = rng.nextInt(PINS);
                dest = rng.nextInt(PINS);
            } while (!addPath(src, dest));
        }
    }

    public boolean addPath(int src, int dest) {
        //	Ensure both pins are free and distinct on a non-trap tile
        if (isTrap)
            return false;
        if (connections[src] != -1 || connections[dest] != -1)
            return false;
        if (src == dest)
            return false;

        //	Find a free layer
        int layer;
        for (layer = 1; layer < numResources; layer++) {
            if (resources[layer] == 0)
                break;
        }
        // Every layer is in use.
        if (layer == numResources)
            return false;

        //	Update our arrays
        connections[src] = dest;
        connections[dest] = src;

        //	Rearrange for lookup table
        if (src > dest) {
            int tmp = src;
            src = dest;
            dest = tmp;
        }

        //	Make sure we use odd tables where applicable
        int i = dest - src;
        if (src % 2 == 0) {
            resources[layer] = evenPinTextures[i];
            altResources[layer] = evenPinAltTextures[i];
            orientations[layer] = evenPinRotations[i];
        } else {
            resources[layer] = oddPinTextures[i];
            altResources[layer] = oddPinAltTextures[i];
            orientations[layer] = oddPinRotations[i];
        }

        //	Orient it to the correct spot
        orientations[layer] += (src / 2 * 90);

        //	Set up our locations in the array
        layers[src] = layer;
        layers[dest] = layer;

        return true;
    }

    /**
     * The pair must be a path added by addPath; otherwise layers[src] is -1 and cannot be used as
     * an index.
     */
    public void removePath(int src, int dest) {
        connections[src] = -1;
        connections[dest] = -1;
        resources[layers[src]] = 0;
        orientations[layers[src]] = 0;
        layers[src] = -1;
        layers[dest] = -1;
    }

    @Override
    public boolean rotateLayers(int rotateBy) {
        //	Don't rotate layers, just rotate the background slot
        angle = ((angle + rotateBy) % 360);
        // Paths stay where they are; only the background turns. Starting from 0, rotateBy 90
        // leaves orientations[0] at 270.
        orientations[0] += 360 - rotateBy;
        orientations[0] %= 360;
        return true;
    }

    @Override
    public void reset() {
        super.reset();
        for (int i = 1; i < numResources; i++)
            activationTimestamp[i] = 0;
    }

    @Override
    public int getInitialAngle() {
        // Undoes the background orientation: 270 gives 90.
        return (360 - orientations[0]) % 360;
    }

    //	Given a connection on a pin, explode it to the out side of this
    //	tile and return the pin it goes to on the other end
    //	If the path succeeds, it's activated
    //	If the tile is a trap, it gets highlighted
    public int propagateConnection(int pin) {
        int inner = getInnerPin(pin);
        int layer = layers[inner];
        int newPin = -1;

        if (isTrap) {
            setHilighted(true);
        } else if (layer != -1 && connections[inner] != -1 && !active[layer]) {
            //	Flag this path as on the next update the time is noted
            active[layer] = true;

            //	Return the remote end of the path traversal
            newPin = getOuterPin(connections[inner]);
        }

        return newPin;
    }

    /**
     * Paths flagged by the last walk become highlighted, keeping their first activation time; all
     * others are cleared to 0.
     */
    public void updateActiveConnections(long time) {
        for (int i = 1; i < numResources; i++) {
            if (active[i]) {
                active[i] = false;
                hilighted[i] = true;
                if (activationTimestamp[i] == 0)
                    activationTimestamp[i] = time;
            } else {
                hilighted[i] = false;
                activationTimestamp[i] = 0;
            }
        }
    }

    public int getConnectedPin(int pin) {
        return connections[pin];
    }
}
