/*
 * Checks how KeyframeTable selects and renders entries from a test menu file using the small font.
 * Each check renders once onto a black image and lists the rows that got pixels, so frames, ranges
 * and colours show up as sets of row positions.
 */
package selmetro.util;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.Phone;
import selmetro.core.GameMidlet;

public class KeyframeTableTest {
    static GameMidlet midlet;
    KeyframeTable table;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Phone.start();
    }

    @Before
    public void load() throws Exception {
        // A fresh table for each test, so neither a range's frame position nor the enabled flag
        // carries over from one test to the next.
        table = new KeyframeTable(midlet, "/keyframes-test.menu");
        BitmapFont font = new BitmapFont(new Sprite(new AnimationData("/smallFont.bsv2anim")));
        table.setFonts(font, font);
    }

    @Test
    public void renderDrawsOnlyTheShownFramesElementsOfTheCurrentKey() {
        // With 1 << 16 | 1 selected, the shown frame draws rows 40 to 130, and setColor(5)
        // switches to the elements drawn at 160.
        table.select(1 << 16 | 1);
        assertEquals("40 70 100 130", rowsDrawn());
        table.setColor(5);
        assertEquals("160", rowsDrawn());
    }

    @Test
    public void aRangeShowsOneFrameEachRenderAndStaysOnItsLast() {
        // The range 0 << 16 | 2 shows its next frame on each render: row 10, then rows 40 to 130,
        // then 190, and after that it stays on 190.
        table.select(0 << 16 | 2);
        assertEquals("10", rowsDrawn());
        assertEquals("40 70 100 130", rowsDrawn());
        assertEquals("190", rowsDrawn());
        assertEquals("190", rowsDrawn());
        // While disabled, selecting the same range again does not restart it.
        table.setEnabled(false);
        table.select(0 << 16 | 2);
        assertEquals("190", rowsDrawn());
    }

    @Test
    public void theSelectedIndexCountsTheItemsOfTheShownFrame() {
        table.select(0);
        // Right after select(0) nothing is selected; after the next selection and a render, the
        // count of the shown frame's items gives 1.
        assertEquals(-1, table.selectedIndex);
        table.select(0 << 16 | 1);
        rowsDrawn();
        assertEquals(1, table.selectedIndex);
    }

    /** Renders once on a black image: the y of each element row that got drawn on */
    String rowsDrawn() {
        int width = midlet.canvasWidth;
        // 220 pixels high leaves room for the last band, rows 190 to 209.
        Image image = Image.createImage(width, 220);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, 220);
        table.render(g);
        StringBuffer rows = new StringBuffer();
        // Bands 20 rows high at y 10, 40 and so on up to 190; a band counts as drawn if any pixel
        // is not black, with alpha masked off.
        int[] band = new int[width * 20];
        for (int y = 10; y <= 190; y += 30) {
            image.getRGB(band, 0, width, 0, y, width, 20);
            for (int pixel : band)
                if ((pixel & 0xFFFFFF) != 0) {
                    rows.append(' ').append(y);
                    break;
                }
        }
        return rows.toString().trim();
    }
}
