package app;

import app.controllers.CameraController;
import app.controllers.GameController;
import selmetro.core.TextBank;
import selmetro.util.KeyframeTable;
import selmetro.util.Marker;
import selmetro.util.NodeUtil;
import selmetro.util.View;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;

public final class GameScreen {
    public byte cursorRow = 0;
    public byte cursorColumn = 0;
    public boolean paused = false;
    public long lastTime;
    public TextBank display;
    public GameController controller;
    public CameraController cameraController;
    public boolean paused2;
    public boolean musicOn;
    public boolean animating;
    public byte mode;
    public byte lastState;
    public byte command;
    public byte action;
    public byte attempts;
    public byte hits;
    public Channel[] slots;
    public Group boardGroup = new Group();
    public View endView;
    public View mainAnim;
    public Marker navigator;
    public Marker endMarker;
    public KeyframeTable mainMenu;
    public byte anchor;
    public byte secondIndex;
    public byte phase;
    public byte side;
    public byte cursorCol;
    public byte altSlot;
    public byte keyHeld;
    public static short[] levelLimits;
    public byte weight;
    public boolean[] cardRevealed;
    public static byte[] cardLayout;
    public byte cellD;
    public byte cellE;
    public byte cellF;
    public byte cellG;
    public byte cellH;
    public byte cellI;
    public byte cellJ;
    public static byte[] scratchBuffer;
    public byte[] emptyBuffer = new byte[1];
    public static byte lastEvent = 0;
    public boolean failed = false;
    public boolean resumed;
    public int selectedIndex = -1;
    public boolean started;
    public byte[] dataBytes;
    public int animCount;
    public long startTime2;
    public long stageStartTime;

