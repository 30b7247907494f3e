package com.beltarex.pharaohslock;

import android.util.SparseArray;

import java.util.Vector;

/**
 * Levels where the tiles of a three-by-three picture are twisted around
 * gears until the picture is restored.
 */
public class TwistLevel extends Level
{
	// Puzzle properties
	private static final int ROWS = 3;
	private static final int COLS = 3;

	// Animation time (in MS)
	public static final int ANIMATION_TIME = 500; 

	// The original tiles (saved by index)
	private SparseArray<Tile> positions;

	// The twistable gears
	private int numGears;
	private int[] gearAngles;
	private long[] gearTimes;

	// Scarab puzzle pieces
	public static final int[] SCARAB_RESOURCES = {
		R.drawable.scarabpuzzle1,
		R.drawable.scarabpuzzle2,
		R.drawable.scarabpuzzle3,
		R.drawable.scarabpuzzle4,
		R.drawable.scarabpuzzle5,
		R.drawable.scarabpuzzle6,
		R.drawable.scarabpuzzle7,
		R.drawable.scarabpuzzle8,
		R.drawable.scarabpuzzle9
	};

	// Anubis puzzle pieces
	public static final int[] ANUBIS_RESOURCES = {
		R.drawable.anubispuzzle1,
		R.drawable.anubispuzzle2,
		R.drawable.anubispuzzle3,
		R.drawable.anubispuzzle4,
		R.drawable.anubispuzzle5,
		R.drawable.anubispuzzle6,
		R.drawable.anubispuzzle7,
		R.drawable.anubispuzzle8,
		R.drawable.anubispuzzle9
	};

	/**
	 * This class represents a tile of a twistable level.
	 */
	private class TwistTile extends Tile
	{
		public TwistTile(int resourceID)
		{
			this.canMove = false;
			this.canRotate = false;
			this.canTwist = true;

			numResources = 1;
			hilighted = new boolean[numResources];
			for (int i = 0; i < numResources; i++)
			{
				hilighted[i] = false;
			}

			resources = new int[numResources];
			resources[0] = resourceID;

			orientations = new int[numResources];
			orientations[0] = 0;
		}
	}

	/**
	 * Creates the level to play, using information from the given LevelInfo object.
	 * @param info The metadata for the level to load.
	 */
	public TwistLevel(LevelInfo info)
	{
		super(info);

		// Position size is fixed for these
		info.rows = ROWS;
		// Rows and columns must be set before numGears is computed below, because that computation
		// reads them.
		info.cols = COLS;

		positions = new SparseArray<Tile>();

		// Any twist name other than the two checked below keeps the scarab pieces.
		int[] resources = SCARAB_RESOURCES;

		if (info.twist.equals("scarab"))
		{
			resources = SCARAB_RESOURCES;
		}
		else if (info.twist.equals("anubis"))
		{
			resources = ANUBIS_RESOURCES;
		}

		Vector<Tile> tiles = new Vector<Tile>();
		for (int i = 0; i < ROWS * COLS; i++)
		{
			tiles.add(new TwistTile(resources[i]));
			// positions records each piece at its solved index before scrambling, and
			// updateProgress compares against it.
			positions.put(i, tiles.get(i));
		}

		scrambleTwists(tiles, ROWS, COLS, info.swaps);
		grid = new Grid(tiles, ROWS, COLS, info.canRotate());

		// Set up the twists
		numGears = (info.rows - 1) * (info.cols - 1);
		gearAngles = new int[numGears];
		gearTimes = new long[numGears];

		for (int i = 0; i < numGears; i++)
		{
			gearAngles[i] = 0;
			// A time of 0 lies far in the past, so no gear animates at the start.
			gearTimes[i] = 0;
		}

		// Progress is checked once after scrambling, so a scramble that leaves the picture solved
		// marks the level complete at once.
		updateProgress(null);
	}

	/**
	 * Twists a group of four tiles, starting with the top-left tile.
	 *
	 * @param topLeftTileIndex index of the four-tile group to twist.
	 */
	public void twist(int topLeftTileIndex)
	{
		// Find the gear
		int row = topLeftTileIndex / info.cols;
		int col = topLeftTileIndex % info.cols;
		// Valid only for a tile outside the last row and last column. Example: index 4 is row 1,
		// col 1, giving gear 3.
		int gear = col + (info.cols - 1) * row;

		// Adding 270 mod 360 turns the gear back 90 degrees per twist: 0, 270, 180, 90, 0.
		gearAngles[gear] = (gearAngles[gear] + (4 - 1) * 90) % 360;
		gearTimes[gear] = System.currentTimeMillis();
	}

	/**
	 * Renders the grid of tiles and gears for the level.
	 *
	 * @param view The view matrix.
	 */
	@Override
	public void render(float[] view)
	{
		super.render(view);

		PuzzleRenderer.setAlphaBlendFunc();

		long ms = System.currentTimeMillis();

		// Show the gears
		int gear = 0;
		for (int row = 0; row < ROWS - 1; row++)
		{
			for (int col = 0; col < COLS - 1; col++)
			{
				Tile topLeftTile = grid.getTileOnGrid(col, row);
				Tile topRightTile = grid.getTileOnGrid(col + 1, row);
				Tile bottomLeftTile = grid.getTileOnGrid(col, row + 1);

				// The gear sits at the centre of its four tiles and is sized by half the spacing
				// between them.
				float x = (grid.getTileX(topLeftTile) + grid.getTileX(topRightTile)) / 2.0f;
				float y = (grid.getTileY(topLeftTile) + grid.getTileY(bottomLeftTile)) / 2.0f;
				float sizeX = (grid.getTileX(topRightTile) - grid.getTileX(topLeftTile)) / 2.0f;
				float sizeY = (grid.getTileY(topLeftTile) - grid.getTileY(bottomLeftTile)) / 2.0f;

				// Show the connecting gear
				int rotation = gearAngles[gear];
				if (ms - gearTimes[gear] < ANIMATION_TIME)
				{
					// Eases from the previous angle to the new one over ANIMATION_TIME. Example:
					// with 270 stored, 250 ms after the twist adds 45, so the gear is drawn at
					// 315.
					rotation += (int) (90.0f - (90.0f * (float) (ms - gearTimes[gear]) / ANIMATION_TIME));
				}
				Texture.drawImage(R.drawable.gear, view, x, y, 5.0f, rotation, sizeX, sizeY, null, 1.0f);

				gear++;
			}
		}
	}

	/**
	 * Checks whether the picture has been restored, and marks the level complete if so.
	 */
	@Override
	public void updateProgress(Tile without)
	{
		// Check if the current arrangement of tiles matches the original
		for (int row = 0; row < info.rows; row++)
		{
			for (int col = 0; col < info.cols; col++)
			{
				Tile tile = grid.getTileOnGrid(col, row);

				// Tile does not override equals, so this compares object identity. Every cell must
				// hold its original tile object, unrotated. The tile passed as without, when found on
				// the grid, forces a not-complete result.
				if (!tile.equals(positions.get(row * info.cols + col)) || tile.angle != 0 || tile == without)
				{
					return;
				}
			}
		}

		complete = true;
	}
}
