package app;

import app.controllers.CameraController;
import app.controllers.FightController;
import app.controllers.LoadingTask;
import selmetro.core.GameCore;
import selmetro.util.Cache;
import selmetro.util.Layer;
import selmetro.util.Menu;
import selmetro.util.Panel;
import selmetro.util.SceneUtils;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transformable;
import javax.microedition.rms.RecordStore;

public final class GameScreen {
   static boolean globalFlag = false;
   public static String labelPrefix = "S:";
   public byte[] dataBuffer;
   public static byte[] counters;
   public static short[] itemCounts;
   public static boolean[] primaryFlags;
   public static byte[] primaryBytes;
   public static byte[] secondaryBytes;
   public static boolean[] secondaryFlags;
   public short baseX = 44;
   public short baseY = 77;
   public int countOffset = 14;
   public GameCore display;
   private RecordStore recordStore;
   public CameraController cameraController;
   public FightController fightController;
   public static int globalCounter = 0;
   public boolean fullVersion = false;
   public boolean extraMode = false;
   public Image image;
   public long startTime;
   public long pauseTime;
   public int screenWidth;
   public int screenHeight;
   public boolean gameOver;
   public boolean musicOn;
   public boolean soundOn;
   public boolean vibrationOn;
   public boolean waiting;
   public byte difficulty;
   public byte savedDifficulty;
   public byte state;
   public byte targetState;
   public byte previousState;
   public byte subState;
   public byte targetSubState;
   public byte previousSubState;
   public short selection;
   public byte matchType;
   public Fighter[] fighters;
   public Fighter customFighter;
   public byte playerIndex;
   public byte opponentIndex;
   public byte matchPhase;
   public Cache cache;
   public Menu rootMenu;
   public Panel resultPanel;
   public Panel hudPanel;
   public Panel introPanel;
   public Layer overlayLayer;
   public Layer backgroundLayer;
   public byte gameMode;
   public short playerScore;
   public short opponentScore;
   public Mesh playerMesh;
   public Mesh opponentMesh;
   public Group sceneGroup;
   public short itemCount;
   public byte outcome;
   public byte outcomeText;
   public byte arenaIndex;
   public byte outfitIndex;
   public int totalScore;
   public byte cursor;
   public byte editStep;
   public byte unlockPoints;
   public byte[] customName;
   public byte[] savedCode;
   public byte unlockedArenas;
   public byte unlockedBelts;
   public byte unlockedMoves;
   public String[] highScoreNames = null;
   public long[] highScores = null;
   boolean menuActive = false;
   public int matchesPlayed = 0;
   public int level = 1;
   public int experience;
   public int money;
   public byte[] editValues = new byte[6];
   public int statPoints = 0;
   public byte[] codeBuffer = new byte[12];
   public byte[] empty = new byte[1];
   public int winner = -1;
   public boolean musicOverride;
   public static byte winCount = 0;
   public static boolean winCounted = false;
   public byte availablePoints;
   public int transitionFrames = 0;
   public byte loadStage;
   public Image previewImage;
   public boolean modified = false;
   public boolean gameRunning;
   public LoadingTask loadingTask;
   public String message;
   public String[] messageLines = new String[3];
   public boolean gcRequested = false;