    /**
     * Detaches the piece, resets its transform and freezes its animator, then starts scripted
     * keyframe tracks on the camera and the board group.
     */
    public void setupPiece(Channel piece) {
        hideSprites();
        NodeUtil.detach(piece.getNode());
        ((Transformable) piece.getNode()).setTranslation(0.0F, 0.0F, 0.0F);
        ((Transformable) piece.getNode()).setOrientation(0.0F, 1.0F, 1.0F, 1.0F);
        ((Node) piece.getNode()).setRenderingEnable(true);
        piece.animator.setTime(92161408263693L);
        piece.animator.setEnabled(false);
        float[][] posKeys = new float[][]{
                new float[]{3.5103211F, -3.755562F, -65.420494F},
                new float[]{3.3673651F, -3.7372468F, -64.87983F},
                new float[]{3.0320306F, -3.6940205F, -63.88622F},
                new float[]{1.0697547F, -3.441183F, -58.498253F},
                new float[]{-0.623855F, -3.2227566F, -54.11125F},
                new float[]{-5.8138213F, -2.5483327F, -41.27849F},
                new float[]{-7.3623724F, -2.3446527F, -37.396538F},
                new float[]{-8.688901F, -2.1690564F, -33.855076F},
                new float[]{-9.174526F, -2.1046655F, -32.399437F},
                new float[]{-9.267318F, -2.0924659F, -32.03932F},
                new float[]{-9.267318F, -2.0924659F, -32.03932F},
        };
        float[][] scaleKeys = new float[][]{
                new float[]{7.6542788F, 7.293958F, -0.19741352F},
                new float[]{7.6542797F, 6.962472F, -0.19741346F},
                new float[]{7.6542797F, 6.181212F, -0.19741334F},
                new float[]{7.6542797F, 1.6128131F, -0.1974126F},
                new float[]{7.6542788F, -2.3321693F, -0.19741195F},
                new float[]{7.6542788F, -14.507744F, -0.19740996F},
                new float[]{7.6542797F, -18.185167F, -0.19740935F},
                new float[]{7.6542788F, -21.356823F, -0.19740884F},
                new float[]{7.6542797F, -22.52092F, -0.19740866F},
                new float[]{7.6542797F, -22.741957F, -0.1974086F},
                new float[]{7.6542797F, -22.741957F, -0.1974086F},
        };
        // Each time list must have one entry per key: 11 entries here and 13 in times2. The last
        // two keys are the same and the final time is 10000, so the track holds its end pose until
        // then.
        int[] times = new int[]{0, 210, 336, 714, 966, 1680, 2058, 2562, 3066, 3234, 10000};
        setNodeAnimation(controller.camera, posKeys, scaleKeys, times, 176);
        float[][] posKeys2 = new float[][]{
                new float[]{0.0F, -10.731792F, -92.64711F},
                new float[]{-0.0025769656F, -10.731792F, -92.36387F},
                new float[]{-0.01141622F, -10.731792F, -91.80756F},
                new float[]{-0.057457946F, -10.7317915F, -89.86123F},
                new float[]{-0.20648843F, -10.731791F, -84.20024F},
                new float[]{-0.48410186F, -10.73179F, -74.16845F},
                new float[]{-0.71874315F, -10.731788F, -65.81126F},
                new float[]{-0.9658807F, -10.731787F, -56.860752F},
                new float[]{-1.04538F, -10.731786F, -53.980724F},
                new float[]{-1.0721225F, -10.731786F, -52.982487F},
                new float[]{-1.0842733F, -10.731786F, -52.488037F},
                new float[]{-1.0888412F, -10.731786F, -52.304317F},
                new float[]{-1.0888412F, -10.731786F, -52.304317F},
        };
        float[][] rotationKeys2 = new float[][]{
                new float[]{7.6294e-06F, -0.0F, 0.0F},
                new float[]{7.6294e-06F, -0.0F, 0.0F},
                new float[]{7.6294e-06F, -0.0F, 0.0F},
                new float[]{7.6294e-06F, -0.0F, 0.0F},
                new float[]{7.6294e-06F, -0.0F, 0.0F},
                new float[]{7.6294e-06F, -0.0F, 0.0F},
                new float[]{7.6294e-06F, -0.0F, 0.0F},
                new float[]{7.6294e-06F, -0.0F, 0.0F},
                new float[]{7.6294e-06F, -0.0F, 0.0F},
                new float[]{7.6294e-06F, -0.0F, 0.0F},
                new float[]{7.6294e-06F, -0.0F, 0.0F},
                new float[]{7.6294e-06F, -0.0F, 0.0F},
                new float[]{7.6294e-06F, -0.0F, 0.0F},
        };
        int[] times2 = new int[]{0, 126, 210, 378, 672, 1134, 1638, 2184, 2436, 2562, 2646, 2856, 10000};
        // The board group is detached before its animation is set, which mirrors how the piece is
        // handled.
        NodeUtil.detach(boardGroup);
        setNodeAnimation(boardGroup, posKeys2, rotationKeys2, times2, 176);
        // Records when the tracks started and restarts the frame count, so elapsed time is
        // measured from here.
        startTime2 = System.currentTimeMillis();
        animCount = 0;
    }

    public void reset() {
    }

    /**
     * Mode 0 starts a turn. Mode 1 jumps to state 4 with the pending command, but not while a
     * beginTurn pause is still active.
     */
    public void update() {
        stopAll();
        stopPlayer();
        started = true;
        if (mode == 0) {
            beginTurn();
        }
        if (mode == 1 && !paused2) {
            lastState = 4;
            action = command;
            setState(lastState, action);
        }
    }

    /**
     * Opens the menu and, only for mode 0 with command 1 or 2, pauses both controllers. Any other
     * combination only sets failed.
     */
    public void beginTurn() {
        mainMenu.setPanel(mainAnim, null);
        mainMenu.setCursor(endMarker, navigator);
        mainMenu.setVisible(true);
        stopPlayer();
        if (mode == 0 && (command == 1 || command == 2)) {
            // mode and command are saved here so endTurn can put them back into lastState and
            // action once the pause ends.
            cursorRow = mode;
            cursorColumn = command;
            lastState = 1;
            action = 8;
            controller.setPaused(true);
            cameraController.setPaused(true);
            lastTime = System.currentTimeMillis();
            paused2 = true;
        } else {
            failed = true;
        }
    }

