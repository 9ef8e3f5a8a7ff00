package app;

import app.controllers.GameController;
import app.controllers.OptionsModel;
import selmetro.core.Display;
import selmetro.util.Selector;
import selmetro.util.Storage;

/**
 * Game screen state: menus, profile options and the high score table.
 */
public final class GameScreen {
  public static String statusPrefix = "S:";
  public byte[] buffer;
  public short wellTopX = 44;
  public Display display;
  public GameController gameController;
  public long startTime;
  public boolean enabled;
  public boolean animating;
  public boolean cacheDirty2;
  public boolean cacheDirty3;
  public boolean cacheDirty4;
  public short dragDelay;
  public byte levelNumber;
  public Profile[] profiles;
  public Profile editedProfile;
  public byte pendingProfile;
  public Selector selector;
  public Storage statistics;
  public short returnSelection;
  public byte effectCountdown;
  public byte difficulty;
  public byte prevAnchorY;
  public byte storedPoints;
  public byte[] playerName;
  public byte[] cursorX;
  public boolean highlightLast;
  public byte[] pointsText;
  public String[] highScoreNames = null;
  public long[] highScores = null;
  public byte[] monsterPtr = new byte[5];
  public int baseX2;
  public int baseY2;
  public int nodeWidth;
  public int itemCount;
  public int speed = 0;
  public int bossStatus = 1;
  public int currentEdit;
  public int selectedBool;
  public int anchorDepth;
  public int animRate;
  public int anchorX;
  public int animHeight;
  public int godArgc;
  public byte[] pendingPoints = new byte[6];
  public boolean waiting;
  public int damagedX = 0;
  public int menuIndex2 = 0;
  public int rawWidth = 0;
  public byte[] nameDraft = new byte[12];
  public byte menuReturnScreen;
  public byte dropCell;
  public byte dropHeight;
  public byte dropWidth;
  public byte editReturnScreen;
  public byte[] backupName = new byte[12];
  public byte[] emptyEntry = new byte[1];
  public byte freePoints;
  public int anchorCell = 0;
  public OptionsModel optionsModel;
  public boolean settingsChanged;
  public boolean scoresDirty = false;

  /**
   * Bonus for the remaining part of the five minute limit, scaled by the difficulty.
   */
  public long timeBonus() {
    // The time remaining out of 300000 ms, times scoreFactor and difficulty + 1, divided by 1000.
    // For example 120000 ms used, factor 10 and difficulty 1 give 180000 * 10 * 2 / 1000 = 3600.
    // Past five minutes the result is negative.
    return (300000L - (gameController.currentTime - startTime))
        * gameController.scoreFactor
        * (difficulty + 1)
        / 1000L;
  }

  /**
   * Inserts the score into the sorted top ten table under the player's name.
   */
  public void insertScore(long score) {
    int i = 0;
    while (i < 10) {
      // Equal scores stay ahead, so a new score only goes below every earlier equal one; a score
      // not above the tenth entry leaves the table unchanged.
      if (score <= highScores[i]) {
        i++;
        continue;
      }
      // Shifting from the bottom up drops the tenth entry and keeps each moved entry from being
      // overwritten before it is copied.
      for (int j = 9; j > i; j--) {
        highScores[j] = highScores[j - 1];
        highScoreNames[j] = new String(highScoreNames[j - 1]);
      }
      highScores[i] = score;
      highScoreNames[i] = new String(playerName);
      break;
    }
    // Set even when the score did not enter the table.
    scoresDirty = true;
  }

  public void fillScoreEntries() {
    for (int i = 0; i < 10; i++) {
      // Entries 977 to 986 hold the places, 988 to 997 the names and 999 to 1008 the scores; 987,
      // 998 and 1009 are the extra row after them.
      String place = new StringBuffer().append(Integer.toString(i + 1)).append(".").toString();
      display.setEntryString(977 + i, place);
      String name = highScoreNames[i];
      display.setEntryString(988 + i, name);
      String score = Long.toString(highScores[i]);
      display.setEntryString(999 + i, score);
    }
    if (highlightLast) {
      // Only the name cell of the extra row gets content, copied from entry 888; its place and
      // score cells are left empty.
      display.copyEntry(987, 888);
      display.setEntryBytes(998, emptyEntry);
      display.setEntryBytes(1009, emptyEntry);
    } else {
      display.setEntryBytes(987, emptyEntry);
      display.setEntryBytes(998, emptyEntry);
      display.setEntryBytes(1009, emptyEntry);
    }
  }

