import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DDDCanvas extends FullCanvas implements Runnable {
    // x coordinate on which centred text is placed
    private int hDW;

    private int gameState = 0;
    private int loadingPercent = 0;

    // images for the characters
    private Image[] charImages = new Image[8];

    private String userName = null;
    private int equippedChoice = -1;

    String textBoxContent = "";
    private boolean isConfirmDialog = false;
    private boolean showTextBox = false;
    private boolean textBoxPrepared = false;
    private int textBoxHeight = 0;
    private int actualNpcId = 0;
    private int confirmTrigger = -1;

    static int game_vars[] = new int[96];
    static String dialogtext[] = new String[849];
    static boolean tradeMode = false;

    Image fontSmall[] = new Image[6];

    byte charIndexFontSmall[][] = null;

    String[] virtualKB = new String[2];
    int vKeyboardCase = 0;
    int vKBIndex = 0;
    private boolean[] actualChoiceBoxGreyout = null;

    private void drawVirtualKeyboard(int x, int y, Image image, Image highlightImage, byte charIndexLatin[][], Graphics g) {
        int i = 0;
        byte firstCharWidth = charIndexLatin[0][1];
        int keyX = x;

        // background of a single key
        Image backgroundImage = Image.createImage(11, 15);
        Graphics imgGraphics = backgroundImage.getGraphics();
        imgGraphics.setColor(0x000000);
        imgGraphics.fillRect(0, 0, 11, 15);

        imgGraphics.setColor(0x787090);
        imgGraphics.drawRect(0, 0, 10, 14);

        int len = virtualKB[vKeyboardCase].length();
        String s = virtualKB[vKeyboardCase];
        for (; i < len; i++) {
            byte indices[] = charIndexLatin[s.charAt(i)];

            //center the keys, even those weighting more
            int keyOffset = (12 - indices[2]) >> 1;

            //draw the key background
            g.setClip(0, 0, 240, 320);
            g.drawImage(backgroundImage, keyX, y-3, Graphics.LEFT | Graphics.TOP);

            //the currently selected key
            if (i == vKBIndex) {
                //make background white
                g.setColor(0xffffff);
                g.fillRect(keyX+1, y-2, 9, 13);
                //draw inverse
                g.setClip(keyX+keyOffset, y, indices[2], 10);
                g.drawImage(highlightImage, keyX+keyOffset-indices[0], y-indices[1],
                                  Graphics.LEFT | Graphics.TOP);
            }
            else {
                g.setClip(keyX+keyOffset, y, indices[2], 10);
                g.drawImage(image, keyX+keyOffset-indices[0], y-indices[1],
                                   Graphics.LEFT | Graphics.TOP);
            }
            keyX += 12;
            // ten keys per row
            if (keyX >= x + 120) {
                keyX = x;
                y += 16;
            }
        }

        g.setClip(0, 0, 240, 320);
        if (i == vKBIndex) {
            g.setColor(0xffffff);
            g.fillRect(x, y-3, 95, 12);
            drawString("space", x+37, y-3, 0, highlightImage, charIndexLatin, g, true, 0, 0);
        }
        else {
            g.setColor(0x000000);
            g.fillRect(x, y-3, 95, 12);
            drawString("space", x+37, y-3, 0, image, charIndexLatin, g, true, 0, 0);
        }
        i++;
        if (i == vKBIndex) {
            g.setColor(0xffffff);
            g.fillRect(x+96, y-3, 22, 12);
            drawString("shift", x+99, y-2, 0, highlightImage, charIndexLatin, g, true, 0, 0);
        }
        else {
            g.setColor(0x000000);
            g.fillRect(x+96, y-3, 22, 12);
            drawString("shift", x+99, y-2, 0, image, charIndexLatin, g, true, 0, 0);
        }
        g.setColor(0x787090);
        g.drawRect(x, y-3, 94, 11);
        g.drawRect(x+96, y-3, 22, 11);
    }

    private void setLoadingPercent(int progress) {
        loadingPercent = progress;
        this.repaint();
        this.serviceRepaints();
    }

    private void drawProgressBar(Graphics g) {
        int barWidth, barHeight, x, y;
        barWidth = 160;
        barHeight = 16;
        x = (240-barWidth) / 2;
        y = (320-barHeight) / 2;

        g.setClip(0,0,240,320);
        g.setColor(0x000000);
        g.fillRect(x, y , barWidth, barHeight);
        g.setColor(0xffffff);
        g.drawRect(x, y , barWidth, barHeight);

        // set these numbers according to loading progress
        g.fillRect(x+2, y+2, (barWidth-4) * loadingPercent / 100, barHeight-3);
        drawLabel("LOADING", 240 / 2, 153, 1, g);
    }

    private void drawHeroStatus(Graphics g) {
        int x,y,width,height;
        String s, heroName;

        heroName = userName;
        if (userName.equals("000Demo00"))
            heroName = "Demo";

        x=0;
        y=30;
        width=240; height = 274;

        //background
        drawFramedBox(x,y,width,height, 0, g);

        drawString(heroName, 10, y+5, 0, fontSmall[1],  charIndexFontSmall, g, true, 0,0);
        int lenUserName = drawString("Level ", 120, y+5, 0, fontSmall[1], charIndexFontSmall, g, true, 0,0);
        int lenUserLevel = drawNumber(game_vars[13],120+lenUserName,y+5, fontSmall[1], charIndexFontSmall, 0, true, g);

        g.setColor(0xffffff);
        g.setClip(0,0,240, 320);
        g.drawLine(x+5, y+15, x + width-5, y+15);
        //draw the rank centred on screen
        s = getNameFromRank(game_vars[1]);
        int lenRank = drawString(s, 120, y+5, 0, fontSmall[1],  charIndexFontSmall, g, false, 0,0);
        drawString(s, hDW - (lenRank >> 1), y+18, 0, fontSmall[1],  charIndexFontSmall, g, true, 0,0);

        int textOffset = drawString("EXP: ", x+5, y+30, 0, fontSmall[1],  charIndexFontSmall, g, true, 0,0);
        drawString(game_vars[0] + "/" + Integer.toString(getEpSumForNextLevel()), x+5+textOffset, y+30, 0, fontSmall[1],  charIndexFontSmall, g, true, 0,0);
        if (game_vars[13] >= 33) {
            drawString("Next level: --- EXP", x+5, y+42, 0, fontSmall[1],  charIndexFontSmall, g, true, 0,0);
        } else {
            drawString("Next level: " + Integer.toString(getEpForNextLevel()) + " EXP",
                    x+5, y+42, 0, fontSmall[1],  charIndexFontSmall, g, true, 0,0);
        }

        drawString("VIT:", x+5, 85, 0, fontSmall[1],  charIndexFontSmall, g, true, 0,0);
        drawString("AST:", x+5, 97, 0, fontSmall[1],  charIndexFontSmall, g, true, 0,0);

        //current and maximum vitality and astral energy
        x = 5;
        int offSet = 100 - drawString(Integer.toString(getMaxVitality()),
                                x, 85, 0,
                                fontSmall[1], charIndexFontSmall, g, false, 0,0);
        drawNumber(game_vars[8],offSet-3,85,
                           fontSmall[1], charIndexFontSmall, 1,
                           true, g);
        drawString("/" + Integer.toString(getMaxVitality()), offSet, 85, 0, 
                                    fontSmall[1], charIndexFontSmall, g, true, 0,0);

        offSet = 100 - drawString(Integer.toString(getMaxAstralEnergy()),
                                x+5, 97, 0,
                                fontSmall[1], charIndexFontSmall, g, false, 0,0);
        drawNumber(game_vars[9],offSet-3,97,  fontSmall[1], charIndexFontSmall, 1,
                                  true, g);
        drawString("/" + Integer.toString(getMaxAstralEnergy()), offSet, 97, 0, fontSmall[1], charIndexFontSmall, g, true, 0,0);

        //food and wealth
        int xStartNumeral = 50;
        drawLabelAndNumber("Food:", game_vars[21],x,
                                                 120, xStartNumeral,g);
        drawLabelAndNumber("Gold: ", game_vars[23],x,
                                                 132, xStartNumeral,g);
        
        //second column
        x = 120;
        xStartNumeral = 171;
        drawLabelAndNumber("ATT:", game_vars[5], x, 120, xStartNumeral,g);
        drawLabelAndNumber("DEF:", game_vars[6], x, 132, xStartNumeral,g);
        drawLabelAndNumber("STR:", game_vars[3], 5, 150, 50,g);
        drawLabelAndNumber("WIS:", game_vars[27], 5, 162, 50,g);
        drawLabelAndNumber("SKL:", game_vars[4], x, 150, xStartNumeral,g);
        drawLabelAndNumber("CHA:", game_vars[2], x, 162, xStartNumeral,g);

        // small image of the hero
        g.setClip(140, 80, 16, 24);
        g.drawImage(charImages[0], 140, 80, Graphics.LEFT | Graphics.TOP);
    }

    private void drawLabelAndNumber(String label, int number, int startX, int y, int startXStartNumeral, Graphics g) {
        drawString(label, startX, y,
                            0, fontSmall[1], charIndexFontSmall, g, true, 0,0);
        drawNumber(number, startXStartNumeral, y,
                   fontSmall[1], charIndexFontSmall, 1, true, g);
    }
    

    private void drawItemSelection(int selectedItem, String selectionItems[],
                                   int selectionItemsNumber[],
                                   String selectionItemsDialogs[], int x, int y, int width, int height, Image image, Image highlightImage, 
                                   byte[][] charIndexLatin, int inventoryMode, Graphics g) {

        int i = 0;
        int scrollOffset = 0;
        int first_item_offset = 35;
        int lastColumn = x + width - 8;
        String word_spell = null;
        String word_quantity = null;


        int max_number_display = (height - 36)/12;
        if( max_number_display <= selectedItem )
             scrollOffset = selectedItem - max_number_display + 1;

        //background
        drawFramedBox(x,y,width,height, 0, g);


        switch (inventoryMode) {
            case 0:
                word_spell = "Spells";
                word_quantity = "AST:";
                break;
            case 1:
                word_quantity = "Damage";
                break;
            case 2:
                word_quantity = "Protection";
                break;
            case 3:
                word_spell = "Item";
                word_quantity = "Number";
                break;
            case 4:
                word_spell = "Name";
                word_quantity = "Level";
                break;
        }

        if (word_spell != null) drawString(word_spell, x + 12, y+8, 0, image, charIndexLatin, g, true, 0,0);
        if (word_quantity != null) drawString(word_quantity,
                    240-getStringLen(word_quantity,charIndexFontSmall) - 8  , y+8, 0, image, charIndexLatin, g, true, 0,0);

        String string1 = "Weapon";
        String string2 = "Armor";
        if (inventoryMode == 1) {
            drawString(string1, x+12, y+8, 0, image, charIndexLatin, g, true, 0,0);
            drawArrow(x + 5, y + 12, 5, 2, false, g);
            drawString(string2, x+12+44, y+8, 0, highlightImage, charIndexLatin, g, true, 0,0);
        } else if (inventoryMode == 2) {
            drawString(string1, x+12, y+8, 0, highlightImage, charIndexLatin, g, true, 0,0);
            drawArrow(x + 5+45, y + 12, 5, 2, false, g);
            drawString(string2, x+12+44, y+8, 0, image, charIndexLatin, g, true, 0,0);
        }

        g.setColor(0xffffff);
        g.drawLine(x+5, y+first_item_offset-11, x + width-5, y+first_item_offset-11);
        if( selectionItems != null )
        {
            for(i=0; i < selectionItems.length; i++)
            {
                if( i >= max_number_display )
                    break;
                if (i+scrollOffset == selectedItem) {
                    drawArrow(x + 5, y + first_item_offset + i*12, 5, 2, false, g);
                }
                if (( (inventoryMode == 1) ||
                      (inventoryMode == 2) ) &&
                      (i+scrollOffset == equippedChoice)) {
                    drawString(selectionItems[i+scrollOffset], x+12, y+first_item_offset-5+ i*12, 0, fontSmall[4], charIndexLatin, g, 
                                    true, 0,0);
                    if(selectionItemsNumber != null)
                        drawNumber(selectionItemsNumber[i+scrollOffset], lastColumn, y+first_item_offset-5+ i*12, 
                                                               fontSmall[4], charIndexLatin, 
                                                               1, true, g);
                } else {
                    if (actualChoiceBoxGreyout != null &&
                        actualChoiceBoxGreyout[i+scrollOffset] == true) {
                        drawString(selectionItems[i+scrollOffset], x+12, y+first_item_offset-5+ i*12, 0, highlightImage, charIndexLatin, g, true, 0,0);
                        if(selectionItemsNumber != null)
                            drawNumber(selectionItemsNumber[i+scrollOffset], lastColumn, y+first_item_offset-5+ i*12, highlightImage, charIndexLatin, 1, true, g);
                    } else {
                        drawString(selectionItems[i+scrollOffset], x+12, y+first_item_offset-5+ i*12, 0, image, charIndexLatin, g, true, 0,0);
                        if(selectionItemsNumber != null)
                            drawNumber(selectionItemsNumber[i+scrollOffset], lastColumn, y+first_item_offset-5+ i*12, image, charIndexLatin, 1, true, g);
                    }
               }
            }

            //arrow showing that there are more items
            if (selectionItems.length > max_number_display) {
                drawArrow((240 >> 1), y+width - 6, 10, 0, false, g);
            }

            if (inventoryMode != 4) {
            //draw short help text for every item
                if ( (inventoryMode == 1 ||
                         inventoryMode == 2) &&
                         (selectedItem == equippedChoice) ) {
                    drawTextBox("You are already equipped with that", y+height, 320 - y - height-15, 0, 3, g);
                }
                else drawTextBox(selectionItemsDialogs[selectedItem], y+height, 320 - y - height-15, 0, 3, g);
            }

        } else {
            drawFramedBox(x, y+height, width, 320 - y - height-15, 0, g);
        }

        drawLabel("select", 0+3, 320-14, 4, g);
        drawLabel("back", 240-3, 320-14, 8, g);

    }


    private void initConfirmDialog(String confirmText, int trigger) {

        confirmTrigger = trigger;
        prepareTextBox(confirmText);
        initTextBox();
        isConfirmDialog = true;

    }

    private void initTextBox(String text) {
        prepareTextBox(text);
        initTextBox();
        isConfirmDialog = false;
    }

    private void initTextBox() {
        if( textBoxPrepared ) {
            showTextBox = true;
            textBoxPrepared = false;
        }
    }

    private void prepareTextBox(String text) {
        textBoxContent = textBoxContent + text;
        textBoxPrepared = true;
        textBoxHeight = 10+(drawString(textBoxContent, 5, 0, 240-2*5, fontSmall[1],
                                                        charIndexFontSmall, null,
                                        false, 0,0) * 10);
    }

    private void removeTextBox() {
        showTextBox = false;
        isConfirmDialog = false;
        textBoxPrepared = false;
        textBoxContent = "";
    }


    private void drawTextBox(String text, int y, int height, int left, int right, Graphics g) {
        if (height == 0) {
            height = 320 - y;
        }
        
        drawFramedBox(0, y, 240, height, 0, g);
        drawString(text, 5, y+5, 240 - 2*5, fontSmall[1], charIndexFontSmall, g, 
                   true, left,right);
        
    }

    private void drawChoiceBox(boolean fit, int selectedIndex, String choices[],
                               int x, int y, Image image, Image highlightImage, Image greyoutImage, byte charIndexLatinSmall[][], Graphics g, int limit) {
        int maxY;
        int maxLen = 0;
        int len = 0;
        int displayLimit;
        int scrollOffset = 0;
        int tabLen = 0;

        g.setClip(0,0, 240, 320);

        if (limit == 0) {
            maxY = choices.length*(6+6) + 8;
            displayLimit = 255;
        } else {
            maxY = limit*(6+6) + 8;
            displayLimit = limit;
        }

        //only display up to displayLimit entries
        if( displayLimit <= selectedIndex )
             scrollOffset = selectedIndex - displayLimit + 1;

        for(int i = 0; i < choices.length; i++) {
            if (tradeMode) len = getStringLenTabbed(choices[i], charIndexLatinSmall);
            else len = getStringLen(choices[i], charIndexLatinSmall);
            if (len > maxLen) {
                maxLen = len;
            }
        }

        maxLen = maxLen + 5*2;

        // center box on screen during these modes
        if ( (gameState == 20) || (gameState == 4) || (gameState == 7) ) {
            x = (240-maxLen) >> 1;
        }

        if (fit) {
            if (tradeMode) {
                maxY+= 16;
                maxLen += 18;
            }
            g.setColor(0x000000);
            drawFramedBox(x, y, maxLen, maxY, 0, g);
        } else {
            drawFramedBox(x, y, maxLen, maxY, 0, g);
        }
        if (choices.length-scrollOffset > displayLimit) drawArrow(x + (maxLen >> 1), y + maxY + 1, 2*6, 0, true, g);
        if (scrollOffset > 0) drawArrow(x + (maxLen >> 1), y - 6-2, 2*6, 1, true, g);

        // column headers of the trade list
        if (tradeMode && (gameState == 9) && !isTempConditionSet()) {
            if (actualNpcId == 127) {
                drawStringTabbed("Weapon#AGI#HP#Price", 0, x+5, y+1+1, image,
                                 charIndexLatinSmall, g);
            }
            else if (actualNpcId == 128) {
                drawStringTabbed("Armor#STR#AP#Price", 0, x+5, y+1+1, image,
                                 charIndexLatinSmall, g);
            }
            else if (actualNpcId == 129) {
                drawStringTabbed("Ingredient#Price", 0, x+5, y+1+1, image,
                                 charIndexLatinSmall, g);
            }
            else if (actualNpcId == 130) {
                drawStringTabbed("Item#Price", 0, x+5, y+1+1, image,
                                 charIndexLatinSmall, g);
            }
            y+=14;
            
            
            g.drawLine(x+5,y, x+maxLen-5, y);
            y+=2;
        }
        
        String noWeapon = "";
        int oldYforRadar = -1;
        for (int i=0; (i < choices.length) && (i < displayLimit); ++i) {
            tabLen = 0;
            if (i+scrollOffset < choices.length-1) tabLen = 9;
            if (i+scrollOffset == selectedIndex) {
                if (tradeMode) {
                    noWeapon = drawStringTabbed(choices[i+scrollOffset], tabLen, x+5, y+i*(6+6) + 4, highlightImage, charIndexLatinSmall, g);
                    // show the full name below if it was shortened
                    if (tabLen != 0 &&
                        noWeapon.length() > tabLen) {
                        oldYforRadar = y+i*(6+6) + 6+6+6;
                    }
                }
                else {
                    drawString(choices[i+scrollOffset], x+5, y+i*(6+6) + 4, 0, highlightImage, charIndexLatinSmall, g, true, 0,0);
                }
            } else {               
                if (tradeMode) {
                    drawStringTabbed(choices[i+scrollOffset], tabLen, x+5, y+i*(6+6) + 4, image, charIndexLatinSmall, g);
                }
                else {
                    if (actualChoiceBoxGreyout != null &&
                        actualChoiceBoxGreyout[i+scrollOffset] == true) {
                        drawString(choices[i+scrollOffset], x+5, y+i*(6+6) + 4, 0, greyoutImage, charIndexLatinSmall, g, true, 0,0);
                    }
                    else {
                        drawString(choices[i+scrollOffset], x+5, y+i*(6+6) + 4, 0, image, charIndexLatinSmall, g, true, 0,0);
                    }
                }
            }
            if (oldYforRadar != -1) { //only for the active element
                drawLabel(noWeapon, x+10, oldYforRadar,
                            4, g);
            }
        }

        g.setClip(0,0, 240, 320);
    }

    private String drawStringTabbed(String t, int maxlen, int x, int y, 
                                    Image image, byte[][] charIndexLatin, Graphics g) {
        int tabbed = 0;        
        int tabbed_last = -1;
        
        int i = 0;
        // the x-offsets of each column
        int columnDifferenceXValues[] = {0, 60, 85, 110, 155};
        String theString = null;
        String noWeapon = "";
        
        while (tabbed != -1) {

            tabbed = t.indexOf('#', tabbed_last + 1);

            if (tabbed == -1) { //last column
                theString = t.substring(tabbed_last + 1);
            }
            else {
                theString = t.substring(tabbed_last + 1, tabbed);
                tabbed_last = tabbed;
            }

            if (i == 0) {
                noWeapon = theString;
                if (maxlen > 0 &&
                    theString.length() > maxlen) {
                    theString = theString.substring(0, maxlen) + "...";
                }
            }
            drawString(theString, x+columnDifferenceXValues[i],
                                    y, 0, image, charIndexLatin, g, true, 0,0);
            i++; 
        }

        return noWeapon;
    }



    private int getStringLenTabbed(String t, byte[][] charIndexLatin) {

        int tabbed_tmp = 0;

        int tabbed_count = 0;
        String theString = null;
        int a=0;
        // the x-offsets of each column.
        int columnDifferenceXValues[] = {0, 60, 80, 100, 140};
        for (a=0; a < t.length(); ++a) {
            if (t.charAt(a) == '#') {
                ++tabbed_count;
                tabbed_tmp = a;
            }
        }

        theString = t.substring(tabbed_tmp + 1);

        return (columnDifferenceXValues[tabbed_count] + getStringLen(theString, charIndexLatin));
    }


    private void drawArrow(int x, int y, int size, int direction, boolean border, Graphics g) {

        int i = 0, j;
        int middle;
        int offset, arrowSize;

        g.setColor(0xffffff);
        g.setClip(0, 0, 240, 320);

        middle = (size+1) >> 1;
        arrowSize = size;

        // directions 2 and 3 are drawn from vertical lines, all others from horizontal ones
        if( direction != 3 && direction != 2 ){
             x -= middle;
             offset = x;
        } else {
             y -= middle;
             offset = y;
        }

        for(j = 0; j < middle; j++) {
            i = j;
            if( direction == 1 || direction == 3 ) i = middle - j;
            if( direction != 3 && direction != 2 ) {
                g.drawLine(offset, y + i, offset + arrowSize, y + i);
            } else {
                g.drawLine(x + i, offset, x + i, offset + arrowSize);
            }
            offset++;
            arrowSize -= 2;
        }
        i = j;
        if( direction == 1 || direction == 3 ) i = middle - j;
        if (border) {
            g.setColor(0x000000);
            if( direction != 3 && direction != 2 ) {
                g.drawLine(x, y+middle-i, x + size, y + middle - i);
                g.drawLine(x, y+middle-i, x + middle, y + i);
                g.drawLine(x + middle, y + i, x + size, y + middle - i);
            } else {
                g.drawLine(x+middle - i, y, x+middle-i, y+size);
                g.drawLine(x+middle-i, y, x+ i, y + middle);
                g.drawLine(x+i, y+middle, x+middle-i, y+size);
            }
        }
    }

    // we save and reuse our char buffer for drawing numbers
    byte numBuffer[][] = new byte[10][];

    private int drawNumber(int number, int x, int y, Image image, byte[][] charIndexLatin,
                           int direction, boolean doDraw, Graphics graphics) {
        int index     = 0;
        int xoffset   = 0;
        int sizeNumber= 0;
        int numberInt = number;

        do {
            numBuffer[index] = charIndexLatin[numberInt % 10 + 48];
            sizeNumber += numBuffer[index][2];
            numberInt /= 10;
            index++;
        } while (numberInt > 0);

        index--;

        if (direction == 0) // left aligned
            sizeNumber = 0;

        while (index >= 0) {
            // draw it separately
            byte currentChar[] = numBuffer[index];
            byte charWidth = currentChar[2];
            if (doDraw) {
                graphics.setClip(x+xoffset-sizeNumber, y, charWidth, 10);
                graphics.drawImage(image,
                             x+xoffset-sizeNumber-currentChar[0],
                             y-currentChar[1],
                             Graphics.LEFT | Graphics.TOP);
            }
            xoffset   += charWidth;
            index--;
        }
        
        return xoffset;

    }

    private void loadText() {
        DataInputStream dis  = null;
        int i = 0;

        try{
            dis = new DataInputStream(this.getClass().getResourceAsStream("/text.txt"));
            for( i = 0; i < 849; i++)
            {
                dialogtext[i] = dis.readUTF();
            }
        }catch(Exception e){}
        try
        {
            dis.close();
        }
        catch(IOException ioe){}
    }

    private String getCredits() {
        String credits = "";
        for (int i=0; i < staffRoll.length; ++i)
            credits += staffRoll[i] + "\n";

        return credits;
    }

}