    /**
     * Does nothing unless beginTurn paused the game. It restores the saved state, unpauses both
     * controllers and then picks the hint for the current situation.
     */
    public void endTurn() {
        if (paused2) {
            lastState = cursorRow;
            action = cursorColumn;
            // A saved state of 0 swaps the menu panel to the end view before resuming.
            if (lastState == 0) {
                mainMenu.setPanel(endView, null);
                mainMenu.setCursor(endMarker, navigator);
                mainMenu.setVisible(true);
            }
            resumed = true;
            controller.setPaused(false);
            cameraController.setPaused(false);
            paused2 = false;
            chooseAction();
        }
    }

    /**
     * In phase 0 this steps the cursor one column and enters stage state 2. In phase 1 it releases
     * the players and reloads music instead.
     */
    public void advance() {
        if (phase == 0) {
            cursorCol = (byte) (cursorCol + 1);
            // altSlot and keyHeld hold the furthest column reached by side 0 and side 1. They only
            // grow, so going back never hides cards again.
            if (side == 0 && altSlot < cursorCol) {
                altSlot = cursorCol;
            } else if (side == 1 && keyHeld < cursorCol) {
                keyHeld = cursorCol;
            }
            // This must run after altSlot or keyHeld is raised, or the card just reached would
            // stay hidden.
            markReachable();
            // The sixth column of each row turns on autoPlay. For example, cursorCol 5 or 11 gives
            // true, and cursorCol 4 gives false.
            if (cursorCol % 6 == 5) {
                controller.autoPlay = true;
            } else {
                controller.autoPlay = false;
            }
            // cardLayout is read as rows of 6 per side, so side 1 with cursorCol 2 reads entry 8.
            // Going past a row's end reads into the next row or past the array.
            secondIndex = cardLayout[(cursorCol) + side * (6)];
            attempts = 0;
            hits = 0;
            lastState = 2;
            action = -1;
            stageStartTime = System.currentTimeMillis();
            // The per-column weight comes from scratchBuffer, which must have an entry for every
            // column the cursor can reach.
            weight = scratchBuffer[cursorCol];
        } else if (phase == 1) {
            action = 16;
            releasePlayers();
            loadMusicPlayer();
        }
    }

    /**
     * Resets the 13 reveal flags and then marks as revealed every card a side has reached. Row 0
     * of cardLayout covers entries 0..5 and row 1 covers entries 6..11. cardRevealed needs at
     * least 13 entries, and every cardLayout value must be a valid index into it.
     */
    public void markReachable() {
        for (int i = 0; i < 13; i++) {
            cardRevealed[i] = false;
        }
        // Only the first altSlot cards of side 0 are revealed. Because this loop uses "<", the
        // card at altSlot itself is not revealed here.
        for (int i = 0; i < altSlot; i++) {
            cardRevealed[cardLayout[0 + i]] = true;
        }
        for (int i = 0; i < keyHeld; i++) {
            cardRevealed[cardLayout[6 + i]] = true;
        }
        // The first card of each row and entry 0 are always revealed, even when altSlot and
        // keyHeld are both 0.
        cardRevealed[cardLayout[0]] = true;
        cardRevealed[cardLayout[6]] = true;
        cardRevealed[0] = true;
    }