  public void copyCells(int sourceIndex, int targetIndex, int count) {
    for (int i = 0; i < count; i++) {
      display.copyEntry(sourceIndex + i, targetIndex + i);
    }
  }

  /**
   * Changes the option with the keys 4 and 8. Each option is packed as (high half << 16 | low
   * half); vertical moves change the high half, others the low half, both wrapping around.
   */
  public void moveSelection(int option, boolean vertical) {
    // Shifting a negative packed value right keeps the sign, so the high half is read correctly
    // only while it stays below 0x8000.
    anchorX = editedProfile.sortedName[option] >> 16;
    anchorDepth = editedProfile.sortedName[option] & 0xffff;
    animHeight = this.optionsModel.getRowCount(option);
    animRate = this.optionsModel.getColumnCount(option);
    boolean change = false;
    if ((display.pressedKeys & 4) > 0) {
      if (vertical) {
        anchorX--;
        if (anchorX < 0) {
          // Decrementing past 0 wraps to the last row; with a row count of 0 the value becomes -1.
          anchorX = animHeight - 1;
        }
      } else {
        anchorDepth--;
        if (anchorDepth < 0) {
          anchorDepth = animRate - 1;
        }
      }
      // Storing both halves keeps the half that did not move.
      editedProfile.sortedName[option] = anchorX << 16 | anchorDepth;
      change = true;
    } else if ((display.pressedKeys & 8) > 0) {
      if (vertical) {
        anchorX++;
        if (anchorX >= animHeight) {
          anchorX = 0;
        }
      } else {
        anchorDepth++;
        if (anchorDepth >= animRate) {
          anchorDepth = 0;
        }
      }
      editedProfile.sortedName[option] = anchorX << 16 | anchorDepth;
      change = true;
    }
    if (change) {
      storeCursor(option, vertical);
      adjustLayout();
      int mode = this.optionsModel.getMode();
      // In mode 6 a change is applied but does not mark the settings as changed.
      if (mode != 6) {
        settingsChanged = true;
      }
      refreshScreen();
    }
  }

  public void storeCursor(int option, boolean vertical) {
    if (option == 10 && vertical) {
      // Remembers the high half of option 10, which adjustLayout puts back once option 9 no longer
      // forces it to 5.
      damagedX = (editedProfile.sortedName[10] & ~0xffff) >> 16;
    }
  }

  public void adjustLayout() {
    int[] sortedName = editedProfile.sortedName;
    // A non-zero high half of option 9 forces option 5 to row 1 and option 10 to row 5, keeping
    // their low halves.
    if ((sortedName[9] & ~0xffff) > 0) {
      sortedName[5] = 0x10000 | sortedName[5] & 0xffff;
      sortedName[10] = 0x50000 | sortedName[10] & 0xffff;
    } else {
      sortedName[5] = sortedName[5] & 0xffff;
      sortedName[10] = damagedX << 16 | sortedName[10] & 0xffff;
    }
    // When option 8 is in row 2 or 3 the layout is not written and options 6 and 7 lose their high
    // halves; otherwise rawWidth is written into options 0, 6, 1 and 7.
    if ((sortedName[8] & ~0xffff) >> 16 != 2 && (sortedName[8] & ~0xffff) >> 16 != 3) {
      applyLayout();
    } else {
      sortedName[6] = sortedName[6] & 0xffff;
      sortedName[7] = sortedName[7] & 0xffff;
    }
  }

