package app;

import selmetro.util.BitmapFont;
import selmetro.util.Sprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transformable;

/**
 * Screen-level state machine for the game canvas. `mode` selects the top-level screen and
 * `command` selects the sub-screen inside it. `lastState` and `action` hold the requested targets;
 * `paint` applies them one step per frame before drawing.
 */
public final class GameScreen {

    static boolean initialized = false;
    public static String statusPrefix = "S:";
    public byte[] rawData;
    public static boolean[] optionFlags;
    public static byte[] storedBytes;
    public static byte[] extraBytes;
    public short baseX = 44;
    public short baseY = 77;
    public selmetro.core.GameController display;
    public app.controllers.GameController controller;
    public app.controllers.CameraController cameraController;
    public static int frameCounter = 0;
    public boolean gameLinkEnabled = false;
    public boolean gmgWorkflow = false;
    public boolean paused = false;
    public Image splashImage;
    public long timestamp;
    public int canvasWidth;
    public int canvasHeight;
    public boolean paused2;
    public boolean active;
    public boolean running;
    public byte mode;
    public byte lastState;
    public byte command;
    public byte action;
    public short actionDelay;
    public byte menuSelection;
    public BoardState boardState;
    public byte anchor;
    public selmetro.util.KeyframeTable mainMenu;
    public Sprite mainAnim;
    public Sprite animation;
    public BitmapFont navigator;
    public Mesh boardMesh;
    public short itemCount;
    public byte subSelection;
    public byte subOption;
    public byte altSlot;
    public byte keyHeld;
    public byte cursorY2;
    public boolean[] cardRevealed;
    public Image backBuffer = null;
    Image iconImage = null;
    float progress = 0.0F;
    public boolean busy;
    public byte cellRow;
    public byte cellColumn;
    public byte cellMode;
    public byte[] codeCopy = new byte[12];
    public int nextState = 0;
    public Image bufferImage;
    public Graphics backGraphics;
    public Image overlayImage;
    public Graphics overlayGraphics;
    public boolean cameraMoved;
    public selmetro.util.KeyframeTable helpView;
    public boolean gcRequested = false;

