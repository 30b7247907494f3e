/*
 * Decodes drawable resources into bitmaps, caches them by resource ID together with their pixel
 * sizes, and uploads each into OpenGL ES 2.0 texture state bound under that same ID. loadAll
 * pushes a fixed list of game images through loadTexture. The size getters read the maps that
 * loadTexture fills, so they give real values only for IDs already loaded. The GL calls must run
 * on the thread that holds the current GL context.
 */
package com.beltarex.pharaohslock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * This class manages the textures used by the game.
 */
public class TextureManager
{
    /**
     * With this false, the last argument to texImage2D below is 0, and the minifying filter set in
     * loadTexture is plain linear, so no mipmap levels are sampled.
     */
    private static final boolean USE_MIPMAPS = false;

    /**
     * Supplies the Resources that decodeResource reads from.
     */
    private Context context;

    /**
     * Decoded bitmaps keyed by resource ID; a hit lets loadTexture skip decoding and only upload
     * again.
     */
    private SparseArray<Bitmap> textures;
    /**
     * Pixel sizes keyed by resource ID, filled together with the bitmap cache; SparseIntArray.get
     * returns 0 for an ID never loaded.
     */
    private SparseIntArray widths;
    private SparseIntArray heights;

    /**
     * Creates a TextureManager.
     *
     * @param context The context used to load textures.
     */
    public TextureManager(Context context)
    {
        this.context = context;
        textures = new SparseArray<Bitmap>();
        widths = new SparseIntArray();
        heights = new SparseIntArray();
    }

    /**
     * Loads all of the textures.
     */
    public void loadAll()
    {
        // Each ID here goes through loadTexture in array order; an image missing from this list
        // has no uploaded texture or recorded size unless loadTexture is called for it elsewhere.
        int[] textures = {
                R.drawable.column,
                R.drawable.brick_tile,
                R.drawable.torch,
                R.drawable.gear,
                R.drawable.smoke_black,
                R.drawable.flame_red,
                R.drawable.background_normal,
                R.drawable.background_move,
                R.drawable.background_rotate,
                R.drawable.background_fixed,
                R.drawable.background_trap,
                R.drawable.background_twin,
                R.drawable.background_seat,
                R.drawable.connection1,
                R.drawable.connection2,
                R.drawable.connection3,
                R.drawable.connection4,
                R.drawable.connection5,
                R.drawable.connection6,
                R.drawable.connection7,
                R.drawable.connection8,
                R.drawable.connection1glow,
                R.drawable.connection2glow,
                R.drawable.connection3glow,
                R.drawable.connection4glow,
                R.drawable.connection5glow,
                R.drawable.connection6glow,
                R.drawable.connection7glow,
                R.drawable.connection8glow,
                R.drawable.pattern_ankh,
                R.drawable.pattern_anubis,
                R.drawable.pattern_eye,
                R.drawable.pattern_scarab,
                R.drawable.pattern_ankh_illume,
                R.drawable.pattern_anubis_illume,
                R.drawable.pattern_eye_illume,
                R.drawable.pattern_scarab_illume,
                R.drawable.pattern_ankh_flare,
                R.drawable.pattern_anubis_flare,
                R.drawable.pattern_eye_flare,
                R.drawable.pattern_scarab_flare,
                R.drawable.scarabpuzzle1,
                R.drawable.scarabpuzzle2,
                R.drawable.scarabpuzzle3,
                R.drawable.scarabpuzzle4,
                R.drawable.scarabpuzzle5,
                R.drawable.scarabpuzzle6,
                R.drawable.scarabpuzzle7,
                R.drawable.scarabpuzzle8,
                R.drawable.scarabpuzzle9,
                R.drawable.anubispuzzle1,
                R.drawable.anubispuzzle2,
                R.drawable.anubispuzzle3,
                R.drawable.anubispuzzle4,
                R.drawable.anubispuzzle5,
                R.drawable.anubispuzzle6,
                R.drawable.anubispuzzle7,
                R.drawable.anubispuzzle8,
                R.drawable.anubispuzzle9,
                R.drawable.path_point,
                R.drawable.path_point_active,
                R.drawable.path_point_pulse,
        };

        for (int texture : textures)
        {
            loadTexture(texture);
        }
    }

    /**
     * Loads a texture.
     *
     * @param resourceID The integer ID of the texture resource to load.
     */
    public void loadTexture(int resourceID)
    {
        // A cached bitmap is reused, so calling this again for the same ID costs only the GL
        // upload, not another decode.
        Bitmap bitmap = textures.get(resourceID);

        if (bitmap == null)
        {
            // decodeResource returns null when the resource cannot be decoded as a bitmap, so each
            // ID passed here must name a bitmap drawable for the size lookups below to run.
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceID);
            textures.put(resourceID, bitmap);
            widths.put(resourceID, bitmap.getWidth());
            heights.put(resourceID, bitmap.getHeight());
        }

        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        // The resource ID itself is used as the texture name
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, resourceID);

        // Both filters are linear, and the minifying one does not use mipmaps, which matches
        // USE_MIPMAPS.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Uploads the bitmap as level 0 of whatever texture is currently bound, which is the one
        // bound under resourceID just above.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, USE_MIPMAPS ? GLES20.GL_LINEAR_MIPMAP_NEAREST : 0);

        // glGetError also reports a flag left by any earlier GL call, not only by texImage2D, and
        // reading it clears that flag.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR)
        {
            Util.error("texImage2D produced error code " + error);
        }
    }

    /**
     * Gets a texture's aspect ratio (width / height).
     *
     * @param resourceID The integer ID of the texture resource.
     */
    public float getAspect(int resourceID)
    {
        // Width over height in float, e.g. a 256x128 bitmap gives 2.0; for an ID never loaded both
        // lookups return 0, and float 0/0 yields NaN.
        return ((float)widths.get(resourceID)) / heights.get(resourceID);
    }

    /**
     * Gets a texture's width.
     *
     * @param resourceID The integer ID of the texture resource.
     */
    public int getWidth(int resourceID)
    {
        // Returns 0 for an ID that loadTexture has not processed.
        return widths.get(resourceID);
    }

    /**
     * Gets a texture's height.
     *
     * @param resourceID The integer ID of the texture resource.
     */
    public int getHeight(int resourceID)
    {
        return heights.get(resourceID);
    }
}