   private void loadSettings() {
      try {
         if (this.recordStore == null) {
            openRecordStore();
         }
         // Records are read by fixed id and parsed from their decimal text; a missing or malformed
         // record throws, the catch below swallows it, and every field after it keeps its earlier
         // value.
         this.arenaIndex = Byte.parseByte(new String(this.recordStore.getRecord(2)));
         this.outfitIndex = Byte.parseByte(new String(this.recordStore.getRecord(3)));
         this.totalScore = Integer.parseInt(new String(this.recordStore.getRecord(4)));
         winCount = Byte.parseByte(new String(this.recordStore.getRecord(5)));
         this.unlockPoints = Byte.parseByte(new String(this.recordStore.getRecord(6)));
         this.customName = this.recordStore.getRecord(7);
         this.savedCode = this.recordStore.getRecord(8);
         // Record 30 holds the difficulty saved from this.difficulty, but it is read back into
         // savedDifficulty, not difficulty.
         this.savedDifficulty = Byte.parseByte(new String(this.recordStore.getRecord(30)));
         if (this.fighters != null) {
            this.customFighter.moves = this.recordStore.getRecord(9);
            this.fighters[0].moves = this.customFighter.moves;
            this.customFighter.name = new byte[12];
            this.fighters[0].name = new byte[12];
            this.codeBuffer = new byte[12];
            // Each name and code copy takes exactly 12 bytes, so a stored name or code shorter
            // than 12 throws here and skips the rest of the load.
            System.arraycopy(this.customName, 0, this.customFighter.name, 0, 12);
            System.arraycopy(this.customName, 0, this.fighters[0].name, 0, 12);
            System.arraycopy(this.savedCode, 0, this.codeBuffer, 0, 12);
            // Ten high-score slots use the record pairs 10..29: even id for the name, odd id for
            // the score, e.g. slot 3 uses 16 and 17.
            for (byte slot = 0; slot < 10; slot++) {
               this.highScoreNames[slot] = new String(this.recordStore.getRecord(10 + 2 * slot));
               this.highScores[slot] = Long.parseLong(new String(this.recordStore.getRecord(11 + 2 * slot)));
            }
            // stats are stored as a high part and a low part in two records
            byte[] highBytes = this.recordStore.getRecord(31);
            // Stats are rebuilt as high * 65536 + low, the inverse of the split in saveSettings;
            // since both parts are signed bytes, only values whose pieces fit a byte survive the
            // trip, e.g. high 2 and low 5 give 131077.
            byte[] lowBytes = this.recordStore.getRecord(32);
            for (int i = 0; i < this.fighters[0].stats.length; i++) {
               this.fighters[0].stats[i] = highBytes[i] * 65536 + lowBytes[i];
               this.customFighter.stats[i] = highBytes[i] * 65536 + lowBytes[i];
            }
         }
         this.unlockedArenas = Byte.parseByte(new String(this.recordStore.getRecord(33)));
         this.unlockedBelts = Byte.parseByte(new String(this.recordStore.getRecord(34)));
         this.unlockedMoves = Byte.parseByte(new String(this.recordStore.getRecord(35)));
         this.money = Integer.parseInt(new String(this.recordStore.getRecord(36)));
         this.matchesPlayed = Integer.parseInt(new String(this.recordStore.getRecord(37)));
         this.level = Integer.parseInt(new String(this.recordStore.getRecord(38)));
         this.experience = Integer.parseInt(new String(this.recordStore.getRecord(39)));
         this.soundOn = Byte.parseByte(new String(this.recordStore.getRecord(40))) == 1;
         this.vibrationOn = Byte.parseByte(new String(this.recordStore.getRecord(41))) == 1;
      } catch (Throwable e) {
      }
      // The store is closed even when loading failed part way, so the next access reopens it.
      closeRecordStore();
   }

