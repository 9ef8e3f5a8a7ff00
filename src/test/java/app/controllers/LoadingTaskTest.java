/*
 * Drives LoadingTask one getStatus call at a time on the BG config, piece and animation files. The
 * tests expect each call to move the task on and return where it got to: -1 after a failed read, 3
 * while it waits for pieces to be selected, 4 on the way when a selection came with start, and 6
 * with an Image ready. The shared phone is started so that the files and images load as they do in
 * the game.
 */
package app.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.Phone;
import selmetro.util.AnimationData;

public class LoadingTaskTest {
    static AnimationData pieces;
    LoadingTask task = new LoadingTask();

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        pieces = new AnimationData("/BG.bsv2anim");
    }

    @Test
    public void aMissingFileFailsTheStepThatReadsItAndSaysWhich() {
        // A missing config fails at once with -1, and the message names the file.
        task.start("/none.bsv2config", "/BG.bsv2piece", null, 0, true);
        assertEquals(-1, task.getStatus());
        assertTrue(task.getMessage(), task.getMessage().contains("/none.bsv2config"));
        task.start("/BG.bsv2config", "/none.bsv2piece", null, 0, true);
        assertEquals(-1, task.getStatus());
        assertEquals(-1, task.getStatus());
    }

    @Test
    public void withoutASelectionItWaitsThenComposesTheChosenPieces() {
        task.start("/BG.bsv2config", "/BG.bsv2piece", null, 0, true);
        task.setAnimation(pieces);
        assertEquals(3, task.getStatus());
        assertEquals(3, task.getStatus());
        // The single selected entry holds 1 in its high 16 bits and 1 in its low 16 bits; the
        // composed image is 128 by 128.
        task.selectPieces(new int[] { 1 << 16 | 1 }, 1);
        assertEquals(6, task.getStatus());
        Image image = (Image) task.getResult();
        assertEquals(128, image.getWidth());
        assertEquals(128, image.getHeight());
    }

    @Test
    public void aKeptSheetComposesAgainForANewSelection() {
        // With a selection passed to start, the task goes to 4 and then 6 without stopping at 3.
        task.start("/BG.bsv2config", "/BG.bsv2piece", new int[] { 0 }, 1, false);
        task.setAnimation(pieces);
        assertEquals(4, task.getStatus());
        assertEquals(6, task.getStatus());
        Object first = task.getResult();
        // A new selection drops the old result, and the next getStatus composes a new image from
        // the kept sheet.
        task.selectPieces(new int[] { 1 << 16 }, 1);
        assertNull(task.getResult());
        assertEquals(6, task.getStatus());
        assertNotSame(first, task.getResult());
    }

    @Test
    public void resetLeavesTheTaskIdle() {
        task.start("/BG.bsv2config", "/BG.bsv2piece", new int[] { 0 }, 1, false);
        task.setAnimation(pieces);
        task.getStatus();
        task.getStatus();
        task.reset();
        assertFalse(task.isStarted());
        assertNull(task.getResult());
        assertEquals("", task.getMessage());
        task.selectPieces(new int[] { 0 }, 1);
        // After reset, a selection alone starts nothing: the status stays 0.
        assertEquals(0, task.getStatus());
    }
}
