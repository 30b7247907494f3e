package com.beltarex.pharaohslock;

/**
 * This is the base class of tiles for the puzzle.
 */
public abstract class Tile
{
    /**
     * One blink or pulse cycle, in milliseconds.
     */
    private static final int BLINK_PERIOD = 2000;
    private static final float[] HINT_COLOR = {0.8f, 0.4f, 0.4f, 1.0f};

    // Index of the tile on the grid
    public int index;

    // Number of rendering resources
    protected int numResources = 0;

    // Alternate rendering resources (for hilighting)
    protected int[] altResources = null;

    // Rendering resources for blinking, per layer
    protected int[] blinkResources = null;

    // Rendering resources (images), per layer
    protected int[] resources = null;

    // Orientations of rendering resources, per layer
    protected int[] orientations = null;

    // Timestamps of when an image was activated (-1 means unset)
    protected long[] activationTimestamp = null;

    // The type string of the tile
    public String type = null;

    // Is tile movable?
    public boolean canMove = true;

    // Is tile rotatable?
    public boolean canRotate = true;

    // Is tile twistable?
    public boolean canTwist = false;

    // Is it a trap door?
    public boolean isTrap = false;

    // Matching rotation set, or -1 if not part of a rotation set
    public int rotationSet = -1;

    // x position (with tile 0,0 on left)
    public float x = 0.0f;

    // y position (with tile 0,0 on bottom)
    public float y = 0.0f;

    // z position
    public float z = 0.0f;

    // physical dimensions of the tile
    private float width = 1.0f;
    private float height = 1.0f;

    // angle in degrees
    public int angle = 0;

    // scale (0.5 drawn at 50% size, 1.0 drawn at 100% size, 2.0 drawn
    // at 200% size, etc.)
    public float scale = 1.0f;

    // hilighting per layer; index 0 is the whole tile
    protected boolean[] hilighted = new boolean[1];

    /**
     * Creates a blank tile.
     */
    public Tile()
    {
        // The default array has one entry. A subclass with more than one layer must replace it
        // with one at least numResources long, because render reads hilighted[i], resources[i] and
        // orientations[i] for every layer.
        hilighted[0] = false;
    }

