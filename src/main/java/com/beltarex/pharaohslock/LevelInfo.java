/*
 * Holds one puzzle level's layout, limits and saved player stats, and converts levels to and from
 * a line-based text format. parseLevelInfo reads blocks between "begin level" and "end level" into
 * objects keyed by getId. formatToSave writes a level back using the same keywords, so its output
 * parses again. The stats fields are not written to that text and are filled by other code that
 * shares the map.
 */
package com.beltarex.pharaohslock;

import java.util.Collections;
import java.util.TreeMap;
import java.util.Vector;

public class LevelInfo
{
  public static final int GATE_TUTORIAL = 0;
  public static final int GATE_1 = 1;
  public static final int GATE_12 = 12;
  public static final int GATE_BONUS = 13;
  public static final int GATE_CUSTOM = 14;
  public static final int GATE_INVALID = -1;

  /**
   * Packs gate and index into one key; gate 2, index 5 gives 2053. Keys stay distinct only while
   * index is below 1024, and because they sort by gate first, a TreeMap keyed this way iterates
   * gate by gate in index order.
   */
  public static int getId (int gate, int index)
  {
    return gate * 1024 + index;
  }

  public int getId ()
  {
    return getId (gate, index);
  }

  int gate = -1;
  int index = -1;
  int seed = 0;
  int cols = 0;
  int rows = 0;
  int segments = 0;
  int rotations = 0;
  int swaps = 0;
  int startPin = 0;
  int startY = 0;
  int startX = 0;
  int endPin = 0;
  int endY = 0;
  int endX = 0;
  int countdown = 0;
  boolean custom = true;
  String name = "";
  String type = "";
  String twist = "";
  String hint = null;

  Vector<String> tiles = new Vector<String> ();

  // saved stats
  boolean unlocked = false;
  boolean complete = false;
  int bestTime = 0;
  int leastMoves = 0;

  /**
   * A level with zero swaps is perfect once complete; otherwise, with swaps 4, a best of 4 moves
   * is perfect and 5 is not.
   */
  public boolean isPerfect ()
  {
    return  
      gate != GATE_TUTORIAL &&
      complete && 
      (leastMoves <= swaps || swaps == 0);
  }

  public boolean canRotate ()
  {
    return false;
  }

  /**
   * The parser calls this only when no nonzero seed was read; rows 3, cols 4, swaps 2, rotations 0
   * and segments 5 give 14.
   */
  private void generateSeed ()
  {
    seed = rows + cols + swaps + rotations + segments;
  }

  public void dump ()
  {
    String s = "";
    for (String tile : tiles)
    {
      s += "\n\t\t" + tile;
    }
    Util.debug ("Level " + gate + ":" + index + " \"" + name + "\" type=" + type);
    Util.debug ("\thint=" + hint);
    Util.debug ("\trows=" + rows + " cols=" + cols + " swaps=" + swaps);
    Util.debug ("\trotations=" + rotations + " segments=" + segments);
    Util.debug ("\ttiles=" + s);
  }

  /**
   * Optional lines appear only when they apply: countdown when nonzero, hint when non-empty, and
   * segments, start and end only for type path. An empty name is written as "name " and trimmed
   * back to "name", which the parser maps to a blank name.
   */
  public String formatToSave () 
  {
    String s = "begin level\n";
    s += String.format ("\tgate %d\n", gate);
    s += String.format ("\tindex %d\n", index);
    s += String.format ("\tname %s\n", name);
    s += String.format ("\ttype %s\n", type);
    s += String.format ("\trows %d\n", rows);
    s += String.format ("\tcols %d\n", cols);
    s += String.format ("\tswaps %d\n", swaps);
    s += String.format ("\trotations %d\n", rotations);
    s += String.format ("\tseed %d\n", seed);
    if (countdown != 0)
      s += String.format ("\tcountdown %d\n", countdown);

    if (type.equals ("path"))
      s += String.format ("\tsegments %d\n", segments);
    if (hint != null && hint.length () > 0)
      s += String.format ("\thint %s\n", hint);
    if (type.equals ("path"))
    {
      s += String.format ("\tstart %d %d %d\n", startX, startY, startPin);
      s += String.format ("\tend %d %d %d\n", endX, endY, endPin);
    }
    if (type.equals ("twist"))
      s += "\ttwist " + twist + "\n";
    // Tiles are written in the row-major order k + cols * j, one row per line, which the parser
    // rebuilds by appending words in sequence. The local index is the tile position and shadows
    // the level's field. With fewer than rows * cols tiles, output stops at the last tile.
    if (tiles.size () > 0)
    {
      s += "\tbegin tiles";
      for (int j = 0; j < rows; j++)
      {
        for (int k = 0; k < cols; k++)
        {
          int index = k + cols * j;
          if (index >= tiles.size ())
            break;
          if (k == 0)
            s += "\n\t";
          s += "\t" + tiles.get (index);
        }
      }
      s += "\n\tend tiles\n";
    }

    s += "end level\n\n";
    return s;
  }  