  /**
   * Derives the layout number from the high halves of the options 0, 6, 1 and 7.
   */
  public void classifyLayout() {
    int dst = (editedProfile.sortedName[0] & ~0xffff) >> 16;
    int jbv2 = (editedProfile.sortedName[6] & ~0xffff) >> 16;
    int j2v2 = (editedProfile.sortedName[1] & ~0xffff) >> 16;
    int j3v2 = (editedProfile.sortedName[7] & ~0xffff) >> 16;
    // Only these six combinations set a number; any other combination leaves rawWidth as it was.
    if (dst == 2 && jbv2 == 0 && j2v2 == 0 && j3v2 == 0) {
      rawWidth = 1;
    } else if (dst == 2 && jbv2 == 0 && j2v2 == 2 && j3v2 == 0) {
      rawWidth = 2;
    } else if (dst == 0 && jbv2 == 1 && j2v2 == 0 && j3v2 == 0) {
      rawWidth = 3;
    } else if (dst == 0 && jbv2 == 1 && j2v2 == 0 && j3v2 == 1) {
      rawWidth = 4;
    } else if (dst == 2 && jbv2 == 1 && j2v2 == 0 && j3v2 == 0) {
      rawWidth = 5;
    } else if (dst == 2 && jbv2 == 1 && j2v2 == 2 && j3v2 == 1) {
      rawWidth = 6;
    }
  }

  /**
   * Writes the layout number back into the options 0, 6, 1 and 7.
   */
  public void applyLayout() {
    // Options 0 and 6 share the low half of option 0, and options 1 and 7 share that of option 1.
    int dst = editedProfile.sortedName[0] & 0xffff;
    int j2v = editedProfile.sortedName[1] & 0xffff;
    int j3v = 0;
    int juice = 0;
    int jbv = 0;
    int bss = 0;
    // Each number sets the same high halves that classifyLayout tests for it; any other value
    // writes 0 into all four.
    if (rawWidth == 1) {
      bss = 2;
      jbv = 0;
      juice = 0;
      j3v = 0;
    } else if (rawWidth == 2) {
      bss = 2;
      jbv = 0;
      juice = 2;
      j3v = 0;
    } else if (rawWidth == 3) {
      bss = 0;
      jbv = 1;
      juice = 0;
      j3v = 0;
    } else if (rawWidth == 4) {
      bss = 0;
      jbv = 1;
      juice = 0;
      j3v = 1;
    } else if (rawWidth == 5) {
      bss = 2;
      jbv = 1;
      juice = 0;
      j3v = 0;
    } else if (rawWidth == 6) {
      bss = 2;
      jbv = 1;
      juice = 2;
      j3v = 1;
    }
    editedProfile.applyOption(0, bss, dst);
    editedProfile.applyOption(6, jbv, dst);
    editedProfile.applyOption(1, juice, j2v);
    editedProfile.applyOption(7, j3v, j2v);
  }

