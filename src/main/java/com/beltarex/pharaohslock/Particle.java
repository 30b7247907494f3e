/*
 * A short-lived sprite that drifts and spins at fixed rates while its alpha fades in and out.
 * Callers update it each frame and drop it once update returns true.
 */
package com.beltarex.pharaohslock;

class Particle {
	private int resource;
	private float w;
	private float h;
	private long birth;
	private long tick;
	private int lifetime;

	public float x;
	public float y;
	public float z;
	public float r;
	private float dx;
	private float dy;
	private float dr;

	public float a;

	public Particle(int res, float width, float height, long timestamp,
			int time, float px, float py, float pz, float pr, float pdx,
			float pdy, float pdr) {
		resource = res;
		w = width;
		h = height;
		birth = timestamp;
		tick = timestamp;
		lifetime = time;
		x = px;
		y = py;
		z = pz;
		r = pr;
		dx = pdx;
		dy = pdy;
		dr = pdr;
		a = 0.0f;
	}

	public boolean update(long timestamp) {
		if (timestamp > birth + lifetime) {
			return true;
		} else {
			float elapsedNormalized = (float)(timestamp - birth) / (float)lifetime;
			// The step scales by frame time over lifetime, so dx is the total drift over the whole
			// life. For example, with lifetime 1000, dx 50 and a 20 ms frame, x moves by 1.
			float mult = (float)(timestamp - tick) / (float)lifetime;
			x += dx * mult;
			y += dy * mult;
			r += dr * mult;
			// Alpha follows half a sine wave: 0 at birth, 1 at mid-life, 0 at the end.
			a = (float)Math.sin(Math.PI * elapsedNormalized);
			tick = timestamp;
			return false;
		}
	}

	public void render(float[] viewProjection) {
		float[] colorMult = {1.0f, 1.0f, 1.0f, a};
		Texture.drawImage(resource, viewProjection, x, y, z, r, w, h, colorMult, 1.0f);
	}
}
