/*
 * Breaks the options record of the device store, then drives the storage-failure prompt that the
 * next save raises. startWithBrokenOptionsRecord leaves the shared harness h showing that prompt.
 * Each test then answers it: the left soft key returns to the interrupted sound menu, and the
 * right soft key ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A save that fails shows the storage-failure prompt; left soft continues, right soft exits. */
public class StorageTest extends PlayerTestBase {

    /** Starts anew and breaks the store as a full or damaged device store would: record 2 (options) is gone. */
    private static void startWithBrokenOptionsRecord() throws Exception {
        // h is the shared harness field of PlayerTestBase that key, cursor and menu act on.
        h = EmulatorHarness.start();
        waitMenu(0);
        // With createIfNecessary false, a missing store throws instead of being created empty.
        RecordStore store = RecordStore.openRecordStore("Tekken2DRMS", false);
        store.deleteRecord(2);
        store.closeRecordStore();
        // picking the language saves the options record, which now fails
        key(SELECT);
        // saveErrorState 2 marks the prompt as showing.
        h.waitUntil("storage prompt", 5000, () -> h.getInt("saveErrorState") == 2);
        repainted(null);
    }

    @Test
    public void failedSaveShowsThePromptAndLeftSoftContinues() throws Exception {
        startWithBrokenOptionsRecord();
        // The prompt's frame is kept so the later repainted check can compare against it.
        int[] prompt = h.frame();
        // DOWN leaves both the state and the cursor unchanged, which shows the prompt swallowed
        // the key.
        key(DOWN); // the prompt takes only its two keys
        assertEquals(2, h.getInt("saveErrorState"));
        assertEquals(1, cursor());
        key(SELECT);
        assertEquals(0, h.getInt("saveErrorState"));
        // play goes on: the sound prompt that followed the language pick answers keys again
        repainted(prompt);
        assertEquals(1, menu());
        key(DOWN);
        assertEquals(2, cursor());
        // the rest of the run neither loads nor saves, so no prompt comes back
        key(SELECT);
        h.waitScene(20, 5000);
        assertEquals(0, h.getInt("saveErrorState"));
        // The record read through record(0) is still empty after a full pass through the menus.
        assertEquals(0, record(0).length);
    }

    @Test
    public void rightSoftOnThePromptEndsTheMidlet() throws Exception {
        startWithBrokenOptionsRecord();
        // press is used without a release because the MIDlet is gone before any release could be
        // handled.
        h.press(BACK); // the last key this run takes: no frames follow it
        waitMidletEnded();
    }
}