  /**
   * Copies the edited points, name and options into the first profile.
   */
  public void saveState() {
    for (int i = 0; i < 5; i++) {
      // Pending points are added to the first profile and cleared so they are counted only once.
      profiles[0].juice[i] += pendingPoints[i];
      pendingPoints[i] = 0;
    }
    storedPoints = freePoints;
    if (profiles[0].cursorWidth == null) {
      profiles[0].cursorWidth = new byte[12];
    }
    if (playerName != null) {
      // Both the name and the draft copy exactly 12 bytes and need buffers of at least that
      // length.
      System.arraycopy(playerName, 0, profiles[0].cursorWidth, 0, 12);
    }
    if (nameDraft != null) {
      System.arraycopy(nameDraft, 0, cursorX, 0, 12);
    }
    // All 17 options are copied; the value given to applyOption keeps only the low 8 bits of the
    // low half.
    for (byte option = 0; option < 17; option++) {
      profiles[0].sortedName[option] = editedProfile.sortedName[option];
      profiles[0].applyOption(
          option, editedProfile.sortedName[option] >> 16, editedProfile.sortedName[option] & 0xff);
    }
    Profile profile = profiles[0];
    // Values of speed, bossStatus, currentEdit and selectedBool outside the listed ranges leave
    // the stored entry unchanged.
    if (speed == 0) {
      profile.memoryIdentifier[1] = 11;
    } else if (speed == 1) {
      profile.memoryIdentifier[1] = 10;
    } else if (speed == 2) {
      profile.memoryIdentifier[1] = 12;
    }
    if (bossStatus == 0) {
      profile.memoryIdentifier[5] = 6;
    } else if (bossStatus == 1) {
      profile.memoryIdentifier[5] = 7;
    } else if (bossStatus == 2) {
      profile.memoryIdentifier[5] = 8;
    } else if (bossStatus == 3) {
      profile.memoryIdentifier[5] = 9;
    }
    if (currentEdit == 0) {
      profile.memoryIdentifier[6] = 6;
    } else if (currentEdit == 1) {
      profile.memoryIdentifier[6] = 7;
    } else if (currentEdit == 2) {
      profile.memoryIdentifier[6] = 8;
    } else if (currentEdit == 3) {
      profile.memoryIdentifier[6] = 9;
    }
    if (selectedBool == 0) {
      profile.memoryIdentifier[10] = 25;
    } else if (selectedBool == 1) {
      profile.memoryIdentifier[10] = 24;
    } else if (selectedBool == 2) {
      profile.memoryIdentifier[10] = 26;
    } else if (selectedBool == 3) {
      profile.memoryIdentifier[10] = 18;
    } else if (selectedBool == 4) {
      profile.memoryIdentifier[10] = 19;
    } else if (selectedBool == 5) {
      profile.memoryIdentifier[10] = 17;
    } else if (selectedBool == 6) {
      profile.memoryIdentifier[10] = 28;
    } else if (selectedBool == 7) {
      profile.memoryIdentifier[10] = 21;
    } else if (selectedBool == 8) {
      profile.memoryIdentifier[10] = 22;
    } else if (selectedBool == 9) {
      profile.memoryIdentifier[10] = 20;
    } else if (selectedBool == 10) {
      profile.memoryIdentifier[10] = 23;
    } else if (selectedBool == 11) {
      profile.memoryIdentifier[10] = 27;
    }
    // The edited profile receives the result so both stay equal before applyProfile runs.
    System.arraycopy(
        profiles[0].memoryIdentifier,
        0,
        editedProfile.memoryIdentifier,
        0,
        editedProfile.memoryIdentifier.length);
    applyProfile(false);
  }

  /**
   * Handles the keys on the profile screen: leaving it, distributing points between the five
   * skills and starting the name editor.
   */
  public void processKeys() {
    waiting = false;
    // Item 6 with key 0x10, or key 0x20 from any item, leaves for the options list at entry 139.
    if (dragDelay == 6 && (display.pressedKeys & 0x10) > 0
        || (display.pressedKeys & 0x20) > 0) {
      godArgc = 0;
      prevAnchorY = 1;
      dragDelay = 0;
      itemCount = 6;
      baseX2 = 139;
      baseY2 = 977;
      nodeWidth = baseX2;
      display.pressedKeys = 0;
      selector.dirty = true;
      // The skill block below still runs with dragDelay 0 after leaving.
      anchorCell = 1;
    } else if ((display.pressedKeys & 0x40) > 0
        || (display.pressedKeys & 0x100) > 0
        || (display.pressedKeys & 0x80) > 0) {
      menuReturnScreen = prevAnchorY;
      prevAnchorY = 7;
      dragDelay = 0;
      returnSelection = 2;
      anchorCell = 1;
    }

    // each skill stays between 1 and 11
    if (dragDelay > 0 && dragDelay < 6) {
      if (Display.testBits(display.pressedKeys, 4)) {
        if (profiles[0].juice[dragDelay - 1] + pendingPoints[dragDelay - 1] > 1) {
          pendingPoints[dragDelay - 1]--;
          freePoints++;
        }
      } else if (Display.testBits(display.pressedKeys, 8)
          && profiles[0].juice[dragDelay - 1] + pendingPoints[dragDelay - 1] < 11
          && freePoints > 0) {
        pendingPoints[dragDelay - 1]++;
        freePoints--;
      }
    }

    if (dragDelay == 0) {
      selector.select(2752554);
      selectAnimGroup((byte) 0);
      if ((display.pressedKeys & 0x10) > 0) {
        editReturnScreen = prevAnchorY;
        prevAnchorY = 5;
        dropCell = 0;
        dropHeight = 0;
        dropWidth = 0;
        display.setEntryString(1012, new String(playerName));
        System.arraycopy(playerName, 0, backupName, 0, 12);
        // put the cursor after the last character of the name
        while (dropWidth < backupName.length && backupName[dropWidth] != 0) {
          dropWidth++;
        }
        anchorCell = 1;
      }
    } else if (dragDelay == 1) {
      selector.select(2818091);
    } else if (dragDelay == 2) {
      selector.select(2883628);
    } else if (dragDelay == 3) {
      selector.select(2949165);
    } else if (dragDelay == 4) {
      selector.select(3014702);
    } else if (dragDelay == 5) {
      selector.select(3080239);
    } else if (dragDelay == 6) {
      selector.select(3145776);
    }

    display.setEntryBytes(1012, playerName);

    prepareEntries();
    for (int i = 0; i < 5; i++) {
      // A skill is at most 11, so two digits are enough; values below 10 end with a 0 byte.
      int value = profiles[0].juice[i] + pendingPoints[i];
      int token = value / 10;
      int parser = value % 10;
      if (token > 0) {
        monsterPtr[0] = (byte) (48 + token);
        monsterPtr[1] = (byte) (48 + parser);
      } else {
        monsterPtr[0] = (byte) (48 + parser);
        monsterPtr[1] = 0;
      }
      display.setEntryBytes(977 + i, monsterPtr);
    }
    prepareEntries();

    byte points = freePoints;
    int token = points / 10;
    int parser = points % 10;
    byte[][] btpData = this.display.btpData;
    // the number is written right after the label text
    byte prev = (byte) btpData[769].length;
    if (token > 0) {
      pointsText[prev + 0] = 32;
      pointsText[prev + 1] = (byte) (48 + token);
      pointsText[prev + 2] = (byte) (48 + parser);
    } else {
      pointsText[prev + 0] = 32;
      pointsText[prev + 1] = (byte) (48 + parser);
      pointsText[prev + 2] = 0;
    }
    display.setEntryBytes(1010, pointsText);
  }

