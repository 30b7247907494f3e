/*
 * Runs timed, eased tweens of position, rotation and scale on Tile objects. The move, rotate and
 * scale methods enqueue them, and a frame loop calls animate to advance each one and drop finished
 * ones. Every access is synchronized on the list, so enqueuing and animating may run on different
 * threads.
 */
package com.beltarex.pharaohslock;

import java.util.Iterator;
import java.util.Vector;

public class AnimationQueue {

	private static final boolean SLOW_ANIMATION = false;

	private final Vector<AnimationObject> queue = new Vector<AnimationObject>();

	/**
	 * dx, dy, dz, dr and ds are the totals to apply. x, y, z, r and s hold how much has been added
	 * to the tile so far, so several animations on one tile add together.
	 */
	private class AnimationObject {
		Tile moveable;
		long start;
		long end;
		long length;
		float s, dx, dy, dz, dr, ds, x, y, z;
		int r;
		public AnimationObject(Tile moveable, long delay, long length, float dx, float dy, float dz, float dr, float scale) {
			moveable.removeProgressHilighting();
			this.moveable = moveable;
			this.length = length;
			this.start = System.currentTimeMillis() + delay;
			this.end = start + length;
			this.dx = dx;
			this.dy = dy;
			this.dz = dz;
			this.dr = dr;
			this.ds = scale;
			this.x = this.y = this.s = this.z = this.r = 0;
		}
		// Return true if animation is complete
		public boolean update(long time) {
			boolean done = false;
			if (time >= start) {
				// once the end time is reached the full remaining amount is applied
				float progress = 1.0f;
				if (time < end)
					progress = Util.smootherstep((float)(time - start) / (float)length);
				if (progress > 0.01) {
					// Only the change since the last update is added: with dx 10 and progress 0.3
					// then 0.7, the tile moves 3 then 4.
					moveable.x += dx * progress - x;
					moveable.y += dy * progress - y;
					moveable.z += dz * progress - z;
					moveable.scale += ds * progress - s;
					// The tracked r is the truncated cumulative rotation, so truncation never
					// builds up. The next line maps negatives into 0..359, so -20 becomes 340.
					moveable.angle = (moveable.angle + (int) (dr * progress - r)) % 360;
					if (moveable.angle < 0) moveable.angle += 360;
					x = dx * progress;
					y = dy * progress;
					z = dz * progress;
					s = ds * progress;
					r = (int)(dr * progress);
				}
				if (time >= end)
					done = true;
			}
			return done;
		}
	}

	public void moveBy(Tile moveable, long delay, long length, float dx, float dy, float dz) {
		synchronized(queue) {
			queue.add(new AnimationObject(moveable, delay, length, dx, dy, dz, 0, 0));
		}
	}

	/**
	 * The remainder of every pending animation on the tile is subtracted. With the tile at x 4 and
	 * 6 of a dx of 10 still pending, moveTo 20 gives a delta of 10, and 4 + 6 + 10 = 20.
	 */
	public void moveTo(Tile moveable, long delay, long length, float x, float y, float z) {
		synchronized(queue) {
			// If the move command cancels an existing move command
			// remove the effective movement amount of the old
			// command from the new command.
			for (AnimationObject animation : queue) {
				if (moveable == animation.moveable) {
					x -= animation.dx - animation.x;
					y -= animation.dy - animation.y;
					z -= animation.dz - animation.z;
				}
			}
			queue.add(new AnimationObject(moveable, delay, length, x - moveable.x, y - moveable.y, z - moveable.z, 0, 0));
		}
	}

	public void rotateBy(Tile moveable, long delay, long length, float dr) {
		synchronized(queue) {
			queue.add(new AnimationObject(moveable, delay, length, 0, 0, 0, dr, 0));
		}
	}

	// NOTE: unlike scaleTo, pending scale animations on the same tile are not
	// taken into account here.
	@Deprecated public void scaleBy(Tile moveable, long delay, long length, float scale) {
		synchronized(queue) {
			queue.add(new AnimationObject(moveable, delay, length, 0, 0, 0, 0, scale));
		}
	}

	public void scaleTo(Tile moveable, long delay, long length, float scale) {
		synchronized(queue) {
			for (AnimationObject animation : queue) {
				if (moveable == animation.moveable) {
					scale -= animation.ds - animation.s;
				}
			}
			queue.add(new AnimationObject(moveable, delay, length, 0, 0, 0, 0, scale - moveable.scale));
		}
	}

	public void animate(long time) {
		synchronized(queue) {
			Iterator<AnimationObject> iter = queue.iterator();
			while (iter.hasNext()) {
				AnimationObject animation = iter.next();
				if (animation.update(time))
					iter.remove();
			}
		}
	}

	public boolean isEmpty() {
		synchronized(queue) {
			return queue.isEmpty();
		}
	}

	// finish all in-flight animations immediately
	public void flush() {
		// Long.MAX_VALUE is past every end, so each animation jumps to progress 1 and is removed
		// in this one pass.
		animate(Long.MAX_VALUE);
	}
}