   private void saveSettings() {
      try {
         if (this.recordStore == null) {
            openRecordStore();
         }
         if (this.recordStore != null) {
            // Record 1 keeps the music setting, but loadSettings never reads it back.
            writeRecord((byte) 1, new Byte(this.musicOn ? (byte) 1 : (byte) 0).toString().getBytes());
            writeRecord((byte) 2, new Byte(this.arenaIndex).toString().getBytes());
            writeRecord((byte) 3, new Byte(this.outfitIndex).toString().getBytes());
            writeRecord((byte) 4, Integer.toString(this.totalScore).getBytes());
            writeRecord((byte) 5, new Byte(winCount).toString().getBytes());
            writeRecord((byte) 6, new Byte(this.unlockPoints).toString().getBytes());
            writeRecord((byte) 7, this.customName);
            writeRecord((byte) 8, this.savedCode);
            // The moves record 9 is written only when a first fighter exists; if it is skipped on
            // a first save, every later id is past the next free one and writeRecord drops them.
            if (this.fighters != null && this.fighters[0] != null) {
               writeRecord((byte) 9, this.fighters[0].moves);
            }
            for (byte slot = 0; slot < 10; slot++) {
               byte[] scoreBytes = new Long(this.highScores[slot]).toString().getBytes();
               writeRecord((byte) (10 + 2 * slot), this.highScoreNames[slot].getBytes());
               writeRecord((byte) (11 + 2 * slot), scoreBytes);
            }
            writeRecord((byte) 30, new Byte(this.difficulty).toString().getBytes());
            byte[] highBytes = new byte[this.customFighter.stats.length];
            byte[] lowBytes = new byte[this.customFighter.stats.length];
            for (int i = 0; i < this.customFighter.stats.length; i++) {
               // Only bits 16 to 23 are kept as the high part and bits 0 to 7 as the low part;
               // bits 8 to 15 and anything above 23 are dropped, so a stat of 0x20105 is written
               // as 2 and 5 and read back as 0x20005.
               highBytes[i] = (byte) (this.customFighter.stats[i] >> 16);
               lowBytes[i] = (byte) this.customFighter.stats[i];
            }
            writeRecord((byte) 31, highBytes);
            writeRecord((byte) 32, lowBytes);
            writeRecord((byte) 33, new Byte(this.unlockedArenas).toString().getBytes());
            writeRecord((byte) 34, new Byte(this.unlockedBelts).toString().getBytes());
            writeRecord((byte) 35, new Byte(this.unlockedMoves).toString().getBytes());
            writeRecord((byte) 36, Integer.toString(this.money).getBytes());
            writeRecord((byte) 37, Integer.toString(this.matchesPlayed).getBytes());
            writeRecord((byte) 38, Integer.toString(this.level).getBytes());
            writeRecord((byte) 39, Integer.toString(this.experience).getBytes());
            writeRecord((byte) 40, new Byte(this.soundOn ? (byte) 1 : (byte) 0).toString().getBytes());
            writeRecord((byte) 41, new Byte(this.vibrationOn ? (byte) 1 : (byte) 0).toString().getBytes());
            // The store is closed only on the success path; an exception in the loop leaves it
            // open for the next call.
            closeRecordStore();
         }
      } catch (Throwable e) {
      }
   }

   // Overwrites an existing record, or appends it when it is the next one
   private void writeRecord(byte recordId, byte[] data) {
      try {
         // Record ids start at 1, so an id up to getNumRecords already exists and is overwritten
         // in place.
         if (recordId <= this.recordStore.getNumRecords()) {
            this.recordStore.setRecord(recordId, data, 0, data.length);
         } else if (recordId == this.recordStore.getNumRecords() + 1) {
            this.recordStore.addRecord(data, 0, data.length);
         }
      } catch (Exception e) {
      }
   }

   public void setDefaultState(byte state) {
      // counters holds the default sub-state for each state, so state must be a valid index into
      // it.
      setState(state, counters[state]);
   }