    /**
     * Draws one frame. The first frame after a state change only performs the transition and draws
     * nothing, so each mode or command switch costs one blank frame.
     */
    public void paint(Graphics graphics) {
        // The paused snapshot is drawn before the `active` check, so it still appears while the
        // screen is inactive. The flag is cleared afterwards, so the snapshot is shown for exactly
        // one frame.
        if (this.paused) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            try {
                graphics.drawImage(this.backBuffer, this.display.spriteX, this.display.spriteY, Graphics.HCENTER | Graphics.VCENTER);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            this.paused = false;
        }
        if (!this.active) {
            return;
        }
        if (graphics == null) {
            return;
        }
        // Skips whole frames while the countdown is positive. A value of 3 suppresses the next
        // three paints. Negative values never count down and never block.
        if (this.nextState > 0) {
            this.nextState--;
            return;
        }
        // A pending command change takes priority over a pending mode change. Both return before
        // drawing, so a switch of both mode and command takes at least two frames.
        if (this.command != this.action) {
            this.setState(this.lastState, this.action);
            return;
        }
        if (this.mode != this.lastState) {
            this.setDefaultState(this.lastState);
            return;
        }
        // Every mode except 0 starts from a cleared black canvas. Mode 0 draws over whatever the
        // scene leaves.
        if (this.mode != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, display.canvasWidth, display.canvasHeight);
        }
        if (this.mode == 1) {
            this.mainMenu.setEnabled(false);
            this.mainMenu.render(graphics);
            if (this.command == 0) {
                graphics.drawImage(this.iconImage, this.display.spriteX, this.gameLinkEnabled && this.canvasHeight < 220 ? 1 : 3, Graphics.TOP | Graphics.HCENTER);
            } else if (this.command == 30) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
                try {
                    graphics.drawImage(this.backBuffer, this.display.spriteX, this.display.spriteY, Graphics.HCENTER | Graphics.VCENTER);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Re-set while command 30 stays active, so the controller keeps requesting
                // repaints for as long as the snapshot is shown.
                if (this.command == 30) {
                    selmetro.core.GameController.repaintPending = true;
                }

            } else if (this.command == 2) {
                if (this.cursorY2 != 7 && this.cursorY2 != 5 && this.cursorY2 != 6) {
                    // Leaves a 176-pixel-wide centred band untouched and draws header rules only
                    // in the side margins. With a 240-pixel canvas, right = 64: the left rules run
                    // from 0 to 32 and the right rules from 208 to 240. On canvases 176 wide or
                    // narrower, the margins collapse to nothing.
                    int right = this.canvasWidth - 176;

                    graphics.setColor(0xFFFFFF);
                    graphics.drawLine(0, 14, right / 2, 14);
                    graphics.drawLine(0, 36, right / 2, 36);
                    graphics.drawLine((this.canvasWidth + 176) / 2, 14, this.canvasWidth, 14);
                    graphics.drawLine((this.canvasWidth + 176) / 2, 36, this.canvasWidth, 36);

                }
                if (this.cursorY2 == 1 || this.cursorY2 == 2) {
                    if (this.cursorY2 == 1) {
                        ((Object3D) this.boardMesh).animate(0);
                        // The first seven entries (0 to 6) use the close camera. Every later entry
                        // uses the wide camera and also refreshes the board.
                        if (this.actionDelay != 0 && this.actionDelay != 1 && this.actionDelay != 2 && this.actionDelay != 4 && this.actionDelay != 3 && this.actionDelay != 5 && this.actionDelay != 6) {
                            this.boardState.refresh();
                            this.progress += 6.0f;
                            ((Transformable) this.controller.camera).setTranslation(6.9f, 16.8f, 23.1f);
                            ((Transformable) this.controller.camera).setOrientation(0.0f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.controller.camera).preRotate(-1.2f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.controller.camera).preRotate(17.6f, 0.0f, 1.0f, 0.0f);
                        } else {
                            if (this.actionDelay == 0) {
                                // Entry 0 restarts the spin from zero. Every other entry keeps
                                // adding 6 degrees per frame.
                                this.progress = 0.0f;
                            } else {
                                this.progress += 6.0f;
                            }
                            ((Transformable) this.controller.camera).setTranslation(3.8f, 19.9f, 7.9f);
                            ((Transformable) this.controller.camera).setOrientation(0.0f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.controller.camera).preRotate(1.2f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.controller.camera).preRotate(26.8f, 0.0f, 1.0f, 0.0f);
                        }
                    } else if (this.cursorY2 == 2) {
                        // Entries are grouped into fixed camera shots. Any entry outside 0 to 6,
                        // 11 and 12 stops the spin by holding progress at 0.
                        if (this.actionDelay == 11 || this.actionDelay == 12 || this.actionDelay == 0 || this.actionDelay == 1) {
                            this.progress += 6.0f;
                            ((Transformable) this.controller.camera).setTranslation(17.2f, 4.7f, 15.6f);
                            ((Transformable) this.controller.camera).setOrientation(0.0f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.controller.camera).preRotate(13.3f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.controller.camera).preRotate(47.6f, 0.0f, 1.0f, 0.0f);
                        } else if (this.actionDelay == 2 || this.actionDelay == 3) {
                            this.progress += 6.0f;
                            ((Transformable) this.controller.camera).setTranslation(-10.3f, 19.4f, 17.0f);
                            ((Transformable) this.controller.camera).setOrientation(0.0f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.controller.camera).preRotate(-7.8f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.controller.camera).preRotate(-33.0f, 0.0f, 1.0f, 0.0f);
                        } else if (this.actionDelay == 4 || this.actionDelay == 5 || this.actionDelay == 6) {
                            this.progress += 6.0f;
                            ((Transformable) this.controller.camera).setTranslation(15.0f, 22.1f, 24.0f);
                            ((Transformable) this.controller.camera).setOrientation(0.0f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.controller.camera).preRotate(-15.7f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.controller.camera).preRotate(32.0f, 0.0f, 1.0f, 0.0f);
                        } else {
                            this.progress = 0.0f;
                            ((Transformable) this.controller.camera).setTranslation(15.0f, 22.1f, 24.0f);
                            ((Transformable) this.controller.camera).setOrientation(0.0f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.controller.camera).preRotate(-15.7f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.controller.camera).preRotate(32.0f, 0.0f, 1.0f, 0.0f);
                        }
                        this.boardState.refresh();
                    }
                    if (this.busy) {
                        ((Transformable) this.boardMesh).setTranslation(0.0f, 0.0f, 3.0f);
                        // Keeps the spin angle within one turn so the float does not grow without
                        // bound. At 6 degrees per frame, a full turn takes 60 frames.
                        if (this.progress > 360.0f) {
                            this.progress -= 360.0f;
                        }
                        ((Transformable) this.boardMesh).setOrientation(90.0f, 1.0f, 0.0f, 0.0f);
                        ((Transformable) this.boardMesh).preRotate(this.progress, 0.0f, 0.0f, 1.0f);
                        // The aspect ratio is taken from the off-screen buffer, not the canvas, so
                        // the preview is not stretched when the buffer shape differs from the
                        // screen.
                        this.controller.camera.setPerspective(this.controller.fov, (float) this.bufferImage.getWidth() / this.bufferImage.getHeight(), 1.0f, 32767.0f);
                        this.backGraphics.setColor(0);
                        this.backGraphics.fillRect(0, 0, this.bufferImage.getWidth(), this.bufferImage.getHeight());
                        this.renderScene(this.backGraphics);
                        // The preview is right-aligned with a 3-pixel margin. For a 240-wide
                        // canvas and a 100-wide buffer, x = 137. The outline uses the same x so
                        // that it frames the image exactly.
                        int imageX = this.display.canvasWidth - this.bufferImage.getWidth() - 3;
                        graphics.drawImage(this.bufferImage, this.display.canvasWidth - this.bufferImage.getWidth() - 3, 36, Graphics.LEFT | Graphics.TOP);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawRect(this.display.canvasWidth - this.bufferImage.getWidth() - 3, 36, this.bufferImage.getWidth(), this.bufferImage.getHeight());
                    }
                    int offset = 3;
                    // Visible row window for the list. For cursorY2 1: 10 − 3 − 2 = 5 rows, with
                    // the pivot capped at 10. For cursorY2 2: 15 − 3 − 2 = 10 rows, with the pivot
                    // capped at 15.
                    int windowHeight = this.cursorY2 == 1 ? 10 : (this.cursorY2 == 2 ? 15 : 0);
                    int scrollTop = 0;
                    int pivotY = 0;
                    if (this.cursorY2 == 1) {
                        windowHeight -= offset;
                        windowHeight -= 2;
                        pivotY = Math.min(this.actionDelay, 10);
                    } else if (this.cursorY2 == 2) {
                        windowHeight -= offset;
                        windowHeight -= 2;
                        pivotY = Math.min(this.actionDelay, 15);
                    }
                    scrollTop = this.actionDelay;
                    // Scrolling keeps the selection three rows from the top once it passes row 3.
                    // Example for cursorY2 1 with actionDelay 8: pivot is 8 and scrollTop is 8 −
                    // (5 − 3) = 6, so the first slot maps to row 2. With actionDelay 1: scrollTop
                    // is 1, so the first slot maps to row 0.
                    if (pivotY >= offset && this.actionDelay < windowHeight) {
                        scrollTop = offset;
                    } else if (pivotY >= windowHeight) {
                        scrollTop = pivotY - (windowHeight - offset);
                    }
                    int color = this.mainMenu.color;
                    for (int slot = 0; slot < 6; ++slot) {
                        int slotColor = -1;
                        // Rows for which isMoveAllowed returns true are left unhighlighted. Each
                        // remaining slot gets its own colour key before the menu is re-rendered.
                        if (this.isMoveAllowed((byte) (pivotY - scrollTop + slot))) continue;
                        if (slot == 0) {
                            slotColor = 0x1A001A;
                        } else if (slot == 1) {
                            slotColor = 0x1B001B;
                        } else if (slot == 2) {
                            slotColor = 0x1C001C;
                        } else if (slot == 3) {
                            slotColor = 0x1D001D;
                        } else if (slot == 4) {
                            slotColor = 0x1E001E;
                        } else if (slot == 5) {
                            slotColor = 0x1F001F;
                        }
                        // Only slots 0 to 5 have colour keys. The check keeps any other slot from
                        // rendering with -1.
                        if (slotColor == -1) continue;
                        this.mainMenu.setColor(slotColor);
                        this.mainMenu.render(graphics);
                    }
                    // Restores the colour saved before the loop so later menu renders are not left
                    // on the last slot key.
                    this.mainMenu.setColor(color);
                } else {
                    if (this.cursorY2 == 5 || this.cursorY2 == 6) {
                        // The cell cursor is drawn only for rows 0 to 2, on an 11-pixel grid
                        // starting 44 pixels left of centre. Column 2, row 1 lands at spriteX −
                        // 22, baseY + 11.
                        if (this.cellRow >= 0 && this.cellRow < 3) {
                            this.baseY = (short) (this.canvasHeight / 2 - 27);
                            this.mainAnim.setSpacing(11);
                            this.mainAnim.setOffset(this.mainAnim.start);
                            this.mainAnim.setPosition(this.display.spriteX - 44 + 11 * this.cellColumn, this.baseY + 11 * this.cellRow);
                            this.mainAnim.draw(graphics);
                        }
                        if (this.cellMode == 0 || this.cellMode == 3) {
                            // The code text is drawn only in cell modes 0 and 3. The 4×2 caret
                            // sits one pixel after the measured text width, so it follows the text
                            // length.
                            this.navigator.drawText(graphics, this.codeCopy, this.canvasWidth / 2 - 36, this.canvasHeight / 2 - 54);
                            graphics.setColor(0xFFFFFF);
                            graphics.fillRect(this.canvasWidth / 2 - 36 + 1 + this.navigator.measure(this.codeCopy), this.canvasHeight / 2 - 54 + 4, 4, 2);
                        }
                    }
                    if (this.cursorY2 == 4) {
                        ((Transformable) this.controller.camera).setTranslation(6.2f, 20.3f, 16.0f);
                        ((Transformable) this.controller.camera).setOrientation(0.0f, 1.0f, 0.0f, 0.0f);
                        ((Transformable) this.controller.camera).preRotate(-15.9f, 1.0f, 0.0f, 0.0f);
                        ((Transformable) this.controller.camera).preRotate(33.4f, 0.0f, 1.0f, 0.0f);
                        ((Transformable) this.boardMesh).setOrientation(90.0f, 1.0f, 0.0f, 0.0f);
                        // The perspective is set from the overlay's shape even when `busy` is
                        // false, so the next render uses the correct aspect ratio.
                        this.controller.camera.setPerspective(this.controller.fov, (float) this.overlayImage.getWidth() / this.overlayImage.getHeight(), 1.0f, 32767.0f);
                        if (this.busy) {
                            this.boardState.refresh();
                            this.overlayGraphics.setColor(0);
                            this.overlayGraphics.fillRect(0, 0, this.overlayImage.getWidth(), this.overlayImage.getHeight());
                            this.renderScene(this.overlayGraphics);
                            graphics.drawImage(this.overlayImage, 0, 36, Graphics.LEFT | Graphics.TOP);
                            graphics.setColor(0xFFFFFF);
                            graphics.drawRect(0, 36, this.overlayImage.getWidth() - 1, this.overlayImage.getHeight());
                            // Marked dirty before rendering so the menu is redrawn over the
                            // freshly drawn overlay.
                            this.mainMenu.dirty = true;
                            this.mainMenu.render(graphics);
                        }
                    }
                }
            } else if (this.command == 4) {
                this.mainMenu.dirty = true;
            } else if (this.command == 5) {
                this.mainMenu.dirty = true;
            } else if (this.command == 29) {
                try {
                    if (this.splashImage != null) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, this.display.canvasWidth, this.display.canvasHeight);
                        graphics.drawImage(this.splashImage, 0, 3, Graphics.LEFT | Graphics.TOP);
                        // Right-aligns text entry 757 one pixel from the right edge, five pixels
                        // above the bottom.
                        int textX = this.canvasWidth - this.navigator.measure(this.display.textData[757]);
                        this.navigator.drawText(graphics, this.display.textData[757], textX - 1, this.canvasHeight - 5);
                    }
                } catch (Exception exception) {
                    // A failure while drawing the splash is only logged, so the rest of the frame
                    // still runs.
                    System.out.println(new StringBuffer().append("Game.paint()").append(exception).toString());
                }
            } else if (this.command == 6) {
                this.mainMenu.dirty = true;
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.display.canvasWidth, this.display.canvasHeight);
                this.helpView.render(graphics);
            } else if (this.command == 18) {

                // Highlights up to three card slots around actionDelay, one colour key per
                // position. In the middle the window is actionDelay − 1 to actionDelay + 1. At 12
                // it shifts back to 10 to 12. Below 2 it is fixed at 0 to 2. A slot is highlighted
                // only while its card is not revealed.
                if (this.actionDelay > 0 && this.actionDelay + 1 < 13 && this.cardRevealed[this.actionDelay - 1] == false || this.actionDelay + 1 == 13 && this.cardRevealed[this.actionDelay - 2] == false || this.actionDelay < 2 && this.cardRevealed[0] == false) {
                    int color = this.mainMenu.defaultColor;
                    this.mainMenu.setColor(0x5F005F);
                    this.mainMenu.render(graphics);
                    this.mainMenu.setColor(color);
                }

                if (this.actionDelay > 0 && this.actionDelay + 1 < 13 && this.cardRevealed[this.actionDelay] == false || this.actionDelay + 1 == 13 && this.cardRevealed[this.actionDelay - 1] == false || this.actionDelay < 2 && this.cardRevealed[1] == false) {
                    int color = this.mainMenu.defaultColor;
                    this.mainMenu.setColor(0x600060);
                    this.mainMenu.render(graphics);
                    this.mainMenu.setColor(color);
                }

                if (this.actionDelay > 0 && this.actionDelay + 1 < 13 && this.cardRevealed[this.actionDelay + 1] == false || this.actionDelay + 1 == 13 && this.cardRevealed[this.actionDelay] == false || this.actionDelay < 2 && this.cardRevealed[2] == false) {
                    int color = this.mainMenu.defaultColor;
                    this.mainMenu.setColor(0x610061);
                    this.mainMenu.render(graphics);
                    this.mainMenu.setColor(color);
                }

            } else if (this.command == 17) {
                int color = this.mainMenu.color;
                // Same three-slot window as command 18, except the card at `anchor` is highlighted
                // even when revealed.
                if (this.actionDelay > 0 && this.actionDelay + 1 < 13 && (this.cardRevealed[this.actionDelay - 1] == false || this.actionDelay - 1 == anchor) || this.actionDelay + 1 == 13 && (this.cardRevealed[this.actionDelay - 2] == false || this.actionDelay - 2 == anchor) || this.actionDelay < 2 && (this.cardRevealed[0] == false || anchor == 0)) {
                    this.mainMenu.setColor(0x5F005F);
                    this.mainMenu.render(graphics);
                }

                if (this.actionDelay > 0 && this.actionDelay + 1 < 13 && (this.cardRevealed[this.actionDelay] == false || this.actionDelay == anchor) || this.actionDelay + 1 == 13 && (this.cardRevealed[this.actionDelay - 1] == false || this.actionDelay - 1 == anchor) || this.actionDelay < 2 && (this.cardRevealed[1] == false || anchor == 1)) {
                    this.mainMenu.setColor(0x600060);
                    this.mainMenu.render(graphics);
                }

                if (this.actionDelay > 0 && this.actionDelay + 1 < 13 && (this.cardRevealed[this.actionDelay + 1] == false || this.actionDelay + 1 == anchor) || this.actionDelay + 1 == 13 && (this.cardRevealed[this.actionDelay] == false || this.actionDelay == anchor) || this.actionDelay < 2 && (this.cardRevealed[2] == false || anchor == 2)) {
                    this.mainMenu.setColor(0x610061);
                    this.mainMenu.render(graphics);
                }
                this.mainMenu.setColor(color);
            } else if (this.command == 13) {
                int color = this.mainMenu.color;
                // Three colour keys mark the neighbourhood of the current item. At the first item
                // only the two following keys apply. At the last item (itemCount − 1) the three
                // keys count back from the end. A key is drawn only while keyHeld is below that
                // key's position.
                if (this.actionDelay == 0) {
                    if (this.keyHeld < 1) {
                        this.mainMenu.setColor(0x600060);
                        this.mainMenu.render(graphics);
                    }
                    if (this.keyHeld < 2) {
                        this.mainMenu.setColor(0x610061);
                        this.mainMenu.render(graphics);
                    }
                } else if (this.actionDelay == this.itemCount - 1) {

                    if (this.keyHeld < this.itemCount - 1) {
                        this.mainMenu.setColor(0x610061);
                        this.mainMenu.render(graphics);
                    }

                    if (this.keyHeld < this.itemCount - 2) {
                        this.mainMenu.setColor(0x600060);
                        this.mainMenu.render(graphics);
                    }


                    if (this.keyHeld < this.itemCount - 3) {
                        this.mainMenu.setColor(0x5F005F);
                        this.mainMenu.render(graphics);
                    }

                } else {

                    if (this.keyHeld < this.actionDelay - 2 || this.actionDelay > 2 && this.keyHeld < 2) {
                        this.mainMenu.setColor(0x5F005F);
                        this.mainMenu.render(graphics);
                    }


                    if (this.keyHeld < this.actionDelay - 1 && this.actionDelay > 1) {
                        this.mainMenu.setColor(0x5F005F);
                        this.mainMenu.render(graphics);
                    }


                    if (this.keyHeld < this.actionDelay || this.actionDelay < 2 && this.keyHeld < 1) {
                        this.mainMenu.setColor(0x600060);
                        this.mainMenu.render(graphics);
                    }

                    if (this.keyHeld < this.actionDelay + 1 || this.actionDelay < 2 && this.keyHeld < 2) {
                        this.mainMenu.setColor(0x610061);
                        this.mainMenu.render(graphics);
                    }
                }

                this.mainMenu.setColor(color);
            } else if (this.command == 14) {
                int color = this.mainMenu.color;
                // Same windowing as command 13, but compared against altSlot instead of keyHeld.
                if (this.actionDelay == 0) {
                    if (this.altSlot < 1) {
                        this.mainMenu.setColor(0x600060);
                        this.mainMenu.render(graphics);
                    }
                    if (this.altSlot < 2) {
                        this.mainMenu.setColor(0x610061);
                        this.mainMenu.render(graphics);
                    }
                } else if (this.actionDelay == this.itemCount - 1) {

                    if (this.altSlot < this.itemCount - 1) {
                        this.mainMenu.setColor(0x610061);
                        this.mainMenu.render(graphics);
                    }

                    if (this.altSlot < this.itemCount - 2) {
                        this.mainMenu.setColor(0x600060);
                        this.mainMenu.render(graphics);
                    }


                    if (this.altSlot < this.itemCount - 3) {
                        this.mainMenu.setColor(0x5F005F);
                        this.mainMenu.render(graphics);
                    }

                } else {

                    if (this.altSlot < this.actionDelay - 2 || this.actionDelay > 2 && this.altSlot < 2) {
                        this.mainMenu.setColor(0x5F005F);
                        this.mainMenu.render(graphics);
                    }


                    if (this.altSlot < this.actionDelay - 1 && this.actionDelay > 1) {
                        this.mainMenu.setColor(0x5F005F);
                        this.mainMenu.render(graphics);
                    }


                    if (this.altSlot < this.actionDelay || this.actionDelay < 2 && this.altSlot < 1) {
                        this.mainMenu.setColor(0x600060);
                        this.mainMenu.render(graphics);
                    }

                    if (this.altSlot < this.actionDelay + 1 || this.actionDelay < 2 && this.altSlot < 2) {
                        this.mainMenu.setColor(0x610061);
                        this.mainMenu.render(graphics);
                    }
                }

                this.mainMenu.setColor(color);
            }
        } else if (this.mode == 4) {
            ((selmetro.util.KeyframeTable) this.display.resources[29]).setColor(0);
            ((selmetro.util.KeyframeTable) this.display.resources[29]).render(graphics);
        } else if (this.mode == 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.display.canvasWidth, this.display.canvasHeight);
            int clipWidth = 100;
            int clipHeight = 100;
            // Clips to a 100×100 box centred on the sprite origin. The shift halves 100 to 50, so
            // the box spans spriteX − 50 to spriteX + 50.
            graphics.setClip(display.spriteX - (clipWidth >> 1), display.spriteY - (clipHeight >> 1), 100, 100);

            this.animation.setPosition(this.display.spriteX - (clipWidth >> 1), display.spriteY - (clipHeight >> 1));
            this.animation.draw(graphics);
            // Once the animation reaches its last frame, the screen is blanked so the final frame
            // is not left showing.
            if (this.animation.frameIndex >= this.animation.frameCount - 1) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.display.canvasWidth, this.display.canvasHeight);
            }
            // The clip is reset to the full canvas so later drawing in this frame and the next is
            // not confined to the animation box.
            graphics.setClip(0, 0, this.display.canvasWidth, this.display.canvasHeight);
        } else if (this.mode == 3) {
            // The phase is set before delegating so the display's own paint draws that phase.
            this.display.phase = 3;
            this.display.paint(graphics);
            graphics.setColor(0xFFFFFF);
        } else if (this.mode == 0) {
            if (!this.paused2) {
                this.mainMenu.dirty = true;
                if (this.command == 1) {
                    graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                    this.drawScene(graphics);
                    this.drawMenu(graphics);
                    this.controller.render(graphics);
                } else if (this.command == 2) {
                    // After a camera move, one frame shows a white fill instead of the scene. The
                    // flag is cleared so only that single frame is affected.
                    if (!this.cameraMoved) {
                        graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                        this.drawScene(graphics);
                    } else {
                        this.cameraMoved = false;
                        graphics.setColor(0x00FFFFFF);
                        graphics.fillRect(0, 0, display.canvasWidth, display.canvasHeight);
                    }

                    graphics.setColor(0);

                    mainMenu.render(graphics);
                }
            }
        }

        // Garbage collection runs at the end of the frame, after all drawing, and at most once per
        // request.
        if (this.gcRequested) {
            this.gcRequested = false;
            System.gc();
        }
    }

    /**
     * Redraws the menu only when it is flagged dirty. Mode 0 sets the flag every frame before
     * calling this.
     */
    public void drawMenu(Graphics graphics) {
        if (this.mainMenu.dirty) {
            this.mainMenu.render(graphics);
        }
    }
}