    /**
     * Sets the index, position, and sizing of the tile.
     *
     * @param index  The position's index.
     * @param x      The x coordinate (0 is left, maximum is right).
     * @param y      The y coordinate (0 is bottom, maximum is top).
     * @param z      The z coordinate (0 is back, maximum is forward).
     * @param width  The location's width.
     * @param height The location's height.
     */
    public void setup(int index, float x, float y, float z, float width, float height)
    {
        this.index = index;
        this.x = x;
        this.y = y;
        this.z = z;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns this tile's type.
     *
     * @return the tile type.
     */
    public String getType()
    {
        return type;
    }

    /**
     * Rotates top and bottom layers.  By default nothing rotates.
     *
     * @param newAngle the new angle for the rotation.
     * @return true if something rotated.
     */
    public boolean rotateLayers(int newAngle)
    {
        return false;
    }

    /**
     * Returns whether this tile has a functionally equivalent resting state to another.
     *
     * @return true if the tiles are functionally equivalent, false otherwise.
     */
    public boolean equivalentTo(Tile tile)
    {
        // With this default a tile is never equivalent to any other tile, itself included. A
        // subclass must override it to report a match.
        return false;
    }

    /**
     * Sets the background of the tile to be the proper texture.
     */
    public void setBackgroundResource()
    {
        // Checks run in priority order, so a trap shows the trap background even when it is also
        // in a rotation set or fixed. This writes layer 0, so resources must already be allocated.
        if (isTrap)
        {
            resources[0] = R.drawable.background_trap;
        }
        else if (rotationSet >= 0)
        {
            resources[0] = R.drawable.background_twin;
        }
        else if (!canRotate && !canMove)
        {
            resources[0] = R.drawable.background_fixed;
        }
        else if (!canMove)
        {
            resources[0] = R.drawable.background_rotate;
        }
        else if (!canRotate)
        {
            resources[0] = R.drawable.background_move;
        }
        else
        {
            resources[0] = R.drawable.background_normal;
        }
    }

    /**
     * Renders the tile.
     */
    public void render(float[] view)
    {
        long time = System.currentTimeMillis();

        PuzzleRenderer.setAlphaBlendFunc();

        for (int i = 0; i < numResources; i++)
        {
            float[] color = {1.0f, 1.0f, 1.0f, 1.0f};
            int res = resources[i];
            // The tile angle and the layer orientation are added, and the sum is negated before
            // drawing.
            float rot = -angle - orientations[i];
            float localAlpha = 1.0f;
            float hw = scale * width;
            float hh = scale * height;

            if (res != 0)
            {
                if (hilighted[i])
                {
                    // The hint color is used only when the layer has no alternate image. A swapped
                    // layer keeps white.
                    if (altResources != null && altResources[i] != 0)
                    {
                        res = altResources[i];
                    }
                    else
                    {
                        color = HINT_COLOR;
                    }

                    if (activationTimestamp != null && activationTimestamp[i] != -1)
                    {
                        // Recently activated: flash brighter for one blink period
                        if (time - activationTimestamp[i] < BLINK_PERIOD && (blinkResources == null || blinkResources[i] == 0))
                        {
                            // Alpha runs from 1.0 up to 2.0 and back twice per period. Example:
                            // 500 ms after activation, theta is 0.25 and alpha is 2.0. This is
                            // skipped when the layer has a blink overlay, which flashes in its
                            // place.
                            double theta = (double) (time - activationTimestamp[i]) / (double) BLINK_PERIOD;
                            localAlpha = (float) Math.abs(Math.sin(2.0f * Math.PI * theta)) + 1.0f;
                        }
                    }
                    else
                    {
                        // No activation timestamp, pulse continuously
                        double theta = (double) (time % BLINK_PERIOD) / (double) BLINK_PERIOD;
                        // Example: 500 ms into a 2000 ms cycle, theta is 0.25 and alpha is 1.0. At
                        // the start of the cycle alpha is 0.25.
                        localAlpha = 0.25f + 0.75f * (float) Math.sin(2.0f * Math.PI * theta);
                    }
                }

                switch (res)
                {
                    // Adjust glow rendering size (hack)
                    case R.drawable.connection1glow:
                    case R.drawable.connection2glow:
                    case R.drawable.connection3glow:
                    case R.drawable.connection4glow:
                    case R.drawable.connection5glow:
                    case R.drawable.connection6glow:
                    case R.drawable.connection7glow:
                    case R.drawable.connection8glow:
                        // Glow layers are drawn about 8.4% larger than the tile in both axes.
                        hw *= 1.0842105f;
                        hh *= 1.0842105f;
                        break;
                }

                Texture.drawImage(res, view, x, y, z, rot, hw, hh, color, localAlpha);
            }
        }

        // Blinking overlays
        for (int i = 0; i < numResources; i++)
        {
            // Overlays are drawn in a second pass after every base layer, 0.1 forward in z, so
            // they land on top. Their alpha peaks at 0.5.
            if (hilighted[i] && blinkResources != null && blinkResources[i] != 0
                    && activationTimestamp != null && activationTimestamp[i] != -1 && time - activationTimestamp[i] < BLINK_PERIOD)
            {
                float rot = -angle - orientations[i];
                float localAlpha = (float) Math.abs(Math.sin(2.0f * Math.PI * (double) (time - activationTimestamp[i]) / (double) BLINK_PERIOD)) / 2;
                float[] color = {1.0f, 1.0f, 1.0f, localAlpha};
                Texture.drawImage(blinkResources[i], view, x, y, z + .1f, rot, scale * width, scale * height, color, 1.0f);
            }
        }
    }

    /**
     * Sets whether this tile is highlighted.
     *
     * @param hilighted true if the tile is highlighted, false otherwise.
     */
    public void setHilighted(boolean hilighted)
    {
        this.hilighted[0] = hilighted;
    }

    /**
     * Returns whether this tile is highlighted.
     *
     * @return true if the tile is highlighted, false otherwise.
     */
    public boolean isHilighted()
    {
        return this.hilighted[0];
    }

    /**
     * Returns the opposite pin from the given one.
     *
     * @param pin The pin (0..7) to return the opposite pin for.
     * @return The opposite pin
     */
    public static int getOppositePin(int pin)
    {
        // Pins come two per side, and the opposite pin sits on the facing side at the same offset.
        // Example: 0 -> 5 and 1 -> 4 (top to bottom), 2 -> 7 and 3 -> 6 (right to left), which
        // matches the offsets below.
        return (pin % 2 == 0) ? ((pin + 5) % 8) : ((pin + 3) % 8);
    }

    /**
     * Returns the x offset for an angled pin (ranged 0 to 7).
     *
     * @param pin The pin (0..7) to return x offset for.
     * @return The x offset as a percentage of a tile (-1..1)
     */
    public static float getPinOffsetX(int pin)
    {
        switch (pin)
        {
            case 0:
            case 5:
                return -0.15f;
            case 1:
            case 4:
                return +0.15f;
            case 2:
            case 3:
                return +0.70f;
            case 6:
            case 7:
                return -0.70f;
        }
        // Any pin outside 0..7 gives 0.
        return 0.0f;
    }

    /**
     * Returns the y offset for an angled pin (ranged 0 to 7).
     *
     * @param pin The pin (0..7) to return y offset for.
     * @return The y offset as a percentage of a tile (-1..1)
     */
    public static float getPinOffsetY(int pin)
    {
        switch (pin)
        {
            case 0:
            case 1:
                return +0.70f;
            case 2:
            case 7:
                return +0.15f;
            case 3:
            case 6:
                return -0.15f;
            case 4:
            case 5:
                return -0.70f;
        }
        return 0.0f;
    }

    /**
     * Gets the rotated inner corner (based on the tile's rotation angle).
     */
    protected int getInnerCorner(int corner)
    {
        // Each 90 degrees shifts corners by one. Example: at angle 90, corner 0 gives 3. The + 4
        // keeps the result non-negative for angles 0..359.
        return (corner - (angle / 90) + 4) % 4;
    }

    /**
     * Gets the rotated inner pin (based on the tile's rotation angle).
     */
    protected int getInnerPin(int pin)
    {
        // Each 90 degrees shifts pins by two. Example: at angle 90, pin 0 gives 6, and getOuterPin
        // maps 6 back to 0.
        return (pin - (angle * 2 / 90) + 8) % 8;
    }

    /**
     * Gets the rotated outer pin (based on the tile's rotation angle).
     */
    protected int getOuterPin(int pin)
    {
        return ((angle * 2 / 90) + pin + 8) % 8;
    }

    /**
     * Removes any active progress hilighting.
     */
    public void removeProgressHilighting()
    {
        // The loop starts at 1 because layer 0 holds the whole-tile hint, which setHilighted
        // clears separately.
        for (int i = 1; i < numResources; i++)
        {
            hilighted[i] = false;
        }

        if (activationTimestamp != null)
        {
            for (int i = 1; i < numResources; i++)
            {
                // Layer 0 keeps its -1 (unset), so its hint pulses. On the other layers 0 counts
                // as set: render shows neither the flash (the time since 0 is far past one
                // period) nor the continuous pulse for them.
                activationTimestamp[i] = 0;
            }
        }
    }

    /**
     * Resets the tile back to its default state (all hints and progress removed).  Note
     * that movement and rotation are handled by the tile's containing grid.
     */
    public void reset()
    {
        setHilighted(false);
        removeProgressHilighting();
    }

    /**
     * Gets the initial angle for the tile.
     *
     * @return The initial angle
     */
    public int getInitialAngle()
    {
        return 0;
    }
}
