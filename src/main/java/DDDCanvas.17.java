import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

class DDDCanvas extends FullCanvas implements Runnable {

	Random random = null;

	private int gameState = 0;
	private int nextGameState = 0;

	private byte levelMap[][];
	private int actualMap = -1;
	private int charParams[][] = new int[200][];
	private int attributeAttackDefense = 0;
	private int attributeSkills = 0;

	private int firstPointer;
	private int lastPointer;

	private int actualNpcId = 0;
	private int tradingNpcId = 0;
	private boolean npcLeft = false;
	private boolean endOfGame = false;

	private int lightDuration = 0;

	static byte[][] byteCode = new byte[132][];
	static int commandInterator = 0;

	static int[] game_vars = new int[96];
	static String[] dialogtext = new String[849];

	static boolean jumpedOut = false;
	static boolean tradeMode = false;
	static String tempGoods = null;
	static int tempPrice = 0;
	static int tempInventory = 0;
	static boolean subTalk = false;

	private String[] actualChoiceBox = null;
	private boolean[] actualChoiceBoxGreyout = null;
	private int[] inventoryValues = null;

	private int tempVar1 = 0;
	private int tempVar2 = 0;
	private int tempVar3 = 0;
	private int tempVar4 = 0;

	private String loadTextFile(String file) {
		InputStreamReader in = null;
		final String path = "/";
		String result = "";
		char[] ch = new char[1000];
		String temp = "";
		int count = 0;

		try {
			in = new InputStreamReader(getClass().getResourceAsStream(path + file));
			while (count != -1) {
				count = in.read(ch, 0, ch.length);
				if (count > 0) {
					temp = new String(ch, 0, count);
					result += temp;
				}
			}
		} catch (Exception e) {
		}
		try {
			in.close();
		} catch (IOException e) {
		}
		return result;
	}

	private void loadByteCode() {
		DataInputStream in = null;
		int lineCount = 0;
		int lineNum = 0;
		byte temp[] = new byte[1000];
		int tempCount = 0;

		try {
			in = new DataInputStream(getClass().getResourceAsStream("/bytecode.dat"));

			for (;;) {
				byte currentByte = in.readByte();
				int command = getCommand(currentByte);

				lineCount++;

				switch (command) {
					case 0:
						in.readByte();
						if (tempCount != 0) {
							final byte[] lineOfCode = new byte[tempCount];
							System.arraycopy(temp, 0, lineOfCode, 0, tempCount);
							byteCode[lineNum++] = lineOfCode;
						}
						tempCount = 0;
						break;
					case 1:
						temp[tempCount++] = currentByte;
						break;
					case 2:
						temp[tempCount++] = currentByte;
						break;
					case 3:
						final byte read = in.readByte();
						temp[tempCount++] = currentByte;
						temp[tempCount++] = read;
						if (read == -1) {
							if ((currentByte & 0x2) == 0x2) {
								temp[tempCount++] = in.readByte();
							} else if ((currentByte & 0x1) == 0x1) {
								temp[tempCount++] = in.readByte();
								temp[tempCount++] = in.readByte();
								final byte subLength = in.readByte();
								temp[tempCount++] = subLength;
								for (int i = 0; i < subLength * 2; i++) {
									temp[tempCount++] = in.readByte();
								}
							}
						}
						break;
					case 4:
						temp[tempCount++] = currentByte;
						temp[tempCount++] = in.readByte();
						final byte length = in.readByte();
						temp[tempCount++] = length;
						for (int i = 0; i < length * 2; i++) {
							temp[tempCount++] = in.readByte();
						}
						break;
					case 5:
						temp[tempCount++] = currentByte;
						temp[tempCount++] = in.readByte();
						break;
					case 6:
						temp[tempCount++] = currentByte;
						temp[tempCount++] = in.readByte();
						break;
					case 7:
						temp[tempCount++] = currentByte;
						break;
				}
			}
		} catch (EOFException e) {
			byteCode[lineNum++] = temp;
		} catch (IOException io) {
		} catch (ArrayIndexOutOfBoundsException noArg) {
		}

		try {
			in.close();
		} catch (IOException e) {
		}
	}

