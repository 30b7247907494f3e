/*
 * Loads the built-in levels from a raw resource, layers custom levels from shared preferences over
 * them, and keeps scores and unlock state in step with those preferences. All levels live in one
 * TreeMap keyed by LevelInfo.getId, so every scan runs in gate and then index order. A change to
 * completion or scores is written to preferences and followed by refreshUnlockedLevels, which
 * recomputes every unlocked flag and both counters from scratch.
 */
package com.beltarex.pharaohslock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.TreeMap;

public class LevelManager
{
  /**
   * With 10 levels in gate 3, gate 4 opens once 6 are complete.
   */
  public static final float GATE_COMPLETION_RATIO = 0.6f;
  public static final int BONUS_PER_LEVELS = 3;
  private Context context;
  public TreeMap<Integer, LevelInfo> levels;
  public int numUnlockedGates;
  public int numUnlockedBonus;
  public static final int NUM_GATES = 15;


  /**
   * Order matters here. Built-in levels are flagged as not custom first. Custom levels keep the
   * default custom flag and replace built-ins that have the same id. Stats are loaded last so they
   * apply to the final set.
   */
  public LevelManager (Context context)
  {
    this.context = context;

    // reset unlock counters
    numUnlockedGates = 0;
    numUnlockedBonus = 0;

    // read level info from internal level file, parse it into objects
    String str = readRawFile (R.raw.puzzle_levels);
    levels = LevelInfo.parseLevelInfo (null, str);
    if (str == null)
    {
      Util.error ("Failed to load internal levels!");
    }
    else
    {
      for (LevelInfo li : levels.values ())
        li.custom = false;

      // if we have custom levels, add them, replacing levels with the same id
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);
      String custom = prefs.getString ("custom_levels", null);
      if (custom != null)
      {
        levels = LevelInfo.parseLevelInfo (levels, custom);
      }
      parseLevelStats ();
    }
  }

  /**
   * Only custom levels are written. A line of # goes between gates, and the parser skips that line
   * as a comment.
   */
  public String getLevelData ()
  {
    String s = "";
    int previousGate = -1;
    for (LevelInfo li : levels.values ())
    {
      if (li.custom)
      {
        if (li.gate != previousGate && previousGate >= 0)
        {
          // add a separator line between gates
          s += "##########\n\n";
        }        
        s += li.formatToSave ();
        previousGate = li.gate;
      }
    }
    return s;
  }

  private void saveLevelFile ()
  {
    String data = getLevelData ();

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);
    SharedPreferences.Editor editor = prefs.edit ();
    editor.putString ("custom_levels", data);
    editor.commit ();
  }

  /**
   * Replaces any level with the same id, then recomputes unlocks and stores the custom level text.
   */
  public void saveLevel (LevelInfo li)
  {
    levels.put (li.getId (), li);
    refreshUnlockedLevels ();
    saveLevelFile ();
  }

  public void removeLevel (int gate, int index)
  {
    levels.remove (LevelInfo.getId (gate, index));
    refreshUnlockedLevels ();
    saveLevelFile ();
  }

  public LevelInfo getLevelInfo (int gate, int index)
  {
    return levels.get (LevelInfo.getId (gate, index));
  }

  /**
   * Tutorial, bonus and custom gates are always available; any other gate needs at least one
   * unlocked level.
   */
  public boolean isGateAvailable (int gate)
  {
    if (gate == LevelInfo.GATE_TUTORIAL || 
      gate == LevelInfo.GATE_BONUS ||
      gate == LevelInfo.GATE_CUSTOM)
      return true;
    for (LevelInfo li : levels.values ())
    {
      if (li.gate == gate && li.unlocked)
        return true;
    }
    return false;
  }

  public boolean isAnIncompleteLevelUnlocked (int gate)
  {
    for (LevelInfo li : levels.values ())
    {
      if (li.gate == gate && li.unlocked && !li.complete)
        return true;
    }
    return false;
  }

  /**
   * Writes three lines per completed level, for example level_2_5_complete=1, level_2_5_moves=7
   * and level_2_5_time=40. Incomplete levels are left out.
   */
  public byte[] serializeScores ()
  {
    String s = "";
    for (LevelInfo li : levels.values ())
    {
      if (li.complete)
      {
        s += "level_" + li.gate + "_" + li.index + "_complete" + "=1\n";
        s += "level_" + li.gate + "_" + li.index + "_moves" + "=" + li.leastMoves + "\n";
        s += "level_" + li.gate + "_" + li.index + "_time" + "=" + li.bestTime + "\n";
      }
    }
    return s.getBytes ();
  }

  /**
   * Lines that are not a single key=value pair, keys without four parts, and unknown levels are
   * skipped. Each stat goes through setLevelStats with -1 for the other values, so any line for a
   * level marks it complete and only replaces a worse or missing score.
   */
  public boolean deserializeAndPopulateScores (byte[] b)
  {
    boolean needToRefreshUnlocks = false;
    if (b == null)
    {
      // no saved scores to load
      Util.debug ("No data loaded from google");
      return needToRefreshUnlocks;
    }

    String data = new String (b);
    String[] lines = data.split ("\n");
    for (String line : lines)
    {
      String[] parts = line.split ("=");
      if (parts.length != 2)
        continue;
      String key = parts[0];
      String[] keyparts = key.split ("_");
      if (keyparts.length != 4)
        continue;
      int gate = Integer.parseInt (keyparts[1]);
      int index = Integer.parseInt (keyparts[2]);
      // apply the stat named by the key: "complete", "moves" or "time"
      LevelInfo li = getLevelInfo (gate, index);
      if (li == null)
        continue;
      String stat = keyparts[3];
      int lvalue = Integer.parseInt (parts[1]);
      if (stat.equals ("complete"))
      {
        needToRefreshUnlocks |= setLevelStats (li, -1, -1);
      }
      else if (stat.equals ("moves"))
      {
        needToRefreshUnlocks |= setLevelStats (li, lvalue, -1);
      }
      else if (stat.equals ("time"))
      {
        needToRefreshUnlocks |= setLevelStats (li, -1, lvalue);
      }
    }

    return needToRefreshUnlocks;
  }

  /**
   * A value of -1 or 0 leaves that score unchanged. Preferences are written and unlocks recomputed
   * only when something changed, and the return value reports whether it did.
   */
  public boolean setLevelStats (LevelInfo li, int moves, int time)
  {
    boolean needToRefreshUnlocks = false;
    if (li == null)
      return needToRefreshUnlocks;

    if (!li.complete)
    {
      // mark level as complete
      li.complete = true;
      needToRefreshUnlocks = true;
    }

    // 0 means no score yet. A stored 7 is replaced by 5 but not by 9, and an equal count is no
    // change.
    if (moves > 0 && (moves < li.leastMoves || li.leastMoves == 0))
    {
      // new "least moves" score
      li.leastMoves = moves;
      needToRefreshUnlocks = true;
    }

    if (time > 0 && (time < li.bestTime || li.bestTime == 0))
    {
      // new "best time" score
      li.bestTime = time;
      needToRefreshUnlocks = true;
    }

    if (needToRefreshUnlocks)
    {
      // write out level scores
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);
      SharedPreferences.Editor editor = prefs.edit ();
      editor.putInt ("level_" + li.gate + "_" + li.index + "_complete", 1);
      editor.putInt ("level_" + li.gate + "_" + li.index + "_moves", li.leastMoves);
      editor.putInt ("level_" + li.gate + "_" + li.index + "_time", li.bestTime);
      editor.commit ();

      // refresh unlocked levels based on new info
      refreshUnlockedLevels ();
    }

    return needToRefreshUnlocks;
  }

  /**
   * Writes 0 for each key, which parseLevelStats reads as not complete.
   */
  public void resetScores ()
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);
    SharedPreferences.Editor editor = prefs.edit ();
    for (LevelInfo li : levels.values ())
    {
      li.bestTime = 0;
      li.leastMoves = 0;
      li.complete = false;
      editor.putInt ("level_" + li.gate + "_" + li.index + "_complete", 0);
      editor.putInt ("level_" + li.gate + "_" + li.index + "_moves", 0);
      editor.putInt ("level_" + li.gate + "_" + li.index + "_time", 0);
    }
    editor.commit ();
    refreshUnlockedLevels ();
  }

  /**
   * A level without a move score gets swaps + 1, for example 5 for a 4-swap level, which is not
   * perfect unless swaps is 0.
   */
  public void presetScores ()
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);
    SharedPreferences.Editor editor = prefs.edit ();
    for (LevelInfo li : levels.values ())
    {
      int moves = li.leastMoves > 0 ? li.leastMoves : li.swaps + 1;
      li.bestTime = 0;
      li.leastMoves = moves;
      li.complete = true;
      editor.putInt ("level_" + li.gate + "_" + li.index + "_complete", 1);
      editor.putInt ("level_" + li.gate + "_" + li.index + "_moves", moves);
      editor.putInt ("level_" + li.gate + "_" + li.index + "_time", 0);
    }
    editor.commit ();
    refreshUnlockedLevels ();
    // unlock all bonus levels
    for (LevelInfo li : levels.values ())
      if (li.gate == LevelInfo.GATE_BONUS)
        li.unlocked = true;
  }

  public void unlockAllLevels ()
  {
    for (LevelInfo li : levels.values ())
      li.unlocked = true;
  }

  /**
   * The last unlocked level in map order is the one with the highest id; the result is null if
   * none is unlocked.
   */
  public LevelInfo getNextLevel ()
  {
    LevelInfo nextLevel = null;
    for (LevelInfo li : levels.values ())
    {
      if (li.unlocked)
        nextLevel = li;
    }
    return nextLevel;
  }

  /**
   * Returns the unlocked level in the same gate with the smallest index above the given one, or
   * null if there is none.
   */
  public LevelInfo getNextLevelInGate (LevelInfo li)
  {
    LevelInfo nextLevel = null;
    for (LevelInfo li2 : levels.values ())
    {
      if (li2.unlocked && li2.gate == li.gate && li2.index > li.index)
      {
        if (nextLevel == null || li2.index < nextLevel.index)
          nextLevel = li2;
      }
    }
    return nextLevel;
  }

  public int getMaxIndexInGate (int gate)
  {
    int maxIndex = 0;
    for (LevelInfo li : levels.values ())
    {
      if (li.gate == gate && li.index > maxIndex)
        maxIndex = li.index;
    }
    return maxIndex;
  }

  public int getLastUnlockedGate ()
  {
    int maxGate = 0;
    for (LevelInfo li : levels.values ())
    {
      if (li.unlocked && li.gate > maxGate && li.gate < LevelInfo.GATE_BONUS)
        maxGate = li.gate;
    }
    return maxGate;
  }

  /**
   * Returns true for a gate that has no levels, as noLevelsInGateComplete and
   * allLevelsInGatePerfect also do.
   */
  public boolean allLevelsInGateComplete (int gate)
  {
    for (LevelInfo li : levels.values ())
      if (li.gate == gate && !li.complete)
        return false;
    return true;
  }

  public boolean haveIncompleteLevelsAvailable (int gate)
  {
    for (LevelInfo li : levels.values ())
      if (li.gate == gate && li.unlocked && !li.complete)
        return true;
    return false;
  }

  public boolean noLevelsInGateComplete (int gate)
  {
    for (LevelInfo li : levels.values ())
      if (li.gate == gate && li.complete)
        return false;
    return true;
  } 

  public boolean allLevelsInGatePerfect (int gate)
  {
    for (LevelInfo li : levels.values ())
      if (li.gate == gate && !li.isPerfect ())
        return false;
    return true;
  }

  /**
   * While any bonus level is locked, returns the number of perfect levels in gates 1 to 12 still
   * needed to reach the next multiple of 3. For example, 7 gives 3 - 1 = 2, and 6 gives 3.
   */
  public int perfectScoresRequiredForNextBonus ()
  {
    for (LevelInfo li : levels.values ())
      if (li.gate == LevelInfo.GATE_BONUS && !li.unlocked)
        return BONUS_PER_LEVELS - perfectScoreCount () % BONUS_PER_LEVELS;
    return 0;
  }

  private int perfectScoreCount ()
  {
    int num = 0;
    for (LevelInfo li : levels.values ())
    {
      if (li.gate >= LevelInfo.GATE_1 && li.gate <= LevelInfo.GATE_12 &&
        li.isPerfect ())
      {
        num++;
      }
    }
    return num;    
  }

  /**
   * A level is complete only if its complete key exists and holds 1; missing move and time keys
   * read as 0, meaning no score.
   */
  private void parseLevelStats ()
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);
    for (LevelInfo li : levels.values ())
    {
      li.complete = prefs.contains ("level_" + li.gate + "_" + li.index + "_complete") &&
        prefs.getInt ("level_" + li.gate + "_" + li.index + "_complete", 0) == 1;
      li.leastMoves = prefs.getInt ("level_" + li.gate + "_" + li.index + "_moves", 0);
      li.bestTime = prefs.getInt ("level_" + li.gate + "_" + li.index + "_time", 0);
    }
    refreshUnlockedLevels ();
  }

  /**
   * Must run after any change to completion or scores. The per-gate arrays are indexed by gate
   * number, from 0 to NUM_GATES - 1.
   */
  private void refreshUnlockedLevels ()
  {
    int perfectCount = perfectScoreCount ();

    numUnlockedGates = 0;
    numUnlockedBonus = 0;

    int[] totalInGate = new int[NUM_GATES];
    int[] completedInGate = new int[NUM_GATES];
    for (int k = 0; k < NUM_GATES; k++)
    {
      totalInGate[k] = 0;
      completedInGate[k] = 0;
    }

    for (LevelInfo li : levels.values ())
    {
      totalInGate[li.gate]++;
      if (li.complete)
        completedInGate[li.gate]++;
    }

    for (LevelInfo li : levels.values ())
    {
      if (li.gate == LevelInfo.GATE_TUTORIAL || li.gate == LevelInfo.GATE_1)
      {
        // tutorial is always unlocked
        // first gate is unlocked by default
        li.unlocked = true;
      }
      else if (li.gate > LevelInfo.GATE_TUTORIAL && li.gate < LevelInfo.GATE_BONUS)
      {
        // unlock if 60% progress in previous gate
        li.unlocked = 
          completedInGate[li.gate - 1] >= 
          GATE_COMPLETION_RATIO * totalInGate[li.gate - 1];

        // numUnlockedGates ends as the highest unlocked gate from 2 to 12, and gate 1 does not
        // raise it. If the previous gate has no levels, this gate opens, since 0 >= 0.
        if (li.unlocked && li.gate > numUnlockedGates)
          numUnlockedGates = li.gate;
      }
      else if (li.gate == LevelInfo.GATE_BONUS)
      {
        // one bonus level per 3 perfect levels
        li.unlocked = perfectCount >= BONUS_PER_LEVELS;
        // Each bonus level, taken in index order, uses 3 perfect levels. With 7, the first two
        // unlock (7, then 4) and the third does not (1).
        perfectCount -= BONUS_PER_LEVELS;
        if (li.unlocked)
          numUnlockedBonus++;
      }
      else if (li.gate == LevelInfo.GATE_CUSTOM)
      {
        li.unlocked = true;
      }
      // A completed level stays unlocked whatever its gate's rule says.
      if (li.complete)
        li.unlocked = true;
    }
  }

  /**
   * Reads the whole resource in 4096-byte chunks and decodes it with the default charset; any
   * exception returns null.
   */
  private String readRawFile (int resource)
  {
    try
    {
      InputStream is = context.getResources ().openRawResource (resource);
      byte[] buffer = new byte[4096];

      ByteArrayOutputStream baos = new ByteArrayOutputStream ();
      while (true)
      {
        int bytesRead = is.read (buffer);
        if (bytesRead == -1)
          break;
        baos.write (buffer, 0, bytesRead);
      }
      baos.close ();
      is.close ();

      return baos.toString ();
    }
    catch (Exception e)
    {
    }
    return null;
  }
}
