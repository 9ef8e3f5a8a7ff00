package app;

import app.controllers.CameraController;
import app.controllers.GameController;
import app.controllers.LoadingTask;
import selmetro.core.GameMidlet;
import selmetro.util.AnimationData;
import selmetro.util.AnimationTimer;
import selmetro.util.BitmapFont;
import selmetro.util.ImageCache;
import selmetro.util.ImageSprite;
import selmetro.util.KeyframeTable;
import selmetro.util.MeshUtil;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen {
    static Image2D[] textureImages = new Image2D[5];

    static boolean initialized = false;

    public static String statusPrefix = "S:";

    public byte[] slotOrder;

    public boolean pendingSave;

    public byte[] soundModes;

    public static byte[] modeProgress;

    public static short[] menuItemCounts;

    public static boolean[] rosterLocked;

    public static byte[] rosterIds;

    public static byte[] unlockThresholds;

    public static boolean[] modeUnlocked;

    public short hudX = 44;

    public short hudY = 77;

    public int linesPerPage = 14;

    public GameMidlet midlet;

    private RecordStore recordStore;

    public GameController gameController;

    public CameraController cameraController;

    public static int frameCounter = 0;

    public byte currentState = 0;

    public byte previousState = 0;

    public byte subState = 0;

    public boolean cheatEnabled = false;

    public boolean gameLinkEnabled = false;

    public boolean gmgSelected = false;

    public boolean exitRequested = false;

    public Image splashImage;

    public long startTime;

    public long lastFrameTime;

    public long stateTime;

    public int screenWidth;

    public int screenHeight;

    public boolean paused;

    public boolean active;

    public boolean soundEnabled;

    public boolean vibrationEnabled;

    public boolean hintsEnabled;

    public boolean defaultSound;

    public boolean menuVisible;

    public byte menuIndex;

    public byte menuTop;

    public byte menuCount;

    public byte difficulty;

    public byte matchType;

    public byte graphicsQuality;

    public byte roundCount;

    public byte opponentIndex;

    public byte playerIndex;

    public byte arenaIndex;

    public short lastMenu;

    public byte loadStep;

    public Channel[] channels;

    public Channel activeChannel;

    public static AttackInfo[] attacks;

    public byte selectedMove;

    public byte selectedTarget;

    public byte selectedAction;

    public ImageCache imageCache;

    public Image[] images;

    public KeyframeTable keyframes;

    public ImageSprite arrowSprite;

    public ImageSprite iconSprite;

    public ImageSprite barSprite;

    public ImageSprite frameSprite;

    public ImageSprite buttonSprite;

    public ImageSprite cursorSprite;

    public BitmapFont mainFont;

    public BitmapFont smallFont;

    public AnimationData introAnim;

    public AnimationData hitAnim;

    public AnimationData crowdAnim;

    public AnimationData menuAnim;

    public AnimationData effectAnim;

    public byte pauseIndex;

    public short selectedItem;

    public short scrollOffset;

    public short highlightItem;

    public int transitionTime = 400;

    public long transitionStart = 0L;

    public Group sceneGroup;

    public Graphics3D graphics3D;

    public World world;

    public Mesh ringMesh;

    public Mesh bodyMesh;

    public Mesh headMesh;

    public Group rootGroup;

    public AnimationData textureAnim;

    public KeyframeSequence cameraSequence;

    public AnimationTrack cameraTrack;

    public KeyframeSequence targetSequence;

    public AnimationTrack targetTrack;

    public Group effectsGroup = new Group();

    public long animationTime;

    public int animationFrame;

    public Player[] players;

    public Mesh arenaMesh;

    public Mesh ropesMesh;

    public Mesh crowdMesh;

    public short matchTimer;

    public byte roundsWon;

    public byte roundsLost;

    public byte comboCount;

    public byte comboStep;

    public int score;

    public byte moveIndex;

    public byte moveCount;

    public byte hitIndex;

    public byte hitCount;

    public byte gameMode;

    public byte[] rosterUnlocks;

    public byte[] moveUnlocks;

    public boolean soundLoaded;

    public boolean[] achievements;

    public byte firstChoice;

    public byte secondChoice;

    public byte thirdChoice;

    public byte[] saveHeader;

    public byte[] settingsData;

    public byte[] versionBytes;

    public String[] labels = null;

    public String[] netLabels = null;

    public long[] labelScores = null;

    public long[] netScores = null;

    public Image hourGlassImage = null;

    Image logoImage = null;

    boolean saveOnExit = false;

    public int loadProgress = 0;

    float fadeAlpha = 0.0F;

    public static AttackInfo currentAttack = null;

    public int pendingMenu = -1;

    public byte[] matchStats = new byte[5];

    public byte winnerIndex;

    public long matchStart = 0L;

    public int cursorX;

    public int cursorY;

    public int targetX;

    public int targetY;

    public int headChoice = 0;

    public int upperChoice = 1;

    public int lowerChoice;

    public int outfitChoice;

    public int colorChoice;

    public int nameChoice;

    public int entranceChoice;

    public int finisherChoice;

    public int themeChoice;

    public byte[] createSlots = new byte[6];

    public boolean createMode;

    public int tickCount = 0;

    public int frameDelay = 0;

    public int frameSkip = 0;

    public byte[] opponentUnlocks = new byte[12];

    public byte ringSide;

    public byte ropeIndex;

    public byte cornerIndex;

    public byte tagPartner;

    public byte tagState;

    public byte[] rosterWins = new byte[12];

    public byte[] modeWins = new byte[5];

    public long pauseStart = 0L;

    public long pauseTime = 0L;

    public byte[] settingsByte = new byte[1];

    public int heldKey = -1;

    public boolean keyHeld;

    public boolean keyRepeat;

    public long keyPressTime;

    public int messageDuration = 2000;

    public int hintDuration = 2000;

    public long messageStart;

    public static boolean firstRun = true;

    public long lastTick = 0L;

    public long accumulator = 0L;

    public boolean slowMotion = false;

    public boolean replayMode = false;

    public short[] effectX = null;

    public short[] effectY = null;

    public byte[] effectType = null;

    public byte[] effectFrame = null;

    public Random random = new Random();

    public static byte activeGameMode = 0;

    public static boolean demoRunning = false;

    public byte crowdLevel;

    public int crowdTimer = 0;

    public byte momentum;

    public Image bufferImage;

    public Graphics bufferGraphics;

    public Image overlayImage;

    public Graphics overlayGraphics;

    public boolean overlayDirty = false;

    public boolean overlayVisible;

    public int loadingIndex = -1;

    public int loadingCount = 0;

    public LoadingTask loadingTask;

    public boolean loadingDone;

    public Image2D particleImage;

    public Appearance particleAppearance;

    public Vector particles;

    public int particleCount = 80;

    public int activeParticles = 0;

    public float[] cameraPosition = new float[] { 0.0F, -6.0F, -80.0F };

    public int flashDuration = 800;

    public long flashStart = 0L;

    public int shakeDuration = 1200;

    public long shakeStart = 0L;

    public int shakeAmount = 0;

    public boolean shakeActive;

    public static Screen[] screens;

    public static long[][] frameTable;

    public static Screen activeRoute = null;

    public static long[] currentTable = null;

    public KeyframeTable walkKeyframes;

    public KeyframeTable attackKeyframes;

    public KeyframeTable cameraKeyframes;

    public ImageSprite loadingSprite;

    public int viewX;

    public int viewY;

    public int viewWidth;

    public int viewHeight;

    public boolean loadDefaults = false;

    public String netName;

    public String[] netMessages = new String[3];

    public static StringBuffer textBuffer = new StringBuffer();

    public boolean netBusy = false;

    // Converts an image to RGBA bytes; pixels equal to 0 become fully transparent.
    byte[] toRgba(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[width * height * 4];
        for (int p = 0; p < width * height; p++) {
            int pixel = pixels[p];
            rgba[p * 4] = (byte)((pixel & 0xFF0000) >> 16);
            rgba[p * 4 + 1] = (byte)((pixel & 0xFF00) >> 8);
            rgba[p * 4 + 2] = (byte)(pixel & 0xFF);
            if (pixel == 0) {
                rgba[p * 4 + 3] = 0;
                continue;
            }
            rgba[p * 4 + 3] = -1;
        }
        // Drops the int buffer before collecting, because for a 128x128 image it holds 16384 ints
        // next to a 65536-byte result.
        pixels = null;
        System.gc();
        return rgba;
    }

    public GameScreen(GameMidlet midlet) {
        try {
            this.hourGlassImage = Image.createImage("/HourGlass.png");
            this.logoImage = Image.createImage("/wwe_logo.png");
        } catch (Exception exception) {}
        this.midlet = midlet;
        this.menuIndex = -1;
        this.versionBytes = "x.x.x".getBytes();
        this.cheatEnabled = false;
        this.gameLinkEnabled = false;
        this.gmgSelected = false;
        try {
            // Each property is read separately, and any exception leaves the fields set so far as
            // they are. Sound matches "ON" ignoring case. The other flags match "true" or "gmgwo"
            // in lower case.
            String version = this.midlet.getAppProperty2("MIDlet-Version");
            if (version != null)
                this.versionBytes = version.getBytes();
            String sound = this.midlet.getAppProperty2("Default-Sound");
            this.defaultSound = false;
            if (sound != null)
                this.defaultSound = (sound.toUpperCase().compareTo("ON") == 0);
            this.soundEnabled = this.defaultSound;
            String cheat = this.midlet.getAppProperty2("Cheat-Enabled");
            if (cheat != null)
                this.cheatEnabled = (cheat.toLowerCase().compareTo("true") == 0);
            String gameLink = this.midlet.getAppProperty2("GameLinkEnabled");
            if (gameLink != null)
                this.gameLinkEnabled = (gameLink.toLowerCase().compareTo("true") == 0);
            String gameSelect = this.midlet.getAppProperty2("GameSelect");
            if (gameSelect != null)
                this.gmgSelected = (gameSelect.toLowerCase().compareTo("gmgwo") == 0);
        } catch (Exception exception) {}
        try {
            this.splashImage = Image.createImage("/splash_gmg_orange.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        this.soundLoaded = false;
        this.screenWidth = this.midlet.canvasWidth;
        this.screenHeight = this.midlet.canvasHeight;
        this.paused = false;
        this.active = false;
        this.vibrationEnabled = true;
        this.hintsEnabled = true;
        this.menuVisible = false;
        this.lastMenu = -1;
        this.selectedMove = -1;
        this.selectedTarget = -1;
        this.selectedAction = -1;
        this.selectedItem = -1;
        this.highlightItem = -1;
        this.rosterUnlocks = null;
        this.opponentUnlocks = null;
        this.labels = new String[10];
        this.labelScores = new long[10];
        this.netLabels = new String[10];
        this.netScores = new long[10];
        for (int i = 0; i < 10; i++) {
            this.labels[i] = new String();
            this.netLabels[i] = new String();
        }
        // Menu sizes indexed by menu id, 0 to 30. Ids 5, 29 and 30 have no items.
        menuItemCounts = new short[31];
        // This depends on gmgSelected, so it has to come after the property block above. The first
        // menu gets one more item only in that case.
        if (this.gmgSelected) {
            menuItemCounts[0] = 8;
        } else {
            menuItemCounts[0] = 7;
        }
        menuItemCounts[1] = 7;
        menuItemCounts[2] = 8;
        menuItemCounts[3] = 6;
        menuItemCounts[4] = 5;
        menuItemCounts[5] = 0;
        menuItemCounts[29] = 0;
        menuItemCounts[30] = 0;
        menuItemCounts[6] = 2;
        menuItemCounts[7] = 3;
        menuItemCounts[8] = 4;
        menuItemCounts[9] = 7;
        menuItemCounts[10] = 5;
        menuItemCounts[11] = 2;
        menuItemCounts[12] = 3;
        menuItemCounts[13] = 6;
        menuItemCounts[14] = 6;
        menuItemCounts[15] = 6;
        menuItemCounts[16] = 3;
        menuItemCounts[17] = 13;
        menuItemCounts[18] = 13;
        menuItemCounts[19] = 6;
        menuItemCounts[20] = 2;
        menuItemCounts[21] = 2;
        menuItemCounts[22] = 2;
        menuItemCounts[23] = 2;
        menuItemCounts[24] = 5;
        menuItemCounts[25] = 5;
        menuItemCounts[26] = 1;
        menuItemCounts[27] = 2;
        menuItemCounts[28] = 2;
        modeProgress = new byte[5];
        modeProgress[0] = 0;
        modeProgress[1] = 0;
        // Only mode 1 starts unlocked. Modes 2 and 3 keep the default false.
        modeUnlocked = new boolean[5];
        modeUnlocked[0] = false;
        modeUnlocked[4] = false;
        modeUnlocked[1] = true;
        // The roster has two halves of six. Entries 0 to 5 carry the even ids 2 to 12 and entries
        // 6 to 11 carry the odd ids 1 to 11. The last entry of each half starts locked.
        rosterLocked = new boolean[12];
        rosterIds = new byte[12];
        unlockThresholds = new byte[6];
        int base = 0;
        rosterLocked[base + 0] = false;
        rosterLocked[base + 1] = false;
        rosterLocked[base + 2] = false;
        rosterLocked[base + 3] = false;
        rosterLocked[base + 4] = false;
        rosterLocked[base + 5] = true;
        rosterIds[base + 0] = 2;
        rosterIds[base + 1] = 4;
        rosterIds[base + 2] = 6;
        rosterIds[base + 3] = 8;
        rosterIds[base + 4] = 10;
        rosterIds[base + 5] = 12;
        int secondBase = 6;
        rosterLocked[secondBase + 0] = false;
        rosterLocked[secondBase + 1] = false;
        rosterLocked[secondBase + 2] = false;
        rosterLocked[secondBase + 3] = false;
        rosterLocked[secondBase + 4] = false;
        rosterLocked[secondBase + 5] = true;
        rosterIds[secondBase + 0] = 1;
        rosterIds[secondBase + 1] = 3;
        rosterIds[secondBase + 2] = 5;
        rosterIds[secondBase + 3] = 7;
        rosterIds[secondBase + 4] = 9;
        rosterIds[secondBase + 5] = 11;
        // These thresholds rise from 5 to 15, one per step, six in all.
        unlockThresholds[0] = 5;
        unlockThresholds[1] = 8;
        unlockThresholds[2] = 10;
        unlockThresholds[3] = 11;
        unlockThresholds[4] = 13;
        unlockThresholds[5] = 15;
        this.gameMode = 0;
        activeGameMode = this.gameMode;
        this.roundsWon = 0;
        this.roundsLost = 0;
        this.comboCount = 0;
        this.comboStep = 0;
        this.score = 0;
        this.moveCount = 0;
        for (int i = 0; i < 6; i++)
            this.createSlots[i] = 0;
        this.slotOrder = new byte[6];
        // The slot order starts as the identity, 0 to 5.
        for (byte slot = 0; slot < 6; slot++)
            this.slotOrder[slot] = slot;
        this.firstChoice = -1;
        this.secondChoice = -1;
        this.thirdChoice = -1;
        this.loadStep = 0;
        this.effectX = new short[15];
        this.effectY = new short[15];
        this.effectType = new byte[15];
        this.effectFrame = new byte[15];
        this.players = new Player[7];
        // One sound mode per player slot, seven in all. Slot 1 keeps the default 0.
        this.soundModes = new byte[7];
        this.soundModes[0] = 0;
        this.soundModes[3] = 2;
        this.soundModes[4] = 1;
        this.soundModes[5] = 3;
        this.soundModes[2] = 0;
        this.soundModes[6] = 0;
    }

    /**
     * The order matters. loadModels must fill the channels before their models are checked, and
     * the fallback models are loaded only when either the active channel or channel 0 has none.
     */
    public void setupScene() {
        this.gameController = new GameController();
        this.cameraController = new CameraController(this);
        isLoaded();
        resetState();
        loadModels();
        if (this.activeChannel.model == null || this.channels[0].model == null)
            loadDefaultModels();
        // Translate the chosen look options into part ids of the first wrestler.
        Channel channel = this.channels[0];
        // Look choices map to part ids through fixed tables. A choice outside a table keeps the id
        // set by the previous table, so an unknown upper choice writes the head's id into slot 5.
        int partId = 0;
        if (this.headChoice == 0) {
            partId = 11;
        } else if (this.headChoice == 1) {
            partId = 10;
        } else if (this.headChoice == 2) {
            partId = 12;
        }
        channel.partIds[1] = (byte)partId;
        if (this.upperChoice == 0) {
            partId = 6;
        } else if (this.upperChoice == 1) {
            partId = 7;
        } else if (this.upperChoice == 2) {
            partId = 8;
        } else if (this.upperChoice == 3) {
            partId = 9;
        }
        channel.partIds[5] = (byte)partId;
        if (this.lowerChoice == 0) {
            partId = 6;
        } else if (this.lowerChoice == 1) {
            partId = 7;
        } else if (this.lowerChoice == 2) {
            partId = 8;
        } else if (this.lowerChoice == 3) {
            partId = 9;
        }
        channel.partIds[6] = (byte)partId;
        if (this.outfitChoice == 0) {
            partId = 25;
        } else if (this.outfitChoice == 1) {
            partId = 24;
        } else if (this.outfitChoice == 2) {
            partId = 26;
        } else if (this.outfitChoice == 3) {
            partId = 18;
        } else if (this.outfitChoice == 4) {
            partId = 19;
        } else if (this.outfitChoice == 5) {
            partId = 17;
        } else if (this.outfitChoice == 6) {
            partId = 28;
        } else if (this.outfitChoice == 7) {
            partId = 21;
        } else if (this.outfitChoice == 8) {
            partId = 22;
        } else if (this.outfitChoice == 9) {
            partId = 20;
        } else if (this.outfitChoice == 10) {
            partId = 23;
        } else if (this.outfitChoice == 11) {
            partId = 27;
        }
        channel.partIds[10] = (byte)partId;
        this.achievements = new boolean[13];
        resetUnlocks();
        // The header keeps its first four bytes zero and copies entry 130 into bytes 4 onward. For
        // a 10-byte entry the array is 14 long and bytes 4 to 13 hold the copy.
        int headerLength = this.midlet.btpData[130].length;
        this.saveHeader = new byte[headerLength + 3 + 1];
        for (int i = 4; i < headerLength + 3 + 1; i++)
            this.saveHeader[i] = this.midlet.btpData[130][i - 4];
        int settingsLength = this.midlet.btpData[769].length;
        // Entry 769 goes into the front of this buffer, and the last three bytes stay zero. For a
        // 20-byte entry the array is 23 long and bytes 20 to 22 are zero.
        this.settingsData = new byte[settingsLength + 2 + 1];
        for (int i = 0; i < settingsLength; i++)
            this.settingsData[i] = this.midlet.btpData[769][i];
        this.loadStep = 0;
        this.graphics3D = Graphics3D.getInstance();
        this.rootGroup = new Group();
        this.rootGroup.addChild(this.arenaMesh);
        // The whole arena group is turned -90 degrees about the X axis.
        this.rootGroup.setOrientation(-90.0F, 1.0F, 0.0F, 0.0F);
        // The animation timer takes the duration of the first bone's first track on the body's
        // skeleton. This needs bodyMesh to be a SkinnedMesh whose skeleton has a child with a
        // track.
        AnimationTimer.init(((SkinnedMesh)this.bodyMesh).getSkeleton().getChild(0).getAnimationTrack(0)
                .getKeyframeSequence().getDuration(), 66000L);
        MeshUtil.prepare(this.ropesMesh);
        MeshUtil.prepare(this.crowdMesh);
        this.world = new World();
        this.world.addChild(this.rootGroup);
        this.world.addChild(this.effectsGroup);
        Background background = new Background();
        background.setColor(35924029);
        this.world.setBackground(background);
        this.particleAppearance = new Appearance();
        CompositingMode compositingMode = new CompositingMode();
        compositingMode.setAlphaThreshold(1.0F);
        this.particleAppearance.setCompositingMode(compositingMode);
        PolygonMode polygonMode = new PolygonMode();
        this.particleAppearance.setPolygonMode(polygonMode);
        this.particles = new Vector();
        // Builds a fixed pool of particleCount sprites, 80 by default. Each starts hidden and
        // carries a five-long array as its user object, so the pool is never resized during play.
        for (int i = 0; i < this.particleCount; i++) {
            Sprite3D sprite3D = new Sprite3D(false, this.particleImage, this.particleAppearance);
            long[] particleData = new long[5];
            sprite3D.setRenderingEnable(false);
            sprite3D.setUserObject(particleData);
            this.world.addChild(sprite3D);
            this.particles.addElement(sprite3D);
        }
        // The body and head join the root group only after the particles have been added to the
        // world.
        MeshUtil.prepare(this.bodyMesh);
        this.rootGroup.addChild(this.bodyMesh);
        MeshUtil.prepare(this.headMesh);
        this.rootGroup.addChild(this.headMesh);
        // The screen is marked active before the state change and controller init, because key
        // input is ignored until then.
        this.active = true;
        changeState((byte)1, (byte)0);
        this.gameController.init(this);
        initLayout();
        // The page height leaves 55 pixels above and 23 below at 10 pixels per line. On a
        // 320-pixel screen this gives (320 - 78) / 10 = 24 lines.
        this.linesPerPage = (this.screenHeight - 55 - 23) / 10;
        // This applies once. Defaults replace the unlock arrays and both score tables, and the
        // flag is cleared right after.
        if (this.loadDefaults) {
            this.rosterUnlocks = new byte[12];
            byte[] rosterEntry = this.midlet.getEntryCopy(975);
            // Fails if the stored entry is longer than 12 bytes. A shorter entry leaves the tail
            // zero.
            System.arraycopy(rosterEntry, 0, this.rosterUnlocks, 0, rosterEntry.length);
            this.opponentUnlocks = new byte[12];
            byte[] opponentEntry = this.midlet.getEntryCopy(313);
            System.arraycopy(opponentEntry, 0, this.opponentUnlocks, 0, opponentEntry.length);
            this.labels = new String[10];
            this.labelScores = new long[10];
            this.netLabels = new String[10];
            this.netScores = new long[10];
            this.labels[0] = "John Cena";
            this.labels[1] = "Undertaker";
            this.labels[2] = "Triple H";
            this.labels[3] = "Batista";
            this.labels[4] = "B.Lashley";
            this.labels[5] = "Marcus";
            this.labels[6] = "Shawn";
            this.labels[7] = "Kane";
            this.labels[8] = "Randy Orton";
            this.labels[9] = "Mysterio";
            this.labelScores[0] = 2000000L;
            this.labelScores[1] = 1500000L;
            this.labelScores[2] = 1000000L;
            this.labelScores[3] = 800000L;
            this.labelScores[4] = 700000L;
            this.labelScores[5] = 600000L;
            this.labelScores[6] = 500000L;
            this.labelScores[7] = 400000L;
            this.labelScores[8] = 300000L;
            this.labelScores[9] = 200000L;
            for (int i = 0; i < 10; i++) {
                this.netLabels[i] = "Net Guy" + Integer.toString(i);
                // Net scores fall by 1070 per rank, from 10700 at rank 0 to 1070 at rank 9.
                this.netScores[i] = (1070 * (10 - i));
            }
        }
        this.loadDefaults = false;
    }

    public void release() {
        stopPlayer();
        // Without saveOnExit the record store is closed and deleted. Any failure is swallowed
        // here, including a store that was never opened.
        if (this.saveOnExit) {
            saveRecords();
        } else {
            try {
                this.recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("WWERMS3d");
            } catch (Throwable throwable) {}
        }
        if (this.gameController != null) {
            this.gameController.dispose();
            this.gameController = null;
        }
        this.cameraController = null;
        this.recordStore = null;
        // Every channel is released before the array is dropped, so no entry may be null at this
        // point.
        if (this.channels != null) {
            for (int i = 0; i < this.channels.length; i++) {
                this.channels[i].release();
                this.channels[i] = null;
            }
            this.channels = null;
        }
        attacks = null;
        this.imageCache = null;
        this.arrowSprite = null;
        this.crowdAnim = null;
        this.graphics3D = null;
        this.world = null;
        this.ringMesh = null;
        this.bodyMesh = null;
        this.headMesh = null;
        this.rootGroup = null;
        this.textureAnim = null;
        // After this the instance holds no midlet, and the key handlers return early because
        // active is false.
        this.midlet = null;
        this.active = false;
    }

    public void setTextureLoading(boolean load) {
        // Turning loading off stops the task and empties the image cache. Both are checked for
        // null, so this is valid before any load.
        if (!load) {
            if (this.loadingTask != null)
                this.loadingTask.stop();
            if (this.imageCache != null)
                this.imageCache.clear();
        } else {
            try {
                // The task and the texture animation are created once and reused. Later calls only
                // reset the task and reload for the active channel's texture set.
                if (this.loadingTask == null)
                    this.loadingTask = new LoadingTask();
                this.loadingTask.reset();
                this.loadingTask.load("/texture.bsv2config", "/texture.bsv2piece", this.activeChannel.textureSetId, 1, false);
                if (this.textureAnim == null)
                    this.textureAnim = new AnimationData("/texture.bsv2anim");
                this.loadingTask.setAnimation(this.textureAnim);
            } catch (Exception exception) {}
        }
    }

    public void setMeshTexture(Mesh mesh, Object source, int slot) {
        // A null source only removes texture unit 0 from the first appearance. The compositing and
        // polygon modes set by earlier calls stay in place.
        if (source == null) {
            mesh.getAppearance(0).setTexture(0, null);
            System.gc();
            return;
        }
        Image image = (Image)source;
        // Each of the five slots keeps one static Image2D (format 100, RGBA) across calls and
        // across instances. It is built at the size of the first image passed for that slot. The
        // slot must be 0 to 4.
        if (textureImages[slot] == null)
            textureImages[slot] = new Image2D(100, image.getWidth(), image.getHeight());
        byte[] rgba = toRgba(image);
        textureImages[slot].set(0, 0, image.getWidth(), image.getHeight(), rgba);
        source = null;
        Texture2D texture2D = new Texture2D(textureImages[slot]);
        // These are the M3G constants for modulate blending, repeat wrapping on both axes and, at
        // quality 2 only, base-level linear filtering. Other quality values keep the default
        // filtering.
        texture2D.setBlending(228);
        texture2D.setWrapping(240, 240);
        if (this.graphicsQuality == 2)
            texture2D.setFiltering(208, 209);
        CompositingMode compositingMode = new CompositingMode();
        mesh.getAppearance(0).setCompositingMode(compositingMode);
        compositingMode.setAlphaThreshold(1.0F);
        compositingMode.setAlphaWriteEnable(true);
        compositingMode.setColorWriteEnable(true);
        // Replace blending with an alpha threshold of 1.0 means only texels with full alpha are
        // drawn. This matches the 0 or 255 alpha written by toRgba.
        compositingMode.setBlending(68);
        PolygonMode polygonMode = new PolygonMode();
        mesh.getAppearance(0).setPolygonMode(polygonMode);
        polygonMode.setPerspectiveCorrectionEnable(true);
        // The compositing mode is attached a second time after the texture. Its settings were
        // already made on the same object before that.
        mesh.getAppearance(0).setTexture(0, texture2D);
        mesh.getAppearance(0).setCompositingMode(compositingMode);
    }

    /**
     * Needs a loading task already created by setTextureLoading(true).
     */
    public void refreshTexture() {
        this.activeChannel.bindMesh(this.bodyMesh);
        this.loadingTask.reload(this.activeChannel.textureSetId, 1);
    }

    // Forwards number keys to the canvas as directional and fire keys.
    public void keyPressed(int keyCode) {
        if (!this.active)
            return;
        if (keyCode == this.midlet.KEY_2) {
            this.midlet.canvas.keyPressed(this.midlet.KEY_UP);
        } else if (keyCode == this.midlet.KEY_5) {
            this.midlet.canvas.keyPressed(this.midlet.KEY_FIRE);
        } else if (keyCode == this.midlet.KEY_4) {
            this.midlet.canvas.keyPressed(this.midlet.KEY_LEFT);
        } else if (keyCode == this.midlet.KEY_6) {
            this.midlet.canvas.keyPressed(this.midlet.KEY_RIGHT);
        } else if (keyCode == this.midlet.KEY_8) {
            this.midlet.canvas.keyPressed(this.midlet.KEY_DOWN);
        }
    }

    public void keyReleased(int keyCode) {
        // Uses the same key mapping as keyPressed, so every press forwarded there gets a matching
        // release.
        if (!this.active)
            return;
        if (keyCode == this.midlet.KEY_2) {
            this.midlet.canvas.keyReleased(this.midlet.KEY_UP);
        } else if (keyCode == this.midlet.KEY_5) {
            this.midlet.canvas.keyReleased(this.midlet.KEY_FIRE);
        } else if (keyCode == this.midlet.KEY_4) {
            this.midlet.canvas.keyReleased(this.midlet.KEY_LEFT);
        } else if (keyCode == this.midlet.KEY_6) {
            this.midlet.canvas.keyReleased(this.midlet.KEY_RIGHT);
        } else if (keyCode == this.midlet.KEY_8) {
            this.midlet.canvas.keyReleased(this.midlet.KEY_DOWN);
        }
    }

}