	private int getCommand() {
		try {
			return ((byteCode[actualNpcId][commandInterator] & 0xFF) >> 5);
		} catch (Exception e) {
			return -1;
		}
	}

	private int getCommand(byte line) {
		return ((line & 0xFF) >> 5);
	}

	private Object execFunction(int funcNum, short[] args) {
		Object result = null;
		boolean condition = false;

		switch (funcNum) {
			case 0: //regeneration

				if (args.length == 0) {
					result = Integer.toString(priceOfRegeneration());
				} else if (args[0] == 18) {
					result = new Boolean(game_vars[23] >= priceOfRegeneration());
				} else if (args[0] == 19) {
					game_vars[23] = game_vars[23] - priceOfRegeneration();
					game_vars[8] = getMaxVitality();
					game_vars[9] = getMaxAstralEnergy();
				} else if (args[0] == 17) {
					game_vars[8] = getMaxVitality();
					game_vars[9] = getMaxAstralEnergy();
				}
				break;

			case 1: //detox

				if (args.length == 0) {
					result = Integer.toString(priceOfDetox());
				} else if (args[0] == 18) {
					result = new Boolean(game_vars[23] >= priceOfDetox());
				} else if (args[0] == 19) {
					game_vars[23] = game_vars[23] - priceOfDetox();
					game_vars[10] = 0;
				} else if (args[0] == 17) {
					game_vars[10] = 0;
				}
				break;

			case 2: //checking for attributes

				if (game_vars[args[0]] >= args[1]) {
					result = new Boolean(true);
				} else {
					result = new Boolean(false);
				}
				break;

			case 3: //checking for injuries

				if (game_vars[8] < getMaxVitality()) {
					result = new Boolean(true);
				} else {
					result = new Boolean(false);
				}
				break;

			case 4: //getting lunch

				if (args.length == 1) {
					result = Integer.toString(priceForLunch(args[0]));
				} else if (args[1] == 18) {
					result = new Boolean(game_vars[23] >= priceForLunch(args[0]));
				} else if (args[1] == 19) {
					game_vars[23] = game_vars[23] - priceForLunch(args[0]);
				}
				break;

			case 5: //user carries as many items as possible?

				if (args[0] == 0x53) {
					condition = (game_vars[tempInventory] >= 99) && (!isConditionSet(0));

					if (condition == true) {
						result = new Boolean(true);
					} else {
						result = new Boolean(false);
					}
				} else if (game_vars[args[0]] >= 99) {
					result = new Boolean(true);
				} else {
					result = new Boolean(false);
				}

				break;

			case 6: //add to variable
				if (args[0] == 23) { // money is capped at 100000
					if ((game_vars[args[0]] + args[1]) > 100000) {
						game_vars[args[0]] = 100000;
					} else {
						game_vars[args[0]] += args[1];
					}
				} else if (args[0] == 0x00) {
					addToExperience(args[1]);
				} else {
					game_vars[args[0]] += args[1];
				}
				break;

			case 7: //check for question

				if (game_vars[args[0]] != 0) {
					result = new Boolean(true);
				} else {
					result = new Boolean(false);
				}
				break;

			case 8: //get rank name
				result = getNameFromRank(game_vars[1]);
				break;

			case 9: //gets new rank

				if (newRank() == true) {
					game_vars[1] = getRank();
					String message = "I've heard of your deeds. You are now a " + getNameFromRank(game_vars[1]) + " in my army.";
					// last level not reached yet?
					if (game_vars[13] < 33) {
						message += " Go now and continue your adventures! ";
					} else {
						message += " Try to gain more experience! ";
					}
					result = message;
				}
				break;

			case 10: //check for pending attributes

				if ((attributeSkills > 0) || (attributeAttackDefense > 0)) {
					result = new Boolean(true);
				} else {
					result = new Boolean(false);
				}
				break;

			case 11: //end game

				npcLeft = true;
				result = "_stop_";
				endOfGame = true;
				break;

			case 12: //start training

				gameState = 18;

				if (args[0] == 24) {
					actualChoiceBox = possibleAnswers[6];
					tempVar1 = attributeAttackDefense;
					tempVar4 = 0;
					inventoryValues = new int[2];
					for (int i = 0; i < 2; i++) {
						inventoryValues[i] = game_vars[mapCharAttributes(i)];
					}
				} else if (args[0] == 25) {
					actualChoiceBox = possibleAnswers[5];
					tempVar1 = attributeSkills;
					tempVar4 = 1;
					inventoryValues = new int[4];
					for (int i = 0; i < 4; i++) {
						inventoryValues[i] = game_vars[mapCharAttributes(i)];
					}
				}

				tempVar3 = -1;
				actualChoiceBoxGreyout = null;
				tempVar2 = 0;
				result = "_train_";
				npcLeft = true;
				break;

			case 13: //remove npc
				npcLeft = true;
				result = "_stop_";
				break;

			case 14:
			case 16: //add to inventory

				if (args[0] == 0x53) {
					if (isConditionSet(0)) {
						game_vars[tempInventory]--; // remove item
					} else {
						game_vars[tempInventory]++; // add item
					}
				} else {
					game_vars[args[0]]++;
				}
				break;

			case 15: //give way to guard

				guardStepAside();
				break;

			case 17: //interpret the line at an answer position

				int temp = commandInterator;
				gotoAnswerPos(args[0]);
				result = interpreteLine();
				jumpedOut = true;
				commandInterator = temp;
				break;

			case 18: //inventory

				subTalk = true;
				tradingNpcId = actualNpcId;
				talkToNpc(131, true);
				result = "_trade_";
				break;

			case 20: //trade

				game_vars[11] = args[0];
				tradeMode = true;
				tradingNpcId = actualNpcId;

				if (args[2] == 40) {
					setCondition(0); // sell mode
				}

				if (args[1] == 41) {
					talkToNpc(127, true);
				} else if (args[1] == 38) {
					talkToNpc(128, true);
				} else if (args[1] == 44) {
					talkToNpc(129, true);
				} else if (args[1] == 58) {
					talkToNpc(130, true);
				}

				result = "_trade_";

				break;

			case 21: //check for goods & price

				if (args.length < 2) {
					result = Integer.toString(priceForGoods(args[0]));
				} else if ((args[0] == 0x46) && (args.length < 3)) {
					result = Integer.toString(priceForTradegoods(args[1]));
				} else if ((args[0] == 0x46) && (args[1] == 18)) {
					result = new Boolean(game_vars[23] >= priceForTradegoods(args[2]) | isConditionSet(0));
				} else if ((args[0] == 0x46) && (args[1] == 19)) {
					if (isConditionSet(0)) {
						game_vars[23] = game_vars[23] + priceForTradegoods(args[2]);
					} else {
						game_vars[23] = game_vars[23] - priceForTradegoods(args[2]);
					}
				} else {
					if (args[1] == 18) {
						result = new Boolean(game_vars[23] >= priceForGoods(args[0]));
					} else if (args[1] == 19) {
						game_vars[23] = game_vars[23] - priceForGoods(args[0]);
					}
				}
				break;

			case 22: //back to travel
				nextGameState = 23;
				npcLeft = true;
				result = "_stop_";
				break;

			case 23: //random numbers

				if (args.length == 0) {
					game_vars[12] = (Math.abs(random.nextInt() % 100));
				} else if (args.length == 1) {
					result = new Boolean(game_vars[12] > game_vars[args[0]]);
				} else if (args.length == 2) {
					game_vars[12] = (Math.abs(random.nextInt() % (args[1] - 1)) + 2);
					game_vars[args[0]] -= game_vars[12];
					if (game_vars[args[0]] < 0) {
						game_vars[args[0]] = 0;
					}
				}
				break;

			case 24: //reset light duration

				lightDuration = 0;
				break;

			case 25: //read game_var <Integer>

				result = new Integer(game_vars[args[0]]);
				break;

			case 26: //write to variable

				game_vars[args[0]] = args[1];
				break;

			case 27: //trade: define goods, buy price, variable where to add it to

				tempGoods = dialogtext[args[0]];
				tempPrice = priceForTradegoods(args[1]);
				tempInventory = args[2];
				break;

			case 28: //check for tradegoods type

				if ((game_vars[11] == args[0]) | isConditionSet(0)) { // sell or buy?
					result = new Boolean(true);
				} else {
					result = new Boolean(false);
				}
				break;

			case 29: //trade: ask for buying or selling

				String goods = tempGoods + " for " + tempPrice;
				if (isConditionSet(0)) {
					result = "Sell " + goods + "?";
				} else {
					result = "Buy " + goods + "?";
				}
				break;

			case 30: //trade: check or change attributes

				if (args[0] == 18) {
					result = new Boolean(game_vars[23] >= tempPrice | isConditionSet(0));
				} else if (args[0] == 19) {
					if (isConditionSet(0)) {
						game_vars[23] = game_vars[23] + tempPrice;
					} else {
						game_vars[23] = game_vars[23] - tempPrice;
					}
				}
				break;

			case 31: //add random amount to variable

				final int dcg = (Math.abs(random.nextInt() % args[1]) + 1);
				game_vars[args[0]] += dcg;
				break;

			case 32: // dealer's game
				result = dealersGame();
				break;
		}

		return result;
	}

