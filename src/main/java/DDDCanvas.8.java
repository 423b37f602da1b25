import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DDDCanvas extends FullCanvas
        implements Runnable {

    private boolean isMusicOn = true;
    private int gameState = 0;
    private int nextGameState = 0;
    private int lastGameState = -1;
    private boolean loading = false;
    private int subState = 0;
    private int iconOffset = 0;
    private boolean isShown = true;
    private int beforePauseState;
    private Image tileSet = null;
    private int levelWidth;
    private int levelHeight;
    private int levelXTiles;
    private int levelYTiles;
    private int actualMap = -1;
    private int xScroll = 0;
    private int yScroll = 0;
    private boolean justRebuiltX = false;
    private boolean justRebuiltY = false;
    boolean hScroll;
    boolean vScroll;
    private int actualVehicle = 0;
    private Image backBuffer = null;
    private Graphics bBGraphics = null;
    private int bufferWidth;
    private int bufferHeight;
    private int bufferXTiles;
    private int bufferYTiles;
    private int actScreenHeight;
    private int yOffset = 0;
    private int oldXPosInLevel;
    private int oldYPosInLevel;
    private int xDisplay = 0;
    private int yDisplay = 0;
    private int justPX = -1;
    private int justPY = -1;
    private int justPX_left = -1;
    private int justPY_top = -1;
    private int justPX_right = -1;
    private int justPY_bottom = -1;
    private short[][] tileMatrix;
    private boolean isDungeonMap = false;
    private boolean cls = false;
    private int[][] particles = null;
    private String userName = null;
    private int[][] charParams = new int[200][];
    String textBoxContent = "";
    private boolean isConfirmDialog = false;
    private boolean showTextBox = false;
    private int textBoxHeight = 0;
    private int nextPageIndex = 0;
    private int actualPageOffset = 0;
    private int actualNpcId = 0;
    private int lightDuration = 0;
    static int[] game_vars = new int[96];
    static boolean tradeMode = false;
    Image[] fontSmall = new Image[6];
    byte[][] charIndexFontSmall = null;
    private String[] actualChoiceBox = null;
    private int[] inventoryValues = null;
    private String[] inventoryDescription = null;
    private int overallIndex = -1;
    private int actualChoice = 0;

    private void initTileBuffer() {

        bufferXTiles = 17;
        bufferYTiles = ((actScreenHeight + 15) >> 4) + 2;

        bufferWidth = bufferXTiles << 4;
        bufferHeight = bufferYTiles << 4;

        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        bBGraphics = backBuffer.getGraphics();
        tileMatrix = new short[bufferXTiles][bufferYTiles];

        initTileMatrix(-1);
    }

    private boolean updateTileBuffer(int x, int y) { //paint new tiles at the ends
        int xx, yy;
        boolean inc;
        int dX = x - oldXPosInLevel;
        int dY = y - oldYPosInLevel;
        int exX;
        int exY;
        int screenpartX;
        int buffYOffset;
        int iY = 0;
        boolean scrollY = false;
        if (dX == 0 && dY == 0) {
            return true;
        }

        if (dX > -3 && dX < 3 && dY > -3 && dY < 3) {
            if (dX != 0 && hScroll) {
                // on a diagonal move, advance the vertical offset first and remember the old one
                if (dY != 0 && vScroll) {
                    scrollY = true;
                    iY = yDisplay;
                    if (dY > 0) { //------------------------------------------------------------------------- down
                        yDisplay += dY;
                        if (yDisplay >= bufferHeight) {
                            yDisplay -= bufferHeight;
                        }
                    } else { //-------------------------------------------------------------------------------- up
                        yDisplay += dY;
                        if (yDisplay < 0) {
                            yDisplay += bufferHeight;
                        }
                    }
                }
                if (dX > 0) { //----------------------------------------------------------------------------- right
                    inc = ((xDisplay & 15) <= 13 && !justRebuiltX) ? false : true;
                    xDisplay += dX;

                    if (xDisplay >= bufferWidth) {
                        xDisplay -= bufferWidth;
                    }
                    xx = (xDisplay >> 4) + bufferXTiles - 1;
                    exX = (x >> 4) + bufferXTiles - 1;

                    if (inc) {
                        xx--;
                        exX--;
                        justRebuiltX = false;
                    }
                    if (xx >= bufferXTiles) {
                        xx -= bufferXTiles;
                    }
                } else { //----------------------------------------------------------------------------- left
                    inc = ((xDisplay & 15) > 1 && !justRebuiltX) ? false : true;
                    xDisplay += dX;

                    if (xDisplay < 0) {
                        xDisplay += bufferWidth;
                    }
                    xx = (xDisplay >> 4) - 1;
                    exX = (x >> 4) - 1;

                    if (inc) {
                        xx++;
                        exX++;
                        justRebuiltX = false;
                    }
                    if (xx < 0) {
                        xx += bufferXTiles;
                    }
                }
                // -----------------------------------------------------------------------------------------------
                if (exX != justPX) {
                    justPY = -1;
                    justPX = exX;
                    yy = y >> 4;
                    buffYOffset = yDisplay >> 4;
                    for (int iii = 0; iii < bufferYTiles; iii++) {
                        if (yy >= 0 && yy < levelYTiles && exX >= 0 && exX < levelXTiles) {
                            int tile = getTile(exX, yy);
                            if (actualMap == 13) {
                                int tile2 = getDitherTile(exX, yy);
                                drawTile(tile, xx, buffYOffset, tileSet, bBGraphics);
                                if (tile2 != -1) {
                                    drawTile(tile2, xx, buffYOffset, tileSet, bBGraphics);
                                }


                            } else {
                                cacheBridgeTile(tile, xx, buffYOffset, exX, yy);
                                if (tileMatrix[xx][buffYOffset] != tile) {
                                    cacheAnimTile(tile, xx, buffYOffset);
                                    tileMatrix[xx][buffYOffset] = (short) tile;
                                    drawPossiblyAnimatedTile(tile, xx, buffYOffset, tileSet, bBGraphics);
                                }


                            }

                        }
                        yy++;
                        buffYOffset++;
                        if (buffYOffset >= bufferYTiles) {
                            buffYOffset -= bufferYTiles;
                        }
                    }
                }
            }
            if (dY != 0 && vScroll) {
                if (dY > 0) {//--------------------------------------------------------------------------- down
                    if (scrollY) {
                        inc = ((iY & 15) <= 13 && !justRebuiltY) ? false : true;
                    } else {
                        inc = ((yDisplay & 15) <= 13 && !justRebuiltY) ? false : true;
                        yDisplay += dY;

                        if (yDisplay >= bufferHeight) {
                            yDisplay -= bufferHeight;
                        }
                    }
                    yy = (yDisplay >> 4) + bufferYTiles - 1;
                    exY = (y >> 4) + bufferYTiles - 1;

                    if (inc) {
                        yy--;
                        exY--;
                        justRebuiltY = false;
                    }
                    if (yy >= bufferYTiles) {
                        yy -= bufferYTiles;
                    }
                } else {//-------------------------------------------------------------------------- up
                    if (scrollY) {
                        inc = ((iY & 15) > 1 && !justRebuiltY) ? false : true;
                    } else {
                        inc = ((yDisplay & 15) > 1 && !justRebuiltY) ? false : true;
                        yDisplay += dY;
                        if (yDisplay < 0) {
                            yDisplay += bufferHeight;
                        }
                    }
                    yy = (yDisplay >> 4) - 1;
                    exY = (y >> 4) - 1;

                    if (inc) {
                        yy++;
                        exY++;
                        justRebuiltY = false;
                    }
                    if (yy < 0) {
                        yy += bufferYTiles;
                    }
                }

                // ------------------------------------------------------------------------------------
                if (exY != justPY) {
                    justPY = exY;
                    justPX = -1;
                    buffYOffset = x >> 4;
                    screenpartX = xDisplay >> 4;
                    for (int jjj = 0; jjj
                            < bufferXTiles; jjj++) {
                        if (exY >= 0 && exY < levelYTiles && buffYOffset >= 0 && buffYOffset < levelXTiles) {
                            int tile = getTile(buffYOffset, exY);
                            if (actualMap == 13) {
                                int tile2 = getDitherTile(buffYOffset, exY);
                                drawTile(tile, screenpartX, yy, tileSet, bBGraphics);
                                if (tile2 != -1) {
                                    drawTile(tile2, screenpartX, yy, tileSet, bBGraphics);
                                }
                            } else {
                                cacheBridgeTile(tile, screenpartX, yy, buffYOffset, exY);
                                if (tileMatrix[screenpartX][yy] != tile) {
                                    cacheAnimTile(tile, screenpartX, yy);
                                    tileMatrix[screenpartX][yy] = (short) tile;
                                    drawPossiblyAnimatedTile(tile, screenpartX, yy, tileSet, bBGraphics);
                                }
                            }
                        }
                        buffYOffset++;
                        screenpartX++;
                        if (screenpartX >= bufferXTiles) {
                            screenpartX -= bufferXTiles;
                        }
                    }
                }
            }
        } else {
            // jump too large: rebuild the whole buffer
            justRebuiltX = true;
            justRebuiltY = true;
            int x0 = x >> 4;
            int y0 = y >> 4;
            if (hScroll) {
                xDisplay = x & 15;
            } else {
                xDisplay = (levelWidth - 240) / 2;
                xScroll = 0;
            }
            if (vScroll) {
                yDisplay = y & 15;
            } else {
                yDisplay = (levelHeight - actScreenHeight) / 2;
                yScroll = 0;
            }
            if (!hScroll || !vScroll) {
                bBGraphics.setColor(0);
                bBGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
                cls();
            }
            for (int col = 0; col < bufferXTiles; col++) {
                for (int row = 0; row < bufferYTiles; row++) {
                    int tile = getTile(col + x0, row + y0);
                    if (actualMap == 13) {
                        int tile2 = getDitherTile(col + x0, row + y0);
                        drawTile(tile, col, row, tileSet, bBGraphics);
                        if (tile2 != -1) {
                            drawTile(tile2, col, row, tileSet, bBGraphics);
                        }
                    } else {
                        cacheAnimTile(tile, col, row);
                        cacheBridgeTile(tile, col, row, col + x0, row + y0);
                        tileMatrix[col][row] = (short) tile;
                        drawPossiblyAnimatedTile(tile, col, row, tileSet, bBGraphics);
                    }
                }
            }
            justPX_left = x0;
            justPX_right = x0 + bufferXTiles - 1;
            justPY_top = y0;
            justPY_bottom = y0 + bufferYTiles - 1;
        }
        oldXPosInLevel = x;
        oldYPosInLevel = y;
        return true;
    }

    public void cls() {
        cls = true;
    }

    protected void hideNotify() {
        if (!isShown) {
            return;
        }
        isShown = false;
        beforePauseState = gameState;
        switch (gameState) {
            case 0:
            case 3:
            case 21:
            case 26:
            case 33:
            case 34:
            case 38:
                break;
            default:
                gameState = 38;
                break;
        }

        if (isMusicOn) {
            isMusicOn = false;
            stopMidi();
        }
    }

    protected void showNotify() {
        isShown = true;
    }

    public void paint(Graphics g) {
        int nx2, ny2;
        String softKeyLeft = null, softKeyRight = null;

        if (cls) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            cls = false;
        }

        if (loading) {
            drawProgressBar(g);
            return;
        }

        int boxIndex = 0;

        switch (gameState) {
            case 1:

                drawRunning(g);

                if (actualMap == 0) {
                    if (actualVehicle == 1) {
                        softKeyRight = "get off";
                    } else if (actualVehicle == 2) {
                        softKeyRight = "Debark";
                    }
                }
                if (subState != 2) {
                    softKeyLeft = "Menu";
                }
                break;

            case 2:
                drawFight(g);
                break;

            case 3:
                paintKeyboard(g);
                softKeyLeft = "delete";
                softKeyRight = "save";
                break;

            case 4:
                g.setClip(0, 0, 240, 320);
                if (overallIndex < 0) {
                    paintKeyboard(g);
                    softKeyLeft = "delete";
                    softKeyRight = "next";
                } else {
                    if (overallIndex < 4) {
                        paintChoiceBox(false, g);
                    } else if (overallIndex == 4) {
                        paintChoiceBars(g);
                    }
                }
                break;

            case 6:
            case 18:
                paintChoiceBars(g);
                break;

            case 7:
                paintAttributeScreen(g);
                softKeyRight = "next";
                break;

            case 9:
                if (isDungeonMap & lightDuration == 0) {
                    drawDarkness(g);
                    //sprite hero
                    drawSprite(0, charParams[0][0] - xScroll, charParams[0][1] - yScroll
                            + yOffset, g);
                    //status icon hero
                    drawStatusIcons(0, charParams[0][0] - xScroll, charParams[0][1]
                            - yScroll + yOffset - 14, g);
                } else {
                    paintLandscape(g);
                    paintSprites(g);
                }

                paintChoiceBox(true, g);
                if (tradeMode || actualNpcId == 131) {
                    drawLabel("Gold: " + game_vars[23], 3, 3,
                            Graphics.LEFT, g);
                }
                break;

            case 10:
            case 11:
            case 12:
            case 13:
                if (gameState == 11) {
                    boxIndex = 3;
                } else if (gameState == 12) {
                    boxIndex = 1;
                } else if (gameState == 13) {
                    boxIndex = 2;
                }
                drawHud(g);
                drawItemSelection(actualChoice, actualChoiceBox, inventoryValues,
                        inventoryDescription, 0, 30, 240, 134, fontSmall[1], fontSmall[5],
                        charIndexFontSmall, boxIndex, g);
                break;

            case 14:
            case 20:
            case 21:

                if (lastGameState == 2) {
                    drawFight(g);
                } else if (lastGameState == 1) {
                    drawRunning(g);
                } else if (lastGameState == 26) {
                    drawTitlePic(g);
                }
                drawChoiceBox(true, actualChoice, actualChoiceBox, 20, 20,
                        fontSmall[1], fontSmall[4],
                        null, charIndexFontSmall, g, 0);

                softKeyLeft = "select";
                softKeyRight = "back";
                break;

            case 15:
                if (nextGameState != 2 & isDungeonMap & lightDuration == 0) {
                    drawDarkness(g);
                    //sprite hero
                    drawSprite(0, charParams[0][0] - xScroll, charParams[0][1] - yScroll
                            + yOffset, g);
                    //status icon hero
                    drawStatusIcons(0, charParams[0][0] - xScroll, charParams[0][1]
                            - yScroll + yOffset - 14, g);
                } else {
                    paintLandscape(g);
                    paintSprites(g);
                }
                if (nextGameState == 2) {
                    drawHud(g);
                }

                if (subState == 1 || subState == 0 || subState == 3) {
                    nx2 = iconOffset;
                    ny2 = 40;

                    drawIconCircle(nx2, ny2, g);
                } else if (subState == 2) {
                    nx2 = 360 - ((((iconOffset * 9) / 5) * 5));
                    ny2 = iconOffset;

                    drawIconCircle(nx2, ny2, g);
                }

                if (nextGameState != 2) {
                    softKeyLeft = "Menu";
                    softKeyRight = "back";
                }
                break;

            case 16:

                if (nextGameState == 1) {
                    drawRunning(g);
                    drawHud(g);
                } else if (nextGameState == 2) {
                    drawFight(g);
                }
                drawHeroStatus(g);
                softKeyRight = "back";
                break;

            case 19:
            case 22:

                if (lastGameState == 2) {
                    drawFight(g);
                } else if (lastGameState == 1) {
                    drawRunning(g);
                } else if (lastGameState == 26) {
                    drawTitlePic(g);
                }

                drawItemSelection(actualChoice, actualChoiceBox, inventoryValues, null,
                        0, 122, 240, 75, fontSmall[1], fontSmall[5],
                        charIndexFontSmall, 4, g);

                break;
            case 24:
                drawRunning(g);
                softKeyLeft = "Menu";
                break;
            case 26:
                drawTitlePic(g);
                break;

            case 27:
            case 28:
            case 29:
            case 30:
            case 32:

                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240,
                        320);
                drawTextBox(textBoxContent, 0, 304,
                        actualPageOffset, 27, g);

                if (nextPageIndex > 0) { // text continues on another page
                    drawString(">>", 230, 293, 0,
                            fontSmall[1], charIndexFontSmall, g, true, 0, 0);
                    drawLabel("turn page", 237, 306,
                            Graphics.RIGHT, g);
                } else {
                    drawLabel("next", 237, 306,
                            Graphics.RIGHT, g);
                }
                break;

            case 33:

                fadeLogos(g);

                break;
            case 34:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawLabel("Enable sound?", 120, 160,
                        Graphics.HCENTER, g);
                softKeyLeft = "Yes";
                softKeyRight = "No";
                break;
            case 35:

                if (drawStaffRoll(g)) {
                    yScroll--;
                } else {
                    gameState = 36;
                }
                break;

            case 38:
                drawLabel("PAUSE", 120, 160, Graphics.HCENTER, g);
                softKeyRight = "continue";
                break;
        } // end switch( gameState)
        //=========================PRINT TEXTBOX w/
        // CONFIRM/ACCEPT==================================
        if (showTextBox) {
            if (gameState != 38) {
                if (isConfirmDialog) {
                    drawTextBox(textBoxContent, 320 - textBoxHeight - 18,
                            textBoxHeight, 0, 0, g);
                    softKeyLeft = "Yes";
                    softKeyRight = "No";
                } else {
                    drawTextBox(textBoxContent, 320 - textBoxHeight,
                            textBoxHeight, 0, 0, g);
                    softKeyLeft = null;
                    softKeyRight = null;
                }
            }
        }// END TEXTBOX

        if (softKeyLeft != null) {
            drawLabel(softKeyLeft, 3, 306,
                    Graphics.LEFT, g);
        }
        if (softKeyRight != null) {
            drawLabel(softKeyRight, 237, 306,
                    Graphics.RIGHT, g);
        }
    }// end paint

    private void drawFight(Graphics g) {
        paintLandscape(g);
        paintFightActions_1(g);
        paintSprites(g); // characters
        paintFightActions_2(g);
        if (particles != null) {
            drawParticles(g);
        }
        drawHud(g);
    }

    private void drawRunning(Graphics g) {
        if (isDungeonMap & lightDuration == 0) {
            drawDarkness(g);
            //sprite hero
            drawSprite(0, charParams[0][0] - xScroll, charParams[0][1] - yScroll + yOffset, g);
            //status icon hero
            drawStatusIcons(0, charParams[0][0] - xScroll, charParams[0][1]
                    - yScroll + yOffset - 14, g);
        } else {
            paintLandscape(g);
            paintSprites(g);
        }

        if (particles != null) {
            drawParticles(g);
        }
    }

    private void drawHud(Graphics g) {

        String name = userName;
        if (userName.equals("132BiM06")) {
            name = "XYZ";
        }

        drawFramedBox(0, 0, 240, 30, 0, g);
        String text1 = name + " VIT " + Integer.toString(game_vars[8]) + "/" + getMaxVitality();
        String text2 = "AST " + Integer.toString(game_vars[9]) + "/" + getMaxAstralEnergy();

        drawString(text1, 5, 5, 0,
                fontSmall[1], charIndexFontSmall, g, true, 0, 0);
        int length = drawString(text2, 10, 5, 0,
                fontSmall[1], charIndexFontSmall, g, false, 0, 0);
        drawString(text2, 235 - length, 5, 0,
                fontSmall[1], charIndexFontSmall, g, true, 0, 0);

        // VITALITY BAR
        drawStatusBar(10, 18, game_vars[8], getMaxVitality(), 0, g);

        // ASTRAL ENERGY BAR
        drawStatusBar(204, 18, game_vars[9], getMaxAstralEnergy(), 1, g);

    }

    private void paintLandscape(Graphics g) {

        if (backBuffer != null) {
            g.setClip(0, yOffset, 240, actScreenHeight);
            g.drawImage(backBuffer, -xDisplay, -yDisplay +
                    yOffset,
                    Graphics.TOP | Graphics.LEFT);
            // the buffer wraps around: draw the remaining parts to the right and below
            if (240 - bufferWidth + xDisplay > 0 ||
                    actScreenHeight - bufferHeight + yDisplay > 0) {
                if (240 - bufferWidth + xDisplay > 0) {
                    g.drawImage(backBuffer, 240 -
                            (240 - bufferWidth + xDisplay), -yDisplay +
                            yOffset,
                            Graphics.TOP | Graphics.LEFT);
                }
                if (actScreenHeight - bufferHeight + yDisplay > 0) {
                    g.drawImage(backBuffer, -xDisplay, actScreenHeight -
                            (actScreenHeight - bufferHeight + yDisplay) + yOffset,
                            Graphics.TOP | Graphics.LEFT);
                    if (240 - bufferWidth + xDisplay > 0) {
                        g.drawImage(backBuffer, 240 - (240
                                - bufferWidth + xDisplay), actScreenHeight -
                                (actScreenHeight - bufferHeight + yDisplay) + yOffset,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            if (!hScroll) {
                xScroll = xDisplay;
            }
            if (!vScroll) {
                yScroll = yDisplay;
            }
        } // end if (backBuffer != null)

    }

}
