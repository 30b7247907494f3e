/*
 * Keeps six smoke particles alive, replacing any that is unset or whose update reports true with a
 * new one at a random place and time, and draws them with additive blending.
 */
package com.beltarex.pharaohslock;

public class Smoke
{
    private static final int NUM_PARTICLES = 6;

    private int resource;
    private float w;
    private float h;
    private Particle[] particles;


    public Smoke(int res, float width, float height)
    {
        resource = res;
        w = width;
        h = height;
        particles = new Particle[NUM_PARTICLES];

        for (int i = 0; i < NUM_PARTICLES; ++i)
            particles[i] = null;
    }


    void render(float[] mvpMatrix, float width, float height, float z, float scale)
    {
        long now = System.currentTimeMillis();
        PuzzleRenderer.setAdditiveBlendFunc();

        for (int i = 0; i < NUM_PARTICLES; ++i)
        {
            if (particles[i] == null || particles[i].update(now))
                particles[i] = create(now, width, height, z, scale);

            // Alpha is multiplied by 20 after each update and before drawing.
            particles[i].a *= 20.f;
            particles[i].render(mvpMatrix);
        }
    }


    private Particle create(long now, float width, float height, float z, float scale)
    {
        // A particle starts up to 10 s after now and lives 5 to 15 s, the square root biasing
        // lifetimes toward the long end; x lies in the middle half of the width.
        long startTime = now + (int)(10000 * Math.random());
        int lifetime = 5000 + (int)(10000 * Math.sqrt(Math.random()));

        float x = width * (0.25f + 0.5f * (float)Math.random());
        float r = 360 * (float)Math.random();
        float tx = width * (float)(Math.sqrt(Math.random()) - 0.4);
        float ty = height * (float)Math.sqrt(Math.random());

        return new Particle(resource, w * scale, h * scale, startTime, lifetime, x, 0.0f, z, r, tx, ty, 0.0f);
    }
}
