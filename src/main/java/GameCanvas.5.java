import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * All fields are static, so every instance shares one screen state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] offsetTable = {0, 3, 5};
    private static int[] indexTable = {0, 1, 2, 3, 4, 9, 11, 15, 16, 24};
    private static int[] gameStep = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private static String currentText;
    private static int[] scratchValues;
    private static int[] slotValues;
    private static int[] counterValues;
    private static InputStream resourceStream;
    private static byte readMode;
    private static int fontHeight;
    private static byte[] resourceData;
    private static FontSet fontSet;
    private static int lineGap;
    private static int[] itemList;
    private static byte messageMode = 0;
    private static Player player;
    private static int statusFlags;
    public static int SCREEN_WIDTH;
    private static int SCREEN_HEIGHT;
    private static Overlay menu;
    private static int state;
    private static boolean suspended;
    private static SpriteSheet introSprites;
    private static SpriteSheet logoSprite;
    private static int promptTimer;
    private static boolean promptShown;
    private static int[] menuTitles;
    private static int menuId;
    private static int menuHighlight;
    private static int menuItemCount;
    private static int menuVisibleCount;
    private static int menuScroll;
    private static int[][] menuEntries;
    private static int[] dialogTexts;
    private static int menuItemHeight;
    private static SpriteSheet backgroundSprite;
    private static SpriteSheet headerSprites;
    private static SpriteSheet arrowSprites;
    private static int menuTop;
    private static int bannerY;
    private static int bannerHeight;
    private static int dialogOffset;
    private static boolean hideLogo;
    private static boolean menuDirty;
    private static int dialogLogoY;
    private static int logoOffset;
    private static int menuHeight;
    private static int menuWidth;
    private static int dialogHeight;
    private static int dialogWidth;
    private static String[][] texts;
    private static int loadProgress;
    private static int loadTotal;
    public static boolean sounds;

    /**
     * The message box takes priority over the status flag box, which takes priority over the
     * per-state screens. Each overlay returns before anything beneath it is drawn.
     */
    public final void paint(Graphics graphics) {
        // Message box over a gradient background
        if (messageMode != 0) {
            setSoftKeys(5, 4);
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            selectFont(0);
            fillGradient(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT >> 1, 9013641, 0);
            fillGradient(graphics, 0, SCREEN_HEIGHT >> 1, SCREEN_WIDTH, SCREEN_HEIGHT >> 1, 0, 9013641);
            int lines;
            // The box holds all wrapped lines plus 6 pixels of padding. For example, 3 lines with
            // font 12 and gap 2 give 48.
            int boxHeight = (lines = countLines(1, SCREEN_WIDTH - 10)) * (fontHeight + lineGap) + 6;
            int boxWidth = SCREEN_WIDTH - 10;
            // Shifts bind looser than minus, so this is (height - text height) / 2, which centres
            // the text. For example, 208 high with 3 lines of 14 gives 83.
            int boxY = SCREEN_HEIGHT - lines * (fontHeight + lineGap) >> 1;
            fillPanel(graphics, 5, boxY - 3, boxWidth, boxHeight + 3);
            drawBorder(graphics, 5, boxY - 3, boxWidth, boxHeight + 3, 3, 16478220, 16303620);
            drawTextBlock(graphics, 10, 9, boxY, SCREEN_WIDTH - 18, boxHeight, 0, 3);
            drawSoftKeys(graphics);
            return;
        }
        if ((statusFlags & 2) == 2) {
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            selectFont(0);
            fontSet.apply(0);
            fillGradient(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT >> 1, 9013641, 0);
            // The lower half adds height % 2, so an odd screen height leaves no unfilled last row.
            fillGradient(graphics, 0, SCREEN_HEIGHT >> 1, SCREEN_WIDTH, (SCREEN_HEIGHT >> 1) + SCREEN_HEIGHT % 2, 0,
                    9013641);
            int lines;
            int boxHeight = (lines = countLines(1, SCREEN_WIDTH - 10)) * (fontHeight + lineGap) + 6;
            int boxWidth = SCREEN_WIDTH - 10;
            int boxY = SCREEN_HEIGHT - lines * (fontHeight + lineGap) >> 1;
            fillPanel(graphics, 5, boxY - 3, boxWidth, boxHeight + 3);
            drawBorder(graphics, 5, boxY - 3, boxWidth, boxHeight + 3, 3, 16478220, 16303620);
            drawTextBlock(graphics, 1, 9, boxY, SCREEN_WIDTH - 18, boxHeight, 0, 3);
            return;
        }
        try {
            // This check sits after the two overlays, so the message box and the flag box still
            // paint while suspended.
            if (suspended) {
                return;
            }
            switch (state) {
                case 0:
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    return;
                case 10:
                case 70:
                case 80:
                    {
                        // Loading screen with a dotted progress bar
                        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        // The loading state 10 has no caption; states 70 and 80 draw text 130
                        // above the bar.
                        if (state != 10) {
                            selectFont(0);
                            fontSet.apply(0);
                            drawText(graphics, 130, SCREEN_WIDTH - 1, SCREEN_HEIGHT - 8, 40);
                        }
                        // Rounds the usable width down to an even number, so the left and right
                        // margins match. Widths 176 and 177 both give 172.
                        int barWidth = (SCREEN_WIDTH - 4) / 2 << 1;
                        int dotX;
                        // loadTotal must be non-zero, or the division throws and the catch below
                        // ends the frame after the black fill. The bar end scales from x=0, so it
                        // stays left of dotX and no dot shows until progress is large enough. For
                        // example, with width 176, progress 50 and total 100: (2 + 171) * 50 / 100
                        // = 86.
                        int barEnd = ((dotX = (SCREEN_WIDTH - barWidth) / 2) + barWidth - 1) * loadProgress / loadTotal;
                        graphics.setColor(16777215);
                        for (; dotX <= barEnd; dotX += 6) {
                            graphics.fillRect(dotX, SCREEN_HEIGHT - 8, 4, 4);
                        }
                        return;
                    }
                case 20:
                    if (menu != null) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        menu.draw(graphics);
                    }
                    return;
                case 40:
                    {
                        // Intro screen: logo on top, three figures below it
                        int logoY;
                        int figuresY;
                        if (logoSprite.frameHeights[0] + introSprites.frameWidths[3] > SCREEN_HEIGHT) {
                            logoY = 0;
                            figuresY = logoSprite.frameHeights[0] + introSprites.frameHeights[3];
                        } else {
                            // Centres the logo and figure 3 together as one block in the screen
                            // height.
                            logoY = SCREEN_HEIGHT - introSprites.frameHeights[3] - logoSprite.frameHeights[0] >> 1;
                            figuresY = SCREEN_HEIGHT;
                        }
                        int leftX = (SCREEN_WIDTH >> 1) - introSprites.getPivotX(3);
                        int rightX = (SCREEN_WIDTH >> 1) - introSprites.getPivotX(3) + introSprites.frameWidths[3];
                        // If figure 1 would cross the left edge, leftX becomes the smaller of its
                        // width and a point near screen centre.
                        if (leftX - introSprites.frameWidths[1] < 0) {
                            leftX = introSprites.getFrameWidth(1) <= (SCREEN_WIDTH >> 1) + introSprites.getOffsetX()
                                    + (introSprites.getFrameWidth(1) >> 1) ? introSprites.getFrameWidth(1)
                                    : (SCREEN_WIDTH >> 1) + introSprites.getOffsetX() + (introSprites.getFrameWidth(1) >> 1);
                        }
                        // If figure 2 would cross the right edge, rightX becomes the larger of
                        // width minus its width and a point near centre.
                        if (rightX + introSprites.getFrameWidth(2) > SCREEN_WIDTH) {
                            rightX = SCREEN_WIDTH - introSprites.getFrameWidth(2) >= (SCREEN_WIDTH >> 1)
                                    + introSprites.getOffsetX() + introSprites.getFrameWidth(3)
                                    - (introSprites.getFrameWidth(2) >> 1)
                                    ? SCREEN_WIDTH - introSprites.getFrameWidth(2)
                                    : (SCREEN_WIDTH >> 1) + introSprites.getOffsetX() + introSprites.getFrameWidth(3)
                                            - (introSprites.getFrameWidth(2) >> 1);
                        }
                        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        graphics.setColor(2885639);
                        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        introSprites.drawFrame(graphics, 0, SCREEN_WIDTH >> 1, SCREEN_HEIGHT, 0);
                        logoSprite.drawFrame(graphics, 0, SCREEN_WIDTH >> 1, logoY, 0);
                        // A figure at least as tall as the screen is skipped rather than drawn
                        // clipped.
                        if (introSprites.getFrameHeight(1) < SCREEN_HEIGHT) {
                            introSprites.drawFrame(graphics, 1, leftX, figuresY, 0);
                        }
                        if (introSprites.getFrameHeight(2) < SCREEN_HEIGHT) {
                            introSprites.drawFrame(graphics, 2, rightX, figuresY, 0);
                        }
                        if (introSprites.getFrameHeight(3) < SCREEN_HEIGHT) {
                            introSprites.drawFrame(graphics, 3, SCREEN_WIDTH >> 1, figuresY, 0);
                        }
                        if (promptTimer > 0) {
                            // Records that the prompt has been painted at least once.
                            promptShown = true;
                            selectFont(0);
                            selectTextColor(0);
                            drawTextBlock(graphics, 0, 1, 0, SCREEN_WIDTH - 2, SCREEN_HEIGHT, 0, 33);
                        }
                        return;
                    }
                case 50:
                    // State 50 repaints only while menuDirty is set. Layouts 1 and 3 clear it
                    // after drawing, so menu changes must set it again to be seen.
                    if (menuDirty) {
                        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        switch (getMenuLayout(menuId)) {
                            case 0:
                                paintMainMenu(graphics);
                                break;
                            case 1:
                                {
                                    // Scrolling list of menu entries
                                    drawBackground(graphics, bannerY + bannerHeight);
                                    backgroundSprite.drawFrame(graphics, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0);
                                    headerSprites.drawFrame(graphics, 3, 0, 0, 0);
                                    headerSprites.drawFrame(graphics, 1, 0, bannerY, 0);
                                    if (!hideLogo) {
                                        logoSprite.drawFrame(graphics, 0, SCREEN_WIDTH >> 1,
                                                bannerY + bannerHeight + logoOffset, 0);
                                    }
                                    int itemY = menuTop + 20;
                                    int itemWidth = menuWidth;
                                    int visible = menuVisibleCount;
                                    fillPanel(graphics, 15, menuTop, menuWidth + 2, menuHeight + 40);
                                    // The title baseline sits at two thirds of the header frame
                                    // height. For example, 30 gives 20.
                                    int titleY = (headerSprites.getFrameHeight(3) << 1) / 3;
                                    selectTextColor(1);
                                    drawText(graphics, menuTitles[0], SCREEN_WIDTH - 2, titleY, 10);
                                    selectTextColor(0);
                                    // Only the window from menuScroll to menuScroll + visible is
                                    // drawn. It is also capped at menuItemCount, so a short list
                                    // never reads past its entries.
                                    for (int item = menuScroll; item < menuScroll + visible && item < menuItemCount; item++) {
                                        // Rows whose second value is negative or whose text is
                                        // -100 are not drawn, but the row below still moves down.
                                        // Such entries leave a blank line in the list.
                                        if (menuEntries[item][1] >= 0 && menuEntries[item][0] != -100) {
                                            drawTextBlock(graphics, menuEntries[item][0], 17, itemY, itemWidth,
                                                    menuItemHeight + getLineSpacing(), menuEntries[item][1], menuHighlight);
                                        }
                                        itemY += fontHeight + getLineSpacing();
                                    }
                                    graphics.setColor(16759552);
                                    // Three rectangles, each one pixel larger per side, form a
                                    // 3-pixel frame around the panel.
                                    for (int border = 0; border < 3; border++) {
                                        graphics.drawRect(15 - border, menuTop - border, menuWidth + 2 + (border << 1),
                                                menuHeight + 40 + (border << 1));
                                    }
                                    // Scroll arrows
                                    if (menuScroll > 0) {
                                        arrowSprites.drawFrame(graphics, 0, SCREEN_WIDTH >> 1, menuTop + 3, 0);
                                    }
                                    // The down arrow shows only while entries remain below the
                                    // window. With fewer entries than visible rows the bound is
                                    // negative and no arrow is drawn.
                                    if (menuScroll < menuItemCount - menuVisibleCount) {
                                        arrowSprites.drawFrame(graphics, 1, SCREEN_WIDTH >> 1, menuTop + menuHeight + 40 - 3, 0);
                                    }
                                    setSoftKeys(0, 2);
                                    menuDirty = false;
                                    break;
                                }
                            case 3:
                                {
                                    // Text dialog under the logo
                                    drawBackground(graphics, bannerY + bannerHeight);
                                    backgroundSprite.drawFrame(graphics, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0);
                                    headerSprites.drawFrame(graphics, 3, 0, 0, 0);
                                    headerSprites.drawFrame(graphics, 1, 0, bannerY, 0);
                                    logoSprite.drawFrame(graphics, 0, SCREEN_WIDTH >> 1, dialogLogoY + logoOffset, 0);
                                    int titleY = (headerSprites.getFrameHeight(3) << 1) / 3;
                                    selectTextColor(1);
                                    drawText(graphics, menuTitles[0], SCREEN_WIDTH - 2, titleY, 10);
                                    selectTextColor(0);
                                    // Centres the dialog on its text height, then moves it down by
                                    // half of dialogOffset.
                                    int boxY = (SCREEN_HEIGHT - menuItemCount * (fontHeight + getLineSpacing()) >> 1)
                                            + (dialogOffset >> 1);
                                    fillPanel(graphics, (SCREEN_WIDTH >> 3) - 6, boxY, dialogWidth, dialogHeight);
                                    drawBorder(graphics, (SCREEN_WIDTH >> 3) - 6, boxY, dialogWidth, dialogHeight, 3,
                                            16478220, 16303620);
                                    // The text starts 3 pixels inside the panel. Its width leaves
                                    // equal margins plus 6. For example, width 176 gives x 19 and
                                    // width 138.
                                    drawTextBlock(graphics, dialogTexts[0], (SCREEN_WIDTH >> 3) - 6 + 3, boxY,
                                            SCREEN_WIDTH - ((SCREEN_WIDTH >> 3) - 6 << 1) - 6, dialogHeight, 0, 3);
                                    setSoftKeys(5, 4);
                                    menuDirty = false;
                                    break;
                                }
                            case 4:
                                paintOptionsMenu(graphics);
                                break;
                            case 5:
                                paintHelpScreen(graphics);
                                break;
                            case 6:
                                paintAboutScreen(graphics);
                                break;
                            case 8:
                                paintRecordsScreen(graphics);
                                break;
                            default:
                                break;
                        }
                        // The popup is painted over whatever layout was drawn. The soft keys come
                        // last so they stay on top.
                        if (menuId == 2) {
                            paintPopup(graphics);
                        }
                        drawSoftKeys(graphics);
                    }
                    return;
                case 60:
                    paintGame(graphics);
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
