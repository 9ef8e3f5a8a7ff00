package app;

import app.controllers.PlayController;
import selmetro.core.GameController;
import selmetro.util.Animator;
import selmetro.util.KeyframeTable;
import selmetro.util.Navigator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    public static String statusPrefix = "S:";
    public byte[] dataBuffer;
    public static short[] menuLimits;
    public static byte[] stageOpponents;
    public static byte[] stageLevels;
    public static boolean[] enabledFlags;
    public short baseX = 44;
    public int lineHeight = 14;
    public GameController controller;
    public PlayController playController;
    public boolean cheatEnabled = false;
    public boolean gameLinkEnabled = false;
    public boolean gmgWorkflow = false;
    public boolean closingOptions = false;
    public Image splashImage;
    public long stateStartTime;
    public int canvasWidth;
    public int canvasHeight;
    public boolean inGame;
    public boolean backEnabled;
    public boolean soundOn;
    public boolean vibrationOn;
    public boolean extraOptionOn;
    public byte language;
    public byte screenMode;
    public byte previousScreenMode;
    public byte menuState;
    public byte nextMenuState;
    public byte previousMenuState;
    public byte stepCounter;
    public byte subStepCounter;
    public short cursor;
    public Player[] players;
    public byte playerCharacter;
    public byte opponent;
    public KeyframeTable mainMenu;
    public Animator animation;
    public Navigator navigator;
    public byte gameMode;
    public short itemCount;
    public byte side;
    public byte stage;
    public byte unlockedSide0;
    public byte unlockedSide1;
    public byte startLevel;
    public byte subPage;
    public byte remainingPoints;
    public byte[] statsText;
    public boolean[] characterAvailable;
    public byte savedStage;
    public byte savedSide;
    public byte savedLevel;
    public byte[] headerBlock;
    public byte[] scoreText;
    public byte[] listText;
    public byte[] digitBuffer = new byte[5];
    public byte scrollDirection;
    public byte[] pendingDelta = new byte[6];
    public byte auxByte1;
    public byte auxByte2;
    public byte[] emptyBuffer = new byte[1];
    public boolean musicPlaying;
    public static byte lastEvent = 0;
    public byte freePoints;
    public KeyframeTable dialogMenu;
    public boolean languageChanged = false;

    // Values passed to select() hold the same text id in both 16-bit halves.
    public void handleMenuInput() {
        // Back with a wide canvas on a help subpage makes the navigator run forward; every other
        // case runs it backward.
        mainMenu.dirty = true;
        if (canvasWidth > 235 && menuState == 4 && subPage != 0) {
            navigator.setDirection(1);
        } else {
            navigator.setDirection(-1);
        }
        // key bit 0x20 also counts as fire (0x10)
        if ((controller.keyState & 0x20) > 0) {
            if ((controller.keyState & 0x10) == 0) {
                controller.keyState = controller.keyState | 0x10;
            }
        }
        // Key bit 0x10000 bumps both unlocked-stage counts, wrapping modulo 6, so repeated presses
        // cycle 0..5.
        if (cheatEnabled) {
            if ((controller.keyState & 0x10000) > 0) {
                unlockedSide1++;
                unlockedSide1 %= 6;
                unlockedSide0++;
                unlockedSide0 %= 6;
            }
        }
        // States 13, 14, 17 and 18 lay items out sideways, so they scroll with bits 4 and 8
        // instead of 1 and 2.
        int prevKey = 1;
        int nextKey = 2;
        if (menuState == 17 || menuState == 18 || menuState == 13 || menuState == 14) {
            prevKey = 4;
            nextKey = 8;
        }
        if ((controller.keyState & prevKey) > 0) {
            scrollDirection = -1;
            cursor--;
            // In state 2 the cursor skips items for which isItemAvailable is false, and it may
            // pass below zero before the wrap below.
            while (menuState == 2 && !isItemAvailable((byte) cursor)) {
                cursor--;
            }
            if (menuState != 17 && menuState != 18) {
                if (menuState == 4) {
                    if (subPage == 0) {
                        if (cursor < 0) {
                            // The cast goes through byte, so the last index comes from the low 8
                            // bits of itemCount - 1. For example, itemCount 6 gives 5.
                            cursor = (short) (byte) (itemCount - 1);
                        }
                    } else if (canvasHeight > 300 && itemCount + lineHeight < 24) {
                        cursor = 0;
                    } else if (cursor < 0) {
                        cursor = 0;
                    }
                } else if (menuState != 5 && menuState != 14 && menuState != 13 && menuState != 29) {
                    if (cursor < 0) {
                        cursor = (short) (byte) (itemCount - 1);
                        // After wrapping to the last item, state 2 keeps stepping back past
                        // unavailable items.
                        while (menuState == 2 && !isItemAvailable((byte) cursor)) {
                            cursor--;
                        }
                    }
                } else if (cursor < 0) {
                    cursor = 0;
                }
            } else if (cursor < 0) {
                cursor = 0;
            } else if (cursor >= itemCount) {
                cursor = (short) (byte) (itemCount - 1);
            }
        } else if ((controller.keyState & nextKey) > 0) {
            scrollDirection = 1;
            cursor++;
            while (menuState == 2 && !isItemAvailable((byte) cursor)) {
                cursor++;
            }
            if (menuState != 17 && menuState != 18) {
                if (menuState == 4) {
                    if (subPage == 0) {
                        if (cursor >= itemCount) {
                            cursor = 0;
                        }
                    } else if (canvasHeight > 300 && itemCount + lineHeight < 24) {
                        cursor = 0;
                    } else if (cursor >= itemCount) {
                        // On help subpages the cursor may rest at itemCount, one past the last
                        // index, and the "cursor == itemCount" checks below depend on that.
                        cursor = itemCount;
                    }
                } else if (menuState != 5 && menuState != 14 && menuState != 13 && menuState != 29) {
                    if (cursor >= itemCount) {
                        cursor = 0;
                    }
                } else if (cursor >= itemCount) {
                    // States 5, 13, 14 and 29 likewise stop at itemCount rather than itemCount -
                    // 1. States 13 and 14 pull it back to itemCount - 1 below.
                    cursor = itemCount;
                }
            } else if (cursor < 0) {
                cursor = 0;
            } else if (cursor >= itemCount) {
                cursor = (short) (byte) (itemCount - 1);
            }
        }
        // Each state handler may leave this block early with break menu, and the back-key handling
        // after the block still runs.
        menu: {
            if (menuState == 0) {
                if ((controller.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        nextMenuState = 7;
                    } else if (cursor == 1) {
                        screenMode = 1;
                        nextMenuState = 2;
                    } else if (cursor == 2) {
                        screenMode = 1;
                        nextMenuState = 3;
                    } else if (cursor == 3) {
                        screenMode = 1;
                        nextMenuState = 26;
                    } else if (cursor == 4) {
                        screenMode = 1;
                        nextMenuState = 4;
                    } else if (gmgWorkflow) {
                        if (cursor == 5) {
                            if (gameLinkEnabled) {
                                // Only languages 0..4 have a property name, so any other language
                                // leaves url null.
                                String url = null;
                                if (language == 0) {
                                    url = controller.getAppProperty("GameUrl-en");
                                } else if (language == 1) {
                                    url = controller.getAppProperty("GameUrl-fr");
                                } else if (language == 2) {
                                    url = controller.getAppProperty("GameUrl-it");
                                } else if (language == 3) {
                                    url = controller.getAppProperty("GameUrl-de");
                                } else if (language == 4) {
                                    url = controller.getAppProperty("GameUrl-es");
                                }
                                boolean mustExit;
                                // Under MIDP, platformRequest returns true when the MIDlet must
                                // exit before the request can be served. An exception is treated
                                // as "no exit needed".
                                try {
                                    mustExit = controller.platformRequest(url);
                                } catch (Exception e) {
                                    mustExit = false;
                                }
                                if (mustExit) {
                                    controller.quit(true);
                                }
                            } else {
                                screenMode = 1;
                                nextMenuState = 29;
                                try {
                                    // The splash image is loaded only when state 29 is entered,
                                    // and a failed load leaves splashImage as it was.
                                    splashImage = Image.createImage("/splash_gmg_orange.png");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (cursor == 6) {
                            screenMode = 1;
                            nextMenuState = 5;
                        } else if (cursor == 7) {
                            screenMode = 1;
                            nextMenuState = 6;
                        }
                    } else if (cursor == 5) {
                        screenMode = 1;
                        nextMenuState = 5;
                    } else if (cursor == 6) {
                        screenMode = 1;
                        nextMenuState = 6;
                    }
                } else if (cursor == 0) {
                    // Without fire, this only highlights the item under the cursor. Each select
                    // value packs the same id twice, e.g. 6553700 = (100 << 16) | 100.
                    if (gmgWorkflow) {
                        mainMenu.select(7012459);
                    } else {
                        mainMenu.select(6553700);
                    }
                } else if (cursor == 1) {
                    if (gmgWorkflow) {
                        mainMenu.select(7077996);
                    } else {
                        mainMenu.select(6619237);
                    }
                } else if (cursor == 2) {
                    if (gmgWorkflow) {
                        mainMenu.select(7143533);
                    } else {
                        mainMenu.select(6684774);
                    }
                } else if (cursor == 3) {
                    if (gmgWorkflow) {
                        mainMenu.select(7209070);
                    } else {
                        mainMenu.select(6750311);
                    }
                } else if (cursor == 4) {
                    if (gmgWorkflow) {
                        mainMenu.select(7274607);
                    } else {
                        mainMenu.select(6815848);
                    }
                } else if (gmgWorkflow) {
                    if (cursor == 5) {
                        mainMenu.select(7340144);
                    } else if (cursor == 6) {
                        mainMenu.select(7405681);
                    } else if (cursor == 7) {
                        mainMenu.select(7471218);
                    }
                } else if (cursor == 5) {
                    mainMenu.select(6881385);
                } else if (cursor == 6) {
                    mainMenu.select(6946922);
                }
            } else if (menuState == 2) {
                updateSelectionList();
            } else if (menuState == 3) {
                // Options state: with none of fire, left or right pressed, this only moves the
                // highlight.
                if ((controller.keyState & 0x10) <= 0 && (controller.keyState & 8) <= 0 && (controller.keyState & 4) <= 0) {
                    if (cursor == 0) {
                        mainMenu.select(7929977);
                        break menu;
                    }
                    if (cursor == 1) {
                        mainMenu.select(7995514);
                        break menu;
                    }
                    if (cursor == 2) {
                        mainMenu.select(8061051);
                        break menu;
                    }
                    if (cursor == 3) {
                        mainMenu.select(8126588);
                        break menu;
                    }
                    if (cursor == 4) {
                        mainMenu.select(8192125);
                        break menu;
                    }
                    if (cursor == 5) {
                        mainMenu.select(8257662);
                    }
                    break menu;
                }
                if (cursor == 0) {
                    soundOn = !soundOn;
                    if (!soundOn) {
                        // Turning sound off stops playback and then silences any notes still
                        // sounding.
                        stopPlayback();
                        stopAllNotes();
                    }
                } else if (cursor == 1) {
                    vibrationOn = !vibrationOn;
                    if (vibrationOn) {
                        // vibrate reports false when the device cannot vibrate, which leaves the
                        // option off.
                        vibrationOn = controller.display.vibrate(500);
                    }
                } else if (cursor == 2) {
                    extraOptionOn = !extraOptionOn;
                } else if (cursor == 3) {
                    // Left steps the language back, and fire or right steps it forward. The range
                    // is 0..menuLimits[10] - 1 and wraps at both ends.
                    int lang = language;
                    if ((controller.keyState & 4) > 0) {
                        lang--;
                    } else if ((controller.keyState & 0x10) > 0 || (controller.keyState & 8) > 0) {
                        lang++;
                    }
                    // Clearing keyState consumes the press, so the back check at the end of this
                    // method sees nothing this call.
                    controller.keyState = 0;
                    if (lang >= menuLimits[10]) {
                        lang = 0;
                    } else if (lang < 0) {
                        lang = (byte) (menuLimits[10] - 1);
                    }
                    // The language texts are switched first, so the copies below take the new
                    // language's strings.
                    setLanguage(lang);
                    int headerLength = controller.btpData[130].length;
                    headerBlock = null;
                    // headerBlock keeps 4 leading bytes free and copies the header after them. For
                    // example, a 10-byte header gives a 14-byte array with the header at 4..13.
                    headerBlock = new byte[headerLength + 3 + 1];
                    for (int i = 4; i < headerLength + 3 + 1; i++) {
                        headerBlock[i] = controller.btpData[130][i - 4];
                    }
                    int scoreLength = controller.btpData[769].length;
                    scoreText = null;
                    // scoreText keeps 3 spare bytes after the copied label for the points suffix
                    // written in state 19 (a space plus up to two digits).
                    scoreText = new byte[scoreLength + 2 + 1];
                    for (int i = 0; i < scoreLength; i++) {
                        scoreText[i] = controller.btpData[769][i];
                    }
                    languageChanged = true;
                } else if (cursor == 4) {
                    if ((controller.keyState & 0x10) > 0) {
                        nextMenuState = 21;
                    }
                } else if (cursor == 5) {
                    // The flag is raised and a repaint requested before the settings are saved.
                    closingOptions = true;
                    ((Canvas) controller.canvas).repaint();
                    if ((controller.keyState & 0x10) > 0) {
                        // Leaving the options goes back to the pause menu (8) during a game, or to
                        // the main menu (0) otherwise.
                        nextMenuState = inGame ? (byte) 8 : (byte) 0;
                    }
                    saveSettings();
                }
                // 692 and 693 are the on and off texts
                int soundTextId;
                // Sound is shown as on while music is still playing, even when soundOn is false.
                if (!soundOn && !musicPlaying) {
                    soundTextId = 693;
                } else {
                    soundTextId = 692;
                }
                controller.setText(977, soundTextId);
                int vibrationTextId;
                if (vibrationOn) {
                    vibrationTextId = 692;
                } else {
                    vibrationTextId = 693;
                }
                controller.setText(978, vibrationTextId);
                int extraTextId;
                if (extraOptionOn) {
                    extraTextId = 692;
                } else {
                    extraTextId = 693;
                }
                controller.setText(979, extraTextId);
                // Language names are consecutive text ids, e.g. language 2 shows text 694 + 2 =
                // 696.
                controller.setText(980, 694 + language);
                mainMenu.dirty = true;
            } else if (menuState == 4) {
                if (subPage == 0) {
                    if (cursor == 0) {
                        mainMenu.select(5111886);
                    } else if (cursor == 1) {
                        mainMenu.select(5177423);
                    } else if (cursor == 2) {
                        mainMenu.select(5242960);
                    } else if (cursor == 3) {
                        mainMenu.select(5308497);
                    } else if (cursor == 4) {
                        mainMenu.select(5374034);
                    }
                    // On the help index, only fire or bit 0x20 opens a page. Bit 0x40 alone leaves
                    // the help screen.
                    if ((controller.keyState & 0x10) <= 0 && (controller.keyState & 0x20) <= 0) {
                        if ((controller.keyState & 0x40) > 0) {
                            nextMenuState = inGame ? (byte) 8 : (byte) 0;
                            cursor = 0;
                            controller.keyState = 0;
                        }
                        break menu;
                    }
                    // Item 4 leaves help, and items 0..3 open subpages 1..4.
                    if (cursor == 4) {
                        nextMenuState = inGame ? (byte) 8 : (byte) 0;
                    } else {
                        subPage = (byte) (cursor + 1);
                    }
                    cursor = 0;
                    controller.keyState = 0;
                } else {
                    if (subPage == 1) {
                        // itemCount becomes the largest scroll offset, the number of entries minus
                        // the visible rows. For example, 20 entries with lineHeight 14 give 6, and
                        // a negative value means every entry fits.
                        itemCount = (short) (byte) (getEntryCount((byte) 4) - lineHeight);
                        // Math.min(itemCount + lineHeight, lineHeight) is the number of rows to
                        // fill, namely the entry count capped at lineHeight. Row texts start at id
                        // 379 offset by the scroll position.
                        fillRows(977, 379 + cursor, Math.min(itemCount + lineHeight, lineHeight));
                        if (itemCount < 0) {
                            // A negative itemCount picks the highlight for a page that needs no
                            // scrolling. The other branches pick top, bottom or middle of the
                            // scroll range.
                            mainMenu.select(5046349);
                        } else if (cursor == 0) {
                            mainMenu.select(4849738);
                        } else if (cursor >= itemCount) {
                            mainMenu.select(4980812);
                        } else {
                            mainMenu.select(4915275);
                        }
                    } else if (subPage == 2) {
                        itemCount = (short) (byte) (getEntryCount((byte) 4) - lineHeight);
                        // This subpage fills one extra row beyond the visible count.
                        fillRows(977, 338 + cursor, Math.min(itemCount + lineHeight, lineHeight) + 1);
                        if (itemCount < 0) {
                            mainMenu.select(4522053);
                        } else if (cursor == 0) {
                            mainMenu.select(4325442);
                        } else if (cursor == itemCount) {
                            mainMenu.select(4456516);
                        } else {
                            mainMenu.select(4390979);
                        }
                    } else if (subPage == 3) {
                        itemCount = (short) (byte) (getEntryCount((byte) 4) - lineHeight);
                        fillRows(977, 359 + cursor, Math.min(itemCount + lineHeight, lineHeight));
                        if (itemCount < 0) {
                            mainMenu.select(4784201);
                        } else if (cursor == 0) {
                            mainMenu.select(4587590);
                        } else if (cursor == itemCount) {
                            mainMenu.select(4718664);
                        } else {
                            mainMenu.select(4653127);
                        }
                    } else if (subPage == 4) {
                        itemCount = (short) (byte) (getEntryCount((byte) 4) - lineHeight);
                        fillRows(977, 462 + cursor, Math.min(itemCount + lineHeight, lineHeight) + 1);
                        if (itemCount < 0) {
                            mainMenu.select(5636182);
                        } else if (cursor == 0) {
                            mainMenu.select(5439571);
                        } else if (cursor == itemCount) {
                            mainMenu.select(5570645);
                        } else {
                            mainMenu.select(5505108);
                        }
                    }
                    // Rows past the filled ones, up to text id 977 + 23, are blanked so text from
                    // a longer page does not linger.
                    for (int row = Math.min(itemCount + lineHeight, lineHeight); row < 24; row++) {
                        controller.setText(977 + row, emptyBuffer);
                    }
                    // key bits 0x40, 0x80 and 0x100 act as back
                    if ((controller.keyState & 0x40) <= 0 && (controller.keyState & 0x80) <= 0 && (controller.keyState & 0x100) <= 0) {
                        break menu;
                    }
                    subPage = 0;
                    controller.keyState = 0;
                    cursor = 0;
                    itemCount = menuLimits[4];
                }
            } else if (menuState == 5) {
                // Unlike the help pages, this value is not narrowed through byte.
                itemCount = (short) (getEntryCount((byte) 5) - lineHeight);
                buildList(cursor);
                // listText is rebuilt from the cursor before being shown, so the list text follows
                // the scroll position.
                controller.setText(976, listText);
                if (cursor == 0) {
                    // The three highlights mark top, bottom and middle of the scroll range. Both
                    // halves hold the same id, e.g. 131074 = (2 << 16) | 2.
                    mainMenu.select(0);
                } else if (cursor >= itemCount) {
                    mainMenu.select(131074);
                } else {
                    mainMenu.select(65537);
                }
            } else if (menuState == 6) {
                if ((controller.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        controller.quit(true);
                    } else if (cursor == 1) {
                        screenMode = previousScreenMode;
                        // Cancelling the exit prompt restores the screen and state that were
                        // active before it.
                        nextMenuState = previousMenuState;
                    }
                } else if (cursor == 0) {
                    dialogMenu.select(0);
                } else if (cursor == 1) {
                    dialogMenu.select(65537);
                }
            } else if (menuState == 7) {
                if ((controller.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        // A saved stage, side and level of -1 mean no saved progress. Any other
                        // set of values offers to continue (state 28).
                        if (savedStage != -1 && savedSide != -1 && savedLevel != -1) {
                            nextMenuState = 28;
                        } else {
                            nextMenuState = 12;
                        }
                        // Story play never starts in altMode from here. Stage 5 turns it on later.
                        playController.altMode = false;
                    } else if (cursor == 1) {
                        nextMenuState = 16;
                        gameMode = 1;
                    } else if (cursor == 2) {
                        screenMode = 1;
                        nextMenuState = 0;
                    }
                } else if (cursor == 0) {
                    mainMenu.select(7733366);
                } else if (cursor == 1) {
                    mainMenu.select(7798903);
                } else if (cursor == 2) {
                    mainMenu.select(7864440);
                }
            } else if (menuState == 8) {
                if ((controller.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        resumeGame();
                        // Resuming returns at once, so keyState is not cleared at the end of this
                        // method.
                        return;
                    }
                    if (cursor == 1) {
                        nextMenuState = 3;
                    } else if (cursor == 2) {
                        nextMenuState = 4;
                    } else if (cursor == 3) {
                        screenMode = 1;
                        nextMenuState = 11;
                        // Texts 277..281 fill the five lines of the quit prompt shown in state 11.
                        controller.setText(977, 277);
                        controller.setText(978, 278);
                        controller.setText(979, 279);
                        controller.setText(980, 280);
                        controller.setText(981, 281);
                    }
                } else if (cursor == 0) {
                    mainMenu.select(8323199);
                } else if (cursor == 1) {
                    mainMenu.select(8388736);
                } else if (cursor == 2) {
                    mainMenu.select(8454273);
                } else if (cursor == 3) {
                    mainMenu.select(8519810);
                }
            } else if (menuState == 10) {
                if ((controller.keyState & 0x10) > 0) {
                    screenMode = 1;
                    nextMenuState = 0;
                    // The cursor index is used directly as the language number.
                    setLanguage(cursor);
                } else if (cursor == 0) {
                    mainMenu.select(0);
                } else if (cursor == 1) {
                    mainMenu.select(65537);
                } else if (cursor == 2) {
                    mainMenu.select(131074);
                } else if (cursor == 3) {
                    mainMenu.select(196611);
                } else if (cursor == 4) {
                    mainMenu.select(262148);
                }
            } else if (menuState == 11) {
                if ((controller.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        screenMode = 1;
                        nextMenuState = 0;
                        inGame = false;
                        // Quitting resets the play controller before the game state.
                        playController.reset();
                        resetGame();
                    } else if (cursor == 1) {
                        screenMode = previousScreenMode;
                        nextMenuState = previousMenuState;
                    }
                } else if (cursor == 0) {
                    mainMenu.select(3604535);
                } else if (cursor == 1) {
                    mainMenu.select(3670072);
                }
            } else if (menuState == 12) {
                if ((controller.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        nextMenuState = 13;
                        gameMode = 0;
                        // Cursor 0 picks side 1 (state 13), and cursor 1 picks side 0 (state 14).
                        // Both force character 0.
                        side = 1;
                        playerCharacter = 0;
                    } else if (cursor == 1) {
                        nextMenuState = 14;
                        gameMode = 0;
                        side = 0;
                        playerCharacter = 0;
                    } else if (cursor == 2) {
                        nextMenuState = 7;
                    }
                } else if (cursor == 0) {
                    mainMenu.select(9109643);
                } else if (cursor == 1) {
                    mainMenu.select(9175180);
                } else if (cursor == 2) {
                    mainMenu.select(9240717);
                }
            } else if (menuState == 13) {
                // The cursor may arrive here at itemCount after scrolling, so it is clamped into
                // 0..itemCount - 1.
                if (cursor > itemCount - 1) {
                    cursor = (short) (byte) (itemCount - 1);
                }
                if (cursor < 0) {
                    cursor = 0;
                }
                if ((controller.keyState & 0x10) > 0) {
                    // Stages below unlockedSide1 go to the level picker (15). The stage equal to
                    // it starts directly at its preset level. Later stages do nothing, but the
                    // saved values below are still overwritten.
                    if (unlockedSide1 > cursor) {
                        nextMenuState = 15;
                        // stageOpponents holds 6 entries per side, e.g. side 1, stage 2 reads
                        // index 1 * 6 + 2 = 8.
                        opponent = stageOpponents[side * 6 + cursor];
                        stage = (byte) cursor;
                        // Stage 5, the last of each side, plays in altMode.
                        if (cursor == 5) {
                            playController.altMode = true;
                        } else {
                            playController.altMode = false;
                        }
                    } else if (cursor == unlockedSide1) {
                        stepCounter = 0;
                        subStepCounter = 0;
                        // Screen mode 2 with next state -1 leaves the menus. stateStartTime marks
                        // when that transition began.
                        screenMode = 2;
                        nextMenuState = -1;
                        stateStartTime = System.currentTimeMillis();
                        opponent = stageOpponents[side * 6 + cursor];
                        stage = (byte) cursor;
                        if (cursor == 5) {
                            playController.altMode = true;
                        } else {
                            playController.altMode = false;
                        }
                        // The first play of a newly reached stage starts at the level given by
                        // stageLevels.
                        startLevel = stageLevels[stage];
                    }
                    // The saved values are written on every fire press in this state.
                    savedSide = side;
                    savedStage = stage;
                    savedLevel = startLevel;
                }
                if (cursor == 0) {
                    mainMenu.select(9306254);
                } else if (cursor == 1) {
                    mainMenu.select(9371791);
                } else if (cursor == 2) {
                    mainMenu.select(9437328);
                } else if (cursor == 3) {
                    mainMenu.select(9502865);
                } else if (cursor == 4) {
                    mainMenu.select(9568402);
                } else if (cursor == 5) {
                    mainMenu.select(9633939);
                }
            } else if (menuState == 14) {
                if (cursor > itemCount - 1) {
                    cursor = (short) (byte) (itemCount - 1);
                }
                if (cursor < 0) {
                    cursor = 0;
                }
                if ((controller.keyState & 0x10) > 0) {
                    // Same rules as state 13, gated by unlockedSide0 instead.
                    if (unlockedSide0 > cursor) {
                        nextMenuState = 15;
                        opponent = stageOpponents[side * 6 + cursor];
                        stage = (byte) cursor;
                        if (cursor == 5) {
                            playController.altMode = true;
                        } else {
                            playController.altMode = false;
                        }
                    } else if (cursor == unlockedSide0) {
                        stepCounter = 0;
                        subStepCounter = 0;
                        screenMode = 2;
                        nextMenuState = -1;
                        stateStartTime = System.currentTimeMillis();
                        opponent = stageOpponents[side * 6 + cursor];
                        stage = (byte) cursor;
                        if (cursor == 5) {
                            playController.altMode = true;
                        } else {
                            playController.altMode = false;
                        }
                        startLevel = stageLevels[stage];
                    }
                    savedSide = side;
                    savedStage = stage;
                    savedLevel = startLevel;
                }
                if (cursor == 0) {
                    mainMenu.select(9699476);
                } else if (cursor == 1) {
                    mainMenu.select(9765013);
                } else if (cursor == 2) {
                    mainMenu.select(9830550);
                } else if (cursor == 3) {
                    mainMenu.select(9896087);
                } else if (cursor == 4) {
                    mainMenu.select(9961624);
                } else if (cursor == 5) {
                    mainMenu.select(10027161);
                }
            } else if (menuState == 15) {
                if ((controller.keyState & 0x10) > 0) {
                    if (cursor == 5) {
                        // Item 5 returns to whichever stage or character list opened the level
                        // picker.
                        nextMenuState = previousMenuState;
                    } else {
                        stepCounter = 0;
                        subStepCounter = 0;
                        screenMode = 2;
                        nextMenuState = -1;
                        if (cursor == 0) {
                            // The five difficulty items start at levels 1, 4, 9, 14 and 19.
                            startLevel = 1;
                        } else if (cursor == 1) {
                            startLevel = 4;
                        } else if (cursor == 2) {
                            startLevel = 9;
                        } else if (cursor == 3) {
                            startLevel = 14;
                        } else if (cursor == 4) {
                            startLevel = 19;
                        }
                        stateStartTime = System.currentTimeMillis();
                        // The chosen level becomes the resume point offered by state 28.
                        savedLevel = startLevel;
                    }
                } else if (cursor == 0) {
                    mainMenu.select(3211313);
                } else if (cursor == 1) {
                    mainMenu.select(3276850);
                } else if (cursor == 2) {
                    mainMenu.select(3342387);
                } else if (cursor == 3) {
                    mainMenu.select(3407924);
                } else if (cursor == 4) {
                    mainMenu.select(3473461);
                } else if (cursor == 5) {
                    mainMenu.select(3538998);
                }
            } else if (menuState == 16) {
                if ((controller.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        // Both versus items go on to character selection (18). They differ only in
                        // altMode.
                        nextMenuState = 18;
                        playController.altMode = false;
                    } else if (cursor == 1) {
                        nextMenuState = 18;
                        playController.altMode = true;
                    } else if (cursor == 2) {
                        nextMenuState = 7;
                    }
                } else if (cursor == 0) {
                    mainMenu.select(10420383);
                } else if (cursor == 1) {
                    mainMenu.select(10485920);
                } else if (cursor == 2) {
                    mainMenu.select(10551457);
                }
            } else if (menuState == 17) {
                // The opponent must be an available character other than the one the player
                // picked.
                if ((controller.keyState & 0x10) > 0 && cursor != playerCharacter && characterAvailable[cursor]) {
                    nextMenuState = 15;
                    opponent = (byte) cursor;
                }
                if (cursor == 0) {
                    mainMenu.select(10616994);
                    // Only item 0 updates the name and stats texts, from players[0].
                    controller.setText(1012, players[0].nameText);
                    controller.setText(978, statsText);
                } else if (cursor == 1) {
                    mainMenu.select(10682531);
                } else if (cursor == 2) {
                    mainMenu.select(10748068);
                } else if (cursor == 3) {
                    mainMenu.select(10813605);
                } else if (cursor == 4) {
                    mainMenu.select(10879142);
                } else if (cursor == 5) {
                    mainMenu.select(10944679);
                } else if (cursor == 6) {
                    mainMenu.select(11010216);
                } else if (cursor == 7) {
                    mainMenu.select(11075753);
                } else if (cursor == 8) {
                    mainMenu.select(11141290);
                } else if (cursor == 9) {
                    mainMenu.select(11206827);
                } else if (cursor == 10) {
                    mainMenu.select(11272364);
                } else if (cursor == 11) {
                    mainMenu.select(11337901);
                } else if (cursor == 12) {
                    mainMenu.select(11403438);
                }
            } else if (menuState == 18) {
                // The heading shows text 913 in altMode and text 912 otherwise.
                if (playController.altMode) {
                    controller.setText(977, 913);
                } else {
                    controller.setText(977, 912);
                }
                // Picking an available character moves on to opponent selection (17).
                if ((controller.keyState & 0x10) > 0 && characterAvailable[cursor]) {
                    nextMenuState = 17;
                    playerCharacter = (byte) cursor;
                }
                if (cursor == 0) {
                    mainMenu.select(11468975);
                    controller.setText(1012, players[0].nameText);
                    controller.setText(978, statsText);
                } else if (cursor == 1) {
                    mainMenu.select(11534512);
                } else if (cursor == 2) {
                    mainMenu.select(11600049);
                } else if (cursor == 3) {
                    mainMenu.select(11665586);
                } else if (cursor == 4) {
                    mainMenu.select(11731123);
                } else if (cursor == 5) {
                    mainMenu.select(11796660);
                } else if (cursor == 6) {
                    mainMenu.select(11862197);
                } else if (cursor == 7) {
                    mainMenu.select(11927734);
                } else if (cursor == 8) {
                    mainMenu.select(11993271);
                } else if (cursor == 9) {
                    mainMenu.select(12058808);
                } else if (cursor == 10) {
                    mainMenu.select(12124345);
                } else if (cursor == 11) {
                    mainMenu.select(12189882);
                } else if (cursor == 12) {
                    mainMenu.select(12255419);
                }
            } else if (menuState == 19) {
                // Points are refreshed before and after the digits are written, so freePoints
                // reflects the current pendingDelta.
                refreshPoints();
                // write each stat as one or two ASCII digits
                for (int stat = 0; stat < 5; stat++) {
                    // Each stat is shown with its uncommitted change added. A value above 9 uses
                    // two digits, e.g. 11 becomes '1','1', while 7 becomes '7' followed by a 0
                    // terminator.
                    int value = players[0].stats[stat] + pendingDelta[stat];
                    int tens = value / 10;
                    int ones = value % 10;
                    if (tens > 0) {
                        digitBuffer[0] = (byte) (48 + tens);
                        digitBuffer[1] = (byte) (48 + ones);
                    } else {
                        digitBuffer[0] = (byte) (48 + ones);
                        digitBuffer[1] = 0;
                    }
                    controller.setText(977 + stat, digitBuffer);
                }
                refreshPoints();
                byte points = freePoints;
                int pointsTens = points / 10;
                int pointsOnes = points % 10;
                // The points suffix goes right after the copied label: a space (32) and then one
                // or two digits, ending with 0 when there is only one digit.
                byte offset = (byte) controller.btpData[769].length;
                if (pointsTens > 0) {
                    scoreText[offset + 0] = 32;
                    scoreText[offset + 1] = (byte) (48 + pointsTens);
                    scoreText[offset + 2] = (byte) (48 + pointsOnes);
                } else {
                    scoreText[offset + 0] = 32;
                    scoreText[offset + 1] = (byte) (48 + pointsOnes);
                    scoreText[offset + 2] = 0;
                }
                controller.setText(1010, scoreText);
                // The last item is the confirm entry and is not a stat, so left and right adjust
                // stats only on the other items.
                if (cursor != itemCount - 1) {
                    if (GameController.hasFlag(controller.keyState, 4)) {
                        // Left lowers a stat no further than 1 and refunds a point. Right raises
                        // it up to 11, but only while free points remain.
                        if (players[0].stats[cursor] + pendingDelta[cursor] > 1) {
                            pendingDelta[cursor]--;
                            freePoints++;
                        }
                    } else if (GameController.hasFlag(controller.keyState, 8) && players[0].stats[cursor] + pendingDelta[cursor] < 11 && freePoints > 0) {
                        pendingDelta[cursor]++;
                        freePoints--;
                    }
                }
                // Without fire or bit 0x20, this only moves the highlight.
                if (!GameController.hasFlag(controller.keyState, 16) && !GameController.hasFlag(controller.keyState, 32)) {
                    if (cursor == 0) {
                        mainMenu.select(8716421);
                        break menu;
                    }
                    if (cursor == 1) {
                        mainMenu.select(8781958);
                        break menu;
                    }
                    if (cursor == 2) {
                        mainMenu.select(8847495);
                        break menu;
                    }
                    if (cursor == 3) {
                        mainMenu.select(8913032);
                        break menu;
                    }
                    if (cursor == 4) {
                        mainMenu.select(8978569);
                        break menu;
                    }
                    if (cursor == 5) {
                        mainMenu.select(9044106);
                    }
                    break menu;
                }
                // Confirm commits the pending changes into the stats and clears them. Leftover
                // points lead to a reminder (state 20) before the next match.
                if (cursor == itemCount - 1) {
                    for (int stat = 0; stat < 5; stat++) {
                        players[0].stats[stat] += pendingDelta[stat];
                        pendingDelta[stat] = 0;
                    }
                    remainingPoints = freePoints;
                    if (remainingPoints > 0) {
                        nextMenuState = 20;
                    } else {
                        startNextMatch();
                    }
                    // Settings are saved after the stats are committed.
                    saveSettings();
                }
            } else if (menuState == 20) {
                if ((controller.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        nextMenuState = 19;
                    } else if (cursor == 1) {
                        startNextMatch();
                    }
                } else if ((controller.keyState & 0x40) > 0 || (controller.keyState & 0x100) > 0 || (controller.keyState & 0x80) > 0) {
                    // Back here returns to stat allocation, not to the previous menu.
                    nextMenuState = 19;
                } else if (cursor == 0) {
                    mainMenu.select(10289309);
                } else if (cursor == 1) {
                    mainMenu.select(10354846);
                }
            } else if (menuState == 21) {
                if ((controller.keyState & 0x40) > 0 || (controller.keyState & 0x100) > 0 || (controller.keyState & 0x80) > 0) {
                    nextMenuState = 3;
                } else if ((controller.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        // State 30 is set and a repaint requested before resetGame runs.
                        nextMenuState = 30;
                        ((Canvas) controller.canvas).repaint();
                        resetGame();
                    } else if (cursor == 1) {
                        nextMenuState = 3;
                    }
                } else if (cursor == 0) {
                    mainMenu.select(8585347);
                } else if (cursor == 1) {
                    mainMenu.select(8650884);
                }
            } else if (menuState == 22) {
                long score = computeScore();
                // The score is recomputed and formatted as "<score> PTS" on every call while this
                // screen is shown.
                controller.setText(1011, new StringBuffer().append(score).append(" PTS").toString());
                if ((controller.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        // Unspent points go to stat allocation only when playing character 0.
                        // Otherwise the next match starts.
                        if (remainingPoints > 0 && playerCharacter == 0) {
                            nextMenuState = 19;
                        } else {
                            startNextMatch();
                        }
                    } else if (cursor == 1) {
                        nextMenuState = 11;
                        controller.setText(977, 279);
                        controller.setText(978, 280);
                        controller.setText(979, 281);
                        controller.setText(980, emptyBuffer);
                        controller.setText(981, emptyBuffer);
                    }
                } else if (cursor == 0) {
                    mainMenu.select(12320956);
                } else if (cursor == 1) {
                    mainMenu.select(12386493);
                }
            } else if (menuState == 23) {
                if ((controller.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        stepCounter = 0;
                        subStepCounter = 0;
                        screenMode = 2;
                        nextMenuState = -1;
                        stateStartTime = System.currentTimeMillis();
                    } else if (cursor == 1) {
                        nextMenuState = 11;
                        controller.setText(977, 279);
                        controller.setText(978, 280);
                        controller.setText(979, 281);
                        controller.setText(980, emptyBuffer);
                        controller.setText(981, emptyBuffer);
                    }
                } else if (cursor == 0) {
                    mainMenu.select(6422626);
                } else if (cursor == 1) {
                    mainMenu.select(6488162);
                }
            } else if (menuState == 24) {
                if ((controller.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        nextMenuState = 26;
                        prepareAbout();
                    } else if (cursor == 4) {
                        nextMenuState = 0;
                    }
                } else if (cursor == 0) {
                    mainMenu.select(5701719);
                } else if (cursor == 1) {
                    mainMenu.select(5767256);
                } else if (cursor == 2) {
                    mainMenu.select(5832793);
                } else if (cursor == 3) {
                    mainMenu.select(5898330);
                } else if (cursor == 4) {
                    mainMenu.select(5963867);
                }
            } else if (menuState == 25) {
                if ((controller.keyState & 0x10) > 0) {
                    if (cursor == 5) {
                        nextMenuState = 0;
                    }
                } else if (cursor == 0) {
                    mainMenu.select(3932220);
                } else if (cursor == 1) {
                    mainMenu.select(3997757);
                } else if (cursor == 2) {
                    mainMenu.select(4063294);
                } else if (cursor == 3) {
                    mainMenu.select(4128831);
                } else if (cursor == 4) {
                    mainMenu.select(4194368);
                } else if (cursor == 5) {
                    mainMenu.select(4259905);
                }
            } else if (menuState == 26) {
                if ((controller.keyState & 0x40) > 0 || (controller.keyState & 0x100) > 0 || (controller.keyState & 0x80) > 0) {
                    nextMenuState = 0;
                } else {
                    mainMenu.select(10223772);
                }
            } else if (menuState == 27) {
                long score = computeScore();
                controller.setText(1011, new StringBuffer().append(score).append(" PTS").toString());
                if ((controller.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        // Finishing on cursor 0 switches to the other side and raises the finished
                        // side's unlocked count, capped at 6.
                        if (side == 0) {
                            side = 1;
                            unlockedSide0++;
                        } else {
                            side = 0;
                            unlockedSide1++;
                        }
                        if (unlockedSide1 > 6) {
                            unlockedSide1 = 6;
                        }
                        if (unlockedSide0 > 6) {
                            unlockedSide0 = 6;
                        }
                        // stage -1 is followed by a save pointing at stage 0 of the new side.
                        stage = -1;
                        savedStage = 0;
                        savedSide = side;
                        savedLevel = stageLevels[0];
                        if (remainingPoints > 0 && playerCharacter == 0) {
                            nextMenuState = 19;
                        } else {
                            startNextMatch();
                        }
                    } else if (cursor == 1) {
                        // Cursor 1 advances the stage and raises the side's unlocked count to at
                        // least that stage. It then returns to the main menu with the saved
                        // progress cleared to -1.
                        stage++;
                        if (side == 0 && unlockedSide0 < stage) {
                            unlockedSide0 = stage;
                        } else if (side == 1 && unlockedSide1 < stage) {
                            unlockedSide1 = stage;
                        }
                        nextMenuState = 0;
                        savedStage = -1;
                        savedSide = -1;
                        savedLevel = -1;
                    }
                } else if (cursor == 0) {
                    mainMenu.select(12452030);
                } else if (cursor == 1) {
                    mainMenu.select(12517567);
                }
            } else if (menuState == 28) {
                if ((controller.keyState & 0x40) > 0 || (controller.keyState & 0x100) > 0 || (controller.keyState & 0x80) > 0) {
                    nextMenuState = 7;
                } else if ((controller.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        // Continuing restores the saved side, stage and level and starts play
                        // directly with character 0.
                        stage = savedStage;
                        side = savedSide;
                        gameMode = 0;
                        playerCharacter = 0;
                        stepCounter = 0;
                        subStepCounter = 0;
                        screenMode = 2;
                        nextMenuState = -1;
                        stateStartTime = System.currentTimeMillis();
                        // The opponent is looked up the same way as in states 13 and 14: 6 per
                        // side.
                        opponent = stageOpponents[side * 6 + stage];
                        if (stage == 5) {
                            playController.altMode = true;
                        } else {
                            playController.altMode = false;
                        }
                        startLevel = savedLevel;
                    } else if (cursor == 1) {
                        nextMenuState = 12;
                    }
                }
                if (cursor == 0) {
                    mainMenu.select(10092698);
                } else if (cursor == 1) {
                    mainMenu.select(10158235);
                }
            }
        }
        // Back handling runs after the state handler and only while backEnabled. keyState is
        // cleared at its end, so a press is handled once.
        if (backEnabled) {
            if ((controller.keyState & 0x40) > 0 || (controller.keyState & 0x100) > 0 || (controller.keyState & 0x80) > 0) {
                // Back from the main menu opens the exit prompt.
                if (menuState == 0) {
                    nextMenuState = 6;
                } else if (menuState != 13 && menuState != 14) {
                    if (menuState == 18) {
                        nextMenuState = 16;
                        cursor = 0;
                    } else if (menuState == 17) {
                        nextMenuState = 18;
                        cursor = 0;
                    } else {
                        if (menuState == 8) {
                            resumeGame();
                            return;
                        }
                        if (menuState == 10) {
                            nextMenuState = 6;
                        } else if (menuState == 4) {
                            screenMode = previousScreenMode;
                            nextMenuState = previousMenuState;
                            cursor = 0;
                        } else if (menuState == 11) {
                            // Outside a game, backing out of the quit prompt goes to the results
                            // screen. Outcomes 1 and 3 go to state 23, outcome 0 goes to state 22,
                            // and outcome 2 depends on whether the chosen player won.
                            if (!inGame) {
                                if (playController.outcome == 0) {
                                    nextMenuState = 22;
                                } else if (playController.outcome != 1 && playController.outcome != 3) {
                                    if (playController.outcome == 2) {
                                        if (!players[playerCharacter].won) {
                                            nextMenuState = 23;
                                        } else {
                                            nextMenuState = 22;
                                        }
                                    }
                                } else {
                                    nextMenuState = 23;
                                }
                            } else {
                                nextMenuState = 8;
                            }
                        } else if (menuState != 7 && menuState != 5 && menuState != 6 && menuState != 29) {
                            if (menuState != 23 && menuState != 22) {
                                if (menuState == 12) {
                                    nextMenuState = 7;
                                    cursor = 0;
                                } else if (menuState == 13) {
                                    nextMenuState = 12;
                                    cursor = 0;
                                } else if (menuState == 14) {
                                    nextMenuState = 13;
                                    cursor = 0;
                                } else if (menuState == 15) {
                                    if (gameMode == 0) {
                                        if (side == 0) {
                                            nextMenuState = 14;
                                        } else if (side == 1) {
                                            nextMenuState = 13;
                                        }
                                    } else {
                                        nextMenuState = 17;
                                    }
                                    cursor = 0;
                                } else if (menuState == 16) {
                                    nextMenuState = 7;
                                    cursor = 0;
                                } else if (menuState == 27) {
                                    nextMenuState = 0;
                                    cursor = 0;
                                } else if (menuState == 3) {
                                    // Leaving options by back also saves the settings.
                                    if (!inGame) {
                                        nextMenuState = 0;
                                    } else {
                                        nextMenuState = 8;
                                    }
                                    cursor = 0;
                                    saveSettings();
                                }
                            } else {
                                // Back from either results screen opens the quit prompt, with its
                                // last two lines blanked.
                                nextMenuState = 11;
                                controller.setText(977, 279);
                                controller.setText(978, 280);
                                controller.setText(979, 281);
                                controller.setText(980, emptyBuffer);
                                controller.setText(981, emptyBuffer);
                            }
                        } else {
                            // Leaving a splash or info screen drops the splash image and returns
                            // to the main menu.
                            splashImage = null;
                            screenMode = 1;
                            nextMenuState = 0;
                            cursor = 0;
                        }
                    }
                } else {
                    nextMenuState = 12;
                    cursor = 0;
                }
            }
            controller.keyState = 0;
        }
    }
}
