package app;

import app.controllers.CameraController;
import app.controllers.LoadingTask;
import app.controllers.MatchController;
import selmetro.core.GameCanvas;
import selmetro.util.AnimationFile;
import selmetro.util.Prepare3d;
import selmetro.util.Sprite;
import selmetro.util.SpriteLoader;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameEngine {
    static boolean setAnimationsEnabled = false;
    public static String statusPrefix = "S:";
    public byte[] saveData;
    public static short[] textOffsets;
    public static boolean[] optionFlags;
    public static byte[] ladderOpponents;
    public static byte[] fighterOrder;
    public static boolean[] transitionState;
    public short menuTop = 44;
    public short menuHeight = 77;
    public int lineHeight = 14;
    public GameCanvas display;
    private RecordStore recordStore;
    public MatchController matchController;
    public CameraController cameraController;
    public byte slideStage = 0;
    public boolean debugKeys = false;
    public boolean serviceMode = false;
    public Image splashImage;
    public long creationTime;
    public long stateStartTime;
    public int mainBoxWidth;
    public boolean paused;
    public boolean active;
    public boolean selMusicOn;
    public boolean vibrationOn;
    public byte state;
    public byte selectedState;
    public byte subState;
    public byte selectedSubState;
    public byte pendingState;
    public byte pendingSubState;
    public Fighter[] fighters;
    public static AttackInfo[] attackTypes;
    public byte playerIndex;
    public byte opponentIndex;
    public byte keyTimer;
    public SpriteLoader spriteLoader;
    public Sprite loadingSprite;
    public byte gameMode;
    public short zoneOffsetX;
    public short zoneOffsetY;
    public short zoneHeight;
    public Graphics3D g3d;
    public World world;
    public Mesh g_boardMesh;
    public Mesh g_secondBoardMesh;
    public Group sceneGroup;
    public AnimationFile textureLoader;
    public AnimationTrack animationTrack;
    public Group boardGroup = new Group();
    public int totalMoves;
    public Player[] players;
    public Mesh g_backMesh;
    public Mesh g_chairMesh;
    public Mesh g_canMesh;
    public byte ladder;
    public byte ladderMatch;
    public byte unlockedLadders;
    public byte unlockedMatches;
    public byte difficulty;
    public byte selectedFighter;
    public byte selectedOpponent;
    public byte menuIndex;
    public byte optionIndex;
    public boolean menuLocked;
    public boolean[] unlockedFighters;
    public byte nextLadderMatch;
    public byte nextLadder;
    public String[] labels = null;
    public long[] playerScores = null;
    public int idleMusicTimer = -1;
    public byte volume;
    public byte languageIndex;
    public int pickResult = -1;
    public boolean selMusicOnTarget;
    public boolean transitionRunning;
    public long transitionStartTime;
    public int transitionDuration = 2000;
    public int idleDelay = 2000;
    public long lastKeyTime;
    public static boolean bFirstLaunch = true;
    public long shakeTimer = 0L;
    public boolean shakeActive = false;
    public boolean flashActive = false;
    public short[] cardX = null;
    public short[] cardY = null;
    public byte[] cardSizeX = null;
    public byte[] alpha = null;
    public Random random = new Random();
    public byte menuCursor;
    public int stateChanged = 0;
    public byte stageCounter;
    public boolean bLoadFail = false;
    public LoadingTask loadingTask;
    public boolean hadStoreError = false;
    public boolean gcRequested = false;

    public void updateFrame() {
        if (!active) {
            return;
        }

        if (transitionRunning) {
            // The transition ends after transitionDuration ms (2000 by default). The music setting
            // saved when it began is restored, and the saved copy is cleared so a later transition
            // starts from false.
            transitionRunning = System.currentTimeMillis() - transitionStartTime < transitionDuration;
            if (!transitionRunning) {
                selMusicOn = selMusicOnTarget;
                selMusicOnTarget = false;
            }
        } else if (idleMusicTimer != -1 && players != null && players[idleMusicTimer].getState() != Player.STARTED
                && System.currentTimeMillis() - lastKeyTime > idleDelay) {
            transitionRunning = true;
            selMusicOnTarget = selMusicOn;
            selMusicOn = false;

            transitionStartTime = System.currentTimeMillis();
            // Setting this to -1 arms the idle check only once. It stays disarmed until
            // idleMusicTimer is set to a track index again.
            idleMusicTimer = -1;
        }

        // Track 0 is restarted on every frame that meets these conditions. State 4 is excluded,
        // because that branch stops all players each frame.
        if (selMusicOn && state != 4 && transitionState[state] && !transitionRunning && !paused && !bLoadFail && idleMusicTimer != 0) {
            startPlayer(0);
        }

        if (state == 1) {
            if (bFirstLaunch) {
                saveRecords();
                bFirstLaunch = false;
            }
            updateState();
        } else if (state == 4) {
            // Any of the three key bits leaves state 4 for state 1 and keeps the current
            // sub-state.
            if ((display.pressedKeys & 0x20) > 0 || (display.pressedKeys & 0x10) > 0
                    || (display.pressedKeys & 0x4000) > 0) {
                selectedState = 1;
                selectedSubState = subState;

                state = selectedState;
                subState = selectedSubState;
                stateChanged = 1;
            }
            // Players are stopped on every frame spent in state 4. Failures from individual
            // players are ignored, so one bad player does not block the others.
            try {
                for (int i = 0; i < players.length; i++) {
                    if (players[i] != null) {
                        players[i].stop();
                    }
                }
            } catch (Throwable e) {
            }
        } else if (state == 2) {
            if (loadingSprite != null && loadingSprite.currentFrame == loadingSprite.endFrame) {
                loadingSprite.currentFrame = loadingSprite.startFrame;
                selectedState = 3;
                stageCounter = 0;
                display.creationTimeMs = System.currentTimeMillis();
            }
        } else if (state == 3) {
            try {

                // The loading state advances one stage per frame through stageCounter. Stage 0
                // creates the loader objects, stage 1 clears the mesh textures, and stage 2 runs a
                // collection pass. Stages 3 and 4 load the two fighter textures, stage 5 loads the
                // background set, and stage 6 and above finish loading.
                if (stageCounter == 0) {
                    stageCounter++;

                    if (loadingTask == null) {
                        loadingTask = new LoadingTask();
                    }

                    if (spriteLoader == null) {
                        spriteLoader = new SpriteLoader();
                    }
                }

                if (stageCounter == 1) {
                    // clear the textures of the scene meshes
                    applyTexture(g_backMesh, null, 0);
                    applyTexture(g_chairMesh, null, 0);
                    applyTexture(g_canMesh, null, 0);
                    applyTexture(g_boardMesh, null, 0);
                    applyTexture(g_secondBoardMesh, null, 0);

                    stageCounter++;

                } else if (stageCounter == 2) {

                    stageCounter++;
                    System.gc();

                } else if (stageCounter != 3 && stageCounter != 4) {
                    if (stageCounter == 5) {
                        // background set
                        if (loadingTask.getStatus() == -1) {
                            statusPrefix = loadingTask.getMessage();
                            throw new Exception("Could not generate the set:" + loadingTask.getMessage());
                        }

                        // Status 6 means the result is ready. Pieces 2, 3 and 4 of the result go
                        // to the back, chair and can meshes. Each texture is cleared before the
                        // new one is applied.
                        if (loadingTask.getStatus() == 6) {

                            stageCounter++;
                            Object _array = loadingTask.getResult();

                            applyTexture(g_backMesh, null, 0);
                            applyTexture(g_backMesh, _array, 2);

                            applyTexture(g_chairMesh, null, 0);
                            applyTexture(g_chairMesh, _array, 3);

                            applyTexture(g_canMesh, null, 0);
                            applyTexture(g_canMesh, _array, 4);

                            loadingTask.stop();
                            loadingTask.close();

                        } else if (!loadingTask.isStarted()) {

                            loadingTask.start("/BG.bsv2config", "/BG.bsv2piece", null, 0, true);

                            try {
                                loadingTask.setAnimation(new AnimationFile("/BG.bsv2anim"));
                            } catch (Exception ex) {
                            }

                        } else if (loadingTask.getStatus() == 3) {
                            int randomResult = 0;
                            if (gameMode == 0 && ladder == 0) {
                                randomResult = 1;
                            } else if (gameMode == 1 && (playerIndex == 0 && fighters[opponentIndex].category == 0
                                    || fighters[playerIndex].category == 0 && fighters[playerIndex].category == fighters[opponentIndex].category
                                    || playerIndex != 0 && fighters[playerIndex].category != fighters[opponentIndex].category
                                    && System.currentTimeMillis() % 2L == 0L)) {
                                randomResult = 1;
                            }

                            pickResult = 0;
                            pickResult = randomResult;

                            loadingTask.selectPieces(new int[]{randomResult << 16 | randomResult}, 1);
                        }
                    } else if (stageCounter == 6) {
                        stageCounter++;
                    } else if (stageCounter > 6) {

                        // Loading is finished. The state saved in pendingState and pendingSubState
                        // is taken up, and the loaders are released so they are created fresh next
                        // time.
                        selectedState = pendingState;
                        selectedSubState = pendingSubState;

                        setAnimationVisible(false);

                        if (loadingTask != null) {
                            loadingTask.stop();
                        }
                        if (spriteLoader != null) {
                            spriteLoader.release();
                        }

                        loadingTask = null;
                        spriteLoader = null;
                    }
                } else {
                    // stages 3 and 4 load the textures of the two fighters
                    byte pieceIndex = playerIndex;

                    if (stageCounter == 4) {
                        pieceIndex = opponentIndex;
                    }

                    if (loadingTask.getStatus() == -1) {
                        display.quit("");

                    } else if (loadingTask.getStatus() == 6) {
                        fighters[playerIndex].setMesh(g_boardMesh);
                        fighters[opponentIndex].setMesh(g_secondBoardMesh);
                        applyTexture(fighters[pieceIndex].getMesh(), null, 0);
                        // The texture index alternates between 1 and 0 from one fighter load to
                        // the next. Because the flag is static, the alternation carries over
                        // between loads.
                        applyTexture(fighters[pieceIndex].getMesh(), loadingTask.getResult(), (setAnimationsEnabled ? 0 : 1));
                        setAnimationsEnabled = !setAnimationsEnabled;
                        // After the opponent (stage 4) the task is closed. After the player (stage
                        // 3) it is only reset, so it can be reused for the opponent.
                        if (stageCounter == 4) {
                            loadingTask.close();
                        } else {
                            loadingTask.reset();
                        }

                        stageCounter++;
                    } else if (loadingTask.getStatus() < 1) {
                        try {
                            if (textureLoader == null) {
                                textureLoader = new AnimationFile("/texture.bsv2anim");
                            }

                        } catch (Exception exception2) {
                        }

                        loadingTask.start("/texture.bsv2config", "/texture.bsv2piece", null, 0, true);

                        loadingTask.setAnimation(textureLoader);

                    } else if (loadingTask.getStatus() >= 3 && loadingTask.getStatus() < 4) {
                        loadingTask.selectPieces(fighters[pieceIndex].texturePieces, 1);
                    }
                }

                // The match and camera keep ticking while loading. Their exceptions are ignored so
                // they cannot abort the load.
                try {
                    matchController.tick();
                    cameraController.update();
                } catch (Exception ex) {
                }

            } catch (Throwable e) {
                e.printStackTrace();
                display.quit("Loading Failed at stage: " + stageCounter + " WorkStatus= "
                        + (loadingTask == null ? "NONE" : ("" + loadingTask.getStatus() + loadingTask.detail))
                        + " ex: " + e.toString());
            }
        } else if (state == 0 && !paused) {
            if (subState == 0) {
                selectedSubState = 2;
                slideStage = 1;

                cameraController.setLevel(difficulty);
                matchController.setDifficulty(difficulty);
            } else if (subState == 1) {
                if (!paused) {
                    if (GameCanvas.hasKey(display.pressedKeys, 64)) {
                        beginTurn();
                        return;
                    }
                    if ((display.pressedKeys & 0x100) > 0) {
                        beginTurn();
                        return;
                    }
                    if ((display.pressedKeys & 0x80) > 0) {
                        beginTurn();
                        return;
                    }

                    fighters[playerIndex].movePower = display.input.pickDirection;

                    chooseAction();

                    // A bout is forced into recovery after 300000 ms (5 minutes) unless the match
                    // controller is already in state 2.
                    boolean bFightIsOver = System.currentTimeMillis() - creationTime >= 300000L;

                    if (bFightIsOver && matchController.state != 2) {
                        matchController.beginRecovery((byte) 3);
                    }

                    updateCountdown();

                    if (shakeActive) {
                        shakeView();
                    }

                    if (flashActive) {
                        flashCards();
                    }

                    boolean endTurn = matchController.tick();
                    drawTimers();

                    if (!endTurn) {
                        if (matchController.state == 1) {
                            cameraController.update();
                        }
                        // keyTimer is a byte. When it overflows past 127 it is wrapped back to 0
                        // rather than left negative, because shakeView uses its parity.
                        if (++keyTimer < 0) {
                            keyTimer = 0;
                        }
                    } else if (matchController.phase == 0) {
                        selectedState = 1;

                        if (gameMode == 0) {
                            // Each ladder has 6 matches, indexed 0 to 5. Winning match 5 leads to
                            // sub-state 27; any earlier win moves on to the next match of the same
                            // ladder.
                            if (ladderMatch + 1 == 6) { // last match of the ladder
                                selectedSubState = 27;
                            } else {
                                selectedSubState = 22;
                                nextLadderMatch = (byte) (ladderMatch + 1);
                                nextLadder = ladder;
                            }
                            // The opponent table holds 6 entries per ladder. For example, ladder
                            // 1, match 2 reads entry 8, and the fighter found there is unlocked.
                            unlockedFighters[ladderOpponents[ladderMatch + 6 * ladder]] = true;
                        } else {
                            selectedSubState = 22;
                        }
                    } else if (matchController.phase == 1) {
                        selectedState = 1;
                        selectedSubState = 23;
                    } else if (matchController.phase == 3) {
                        selectedState = 1;
                        selectedSubState = 23;
                    } else if (matchController.phase == 2) {
                        if (!fighters[playerIndex].winning) {
                            selectedState = 1;
                            selectedSubState = 23;
                        } else {
                            selectedState = 1;
                            if (gameMode == 0) {
                                if (ladderMatch + 1 == 6) {
                                    selectedSubState = 27;
                                } else {
                                    selectedSubState = 22;
                                }

                                unlockedFighters[ladderOpponents[ladderMatch + 6 * ladder]] = true;

                            } else {
                                selectedSubState = 22;
                            }
                        }
                    }

                    if (debugKeys) {
                        if ((display.pressedKeys & 0x200) > 0) {
                            selectedState = 1;
                            selectedSubState = 22;
                        } else if ((display.pressedKeys & 0x400) > 0) {
                            selectedState = 1;
                            selectedSubState = 23;
                        } else if ((display.pressedKeys & 0x40000) > 0) {
                            if (fighters[opponentIndex] != null) {
                                fighters[opponentIndex].playAnimation((byte) 11);
                            }
                            unlockedMatches = 5;
                            unlockedLadders = 5;
                            // This assumes unlockedFighters has at least 13 entries.
                            for (int i = 0; i < 13; i++) {
                                unlockedFighters[i] = true;
                            }
                            fighters[playerIndex].setHealth(1000);
                        } else if ((display.pressedKeys & 0x1000) > 0) {
                            matchController.units[0].setHealth(1000);
                            fighters[playerIndex].reset();
                        } else if ((display.pressedKeys & 0x10000) > 0) {
                            cameraController.setFreeMode(!cameraController.freeMode);
                        }
                    }
                }
            } else if (subState == 2) {
                drawScene();
                if ((display.pressedKeys & 0x20) > 0) {
                    showPieces();
                } else if ((display.pressedKeys & 0x4000) > 0) {
                    showPieces();
                } else if ((display.pressedKeys & 0x10) > 0) {
                    showPieces();
                } else if ((display.pressedKeys & 0x40) > 0) {
                    beginTurn();
                }

                // The animation time advances by 83 ms for each frame of the intro.
                int ms = totalMoves * 83;
                totalMoves++;

                if (slideStage == 1) {
                    // intro of the first fighter, then of the second
                    if (fighters[playerIndex].introAnimation.isFinished()) {
                        ((Node) fighters[playerIndex].getMesh()).setRenderingEnable(false);

                        prepareFighter(fighters[opponentIndex]);
                        slideStage = 2;
                        stateChanged = 1;
                        creationTime = System.currentTimeMillis();
                    } else {
                        // Each intro frame advances the fighter animation by 42. The mesh is
                        // re-added to boardGroup every frame; in M3G, adding a node moves it from
                        // any previous parent.
                        Prepare3d.modifyTransform(fighters[playerIndex].getMesh());

                        fighters[playerIndex].introAnimation.advance(42);
                        fighters[playerIndex].introAnimation.apply();

                        ((Object3D) boardGroup).animate(ms);
                        boardGroup.addChild(fighters[playerIndex].getMesh());
                        ((Object3D) matchController.camera).animate(ms);
                    }
                } else if (slideStage == 2) {

                    if (fighters[opponentIndex].introAnimation.isFinished()) {
                        showPieces();
                    } else {
                        Prepare3d.modifyTransform(fighters[opponentIndex].getMesh());
                        fighters[opponentIndex].introAnimation.advance(42);
                        fighters[opponentIndex].introAnimation.apply();

                        ((Object3D) boardGroup).animate(ms);
                        boardGroup.addChild(fighters[opponentIndex].getMesh());
                        ((Object3D) matchController.camera).animate(ms);
                    }
                }
            }
        }
        if (display != null) {
            display.pressedKeys = 0x0000;
        }
        // The collection pass is deferred to the end of the frame, after the key bits have been
        // cleared.
        if (gcRequested) {
            gcRequested = false;
            System.gc();
        }
    }

    /**
     * Moves both fighters into sceneGroup and starts the bout in state 0, sub-state 1. The player
     * is placed on side 1 and the opponent on side -1, and creationTime restarts the 5-minute
     * limit.
     */
    public void showPieces() {
        ((Node) fighters[playerIndex].getMesh()).setRenderingEnable(true);
        ((Node) fighters[opponentIndex].getMesh()).setRenderingEnable(true);

        Prepare3d.modifyTransform(fighters[playerIndex].getMesh());
        Prepare3d.modifyTransform(fighters[opponentIndex].getMesh());
        sceneGroup.addChild(fighters[playerIndex].getMesh());
        sceneGroup.addChild(fighters[opponentIndex].getMesh());

        fighters[playerIndex].introAnimation.advance(42);
        fighters[opponentIndex].introAnimation.advance(42);

        matchController.resetCamera();
        Prepare3d.modifyTransform(boardGroup);

        matchController.beginBout(fighters[playerIndex], fighters[opponentIndex]);

        selectedState = 0;
        selectedSubState = 1;

        cameraController.follow(fighters[opponentIndex]);
        display.pressedKeys = 0x0000;
        fighters[playerIndex].setSide((byte) 1);
        fighters[opponentIndex].setSide((byte) -1);
        slideStage = 0;
        creationTime = System.currentTimeMillis();

        updateCountdown();
    }

    public void shakeView() {

        long delta = System.currentTimeMillis() - shakeTimer;

        // Each frame the camera moves 2 units in the opposite direction of the last move, so it
        // oscillates. The screen offset alternates between +5 and -5. The shake ends 600 ms after
        // shakeTimer.
        if (keyTimer % 2 == 0) {
            zoneHeight = (short) (zoneOffsetY + 5);
            ((Transformable) matchController.camera).translate(0.0F, -2.0F, 0.0F);
        } else {
            zoneHeight = (short) (zoneOffsetY - 5);
            ((Transformable) matchController.camera).translate(0.0F, 2.0F, 0.0F);
        }

        // When the shake ends, the camera is left wherever the last translate put it.
        if (delta >= 600L) {
            shakeActive = false;
            zoneHeight = zoneOffsetY;
        }
    }

    public void resetCard(int i) {
        // The modulo keeps x inside 0 to mainBoxWidth-1 after abs; mainBoxWidth must not be 0. The
        // y value starts 20 to 79 pixels above the zone offset.
        cardX[i] = (short) Math.abs(random.nextInt() % mainBoxWidth);
        cardY[i] = computeY((short) (-20 - Math.abs(random.nextInt() % 60)));
        cardSizeX[i] = 0;
        alpha[i] = 0;
    }

    public void flashCards() {

        long delta = System.currentTimeMillis() - shakeTimer;
        long dropDelta = 133L;
        // cards start one after another
        for (int i = 0; i < 15; i++) {
            // Card i starts 133*i ms after shakeTimer, so the last card (i = 14) starts at 1862
            // ms, just before the 2000 ms end.
            if (delta >= dropDelta * i) {
                alpha[i] = (byte) Math.max(1, alpha[i]);
            }
        }

        for (int i = 0; i < 15; i++) {
            if (alpha[i] == 1) {
                // A started card grows for 3 frames and is then reset to a new random position.
                // Reset sets alpha to 0, and the first loop raises it back to 1 on the next frame.
                cardSizeX[i]++;
                if (cardSizeX[i] > 2) {
                    resetCard(i);
                }
            }
        }
        if (delta >= 2000L) {
            flashActive = false;
        }
    }

    public void renderScene(Graphics g) {
        boolean drawBackground = true;

        // Each render step is guarded on its own, so releaseTarget is still attempted when bind or
        // render fails.
        try {
            g3d.bindTarget(g, drawBackground, 0);
        } catch (Throwable ex) {
        }

        try {
            g3d.render(world);
        } catch (Throwable ex) {
        }

        try {
            g3d.releaseTarget();
        } catch (Throwable ex) {
        }
    }

    public short computeX(short value) {
        // Screen coordinates are measured from the canvas centre; for example, on a 240-wide
        // canvas with offset 0, a value of 10 maps to 130.
        return (short) ((display.canvasWidth >> 1) + value + zoneOffsetX);
    }

    public short computeY(short value) {
        return (short) ((display.canvasHeight >> 1) + value + zoneHeight);
    }

    public void handleKey(int keyCode, int action) {
    }

    public void loadTexture(Sprite target, AnimationFile textureAsset, String spritePieces, String spriteConfig, String textureImageAsset) {
        try {
            if (spriteLoader == null) {
                spriteLoader = new SpriteLoader();
            }
            spriteLoader.open(spriteConfig, spritePieces);
            spriteLoader.setAnimation(textureAsset);
            // The selection array is all zeros, one entry per piece.
            int toDraw[] = new int[spriteLoader.getPieceCount()];
            spriteLoader.selectPieces(toDraw);
            target.image = (Image) spriteLoader.createImage((byte) 1);
            spriteLoader.release();

        } catch (Exception ex) {
        }
    }

    public static AttackInfo getAttackType(byte attackId) {
        return attackTypes[attackId];
    }

    /**
     * Opens the record store, creating it when it does not exist yet.
     * Returns 1 if the store was created, 0 otherwise.
     */
    private int openRecordStore() {
        int created = 0;
        try {
            // The store is first opened without creating it. Only when that fails is it created;
            // hadStoreError then records that it had to be created.
            recordStore = RecordStore.openRecordStore("WWERMS3d", false);
            created = 0;
        } catch (Exception ex) {
            try {
                recordStore = RecordStore.openRecordStore("WWERMS3d", true);
                created = 1;
                hadStoreError = true;
            } catch (Throwable e) {
            }
        }
        return created;
    }

    private void closeRecordStore() {

        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Throwable e) {
            }

            recordStore = null;
        }
    }
}