	private String dealersGame() {
		// reached exactly 13?
		if (game_vars[94] == 13) {
			game_vars[23] += game_vars[93] * 2;

			// won by holding devil?
			if (game_vars[95] == 2) {
				return "You have a 'devil'!";
			}
			// no, simply reached exactly 13
			return "You have exactly 13, so you have won.";
		}

		// total > 13? then the player has lost
		if (game_vars[94] > 13) {
			return "Your cards add up to more than 13, so you have lost.";
		}

		// else: here, the player holds less than 13, so let the dealer do its job:

		// card values within the range of 1..7
		int dealerRandomNumber = Math.abs(random.nextInt() % 7) + 1;
		int dealerTotal = dealerRandomNumber + (Math.abs(random.nextInt() % 7) + 1);
		// if the dealer holds less than 10, he takes another card (at most four cards)
		for (int i = 2; i < 4 && dealerTotal < 10; i++) {
			dealerTotal += Math.abs(random.nextInt() % 7) + 1;
		}

		// calculate "distance" to 13
		dealerRandomNumber = Math.abs(13 - dealerTotal);
		int playerRandomNumber = Math.abs(13 - game_vars[94]);

		// create message
		String message = "I have " + dealerTotal + " and you have " + game_vars[94] + ". ";

		// the dealer is not over 13 and at least as close to 13 as the player?
		if ((playerRandomNumber >= dealerRandomNumber) && (dealerTotal <= 13)) {
			message += "You've lost.";
		} else {
			game_vars[23] += game_vars[93] * 2;
			message += "You've won.";
		}
		return message;
	}

