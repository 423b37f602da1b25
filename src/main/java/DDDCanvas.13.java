import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DDDCanvas extends FullCanvas implements Runnable {

    Random random = null;

    private int gameState = 0;

    private int nextGameState = 0;

    private int nextSubState = 0;

    private int subState = 0;

    private Image titlePic = null;

    private byte[] walkMap;
    private int actualMap = -1;
    private int xScroll = 0;
    private int yScroll = 0;

	private int actualVehicle = 0;		// 0 = Mensch, 1 = Horse, 2 = Ship
	private int yOffset = 0;

    private boolean isDungeonMap = false;
    private int afterAnimTrigger = 0;

    private int[][] charParams = new int[200][];

    private int[] spriteWidth = new int[107];

    private int selectedEnemy = -1;

    Object[] oEnemyData = null;
    Object[] oMagic = null;

    private boolean showChoiceBox = false;

    private int lightDuration = 0;
    private int shieldRoundsLeft = 0;
    private int currentPotion = -1;
    private int[] potionDuration = new int[3];
    private int speedRounds;

    static int[] game_vars = new int[96];
    // game_vars-Indizes der Kräuter, je Zutatenbit eines Zauberspruchs
    private static int[] herbes = {64, 65, 66, 67, 68, 45, -1, -1};

    private String[] actualChoiceBox = null;
    private boolean[] actualChoiceBoxGreyout = null;
    private int[] inventoryValues = null;
    private String[] inventoryDescription = null;
    private int actualChoice = 0;
    private int tempVar1 = 0;
    private int univAnimPhase = 0;

    private void initMagicChoiceBox(){
		int StringAnz = ((String[])oMagic[0]).length;
		int noPossibleMagic = 0;

        for (int a=0; a<StringAnz; a++){
            byte magicVar = (((byte[])oMagic[1])[a]);
            if (game_vars[magicVar] > 0){
				noPossibleMagic++;
            }
        }
        if (noPossibleMagic == 0){
            actualChoiceBox = null;
            gameState = 10;
            showChoiceBox = true;
            return;
        }
        initInventoryChoice(noPossibleMagic);

        int i = 0;
        for (int a=0; a<StringAnz; a++){
            boolean spellDoable = true;
            byte magicVar = (((byte[])oMagic[1])[a]);
            if (game_vars[magicVar] > 0){
                int astralCost = getAstralcostsForSpell(magicVar,a);
                byte addastralcost = (((byte[])oMagic[3])[a]);
                if (addastralcost != -1) astralCost += game_vars[addastralcost];

                if (astralCost > game_vars[9]){
                    spellDoable = false;
                    inventoryDescription[i] = "You don't have enough astral points to cast this spell!";
                }
                inventoryValues[i] = astralCost;

                if (spellDoable){
					byte spellherbes = (((byte[])oMagic[4])[a]);
					for (int j=0; j<8; j++){
						if ((spellherbes & 1<<j) != 0)
                        {
							if (game_vars[herbes[j]] <= 0){
								spellDoable = false;
							}
						}
					}
                    if (!spellDoable) inventoryDescription[i] = "You don't have all the ingredients!";
                }
                actualChoiceBox[i]= getObjectName(oMagic, a);
                actualChoiceBoxGreyout[i] = !spellDoable;
                if (spellDoable) inventoryDescription[i] = getStringFromObject(oMagic, a, 5);
                i++;
            }
        }
		gameState = 10;
	}
    private boolean lostInDarkness(){
        if (actualMap == 13) return false;
        if (!isDungeonMap) return false;
        if (lightDuration != 0) return false;
        if (spellIsPossible(26)) return false;
		if ((game_vars[89] <= 0) && (game_vars[57] <= 0))
        {
			if (game_vars[61] > 0) return false; // die Flügel können noch aus der Höhle führen
			prepareTextBox("Your last source of light has been used up. Good spirits carried you out of the cave.");
			if (( actualMap >= 6) && (actualMap <= 9) )
            {
            	actualMap = 6;
            	warpToMap(6, true);
            } else if ((actualMap == 10) || (actualMap == 11))
            {
            	actualMap = 10;
            	warpToMap(5, true);
            }
		    return true;
        }
	    return false;
    }

    private boolean spellIsPossible(int magicVar){
        if (game_vars[magicVar] == 0) return false;
		int StringAnz = ((String[])oMagic[0]).length;
        for (int a=0; a<StringAnz; a++){
            byte magicVarT = (((byte[])oMagic[1])[a]);
            if (magicVarT == magicVar){
                int astralCost = getAstralcostsForSpell(magicVarT, a);
                byte addastralcost = (((byte[])oMagic[3])[a]);
                if (addastralcost != -1) astralCost += game_vars[addastralcost];
                if (astralCost > game_vars[9]){
                    return false;
                }
				byte spellherbes = (((byte[])oMagic[4])[a]);
				for (int j=0; j<8; j++){
					if ((spellherbes & 1<<j) != 0){
						if (game_vars[herbes[j]] <= 0){
                            return false;
                        }
					}
				}
            }
        }
        return true;
    }
    private int getAstralcostsForSpell(int spellvar, int i){
        if (spellvar == 30){
            // Kosten richten sich nach der fehlenden Vitalität
			int vitality = getMaxVitality() - game_vars[8];
            if (vitality >= 100) return 15;
			int out = vitality / 10;
			if (vitality % 10 > 0) out++;
			return out + 5;
        }else {
			return ((byte[])oMagic[2])[i];
        }
    }
    private int preselectCharForMagic(boolean dletUsv){
		int magKurzwort = mapSelectedInventoryToIndex(oMagic, actualChoiceBox[actualChoice]);
        switch (getObjectParam(oMagic, 1, magKurzwort)){
            case 26: return 0;
            case 28: return 0;
			case 29: return 0;
			case 30: return 0;
			case 31: return selectFirstEnemyInList(dletUsv, true);
			case 32: return selectFirstEnemyInList(dletUsv, true);
			default: return -1;
		}
    }
    private void damageEnemyByMagic(int dmg){
        charParams[selectedEnemy][13] -= dmg;
		afterAnimTrigger = 10;
    }
	private void actMagic(int param, int mag){
		int magardid = -1;
        boolean defective = false;
		int qm = getAstralcostsForSpell(param, mag);

		switch (param){
			case 26:

                lightDuration = -1;

                subState = 0;
				magardid = 12;
				break;
			case 28:
				game_vars[10] = 0;
                subState = 0;
				magardid = 4;
				break;
			case 29:
				if (actualMap == 13){
					shieldRoundsLeft = 12;
					magardid = 28;
                    subState = 0;
				}else {
                    defective = true;
                }
				break;
			case 30:
				int diff = getMaxVitality() - game_vars[8];
				if (diff < 100){
					game_vars[8] = getMaxVitality();
				}else {
                    game_vars[8] += 100;
                }
                subState = 0;
				magardid = 8;
				break;
			case 31:
				if (actualMap == 13){
					damageEnemyByMagic(5 + (game_vars[2]/5));
                    subState = 0;
                    magardid = 16;
				}else {
                    defective = true;
                }
				break;
			case 32:
				if (actualMap == 13){
					charParams[selectedEnemy][15] += 2;
                    subState = 0;
					magardid = 20;
                    String e2ename = getObjectName(oEnemyData, charParams[selectedEnemy][12]);
                    initTextBox(e2ename + " was poisoned.");
                    nextSubState = 9;
				}else {
                    defective = true;
                }
				break;
		}

        if (defective){
            initTextBox("The selected spell can't be cast here.");
            gameState = nextGameState;
            subState = nextSubState;
            nextGameState = -1;
            return;
        }
		if (actualMap != 13){
			selectedEnemy = 0;
			gameState = nextGameState;
			nextGameState = -1;
		}
        if (magardid != -1){
			subHerbesForMagic(mag);

			game_vars[9] -= qm;

			initParticles(charParams[selectedEnemy][0] + (spriteWidth[charParams[selectedEnemy][5]] >> 1) -  xScroll, charParams[selectedEnemy][1] + (charParams[selectedEnemy][11] >> 1) - yScroll + yOffset, magardid, 1, 36);
            if ((afterAnimTrigger == 0) && (param != 32))
            {
                if (actualMap == 13) afterAnimTrigger = 8;
            }
        }
    }
	private void subHerbesForMagic(int mag){
		byte spellherbes = (((byte[])oMagic[4])[mag]);
		for (int j=0; j<8; j++){
			if ((spellherbes & 1<<j) != 0){
				game_vars[herbes[j]]--;
			}
		}
	}
	private boolean useInventory(int a){
		String msg = "This item can't be used here.";
		switch (a){

			case 22:
				if (nextGameState == 2){
					subState = 22;
				}else {
                    msg = "Your current position is " + (((charParams[0][0]+8)>>4)) + " - " + ((charParams[0][1]+24)>>4) + ".";
                }
				break;
			case 33:	subState = 22;	break;
			case 34:    subState = 22;  break;
			case 35:
				{
					int diff = Math.abs(random.nextInt()%50) + 50;
					int amax = getMaxVitality();
					game_vars[8] += diff;
					if (game_vars[8] > amax) game_vars[8] = amax;
				}
				game_vars[35]--;
				msg = "New vitality flows through your body.";
				break;
			case 36:	subState = 22;	break;
			case 43:
				if (nextGameState == 2){
					msg = "You sing a cheerful tune for your enemies, but they are not impressed.";
				}else if (nextGameState == 1){
					msg = "You sing a cheerful tune.";
				}
				break;
			case 45:	subState = 22;	break;
			case 47:    subState = 22;  break;
			case 50:
				if (actualMap != 0)
				{
					subState = 22;
					break;
				}
				if (actualVehicle == 0) {

					initHorse();
					actualVehicle = 1;
					return false;
                }else {
                    msg = "You are already mounted on the horse";
                }
				break;
			case 51:    subState = 22;  break;
			case 54:
				if (nextGameState == 2){
					subState = 22;
				}else {
					if (actualMap == 0){
						if (actualVehicle != 2)
                        {
                            int ship = findShip();
							if (isInRange(0, ship, 8))
                            {
								initShip(false,false);
								actualVehicle = 2;
								return false;
							}else {
                                msg = "The ship is nowhere to be seen";
                            }
						}else {
                            msg = "You are already on board the ship";
                        }
					}
				}
				break;
			case 55:	subState = 22;	break;
			case 56:	subState = 22;	break;
			case 57:
				if (nextGameState == 2){
					subState = 22;
				}else{
					lightDuration = -1;
					msg = "You activate the magic lamp.";
				}
				break;
			case 59:
			case 60:
                if (nextGameState == 2){
					subState = 22;
				}else{
					int solution = solveTrap(-1);
					if (solution == 0){
						msg = "There are no traps nearby.";
						subState = 22;
					}else if (solution == 4){
						msg = "You don't have the ability to disarm traps.";
						subState = 22;
					}else if (solution == 3){
						msg = "You have no trap set.";
						subState = 22;
					}else if (solution == 1){
						return true;
					} else {
						return false;
					}
				}
				break;

			case 61:
				if ((nextGameState == 2) || (!isDungeonMap))
                {
                    subState = 22;
				}else {
                    if (( actualMap >= 6) && (actualMap <= 9) )
                    {
                        actualMap = 6;
                        warpToMap(6, true);
                    } else if ((actualMap == 10) || (actualMap == 11))
                    {
                        actualMap = 10;
                        warpToMap(5, true);
                    }

                    game_vars[61]--;
                    msg = "The wings carried you out of the cave.";
				}
				break;
			case 62:
				{
					int amax = getMaxAstralEnergy();
					game_vars[9] += 15;
					if (game_vars[9] > amax) game_vars[9] = amax;
				}
				game_vars[62]--;
				msg = "New energy boosts your spirit.";
				break;
			case 63:
				if (nextGameState == 2){
					activatePotion(1);
					game_vars[63]--;
					msg = "You feel that the world around you is slowing down...";
				}else {
					subState = 22;
				}
				break;
			case 64:	subState = 22;	break;
			case 65:	subState = 22;	break;
			case 66:	subState = 22;	break;
			case 67:	subState = 22;	break;
			case 68:	subState = 22;	break;
			case 89:
				if (nextGameState == 1){
					lightDuration = 16800;
					msg = "You light a torch.";
					game_vars[89]--;
				}else {
                    subState = 22;
                }
				break;
			case 90:
				if (nextGameState == 2){
					activatePotion(2);
					game_vars[90]--;
					msg = "A feeling of strength flows through your body...";
				}else{
					subState = 22;
				}
				break;
			case 91:
				if (nextGameState == 2){
					activatePotion(4);
					game_vars[91]--;
					msg = "You feel less vulnerable...";
				}else {
					subState = 22;
				}
				break;
			case 92:
				game_vars[10] = 0;
				game_vars[92]--;
				msg = "You feel the poison leaving your body...";
				break;
		}
		initTextBox(msg);

		return false;
	}

    private void activatePotion(int i){
        currentPotion |= i;
        switch (i) {
			case 1:	potionDuration[0] = 4; speedRounds = -1; break;
			case 2:	potionDuration[1] = 7; break;
			case 4: potionDuration[2] = 7; break;
		}
    }
    private void resetAllPotions(){
        for (int a=0; a<3; a++){
            potionDuration[a] = 0;
        }
		currentPotion = 0;
    }

    private void consumePotions(){
		for (int i=0; i<3; i++){
			if ((currentPotion & 1<<i) != 0){
                potionDuration[i]--;
                if (potionDuration[i] <= 0){
                    currentPotion -= 1<<i;
                }
			}
		}
    }
    private boolean isPotionActive(int pot){
        if ((currentPotion & pot) == 0) return false;
        for (int i=0; i<3; i++){
            if (((1<<i) & pot) != pot) continue;
            if (potionDuration[i] > 0) return true;
        }
        return false;
    }

    private int getInventorySize(Object[] liste, int a){
		int out = 0;
		for (int i=0; i<a; i++){
			byte magicVar = ((byte[])liste[1])[i];
            if ((magicVar == -1) || (game_vars[magicVar] > 0)) out++;
		}
		return out;
	}
    private void initInventoryChoice(int size){
		if (size==0){
            actualChoiceBox = null;
            showChoiceBox = true;
            return;
		}
        actualChoiceBox = new String[size];
        actualChoiceBoxGreyout = new boolean[size];
        inventoryValues = new int[size];
        inventoryDescription = new String[size];

        actualChoice = 0;
        showChoiceBox = true;
    }

	private int getEnemyParam(Object[] config, int param, int i){
		int out = 0;
		try {
			switch(param){
				case 1: out = ((byte[])config[1])[i] & 0x0F; break;
				case 2: out = ((byte[])config[2])[i]; break;
				case 3: out = ((short[])config[3])[i]; break;
				case 4: out = ((byte[])config[4])[i]; break;
				case 5: out = ((byte[])config[5])[i]; break;
				case 6: out = ((byte[])config[6])[i]; break;
				case 7: out = ((byte[])config[7])[i]; break;
				case 8: out = ((byte[])config[8])[i]; break;
				case 9: out = ((byte[])config[9])[i]; break;
                case 11: out = ((byte[])config[11])[i]; break;
				case 12: out = ((short[])config[12])[i]; break;
				case 13: out = (((byte[])config[1])[i] >>4) & 0x0F; break;
				case 14: out = ( ((byte[])config[10])[i]     ) &1; break;
				case 15: out = ((((byte[])config[10])[i] >>1)) &1; break;
				case 16: out = ((((byte[])config[10])[i] >>2)) &1; break;
				case 17: out = ((((byte[])config[10])[i] >>3)) &1; break;
			}
		}catch (Exception ex){
		}
		return out;
	}

    private void calcParams(){
		if (Math.abs(random.nextInt()) % 2 == 0){
			game_vars[5] += 5;
		}else {
			game_vars[6] += 5;
		}
        int a =  Math.abs(random.nextInt()) % 4;
		game_vars[mapCharAttributes(a)] = 10;

		while (tempVar1 > 0){
			a =  Math.abs(random.nextInt()) % 4;
			if (game_vars[mapCharAttributes(a)] < 50){
				game_vars[mapCharAttributes(a)]++;
				tempVar1--;
			}
		}

		game_vars[5] += (game_vars[3] / 2);
		game_vars[6] += (game_vars[4] / 2);
    }
    private int mapCharAttributes(int i){
		int out = 0;

		if ((gameState == 18) && (actualChoiceBox.length == 2)){
			switch(i){
				case 0: out = 5; break;
				case 1: out = 6; break;
			}
		}else {
			switch(i)
            {
				case 0: out = 2; break;
				case 1: out = 27; break;
				case 2: out = 4; break;
				case 3: out = 3; break;
			}
		}
		return out;
	}

    private Image getBlackTile(){
		Image ret = Image.createImage(16,16);
		Graphics g = ret.getGraphics();
		g.setColor(0x000000);
		g.fillRect(0,0,16,16);
		return ret;
	}

	private void loadWalkMap(String datapath){
		try {
			// erster Durchlauf: nur die Dateigröße ermitteln
			InputStream fin = getClass().getResourceAsStream(datapath);
			byte[] walkmap_c = new byte[1024];
			int i =0;
			for (;;){

				int c = fin.read(walkmap_c);
				if (c > -1) i+=c;
				if (c==-1) break;
			}
			fin.close();
			fin = getClass().getResourceAsStream(datapath);

			// jedes Byte enthält zwei 4-Bit-Einträge
			walkMap = new byte[i*2];
			i =0;
			for (;;){
				int j = fin.read();
				if (j == -1) break;
				walkMap[i++] = (byte)(j>>4);
				walkMap[i++] = (byte)(j&15);
				j = 0;
			}
			fin.close();
		}catch (Exception ex){}
	}

    private Image loadImage(String path){
		Image bg = null;

		try {
			bg = Image.createImage(path);
		}catch (Exception ex){
			showAlert("Error loading " + path);
		}
		return bg;
	}

	private byte[][] loadFont(String path){
		byte[][] font = null;
		InputStream fin = null;
		DataInputStream fin2 = null;
		try {
			fin = getClass().getResourceAsStream(path);
			fin2 = new DataInputStream(fin);
		}catch (Exception ex){
			showAlert("Fehler beim Öffnen von Fontdatei");
		}

		try {
			int strSizaData = (int)fin2.readShort();
			strSizaData /= 3;
			font = new byte[strSizaData][3];

			for (int i =0; i< strSizaData; i++){
				for (int j=0; j<3; j++){
					font[i][j] = fin2.readByte();
				}
			}
			fin.close();
		}catch (Exception ex){
			showAlert("Fehler beim Lesen von FontDatei");

		}

		return font;
	}

    private Image loadFontImage(String path, int r, int g, int b){

        InputStream fin = null;
		DataInputStream fin2 = null;
		try {
			fin = getClass().getResourceAsStream(path);
			fin2 = new DataInputStream(fin);
			int strSizaData = (int)fin2.readShort();
			for(long i=0; i<strSizaData; i += fin2.skip(strSizaData - i));
			
		}catch (Exception ex){
		}

		int gesamtSyzeOfData = 0;
		byte[] message = null;
		try {
			gesamtSyzeOfData = fin2.readInt();
			message = new byte[gesamtSyzeOfData];
			fin2.readFully(message);
			fin.close();
		}catch (Exception ex){}

		// PLTE-Chunk suchen, erste Palettenfarbe ersetzen und die Chunk-CRC neu berechnen
		int i = -1;
		boolean sucss = false;
		while (sucss == false && i < gesamtSyzeOfData - 4){
			i++;
			if (!((message[i] == 80) && (message[i+1] == 76) && (message[i+2] == 84) && (message[i+3] == 69))) continue;
			message[i+4] = (byte)r;
			message[i+5] = (byte)g;
			message[i+6] = (byte)b;
			sucss = true;
		}
		if (sucss){
			resetCRC32();
			long result = updateCRC32(message, i, 10);

			message[10+i  ] = (byte)((result>>24) & 0xFF);
			message[10+i+1] = (byte)((result>>16) & 0xFF);
			message[10+i+2] = (byte)((result>>8) & 0xFF);
			message[10+i+3] = (byte)(result & 0xFF);

		}
		Image a = null;
		if (message != null) a = Image.createImage(message, 0, gesamtSyzeOfData);
		return a;
    }
private int adler32(byte[] buf, int off, int len) {
		final int BASE = 65521;
		int s1 = 1, s2 = 0;

		int k = 0;
		while (k < len) {
			s1 = (s1 + buf[k+off]) % BASE;
			s2 = (s2 + s1    ) % BASE;
			k += 1;
		}
		return (s2 << 16) + s1;
	}

    private void drawPossiblyAnimatedTile(int tileID, int i, int j, Image q, Graphics g){
        int anitileid = tileID;
		if (actualMap == 0 && univAnimPhase == 0) anitileid = mapAnimTile(tileID);
		drawTile(anitileid, i, j, q, g);
    }

    private void drawDarkness(Graphics g){
        g.setColor(0x000000);
		g.setClip(0,0,240,320);
		g.fillRect(0,0,240,320);
	}

   private void drawTitlePic(Graphics g){
		if (titlePic == null) return;
		int i = 0; int j = 0;
        g.setClip(i,j,240,320);
		g.setColor(0x000000);
		g.fillRect(i,j,240,320);
        g.drawImage(titlePic, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
    }

}
