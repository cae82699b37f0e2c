import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] CHOICE_OFFSETS = {0, 3, 5};
    private static int[] MENU_ORDER = {0, 1, 2, 3, 4, 9, 11, 15, 16, 24};
    private static int[] frameIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private static int spriteCount;
    private static int tileCount;
    private static int[] bankIds;
    private static int cursor;
    private static char[] textChars;
    private static byte flags2;
    private static byte pendingByte;
    private static int lineHeight;
    private static int cursorX;
    private static int cheatFlags;
    private static int maxWidth;
    private static byte[] buffer;
    private static short[] glyphBuffer;
    private static SpriteSheet[] spriteSheets;
    private static long elapsedMillis;
    private static short[][] cachedRuns;
    private static short[][] cachedRunsByChar;
    private static short[] cachedKeys;
    private static short[][] cachedLineRuns;
    private static short[][] tileMap;
    private static int lineSpacing;
    private static boolean storageFailed = false;
    private static byte storageError = 0;
    private static int[] soundPriority;
    private static long lastSoundTime;
    private static boolean musicEnabled;
    private static boolean sfxEnabled;
    private static boolean vibrationEnabled;
    private static boolean audioSuspended;
    private static boolean audioBusy;
    private static boolean loadingTrack;
    private static int currentTrack;
    private static Player musicPlayer;
    private static InputStream resourceStream;
    private static int playerType;
    private static boolean looping;
    private static int loopsLeft;
    private static String[] mimeTypes;
    private static int deferredSound;
    private static int deferredLoops;
    private static Sequencer sequencer;
    private static boolean audioIdle;
    private static boolean audioPauseRequested;
    private static boolean audioRunning;
    private static int pendingSound;
    private static int pendingLoops;
    private static int pendingStop;
    private static int pendingFinish;
    private static boolean audioFlag;
    private static int keyLayout;
    private static long keysDown;
    private static long keysPressed;
    private static long keysHeldPrev;
    private static int keyCount;
    private static long[] keyTimes;
    private static long keysReleased;
    private static long keysTapped;
    private static long lastKeyTime;
    private static int cheatInput;
    private static int inputModulus;
    private static boolean cheatsEnabled;
    private static final int[][] keyBindings;
    private static int cheatFlagsExtra;
    private static GameCanvas instance;
    private static Display display;
    private static boolean finished;
    private static long frameStart;
    private static long lastFrame;
    private static int flags;
    public static Random random;
    public static int screenWidth;
    private static int screenHeight;
    public static short configValue;
    private static Tekken2D game;
    private static int boxRight;
    private static boolean resumePressed;
    private static boolean dirty;

    // draws the lines of a wrapped text, returns false when not all lines fit
    private static boolean drawWrapped(Graphics graphics, short[] glyphs, short[] lines, int x, int y0, int width, int height, int startLine, int flags) {
        // Four header shorts come first, then one pair per line: the glyph index that ends the
        // line and the line's pixel width. A 10-short array holds 3 lines.
        int lineCount = (lines.length - 4) / 2;
        if (startLine >= lineCount) {
            return true;
        }

        int drawX = x;
        int y = y0;
        int rowStep = lineHeight + lineSpacing;

        // adjust vertically centered
        if ((flags & 2) != 0) {
            // E.g. height 100, rowStep 12 and 3 lines give (100 - 36) / 2 = 32 pixels of top
            // margin. When the text is taller, only height % rowStep (here 4) is split, giving 2.
            int excess = (height - lineCount * rowStep) / 2;
            if (excess > 0) {
                y += excess;
            } else {
                y += (height % rowStep) / 2;
            }
        }

        // adjust vertically anchored at bottom
        if ((flags & 32) != 0) {
            int excess = height - lineCount * rowStep;
            if (excess > 0) {
                y += excess;
            } else {
                startLine = lineCount - (height % rowStep);
                if (startLine < 0) {
                    startLine = 0;
                }
            }
        }

        boolean center = false;
        boolean right = false;
        // adjust horizontally centered
        if ((flags & 1) != 0) {
            drawX = x + (width >> 1);
            center = true;
        } else if ((flags & 8) != 0) {
            drawX = x + width;
            right = true;
        }

        // This is the last y at which a whole row still fits; e.g. y 10, height 100 and rowStep 12
        // give 98.
        int bottom = y - rowStep + height;
        int startIndex = 0;
        if (startLine != 0) {
            // A line's glyphs start one past the previous line's end index, so the separator glyph
            // at that index is never drawn.
            startIndex = lines[2 * (startLine - 1) + 4] + 1;
        }

        for (int i = startLine; i < lineCount; i++) {
            int drawOffset = 0;
            int indexPos = (i << 1) + 4;

            if (center) {
                drawOffset = lines[indexPos + 1] / 2;
            }
            if (right) {
                drawOffset = lines[indexPos + 1];
            }

            // 20 is the value of Graphics.TOP | Graphics.LEFT; horizontal alignment is already
            // applied through drawOffset.
            drawGlyphs(graphics, glyphs, drawX - drawOffset, y, startIndex, lines[indexPos], 20);
            y += rowStep;
            // The last line never causes false, even when it runs past bottom.
            if (y > bottom && i < lineCount - 1) {
                return false;
            }
            startIndex = lines[indexPos] + 1;
        }

        return true;
    }

    // builds the text of a page, expanding 0xFFFF references to shared runs
    private static short[] getPageData(int pageId) {
        // Pages in tileMap are returned as they are; only the others are built from cached runs.
        if (tileMap[pageId] == null) {
            int idx = findCached(pageId);
            if (cachedRunsByChar[idx] == null) {
                short[][] src = cachedRunsByChar;
                short[] raw = cachedRuns[idx];
                int sum = raw.length;

                // This first pass only sizes the result: each marker and its index (2 shorts) are
                // replaced by the referenced run. E.g. [5, 0xFFFF, 3, 7] with run 3 of length 4
                // gives 4 - 2 + 4 = 6 shorts.
                for (int k = 0; k < raw.length; k++) {
                    // The marker is compared unsigned because as a short it is -1. The short after
                    // it indexes cachedLineRuns, so a marker may never be the last element.
                    if ((raw[k] & 0xFFFF) == 0xFFFF) {
                        sum -= 2;
                        k++;
                        short ref = raw[k];
                        if (cachedLineRuns[ref] == null) {
                            cachedLineRuns[ref] = getMenuLabel(ref);
                        }
                        sum += cachedLineRuns[ref].length;
                    }
                }

                int pos = 0;
                short[] flat = new short[sum];

                for (int k2 = 0; k2 < raw.length; k2++) {
                    if ((raw[k2] & 0xFFFF) == 0xFFFF) {
                        k2++;
                        for (int t = 0; t < cachedLineRuns[raw[k2]].length; t++) {
                            flat[pos++] = cachedLineRuns[raw[k2]][t];
                        }
                    } else {
                        flat[pos++] = raw[k2];
                    }
                }

                // src aliases cachedRunsByChar, so this fills the slot returned below and the page
                // is built only once.
                src[idx] = flat;
                int lastCached = countRuns(cachedKeys[idx], false);
                evictLine(lastCached);
            }
            return cachedRunsByChar[idx];
        }
        return tileMap[pageId];
    }

    private static short[] encodeText(String s) {
        int len = s.length();
        char[] chars = s.toCharArray();
        short[] codes = new short[len];

        for (int i = 0; i < len; i++) {
            char c = chars[i];
            if (c == '\n') {
                // A newline has no glyph. It becomes 0xFFFE, which decodeText turns back into
                // '\n'.
                codes[i] = (short) 0xFFFE;
                continue;
            }
            int j;
            for (j = 0; j < textChars.length; j++) {
                if (c == textChars[j]) {
                    codes[i] = (short) j;
                    break;
                }
            }
            // Any character missing from textChars makes the whole result null, not a partial one.
            if (j == textChars.length) {
                return null;
            }
        }
        return codes;
    }

    private static String decodeText(short[] seq) {
        if (seq == null) {
            return "";
        }
        int len = seq.length;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            // Masked so the newline code, negative as a short, compares correctly; every other
            // value must index textChars.
            int c = seq[i] & 0xFFFF;
            if (c == 0xFFFE) {
                sb.append('\n');
            } else {
                sb.append(textChars[c]);
            }
        }
        return sb.toString();
    }

    private static int countItems(int pageId, int encId) {
        return (getCachedLine(pageId, encId).length - 4) / 2;
    }

    private static String getPageText(int id) {
        return decodeText(getPageData(id));
    }

    private static int measureText(String word) {
        return measureRun(encodeText(word));
    }

    private static int getLineSpacing() {
        return lineSpacing;
    }

    // opens the record store, creating it with five empty records when new
    private static RecordStore openStore(String name) {
        RecordStore store = null;
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        } catch (Exception ex) {}
        if (names != null) {
            try {
                int i;
                for (i = 0; i < names.length; i++) {
                    // An existing store is opened without the create flag; creation is used only
                    // when the name is unlisted or listing failed.
                    if (names[i].compareTo(name) == 0) {
                        store = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                if (i == names.length) {
                    store = RecordStore.openRecordStore(name, true);
                }
            } catch (Exception ex) {}
        }
        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception ex) {}
        }
        try {
            // A store whose next ID is 1 has never held a record, so it is seeded with five empty
            // records that setRecord on IDs 1 to 5 can then overwrite.
            if (store.getNextRecordID() == 1) {
                RecordStore newStore = store;
                try {
                    for (int i = 0; i < 5; i++) {
                        newStore.addRecord(new byte[0], 0, 0);
                    }
                } catch (Exception ex) {}
            }
        } catch (Exception ex) {}
        // This may be null if every open failed; the seeding check then throws inside its own try.
        return store;
    }

    private static ByteArrayInputStream loadRecord(int index) {
        // Record IDs start at 1, so slots 0 to 4 map to records 1 to 5.
        index++;
        ByteArrayInputStream stream = null;
        if (storageFailed) {
            return null;
        }
        RecordStore store = openStore("Tekken2DRMS");
        try {
            byte[] record = store.getRecord(index);
            // getRecord gives null for an empty record, so a freshly seeded slot yields a null
            // stream, as does any storage exception.
            if (record != null) {
                stream = new ByteArrayInputStream(record);
            }
            store.closeRecordStore();
        } catch (Exception ex) {}
        return stream;
    }

    private static boolean saveRecord(int index, ByteArrayOutputStream stream) {
        if (storageFailed) {
            return false;
        }
        boolean saved = false;
        index++;
        try {
            byte[] data = stream.toByteArray();
            RecordStore store = openStore("Tekken2DRMS");
            store.setRecord(index, data, 0, data.length);
            try {
                store.closeRecordStore();
            } catch (Exception ex) {}
            saved = true;
        } catch (Exception ex) {}
        // One failed save turns off all later loads and saves for the rest of the run, while
        // storageError reflects only this call.
        storageFailed |= !saved;
        storageError = saved ? (byte) 0 : (byte) 1;
        return saved;
    }

    private static void resetMusic() {
        currentTrack = -1;
        playerType = -1;
        loopsLeft = 0;
        closePlayer();
        looping = false;
    }

    private static void closePlayer() {
        try {
            if (musicPlayer != null) {
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                resourceStream.close();
                resourceStream = null;
            }
        } catch (Throwable t) {
        }
    }

    private static void startPlayer() {
        try {
            musicPlayer.start();
        } catch (Throwable t) {
        }
    }

    // sound id: low 9 bits select resource "a<n>", bits 13-14 the MIME type
    private static void preparePlayer() {
        try {
            resourceStream = openResource("a" + (currentTrack & 0x1ff));
            // E.g. id 0x8005 opens "a5" with MIME index (0x8005 >> 13) & 3 = 0. Bit 15, the
            // looping flag, does not change the type.
            playerType = currentTrack >> 13 & 3;
            // If any step throws, musicPlayer can stay null, which is why callers check it.
            musicPlayer = Manager.createPlayer(resourceStream, mimeTypes[playerType]);
            musicPlayer.prefetch();
        } catch (Throwable t) {
        }
    }

    private static void stopPlayer() {
        try {
            musicPlayer.stop();
        } catch (Throwable t) {}
        // Clearing both keeps the replay counter and a deferred track from restarting what was
        // just stopped.
        loopsLeft = 0;
        deferredSound = -1;
    }

    // asks the audio loop to pause and waits until it is idle
    private static void waitForAudioIdle() {
        // The audio loop sets audioIdle before parking and stays parked while this flag is set, so
        // on return it is paused. The caller must clear audioPauseRequested to let it run again.
        // This never returns if the audio thread is not running.
        audioPauseRequested = true;
        while (!audioIdle) {
            try {
                Thread.sleep(1L);
            } catch (Exception ex) {}
        }
    }

    private static int loadTrack(int id) {
        // Returns -1 and changes nothing while audio is suspended, otherwise 0. Asking for the
        // current id again reloads nothing.
        loadingTrack = true;
        waitWhileAudioBusy();
        if (audioSuspended) {
            loadingTrack = false;
            return -1;
        }
        if (currentTrack == id) {
            loadingTrack = false;
            return 0;
        }
        if (currentTrack > 0) {
            resetMusic();
        }
        currentTrack = id;
        preparePlayer();
        loadingTrack = false;
        return 0;
    }

    // queues a sound for the audio loop; bit 0x8000 marks looping music
    private static void playSound(int id, int loops) {
        waitWhileAudioBusy();
        if (audioSuspended) {
            // While suspended, only looping music is remembered for replay on resume; effects are
            // lost.
            if ((id & 0x8000) != 0) {
                deferredSound = id;
                deferredLoops = loops;
            }
            return;
        }
        long now = System.currentTimeMillis();
        // Non-looping sounds within 100 ms of the last accepted one are dropped; looping music is
        // never throttled.
        if (now - lastSoundTime < 100L && (id & 0x8000) == 0) {
            return;
        }
        lastSoundTime = now;
        // This gives the audio loop one millisecond to take the previous request, then overwrites
        // it either way.
        if (pendingSound >= 0) {
            try {
                Thread.sleep(1L);
            } catch (Exception ex) {}
        }
        pendingSound = id;
        pendingLoops = loops;
    }

    private static void waitWhileAudioBusy() {
        while (audioBusy) {
            try {
                Thread.sleep(1L);
            } catch (Exception ex) {}
        }
    }

    private static void stopAudio() {
        deferredSound = -1;
        waitWhileAudioBusy();
        if (audioSuspended) {
            return;
        }
        waitForAudioIdle();
        if (musicPlayer != null) {
            resetMusic();
        }
        looping = false;
        audioPauseRequested = false;
        System.gc();
    }

    private static void stopCurrentSound() {
        if (!audioSuspended) {
            waitForAudioIdle();
            if (currentTrack >= 0) {
                if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                    stopPlayer();
                } else {
                    loopsLeft = 0;
                }
            }
            looping = false;
            audioPauseRequested = false;
        }
    }

    // body of the audio thread: handles stop, finish and play requests
    public static void audioLoop() {
        audioRunning = true;
        do {
            // Stop and finish are handled before play, so a pending play of the same id is
            // cancelled rather than started.
            if (pendingStop >= 0) {
                int id = pendingStop;
                if (currentTrack == id) {
                    if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                        stopPlayer();
                    } else {
                        loopsLeft = 0;
                    }
                }
                if (pendingStop == pendingSound) {
                    pendingSound = -1;
                }
                pendingStop = -1;
            }
            if (pendingFinish >= 0) {
                int id = pendingFinish;
                if (currentTrack == id) {
                    if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                        // Finishing lets the current pass end instead of cutting it off: a
                        // loopsLeft of 1 is used up by the replay check without a restart.
                        loopsLeft = 1;
                    } else {
                        loopsLeft = 0;
                    }
                }
                if (pendingFinish == pendingSound) {
                    pendingSound = -1;
                }
                pendingFinish = -1;
            }
            handleRequest: {
                if (pendingSound >= 0) {
                    int id = pendingSound;
                    pendingSound = -1;
                    int loops = pendingLoops;
                    if (audioSuspended) {
                        if ((id & 0x8000) != 0) {
                            deferredSound = id;
                            deferredLoops = loops;
                        }
                    } else if ((id >> 13 & 3) < 2) {
                        if (musicPlayer != null && musicPlayer.getState() != Player.STARTED && loopsLeft == 0) {
                            resetMusic();
                        }
                        boolean loop = (id & 0x8000) != 0;
                        // Looping ids need musicEnabled; effects need sfxEnabled.
                        if ((!loop || musicEnabled) && (loop || sfxEnabled)) {
                            if (musicPlayer != null) {
                                // When a player exists, an effect only restarts the current track
                                // if it has the same id; any other effect is ignored.
                                if (!loop) {
                                    if (currentTrack == id) {
                                        try {
                                            musicPlayer.stop();
                                            musicPlayer.deallocate();
                                            musicPlayer.setMediaTime(0L);
                                            musicPlayer.prefetch();
                                            startPlayer();
                                        } catch (Throwable t) {}
                                    }
                                    break handleRequest;
                                }
                                if (musicPlayer.getState() == Player.STARTED) {
                                    int playing = currentTrack;
                                    // A playing looping track of equal or higher priority keeps
                                    // playing, and the request is dropped.
                                    if (soundPriority[playing & 0x1ff] >= soundPriority[id & 0x1ff]) {
                                        break handleRequest;
                                    }
                                }
                                if (currentTrack != id) {
                                    resetMusic();
                                }
                            }
                            looping = loop;
                            if (currentTrack != id) {
                                loadTrack(id);
                            }
                            loopsLeft = loops;
                            startPlayer();
                        }
                    }
                }
            }
            if (musicPlayer != null) {
                // loopsLeft counts total passes: 3 plays the track three times, because each
                // finished pass decrements it and restarts only while it stays nonzero. 0 and 1
                // both play once, and a negative count practically never ends.
                if (loopsLeft != 0 && musicPlayer.getState() != Player.STARTED && --loopsLeft != 0) {
                    try {
                        musicPlayer.deallocate();
                        musicPlayer.setMediaTime(0L);
                    } catch (Throwable t) {}
                    startPlayer();
                }
                if (looping) {
                    musicPlayer.getState();
                }
            }
            // audioIdle is true only during this sleep, which is what waitForAudioIdle waits for.
            audioIdle = true;
            do {
                try {
                    Thread.sleep(20L);
                } catch (Exception ex) {}
            } while (audioPauseRequested);
            audioIdle = false;
        } while (audioRunning);
    }

    public static void vibrate() {
        if (vibrationEnabled) {
            try {
                display.vibrate(500);
            } catch (Throwable t) {
            }
        }
    }

    private static void setVibration(boolean enabled) {
        vibrationEnabled = enabled;
        if (!enabled) {
            display.vibrate(0);
        }
    }

    // bit mask of all game keys bound to the given key code
    private static long keyMask(int keyCode) {
        // One key code may be bound to several game keys. Bit i stands for row i of keyBindings,
        // so at most 64 rows fit.
        long mask = 0L;
        for (int i = 0; i < keyBindings.length; i++) {
            for (int j = 0; j < keyBindings[i].length; j++) {
                if (keyBindings[i][j] == keyCode) {
                    mask |= 1L << i;
                }
            }
        }
        return mask;
    }

    private static void releaseKey(int keyCode) {
        long mask = keyMask(keyCode);
        if (mask == 0L) {
            return;
        }
        keysDown &= ~mask;
        keysReleased |= mask;
    }

    public final void keyPressed(int keyCode) {
        long mask;
        if (keyCode != 0 && (mask = keyMask(keyCode)) != 0L) {
            if ((flags & 2) == 2) {
                // paused: the resume keys restart audio and the game
                if ((mask & 0x80020L) != 0L) {
                    resumePressed = true;
                    if ((flags & 2) == 2) {
                        clearKeys();
                        System.gc();
                        if (audioSuspended) {
                            // audioBusy holds other callers of waitWhileAudioBusy while the player
                            // is rebuilt.
                            audioBusy = true;
                            audioSuspended = false;
                            if (loopsLeft != 0) {
                                // Restarting from the beginning uses up one remaining pass.
                                loopsLeft--;
                                preparePlayer();
                                startPlayer();
                            }
                            audioPauseRequested = false;
                            // Cleared before replaying the deferred sound, because playSound spins
                            // while audioBusy is set and would never return on this thread.
                            audioBusy = false;
                            if (deferredSound >= 0) {
                                playSound(deferredSound, deferredLoops);
                                deferredSound = -1;
                            }
                        }
                        System.gc();
                        resumeGame();
                        flags = 1;
                        flags = 5;
                        updateFrameTime();
                    }
                }
            } else {
                // digit keys feed the cheat code input
                if (cheatsEnabled && mask >= 1L && mask <= 512L) {
                    // Game keys 0 to 9 (masks 1 to 512) add one digit. The remainder by
                    // inputModulus (10000) keeps the last four, so typing 1, 3, 1, 3 matches 1313
                    // and input restarts at 0.
                    cheatInput = (cheatInput * 10 + (keyIndex(mask) - keyIndex(1L))) % inputModulus;
                    switch (cheatInput) {
                        case 1313:
                            cheatFlagsExtra |= 1;
                            cheatInput = 0;
                            break;
                        case 1515:
                            cheatFlagsExtra |= 8;
                            cheatInput = 0;
                            break;
                        case 1717:
                            cheatFlagsExtra |= 2;
                            cheatInput = 0;
                            break;
                        case 1919:
                            cheatFlagsExtra |= 4;
                            cheatInput = 0;
                            break;
                        default:
                            break;
                    }
                }
                keysDown |= mask;
                keysPressed |= mask;
            }
        }
        if (boxRight == 50) {
            dirty = true;
        }
    }

    public final void keyReleased(int keyCode) {
        releaseKey(keyCode);
        if (boxRight == 50) {
            dirty = true;
        }
    }

    private static void initKeyState() {
        keyTimes = new long[keyCount = keyBindings.length];
        inputModulus = 1;
        cheatFlagsExtra = 0;
        cheatInput = 0;
        for (int i = 0; i < 4; i++) {
            inputModulus *= 10;
        }
    }

    private static void clearKeys() {
        keysPressed = 0L;
        keysHeldPrev = 0L;
        keysReleased = 0L;
        keysDown = 0L;
        keysTapped = 0L;
        lastKeyTime = System.currentTimeMillis();
    }

    private static int keyIndex(long mask) {
        for (int i = 0; i < keyBindings.length; i++) {
            // Only a single-bit mask matches; anything else yields Integer.MIN_VALUE.
            if (1L << i == mask) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    public static boolean wasKeyDown(long keys, long altKeys) {
        if (keyLayout == 1) {
            return (keysHeldPrev & altKeys) != 0L;
        }
        return (keysHeldPrev & keys) != 0L;
    }

    public static boolean isKeyDown(long keys, long altKeys) {
        if (keyLayout == 1) {
            return (keysDown & altKeys) != 0L;
        }
        return (keysDown & keys) != 0L;
    }

    private static boolean isKeyTapped(long keys, long altKeys) {
        if (keyLayout == 1) {
            return (keysTapped & altKeys) != 0L;
        }
        return (keysTapped & keys) != 0L;
    }

    protected GameCanvas() {
    }

    public GameCanvas(Tekken2D app, Display disp) {
        game = app;
        instance = this;
        display = disp;
        configValue = -1;
        try {
            DataInputStream file = openResource("c.p");
            // The first three bytes of c.p are skipped. configValue stays -1 when the file is
            // missing or unreadable, or when the short is 0.
            file.readByte();
            file.readByte();
            file.readByte();
            short sound = file.readShort();
            if (sound != 0) {
                configValue = sound;
            }
            file.close();
        } catch (Throwable t) {
        }

        random = new Random();

        // Full-screen mode is set before reading the size, so width and height cover the whole
        // screen.
        setFullScreenMode(true);

        screenWidth = getWidth();
        screenHeight = getHeight();

        setViewport(screenWidth, screenHeight);

        initKeyState();
        updateFrameTime();
        flags |= 4;
    }

    private static long updateFrameTime() {
        frameStart = System.currentTimeMillis();
        // Milliseconds since the previous call. The first call measures from 0 and returns the
        // full current time.
        long delta = frameStart - lastFrame;
        lastFrame = frameStart;
        return delta;
    }

    private static void exitApp() {
        try {
            stopGame();
            ((MIDlet) game).notifyDestroyed();
        } catch (Exception ex) {
        }
    }

    // opens a resource bundled with the MIDlet
    private static DataInputStream openResource(String name) throws IOException, ClassNotFoundException {
        // The leading slash makes the name absolute within the JAR rather than relative to a
        // package.
        String resourceName = "/" + name;
        InputStream is = Class.forName("Tekken2D").getResourceAsStream(resourceName);
        if (is == null) {
            throw new IOException("File not found: " + resourceName);
        }
        return new DataInputStream(is);
    }
}