  /**
   * Copies the high half of {@code arr[b]} and/or its low half into {@code arr[c]}.
   */
  public void copyPacked(int[] arr, int b, int c, boolean a0, boolean a1) {
    // The high half is shifted down and back up to clear the low bits before the other half is
    // combined in.
    arr[c] = ((a0 ? arr[b] : arr[c]) & ~0xffff) >> 16 << 16 | (a1 ? arr[b] : arr[c]) & 0xffff;
  }

  public boolean isItemEnabled(byte item) {
    boolean enabled = true;
    int[] sortedName = editedProfile.sortedName;
    if (prevAnchorY == 1) {
      // The enabled items depend on the menu: 1 is the profile options and 2 the options list.
      if (item == 2 && (sortedName[9] & ~0xffff) > 0) {
        enabled = false;
      } else if (item == 4
          && (sortedName[10] & ~0xffff) >> 16 == 5
          && (sortedName[11] & ~0xffff) >> 16 == 0) {
        enabled = false;
      } else if (item == 6 && (sortedName[9] & ~0xffff) == 0) {
        enabled = false;
      }
    } else if (prevAnchorY == 2) {
      if (item == 3 && (sortedName[15] & ~0xffff) >> 16 == 0) {
        enabled = false;
      } else if (item == 8 && (sortedName[13] & ~0xffff) >> 16 == 0
          || item == 10 && (sortedName[3] & ~0xffff) >> 16 == 0) {
        enabled = false;
      } else if (item == 5
          && (sortedName[0] & ~0xffff) >> 16 == 0
          && (sortedName[6] & ~0xffff) >> 16 == 0) {
        enabled = false;
      } else if (item == 6
          && (sortedName[1] & ~0xffff) >> 16 == 0
          && (sortedName[7] & ~0xffff) >> 16 == 0) {
        enabled = false;
      }
    }
    return enabled;
  }