	private void guardStepAside() {
		int ptr = firstPointer;
		int guard1 = -1;
		int guard2 = -1;

		while (ptr != -1 && guard2 == -1) {
			final int type = charParams[ptr][5];
			if (type >= 22 && type < 100) {
				if (charParams[ptr][12] == 65) {
					if (guard1 == -1) {
						guard1 = ptr;
					} else if (guard2 == -1) {
						guard2 = ptr;
						break;
					}
				}
			}

			if (ptr != lastPointer) {
				ptr = charParams[ptr][9];
			} else {
				ptr = -1;
			}
		}
		if (guard1 != -1) {
			charParams[guard1][1] -= 16;
			charParams[guard1][0] += 16 + 16;
			checkYPosInCharList(guard1);
		}
		if (guard2 != -1) {
			charParams[guard2][1] += 16;
			charParams[guard2][0] += 16 + 16;
			checkYPosInCharList(guard2);
		}
	}

	private boolean doublePrices() {
		return ((isConditionSet(0) == false) && (isConditionSet(1281)) && (actualMap == 5));
	}

	private void hideMubrak()
	{
		final int startInvisible = 176;
		final int endInvisible = 188;
		final int empty = -108;

		if (actualMap != 0) {
			return;
		}

		for (int x = startInvisible; x < endInvisible; x++) {
			for (int y = 5; y < 22; y++) {
				levelMap[y][x] = empty;
			}
		}
	}

