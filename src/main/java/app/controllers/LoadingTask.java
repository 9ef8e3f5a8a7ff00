package app.controllers;

import selmetro.util.AnimationData;
import selmetro.util.SpriteLoader;

/**
 * Composes a texture out of pieces (a wrestler's look, the set) a step at a time, so that loading screens and
 * the look editor keep drawing meanwhile. Each call of getStatus() does one step and returns the status:
 * -1 failed (getMessage says why), 0 idle, 2 config read (the piece sheet loads next), 3 waiting for a piece
 * selection, 4 selection given (the image is composed next), 6 the image is ready (getResult).
 */
public class LoadingTask {

    /** The file of the step under way, or after a failure what went wrong */
    public String detail = "";

    private SpriteLoader loader = new SpriteLoader();
    private String sheetPath;
    private int[] selection;
    private byte alpha;
    private boolean once;
    private int status;
    private Object result;

    /**
     * Starts composing from a piece set (see SpriteLoader). selection (row << 16 | column a group) may come later
     * through selectPieces; alpha is handed to SpriteLoader.createImage with it. once: the piece sheet is dropped
     * as soon as the image is made, so another selection needs a new start; otherwise it is kept for reselections.
     */
    public void start(String config, String sheet, int[] selection, int alpha, boolean once) {
        // A new start first drops the previous sheet, image and status.
        close();
        this.sheetPath = sheet;
        this.selection = selection;
        this.alpha = (byte) alpha;
        this.once = once;
        try {
            // detail names the file while it is read. A failure replaces it with the exception
            // text.
            this.detail = " " + config;
            this.loader.readConfig(config);
            this.status = 2;
        } catch (Exception e) {
            fail(e);
        }
    }

    /** The pieces: frame rectangles of the sheet and where they go */
    public void setAnimation(AnimationData pieces) {
        this.loader.setAnimation(pieces);
    }

    public int getStatus() {
        try {
            // At most one step per call. Statuses -1, 0, 3 and 6 do nothing here.
            if (this.status == 2) {
                this.detail = " " + this.sheetPath;
                this.loader.readPieces(this.sheetPath);
                // A selection given before the sheet loaded is picked up here.
                this.status = this.selection == null ? 3 : 4;
            } else if (this.status == 4) {
                this.loader.selectPieces(this.selection);
                this.result = this.loader.createImage(this.alpha);
                this.status = 6;
                if (this.once)
                    this.loader.release();
            }
        } catch (Exception e) {
            fail(e);
        }
        return this.status;
    }

    private void fail(Exception e) {
        // Failure sticks: getStatus does nothing more until start or close.
        this.status = -1;
        this.detail = e.toString();
    }

    public String getMessage() {
        return this.detail;
    }

    public boolean isStarted() {
        return this.status != 0;
    }

    /** The composed image (an lcdui Image) once the status is 6 */
    public Object getResult() {
        return this.result;
    }

    /**
     * Gives the selection to compose next (status 4 once the sheet is loaded), or with null drops the image and
     * waits for a selection again (status 3).
     */
    public void selectPieces(int[] selection, int alpha) {
        this.selection = selection;
        this.alpha = (byte) alpha;
        this.result = null;
        // Before the sheet is loaded the status stays as it is. The stored selection is used once
        // the sheet step ends.
        if (this.status >= 3)
            this.status = selection == null ? 3 : 4;
    }

    /** The rows of choices of piece group g (after start) */
    public int getRowCount(int g) {
        return this.loader.getRowCount(g);
    }

    /** The columns of choices of piece group g (after start) */
    public int getColumnCount(int g) {
        return this.loader.getColumnCount(g);
    }

    /** Stops whatever is under way and drops the sheet, the selection and the image: the task is idle again */
    public void close() {
        this.loader.release();
        this.selection = null;
        this.result = null;
        this.status = 0;
        this.detail = "";
    }

    /**
     * reset, stop and cancel all do exactly what close does.
     */
    public void reset() {
        close();
    }

    public void stop() {
        close();
    }

    public void cancel() {
        close();
    }
}