    /**
     * The name of the anchor slot is always refreshed. After that, repeating the current index
     * changes nothing, and the menu is only marked dirty on a real change.
     */
    public void updateSelection(int i) {
        this.display.setText(977, this.slots[this.anchor].name);
        // -1 clears slots 979 to 981
        if (i == -1) {
            this.selectedIndex = -1;
            this.display.setText(979, this.emptyBuffer);
            this.display.setText(980, this.emptyBuffer);
            this.display.setText(981, this.emptyBuffer);
        } else if (i == this.selectedIndex) {
        } else {
            this.selectedIndex = i;
            this.mainMenu.dirty = true;
            // An index outside btpData clears all three lines and resets selectedIndex to -1, the
            // same as passing -1.
            if (this.selectedIndex < 0 || this.selectedIndex >= this.display.btpData.length) {
                this.selectedIndex = -1;
                this.display.setText(979, this.emptyBuffer);
                this.display.setText(980, this.emptyBuffer);
                this.display.setText(981, this.emptyBuffer);
                return;
            }
            // The two lines show text selectedIndex and selectedIndex + 1, so both indices must
            // exist in the text bank.
            if (this.animating) {
                this.display.setText(979, this.selectedIndex);
                this.display.setText(980, this.selectedIndex + 1);
            } else {
                this.display.setText(979, this.emptyBuffer);
                this.display.setText(980, this.emptyBuffer);
            }
            Channel anchorSlot = this.slots[this.anchor];
            Channel secondSlot = this.slots[this.secondIndex];
            // While either slot is in state 18 or pendingAction is 1, line 981 keeps its previous
            // text instead of being updated.
            if (this.slots[this.secondIndex].state == 18 || this.slots[this.anchor].state == 18 || this.controller.pendingAction == 1) {
                return;
            }
            if (i == 559) {
                this.display.setText(981, 895);
            } else if (i == 560) {
                this.display.setText(981, 896);
            } else if (i == 555) {
                this.display.setText(981, 893);
            } else if (i == 557) {
                this.display.setText(981, 894);
            } else if (i == 549) {
                this.display.setText(981, 892);
            } else if (i == 565) {
                this.display.setText(981, 890);
            } else if (i == 563) {
                this.display.setText(981, 889);
            } else if (i == 567) {
                this.display.setText(981, 891);
            } else if (i == 527) {
                this.display.setText(981, 897);
            } else {
                // Any index without a matching entry shows a single space on line 981 rather than
                // an empty buffer.
                this.display.setText(981, " ");
            }
        }
    }

