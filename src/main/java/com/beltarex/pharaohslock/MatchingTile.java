/*
 * Holds one matching tile as five drawing layers. Layer 0 is the plain background and layers 1 to
 * 4 carry the corner symbols; each layer has an illuminated and a flare variant in parallel
 * arrays, a fixed orientation and a blink start time. rotateLayers moves symbols between corner
 * layers, and equivalentTo compares tiles up to a cyclic shift of corners. getCornerValue and
 * hilightCorner pass a corner through getInnerCorner before touching the layer arrays.
 */
package com.beltarex.pharaohslock;

public class MatchingTile extends Tile {

    // specifies the icon texture resources available
    public static final int[] TEXTURES = {R.drawable.pattern_ankh, R.drawable.pattern_anubis, R.drawable.pattern_eye, R.drawable.pattern_scarab};
    /**
     * These arrays are index-aligned with TEXTURES: entry n is the illuminated or flare form of
     * symbol n.
     */
    public static final int[] ALT_TEXTURES = {R.drawable.pattern_ankh_illume, R.drawable.pattern_anubis_illume, R.drawable.pattern_eye_illume, R.drawable.pattern_scarab_illume};
    public static final int[] BLINK_TEXTURES = {R.drawable.pattern_ankh_flare, R.drawable.pattern_anubis_flare, R.drawable.pattern_eye_flare, R.drawable.pattern_scarab_flare};

    // constructor assigns resource ids to each corner
    public MatchingTile(int[] textures) {
        super();

        // set up storage for each square
        numResources = 5;
        // Four corner layers follow the background layer at index 0.
        int numCorners = 4;
        resources = new int[numResources];
        altResources = new int[numResources];
        blinkResources = new int[numResources];
        hilighted = new boolean[numResources];
        for (int corner = 0; corner < numResources; corner++) {
            hilighted[corner] = false;
        }

        // set up base corner
        altResources[0] = 0;
        blinkResources[0] = 0;
        // The background layer has no illuminated or flare variant.
        resources[0] = R.drawable.background_normal;

        // add up to four textures to the tile corners
        for (int corner = 0; corner < numCorners; corner++) {
            resources[corner+1] = textures[corner];
            altResources[corner+1] = 0;
            blinkResources[corner+1] = 0;

            // find matching colored texture
            for (int match = 0; match < numCorners; match++) {
                // A texture not found in TEXTURES keeps 0 for both variants.
                if (textures[corner] == TEXTURES[match]) {
                    altResources[corner+1] = ALT_TEXTURES[match];
                    blinkResources[corner+1] = BLINK_TEXTURES[match];
                    break;
                }
            }
        }

        // set up orientation of each corner layer
        orientations = new int[numResources];
        orientations[0] = 0;
        for (int corner = 0; corner < numCorners; corner++) {
            // Layer orientations are 0, 90, 180 and 270 degrees, and rotateLayers leaves them
            // unchanged, moving the symbols instead.
            orientations[corner+1] = 90 * corner;
        }

        // set up timestamp for blinking
        activationTimestamp = new long[numResources];
        // The background gets -1 while corners start at 0, which hilightCorner treats as no
        // activation recorded.
        activationTimestamp[0] = -1;
        for (int corner = 0; corner < numCorners; corner++) {
            activationTimestamp[corner+1] = 0l;
        }
    }

    // take an arbitrary rotation and translate it to 90 degree increments
    @Override
    public boolean rotateLayers(int rotation) {
        // The shift comes from integer division; e.g. rotation 4 gives shift 1, which moves layer
        // 1 to 2 and layer 4 to 1. Highlight flags and timestamps stay with their layer positions.
        int shift = rotation / 4;
        int[] newResources = new int[numResources];
        newResources[0] = resources[0];
        int[] newAltResources = new int[numResources];
        newAltResources[0] = altResources[0];
        int[] newBlinkResources = new int[numResources];
        newBlinkResources[0] = blinkResources[0];
        for (int corner = 0; corner < 4; corner++) {
            newResources[((corner + shift) % 4) + 1] = resources[corner + 1];
            newAltResources[((corner + shift) % 4) + 1] = altResources[corner + 1];
            newBlinkResources[((corner + shift) % 4) + 1] = blinkResources[corner + 1];
        }

        // a layer was changed if any of the resources are different
        boolean changed = false;
        for (int corner = 0; corner < 4; corner++) {
            changed |= resources[corner] != newResources[corner];
        }
        resources = newResources;
        altResources = newAltResources;
        blinkResources = newBlinkResources;

        return changed;
    }

    // determine whether two tiles are equivalent
    @Override
    public boolean equivalentTo(Tile tile) {
        // Tries each of the four cyclic offsets and never compares the background layer; e.g.
        // offset 1 compares this tile's layers 3, 4, 1, 2 with the other tile's layers 1, 2, 3, 4.
        boolean equiv = false;
        for (int corner = 0; corner < 4; corner++) {
            boolean match = true;
            for (int i = 1; i < numResources; i++) {
                if (resources[((i + corner) % (numResources - 1)) + 1] != tile.resources[i]) {
                    match = false;
                }
            }
            if (match)
                equiv = true;
        }
        return equiv;
    }

    // return corner
    public int getCornerValue(int corner) {
        int layer = getInnerCorner(corner);
        // The extra one skips the background layer.
        return resources[layer + 1];
    }

    // set to be hilighted if matched
    public void hilightCorner(int corner, boolean hilight, long time, boolean alone) {
        int layer = getInnerCorner(corner);
        hilighted[layer + 1] = hilight;
        // The blink time is set only on the first highlight of a shared node and kept while the
        // corner stays lit. Unlighting clears it, and a lone corner never starts it.
        if (hilight && !alone && activationTimestamp[layer+1] == 0l) {
            activationTimestamp[layer+1] = time;
        }
        else if (!hilight) {
            activationTimestamp[layer+1] = 0l;
        }
    }

    // reset blink activation timers
    @Override
    public void reset() {
        super.reset();
        // The background timestamp stays at -1.
        for (int corner = 1; corner < numResources; corner++) {
            activationTimestamp[corner] = 0l;
        }
    }
}