	private int priceForLunch(int item) {
		final int gameLevelInMeters = game_vars[2] / 5;
		int price = 0;

		if (item == 20) {
			price = 45 - gameLevelInMeters;
		} else if (item == 46) {
			price = 15 - gameLevelInMeters * 2 / 3;
		} else if (item == 49) {
			price = 14 - gameLevelInMeters * 10 / 16;
		} else if (item == 53) {
			price = 16 - gameLevelInMeters * 2 / 3;
		}

		if (doublePrices()) {
			price *= 2;
		}
		return price;
	}

	private int priceForTradegoods(int basicPrice) {
		int price = 0;
		final int prestige = game_vars[2];

		if (isConditionSet(0)) {
			// selling: half of the basic price, raised by prestige
			price = basicPrice / 2;
			price += price * prestige / 200;
		} else {
			price = basicPrice - basicPrice * prestige / 200;
			if (doublePrices()) {
				price *= 2;
			}
		}
		if (price <= 0) {
			price = 1;
		}

		return price;
	}

	private int priceForGoods(int merchandise) {
		int price = 0;
		final int gameLevelInMeters = game_vars[2];

		if (merchandise == 50) {
			price = 100 - gameLevelInMeters * 2;
		} else if (merchandise == 22) {
			price = 250 - gameLevelInMeters * 2;
		}
		if (doublePrices()) {
			price *= 2;
		}
		return price;
	}

	private int priceOfRegeneration() {
		final int maxVitality = getMaxVitality();
		final int vitality = game_vars[8];
		int price = (maxVitality - vitality) * 2 / 10;

		price = price - price * game_vars[2] / 200;
		if (price < 10) {
			price = 10;
		}

		if (doublePrices()) {
			price *= 2;
		}
		return price;
	}

	private int priceOfDetox() {
		int price = game_vars[10];

		price = price * 4 - game_vars[2] / 5;
		if (price < 2) {
			price = 2;
		}

		if (doublePrices()) {
			price *= 2;
		}
		return price;
	}

	private String getNameFromRank(int rankId) {
		if (rankId == 0) {
			rankId++;
		}
		return rankNames[rankId - 1];
	}

	private boolean newRank() {
		final int rankDifference = getRank();
		return rankDifference > game_vars[1];
	}

	private int getRank() {
		final int playedCampaign = game_vars[13];
		int rank = 0;

		if (playedCampaign == 1) {
			rank = 1;
		} else if ((playedCampaign >= 2) && (playedCampaign < 5)) {
			rank = 2;
		} else {
			rank = (playedCampaign / 5) + 2;
		}

		return rank;
	}

	private int getNewLevel(int ep) {
		if (game_vars[13] >= 33) {
			return 33;    // LAST LEVEL reached already?
		}
		int ep_sum = ep;
		int level = 1;
		int sum = 0;
		int nextStep = 0;

		while ((sum <= ep_sum) && (nextStep <= 400)) {
			level++;
			nextStep = (((level - 2) / 5) + 1) * 20;
			sum += nextStep;
		}

		if (level > 0)
			level--;

		return (level);
	}

	private int getEpForThisLevel() {
		final int myEp = game_vars[0];
		final int myLevel = game_vars[13];

		int newLevel = 1;
		int epSum = 0;
		int epNext = 0;

		while ((newLevel < myLevel) && (epNext <= 400)) {
			newLevel++;
			epNext = (((newLevel - 2) / 5) + 1) * 20;
			epSum += epNext;
		}

		return (epSum);
	}

	private int getEpForNextLevel() {
		final int newEp = game_vars[0];
		int newLevel = 1;
		int epSum = 0;
		int epNext = 0;

		while ((epSum <= newEp) && (epNext <= 400)) {
			newLevel++;
			epNext = (((newLevel - 2) / 5) + 1) * 20;
			epSum += epNext;
		}

		return (epSum - newEp);
	}

	private int getEpSumForNextLevel() {
		if (game_vars[13] >= 33) {
			return 2380;
		}
		int current_ep = game_vars[0];
		int new_level = 1;
		int ep_sum = 0;
		int nextStep = 0;

		while ((ep_sum <= current_ep) && (nextStep <= 400)) {
			new_level++;
			nextStep = (((new_level - 2) / 5) + 1) * 20;
			ep_sum += nextStep;
		}
		return (ep_sum);
	}

