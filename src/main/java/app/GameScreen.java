package app;

import app.controllers.CameraController;
import app.controllers.GameController;
import app.controllers.LoadingTask;
import selmetro.core.GameMidlet;
import selmetro.core.Input;
import selmetro.util.AnimationData;
import selmetro.util.AnimationTimer;
import selmetro.util.Archive;
import selmetro.util.BitmapFont;
import selmetro.util.KeyframeTable;
import selmetro.util.ModelUtil;
import selmetro.util.Prepare3d;
import selmetro.util.Sprite;
import selmetro.util.SpriteLoader;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game: start-up loading, menus, the match screens, the create-a-wrestler editor and the saved
 * settings, run frame by frame by the midlet.
 */
public final class GameScreen {
    public int width;
    public int height;
    public Sprite hud;
    public GameMidlet main;
    public Image[] hudImages;
    static Image2D[] textureImages = new Image2D[5];

    static boolean initialized = false;

    public static String statusPrefix = "S:";

    public byte[] slotOrder;

    public boolean pendingSave;

    public byte[] soundModes;

    public static byte[] defaultSubStates;

    public static short[] menuItemCounts;

    public static boolean[] rosterLocked;

    public static byte[] ladderOpponents;

    public static byte[] stageLevels;

    public static boolean[] musicInState;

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

    public boolean matchPaused;

    public boolean active;

    public boolean musicOn;

    public boolean vibrationOn;

    public boolean extraOptionOn;

    public boolean defaultSound;

    public boolean menuVisible;

    public byte menuCount;

    public byte matchType;

    public byte graphicsQuality;

    public byte roundCount;

    public byte opponentIndex;

    public byte playerIndex;

    public byte arenaIndex;

    public short lastMenu;

    public Channel[] channels;

    public static AttackInfo[] attacks;

    public byte selectedAction;

    public Archive archive;

    public KeyframeTable keyframes;

    public Sprite arrowSprite;

    public Sprite iconSprite;

    public Sprite barSprite;

    public Sprite frameSprite;

    public Sprite buttonSprite;

    public Sprite cursorSprite;

    public BitmapFont mainFont;

    public BitmapFont smallFont;

    public AnimationData hitAnim;

    public AnimationData crowdAnim;

    public AnimationData menuAnim;

    public AnimationData effectAnim;

    public byte pauseIndex;

    public short cursor;

    public short scrollOffset;

    public short highlightItem;

    public int transitionTime = 400;

    public long transitionStart = 0L;

    public Group sceneGroup;

    public Graphics3D g3d;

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

    public Group boardGroup = new Group();

    public long animationTime;

    public int animationFrame;

    public Player[] players;

    public Mesh arenaMesh;

    public Mesh chairMesh;

    public Mesh canMesh;

    public short matchTimer;

    public byte roundsWon;

    public byte roundsLost;

    public byte comboCount;

    public byte comboStep;
    public int score = 0;

    public byte moveIndex;

    public byte moveCount;

    public byte hitIndex;

    public byte hitCount;
    public byte gameMode = 0;

    public byte[] playerName;

    public byte[] moveUnlocks;

    public boolean soundLoaded;

    public boolean[] unlockedFighters;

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

    public boolean saveOnExit = false;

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

    public int loadedMove1 = 0;

    public int loadedMove5 = 1;

    public int loadedMove6;

    public int loadedMove10;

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

    public byte[] finisherName = new byte[12];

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

    public byte[] effectFrame = null;

    public byte[] effectActive = null;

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

    public Image2D sparkImage;

    public Appearance particleAppearance;

    public Vector spriteList;

    public int spriteTotal = 80;

    public int activeParticles = 0;

    public float[] cameraPosition = new float[] { 0.0F, -6.0F, -80.0F };

    public int flashDuration = 800;

    public long flashStart = 0L;

    public int shakeDuration = 1200;

    public long shakeStart = 0L;

    public int shakeAmount = 0;
    public boolean shakeActive = false;

    public KeyframeTable walkKeyframes;

    public KeyframeTable attackKeyframes;

    public KeyframeTable cameraKeyframes;

    public Sprite loadingSprite;

    public int viewX;

    public int viewY;

    public int viewWidth;

    public int viewHeight;

    public boolean loadDefaults = false;

    public String netName;

    public String[] netMessages = new String[3];

    public static StringBuffer textBuffer = new StringBuffer();

    public boolean netBusy = false;
    public byte[] rawData;
    public static boolean[] optionFlags;
    public static byte[] storedBytes;
    public static byte[] extraBytes;
    public short baseX = 44;
    public short baseY = 77;
    public boolean paused = false;
    public long timestamp;
    public int canvasWidth;
    public int canvasHeight;
    public boolean running;
    public byte requestedState;
    public byte requestedSubState;
    public byte menuSelection;
    public selmetro.util.KeyframeTable mainMenu;
    public Sprite mainAnim;
    public Mesh boardMesh;
    public short itemCount;
    public byte subSelection;
    public byte subOption;
    public byte unlockedSide0;
    public byte unlockedSide1;
    public byte phase;
    float spinAngle = 0.0F;
    public boolean showPreview;
    public byte gridRow;
    public byte gridColumn;
    public byte returnPhase;
    public byte[] nameEntry = new byte[12];
    public int framesToSkip = 0;
    public Graphics backGraphics;
    public boolean cameraMoved;
    public selmetro.util.KeyframeTable helpView;
    public boolean gcRequested = false;

    public byte	 count;
    public byte	 count2;

    public static AttackInfo current = null;

    public int		 activeSlot = -1;
    public long	 lastInputTime;
    public static long[][] itemAnimations;

    public boolean	 defaultLoaded;
    static boolean globalFlag = false;
    public static byte[] extraData;
    public boolean ready;
    public boolean optionEnabled;
    public boolean refreshNeeded;
    public boolean redrawNeeded;
    public boolean defaultOption;
    public byte language;
    public byte streak;
    public byte matches;
    public byte firstSelection;
    public byte secondSelection;
    public byte thirdSelection;
    public String[] highScoreNames = null;
    public long[] highScores = null;
    public int multiplier = 1;
    public int bonus;
    public int combo;
    public byte[] editedFinisher = new byte[12];
    public static byte currentLevel = 0;
    public boolean optionLocked = false;
    public byte[] dataBuffer;
    public int lineHeight = 14;
    public long stateStartTime;
    boolean menuActive = false;
    public byte previousSubState;
    public byte stateAfterLoading;
    public byte subStateAfterLoading;
    public Channel[] fighters;
    public byte side;
    public byte stage;
    public byte startLevel;
    public byte remainingPoints;
    public byte[] statsText;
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
    public boolean musicOverride;
    public static byte messageId = 0;
    public byte freePoints;
    public KeyframeTable confirmMenu;
    public boolean languageChanged = false;
    public byte[] buffer;
    public short wellTopX = 44;
    public boolean enabled;
    public boolean animating;
    public boolean cacheDirty2;
    public boolean cacheDirty3;
    public boolean cacheDirty4;
    public byte levelNumber;
    public Channel editedProfile;
    public byte pendingProfile;
    public short returnSelection;
    public byte effectCountdown;
    public boolean highlightLast;
    public byte[] skillDigits = new byte[5];
    public int baseX2;
    public int baseY2;
    public int nodeWidth;
    public int savedMove1 = 0;
    public int savedMove5 = 1;
    public int savedMove6;
    public int savedMove10;
    public int optionColumn;
    public int columnCount;
    public int optionRow;
    public int rowCount;
    public int godArgc;
    public byte[] pendingPoints = new byte[6];
    public boolean waiting;
    public int option10Row = 0;
    public int menuIndex2 = 0;
    public int layoutNumber = 0;
    public byte menuReturnScreen;
    public byte dropCell;
    public byte dropHeight;
    public byte dropWidth;
    public byte editReturnScreen;
    public byte[] backupName = new byte[12];
    public byte[] emptyEntry = new byte[1];
    public int anchorCell = 0;
    public boolean settingsChanged;
    public boolean scoresDirty = false;
    public boolean loading;
    public boolean pending;
    public byte weight;
    public byte baseRatio;
    public byte fee;
    public int firstEntry;
    public int targetEntry;
    public int currentEntry;
    public int move1Choice = 0;
    public int move5Choice = 1;
    public int move6Choice;
    public int move10Choice;
    public int ratio;
    public int dialIndex = 0;
    public byte exitReturnPhase;      // Фаза, в которую возвращаемся из подтверждения выхода
    public byte inputLength;          // Длина введённого текста
    public byte[] timeText = new byte[5];     // Текстовый буфер для времени
    public long lastMinutes = 0L;     // Предыдущие минуты (для перерисовки)
    public long lastSeconds = 0L;     // Предыдущие секунды (для перерисовки)
    public int refreshPending = 0;    // 1 = экран нужно обновить
    public static String labelPrefix = "S:";
    public static boolean[] primaryFlags;
    public static byte[] primaryBytes;
    public static byte[] secondaryBytes;
    public static boolean[] secondaryFlags;
    public static int globalCounter = 0;
    public boolean extraMode = false;
    public Image image;
    public boolean gameOver;
    public boolean soundOn;
    public byte loadedLanguage = -1;
    public byte savedLanguage;
    public byte state;
    public byte matchPhase;
    public short playerScore;
    public short opponentScore;
    public Mesh playerMesh;
    public Mesh opponentMesh;
    public int totalScore;
    public byte unlockedArenas;
    public byte unlockedBelts;
    public byte unlockedMoves;
    public int matchesPlayed = 0;
    public int level = 1;
    public int experience;
    public int money;
    public byte[] editValues = new byte[6];
    public int statPoints = 0;
    public byte[] empty = new byte[1];
    public int winner = -1;
    public static byte winCount = 0;
    public static boolean winCounted = false;
    public byte loadStage;
    public boolean modified = false;
    public boolean gameRunning;
    public String gameLinkName;
    public String[] gameLinkLines = new String[3];
    public byte pausedState = 0;
    public byte pausedSubState = 0;
    public long lastTime;
    public byte attempts;
    public byte hits;
    public BitmapFont titleFont;
    public byte cellD;
    public byte cellE;
    public byte cellF;
    public byte cellG;
    public byte cellH;
    public byte cellI;
    public byte cellJ;
    public boolean failed = false;
    public boolean resumed;
    public int selectedIndex = -1;
    public boolean started = false;
    public byte[] dataBytes;
    public int cameraFrame;
    public long cameraStartTime;
    public long stageStartTime;
    public static boolean flags[];
    public short settingValue = 77;
    public boolean loaded;
    public byte option;
    public SpriteLoader bgPieces;
    public Group skeletonAnimation;
    public KeyframeSequence keyframesMain;
    public AnimationTrack animTrack;
    public KeyframeSequence rotKeys;
    public AnimationTrack rotTrack;
    public int animTrackCount;
    boolean inTransition = false;
    public byte blankEntry[] = new byte[1];
    public int loadStep = 0;
    public int activeSprites = 0;
    public float cameraPos[] = {0.0F, -6F, -80F};
    public int minDelayMs = 800;
    public long lastSparkTime = 0L;
    public int spawnIntervalMs = 1200;
    public long lastSpawnTime = 0L;
    public int cameraIndex = 0;
    public static Screen itemModels[];
    public static Screen currentItem = null;
    public static long itemAnimation[] = null;
    public KeyframeTable pauseMenu;
    public int menuIndex, menuSize, firstRunState;
    public int previousMenuState;
    public boolean storeCreated = false;
    public static StringBuffer decodeBuffer = new StringBuffer();
    public boolean paused2;
    public AnimationData tmpAnimSrc;
    public AnimationData titleFontSource;
    public AnimationData mainSource;
    public AnimationData introAnimData;
    public AnimationData hudSource;
    public Sprite smallFontAnim;
    public Sprite titleFontAnim;
    public Sprite introAnim;
    public Sprite stripAnim;

    public boolean hintFlag;
    static boolean useTextureSlot0 = false;
    public byte[] saveData;
    public static short[] textOffsets;
    public static byte[] fighterOrder;
    public short menuTop = 44;
    public short menuHeight = 77;
    public GameController matchController;
    public byte slideStage = 0;
    public boolean serviceMode = false;
    public int mainBoxWidth;
    public byte pendingState;
    public byte pendingSubState;
    public static AttackInfo[] attackTypes;
    public byte keyTimer;
    public SpriteLoader spriteLoader;
    public short zoneOffsetX;
    public short zoneOffsetY;
    public short zoneHeight;
    public AnimationData textureLoader;
    public AnimationTrack animationTrack;
    public int introFrame;
    public byte selectedFighter;
    public byte selectedOpponent;
    public byte optionIndex;
    public boolean menuLocked;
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
    public static boolean bFirstLaunch = true;
    public long shakeTimer = 0L;
    public boolean flashActive = false;
    public byte menuCursor;
    public int stateChanged = 0;
    public byte stageCounter;
    public boolean bLoadFail = false;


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
        this.main = midlet;
        this.menuIndex = -1;
        this.versionBytes = "x.x.x".getBytes();
        this.cheatEnabled = false;
        this.gameLinkEnabled = false;
        this.gmgSelected = false;
        try {
            // Each property is read separately, and any exception leaves the fields set so far as
            // they are. Sound matches "ON" ignoring case. The other flags match "true" or "gmgwo"
            // in lower case.
            String version = this.midlet.getAppProperty("MIDlet-Version");
            if (version != null)
                this.versionBytes = version.getBytes();
            String sound = this.midlet.getAppProperty("Default-Sound");
            this.defaultSound = false;
            if (sound != null)
                this.defaultSound = (sound.toUpperCase().compareTo("ON") == 0);
            this.musicOn = this.defaultSound;
            String cheat = this.midlet.getAppProperty("Cheat-Enabled");
            if (cheat != null)
                this.cheatEnabled = (cheat.toLowerCase().compareTo("true") == 0);
            String gameLink = this.midlet.getAppProperty("GameLinkEnabled");
            if (gameLink != null)
                this.gameLinkEnabled = (gameLink.toLowerCase().compareTo("true") == 0);
            String gameSelect = this.midlet.getAppProperty("GameSelect");
            if (gameSelect != null)
                this.gmgSelected = (gameSelect.toLowerCase().compareTo("gmgwo") == 0);
        } catch (Exception exception) {}
        try {
            this.splashImage = Image.createImage("/splash_gmg_orange.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        this.soundLoaded = false;
        this.width = this.midlet.canvasWidth;
        this.height = this.midlet.canvasHeight;
        this.canvasWidth = this.width;
        this.canvasHeight = this.height;
        this.matchPaused = false;
        this.active = false;
        this.vibrationOn = true;
        this.extraOptionOn = true;
        this.menuVisible = false;
        this.lastMenu = -1;
        this.playerIndex = -1;
        this.opponentIndex = -1;
        this.selectedAction = -1;
        this.cursor = -1;
        this.highlightItem = -1;
        this.playerName = null;
        this.finisherName = null;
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
        defaultSubStates = new byte[5];
        defaultSubStates[0] = 0;
        defaultSubStates[1] = 0;
        // The menu music plays only in state 1. States 2 and 3 keep the default false.
        musicInState = new boolean[5];
        musicInState[0] = false;
        musicInState[4] = false;
        musicInState[1] = true;
        // The roster has two halves of six. Entries 0 to 5 carry the even ids 2 to 12 and entries
        // 6 to 11 carry the odd ids 1 to 11. The last entry of each half starts locked.
        rosterLocked = new boolean[12];
        ladderOpponents = new byte[12];
        stageLevels = new byte[6];
        int base = 0;
        rosterLocked[base + 0] = false;
        rosterLocked[base + 1] = false;
        rosterLocked[base + 2] = false;
        rosterLocked[base + 3] = false;
        rosterLocked[base + 4] = false;
        rosterLocked[base + 5] = true;
        ladderOpponents[base + 0] = 2;
        ladderOpponents[base + 1] = 4;
        ladderOpponents[base + 2] = 6;
        ladderOpponents[base + 3] = 8;
        ladderOpponents[base + 4] = 10;
        ladderOpponents[base + 5] = 12;
        int secondBase = 6;
        rosterLocked[secondBase + 0] = false;
        rosterLocked[secondBase + 1] = false;
        rosterLocked[secondBase + 2] = false;
        rosterLocked[secondBase + 3] = false;
        rosterLocked[secondBase + 4] = false;
        rosterLocked[secondBase + 5] = true;
        ladderOpponents[secondBase + 0] = 1;
        ladderOpponents[secondBase + 1] = 3;
        ladderOpponents[secondBase + 2] = 5;
        ladderOpponents[secondBase + 3] = 7;
        ladderOpponents[secondBase + 4] = 9;
        ladderOpponents[secondBase + 5] = 11;
        // These start levels rise from 5 to 15, one per step, six in all.
        stageLevels[0] = 5;
        stageLevels[1] = 8;
        stageLevels[2] = 10;
        stageLevels[3] = 11;
        stageLevels[4] = 13;
        stageLevels[5] = 15;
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
        this.effectFrame = new byte[15];
        this.effectActive = new byte[15];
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
        this.matchController = this.gameController;
        this.cameraController = new CameraController(this);
        setupChannels();
        resetState();
        loadModels();
        if (this.editedProfile.mainMesh == null || this.channels[0].mainMesh == null)
            loadDefaultModels();
        // Translate the loaded move choices into move ids of the first wrestler.
        Channel channel = this.channels[0];
        // Move choices map to move ids through fixed tables. A choice outside a table keeps the id
        // set by the previous table, so an unknown loadedMove5 writes the slot 1 id into slot 5.
        int partId = 0;
        if (this.loadedMove1 == 0) {
            partId = 11;
        } else if (this.loadedMove1 == 1) {
            partId = 10;
        } else if (this.loadedMove1 == 2) {
            partId = 12;
        }
        channel.moves[1] = (byte)partId;
        if (this.loadedMove5 == 0) {
            partId = 6;
        } else if (this.loadedMove5 == 1) {
            partId = 7;
        } else if (this.loadedMove5 == 2) {
            partId = 8;
        } else if (this.loadedMove5 == 3) {
            partId = 9;
        }
        channel.moves[5] = (byte)partId;
        if (this.loadedMove6 == 0) {
            partId = 6;
        } else if (this.loadedMove6 == 1) {
            partId = 7;
        } else if (this.loadedMove6 == 2) {
            partId = 8;
        } else if (this.loadedMove6 == 3) {
            partId = 9;
        }
        channel.moves[6] = (byte)partId;
        if (this.loadedMove10 == 0) {
            partId = 25;
        } else if (this.loadedMove10 == 1) {
            partId = 24;
        } else if (this.loadedMove10 == 2) {
            partId = 26;
        } else if (this.loadedMove10 == 3) {
            partId = 18;
        } else if (this.loadedMove10 == 4) {
            partId = 19;
        } else if (this.loadedMove10 == 5) {
            partId = 17;
        } else if (this.loadedMove10 == 6) {
            partId = 28;
        } else if (this.loadedMove10 == 7) {
            partId = 21;
        } else if (this.loadedMove10 == 8) {
            partId = 22;
        } else if (this.loadedMove10 == 9) {
            partId = 20;
        } else if (this.loadedMove10 == 10) {
            partId = 23;
        } else if (this.loadedMove10 == 11) {
            partId = 27;
        }
        channel.moves[10] = (byte)partId;
        this.unlockedFighters = new boolean[13];
        markReachable();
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
        this.g3d = Graphics3D.getInstance();
        this.rootGroup = new Group();
        this.sceneGroup = this.rootGroup;
        this.rootGroup.addChild(this.arenaMesh);
        // The whole arena group is turned -90 degrees about the X axis.
        this.rootGroup.setOrientation(-90.0F, 1.0F, 0.0F, 0.0F);
        // The animation timer takes the duration of the first bone's first track on the body's
        // skeleton. This needs bodyMesh to be a SkinnedMesh whose skeleton has a child with a
        // track.
        AnimationTimer.init(((SkinnedMesh)this.bodyMesh).getSkeleton().getChild(0).getAnimationTrack(0)
                .getKeyframeSequence().getDuration(), 66000L);
        ModelUtil.prepareMesh(this.chairMesh);
        ModelUtil.prepareMesh(this.canMesh);
        this.world = new World();
        this.world.addChild(this.rootGroup);
        this.world.addChild(this.boardGroup);
        Background background = new Background();
        background.setColor(35924029);
        this.world.setBackground(background);
        this.particleAppearance = new Appearance();
        CompositingMode compositingMode = new CompositingMode();
        compositingMode.setAlphaThreshold(1.0F);
        this.particleAppearance.setCompositingMode(compositingMode);
        PolygonMode polygonMode = new PolygonMode();
        this.particleAppearance.setPolygonMode(polygonMode);
        this.spriteList = new Vector();
        // Builds a fixed pool of spriteTotal sprites, 80 by default. Each starts hidden and
        // carries a five-long array as its user object, so the pool is never resized during play.
        for (int i = 0; i < this.spriteTotal; i++) {
            Sprite3D sprite3D = new Sprite3D(false, this.sparkImage, this.particleAppearance);
            long[] particleData = new long[5];
            sprite3D.setRenderingEnable(false);
            sprite3D.setUserObject(particleData);
            this.world.addChild(sprite3D);
            this.spriteList.addElement(sprite3D);
        }
        // The body and head join the root group only after the particles have been added to the
        // world.
        ModelUtil.prepareMesh(this.bodyMesh);
        this.rootGroup.addChild(this.bodyMesh);
        ModelUtil.prepareMesh(this.headMesh);
        this.rootGroup.addChild(this.headMesh);
        // The screen is marked active before the state change and controller init, because key
        // input is ignored until then.
        this.active = true;
        setState((byte)1, (byte)0);
        this.gameController.init(this);
        initLayout();
        // The page height leaves 55 pixels above and 23 below at 10 pixels per line. On a
        // 320-pixel screen this gives (320 - 78) / 10 = 24 lines.
        this.linesPerPage = (this.height - 55 - 23) / 10;
        this.lineHeight = this.linesPerPage;
        // This applies once. Defaults replace the unlock arrays and both score tables, and the
        // flag is cleared right after.
        if (this.loadDefaults) {
            this.playerName = new byte[12];
            byte[] rosterEntry = this.midlet.getText(975);
            // Fails if the stored entry is longer than 12 bytes. A shorter entry leaves the tail
            // zero.
            System.arraycopy(rosterEntry, 0, this.playerName, 0, rosterEntry.length);
            this.finisherName = new byte[12];
            byte[] opponentEntry = this.midlet.getText(313);
            System.arraycopy(opponentEntry, 0, this.finisherName, 0, opponentEntry.length);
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
                closeRecordStore();
                RecordStore.deleteRecordStore("WWERMS3d");
            } catch (Throwable throwable) {}
        }
        if (this.gameController != null) {
            this.gameController.release();
            this.gameController = null;
        }
        this.cameraController = null;
        this.recordStore = null;
        // Every channel is released before the array is dropped, so no entry may be null at this
        // point.
        if (this.channels != null) {
            for (int i = 0; i < this.channels.length; i++) {
                this.channels[i].releaseResources();
                this.channels[i] = null;
            }
            this.channels = null;
        }
        attacks = null;
        this.archive = null;
        this.arrowSprite = null;
        this.crowdAnim = null;
        this.g3d = null;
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
            if (this.archive != null)
                this.archive.clear();
        } else {
            try {
                // The task and the texture animation are created once and reused. Later calls only
                // reset the task and reload for the active channel's texture set.
                if (this.loadingTask == null)
                    this.loadingTask = new LoadingTask();
                this.loadingTask.reset();
                this.loadingTask.start("/texture.bsv2config", "/texture.bsv2piece", this.editedProfile.texturePieces, 1, false);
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
            textureImages[slot] = new Image2D(Image2D.RGBA, image.getWidth(), image.getHeight());
        byte[] rgba = toRgba(image);
        textureImages[slot].set(0, 0, image.getWidth(), image.getHeight(), rgba);
        source = null;
        Texture2D texture2D = new Texture2D(textureImages[slot]);
        // The texture replaces the colour and clamps on both axes, and at quality 2 only it uses
        // base-level linear filtering. Other quality values keep the default
        // filtering.
        texture2D.setBlending(Texture2D.FUNC_REPLACE);
        texture2D.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
        if (this.graphicsQuality == 2)
            texture2D.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_LINEAR);
        CompositingMode compositingMode = new CompositingMode();
        mesh.getAppearance(0).setCompositingMode(compositingMode);
        compositingMode.setAlphaThreshold(1.0F);
        compositingMode.setAlphaWriteEnable(true);
        compositingMode.setColorWriteEnable(true);
        // Replace blending with an alpha threshold of 1.0 means only texels with full alpha are
        // drawn. This matches the 0 or 255 alpha written by toRgba.
        compositingMode.setBlending(CompositingMode.REPLACE);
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
        this.editedProfile.setMesh(this.bodyMesh);
        this.loadingTask.selectPieces(this.editedProfile.texturePieces, 1);
    }


