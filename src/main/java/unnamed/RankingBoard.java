/*
 * Parses a delimited string of up to ten score and name pairs into arrays and draws them as a
 * paged ranking table with a border. The constructor calls configure, which stores the layout and
 * derives rowsPerPage and pageCount from the parsed rows. paint is meant to run each frame: it
 * reads the page keys, clamps pageIndex, then draws the header, one page of rows and the scroll
 * arrows. Every coordinate is shifted by originX and originY, which are never assigned here and so
 * stay at 0.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class RankingBoard {

    /**
     * Expected as repeated "score|name|#|" segments; the literals "null" and "" are both treated
     * as no data.
     */
    String rawData;
    String[] scores;
    String[] names;

    int rowsPerPage;
    int pageIndex;
    int pageCount;

    int originX;
    int originY;
    int left;
    int top;
    int width;
    int height;
    int rankColX;
    int scoreColX;
    int nameColX;
    int rankColWidth;
    int scoreColWidth;
    int maxTextWidth;
    int rowGap;

    //screen
    private final GameCanvas screen;

    public RankingBoard(GameCanvas screen, String rawData) {
        this.screen = screen;
        // The layout fills a 240-pixel-wide area that starts one font height down and leaves three
        // font heights of screen below it.
        configure(rawData, 0, screen.fontHeight, 240, screen.screenHeight - screen.fontHeight * 3, 10, 30, 60, 45, 118, 115, 1);
    }

    public void configure(String rawData, int left, int top, int width, int height,
            int rankColX, int rankColWidth, int scoreColX, int scoreColWidth, int nameColX, int maxTextWidth, int rowGap) {
        this.rawData = rawData;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.rankColX = rankColX;
        this.rankColWidth = rankColWidth;
        this.scoreColX = scoreColX;
        this.scoreColWidth = scoreColWidth;
        this.nameColX = nameColX;
        this.maxTextWidth = maxTextWidth;
        this.rowGap = rowGap;
        if (this.rawData.equals("null") || this.rawData.equals("")) {
            pageIndex = 0;
            pageCount = 1;
        } else {
            parseRows();
            pageIndex = 0;
            // One header line plus 18 pixels is reserved, and each row takes a font height plus
            // rowGap; e.g. height 200, fontHeight 16, rowGap 1 gives (200-16-18)/17 = 9 rows.
            rowsPerPage = (this.height - screen.fontHeight - 18) / (screen.fontHeight + this.rowGap);
            // This is ceiling division: 10 scores at 9 rows per page gives (10+8)/9 = 2 pages.
            pageCount = scores == null ? 1 : (scores.length + rowsPerPage - 1) / rowsPerPage;
        }
    }

    // Parses entries of the form "score|name|#|", at most 10, truncating long names with "..."
    public void parseRows() {
        String[] tmpScores = new String[10];
        String[] tmpNames = new String[10];
        int rowCount = 0;
        // Each pass takes the score up to the first "|" and the name up to the next "|#|", then
        // skips the three marker characters.
        for (int start = 0; rawData.indexOf("|#|", start) != -1;) {
            int sep = rawData.indexOf("|", start);
            int end = rawData.indexOf("|#|", start);
            tmpScores[rowCount] = rawData.substring(start, sep);
            tmpNames[rowCount] = rawData.substring(sep + 1, end);
            if (screen.font.stringWidth(tmpNames[rowCount]) > maxTextWidth) {
                // This finds the shortest prefix wider than maxTextWidth and keeps one character
                // fewer plus "...". The ellipsis itself can push the result past the limit.
                for (int i = 0; i < tmpNames[rowCount].length(); i++) {
                    if (screen.font.stringWidth(tmpNames[rowCount].substring(0, i + 1) + "") > maxTextWidth) {
                        tmpNames[rowCount] = tmpNames[rowCount].substring(0, i) + "...";
                        break;
                    }
                }
            }
            rowCount++;
            start = end + 3;
            // The temporary arrays hold ten entries, so parsing stops at ten rows even if more
            // segments follow.
            if (rowCount >= 10) {
                break;
            }
        }
        // When no segment is found, scores and names keep whatever they held before, so a first
        // parse leaves them null and paint shows the empty message.
        if (rowCount > 0) {
            scores = new String[rowCount];
            names = new String[rowCount];
            System.arraycopy(tmpScores, 0, scores, 0, rowCount);
            System.arraycopy(tmpNames, 0, names, 0, rowCount);
        }
        tmpScores = null;
        tmpNames = null;
        System.gc();
    }

    public void clear() {
        rawData = null;
        scores = null;
        names = null;
        System.gc();
    }

    public void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Key handling runs inside paint, so each key press moves at most one page per frame, with
        // the index clamped to 0 and pageCount-1.
        if (GameScreen.isKeyJustPressed(4096)) {//previous page
            pageIndex = --pageIndex < 0 ? 0 : pageIndex;
        }
        if (GameScreen.isKeyJustPressed(32768)) {//next page
            pageIndex = ++pageIndex > (pageCount - 1) ? (pageCount - 1) : pageIndex;
        }
        // table title
        g.setColor(255, 255, 255);
        // Anchor 36 is Graphics.BOTTOM|LEFT, so the y values give the text's bottom edge. Each
        // header label is centred within its column width.
        g.drawString("排行", originX + (left + rankColX + (rankColWidth - screen.font.stringWidth("排行")) / 2), originY + (top + screen.fontHeight), 36);
        g.drawString("得分", originX + (left + scoreColX + (scoreColWidth - screen.font.stringWidth("得分")) / 2), originY + (top + screen.fontHeight), 36);
        g.drawString("QQ昵称", originX + (left + nameColX), originY + (top + screen.fontHeight), 36);
        // table content
        if (scores != null) {
            for (int i = 0; i < rowsPerPage; i++) {
                // The absolute row is i + pageIndex*rowsPerPage. Slots past the last score on the
                // final page are skipped.
                if (i + pageIndex * rowsPerPage < scores.length) {
                    // The rank number's right edge is set where a centred single digit would end,
                    // so ranks with more digits grow to the left.
                    g.drawString(i + 1 + pageIndex * rowsPerPage + "",
                            originX + (left + rankColX + (rankColWidth + screen.font.stringWidth("1")) / 2 - screen.font.stringWidth((i + 1 + pageIndex * rowsPerPage) + "")),
                            originY + (top + screen.fontHeight * 2 + 9 + (screen.fontHeight + rowGap) * i), 36);
                    // Scores are right-aligned against the right edge of the centred score header.
                    g.drawString(scores[i + pageIndex * rowsPerPage],
                            originX + (left + scoreColX + (scoreColWidth + screen.font.stringWidth("得分")) / 2 - screen.font.stringWidth(scores[i + pageIndex * rowsPerPage])),
                            originY + (top + screen.fontHeight * 2 + 9 + (screen.fontHeight + rowGap) * i), 36);
                    g.drawString(names[i + pageIndex * rowsPerPage],
                            originX + (left + nameColX),
                            originY + (top + screen.fontHeight * 2 + 9 + (screen.fontHeight + rowGap) * i), 36);
                }
            }
            //arrow
            paintScrollArrows(g, pageIndex, pageCount, (width - 9) / 2, screen.fontHeight, height - 9);
        } else {
            //排行榜还未产生
            g.drawString("排行榜还未产生",
                    originX + (left + (width - screen.font.stringWidth("排行榜还未产生")) / 2),
                    originY + (top + (height + screen.fontHeight) / 2), 36);
        }
        //border
        g.setColor(255, 255, 255);
        // The border is width-1 wide but height high, so it spans height+1 rows of pixels.
        g.drawRect(originX + left, originY + top, width - 1, height);
    }

    /**
     * An upward arrow is drawn only when an earlier page exists, and a downward one only when a
     * later page exists. Each is a 9-pixel-tall triangle built from bands 9, 7, 5 and 3 pixels
     * wide plus a 1-pixel tip, each band in its own shade.
     */
    public void paintScrollArrows(Graphics g, int pageIndex, int pageCount, int tx, int topY, int bottomY) {
        if (pageIndex > 0) {
            int x = left + tx;
            int y = top + topY;
            g.setColor(0x1938E6);
            g.drawLine(originX + (x + 4), originY + y, originX + (x + 4), originY + y);

            g.fillRect(originX + (x + 3), originY + (y + 1), 3, 2);

            g.setColor(0x2049f1);
            g.fillRect(originX + (x + 2), originY + (y + 3), 5, 2);

            g.setColor(0x3269f2);
            g.fillRect(originX + x + 1, originY + (y + 5), 7, 2);
            g.setColor(0x4c90f1);
            g.fillRect(originX + x, originY + (y + 7), 9, 2);
        }

        if (pageIndex < pageCount - 1) {
            int x = left + tx;
            int y = top + bottomY;
            g.setColor(0x4c90f1);
            g.fillRect(originX + x, originY + y, 9, 2);

            g.setColor(0x3269f2);
            g.fillRect(originX + x + 1, originY + y + 2, 7, 2);

            g.setColor(0x2049f1);
            g.fillRect(originX + x + 2, originY + y + 4, 5, 2);

            g.setColor(0x1938E6);
            g.fillRect(originX + x + 3, originY + y + 6, 3, 2);
            g.drawLine(originX + (x + 4), originY + (y + 8), originX + (x + 4), originY + (y + 8));
        }
    }
}