	private int getMaxVitality() {
		final int level = game_vars[13];

		int vitality = level * 9 + 90;
		return vitality;
	}

	private int getMaxAstralEnergy() {
		int temp = 0;

		if (game_vars[13] > 1)
			temp = game_vars[13] * 5;

		return temp;
	}

	private boolean isTempConditionSet() {
		return (isConditionSet(1024) | isConditionSet(1280) | isConditionSet(1536) | isConditionSet(257) | isConditionSet(768));
	}

	private void resetCondition(int no) {
		resetCondition((no >> 8) & 0xFF, no & 0xFF);
	}

	private void setCondition(int no) {
		setCondition((no >> 8) & 0xFF, no & 0xFF);
	}

	private void resetTempConditions() {
		resetCondition(1024);
		resetCondition(1280);
		resetCondition(1536);
		resetCondition(257);
		resetCondition(768);
	}

	private boolean isTempCondition() {
		final int condition = ((byteCode[actualNpcId][commandInterator] & 0x07) << 8) | byteCode[actualNpcId][commandInterator + 1];

		return ((condition == 1024) || (condition == 1280) || (condition == 1536) || (condition == 257) || (condition == 768));
	}

	private boolean isConditionSet(int no) {
		return checkCondition((no >> 8) & 0xFF, no & 0xFF);
	}

	private boolean solveConditions(boolean checkFunctions) // returns true if the condition(s) is / are true and false if not
	{
		boolean solved = true;
		boolean negation;
		byte info;
		byte conditionNum;

		int counter = 0;
		boolean solvedTempCondition = false;

		while (getCommand() == 0x03) {
			counter++;

			if (isTempCondition() == true) {
				solvedTempCondition = true;
			}

			info = byteCode[actualNpcId][commandInterator++];
			conditionNum = byteCode[actualNpcId][commandInterator++];

			negation = false;
			if ((info & 0x10) != 0) {
				negation = true;
			}

			if ((conditionNum & 0xFF) == 0xFF) { // special condition
				if ((info & 0x2) == 0x2) { // former question solved?
					final byte number = byteCode[actualNpcId][commandInterator++];
					if (getFormerQuestionFlag(actualNpcId, number) == false) {
						if (negation == false) {
							solved = false;
						}
					} else {
						if (negation == true) {
							solved = false;
						}
					}
				} else if (((info & 0x1) == 0x1) && (checkFunctions == true)) { // function solved?
					final Boolean returnValue = (Boolean) solveFunction(getFunctionNum());
					if (new Boolean(true).equals(returnValue) == false) {
						if (negation == false) {
							solved = false;
						}
					} else {
						if (negation == true) {
							solved = false;
						}
					}
				}
			} else { // normal condition
				if (checkCondition(info & 0xF, conditionNum) == false) {
					if (negation == false) {
						solved = false;
					}
				} else {
					if (negation == true) {
						solved = false;
					}
				}
			}
		}

		if (isTempConditionSet() && (solvedTempCondition == false)) {
			solved = false;
		}

		return solved;
	}

	private int getFunctionNum() { // this function handles the extraction of the functionNumber
		return (((byteCode[actualNpcId][commandInterator++] & 0x1F) << 8) | (byteCode[actualNpcId][commandInterator++] & 0xFF));
	}

	private Object solveFunction(int functionNum) {
		byte amountParams = byteCode[actualNpcId][commandInterator++];
		short[] params = new short[amountParams];

		for (int i = 0; i < amountParams; i++) {
			params[i] = (short) (((byteCode[actualNpcId][commandInterator++] & 0xFF) << 8)
					| (byteCode[actualNpcId][commandInterator++] & 0xFF));
		}

		return execFunction(functionNum, params);
	}

	private int getQuestionOrAnswerNum(int temp) {
		return (temp & 0x1F);
	}

	private String getSayText() {
		byte temp = byteCode[actualNpcId][commandInterator++];
		int lineNum = (byteCode[actualNpcId][commandInterator++] & 0xFF) | ((temp & 0x1F) << 8);

		return dialogtext[lineNum];
	}
}