    // Forwards number keys to the canvas as directional and fire keys.
    public void handleKeyPressed(int keyCode) {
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


    public void handleKeyReleased(int keyCode) {
        // Uses the same key mapping as handleKeyPressed, so every press forwarded there gets
        // a matching release.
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

    /*
     * Screen-level state machine for the game canvas. `state` selects the top-level screen and
     * `subState` selects the sub-screen inside it. `requestedState` and `requestedSubState` hold
     * the requested targets; `render` applies them one step per frame before drawing.
     */

    /**
     * Draws one frame. The first frame after a state change only performs the transition and draws
     * nothing, so each mode or command switch costs one blank frame.
     */
    public void render(Graphics graphics) {
        // The paused snapshot is drawn before the `active` check, so it still appears while the
        // screen is inactive. The flag is cleared afterwards, so the snapshot is shown for exactly
        // one frame.
        if (this.paused) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            try {
                graphics.drawImage(this.hourGlassImage, this.main.centerX, this.main.centerY, Graphics.HCENTER | Graphics.VCENTER);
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
        if (this.framesToSkip > 0) {
            this.framesToSkip--;
            return;
        }
        // A pending command change takes priority over a pending mode change. Both return before
        // drawing, so a switch of both mode and command takes at least two frames.
        if (this.subState != this.requestedSubState) {
            this.setState(this.requestedState, this.requestedSubState);
            return;
        }
        if (this.state != this.requestedState) {
            this.setDefaultState(this.requestedState);
            return;
        }
        // Every mode except 0 starts from a cleared black canvas. Mode 0 draws over whatever the
        // scene leaves.
        if (this.state != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, main.canvasWidth, main.canvasHeight);
        }
        if (this.state == 1) {
            this.mainMenu.setEnabled(false);
            this.mainMenu.render(graphics);
            if (this.subState == 0) {
                graphics.drawImage(this.logoImage, this.main.centerX, this.gameLinkEnabled && this.canvasHeight < 220 ? 1 : 3, Graphics.TOP | Graphics.HCENTER);
            } else if (this.subState == 30) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
                try {
                    graphics.drawImage(this.hourGlassImage, this.main.centerX, this.main.centerY, Graphics.HCENTER | Graphics.VCENTER);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Re-set while command 30 stays active, so the controller keeps requesting
                // repaints for as long as the snapshot is shown.
                if (this.subState == 30) {
                    GameMidlet.repaintPending = true;
                }

            } else if (this.subState == 2) {
                if (this.phase != 7 && this.phase != 5 && this.phase != 6) {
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
                if (this.phase == 1 || this.phase == 2) {
                    if (this.phase == 1) {
                        ((Object3D) this.boardMesh).animate(0);
                        // The first seven entries (0 to 6) use the close camera. Every later entry
                        // uses the wide camera and also refreshes the board.
                        if (this.cursor != 0 && this.cursor != 1 && this.cursor != 2 && this.cursor != 4 && this.cursor != 3 && this.cursor != 5 && this.cursor != 6) {
                            this.editedProfile.updateAnimation();
                            this.spinAngle += 6.0f;
                            ((Transformable) this.gameController.camera).setTranslation(6.9f, 16.8f, 23.1f);
                            ((Transformable) this.gameController.camera).setOrientation(0.0f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.gameController.camera).preRotate(-1.2f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.gameController.camera).preRotate(17.6f, 0.0f, 1.0f, 0.0f);
                        } else {
                            if (this.cursor == 0) {
                                // Entry 0 restarts the spin from zero. Every other entry keeps
                                // adding 6 degrees per frame.
                                this.spinAngle = 0.0f;
                            } else {
                                this.spinAngle += 6.0f;
                            }
                            ((Transformable) this.gameController.camera).setTranslation(3.8f, 19.9f, 7.9f);
                            ((Transformable) this.gameController.camera).setOrientation(0.0f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.gameController.camera).preRotate(1.2f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.gameController.camera).preRotate(26.8f, 0.0f, 1.0f, 0.0f);
                        }
                    } else if (this.phase == 2) {
                        // Entries are grouped into fixed camera shots. Any entry outside 0 to 6,
                        // 11 and 12 stops the spin by holding spinAngle at 0.
                        if (this.cursor == 11 || this.cursor == 12 || this.cursor == 0 || this.cursor == 1) {
                            this.spinAngle += 6.0f;
                            ((Transformable) this.gameController.camera).setTranslation(17.2f, 4.7f, 15.6f);
                            ((Transformable) this.gameController.camera).setOrientation(0.0f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.gameController.camera).preRotate(13.3f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.gameController.camera).preRotate(47.6f, 0.0f, 1.0f, 0.0f);
                        } else if (this.cursor == 2 || this.cursor == 3) {
                            this.spinAngle += 6.0f;
                            ((Transformable) this.gameController.camera).setTranslation(-10.3f, 19.4f, 17.0f);
                            ((Transformable) this.gameController.camera).setOrientation(0.0f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.gameController.camera).preRotate(-7.8f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.gameController.camera).preRotate(-33.0f, 0.0f, 1.0f, 0.0f);
                        } else if (this.cursor == 4 || this.cursor == 5 || this.cursor == 6) {
                            this.spinAngle += 6.0f;
                            ((Transformable) this.gameController.camera).setTranslation(15.0f, 22.1f, 24.0f);
                            ((Transformable) this.gameController.camera).setOrientation(0.0f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.gameController.camera).preRotate(-15.7f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.gameController.camera).preRotate(32.0f, 0.0f, 1.0f, 0.0f);
                        } else {
                            this.spinAngle = 0.0f;
                            ((Transformable) this.gameController.camera).setTranslation(15.0f, 22.1f, 24.0f);
                            ((Transformable) this.gameController.camera).setOrientation(0.0f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.gameController.camera).preRotate(-15.7f, 1.0f, 0.0f, 0.0f);
                            ((Transformable) this.gameController.camera).preRotate(32.0f, 0.0f, 1.0f, 0.0f);
                        }
                        this.editedProfile.updateAnimation();
                    }
                    if (this.showPreview) {
                        ((Transformable) this.boardMesh).setTranslation(0.0f, 0.0f, 3.0f);
                        // Keeps the spin angle within one turn so the float does not grow without
                        // bound. At 6 degrees per frame, a full turn takes 60 frames.
                        if (this.spinAngle > 360.0f) {
                            this.spinAngle -= 360.0f;
                        }
                        ((Transformable) this.boardMesh).setOrientation(90.0f, 1.0f, 0.0f, 0.0f);
                        ((Transformable) this.boardMesh).preRotate(this.spinAngle, 0.0f, 0.0f, 1.0f);
                        // The aspect ratio is taken from the off-screen buffer, not the canvas, so
                        // the preview is not stretched when the buffer shape differs from the
                        // screen.
                        this.gameController.camera.setPerspective(this.gameController.fov, (float) this.bufferImage.getWidth() / this.bufferImage.getHeight(), 1.0f, 32767.0f);
                        this.backGraphics.setColor(0);
                        this.backGraphics.fillRect(0, 0, this.bufferImage.getWidth(), this.bufferImage.getHeight());
                        this.renderScene(this.backGraphics);
                        // The preview is right-aligned with a 3-pixel margin. For a 240-wide
                        // canvas and a 100-wide buffer, x = 137. The outline uses the same x so
                        // that it frames the image exactly.
                        graphics.drawImage(this.bufferImage, this.main.canvasWidth - this.bufferImage.getWidth() - 3, 36, Graphics.LEFT | Graphics.TOP);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawRect(this.main.canvasWidth - this.bufferImage.getWidth() - 3, 36, this.bufferImage.getWidth(), this.bufferImage.getHeight());
                    }
                    int offset = 3;
                    // Visible row window for the list. For phase 1: 10 − 3 − 2 = 5 rows, with
                    // the pivot capped at 10. For phase 2: 15 − 3 − 2 = 10 rows, with the pivot
                    // capped at 15.
                    int windowHeight = this.phase == 1 ? 10 : (this.phase == 2 ? 15 : 0);
                    int scrollTop = 0;
                    int pivotY = 0;
                    if (this.phase == 1) {
                        windowHeight -= offset;
                        windowHeight -= 2;
                        pivotY = Math.min(this.cursor, 10);
                    } else if (this.phase == 2) {
                        windowHeight -= offset;
                        windowHeight -= 2;
                        pivotY = Math.min(this.cursor, 15);
                    }
                    scrollTop = this.cursor;
                    // Scrolling keeps the selection three rows from the top once it passes row 3.
                    // Example for phase 1 with cursor 8: pivot is 8 and scrollTop is 8 −
                    // (5 − 3) = 6, so the first slot maps to row 2. With cursor 1: scrollTop
                    // is 1, so the first slot maps to row 0.
                    if (pivotY >= offset && this.cursor < windowHeight) {
                        scrollTop = offset;
                    } else if (pivotY >= windowHeight) {
                        scrollTop = pivotY - (windowHeight - offset);
                    }
                    int color = this.mainMenu.color;
                    for (int slot = 0; slot < 6; ++slot) {
                        int slotColor = -1;
                        // Rows for which isItemEnabled returns true are left unhighlighted. Each
                        // remaining slot gets its own colour key before the menu is re-rendered.
                        if (this.isItemEnabled((byte) (pivotY - scrollTop + slot))) continue;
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
                    if (this.phase == 5 || this.phase == 6) {
                        // The cell cursor is drawn only for rows 0 to 2, on an 11-pixel grid
                        // starting 44 pixels left of centre. Column 2, row 1 lands at centerX −
                        // 22, baseY + 11.
                        if (this.gridRow >= 0 && this.gridRow < 3) {
                            this.baseY = (short) (this.canvasHeight / 2 - 27);
                            this.mainAnim.setAnimation(11);
                            this.mainAnim.setOffset(this.mainAnim.startFrame);
                            this.mainAnim.setPosition(this.main.centerX - 44 + 11 * this.gridColumn, this.baseY + 11 * this.gridRow);
                            this.mainAnim.draw(graphics);
                        }
                        if (this.returnPhase == 0 || this.returnPhase == 3) {
                            // The code text is drawn only in cell modes 0 and 3. The 4×2 caret
                            // sits one pixel after the measured text width, so it follows the text
                            // length.
                            this.smallFont.drawText(graphics, this.nameEntry, this.canvasWidth / 2 - 36, this.canvasHeight / 2 - 54);
                            graphics.setColor(0xFFFFFF);
                            graphics.fillRect(this.canvasWidth / 2 - 36 + 1 + this.smallFont.measure(this.nameEntry), this.canvasHeight / 2 - 54 + 4, 4, 2);
                        }
                    }
                    if (this.phase == 4) {
                        ((Transformable) this.gameController.camera).setTranslation(6.2f, 20.3f, 16.0f);
                        ((Transformable) this.gameController.camera).setOrientation(0.0f, 1.0f, 0.0f, 0.0f);
                        ((Transformable) this.gameController.camera).preRotate(-15.9f, 1.0f, 0.0f, 0.0f);
                        ((Transformable) this.gameController.camera).preRotate(33.4f, 0.0f, 1.0f, 0.0f);
                        ((Transformable) this.boardMesh).setOrientation(90.0f, 1.0f, 0.0f, 0.0f);
                        // The perspective is set from the overlay's shape even when
                        // `showPreview` is false, so the next render uses the correct aspect ratio.
                        this.gameController.camera.setPerspective(this.gameController.fov, (float) this.overlayImage.getWidth() / this.overlayImage.getHeight(), 1.0f, 32767.0f);
                        if (this.showPreview) {
                            this.editedProfile.updateAnimation();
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
            } else if (this.subState == 4) {
                this.mainMenu.dirty = true;
            } else if (this.subState == 5) {
                this.mainMenu.dirty = true;
            } else if (this.subState == 29) {
                try {
                    if (this.splashImage != null) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, this.main.canvasWidth, this.main.canvasHeight);
                        graphics.drawImage(this.splashImage, 0, 3, Graphics.LEFT | Graphics.TOP);
                        // Right-aligns text entry 757 one pixel from the right edge, five pixels
                        // above the bottom.
                        int textX = this.canvasWidth - this.smallFont.measure(this.main.btpData[757]);
                        this.smallFont.drawText(graphics, this.main.btpData[757], textX - 1, this.canvasHeight - 5);
                    }
                } catch (Exception exception) {
                    // A failure while drawing the splash is only logged, so the rest of the frame
                    // still runs.
                    System.out.println(new StringBuffer().append("Game.paint()").append(exception).toString());
                }
            } else if (this.subState == 6) {
                this.mainMenu.dirty = true;
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.main.canvasWidth, this.main.canvasHeight);
                this.helpView.render(graphics);
            } else if (this.subState == 18) {

                // Highlights up to three card slots around the cursor, one colour key per
                // position. In the middle the window is cursor − 1 to cursor + 1. At 12
                // it shifts back to 10 to 12. Below 2 it is fixed at 0 to 2. A slot is highlighted
                // only while its card is not revealed.
                if (this.cursor > 0 && this.cursor + 1 < 13 && this.unlockedFighters[this.cursor - 1] == false || this.cursor + 1 == 13 && this.unlockedFighters[this.cursor - 2] == false || this.cursor < 2 && this.unlockedFighters[0] == false) {
                    int color = this.mainMenu.defaultColor;
                    this.mainMenu.setColor(0x5F005F);
                    this.mainMenu.render(graphics);
                    this.mainMenu.setColor(color);
                }

                if (this.cursor > 0 && this.cursor + 1 < 13 && this.unlockedFighters[this.cursor] == false || this.cursor + 1 == 13 && this.unlockedFighters[this.cursor - 1] == false || this.cursor < 2 && this.unlockedFighters[1] == false) {
                    int color = this.mainMenu.defaultColor;
                    this.mainMenu.setColor(0x600060);
                    this.mainMenu.render(graphics);
                    this.mainMenu.setColor(color);
                }

                if (this.cursor > 0 && this.cursor + 1 < 13 && this.unlockedFighters[this.cursor + 1] == false || this.cursor + 1 == 13 && this.unlockedFighters[this.cursor] == false || this.cursor < 2 && this.unlockedFighters[2] == false) {
                    int color = this.mainMenu.defaultColor;
                    this.mainMenu.setColor(0x610061);
                    this.mainMenu.render(graphics);
                    this.mainMenu.setColor(color);
                }

            } else if (this.subState == 17) {
                int color = this.mainMenu.color;
                // Same three-slot window as command 18, except the card at `playerIndex` is
                // highlighted even when revealed.
                if (this.cursor > 0 && this.cursor + 1 < 13 && (this.unlockedFighters[this.cursor - 1] == false || this.cursor - 1 == playerIndex) || this.cursor + 1 == 13 && (this.unlockedFighters[this.cursor - 2] == false || this.cursor - 2 == playerIndex) || this.cursor < 2 && (this.unlockedFighters[0] == false || playerIndex == 0)) {
                    this.mainMenu.setColor(0x5F005F);
                    this.mainMenu.render(graphics);
                }

                if (this.cursor > 0 && this.cursor + 1 < 13 && (this.unlockedFighters[this.cursor] == false || this.cursor == playerIndex) || this.cursor + 1 == 13 && (this.unlockedFighters[this.cursor - 1] == false || this.cursor - 1 == playerIndex) || this.cursor < 2 && (this.unlockedFighters[1] == false || playerIndex == 1)) {
                    this.mainMenu.setColor(0x600060);
                    this.mainMenu.render(graphics);
                }

                if (this.cursor > 0 && this.cursor + 1 < 13 && (this.unlockedFighters[this.cursor + 1] == false || this.cursor + 1 == playerIndex) || this.cursor + 1 == 13 && (this.unlockedFighters[this.cursor] == false || this.cursor == playerIndex) || this.cursor < 2 && (this.unlockedFighters[2] == false || playerIndex == 2)) {
                    this.mainMenu.setColor(0x610061);
                    this.mainMenu.render(graphics);
                }
                this.mainMenu.setColor(color);
            } else if (this.subState == 13) {
                int color = this.mainMenu.color;
                // Three colour keys mark the neighbourhood of the current item. At the first item
                // only the two following keys apply. At the last item (itemCount − 1) the three
                // keys count back from the end. A key is drawn only while unlockedSide1 is below
                // that key's position.
                if (this.cursor == 0) {
                    if (this.unlockedSide1 < 1) {
                        this.mainMenu.setColor(0x600060);
                        this.mainMenu.render(graphics);
                    }
                    if (this.unlockedSide1 < 2) {
                        this.mainMenu.setColor(0x610061);
                        this.mainMenu.render(graphics);
                    }
                } else if (this.cursor == this.itemCount - 1) {

                    if (this.unlockedSide1 < this.itemCount - 1) {
                        this.mainMenu.setColor(0x610061);
                        this.mainMenu.render(graphics);
                    }

                    if (this.unlockedSide1 < this.itemCount - 2) {
                        this.mainMenu.setColor(0x600060);
                        this.mainMenu.render(graphics);
                    }


                    if (this.unlockedSide1 < this.itemCount - 3) {
                        this.mainMenu.setColor(0x5F005F);
                        this.mainMenu.render(graphics);
                    }

                } else {

                    if (this.unlockedSide1 < this.cursor - 2 || this.cursor > 2 && this.unlockedSide1 < 2) {
                        this.mainMenu.setColor(0x5F005F);
                        this.mainMenu.render(graphics);
                    }


                    if (this.unlockedSide1 < this.cursor - 1 && this.cursor > 1) {
                        this.mainMenu.setColor(0x5F005F);
                        this.mainMenu.render(graphics);
                    }


                    if (this.unlockedSide1 < this.cursor || this.cursor < 2 && this.unlockedSide1 < 1) {
                        this.mainMenu.setColor(0x600060);
                        this.mainMenu.render(graphics);
                    }

                    if (this.unlockedSide1 < this.cursor + 1 || this.cursor < 2 && this.unlockedSide1 < 2) {
                        this.mainMenu.setColor(0x610061);
                        this.mainMenu.render(graphics);
                    }
                }

                this.mainMenu.setColor(color);
            } else if (this.subState == 14) {
                int color = this.mainMenu.color;
                // Same windowing as command 13, but compared against unlockedSide0 instead of
                // unlockedSide1.
                if (this.cursor == 0) {
                    if (this.unlockedSide0 < 1) {
                        this.mainMenu.setColor(0x600060);
                        this.mainMenu.render(graphics);
                    }
                    if (this.unlockedSide0 < 2) {
                        this.mainMenu.setColor(0x610061);
                        this.mainMenu.render(graphics);
                    }
                } else if (this.cursor == this.itemCount - 1) {

                    if (this.unlockedSide0 < this.itemCount - 1) {
                        this.mainMenu.setColor(0x610061);
                        this.mainMenu.render(graphics);
                    }

                    if (this.unlockedSide0 < this.itemCount - 2) {
                        this.mainMenu.setColor(0x600060);
                        this.mainMenu.render(graphics);
                    }


                    if (this.unlockedSide0 < this.itemCount - 3) {
                        this.mainMenu.setColor(0x5F005F);
                        this.mainMenu.render(graphics);
                    }

                } else {

                    if (this.unlockedSide0 < this.cursor - 2 || this.cursor > 2 && this.unlockedSide0 < 2) {
                        this.mainMenu.setColor(0x5F005F);
                        this.mainMenu.render(graphics);
                    }


                    if (this.unlockedSide0 < this.cursor - 1 && this.cursor > 1) {
                        this.mainMenu.setColor(0x5F005F);
                        this.mainMenu.render(graphics);
                    }


                    if (this.unlockedSide0 < this.cursor || this.cursor < 2 && this.unlockedSide0 < 1) {
                        this.mainMenu.setColor(0x600060);
                        this.mainMenu.render(graphics);
                    }

                    if (this.unlockedSide0 < this.cursor + 1 || this.cursor < 2 && this.unlockedSide0 < 2) {
                        this.mainMenu.setColor(0x610061);
                        this.mainMenu.render(graphics);
                    }
                }

                this.mainMenu.setColor(color);
            }
        } else if (this.state == 4) {
            ((selmetro.util.KeyframeTable) this.main.resources[29]).setColor(0);
            ((selmetro.util.KeyframeTable) this.main.resources[29]).render(graphics);
        } else if (this.state == 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.main.canvasWidth, this.main.canvasHeight);
            int clipWidth = 100;
            int clipHeight = 100;
            // Clips to a 100×100 box centred on the sprite origin. The shift halves 100 to 50, so
            // the box spans centerX − 50 to centerX + 50.
            graphics.setClip(main.centerX - (clipWidth >> 1), main.centerY - (clipHeight >> 1), 100, 100);

            this.loadingSprite.setPosition(this.main.centerX - (clipWidth >> 1), main.centerY - (clipHeight >> 1));
            this.loadingSprite.draw(graphics);
            // Once the animation reaches its last frame, the screen is blanked so the final frame
            // is not left showing.
            if (this.loadingSprite.frameIndex >= this.loadingSprite.frameCount - 1) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.main.canvasWidth, this.main.canvasHeight);
            }
            // The clip is reset to the full canvas so later drawing in this frame and the next is
            // not confined to the animation box.
            graphics.setClip(0, 0, this.main.canvasWidth, this.main.canvasHeight);
        } else if (this.state == 3) {
            // The phase is set before delegating so the midlet's own paint draws that phase.
            this.main.phase = 3;
            this.main.paint(graphics);
            graphics.setColor(0xFFFFFF);
        } else if (this.state == 0) {
            if (!this.matchPaused) {
                this.mainMenu.dirty = true;
                if (this.subState == 1) {
                    graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                    this.drawScene(graphics);
                    this.drawMenu(graphics);
                    this.gameController.paint(graphics);
                } else if (this.subState == 2) {
                    // After a camera move, one frame shows a white fill instead of the scene. The
                    // flag is cleared so only that single frame is affected.
                    if (!this.cameraMoved) {
                        graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
                        this.drawScene(graphics);
                    } else {
                        this.cameraMoved = false;
                        graphics.setColor(0x00FFFFFF);
                        graphics.fillRect(0, 0, main.canvasWidth, main.canvasHeight);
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


    /**
     * Advances both active slots first so their visibility and screens are current before any node
     * is positioned. If playerIndex equals opponentIndex, that slot is updated and drawn twice per
     * frame.
     */
    public void drawScene(Graphics graphics){
        this.fighters[this.playerIndex].updateAnimation();
        this.fighters[this.opponentIndex].updateAnimation();

        int i;

        // Markers are placed before the slot screens. renderScene runs last, so it sees every node
        // already moved this frame.
        for(i = 0; i < this.gameController.itemCount; i++)
            this.updateNode(this.gameController.items[i]);

        // The second slot's screen is placed before the player's. A hidden slot keeps its last
        // transform because it is skipped, not reset.
        if(this.fighters[this.opponentIndex].holdingItem)
            this.updateNode(this.fighters[this.opponentIndex].heldItem);
        if (this.fighters[playerIndex].holdingItem) {
            this.updateNode(this.fighters[this.playerIndex].heldItem);
        }
        this.updateSparks();
        this.renderScene(graphics);
    }


    /**
     * Moves one node for the current frame. A null screen is ignored, so callers may pass empty
     * marker or slot entries. screen.kind and screen.state must both be valid
     * indices into itemAnimations.
     */
    public void updateNode(Screen screen) {
        if (screen != null) {
            long frame = itemAnimations[screen.kind][screen.state];
            // play is called only when the key differs, so an unchanged state keeps the animator
            // where it is rather than re-keying it every frame.
            if(frame != screen.animator.currentKey)
                screen.animator.play(frame);
            screen.animator.update();
            // A free node takes its own position. An attached node takes the position of whichever
            // of units 0 or 1 owns that screen.
            if(!screen.isHeld)
                ((Transformable)screen.node).setTranslation(screen.pos[0], screen.pos[1], screen.pos[2]);
            else{
                // attached nodes follow the position of the unit that owns them
                for (int i = 0; i < 2; i++) {
                    // Only the first two units are checked. An attached screen owned by neither
                    // keeps its previous translation.
                    if(screen == this.gameController.fighters[i].heldItem)
                        ((Transformable)screen.node).setTranslation(gameController.fighters[i].pos[0], gameController.fighters[i].pos[1], gameController.fighters[i].pos[2]);
                }
            }
        }
    }


    /**
     * Builds the 30 attack records. Each index is written in two passes: stats first, then
     * placement offsets. An index that neither pass names (14 is one) keeps only the zeroed
     * defaults from the loop.
     */
    public void initRecords() {
        attackTypes = new AttackInfo[30];
        attacks = attackTypes;
        for (int i = 0; i < 30; i++) {
            attackTypes[i] = new AttackInfo();
            // current is a shared static that is reassigned throughout. When this method returns
            // it still points at attackTypes[23], the last record written.
            current = attackTypes[i];
            // All six offsets start at zero, so a record that sets only some of them, such as
            // attackTypes[16] with X2 and Z2, has zeros for the rest.
            current.offsetY2 = 0;
            current.offsetX2 = 0;
            current.offsetZ2 = 0;
            current.offsetZ1 = 0;
            current.offsetY1 = 0;
            current.offsetX1 = 0;
        }

        current = attackTypes[0];
        current.category = 7;
        current.range = 1;
        current.power = 20;
        current.dizzyChance = 0;
        current.knockdownChance = 0;
        current.points = 5;
        current.targetSlot = 0;
        current.melee = true;
        current.effect = 0;
        current.activeStart = 2;
        current.activeEnd = 3;
        current.startAnimation = 69432441323552L;
        current.endAnimation = 70686571774151L;
        current.hitFrame = 2;

        current = attackTypes[1];
        current.category = 7;
        current.range = 2;
        current.power = 30;
        current.dizzyChance = 0;
        current.knockdownChance = 10;
        current.points = 5;
        current.targetSlot = 0;
        current.melee = false;
        current.activeStart = 0;
        current.activeEnd = 5;
        current.startAnimation = 65674344938719L;
        current.endAnimation = 67108864015708L;
        current.hitFrame = 2;

        current = attackTypes[2];
        current.category = 6;
        current.range = 1;
        current.power = 30;
        current.dizzyChance = 15;
        current.knockdownChance = 75;
        current.points = 15;
        // A targetSlot of -1 is used by every record except 0 and 1, which use slot 0.
        current.targetSlot = -1;
        current.melee = false;
        current.startAnimation = 239264038181443L;
        current.endAnimation = 67108864015708L;
        current.hitFrame = 0;

        current = attackTypes[3];
        current.category = 3;
        current.range = 1;
        current.power = 30;
        current.dizzyChance = 25;
        current.knockdownChance = 0;
        current.points = 5;
        current.targetSlot = -1;
        current.melee = false;
        current.activeStart = 3;
        current.activeEnd = 5;
        current.hitFrame = 4;
        current.startAnimation = 76055280895526L;
        current.endAnimation = 893353197901L;

        current = attackTypes[4];
        current.category = 3;
        current.range = 1;
        current.power = 40;
        current.dizzyChance = 25;
        current.knockdownChance = 0;
        current.points = 10;
        current.targetSlot = -1;
        current.melee = false;
        current.activeStart = 4;
        current.activeEnd = 5;
        current.startAnimation = 60129542158333L;
        current.endAnimation = 893353197901L;
        current.hitFrame = 4;

        current = attackTypes[5];
        current.category = 5;
        current.range = 0;
        current.power = 20;
        current.dizzyChance = 0;
        current.knockdownChance = 0;
        current.points = 10;
        current.targetSlot = -1;
        current.melee = false;
        current.guard = true;
        current.startAnimation = 181818850584109L;
        current.endAnimation = 182892592408359L;
        current.hitFrame = 2;

        current = attackTypes[6];
        current.category = 5;
        current.range = 0;
        current.power = 100;
        current.dizzyChance = 75;
        current.knockdownChance = 100;
        current.points = 50;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = 5;
        current.showsEffect = true;
        current.startAnimation = 122406567965291L;
        current.endAnimation = 125984275723651L;
        current.offsetX1 = -4;
        current.offsetX2 = 15;
        current.hitFrame = 15;

        current = attackTypes[7];
        current.category = 5;
        current.range = 0;
        current.power = 100;
        current.dizzyChance = 75;
        current.knockdownChance = 0;
        current.points = 50;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = 5;
        current.showsEffect = true;
        current.startAnimation = 140479790350859L;
        current.endAnimation = 143164144911484L;
        current.offsetZ1 = 1;
        current.offsetZ2 = 9;
        current.hitFrame = 9;

        // Index 9 is filled before index 8. The order does not matter because each block writes
        // only its own record.
        current = attackTypes[9];
        current.category = 5;
        current.range = 0;
        current.power = 100;
        current.dizzyChance = 75;
        current.knockdownChance = 0;
        current.points = 50;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = 5;
        current.showsEffect = true;
        current.startAnimation = 216535071246052L;
        current.endAnimation = 218862943521068L;
        // These offsets are overwritten by the placement pass below, which sets all six for index
        // 9. The later values are the ones in effect, for example offsetZ1 ends as 1, not 9.
        current.offsetZ1 = 9;
        current.offsetX2 = -3;
        current.offsetZ2 = -26;
        current.hitFrame = 10;

        current = attackTypes[8];
        current.category = 5;
        current.range = 0;
        current.power = 100;
        current.dizzyChance = 75;
        current.knockdownChance = 100;
        current.points = 50;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = 5;
        current.startAnimation = 201683074333526L;
        current.endAnimation = 197207718410052L;
        current.offsetX2 = 2;
        current.offsetZ2 = 12;
        current.hitFrame = 18;

        current = attackTypes[16];
        current.category = 4;
        current.range = 0;
        current.power = 50;
        // Index 16 is the only record with -1 for dizzyChance and knockdownChance.
        current.dizzyChance = -1;
        current.knockdownChance = -1;
        current.points = 25;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = 6;
        current.startAnimation = 86075439599511L;
        current.endAnimation = 246780230951317L;
        current.offsetX2 = 3;
        current.offsetZ2 = 19;

        current = attackTypes[11];
        current.category = 4;
        current.range = 2;
        current.power = 75;
        current.dizzyChance = 75;
        current.knockdownChance = 100;
        current.points = 20;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = -1;
        current.activeStart = 2;
        current.activeEnd = 3;
        current.startAnimation = 33822867464041L;
        current.endAnimation = 243022134566401L;
        current.hitFrame = 1;

        current = attackTypes[13];
        current.category = 2;
        current.range = -1;
        current.power = 75;
        current.dizzyChance = 50;
        current.knockdownChance = 100;
        current.points = 20;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = -1;
        current.startAnimation = 28810640628401L;
        current.endAnimation = 893353197901L;

        // The ultimate records (17 to 28) all have points 0, power 200 and dizzyChance 100. They differ
        // only in category, animations, hit frame and offsets.
        current = attackTypes[20];
        current.category = 7;
        current.range = 1;
        current.power = 200;
        current.dizzyChance = 100;
        current.knockdownChance = 0;
        current.points = 0;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = 5;
        current.showsEffect = true;
        current.ultimate = true;
        current.startAnimation = 81604378643458L;
        current.endAnimation = 79456894994958L;
        current.hitFrame = 6;

        current = attackTypes[24];
        current.category = 5;
        current.range = 1;
        current.power = 200;
        current.dizzyChance = 100;
        current.knockdownChance = 0;
        current.points = 0;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = 5;
        current.showsEffect = true;
        current.ultimate = true;
        current.startAnimation = 129385889823375L;
        current.endAnimation = 134930692603802L;
        current.hitFrame = 21;

        current = attackTypes[22];
        current.category = 7;
        current.range = 1;
        current.power = 200;
        current.dizzyChance = 100;
        current.knockdownChance = 0;
        current.points = 0;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = 5;
        current.showsEffect = true;
        current.ultimate = true;
        current.startAnimation = 71403831313125L;
        current.endAnimation = 73727408620802L;
        current.hitFrame = 3;

        current = attackTypes[19];
        current.category = 5;
        current.range = 1;
        current.power = 200;
        current.dizzyChance = 100;
        current.knockdownChance = 0;
        current.points = 0;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = 5;
        current.showsEffect = true;
        current.ultimate = true;
        current.startAnimation = 166249594133818L;
        current.endAnimation = 173048527364969L;
        current.hitFrame = 29;

        current = attackTypes[26];
        current.category = 5;
        current.range = 1;
        current.power = 200;
        current.dizzyChance = 100;
        current.knockdownChance = 0;
        current.points = 0;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = 5;
        current.showsEffect = true;
        current.ultimate = true;
        current.startAnimation = 145848499472609L;
        current.endAnimation = 150680337681734L;
        current.hitFrame = 21;

        current = attackTypes[18];
        current.category = 5;
        current.range = 1;
        current.power = 200;
        current.dizzyChance = 100;
        current.knockdownChance = 0;
        current.points = 0;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = 5;
        current.showsEffect = true;
        current.ultimate = true;
        current.startAnimation = 160880885012234L;
        current.endAnimation = 155512175890984L;
        current.hitFrame = 20;

        current = attackTypes[25];
        current.category = 5;
        current.range = 1;
        current.power = 200;
        current.dizzyChance = 100;
        current.knockdownChance = 0;
        current.points = 0;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = 5;
        current.showsEffect = true;
        current.ultimate = true;
        current.startAnimation = 112382114294427L;
        current.endAnimation = 117394341130026L;
        current.offsetX2 = -13;
        current.hitFrame = 23;

        current = attackTypes[21];
        current.category = 5;
        current.range = 1;
        current.power = 200;
        current.dizzyChance = 100;
        current.knockdownChance = 0;
        current.points = 0;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = 5;
        current.showsEffect = true;
        current.ultimate = true;
        current.startAnimation = 206158430257166L;
        current.endAnimation = 211346750751943L;
        current.hitFrame = 13;

        current = attackTypes[27];
        current.category = 5;
        current.range = 1;
        current.power = 200;
        current.dizzyChance = 100;
        current.knockdownChance = 0;
        current.points = 0;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = 5;
        current.showsEffect = true;
        current.ultimate = true;
        current.startAnimation = 221366909455594L;
        current.endAnimation = 225485783093416L;
        current.hitFrame = 13;

        current = attackTypes[28];
        current.category = 5;
        current.range = 1;
        current.power = 200;
        current.dizzyChance = 100;
        current.knockdownChance = 0;
        current.points = 0;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = 5;
        current.showsEffect = true;
        current.ultimate = true;
        current.startAnimation = 186831077420666L;
        current.endAnimation = 192019397915443L;
        current.hitFrame = 25;

        // Index 17 uses the same start and end animations as index 7, and index 23 uses the same
        // ones as index 8. Changing one pair's values does not change the other.
        current = attackTypes[17];
        current.category = 5;
        current.range = 1;
        current.power = 200;
        current.dizzyChance = 100;
        current.knockdownChance = 0;
        current.points = 0;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = 5;
        current.showsEffect = true;
        current.ultimate = true;
        current.startAnimation = 140479790350859L;
        current.endAnimation = 143164144911484L;
        current.hitFrame = 10;

        current = attackTypes[23];
        current.category = 5;
        current.range = 1;
        current.power = 200;
        current.dizzyChance = 100;
        current.knockdownChance = 0;
        current.points = 0;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = 5;
        current.showsEffect = true;
        current.ultimate = true;
        current.startAnimation = 201683074333526L;
        current.endAnimation = 197207718410052L;
        current.hitFrame = 16;

        current = attackTypes[12];
        current.category = 4;
        current.range = 2;
        current.power = 75;
        current.dizzyChance = 75;
        current.knockdownChance = 100;
        current.points = 20;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = -1;
        current.showsEffect = true;
        current.startAnimation = 52613349388708L;
        current.endAnimation = 243022134566401L;

        current = attackTypes[10];
        current.category = 4;
        current.range = 1;
        current.power = 75;
        current.dizzyChance = 75;
        current.knockdownChance = 100;
        current.points = 20;
        current.targetSlot = -1;
        current.melee = true;
        current.effect = -1;
        current.showsEffect = true;
        current.startAnimation = 51178830311344L;
        current.endAnimation = 893353197901L;

        current = attackTypes[15];
        current.category = 0;
        current.range = 1;
        current.power = 50;
        current.dizzyChance = 5;
        current.knockdownChance = 50;
        current.points = 5;
        current.targetSlot = -1;
        current.melee = false;
        current.hitFrame = 4;
        current.startAnimation = 40621800695401L;
        current.endAnimation = 70686571774151L;

        // Index 29 has zero power, dizzyChance, knockdownChance and points, and reuses the animation pair of
        // index 15.
        current = attackTypes[29];
        current.category = 5;
        current.range = 1;
        current.power = 0;
        current.dizzyChance = 0;
        current.knockdownChance = 0;
        current.points = 0;
        current.targetSlot = -1;
        current.melee = false;
        current.startAnimation = 40621800695401L;
        current.endAnimation = 70686571774151L;

        // effect placement offsets
        current = attackTypes[9];
        current.offsetX1 = 8;
        current.offsetY1 = 0;
        current.offsetZ1 = 1;
        current.offsetX2 = 10;
        current.offsetY2 = 3;
        current.offsetZ2 = 2;

        current = attackTypes[8];
        current.offsetX1 = 0;
        current.offsetY1 = 0;
        current.offsetZ1 = 6;
        current.offsetX2 = -11;
        current.offsetY2 = -1;
        current.offsetZ2 = 1;

        current = attackTypes[6];
        current.offsetX1 = -3;
        current.offsetY1 = 0;
        current.offsetZ1 = 8;
        current.offsetX2 = -8;
        current.offsetY2 = 0;
        current.offsetZ2 = 1;

        current = attackTypes[22];
        current.offsetX1 = 20;
        current.offsetY1 = 5;
        current.offsetZ1 = 7;
        current.offsetX2 = -25;
        current.offsetY2 = 0;
        current.offsetZ2 = 1;

        current = attackTypes[28];
        current.offsetX1 = -3;
        current.offsetY1 = 0;
        current.offsetZ1 = 8;
        current.offsetX2 = -14;
        current.offsetY2 = 0;
        current.offsetZ2 = 1;

        current = attackTypes[7];
        current.offsetX1 = -8;
        current.offsetY1 = 0;
        current.offsetZ1 = 1;
        current.offsetX2 = 3;
        current.offsetY2 = 0;
        current.offsetZ2 = 8;

        current = attackTypes[21];
        current.offsetX1 = -12;
        current.offsetY1 = -4;
        current.offsetZ1 = 8;
        current.offsetX2 = -8;
        current.offsetY2 = 1;
        current.offsetZ2 = 2;

        current = attackTypes[27];
        current.offsetX1 = -11;
        current.offsetY1 = -1;
        current.offsetZ1 = 8;
        current.offsetX2 = 1;
        current.offsetY2 = 1;
        current.offsetZ2 = 1;

        current = attackTypes[20];
        current.offsetX1 = -1;
        current.offsetY1 = 0;
        current.offsetZ1 = 8;
        current.offsetX2 = -12;
        current.offsetY2 = 0;
        current.offsetZ2 = 1;

        current = attackTypes[26];
        current.offsetX1 = -8;
        current.offsetY1 = 2;
        current.offsetZ1 = 8;
        current.offsetX2 = -11;
        current.offsetY2 = 4;
        current.offsetZ2 = 1;

        current = attackTypes[18];
        current.offsetX1 = -9;
        current.offsetY1 = 0;
        current.offsetZ1 = 8;
        current.offsetX2 = -9;
        current.offsetY2 = 1;
        current.offsetZ2 = 2;

        current = attackTypes[25];
        current.offsetX1 = 0;
        current.offsetY1 = 0;
        current.offsetZ1 = 0;
        current.offsetX2 = -14;
        current.offsetY2 = 0;
        current.offsetZ2 = 0;

        current = attackTypes[17];
        current.offsetX1 = 3;
        current.offsetY1 = 0;
        current.offsetZ1 = 8;
        current.offsetX2 = -8;
        current.offsetY2 = 0;
        current.offsetZ2 = 1;

        current = attackTypes[24];
        current.offsetX1 = -16;
        current.offsetY1 = 0;
        current.offsetZ1 = 8;
        current.offsetX2 = -5;
        current.offsetY2 = 0;
        current.offsetZ2 = 1;

        current = attackTypes[19];
        current.offsetX1 = -3;
        current.offsetY1 = 0;
        current.offsetZ1 = 8;
        current.offsetX2 = -17;
        current.offsetY2 = 0;
        current.offsetZ2 = 1;

        current = attackTypes[23];
        current.offsetX1 = 0;
        current.offsetY1 = 0;
        current.offsetZ1 = 7;
        current.offsetX2 = -12;
        current.offsetY2 = -1;
        current.offsetZ2 = 1;
    }


    /**
     * stopPlayer acts only on activeSlot, so each index is made active in turn before it is
     * stopped. Slots whose player is null are passed over by stopPlayer.
     */
    public void stopAll() {
        int i;
        for (i = 0; i < this.players.length; i++) {
            activeSlot = i;
            this.stopPlayer();
        }
        // Leaves no slot marked active after the sweep, even if the array is empty.
        activeSlot = -1;
    }


    /**
     * Rewinds and stops the player in activeSlot. It does nothing when activeSlot is -1.
     */
    public void stopPlayer() {
        if(activeSlot != -1) {
            try {
                if(players[activeSlot] != null) {
                    // The rewind has its own try, so a player that rejects setMediaTime is still
                    // stopped.
                    try {
                        players[activeSlot].setMediaTime(0L);
                    }catch(Exception e){
                    }
                    // Errors from stop are swallowed by the outer catch. activeSlot is cleared
                    // whether or not stopping succeeded.
                    players[activeSlot].stop();
                }
            } catch (Exception e) {
            }
            activeSlot = -1;
        }
    }


    /**
     * Nothing happens when music is off, when slot is -1, or when the slot has no player.
     * lastInputTime is then left unchanged too.
     */
    public void startPlayer(int slot) {
        if(musicOn && slot != -1 && players[slot] != null) {
            lastInputTime = System.currentTimeMillis();
            if(players[slot].getState() != Player.STARTED) {
                // stopPlayer stops whatever activeSlot currently holds, which is then replaced by
                // slot below.
                this.stopPlayer();
            }

            this.activeSlot = slot;
            // realize, prefetch and start are called in that order, as the MMAPI Player lifecycle
            // requires. Calling them on a player already in a later state is allowed.
            try {
                players[slot].realize();
                players[slot].prefetch();
                players[slot].start();
            } catch (Exception e) {
                    // On any failure the slot is not treated as playing, so a later stopPlayer
                    // call will not touch it.
                    this.activeSlot = -1;
            }
        }
    }


    public void reset() {

        setupChannels();
        playerName = new byte[12];
        fighters[0].name = new byte[12];
        byte[] defaultName = main.getText(975);
        // Copies as many bytes as the resource holds into a 12-byte array, so a resource longer
        // than 12 bytes throws ArrayIndexOutOfBoundsException and a shorter one leaves the
        // remaining slots zero.
        System.arraycopy(defaultName, 0, playerName, 0, defaultName.length);

        finisherName = new byte[12];
        byte[] defaultFinisher = main.getText(313);
        System.arraycopy(defaultFinisher, 0, finisherName, 0, defaultFinisher.length);

        editedFinisher = new byte[12];
        // editedFinisher gets its own copy, so later edits to it leave finisherName intact
        // for the next reset.
        System.arraycopy(finisherName, 0, editedFinisher, 0, finisherName.length);

        editedProfile.name = new byte[12];
        // The selected wrestler and fighters[0] each get separate arrays filled from
        // playerName, so editing one wrestler's attributes never touches the other or the base
        // values.
        System.arraycopy(playerName, 0, editedProfile.name, 0, playerName.length);

        System.arraycopy(playerName, 0, fighters[0].name, 0, playerName.length);

        if (unlockedFighters != null) {
            // Clears exactly 13 slots, so unlockedFighters must hold at least 13 entries; then entry
            // 0 and the two default ids are switched back on.
            for (int i = 0; i < 13; i++) {
                unlockedFighters[i] = false;
            }
            unlockedFighters[0] = true;
            // The unlock flags are indexed by the values in ladderOpponents, so those entries must
            // lie in 0..12, and ladderOpponents must be set before reset runs.
            unlockedFighters[ladderOpponents[6]] = true;
            unlockedFighters[ladderOpponents[0]] = true;
        }

        level = 0;
        currentLevel = (byte) level;
        unlockedSide0 = 0;
        unlockedSide1 = 0;
        streak = 0;
        matches = 0;

        // A locked option keeps its current value across a reset; otherwise it goes back to the
        // default.
        if (!optionLocked)
            optionEnabled = defaultSound;

        if (!optionEnabled) {
            stopAll();
        }

        // default high-score table
        highScores = new long[10];
        highScoreNames = new String[10];

        highScoreNames[0] = "John Cena";
        highScoreNames[1] = "Undertaker";
        highScoreNames[2] = "Triple H";
        highScoreNames[3] = "Batista";
        highScoreNames[4] = "B.Lashley";
        highScoreNames[5] = "Marcus";
        highScoreNames[6] = "Shawn";
        highScoreNames[7] = "Kane";
        highScoreNames[8] = "Randy Orton";
        highScoreNames[9] = "Mysterio";

        // Scores run in descending order to match the names above, from 2,000,000 down to 200,000.
        highScores[0] = 2000000L;
        highScores[1] = 1500000L;
        highScores[2] = 1000000L;
        highScores[3] = 800000L;
        highScores[4] = 700000L;
        highScores[5] = 600000L;
        highScores[6] = 500000L;
        highScores[7] = 400000L;
        highScores[8] = 300000L;
        highScores[9] = 200000L;

        // -1 marks each selection slot as empty.
        savedStage = -1;
        savedSide = -1;
        savedLevel = -1;

        score = 0;
        // Reset leaves multiplier at 0, while a newly constructed screen starts it at 1.
        multiplier = 0;
        bonus = 0;
        combo = 0;
        refreshNeeded = true;
        redrawNeeded = true;
    }


    /**
     * Returns an id chosen by kind (4 or 5), language (0..4) and, for kind 4, phase (1..4). Any
     * other combination falls through and returns 0.
     */
    public short getEntryCount(byte kind) {
        if (kind == 4) {
            if (phase == 1) {
                if (language == 0)
                    return 'S';
                if (language == 1)
                    return 'S';
                if (language == 2)
                    return 'S';
                if (language == 3)
                    return 'S';
                if (language == 4)
                    return 'S';
            }
            if (phase == 2) {
                if (language == 0)
                    return '\025';
                if (language == 1)
                    return '\025';
                if (language == 2)
                    return '\025';
                if (language == 3)
                    return '\025';
                if (language == 4)
                    return '\025';
            }
            if (phase == 3) {
                if (language == 0)
                    return '\024';
                if (language == 1)
                    return '\024';
                if (language == 2)
                    return '\024';
                if (language == 3)
                    return '\024';
                if (language == 4)
                    return '\024';
            }
            // Only phase 4 varies by language; the lower phases return one id for every
            // language.
            if (phase == 4) {
                if (language == 0)
                    return '\024';
                if (language == 1)
                    return '\025';
                if (language == 2)
                    return '\023';
                if (language == 3)
                    return '\025';
                if (language == 4)
                    return '\024';
            }
        } else if (kind == 5) {
            if (language == 0)
                return 'x';
            if (language == 1)
                return '|';
            if (language == 2)
                return 'x';
            if (language == 3)
                return '}';
            if (language == 4)
                return 'y';
        }
        return 0;
    }


    // Values passed to select() hold the same text id in both 16-bit halves.
    public void handleMenuInput() {
        // Back with a wide canvas on a help subpage makes the small font run forward; every other
        // case runs it backward.
        mainMenu.dirty = true;
        if (canvasWidth > 235 && subState == 4 && phase != 0) {
            smallFont.setDirection(1);
        } else {
            smallFont.setDirection(-1);
        }
        // key bit 0x20 also counts as fire (0x10)
        if ((main.keyState & 0x20) > 0) {
            if ((main.keyState & 0x10) == 0) {
                main.keyState = main.keyState | 0x10;
            }
        }
        // Key bit 0x10000 bumps both unlocked-stage counts, wrapping modulo 6, so repeated presses
        // cycle 0..5.
        if (cheatEnabled) {
            if ((main.keyState & 0x10000) > 0) {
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
        if (subState == 17 || subState == 18 || subState == 13 || subState == 14) {
            prevKey = 4;
            nextKey = 8;
        }
        if ((main.keyState & prevKey) > 0) {
            scrollDirection = -1;
            cursor--;
            // In state 2 the cursor skips items for which isItemEnabled is false, and it may
            // pass below zero before the wrap below.
            while (subState == 2 && !isItemEnabled((byte) cursor)) {
                cursor--;
            }
            if (subState != 17 && subState != 18) {
                if (subState == 4) {
                    if (phase == 0) {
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
                } else if (subState != 5 && subState != 14 && subState != 13 && subState != 29) {
                    if (cursor < 0) {
                        cursor = (short) (byte) (itemCount - 1);
                        // After wrapping to the last item, state 2 keeps stepping back past
                        // unavailable items.
                        while (subState == 2 && !isItemEnabled((byte) cursor)) {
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
        } else if ((main.keyState & nextKey) > 0) {
            scrollDirection = 1;
            cursor++;
            while (subState == 2 && !isItemEnabled((byte) cursor)) {
                cursor++;
            }
            if (subState != 17 && subState != 18) {
                if (subState == 4) {
                    if (phase == 0) {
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
                } else if (subState != 5 && subState != 14 && subState != 13 && subState != 29) {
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
            if (subState == 0) {
                if ((main.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        requestedSubState = 7;
                    } else if (cursor == 1) {
                        requestedState = 1;
                        requestedSubState = 2;
                    } else if (cursor == 2) {
                        requestedState = 1;
                        requestedSubState = 3;
                    } else if (cursor == 3) {
                        requestedState = 1;
                        requestedSubState = 26;
                    } else if (cursor == 4) {
                        requestedState = 1;
                        requestedSubState = 4;
                    } else if (gmgSelected) {
                        if (cursor == 5) {
                            if (gameLinkEnabled) {
                                // Only languages 0..4 have a property name, so any other language
                                // leaves url null.
                                String url = null;
                                if (language == 0) {
                                    url = main.getAppProperty("GameUrl-en");
                                } else if (language == 1) {
                                    url = main.getAppProperty("GameUrl-fr");
                                } else if (language == 2) {
                                    url = main.getAppProperty("GameUrl-it");
                                } else if (language == 3) {
                                    url = main.getAppProperty("GameUrl-de");
                                } else if (language == 4) {
                                    url = main.getAppProperty("GameUrl-es");
                                }
                                boolean mustExit;
                                // Under MIDP, platformRequest returns true when the MIDlet must
                                // exit before the request can be served. An exception is treated
                                // as "no exit needed".
                                try {
                                    mustExit = main.platformRequest(url);
                                } catch (Exception e) {
                                    mustExit = false;
                                }
                                if (mustExit) {
                                    main.quit(true);
                                }
                            } else {
                                requestedState = 1;
                                requestedSubState = 29;
                                try {
                                    // The splash image is loaded only when state 29 is entered,
                                    // and a failed load leaves splashImage as it was.
                                    splashImage = Image.createImage("/splash_gmg_orange.png");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (cursor == 6) {
                            requestedState = 1;
                            requestedSubState = 5;
                        } else if (cursor == 7) {
                            requestedState = 1;
                            requestedSubState = 6;
                        }
                    } else if (cursor == 5) {
                        requestedState = 1;
                        requestedSubState = 5;
                    } else if (cursor == 6) {
                        requestedState = 1;
                        requestedSubState = 6;
                    }
                } else if (cursor == 0) {
                    // Without fire, this only highlights the item under the cursor. Each select
                    // value packs the same id twice, e.g. 6553700 = (100 << 16) | 100.
                    if (gmgSelected) {
                        mainMenu.select(7012459);
                    } else {
                        mainMenu.select(6553700);
                    }
                } else if (cursor == 1) {
                    if (gmgSelected) {
                        mainMenu.select(7077996);
                    } else {
                        mainMenu.select(6619237);
                    }
                } else if (cursor == 2) {
                    if (gmgSelected) {
                        mainMenu.select(7143533);
                    } else {
                        mainMenu.select(6684774);
                    }
                } else if (cursor == 3) {
                    if (gmgSelected) {
                        mainMenu.select(7209070);
                    } else {
                        mainMenu.select(6750311);
                    }
                } else if (cursor == 4) {
                    if (gmgSelected) {
                        mainMenu.select(7274607);
                    } else {
                        mainMenu.select(6815848);
                    }
                } else if (gmgSelected) {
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
            } else if (subState == 2) {
                updateEditor();
            } else if (subState == 3) {
                // Options state: with none of fire, left or right pressed, this only moves the
                // highlight.
                if ((main.keyState & 0x10) <= 0 && (main.keyState & 8) <= 0 && (main.keyState & 4) <= 0) {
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
                    musicOn = !musicOn;
                    if (!musicOn) {
                        // Turning sound off stops playback and then silences any notes still
                        // sounding.
                        stopPlayer();
                        stopAll();
                    }
                } else if (cursor == 1) {
                    vibrationOn = !vibrationOn;
                    if (vibrationOn) {
                        // vibrate reports false when the device cannot vibrate, which leaves the
                        // option off.
                        vibrationOn = main.display.vibrate(500);
                    }
                } else if (cursor == 2) {
                    extraOptionOn = !extraOptionOn;
                } else if (cursor == 3) {
                    // Left steps the language back, and fire or right steps it forward. The range
                    // is 0..menuItemCounts[10] - 1 and wraps at both ends.
                    int lang = language;
                    if ((main.keyState & 4) > 0) {
                        lang--;
                    } else if ((main.keyState & 0x10) > 0 || (main.keyState & 8) > 0) {
                        lang++;
                    }
                    // Clearing keyState consumes the press, so the back check at the end of this
                    // method sees nothing this call.
                    main.keyState = 0;
                    if (lang >= menuItemCounts[10]) {
                        lang = 0;
                    } else if (lang < 0) {
                        lang = (byte) (menuItemCounts[10] - 1);
                    }
                    // The language texts are switched first, so the copies below take the new
                    // language's strings.
                    setLanguage(lang);
                    int headerLength = main.btpData[130].length;
                    headerBlock = null;
                    // headerBlock keeps 4 leading bytes free and copies the header after them. For
                    // example, a 10-byte header gives a 14-byte array with the header at 4..13.
                    headerBlock = new byte[headerLength + 3 + 1];
                    for (int i = 4; i < headerLength + 3 + 1; i++) {
                        headerBlock[i] = main.btpData[130][i - 4];
                    }
                    int scoreLength = main.btpData[769].length;
                    scoreText = null;
                    // scoreText keeps 3 spare bytes after the copied label for the points suffix
                    // written in state 19 (a space plus up to two digits).
                    scoreText = new byte[scoreLength + 2 + 1];
                    for (int i = 0; i < scoreLength; i++) {
                        scoreText[i] = main.btpData[769][i];
                    }
                    languageChanged = true;
                } else if (cursor == 4) {
                    if ((main.keyState & 0x10) > 0) {
                        requestedSubState = 21;
                    }
                } else if (cursor == 5) {
                    // The flag is raised and a repaint requested before the settings are saved.
                    paused = true;
                    ((Canvas) main.canvas).repaint();
                    if ((main.keyState & 0x10) > 0) {
                        // Leaving the options goes back to the pause menu (8) during a game, or to
                        // the main menu (0) otherwise.
                        requestedSubState = matchPaused ? (byte) 8 : (byte) 0;
                    }
                    saveRecords();
                }
                // 692 and 693 are the on and off texts
                int soundTextId;
                // Sound is shown as on while music is still playing, even when soundOn is false.
                if (!musicOn && !musicOverride) {
                    soundTextId = 693;
                } else {
                    soundTextId = 692;
                }
                main.setText(977, soundTextId);
                int vibrationTextId;
                if (vibrationOn) {
                    vibrationTextId = 692;
                } else {
                    vibrationTextId = 693;
                }
                main.setText(978, vibrationTextId);
                int extraTextId;
                if (extraOptionOn) {
                    extraTextId = 692;
                } else {
                    extraTextId = 693;
                }
                main.setText(979, extraTextId);
                // Language names are consecutive text ids, e.g. language 2 shows text 694 + 2 =
                // 696.
                main.setText(980, 694 + language);
                mainMenu.dirty = true;
            } else if (subState == 4) {
                if (phase == 0) {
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
                    if ((main.keyState & 0x10) <= 0 && (main.keyState & 0x20) <= 0) {
                        if ((main.keyState & 0x40) > 0) {
                            requestedSubState = matchPaused ? (byte) 8 : (byte) 0;
                            cursor = 0;
                            main.keyState = 0;
                        }
                        break menu;
                    }
                    // Item 4 leaves help, and items 0..3 open subpages 1..4.
                    if (cursor == 4) {
                        requestedSubState = matchPaused ? (byte) 8 : (byte) 0;
                    } else {
                        phase = (byte) (cursor + 1);
                    }
                    cursor = 0;
                    main.keyState = 0;
                } else {
                    if (phase == 1) {
                        // itemCount becomes the largest scroll offset, the number of entries minus
                        // the visible rows. For example, 20 entries with lineHeight 14 give 6, and
                        // a negative value means every entry fits.
                        itemCount = (short) (byte) (getEntryCount((byte) 4) - lineHeight);
                        // Math.min(itemCount + lineHeight, lineHeight) is the number of rows to
                        // fill, namely the entry count capped at lineHeight. Row texts start at id
                        // 379 offset by the scroll position.
                        copyEntryRange(977, 379 + cursor, Math.min(itemCount + lineHeight, lineHeight));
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
                    } else if (phase == 2) {
                        itemCount = (short) (byte) (getEntryCount((byte) 4) - lineHeight);
                        // This subpage fills one extra row beyond the visible count.
                        copyEntryRange(977, 338 + cursor, Math.min(itemCount + lineHeight, lineHeight) + 1);
                        if (itemCount < 0) {
                            mainMenu.select(4522053);
                        } else if (cursor == 0) {
                            mainMenu.select(4325442);
                        } else if (cursor == itemCount) {
                            mainMenu.select(4456516);
                        } else {
                            mainMenu.select(4390979);
                        }
                    } else if (phase == 3) {
                        itemCount = (short) (byte) (getEntryCount((byte) 4) - lineHeight);
                        copyEntryRange(977, 359 + cursor, Math.min(itemCount + lineHeight, lineHeight));
                        if (itemCount < 0) {
                            mainMenu.select(4784201);
                        } else if (cursor == 0) {
                            mainMenu.select(4587590);
                        } else if (cursor == itemCount) {
                            mainMenu.select(4718664);
                        } else {
                            mainMenu.select(4653127);
                        }
                    } else if (phase == 4) {
                        itemCount = (short) (byte) (getEntryCount((byte) 4) - lineHeight);
                        copyEntryRange(977, 462 + cursor, Math.min(itemCount + lineHeight, lineHeight) + 1);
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
                        main.setText(977 + row, emptyBuffer);
                    }
                    // key bits 0x40, 0x80 and 0x100 act as back
                    if ((main.keyState & 0x40) <= 0 && (main.keyState & 0x80) <= 0 && (main.keyState & 0x100) <= 0) {
                        break menu;
                    }
                    phase = 0;
                    main.keyState = 0;
                    cursor = 0;
                    itemCount = menuItemCounts[4];
                }
            } else if (subState == 5) {
                // Unlike the help pages, this value is not narrowed through byte.
                itemCount = (short) (getEntryCount((byte) 5) - lineHeight);
                fillRowRange(cursor);
                // The rows follow the scroll position; the game's version stands beside them.
                main.setText(976, versionBytes);
                if (cursor == 0) {
                    // The three highlights mark top, bottom and middle of the scroll range. Both
                    // halves hold the same id, e.g. 131074 = (2 << 16) | 2.
                    mainMenu.select(0);
                } else if (cursor >= itemCount) {
                    mainMenu.select(131074);
                } else {
                    mainMenu.select(65537);
                }
            } else if (subState == 6) {
                if ((main.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        main.quit(true);
                    } else if (cursor == 1) {
                        requestedState = previousState;
                        // Cancelling the exit prompt restores the screen and state that were
                        // active before it.
                        requestedSubState = previousSubState;
                    }
                } else if (cursor == 0) {
                    helpView.select(0);
                } else if (cursor == 1) {
                    helpView.select(65537);
                }
            } else if (subState == 7) {
                if ((main.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        // A saved stage, side and level of -1 mean no saved progress. Any other
                        // set of values offers to continue (state 28).
                        if (savedStage != -1 && savedSide != -1 && savedLevel != -1) {
                            requestedSubState = 28;
                        } else {
                            requestedSubState = 12;
                        }
                        // Story play never starts in noRulesMode from here. Stage 5 turns it on later.
                        matchController.noRulesMode = false;
                    } else if (cursor == 1) {
                        requestedSubState = 16;
                        gameMode = 1;
                    } else if (cursor == 2) {
                        requestedState = 1;
                        requestedSubState = 0;
                    }
                } else if (cursor == 0) {
                    mainMenu.select(7733366);
                } else if (cursor == 1) {
                    mainMenu.select(7798903);
                } else if (cursor == 2) {
                    mainMenu.select(7864440);
                }
            } else if (subState == 8) {
                if ((main.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        resumeGame();
                        // Resuming returns at once, so keyState is not cleared at the end of this
                        // method.
                        return;
                    }
                    if (cursor == 1) {
                        requestedSubState = 3;
                    } else if (cursor == 2) {
                        requestedSubState = 4;
                    } else if (cursor == 3) {
                        requestedState = 1;
                        requestedSubState = 11;
                        // Texts 277..281 fill the five lines of the quit prompt shown in state 11.
                        main.setText(977, 277);
                        main.setText(978, 278);
                        main.setText(979, 279);
                        main.setText(980, 280);
                        main.setText(981, 281);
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
            } else if (subState == 10) {
                if ((main.keyState & 0x10) > 0) {
                    requestedState = 1;
                    requestedSubState = 0;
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
            } else if (subState == 11) {
                if ((main.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        requestedState = 1;
                        requestedSubState = 0;
                        matchPaused = false;
                        // Quitting resets the play controller before the game state.
                        matchController.reset();
                        leaveMatch();
                    } else if (cursor == 1) {
                        requestedState = previousState;
                        requestedSubState = previousSubState;
                    }
                } else if (cursor == 0) {
                    mainMenu.select(3604535);
                } else if (cursor == 1) {
                    mainMenu.select(3670072);
                }
            } else if (subState == 12) {
                if ((main.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        requestedSubState = 13;
                        gameMode = 0;
                        // Cursor 0 picks side 1 (state 13), and cursor 1 picks side 0 (state 14).
                        // Both force character 0.
                        side = 1;
                        playerIndex = 0;
                    } else if (cursor == 1) {
                        requestedSubState = 14;
                        gameMode = 0;
                        side = 0;
                        playerIndex = 0;
                    } else if (cursor == 2) {
                        requestedSubState = 7;
                    }
                } else if (cursor == 0) {
                    mainMenu.select(9109643);
                } else if (cursor == 1) {
                    mainMenu.select(9175180);
                } else if (cursor == 2) {
                    mainMenu.select(9240717);
                }
            } else if (subState == 13) {
                // The cursor may arrive here at itemCount after scrolling, so it is clamped into
                // 0..itemCount - 1.
                if (cursor > itemCount - 1) {
                    cursor = (short) (byte) (itemCount - 1);
                }
                if (cursor < 0) {
                    cursor = 0;
                }
                if ((main.keyState & 0x10) > 0) {
                    // Stages below unlockedSide1 go to the level picker (15). The stage equal to
                    // it starts directly at its preset level. Later stages do nothing, but the
                    // saved values below are still overwritten.
                    if (unlockedSide1 > cursor) {
                        requestedSubState = 15;
                        // ladderOpponents holds 6 entries per side, e.g. side 1, stage 2 reads
                        // index 1 * 6 + 2 = 8.
                        opponentIndex = ladderOpponents[side * 6 + cursor];
                        stage = (byte) cursor;
                        // Stage 5, the last of each side, plays in noRulesMode.
                        if (cursor == 5) {
                            matchController.noRulesMode = true;
                        } else {
                            matchController.noRulesMode = false;
                        }
                    } else if (cursor == unlockedSide1) {
                        stateAfterLoading = 0;
                        subStateAfterLoading = 0;
                        // Screen mode 2 with next state -1 leaves the menus. stateStartTime marks
                        // when that transition began.
                        requestedState = 2;
                        requestedSubState = -1;
                        stateStartTime = System.currentTimeMillis();
                        opponentIndex = ladderOpponents[side * 6 + cursor];
                        stage = (byte) cursor;
                        if (cursor == 5) {
                            matchController.noRulesMode = true;
                        } else {
                            matchController.noRulesMode = false;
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
            } else if (subState == 14) {
                if (cursor > itemCount - 1) {
                    cursor = (short) (byte) (itemCount - 1);
                }
                if (cursor < 0) {
                    cursor = 0;
                }
                if ((main.keyState & 0x10) > 0) {
                    // Same rules as state 13, gated by unlockedSide0 instead.
                    if (unlockedSide0 > cursor) {
                        requestedSubState = 15;
                        opponentIndex = ladderOpponents[side * 6 + cursor];
                        stage = (byte) cursor;
                        if (cursor == 5) {
                            matchController.noRulesMode = true;
                        } else {
                            matchController.noRulesMode = false;
                        }
                    } else if (cursor == unlockedSide0) {
                        stateAfterLoading = 0;
                        subStateAfterLoading = 0;
                        requestedState = 2;
                        requestedSubState = -1;
                        stateStartTime = System.currentTimeMillis();
                        opponentIndex = ladderOpponents[side * 6 + cursor];
                        stage = (byte) cursor;
                        if (cursor == 5) {
                            matchController.noRulesMode = true;
                        } else {
                            matchController.noRulesMode = false;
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
            } else if (subState == 15) {
                if ((main.keyState & 0x10) > 0) {
                    if (cursor == 5) {
                        // Item 5 returns to whichever stage or character list opened the level
                        // picker.
                        requestedSubState = previousSubState;
                    } else {
                        stateAfterLoading = 0;
                        subStateAfterLoading = 0;
                        requestedState = 2;
                        requestedSubState = -1;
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
            } else if (subState == 16) {
                if ((main.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        // Both versus items go on to character selection (18). They differ only in
                        // noRulesMode.
                        requestedSubState = 18;
                        matchController.noRulesMode = false;
                    } else if (cursor == 1) {
                        requestedSubState = 18;
                        matchController.noRulesMode = true;
                    } else if (cursor == 2) {
                        requestedSubState = 7;
                    }
                } else if (cursor == 0) {
                    mainMenu.select(10420383);
                } else if (cursor == 1) {
                    mainMenu.select(10485920);
                } else if (cursor == 2) {
                    mainMenu.select(10551457);
                }
            } else if (subState == 17) {
                // The opponent must be an available character other than the one the player
                // picked.
                if ((main.keyState & 0x10) > 0 && cursor != playerIndex && unlockedFighters[cursor]) {
                    requestedSubState = 15;
                    opponentIndex = (byte) cursor;
                }
                if (cursor == 0) {
                    mainMenu.select(10616994);
                    // Only item 0 updates the name and stats texts, from players[0].
                    main.setText(1012, fighters[0].name);
                    main.setText(978, finisherName);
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
            } else if (subState == 18) {
                // The heading shows text 913 in noRulesMode and text 912 otherwise.
                if (matchController.noRulesMode) {
                    main.setText(977, 913);
                } else {
                    main.setText(977, 912);
                }
                // Picking an available character moves on to opponent selection (17).
                if ((main.keyState & 0x10) > 0 && unlockedFighters[cursor]) {
                    requestedSubState = 17;
                    playerIndex = (byte) cursor;
                }
                if (cursor == 0) {
                    mainMenu.select(11468975);
                    main.setText(1012, fighters[0].name);
                    main.setText(978, finisherName);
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
            } else if (subState == 19) {
                // Points are refreshed before and after the digits are written, so freePoints
                // reflects the current pendingDelta.
                refreshPoints();
                // write each stat as one or two ASCII digits
                for (int stat = 0; stat < 5; stat++) {
                    // Each stat is shown with its uncommitted change added. A value above 9 uses
                    // two digits, e.g. 11 becomes '1','1', while 7 becomes '7' followed by a 0
                    // terminator.
                    int value = fighters[0].levels[stat] + pendingDelta[stat];
                    int tens = value / 10;
                    int ones = value % 10;
                    if (tens > 0) {
                        digitBuffer[0] = (byte) (48 + tens);
                        digitBuffer[1] = (byte) (48 + ones);
                    } else {
                        digitBuffer[0] = (byte) (48 + ones);
                        digitBuffer[1] = 0;
                    }
                    main.setText(977 + stat, digitBuffer);
                }
                refreshPoints();
                byte points = freePoints;
                int pointsTens = points / 10;
                int pointsOnes = points % 10;
                // The points suffix goes right after the copied label: a space (32) and then one
                // or two digits, ending with 0 when there is only one digit.
                byte offset = (byte) main.btpData[769].length;
                if (pointsTens > 0) {
                    scoreText[offset + 0] = 32;
                    scoreText[offset + 1] = (byte) (48 + pointsTens);
                    scoreText[offset + 2] = (byte) (48 + pointsOnes);
                } else {
                    scoreText[offset + 0] = 32;
                    scoreText[offset + 1] = (byte) (48 + pointsOnes);
                    scoreText[offset + 2] = 0;
                }
                main.setText(1010, scoreText);
                // The last item is the confirm entry and is not a stat, so left and right adjust
                // stats only on the other items.
                if (cursor != itemCount - 1) {
                    if (Input.isPressed(main.keyState, 4)) {
                        // Left lowers a stat no further than 1 and refunds a point. Right raises
                        // it up to 11, but only while free points remain.
                        if (fighters[0].levels[cursor] + pendingDelta[cursor] > 1) {
                            pendingDelta[cursor]--;
                            freePoints++;
                        }
                    } else if (Input.isPressed(main.keyState, 8) && fighters[0].levels[cursor] + pendingDelta[cursor] < 11 && freePoints > 0) {
                        pendingDelta[cursor]++;
                        freePoints--;
                    }
                }
                // Without fire or bit 0x20, this only moves the highlight.
                if (!Input.isPressed(main.keyState, 16) && !Input.isPressed(main.keyState, 32)) {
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
                        fighters[0].levels[stat] += pendingDelta[stat];
                        pendingDelta[stat] = 0;
                    }
                    remainingPoints = freePoints;
                    if (remainingPoints > 0) {
                        requestedSubState = 20;
                    } else {
                        startNextMatch();
                    }
                    // Settings are saved after the stats are committed.
                    saveRecords();
                }
            } else if (subState == 20) {
                if ((main.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        requestedSubState = 19;
                    } else if (cursor == 1) {
                        startNextMatch();
                    }
                } else if ((main.keyState & 0x40) > 0 || (main.keyState & 0x100) > 0 || (main.keyState & 0x80) > 0) {
                    // Back here returns to stat allocation, not to the previous menu.
                    requestedSubState = 19;
                } else if (cursor == 0) {
                    mainMenu.select(10289309);
                } else if (cursor == 1) {
                    mainMenu.select(10354846);
                }
            } else if (subState == 21) {
                if ((main.keyState & 0x40) > 0 || (main.keyState & 0x100) > 0 || (main.keyState & 0x80) > 0) {
                    requestedSubState = 3;
                } else if ((main.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        // State 30 is set and a repaint requested before resetGame runs.
                        requestedSubState = 30;
                        ((Canvas) main.canvas).repaint();
                        resetGame();
                    } else if (cursor == 1) {
                        requestedSubState = 3;
                    }
                } else if (cursor == 0) {
                    mainMenu.select(8585347);
                } else if (cursor == 1) {
                    mainMenu.select(8650884);
                }
            } else if (subState == 22) {
                long score = timeBonus();
                // The score is recomputed and formatted as "<score> PTS" on every call while this
                // screen is shown.
                main.setText(1011, new StringBuffer().append(score).append(" PTS").toString());
                if ((main.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        // Unspent points go to stat allocation only when playing character 0.
                        // Otherwise the next match starts.
                        if (remainingPoints > 0 && playerIndex == 0) {
                            requestedSubState = 19;
                        } else {
                            startNextMatch();
                        }
                    } else if (cursor == 1) {
                        requestedSubState = 11;
                        main.setText(977, 279);
                        main.setText(978, 280);
                        main.setText(979, 281);
                        main.setText(980, emptyBuffer);
                        main.setText(981, emptyBuffer);
                    }
                } else if (cursor == 0) {
                    mainMenu.select(12320956);
                } else if (cursor == 1) {
                    mainMenu.select(12386493);
                }
            } else if (subState == 23) {
                if ((main.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        stateAfterLoading = 0;
                        subStateAfterLoading = 0;
                        requestedState = 2;
                        requestedSubState = -1;
                        stateStartTime = System.currentTimeMillis();
                    } else if (cursor == 1) {
                        requestedSubState = 11;
                        main.setText(977, 279);
                        main.setText(978, 280);
                        main.setText(979, 281);
                        main.setText(980, emptyBuffer);
                        main.setText(981, emptyBuffer);
                    }
                } else if (cursor == 0) {
                    mainMenu.select(6422626);
                } else if (cursor == 1) {
                    mainMenu.select(6488162);
                }
            } else if (subState == 24) {
                if ((main.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        requestedSubState = 26;
                        fillScoreEntries();
                    } else if (cursor == 4) {
                        requestedSubState = 0;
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
            } else if (subState == 25) {
                if ((main.keyState & 0x10) > 0) {
                    if (cursor == 5) {
                        requestedSubState = 0;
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
            } else if (subState == 26) {
                if ((main.keyState & 0x40) > 0 || (main.keyState & 0x100) > 0 || (main.keyState & 0x80) > 0) {
                    requestedSubState = 0;
                } else {
                    mainMenu.select(10223772);
                }
            } else if (subState == 27) {
                long score = timeBonus();
                main.setText(1011, new StringBuffer().append(score).append(" PTS").toString());
                if ((main.keyState & 0x10) > 0) {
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
                        if (remainingPoints > 0 && playerIndex == 0) {
                            requestedSubState = 19;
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
                        requestedSubState = 0;
                        savedStage = -1;
                        savedSide = -1;
                        savedLevel = -1;
                    }
                } else if (cursor == 0) {
                    mainMenu.select(12452030);
                } else if (cursor == 1) {
                    mainMenu.select(12517567);
                }
            } else if (subState == 28) {
                if ((main.keyState & 0x40) > 0 || (main.keyState & 0x100) > 0 || (main.keyState & 0x80) > 0) {
                    requestedSubState = 7;
                } else if ((main.keyState & 0x10) > 0) {
                    if (cursor == 0) {
                        // Continuing restores the saved side, stage and level and starts play
                        // directly with character 0.
                        stage = savedStage;
                        side = savedSide;
                        gameMode = 0;
                        playerIndex = 0;
                        stateAfterLoading = 0;
                        subStateAfterLoading = 0;
                        requestedState = 2;
                        requestedSubState = -1;
                        stateStartTime = System.currentTimeMillis();
                        // The opponent is looked up the same way as in states 13 and 14: 6 per
                        // side.
                        opponentIndex = ladderOpponents[side * 6 + stage];
                        if (stage == 5) {
                            matchController.noRulesMode = true;
                        } else {
                            matchController.noRulesMode = false;
                        }
                        startLevel = savedLevel;
                    } else if (cursor == 1) {
                        requestedSubState = 12;
                    }
                }
                if (cursor == 0) {
                    mainMenu.select(10092698);
                } else if (cursor == 1) {
                    mainMenu.select(10158235);
                }
            }
        }
        // Back handling runs after the state handler and only while menuActive. keyState is
        // cleared at its end, so a press is handled once.
        if (menuActive) {
            if ((main.keyState & 0x40) > 0 || (main.keyState & 0x100) > 0 || (main.keyState & 0x80) > 0) {
                // Back from the main menu opens the exit prompt.
                if (subState == 0) {
                    requestedSubState = 6;
                } else if (subState != 13 && subState != 14) {
                    if (subState == 18) {
                        requestedSubState = 16;
                        cursor = 0;
                    } else if (subState == 17) {
                        requestedSubState = 18;
                        cursor = 0;
                    } else {
                        if (subState == 8) {
                            resumeGame();
                            return;
                        }
                        if (subState == 10) {
                            requestedSubState = 6;
                        } else if (subState == 4) {
                            requestedState = previousState;
                            requestedSubState = previousSubState;
                            cursor = 0;
                        } else if (subState == 11) {
                            // Outside a game, backing out of the quit prompt goes to the results
                            // screen. Outcomes 1 and 3 go to state 23, outcome 0 goes to state 22,
                            // and outcome 2 depends on whether the chosen player won.
                            if (!matchPaused) {
                                if (matchController.result == 0) {
                                    requestedSubState = 22;
                                } else if (matchController.result != 1 && matchController.result != 3) {
                                    if (matchController.result == 2) {
                                        if (!fighters[playerIndex].winning) {
                                            requestedSubState = 23;
                                        } else {
                                            requestedSubState = 22;
                                        }
                                    }
                                } else {
                                    requestedSubState = 23;
                                }
                            } else {
                                requestedSubState = 8;
                            }
                        } else if (subState != 7 && subState != 5 && subState != 6 && subState != 29) {
                            if (subState != 23 && subState != 22) {
                                if (subState == 12) {
                                    requestedSubState = 7;
                                    cursor = 0;
                                } else if (subState == 13) {
                                    requestedSubState = 12;
                                    cursor = 0;
                                } else if (subState == 14) {
                                    requestedSubState = 13;
                                    cursor = 0;
                                } else if (subState == 15) {
                                    if (gameMode == 0) {
                                        if (side == 0) {
                                            requestedSubState = 14;
                                        } else if (side == 1) {
                                            requestedSubState = 13;
                                        }
                                    } else {
                                        requestedSubState = 17;
                                    }
                                    cursor = 0;
                                } else if (subState == 16) {
                                    requestedSubState = 7;
                                    cursor = 0;
                                } else if (subState == 27) {
                                    requestedSubState = 0;
                                    cursor = 0;
                                } else if (subState == 3) {
                                    // Leaving options by back also saves the settings.
                                    if (!matchPaused) {
                                        requestedSubState = 0;
                                    } else {
                                        requestedSubState = 8;
                                    }
                                    cursor = 0;
                                    saveRecords();
                                }
                            } else {
                                // Back from either results screen opens the quit prompt, with its
                                // last two lines blanked.
                                requestedSubState = 11;
                                main.setText(977, 279);
                                main.setText(978, 280);
                                main.setText(979, 281);
                                main.setText(980, emptyBuffer);
                                main.setText(981, emptyBuffer);
                            }
                        } else {
                            // Leaving a splash or info screen drops the splash image and returns
                            // to the main menu.
                            splashImage = null;
                            requestedState = 1;
                            requestedSubState = 0;
                            cursor = 0;
                        }
                    }
                } else {
                    requestedSubState = 12;
                    cursor = 0;
                }
            }
            main.keyState = 0;
        }
    }

    /*
     * Game screen state: menus, profile options and the high score table.
     */

    /**
     * Bonus for the remaining part of the five minute limit, scaled by the difficulty.
     */
    public long timeBonus() {
        // The time remaining out of 300000 ms, times excitement and startLevel + 1, divided by
        // 1000. For example 120000 ms used, excitement 10 and startLevel 1 give
        // 180000 * 10 * 2 / 1000 = 3600.
        // Past five minutes the result is negative.
        return (300000L - (gameController.endTime - startTime))
                * gameController.excitement
                * (startLevel + 1)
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
            main.setText(977 + i, place);
            String name = highScoreNames[i];
            main.setText(988 + i, name);
            String score = Long.toString(highScores[i]);
            main.setText(999 + i, score);
        }
        if (highlightLast) {
            // Only the name cell of the extra row gets content, copied from entry 888; its place and
            // score cells are left empty.
            main.setText(987, emptyEntry);
            main.setText(998, 888);
            main.setText(1009, emptyEntry);
        } else {
            main.setText(987, emptyEntry);
            main.setText(998, emptyEntry);
            main.setText(1009, emptyEntry);
        }
    }


    public void copyCells(int sourceIndex, int targetIndex, int count) {
        for (int i = 0; i < count; i++) {
            main.setText(sourceIndex + i, targetIndex + i);
        }
    }


    /**
     * Changes the option with the keys 4 and 8. Each option is packed as (high half << 16 | low
     * half); vertical moves change the high half, others the low half, both wrapping around.
     */
    public void moveSelection(int option, boolean vertical) {
        // Shifting a negative packed value right keeps the sign, so the high half is read correctly
        // only while it stays below 0x8000.
        optionRow = editedProfile.texturePieces[option] >> 16;
        optionColumn = editedProfile.texturePieces[option] & 0xffff;
        rowCount = this.loadingTask.getRowCount(option);
        columnCount = this.loadingTask.getColumnCount(option);
        boolean change = false;
        if ((main.pressedKeys & 4) > 0) {
            if (vertical) {
                optionRow--;
                if (optionRow < 0) {
                    // Decrementing past 0 wraps to the last row; with a row count of 0 the value becomes -1.
                    optionRow = rowCount - 1;
                }
            } else {
                optionColumn--;
                if (optionColumn < 0) {
                    optionColumn = columnCount - 1;
                }
            }
            // Storing both halves keeps the half that did not move.
            editedProfile.texturePieces[option] = optionRow << 16 | optionColumn;
            change = true;
        } else if ((main.pressedKeys & 8) > 0) {
            if (vertical) {
                optionRow++;
                if (optionRow >= rowCount) {
                    optionRow = 0;
                }
            } else {
                optionColumn++;
                if (optionColumn >= columnCount) {
                    optionColumn = 0;
                }
            }
            editedProfile.texturePieces[option] = optionRow << 16 | optionColumn;
            change = true;
        }
        if (change) {
            storeCursor(option, vertical);
            adjustLayout();
            int mode = this.loadingTask.getStatus();
            // In mode 6 a change is applied but does not mark the settings as changed.
            if (mode != 6) {
                settingsChanged = true;
            }
            refreshTexture();
        }
    }


    public void storeCursor(int option, boolean vertical) {
        if (option == 10 && vertical) {
            // Remembers the high half of option 10, which adjustLayout puts back once option 9 no longer
            // forces it to 5.
            option10Row = (editedProfile.texturePieces[10] & ~0xffff) >> 16;
        }
    }


    public void adjustLayout() {
        int[] pieces = editedProfile.texturePieces;
        // A non-zero high half of option 9 forces option 5 to row 1 and option 10 to row 5, keeping
        // their low halves.
        if ((pieces[9] & ~0xffff) > 0) {
            pieces[5] = 0x10000 | pieces[5] & 0xffff;
            pieces[10] = 0x50000 | pieces[10] & 0xffff;
        } else {
            pieces[5] = pieces[5] & 0xffff;
            pieces[10] = option10Row << 16 | pieces[10] & 0xffff;
        }
        // When option 8 is in row 2 or 3 the layout is not written and options 6 and 7 lose their high
        // halves; otherwise layoutNumber is written into options 0, 6, 1 and 7.
        if ((pieces[8] & ~0xffff) >> 16 != 2 && (pieces[8] & ~0xffff) >> 16 != 3) {
            applyLayout();
        } else {
            pieces[6] = pieces[6] & 0xffff;
            pieces[7] = pieces[7] & 0xffff;
        }
    }


    /**
     * Derives the layout number from the high halves of the options 0, 6, 1 and 7.
     */
    public void classifyLayout() {
        int row0 = (editedProfile.texturePieces[0] & ~0xffff) >> 16;
        int row6 = (editedProfile.texturePieces[6] & ~0xffff) >> 16;
        int row1 = (editedProfile.texturePieces[1] & ~0xffff) >> 16;
        int row7 = (editedProfile.texturePieces[7] & ~0xffff) >> 16;
        // Only these six combinations set a number; any other combination leaves layoutNumber as it was.
        if (row0 == 2 && row6 == 0 && row1 == 0 && row7 == 0) {
            layoutNumber = 1;
        } else if (row0 == 2 && row6 == 0 && row1 == 2 && row7 == 0) {
            layoutNumber = 2;
        } else if (row0 == 0 && row6 == 1 && row1 == 0 && row7 == 0) {
            layoutNumber = 3;
        } else if (row0 == 0 && row6 == 1 && row1 == 0 && row7 == 1) {
            layoutNumber = 4;
        } else if (row0 == 2 && row6 == 1 && row1 == 0 && row7 == 0) {
            layoutNumber = 5;
        } else if (row0 == 2 && row6 == 1 && row1 == 2 && row7 == 1) {
            layoutNumber = 6;
        }
    }


    /**
     * Writes the layout number back into the options 0, 6, 1 and 7.
     */
    public void applyLayout() {
        // Options 0 and 6 share the low half of option 0, and options 1 and 7 share that of option 1.
        int column0 = editedProfile.texturePieces[0] & 0xffff;
        int column1 = editedProfile.texturePieces[1] & 0xffff;
        int row7 = 0;
        int row1 = 0;
        int row6 = 0;
        int row0 = 0;
        // Each number sets the same high halves that classifyLayout tests for it; any other value
        // writes 0 into all four.
        if (layoutNumber == 1) {
            row0 = 2;
            row6 = 0;
            row1 = 0;
            row7 = 0;
        } else if (layoutNumber == 2) {
            row0 = 2;
            row6 = 0;
            row1 = 2;
            row7 = 0;
        } else if (layoutNumber == 3) {
            row0 = 0;
            row6 = 1;
            row1 = 0;
            row7 = 0;
        } else if (layoutNumber == 4) {
            row0 = 0;
            row6 = 1;
            row1 = 0;
            row7 = 1;
        } else if (layoutNumber == 5) {
            row0 = 2;
            row6 = 1;
            row1 = 0;
            row7 = 0;
        } else if (layoutNumber == 6) {
            row0 = 2;
            row6 = 1;
            row1 = 2;
            row7 = 1;
        }
        editedProfile.setTexturePiece(0, row0, column0);
        editedProfile.setTexturePiece(6, row6, column0);
        editedProfile.setTexturePiece(1, row1, column1);
        editedProfile.setTexturePiece(7, row7, column1);
    }


    /**
     * Copies the edited points, name and options into the first profile.
     */
    public void saveState() {
        for (int i = 0; i < 5; i++) {
            // Pending points are added to the first profile and cleared so they are counted only once.
            fighters[0].levels[i] += pendingPoints[i];
            pendingPoints[i] = 0;
        }
        remainingPoints = freePoints;
        if (fighters[0].name == null) {
            fighters[0].name = new byte[12];
        }
        if (playerName != null) {
            // Both the name and the draft copy exactly 12 bytes and need buffers of at least that
            // length.
            System.arraycopy(playerName, 0, fighters[0].name, 0, 12);
        }
        if (editedFinisher != null) {
            System.arraycopy(editedFinisher, 0, finisherName, 0, 12);
        }
        // All 17 options are copied; the value given to setTexturePiece keeps only the low 8 bits of the
        // low half.
        for (byte option = 0; option < 17; option++) {
            fighters[0].texturePieces[option] = editedProfile.texturePieces[option];
            fighters[0].setTexturePiece(
                    option, editedProfile.texturePieces[option] >> 16, editedProfile.texturePieces[option] & 0xff);
        }
        Channel profile = fighters[0];
        // The move choices of the Moves screen become the saved ones.
        savedMove1 = move1Choice;
        savedMove5 = move5Choice;
        savedMove6 = move6Choice;
        savedMove10 = move10Choice;
        // Values of savedMove1, savedMove5, savedMove6 and savedMove10 outside the listed ranges
        // leave the stored entry unchanged.
        if (savedMove1 == 0) {
            profile.moves[1] = 11;
        } else if (savedMove1 == 1) {
            profile.moves[1] = 10;
        } else if (savedMove1 == 2) {
            profile.moves[1] = 12;
        }
        if (savedMove5 == 0) {
            profile.moves[5] = 6;
        } else if (savedMove5 == 1) {
            profile.moves[5] = 7;
        } else if (savedMove5 == 2) {
            profile.moves[5] = 8;
        } else if (savedMove5 == 3) {
            profile.moves[5] = 9;
        }
        if (savedMove6 == 0) {
            profile.moves[6] = 6;
        } else if (savedMove6 == 1) {
            profile.moves[6] = 7;
        } else if (savedMove6 == 2) {
            profile.moves[6] = 8;
        } else if (savedMove6 == 3) {
            profile.moves[6] = 9;
        }
        if (savedMove10 == 0) {
            profile.moves[10] = 25;
        } else if (savedMove10 == 1) {
            profile.moves[10] = 24;
        } else if (savedMove10 == 2) {
            profile.moves[10] = 26;
        } else if (savedMove10 == 3) {
            profile.moves[10] = 18;
        } else if (savedMove10 == 4) {
            profile.moves[10] = 19;
        } else if (savedMove10 == 5) {
            profile.moves[10] = 17;
        } else if (savedMove10 == 6) {
            profile.moves[10] = 28;
        } else if (savedMove10 == 7) {
            profile.moves[10] = 21;
        } else if (savedMove10 == 8) {
            profile.moves[10] = 22;
        } else if (savedMove10 == 9) {
            profile.moves[10] = 20;
        } else if (savedMove10 == 10) {
            profile.moves[10] = 23;
        } else if (savedMove10 == 11) {
            profile.moves[10] = 27;
        }
        // The edited profile receives the result so both stay equal before setTextureLoading runs.
        System.arraycopy(
                fighters[0].moves,
                0,
                editedProfile.moves,
                0,
                editedProfile.moves.length);
        setTextureLoading(false);
    }


    /**
     * Handles the keys on the profile screen: leaving it, distributing points between the five
     * skills and starting the name editor.
     */
    public void processKeys() {
        waiting = false;
        // Item 6 with key 0x10, or key 0x20 from any item, leaves for the options list at entry 139.
        if (cursor == 6 && (main.pressedKeys & 0x10) > 0
                || (main.pressedKeys & 0x20) > 0) {
            godArgc = 0;
            phase = 1;
            cursor = 0;
            itemCount = 6;
            baseX2 = 139;
            baseY2 = 977;
            nodeWidth = baseX2;
            main.pressedKeys = 0;
            mainMenu.dirty = true;
            // The skill block below still runs with cursor 0 after leaving.
            anchorCell = 1;
        } else if ((main.pressedKeys & 0x40) > 0
                || (main.pressedKeys & 0x100) > 0
                || (main.pressedKeys & 0x80) > 0) {
            exitReturnPhase = phase;
            phase = 7;
            cursor = 0;
            returnSelection = 2;
            anchorCell = 1;
        }

        // each skill stays between 1 and 11
        if (cursor > 0 && cursor < 6) {
            if (Input.isPressed(main.pressedKeys, 4)) {
                if (fighters[0].levels[cursor - 1] + pendingPoints[cursor - 1] > 1) {
                    pendingPoints[cursor - 1]--;
                    freePoints++;
                }
            } else if (Input.isPressed(main.pressedKeys, 8)
                    && fighters[0].levels[cursor - 1] + pendingPoints[cursor - 1] < 11
                    && freePoints > 0) {
                pendingPoints[cursor - 1]++;
                freePoints--;
            }
        }

        if (cursor == 0) {
            mainMenu.select(2752554);
            setFrameSet((byte) 0);
            if ((main.pressedKeys & 0x10) > 0) {
                returnPhase = phase;
                phase = 5;
                gridRow = 0;
                gridColumn = 0;
                inputLength = 0;
                main.setText(1012, new String(playerName));
                System.arraycopy(playerName, 0, nameEntry, 0, 12);
                // put the cursor after the last character of the name
                while (inputLength < nameEntry.length && nameEntry[inputLength] != 0) {
                    inputLength++;
                }
                anchorCell = 1;
            }
        } else if (cursor == 1) {
            mainMenu.select(2818091);
        } else if (cursor == 2) {
            mainMenu.select(2883628);
        } else if (cursor == 3) {
            mainMenu.select(2949165);
        } else if (cursor == 4) {
            mainMenu.select(3014702);
        } else if (cursor == 5) {
            mainMenu.select(3080239);
        } else if (cursor == 6) {
            mainMenu.select(3145776);
        }

        main.setText(1012, playerName);

        prepareEntries();
        for (int i = 0; i < 5; i++) {
            // A skill is at most 11, so two digits are enough; values below 10 end with a 0 byte.
            int value = fighters[0].levels[i] + pendingPoints[i];
            int tens = value / 10;
            int ones = value % 10;
            if (tens > 0) {
                skillDigits[0] = (byte) (48 + tens);
                skillDigits[1] = (byte) (48 + ones);
            } else {
                skillDigits[0] = (byte) (48 + ones);
                skillDigits[1] = 0;
            }
            main.setText(977 + i, skillDigits);
        }
        prepareEntries();

        byte points = freePoints;
        int tens = points / 10;
        int ones = points % 10;
        byte[][] btpData = this.main.btpData;
        // the number is written right after the label text
        byte offset = (byte) btpData[769].length;
        if (tens > 0) {
            scoreText[offset + 0] = 32;
            scoreText[offset + 1] = (byte) (48 + tens);
            scoreText[offset + 2] = (byte) (48 + ones);
        } else {
            scoreText[offset + 0] = 32;
            scoreText[offset + 1] = (byte) (48 + ones);
            scoreText[offset + 2] = 0;
        }
        main.setText(1010, scoreText);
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
        int[] pieces = editedProfile.texturePieces;
        if (phase == 1) {
            // The enabled items depend on the menu: 1 is the profile options and 2 the options list.
            if (item == 2 && (pieces[9] & ~0xffff) > 0) {
                enabled = false;
            } else if (item == 4
                    && (pieces[10] & ~0xffff) >> 16 == 5
                    && (pieces[11] & ~0xffff) >> 16 == 0) {
                enabled = false;
            } else if (item == 6 && (pieces[9] & ~0xffff) == 0) {
                enabled = false;
            }
        } else if (phase == 2) {
            if (item == 3 && (pieces[15] & ~0xffff) >> 16 == 0) {
                enabled = false;
            } else if (item == 8 && (pieces[13] & ~0xffff) >> 16 == 0
                    || item == 10 && (pieces[3] & ~0xffff) >> 16 == 0) {
                enabled = false;
            } else if (item == 5
                    && (pieces[0] & ~0xffff) >> 16 == 0
                    && (pieces[6] & ~0xffff) >> 16 == 0) {
                enabled = false;
            } else if (item == 6
                    && (pieces[1] & ~0xffff) >> 16 == 0
                    && (pieces[7] & ~0xffff) >> 16 == 0) {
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
        if (cursor == 8 && (main.pressedKeys & 0x10) > 0
                || (main.pressedKeys & 0x20) > 0) {
            godArgc = 0;
            phase = 2;
            cursor = 0;
            baseX2 = 140;
            baseY2 = 977;
            nodeWidth = baseX2;
            main.pressedKeys = 0;
            anchorCell = 1;
        } else if (cursor == 9 && (main.pressedKeys & 0x10) > 0
                || (main.pressedKeys & 0x40) > 0
                || (main.pressedKeys & 0x100) > 0
                || (main.pressedKeys & 0x80) > 0) {
            godArgc = 0;
            phase = 0;
            baseX2 = 140;
            returnSelection = 8;
            baseY2 = 977;
            nodeWidth = baseX2;
            cursor = 0;
            main.pressedKeys = 0;
            anchorCell = 1;
        }

        // items from firstScrolled to lastScrolled scroll the visible window
        int firstScrolled = 3;
        // With ten items and firstScrolled 3 this is 10 - 3 - 2 = 5, so items 3 and 4 move the window
        // one row each and items from 5 on keep it at its last offset of 2.
        int lastScrolled = 10 - (6 - firstScrolled) - 2;
        int start = cursor;
        int ref = 139;
        copyCells(977, ref, 6);
        if (cursor >= firstScrolled && cursor < lastScrolled) {
            start = firstScrolled;
            copyCells(977, ref + cursor - firstScrolled, 6);
        } else if (cursor >= lastScrolled) {
            // Past the scrolling range the highlight moves down inside the fixed window; item 9 gives
            // start 9 - 2 = 7, for which no selector is chosen below.
            start = cursor - (lastScrolled - firstScrolled);
            copyCells(977, ref + (lastScrolled - firstScrolled), 6);
        }
        mainMenu.select(-1);
        if (start == 0) {
            mainMenu.select(917518);
        } else if (start == 1) {
            mainMenu.select(983055);
        } else if (start == 2) {
            mainMenu.select(1048592);
        } else if (start == 3) {
            if (cursor == firstScrolled) {
                mainMenu.select(1114129);
            } else if (cursor == lastScrolled) {
                mainMenu.select(1245203);
            } else {
                mainMenu.select(1179666);
            }
        } else if (start == 4) {
            mainMenu.select(1310740);
        } else if (start == 5) {
            mainMenu.select(1376277);
        }

        if (cursor == 0) {
            moveSelection(12, true);
            setFrameSet((byte) 1);
        } else if (cursor == 1) {
            moveSelection(5, false);
            // Option 12 takes the low half of option 5, and options 3 and 4 copy the low half of option
            // 10 into option 11.
            copyPacked(editedProfile.texturePieces, 5, 12, false, true);
            setFrameSet((byte) 2);
        } else if (cursor == 2) {
            moveSelection(10, true);
            setFrameSet((byte) 1);
        } else if (cursor == 3) {
            moveSelection(11, true);
            copyPacked(editedProfile.texturePieces, 10, 11, false, true);
            setFrameSet((byte) 1);
        } else if (cursor == 4) {
            moveSelection(10, false);
            copyPacked(editedProfile.texturePieces, 10, 11, false, true);
            setFrameSet((byte) 2);
        } else if (cursor == 5) {
            moveSelection(9, true);
            // This masked value is never 1, since it keeps only bits from bit 16 upward; option 10 is
            // only changed here when those bits equal 1.
            if ((editedProfile.texturePieces[9] & ~0xffff) == 1) {
                editedProfile.texturePieces[10] = 0x50000 | editedProfile.texturePieces[10] & 0xffff;
            }
            setFrameSet((byte) 1);
        } else if (cursor == 6) {
            moveSelection(9, false);
            setFrameSet((byte) 2);
        } else if (cursor == 7) {
            if ((main.pressedKeys & 4) > 0) {
                menuIndex2--;
            }
            if ((main.pressedKeys & 8) > 0) {
                menuIndex2++;
            }
            // menuIndex2 wraps within 0 to 5.
            if (menuIndex2 > 5) {
                menuIndex2 = 0;
            } else if (menuIndex2 < 0) {
                menuIndex2 = 5;
            }
            moveSelection(4, true);
            setFrameSet((byte) 1);
        } else if (cursor == 8) {
            mainMenu.select(1441814);
        } else if (cursor == 9) {
            mainMenu.select(1507351);
        }
    }


    public void handleMenuSelect() {
        showPreview = true;

        // Определяем целевое состояние в зависимости от нажатой кнопки
        if (cursor == 13 && (main.pressedKeys & 0x10) > 0 || (main.pressedKeys & 0x20) > 0) {
            phase = 3;
            cursor = 0;
            firstEntry = 147;
            targetEntry = 977;
            currentEntry = firstEntry;
            refreshPending = 1;
        } else if (cursor == 14 && (main.pressedKeys & 0x10) > 0 || (main.pressedKeys & 0x40) > 0 || (main.pressedKeys & 0x100) > 0 || (main.pressedKeys & 0x80) > 0) {
            phase = 1;
            cursor = 0;
            refreshPending = 1;
        }
        final int first = 3;                       // Первый прокручиваемый пункт
        // With first = 3 this gives end = 10: items 3..9 keep the highlight on visible row 3 while
        // the six-entry window scrolls, and items 10..14 move it down to rows 3..7.
        final int end = 15 - (6 - first) - 2;      // Пункт, с которого прокрутка закончена
        final int start = 147;                     // Начальный индекс в архиве

        // Определяем видимую позицию выделения и прокручиваем список
        int t = cursor;
        if (cursor >= first && cursor < end) {
            t = first;
            // The window starts at archive entry start + (cursor - first), so item 5 shows
            // entries 149..154 at entries 977..982.
            copyEntryRange(977, start + cursor - first, 6);
        } else if (cursor >= end) {
            // Past the scroll range the window is fixed and the highlight moves: item 12 gives t =
            // 12 - 7 = 5.
            t = cursor - (end - first);
            copyEntryRange(977, start + (end - first), 6);
        } else {
            copyEntryRange(977, start, 6);
        }

        // Выбираем кадр в зависимости от позиции
        if (t == 0) {
            // Each select value is a multiple of 65536 plus a small number one higher per row
            // (262148 = 4*65536 + 4, 327685 = 5*65536 + 5); the pattern holds for every select in
            // this class.
            mainMenu.select(262148);
        } else if (t == 1) {
            mainMenu.select(327685);
        } else if (t == 2) {
            mainMenu.select(393222);
        } else if (t == 3) {
            // Если это начало или конец прокрутки, используем альтернативную графику
            if (cursor == first) {
                mainMenu.select(458759);
            } else if (cursor == end) {
                mainMenu.select(589833);
            } else {
                mainMenu.select(524296);
            }
        } else if (t == 4) {
            mainMenu.select(655370);
        } else if (t == 5) {
            mainMenu.select(720907);
        }

        if (cursor == 0) {
            moveSelection(8, true);
            setFrameSet((byte)1);
            classifyLayout();
        } else if (cursor == 1) {
            moveSelection(8, false);
            setFrameSet((byte)2);
            classifyLayout();
        } else if (cursor == 2) {
            moveSelection(15, true);
            setFrameSet((byte)1);
        } else if (cursor == 3) {
            moveSelection(15, false);
            setFrameSet((byte)2);
        } else if (cursor == 4) {
            if ((main.pressedKeys & 4) > 0) {
                dialIndex--;
            }
            if ((main.pressedKeys & 8) > 0) {
                dialIndex++;
            }

            // dialIndex wraps within 0..6 in both directions: left from 0 gives 6, right from 6
            // gives 0.
            if (dialIndex > 6) {
                dialIndex = 0;
            } else if (dialIndex < 0) {
                dialIndex = 6;
            }

            classifyLayout();

            // The board is redrawn only when the dial actually moved, so the texture is not
            // rebuilt every frame.
            if ((main.pressedKeys & 4) > 0) {
                editedProfile.updateAnimation();
                refreshTexture();
            } else if ((main.pressedKeys & 8) > 0) {
                editedProfile.updateAnimation();
                refreshTexture();
            }

            setFrameSet((byte)1);
        } else if (cursor == 5) {
            moveSelection(0, false);
            moveSelection(6, false);
            setFrameSet((byte)2);
        } else if (cursor == 6) {
            moveSelection(1, false);
            setFrameSet((byte)2);
        } else if (cursor == 7) {
            moveSelection(13, true);
            setFrameSet((byte)1);
        } else if (cursor == 8) {
            moveSelection(13, false);
            setFrameSet((byte)2);
        } else if (cursor == 9) {
            moveSelection(3, true);
            setFrameSet((byte)1);
        } else if (cursor == 10) {
            moveSelection(3, false);
            setFrameSet((byte)2);
        } else if (cursor == 11) {
            moveSelection(14, true);
            setFrameSet((byte)1);
        } else if (cursor == 12) {
            moveSelection(14, false);
            setFrameSet((byte)2);
        } else if (cursor == 13) {
            mainMenu.select(786444);
        } else if (cursor == 14) {
            mainMenu.select(851981);
        }
    }


    /**
     * Обработка меню в фазе 3: выбор значений в четырёх полях и ввод имени.
     */
    public void updateSelection() {
        showPreview = false;
        int leftKey = 4;
        int rightKey = 8;

        // Unlike phase 2, these transitions also clear pressedKeys so the next phase does not
        // handle the same press again.
        if (cursor == 5 && (main.pressedKeys & 0x10) > 0 || (main.pressedKeys & 0x20) > 0) {
            phase = 4;
            cursor = 0;
            main.pressedKeys = 0;
            refreshPending = 1;
        } else if (cursor == 6 && (main.pressedKeys & 0x10) > 0 || (main.pressedKeys & 0x40) > 0 || (main.pressedKeys & 0x100) > 0 || (main.pressedKeys & 0x80) > 0) {
            phase = 2;
            cursor = 0;
            main.pressedKeys = 0;
            mainMenu.dirty = true;
            refreshPending = 1;
            // Returning here skips the entry copies at the end of the method, so the fields are
            // not re-published on the way back to phase 2.
            return;  // Был переход, выходим
        }

        if (cursor == 0) {
            mainMenu.select(2097184);
            if ((main.pressedKeys & leftKey) > 0) {
                move1Choice--;
                if (move1Choice < 0) {
                    move1Choice = 2;
                }
            } else if ((main.pressedKeys & rightKey) > 0) {
                move1Choice++;
                if (move1Choice > 2) {
                    move1Choice = 0;
                }
            }
        } else if (cursor == 1) {
            mainMenu.select(2162721);
            if ((main.pressedKeys & leftKey) > 0) {
                move5Choice--;
                if (move5Choice < 0) {
                    move5Choice = 3;
                }
                // move5Choice and move6Choice must never be equal: after wrapping, one more step
                // skips the other choice's value, then wraps again. For example, with move6Choice
                // 0 and move5Choice 1, left gives 0, skips to -1 and wraps to 3.
                if (move5Choice == move6Choice) {
                    move5Choice--;
                }
                if (move5Choice < 0) {
                    move5Choice = 3;
                }
            } else if ((main.pressedKeys & rightKey) > 0) {
                move5Choice++;
                if (move5Choice > 3) {
                    move5Choice = 0;
                }
                if (move5Choice == move6Choice) {
                    move5Choice++;
                }
                if (move5Choice > 3) {
                    move5Choice = 0;
                }
            }
        } else if (cursor == 2) {
            mainMenu.select(2228258);
            if ((main.pressedKeys & leftKey) > 0) {
                move6Choice--;
                if (move6Choice < 0) {
                    move6Choice = 3;
                }
                if (move6Choice == move5Choice) {
                    move6Choice--;
                }
                if (move6Choice < 0) {
                    move6Choice = 3;
                }
            } else if ((main.pressedKeys & rightKey) > 0) {
                move6Choice++;
                if (move6Choice > 3) {
                    move6Choice = 0;
                }
                if (move6Choice == move5Choice) {
                    move6Choice++;
                }
                if (move6Choice > 3) {
                    move6Choice = 0;
                }
            }
        } else if (cursor == 3) {
            mainMenu.select(2293795);
            if ((main.pressedKeys & leftKey) > 0) {
                move10Choice--;
                if (move10Choice < 0) {
                    move10Choice = 11;
                }
            } else if ((main.pressedKeys & rightKey) > 0) {
                move10Choice++;
                if (move10Choice > 11) {
                    move10Choice = 0;
                }
            }
        } else if (cursor == 4) {
            mainMenu.select(2359332);
            setFrameSet((byte)0);

            if ((main.pressedKeys & 0x10) > 0) {  // Переход к вводу имени
                // returnPhase records that input started from phase 3, so confirming writes
                // nameEntry back into editedFinisher and not playerName.
                returnPhase = phase;
                phase = 6;
                gridRow = 0;
                gridColumn = 0;
                inputLength = 0;

                // Edits go to nameEntry so a cancel in the letter grid leaves editedFinisher
                // unchanged.
                System.arraycopy(editedFinisher, 0, nameEntry, 0, 12);
                main.setText(1012, new String(editedFinisher));

                // Подсчитываем реальную длину имени (до первого 0)
                while (inputLength < nameEntry.length && nameEntry[inputLength] != 0) {
                    inputLength++;
                }

                refreshPending = 1;
            }
        } else if (cursor == 5) {
            mainMenu.select(2424869);
        } else if (cursor == 6) {
            mainMenu.select(2490406);
        }

        // Each option index is turned into an archive entry by adding a base: move1Choice 0..2
        // maps to 160..162, the two middle choices 0..3 map to 163..166, and move10Choice 0..11
        // maps to 167..178.
        main.setText(977, 160 + move1Choice);
        main.setText(978, 163 + move5Choice);
        main.setText(979, 163 + move6Choice);
        main.setText(980, 167 + move10Choice);
        main.setText(981, editedFinisher);
    }


    /**
     * Обработка меню в фазе 4.
     */
    public void handleTextField() {
        showPreview = true;

        if (cursor == 0 && (main.pressedKeys & 0x10) > 0) {
            // The state is saved before the phase fields are reset and the loader and archive are
            // released.
            saveState();
            requestedState = 1;
            requestedSubState = 0;
            setTextureLoading(false);
            refreshPending = 1;
            showPreview = false;
            onPause();

            // The loading task is cancelled before the archive is closed and both are nulled, so
            // no later frame applies a texture from a closed source.
            if (loadingTask != null) {
                loadingTask.cancel();
            }

            if (archive != null) {
                archive.close();
            }

            loadingTask = null;
            archive = null;
            saveRecords();
        } else if (cursor == 1 && (main.pressedKeys & 0x10) > 0) {
            // Переход к подтверждению выхода
            exitReturnPhase = phase;
            phase = 7;
            // The confirmation opens on item 1, so one stray confirm press goes back rather than
            // exiting.
            cursor = 1;
            itemCount = 2;
            refreshPending = 1;
            showPreview = false;
        } else if (cursor == 2 && (main.pressedKeys & 0x10) > 0 || (main.pressedKeys & 0x40) > 0 || (main.pressedKeys & 0x100) > 0 || (main.pressedKeys & 0x80) > 0) {
            phase = 3;
            cursor = 0;
            main.pressedKeys = 0;
            refreshPending = 1;
            showPreview = false;
        }

        // Обновляем анимацию
        if (cursor == 0) {
            mainMenu.select(2555943);
        } else if (cursor == 1) {
            mainMenu.select(2621480);
        } else if (cursor == 2) {
            mainMenu.select(2687017);
        }
    }


    /**
     * Подтверждение выхода (фаза 7).
     */
    public void handleExitConfirm() {
        if (cursor == 0) {
            mainMenu.select(1572888);
        } else if (cursor == 1) {
            mainMenu.select(1638425);
        }

        if (cursor == 0 && (main.pressedKeys & 0x10) > 0) {
            requestedState = 1;
            requestedSubState = 0;
            setTextureLoading(false);
            // This copies slot 0 over the board values element by element; slot 0's texturePieces must be
            // at least as long as editedProfile.texturePieces.
            for (int i = 0; i < editedProfile.texturePieces.length; i++) {
                editedProfile.texturePieces[i] = fighters[0].texturePieces[i];
            }
            refreshPending = 1;
            onPause();

            if (loadingTask != null) {
                loadingTask.cancel();
            }

            if (archive != null) {
                archive.close();
            }

            loadingTask = null;
            archive = null;
            return;
        }

        // Keys 0x40, 0x100 and 0x80 cancel the exit from either item and go back to the phase
        // saved in exitReturnPhase.
        if (cursor == 1 && (main.pressedKeys & 0x10) > 0 || (main.pressedKeys & 0x40) > 0 || (main.pressedKeys & 0x100) > 0 || (main.pressedKeys & 0x80) > 0) {
            phase = exitReturnPhase;
            cursor = 0;
            showPreview = false;
            refreshPending = 1;
        }
    }


    /**
     * Заполнение digitBuffer буквами.
     * Каждая буква записана в отдельную строку.
     */
    public void fillLetters() {
        // The buffer is cleared first so that bytes 1..4 stay zero and each entry holds a single
        // letter.
        for (int i = 0; i < digitBuffer.length; i++) {
            digitBuffer[i] = (byte)(0);
        }

        for (int p = 0; p < 26; p++) {  // Всего 26 букв
            // 65 is 'A'; with p from 0 to 25, entries 977..1002 receive 'A'..'Z'.
            char alphabet = 65;
            digitBuffer[0] = (byte)(alphabet + p);  // A, B, C, ...
            main.setText(977 + p, digitBuffer);
        }
    }


    /**
     * Ввод имени по буквам (фазы 5 и 6).
     * Сетка из 9 столбцов; строка 3 — подтверждение, строка 4 — отмена.
     */
    public void handleLetterInput() {
        int upKey = 1;
        int downKey = 2;
        int leftKey = 4;
        int rightKey = 8;

        fillLetters();

        if ((main.pressedKeys & upKey) > 0) {
            gridRow--;
            if (gridRow < 0) {
                // Rows wrap within 0..4 and columns within 0..8, giving 27 cells in rows 0..2 plus
                // the two action rows.
                gridRow = 4;
            }
        } else if ((main.pressedKeys & downKey) > 0) {
            gridRow++;
            if (gridRow > 4) {
                gridRow = 0;
            }
        }

        if ((main.pressedKeys & leftKey) > 0) {
            gridColumn--;
            if (gridColumn < 0) {
                gridColumn = 8;
            }
        } else if ((main.pressedKeys & rightKey) > 0) {
            gridColumn++;
            if (gridColumn >= 9) {
                gridColumn = 0;
            }
        }

        byte firstLetter = 65;

        // Key 0x40 leaves without copying nameEntry back, the same as choosing the cancel row.
        if ((main.pressedKeys & 0x40) > 0) {
            phase = returnPhase;
            cursor = 0;
            refreshPending = 1;
        } else if ((main.pressedKeys & 0x20) > 0 || (main.pressedKeys & 0x10) > 0) {
            // Row 3 or 4 is handled before the column test, so their actions work from any column.
            if (gridRow == 3) {
                // Подтверждение
                if (returnPhase == 0) {
                    // nameEntry is copied back only for return phase 0 (into playerName) or phase 3
                    // (into editedFinisher); any other return phase discards the edit.
                    System.arraycopy(nameEntry, 0, playerName, 0, 12);
                } else if (returnPhase == 3) {
                    System.arraycopy(nameEntry, 0, editedFinisher, 0, 12);
                }

                phase = returnPhase;
                cursor = 0;
                refreshPending = 1;
            } else if (gridRow == 4) {
                // Отмена
                phase = returnPhase;
                cursor = 0;
                refreshPending = 1;
            } else if (gridColumn == 8 && gridRow == 2) {
                // Удаление символа
                if (inputLength < 12 && nameEntry[inputLength] != 0) {
                    if (inputLength > 1) {
                        nameEntry[inputLength - 1] = 0;
                        inputLength--;
                    } else {
                        nameEntry[0] = 0;
                    }
                } else if (inputLength > 0) {
                    nameEntry[inputLength - 1] = 0;
                    inputLength--;
                } else {
                    nameEntry[0] = 0;
                }
            } else {
                // Once 12 characters are entered, further letter presses are ignored, which keeps
                // the index inside nameEntry.
                if (inputLength < 12) {
                    // The cell index becomes a letter offset: row 1, column 2 gives 'A' + 11 =
                    // 'L'.
                    nameEntry[inputLength] = (byte)(firstLetter + (gridColumn + (gridRow * 9)));
                    inputLength++;
                }
            }
        }

        // Перерисовка курсора
        if (phase == 6) {
            if (gridRow >= 0 && gridRow < 3) {
                mainMenu.select(3735609);
            } else if (gridRow == 3) {
                mainMenu.select(3801146);
            } else if (gridRow == 4) {
                mainMenu.select(3866683);
            }
        } else if (phase == 5) {
            if (gridRow >= 0 && gridRow < 3) {
                mainMenu.select(7536755);
            } else if (gridRow == 3) {
                mainMenu.select(7602292);
            } else if (gridRow == 4) {
                mainMenu.select(7667829);
            }
        }

        main.setText(1012, new String(""));
    }


    /**
     * Покадровое обновление: применяет загруженную текстуру и
     * вызывает обработчик текущей фазы.
     */
    public void updateEditor() {
        int upKey = 1;  // up

        if ((main.pressedKeys & upKey) > 0 || (main.pressedKeys & 2) > 0) {
            ratio = 0;
        }

        // The texture is applied only when the loader reports step 6. The old texture is cleared
        // from unit 0 first, then the new one is bound to unit 1 and detached from the loader.
        if (loadingTask != null) {
            if (loadingTask.getStatus() == 6) {
                setMeshTexture(editedProfile.getMesh(), null, 0);
                setMeshTexture(editedProfile.getMesh(), loadingTask.getResult(), 1);
                loadingTask.selectPieces(null, 0);
                ((Node)editedProfile.getMesh()).setRenderingEnable(true);
            }
        }

        if ((main.pressedKeys & 0x40) <= 0 && (main.pressedKeys & 0x100) <= 0) {
            // Здесь для этих клавиш ничего не делается
        }

        // Переключение по фазам
        if (phase == 0) {
            // itemCount is set from the phase each frame before the handler runs. Phase 7 is
            // skipped because it keeps the count set when the exit prompt opened.
            itemCount = 7;
            processKeys();
        } else if (phase == 1) {
            itemCount = 10;
            processMenuInput();
        } else if (phase == 2) {
            itemCount = 15;
            handleMenuSelect();
        } else if (phase == 3) {
            itemCount = 7;
            updateSelection();
        } else if (phase == 4) {
            itemCount = 3;
            handleTextField();
        } else if (phase == 5) {
            itemCount = 0;
            handleLetterInput();
        } else if (phase == 6) {
            itemCount = 0;
            handleLetterInput();
        } else if (phase == 7) {
            handleExitConfirm();
        }
    }


    public void updateCountdown() {
        // State 0 shows a fixed 5:00, and state 2 returns before the entry is written, so the last
        // text stays on screen.
        if (matchController.phase == 0) {
            // Фиксированное время 5:00
            timeText[0] = 0;
            timeText[1] = '5';
            timeText[2] = ':';
            timeText[3] = '0';
            timeText[4] = '0';
        } else {
            if (matchController.phase == 2) {
                return;
            }
            // Отсчёт 5 минут
            long MAX_PLAY_TIME = 5 * 60 * 1000L;  // 300000 мс
            long elapsed = System.currentTimeMillis() - startTime;
            // Integer division rounds the remaining time toward zero, so 299 500 ms left shows
            // 4:59.
            long remaining = (MAX_PLAY_TIME - elapsed) / 1000L;

            long minutes = remaining / 60L;
            long seconds = remaining % 60L;
            // Once the time passes 300 000 ms the remainder turns negative, and the display clamps
            // to 0:00 instead of showing negative digits.
            if (remaining < 0L) {
                minutes = 0L;
                seconds = 0L;
            }

            timeText[0] = 0;
            // Minutes are written as a single digit, which is enough because the countdown never
            // starts above 5.
            timeText[1] = (byte) (48L + minutes);  // Минуты
            timeText[2] = 58;        // Двоеточие
            if (seconds < 10L) {
                timeText[3] = 48;
                timeText[4] = (byte) (48L + seconds);
            } else {
                timeText[3] = (byte) (48L + seconds / 10L);
                timeText[4] = (byte) (48L + seconds % 10L);
            }

            // The menu is marked changed only when the shown value changes, so the screen is
            // redrawn about once a second.
            if (minutes != lastMinutes || seconds != lastSeconds) {
                mainMenu.dirty = true;
                lastMinutes = minutes;
                lastSeconds = seconds;
            }
        }

        main.setText(1012, timeText);
    }


    public void drawTimers() {
        emptyBuffer[0] = ' ';

        // comboHits is split by 10, not 60, giving two decimal digits; 37 shows as "37" and 7 as
        // " 7".
        if (fighters[playerIndex].comboActive) {
            int remaining = fighters[playerIndex].comboHits;
            int minutes = remaining / 10;
            int seconds = remaining % 10;
            // The first timer starts at byte 1 after a zero byte, while the second starts at byte
            // 0 and reuses the same headerBlock; each is sent to its entry before the buffer is
            // overwritten.
            headerBlock[0] = 0;

            if (minutes > 0) {
                headerBlock[1] = (byte)(48 + minutes);
            } else {
                headerBlock[1] = ' ';
            }

            headerBlock[2] = (byte)(48 + seconds);
            headerBlock[3] = ' ';
            main.setText(978, headerBlock);
        } else {
            // A slot without a timer shows a single space.
            main.setText(978, emptyBuffer);
        }

        if (fighters[opponentIndex].comboActive) {
            int remaining = fighters[opponentIndex].comboHits;
            int minutes = remaining / 10;
            int seconds = remaining % 10;

            if (minutes > 0) {
                headerBlock[0] = (byte)(48 + minutes);
            } else {
                headerBlock[0] = ' ';
            }

            headerBlock[1] = (byte)(48 + seconds);
            headerBlock[2] = ' ';
            main.setText(983, headerBlock);
        } else {
            main.setText(983, emptyBuffer);
        }
    }


    public void loadRecords() {
        try {
            if (this.recordStore == null) {
                openRecordStore();
            }
            // Records are read by fixed id and parsed from their decimal text; a missing or malformed
            // record throws, the catch below swallows it, and every field after it keeps its earlier
            // value.
            this.unlockedSide0 = Byte.parseByte(new String(this.recordStore.getRecord(2)));
            this.unlockedSide1 = Byte.parseByte(new String(this.recordStore.getRecord(3)));
            this.totalScore = Integer.parseInt(new String(this.recordStore.getRecord(4)));
            winCount = Byte.parseByte(new String(this.recordStore.getRecord(5)));
            this.remainingPoints = Byte.parseByte(new String(this.recordStore.getRecord(6)));
            this.playerName = this.recordStore.getRecord(7);
            this.finisherName = this.recordStore.getRecord(8);
            // Record 30 holds the language saved from this.loadedLanguage, but it is read back into
            // savedLanguage, not loadedLanguage.
            this.savedLanguage = Byte.parseByte(new String(this.recordStore.getRecord(30)));
            if (this.fighters != null) {
                System.arraycopy(this.recordStore.getRecord(9), 0, this.editedProfile.levels, 0, 5);
                System.arraycopy(this.editedProfile.levels, 0, this.fighters[0].levels, 0, 5);
                this.editedProfile.name = new byte[12];
                this.fighters[0].name = new byte[12];
                this.editedFinisher = new byte[12];
                // Each name and code copy takes exactly 12 bytes, so a stored name or code shorter
                // than 12 throws here and skips the rest of the load.
                System.arraycopy(this.playerName, 0, this.editedProfile.name, 0, 12);
                System.arraycopy(this.playerName, 0, this.fighters[0].name, 0, 12);
                System.arraycopy(this.finisherName, 0, this.editedFinisher, 0, 12);
                // Ten high-score slots use the record pairs 10..29: even id for the name, odd id for
                // the score, e.g. slot 3 uses 16 and 17.
                for (byte slot = 0; slot < 10; slot++) {
                    this.highScoreNames[slot] = new String(this.recordStore.getRecord(10 + 2 * slot));
                    this.highScores[slot] = Long.parseLong(new String(this.recordStore.getRecord(11 + 2 * slot)));
                }
                // stats are stored as a high part and a low part in two records
                byte[] highBytes = this.recordStore.getRecord(31);
                // Stats are rebuilt as high * 65536 + low, the inverse of the split in saveRecords;
                // since both parts are signed bytes, only values whose pieces fit a byte survive the
                // trip, e.g. high 2 and low 5 give 131077.
                byte[] lowBytes = this.recordStore.getRecord(32);
                for (int i = 0; i < this.fighters[0].texturePieces.length; i++) {
                    this.fighters[0].texturePieces[i] = highBytes[i] * 65536 + lowBytes[i];
                    this.editedProfile.texturePieces[i] = highBytes[i] * 65536 + lowBytes[i];
                }
            }
            this.savedStage = Byte.parseByte(new String(this.recordStore.getRecord(33)));
            this.savedSide = Byte.parseByte(new String(this.recordStore.getRecord(34)));
            this.savedLevel = Byte.parseByte(new String(this.recordStore.getRecord(35)));
            this.savedMove10 = this.loadedMove10 = Integer.parseInt(new String(this.recordStore.getRecord(36)));
            this.savedMove1 = this.loadedMove1 = Integer.parseInt(new String(this.recordStore.getRecord(37)));
            this.savedMove5 = this.loadedMove5 = Integer.parseInt(new String(this.recordStore.getRecord(38)));
            this.savedMove6 = this.loadedMove6 = Integer.parseInt(new String(this.recordStore.getRecord(39)));
            this.vibrationOn = Byte.parseByte(new String(this.recordStore.getRecord(40))) == 1;
            this.extraOptionOn = Byte.parseByte(new String(this.recordStore.getRecord(41))) == 1;
        } catch (Throwable e) {
        }
        // The store is closed even when loading failed part way, so the next access reopens it.
        closeRecordStore();
    }


    public void saveRecords() {
        try {
            if (this.recordStore == null) {
                openRecordStore();
            }
            if (this.recordStore != null) {
                // Record 1 keeps the music setting, but loadRecords never reads it back.
                writeRecord((byte) 1, new Byte(this.musicOn ? (byte) 1 : (byte) 0).toString().getBytes());
                writeRecord((byte) 2, new Byte(this.unlockedSide0).toString().getBytes());
                writeRecord((byte) 3, new Byte(this.unlockedSide1).toString().getBytes());
                writeRecord((byte) 4, Integer.toString(this.totalScore).getBytes());
                writeRecord((byte) 5, new Byte(winCount).toString().getBytes());
                writeRecord((byte) 6, new Byte(this.remainingPoints).toString().getBytes());
                writeRecord((byte) 7, this.playerName);
                writeRecord((byte) 8, this.finisherName);
                // The skills record 9 is written only when a first fighter exists; if it is skipped on
                // a first save, every later id is past the next free one and writeRecord drops them.
                if (this.fighters != null && this.fighters[0] != null) {
                    writeRecord((byte) 9, this.fighters[0].levels);
                }
                for (byte slot = 0; slot < 10; slot++) {
                    byte[] scoreBytes = new Long(this.highScores[slot]).toString().getBytes();
                    writeRecord((byte) (10 + 2 * slot), this.highScoreNames[slot].getBytes());
                    writeRecord((byte) (11 + 2 * slot), scoreBytes);
                }
                writeRecord((byte) 30, new Byte(this.loadedLanguage).toString().getBytes());
                byte[] highBytes = new byte[this.editedProfile.texturePieces.length];
                byte[] lowBytes = new byte[this.editedProfile.texturePieces.length];
                for (int i = 0; i < this.editedProfile.texturePieces.length; i++) {
                    // Only bits 16 to 23 are kept as the high part and bits 0 to 7 as the low part;
                    // bits 8 to 15 and anything above 23 are dropped, so a stat of 0x20105 is written
                    // as 2 and 5 and read back as 0x20005.
                    highBytes[i] = (byte) (this.editedProfile.texturePieces[i] >> 16);
                    lowBytes[i] = (byte) this.editedProfile.texturePieces[i];
                }
                writeRecord((byte) 31, highBytes);
                writeRecord((byte) 32, lowBytes);
                writeRecord((byte) 33, new Byte(this.savedStage).toString().getBytes());
                writeRecord((byte) 34, new Byte(this.savedSide).toString().getBytes());
                writeRecord((byte) 35, new Byte(this.savedLevel).toString().getBytes());
                writeRecord((byte) 36, Integer.toString(this.savedMove10).getBytes());
                writeRecord((byte) 37, Integer.toString(this.savedMove1).getBytes());
                writeRecord((byte) 38, Integer.toString(this.savedMove5).getBytes());
                writeRecord((byte) 39, Integer.toString(this.savedMove6).getBytes());
                writeRecord((byte) 40, new Byte(this.vibrationOn ? (byte) 1 : (byte) 0).toString().getBytes());
                writeRecord((byte) 41, new Byte(this.extraOptionOn ? (byte) 1 : (byte) 0).toString().getBytes());
                closeRecordStore();
            }
        } catch (Throwable e) {
            closeRecordStore();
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
        // defaultSubStates holds the default sub-state for each state, so state must be a valid
        // index into it.
        setState(state, defaultSubStates[state]);
    }


    public void setState(byte state, byte subState) {
        // Two transition frames are counted down on every state change.
        this.framesToSkip = 2;
        // The outgoing state and sub-state are kept before being overwritten so callers can return
        // to them.
        this.previousState = this.state;
        this.previousSubState = this.subState;
        this.state = state;
        this.requestedState = state;
        this.subState = subState;
        this.requestedSubState = subState;
        // Clearing the key state stops a key held during the change from acting on the new screen.
        this.main.keyState = this.main.pressedKeys = 0;

        if (this.mainMenu != null) {
            this.mainMenu.dirty = true;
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
                    ((Mesh) this.sceneGroup.getChild(0)).getAppearance(0).getTexture(0).setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
                    this.playerMesh.getAppearance(0).getTexture(0).setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
                    this.opponentMesh.getAppearance(0).getTexture(0).setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
                } catch (Exception e) {
                }

                this.fighters[this.playerIndex].reset();
                this.fighters[this.opponentIndex].reset();
                // The aspect ratio comes from the full screen here, while the editor below uses the
                // preview image size, so each entry resets it.
                this.gameController.camera.setPerspective(this.gameController.fov, (float) this.width / this.height, 1.0f, 32767.0f);
                this.fighters[this.playerIndex].setAnimationSpeed(42);
                this.fighters[this.opponentIndex].setAnimationSpeed(42);
                this.opponentMesh.setRenderingEnable(true);
                ((Transformable) this.fighters[this.playerIndex].getMesh()).setTranslation(0.0f, 0.0f, 0.0f);
                clearKeys();
                this.gameController.startMatch(this.fighters[this.playerIndex], this.fighters[this.opponentIndex]);
                this.cameraController.reset();
                this.cameraController.setFighter(this.fighters[this.opponentIndex]);
            } else if (this.subState == 1) {
                clearKeys();
                this.mainMenu.setSprite(this.introAnim, null);
                this.mainMenu.select(6029404);

                if (this.fighters[this.playerIndex].name == null) {
                    this.main.setText(977, 975);
                } else {
                    this.main.setText(977, new String(this.fighters[this.playerIndex].name));
                }

                this.main.setText(978, this.empty);

                if (this.fighters[this.opponentIndex].name == null) {
                    this.main.setText(982, 975);
                } else {
                    this.main.setText(982, new String(this.fighters[this.opponentIndex].name));
                }

                this.main.setText(983, this.empty);
                showHint(-1);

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
                    this.gameRunning = false;
                }
            } else if (this.subState == 2) {
                prepareResults();
                clearKeys();
                this.mainMenu.setFonts(this.titleFont, this.smallFont);
                this.mainMenu.setSprite(this.hud, null);

                if (this.gameMode == 0) {
                    if (this.side == 1) {
                        this.mainMenu.select(6094941);
                        // Each outcome text occupies four consecutive text ids, so the stage picks
                        // a block, e.g. stage 2 on a win copies ids 579 to 582.
                        copyEntryRange(977, 571 + this.stage * 4, 4);
                    } else if (this.side == 0) {
                        this.mainMenu.select(6160478);
                        copyEntryRange(977, 595 + this.stage * 4, 4);
                    }
                } else if (this.gameMode == 1) {
                    if (this.winner == 0) {
                        this.mainMenu.select(6094941);
                    } else if (this.winner == 1) {
                        this.mainMenu.select(6160478);
                    }

                    this.main.setText(977, 619);
                    this.main.setText(978, 620);
                    this.main.setText(979, this.main.format(this.main.getText(621), this.fighters[this.playerIndex].name));
                    byte[] opponentLine = this.main.format(this.main.getText(622), this.fighters[this.opponentIndex].name);
                    this.main.setText(980, this.main.concat(opponentLine, this.main.getText(623)));
                }

                if (!this.gameRunning) {
                    this.gameController.setCameraFollow(true);
                    this.gameController.startMatch(this.fighters[this.playerIndex], this.fighters[this.opponentIndex]);
                    this.cameraController.setFighter(this.fighters[this.opponentIndex]);
                    prepareFighter(this.fighters[this.playerIndex]);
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
            this.cursor = 0;

            if (this.subState == 5) {
                // The item count for sub-state 5 is computed at runtime minus linesPerPage; sub-state
                // 2 sets its own count below, and all others use the menuItemCounts table.
                this.itemCount = (short) (getEntryCount((byte) 5) - this.linesPerPage);
            } else if (this.subState != 2) {
                this.itemCount = menuItemCounts[this.subState];
            }

            if (this.subState == 0) {
                resetMenu();
                initMainMenu();
                showMenu();

                if (this.gmgSelected) {
                    this.mainMenu.select(7012459);
                } else {
                    this.mainMenu.select(6553700);
                }

                if (this.gmgSelected) {
                    this.main.setText(977, this.gameLinkName);
                    this.main.setText(978, this.gameLinkLines[0]);
                    this.main.setText(979, this.gameLinkLines[1]);
                }

                this.cursor = 0;
            } else if (this.subState != 1) {
                if (this.subState == 2) {
                    this.freePoints = this.remainingPoints;
                    this.cursor = 0;
                    this.phase = 0;

                    // Only the first five of the six edit values are cleared.
                    for (int i = 0; i < 5; i++) {
                        this.pendingPoints[i] = 0;
                    }
                    // The Moves screen starts from the saved move choices.
                    this.move1Choice = this.savedMove1;
                    this.move5Choice = this.savedMove5;
                    this.move6Choice = this.savedMove6;
                    this.move10Choice = this.savedMove10;

                    if (this.fighters[0].name != null) {
                        try {
                            // Failure while copying the name or code is ignored so the editor still
                            // opens.
                            System.arraycopy(this.fighters[0].name, 0, this.playerName, 0, 12);
                            System.arraycopy(this.finisherName, 0, this.editedFinisher, 0, 12);
                        } catch (Throwable e) {
                        }
                    }

                    if (this.loadingTask == null) {
                        this.loadingTask = new LoadingTask();
                    }

                    if (this.archive == null) {
                        this.archive = new Archive();
                    }

                    loadEditor();
                    setTextureLoading(true);
                    this.itemCount = 8;
                    this.playerMesh.setOrientation(90.0f, 1.0f, 0.0f, 0.0f);
                    this.gameController.camera.setPerspective(this.gameController.fov, (float) this.bufferImage.getWidth() / this.bufferImage.getHeight(), 1.0f, 32767.0f);

                    // An index of -1 means no fighter in that slot; each model is detached before
                    // adding so it never has two parents in the scene graph.
                    if (this.playerIndex != -1 && this.fighters[this.playerIndex].getMesh() != null) {
                        Prepare3d.detach(this.fighters[this.playerIndex].getMesh());
                        this.sceneGroup.addChild(this.fighters[this.playerIndex].getMesh());
                        this.fighters[this.playerIndex].animator.play(63526861290386L);
                        this.fighters[this.playerIndex].updateAnimation();
                    }

                    if (this.opponentIndex != -1 && this.fighters[this.opponentIndex].getMesh() != null) {
                        Prepare3d.detach(this.fighters[this.opponentIndex].getMesh());
                        this.sceneGroup.addChild(this.fighters[this.opponentIndex].getMesh());
                        this.fighters[this.opponentIndex].updateAnimation();
                    }

                    try {
                        ((Mesh) this.sceneGroup.getChild(0)).getAppearance(0).getTexture(0).setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_LINEAR);
                        this.playerMesh.getAppearance(0).getTexture(0).setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_LINEAR);
                    } catch (Exception e) {
                    }

                    // upper half of the packed stat
                    this.statPoints = (this.editedProfile.texturePieces[10] & ~0xffff) >> 16;
                    this.editedProfile.setAnimationSpeed(42);
                    this.editedProfile.animator.play(63526861290386L);
                    this.editedProfile.setMesh(this.playerMesh);
                    this.editedProfile.updateAnimation();
                    this.opponentMesh.setRenderingEnable(false);
                    refreshTexture();
                } else if (this.subState == 3) {
                    // 692 and 693 are the on and off labels
                    int musicText = (!this.musicOn && !this.musicOverride) ? 693 : 692;
                    this.main.setText(977, musicText);
                    this.main.setText(978, this.vibrationOn ? 692 : 693);
                    this.main.setText(979, this.extraOptionOn ? 692 : 693);
                    // Language names follow 694 in order, so the language is used as an offset.
                    this.main.setText(980, 694 + this.loadedLanguage);
                } else if (this.subState == 19) {
                    this.freePoints = this.remainingPoints;
                } else if (this.subState == 4) {
                    setValue(this.cursor);
                } else if (this.subState == 5) {
                    fillRowRange(this.cursor);
                } else if (this.subState == 6) {
                    initOptionsMenu();
                    this.cursor = 1;
                } else if (this.subState == 11) {
                    this.cursor = 1;
                } else if (this.subState != 8) {
                    if (this.subState == 10) {
                        this.mainMenu.select(0);
                        this.cursor = 0;
                    } else if (this.subState == 13) {
                        this.cursor = 0;
                    } else if (this.subState == 14) {
                        this.cursor = 0;
                    } else if (this.subState == 28) {
                        this.cursor = 0;
                    } else if (this.subState == 21) {
                        this.cursor = 1;
                    } else if (this.subState != 30) {
                        if (this.subState == 26) {
                            fillScoreEntries();
                        } else if (this.subState == 22) {
                            this.mainMenu.setSprite(this.mainAnim, null);
                            this.mainMenu.setFonts(this.titleFont, this.smallFont);
                            this.mainMenu.setActive(true);
                            insertScore(timeBonus());
                            // A win adds an unlock point only for the first player slot, only once until
                            // the next match start clears winCounted, and only while winCount is below
                            // 30.
                            if (this.playerIndex == 0 && !winCounted && winCount < 30) {
                                winCounted = true;
                                this.remainingPoints++;
                                winCount++;
                            }
                        } else if (this.subState == 27) {
                            this.mainMenu.setSprite(this.mainAnim, null);
                            this.mainMenu.setFonts(this.titleFont, this.smallFont);
                            this.mainMenu.setActive(true);
                            insertScore(timeBonus());
                            if (this.playerIndex == 0 && !winCounted && winCount < 30) {
                                winCounted = true;
                                this.remainingPoints++;
                                winCount++;
                            }
                        } else if (this.subState == 23) {
                            this.mainMenu.setSprite(this.mainAnim, null);
                            this.mainMenu.setFonts(this.titleFont, this.smallFont);
                            this.mainMenu.setActive(true);
                            if (this.gameController.result == 1) {
                                this.main.setText(977, 283);
                            } else if (this.gameController.result == 3) {
                                this.main.setText(977, 285);
                            } else if (this.gameController.result == 2) {
                                this.main.setText(977, 283);
                            } else {
                                this.main.setText(977, 283);
                            }
                            this.mainMenu.select(6422626);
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
            this.fighters[this.playerIndex].setMesh(this.playerMesh);
            this.fighters[this.opponentIndex].setMesh(this.opponentMesh);
            this.cameraController.setFighter(this.fighters[this.opponentIndex]);
            this.gameController.startMatch(this.fighters[this.playerIndex], this.fighters[this.opponentIndex]);
            this.cameraController.reset();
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

        reset();
        // Saving right after reset recreates the store with default values, so later loads find
        // every record.
        saveRecords();
        leaveMatch();
    }


    /**
     * Back to the main menu with the match cleared; the saved progress stays.
     */
    public void leaveMatch() {
        this.requestedState = 1;
        this.requestedSubState = 0;
        this.gameOver = false;
        // The target state points at the main menu, so the reset takes effect on the next state
        // change.
        this.gameController.reset();
    }


    /**
     * Detaches the piece, resets its transform and freezes its animator, then starts scripted
     * keyframe tracks on the camera and the board group.
     */
    public void prepareFighter(Channel piece) {
        hideSprites();
        Prepare3d.detach(piece.getMesh());
        ((Transformable) piece.getMesh()).setTranslation(0.0F, 0.0F, 0.0F);
        ((Transformable) piece.getMesh()).setOrientation(0.0F, 1.0F, 1.0F, 1.0F);
        ((Node) piece.getMesh()).setRenderingEnable(true);
        piece.animator.pose(92161408263693L);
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
        setNodeAnimation(gameController.camera, posKeys, scaleKeys, times, KeyframeSequence.LINEAR);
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
        Prepare3d.detach(boardGroup);
        setNodeAnimation(boardGroup, posKeys2, rotationKeys2, times2, KeyframeSequence.LINEAR);
        // Records when the tracks started and restarts the frame count, so elapsed time is
        // measured from here.
        cameraStartTime = System.currentTimeMillis();
        cameraFrame = 0;
    }


    /**
     * State 0 opens the pause menu. State 1 jumps to state 4 with the current sub-state, but not
     * while an openPauseMenu pause is still active.
     */
    public void pause() {
        stopAll();
        stopPlayer();
        started = true;
        if (state == 0) {
            openPauseMenu();
        }
        if (state == 1 && !matchPaused) {
            requestedState = 4;
            requestedSubState = subState;
            setState(requestedState, requestedSubState);
        }
    }


    /**
     * Opens the menu and, only for state 0 with sub-state 1 or 2, pauses both controllers. Any
     * other combination only sets failed.
     */
    public void openPauseMenu() {
        mainMenu.setSprite(mainAnim, null);
        mainMenu.setFonts(titleFont, smallFont);
        mainMenu.setActive(true);
        stopPlayer();
        if (state == 0 && (subState == 1 || subState == 2)) {
            // state and subState are saved here so resumeGame can put them back into requestedState
            // and requestedSubState once the pause ends.
            pausedState = state;
            pausedSubState = subState;
            requestedState = 1;
            requestedSubState = 8;
            gameController.setPaused(true);
            cameraController.setPaused(true);
            pauseTime = System.currentTimeMillis();
            matchPaused = true;
        } else {
            failed = true;
        }
    }


    /**
     * Does nothing unless openPauseMenu paused the game. It restores the saved state, unpauses
     * both controllers and then picks the hint for the current situation.
     */
    public void resumeGame() {
        if (matchPaused) {
            requestedState = pausedState;
            requestedSubState = pausedSubState;
            // A saved state of 0 swaps the menu panel to the HUD before resuming.
            if (requestedState == 0) {
                mainMenu.setSprite(hud, null);
                mainMenu.setFonts(titleFont, smallFont);
                mainMenu.setActive(true);
            }
            gameRunning = true;
            gameController.setPaused(false);
            cameraController.setPaused(false);
            matchPaused = false;
            chooseAction();
        }
    }


    /**
     * In phase 0 this steps the cursor one column and enters stage state 2. In phase 1 it releases
     * the players and reloads music instead.
     */
    public void startNextMatch() {
        if (gameMode == 0) {
            stage = (byte) (stage + 1);
            // unlockedSide0 and unlockedSide1 hold the furthest column reached by side 0 and side
            // 1. They only grow, so going back never hides cards again.
            if (side == 0 && unlockedSide0 < stage) {
                unlockedSide0 = stage;
            } else if (side == 1 && unlockedSide1 < stage) {
                unlockedSide1 = stage;
            }
            // This must run after unlockedSide0 or unlockedSide1 is raised, or the card just
            // reached would stay hidden.
            markReachable();
            // The sixth column of each row turns on noRulesMode. For example, stage 5 or 11 gives
            // true, and stage 4 gives false.
            if (stage % 6 == 5) {
                gameController.noRulesMode = true;
            } else {
                gameController.noRulesMode = false;
            }
            // ladderOpponents is read as rows of 6 per side, so side 1 with stage 2 reads entry 8.
            // Going past a row's end reads into the next row or past the array.
            opponentIndex = ladderOpponents[(stage) + side * (6)];
            attempts = 0;
            hits = 0;
            requestedState = 2;
            requestedSubState = -1;
            stageStartTime = System.currentTimeMillis();
            // The start level comes from stageLevels, which must have an entry for every
            // stage that can be reached.
            startLevel = stageLevels[stage];
        } else if (gameMode == 1) {
            requestedSubState = 16;
            releasePlayers();
            loadMusicPlayer();
        }
    }


    /**
     * Resets the 13 reveal flags and then marks as revealed every card a side has reached. Row 0
     * of ladderOpponents covers entries 0..5 and row 1 covers entries 6..11. unlockedFighters
     * needs at least 13 entries, and every ladderOpponents value must be a valid index into it.
     */
    public void markReachable() {
        for (int i = 0; i < 13; i++) {
            unlockedFighters[i] = false;
        }
        // Only the first unlockedSide0 cards of side 0 are revealed. Because this loop uses "<",
        // the card at unlockedSide0 itself is not revealed here.
        for (int i = 0; i < unlockedSide0; i++) {
            unlockedFighters[ladderOpponents[0 + i]] = true;
        }
        for (int i = 0; i < unlockedSide1; i++) {
            unlockedFighters[ladderOpponents[6 + i]] = true;
        }
        // The first card of each row and entry 0 are always revealed, even when unlockedSide0 and
        // unlockedSide1 are both 0.
        unlockedFighters[ladderOpponents[0]] = true;
        unlockedFighters[ladderOpponents[6]] = true;
        unlockedFighters[0] = true;
    }


    /**
     * The name of the player's slot is always refreshed. After that, repeating the current index
     * changes nothing, and the menu is only marked dirty on a real change.
     */
    public void showHint(int i) {
        this.main.setText(977, this.fighters[this.playerIndex].name);
        // -1 clears slots 979 to 981
        if (i == -1) {
            this.selectedIndex = -1;
            this.main.setText(979, this.emptyBuffer);
            this.main.setText(980, this.emptyBuffer);
            this.main.setText(981, this.emptyBuffer);
        } else if (i == this.selectedIndex) {
        } else {
            this.selectedIndex = i;
            this.mainMenu.dirty = true;
            // An index outside btpData clears all three lines and resets selectedIndex to -1, the
            // same as passing -1.
            if (this.selectedIndex < 0 || this.selectedIndex >= this.main.btpData.length) {
                this.selectedIndex = -1;
                this.main.setText(979, this.emptyBuffer);
                this.main.setText(980, this.emptyBuffer);
                this.main.setText(981, this.emptyBuffer);
                return;
            }
            // The two lines show text selectedIndex and selectedIndex + 1, so both indices must
            // exist in the text bank.
            if (this.extraOptionOn) {
                this.main.setText(979, this.selectedIndex);
                this.main.setText(980, this.selectedIndex + 1);
            } else {
                this.main.setText(979, this.emptyBuffer);
                this.main.setText(980, this.emptyBuffer);
            }
            // While either slot is in state 18 or minigame is 1, line 981 keeps its previous
            // text instead of being updated.
            if (this.fighters[this.opponentIndex].state == 18 || this.fighters[this.playerIndex].state == 18 || this.gameController.minigame == 1) {
                return;
            }
            if (i == 559) {
                this.main.setText(981, 895);
            } else if (i == 560) {
                this.main.setText(981, 896);
            } else if (i == 555) {
                this.main.setText(981, 893);
            } else if (i == 557) {
                this.main.setText(981, 894);
            } else if (i == 549) {
                this.main.setText(981, 892);
            } else if (i == 565) {
                this.main.setText(981, 890);
            } else if (i == 563) {
                this.main.setText(981, 889);
            } else if (i == 567) {
                this.main.setText(981, 891);
            } else if (i == 527) {
                this.main.setText(981, 897);
            } else {
                // Any index without a matching entry shows a single space on line 981 rather than
                // an empty buffer.
                this.main.setText(981, " ");
            }
        }
    }


    /**
     * The checks run in priority order: a state of 18 on either unit or a subState of 10 first,
     * then a pending action, then the fighter's own state, and last the position rules. The first
     * match decides the hint.
     */
    public void chooseAction() {
        Channel fighter = this.gameController.fighters[0];
        Channel opponent = this.gameController.fighters[1];
        byte state = fighter.state;
        byte opponentState = opponent.state;
        byte subState = fighter.moveIndex;
        // State 18 on either unit clears the hint before minigame is even read.
        if (state == 18 || opponentState == 18) {
            showHint(-1);
            return;
        }
        if (subState == 10) {
            showHint(-1);
            return;
        }
        // minigame 2 picks its hint by holder and then by the fighter's facing
        // direction.
        if (this.gameController.minigame == 2) {
            if (this.gameController.holder == 0) {
                showHint(537);
                return;
            } else if (fighter.facing == -1) {
                showHint(541);
                return;
            } else {
                showHint(539);
                return;
            }
        } else if (this.gameController.minigame == 1) {
            if (this.gameController.pinned == 0) {
                showHint(535);
                return;
            } else {
                showHint(-1);
                return;
            }
        } else if (state == 9) {
            showHint(543);
            return;
        } else if (state == 15) {
            showHint(551);
            return;
        } else if (state == 4) {
            // State 4 returns without calling showHint, so the hint currently shown stays
            // on screen.
            return;
        } else {
            if (state == 10 || state == 14) {
                byte distance = this.gameController.distanceLevel((byte) 0, (byte) 1, (byte) 0);
                short x = fighter.pos[0];
                short y = fighter.pos[1];
                if (this.gameController.noRulesMode && fighter.holdingItem) {
                    // "Near the edge" means within 1 unit of the lane 0 edge at the fighter's y.
                    // This test also requires inRing.
                    if (fighter.inRing && (x <= GameController.leftEdge(y, (byte) 0) + 1 || x >= GameController.rightEdge(y, (byte) 0) - 1)) {
                        showHint(555);
                        return;
                    } else if (Math.abs(GameController.leftEdge(y, (byte) 1) - x) >= 1 && Math.abs(GameController.rightEdge(y, (byte) 1) - x) >= 1) {
                        showHint(561);
                        return;
                    } else if (y <= -29 || y >= 29) {
                        showHint(-1);
                        return;
                    } else {
                        showHint(557);
                        return;
                    }
                } else if (fighter.lyingDown) {
                    showHint(553);
                    return;
                } else if (fighter.busy) {
                    showHint(551);
                    return;
                } else if (opponent.busy && distance <= 1) {
                    showHint(569);
                    return;
                } else if (opponent.lyingDown && distance <= 1 && !fighter.lyingDown) {
                    // The hint depends on which side of the lying opponent the fighter stands,
                    // judged against the opponent's facing. Hint 565 also needs inRing.
                    if (opponent.facing == 1) {
                        if (fighter.pos[0] > opponent.pos[0]) {
                            if (fighter.inRing) {
                                showHint(565);
                                return;
                            }
                            return;
                        } else if (this.gameController.noRulesMode || fighter.inRing) {
                            showHint(563);
                            return;
                        } else {
                            showHint(-1);
                            return;
                        }
                    } else if (fighter.pos[0] < opponent.pos[0]) {
                        if (fighter.inRing) {
                            showHint(565);
                            return;
                        }
                        return;
                    } else if (this.gameController.noRulesMode || fighter.inRing) {
                        showHint(563);
                        return;
                    } else {
                        showHint(-1);
                        return;
                    }
                } else {
                    if (this.gameController.noRulesMode && !fighter.holdingItem) {
                        if (this.gameController.findNearbyItem((byte) 0) != -1) {
                            showHint(559);
                            return;
                        }
                    }
                    // Hint 567 is shown only when the distance exactly equals the range of move 9
                    // and power is at least 250. With lower power, hint 527 is shown only if the
                    // opponent is not lying down.
                    if (distance == getAttack(fighter.moves[9]).range) {
                        if (fighter.power >= 250) {
                            showHint(567);
                            return;
                        } else if (!opponent.lyingDown) {
                            showHint(527);
                            return;
                        } else {
                            return;
                        }
                    } else if (fighter.inRing && (x <= GameController.leftEdge(y, (byte) 0) + 1 || x >= GameController.rightEdge(y, (byte) 0) - 1)) {
                        // At y of exactly -23 or 23, an edge position shows 549 instead of 555.
                        if (y == -23 || y == 23) {
                            showHint(549);
                            return;
                        }
                        showHint(555);
                        return;
                    } else if (Math.abs(GameController.leftEdge(y, (byte) 1) - x) > 1 && Math.abs(GameController.rightEdge(y, (byte) 1) - x) > 1) {
                        // Hint 525 needs the distance to be at least the range of move 7 and the
                        // opponent not to be lying down.
                        if (distance >= getAttack(fighter.moves[7]).range) {
                            if (!opponent.lyingDown) {
                                showHint(525);
                                return;
                            }
                            showHint(-1);
                            return;
                        }
                        showHint(-1);
                        return;
                    } else if (y > -29 && y < 29) {
                        showHint(557);
                        return;
                    } else {
                        showHint(-1);
                        return;
                    }
                }
            } else if (state == 7) {
                showHint(533);
                return;
            } else if (state == 12) {
                return;
            } else {
                showHint(-1);
            }
        }
    }

    /**
     * Runs one step of the staged resource loading.
     * @return true while there was a step to run
     */
    public boolean loadNextStep()
    {
        boolean result = true;
        // Steps 1 and 6 do no work but still advance loadStep. Most steps swallow their
        // exceptions, so later steps may see null meshes.
        if(loadStep == 0)
        {
            initRecords();
            initCamera();
        } else
        if(loadStep != 1)
        {
            if(loadStep == 2)
            {
                int width = main.canvasWidth;
                int height = main.canvasHeight;
                if(width > 176)
                    width = 176;
                if(height > 220)
                    height = 220;
                // The panel is sized from the canvas clamped to 176x220, minus fixed margins:
                // 176x220 gives 68x141. A smaller canvas can make the width zero or negative, and
                // createImage then throws.
                bufferImage = Image.createImage(width - 4 - 104, height - 46 - 33);
                backGraphics = bufferImage.getGraphics();
                // Unlike the panel, this strip uses the full unclamped canvas width.
                overlayImage = Image.createImage(main.canvasWidth, main.canvasHeight - 46 - 33);
                overlayGraphics = overlayImage.getGraphics();
            } else
            if(loadStep == 3)
            {
                try
                {
                    arenaMesh = (Mesh)Loader.load("/WWE_Set.m3g")[0];
                } catch(Exception exception) { }
            } else
            if(loadStep == 4)
            {
                try
                {
                    canMesh = (Mesh)Loader.load("/tCanAnim.m3g")[0];
                } catch(Exception exception) { }
            } else
            if(loadStep == 5)
            {
                try
                {
                    chairMesh = (Mesh)Loader.load("/ChairAnim.m3g")[0];
                } catch(Exception exception) { }
            } else
            if(loadStep != 6)
            {
                if(loadStep == 7)
                {
                    try
                    {
                        if(bgPieces == null)
                            bgPieces = new SpriteLoader();
                        bgPieces.open("/BG.bsv2config", "/BG.bsv2piece");
                        AnimationData animation = new AnimationData("/BG.bsv2anim");
                        bgPieces.setAnimation(animation);
                        int data[] = new int[bgPieces.getPieceCount()];
                        bgPieces.selectPieces(data);
                    } catch(Exception exception) { }
                } else
                if(loadStep == 8)
                {
                    try
                    {
                        // Must run after steps 3 to 7. Every slot-0 texture is cleared before slot
                        // 2, 3 or 4 of the shared piece texture is set, and the pieces are
                        // released only after all three meshes take the texture.
                        Object texture = bgPieces.createImage((byte)1);
                        setMeshTexture(arenaMesh, null, 0);
                        setMeshTexture(arenaMesh, texture, 2);
                        setMeshTexture(chairMesh, null, 0);
                        setMeshTexture(chairMesh, texture, 3);
                        setMeshTexture(canMesh, null, 0);
                        setMeshTexture(canMesh, texture, 4);
                        bgPieces.release();
                    } catch(Exception exception) { }
                } else
                if(loadStep == 9)
                {
                    try
                    {
                        playerMesh = (Mesh)Loader.load("/WWE_MeshSkel_HighResUV.m3g")[0];
                        bodyMesh = boardMesh = playerMesh;
                        ModelUtil.prepareMesh(playerMesh);
                    } catch(Exception exception) { }
                } else
                if(loadStep == 10)
                {
                    try
                    {
                        opponentMesh = (Mesh)Loader.load("/WWE_MeshSkel_HighResUV.m3g")[0];
                        headMesh = opponentMesh;
                        ModelUtil.prepareMesh(opponentMesh);
                    } catch(Exception exception) { }
                } else
                if(loadStep == 11)
                {
                    initRigs();
                } else
                if(loadStep == 12)
                {
                    buildCrowd();
                } else
                if(loadStep == 13)
                {
                    buildLights();
                } else
                if(loadStep == 14)
                {
                    buildCameras();
                } else
                if(loadStep == 15)
                {
                    try
                    {
                        skeletonAnimation = (Group)Loader.load("/WWE_SkelAnimation_HighResUV.m3g")[0];
                    } catch(Exception exception) { }
                } else
                if(loadStep == 16)
                {
                    ModelUtil.bindAnimation(skeletonAnimation,
                            (Group)((SkinnedMesh)playerMesh).getSkeleton().find(skeletonAnimation.getUserID()),
                            new AnimationController());
                } else
                if(loadStep == 17)
                {
                    ModelUtil.bindAnimation(skeletonAnimation,
                            (Group)((SkinnedMesh)opponentMesh).getSkeleton().find(skeletonAnimation.getUserID()),
                            new AnimationController());
                    // Both skeletons are bound only after step 15 has loaded the animation group.
                    // The reference is dropped after the second bind, so steps 16 and 17 cannot be
                    // repeated.
                    skeletonAnimation = null;
                } else
                if(loadStep == 18)
                {
                    try
                    {
                        sparkImage = new Image2D(Image2D.RGBA, Image.createImage("/sparks.png"));
                    } catch(Exception exception) { }
                } else
                {
                    result = false;
                }
            }
        }
        // A finished sequence returns false and leaves loadStep unchanged, so further calls keep
        // returning false.
        if(result)
            loadStep++;
        return result;
    }


    // Intentionally does nothing.
    public void setValue(short s)
    {
    }


    public final void copyEntryRange(int dst, int src, int count)
    {
        // Copies count consecutive entries from src onward into dst onward, one by one in ascending
        // order.
        for(int n = 0; n < count; n++)
            main.setText(dst + n, src + n);

    }


    public final void fillRowRange(short start)
    {
        int first = start;
        int base = 977;
        for(int row = 0; row < linesPerPage; row++)
            main.setText(base + row, first + row);

        // Entries 977 onward take linesPerPage copied entries, and the rest up to 24 are blanked.
        for(int row = linesPerPage; row < 24; row++)
            main.setText(base + row, blankEntry);

    }


    public final void setFrameSet(byte frame)
    {
        int i = 0;
        int j = 0;
        int k = 0;
        if(frame == 0)
        {
            i = 186;
            j = 187;
            k = 188;
        }
        else
        if(frame == 1)
        {
            i = 189;
            j = 190;
            k = 191;
        }
        else
        if(frame == 2)
        {
            i = 192;
            j = 193;
            k = 194;
        }
        // Any frame value other than 0, 1 or 2 copies entry 0 into all three slots.
        main.setText(994, i);
        main.setText(993, j);
        main.setText(992, k);
    }


    public final void hideSprites()
    {
        for(int i = 0; i < spriteTotal; i++)
        {
            Sprite3D sprite3d = (Sprite3D)spriteList.elementAt(i);
            long particle[] = (long[])sprite3d.getUserObject();
            sprite3d.setRenderingEnable(false);
            particle[0] = 0L;
        }

    }


    public final void updateSparks()
    {
        long now = System.currentTimeMillis();
        boolean spawnAllowed = now - lastSparkTime < minDelayMs && System.currentTimeMillis() - cameraStartTime < 2000L;
        boolean toLeft = true;
        int maxSpawns = 20;
        int spawned = 0;
        // Every 1200 ms within the first 2 s, the spawn point moves through three positions. Index
        // 2 keeps the previous position, because no case assigns it.
        if(now - lastSpawnTime > spawnIntervalMs && System.currentTimeMillis() - cameraStartTime < 2000L)
        {
            cameraMoved = true;
            cameraIndex++;
            if(cameraIndex > 2)
                cameraIndex = 0;
            if(cameraIndex == 0)
                cameraPos = (new float[] {
                    -0F, -5.306F, -121.018F
                });
            else
            if(cameraIndex == 1)
                cameraPos = (new float[] {
                    0.0F, -5.306F, -92F
                });
            lastSparkTime = now;
            lastSpawnTime = now;
        }
        for(int index = 0; index < spriteTotal; index++)
        {
            Sprite3D sprite3d = (Sprite3D)spriteList.elementAt(index);
            long particle[] = (long[])sprite3d.getUserObject();
            int age = 0;
            int cell = 0;
            // A zero start time marks a free slot. Spawning also needs spawnAllowed, which only holds
            // within 800 ms of the last burst and within 2 s of cameraStartTime, and at most 20 new
            // sparks start per call.
            if(particle[0] == 0L)
            {
                if(spawnAllowed && spawned < maxSpawns)
                {
                    activeSprites++;
                    particle[0] = now;
                    boolean fast = random.nextInt() > 0xfffff;
                    if(fast)
                        particle[1] = 50L;
                    else
                        particle[1] = 20L;
                    particle[2] = random.nextInt() % 100;
                    particle[3] = Math.abs(random.nextInt() % 100);
                    particle[4] = random.nextInt() % 100;
                    // Toggles on every spawn so new sparks alternate between 12 units right and 12
                    // units left of cameraPos.
                    toLeft = toLeft != true;
                    if(toLeft)
                        sprite3d.setTranslation(cameraPos[0] + -12F, cameraPos[1], cameraPos[2]);
                    else
                        sprite3d.setTranslation(cameraPos[0] + 12F, cameraPos[1], cameraPos[2]);
                    if(fast)
                        sprite3d.setRenderingEnable(true);
                    else
                        sprite3d.setRenderingEnable(true);
                    spawned++;
                }
            } else
            {
                long born = particle[0];
                age = (int)(now - born);
                // Each 75 ms advances one 11-pixel-wide cell of the sprite strip, capped at cell
                // 8. For example, 200 ms gives 200/75+1 = 3, so the crop starts at x = 22.
                cell = age / 75 + 1;
                if(cell > 8)
                    cell = 8;
                sprite3d.setCrop((cell < 0 ? 0 : cell - 1) * 11, 0, 11, 22);
                float scale = (float)particle[1] / 10F;
                float dx = ((float)particle[2] / 800F) * scale;
                float dy = ((float)particle[3] / 100F + 0.5F) * scale;
                float dz = scale * ((float)particle[4] / 800F);
                sprite3d.translate(dx, dy, dz);
                // Lowering the vertical term by 10 each frame makes the spark rise, slow and then
                // fall.
                particle[3] -= 10L;
                // Sparks with the larger speed (50) live 800 ms and the slower ones (20) live 400
                // ms before the slot is freed.
                if(now - born > (particle[1] != 20L ? 800 : 400))
                {
                    activeSprites--;
                    particle[0] = 0L;
                    sprite3d.setRenderingEnable(false);
                }
            }
            sprite3d.setUserObject(particle);
        }

    }


    public final void eulerToQuat(float[] euler, float[] out)
    {
        double c1 = Math.cos((euler[1] * 3.1415926535897931D) / 180D);
        double s1 = Math.sin((euler[1] * 3.1415926535897931D) / 180D);
        double c2 = Math.cos((euler[2] * 3.1415926535897931D) / 180D);
        double s2 = Math.sin((euler[2] * 3.1415926535897931D) / 180D);
        double c3 = Math.cos((euler[0] * 3.1415926535897931D) / 180D);
        double s3 = Math.sin((euler[0] * 3.1415926535897931D) / 180D);
        // Builds the quaternion from degrees, with euler[1] and euler[2] as the first two rotation
        // angles and euler[0] as the third; out is x, y, z, w. All zeros gives w = sqrt(4)/2 = 1
        // and x = y = z = 0. The other three components divide by 4w, so a rotation that drives w
        // to zero gives infinite or NaN values.
        out[3] = (float)(Math.sqrt(1.0D + (c1 * c2) + (c1 * c3) - (s1 * s2 * s3) + (c2 * c3)) / 2D);
        double w4 = 4D * out[3];
        out[0] = (float)(((c2 * s3) + (c1 * s3) + (s1 * s2 * c3)) / w4);
        out[1] = (float)(((s1 * c2) + (s1 * c3) + (c1 * s2 * s3)) / w4);
        out[2] = (float)(((-s1 * s3) + (c1 * s2 * c3) + s2) / w4);
    }


    public final void setNodeAnimation(Node target, float[][] trans, float[][] rot, int[] frames, int interpolation)
    {
        try
        {
            // The length check throws into its own catch, so mismatched arrays are not rejected
            // here. The loops below index trans, rot and frames by frames.length, and rot is used
            // even when trans is null.
            if(trans != null && (trans.length != rot.length || trans.length != frames.length))
                throw new IllegalArgumentException();
        } catch(Exception exception)
        {
        }
        if(target == null)
            return;
        // The position and orientation tracks share one controller so they stay in step.
        AnimationController animctrl = new AnimationController();
        animTrackCount = 0;
        // Clears every existing track before adding new ones, so repeated calls replace the
        // animation rather than stacking tracks on the target.
        while(target.getAnimationTrackCount() > 0) 
            target.removeAnimationTrack(target.getAnimationTrack(0));
        if(trans != null)
        {
            keyframesMain = new KeyframeSequence(trans.length, 3, interpolation);
            for(int k = 0; k < frames.length; k++)
                keyframesMain.setKeyframe(k, frames[k], trans[k]);

            // The duration and valid range come from the last frame time, so frames must be in
            // ascending order and non-empty.
            keyframesMain.setDuration(frames[frames.length - 1]);
            keyframesMain.setValidRange(0, frames.length - 1);
            keyframesMain.setRepeatMode(KeyframeSequence.CONSTANT);
            animTrack = new AnimationTrack(keyframesMain, AnimationTrack.TRANSLATION);
            animTrack.setController(animctrl);
            target.addAnimationTrack(animTrack);
        }
        if(rot != null)
        {
            // A four-component orientation sequence cannot use SPLINE, so it is swapped for SQUAD;
            // other modes pass through unchanged.
            if(interpolation == KeyframeSequence.SPLINE)
                interpolation = KeyframeSequence.SQUAD;
            rotKeys = new KeyframeSequence(rot.length, 4, interpolation);
            float fQuat[] = new float[4];
            for(int l = 0; l < frames.length; l++)
            {
                eulerToQuat(rot[l], fQuat);
                rotKeys.setKeyframe(l, frames[l], fQuat);
            }

            rotKeys.setDuration(frames[frames.length - 1]);
            rotKeys.setValidRange(0, frames.length - 1);
            rotKeys.setRepeatMode(KeyframeSequence.CONSTANT);
            rotTrack = new AnimationTrack(rotKeys, AnimationTrack.ORIENTATION);
            rotTrack.setController(animctrl);
            target.addAnimationTrack(rotTrack);
        }
    }


    public final void initRigs()
    {
        itemModels = new Screen[2];
        itemModels[0] = new Screen();
        currentItem = itemModels[0];
        currentItem.kind = 0;
        currentItem.otherKind = 1;
        currentItem.mesh = chairMesh;
        currentItem.node.addChild(chairMesh);
        currentItem.animator.setMesh(chairMesh);
        itemModels[1] = new Screen();
        currentItem = itemModels[1];
        currentItem.kind = 1;
        currentItem.otherKind = 0;
        currentItem.mesh = canMesh;
        currentItem.node.addChild(canMesh);
        currentItem.animator.setMesh(canMesh);
        // Both rigs get the same eleven constant values.
        itemAnimations = new long[2][11];
        itemAnimation = itemAnimations[0];
        itemAnimation[0] = 38830799332594L;
        itemAnimation[1] = 2143188681537L;
        itemAnimation[2] = 36863704310609L;
        itemAnimation[3] = 281676840239526L;
        itemAnimation[4] = 281676840239526L;
        itemAnimation[5] = 49211735289484L;
        itemAnimation[6] = 44555990739579L;
        itemAnimation[7] = 5905580033416L;
        itemAnimation[8] = 40621800695443L;
        itemAnimation[9] = 40621800695443L;
        itemAnimation[10] = 42408507091079L;
        itemAnimation = itemAnimations[1];
        itemAnimation[0] = 38830799332594L;
        itemAnimation[1] = 2143188681537L;
        itemAnimation[2] = 36863704310609L;
        itemAnimation[3] = 281676840239526L;
        itemAnimation[4] = 281676840239526L;
        itemAnimation[5] = 49211735289484L;
        itemAnimation[6] = 44555990739579L;
        itemAnimation[7] = 5905580033416L;
        itemAnimation[8] = 40621800695443L;
        itemAnimation[9] = 40621800695443L;
        itemAnimation[10] = 42408507091079L;
    }


    // Draws nothing and always reports false.
    public boolean paintOverlay(Graphics graphics)
    {
        return false;
    }


    public final void initMenu()
    {
        if(pauseMenu != null)
            return;
        try
        {
            if(storeCreated)
            {
                firstRunState = 0;
                menuIndex = 0;
                menuSize = 5;
            } else
            {
                firstRunState = 1;
                menuSize = 2;
                try
                {
                    // Record 1 holds the music setting as decimal text; "1" means true. A missing
                    // or bad record keeps the current musicOn value.
                    openRecordStore();
                    byte record[] = recordStore.getRecord(1);
                    byte value = Byte.parseByte(new String(record));
                    musicOn = value == 1 ? true : false;
                }
                catch(Throwable throwable) { }
                closeRecordStore();
                // The highlighted entry follows the stored setting: index 0 when musicOn is
                // true.
                menuIndex = !musicOn ? 1 : 0;
            }
            initPauseMenus();
        }
        catch(Exception exception)
        {
            main.destroyApp(true);
        }
    }


    public final boolean paintMenu(Graphics g)
    {
        if(g == null || main == null)
            return false;
        g.setColor(0);
        g.fillRect(0, 0, main.canvasWidth, main.canvasHeight);
        if(firstRunState == 0)
            setLanguage(menuIndex);
        if((main.pressedKeys & 1) > 0 || (main.pressedKeys & 0x800) > 0 || (main.pressedKeys & 2) > 0 || (main.pressedKeys & 0x20000) > 0 || (main.pressedKeys & 0x10) > 0 || (main.pressedKeys & 0x20) > 0 || (main.pressedKeys & 0x4000) > 0 || (main.pressedKeys & 0x40) > 0 || (main.pressedKeys & 0x100) > 0 || (main.pressedKeys & 0x80) > 0)
        {
            if((main.pressedKeys & 1) > 0 || (main.pressedKeys & 0x800) > 0)
            {
                main.pressedKeys = 0;
                menuIndex--;
                if(menuIndex < 0)
                    menuIndex = menuSize - 1;
            } else
            if((main.pressedKeys & 2) > 0 || (main.pressedKeys & 0x20000) > 0)
            {
                main.pressedKeys = 0;
                menuIndex++;
                if(menuIndex >= menuSize)
                    menuIndex = 0;
            } else
            if((main.pressedKeys & 0x10) > 0 || (main.pressedKeys & 0x20) > 0 || (main.pressedKeys & 0x4000) > 0)
            {
                main.pressedKeys = 0;
                if(firstRunState == 0)
                {
                    setLanguage(menuIndex);
                    menuIndex = !musicOn ? 1 : 0;
                    menuSize = 2;
                    firstRunState++;
                    inTransition = true;
                } else
                if(firstRunState == 1)
                {
                    // Uses the pause menu's own selected index, not menuIndex.
                    musicOn = pauseMenu.selectedIndex == 0 ? true : false;
                    firstRunState++;
                    inTransition = true;
                } else
                if(firstRunState == -1)
                {
                    if(menuIndex == 0)
                    {
                        main.destroyApp(true);
                    } else
                    if(menuIndex == 1)
                    {
                        firstRunState = previousMenuState;
                        menuIndex = 0;
                    }
                }
            } else
            {
                // Back keys open the quit confirmation, or close it again.
                main.pressedKeys = 0;
                if(firstRunState == -1)
                {
                    menuIndex = 0;
                    firstRunState = previousMenuState;
                } else
                {
                    // Remembers the screen so that cancelling the quit prompt can return to it.
                    // The prompt starts on index 1, so a careless confirm does not quit.
                    if(firstRunState == 0)
                        inTransition = false;
                    else
                        inTransition = true;
                    menuIndex = 1;
                    previousMenuState = firstRunState;
                    firstRunState = -1;
                }
            }
        }
        if(firstRunState == 0)
        {
            if(menuIndex == 0)
                confirmMenu.select(0);
            else
            if(menuIndex == 1)
                confirmMenu.select(0x10001);
            else
            if(menuIndex == 2)
                confirmMenu.select(0x20002);
            else
            if(menuIndex == 3)
                confirmMenu.select(0x30003);
            else
            if(menuIndex == 4)
                confirmMenu.select(0x40004);
            confirmMenu.render(g);
        } else
        if(firstRunState == 1)
        {
            if(menuIndex == 0)
                pauseMenu.select(0);
            else
            if(menuIndex == 1)
                pauseMenu.select(0x10001);
            pauseMenu.render(g);
        } else
        if(firstRunState == -1)
        {
            if(menuIndex == 0)
                helpView.select(0);
            else
            if(menuIndex == 1)
                helpView.select(0x10001);
            helpView.render(g);
        }
        // State 2 or above means the menus are done; they are released and false tells the caller
        // to stop painting.
        if(firstRunState >= 2)
            releaseMenus();
        return firstRunState < 2;
    }


    /**
     * Loads the stored settings, or picks the language from the device locale.
     */
    public boolean selectLanguage()
    {
        boolean result = false;
        if(openRecordStore() == 0)
        {
            loadRecords();
            setLanguage(savedLanguage);
            result = true;
        } else
        {
            int i = 0;
            try
            {
                String country = System.getProperty("microedition.locale").substring(0, 2);
                if(country.compareTo("en") == 0)
                    i = 0;
                else
                if(country.compareTo("fr") == 0)
                    i = 1;
                else
                if(country.compareTo("it") == 0)
                    i = 2;
                else
                if(country.compareTo("de") == 0)
                    i = 3;
                else
                if(country.compareTo("es") == 0)
                    i = 4;
            } catch(Exception exception) {}
            // i never becomes -1, so a locale is always applied, with 0 as the default when the
            // locale is missing or unknown.
            if(i != -1)
            {
                result = true;
                setLanguage(i);
            }
            // Marks that there are no stored settings, so initMenu starts with the five-entry
            // language choice.
            storeCreated = true;
        }
        closeRecordStore();
        return result;
    }


    private static final String decodeUnicodeEscapes(String s)
    {
        if(s == null || s.length() == 0)
            return "";
        decodeBuffer.setLength(0);
        if(s != null)
        {
            int i = s.indexOf("\\u");
            int j = -2;
            for(; i < s.length() && i >= 0; i = s.indexOf("\\u", i + 1))
            {
                // An escape at index 0 has no leading text to copy.
                if(i > 0)
                    decodeBuffer.append(s.substring(j >= 0 ? j + 6 : 0, i));
                decodeBuffer.append(parseHexChar(s.substring(i + 2, i + 6)));
                j = i;
            }

            if(j >= 0)
                decodeBuffer.append(s.substring(j + 6));
            else
            if(j == -2)
                decodeBuffer.append(s);
        }
        return decodeBuffer.toString();
    }


    private static final String parseHexChar(String s)
    {
        s = s.trim();
        return String.valueOf((char)Integer.parseInt(s, 16));
    }


    public void setLanguage(int language) {
        try {
            // Calling this with the current language does nothing, so text is reloaded only on a
            // real change.
            if (language != this.loadedLanguage) {
                // Drops the old table before loading the new one so both are never held in memory
                // together; the flag asks for a collection afterwards.
                byte[] oldName = this.main.btpData == null ? null : this.main.btpData[975];
                byte[] oldCode = this.main.btpData == null ? null : this.main.btpData[313];
                this.main.btpData = (byte [][])null;
                this.gcRequested = true;
                this.loadedLanguage = (byte) language;
                this.language = this.loadedLanguage;

                if (this.loadedLanguage == 0) {
                    this.main.loadBtpFile("/wwe-en.btp");
                } else if (this.loadedLanguage == 1) {
                    this.main.loadBtpFile("/wwe-fr.btp");
                } else if (this.loadedLanguage == 2) {
                    this.main.loadBtpFile("/wwe-it.btp");
                } else if (this.loadedLanguage == 3) {
                    this.main.loadBtpFile("/wwe-de.btp");
                } else if (this.loadedLanguage == 4) {
                    this.main.loadBtpFile("/wwe-es.btp");
                } else {
                    // An unknown language marks the index as -1 and loads nothing, so the btpData
                    // reads below fail and the catch ends the method with the state half-changed.
                    this.loadedLanguage = -1;
                    this.language = this.loadedLanguage;
                }

                boolean countChanged = false;
                boolean slotsChanged = false;
                byte [] bankLangStrs = null;

                // Detect whether the stored names differ from the loaded defaults
                if (this.main.btpData != null) {
                    if (this.playerName != null) {
                        // Compares the stored name with the previous language's default (the
                        // freshly loaded one on the first load) byte by byte; a mismatch means the
                        // name was changed and is kept instead of being replaced.
                        bankLangStrs = oldName != null ? oldName : this.main.btpData[975];
                        for (int i = 0; i < bankLangStrs.length; i++) {
                            if (bankLangStrs[i] != this.playerName[i]) {
                                countChanged = true;
                                break;
                            }
                        }
                        // Anything past the loaded default that is not a space or zero also counts
                        // as an edit, so a longer stored name never matches the default. This
                        // assumes the stored array is at least as long as the default, or the
                        // first loop would overrun.
                        for (int i = bankLangStrs.length; i < this.playerName.length; i++) {
                            if (this.playerName[i] != ' ' && this.playerName[i] != 0) {
                                countChanged = true;
                                break;
                            }
                        }
                    }
                    if (this.finisherName != null) {
                        bankLangStrs = oldCode != null ? oldCode : this.main.btpData[313];
                        for (int i = 0; i < bankLangStrs.length; i++) {
                            if (bankLangStrs[i] != this.finisherName[i]) {
                                slotsChanged = true;
                                break;
                            }
                        }
                        for (int i = bankLangStrs.length; i < this.finisherName.length; i++) {
                            if (this.finisherName[i] != ' ' && this.finisherName[i] != 0) {
                                slotsChanged = true;
                                break;
                            }
                        }
                    }
                }

                // Leaves four leading bytes in front of the copied string, so the array is the
                // string length plus four; for a 10-byte string it holds 14 bytes, with indices 0
                // to 3 left as zero for the caller to fill.
                this.headerBlock = new byte[(this.main.btpData[130].length + 3) + 1];
                for (int i = 4; i < this.headerBlock.length; i++) {
                    this.headerBlock[i] = this.main.btpData[130][i - 4];
                }
                // Reserves three bytes after the copied string that start as zero; a 6-byte string
                // gives a 9-byte array whose last three entries are free for appended characters.
                this.scoreText = new byte[(this.main.btpData[769].length + 2) + 1];
                for (int i = 0; i < this.main.btpData[769].length; i++) {
                    this.scoreText[i] = this.main.btpData[769][i];
                }

                int j = 0;
                for (j = 0; j < this.main.loadingTexts[this.loadedLanguage].length(); j++) {
                    this.main.textBuffer[j] = (byte) this.main.loadingTexts[this.loadedLanguage].charAt(j);
                }
                // Appends two dots after the loading text and zeroes up to index 15, so the buffer
                // must hold at least 15 bytes and the text can be at most 13 characters long.
                this.main.textBuffer[this.main.loadingTexts[this.loadedLanguage].length()] = '.';
                this.main.textBuffer[this.main.loadingTexts[this.loadedLanguage].length() + 1] = '.';
                // Clear the rest of the buffer after the two dots
                for (int i = j + 2; i < 15; i++) {
                    this.main.textBuffer[i] = 0;
                }

                // Only names still equal to the old defaults are swapped for the new language's
                // text, so edited names survive a language change. The copy assumes the default
                // entry is at most 12 bytes long.
                if (countChanged == false) {
                    bankLangStrs = this.main.btpData[975];
                    this.playerName = null;
                    this.playerName = new byte[12];
                    System.arraycopy(bankLangStrs, 0, this.playerName, 0, bankLangStrs.length);

                    // Keeps the first slot's pending text in step with the name, but only when the
                    // slot exists; the slot gets its own array rather than sharing this one.
                    if (this.fighters != null && this.fighters[0] != null) {
                        this.fighters[0].name = null;
                        this.fighters[0].name = new byte[12];
                        System.arraycopy(bankLangStrs, 0, this.fighters[0].name, 0, bankLangStrs.length);
                    }
                }

                if (slotsChanged == false) {
                    bankLangStrs = this.main.btpData[313];
                    this.finisherName = null;
                    this.finisherName = new byte[12];
                    System.arraycopy(bankLangStrs, 0, this.finisherName, 0, bankLangStrs.length);
                    // The code buffer is reset together with the action arguments, so both start
                    // from the same default text.
                    this.editedFinisher = null;
                    this.editedFinisher = new byte[12];
                    System.arraycopy(bankLangStrs, 0, this.editedFinisher, 0, bankLangStrs.length);
                }

                // The link texts come from application properties and are filled only once the
                // gmgwo build is chosen; the third line is never set here.
                if (this.gmgSelected) {
                    if (this.loadedLanguage == 0) {
                        this.gameLinkName = decodeUnicodeEscapes(this.main.getAppProperty("GameLinkName-en"));
                        this.gameLinkLines[0] = decodeUnicodeEscapes(this.main.getAppProperty("GameLinkDescriptionLine1-en"));
                        this.gameLinkLines[1] = decodeUnicodeEscapes(this.main.getAppProperty("GameLinkDescriptionLine2-en"));
                    } else if (this.loadedLanguage == 1) {
                        this.gameLinkName = decodeUnicodeEscapes(this.main.getAppProperty("GameLinkName-fr"));
                        this.gameLinkLines[0] = decodeUnicodeEscapes(this.main.getAppProperty("GameLinkDescriptionLine1-fr"));
                        this.gameLinkLines[1] = decodeUnicodeEscapes(this.main.getAppProperty("GameLinkDescriptionLine2-fr"));
                    } else if (this.loadedLanguage == 2) {
                        this.gameLinkName = decodeUnicodeEscapes(this.main.getAppProperty("GameLinkName-it"));
                        this.gameLinkLines[0] = decodeUnicodeEscapes(this.main.getAppProperty("GameLinkDescriptionLine1-it"));
                        this.gameLinkLines[1] = decodeUnicodeEscapes(this.main.getAppProperty("GameLinkDescriptionLine2-it"));
                    } else if (this.loadedLanguage == 3) {
                        this.gameLinkName = decodeUnicodeEscapes(this.main.getAppProperty("GameLinkName-de"));
                        this.gameLinkLines[0] = decodeUnicodeEscapes(this.main.getAppProperty("GameLinkDescriptionLine1-de"));
                        this.gameLinkLines[1] = decodeUnicodeEscapes(this.main.getAppProperty("GameLinkDescriptionLine2-de"));
                    } else if (this.loadedLanguage == 4) {
                        this.gameLinkName = decodeUnicodeEscapes(this.main.getAppProperty("GameLinkName-es"));
                        this.gameLinkLines[0] = decodeUnicodeEscapes(this.main.getAppProperty("GameLinkDescriptionLine1-es"));
                        this.gameLinkLines[1] = decodeUnicodeEscapes(this.main.getAppProperty("GameLinkDescriptionLine2-es"));
                    }
                }

                this.gcRequested = true;
            }
        } catch (Throwable t) {
        }
    }


    public void loadIntroAnim() {
        this.main.ensureResource(2);
        try {
            if (this.introAnimData == null) {
                this.introAnimData = new AnimationData("/intro.bsv2anim");
            }
            if (this.introAnim == null) {
                this.introAnim = new Sprite(this.introAnimData);
                this.introAnim.setSpeed(12);
                this.introAnim.setLooping(true);
                this.introAnim.image = (Image) this.main.resources[2];
            }
        } catch (Exception e) {
        }
    }


    public void initMainMenu() {
        loadFonts();

        this.main.ensureResource(25);
        this.main.ensureResource(7);

        if (this.mainSource == null) {
            try {
                this.mainSource = new AnimationData("/ui_main.bsv2anim");
            } catch (Exception e) {
            }
        }

        // If the animation data failed to load, this builds the sprite over a null source.
        if (this.mainAnim == null) {
            this.mainAnim = new Sprite(this.mainSource);
            this.mainAnim.image = (Image) this.main.resources[7];
            this.mainAnim.setSpeed(12);
            this.mainAnim.setLooping(true);
        }

        // The menu resource is shared, so it is rebound to this sprite and these fonts each time
        // the main menu is set up.
        this.mainMenu = (KeyframeTable) this.main.resources[25];
        this.mainMenu.setSprite(this.mainAnim, null);
        this.mainMenu.setFonts(this.titleFont, this.smallFont);
        this.mainMenu.setActive(true);

        // Resource 29 is given the same sprite and fonts as the main menu.
        this.main.ensureResource(29);
        ((KeyframeTable) this.main.resources[29]).setSprite(this.mainAnim, null);
        ((KeyframeTable) this.main.resources[29]).setFonts(this.titleFont, this.smallFont);
    }


    public void releasePlayers() {
        try {
            // Clearing the resource slots lets the players be collected once they are closed;
            // loadPlayers fills them again through ensureResource.
            this.main.resources[21] = null;
            this.main.resources[18] = null;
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
        this.main.ensureResource(21);
        this.main.ensureResource(18);
        // Resource 18 goes into player 2 and resource 21 into player 1, matching the slots that
        // releasePlayers clears.
        this.players[2] = (Player) this.main.resources[18];
        this.players[1] = (Player) this.main.resources[21];
    }


    public void loadHudAnim() {
        this.main.ensureResource(1);
        try {
            if (this.hudSource == null) {
                this.hudSource = new AnimationData("/hud.bsv2anim");
            }
            if (this.hud == null) {
                this.hud = new Sprite(this.hudSource);
                this.hud.setSpeed(12);
                this.hud.setLooping(true);
                this.hud.image = (Image) this.main.resources[1];
            }
        } catch (Exception e) {
        }
    }


    public void loadFonts() {
        loadSmallFont();
        loadTitleFont();
    }


    public void loadSmallFont() {
        this.main.ensureResource(3);
        // The font is built only once; the null check on the font covers the strip and sprite as
        // well. The negative spacing draws glyphs one pixel closer together.
        if (this.smallFont == null) {
            try {
                AnimationData strips = new AnimationData("/smallFont.bsv2anim");
                this.smallFontAnim = new Sprite(strips);
                this.smallFontAnim.setLooping(false);
                this.smallFontAnim.setPlaying(false);
                this.smallFontAnim.image = (Image) this.main.resources[3];
                this.smallFont = new BitmapFont(this.smallFontAnim);
                this.smallFont.setSpacing(-1);
            } catch (Exception e) {
            }
        }
    }


    public void loadTitleFont() {
        this.main.ensureResource(6);
        if (this.titleFont == null) {
            try {
                this.titleFontSource = new AnimationData("/titleFont.bsv2anim");
                this.titleFontAnim = new Sprite(this.titleFontSource);
                this.titleFontAnim.image = (Image) this.main.resources[6];
                this.titleFontAnim.setLooping(false);
                this.titleFontAnim.setPlaying(false);

                this.titleFont = new BitmapFont(this.titleFontAnim);
                // Title glyphs overlap by four pixels.
                this.titleFont.setSpacing(-4);
            } catch (Exception e) {
            }
        }
    }


    public void loadImages() {
        this.main.ensureResource(8);
        this.main.ensureResource(12);
        this.main.ensureResource(11);

        // The array is reused between calls, but every entry is reassigned from the current
        // resources.
        if (this.hudImages == null) {
            this.hudImages = new Image[5];
        }

        this.hudImages[0] = (Image) this.main.resources[8];
        this.hudImages[3] = (Image) this.main.resources[11];
        this.hudImages[4] = (Image) this.main.resources[12];

        this.main.ensureResource(9);
        this.main.ensureResource(10);

        this.hudImages[1] = (Image) this.main.resources[9];
        this.hudImages[2] = (Image) this.main.resources[10];
    }


    public void loadLogoFlame() {
        try {
            if (this.tmpAnimSrc == null) {
                this.tmpAnimSrc = new AnimationData("/logoFlame.bsv2anim");
            }
            if (this.loadingSprite == null) {
                this.loadingSprite = new Sprite(this.tmpAnimSrc);
                this.loadingSprite.setLooping(true);
                this.loadingSprite.setPlaying(false);
                this.loadingSprite.setFrame(0);
            }
            // Runs on every call, even when the sprite already exists.
            loadTexture(this.loadingSprite, this.tmpAnimSrc, "/logoFlame.bsv2piece", "/logoFlame.bsv2config", "/logoFlame.bsv2anim");
        } catch (Exception e) {
        }
    }


    public void onIdle() {
    }


    public void releaseStripAnim() {
        // Releases both the image resource and the sprite so that loadStripAnim rebuilds them
        // together.
        this.main.resources[13] = null;
        this.stripAnim = null;
        this.gcRequested = true;
    }


    public void loadStripAnim() {
        this.main.ensureResource(13);
        if (this.stripAnim == null) {
            try {
                AnimationData strips = new AnimationData("/ui_stripped.bsv2anim");
                this.stripAnim = new Sprite(strips);
                this.stripAnim.image = (Image) this.main.resources[13];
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
        this.main.resources[28] = null;
        this.main.resources[26] = null;
        this.pauseMenu = null;
        this.confirmMenu = null;
        releaseStripAnim();
        this.gcRequested = true;
    }


    public void initPauseMenus() {
        // The strip animation and small font are loaded before they are bound to the menus, since
        // those calls read the fields.
        stopPlayer();

        this.main.ensureResource(28);
        this.pauseMenu = (KeyframeTable) this.main.resources[28];
        this.main.ensureResource(26);
        this.confirmMenu = (KeyframeTable) this.main.resources[26];

        loadStripAnim();
        loadSmallFont();
        initOptionsMenu();

        this.pauseMenu.setSprite(this.stripAnim, null);
        this.pauseMenu.setFonts(this.smallFont, this.smallFont);
        this.confirmMenu.setSprite(this.stripAnim, null);
        this.confirmMenu.setFonts(this.smallFont, this.smallFont);
    }


    public void initOptionsMenu() {
        this.main.ensureResource(27);
        this.helpView = (KeyframeTable) this.main.resources[27];

        // With music on, the options view uses the main menu's sprite and fonts, otherwise the
        // lighter strip sprite. mainAnim must already exist on the music path, since this branch
        // does not create it.
        if (this.musicOn) {
            loadFonts();
            this.helpView.setSprite(this.mainAnim, null);
            this.helpView.setFonts(this.titleFont, this.smallFont);
        } else {
            loadStripAnim();
            loadSmallFont();
            this.helpView.setSprite(this.stripAnim, null);
            this.helpView.setFonts(this.smallFont, this.smallFont);
        }
    }


    public void onHide() {
    }


    public void onPause() {
    }


    public void loadMusicPlayer() {
        // Loaded only once; releasePlayers leaves index 0 alone, so it persists.
        if (this.players[0] == null) {
            this.main.ensureResource(23);
            this.players[0] = (Player) this.main.resources[23];
        }
    }


    public void clearKeyBuffer() {
        // Clears exactly the five bytes of the digit buffer.
        for (int i = 0; i < 5; i++) {
            this.digitBuffer[i] = 0;
        }
    }

    /*
     * Holds the display, the thirteen slot channels and one board channel; setupChannels sets up
     * all fourteen channels with fixed values.
     */

    // Creates the slot channels and the board channel where missing, then fills in
    // each channel's data, level and parameter tables.
    public boolean setupChannels() {
        // An existing slots array is kept as it is. If it holds fewer than 13 entries, the loop
        // below throws ArrayIndexOutOfBoundsException, because it always walks indices 0 to 12.
        if(this.fighters == null) {
            this.fighters = new Channel[13];
            this.channels = this.fighters;
        }
        int n;
        // Only empty entries get a new Channel, so channels that already exist are reused. Calling
        // setupChannels again writes the same values into the same objects and runs each update
        // again, rather than starting from fresh channels.
        for(n = 0; n < 13; ++n) {
            if(this.fighters[n] == null) {
                this.fighters[n] = new Channel(this);
            }
        }

        if(this.editedProfile == null) {
            this.editedProfile = new Channel(this);
        }

        // Needs main to be set and main.btpData to hold at least 975 entries: the slots read
        // entries 963 to 974, each slot a different one. Each channel's data, side, levels,
        // moves and setTexturePiece values are all written before its update call, so update sees the
        // complete setup.
        Channel ch9 = this.fighters[9];
        ch9.name = this.main.btpData[973];
        // Slots 9, 7, 11, 5, 3 and 1 use side 1. Slots 12, 10, 8, 6, 4 and 2 use 0. Slot 0
        // and the board channel use 1 again.
        ch9.side = 1;
        // Each channel gets five level entries, written in the order 0, 1, 3, 2, 4. They are
        // separate array slots, so the order does not change the result, but every channel's
        // levels array needs at least 5 entries.
        ch9.levels[0] = 9;
        ch9.levels[1] = 8;
        ch9.levels[3] = 7;
        ch9.levels[2] = 9;
        ch9.levels[4] = 9;
        // Twelve moves entries, 0 to 11, are set on every channel. Entries 0, 2, 3, 4, 7, 8, 9
        // and 11 get the same values on every channel (13, 2, 16, 4, 1, 5, 0, 3). Entries 1, 5, 6
        // and 10 change from channel to channel.
        ch9.moves[7] = 1;
        ch9.moves[9] = 0;
        ch9.moves[11] = 3;
        ch9.moves[4] = 4;
        ch9.moves[2] = 2;
        ch9.moves[1] = 10;
        ch9.moves[8] = 5;
        ch9.moves[5] = 9;
        ch9.moves[6] = 8;
        // moves[10] increases by one through the configuration order: 17 here, then 18, 19 and so
        // on up to 28 for slot 2. Slot 0 and the board channel then reuse 19, the same value slot
        // 11 gets.
        ch9.moves[10] = 17;
        ch9.moves[3] = 16;
        ch9.moves[0] = 13;
        // setTexturePiece is called for indices 0 to 16 on every channel: 17 calls, each taking two
        // further values. Any channel type used here must accept index 16.
        ch9.setTexturePiece(0, 2, 0);
        ch9.setTexturePiece(1, 2, 0);
        ch9.setTexturePiece(2, 0, 0);
        ch9.setTexturePiece(3, 2, 2);
        ch9.setTexturePiece(4, 0, 0);
        ch9.setTexturePiece(5, 0, 0);
        ch9.setTexturePiece(6, 1, 0);
        ch9.setTexturePiece(7, 1, 2);
        ch9.setTexturePiece(8, 0, 0);
        ch9.setTexturePiece(9, 0, 0);
        ch9.setTexturePiece(10, 0, 0);
        ch9.setTexturePiece(11, 1, 0);
        ch9.setTexturePiece(12, 3, 0);
        ch9.setTexturePiece(13, 0, 0);
        ch9.setTexturePiece(14, 0, 0);
        ch9.setTexturePiece(15, 0, 0);
        ch9.setTexturePiece(16, 8, 0);
        ch9.updateAnimation();

        // Slots are set up in the order 9, 7, 11, 5, 3, 1, 12, 10, 8, 6, 4, 2 and then 0, not in
        // index order. Every block has the same shape, so an added slot needs all of its fields
        // plus all 17 setTexturePiece calls before its update.
        Channel ch7 = this.fighters[7];
        ch7.name = this.main.btpData[969];
        ch7.side = 1;
        ch7.levels[0] = 10;
        ch7.levels[1] = 8;
        ch7.levels[3] = 7;
        ch7.levels[2] = 8;
        ch7.levels[4] = 7;
        ch7.moves[7] = 1;
        ch7.moves[9] = 0;
        ch7.moves[11] = 3;
        ch7.moves[4] = 4;
        ch7.moves[2] = 2;
        ch7.moves[1] = 10;
        ch7.moves[8] = 5;
        ch7.moves[5] = 6;
        ch7.moves[6] = 8;
        ch7.moves[10] = 18;
        ch7.moves[3] = 16;
        ch7.moves[0] = 13;
        ch7.setTexturePiece(0, 2, 0);
        ch7.setTexturePiece(1, 2, 0);
        ch7.setTexturePiece(2, 0, 0);
        ch7.setTexturePiece(3, 2, 0);
        ch7.setTexturePiece(4, 7, 0);
        ch7.setTexturePiece(5, 0, 2);
        ch7.setTexturePiece(6, 1, 0);
        ch7.setTexturePiece(7, 0, 0);
        ch7.setTexturePiece(8, 0, 0);
        ch7.setTexturePiece(9, 0, 0);
        ch7.setTexturePiece(10, 5, 0);
        ch7.setTexturePiece(11, 0, 0);
        ch7.setTexturePiece(12, 0, 2);
        ch7.setTexturePiece(13, 0, 0);
        ch7.setTexturePiece(14, 0, 0);
        ch7.setTexturePiece(15, 0, 0);
        ch7.setTexturePiece(16, 0, 0);
        ch7.updateAnimation();

        Channel ch11 = this.fighters[11];
        ch11.name = this.main.btpData[963];
        ch11.side = 1;
        ch11.levels[0] = 8;
        ch11.levels[1] = 7;
        ch11.levels[3] = 7;
        ch11.levels[2] = 8;
        ch11.levels[4] = 9;
        ch11.moves[7] = 1;
        ch11.moves[9] = 0;
        ch11.moves[11] = 3;
        ch11.moves[4] = 4;
        ch11.moves[2] = 2;
        ch11.moves[1] = 12;
        ch11.moves[8] = 5;
        ch11.moves[5] = 6;
        ch11.moves[6] = 9;
        ch11.moves[10] = 19;
        ch11.moves[3] = 16;
        ch11.moves[0] = 13;
        ch11.setTexturePiece(0, 0, 0);
        ch11.setTexturePiece(1, 0, 0);
        ch11.setTexturePiece(2, 1, 1);
        ch11.setTexturePiece(3, 5, 1);
        ch11.setTexturePiece(4, 0, 0);
        ch11.setTexturePiece(5, 0, 0);
        ch11.setTexturePiece(6, 1, 0);
        ch11.setTexturePiece(7, 0, 0);
        ch11.setTexturePiece(8, 1, 4);
        ch11.setTexturePiece(9, 0, 0);
        ch11.setTexturePiece(10, 3, 1);
        ch11.setTexturePiece(11, 0, 0);
        ch11.setTexturePiece(12, 5, 0);
        ch11.setTexturePiece(13, 0, 0);
        ch11.setTexturePiece(14, 1, 0);
        ch11.setTexturePiece(15, 0, 0);
        ch11.setTexturePiece(16, 0, 0);
        ch11.updateAnimation();

        Channel ch5 = this.fighters[5];
        ch5.name = this.main.btpData[965];
        ch5.side = 1;
        ch5.levels[0] = 7;
        ch5.levels[1] = 7;
        ch5.levels[3] = 8;
        ch5.levels[2] = 8;
        ch5.levels[4] = 9;
        ch5.moves[7] = 1;
        ch5.moves[9] = 0;
        ch5.moves[11] = 3;
        ch5.moves[4] = 4;
        ch5.moves[2] = 2;
        ch5.moves[1] = 12;
        ch5.moves[8] = 5;
        ch5.moves[5] = 7;
        ch5.moves[6] = 9;
        ch5.moves[10] = 20;
        ch5.moves[3] = 16;
        ch5.moves[0] = 13;
        ch5.setTexturePiece(0, 0, 0);
        ch5.setTexturePiece(1, 0, 0);
        ch5.setTexturePiece(2, 0, 0);
        ch5.setTexturePiece(3, 2, 2);
        ch5.setTexturePiece(4, 6, 0);
        ch5.setTexturePiece(5, 0, 0);
        ch5.setTexturePiece(6, 0, 0);
        ch5.setTexturePiece(7, 0, 0);
        ch5.setTexturePiece(8, 2, 0);
        ch5.setTexturePiece(9, 0, 0);
        ch5.setTexturePiece(10, 2, 3);
        ch5.setTexturePiece(11, 0, 0);
        ch5.setTexturePiece(12, 1, 0);
        ch5.setTexturePiece(13, 0, 0);
        ch5.setTexturePiece(14, 0, 0);
        ch5.setTexturePiece(15, 0, 0);
        ch5.setTexturePiece(16, 7, 0);
        ch5.updateAnimation();

        Channel ch3 = this.fighters[3];
        ch3.name = this.main.btpData[964];
        ch3.side = 1;
        ch3.levels[0] = 7;
        ch3.levels[1] = 7;
        ch3.levels[3] = 7;
        ch3.levels[2] = 8;
        ch3.levels[4] = 8;
        ch3.moves[7] = 1;
        ch3.moves[9] = 0;
        ch3.moves[11] = 3;
        ch3.moves[4] = 4;
        ch3.moves[2] = 2;
        ch3.moves[1] = 10;
        ch3.moves[8] = 5;
        ch3.moves[5] = 7;
        ch3.moves[6] = 9;
        ch3.moves[10] = 21;
        ch3.moves[3] = 16;
        ch3.moves[0] = 13;
        ch3.setTexturePiece(0, 0, 0);
        ch3.setTexturePiece(1, 0, 0);
        ch3.setTexturePiece(2, 0, 0);
        ch3.setTexturePiece(3, 2, 1);
        ch3.setTexturePiece(4, 5, 0);
        ch3.setTexturePiece(5, 0, 0);
        ch3.setTexturePiece(6, 1, 0);
        ch3.setTexturePiece(7, 1, 0);
        ch3.setTexturePiece(8, 0, 0);
        ch3.setTexturePiece(9, 0, 0);
        ch3.setTexturePiece(10, 3, 2);
        ch3.setTexturePiece(11, 0, 0);
        ch3.setTexturePiece(12, 4, 0);
        ch3.setTexturePiece(13, 0, 0);
        ch3.setTexturePiece(14, 0, 0);
        ch3.setTexturePiece(15, 0, 0);
        ch3.setTexturePiece(16, 6, 0);
        ch3.updateAnimation();

        Channel ch1 = this.fighters[1];
        ch1.name = this.main.btpData[970];
        ch1.side = 1;
        ch1.levels[0] = 7;
        ch1.levels[1] = 7;
        ch1.levels[3] = 7;
        ch1.levels[2] = 7;
        ch1.levels[4] = 7;
        ch1.moves[7] = 1;
        ch1.moves[9] = 0;
        ch1.moves[11] = 3;
        ch1.moves[4] = 4;
        ch1.moves[2] = 2;
        ch1.moves[1] = 10;
        ch1.moves[8] = 5;
        ch1.moves[5] = 6;
        ch1.moves[6] = 9;
        ch1.moves[10] = 22;
        ch1.moves[3] = 16;
        ch1.moves[0] = 13;
        ch1.setTexturePiece(0, 2, 0);
        ch1.setTexturePiece(1, 2, 0);
        ch1.setTexturePiece(2, 0, 0);
        ch1.setTexturePiece(3, 2, 0);
        ch1.setTexturePiece(4, 2, 0);
        ch1.setTexturePiece(5, 0, 0);
        ch1.setTexturePiece(6, 1, 8);
        ch1.setTexturePiece(7, 0, 0);
        ch1.setTexturePiece(8, 3, 0);
        ch1.setTexturePiece(9, 0, 0);
        ch1.setTexturePiece(10, 0, 4);
        ch1.setTexturePiece(11, 0, 0);
        ch1.setTexturePiece(12, 2, 0);
        ch1.setTexturePiece(13, 0, 0);
        ch1.setTexturePiece(14, 1, 0);
        ch1.setTexturePiece(15, 0, 0);
        ch1.setTexturePiece(16, 3, 0);
        ch1.updateAnimation();

        Channel ch12 = this.fighters[12];
        ch12.name = this.main.btpData[968];
        // This is the first of the six slots that use side 0.
        ch12.side = 0;
        ch12.levels[0] = 9;
        ch12.levels[1] = 8;
        ch12.levels[3] = 6;
        ch12.levels[2] = 10;
        ch12.levels[4] = 8;
        ch12.moves[7] = 1;
        ch12.moves[9] = 0;
        ch12.moves[11] = 3;
        ch12.moves[4] = 4;
        ch12.moves[2] = 2;
        ch12.moves[1] = 11;
        ch12.moves[8] = 5;
        ch12.moves[5] = 6;
        ch12.moves[6] = 9;
        ch12.moves[10] = 23;
        ch12.moves[3] = 16;
        ch12.moves[0] = 13;
        ch12.setTexturePiece(0, 1, 0);
        ch12.setTexturePiece(1, 1, 0);
        ch12.setTexturePiece(2, 0, 0);
        ch12.setTexturePiece(3, 2, 0);
        ch12.setTexturePiece(4, 4, 0);
        ch12.setTexturePiece(5, 0, 0);
        ch12.setTexturePiece(6, 0, 0);
        ch12.setTexturePiece(7, 0, 0);
        ch12.setTexturePiece(8, 2, 0);
        ch12.setTexturePiece(9, 0, 0);
        ch12.setTexturePiece(10, 1, 1);
        ch12.setTexturePiece(11, 2, 1);
        ch12.setTexturePiece(12, 6, 0);
        ch12.setTexturePiece(13, 1, 0);
        ch12.setTexturePiece(14, 0, 0);
        ch12.setTexturePiece(15, 1, 0);
        ch12.setTexturePiece(16, 0, 0);
        ch12.updateAnimation();

        Channel ch10 = this.fighters[10];
        ch10.name = this.main.btpData[966];
        ch10.side = 0;
        ch10.levels[0] = 10;
        ch10.levels[1] = 7;
        ch10.levels[3] = 6;
        ch10.levels[2] = 9;
        ch10.levels[4] = 8;
        ch10.moves[7] = 1;
        ch10.moves[9] = 0;
        ch10.moves[11] = 3;
        ch10.moves[4] = 4;
        ch10.moves[2] = 2;
        ch10.moves[1] = 11;
        ch10.moves[8] = 5;
        ch10.moves[5] = 6;
        ch10.moves[6] = 8;
        ch10.moves[10] = 24;
        ch10.moves[3] = 16;
        ch10.moves[0] = 13;
        ch10.setTexturePiece(0, 1, 0);
        ch10.setTexturePiece(1, 1, 0);
        ch10.setTexturePiece(2, 0, 0);
        ch10.setTexturePiece(3, 0, 0);
        ch10.setTexturePiece(4, 1, 0);
        ch10.setTexturePiece(5, 0, 1);
        ch10.setTexturePiece(6, 1, 0);
        ch10.setTexturePiece(7, 0, 0);
        ch10.setTexturePiece(8, 0, 0);
        ch10.setTexturePiece(9, 0, 0);
        ch10.setTexturePiece(10, 4, 1);
        ch10.setTexturePiece(11, 9, 1);
        ch10.setTexturePiece(12, 11, 1);
        ch10.setTexturePiece(13, 0, 0);
        ch10.setTexturePiece(14, 0, 0);
        ch10.setTexturePiece(15, 0, 0);
        ch10.setTexturePiece(16, 1, 0);
        ch10.updateAnimation();

        Channel ch8 = this.fighters[8];
        ch8.name = this.main.btpData[972];
        ch8.side = 0;
        ch8.levels[0] = 8;
        ch8.levels[1] = 8;
        ch8.levels[3] = 8;
        ch8.levels[2] = 8;
        ch8.levels[4] = 7;
        ch8.moves[7] = 1;
        ch8.moves[9] = 0;
        ch8.moves[11] = 3;
        ch8.moves[4] = 4;
        ch8.moves[2] = 2;
        ch8.moves[1] = 12;
        ch8.moves[8] = 5;
        ch8.moves[5] = 6;
        ch8.moves[6] = 7;
        ch8.moves[10] = 25;
        ch8.moves[3] = 16;
        ch8.moves[0] = 13;
        ch8.setTexturePiece(0, 3, 0);
        ch8.setTexturePiece(1, 3, 0);
        ch8.setTexturePiece(2, 0, 0);
        ch8.setTexturePiece(3, 2, 0);
        ch8.setTexturePiece(4, 0, 0);
        ch8.setTexturePiece(5, 0, 2);
        ch8.setTexturePiece(6, 1, 10);
        ch8.setTexturePiece(7, 1, 10);
        ch8.setTexturePiece(8, 4, 0);
        ch8.setTexturePiece(9, 0, 0);
        ch8.setTexturePiece(10, 4, 1);
        ch8.setTexturePiece(11, 8, 0);
        ch8.setTexturePiece(12, 10, 2);
        ch8.setTexturePiece(13, 0, 0);
        ch8.setTexturePiece(14, 0, 0);
        ch8.setTexturePiece(15, 0, 0);
        ch8.setTexturePiece(16, 2, 0);
        ch8.updateAnimation();

        Channel ch6 = this.fighters[6];
        ch6.name = this.main.btpData[967];
        ch6.side = 0;
        ch6.levels[0] = 9;
        ch6.levels[1] = 7;
        ch6.levels[3] = 6;
        ch6.levels[2] = 9;
        ch6.levels[4] = 7;
        ch6.moves[7] = 1;
        ch6.moves[9] = 0;
        ch6.moves[11] = 3;
        ch6.moves[4] = 4;
        ch6.moves[2] = 2;
        ch6.moves[1] = 11;
        ch6.moves[8] = 5;
        ch6.moves[5] = 6;
        ch6.moves[6] = 8;
        ch6.moves[10] = 26;
        ch6.moves[3] = 16;
        ch6.moves[0] = 13;
        ch6.setTexturePiece(0, 2, 0);
        ch6.setTexturePiece(1, 2, 0);
        ch6.setTexturePiece(2, 0, 0);
        ch6.setTexturePiece(3, 2, 0);
        ch6.setTexturePiece(4, 0, 0);
        ch6.setTexturePiece(5, 0, 0);
        ch6.setTexturePiece(6, 0, 0);
        ch6.setTexturePiece(7, 0, 0);
        ch6.setTexturePiece(8, 3, 0);
        ch6.setTexturePiece(9, 0, 0);
        ch6.setTexturePiece(10, 5, 0);
        ch6.setTexturePiece(11, 0, 0);
        ch6.setTexturePiece(12, 7, 0);
        ch6.setTexturePiece(13, 1, 0);
        ch6.setTexturePiece(14, 0, 0);
        ch6.setTexturePiece(15, 0, 0);
        ch6.setTexturePiece(16, 4, 0);
        ch6.updateAnimation();

        Channel ch4 = this.fighters[4];
        ch4.name = this.main.btpData[974];
        ch4.side = 0;
        ch4.levels[0] = 6;
        ch4.levels[1] = 7;
        ch4.levels[3] = 10;
        ch4.levels[2] = 6;
        ch4.levels[4] = 8;
        ch4.moves[7] = 1;
        ch4.moves[9] = 0;
        ch4.moves[11] = 3;
        ch4.moves[4] = 4;
        ch4.moves[2] = 2;
        ch4.moves[1] = 12;
        ch4.moves[8] = 5;
        ch4.moves[5] = 6;
        ch4.moves[6] = 7;
        ch4.moves[10] = 27;
        ch4.moves[3] = 16;
        ch4.moves[0] = 13;
        ch4.setTexturePiece(0, 0, 0);
        ch4.setTexturePiece(1, 0, 0);
        ch4.setTexturePiece(2, 2, 0);
        ch4.setTexturePiece(3, 2, 0);
        ch4.setTexturePiece(4, 3, 0);
        ch4.setTexturePiece(5, 1, 1);
        ch4.setTexturePiece(6, 0, 0);
        ch4.setTexturePiece(7, 0, 0);
        ch4.setTexturePiece(8, 2, 8);
        ch4.setTexturePiece(9, 1, 0);
        ch4.setTexturePiece(10, 5, 0);
        ch4.setTexturePiece(11, 0, 0);
        ch4.setTexturePiece(12, 8, 0);
        ch4.setTexturePiece(13, 0, 0);
        ch4.setTexturePiece(14, 0, 0);
        ch4.setTexturePiece(15, 0, 0);
        ch4.setTexturePiece(16, 5, 0);
        ch4.updateAnimation();

        Channel ch2 = this.fighters[2];
        ch2.name = this.main.btpData[971];
        ch2.side = 0;
        ch2.levels[0] = 9;
        ch2.levels[1] = 6;
        ch2.levels[3] = 6;
        ch2.levels[2] = 8;
        ch2.levels[4] = 6;
        ch2.moves[7] = 1;
        ch2.moves[9] = 0;
        ch2.moves[11] = 3;
        ch2.moves[4] = 4;
        ch2.moves[2] = 2;
        ch2.moves[1] = 11;
        ch2.moves[8] = 5;
        ch2.moves[5] = 6;
        ch2.moves[6] = 8;
        ch2.moves[10] = 28;
        ch2.moves[3] = 16;
        ch2.moves[0] = 13;
        ch2.setTexturePiece(0, 0, 0);
        ch2.setTexturePiece(1, 0, 0);
        ch2.setTexturePiece(2, 0, 0);
        ch2.setTexturePiece(3, 2, 0);
        ch2.setTexturePiece(4, 0, 0);
        ch2.setTexturePiece(5, 0, 0);
        ch2.setTexturePiece(6, 1, 0);
        ch2.setTexturePiece(7, 1, 0);
        ch2.setTexturePiece(8, 0, 0);
        ch2.setTexturePiece(9, 0, 0);
        ch2.setTexturePiece(10, 5, 0);
        ch2.setTexturePiece(11, 0, 0);
        ch2.setTexturePiece(12, 9, 0);
        ch2.setTexturePiece(13, 0, 0);
        ch2.setTexturePiece(14, 0, 0);
        ch2.setTexturePiece(15, 0, 0);
        ch2.setTexturePiece(16, 0, 0);
        ch2.updateAnimation();
        ch2.updateAnimation();

        // Unlike the other slots, slot 0 has no data assigned here. It keeps whatever data its
        // Channel already holds.
        Channel ch0 = this.fighters[0];
        ch0.side = 1;
        // All five of slot 0's levels are 5. They are written again, with the same values, in the
        // board channel's section below.
        ch0.levels[0] = 5;
        ch0.levels[1] = 5;
        ch0.levels[3] = 5;
        ch0.levels[2] = 5;
        ch0.levels[4] = 5;
        ch0.moves[7] = 1;
        ch0.moves[9] = 0;
        ch0.moves[11] = 3;
        ch0.moves[4] = 4;
        ch0.moves[2] = 2;
        ch0.moves[1] = 12;
        ch0.moves[8] = 5;
        ch0.moves[5] = 6;
        ch0.moves[6] = 7;
        ch0.moves[10] = 19;
        ch0.moves[3] = 16;
        ch0.moves[0] = 13;
        ch0.setTexturePiece(0, 2, 0);
        ch0.setTexturePiece(1, 0, 0);
        ch0.setTexturePiece(2, 0, 0);
        ch0.setTexturePiece(3, 2, 0);
        ch0.setTexturePiece(4, 0, 0);
        ch0.setTexturePiece(5, 0, 1);
        ch0.setTexturePiece(6, 1, 0);
        ch0.setTexturePiece(7, 0, 0);
        ch0.setTexturePiece(8, 0, 0);
        ch0.setTexturePiece(9, 0, 0);
        ch0.setTexturePiece(10, 3, 1);
        ch0.setTexturePiece(11, 0, 0);
        ch0.setTexturePiece(12, 0, 1);
        ch0.setTexturePiece(13, 0, 0);
        ch0.setTexturePiece(14, 0, 0);
        ch0.setTexturePiece(15, 0, 0);
        ch0.setTexturePiece(16, 0, 0);
        ch0.updateAnimation();

        this.editedProfile.side = 1;
        this.editedProfile.levels[0] = 5;
        this.editedProfile.levels[1] = 5;
        this.editedProfile.levels[3] = 5;
        this.editedProfile.levels[2] = 5;
        this.editedProfile.levels[4] = 5;
        // The board channel's moves and setTexturePiece values match slot 0's block exactly. Changing
        // one block without the other makes the two channels differ.
        this.editedProfile.moves[7] = 1;
        this.editedProfile.moves[9] = 0;
        this.editedProfile.moves[11] = 3;
        this.editedProfile.moves[4] = 4;
        this.editedProfile.moves[2] = 2;
        this.editedProfile.moves[1] = 12;
        this.editedProfile.moves[8] = 5;
        this.editedProfile.moves[5] = 6;
        this.editedProfile.moves[6] = 7;
        this.editedProfile.moves[10] = 19;
        this.editedProfile.moves[3] = 16;
        this.editedProfile.moves[0] = 13;
        this.editedProfile.setTexturePiece(0, 2, 0);
        this.editedProfile.setTexturePiece(1, 0, 0);
        this.editedProfile.setTexturePiece(2, 0, 0);
        this.editedProfile.setTexturePiece(3, 2, 0);
        this.editedProfile.setTexturePiece(4, 0, 0);
        this.editedProfile.setTexturePiece(5, 0, 1);
        this.editedProfile.setTexturePiece(6, 1, 0);
        this.editedProfile.setTexturePiece(7, 0, 0);
        this.editedProfile.setTexturePiece(8, 0, 0);
        this.editedProfile.setTexturePiece(9, 0, 0);
        this.editedProfile.setTexturePiece(10, 3, 1);
        this.editedProfile.setTexturePiece(11, 0, 0);
        this.editedProfile.setTexturePiece(12, 0, 1);
        this.editedProfile.setTexturePiece(13, 0, 0);
        this.editedProfile.setTexturePiece(14, 0, 0);
        this.editedProfile.setTexturePiece(15, 0, 0);
        this.editedProfile.setTexturePiece(16, 0, 0);
        // The board channel is updated last, after every slot channel.
        this.editedProfile.updateAnimation();
        // This always returns true. A missing main, a too-short btpData, or too-short
        // per-channel arrays show up as exceptions, never as false.
        return true;
    }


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
                musicOn = selMusicOnTarget;
                selMusicOnTarget = false;
            }
        } else if (idleMusicTimer != -1 && players != null && players[idleMusicTimer].getState() != Player.STARTED
                && System.currentTimeMillis() - lastInputTime > idleDelay) {
            transitionRunning = true;
            selMusicOnTarget = musicOn;
            musicOn = false;

            transitionStartTime = System.currentTimeMillis();
            // Setting this to -1 arms the idle check only once. It stays disarmed until
            // idleMusicTimer is set to a track index again.
            idleMusicTimer = -1;
        }

        // Track 0 is restarted on every frame that meets these conditions. State 4 is excluded,
        // because that branch stops all players each frame.
        if (musicOn && state != 4 && musicInState[state] && !transitionRunning && !matchPaused && !bLoadFail && idleMusicTimer != 0) {
            startPlayer(0);
        }

        if (state == 1) {
            if (bFirstLaunch) {
                saveRecords();
                bFirstLaunch = false;
            }
            handleMenuInput();
        } else if (state == 4) {
            // Any of the three key bits leaves state 4 for state 1 and keeps the current
            // sub-state.
            if ((main.pressedKeys & 0x20) > 0 || (main.pressedKeys & 0x10) > 0
                    || (main.pressedKeys & 0x4000) > 0) {
                requestedState = 1;
                requestedSubState = subState;

                state = requestedState;
                subState = requestedSubState;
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
                requestedState = 3;
                stageCounter = 0;
                main.creationTimeMs = System.currentTimeMillis();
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
                    setMeshTexture(arenaMesh, null, 0);
                    setMeshTexture(chairMesh, null, 0);
                    setMeshTexture(canMesh, null, 0);
                    setMeshTexture(boardMesh, null, 0);
                    setMeshTexture(opponentMesh, null, 0);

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

                            setMeshTexture(arenaMesh, null, 0);
                            setMeshTexture(arenaMesh, _array, 2);

                            setMeshTexture(chairMesh, null, 0);
                            setMeshTexture(chairMesh, _array, 3);

                            setMeshTexture(canMesh, null, 0);
                            setMeshTexture(canMesh, _array, 4);

                            loadingTask.stop();
                            loadingTask.close();

                        } else if (!loadingTask.isStarted()) {

                            loadingTask.start("/BG.bsv2config", "/BG.bsv2piece", null, 0, true);

                            try {
                                loadingTask.setAnimation(new AnimationData("/BG.bsv2anim"));
                            } catch (Exception ex) {
                            }

                        } else if (loadingTask.getStatus() == 3) {
                            int randomResult = 0;
                            if (gameMode == 0 && side == 0) {
                                randomResult = 1;
                            } else if (gameMode == 1 && (playerIndex == 0 && fighters[opponentIndex].side == 0
                                    || fighters[playerIndex].side == 0 && fighters[playerIndex].side == fighters[opponentIndex].side
                                    || playerIndex != 0 && fighters[playerIndex].side != fighters[opponentIndex].side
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

                        // Loading is finished. The state saved in stateAfterLoading and
                        // subStateAfterLoading is taken up, and the loaders are released so they
                        // are created fresh next time.
                        requestedState = stateAfterLoading;
                        requestedSubState = subStateAfterLoading;

                        setTextureLoading(false);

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
                        main.quit("");

                    } else if (loadingTask.getStatus() == 6) {
                        fighters[playerIndex].setMesh(boardMesh);
                        fighters[opponentIndex].setMesh(opponentMesh);
                        setMeshTexture(fighters[pieceIndex].getMesh(), null, 0);
                        // The texture index alternates between 1 and 0 from one fighter load to
                        // the next. Because the flag is static, the alternation carries over
                        // between loads.
                        setMeshTexture(fighters[pieceIndex].getMesh(), loadingTask.getResult(), (useTextureSlot0 ? 0 : 1));
                        useTextureSlot0 = !useTextureSlot0;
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
                                textureLoader = new AnimationData("/texture.bsv2anim");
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
                    matchController.update();
                    cameraController.update();
                } catch (Exception ex) {
                }

            } catch (Throwable e) {
                e.printStackTrace();
                main.quit("Loading Failed at stage: " + stageCounter + " WorkStatus= "
                        + (loadingTask == null ? "NONE" : ("" + loadingTask.getStatus() + loadingTask.detail))
                        + " ex: " + e.toString());
            }
        } else if (state == 0 && !matchPaused) {
            if (subState == 0) {
                requestedSubState = 2;
                slideStage = 1;

                cameraController.setLevel(startLevel);
                matchController.setPinDifficulty(startLevel);
            } else if (subState == 1) {
                if (!matchPaused) {
                    if (Input.isPressed(main.pressedKeys, 64)) {
                        openPauseMenu();
                        return;
                    }
                    if ((main.pressedKeys & 0x100) > 0) {
                        openPauseMenu();
                        return;
                    }
                    if ((main.pressedKeys & 0x80) > 0) {
                        openPauseMenu();
                        return;
                    }

                    fighters[playerIndex].keys = main.input.heldKeys;

                    chooseAction();

                    // A bout is forced into recovery after 300000 ms (5 minutes) unless the match
                    // controller is already in state 2.
                    boolean bFightIsOver = System.currentTimeMillis() - startTime >= 300000L;

                    if (bFightIsOver && matchController.phase != 2) {
                        matchController.endMatch((byte) 3);
                    }

                    updateCountdown();

                    if (shakeActive) {
                        shakeView();
                    }

                    if (flashActive) {
                        flashCards();
                    }

                    boolean endTurn = matchController.update();
                    drawTimers();

                    if (!endTurn) {
                        if (matchController.phase == 1) {
                            cameraController.update();
                        }
                        // keyTimer is a byte. When it overflows past 127 it is wrapped back to 0
                        // rather than left negative, because shakeView uses its parity.
                        if (++keyTimer < 0) {
                            keyTimer = 0;
                        }
                    } else if (matchController.result == 0) {
                        requestedState = 1;

                        if (gameMode == 0) {
                            // Each ladder has 6 matches, indexed 0 to 5. Winning match 5 leads to
                            // sub-state 27; any earlier win moves on to the next match of the same
                            // ladder.
                            if (stage + 1 == 6) { // last match of the ladder
                                requestedSubState = 27;
                            } else {
                                requestedSubState = 22;
                                savedStage = (byte) (stage + 1);
                                savedSide = side;
                            }
                            // The opponent table holds 6 entries per ladder. For example, ladder
                            // 1, match 2 reads entry 8, and the fighter found there is unlocked.
                            unlockedFighters[ladderOpponents[stage + 6 * side]] = true;
                        } else {
                            requestedSubState = 22;
                        }
                    } else if (matchController.result == 1) {
                        requestedState = 1;
                        requestedSubState = 23;
                    } else if (matchController.result == 3) {
                        requestedState = 1;
                        requestedSubState = 23;
                    } else if (matchController.result == 2) {
                        if (!fighters[playerIndex].winning) {
                            requestedState = 1;
                            requestedSubState = 23;
                        } else {
                            requestedState = 1;
                            if (gameMode == 0) {
                                if (stage + 1 == 6) {
                                    requestedSubState = 27;
                                } else {
                                    requestedSubState = 22;
                                    savedStage = (byte) (stage + 1);
                                    savedSide = side;
                                }

                                unlockedFighters[ladderOpponents[stage + 6 * side]] = true;

                            } else {
                                requestedSubState = 22;
                            }
                        }
                    }

                    if (cheatEnabled) {
                        if ((main.pressedKeys & 0x200) > 0) {
                            requestedState = 1;
                            requestedSubState = 22;
                        } else if ((main.pressedKeys & 0x400) > 0) {
                            requestedState = 1;
                            requestedSubState = 23;
                        } else if ((main.pressedKeys & 0x40000) > 0) {
                            if (fighters[opponentIndex] != null) {
                                fighters[opponentIndex].playAnimation((byte) 11);
                            }
                            unlockedSide1 = 5;
                            unlockedSide0 = 5;
                            // This assumes unlockedFighters has at least 13 entries.
                            for (int i = 0; i < 13; i++) {
                                unlockedFighters[i] = true;
                            }
                            fighters[playerIndex].setHealth(1000);
                        } else if ((main.pressedKeys & 0x1000) > 0) {
                            matchController.fighters[0].setHealth(1000);
                            fighters[playerIndex].reset();
                        } else if ((main.pressedKeys & 0x10000) > 0) {
                            cameraController.setFreeMode(!cameraController.freeMode);
                        }
                    }
                }
            } else if (subState == 2) {
                if ((main.pressedKeys & 0x20) > 0) {
                    showPieces();
                } else if ((main.pressedKeys & 0x4000) > 0) {
                    showPieces();
                } else if ((main.pressedKeys & 0x10) > 0) {
                    showPieces();
                } else if ((main.pressedKeys & 0x40) > 0) {
                    openPauseMenu();
                }

                // The animation time advances by 83 ms for each frame of the intro.
                int ms = introFrame * 83;
                introFrame++;

                if (slideStage == 1) {
                    // intro of the first fighter, then of the second
                    if (fighters[playerIndex].animator.isFinished()) {
                        ((Node) fighters[playerIndex].getMesh()).setRenderingEnable(false);

                        prepareFighter(fighters[opponentIndex]);
                        slideStage = 2;
                        stateChanged = 1;
                        startTime = System.currentTimeMillis();
                    } else {
                        // Each intro frame advances the fighter animation by 42. The mesh is
                        // re-added to boardGroup every frame; in M3G, adding a node moves it from
                        // any previous parent.
                        Prepare3d.detach(fighters[playerIndex].getMesh());

                        fighters[playerIndex].animator.advance(42);
                        fighters[playerIndex].animator.apply();

                        ((Object3D) boardGroup).animate(ms);
                        boardGroup.addChild(fighters[playerIndex].getMesh());
                        ((Object3D) matchController.camera).animate(ms);
                    }
                } else if (slideStage == 2) {

                    if (fighters[opponentIndex].animator.isFinished()) {
                        showPieces();
                    } else {
                        Prepare3d.detach(fighters[opponentIndex].getMesh());
                        fighters[opponentIndex].animator.advance(42);
                        fighters[opponentIndex].animator.apply();

                        ((Object3D) boardGroup).animate(ms);
                        boardGroup.addChild(fighters[opponentIndex].getMesh());
                        ((Object3D) matchController.camera).animate(ms);
                    }
                }
            }
        }
        if (main != null) {
            main.pressedKeys = 0x0000;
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
     * is placed on side 1 and the opponent on side -1, and startTime restarts the 5-minute
     * limit.
     */
    public void showPieces() {
        ((Node) fighters[playerIndex].getMesh()).setRenderingEnable(true);
        ((Node) fighters[opponentIndex].getMesh()).setRenderingEnable(true);

        Prepare3d.detach(fighters[playerIndex].getMesh());
        Prepare3d.detach(fighters[opponentIndex].getMesh());
        sceneGroup.addChild(fighters[playerIndex].getMesh());
        sceneGroup.addChild(fighters[opponentIndex].getMesh());

        fighters[playerIndex].animator.advance(42);
        fighters[opponentIndex].animator.advance(42);

        matchController.resetCamera();
        Prepare3d.detach(boardGroup);

        matchController.startMatch(fighters[playerIndex], fighters[opponentIndex]);

        requestedState = 0;
        requestedSubState = 1;

        cameraController.setFighter(fighters[opponentIndex]);
        main.pressedKeys = 0x0000;
        fighters[playerIndex].setFacing((byte) 1);
        fighters[opponentIndex].setFacing((byte) -1);
        slideStage = 0;
        startTime = System.currentTimeMillis();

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
        effectX[i] = (short) Math.abs(random.nextInt() % mainBoxWidth);
        effectY[i] = toScreenY((short) (-20 - Math.abs(random.nextInt() % 60)));
        effectFrame[i] = 0;
        effectActive[i] = 0;
    }


    public void flashCards() {

        long delta = System.currentTimeMillis() - shakeTimer;
        long dropDelta = 133L;
        // cards start one after another
        for (int i = 0; i < 15; i++) {
            // Card i starts 133*i ms after shakeTimer, so the last card (i = 14) starts at 1862
            // ms, just before the 2000 ms end.
            if (delta >= dropDelta * i) {
                effectActive[i] = (byte) Math.max(1, effectActive[i]);
            }
        }

        for (int i = 0; i < 15; i++) {
            if (effectActive[i] == 1) {
                // A started card grows for 3 frames and is then reset to a new random position.
                // Reset sets effectActive to 0, and the first loop raises it back to 1 on the next
                // frame.
                effectFrame[i]++;
                if (effectFrame[i] > 2) {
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


    public short toScreenX(short value) {
        // Screen coordinates are measured from the canvas centre; for example, on a 240-wide
        // canvas with offset 0, a value of 10 maps to 130.
        return (short) ((main.canvasWidth >> 1) + value + zoneOffsetX);
    }


    public short toScreenY(short value) {
        return (short) ((main.canvasHeight >> 1) + value + zoneHeight);
    }


    public void handleKey(int keyCode, int action) {
    }


    public void loadTexture(Sprite target, AnimationData textureAsset, String spritePieces, String spriteConfig, String textureImageAsset) {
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
            spriteLoader.release();
        }
    }


    public static AttackInfo getAttack(byte attackId) {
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
            // storeCreated then records that it had to be created.
            recordStore = RecordStore.openRecordStore("WWERMS3d", false);
            created = 0;
        } catch (Exception ex) {
            try {
                recordStore = RecordStore.openRecordStore("WWERMS3d", true);
                created = 1;
                storeCreated = true;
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

    /**
     * A new screen size: the size fields and the help page height follow it.
     */
    public void resize(int width, int height) {
        this.canvasWidth = width;
        this.canvasHeight = height;
        this.lineHeight = (height - 55 - 23) / 10;
    }

    /** Drops the keys pressed so far, so a key held through a screen change does not act on the new screen. */
    public void clearKeys() {
        this.main.pressedKeys = 0;
    }

    /** Points still free: the stored points less the ones given out on the stat screen. */
    public void refreshPoints() {
        int given = 0;
        for (int i = 0; i < 5; i++)
            given += this.pendingDelta[i];
        this.freePoints = (byte) (this.remainingPoints - given);
    }

    /** The same count for the editor's skill screen. */
    public void prepareEntries() {
        int given = 0;
        for (int i = 0; i < 5; i++)
            given += this.pendingPoints[i];
        this.freePoints = (byte) (this.remainingPoints - given);
    }

    /** The state a session starts from: the defaults, with the saved records loaded over them. */
    public void resetState() {
        reset();
        loadRecords();
    }

    /** The created wrestler and its editing copy wear the player's mesh. */
    public void loadModels() {
        this.channels[0].setMesh(this.bodyMesh);
        this.editedProfile.setMesh(this.bodyMesh);
    }

    /** Reloads the fighter mesh when the staged loading left none. */
    public void loadDefaultModels() {
        try {
            this.playerMesh = this.bodyMesh = (Mesh) Loader.load("/WWE_MeshSkel_HighResUV.m3g")[0];
            ModelUtil.prepareMesh(this.playerMesh);
        } catch (Exception exception) {
        }
        loadModels();
    }

    /** The menu graphics, the music and the sound players. */
    public void initLayout() {
        initMainMenu();
        loadMusicPlayer();
        loadPlayers();
    }

    /** Loading step 0: the renderer the scene is drawn with. */
    public void initCamera() {
        this.g3d = Graphics3D.getInstance();
    }

    /** Loading step 12: the crowd's camera flashes start at random places across the screen. */
    public void buildCrowd() {
        this.mainBoxWidth = this.canvasWidth;
        for (int i = 0; i < 15; i++)
            resetCard(i);
    }

    /** Loading step 13: the match HUD images and sprite. */
    public void buildLights() {
        loadImages();
        loadHudAnim();
    }

    /** Loading step 14: the intro sprite and the loading-screen flame. */
    public void buildCameras() {
        loadIntroAnim();
        loadLogoFlame();
    }

    /** Entering a match: its HUD is loaded if a menu released it. */
    public void leaveMenu() {
        loadImages();
        loadHudAnim();
    }

    /** Back at the main menu the help page and editor phase start over. */
    public void resetMenu() {
        this.phase = 0;
    }

    public void showMenu() {
        this.mainMenu.setActive(true);
    }

    /** The versus intro shows the screen the ladder intro shows for side 1. */
    public void prepareResults() {
        this.winner = this.side == 1 ? 0 : 1;
    }

    /** The editor works on a copy of the created wrestler's look and moves. */
    public void loadEditor() {
        System.arraycopy(this.fighters[0].texturePieces, 0, this.editedProfile.texturePieces, 0, 17);
        System.arraycopy(this.fighters[0].moves, 0, this.editedProfile.moves, 0, 17);
    }
}