  /**
   * Adds the parsed levels to the given map, or to a new map when it is null, so a second call can
   * layer levels over an earlier result. Problems are logged and the line is skipped, but a
   * non-numeric value for a numeric keyword throws NumberFormatException from Integer.parseInt.
   */
  public static TreeMap<Integer, LevelInfo> parseLevelInfo (
    TreeMap<Integer, LevelInfo> levels,
    String str)
  {
    if (levels == null)
      levels = new TreeMap<Integer, LevelInfo> ();

    LevelInfo li = null;
    boolean withinTilesSection = false;

    for (String line : str.split ("[\\r\\n]+"))
    {

      line = line.trim ();

      // Because the line is trimmed first, a blank line splits into one empty word and is skipped
      // here.
      String[] w = line.split ("[\\s\\t]+");
      if (w.length == 0 || w[0].equals ("") || w[0].startsWith ("#"))
      {
        // blank line or comment, skip it
        continue;
      }

      if (w[0].equals ("begin") && w.length == 2 && w[1].equals ("level"))
      {
        // going to start a new level, make a new object
        li = new LevelInfo ();
        continue;
      }
      if (li == null)
      {
        Util.error ("Line should be in level section: " + line);
        continue;
      }

      // This is checked before tile data, so it closes the level even inside an open tiles
      // section. The tile count must be 0 or rows * cols, for example 12 for 3 by 4, but a
      // mismatch or a duplicate id is only logged, and the level still replaces any level with the
      // same id.
      if (w[0].equals ("end") && w.length == 2 && w[1].equals ("level"))
      {
        // done with level, add the level to the main list
        if (li.tiles.size () != 0 && li.tiles.size () != li.rows * li.cols)
        {
          Util.error ("Wrong number of tiles");
        }
        if (levels.get (li.getId ()) != null)
        {
          Util.error ("Multiple levels with id " + li.getId ());
        }
        if (withinTilesSection)
        {
          Util.error ("Unterminated tiles section");
          withinTilesSection = false;
        }
        if (li.seed == 0)
          li.generateSeed ();
        // A gate or index left at -1 keeps the level out of the map.
        if (li.gate >= 0 && li.index >= 0)
          levels.put (li.getId (), li);
        else
          Util.error ("Level must set gate and index");
        li = null;
        continue;
      }

      else if (w[0].equals ("begin") && w.length == 2 && w[1].equals ("tiles"))
      {
        // give subsequent data lines to the tiles section of the level info
        withinTilesSection = true;
        continue;
      }
      else if (w[0].equals ("end") && w.length == 2 && w[1].equals ("tiles"))
      {
        // done with tiles section
        withinTilesSection = false;
        continue;
      }

      // Each word becomes one tile in reading order, so a row may span any number of lines.
      if (withinTilesSection)
      {
        Collections.addAll (li.tiles, w);
      }
      else if (w[0].equals ("type") && w.length == 2)
      {
        // level type, e.g. "path" or "twist"
        li.type = w[1];
      }
      else if (w[0].equals ("name") && w.length >= 2)
      {
        // the level name
        String sub = line.subSequence (w[0].length () + 1, line.length ()).toString ();
        // Only one separator after the keyword was skipped, so trimming removes the rest while the
        // name's inner spaces stay as written.
        sub = sub.trim ();
        li.name = sub;
      }
      else if (w[0].equals ("name") && w.length == 1)
      {
        // blank level name
        li.name = "";
      }
      else if (w[0].equals ("hint") && w.length >= 2)
      {
        // hint for the level
        li.hint = line.subSequence (w[0].length () + 1, line.length ()).toString ();
        li.hint = li.hint.trim ();
      }
      else if (w[0].equals ("gate") && w.length == 2)
      {
        // level's id gate
        li.gate = Integer.parseInt (w[1]);
      }
      else if (w[0].equals ("index") && w.length == 2)
      {
        // level's id index
        li.index = Integer.parseInt (w[1]);
      }
      else if (w[0].equals ("countdown") && w.length == 2)
      {
        // goal countdown, if any
        li.countdown = Integer.parseInt (w[1]);
      }
      else if (w[0].equals ("seed") && w.length == 2)
      {
        // seed for the level
        li.seed = Integer.parseInt (w[1]);
      }
      else if (w[0].equals ("rows") && w.length == 2)
      {
        // number of rows of tiles
        li.rows = Integer.parseInt (w[1]);
      }
      else if (w[0].equals ("cols") && w.length == 2)
      {
        // number of columns of tiles
        li.cols = Integer.parseInt (w[1]);
      }
      else if (w[0].equals ("swaps") && w.length == 2)
      {
        // number of swaps the player can do
        li.swaps = Integer.parseInt (w[1]);
      }
      else if (w[0].equals ("segments") && w.length == 2)
      {
        // number of segments to tiles on path
        li.segments = Integer.parseInt (w[1]);
      }
      else if (w[0].equals ("rotations") && w.length == 2)
      {
        // number of rotations available
        li.rotations = Integer.parseInt (w[1]);
      }
      else if (w[0].equals ("twist") && w.length == 2)
      {
        // description of how the puzzle is twisted
        li.twist = w[1];
      }
      else if (w[0].equals ("start") && w.length == 4)
      {
        // (x, y) and pin of start point
        li.startX = Integer.parseInt (w[1]);
        li.startY = Integer.parseInt (w[2]);
        li.startPin = Integer.parseInt (w[3]);
      }
      else if (w[0].equals ("end") && w.length == 4)
      {
        // (x, y) and pin of end point
        li.endX = Integer.parseInt (w[1]);
        // A four-word end line holds x, y and pin, which is how it differs from the two-word "end
        // level" and "end tiles" lines matched earlier.
        li.endY = Integer.parseInt (w[2]);
        li.endPin = Integer.parseInt (w[3]);
      }
      else
      {
        Util.error ("Error on line: " + line);
      }
    }

    // A level still open when input ends is not added.
    if (li != null)
      Util.error ("Unterminated level section");

    return levels;
  } 

}
