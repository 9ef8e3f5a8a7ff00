package app;

import selmetro.core.GameController;
import selmetro.util.AnimationData;
import selmetro.util.KeyframeTable;
import selmetro.util.Sprite;
import selmetro.util.SpriteFont;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen {
    public static byte [] scratchBuffer;
    public static boolean [] flags;

    public GameController controller;
    public boolean initialized = false;
    public Channel [] slots;
    public boolean active;
    public boolean paused = false;
    public boolean paused2;
    public boolean musicOn;
    public byte difficulty;
    public Image [] images;
    public SpriteFont tmpActor;
    public SpriteFont endMarker;
    public AnimationData tmpAnimSrc;
    public AnimationData titleFontSource;
    public AnimationData mainSource;
    public AnimationData buffer2;
    public AnimationData hudSource;
    public Player [] players;
    public byte [] keyA;
    public byte [] actionArgs;
    public byte [] headerBlock;
    public byte [] scoreText;
    public byte [] digitBuffer = new byte[5];
    public byte [] codeBuffer = new byte[12];
    public KeyframeTable mainMenu;
    public KeyframeTable pauseMenu;
    public KeyframeTable helpView;
    public KeyframeTable confirmMenu;
    public Sprite mainAnim;
    public Sprite animation;
    public Sprite smallFontAnim;
    public Sprite titleFontAnim;
    public Sprite introAnim;
    public Sprite endView;
    public Sprite stripAnim;
    public String gameLinkName;
    public String[] gameLinkLines = new String[3];
    public boolean gcRequested = false;

    public void setLanguage(int language) {
        try {
            // Calling this with the current language does nothing, so text is reloaded only on a
            // real change.
            if (language != this.difficulty) {
                // Drops the old table before loading the new one so both are never held in memory
                // together; the flag asks for a collection afterwards.
                this.controller.btpData = (byte [][])null;
                this.gcRequested = true;
                this.difficulty = (byte) language;

                if (this.difficulty == 0) {
                    this.controller.loadBtpFile("/wwe-en.btp");
                } else if (this.difficulty == 1) {
                    this.controller.loadBtpFile("/wwe-fr.btp");
                } else if (this.difficulty == 2) {
                    this.controller.loadBtpFile("/wwe-it.btp");
                } else if (this.difficulty == 3) {
                    this.controller.loadBtpFile("/wwe-de.btp");
                } else if (this.difficulty == 4) {
                    this.controller.loadBtpFile("/wwe-es.btp");
                } else {
                    // An unknown language marks the index as -1 and loads nothing, so the btpData
                    // reads below fail and the catch ends the method with the state half-changed.
                    this.difficulty = -1;
                }

                boolean countChanged = false;
                boolean slotsChanged = false;
                byte [] bankLangStrs = null;

                // Detect whether the stored names differ from the loaded defaults
                if (this.controller.btpData != null) {
                    if (this.keyA != null) {
                        // Compares the stored name with the freshly loaded default byte by byte; a
                        // mismatch means the name was changed and is kept instead of being
                        // replaced.
                        bankLangStrs = this.controller.btpData[975];
                        for (int i = 0; i < bankLangStrs.length; i++) {
                            if (bankLangStrs[i] != this.keyA[i]) {
                                countChanged = true;
                                break;
                            }
                        }
                        // Anything past the loaded default that is not a space or zero also counts
                        // as an edit, so a longer stored name never matches the default. This
                        // assumes the stored array is at least as long as the default, or the
                        // first loop would overrun.
                        for (int i = bankLangStrs.length; i < this.keyA.length; i++) {
                            if (this.keyA[i] != ' ' && this.keyA[i] != 0) {
                                countChanged = true;
                                break;
                            }
                        }
                    }
                    if (this.actionArgs != null) {
                        bankLangStrs = this.controller.btpData[313];
                        for (int i = 0; i < bankLangStrs.length; i++) {
                            if (bankLangStrs[i] != this.actionArgs[i]) {
                                slotsChanged = true;
                                break;
                            }
                        }
                        for (int i = bankLangStrs.length; i < this.actionArgs.length; i++) {
                            if (this.actionArgs[i] != ' ' && this.actionArgs[i] != 0) {
                                slotsChanged = true;
                                break;
                            }
                        }
                    }
                }

                // Leaves four leading bytes in front of the copied string, so the array is the
                // string length plus four; for a 10-byte string it holds 14 bytes, with indices 0
                // to 3 left as zero for the caller to fill.
                this.headerBlock = new byte[(this.controller.btpData[130].length + 3) + 1];
                for (int i = 4; i < this.headerBlock.length; i++) {
                    this.headerBlock[i] = this.controller.btpData[130][i - 4];
                }
                // Reserves three bytes after the copied string that start as zero; a 6-byte string
                // gives a 9-byte array whose last three entries are free for appended characters.
                this.scoreText = new byte[(this.controller.btpData[769].length + 2) + 1];
                for (int i = 0; i < this.controller.btpData[769].length; i++) {
                    this.scoreText[i] = this.controller.btpData[769][i];
                }

                int j = 0;
                for (j = 0; j < this.controller.loadingTexts[this.difficulty].length(); j++) {
                    this.controller.textBuffer[j] = (byte) this.controller.loadingTexts[this.difficulty].charAt(j);
                }
                // Appends two dots after the loading text and zeroes up to index 15, so the buffer
                // must hold at least 15 bytes and the text can be at most 13 characters long.
                this.controller.textBuffer[this.controller.loadingTexts[this.difficulty].length()] = '.';
                this.controller.textBuffer[this.controller.loadingTexts[this.difficulty].length() + 1] = '.';
                // Clear the rest of the buffer after the two dots
                for (int i = j + 2; i < 15; i++) {
                    this.controller.textBuffer[i] = 0;
                }

                // Only names still equal to the old defaults are swapped for the new language's
                // text, so edited names survive a language change. The copy assumes the default
                // entry is at most 12 bytes long.
                if (countChanged == false) {
                    bankLangStrs = this.controller.btpData[975];
                    this.keyA = null;
                    this.keyA = new byte[12];
                    System.arraycopy(bankLangStrs, 0, this.keyA, 0, bankLangStrs.length);

                    // Keeps the first slot's pending text in step with the name, but only when the
                    // slot exists; the slot gets its own array rather than sharing this one.
                    if (this.slots != null && this.slots[0] != null) {
                        this.slots[0].pendingMessage = null;
                        this.slots[0].pendingMessage = new byte[12];
                        System.arraycopy(bankLangStrs, 0, this.slots[0].pendingMessage, 0, bankLangStrs.length);
                    }
                }

                if (slotsChanged == false) {
                    bankLangStrs = this.controller.btpData[313];
                    this.actionArgs = null;
                    this.actionArgs = new byte[12];
                    System.arraycopy(bankLangStrs, 0, this.actionArgs, 0, bankLangStrs.length);
                    // The code buffer is reset together with the action arguments, so both start
                    // from the same default text.
                    this.codeBuffer = null;
                    this.codeBuffer = new byte[12];
                    System.arraycopy(bankLangStrs, 0, this.codeBuffer, 0, bankLangStrs.length);
                }

                // The link texts come from application properties and are filled only once the
                // screen is initialized; the third line is never set here.
                if (this.initialized) {
                    if (this.difficulty == 0) {
                        this.gameLinkName = decodeUnicodeEscapes(this.controller.getAppProperty2("GameLinkName-en"));
                        this.gameLinkLines[0] = decodeUnicodeEscapes(this.controller.getAppProperty2("GameLinkDescriptionLine1-en"));
                        this.gameLinkLines[1] = decodeUnicodeEscapes(this.controller.getAppProperty2("GameLinkDescriptionLine2-en"));
                    } else if (this.difficulty == 1) {
                        this.gameLinkName = decodeUnicodeEscapes(this.controller.getAppProperty2("GameLinkName-fr"));
                        this.gameLinkLines[0] = decodeUnicodeEscapes(this.controller.getAppProperty2("GameLinkDescriptionLine1-fr"));
                        this.gameLinkLines[1] = decodeUnicodeEscapes(this.controller.getAppProperty2("GameLinkDescriptionLine2-fr"));
                    } else if (this.difficulty == 2) {
                        this.gameLinkName = decodeUnicodeEscapes(this.controller.getAppProperty2("GameLinkName-it"));
                        this.gameLinkLines[0] = decodeUnicodeEscapes(this.controller.getAppProperty2("GameLinkDescriptionLine1-it"));
                        this.gameLinkLines[1] = decodeUnicodeEscapes(this.controller.getAppProperty2("GameLinkDescriptionLine2-it"));
                    } else if (this.difficulty == 3) {
                        this.gameLinkName = decodeUnicodeEscapes(this.controller.getAppProperty2("GameLinkName-de"));
                        this.gameLinkLines[0] = decodeUnicodeEscapes(this.controller.getAppProperty2("GameLinkDescriptionLine1-de"));
                        this.gameLinkLines[1] = decodeUnicodeEscapes(this.controller.getAppProperty2("GameLinkDescriptionLine2-de"));
                    } else if (this.difficulty == 4) {
                        this.gameLinkName = decodeUnicodeEscapes(this.controller.getAppProperty2("GameLinkName-es"));
                        this.gameLinkLines[0] = decodeUnicodeEscapes(this.controller.getAppProperty2("GameLinkDescriptionLine1-es"));
                        this.gameLinkLines[1] = decodeUnicodeEscapes(this.controller.getAppProperty2("GameLinkDescriptionLine2-es"));
                    }
                }

                this.gcRequested = true;
            }
        } catch (Throwable t) {
        }
    }

    public void loadIntroAnim() {
        this.controller.ensureResource(2);
        try {
            if (this.buffer2 == null) {
                this.buffer2 = new AnimationData("/intro.bsv2anim");
            }
            if (this.introAnim == null) {
                this.introAnim = new Sprite(this.buffer2);
                this.introAnim.setSpeed(12);
                this.introAnim.setLooping(true);
                this.introAnim.image = (Image) this.controller.resources[2];
            }
        } catch (Exception e) {
        }
    }

    public void initMainMenu() {
        loadFonts();

        this.controller.ensureResource(25);
        this.controller.ensureResource(7);

        if (this.mainSource == null) {
            try {
                this.mainSource = new AnimationData("/ui_main.bsv2anim");
            } catch (Exception e) {
            }
        }

        // If the animation data failed to load, this builds the sprite over a null source.
        if (this.mainAnim == null) {
            this.mainAnim = new Sprite(this.mainSource);
            this.mainAnim.image = (Image) this.controller.resources[7];
            this.mainAnim.setSpeed(12);
            this.mainAnim.setLooping(true);
        }

        // The menu resource is shared, so it is rebound to this sprite and these fonts each time
        // the main menu is set up.
        this.mainMenu = (KeyframeTable) this.controller.resources[25];
        this.mainMenu.setSprite(this.mainAnim, null);
        this.mainMenu.setFonts(this.endMarker, this.tmpActor);
        this.mainMenu.setActive(true);

        // Resource 29 is given the same sprite and fonts as the main menu.
        this.controller.ensureResource(29);
        ((KeyframeTable) this.controller.resources[29]).setSprite(this.mainAnim, null);
        ((KeyframeTable) this.controller.resources[29]).setFonts(this.endMarker, this.tmpActor);
    }

    public void releasePlayers() {
        try {
            // Clearing the resource slots lets the players be collected once they are closed;
            // loadPlayers fills them again through ensureResource.
            this.controller.resources[21] = null;
            this.controller.resources[18] = null;
            for (int i = 0; i < this.players.length; i++) {
                // Index 0 is skipped, so the player created by loadMusicPlayer stays open; only
                // the other players are stopped and closed.
                if (i != 0 && this.players[i] != null && this.players[i].getState() != Player.CLOSED) {
                    this.players[i].stop();
                    this.players[i].close();
                }
            }
        } catch (Exception e) {
        }
        this.gcRequested = true;
    }

    public void loadPlayers() {
        this.controller.ensureResource(21);
        this.controller.ensureResource(18);
        // Resource 18 goes into player 2 and resource 21 into player 1, matching the slots that
        // releasePlayers clears.
        this.players[2] = (Player) this.controller.resources[18];
        this.players[1] = (Player) this.controller.resources[21];
    }

    public void loadHudAnim() {
        this.controller.ensureResource(1);
        try {
            if (this.hudSource == null) {
                this.hudSource = new AnimationData("/hud.bsv2anim");
            }
            if (this.endView == null) {
                this.endView = new Sprite(this.hudSource);
                this.endView.setSpeed(12);
                this.endView.setLooping(true);
                this.endView.image = (Image) this.controller.resources[1];
            }
        } catch (Exception e) {
        }
    }

    public void loadFonts() {
        loadSmallFont();
        loadTitleFont();
    }

    public void loadSmallFont() {
        this.controller.ensureResource(3);
        // The font is built only once; the null check on the font covers the strip and sprite as
        // well. The negative spacing draws glyphs one pixel closer together.
        if (this.tmpActor == null) {
            try {
                AnimationData strips = new AnimationData("/smallFont.bsv2anim");
                this.smallFontAnim = new Sprite(strips);
                this.smallFontAnim.setLooping(false);
                this.smallFontAnim.setPlaying(false);
                this.smallFontAnim.image = (Image) this.controller.resources[3];
                this.tmpActor = new SpriteFont(this.smallFontAnim);
                this.tmpActor.setSpacing(-1);
            } catch (Exception e) {
            }
        }
    }

    public void loadTitleFont() {
        this.controller.ensureResource(6);
        if (this.endMarker == null) {
            try {
                this.titleFontSource = new AnimationData("/titleFont.bsv2anim");
                this.titleFontAnim = new Sprite(this.titleFontSource);
                this.titleFontAnim.image = (Image) this.controller.resources[6];
                this.titleFontAnim.setLooping(false);
                this.titleFontAnim.setPlaying(false);

                this.endMarker = new SpriteFont(this.titleFontAnim);
                // Title glyphs overlap by four pixels.
                this.endMarker.setSpacing(-4);
            } catch (Exception e) {
            }
        }
    }

    public void loadImages() {
        this.controller.ensureResource(8);
        this.controller.ensureResource(12);
        this.controller.ensureResource(11);

        // The array is reused between calls, but every entry is reassigned from the current
        // resources.
        if (this.images == null) {
            this.images = new Image[5];
        }

        this.images[0] = (Image) this.controller.resources[8];
        this.images[3] = (Image) this.controller.resources[11];
        this.images[4] = (Image) this.controller.resources[12];

        this.controller.ensureResource(9);
        this.controller.ensureResource(10);

        this.images[1] = (Image) this.controller.resources[9];
        this.images[2] = (Image) this.controller.resources[10];
    }

    public void loadLogoFlame() {
        try {
            if (this.tmpAnimSrc == null) {
                this.tmpAnimSrc = new AnimationData("/logoFlame.bsv2anim");
            }
            if (this.animation == null) {
                this.animation = new Sprite(this.tmpAnimSrc);
                this.animation.setLooping(true);
                this.animation.setPlaying(false);
                this.animation.setFrame(0);
            }
            // Runs on every call, even when the sprite already exists.
            loadTexture(this.animation, this.tmpAnimSrc, "/logoFlame.bsv2piece", "/logoFlame.bsv2config", "/logoFlame.bsv2anim");
        } catch (Exception e) {
        }
    }

    public void onIdle() {
    }

    public void releaseStripAnim() {
        // Releases both the image resource and the sprite so that loadStripAnim rebuilds them
        // together.
        this.controller.resources[13] = null;
        this.stripAnim = null;
        this.gcRequested = true;
    }

    public void loadStripAnim() {
        this.controller.ensureResource(13);
        if (this.stripAnim == null) {
            try {
                AnimationData strips = new AnimationData("/ui_stripped.bsv2anim");
                this.stripAnim = new Sprite(strips);
                this.stripAnim.image = (Image) this.controller.resources[13];
                this.stripAnim.setLooping(false);
                this.stripAnim.setPlaying(false);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Also releases the strip animation, which the pause and confirm menus draw with.
     */
    public void releaseMenus() {
        this.controller.resources[28] = null;
        this.controller.resources[26] = null;
        this.pauseMenu = null;
        this.confirmMenu = null;
        releaseStripAnim();
        this.gcRequested = true;
    }

    public void initPauseMenus() {
        // The strip animation and small font are loaded before they are bound to the menus, since
        // those calls read the fields.
        stopPlayer();

        this.controller.ensureResource(28);
        this.pauseMenu = (KeyframeTable) this.controller.resources[28];
        this.controller.ensureResource(26);
        this.confirmMenu = (KeyframeTable) this.controller.resources[26];

        loadStripAnim();
        loadSmallFont();
        initOptionsMenu();

        this.pauseMenu.setSprite(this.stripAnim, null);
        this.pauseMenu.setFonts(this.tmpActor, this.tmpActor);
        this.confirmMenu.setSprite(this.stripAnim, null);
        this.confirmMenu.setFonts(this.tmpActor, this.tmpActor);
    }

    public void initOptionsMenu() {
        this.controller.ensureResource(27);
        this.helpView = (KeyframeTable) this.controller.resources[27];

        // With music on, the options view uses the main menu's sprite and fonts, otherwise the
        // lighter strip sprite. mainAnim must already exist on the music path, since this branch
        // does not create it.
        if (this.musicOn) {
            loadFonts();
            this.helpView.setSprite(this.mainAnim, null);
            this.helpView.setFonts(this.endMarker, this.tmpActor);
        } else {
            loadStripAnim();
            loadSmallFont();
            this.helpView.setSprite(this.stripAnim, null);
            this.helpView.setFonts(this.tmpActor, this.tmpActor);
        }
    }

    public void onHide() {
    }

    public void onPause() {
    }

    public void loadMusicPlayer() {
        // Loaded only once; releasePlayers leaves index 0 alone, so it persists.
        if (this.players[0] == null) {
            this.controller.ensureResource(23);
            this.players[0] = (Player) this.controller.resources[23];
        }
    }

    public void clearKeyBuffer() {
        // Clears exactly the five bytes of the digit buffer.
        for (int i = 0; i < 5; i++) {
            this.digitBuffer[i] = 0;
        }
    }
}