   public void setState(byte state, byte subState) {
      // Two transition frames are counted down on every state change.
      this.transitionFrames = 2;
      // The outgoing state and sub-state are kept before being overwritten so callers can return
      // to them.
      this.previousState = this.state;
      this.previousSubState = this.subState;
      this.state = state;
      this.targetState = state;
      this.subState = subState;
      this.targetSubState = subState;
      // Clearing the key state stops a key held during the change from acting on the new screen.
      this.display.keyState = 0;

      if (this.rootMenu != null) {
         this.rootMenu.dirty = true;
      }

      if (this.state == 0) {
         leaveMenu();
         if (this.subState == 0) {
            winCounted = false;
            clearKeys();
            this.matchPhase = 0;
            this.playerScore = 0;
            this.opponentScore = 0;

            // A negative index means no fighter was chosen; slot 0 for the player and 1 for the
            // opponent are the fallbacks, so fighters needs at least two entries.
            if (this.playerIndex < 0) {
               this.playerIndex = 0;
            }

            if (this.opponentIndex < 0) {
               this.opponentIndex = 1;
            }

            // Texture filtering is set on a best-effort basis; a missing mesh, appearance or
            // texture is ignored rather than stopping the match setup.
            try {
               ((Mesh) this.sceneGroup.getChild(0)).getAppearance(0).getTexture(0).setFiltering(208, 210);
               this.playerMesh.getAppearance(0).getTexture(0).setFiltering(208, 210);
               this.opponentMesh.getAppearance(0).getTexture(0).setFiltering(208, 210);
            } catch (Exception e) {
            }

            this.fighters[this.playerIndex].reset();
            this.fighters[this.opponentIndex].reset();
            // The aspect ratio comes from the full screen here, while the editor below uses the
            // preview image size, so each entry resets it.
            this.cameraController.camera.setPerspective(this.cameraController.fieldOfView, (float) this.screenWidth / this.screenHeight, 1.0f, 32767.0f);
            this.fighters[this.playerIndex].setAnimation(42);
            this.fighters[this.opponentIndex].setAnimation(42);
            this.opponentMesh.setRenderingEnable(true);
            ((Transformable) this.fighters[this.playerIndex].getModel()).setTranslation(0.0f, 0.0f, 0.0f);
            clearKeys();
            this.cameraController.setFighters(this.fighters[this.playerIndex], this.fighters[this.opponentIndex]);
            this.fightController.reset();
            this.fightController.setFighter(this.fighters[this.opponentIndex]);
         } else if (this.subState == 1) {
            clearKeys();
            this.rootMenu.setPanel(this.introPanel, null);
            this.rootMenu.setScreen(6029404);

            if (this.fighters[this.playerIndex].name == null) {
               this.display.setTextId(977, 975);
            } else {
               this.display.setTextString(977, new String(this.fighters[this.playerIndex].name));
            }

            this.display.setTextBytes(978, this.empty);

            if (this.fighters[this.opponentIndex].name == null) {
               this.display.setTextId(982, 975);
            } else {
               this.display.setTextString(982, new String(this.fighters[this.opponentIndex].name));
            }

            this.display.setTextBytes(983, this.empty);
            setHighlight(-1);

            // When the game is not running the clock starts fresh; otherwise startTime is pushed
            // forward by the paused time so the countdown excludes the pause.
            if (!this.gameRunning) {
               clearKeys();
               startPlayer(2);
               this.startTime = System.currentTimeMillis();
               updateCountdown();
            } else {
               long pausedFor = System.currentTimeMillis() - this.pauseTime;
               this.startTime += pausedFor;
               updateCountdown();
               this.gameRunning = true;
            }
         } else if (this.subState == 2) {
            prepareResults();
            clearKeys();
            this.rootMenu.setLayers(this.backgroundLayer, this.overlayLayer);
            this.rootMenu.setPanel(this.hudPanel, null);

            if (this.gameMode == 0) {
               if (this.outcome == 1) {
                  this.rootMenu.setScreen(6094941);
                  // Each outcome text occupies four consecutive text ids, so outcomeText picks a
                  // block, e.g. outcomeText 2 on a win copies ids 579 to 582.
                  copyText(977, 571 + this.outcomeText * 4, 4);
               } else if (this.outcome == 0) {
                  this.rootMenu.setScreen(6160478);
                  copyText(977, 595 + this.outcomeText * 4, 4);
               }
            } else if (this.gameMode == 1) {
               if (this.winner == 0) {
                  this.rootMenu.setScreen(6094941);
               } else if (this.winner == 1) {
                  this.rootMenu.setScreen(6160478);
               }

               this.display.setTextId(977, 619);
               this.display.setTextId(978, 620);
               this.display.setTextBytes(979, this.display.format(this.display.getText(621), this.fighters[this.playerIndex].name));
               byte[] opponentLine = this.display.format(this.display.getText(622), this.fighters[this.opponentIndex].name);
               this.display.setTextBytes(980, this.display.concat(opponentLine, this.display.getText(623)));
            }

            if (!this.gameRunning) {
               this.cameraController.setEnabled(true);
               this.cameraController.setFighters(this.fighters[this.playerIndex], this.fighters[this.opponentIndex]);
               this.fightController.setFighter(this.fighters[this.opponentIndex]);
               setupPiece(this.fighters[this.playerIndex]);
               this.startTime = System.currentTimeMillis();
               startPlayer(4);
            } else {
               long pausedFor = System.currentTimeMillis() - this.pauseTime;
               this.startTime += pausedFor;
               this.gameRunning = false;
            }
         }
      } else if (this.state == 4) {
         clearKeys();
      } else if (this.state == 1) {
         this.menuActive = true;
         this.modified = false;
         this.selection = 0;

         if (this.subState == 5) {
            // The item count for sub-state 5 is computed at runtime minus countOffset; sub-state 2
            // sets its own count below, and all others use the itemCounts table.
            this.itemCount = (short) (getCount((byte) 5) - this.countOffset);
         } else if (this.subState != 2) {
            this.itemCount = itemCounts[this.subState];
         }

         if (this.subState == 0) {
            resetMenu();
            loadMenuGraphics();
            showMenu();

            if (this.fullVersion) {
               this.rootMenu.setScreen(7012459);
            } else {
               this.rootMenu.setScreen(6553700);
            }

            if (this.fullVersion) {
               this.display.setTextString(977, this.message);
               this.display.setTextString(978, this.messageLines[0]);
               this.display.setTextString(979, this.messageLines[1]);
            }

            this.selection = 0;
         } else if (this.subState != 1) {
            if (this.subState == 2) {
               this.availablePoints = this.unlockPoints;
               this.selection = 0;
               this.editStep = 0;

               // Only the first five of the six edit values are cleared.
               for (int i = 0; i < 5; i++) {
                  this.editValues[i] = 0;
               }

               if (this.fighters[0].name != null) {
                  try {
                     // Failure while copying the name or code is ignored so the editor still
                     // opens.
                     System.arraycopy(this.fighters[0].name, 0, this.customName, 0, 12);
                     System.arraycopy(this.savedCode, 0, this.codeBuffer, 0, 12);
                  } catch (Throwable e) {
                  }
               }

               if (this.loadingTask == null) {
                  this.loadingTask = new LoadingTask();
               }

               if (this.cache == null) {
                  this.cache = new Cache();
               }

               loadEditor();
               enableEditor(true);
               this.itemCount = 8;
               this.playerMesh.setOrientation(90.0f, 1.0f, 0.0f, 0.0f);
               this.cameraController.camera.setPerspective(this.cameraController.fieldOfView, (float) this.previewImage.getWidth() / this.previewImage.getHeight(), 1.0f, 32767.0f);

               // An index of -1 means no fighter in that slot; each model is detached before
               // adding so it never has two parents in the scene graph.
               if (this.playerIndex != -1 && this.fighters[this.playerIndex].getModel() != null) {
                  SceneUtils.detach(this.fighters[this.playerIndex].getModel());
                  this.sceneGroup.addChild(this.fighters[this.playerIndex].getModel());
                  this.fighters[this.playerIndex].animator.setSequence(63526861290386L);
                  this.fighters[this.playerIndex].update();
               }

               if (this.opponentIndex != -1 && this.fighters[this.opponentIndex].getModel() != null) {
                  SceneUtils.detach(this.fighters[this.opponentIndex].getModel());
                  this.sceneGroup.addChild(this.fighters[this.opponentIndex].getModel());
                  this.fighters[this.opponentIndex].update();
               }

               try {
                  ((Mesh) this.sceneGroup.getChild(0)).getAppearance(0).getTexture(0).setFiltering(208, 209);
                  this.playerMesh.getAppearance(0).getTexture(0).setFiltering(208, 209);
               } catch (Exception e) {
               }

               // upper half of the packed stat
               this.statPoints = (this.customFighter.stats[10] & ~0xffff) >> 16;
               this.customFighter.setAnimation(42);
               this.customFighter.animator.setSequence(63526861290386L);
               this.customFighter.attachMesh(this.playerMesh);
               this.customFighter.update();
               this.opponentMesh.setRenderingEnable(false);
               refreshPreview();
            } else if (this.subState == 3) {
               // 692 and 693 are the on and off labels
               int musicText = (!this.musicOn && !this.musicOverride) ? 693 : 692;
               this.display.setTextId(977, musicText);
               this.display.setTextId(978, this.soundOn ? 692 : 693);
               this.display.setTextId(979, this.vibrationOn ? 692 : 693);
               // Difficulty labels follow 694 in order, so difficulty is used as an offset.
               this.display.setTextId(980, 694 + this.difficulty);
            } else if (this.subState == 19) {
               this.availablePoints = this.unlockPoints;
            } else if (this.subState == 4) {
               setSpeed(this.selection);
            } else if (this.subState == 5) {
               fillRowRange(this.selection);
            } else if (this.subState == 6) {
               initOptionsMenu();
               this.selection = 1;
            } else if (this.subState == 11) {
               this.selection = 1;
            } else if (this.subState != 8) {
               if (this.subState == 10) {
                  this.rootMenu.setScreen(0);
                  this.selection = 0;
               } else if (this.subState == 13) {
                  this.selection = 0;
               } else if (this.subState == 14) {
                  this.selection = 0;
               } else if (this.subState == 28) {
                  this.selection = 0;
               } else if (this.subState == 21) {
                  this.selection = 1;
               } else if (this.subState != 30) {
                  if (this.subState == 26) {
                     drawScoreTable();
                  } else if (this.subState == 22) {
                     this.rootMenu.setPanel(this.resultPanel, null);
                     this.rootMenu.setLayers(this.backgroundLayer, this.overlayLayer);
                     this.rootMenu.setActive(true);
                     submitScore(getScore());
                     // A win adds an unlock point only for the first player slot, only once until
                     // the next match start clears winCounted, and only while winCount is below
                     // 30.
                     if (this.playerIndex == 0 && !winCounted && winCount < 30) {
                        winCounted = true;
                        this.unlockPoints++;
                        winCount++;
                     }
                  } else if (this.subState == 27) {
                     this.rootMenu.setPanel(this.resultPanel, null);
                     this.rootMenu.setLayers(this.backgroundLayer, this.overlayLayer);
                     this.rootMenu.setActive(true);
                     submitScore(getScore());
                     if (this.playerIndex == 0 && !winCounted && winCount < 30) {
                        winCounted = true;
                        this.unlockPoints++;
                        winCount++;
                     }
                  } else if (this.subState == 23) {
                     this.rootMenu.setPanel(this.resultPanel, null);
                     this.rootMenu.setLayers(this.backgroundLayer, this.overlayLayer);
                     this.rootMenu.setActive(true);
                     if (this.cameraController.endReason == 1) {
                        this.display.setTextId(977, 283);
                     } else if (this.cameraController.endReason == 3) {
                        this.display.setTextId(977, 285);
                     } else if (this.cameraController.endReason == 2) {
                        this.display.setTextId(977, 283);
                     } else {
                        this.display.setTextId(977, 283);
                     }
                     this.rootMenu.setScreen(6422626);
                  }
               }
            }
         }
      } else if (this.state == 2) {
         if (this.loadingTask != null) {
            this.loadingTask.stop();
         }
         this.gameRunning = false;
      } else if (this.state == 3) {
         clearKeys();
         this.loadStage = 0;
         this.fighters[this.playerIndex].reset();
         this.fighters[this.opponentIndex].reset();
         this.fighters[this.playerIndex].attachMesh(this.playerMesh);
         this.fighters[this.opponentIndex].attachMesh(this.opponentMesh);
         this.fightController.setFighter(this.fighters[this.opponentIndex]);
         this.cameraController.setFighters(this.fighters[this.playerIndex], this.fighters[this.opponentIndex]);
         this.fightController.reset();
      }

      // A requested garbage collection runs once, after the new state has been fully set up.
      if (this.gcRequested) {
         this.gcRequested = false;
         System.gc();
      }
   }

   public void resetGame() {
      // The store must be closed before it can be deleted; deleting one that does not exist
      // throws, which is ignored.
      closeRecordStore();

      try {
         RecordStore.deleteRecordStore("WWERMS3d");
      } catch (Exception e) {
      }

      resetData();
      // Saving right after resetData recreates the store with default values, so later loads find
      // every record.
      saveSettings();
      this.targetState = 1;
      this.targetSubState = 0;
      this.gameOver = false;
      // The target state points at the main menu, so the reset takes effect on the next state
      // change.
      this.cameraController.reset();
   }
}
