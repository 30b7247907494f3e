/*
 * Draws a flame as a fixed pool of 20 particles. Each particle is created on first render and
 * replaced whenever its update reports true. Replacements are tilted at most pi/20 from vertical.
 */
package com.beltarex.pharaohslock;

public class Flame {

	private static final int NUM_PARTICLES = 20;

	private int resource;
	private float w, h;
	private Particle[] particles;

	public Flame(int resource, float w, float h) {
		this.resource = resource;
		this.w = w;
		this.h = h;
		this.particles = new Particle[NUM_PARTICLES];
		for (int i = 0; i < NUM_PARTICLES; i++)
			this.particles[i] = null;
	}

	void render(float[] modelViewMatrix, float x, float y, float z, float scale) {
		long t = System.currentTimeMillis();

		PuzzleRenderer.setAdditiveBlendFunc();
		for (int i = 0; i < NUM_PARTICLES; i++) {
			if (particles[i] == null || particles[i].update(t))
				particles[i] = create(t, x, y, z, scale);

			// cull particles which are out of view
			if (particles[i].y >= y - h * scale)
				particles[i].render(modelViewMatrix);
		}
	}

	private Particle create(long t, float x, float y, float z, float scale) {
		// A random start delay of up to 999 ms and a lifetime of 500 to 999 ms keep the pool from
		// moving in step.
		long startTime = t + (int)(1000 * Math.random());
		int lifetime = 500 + (int)(500 * Math.random());
		double angle = Math.PI / 10 * (Math.random() - 0.5);
		float dx = 1.5f * h * (float)Math.sin(angle);
		float dy = 1.5f * h * (float)Math.cos(angle) - 2.0f * Math.abs(dx);
		float dr = 120.0f * ((float)Math.random() - 0.5f);
		// Particles start half a scaled height below y. Size and velocity are scaled, but the spin
		// dr is not.
		return new Particle(resource, w * scale, h * scale, startTime, lifetime, x, y - h * scale / 2.0f, z, 0, dx * scale, dy * scale, dr);
	}
}
