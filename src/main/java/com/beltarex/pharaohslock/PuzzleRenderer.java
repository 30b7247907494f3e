/*
 * Draws the puzzle scene on the GL thread: a brick row, mirrored pillars with torches and flames,
 * smoke, the level, and full-screen overlays for fade-in, fade-out and the trap flash. The
 * activity sets fade and trap timestamps through the start and cancel methods, and each frame
 * compares them with the wall clock. Frames more than 30 ms apart are counted; once
 * MAX_SLOW_FRAMES are reached smoke is skipped, and at twice that the flames are skipped too.
 */
package com.beltarex.pharaohslock;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PuzzleRenderer implements GLSurfaceView.Renderer {
	public static final int FADE_DURATION = 2000;
	public static final int TRAP_DURATION = 500;
	private static final int SLOW_FRAME_MIN_TIME = 30;
	private static final int MAX_SLOW_FRAMES = 30;
	/**
	 * Z depths: with the orthographic projection and GL_LEQUAL depth test, larger values are drawn
	 * in front, so the fade overlay at 10 covers everything.
	 */
	private static final float BACKGROUND_LAYER = -9.0f;
	private static final float TORCH_LAYER = -6.0f;
	private static final float FLAME_LAYER = -7.0f;
	private static final float SMOKE_LAYER = -5.0f;
	private static final float FADE_LAYER = 10.0f;
	private static final float BORDER_LAYER = -8.0f;
	
	private Level level = null;
	private Grid grid = null;
	private TextureManager textures;
	private AnimationQueue queue;
	private Flame leftFlame;
	private Flame rightFlame;
	private Smoke smoke;
	private int dpi;
	private int width;
	private int height;
	private long lastFrameTime;
	private int slowFrameCount;
	/**
	 * Millisecond timestamps; fadeOutStart -1 means no fade-out and 1 means one that ended long
	 * ago.
	 */
	private long fadeInStart;
	private long fadeOutStart;
	/**
	 * Zero puts the trap window far in the past, so no flash is drawn.
	 */
	private long trapStart;
	private float[] projectionMatrix;
	
	public PuzzleRenderer(TextureManager textures, AnimationQueue queue, int dpi) {
		this.textures = textures;
		this.queue = queue;
		this.dpi = dpi;
		width = 1;
		height = 1;
		lastFrameTime = 0;
		slowFrameCount = 0;
		trapStart = 0;
		projectionMatrix = new float[16];
		cancelFadeOut();
		startFadeIn();
	}
	
	public static void setAlphaBlendFunc() {
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}
	
	public static void setAdditiveBlendFunc() {
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
	}
	
	/**
	 * Uses the last known surface size, 1x1 before the first onSurfaceChanged, which sets the grid
	 * up again with height/11 vertical padding.
	 */
	public void setLevel(Level level) {
		this.level = level;
		grid = level != null ? level.getGrid() : null;
		
		if (grid != null) grid.setup(dpi, width, height,
				0, 0, (int)(width / 7.5), (int)(width / 7.5));
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		textures.loadAll();
		
		// Each flame is as wide as the torch, with height from the flame texture's aspect ratio
		// (width / aspect).
		leftFlame = new Flame(R.drawable.flame_red,
				textures.getWidth(R.drawable.torch),
				textures.getWidth(R.drawable.torch) / textures.getAspect(R.drawable.flame_red));
		rightFlame = new Flame(R.drawable.flame_red,
				textures.getWidth(R.drawable.torch),
				textures.getWidth(R.drawable.torch) / textures.getAspect(R.drawable.flame_red));
		smoke = new Smoke(R.drawable.smoke_black,
				textures.getWidth(R.drawable.smoke_black),
				textures.getHeight(R.drawable.smoke_black));
		
		Texture.initShaders();
		
		// Set the clear color to black
		GLES20.glClearColor(0, 0, 0, 1);
		
		// Enable blending for alpha
		GLES20.glEnable(GLES20.GL_BLEND);
		
		// enable depth test
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glClearDepthf(1);
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		
		int vPadding = (int)(height / 11.0f);
		int hPadding = (int)(width / 7.5f);
		
		if (grid != null)
			grid.setup(dpi, width, height, vPadding, vPadding, hPadding, hPadding);
		
		// Adjust the viewport based on geometry changes,
		// such as screen rotation
		GLES20.glViewport(0, 0, width, height);
		
		// One unit per pixel with the origin bottom-left and z from -20 to 20.
		Matrix.orthoM(projectionMatrix, 0, 0, width, 0, height, -20, 20);
		Matrix.translateM(projectionMatrix, 0, 0, 0, -10);
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		long frameStart = System.currentTimeMillis();
		
		if (queue != null) queue.animate(frameStart);
		// A frame counts as slow when more than 30 ms passed since the previous one; the count is
		// never lowered, so dropped effects stay off.
		if (lastFrameTime != 0 && frameStart - lastFrameTime > SLOW_FRAME_MIN_TIME)
			slowFrameCount++;
		
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		
		drawBackdrop();
		if (level != null) {
			drawSmoke();
			// The level gets its own copy of the projection matrix.
			level.render(projectionMatrix.clone());
			drawFade();
		}
		
		lastFrameTime = frameStart;
	}
	
	public void startFadeIn() {
		fadeInStart = System.currentTimeMillis();
	}
	
	public void startFadeOut() {
		fadeOutStart = System.currentTimeMillis();
	}
	
	public void cancelFadeOut() {
		fadeOutStart = -1;
	}
	
	public void setFadeOut() {
		fadeOutStart = 1;
	}
	
	public void startTrap() {
		trapStart = System.currentTimeMillis();
	}
	
	public boolean isFadeOutDone() {
		return fadeOutStart > 0 && System.currentTimeMillis() > fadeOutStart + FADE_DURATION;
	}
	
	private void drawBackdrop() {
		float pillarWidth = textures.getWidth(R.drawable.column);
		float pillarHeight = textures.getHeight(R.drawable.column);
		// Fits the pillar to 1.4 times the screen height or a third of the width, whichever is
		// smaller: 1080x1920 with a 200x1000 column gives min(2.688, 1.8) = 1.8, so each pillar is
		// 360 px wide.
		float pillarScale = Math.min(height * 1.4f / pillarHeight, width / 3.0f / pillarWidth);
		pillarWidth *= pillarScale;
		pillarHeight *= pillarScale;
		
		float torchLeft = pillarWidth * 0.27f;
		float torchTop = height - pillarHeight * 0.37f;
		float torchWidth = textures.getWidth(R.drawable.torch) * pillarScale;
		float torchHeight = textures.getHeight(R.drawable.torch) * pillarScale;
		float torchCenter = torchTop + torchHeight / 2;
		
		float tw = textures.getWidth(R.drawable.brick_tile) * pillarScale;
		float th = textures.getHeight(R.drawable.brick_tile) * pillarScale;
		
		PuzzleRenderer.setAlphaBlendFunc();
		
		// bg pattern
		float x = tw / 2;
		// Lays one row of bricks along the top from x = tw/2 until past the right edge; the
		// do-while always draws at least one tile.
		do {
			Texture.drawImage(R.drawable.brick_tile, projectionMatrix,
					x, height - th / 2, BACKGROUND_LAYER, 0,
					tw, th, null, 1.0f);
			x += tw;
		} while (x < width + tw / 2);
		
		// pillars
		Texture.drawImage(R.drawable.column, projectionMatrix,
				pillarWidth / 2, height - pillarHeight / 2, BORDER_LAYER, 0,
				pillarWidth, pillarHeight, null, 1.0f);
		// A negative width mirrors the right pillar, which reverses its winding, hence no culling.
		Texture.drawImageWithoutCulling(R.drawable.column, projectionMatrix,
				width - pillarWidth / 2, height - pillarHeight / 2, BORDER_LAYER, 0,
				-pillarWidth, pillarHeight, null, 1.0f);
		
		// flames
		if (slowFrameCount < 2 * MAX_SLOW_FRAMES) {
			leftFlame.render(projectionMatrix, torchLeft, torchCenter, FLAME_LAYER, pillarScale);
			rightFlame.render(projectionMatrix, width - torchLeft, torchCenter, FLAME_LAYER, pillarScale);
		}
		
		PuzzleRenderer.setAlphaBlendFunc();
		
		// torches
		Texture.drawImage(R.drawable.torch, projectionMatrix,
				torchLeft, torchTop, TORCH_LAYER, 0,
				torchWidth, torchHeight, null, 1.0f);
		Texture.drawImage(R.drawable.torch, projectionMatrix,
				width - torchLeft, torchTop, TORCH_LAYER, 0,
				torchWidth, torchHeight, null, 1.0f);
	}
	
	private void drawSmoke() {
		// skip when frames are slow or on Android below 2.3
		if (slowFrameCount < MAX_SLOW_FRAMES && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			PuzzleRenderer.setAlphaBlendFunc();
			float smokeScale = 1.4f * height / textures.getHeight(R.drawable.smoke_black);
			smoke.render(projectionMatrix, width, height, SMOKE_LAYER, smokeScale);
		}
	}
	
	private void drawFade() {
		Texture square = Texture.get();
		long now = System.currentTimeMillis();
		float[] modelMatrix = projectionMatrix.clone();
		Matrix.translateM(modelMatrix, 0, width / 2, height / 2, FADE_LAYER);
		Matrix.scaleM(modelMatrix, 0, width, height, 1);
		
		// fade in
		if (fadeInStart > 0 && now - fadeInStart < FADE_DURATION) {
			PuzzleRenderer.setAlphaBlendFunc();
			// Black overlay fading linearly from 1 to 0: at 500 ms alpha is 0.75.
			float alpha = 1.0f - (now - fadeInStart) / (float)FADE_DURATION;
			float[] color = new float[]{0, 0, 0, alpha};
			square.renderColor(modelMatrix, color);
		}
		
		// fade out
		if (fadeOutStart > 0) {
			float alpha;
			if (now - fadeOutStart < FADE_DURATION) {
				// For the first two thirds of the fade the sine is positive, so alpha is negative
				// and a white additive flash of strength 0.3*sin is drawn; at a third, alpha is -1
				// and the flash peaks at 0.3. In the last third black rises to alpha 1 at the end
				// and stays there.
				alpha = (float)-Math.sin(1.5 * Math.PI * (now - fadeOutStart) / (double)FADE_DURATION);
			}
			else alpha = 1;
			
			if (alpha > 0) {
				PuzzleRenderer.setAlphaBlendFunc();
				float[] color = new float[]{0, 0, 0, alpha};
				square.renderColor(modelMatrix, color);
			}
			else {
				PuzzleRenderer.setAdditiveBlendFunc();
				float[] color = new float[]{1, 1, 1, -0.3f * alpha};
				square.renderColor(modelMatrix, color);
			}
		}
		
		// trap flash
		if (now - trapStart < TRAP_DURATION) {
			PuzzleRenderer.setAdditiveBlendFunc();
			// A red half-sine flash peaking at 0.5 halfway through TRAP_DURATION (250 ms).
			float alpha = 0.5f * (float)Math.sin(Math.PI * (now - trapStart) / (double)TRAP_DURATION);
			float[] color = new float[]{0.8f, 0, 0, alpha};
			square.renderColor(modelMatrix, color);
		}
	}
}
