/*
 * Drives the browser's single full-screen canvas. The constructor probes system properties, vendor
 * classes, screen size and drawing behaviour to set many static device flags on Tab. It then
 * starts run() on a new thread, which builds the command table, loads the skin, the stored lists
 * and the icons, and opens the start page. Key and pointer events are converted by translateKey
 * and then normalizeKey, and handleKey sends them to the top Tab or turns them into Command
 * objects. commandAction and commandUrl map those commands mostly onto internal URLs. paint()
 * shows a loading bar until loadingScreenDone, then paints the tab stack, the soft-key bar and the
 * status bar, optionally through an offscreen buffer that a rotated Sprite copies to the screen.
 */
package app.browser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import lib.Alert;
import lib.AlertType;
import lib.Canvas;
import lib.Display;
import lib.List;
import lib.RecordStore;
import lib.TextBox;

/**
 * Implementing Runnable lets the constructor show the canvas at once and leave the slow start-up
 * work to run() on its own thread. Implementing CommandListener routes soft-key actions from this
 * canvas, and commands from the text boxes and lists it opens, into commandAction.
 */
public final class MainCanvas extends Canvas implements CommandListener, Runnable
{
    public static String userAgent;
    public static Task pendingTask;
    /**
     * Text drawn in the middle of the soft-key bar when no centre command is set. updateClock
     * refreshes it from the once-a-minute clock task.
     */
    private String clockText;
    public static int lastCenterCommand;
    /**
     * Low 32 bits of the clock at construction. The loading screen subtracts it from the truncated
     * current time, so the difference stays right across int wrap-around.
     */
    private int startTime;
    /**
     * -1 means no key auto-repeat is running. keyPressed sets it to 0 for a repeatable key, and
     * paint pre-increments it for each synthesized repeat, passing the count to handleKey as the
     * mode.
     */
    private int repeatCount;
    /**
     * Number of start-up steps done. run() increments it three times, and the loading bar shows
     * 256*(1+progress) out of 1024, so it goes 25%, 50%, 75% and then full.
     */
    private int progress = 0;
    public static MainCanvas instance;
    private Image benchmarkImage;
    /**
     * Four slices cut from the loading-bar image (left cap, right cap, empty left cap, empty right
     * cap). paint drops them, together with the two colour columns, once the loading screen is
     * finished.
     */
    private Image[] barImages;
    /**
     * Time at or after which tickAnimation issues the next synthesized key repeat. keyPressed
     * seeds it with the repeat delay, and each repeat pushes it 40 ms further.
     */
    private long nextRepeatTime;
    /**
     * Repeating task started by startProgressTask every 500 ms. cancelRepaintTask cancels and
     * clears it, which lets startProgressTask create a new one later.
     */
    private TimerTask progressTask;
    private TextBox urlBox;
    /**
     * Fixed table of 39 commands. The array index is the command's identity throughout this class.
     * Slot 23 holds a label-less placeholder that stands for "no command" on a soft key.
     */
    public static Command[]    commands;
    /**
     * False until run() has finished start-up. While false, paint draws the loading screen and
     * handleKey ignores keys.
     */
    private boolean loadingScreenDone;
    public static byte[]       stateBytes;
    /**
     * needsCommandBar() as seen by the previous paint. When the answer changes, paint flips this
     * flag and refreshes all tab bounds, because the bar takes screen height.
     */
    private boolean commandBarShown;
    /**
     * Set when a left-soft-key press is swallowed for coming too soon after the previous release,
     * so that the matching release is swallowed too.
     */
    private static boolean softKeySuppressed;
    public static String versionString;
    public static boolean      initialized;
    public static String       statusText;
    /**
     * Index into commands of the action on the left soft key. drawCommandBar resets it to the
     * placeholder 23 before choosing the current action.
     */
    public static int          leftCommandIndex;
    public static boolean      bannerVisible;
    public static String       resourcePrefix;
    public static String       counterText;
    public static int          pageCount;
    public static int          counter;
    public static int          versionCode;
    public static boolean      storeEnabled;
    public static boolean      audioActive;
    /**
     * Internal key codes that auto-repeat while held, checked by isRepeatKey when no editor is
     * open.
     */
    private static int[]       repeatKeys;
    /**
     * Filled width of the loading bar at the previous successful paint. The next paint never draws
     * less, so the bar does not shrink.
     */
    private int                lastBarWidth;
    public static boolean      pendingUpdate;
    public static Vector       tabs;
    public static boolean      musicPlaying;
    public static int          defaultSoftKey;
    public static int          lastRightCommand;
    public static int          rightCommandIndex;
    public boolean pointerEvents;
    /**
     * True until start-up is allowed to continue. cinitclone sets it, run() waits while it holds,
     * and paint and handleKey treat the screen as still loading.
     */
    public static boolean      suspended;
    /**
     * The screen's own Graphics, kept while paint draws into the offscreen buffer, so the buffer
     * can be copied to it at the end of each strip.
     */
    private static Graphics    offscreenGraphics;
    public static int          centerCommandIndex;
    public int barY;
    public boolean suppressNextCommand;
    public static int          lastLeftCommand;
    public static byte[]       iconBytes;
    /**
     * Raw code of the last pressed key. keyReleased ignores releases of any other code and then
     * sets this to Integer.MAX_VALUE, so a second release of the same key is also ignored.
     */
    private int                lastKey;
    public static Image        bigIcon;
    /**
     * One-shot task scheduled 1.5 s after '#' or '*' starts a speed-dial sequence. While it is
     * pending, normalizeKey leaves digit keys unrotated so the typed digit stays as pressed.
     */
    private Task holdTask;
    /**
     * Sliding window of the most recent internal key codes. It has the same length as
     * secretSequence and is compared with it on every handled key.
     */
    private int[] keyHistory;
    private int pendingKey;
    public static Image        separatorImage;
    /**
     * Software auto-repeat timer with a 40 ms period, used when the platform does not repeat keys
     * itself. tickAnimation cancels it after 20 s without repeats.
     */
    private Task throttleTask;
    /**
     * Set by keyRepeated or tickAnimation to ask the next paint to deliver pendingKey once more.
     * paint clears it after each frame.
     */
    private boolean repeatPending;
    public static int[]        skinColors;
    private static int[] secretSequence;
    /**
     * '#' or '*' waiting for a second key to complete a speed-dial shortcut, or 0 when none is
     * pending. handleBack clears it.
     */
    public int pendingSoftKey;
    /**
     * Height of the top status bar. It sizes gradientColors and is the row count painted at the
     * top of the screen.
     */
    public static int softKeyBarHeight;
    /**
     * Time of the last left-soft-key release, or -1. With the bounce flag set, a new left press
     * within 100 ms of this time is swallowed.
     */
    private static long lastSoftKeyRelease;
    /**
     * What the current pointer press started on: a Tab, a Command, or null. It stays set until
     * release, and the key handlers ignore keys while it is non-null.
     */
    private Object pointerTarget;
    public int[] gradientColors;
    private int[] barLeftColors;
    /**
     * Incremented on each pointer press. A long-press timer remembers the value it saw, and
     * onHoldTick fires only if no newer press has happened since.
     */
    private int pressCounter;
    /**
     * Width in the app's own coordinates. When Tab.rotated is set, logical width and height are
     * the physical height and width swapped.
     */
    public static int          logicalWidth;
    public static Vector       recentEntries;
    public static Vector       recentInputs;
    public static int          softKeyHeight;
    public static int          iconPadding;
    public static int          logicalHeight;
    public static int          physicalWidth;
    public static int          physicalHeight;
    public static FileTransfer fileTransfer;
    private Image titleImage;
    private Image subtitleImage;
    private int[] barRightColors;
    public Timer timer;
    public static Image        cornerTopRight;
    public Image statusImage;
    public int[] softKeyGradient;
    public Image centerButtonImage;
    public Image signalIcon;
    public Image batteryIcon;
    /**
     * Time the progress task was started. drawCommandBar counts the animated dots from it.
     */
    private static long lastTickTime;
    public Image menuIcon;
    public Image inlineIcon;
    public Image shadowImage;
    public static Image        tabCornerIcon;
    /**
     * Offscreen buffer used when double buffering or when rotated. It is created lazily in paint
     * and dropped by sizeChanged when its size no longer matches.
     */
    public static Image        offscreenImage;
    /**
     * Time at the start of the current paint. animate measures elapsed animation time from it, so
     * every animation in one frame sees the same clock.
     */
    private static int frameTime;
    public static Image        separatorBar;
    public static Image        upArrowIcon;
    public static Image        dotIcon;
    public static Image        lineIcon;
    public static Image        dividerIcon;
    public static Image        cornerTopLeft;
    public static Image        edgeTop;
    public static Image        edgeRight;
    public static Image        edgeBottom;
    public static Image        edgeLeft;
    public static Image        cornerBottomRight;
    /**
     * True while a repaint has been asked for but no frame has finished yet. requestRepaint uses
     * it so that only the first request issues repaint().
     */
    private static boolean     repaintRequested;
    private static TextBox     activeBox;
    /**
     * Set whenever something needs another frame. paint clears it at the start of each frame, and
     * if it is set again by the end, paint queues a further repaint at once.
     */
    private static boolean     dirtyFlag;
    /**
     * Length of the text handed to openInputBox before any truncation. showInputBox compares it
     * with the box's real capacity.
     */
    private static int         boxTextLength;
    private static Graphics    bufferGraphics;
    /**
     * Sprite over the offscreen buffer with a 90-degree transform. In rotated mode it paints the
     * logical buffer onto the physical screen.
     */
    private static Sprite      rotationSprite;
    public static Task     fadeTask;
    /**
     * Task scheduled at a fixed 60 s period while the clock is shown. run() creates or cancels it
     * according to Tab.showClock.
     */
    private TimerTask clockTask;

    static
    {
        Static.regClass(4);
        // Start values for the statics are set in cinitclone rather than in field initializers.
        // clears() zeroes the same fields, and cinitclone can seed them again afterwards.
        cinitclone();
    }

    /**
     * Converts a raw platform key code into the internal code set. -6 and -7 are the left and
     * right soft keys, -5 is select, and 1, 6, 2 and 5 are up, down, left and right. Clear becomes
     * -8 or a soft-key code, keys to ignore become 0, and digits, '#' and '*' are returned as they
     * are. The rules are tried in a fixed order and the first match returns: open-editor keys, the
     * per-device keyMap table, platform 3 codes, the key name, lists of numeric codes, and last
     * the MIDP game action.
     */
    private int translateKey(int inKey)
    {
        boolean editing;
        // While a type-16 editor tab is on top, a key that Tab.editKeyIndex recognises is returned
        // untouched, so it is not turned into a soft-key or navigation code.
        if ((editing = isEditing()) && Tab.editKeyIndex(inKey, -1, false) != -1)
        {
            return inKey;
        }

        // By default a clear or back key acts as the soft key that carries Back: the right one
        // (-7), or the left one (-6) when rotated, since rotation swaps the soft keys in
        // normalizeKey. While editing, or when the left command is index 2, it becomes -8, the
        // delete code that handleKey maps to dialogs.
        int clearKey = -7;
        if (Tab.rotated)
        {
            clearKey = -6;
        }
        // Snapshot taken before the -8 override. Platform 3's key -11 uses it so that key keeps
        // acting as the soft key rather than as delete.
        int backKey = clearKey;
        if (leftCommandIndex == 2 || editing)
        {
            clearKey = -8;
        }

        String keyName = null;
        // getKeyName may throw for codes the platform does not know. The name then stays null and
        // only the numeric rules apply.
        try
        {
            keyName = getKeyName(inKey);
        }
        catch (Throwable t)
        {
        }

        int k;
        // keyMapFrom and keyMapTo are parallel strings: a code found at position k in the first is
        // replaced by the character at position k in the second.
        if ((Tab.keyMapFrom != null) && ((k = Tab.keyMapFrom.indexOf((char)inKey)) >= 0))
        {
            return Tab.keyMapTo.charAt(k);
        }

        if (Tab.platform == 3)
        {
            // Platform 3 codes: -14 and -13 become the left and right soft keys, and -20 and -22
            // become 0 so they do nothing special. -11 acts as back, except on internal page 60,
            // where it is passed through raw.
            if (inKey == -14) return -6;
            if (inKey == -13) return -7;
            if ((inKey == -20) || (inKey == -22)) return 0;
            if (inKey == -11)
            {
                if (currentPage() != null && currentPage().url.equals(Tab.internalUrl(60)))
                {
                    return inKey;
                }
                return backKey;
            }
        }

        if (keyName != null)
        {
            // The name is lower-cased so every comparison below is case-insensitive.
            keyName = keyName.toLowerCase();

            if (keyName.equals("sk2(left)")) return -6;
            if (keyName.equals("sk1(right)")) return -7;
            // swapSoftKeys only takes effect here, so it applies only on devices that report a key
            // name for the soft keys.
            if (Tab.swapSoftKeys && inKey == -7) return -6;
            if (Tab.swapSoftKeys && inKey == -6) return -7;

            if (inKey ==  'i') return -6;
            if (Tab.startKeyIsStar && inKey == 42 && keyName.equals("start")) return '*';

            if ((inKey == -20) && keyName.equals("symbol")) return -11;

            // Names containing "soft" are classified by their last character or their start. For
            // example "soft1" or "left soft" becomes -6, and "soft2", "soft4" or "right soft"
            // becomes -7.
            if (keyName.indexOf("soft") >= 0)
            {
                if (keyName.charAt(keyName.length() - 1) == '1' || keyName.startsWith("left")) return -6;
                if (keyName.charAt(keyName.length() - 1) == '2'
                    || keyName.charAt(keyName.length() - 1) == '4'
                    || keyName.startsWith("right"))
                {
                    return -7;
                }
            }
            if (keyName.equals("clear") || keyName.equals("backspace") || keyName.equals("back")) return clearKey;

            if (keyName.equals("select") || keyName.equals("") || keyName.equals("send") || keyName.equals("fire") || keyName.equals("navi-center") || keyName.equals("start") || keyName.equals("enter")) return -5;
            if (keyName.equals("") || keyName.equals("navi-up") || keyName.equals("up arrow")) return 1;
            if (keyName.equals("down") || keyName.equals("navi-down") || keyName.equals("down arrow")) return 6;
            if (keyName.equals("left") || keyName.equals("navi-left") || keyName.equals("left arrow")) return 2;
            if (keyName.equals("right") || keyName.equals("navi-right") || keyName.equals("right arrow")) return 5;
            if (keyName.equals("sidedown") || keyName.equals("")) return -10;
            if (keyName.equals("sideup") || keyName.equals("")) return -9;
            if (keyName.equals("") || keyName.equals("")) return -6;
            if (keyName.equals("") || keyName.equals("")) return -7;
        }

        // These two codes map to 0 on the given platforms, so handleKey neither fires a command
        // for them nor treats them as navigation.
        if ((inKey == -11) && Tab.platform == 0) return 0;
        if ((inKey == -22) && Tab.platform == 2) return 0;

        // Numeric fallbacks for devices whose key names did not match: each list gathers the codes
        // that different platforms use for the left soft key, right soft key, select and clear.
        if (inKey == -6 || inKey == -21 || inKey == 21 || inKey == 65 || inKey == 66 || inKey == -202 || inKey == 113 || inKey == 57345) return -6;
        if (inKey == -7 || inKey == -22 || inKey == 22 || inKey == 67 || inKey == 68 || inKey == 106 || inKey == -203 || inKey == 112 || inKey == 57346) return -7;
        if (inKey == -5 || inKey == -10 || inKey == -20 || inKey == 20 || inKey == 23 || inKey == -14 || inKey == -26 || inKey == -200 || inKey == 13) return -5;
        if (inKey == -8 || inKey == -11 || inKey == -16 || inKey == -19 || inKey == -204) return clearKey;

        switch (inKey)
        {
            // ASCII '#', '*' and '0' to '9' pass unchanged. handleKey and the speed-dial logic
            // work on these character codes.
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return inKey;

            default:
                int action = 0;
                // getGameAction may throw for unmapped codes, and then the raw code is returned.
                try {action = getGameAction(inKey);} catch (Throwable t) {return inKey;}

                // MIDP game action 8 (FIRE) becomes -5 select. UP 1, LEFT 2, RIGHT 5 and DOWN 6
                // come back as they are, the same values the arrow-name rules return. Code 0,
                // meaning no action, leaves the raw key.
                return action != 0 ? (action == 8 ? -5 : action) : inKey;
        }
    }

    /**
     * Packs a leading byte 4 and then four tag-byte/int pairs taken from Tab, 21 bytes in all,
     * into stateBytes. The constructor calls it after Tab.loadSettings so the stored values are
     * the loaded ones.
     */
    public static void serializeState()
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream stream          = new DataOutputStream(byteStream);
        try
        {
            stream.writeByte(4);

            stream.writeByte(4);
            stream.writeInt(Tab.tag4Value);
            stream.writeByte(17);
            stream.writeInt(Tab.tag17Value);
            stream.writeByte(0);
            stream.writeInt(Tab.tag0Value);
            stream.writeByte(15);
            stream.writeInt(Tab.tag15Value);
        }
        catch (IOException e) {}