  /**
   * Handles the keys on the options menu, which shows six of its ten items at a time.
   */
  public void processMenuInput() {
    waiting = true;
    // Item 8 with key 0x10, or key 0x20, moves to the options list; item 9 with key 0x10 or the
    // keys 0x40, 0x80 and 0x100 return to screen 0.
    if (dragDelay == 8 && (display.pressedKeys & 0x10) > 0
        || (display.pressedKeys & 0x20) > 0) {
      godArgc = 0;
      prevAnchorY = 2;
      dragDelay = 0;
      baseX2 = 140;
      baseY2 = 977;
      nodeWidth = baseX2;
      display.pressedKeys = 0;
      anchorCell = 1;
    } else if (dragDelay == 9 && (display.pressedKeys & 0x10) > 0
        || (display.pressedKeys & 0x40) > 0
        || (display.pressedKeys & 0x100) > 0
        || (display.pressedKeys & 0x80) > 0) {
      godArgc = 0;
      prevAnchorY = 0;
      baseX2 = 140;
      returnSelection = 8;
      baseY2 = 977;
      nodeWidth = baseX2;
      dragDelay = 0;
      display.pressedKeys = 0;
      anchorCell = 1;
    }

    // items from firstScrolled to lastScrolled scroll the visible window
    int firstScrolled = 3;
    // With ten items and firstScrolled 3 this is 10 - 3 - 2 = 5, so items 3 and 4 move the window
    // one row each and items from 5 on keep it at its last offset of 2.
    int lastScrolled = 10 - (6 - firstScrolled) - 2;
    int start = dragDelay;
    int ref = 139;
    copyCells(977, ref, 6);
    if (dragDelay >= firstScrolled && dragDelay < lastScrolled) {
      start = firstScrolled;
      copyCells(977, ref + dragDelay - firstScrolled, 6);
    } else if (dragDelay >= lastScrolled) {
      // Past the scrolling range the highlight moves down inside the fixed window; item 9 gives
      // start 9 - 2 = 7, for which no selector is chosen below.
      start = dragDelay - (lastScrolled - firstScrolled);
      copyCells(977, ref + (lastScrolled - firstScrolled), 6);
    }
    selector.select(-1);
    if (start == 0) {
      selector.select(917518);
    } else if (start == 1) {
      selector.select(983055);
    } else if (start == 2) {
      selector.select(1048592);
    } else if (start == 3) {
      if (dragDelay == firstScrolled) {
        selector.select(1114129);
      } else if (dragDelay == lastScrolled) {
        selector.select(1245203);
      } else {
        selector.select(1179666);
      }
    } else if (start == 4) {
      selector.select(1310740);
    } else if (start == 5) {
      selector.select(1376277);
    }

    if (dragDelay == 0) {
      moveSelection(12, true);
      selectAnimGroup((byte) 1);
    } else if (dragDelay == 1) {
      moveSelection(5, false);
      // Option 12 takes the low half of option 5, and options 3 and 4 copy the low half of option
      // 10 into option 11.
      copyPacked(editedProfile.sortedName, 5, 12, false, true);
      selectAnimGroup((byte) 2);
    } else if (dragDelay == 2) {
      moveSelection(10, true);
      selectAnimGroup((byte) 1);
    } else if (dragDelay == 3) {
      moveSelection(11, true);
      copyPacked(editedProfile.sortedName, 10, 11, false, true);
      selectAnimGroup((byte) 1);
    } else if (dragDelay == 4) {
      moveSelection(10, false);
      copyPacked(editedProfile.sortedName, 10, 11, false, true);
      selectAnimGroup((byte) 2);
    } else if (dragDelay == 5) {
      moveSelection(9, true);
      // This masked value is never 1, since it keeps only bits from bit 16 upward; option 10 is
      // only changed here when those bits equal 1.
      if ((editedProfile.sortedName[9] & ~0xffff) == 1) {
        editedProfile.sortedName[10] = 0x50000 | editedProfile.sortedName[10] & 0xffff;
      }
      selectAnimGroup((byte) 1);
    } else if (dragDelay == 6) {
      moveSelection(9, false);
      selectAnimGroup((byte) 2);
    } else if (dragDelay == 7) {
      if ((display.pressedKeys & 4) > 0) {
        menuIndex2--;
      }
      if ((display.pressedKeys & 8) > 0) {
        menuIndex2++;
      }
      // menuIndex2 wraps within 0 to 5.
      if (menuIndex2 > 5) {
        menuIndex2 = 0;
      } else if (menuIndex2 < 0) {
        menuIndex2 = 5;
      }
      moveSelection(4, true);
      selectAnimGroup((byte) 1);
    } else if (dragDelay == 8) {
      selector.select(1441814);
    } else if (dragDelay == 9) {
      selector.select(1507351);
    }
  }
}