    /**
     * The checks run in priority order: a state of 18 on either unit or a subState of 10 first,
     * then a pending action, then the fighter's own state, and last the position rules. The first
     * match decides the hint.
     */
    public void chooseAction() {
        Channel fighter = this.controller.units[0];
        Channel opponent = this.controller.units[1];
        byte state = fighter.state;
        byte opponentState = opponent.state;
        byte subState = fighter.subState;
        // State 18 on either unit clears the hint before pendingAction is even read.
        if (state == 18 || opponentState == 18) {
            updateSelection(-1);
            return;
        }
        if (subState == 10) {
            updateSelection(-1);
            return;
        }
        // pendingAction 2 picks its hint by attackerIndex and then by the fighter's facing
        // direction.
        if (this.controller.pendingAction == 2) {
            if (this.controller.attackerIndex == 0) {
                updateSelection(537);
                return;
            } else if (fighter.direction == -1) {
                updateSelection(541);
                return;
            } else {
                updateSelection(539);
                return;
            }
        } else if (this.controller.pendingAction == 1) {
            if (this.controller.actorB == 0) {
                updateSelection(535);
                return;
            } else {
                updateSelection(-1);
                return;
            }
        } else if (state == 9) {
            updateSelection(543);
            return;
        } else if (state == 15) {
            updateSelection(551);
            return;
        } else if (state == 4) {
            // State 4 returns without calling updateSelection, so the hint currently shown stays
            // on screen.
            return;
        } else {
            if (state == 10 || state == 14) {
                byte distance = this.controller.getDistance((byte) 0, (byte) 1, (byte) 0);
                short x = fighter.position[0];
                short y = fighter.position[1];
                if (this.controller.autoPlay && fighter.engaged) {
                    // "Near the edge" means within 1 unit of the lane 0 edge at the fighter's y.
                    // This test also requires canAct.
                    if (fighter.canAct && (x <= GameController.leftEdge(y, (byte) 0) + 1 || x >= GameController.rightEdge(y, (byte) 0) - 1)) {
                        updateSelection(555);
                        return;
                    } else if (Math.abs(GameController.leftEdge(y, (byte) 1) - x) >= 1 && Math.abs(GameController.rightEdge(y, (byte) 1) - x) >= 1) {
                        updateSelection(561);
                        return;
                    } else if (y <= -29 || y >= 29) {
                        updateSelection(-1);
                        return;
                    } else {
                        updateSelection(557);
                        return;
                    }
                } else if (fighter.blocking) {
                    updateSelection(553);
                    return;
                } else if (fighter.stunned) {
                    updateSelection(551);
                    return;
                } else if (opponent.stunned && distance <= 1) {
                    updateSelection(569);
                    return;
                } else if (opponent.blocking && distance <= 1 && !fighter.blocking) {
                    // The hint depends on which side of the blocking opponent the fighter stands,
                    // judged against the opponent's facing. Hint 565 also needs canAct.
                    if (opponent.direction == 1) {
                        if (fighter.position[0] > opponent.position[0]) {
                            if (fighter.canAct) {
                                updateSelection(565);
                                return;
                            }
                            return;
                        } else if (this.controller.autoPlay || fighter.canAct) {
                            updateSelection(563);
                            return;
                        } else {
                            updateSelection(-1);
                            return;
                        }
                    } else if (fighter.position[0] < opponent.position[0]) {
                        if (fighter.canAct) {
                            updateSelection(565);
                            return;
                        }
                        return;
                    } else if (this.controller.autoPlay || fighter.canAct) {
                        updateSelection(563);
                        return;
                    } else {
                        updateSelection(-1);
                        return;
                    }
                } else {
                    if (this.controller.autoPlay && !fighter.engaged) {
                        if (this.controller.findMarkerNear((byte) 0) != -1) {
                            updateSelection(559);
                            return;
                        }
                    }
                    // Hint 567 is shown only when the distance exactly equals the range of move 9
                    // and power is at least 250. With lower power, hint 527 is shown only if the
                    // opponent is not blocking.
                    if (distance == cardTypeAt(fighter.moves[9]).range) {
                        if (fighter.power >= 250) {
                            updateSelection(567);
                            return;
                        } else if (!opponent.blocking) {
                            updateSelection(527);
                            return;
                        } else {
                            return;
                        }
                    } else if (fighter.canAct && (x <= GameController.leftEdge(y, (byte) 0) + 1 || x >= GameController.rightEdge(y, (byte) 0) - 1)) {
                        // At y of exactly -23 or 23, an edge position shows 549 instead of 555.
                        if (y == -23 || y == 23) {
                            updateSelection(549);
                            return;
                        }
                        updateSelection(555);
                        return;
                    } else if (Math.abs(GameController.leftEdge(y, (byte) 1) - x) > 1 && Math.abs(GameController.rightEdge(y, (byte) 1) - x) > 1) {
                        // Hint 525 needs the distance to be at least the range of move 7 and the
                        // opponent not to be blocking.
                        if (distance >= cardTypeAt(fighter.moves[7]).range) {
                            if (!opponent.blocking) {
                                updateSelection(525);
                                return;
                            }
                            updateSelection(-1);
                            return;
                        }
                        updateSelection(-1);
                        return;
                    } else if (y > -29 && y < 29) {
                        updateSelection(557);
                        return;
                    } else {
                        updateSelection(-1);
                        return;
                    }
                }
            } else if (state == 7) {
                updateSelection(533);
                return;
            } else if (state == 12) {
                return;
            } else {
                updateSelection(-1);
            }
        }
    }
}