        stateBytes = byteStream.toByteArray();
    }

    /**
     * True when the type-1 tab has a page whose location is null or lacks the fixed internal
     * prefix. drawCommandBar and the status bar then blank the label of left command 21.
     */
    private boolean isOnLocalPage()
    {
        Tab tab = findTab(1);
        if (tab != null && tab.page != null)
        {
            String u = tab.page.getLocation();
            if (u == null || !u.startsWith("myopera:///b/g/")) return true;
        }
        return false;
    }

    /**
     * Shifts the window one place left and appends the newest code, so it always holds the last N
     * codes in press order. Only a complete match with secretSequence toggles Tab.debugMode,
     * deletes a record store and vibrates for 500 ms. Any earlier mismatch ends the loop without
     * effect.
     */
    private void checkSecretCode(int c)
    {
        if (keyHistory.length == 0) return;
        System.arraycopy(keyHistory, 1, keyHistory, 0, keyHistory.length - 1);
        keyHistory[keyHistory.length - 1] = c;

        for (int i=0; keyHistory[i] == secretSequence[i]; i++)
        {
            if (i == keyHistory.length-1)
            {
                Tab.debugMode = !Tab.debugMode;

                try { RecordStore.deleteRecordStore(""); } catch (Throwable t) {}

                Browser.display.vibrate(500);
                return;
            }
        }
    }

    /**
     * Looks for a tab already showing internal page linkID. If one exists and either switchTo is
     * set or the tab has no opener, it forces a relayout and returns true. The tab's place in the
     * stack is not changed.
     */
    public final boolean focusTab(int linkID, boolean switchTo)
    {
        Tab tab = findTabByUrl(Tab.internalUrl(linkID));
        if (tab != null && (switchTo || tab.opener == null))
        {
            tab.needsLayout = true;
            tab.layout();
            return true;
        }

        return false;
    }

    public MainCanvas()
    {
        // paint subtracts this from another truncated time value when the loading bar advances
        // during a pending update.
        startTime = (int)System.currentTimeMillis();
        suppressNextCommand = false;

        repeatCount = -1;
        // The window must be as long as secretSequence. The static initializer has already filled
        // secretSequence through cinitclone.
        keyHistory = new int[secretSequence.length];

        pendingSoftKey = 0;
        urlBox = null;
        clockText = "";
        timer = new Timer();

        // instance is published before Tab.preInit and before the probes below, because several of
        // them call methods through instance.
        instance = this;
        Tab.preInit();

        Tab.operetteUa = Browser.instance.getAppProperty("Operette-UA");
        // Missing properties become empty strings, so the later indexOf and startsWith tests never
        // see null.
        String uaProperty = Tab.operetteUa == null ? "" : Tab.operetteUa.toLowerCase();

        String platform = Tab.getProperty("microedition.platform");
        platform = platform == null ? "" : platform.toLowerCase();

        String platformModel = Tab.getProperty("device.model");
        platformModel = platformModel == null ? "" : platformModel.toLowerCase();

        int numAlphaLevels = Browser.display.numAlphaLevels();

        // Alpha support is ranked from the number of alpha levels. For example, 8 levels gives
        // hasAlpha and hasAlphaLevels but not hasSmoothAlpha, which needs at least 16.
        Tab.hasAlpha = numAlphaLevels > 2;
        Tab.hasSmoothAlpha = numAlphaLevels >= 16;
        Tab.hasAlphaLevels = numAlphaLevels > 4;

        Tab.hasPointer = instance.hasPointerEvents();
        Tab.hasPointerMotion = instance.hasPointerMotionEvents();

        Tab.markerFound = Tab.checkMarker(new char[] {});
        if (!Tab.markerFound) { Tab.markerFound = Tab.checkMarker(new char[] {}); }
        // The File Connection API counts as present when its version property exists.
        Tab.fileApiEnabled  = System.getProperty("microedition.io.file.FileConnection.version") != null;
        // MIDP checkPermission returns 1 for allowed, 0 for denied and -1 for unknown. Platform 1
        // later keeps file access only if neither result is 0.
        Tab.fileReadPermission  = Browser.instance.checkPermission("javax.microedition.io.Connector.file.read");
        Tab.fileWritePermission = Browser.instance.checkPermission("javax.microedition.io.Connector.file.write");

        // platform detection
        if (uaProperty.indexOf("sagem") >= 0) {Tab.platform = 5; Tab.swapSoftKeys = true;}

        // These first two assignments are separate statements and can be overwritten by the
        // if/else-if chain that follows. Within that chain the first matching test sets
        // Tab.platform, and later chains test the value again.
        if (platform.startsWith("")) Tab.platform = 8;

        // Platform codes come from the platform string, from the presence of vendor-specific
        // classes tried by Tab.classExists, and from vendor system properties. When nothing
        // matches, Tab.platform keeps the value it had before, which later code tests as -1.
        if (platform.startsWith("rim wireless") || platform.startsWith("blackberry"))      Tab.platform = 7;

        else if (platform.indexOf("nokia") >= 0 || platform.equals("siemens_sx1") || platform.equals("sendo x") || platform.equals("panasonic x700")) Tab.platform = 0;

        else if (Tab.classExists("")) Tab.platform = 2;

        else if (Tab.classExists("com.motorola.phonebook.PhoneBookRecord")
                || Tab.classExists("com.motorola.Dialer")
           || Tab.classExists("com.motorola.phone.Dialer")
           || Tab.classExists("com.motorola.graphics.j3d.Light")
           || Tab.classExists("com.motorola.lwt.ComponentScreen")
           || Tab.classExists("com.motorola.game.GameScreen")
           || Tab.classExists("com.motorola.funlight.FunLight")
           || Tab.classExists("com.motorola.multimedia.Lighting")
           || Tab.classExists("com.motorola.io.ConnectorEvent")
           || Tab.classExists("com.motorola.extensions.ScalableJPGImage")
           || Tab.getProperty("batterylevel") != null
           || Tab.getProperty("BatteryLevel") != null
           || Tab.classExists("com.mot.iden.multimedia.Lighting"))        Tab.platform = 1;

        else if (platform.indexOf("sonyericsson") >= 0
            || platform.equals("symbian os")
            || platform.startsWith("")
            || ((Tab.getProperty("com.sonyericsson.IMEI") != null || Tab.getProperty("com.sonyericsson.imei") != null)
                && !platform.startsWith("sonimxp3.20")))        Tab.platform = 3;

        else if (Tab.classExists("com.samsung.util.AudioClip")
          || Tab.classExists("com.samsung.util.LCDLight")
          || Tab.classExists("com.samsung.util.SM")
          || Tab.classExists("com.samsung.util.SMS")
          || Tab.classExists("com.samsung.util.Vibration")
          || platformModel.startsWith(""))
        {
            Tab.platform = 4;
        }
        else if (platform.startsWith("sagem"))    {Tab.swapSoftKeys = false; Tab.platform = 5;}

        boolean isJBlend   = Tab.classExists("com.jblend.util.Case");

        String profile = Tab.getProperty("microedition.profiles");

        int displayWidth = instance.getWidth(),
            displayHeight = instance.getHeight();

        int numColors = Browser.display.numColors();

        String config = Tab.getProperty("microedition.configuration");
        boolean configMatches = config != null && config.indexOf("") >= 0;

        // A width of 128 or less marks the screen small on every platform except 3.
        if (displayWidth <= 128 && Tab.platform != 3)    Tab.smallScreen = true;

        boolean isSprintPCS = false;

        // Sets a first bugProfile, panelBug and commandMode for each platform. Pointer devices
        // usually get commandMode 1. The blocks per platform and per model further down can
        // override these values.
        switch (Tab.platform)
        {
            case 0:
                Tab.bugProfile = 4;

                if (platform.indexOf(""    ) != -1
                 || platform.indexOf("") != -1
                 || platform.indexOf("") != -1
                 || platform.indexOf(""    ) != -1
                 || platform.startsWith("nokia9300/")
                 || platform.startsWith("")
                 || platform.startsWith("nokia9500/"))
                {
                    Tab.bugProfile = 10;
                    Tab.panelBug = true;
                }

                if (platform.startsWith("nokian")
                 || platform.startsWith("")
                 || System.getProperty("com.nokia.mid.countrycode") != null
                 || platform.startsWith("nokia6124")
                 || platform.startsWith("nokia6120")
                 || platform.startsWith("nokia6121")
                 || platform.startsWith("nokia5700")
                 || platform.startsWith("nokia6110")
                 || platform.startsWith("nokia5500"))
                {
                    Tab.panelBug = true;
                }

                if (platform.startsWith(""))
                {
                    Tab.panelBug = false;
                }

                if (Tab.hasPointer)
                {
                    Tab.commandMode = 1;
                }
                break;

            case 1:
                if (Tab.classExists("com.mot.iden.multimedia.Lighting"))
                {
                    Tab.bugProfile = 6;
                }
                else
                {
                    Tab.bugProfile = 5;
                }

                if (Tab.hasPointer)
                {
                    Tab.commandMode = 1;
                }
                break;

            case 2:
                Tab.bugProfile = 7;
                if (platform.startsWith("")) Tab.bugProfile = 0;
                break;

            case 3:
                if (platform.indexOf("") == -1 && platform.indexOf("") == -1) Tab.panelBug = true;

                Tab.bugProfile = 3;
                if (platform.indexOf("symbian") >= 0)
                {
                    Tab.bugProfile = 0;
                    break;
                }
                if (platform.indexOf("") >= 0)
                {
                    Tab.bugProfile = 0;
                    break;
                }
                if (platform.indexOf("") < 0 && platform.indexOf("") < 0 && platform.indexOf("") < 0)
                {
                    break;
                }
                Tab.bugProfile = 10;
                break;

            case 4:
                if (platform.startsWith("")) Tab.commandMode = 1;
                if (platformModel.endsWith(""))      Tab.toneType = 1;
                Tab.bugProfile = 8;
                if (uaProperty.indexOf("") != -1) Tab.panelBug = true;
                break;

            case 7:
                Tab.bugProfile = 0;
                Tab.panelBug = true;
                break;

            default:
                Tab.bugProfile = 2;

                if (Tab.hasPointer && platform.indexOf("emulator") == -1) Tab.commandMode = 1;

                if (platform.startsWith(""))
                {
                    Tab.commandMode = 0;
                    Tab.panelBug = true;
                }
                else if (Tab.platform == 8 && platform.startsWith(""))
                {
                }
                else if (platform.indexOf("motoq") >= 0)
                {
                    Tab.panelBug = false;
                    Tab.bugProfile = 10;
                    Tab.commandMode = 1;
                    Tab.nativeKeyRepeat = true;
                }
                else if (platform.indexOf("palm treo 700w") >= 0)
                {
                    Tab.panelBug = true;
                    Tab.bugProfile = 10;
                    Tab.nativeKeyRepeat = true;
                }
                else if (isJBlend || platform.equals("jbed-fastdac") || platform.indexOf("windows") >= 0 || platform.indexOf("intent") >= 0
                        || (platform.equals("jbed") && displayHeight > 128 && displayWidth > 128))
                {
                    Tab.commandMode = 1;
                }
                break;
        }

        // Applies only to devices that stayed in the default branch (bugProfile 2) and have the
        // probed vendor system class.
        if (Tab.classExists("com.sprintpcs.util.System") && Tab.bugProfile == 2)
        {
            Tab.bugProfile = 9;
            Tab.panelBug = true;
        }

        // Refinements for platform 0 keyed on screen width and model prefix. A width of exactly
        // 176 raises highMemory and sets the page step to 150.
        if (Tab.platform == 0)
        {
            if (displayWidth < 176)   Tab.narrowScreen = true;
            if (displayWidth == 176) {Tab.highMemory = true; Tab.panelBug = true; Tab.pageStep = 150;}

            if ((displayWidth == 240 && displayHeight == 248) && configMatches) {Tab.skipIndicatorCheck = true;}

            if (platform.indexOf("3220") >= 0)   {Tab.isNokia3220 = true;}

            if (   (platform.startsWith("") && Tab.compareVersion(platform, "") <= 0)
                || (platform.startsWith("") && Tab.compareVersion(platform, "/04.60") <= 0)
                || (platform.startsWith("") && Tab.compareVersion(platform, "") <= 0)
                || (platform.startsWith("") && Tab.compareVersion(platform, "") <= 0))
            {
                Tab.softKeyBounceFix = true;
            }

            if (platform.startsWith("nokia3230/"))
            {
                Tab.exitFullScreenForInput   = true;
            }

            if (platform.startsWith("nokia6260/"))
            {
                Tab.limitedIcons   = true;
                Tab.slowDevice = true;
            }

            if (platform.startsWith("nokia6280/"))
            {
            }

            if (platform.startsWith("nokia6600/"))
            {
                Tab.exitFullScreenForInput   = true;
                Tab.recreateTextBox   = true;
                Tab.limitedIcons   = true;
                Tab.slowDevice = true;
            }

            if (platform.startsWith("nokia6620/"))
            {
                Tab.limitedIcons   = true;
                Tab.slowDevice = true;
            }

            if (platform.startsWith("nokia6630/"))
            {
                Tab.confirmInput   = true;

                // Tab.compareVersion compares the firmware version in the platform string; on
                // older firmware of this model file access is switched off.
                if (Tab.compareVersion(platform, "/6.03.40") < 0)
                {
                    Tab.fileApiEnabled = false;
                }
            }

            if (platform.startsWith("nokia6670/"))
            {
                Tab.limitedIcons   = true;
                Tab.slowDevice = true;
            }

            if (platform.startsWith("nokia6680/"))
            {
                Tab.hasVideo = true;
            }

            if (platform.startsWith("nokia7610/"))
            {
                Tab.exitFullScreenForInput   = true;
                Tab.limitedIcons   = true;
                Tab.slowDevice = true;
            }

            if (platform.startsWith("nokia7710/"))
            {
                Tab.exitFullScreenForInput   = true;
                Tab.limitedIcons   = true;
                Tab.slowDevice = true;
            }

            if  (platform.startsWith("nokia9300/") || platform.startsWith(""))
            {
                Tab.limitedIcons = true;
                Tab.slowDevice = true;
                Tab.wideScreenDevice      = true;
            }

            if  (platform.startsWith("nokia9500/"))
            {
                Tab.limitedIcons = true;
                Tab.slowDevice = true;
                Tab.wideScreenDevice = true;
            }

            if (platform.startsWith(""))
            {
                Tab.wideScreenDevice = true;
            }

            if (platform.startsWith("") || platform.startsWith("nokian82/") || platform.startsWith("") || platform.startsWith("nokian79-1/"))
            {
                Tab.landscapeSwap = true;
                Tab.simpleGraphics = true;
            }

            if (platform.startsWith("nokian72/") || platform.startsWith("nokian70/") || platform.startsWith("nokian70-1/"))
            {
                Tab.nokiaN70Family = true;
            }

            Tab.keyMapFrom = ""; Tab.keyMapTo = "";
        }

        if (Tab.platform == 3)
        {
            // Platform 3 refinements. A width of 176 or less marks the screen narrow, and several
            // model checks turn on Back-key, screen-mode and slow-device flags.
            if (displayWidth <= 176) Tab.narrowScreen = true;

            if (   platform.indexOf("") >= 0
                 || platform.indexOf("") >= 0
                 || platform.indexOf("") >= 0)
            {
                Tab.joystickBackFix = true;

                if (platform.indexOf("") < 0)
                {
                    Tab.seRightSoftFix = true;
                }
            }

            if (platform.indexOf("") >= 0)
            {
                Tab.noFullScreen = true;
                Tab.exitCommandOnScreens   = true;
                Tab.slowDevice = true;
            }

            if (platform.indexOf("symbian") >= 0)
            {
                Tab.exitCommandOnScreens   = true;
                Tab.slowDevice = true;
            }

            // The messaging class without the AMMS class caps text boxes at 2475 characters.
            if (Tab.classExists("javax.wireless.messaging.MultipartMessage") && !Tab.classExists("javax.microedition.amms.GlobalManager"))
            {
                Tab.maxTextSize = 2475;
            }

            if (platform.startsWith("sonyericssonp1") || platform.startsWith("sonyericssonm600"))
            {
                Tab.keyMapFrom = "";
                Tab.keyMapTo = "";
            }

            if (displayWidth <= 176)
            {
                // Runtime alpha check on small screens: a half-transparent black pixel is drawn
                // over black, then the pixel is read back.
                Tab.alphaWorkaround = true;

                // draw a half-transparent pixel over black and read it back
                Image snapshot = Image.createImage(1, 1);
                Graphics sg = snapshot.getGraphics();

                sg.setColor(0x00000000);
                sg.fillRect(0, 0, 1, 1);

                int[] s = new int[1]; s[0] = 0xffffffff;

                Image.createRGBImage(s, 1, 1, false);
                s[0] = 0x80000000;
                sg.drawImage(Image.createRGBImage(s, 1, 1, true), 0, 0, Graphics.TOP | Graphics.LEFT);
                snapshot.getRGB(s, 0, 1, 0, 0, 1, 1);

                // Half-transparent black over black ought to stay black. A blue channel above 0x10
                // shows that blending gave something else, so both alpha flags are cleared.
                if ((s[0] & 0x000000ff) > 0x10)
                {
                    Tab.hasAlpha = false;
                    Tab.hasSmoothAlpha = false;
                }
            }
        }

        if (Tab.platform == 1)
        {
            // Keeps file access only when both permissions are allowed or unknown; a denied result
            // (0) switches it off.
            Tab.fileApiEnabled = Tab.fileApiEnabled && Tab.fileReadPermission != 0 && Tab.fileWritePermission != 0;
            Tab.actOnRelease = true;
            Tab.maxTextSize = 1024;
            Tab.motoLimit = 290;

            // On this platform a width of 176 or less marks a small screen, and a width of 240 or
            // more sets clampBuffer, which limits the rotated offscreen buffer to the shorter
            // screen side in paint.
            if (displayWidth <= 176) Tab.smallMotoScreen = true;
            if (displayWidth >= 240) Tab.clampBuffer = true;

            if (platform.indexOf("symbian") >= 0)
            {
                Tab.exitCommandOnScreens = true;
                Tab.slowDevice = true;
            }

            if (isJBlend)
            {
                Tab.hasAlpha = false;
                Tab.hasSmoothAlpha = false;
                Tab.hasAlphaLevels = false;
                Tab.keyMapFrom = "";
                Tab.keyMapTo = "";
            }

            // The iden lighting class marks the most limited devices of this platform: low memory,
            // slow drawing, simple painting, no bold fonts and iden-specific sound and input.
            if (Tab.classExists("com.mot.iden.multimedia.Lighting"))
            {
                Tab.lowMemory = true;
                Tab.slowDevice = true;
                Tab.slowGraphics = true;
                Tab.simplePaint = true;
                Tab.noBoldFonts = true;
                Tab.idenSound = true;
                Tab.idenInput = true;
                Tab.hasSmoothAlpha = false;
            }
        }

        if (Tab.platform == 4)
        {
            if (platformModel.endsWith(""))   {Tab.hasPointer = false; Tab.hasPointerMotion = false;}
            if (platformModel.startsWith("")) {Tab.hasPointer = false; Tab.hasPointerMotion = false;}
            if (platform.startsWith(""))      {Tab.hasPointer = false; Tab.hasPointerMotion = false;}
            if (platform.startsWith(""))      {Tab.hasPointer = false; Tab.hasPointerMotion = false;}

            // Some exact combinations of width, height, colour count and alpha levels identify
            // single models, which get their own flags and text size caps.
            if (platform.equals("") && numAlphaLevels == 2 && configMatches && displayWidth == 240 && displayHeight == 286 && numColors == 65536)
            {
                Tab.samsungWideFlag = true;
                Tab.maxTextSize = 256;
            }

            if (displayWidth == 240 && displayHeight == 279 && numColors == 65536 && numAlphaLevels == 256 && configMatches)
            {
                Tab.samsungTallFlag = true;
            }

            Tab.samsungPlatform = true;

            if (displayWidth == 320 && displayHeight == 186 && numColors == 65536 && numAlphaLevels == 65536)
            {
                Tab.samsungQvga = true;
            }

            // These three resolutions are treated as low-memory devices.
            if (displayWidth == 128 && displayHeight == 144 || displayWidth == 176 && displayHeight == 204 || displayWidth == 220 && displayHeight == 160)
            {
                Tab.lowMemory = true;
            }

            Tab.clampBuffer = true;

            if (platform.startsWith(""))
            {
                Tab.rotateWithTouch = true;
            }

            if (platform.startsWith("") || uaProperty.indexOf("") != -1 || uaProperty.indexOf("") != -1) Tab.fileApiEnabled = false;

            if (uaProperty.indexOf("") != -1 || uaProperty.indexOf("") != -1 || uaProperty.indexOf("") != -1
             || uaProperty.indexOf("") != -1 || uaProperty.indexOf("") != -1 || uaProperty.indexOf("spha800") != -1
             || uaProperty.indexOf("spha900") != -1)
            {
                Tab.nativeKeyRepeat = true;
            }

            if  (platform.startsWith(""))
            {
                Tab.samsungModelFlag   = true;
                Tab.maxTextSize = 1024;
            }

            if (platform.startsWith("samsung gt-c3510") || platform.startsWith("samsung gt-b3410") || platform.startsWith("samsung gt-b5722") || platform.startsWith("samsung sgh-d980"))
            {
                Tab.hasPointer       = true;
                Tab.hasPointerMotion    = true;
            }
        }

        if (platform.indexOf("") < 0 && platform.indexOf("") < 0)
        {
            if (Tab.platform == 2)
            {
                // Platform 2 devices draw through an offscreen buffer and rely on the platform's
                // own key repeat.
                Tab.alternateInput = true;
                Tab.simplePaint = true;
                Tab.slowDevice = true;
                Tab.nativeKeyRepeat = true;
                Tab.doubleBuffer = true;

                if (displayWidth < 176)   Tab.narrowScreen = true;

                if (platform.indexOf("") >= 0) Tab.fullRepaint = true;
                if (platform.indexOf("") >= 0 || platform.indexOf("") >= 0) Tab.altModelFlag = true;

                if (platform.indexOf("") >= 0 || platform.indexOf("") >= 0
                 || platform.indexOf("") >= 0 || platform.indexOf("") >= 0)
                {
                    Tab.simpleGraphics = true;
                }
            }
        }
        else
        {
            Tab.skipIndicatorCheck = true;
            Tab.platform = 2;
        }

        if (Tab.platform == 8 && platform.startsWith(""))
        {
            Tab.actOnRelease = true;
            Tab.nativeCommands = true;
        }

        // Platform 7 uses platform commands and deferred repaints. Setting isSprintPCS also skips
        // the SMS probe below.
        if (Tab.platform == 7)
        {
            Tab.doubleBuffer = true;
            Tab.keyMapFrom = "";
            Tab.keyMapTo = "";

            Tab.nativeCommands = true;
            Tab.deferredRepaint = true;
            Tab.simpleGraphics = true;

            isSprintPCS = true;
        }

        // -1 means no vendor rule matched. The settings below are keyed on generic runtime names,
        // screen sizes and user-agent strings.
        if (Tab.platform == -1)
        {
            if (platform.startsWith("") || platform.startsWith("") || platform.startsWith(""))
            {
                Tab.nativeCommands = true;
            }

            if (platform.startsWith("windows ce"))
            {
                Tab.skipIndicatorCheck = true;

                if (!instance.hasPointerEvents() || platform.indexOf("palm treo 700w") >= 0)
                {
                    Tab.nativeCommands = true;
                }

                Tab.windowsCe = true;
            }

            if (isJBlend)
            {
                Tab.actOnRelease = true;

                // On three screen sizes the text Tab.getText(7) is measured in small plain, small
                // bold and large bold. If small bold is not wider than small plain, and also not
                // wider than large bold, qwertyPda is set. If small bold is not wider than small
                // plain but is wider than large bold, bold fonts are disabled.
                if (   (platform.equals("") && displayWidth == 320 && displayHeight == 186)
                    || (displayWidth == 240 && displayHeight == 268)
                    || (displayWidth == 320 && displayHeight == 250))
                {
                    Font fontFace0 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    Font fontFace1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    Font fontFace2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

                    if (!(fontFace1.stringWidth(Tab.getText(7)) > fontFace0.stringWidth(Tab.getText(7))))
                    {
                        if (!(fontFace1.stringWidth(Tab.getText(7)) > fontFace2.stringWidth(Tab.getText(7))))
                        {
                            Tab.qwertyPda   = true;
                            // Six tables of 2048 bytes, each starting at -1 in every slot.
                            Tab.glyphCache = new byte[6][2048];
                            for (int i=0; i<6; i++)
                            {
                                for (int y=0; y<2048; y++) Tab.glyphCache[i][y] = -1;
                            }
                        }
                        else
                        {
                            Tab.noBoldFonts = true;
                        }
                    }
                }
            }
            else if (platform.equals(""))
            {
                Tab.skipIndicatorCheck = true;

                if (displayWidth == 128 && displayHeight == 129) { Tab.ignoreFirstCommand = true;}
            }

            if (platform.equals("jbed"))
            {
                Tab.jbedFlag = true;

                if (displayWidth == 128 && (displayHeight == 110 || displayHeight == 142)) {Tab.ignoreFirstCommand = true;}
                if (uaProperty.startsWith("semc-venus")) {Tab.toneType = 1; Tab.relayoutOnResize = true;}
            }

            if (platform.equals("jbed-fastdac"))
            {
                Tab.nativeCommands = true;
                Tab.skipIndicatorCheck = true;

                Tab.maxTextSize = 260;
            }

            if (platform.equals("intent jte"))
            {
                if (!instance.hasPointerEvents())
                {
                    Tab.nativeCommands = true;
                }

                Tab.intentKeyFix = true;
            }

            if (platform.equals("jbed-fastbcc") && displayWidth == 240 && displayHeight == 325 && numColors == 65536 && numAlphaLevels == 256 && configMatches)
            {
                Tab.toneType = 2;
                Tab.hasPointer = true;
                Tab.hasPointerMotion = true;
            }

            if (uaProperty.indexOf("") >= 0)
            {
                Tab.clampBuffer = false;
            }
            else
            {
                Tab.clampBuffer = true;
            }

            if (platform.startsWith("maui") || platform.startsWith(""))
            {
                Tab.simpleGraphics = true;
            }

            if (platform.startsWith(""))
            {
                Tab.rotateWithTouch = true;
            }

            if (platform.startsWith(""))
            {
                Tab.hasPointer = false;
                Tab.hasPointerMotion = false;
            }

            if (platform.startsWith("htc touch diamond p3700") || platform.startsWith("") || platform.startsWith(""))
            {
                Tab.toneType = 2;
            }

            if (platform.startsWith(""))
            {
                Tab.relayoutOnResize = true;
                Tab.mauiFlag = true;
                Tab.simpleGraphics = true;
            }

            if (platform.startsWith(""))
            {
                Tab.relayoutOnResize = true;
            }

            if (platform.startsWith("amoi8512"))
            {
                Tab.startKeyIsStar = true;
            }

            if (uaProperty.indexOf("t-mobile vairy touch ii/") >= 0) {Tab.hasPointer = true; Tab.hasPointerMotion = true;}
        }

        // A vendor system class, or a profile string containing the given token, selects this
        // block. It also marks isSprintPCS, which turns off the SMS probe.
        if (Tab.classExists("com.sprintpcs.util.System") || (profile != null && profile.indexOf("SPRINTPCS-1.0") >= 0))
        {
            if (platform.endsWith("") || platform.endsWith(""))
            {
                Tab.bugProfile = 0;
                Tab.skipIndicatorCheck = true;
                Tab.deferredRepaint = true;
            }

            isSprintPCS = true;

            if (Tab.platform == -1)
            {
                // Act-on-release is chosen for a few exact screen sizes, and native key repeat
                // when the canvas reports repeat events on a device with 256 alpha levels.
                if ((displayWidth == 176 && (displayHeight == 177 || displayHeight == 182)) || (displayWidth == 128 && displayHeight == 136))         Tab.actOnRelease = true;
                if (displayWidth == 176 && displayHeight == 185 && numColors == 65536 && numAlphaLevels == 256) Tab.hasAlphaLevels = false;
                if (instance.hasRepeatEvents() && numAlphaLevels == 256)                                       Tab.nativeKeyRepeat = true;
            }
        }

        if (!isSprintPCS)
        {
            // SMS needs both messaging interfaces. Without them smsSupported stays false.
            Tab.smsSupported = Tab.classExists("javax.wireless.messaging.MessageConnection") && Tab.classExists("javax.wireless.messaging.TextMessage");
            if (Tab.smsSupported)
            {
            }
        }

        // check that rotated sprites are painted correctly
        if ((uaProperty.indexOf("spha900") == -1) && (uaProperty.indexOf("spha920") == -1))
        {
            // Sprite check: a 10x10 image with a black top-left quarter is painted with a
            // 90-degree clockwise sprite at (0,0). The image is then changed to a black top-right
            // quarter on white and painted again at (0,10). A clockwise turn moves the top-right
            // quarter to the bottom-right, so the pixel read at (9,19) ought to be black. Any
            // other colour sets simpleGraphics.
            Image image = Image.createImage(10, 20);
            Graphics g = image.getGraphics();

            Image background = Image.createImage(10, 10);
            Sprite tile = new Sprite(background);
            Graphics sb = background.getGraphics();

            tile.setTransform(Sprite.TRANS_ROT90);

            sb.setColor(0x00000000);
            sb.fillRect(0, 0, 5, 5);

            tile.setPosition(0, 0);
            tile.paint(g);

            sb.setColor(0x00ffffff);
            sb.fillRect(0, 0, 10, 10);

            sb.setColor(0x00000000);
            sb.fillRect(5, 0, 5, 5);
            tile.setPosition(0, 10);
            tile.paint(g);

            int[] a = new int[1];
            image.getRGB(a, 0, 1, 9, 19, 1, 1);

            if ((a[0] & 0x00ffffff) != 0)
            {
                Tab.simpleGraphics = true;
            }
        }
        else
        {
            // The listed user agents skip the sprite check, and noSpriteTest records that.
            Tab.noSpriteTest = true;
        }

        // Settings are loaded first. Default strings are used only when none were loaded, because
        // the command labels and fonts below need Tab.getText.
        Tab.loadSettings();

        if (Tab.strings == null)
        {
            Tab.loadDefaultStrings();
        }

        // Runs after loadSettings so the four values written are the loaded ones.
        serializeState();

        if (!Tab.storesMigrated)
        {
            // Until the stores are marked migrated, some record stores are removed before storage
            // is initialised.
            Tab.removeStore("eurls");
            Tab.removeStore("");
            Tab.removeStore("");
        }

        Tab.initStorage();
        Tab.initSession();

        if (Tab.fileApiEnabled)
        {
            try
            {
                // Any failure while creating the file transfer helper turns file access off for
                // the session instead of stopping start-up.
                fileTransfer = new FileTransfer();
            }
            catch (Throwable t)
            {
                Tab.fileApiEnabled = false;
            }
        }

        // The version text adds versionName and buildName each with a leading space only when they
        // are not empty. For example, appName X, versionName 1.0 and an empty buildName give X
        // hifi 1.0.
        versionString = Tab.appName
            + " hifi" + (Tab.versionName.length() > 0 ? " " : "") + Tab.versionName
            + (Tab.buildName.length() > 0 ? " " : "") + Tab.buildName + "";

        userAgent = Tab.appName + "/4.4.28684" + "/hifi/" + Tab.versionName + "/" + Tab.buildName;

        pointerEvents = Tab.hasPointer;
        // 0 is Font.STYLE_PLAIN, so devices without bold fonts get plain text in the odd font
        // slots.
        int smallBoldFlag = Tab.noBoldFonts ? 0 : Font.STYLE_BOLD;

        // Tab.fonts is laid out in pairs per size, small, medium and large: even indexes are plain
        // and odd indexes are bold, or plain when bold fonts are disabled.
        Tab.fonts = new Font[6];
        Tab.fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Tab.fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, smallBoldFlag,  Font.SIZE_SMALL);

        Tab.fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Tab.fonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, smallBoldFlag,  Font.SIZE_MEDIUM);

        Tab.fonts[4] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Tab.fonts[5] = Font.getFont(Font.FACE_PROPORTIONAL, smallBoldFlag,  Font.SIZE_LARGE);

        // Full screen is skipped on devices that cannot use it, or that use platform commands,
        // since those commands need the platform's own soft-key area.
        if (!(Tab.noFullScreen || Tab.nativeCommands))
            setFullScreenMode(true);

        // The canvas goes on screen at once, and run() continues the set-up on a new thread. Until
        // it finishes, suspended and loadingScreenDone keep paint on the loading screen.
        Browser.display.setCurrent(this);

        (new Thread(this)).start();
    }

    /**
     * Formats an hour and the current minute as a clock string. A missing cal is fetched from
     * Tab.getCalendar. An hour outside 0 to 23, such as the -1 that updateClock passes, takes the
     * calendar's hour.
     */
    public static String formatTime(int hours, boolean compactMode, Calendar cal)
    {
        Calendar c = cal != null ? cal : Tab.getCalendar(false, compactMode);

        if (hours < 0 || hours > 23) hours = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);

        if (Tab.clock24h)
        {
            // In 24-hour mode both parts are zero-padded, so hour 9 and minute 5 give 09:05.
            return (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes;
        }

        boolean am = true;
        if (hours >= 12)
        {
            am = false;
            // In 12-hour mode hours from 12 upward lose 12 and hour 0 shows as 12. For example,
            // 13:05 gives an hour part of 1 and minutes 05, and 0:30 gives 12 and 30.
            hours -= 12;
        }

        return (hours == 0 ? 12 : hours) + ":" + (minutes < 10 ? "0" : "") + minutes + (am ? "" : "");
    }

    /**
     * Frees cached pages according to count, then has every tab release with releaseMode.
     * recoverMemory(2) calls it with count 2 and mode 1. transitionForward(level) calls it with
     * count level-1 and mode level, so level 0 gives count -1, and level 1 gives count 0, which
     * skips the page step.
     */
    private void releaseMemory(int count, int releaseMode)
    {
        try
        {
            // Gathers, without duplicates, the history entries whose slot 8 holds a cached page
            // that is not its tab's current page. The pages to drop fully end up in the history
            // vector.
            if (count >= 2 || count < 0)
            {
                Vector history          = new Vector(),
                       protectedEntries = new Vector();

                if (recentEntries != null)
                {
                    for (int i = recentEntries.size() - 1; i >= 0; i--)
                    {
                        collectPage(count, history, protectedEntries, (Object[])recentEntries.elementAt(i));
                    }
                }

                for (int i=0; i<tabs.size(); i++)
                {
                    Tab tab = (Tab)tabs.elementAt(i);

                    for (int k=tab.history.size()-1; k>=0; k--)
                    {
                        collectPage(count, history, protectedEntries, (Object[])tab.history.elementAt(k));
                    }
                }

                for (int i=protectedEntries.size()-1; i>=0; i--)
                {
                    Object[] entry = (Object[])protectedEntries.elementAt(i);
                    Page page      = (Page)entry[8];
                    // Pages chosen for dropping are released with mode 2 and unhooked from their
                    // entry. The other cached pages only get release(releaseMode + 1). With count
                    // 2 every collected page is in history, so all are dropped. With count -1 only
                    // the five least recently used are dropped.
                    if (history.contains(page))
                    {
                        page.release(2);
                        entry[8] = null;
                    }
                    else
                    {
                        page.release(releaseMode + 1);
                    }
                }
            }

            int k = tabs.size();
            while (k-- > 0) {((Tab)tabs.elementAt(k)).release(releaseMode);}
            // Images are freed only for modes 1 and up, so transitionForward(0) leaves them in
            // place.
            if (releaseMode >= 1) Tab.freeImages();
        }
        catch (OutOfMemoryError e)
        {
            // If memory runs out while freeing, the fallback unhooks every cached page that is not
            // its tab's current page, without calling release.
            for (int k=0; k<recentEntries.size(); k++)
            {
                Object[] o = (Object[])recentEntries.elementAt(k);
                Page page = (Page)o[8];
                if (page != null && page.tab.page != page)
                {
                    o[8] = null;
                }
            }

            for (int k=0; k<tabs.size(); k++)
            {
                Tab tab = (Tab)tabs.elementAt(k);
                for (int j=0; j<tab.history.size(); j++)
                {
                    Object[] o = (Object[])tab.history.elementAt(j);
                    Page page = (Page)o[8];
                    if (page != null && page.tab.page != page)
                    {
                        o[8] = null;
                    }
                }
            }
        }

        // Collection is requested in every case, so the references cut above can be reclaimed.
        System.gc();
    }

    /**
     * Only the 500 ms progress task is stopped here. A later startProgressTask will create a new
     * one because the field is cleared.
     */
    public final void cancelRepaintTask()
    {
        if (progressTask != null)
        {
            progressTask.cancel();
            progressTask = null;
        }
    }

    /**
     * Coalesces repaint requests: only the first call since the last finished frame calls
     * repaint(). dirtyFlag is always set, so a request made during a paint causes one more frame.
     */
    public static void requestRepaint()
    {
        if (!repaintRequested)
        {
            repaintRequested = true;
            instance.repaint();
        }

        dirtyFlag = true;
    }

    /**
     * Makes every tab recompute its bounds after something that changes the free screen area: the
     * skin, the command bar, full-screen content or the screen size.
     */
    private static void refreshTabs()
    {
        for (int i=0; i<tabs.size(); i++)
        {
            ((Tab)tabs.elementAt(i)).updateBounds();
        }
    }

    /**
     * Adds entry to vector at most once, and only when its cached page exists and is not the
     * current page of its tab. The same Page can be reached from several entries, so history is
     * checked separately to hold each page only once.
     */
    private static void collectPage(int count, Vector history, Vector vector, Object[] entry)
    {
        Page page = (Page)entry[8];
        if (page != null && !vector.contains(entry) && page.tab.page != page)
        {
            vector.addElement(entry);
            if (!history.contains(page))
            {
                if (count < 0)
                {
                    // keep the five least recently used pages, sorted
                    int n;
                    // With a negative count the pages are kept in ascending lastUsed order, and
                    // the largest is cut once there are more than five. For example, values 10,
                    // 20, 30 and a new page at 25 give 10, 20, 25, 30.
                    for (n=0; n<history.size() && ((Page)history.elementAt(n)).lastUsed <= page.lastUsed; n++);
                    history.insertElementAt(page, n);
                    if (history.size() > 5) history.removeElementAt(history.size() - 1);
                }
                else
                {
                    history.addElement(page);
                }
            }
        }
    }

    /**
     * An update is pending only before the first start page has been opened and while an update
     * URL is set.
     */
    private static boolean hasPendingUpdate()
    {
        return !Tab.started && Tab.updateUrl.length() > 0;
    }

    /**
     * Called by the long-press timer. It fires only if no newer press changed pressCounter and the
     * press is still held, since release clears pointerTarget.
     */
    private synchronized void onHoldTick(int tick)
    {
        if (tick == pressCounter && pointerTarget != null) ((Tab)pointerTarget).onLongPress();
    }

    /**
     * Drops render caches of pages in recent entries and in the first tab's history but keeps the
     * pages. Any failure, such as an empty tab list, is ignored.
     */
    public static void clearPageCaches()
    {
        try
        {
            for (int i=0; i<recentEntries.size(); i++)
            {
                Page page = (Page)((Object[])recentEntries.elementAt(i))[8];
                if (page != null) page.renderCache = null;
            }

            Tab tab = (Tab)tabs.firstElement();
            if (tab != null && tab.history != null)
            {
                for (int i=0; i<tab.history.size(); i++)
                {
                    Page page = (Page)((Object[])tab.history.elementAt(i))[8];
                    if (page != null) page.renderCache = null;
                }
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Unhooks every cached page from recent entries and from the first tab's history. Unlike
     * clearPageCaches it has no guard, so the tab list must not be empty.
     */
    public static void clearEntryCaches()
    {
        for (int i=0; i<recentEntries.size(); i++) ((Object[])recentEntries.elementAt(i))[8] = null;
        Tab tab = (Tab)tabs.firstElement();
        for (int i=0; i<tab.history.size(); i++) ((Object[])tab.history.elementAt(i))[8] = null;
    }

    public final synchronized void openUrlWithReferrer(String u, String referrer)
    {
        // A null URL, as commandUrl returns for unmapped commands, does nothing.
        if (u == null) return;

        String prefix = Tab.normalizeUrl(u);

        // The internal page 66 clears pendingUpdate and is still opened below. URLs that pass the
        // prefix tests are handed to a type-6 Task instead of being navigated.
        if (prefix.equals(Tab.internalUrl(66))) pendingUpdate = false; else
            if (prefix.startsWith("") ||
                u.startsWith("")
               )
            {
                Task t = new Task(6);
                t.url = u.startsWith("") ? u : prefix;
                Tab.startTask(t);
                return;
            }

        // The first visit to either start URL marks the browser as started and saves the settings,
        // which also ends hasPendingUpdate.
        if (!Tab.started && (u.equals(Tab.internalUrl(65)) || u.equals(Tab.alternateStartUrl)))
        {
            Tab.started = true;
            Tab.saveSettings(false);
        }

        // Navigation always happens in the topmost tab.
        topTab().navigate(u, null, referrer);
    }

    /**
     * Builds an escaped payload from u and an optional p, and opens internal page 70 as an overlay
     * in the top tab, passing the payload in the referrer argument of navigate.
     */
    public final void showMessage(String u, String p)
    {
        StringBuffer buf = new StringBuffer();
        Tab.appendEscaped(buf.append(""), u);
        if (p != null) Tab.appendEscaped(buf.append(""), p);
        topTab().navigate("overlay:" + Tab.internalUrl(70), null, buf.toString());
    }

    public final void run()
    {
        // The listener is set on the start-up thread, before the command table is built, so soft
        // keys reach commandAction as soon as they exist.
        setCommandListener(this);

        Tab.userActivity();

        // Logical dimensions are the physical ones swapped when the display is used rotated.
        logicalWidth = physicalWidth = getWidth();
        logicalHeight = physicalHeight = getHeight();

        if (Tab.rotated)
        {
            logicalWidth = physicalHeight;
            logicalHeight = physicalWidth;
        }

        // The value passed equals the current one, so this call only recomputes commandsOnTop
        // without reloading the skin.
        setRotated(Tab.rotated);

        if (Tab.showClock)
        {
            if (clockTask == null)
            {
                clockTask = new Task(2);

                int second = Calendar.getInstance().get(Calendar.SECOND);

                // The first tick lands one second into the next minute and then repeats every
                // minute. For example, at second 45 the delay is 16 s.
                timer.scheduleAtFixedRate(clockTask, (61 - second) * 1000, 60000L);
                updateClock();
            }
        }
        else if (clockTask != null)
        {
            clockTask.cancel();
            clockTask = null;
            repaintCommandBar();
        }

        // Each increment moves the loading bar a quarter forward, and repaint with serviceRepaints
        // shows it at once.
        progress++;

        // measure how fast images can be scaled
        if (Tab.scaleBenchmark < 0)
        {
            // Counts how many successive resizes of an 80x80 image fit in one second, capped when
            // the counter reaches 10. Devices already marked slow are given 3 without measuring. A
            // result under scaleBenchmarkMin turns on slow graphics and turns animations off.
            benchmarkImage = Image.createImage(80, 80);

            if (!Tab.slowDevice)
            {
                long time = System.currentTimeMillis() + 1000;

                do
                {
                    benchmarkImage = Tab.resizeImage(benchmarkImage, 0, 80 - (Tab.scaleBenchmark << 1), 1, true);
                    Tab.scaleBenchmark++;
                }
                while (System.currentTimeMillis() < time && Tab.scaleBenchmark < 10);
            }
            else
            {
                Tab.scaleBenchmark = 3;
            }

            if (Tab.scaleBenchmark < Tab.scaleBenchmarkMin)
            {
                Tab.slowGraphics = true;
                Tab.animationsEnabled = false;
            }
        }

        // measure how fast full-screen images can be drawn
        if (Tab.drawBenchmark < 0)
        {
            // Counts how many full-screen image draws fit in 500 ms. Fewer than 87 on platform 0,
            // or fewer than 10 elsewhere, turns animations off.
            benchmarkImage = Image.createImage(physicalWidth, physicalHeight);

            Graphics g = Image.createImage(physicalWidth, physicalHeight).getGraphics();

            long time = System.currentTimeMillis() + 500;

            do
            {
                Tab.drawBenchmark++;
                g.drawImage(benchmarkImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            while (System.currentTimeMillis() < time);

            int fr = 10;
            if (Tab.platform == 0) fr = 87;
            if (Tab.drawBenchmark < fr)
            {
                Tab.animationsEnabled = false;
            }
        }
        repaint();
        serviceRepaints();

        // Command types tell the platform where to place a command when platform menus are used.
        // Platform 2 and 3 use different types for Cancel, and nativeCommands moves most of them
        // to SCREEN with OK as ITEM.
        int okType = Command.OK, cancelType = Command.CANCEL, backType = Command.BACK, stopType = Command.STOP, clearType = Command.ITEM;

        switch (Tab.platform)
        {
            case 2:
                cancelType = Command.ITEM;
                break;

            case 3:
                cancelType = Command.BACK;
                break;

            default:
                break;
        }

        if (Tab.nativeCommands)
        {
            clearType = Command.SCREEN;
            backType = Command.SCREEN;
            stopType = Command.SCREEN;
            cancelType = Command.SCREEN;
            okType = Command.ITEM;
        }

        if (Tab.seRightSoftFix)
        {
            cancelType = Command.ITEM;
        }

        // Fixed slots with labels from the string table. The slot numbers are what commandUrl,
        // handleKey and drawCommandBar compare against, and lower priority values rank higher in
        // MIDP.
        commands[  0] = new Command(Tab.getText(28) , Command.SCREEN, 1);
        commands[  1] = new Command(Tab.getText(43) , Command.SCREEN, 1);
        commands[  2] = new Command(Tab.getText(70) , Command.SCREEN, 1);
        commands[ 10] = new Command(Tab.getText(1)  , cancelType    , 10);
        commands[  3] = new Command(Tab.getText(3)  , stopType      , 20);
        commands[ 15] = new Command(Tab.getText(6)  , Command.ITEM  , 20);
        commands[ 18] = new Command(Tab.getText(106), Command.ITEM  , 20);
        commands[ 11] = new Command(Tab.getText(19) , clearType     , 20);
        commands[ 17] = new Command(Tab.getText(5)  , Command.SCREEN, 20);
        commands[ 12] = new Command(Tab.getText(4)  , backType      , 10);
        commands[ 14] = new Command(Tab.getText(10) , Command.EXIT  , 10);
        commands[  4] = new Command(Tab.getText(4)  , backType      , 10);
        commands[  5] = new Command(Tab.getText(11) , okType        , 1);
        commands[  6] = new Command(Tab.getText(12) , cancelType    , 10);
        commands[  8] = new Command(Tab.getText(62) , Command.SCREEN, 1);
        commands[  9] = new Command(Tab.getText(0)  , okType        , 1);
        commands[  7] = new Command(Tab.getText(17) , Command.SCREEN, 1);
        commands[ 16] = new Command(Tab.getText(66) , Command.SCREEN, 10);
        commands[ 13] = new Command(Tab.getText(104), Command.SCREEN, 1);
        commands[ 19] = new Command(Tab.getText(108), Command.ITEM  , 20);
        commands[ 20] = new Command(Tab.getText(21) , Command.SCREEN, 1);
        commands[ 21] = new Command(Tab.getText(109), Command.SCREEN, 1);
        commands[ 22] = new Command(Tab.getText(135), Command.SCREEN, 1);
        commands[ 37] = new Command(Tab.getText(35) , Command.SCREEN, 1);
        commands[ 38] = new Command(Tab.getText(3)  , backType      , 1);
        commands[ 27] = new Command(Tab.getText(174), Command.SCREEN, 1);
        commands[ 28] = new Command(""              , Command.SCREEN, 1);
        commands[ 29] = new Command(Tab.getText(15) , okType        , 1);
        commands[ 24] = new Command(Tab.getText(142), Command.SCREEN, 1);
        commands[ 25] = new Command(Tab.getText(28) , Command.SCREEN, 1);
        commands[ 26] = new Command(Tab.getText(14) , cancelType    , 10);
        commands[ 36] = new Command(Tab.getText(160), okType        , 1);

        // The placeholder is created only once. Its empty label makes a soft key show nothing, and
        // drawCommandBar and needsCommandBar treat index 23 as no command.
        if (commands[23] == null)
        {
            commands[23] = new Command("", Command.BACK, 1);
        }

        leftCommandIndex = 23;
        rightCommandIndex = 23;

        // loadSkin measures the labels of commands 0 to 14, so it must run after the table above
        // is filled.
        urlBox = createUrlBox();
        loadSkin();
        Tab.buildMenus();

        if (Tab.hasPointer)
        {
            // On touch screens the scrollbar is 1/26 of the shorter side, at least 6 px. For
            // example, 240x320 gives 9.
            Tab.scrollbarWidth = Math.max(6, Math.min(physicalWidth, physicalHeight) / 26);
        }

        // The first tab is type 1, the main browsing tab that findTab(1) and the speed-dial logic
        // rely on.
        tabs.addElement(new Tab(1, null));
        // loadList returns null when nothing was stored, so each list falls back to an empty
        // Vector.
        recentEntries = Tab.loadList(true, "", 0);

        if (recentEntries == null)
        {
            recentEntries = new Vector(30);
        }

        Tab.bookmarks = Tab.loadList(true, "", 0);
        Tab.speedDials = Tab.loadList(true, "", 0);
        Tab.searchEngines = Tab.loadList(true, "", 0);

        if (Tab.bookmarks == null)
        {
            Tab.bookmarks = new Vector();
        }

        // Remembers that no speed dials were stored, so the old-history migration below may fill
        // them.
        boolean noFavourites = false;
        if (Tab.speedDials == null)
        {
            Tab.speedDials = new Vector();
            noFavourites = true;
        }

        // The speed-dial list is padded to nine entries, each marked 'S' in slot 5 and 0 in slot
        // 6.
        while (Tab.speedDials.size() < 9)
        {
            Object[] shortcut = Tab.createEntry();
            shortcut[5] = new Integer('S');
            shortcut[6] = new Integer(0);
            Tab.speedDials.addElement(shortcut);
        }

        // With no stored engines the built-in list 67 is loaded. Otherwise, if
        // refreshSearchEngines is set, the first stored engine is replaced by the first built-in
        // one and the list is saved.
        if (Tab.searchEngines == null) Tab.searchEngines = Tab.loadList(false, null, 67); else
            {
                if (Tab.refreshSearchEngines)
                {
                    Vector extra = Tab.loadList(false, null, 67);
                    if (extra.size() > 0) Tab.searchEngines.setElementAt(extra.elementAt(0), 0);
                    Tab.saveList(Tab.searchEngines, false);
                }
            }

        // One-time migration of list 66. Special pages and entries already bookmarked are skipped.
        // Flag-1 entries fill speed-dial slots in order, but only when none were stored, and the
        // rest become bookmarks. The flag is set afterwards even if the loop did nothing.
        if (!Tab.historyMigrated)
        {
            Vector oldHistory = Tab.loadList(false, null, 66);
            int historyPosition = 0;

            for (int i=0; i<oldHistory.size(); i++)
            {
                Object[] entry = (Object[])oldHistory.elementAt(i);

                if (Tab.specialPageId((String)entry[0]) != -1 || Tab.containsEntry(entry, Tab.bookmarks)) continue;

                if (Tab.entryHasFlag(entry, 1))
                {
                    if (noFavourites && historyPosition < Tab.speedDials.size())
                    {
                        Tab.speedDials.setElementAt(entry, historyPosition++);
                    }
                } else {
                    Tab.bookmarks.addElement(entry);
                }
            }

            Tab.saveList(Tab.bookmarks, true);
            Tab.saveList(Tab.speedDials,  true);
        }

        Tab.historyMigrated = true;
        Tab.finishLoading();

        // entries sharing the same thumbnail get a fresh one
        if (!Tab.thumbnailsDeduplicated)
        {
            // Every pair of bookmarks with equal thumbnail bytes gets an empty thumbnail, and slot
            // 5 becomes 'A' unless it was 'a' or 'R'. entry is nulled after its first reset so it
            // is reset only once, while image still holds its old bytes for the remaining
            // comparisons.
            boolean thumbnailsReset = false;

            for (int i=0; i<Tab.bookmarks.size()-1; i++)
            {
                Object[] entry = (Object[])Tab.bookmarks.elementAt(i);
                byte[]      image = (byte[])entry[7];

                for (int n=i+1; n<Tab.bookmarks.size(); n++)
                {
                    Object[] subentry = (Object[])Tab.bookmarks.elementAt(n);
                    if (!Tab.sameBytes(image, (byte[])subentry[7])) continue;

                    thumbnailsReset = true;

                    if (entry != null)
                    {
                        if (Tab.getIntField(entry, 5) != 'a' && Tab.getIntField(entry, 5) != 'R') entry[5] = new Integer('A');
                        entry[7] = Tab.emptyThumbnail();
                        entry = null;
                    }

                    if (Tab.getIntField(subentry, 5) != 'a' && Tab.getIntField(subentry, 5) != 'R') subentry[5] = new Integer('A');
                    subentry[7] = Tab.emptyThumbnail();
                }
            }

            // The flag is saved only if at least one thumbnail was reset, so the check runs again
            // on a later start until a duplicate is found.
            if (thumbnailsReset)
            {
                Tab.thumbnailsDeduplicated = true;
                Tab.saveList(Tab.bookmarks, false);
                Tab.saveSettings(false);
            }
        }

        Tab.measureMemory();

        // Over 200000 free bytes raises highMemory. Less than four bytes per screen pixel plus
        // 50000 forces simpleGraphics, for example under 357200 on a 240x320 screen.
        if (Tab.freeMemory > 200000L) Tab.highMemory       = true;
        if (Tab.freeMemory < (getWidth() * getHeight() << 2) + 50000) Tab.simpleGraphics = true;

        progress++;
        repaint();
        serviceRepaints();

        boolean isLoadingDeferred = false;
        // When start-up is not ready, the start page is opened first and this thread waits until
        // suspended clears. If start-up is still not ready, it ends the loading screen and returns
        // without the indicator check and icons.
        if (!Tab.startupReady)
        {
            isLoadingDeferred = true;
            Tab.started = false;
            openStartPage();

            while (suspended)
            {
                Tab.waitFor(this, 0);
            }

            if (!Tab.startupReady)
            {
                loadingScreenDone = true;
                repaint();
                return;
            }
        }

        if (!Tab.skipIndicatorCheck)
        {
            // The indicator image counts as present only if it loads and is 1 px wide.
            Image p = Tab.loadImage(6);
            Tab.hasIndicator = p != null && p.getWidth() == 1;

            if (Tab.hasIndicator)
            {
            }
        }

        // loadIcons needs skinColors and softKeyHeight from loadSkin, so it comes after the skin
        // is loaded.
        loadIcons();

        progress++;
        repaint();
        serviceRepaints();

        // In the deferred case the start page was already opened above, so it is not opened twice.
        if (!isLoadingDeferred) openStartPage();
        loadingScreenDone = true;

        repaint();
        serviceRepaints();
        Tab.saveSettings(false);
    }

    /**
     * Measures glyph extents, sizes the two bars, reads the 72 skin colours and crops the bar
     * images from a sprite sheet, then frees cached images and refreshes tab bounds. setRotated
     * calls it again, so it must be safe to repeat.
     */
    public final void loadSkin()
    {
        // -128 marks an extent not yet measured. measureGlyphs then widens fontTop and fontBottom
        // over the command labels and the texts 20 to 23 drawn on the bars.
        Tab.fontTop[Tab.fontIndex(0)] = Tab.fontBottom[Tab.fontIndex(0)] = -128;
        Tab.fontTop[Tab.fontIndex(1)] = Tab.fontBottom[Tab.fontIndex(1)] = -128;

        for (int i=0; i<=14; i++)
        {
            Tab.measureGlyphs(Tab.fontIndex(0), commands[i].getLabel());
            Tab.measureGlyphs(Tab.fontIndex(1), commands[i].getLabel());
        }

        for (int i=20; i<=23; i++)
        {
            Tab.measureGlyphs(Tab.fontIndex(0), Tab.getText(i));
            Tab.measureGlyphs(Tab.fontIndex(1), Tab.getText(i));
        }

        // Slots 6 and 7 keep the soft-key text extents of the two bar fonts. After every font is
        // measured again below, they become offsets from that reference, which drawSoftKeyText
        // adds when centring text.
        Tab.fontTop[6]    = Tab.fontBottom[Tab.fontIndex(0)];
        Tab.fontTop[7]    = Tab.fontBottom[Tab.fontIndex(1)];
        Tab.fontBottom[6] = Tab.fontBottom[Tab.fontIndex(0)];
        Tab.fontBottom[7] = Tab.fontBottom[Tab.fontIndex(1)];

        for (int i=0; i<6; i++)
        {
            Tab.fontTop[i] = Tab.fontBottom[i] = -128;
            Tab.measureGlyphs(i, "");
        }

        Tab.fontTop[6]    -= Tab.fontBottom[Tab.fontIndex(0)];
        Tab.fontTop[7]    -= Tab.fontBottom[Tab.fontIndex(1)];
        Tab.fontBottom[6] -= Tab.fontBottom[Tab.fontIndex(0)];
        Tab.fontBottom[7] -= Tab.fontBottom[Tab.fontIndex(1)];

        // The soft-key bar is the taller bar font plus 3 px, plus 4 on touch screens, then at
        // least 14, and raised to 18 when it lands on 16 or 17. For example, 13+3 gives 16 and so
        // 18, while 9+3 gives 12 and so 14.
        softKeyHeight = Math.max(Tab.textHeight(0), Tab.textHeight(1)) + 3;
        // The status bar is at least 10 px of text plus 3.
        softKeyBarHeight = Math.max(10, Tab.baselineHeight(1)) + 3;

        if (Tab.hasPointer)
        {
            softKeyHeight += 4;
        }

        softKeyHeight = Math.max(softKeyHeight, softKeyHeight < 16 ? 14 : 18);

        skinColors = new int[72];
        gradientColors = new int[softKeyBarHeight];
        softKeyGradient = new int[softKeyHeight];

        Image spritesheet = null;

        if (!Tab.skinFailed)
        {
            // A custom skin that is missing or narrower than 135 px sets skinFailed so it is not
            // tried again, and the built-in sheet 68 is used.
            byte[] data = Tab.readFile(Tab.skinPath, "");
            if (data != null)
            {
                spritesheet = Image.createImage(data, 0, data.length);
            }
            if (spritesheet == null || spritesheet.getWidth() < 135) {spritesheet = null; Tab.skinFailed = true;}
        }

        if (spritesheet == null)
        {
            spritesheet    = Tab.loadImage(68);
        }

        if (spritesheet != null)
        {
            // Row 21 of the sheet is a palette: pixel x gives skinColors[x].
            spritesheet.getRGB(skinColors, 0, skinColors.length, 0, 21, skinColors.length, 1);

            // The tab icons and the smooth-alpha decorations are static and cropped only once, so
            // later skin reloads keep the first set.
            if (Page.tabIcons == null)
            {
                Page.tabIcons = new Image[2];

                Page.tabIcons[0] = Tab.cropImage(spritesheet, 124,  0, 11, 10, 0);
                Page.tabIcons[1] = Tab.cropImage(spritesheet, 124, 10, 11, 10, 0);

                if (Tab.hasSmoothAlpha)
                {
                    tabCornerIcon  = Tab.cropImage(spritesheet, 103,  0, 10, 10, 0);
                    separatorBar   = Tab.cropImage(spritesheet, 113,  0,  1, 10, 0);
                    upArrowIcon    = Tab.cropImage(spritesheet, 114,  0, 10, 10, 0);
                    dotIcon        = Tab.cropImage(spritesheet, 103, 10,  6,  1, 0);
                    lineIcon       = Tab.cropImage(spritesheet, 118, 10,  6,  1, 0);
                    separatorImage = Tab.cropImage(spritesheet, 103, 11, 10, 10, 0);
                    dividerIcon    = Tab.cropImage(spritesheet, 113, 11,  1, 10, 0);
                    bigIcon        = Tab.cropImage(spritesheet, 114, 11, 10, 10, 0);
                }
            }

            // Bar icons and pieces are cut at fixed offsets and scaled to the bar heights, so they
            // follow the sizes computed above.
            signalIcon        = Tab.resizeImage(Image.createImage(spritesheet, 62, 0, 20, 22, 0), 1, softKeyBarHeight, 1, false);
            batteryIcon       = Tab.resizeImage(Image.createImage(spritesheet, 82, 0, 20, 22, 0), 1, softKeyBarHeight, 1, false);

            centerButtonImage = Tab.resizeImage(Image.createImage(spritesheet, 42, 0, 20, 20, 0), 0, softKeyHeight - 1, 1, false);
            Image softKeyTile     = Tab.resizeImage(Image.createImage(spritesheet, 102, 0, 1, 22, 0), 1, softKeyHeight, 1, false);
            spritesheet       = Tab.resizeImage(Image.createImage(spritesheet,  0, 0, 42, 22, 0), 1, softKeyBarHeight, 1, false);

            // A one-pixel column of each scaled bar piece becomes a colour per row. paint and
            // drawCommandBar fill the bars line by line from these arrays.
            Image mask = Image.createImage(spritesheet, 0, 0, 1, softKeyBarHeight, 0);
            mask.getRGB(gradientColors, 0, 1, 0, 0, 1, softKeyBarHeight);

            mask = Image.createImage(softKeyTile, 0, 0, 1, softKeyHeight, 0);
            mask.getRGB(softKeyGradient, 0, 1, 0, 0, 1, softKeyHeight);
        }

        // statusImage is null when no sheet could be loaded, and paint then skips the decorated
        // status bar.
        statusImage = spritesheet;

        Tab.skinColors = skinColors;

        iconPadding = Math.min(16, softKeyBarHeight - 4);

        // Cached images are freed, and the tabs take the new bar heights into their bounds.
        Tab.freeImages();
        refreshTabs();
    }

    /**
     * Calling drawCommandBar with no Graphics recomputes the left and right command indexes and
     * syncs platform commands without drawing.
     */
    private void updateCommandState()
    {
        drawCommandBar(null);
    }

    private void openStartPage()
    {
        // A pending update is opened in place of the start page.
        if (hasPendingUpdate())
        {
            Tab.prepareUpdate();
            openUrl(Tab.updateUrl);
            return;
        }

        openUrl(Tab.internalUrl(65));
    }

    /**
     * Only a real change reloads the skin, recomputes the sizes through sizeChanged(-1, -1) and
     * checks the page width. sizeChanged calls back here with the unchanged value, which only
     * updates commandsOnTop, so the two do not recurse further.
     */
    public final void setRotated(boolean rotate)
    {
        if (rotate != Tab.rotated)
        {
            Tab.rotated = rotate;

            try
            {
                instance.loadSkin();

                instance.sizeChanged(-1, -1);
                checkPageWidth();
            }
            finally
            {
                Tab.commandsOnTop = ((rotate && (!Tab.hasPointer || Tab.rotateWithTouch)) ^ (Tab.wideScreenDevice && physicalWidth > 300)) || (Tab.landscapeSwap && physicalWidth > physicalHeight);
            }
        }

        // Commands go to the top when rotation, on a non-touch device or with rotateWithTouch,
        // differs from the wide-screen case over 300 px. landscapeSwap in landscape also puts them
        // on top. For example, rotated without a pointer on a narrow device gives true, and
        // unrotated on a wide device gives true as well.
        if (((rotate && (!Tab.hasPointer || Tab.rotateWithTouch)) ^ (Tab.wideScreenDevice && physicalWidth > 300)) || (Tab.landscapeSwap && physicalWidth > physicalHeight))
        {
            Tab.commandsOnTop = true;
        }
        else
        {
            Tab.commandsOnTop = false;
        }
    }

    public final void showUrlBox(String title)
    {
        // Some devices must leave full screen before a text box is shown. commandAction turns full
        // screen back on when control returns to the canvas.
        if (Tab.exitFullScreenForInput)
        {
            setFullScreenMode(false);
        }

        // The box is either rebuilt or stripped of its commands, so the adds below never duplicate
        // a command and always come in the same order.
        if (Tab.recreateTextBox)
        {
            urlBox = createUrlBox();
        }
        else
        {
            urlBox.removeCommand(commands[  9]);
            urlBox.removeCommand(commands[ 10]);
            urlBox.removeCommand(commands[ 15]);
            urlBox.removeCommand(commands[ 18]);
            urlBox.removeCommand(commands[ 14]);
            urlBox.removeCommand(commands[ 11]);
        }

        urlBox.addCommand(commands[  9]);
        urlBox.addCommand(commands[ 10]);
        urlBox.addCommand(commands[ 11]);
        // The recent-input list command appears only when there is history, and the copy-URL
        // command only when the main tab shows an ordinary page.
        if (recentInputs.size() > 0) urlBox.addCommand(commands[ 15]);

        if (Tab.specialPageId(findTab(1).page.url) == -1)
        {
            urlBox.addCommand(commands[18]);
        }

        addExitCommand(urlBox);
        urlBox.setCommandListener(this);

        if (title == null) urlBox.setString(""); else urlBox.setString(title);

        Browser.display.setCurrent(urlBox);
    }

    /**
     * Builds the soft-key icons and frame pieces. It depends on skinColors, softKeyHeight and
     * softKeyGradient from loadSkin.
     */
    public final void loadIcons()
    {
        byte[] data = Tab.loadResource(8);
        Object[] decoded = new Object[3];
        // decodeImage fills decoded with the pixels in slot 0 and the width and height as Integer
        // in slots 1 and 2.
        Tab.decodeImage(data, 0, data.length, 256, decoded);

        // recolour white pixels with the skin colour
        int[] pixels = (int[])decoded[0];
        // White pixels take the skin's colour 71 and keep their own alpha byte.
        int tint = skinColors[71] & 0xffffff;
        for (int i=0; i<pixels.length; i++)
        {
            if ((pixels[i] & 0xffffff) == 0xffffff)
            {
                pixels[i] = pixels[i] & ~0xffffff | tint;
            }
        }
        decoded[0] = pixels;

        // Bars under 18 px get a 12 px icon, and the width is recomputed from the pixel count. For
        // example, 288 pixels at height 12 give width 24.
        if (softKeyHeight < 18)
        {
            decoded[0] = Tab.scalePixels((int[])decoded[0], ((Integer)decoded[1]).intValue(), ((Integer)decoded[2]).intValue(), 12, 1, true);
            decoded[1] = new Integer(((int[])decoded[0]).length / 12);
            decoded[2] = new Integer(12);
        }

        inlineIcon = Image.createRGBImage((int[])decoded[0], ((Integer)decoded[1]).intValue(), ((Integer)decoded[2]).intValue(), true);
        // Vertical offset that centres the icon in the bar, less one. For example, a bar of 18 and
        // an icon of 12 give (6 >> 1) - 1 = 2.
        barY = (softKeyHeight - inlineIcon.getHeight() >> 1) - 1;
        menuIcon = Tab.tintImage(decoded, softKeyGradient, -barY);

        Image frame;
        // Frame corners and edges are cropped from image 2 once, and only on smooth-alpha devices.
        if (cornerTopLeft == null && Tab.hasSmoothAlpha && (frame = Tab.loadImage(2)) != null)
        {
            cornerTopLeft     = Tab.cropImage(frame, 4, 0, 4, 4, 0);
            edgeTop           = Tab.cropImage(frame, 4, 4, 4, 1, 0);
            cornerTopRight    = Tab.cropImage(frame, 4, 5, 4, 4, 0);
            edgeRight         = Tab.cropImage(frame, 4, 4, 4, 1, 6);
            edgeBottom        = Tab.cropImage(frame, 0, 5, 4, 4, 0);
            edgeLeft          = Tab.cropImage(frame, 0, 4, 4, 1, 0);
            cornerBottomRight = Tab.cropImage(frame, 0, 0, 4, 4, 0);
        }

        if (Page.statusIcons == null)
        {
            Page.statusIcons = new Image[6];
            if (Tab.hasAlphaLevels)
            {
                // Alpha-capable devices load icons 71 onward, six of them or five on limited
                // devices. Others load the five from 77, which leaves slot 5 null.
                for (int i=0; (!Tab.limitedIcons && !Tab.exitCommandOnScreens) ? i < 6 : i < 5; i++)
                {
                    Page.statusIcons[i] = Tab.loadImage(71 + i);
                }
            }
            else
            {
                for (int i=0; i<5; i++)
                {
                    Page.statusIcons[i] = Tab.loadImage(77 + i);
                }
            }
        }

        if (iconBytes == null)
        {
            iconBytes = Tab.loadResource(3);
        }
    }

    /**
     * Centres text vertically in the soft-key bar. For example, height 320, bar 18, baseline 12
     * and offset 0 give 320 - 9 - 1 - 6 = 304.
     */
    private static void drawSoftKeyText(Graphics g, int defaultFont, String s, int x0, int anchor)
    {
        Tab.drawText(g, defaultFont, s, x0, logicalHeight - (softKeyHeight >> 1) - 1 - (Tab.baselineHeight(defaultFont) + Tab.fontTop[defaultFont + 6] >> 1), anchor);
    }

    /**
     * Repaints only the soft-key bar when it can. Devices needing full repaints get the whole
     * screen, and deferred devices get a frame request.
     */
    public final void repaintCommandBar()
    {
        if (Tab.fullRepaint)
        {
            repaint();
            return;
        }

        int barTop = logicalHeight - MainCanvas.softKeyHeight,
            width  = MainCanvas.logicalWidth,
            height = MainCanvas.softKeyHeight;

        if (Tab.deferredRepaint)
        {
            Task.requestFrame();
            return;
        }

        if (loadingScreenDone && !suspended)
        {
            int uh = Math.max(barTop, 0);

            if (Tab.rotated)
            {
                // When rotated, the logical bottom bar lies along the physical left edge, so the
                // region is softKeyHeight columns wide and the full logical width tall.
                repaint(0, 0, barTop + height - uh, width);
            }
            else
            {
                repaint(0, uh, width, barTop + height - uh);
            }
        }
        else
        {
            // Before loading finishes the whole screen is repainted, because the loading screen is
            // drawn in full.
            repaint();
        }
    }

    /**
     * Fit-to-width pages are laid out again when the logical width changed. Wider fixed pages
     * instead open overlay 126 when warnWidePages is on.
     */
    private void checkPageWidth()
    {
        Tab curtab = findTab(1);
        if (curtab == null || curtab.page == null) return;

        if (curtab.page.fitToWidth)
        {
            if (curtab.page.layoutWidth != logicalWidth)
            {
                curtab.needsLayout = true;
                curtab.layout();
            }
        }
        else
        {
            if (curtab.page.layoutWidth > logicalWidth && Tab.warnWidePages)
            {
                openUrl("overlay:" + Tab.internalUrl(126));
            }
        }
    }

    public final void showAlert(String text)
    {
        showMessage(Tab.getText(37), text);
    }

    /**
     * Adds a trimmed, non-empty input as the newest entry, removing an earlier equal one first.
     * Past 30 entries the oldest is dropped, so the list stays at no more than 31. The input is
     * then opened as a URL.
     */
    public final void addRecentInput(String s)
    {
        String text = s.trim();
        if (!text.equals("") && text.length() > 0)
        {
            if (recentInputs.contains(text))
            {
                recentInputs.removeElement(text);
            }
            if (recentInputs.size() > 30)
            {
                recentInputs.removeElement(recentInputs.firstElement());
            }
            recentInputs.addElement(text);
            openUrl("" + text);
        }
    }

    /**
     * A type-16 tab on top means a text editor popup is open.
     */
    private static boolean isEditing()
    {
        Tab tab = topTab();
        return tab != null && tab.hasType(16);
    }

    /**
     * The bar is not needed only when the first condition holds and drawCommandBar reports no
     * progress. The condition is full-screen content, no editor, and no tabs or a current page
     * with no left or right command, or else platform commands. drawCommandBar runs only when that
     * condition is true, since && short-circuits.
     */
    public final boolean needsCommandBar()
    {
        if ((Tab.fullScreenContent && !isEditing() && (tabs.size() <= 0 || currentPage().leftCommand <= 0 && currentPage().rightCommand <= 0) || Tab.nativeCommands)
                && !drawCommandBar(null))
        {
            return false;
        }
        return true;
    }

    /**
     * Closing a popup notifies its owner first. The last remaining tab is never removed, and false
     * reports that. handleBack then also closes a type-8 dialog on internal page 76 if one is now
     * on top.
     */
    public final boolean closeTab(Tab tab)
    {
        boolean closed = false;
        if (tab.hasType(16))
        {
            tab.ownerTab.onPopupClosed();
        }
        if (tabs.size() > 1)
        {
            tab.closed = true;
            tabs.removeElement(tab);
            handleBack();
            closed = true;
        }
        repaint();
        Task.notifyChange();
        return closed;
    }

    /**
     * The new tab goes on top of the stack, navigates, and computes its bounds before the screen
     * is refreshed.
     */
    public final void openTab(String u, String referrer, int type, Tab owner)
    {
        Tab tab = new Tab(type, owner);
        tabs.addElement(tab);
        tab.navigate(u, null, referrer);
        tab.updateBounds();
        if (Tab.deferredRepaint)
        {
            Task.requestFrame();
        }
        else
        {
            repaint();
        }
        Task.notifyChange();
    }

    public final boolean isCurrentPage(Page page)
    {
        return currentPage() == page;
    }

    /**
     * Maps a command identity to the URL that performs it. menu:, dialog: and openp: prefixes
     * select how the URL is opened. An unmapped command returns null, which openUrl ignores.
     */
    private String commandUrl(Command c)
    {
        if (c == commands[0]) return "menu:" + Tab.internalUrl(66);
        if (c == commands[11]) return "dialog:" + Tab.internalUrl(32);

        if (c == commands[2]) return "menu:" + Tab.internalUrl(68);

        if (c == commands[ 4]) return Tab.internalUrl(81);
        if (c == commands[ 3]) return Tab.internalUrl(110);
        if (c == commands[ 9] || c == commands[36]) return Tab.internalUrl(113);
        if (c == commands[10]) return Tab.internalUrl(114);

        if (c == commands[ 1] || c == commands[29]) return Tab.internalUrl(115);
        if (c == commands[ 7]) return Tab.internalUrl(116);
        if (c == commands[ 5]) return Tab.internalUrl(121);
        if (c == commands[ 6]) return Tab.internalUrl(122);
        if (c == commands[12] || c == commands[38]) return Tab.internalUrl(117);

        if (c == commands[13]) return Tab.alternateStartUrl;
        if (c == commands[20]) return Tab.internalUrl(92);
        if (c == commands[22]) return Tab.internalUrl(96);
        if (c == commands[ 8]) return Tab.internalUrl(93);
        if (c == commands[21]) return Tab.internalUrl(94);
        if (c == commands[17]) return Tab.internalUrl(83);
        if (c == commands[37]) return "openp:" + Tab.profilePath;
        if (c == commands[27]) return Tab.internalUrl(59);
        if (c == commands[24]) return Tab.internalUrl(51);
        if (c == commands[25]) return "menu:" + Tab.internalUrl(128);
        if (c == commands[26]) return Tab.internalUrl(132);

        return null;
    }

    private static void addExitCommand(Screen n)
    {
        if (n == null || !Tab.exitCommandOnScreens) return;
        n.addCommand(commands[14]);
    }

    public final void openLink(String base, String link)
    {
        // Only http bases get the term URL-encoded before Tab.replace puts it into the base.
        if (base.startsWith("http://")) link = Tab.urlEncode(link, true);
        openUrl("" + Tab.replace(base, "", link));
    }

    /**
     * Only used with platform key repeat. It flags one more repeat for the next frame instead of
     * handling the key at once.
     */
    public final synchronized void keyRepeated(int p)
    {
        if (Tab.inputLocked) return;
        if (pointerTarget != null) return;

        if (Tab.nativeKeyRepeat && isRepeatKey(normalizeKey(translateKey(p))))
        {
            repeatPending = true;
            requestRepaint();
        }
    }

    public final synchronized void commandAction(Command c, Displayable s)
    {
        // A one-shot swallow armed by openInputBox or by the Back-key check below.
        if (suppressNextCommand)
        {
            suppressNextCommand = false;
            return;
        }

        // Stop while a form is being submitted cancels the page load instead of going on.
        if (c == commands[  3] && topTab().submitting) {currentPage().cancel(); return;}
        // When the device flag is set and Back came from key -11, the command that follows is
        // dropped.
        if (Tab.joystickBackFix && c == commands[ 4] && lastKey == -11)
        {
            suppressNextCommand = true;
        }

        if (c == commands[14]) {Browser.exit(); return;}

        // handleBack runs for every command, clearing any pending speed-dial key. If it closed a
        // dialog, the command is spent.
        if (handleBack()) return;
        // Commands fired from the canvas itself are just URLs.
        if (s == this)  {openUrl(commandUrl(c)); return;}

        Displayable next = this;

        // Back or Cancel from the recent-input list returns to the URL box. From any other screen
        // they go back to the canvas.
        if (c == commands[ 4] || c == commands[10])
        {
            if (s instanceof List)
            {
                next = urlBox;
            }
        }
        else if (c == commands[  9] || c == List.SELECT_COMMAND || c == commands[ 19])
        {
            if (s instanceof List)
            {
                List l   = (List)s;
                int index = l.getSelectedIndex();

                // Selecting from the recent list copies the chosen text into the URL box and shows
                // it.
                if (index >= 0)
                {
                    urlBox.setString(l.getString(index));
                }

                next = urlBox;
            }
            else if (s instanceof TextBox)
            {
                String text = ((TextBox)s).getString();

                // Unicode line and paragraph separators become '\n'. Except on pages of type 'a',
                // newlines then become char 0 in the URL box or spaces elsewhere.
                if (currentPage() != null && currentPage().pageType != 'a' && text.indexOf('\n') != -1 || text.indexOf(8232) != -1 || text.indexOf(8233) != -1)
                {
                    StringBuffer buf = new StringBuffer(text);

                    Tab.replaceChar(buf, 8233, '\n');
                    Tab.replaceChar(buf, 8232, '\n');
                    if (currentPage().pageType != 'a')
                    {
                        Tab.replaceChar(buf, '\n', s == urlBox ? 0 : ' ');
                    }

                    text = buf.toString();
                }

                // Text is routed in this order: command 19 opens internal page 47, an editor popup
                // gets the text, search page 109 opens the selected engine, state 127 submits a
                // form, page 60 starts a thread, and any other page may handle it. Otherwise the
                // text is opened as a URL.
                if (c == commands[19])
                {
                    openUrl(Tab.internalUrl(47));
                }
                else if (topTab().hasType(16))
                {
                    topTab().setInputText(text);
                }
                else if (Tab.specialPageId(currentPage().url) == 109)
                {
                    openLink((String)Tab.entryAt(Tab.searchEngines, Tab.searchEngineIndex)[0], text);
                }
                else if (topTab().state == 127)
                {
                    try
                    {
                        Page curpage = currentPage();
                        Tab tab = topTab();

                        // A submit result of 0 shows overlay 46. Otherwise the page shows a
                        // status, the tab is marked submitting, and its soft keys are saved and
                        // replaced by 24 and Stop (3).
                        if (curpage.submit(text) == 0)
                        {
                            tab.navigate("overlay:" + Tab.internalUrl(46), null, null);
                        }
                        else
                        {
                            curpage.setStatus(1);
                            tab.submitting = true;

                            curpage.savedLeftCommand = curpage.leftCommand;
                            curpage.savedRightCommand = curpage.rightCommand;

                            curpage.leftCommand = 24;
                            curpage.rightCommand = 3;
                        }
                    }
                    catch (Throwable t) {}
                }
                else if (Tab.specialPageId(currentPage().url) == 60)
                {
                    Tab.startThread(new Tab(this, text));
                }
                else if (!currentPage().handleInput(text, false))
                {
                    addRecentInput(text);
                }

                // A 50 ms info alert returns to the canvas by itself, so next is cleared to avoid
                // a second setCurrent.
                if (Tab.confirmInput)
                {
                    Alert a = new Alert(Tab.appName, Tab.getText(22), null, AlertType.INFO);
                    a.setTimeout(50);
                    Browser.display.setCurrent(a, this);
                    next = null;
                }
            }
        }
        else
        {
            // Other commands leave the current screen in place unless they open one themselves.
            next = null;

            if (c == commands[15])
            {
                if (Tab.exitFullScreenForInput)
                {
                    setFullScreenMode(false);
                }

                // The list shows the newest input first, and selecting a line is delivered as
                // command 9.
                List list = new List(Tab.getText(6), List.IMPLICIT);
                for (int i = recentInputs.size() - 1; i >= 0; i--)
                {
                    list.append((String)recentInputs.elementAt(i), null);
                }
                list.setSelectCommand(commands[9]);
                list.addCommand(commands[4]);
                addExitCommand(list);
                list.setCommandListener(this);
                Browser.display.setCurrent(list);
            }
            else if (c == commands[18])
            {
                try
                {
                    // Copies the main page's URL into the box. Any failure, such as no page,
                    // clears the box instead.
                    Tab tab = findTab(1);
                    if (Tab.specialPageId(tab.page.url) == -1)
                    {
                        urlBox.setString(tab.page.url);
                    }
                }
                catch (Throwable t)
                {
                    urlBox.setString("");
                }
            }
            else if (c == commands[11] && urlBox != null && Browser.display.getCurrent() == urlBox)
            {
                urlBox.setString("");
            }
        }

        // Returning to the canvas restores full screen on devices that left it for input.
        if (Tab.exitFullScreenForInput && next == this) setFullScreenMode(true);
        if (next != null) Browser.display.setCurrent(next);
    }

    /**
     * While a key repeat is active, each call at or after nextRepeatTime moves the deadline 40 ms
     * on and asks paint to deliver one more repeat. For example, with a 500 ms delay the repeats
     * come at about 500, 540, 580 ms and so on.
     */
    public final synchronized void tickAnimation()
    {
        long t = System.currentTimeMillis();

        if (repeatCount >= 0 && t >= nextRepeatTime)
        {
            nextRepeatTime = t + 40;
            repeatPending = true;
            requestRepaint();
            return;
        }

        // stop the timer after 20 seconds without repeats
        if (t >= nextRepeatTime + 20000)
        {
            throttleTask.cancel();
            throttleTask = null;
        }
    }

    /**
     * Stops auto-repeat. It is called on each press, release, pointer press and change of
     * visibility.
     */
    private void resetPressState()
    {
        repeatCount = -1;
    }

    private boolean isRepeatKey(int p)
    {
        // In an editor every key repeats except select and the left soft key. The right soft key
        // repeats only when it holds command 26.
        if (isEditing())
        {
            return p != -5 && p != -6 && (p != -7 || rightCommandIndex == 26);
        }

        int[] targets = repeatKeys;

        for (int i=0; i<targets.length; i++)
        {
            if (targets[i] == p)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Refused while a modal progress is shown. bottomTab is expected to be in the stack, since the
     * loop ends only when it is the top element. Returns whether any tab was closed.
     */
    public final boolean closeTabsAbove(Tab bottomTab)
    {
        if (Tab.modalProgress >= 0) return false;

        Tab tab;
        boolean mutated = false;

        while ((tab = (Tab)tabs.elementAt(tabs.size()-1)) != bottomTab)
        {
            closeTab(tab);
            mutated = true;
        }

        return mutated;
    }

    /**
     * Handles a pointer release at physical coordinates (x, y).
     */
    public final synchronized void pointerReleased(int x, int y)
    {
        Tab.userActivity();
        Tab.logInput(x);
        Tab.logInput(y);

        Tab.reportEvent(1);
        if (Tab.inputLocked) return;

        int px = mapX(x, y);
        int py = mapY(x, y);

        // A final drag is handled first, so the target is current. A tab then gets pointerUp, and
        // a command fires only if the release is still over it.
        pointerDragged(x, y);

        if (pointerTarget instanceof Tab && ((Tab)pointerTarget).pointerOwner == -1)
        {
            ((Tab)pointerTarget).pointerUp(px, py);
        }
        else
        {
            if (hitTest(px, py) == pointerTarget && pointerTarget instanceof Command)
            {
                commandAction((Command)pointerTarget, this);
                repaintCommandBar();
            }
        }

        pointerTarget = null;
    }

    /**
     * Adjusts codes to the screen's orientation. In landscape-swap or rotated mode the soft keys
     * swap (except rotated on wide screens over 300 px), and digits 2, 4, 6 and 8 turn a quarter
     * unless a speed-dial digit is awaited.
     */
    private int normalizeKey(int p)
    {
        if (isEditing() && Tab.editKeyIndex(p, -1, false) != -1)
        {
            return p;
        }

        if (Tab.landscapeSwap && physicalWidth > physicalHeight)
        {
            if (p == -6) return -7;
            if (p == -7) return -6;

            if (holdTask == null)
            {
                if (p == '2') return '4';
                if (p == '4') return '8';
                if (p == '6') return '2';
                if (p == '8') return '6';
            }
        }
        else if (Tab.rotated)
        {
            // Rotated arrow codes turn with the screen: up (1) becomes left (2), left becomes down
            // (6), right (5) becomes up, and down becomes right.
            if (p == 1) return 2;
            if (p == 2) return 6;
            if (p == 5) return 1;
            if (p == 6) return 5;

            if (holdTask == null)
            {
                if (p == '2') return '4';
                if (p == '4') return '8';
                if (p == '6') return '2';
                if (p == '8') return '6';
            }

            if (Tab.wideScreenDevice && physicalWidth > 300)
            {
                return p;
            }

            if (p == -6) return -7;
            if (p == -7) return -6;
        }

        return p;
    }

    /**
     * Handles a pointer press at physical coordinates (x, y).
     */
    public final synchronized void pointerPressed(int x, int y)
    {
        resetPressState();
        pointerEvents = true;

        // A new press invalidates any long-press timer scheduled by an earlier press.
        pressCounter++;

        Tab.userActivity();
        Tab.logInput(x);
        Tab.logInput(y);
        Tab.reportEvent(1);

        if (Tab.inputLocked) return;

        int px = mapX(x, y);
        int py = mapY(x, y);

        pointerTarget = hitTest(px, py);

        if (pointerTarget instanceof Command)
        {
            // Menu commands fire at once on press. The target then becomes the top tab so that
            // drag and release go to the menu that opened.
            if (Tab.hasPrefix(commandUrl((Command)pointerTarget), "menu:"))
            {
                pointerReleased(x, y);
                pointerTarget = topTab();
            }

            repaintCommandBar();
            return;
        }

        if (pointerTarget instanceof Tab && ((Tab)pointerTarget).pointerOwner == -1)
        {
            // Touching a tab closes the tabs above it. If none were closed, or the tab is type 2,
            // the press is delivered and a long press is checked after 1 s. Otherwise the touch
            // only closed overlays, and the target is cleared.
            if (!closeTabsAbove((Tab)pointerTarget) || ((Tab)pointerTarget).hasType(2))
            {
                // long-press detection
                timer.schedule(new TimerTask()
                {
                    // pressCounter as it was when this timer was scheduled, compared again by
                    // onHoldTick when the timer runs.
                    public int pressId;
                    private final MainCanvas canvas;

                    {
                        canvas = MainCanvas.this;
                        pressId = MainCanvas.getPressCounter(canvas);
                    }

                    public final void run()
                    {
                        MainCanvas.onHoldTimer(canvas, pressId);
                    }
                }, 1000);
                ((Tab)pointerTarget).pointerDown(px, py);
                return;
            }

            pointerTarget = null;
        }
    }

    /**
     * Clears a pending speed-dial key and its timer, and closes a type-8 dialog showing internal
     * page 76. Returns true only in that last case.
     */
    private boolean handleBack()
    {
        boolean closed = false;
        pendingSoftKey = 0;

        if (holdTask != null) {holdTask.cancel(); holdTask = null;}

        if (topTab().hasType(8) && currentPage().url.equals(Tab.internalUrl(76)))
        {
            closeTab(topTab());
            closed = true;
        }

        repaintCommandBar();

        return closed;
    }

    public final synchronized void keyPressed(int p)
    {
        try
        {
            Tab.userActivity();
            Tab.logInput(p);

            // While input is locked only repeatable keys get through, and during a pointer press
            // no keys do.
            if (Tab.inputLocked && !isRepeatKey(translateKey(p))) return;
            if (pointerTarget != null) return;

            // With the bounce flag set, a left soft press within 100 ms of the last release is
            // swallowed, and its release is swallowed too.
            if (Tab.softKeyBounceFix && p == -6)
            {
                if (lastSoftKeyRelease + 100 > System.currentTimeMillis())
                {
                    softKeySuppressed = true;
                    return;
                }
            }

            if (Tab.platform == -1 && p == lastKey + 100) getKeyName(p);

            // Code 59440 is ignored when intentKeyFix is set.
            if (Tab.intentKeyFix && p == 59440)
            {
                return;
            }

            lastKey = p;

            // On platform 3, key -11 switches to acting on release until that key is released.
            if (p == -11 && Tab.platform == 3)
            {
                Tab.actOnRelease = true;
            }

            int key = normalizeKey(translateKey(p));
            resetPressState();
            // In act-on-release mode only repeatable keys act on press; the rest wait for
            // keyReleased.
            if (Tab.actOnRelease && !isRepeatKey(key)) return;

            checkSecretCode(key);
            handleKey(key, 0);

            if (isRepeatKey(key))
            {
                // Repeat starts after Tab.keyRepeatDelay. Without platform repeat a 40 ms timer
                // drives tickAnimation.
                pendingKey = key;

                repeatCount = 0;
                nextRepeatTime = System.currentTimeMillis() + Tab.keyRepeatDelay;

                if (!Tab.nativeKeyRepeat && throttleTask == null)
                {
                    throttleTask = new Task(0);
                    timer.schedule(throttleTask, 40, 40);
                }
            }
        }
        catch (Throwable t)
        {
            // Any failure while handling a key is treated as memory pressure, and all cached pages
            // are dropped.
            recoverMemory(2);
        }
    }

    public final void openUrl(String u)
    {
        openUrlWithReferrer(u, null);
    }

    /**
     * Delivers one internal key code with mode, which is 0 for a press or the repeat count. It
     * decides between speed dial, soft-key commands, delete dialogs, the centre command and the
     * top tab.
     */
    private void handleKey(int key, int mode)
    {
        if (!loadingScreenDone || suspended) return;

        // Recomputing the commands first means -6 and -7 below trigger the actions currently on
        // the bar.
        updateCommandState();
        pointerEvents = false;
        if (fadeTask != null) {fadeTask.cancel(); fadeTask = null;}

        if (Tab.platform == 3 && key == -11)
        {
            commandAction(commands[ 4], this);
            return;
        }

        Tab curtab = topTab();

        if (curtab == null) return;

        curtab.state = -1;

        // On the main tab, or on a dialog for non-arrow keys, '#' or '*' begins a speed-dial
        // shortcut and the next key completes it through Tab.speedDialUrl. The sequence starts
        // only when no progress is showing, on an ordinary page that is not page 73. The hold task
        // ends it after 1.5 s.
        if (curtab.hasType(1) ||
         (curtab.hasType(8) &&
          key != 1 &&
          key != 6 &&
          key != 2 &&
          key != 5))
        {
            int pending;
            if ((pending = pendingSoftKey) != 0)
            {
                if (Tab.started && !suspended)
                {
                    String url = Tab.speedDialUrl(pending, key, false);
                    handleBack();
                    openUrl(url);
                }

                return;
            }

            if (key == 35 || key == 42)
            {
                if (Tab.started && !suspended && !drawCommandBar(null) && curtab.hasType(1) && Tab.specialPageId(currentUrl()) != 73 && !currentUrl().startsWith(""))
                {
                    pendingSoftKey = key;
                    repaintCommandBar();

                    holdTask = new Task(4);
                    timer.schedule(holdTask, 1500);
                }

                return;
            }
        }

        if (key == -6)
        {
            // With platform commands the platform delivers soft-key commands itself, so the keys
            // are ignored here.
            if (Tab.nativeCommands) return;
            commandAction(commands[leftCommandIndex], this);
        }
        else if (key == -7)
        {
            if (Tab.nativeCommands) return;
            commandAction(commands[rightCommandIndex], this);
        }
        else if (key == -8 && curtab.page != null && curtab.selectedIndex() != -1)
        {
            int dialog = -1;

            // Delete on a list page opens that page's dialog: 90 opens 99, 91 opens 50, 136 opens
            // 139, and 109 opens 43 only when the selected item is not the first.
            switch (Tab.specialPageId(curtab.page.url))
            {
                case 90:
                    dialog = 99;
                    break;
                case 91:
                    dialog = 50;
                    break;
                case 109:
                    if (curtab.selectedIndex() > 0)
                    {
                        dialog = 43;
                        break;
                    }
                    dialog = -1;
                    break;
                case 136:
                    dialog = 139;
                    break;
                default:
                    break;
            }

            if (dialog != -1)
            {
                openUrl("dialog:" + Tab.internalUrl(dialog));
            }
        }
        else if (key == -5 && centerCommandIndex > 0 && centerCommandIndex != 23 && centerCommandIndex != 29)
        {
            if (centerCommandIndex == 28 && leftCommandIndex > -1) {commandAction(commands[leftCommandIndex], this); return;}
            commandAction(commands[centerCommandIndex], this);
            return;
        }

        curtab.keyEvent(key, mode);
        if (Tab.deferredRepaint)
        {
            Task.requestFrame();
        }
        else
        {
            repaint();
        }
    }

    /**
     * Handles a key release with raw code p.
     */
    public final synchronized void keyReleased(int p)
    {
        Tab.userActivity();
        Tab.logInput(p);
        Tab.reportEvent(8);

        if (Tab.inputLocked && !isRepeatKey(translateKey(p))) return;
        if (pointerTarget != null) return;

        // Each release clears the remembered time, and only a left soft release sets it again. A
        // release matching a swallowed press is dropped.
        if (Tab.softKeyBounceFix)
        {
            lastSoftKeyRelease = -1;
            if (p == -6)
            {
                if (softKeySuppressed)
                {
                    softKeySuppressed = false;
                    return;
                }

                lastSoftKeyRelease = System.currentTimeMillis();
            }

            softKeySuppressed = false;
        }

        // Releases that do not belong to the last press are ignored, and the marker is then spent.
        if (p != lastKey) return;
        lastKey = Integer.MAX_VALUE;

        resetPressState();
        int key = normalizeKey(translateKey(p));

        // In act-on-release mode non-repeating keys are handled here. The platform 3 mode switched
        // on by -11 ends with its release.
        if (Tab.actOnRelease && !isRepeatKey(key))
        {
            checkSecretCode(key);
            handleKey(key, 0);

            if (key == -11 && Tab.platform == 3)
            {
                Tab.actOnRelease = false;
            }
        }
    }

    /**
     * False only with full-screen content when commands are not on top or no bar is needed. paint
     * then skips the status bar and its shadow.
     */
    public final boolean canDraw()
    {
        return !(Tab.fullScreenContent && (!Tab.commandsOnTop || !needsCommandBar()));
    }

    /**
     * When false, paint draws the top tab's overlay, for example after key navigation.
     */
    public final boolean usesPointer()
    {
        return pointerEvents || topTab().page == null;
    }

    /**
     * Returns the topmost tab containing the point. Otherwise, if the bar is showing, it returns
     * the soft-key command under the point, or null.
     */
    private Object hitTest(int x, int y)
    {
        int size = tabs.size();
        while (size-- > 0)
        {
            Tab tab = (Tab)tabs.elementAt(size);
            if (tab.contains(x, y))
            {
                return tab;
            }
        }

        updateCommandState();

        if (needsCommandBar() && (y > logicalHeight - softKeyHeight || Tab.commandsOnTop && y < softKeyHeight))
        {
            // The left zone reaches at least one third of the width and the right zone starts no
            // later than two thirds. For example, at width 240 the left command covers x < 80 or
            // more, and the right covers x > 160 or more.
            int leftEdge = Tab.textWidth(1, commands[leftCommandIndex].getLabel()) + 4;
            int rightEdge = rightCommandIndex == 12 && inlineIcon != null
                    ? logicalWidth - Tab.textWidth(1, commands[rightCommandIndex].getLabel()) - inlineIcon.getWidth() - 8
                    : logicalWidth - Tab.textWidth(1, commands[rightCommandIndex].getLabel()) - 4;

            if (leftEdge < logicalWidth / 3)
            {
                leftEdge = logicalWidth / 3;
            }
            if (rightEdge > logicalWidth / 3 << 1)
            {
                rightEdge = logicalWidth / 3 << 1;
            }

            // With commands on top, the left command sits at the top right, while the right one
            // stays at the bottom.
            if (Tab.commandsOnTop)
            {
                if (x > rightEdge && y > logicalHeight - softKeyHeight)
                {
                    return commands[rightCommandIndex];
                }
                if (x > logicalWidth - leftEdge && y < softKeyHeight)
                {
                    return commands[leftCommandIndex];
                }
            }
            else if (y > logicalHeight - softKeyHeight)
            {
                if (x > rightEdge)
                {
                    return commands[rightCommandIndex];
                }
                if (x >= leftEdge && x <= rightEdge)
                {
                    return commands[centerCommandIndex];
                }
                if (x < leftEdge)
                {
                    return commands[leftCommandIndex];
                }
            }
        }

        return null;
    }

    private static String currentUrl()
    {
        Page page = currentPage();
        if (page != null)
        {
            return page.url;
        }
        return null;
    }

    /**
     * In rotated mode the logical x is the physical y, and the logical y is physicalWidth minus
     * the physical x. For example, at physical width 240 a tap at (200, 50) becomes (50, 40).
     */
    private static int mapX(int x, int y)
    {
        if (Tab.rotated) return y;
        return x;
    }

    private static int mapY(int x, int y)
    {
        if (Tab.rotated) return physicalWidth - x;
        return y;
    }

    /**
     * Handles a pointer drag to physical coordinates (x, y).
     */
    public final synchronized void pointerDragged(int x, int y)
    {
        Tab.userActivity();
        Tab.logInput(x);
        Tab.logInput(y);
        Tab.reportEvent(1);

        if (Tab.inputLocked) return;

        int px = mapX(x, y);
        int py = mapY(x, y);

        if (pointerTarget instanceof Tab && ((Tab)pointerTarget).pointerOwner == -1)
        {
            // A drag that began in a tab may move onto a type-2 tab, which then takes over the
            // gesture.
            Object cursorOwner = hitTest(px, py);
            if (cursorOwner instanceof Tab && ((Tab)cursorOwner).pointerOwner == -1 && ((Tab)cursorOwner).hasType(2)) pointerTarget = cursorOwner;

            ((Tab)pointerTarget).pointerMove(px, py);
            return;
        }

        // Leaving the pressed command cancels it, and the bar is repainted without the highlight.
        if (hitTest(px, py) != pointerTarget) {pointerTarget = null; repaintCommandBar();}
    }

    /**
     * Asks for a 400-character URL box without prediction. If the platform rejects that, a
     * 200-character box with no constraints is used.
     */
    private static TextBox createUrlBox()
    {
        try
        {
            return new TextBox(Tab.getText(39), "", 400, TextField.URL | TextField.NON_PREDICTIVE);
        }
        catch (IllegalArgumentException e)
        {
            return new TextBox(Tab.getText(39), "", 200, 0);
        }
    }

    /**
     * Searches from the top of the stack down, so the topmost tab of the type wins.
     */
    public final Tab findTab(int type)
    {
        int size = tabs.size();
        while (size-- > 0)
        {
            Tab tab = (Tab)tabs.elementAt(size);
            if (tab.hasType(type))
            {
                return tab;
            }
        }
        return null;
    }

    public static Tab findTabByUrl(String url)
    {
        int size = tabs.size();
        while (size-- > 0)
        {
            Tab tab = (Tab)tabs.elementAt(size);
            if (tab.page != null && url.equals(tab.page.url))
            {
                return tab;
            }
        }
        return null;
    }

    /**
     * Ignored until run() has recorded the physical size, and whenever the size is the same.
     * setRotated calls it with -1, -1, which always counts as a change.
     */
    public final synchronized void sizeChanged(int w, int h)
    {
        if (physicalWidth != 0 && physicalHeight != 0 && (w != physicalWidth || h != physicalHeight))
        {
            int width = getWidth();
            int height = getHeight();
            if (Tab.rotated)
            {
                logicalWidth = height;
                logicalHeight = width;
            }
            else
            {
                logicalHeight = height;
                logicalWidth = width;
            }
            physicalWidth = width;
            physicalHeight = height;
            // The shadow image matches the screen width, so it is rebuilt on the next paint.
            shadowImage = null;
            setRotated(Tab.rotated);

            for (int i=0; i<tabs.size(); i++)
            {
                Tab tab = (Tab)tabs.elementAt(i);
                if (tab.page != null)
                {
                    tab.page.onResize();
                }
            }

            refreshTabs();
            if (Tab.relayoutOnResize)
            {
                checkPageWidth();
            }

            if (offscreenImage != null && (offscreenImage.getWidth() != logicalWidth || offscreenImage.getHeight() != logicalHeight))
            {
                // Gives back the memory estimate that paint added for the buffer: two bytes per
                // pixel, or four with more than 65536 colours. For example, 240x320 is 153600 or
                // 307200 bytes.
                int cacheSize = offscreenImage.getWidth() * offscreenImage.getHeight() << 1;
                if (Browser.display.numColors() > 65536)
                {
                    cacheSize <<= 1;
                }
                Tab.imageMemory -= cacheSize;
                rotationSprite = null;
                offscreenImage = null;
            }

            repaint();
        }
    }

    public static Tab topTab()
    {
        if (tabs.isEmpty())
        {
            return null;
        }
        return (Tab)tabs.lastElement();
    }

    /**
     * Requires at least one tab, since topTab returns null when the stack is empty.
     */
    public static Page currentPage()
    {
        return topTab().page;
    }

    public static int getPressCounter(MainCanvas canvas)
    {
        return canvas.pressCounter;
    }

    /**
     * Starts the 500 ms progress task only if none is running. The start time also resets the dot
     * animation.
     */
    public final void startProgressTask()
    {
        if (progressTask == null)
        {
            lastTickTime = System.currentTimeMillis();
            progressTask = new Task(1);
            timer.schedule(progressTask, 0L, 500);
        }
    }

    public final void toggleFullScreenContent()
    {
        Tab.fullScreenContent = !Tab.fullScreenContent;
        refreshTabs();
        repaint();
    }

    /**
     * Visibility changes stop any key repeat.
     */
    public final synchronized void showNotify()
    {
        resetPressState();
        repaint();
    }

    public final synchronized void hideNotify()
    {
        resetPressState();
    }

    /**
     * Eases a value from 'from' to target over 160 ms, measured from start to the current frame
     * time. The fraction is e(160(160+e) - e²)/160³, where 160³ is 4096000, so it rises from 0 to
     * 1 at 160 ms. For example, from 0 to 100 at 80 ms gives 62.
     */
    public static int animate(int current, int target, int from, int start)
    {
        if (!Tab.animationsEnabled)
        {
            return target;
        }

        // eased movement from 'from' to 'target' over 160 ms
        int elapsed = Math.max(0, frameTime - start);
        if (current != target && elapsed < 160)
        {
            // While moving, both flags keep paint producing frames until the value reaches its
            // target.
            repaintRequested = true;
            dirtyFlag = true;
            return from + (int)((long)(target - from) * elapsed * (160 * (160 + elapsed) - elapsed * elapsed) / 4096000L);
        }
        return target;
    }

    /**
     * Chooses the soft-key actions and progress state, and draws the bar when g is not null.
     * Progress sources are checked in this order: input lock, modal progress, file transfer, page
     * loading. Returns whether a progress bar is showing.
     */
    private boolean drawCommandBar(Graphics g)
    {
        boolean showsProgress = true;
        int total = 0, done = 0;
        StringBuffer buffer = new StringBuffer();
        int           mode       = 0;

        leftCommandIndex     = 23;
        rightCommandIndex    = 23;

        if (Tab.inputLocked)
        {
            // Input lock progress is measured out of 160.
            total = 160;
            done =  Tab.lockProgress;
        } else if (Tab.modalProgress >= 0)
        {
            total = Tab.modalTotal;
            done   = Tab.modalProgress;
            mode  = 2;
        } else if (Tab.fileApiEnabled && (fileTransfer.bytesDone >= 0 || Tab.uploadDone >= 0))
        {
            // The transfer is shown as upload when upload bytes lead the download count. Amounts
            // are in thousands, so 2500 of 10000 appears as 2/10.
            boolean uploading = Tab.uploadDone > fileTransfer.bytesDone;
            total = uploading ? Tab.uploadTotal : fileTransfer.bytesTotal;
            done   = uploading ? Tab.uploadDone : fileTransfer.bytesDone;

            rightCommandIndex = 3;
            buffer.append(uploading ? Tab.getText(172) : Tab.getText(173)).append(" ").append(done / 1000).append('/').append(total / 1000).append("");
        } else
        {
            if (findTab(1) == null) return false;

            Page page = findTab(1).getActivePage();
            if (page == null && findTab(4) != null) page = findTab(4).getActivePage();

            // While a page loads, a dialog's commands take the soft keys. Otherwise the right key
            // offers zoom (38) when possible, or Stop (3).
            if (page != null && !page.finished)
            {
                Tab dialog = findTab(8);
                if (dialog != null && dialog.page != null)
                {
                    leftCommandIndex  = dialog.page.leftCommand;
                    rightCommandIndex = dialog.page.rightCommand;
                }
                else if (page.canZoom() && Tab.zoomAvailable)
                {
                    rightCommandIndex = 38;
                }
                else
                {
                    rightCommandIndex = 3;
                }

                total = page.getTotal();
                done   = page.getProgress();

                switch (page.loadState)
                {
                    // States 1 and 2 show a label with animated dots (mode 1). States 3 and 4 show
                    // received and total amounts in thousands.
                    case 1:
                        buffer.append(Tab.getText(20));
                        mode = 1;
                        break;

                    case 2:
                        buffer.append(Tab.getText(22));
                        mode = 1;
                        break;

                    case 3:
                    case 4:
                        buffer.append(Tab.getText(23));
                        buffer.append(' ').append(page.getReceived() / 1000).append('/').append(total / 1000).append("");
                        break;

                    default:
                        break;
                }
            }
            else
            {
                showsProgress = false;
                topTab().clearStatus();
            }
        }

        if (Tab.nativeCommands)
        {
            // Platform commands are rebuilt only when an index changed. Every real command is
            // removed, and the left and right ones are added back unless one is also the centre
            // command. Slots 23 and 28 are never added.
            if (leftCommandIndex != lastLeftCommand || rightCommandIndex != lastRightCommand || centerCommandIndex != lastCenterCommand)
            {
                if (!suspended && Tab.nativeCommands)
                {
                    for (int sk=0; sk<commands.length; sk++)
                    {
                        if (commands[sk] == null || sk == 23 || sk == 28) continue;
                        removeCommand(commands[sk]);
                        if ((leftCommandIndex == sk || rightCommandIndex == sk) && sk != centerCommandIndex)
                        {
                            addCommand(commands[sk]);
                        }
                    }

                    lastLeftCommand = leftCommandIndex;
                    lastRightCommand = rightCommandIndex;
                    lastCenterCommand = centerCommandIndex;
                }
            }
            if (!showsProgress) return false;
        }

        // Without Graphics the call only computes the state.
        if (g == null) return showsProgress;

        int leftWidth = 0, rightWidth = 0, barHeight = logicalHeight - MainCanvas.softKeyHeight;
        int screenWidth = MainCanvas.logicalWidth;

        if (!Tab.nativeCommands)
        {
            g.setColor(skinColors[27]);
            g.drawLine(0, barHeight, screenWidth - 1, barHeight);

            for (int i=0; i<MainCanvas.softKeyHeight; i++)
            {
                g.setColor(softKeyGradient[i]);
                g.drawLine(0, barHeight + i + 1, screenWidth - 1, barHeight + i + 1);
            }

            String leftLabel = commands[leftCommandIndex].getLabel();
            if (leftCommandIndex == 21 && isOnLocalPage())
            {
                leftLabel = "";
            }
            String rightLabel = commands[rightCommandIndex].getLabel(),
                   centerLabel = commands[centerCommandIndex].getLabel();

            if (Tab.commandsOnTop)
            {
                leftLabel = "";
            }

            // Labels get 4 px of padding unless they are the placeholder. If either label would
            // pass half of the space beside the centre label, both are truncated to fit. For
            // example, at width 240 with a 40 px centre they get 99 px each.
            leftWidth = Tab.textWidth(0, leftLabel) + (leftCommandIndex != 23 && !Tab.commandsOnTop ? 4 : 0);
            rightWidth = Tab.textWidth(0, rightLabel) + (rightCommandIndex != 23 ? 4 : 0);
            int centerWidth = Tab.textWidth(1, centerLabel) + (centerCommandIndex != 23 ? 4 : 0);

            if (leftWidth >= screenWidth - centerWidth >> 1 || rightWidth >= screenWidth - centerWidth >> 1)
            {
                leftLabel = Tab.truncate(0, leftLabel, (screenWidth - centerWidth >> 1) - 1, ".");
                leftWidth = Tab.textWidth(0, leftLabel);
                rightLabel = Tab.truncate(0, rightLabel, (screenWidth - centerWidth >> 1) - 1, ".");
                rightWidth = Tab.textWidth(0, rightLabel);
            }

            // The menu icon is drawn next to the right label for commands 12 and 38, or for Stop
            // on a page that can zoom, and only if it fits beside that label.
            boolean hasSeparator = rightCommandIndex == 12 || rightCommandIndex == 38
                    || (rightCommandIndex == 3 && topTab().getActivePage() != null && topTab().getActivePage().canZoom() && Tab.zoomAvailable);
            if (inlineIcon != null)
            {
                hasSeparator &= inlineIcon.getWidth() + 3 + rightWidth < (screenWidth - centerWidth >> 1) - 1;
            }
            else
            {
                hasSeparator = false;
            }
            if (hasSeparator) rightWidth += inlineIcon.getWidth() + 2;

            g.setColor(skinColors[1]);
            // A pressed soft key gets a gradient highlight and the pressed text colour.
            if (pointerTarget == commands[leftCommandIndex] && commands[leftCommandIndex] != commands[23])
            {
                Tab.fillGradient(g, 0, barHeight + 2, leftWidth, MainCanvas.softKeyHeight - 1, skinColors[8], skinColors[9]);
                g.setColor(skinColors[2]);
            }

            drawSoftKeyText(g, 0, leftLabel, 2, Graphics.TOP | Graphics.LEFT);
            g.setColor(skinColors[1]);

            if (pointerTarget == commands[rightCommandIndex] && commands[rightCommandIndex] != commands[23])
            {
                Tab.fillGradient(g, screenWidth - rightWidth, barHeight + 2, rightWidth, MainCanvas.softKeyHeight - 1, skinColors[8], skinColors[9]);
                g.setColor(skinColors[2]);

                if (hasSeparator) g.drawImage(inlineIcon, screenWidth - rightWidth + 3, logicalHeight - inlineIcon.getHeight() - barY, Graphics.TOP | Graphics.LEFT);
            }
            else if (hasSeparator)
            {
                g.drawImage(menuIcon, screenWidth - rightWidth + 3, logicalHeight - inlineIcon.getHeight() - barY, Graphics.TOP | Graphics.LEFT);
            }

            drawSoftKeyText(g, 0, rightLabel, screenWidth - 2, Graphics.TOP | Graphics.RIGHT);

            if (pointerTarget == commands[centerCommandIndex] && commands[centerCommandIndex] != commands[23])
            {
                Tab.fillGradient(g, (screenWidth >> 1) - (centerWidth >> 1), barHeight + 2, centerWidth, MainCanvas.softKeyHeight - 1, skinColors[8], skinColors[9]);
            }

            g.setColor(skinColors[1]);
            if (!Tab.commandsOnTop) drawSoftKeyText(g, 1, centerLabel, screenWidth >> 1, Graphics.TOP | Graphics.HCENTER);
        }

        if (showsProgress)
        {
            // progress bar between the soft keys
            int barTop      = logicalHeight - MainCanvas.softKeyHeight;
            // The progress bar spans the gap between the left and right labels. For example, a 120
            // px gap with 30 of 120 done fills 30 px.
            int barWidth    = MainCanvas.logicalWidth - rightWidth - leftWidth;
            int barSize     = MainCanvas.softKeyHeight;
            int x           = leftWidth;
            int value       = Tab.clamp(done, 0, total);
            barTop++;
            int filled = total != 0 ? barWidth * value / total : 0;

            Tab.fillGradient(g, x, barTop, filled, barSize, skinColors[40], skinColors[41]);
            int rest = barWidth - filled;
            g.setColor(skinColors[51]);
            g.drawLine(x + filled, barTop, x + barWidth - 1, barTop);
            if (rest >= 2)
            {
                Tab.fillGradient(g, x + filled, barTop + 1, rest, barSize - 1, skinColors[30], skinColors[31]);
            }
            if (filled > 0)
            {
                Tab.fillGradient(g, x + filled - 1, barTop + 1, 1, barSize - 1, skinColors[48], skinColors[49]);
                g.setColor(skinColors[47]);
                g.drawLine(x, barTop, x + filled - 2, barTop);
                g.setColor(skinColors[50]);
                g.drawLine(x + filled - 1, barTop, x + filled - 1, barTop);
                if (rest >= 1)
                {
                    g.setColor(skinColors[51]);
                    g.drawLine(x + filled, barTop + 1, x + filled, barTop + barSize - 2);
                }
            }

            g.setColor(skinColors[29]);
            // Mode 2 adds a percentage. max(total, 1) avoids dividing by zero.
            if (mode == 2) buffer.append(' ').append(value * 100 / Math.max(total, 1)).append('%');

            int bufferLength = buffer.length();
            int labelWidth = Tab.textWidth(0, buffer.toString());
            // Zero to three dots advance every 512 ms since the progress task started.
            if (mode == 1) buffer.append("...".substring(0, (int)(System.currentTimeMillis() - lastTickTime >> 9) & 3));

            String title = buffer.toString();

            // When the centred text would overflow, it is truncated to the bar width, with the
            // remaining buffer text, or a leading "..." outside mode 1, passed as the fourth
            // argument to truncate.
            if ((barWidth - labelWidth >> 1) + Tab.textWidth(0, title) > barWidth)
            {
                buffer.delete(0, bufferLength);
                if (mode != 1) buffer.insert(0, "...");

                title      = Tab.truncate(0, title, barWidth, buffer.toString());
                labelWidth = Tab.textWidth(0, title);
            }

            drawSoftKeyText(g, 0, title, x + (barWidth >> 1) - (labelWidth >> 1), Graphics.TOP | Graphics.LEFT);
        }
        else if (centerCommandIndex == 23)
        {
            // With no centre command the middle shows the clock or a speed-dial hint, but only if
            // it fits between both labels.
            int width = Tab.textWidth(0, clockText);

            if (leftWidth + (width >> 1) + 1 < screenWidth >> 1 &&
                    rightWidth + (width >> 1) + 1 < screenWidth >> 1)
            {
                int upperCharacter = pendingSoftKey;
                char lowerCharacter = ' ';

                Page page;
                String shortcutUrl;
                // When no key is pending, the page's shortcut URL is matched against every '#' or
                // '*' combination with the twelve digit keys, and the first match gives the two
                // characters to show.
                if (upperCharacter == 0 && (page = topTab().page) != null && page.hasShortcut()
                        && (shortcutUrl = topTab().page.getShortcutUrl()) != null)
                {
                    char[] shortcutKeys = new char[2];

                    if (Tab.hasPrefix(shortcutUrl, "speeddial:"))
                    {
                        shortcutUrl = shortcutUrl.substring(12);
                    }

                    // find the speed dial key combination for this page
                    forStars:
                    for (int star=0; star < 2; star++)
                    {
                        char prefixKey = "#*".charAt(star);

                        for (int idx=0; idx<12; idx++)
                        {
                            char digitKey = "".charAt(idx);

                            String match = Tab.speedDialUrl(prefixKey, digitKey, false);

                            if (match != null && (match.equals(shortcutUrl) || match.equals("" + shortcutUrl)
                                             || match.equals("nint:" + shortcutUrl)
                                             || match.startsWith("feed:start") && shortcutUrl.startsWith("feed:start")))
                            {
                                shortcutKeys[0] = prefixKey;
                                shortcutKeys[1] = digitKey;
                                break forStars;
                            }
                        }
                    }

                    // On a type-2 tab the hint is not drawn. Instead a one-time fade task is
                    // scheduled 1.5 s later.
                    if (topTab().hasType(2) && !pendingUpdate)
                    {
                        if (shortcutKeys[0] != '\0' && fadeTask == null)
                        {
                            fadeTask = new Task(24);
                            timer.schedule(fadeTask, 1500);
                        }
                    }
                    else
                    {
                        upperCharacter = shortcutKeys[0];
                        lowerCharacter = shortcutKeys[1];
                    }
                }

                // Two halves of the button image meet at the centre, with the first key on the
                // left and the second on the right.
                if (upperCharacter != 0)
                {
                    g.drawImage(centerButtonImage, (screenWidth >> 1) - 1, barHeight + 1, Graphics.TOP | Graphics.RIGHT);
                    g.drawImage(centerButtonImage, (screenWidth >> 1)    , barHeight + 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(skinColors[32]);
                    drawSoftKeyText(g, 1, String.valueOf((char)upperCharacter), (screenWidth - centerButtonImage.getWidth() >> 1) - 1, Graphics.TOP | Graphics.HCENTER);
                    drawSoftKeyText(g, 1, String.valueOf(lowerCharacter), screenWidth + centerButtonImage.getWidth() >> 1, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    g.setColor(skinColors[1]);
                    drawSoftKeyText(g, 0, clockText, screenWidth >> 1, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        return showsProgress;
    }

    /**
     * Draws the loading screen until start-up is done, and otherwise one full frame of the tab
     * stack.
     */
    public final synchronized void paint(Graphics g)
    {
        if (!loadingScreenDone || suspended)
        {
            // loading screen
            int filledWidth;
            try
            {
                // Loading screen: images are loaded lazily and the bar position is fixed by screen
                // height.
                Tab.fillColor(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 0xffffff);

                if (titleImage == null && subtitleImage == null)   subtitleImage   = Tab.loadImage(84);
                if (titleImage == null)     titleImage     = Tab.loadImage(69);

                if (barImages == null)
                {
                    Image barImage = Tab.loadImage(83);

                    barImages    = new Image[4];
                    barImages[0] = Image.createImage(barImage, 0, 0, 4, 8, 0);
                    barImages[1] = Image.createImage(barImage, 5, 0, 4, 8, 0);
                    barImages[2] = Image.createImage(barImage, 9, 0, 5, 8, 0);
                    barImages[3] = Image.createImage(barImage,15, 0, 5, 8, 0);

                    barLeftColors  = new int[8];
                    barRightColors = new int[8];

                    barImage.getRGB(barLeftColors , 0, 1,  4, 0, 1, 8);
                    barImage.getRGB(barRightColors, 0, 1, 14, 0, 1, 8);
                }

                // The bar sits at 80% of the height on screens taller than 225 px, otherwise 45 px
                // above the bottom. For example, 320 gives 256 and 200 gives 155.
                int titlePosition = physicalHeight > 225 ? physicalHeight * 80 / 100 : physicalHeight - 45;

                int barWidth    = Math.min(physicalWidth - 10, 180),
                    barHeight   = 8;

                int frameHeight = 15;

                int barTop = titlePosition - (barHeight >> 1);
                int progressTop = titlePosition - (barHeight >> 1) - frameHeight;

                int fontHeight = Tab.fonts[0].getHeight();
                int barBottom = titlePosition + (barHeight >> 1);
                int y = barBottom + Math.min(frameHeight, physicalHeight - barBottom - fontHeight >> 1);

                if (titleImage == null || barImages == null) return;

                if (titlePosition <= 0) return;

                int titleY = progressTop - titleImage.getHeight();

                // The subtitle goes at about 40% of the height if it fits above the title. When
                // the gap to the title is under 15 px, the title moves down by half of the
                // shortfall.
                if (subtitleImage != null && subtitleImage.getHeight() <= titleY)
                {
                    int subtitlePosition = Tab.clamp(physicalHeight * 40 / 100 - (subtitleImage.getHeight() >> 1), 0, titleY - frameHeight - subtitleImage.getHeight());

                    g.drawImage(subtitleImage, physicalWidth >> 1, subtitlePosition, Graphics.HCENTER | Graphics.TOP);

                    int balance = titleY - subtitlePosition - subtitleImage.getHeight();
                    if (balance < 15) {titleY += 15 - balance >> 1;}
                }

                g.drawImage(titleImage, physicalWidth >> 1, titleY, Graphics.HCENTER | Graphics.TOP);

                // The bar fills 256 per step out of 1024. During a pending update the scale
                // doubles and time adds 1024 per updateTimeout minutes. For example, 30 s at
                // timeout 1 adds 512.
                int fullScale = 1024;
                int percent = 256 * (1 + progress);

                StringBuffer buffer;

                if (hasPendingUpdate())
                {
                    buffer = new StringBuffer(Tab.getText(113));
                    percent += ((int)System.currentTimeMillis() - startTime << 10) / (60000 * Math.max(1, Tab.updateTimeout));

                    fullScale += 1024;
                }
                else
                {
                    buffer = new StringBuffer(Tab.getText(134));
                }

                int barX = physicalWidth - barWidth >> 1;
                int filled = barWidth * percent / fullScale;
                // The filled width never goes below the previous frame's.
                filledWidth = Math.max(lastBarWidth, filled);

                // While not full, the empty part and its end cap are drawn, and an empty left cap
                // appears when too little is filled to show the filled one.
                if (percent != fullScale)
                {
                    if (filledWidth - barImages[2].getWidth() < 0) g.drawImage(barImages[2], barX, barTop, 0);

                    int startX = barX + Math.max(filledWidth, barImages[2].getWidth());
                    int endX = barX + barWidth - barImages[3].getWidth();
                    int fromX = Math.min(startX, endX);

                    for (int i=0; i<barRightColors.length; i++)
                    {
                        g.setColor(barRightColors[i]);
                        g.drawLine(fromX, barTop + i, endX, barTop + i);
                    }

                    g.drawImage(barImages[3], barX + barWidth - barImages[3].getWidth() + 1, barTop, 0);
                }

                if (filledWidth >= barImages[0].getWidth())
                {
                    g.drawImage(barImages[0], barX, barTop, 0);
                    int startX = barX + barImages[0].getWidth();
                    int endX = Math.min(barX + filledWidth, barX + barWidth);

                    for (int i=0; i<barLeftColors.length; i++)
                    {
                        g.setColor(barLeftColors[i]);
                        g.drawLine(startX, barTop + i, endX, barTop + i);
                    }

                    if (filledWidth > barWidth - barImages[1].getWidth())
                    {
                        g.drawImage(barImages[1], barX + barWidth - barImages[1].getWidth() + 1, barTop, 0);
                    }
                }

                g.setColor(0);
                g.setFont(Tab.fonts[0]);
                g.drawString(buffer.append("...").toString(), physicalWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            }
            catch (Throwable t)
            {
                recoverMemory(2);
                return;
            }

            // The width is remembered only after a frame that drew without error.
            lastBarWidth = filledWidth;
            return;
        }

        // The loading images are no longer needed once the browser is running.
        titleImage     = null;
        subtitleImage  = null;
        barImages      = null;
        barLeftColors  = null;
        barRightColors = null;

        if (Tab.doubleBuffer || Tab.rotated)
        {
            if (offscreenImage == null)
            {
                // Memory estimate of two bytes per pixel, or four above 65536 colours, added to
                // Tab.imageMemory and taken back by sizeChanged.
                int cacheSize = physicalWidth * physicalHeight << 1;

                Display display = Browser.display;

                try
                {
                    if (display.numColors() > 65536) cacheSize <<= 1;

                    if (Tab.rotated)
                    {
                        // The rotated buffer holds the logical screen, so it is physicalHeight
                        // wide, or only as wide as the shorter side when clampBuffer is set. A
                        // 90-degree sprite copies it to the screen.
                        offscreenImage = Image.createImage(Tab.clampBuffer ? Math.min(physicalHeight, physicalWidth) : physicalHeight, physicalWidth);
                        rotationSprite = new Sprite(offscreenImage);

                        rotationSprite.setTransform(Sprite.TRANS_ROT90);
                        rotationSprite.setPosition(0, 0);
                    }
                    else
                    {
                        offscreenImage = Image.createImage(physicalWidth, physicalHeight);
                    }

                    bufferGraphics = offscreenImage.getGraphics();
                    Tab.imageMemory += cacheSize;
                }
                catch (Throwable t)
                {
                    recoverMemory(2);
                    return;
                }
            }

            try
            {
                // Drawing goes to the buffer, and the real screen Graphics is kept for the final
                // copy.
                offscreenGraphics = g;
                g = bufferGraphics;

                g.setClip(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
            }
            catch (Throwable t)
            {
                recoverMemory(2);
                return;
            }
        }

        try
        {
            // Cleared before drawing, so any request made during this frame can be seen at the
            // end.
            dirtyFlag = false;

            // A pending repeat is delivered here, in step with the frames.
            if (repeatPending && repeatCount >= 0) handleKey(pendingKey, ++repeatCount);
            repeatPending = false;

            frameTime = (int)System.currentTimeMillis();

            int realWidth;
            // With a buffer narrower than the logical width, the frame is drawn in vertical
            // strips, and the first strip takes the remainder. For example, width 320 with a 240
            // px buffer gives strips of 80 and 240.
            for (int iterX=0; iterX < MainCanvas.logicalWidth; iterX += realWidth)
            {
                if (Tab.rotated)
                {
                    realWidth = iterX == 0 && MainCanvas.logicalWidth != offscreenImage.getWidth() ? MainCanvas.logicalWidth % offscreenImage.getWidth() : offscreenImage.getWidth();
                    g.translate(-iterX - g.getTranslateX(), -g.getTranslateY());

                    g.setClip(-g.getTranslateX(), 0, realWidth, offscreenImage.getHeight());
                }
                else
                {
                    realWidth = MainCanvas.logicalWidth;
                }

                // A change in whether the bar is needed changes the free area, so tab bounds are
                // refreshed first.
                if (commandBarShown != needsCommandBar())
                {
                    commandBarShown = !commandBarShown;
                    refreshTabs();
                }

                int topIndex = -1;
                int firstVisible = 0;
                Tab cover = null;

                // find the lowest tab that still shows through
                for (int p=tabs.size()-1; p>=0; p--)
                {
                    // topIndex becomes the highest type-21 tab. Going down the stack, firstVisible
                    // and cover move to tab p unless p covers the current cover while the cover is
                    // not opaque. Painting then starts at firstVisible.
                    Tab tab = (Tab)tabs.elementAt(p);
                    if (topIndex < 0 && tab.hasType(21)) topIndex = p;
                    tab.prepare(repeatCount >= 0);

                    if (cover == null || !tab.covers(cover) || cover.isOpaque())
                    {
                        firstVisible = p;
                        cover = tab;
                    }
                }

                for (int p=firstVisible; p<tabs.size(); p++)
                {
                    ((Tab)tabs.elementAt(p)).paint(g);
                    // The bars and shadow are painted just after the topmost type-21 tab, so tabs
                    // above it cover them.
                    if (topIndex == p)
                    {
                        // The command bar is drawn only when the clip reaches the bottom bar.
                        if (commandBarShown && g.getClipY() + g.getClipHeight() > logicalHeight - softKeyHeight) drawCommandBar(g);

                        if (canDraw())
                        {
                            if (g.getClipY() < softKeyBarHeight)
                            {
                                // status bar
                                Image favicon = null;
                                String title = null;
                                int leftInset = 0;
                                int textStart = 2;
                                int security = 0;
                                // The status bar shows the title, icon and security of the type-5
                                // tab's page.
                                Page page = findTab(5).page;
                                int width = MainCanvas.logicalWidth;

                                for (int i=0; i<softKeyBarHeight; i++)
                                {
                                    g.setColor(gradientColors[i]);
                                    g.drawLine(0, i, width, i);
                                }

                                // With commands on top, the left soft label is drawn at the right
                                // end of the status bar, and the title gets the space that
                                // remains.
                                if (Tab.commandsOnTop && !Tab.nativeCommands)
                                {
                                    String leftLabel = commands[leftCommandIndex].getLabel();
                                    if (leftCommandIndex == 21 && isOnLocalPage())
                                    {
                                        leftLabel = "";
                                    }

                                    g.setColor(skinColors[1]);
                                    Tab.drawText(g, 1, leftLabel, width - 2, 1, Graphics.TOP | Graphics.RIGHT);
                                    width -= Tab.textWidth(1, leftLabel) + 4;
                                }

                                if (page != null)
                                {
                                    title = page.title;
                                    favicon = page.getFavicon();
                                    security = page.security;

                                    if (favicon != null)
                                    {
                                        textStart = 2 + (4 + iconPadding);
                                    }
                                }

                                // Unrotated platform 0 screens keep a left margin that depends on
                                // the screen height: 160 gives 13, 208 gives 17, 320 gives 22 and
                                // 416 gives 28.
                                if (!Tab.rotated && Tab.platform == 0)
                                {
                                    switch (getHeight())
                                    {
                                        case 160: leftInset = 13; break;
                                        case 208: leftInset = 17; break;
                                        case 320: leftInset = 22; break;
                                        case 416: leftInset = 28; break;
                                        default: break;
                                    }
                                }

                                int textLeft = textStart + leftInset;

                                if (statusImage != null)
                                {
                                    Tab.fillBackground(g, g.getClipX(), g.getClipY(), g.getClipWidth(), softKeyBarHeight);

                                    if (!Tab.commandsOnTop)
                                    {
                                        g.drawImage(statusImage, width, 0, Graphics.TOP | Graphics.RIGHT);
                                        width -= statusImage.getWidth();
                                    }

                                    // Security level 3 adds the signal icon, and music or audio
                                    // adds the battery icon, each taking width from the title.
                                    if (security == 3)
                                    {
                                        g.drawImage(signalIcon, width, softKeyBarHeight - signalIcon.getHeight() >> 1, Graphics.TOP | Graphics.RIGHT);
                                        width -= signalIcon.getWidth();
                                    }

                                    Tab.drawStatusIcons(g);
                                }

                                if (musicPlaying || audioActive)
                                {
                                    g.drawImage(batteryIcon, width, softKeyBarHeight - batteryIcon.getHeight() >> 1, Graphics.TOP | Graphics.RIGHT);
                                    width -= batteryIcon.getWidth();
                                }

                                if (title != null)
                                {
                                    String shown = Tab.truncate(1, title, width - textLeft, null);
                                    g.setColor(skinColors[0]);
                                    Tab.drawText(g, 1, shown, textLeft, 1, Graphics.TOP | Graphics.LEFT);

                                    int space;
                                    // On an internal page whose title is exactly the app name with
                                    // a space, the first word is drawn again in skin colour 39.
                                    if (Tab.specialPageId(page.url) != -1 && shown.equals(Tab.appName) && (space = shown.indexOf(' ')) != -1)
                                    {
                                        g.setColor(skinColors[39]);
                                        Tab.drawText(g, 1, shown.substring(0, space), textLeft, 1, Graphics.TOP | Graphics.LEFT);
                                    }
                                }

                                if (favicon != null)
                                {
                                    g.drawImage(favicon, leftInset + 2, softKeyBarHeight - iconPadding - 1 >> 1, Graphics.TOP | Graphics.LEFT);
                                }
                            }

                            if (g.getClipY() < softKeyBarHeight + 3 && Tab.hasAlpha)
                            {
                                if (shadowImage == null)
                                {
                                    int width = MainCanvas.logicalWidth;

                                    if (Tab.alphaWorkaround)
                                    {
                                        int[] dummy = new int[width * 10];

                                        for (int i=0; i<dummy.length; i++) dummy[i] = 0xffffffff;
                                        Image.createRGBImage(dummy, width, 10, false);
                                    }

                                    // The shadow has three rows at alpha 0xb3, 0x73 and 0x33,
                                    // fading downward under the status bar. It is built once per
                                    // screen width.
                                    int[] shadowData = new int[width * 3];

                                    for (int i=0; i<width; i++)
                                    {
                                        shadowData[i] = 0xb3000000;
                                        shadowData[i + width] = 0x73000000;
                                        shadowData[i + 2 * width] = 0x33000000;
                                    }

                                    shadowImage = Image.createRGBImage(shadowData, width, 3, true);
                                }

                                Tab anchorTab = findTab(16);
                                Tab anchor = anchorTab != null ? anchorTab.ownerTab : null;

                                // When an editor popup belongs to a page other than 65, the shadow
                                // is moved right by the scrollbar width.
                                if (anchorTab != null && anchor != null && anchor.page != null && Tab.specialPageId(anchor.page.url) != 65)
                                {
                                    g.drawImage(shadowImage, MainCanvas.logicalWidth - Tab.scrollbarWidth, softKeyBarHeight, Graphics.TOP | Graphics.LEFT);
                                }
                                else
                                {
                                    g.drawImage(shadowImage, 0, softKeyBarHeight, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                }

                if (!usesPointer()) {topTab().paintOverlay(g);}

                if (Tab.doubleBuffer || Tab.rotated)
                {
                    if (Tab.rotated)
                    {
                        offscreenGraphics.setClip(0, 0, physicalWidth, physicalHeight);

                        // Each strip is copied by placing the rotated sprite at iterX on the
                        // screen.
                        rotationSprite.setPosition(0, iterX);
                        rotationSprite.paint(offscreenGraphics);
                    }
                    else
                    {
                        offscreenGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            // A request made during this frame repaints again at once. repaintRequested stays set,
            // so requestRepaint does not queue another repaint.
            if (dirtyFlag)
            {
                if (Tab.deferredRepaint) Task.requestFrame(); else repaint();
                return;
            }

            // A calm frame ends the cycle, and Task.scheduleFrame is called for the current page.
            if (repaintRequested)
            {
                repaintRequested = false;
                Task.frameQueued = false;
                Task.scheduleFrame(currentPage());
            }
        }
        catch (Throwable t)
        {
            // Any failure while painting is treated as memory pressure, and all cached pages are
            // dropped.
            recoverMemory(2);
        }
    }

    /**
     * Cancels the current page load and opens a text box for currentValue with the given
     * constraints. It adds command 19 when urlPrefix is set. If the platform rejects every size
     * down to 255, no box is shown.
     */
    public static void openInputBox(String title, String currentValue, int constraints, boolean urlPrefix)
    {
        int originalLength = currentValue.length();
        Page page;

        if ((page = currentPage()) != null) page.cancel();

        // The size starts at 5524, or the text length if longer, unless the device sets its own
        // cap.
        int maxSize = Math.max(5524, currentValue.length());
        if (Tab.maxTextSize > 0) {maxSize = Tab.maxTextSize;}

        // shrink the size until the platform accepts the text box
        while (maxSize > 255)
        {
            if (currentValue.length() > maxSize) currentValue = currentValue.substring(0, maxSize);

            TextBox box;
            try
            {
                box = new TextBox("", currentValue, maxSize, constraints);
            }
            catch (Throwable e)
            {
                // Each rejection shrinks the size by a tenth, for example 5524, 4972, 4475, and
                // the text is cut to fit.
                maxSize -= maxSize / 10;
                continue;
            }

            if (title == null) {title = Tab.getText(40);}
            // The title shows the capacity the platform actually granted.
            box.setTitle(title + " (" + box.getMaxSize() + ")");

            box.addCommand(commands[  9]);
            box.addCommand(commands[ 10]);
            if (urlPrefix) box.addCommand(commands[ 19]);

            addExitCommand(box);

            // Devices that send a stray first command get it swallowed in commandAction.
            instance.suppressNextCommand = Tab.ignoreFirstCommand;
            box.setCommandListener(instance);

            activeBox = box;
            boxTextLength = originalLength;

            showInputBox(true);
            return;
        }
    }

    public static void showInputBox(boolean reset)
    {
        if (activeBox == null) return;

        // If the original text was longer than the box holds, overlay 144 is shown instead of a
        // truncated editor.
        if (reset && boxTextLength > activeBox.getMaxSize())
        {
            instance.openUrl("overlay:" + Tab.internalUrl(144));
            return;
        }

        Browser.display.setCurrent(activeBox);

        // The first time a box is shown, the inputBoxShown flag is saved.
        if (!Tab.inputBoxShown)
        {
            Tab.inputBoxShown = true;
            Tab.saveSettings(false);
        }
    }

    /**
     * Releases by level, so transitionForward(0) drops only the five least recently used cached
     * pages and keeps images.
     */
    public final void transitionForward(int level)
    {
        releaseMemory(level - 1, level);
    }

    /**
     * recoverMemory(2) drops every cached page that is not current, releases the tabs with mode 1
     * and frees images.
     */
    public final void recoverMemory(int level)
    {
        releaseMemory(level, level - 1);
    }

    public final void updateClock()
    {
        clockText = formatTime(-1, true, null);
    }

    /**
     * Start values for the statics. suspended starts true so run() waits until it is cleared, and
     * commands has 39 slots.
     */
    public static void cinitclone()
    {
        statusText       = "";
        resourcePrefix   = "";
        counterText      = "0";
        pageCount        = 1;
        defaultSoftKey   = 3;
        commands         = new Command[39];
        repeatKeys      = new int[]{};
        secretSequence   = new int[]{};
        lastSoftKeyRelease = -1;
        tabs             = new Vector();
        suspended        = true;
        recentInputs     = new Vector();
    }

    /**
     * Static bridge used by the anonymous long-press task.
     */
    public static void onHoldTimer(MainCanvas canvas, int tick)
    {
        canvas.onHoldTick(tick);
    }

    /**
     * Sets every static back to zero, false or null, dropping instance, tabs and commands.
     * suspended ends false here, unlike in cinitclone.
     */
    public static void clears()
    {
        userAgent = null;
        pendingTask = null;
        lastCenterCommand = 0;
        instance = null;
        commands = null;
        stateBytes = null;
        softKeySuppressed = false;
        versionString = null;
        initialized = false;
        statusText = null;
        leftCommandIndex = 0;
        bannerVisible = false;
        resourcePrefix = null;
        counterText = null;
        pageCount = 0;
        counter = 0;
        versionCode = 0;
        storeEnabled = false;
        audioActive = false;
        repeatKeys = null;
        pendingUpdate = false;
        tabs = null;
        musicPlaying = false;
        defaultSoftKey = 0;
        lastRightCommand = 0;
        rightCommandIndex = 0;
        suspended = false;
        offscreenGraphics = null;
        centerCommandIndex = 0;
        lastLeftCommand = 0;
        iconBytes = null;
        bigIcon = null;
        separatorImage = null;
        skinColors = null;
        secretSequence = null;
        softKeyBarHeight = 0;
        lastSoftKeyRelease = 0L;
        logicalWidth = 0;
        recentEntries = null;
        recentInputs = null;
        softKeyHeight = 0;
        iconPadding = 0;
        logicalHeight = 0;
        physicalWidth = 0;
        physicalHeight = 0;
        fileTransfer = null;
        cornerTopRight = null;
        lastTickTime = 0L;
        tabCornerIcon = null;
        offscreenImage = null;
        frameTime = 0;
        separatorBar = null;
        upArrowIcon = null;
        dotIcon = null;
        lineIcon = null;
        dividerIcon = null;
        cornerTopLeft = null;
        edgeTop = null;
        edgeRight = null;
        edgeBottom = null;
        edgeLeft = null;
        cornerBottomRight = null;
        repaintRequested = false;
        activeBox = null;
        dirtyFlag = false;
        boxTextLength = 0;
        bufferGraphics = null;
        rotationSprite = null;
        fadeTask = null;
    }
}
