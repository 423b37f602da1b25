import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

class DDDCanvas extends FullCanvas implements Runnable {
	Random random = null;
	private int gameState = 0; // 2 for example means Fight Game State
	private int nextSubState = 0;
	private int subState = 0;
	private byte[][] levelMap;
	private int xScroll = 0;
	private int yScroll = 0;
	private int bufferXTiles;
	private int bufferYTiles;
	private int yOffset = 0;
	private int oldXPosInLevel;
	private short[][] tileMatrix;
	private short[][] animTiles;
	private int lastAnimTPointer;
	private short[][] bridgeTiles;
	private int lastBridgeTPointer;
	private int onTheMove;
	private int afterAnimTrigger = 0;
	private int pCountHit;
	private int[][] charParams = new int[200][];
	private int[] spriteWidth = new int[107];
	private int selectedEnemy = -1;
	private int lastSelectedEnemy = -1;
	private int enemyToRemove = -1;
	private int actualWeapon = 0;
	private int lastDiced = 0;
	private int fightResult = 0;
	private int eSubStrategy = 0;
	Object[] oEnemyData = null;
	Object[] oArmor = null;
	Object[] oWeapons = null;
	private boolean textBoxPrepared = false;
	private int shieldRoundsLeft = 0;
	private int dopedRoundsLeft = 0;
	private int speedRounds;
	static int[] game_vars = new int[96];
	private int blinkAnimPhase;
	private int blinkCounter;
	private int blinkIndex;
	private int poisonCount = 600;

	private void callOneShootTrigger() {
		int oldTrigger = this.afterAnimTrigger;
		switch (this.afterAnimTrigger) {
		case 1:
			handleChar(this.selectedEnemy, 0, -1, 0);
			prepareTextBox(attackHero());
			if (this.fightResult != 1 && this.fightResult != 2) {
				if (this.fightResult == 4) {
					this.afterAnimTrigger = 4;
					handleChar(0, 3, -1, 0);
					initParticles(this.charParams[0][0] + 8 - this.xScroll,
							this.charParams[0][1] + 12 - this.yScroll + this.yOffset, 4, 1, 36);
				} else if (this.fightResult == 5) {
					this.afterAnimTrigger = 4;
					handleChar(0, 3, -1, 0);
					initParticles(this.charParams[0][0] + 8 - this.xScroll,
							this.charParams[0][1] + 12 - this.yScroll + this.yOffset, 14, 1, 36);
				} else {
					handleChar(0, 3, -1, 0);
					this.afterAnimTrigger = 4;
					initParticles(this.charParams[0][0] + 8 - this.xScroll,
							this.charParams[0][1] + 12 - this.yScroll + this.yOffset, 0, 0, this.pCountHit);
				}
			} else {
				initTextBox();
				this.subState = 0;
				this.nextSubState = 10;
			}
			break;
		case 2:
			removeFromCharList(this.enemyToRemove);
			if (this.enemyToRemove == this.lastSelectedEnemy)
				this.lastSelectedEnemy = -1;
			checkFightFinished();
			if (this.textBoxPrepared)
				initTextBox();
			break;
		case 3:
			handleChar(0, 0, -1, 0);
			String msg = attackEnemy(false);
			if (this.charParams[this.selectedEnemy][13] <= 0) {
				this.afterAnimTrigger = 2;
				this.enemyToRemove = this.selectedEnemy;
			}
			if (this.subState == 17) {
				msg = msg + "\nVictory!" + getGoldString() + getExperienceString();
				if (!this.textBoxPrepared)
					removeTextBox();
			} else {
				if (this.fightResult == 3 || this.fightResult == 4) {
					int csprType = this.charParams[this.selectedEnemy][5];
					initParticles(
							this.charParams[this.selectedEnemy][0] + (this.spriteWidth[csprType] >> 1)
									- this.xScroll,
							this.charParams[this.selectedEnemy][1]
									+ (this.charParams[this.selectedEnemy][11] >> 1) - this.yScroll
									+ this.yOffset,
							getColorFromEnemyType(this.selectedEnemy), 0, getSpatterCount());
				}
				this.gameState = 2;
				this.subState = 0;
				this.nextSubState = 9;
			}
			initTextBox(msg);
			// no break: continues with the hero vitality check below
		case 4:
			if (game_vars[8] <= 0) {
				handleChar(0, 5, 0, 0);
				resetFightVars();
				this.afterAnimTrigger = 5;
				this.subState = 0;
			} else {
				handleChar(0, 0, -1, 0);
				this.subState = 0;
				this.nextSubState = 10;
				initTextBox();
			}
			break;
		case 5:
			this.gameState = 31;
			initTextBox();
			break;
		case 6:
			this.subState = 0;
			teleport(this.selectedEnemy, getTeleportDir());
			initBlinking(this.selectedEnemy);
			this.afterAnimTrigger = 7;
			// no break: continues with case 7
		case 7:
			this.subState = 0;
			this.nextSubState = 10;
			break;
		case 8:
			switchOnTheMove();
			break;
		case 9:
			this.nextSubState = 10;
			initTextBox();
			break;
		case 10:
			String sret = attackEnemy(true);
			if (this.charParams[this.selectedEnemy][13] <= 0) {
				this.afterAnimTrigger = 2;
				this.enemyToRemove = this.selectedEnemy;
			}
			this.subState = 0;
			this.nextSubState = 10;
			initTextBox(sret);
			break;
		case 11:
			handleChar(0, 0, -1, 0);
			initTextBox();
			break;
		case 12:
			handleChar(0, 0, -1, 0);
			if (this.textBoxPrepared)
				initTextBox();
			this.subState = 0;
			break;
		case 13:
			shootBullet(0, 100, this.selectedEnemy);
			handleChar(0, 0, -1, 0);
			break;
		case 14:
			trapEvaluation();
			this.subState = this.nextSubState;
			break;
		case 15:
			String txt;
			int xBrick = this.charParams[this.selectedEnemy][0] + 8 >> 4;
			int yBrick = this.charParams[this.selectedEnemy][1] + 8 >> 4;
			this.charParams[this.selectedEnemy][12] = 1;
			this.levelMap[yBrick][xBrick] = -110;
			this.oldXPosInLevel = -10;
			txt = "You have disarmed the trap";
			if (addToExperience(1) > 0)
				txt = txt + " and receive 1 EP for it.";
			else
				txt = txt + ".";
			initTextBox(txt);
			this.subState = this.nextSubState;
		}
		if (this.afterAnimTrigger == oldTrigger)
			this.afterAnimTrigger = 0;
	}

	private int getColorFromEnemyType(int iEnemyIndex) {
		int iRet;
		switch (this.charParams[iEnemyIndex][12]) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 16:
		case 17:
		case 18:
		case 19:
			iRet = 0;
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			iRet = 8;
			break;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			iRet = 20;
			break;
		case 20:
		case 21:
		case 22:
		case 23:
			iRet = 6;
			break;
		case 24:
		case 25:
		case 26:
		case 27:
			iRet = 12;
			break;
		case 28:
		case 29:
		case 30:
		case 31:
			iRet = 4;
			break;
		default:
			iRet = 0;
		}

		return iRet;
	}

	private int getColorFromFightType(int iFightType) {
		int iRet;
		switch (iFightType) {
		case 4:
			iRet = 0;
			break;
		case 8:
			iRet = 4;
			break;
		case 16:
		case 256:
			iRet = 14;
			break;
		case 32:
			iRet = 18;
			break;
		case 64:
			iRet = 10;
			break;
		case 128:
			iRet = 6;
			break;
		default:
			iRet = 0;
		}
		return iRet;
	}

	private int getBulletFromFightType(int iFightType) {
		int iRet = 100;
		if (this.charParams[this.selectedEnemy][5] == 8)
			iRet = 104;
		else if (this.charParams[this.selectedEnemy][5] == 7)
			iRet = 103;
		else if (this.charParams[this.selectedEnemy][5] == 10)
			iRet = 104;
		else
			switch (iFightType) {
			case 4:
				iRet = 102;
				break;
			case 8:
				iRet = 104;
				break;
			case 16:
				iRet = 100;
				break;
			case 32:
				iRet = 105;
				break;
			case 64:
				iRet = 103;
				break;
			case 256:
				iRet = 105;
				break;
			default:
				iRet = 100;
			}
		return iRet;
	}

	private void switchOnTheMove() {
		if (this.gameState != 2)
			return;

		switch (this.onTheMove) {
		case 1:
			if (this.shieldRoundsLeft > 0)
				this.shieldRoundsLeft--;
			if (isPotionActive(1)) {
				if (this.speedRounds < 1 && this.speedRounds > -1) {
					this.onTheMove = 1;
					this.subState = 24;
					this.speedRounds++;
					consumePotions();
					break;
				}
				if (this.speedRounds == -1) {
					this.speedRounds = 0;
				} else
					this.speedRounds = 0;
			}
			this.onTheMove = 2;
			this.subState = 9;
			consumePotions();
			break;
		case 0:
		case 2:
			if ((this.blinkIndex != -1) || (this.blinkCounter > 0)) {
				this.blinkCounter = 0;
				this.blinkIndex = -1;
				this.blinkAnimPhase = 0;
				if (this.afterAnimTrigger != 0)
					callOneShootTrigger();
			}

			if (this.dopedRoundsLeft > 0) {
				this.dopedRoundsLeft--;
				if (this.shieldRoundsLeft > 0)
					this.shieldRoundsLeft--;
				this.onTheMove = 2;
				this.subState = 9;
			} else {
				this.onTheMove = 1;
				this.subState = 24;
			}
		}
	}

	private String attackEnemy(boolean isMagic) {
		String sRet = getObjectName(this.oEnemyData, this.charParams[this.selectedEnemy][12]);
		String result = "";
		String formatedWeaponName = "";
		if (!isMagic)
			this.fightResult = checkEnemyHit();
		else {
			this.fightResult = 3;
		}
		if (this.fightResult == 1) {
			result = sRet + " was missed!";
			return result;
		}
		if (this.fightResult == 2) {
			result = sRet + " parried.";
			return result;
		}
		if (this.fightResult == 4) {
			this.charParams[this.selectedEnemy][15] += 2;
			if (this.charParams[this.selectedEnemy][15] > 9)
				this.charParams[this.selectedEnemy][15] = 9;
			result = sRet + " was poisoned!";
			return result;
		}

		String hitMsg;
		initBlinking(this.selectedEnemy);
		if (!isMagic) {
			handleEnemyHit();
			hitMsg = formatedWeaponName + getHitString();
		} else {
			hitMsg = " by magic.";
		}
		String sDamage = sRet + getEnemyDamageString();
		result = sDamage + hitMsg;
		return result;
	}

	private void checkHeroPoison() {
		int poison = game_vars[10];
		if (poison > 0) {
			String out = "Due to poison ";
			int lostVitality = Math.abs(this.random.nextInt() % poison) + 1;
			game_vars[8] -= lostVitality;
			String sPoisonOnly = out + "you've lost ";
			if (lostVitality == 1)
				sPoisonOnly = sPoisonOnly + "a vitality point";
			else {
				sPoisonOnly = sPoisonOnly + lostVitality + " vitality points";
			}
			if (game_vars[8] <= 0) {
				game_vars[8] = 0;
				handleChar(0, 5, 0, 0);
				this.afterAnimTrigger = 5;
				this.subState = 0;
				out = sPoisonOnly + " and die as a result of the poisoning.";
				initTextBox(out);
			} else {
				prepareTextBox(sPoisonOnly + ".");
				handleChar(0, 3, -1, 0);
				this.afterAnimTrigger = 11;
				this.subState = 25;
				this.nextSubState = 13;
			}
		} else {
			this.subState = 13;
		}
	}

	private String attackHero() {
		String eQual = ""
				+ getObjectName(this.oEnemyData, this.charParams[this.selectedEnemy][12]) + "";
		int damage = 0;

		this.fightResult = checkHeroHit();
		if (this.fightResult == 1) {
			return eQual + " missed " + "you.";
		}
		if (this.fightResult == 2) {
			return "You parry.";
		}
		if (this.fightResult == 4) {
			int points = game_vars[10];
			if (points < 8) {
				game_vars[10] += 1;
				this.poisonCount = 600;
			}
			return eQual + " poisoned " + "you.";
		}
		if (this.fightResult == 5) {
			if (dice(100) > game_vars[4]) {
				this.dopedRoundsLeft = (3 + dice(3));
				eQual = eQual + " stunned ";
			} else {
				eQual = eQual + " tried to stun ";
			}
			return eQual + "you.";
		}
		damage = handleHeroHit();
		eQual = eQual + getHeroDamageString(damage) + "you";
		if (this.lastDiced <= 5)
			eQual = eQual + " with a good hit.";
		else
			eQual = eQual + ".";
		this.pCountHit = getHeroSplatterCount(damage);
		return eQual;
	}

	private int dice(int limit) {
		return Math.abs(this.random.nextInt()) % limit + 1;
	}

	private int checkEnemyHit() {
		this.lastDiced = dice(100);
		if (this.lastDiced > game_vars[5]) {
			return 1;
		}
		int dex = getEnemyParam(this.oEnemyData, 9,
				this.charParams[this.selectedEnemy][12]);
		if (dice(100) <= dex)
			return 2;

		if (((byte[]) this.oWeapons[6])[this.actualWeapon] != 0) {
			return 4;
		}

		return 3;
	}

	private int checkHeroHit() {
		if (this.eSubStrategy == 8) {
			return 4;
		}
		if (this.eSubStrategy == 16) {
			return 5;
		}
		int charType = this.charParams[this.selectedEnemy][12];

		int dex = getEnemyParam(this.oEnemyData, 8, charType);
		this.lastDiced = dice(100);
		if (this.lastDiced > dex)
			return 1;
		if (dice(100) <= game_vars[6]) {
			return 2;
		}
		return 3;
	}

	private int handleEnemyHit() {
		int armor = this.charParams[this.selectedEnemy][14];
		int weaponPower = ((byte[]) this.oWeapons[3])[this.actualWeapon];
		int rollPower = weaponPower;
		if (rollPower == 0)
			rollPower = 1;
		int minimumDamage = (rollPower * 10 / 30 + 8) / 10;

		int damage = minimumDamage + Math.abs(this.random.nextInt()) % (rollPower - minimumDamage);

		int attack = 0;
		if (game_vars[3] > 55) {
			attack = (game_vars[3] - 50) / 2;
		}
		int multiplyBy = 1;
		if (this.lastDiced <= 10) {
			if (this.lastDiced <= 5)
				multiplyBy = 2;
			armor = 0;
		}
		damage = damage * multiplyBy + attack - armor;
		if (damage < 1)
			damage = 1;
		if (isPotionActive(2))
			damage = damage * 3 / 2;
		if (weaponPower == 0)
			damage = 0;
		this.charParams[this.selectedEnemy][13] -= damage;
		return damage;
	}

	private int handleHeroHit() {
		int armor = getObjectParam(this.oArmor, 3,
				game_vars[7]);
		int charType = this.charParams[this.selectedEnemy][12];
		int enemyStrength = getEnemyParam(this.oEnemyData, 8, charType);
		int enemyWeaponPower = getEnemyParam(this.oEnemyData, 6, charType);
		int minimumDamage = (enemyWeaponPower * 10 / 30 + 8) / 10;
		int damage = minimumDamage + dice(enemyWeaponPower - minimumDamage) - 1;

		int attack = 0;
		if (enemyStrength > 55) {
			attack = (enemyStrength - 50) / 2;
		}
		if (this.lastDiced <= 5) {
			armor = 0;
		}
		if (this.shieldRoundsLeft > 0)
			armor *= 2;
		damage = damage + attack - armor;
		if (isPotionActive(4)) {
			damage = damage * 2 / 3;
		}
		if (damage < 1)
			damage = 1;
		game_vars[8] -= damage;
		if (game_vars[8] < 0)
			game_vars[8] = 0;
		return damage;
	}

	private String getHitString() {
		String sHitOnly = " with a";
		if (this.lastDiced <= 5)
			sHitOnly = sHitOnly + " lucky hit.";
		else if (this.lastDiced <= 10)
			sHitOnly = sHitOnly + " good hit.";
		else
			sHitOnly = ".";
		return sHitOnly;
	}

	private String getEnemyDamageString() {
		int multiply = 10;
		int result = this.charParams[this.selectedEnemy][12];
		String out = "";
		int scaledVitality = this.charParams[this.selectedEnemy][13] * multiply;
		int vitally = scaledVitality / getEnemyParam(this.oEnemyData, 5, result);
		if (scaledVitality <= 0)
			out = " killed";
		else if (vitally > 8) {
			out = " hardly scratched";
		} else if (vitally > 6) {
			out = " slightly wounded";
		} else if (vitally > 4) {
			out = " wounded";
		} else if (vitally > 2) {
			out = " badly wounded";
		} else if ((this.charParams[this.selectedEnemy][5] == 10)
				|| (this.charParams[this.selectedEnemy][5] == 12))
			out = " very badly wounded";
		else
			out = " on the run";
		return out;
	}

	private int getSpatterCount() {
		int n = 30;
		int rate = this.charParams[this.selectedEnemy][13] * 10
				/ getEnemyParam(this.oEnemyData, 5,
						this.charParams[this.selectedEnemy][12]);
		if (rate > 8) {
			n = 10;
		} else if (rate > 6) {
			n = 20;
		} else if (rate > 4) {
			n = 30;
		} else if (rate > 2) {
			n = 40;
		} else
			n = 50;
		return n;
	}

	private int getHeroSplatterCount(int dmg) {
		int n = 30;
		if (dmg <= 5) {
			n = 10;
		} else if (dmg < 20) {
			n = 20;
		} else if (dmg < 35) {
			n = 30;
		} else if (dmg > 45) {
			n = 40;
		} else
			n = 50;
		return n;
	}

	private String getHeroDamageString(int dmg) {
		String result = "";
		if (game_vars[8] <= 0) {
			result = " killed ";
		} else {
			if ((dmg <= 5) || (dmg > 60))
				result = " very";
			if (dmg < 20)
				result = result + " barely";
			else if (dmg < 35)
				result = result + " lightly";
			else if (dmg > 45)
				result = result + " critically";
			result = result + " hit ";
		}
		return result;
	}

	private int getEnemySubStrategy() {
		int charType = this.charParams[this.selectedEnemy][12];
		int uninitStrategy = getEnemyParam(this.oEnemyData, 3, charType);
		if ((uninitStrategy & 1) == 1)
			uninitStrategy--;
		else if ((uninitStrategy & 2) == 2)
			uninitStrategy -= 2;
		if (uninitStrategy == 0) {
			return 0;
		}
		if ((uninitStrategy & 8) == 8) {
			if ((uninitStrategy & 16) == 16) {
				if (this.random.nextInt() % 10 > 0) {
					if (this.random.nextInt() % 10 > 0) {
						if (this.dopedRoundsLeft > 0)
							return 0;
						return 16;
					}
					return 8;
				}
			} else if (Math.abs(this.random.nextInt()) % 3 == 0)
				return 8;
		}
		if ((uninitStrategy & 4) == 4) {
			return 4;
		}
		if (((uninitStrategy & 16) == 16)
				&& (Math.abs(this.random.nextInt()) % 3 == 0) && (this.dopedRoundsLeft <= 0)) {
			return 16;
		}

		return 0;
	}

	private int getEnemyStrategy() {
		int enemyType = this.charParams[this.selectedEnemy][12];
		int hasShootAttack = getEnemyParam(this.oEnemyData, 14, enemyType);
		int canTeleport = getEnemyParam(this.oEnemyData, 15, enemyType);
		boolean viewLine = viewLine(this.selectedEnemy);
		if ((viewLine) && (this.dopedRoundsLeft <= 0) && (hasShootAttack != 0)
				&& (Math.abs(this.random.nextInt()) % 100 < 10)) {
			return 1;
		}
		if ((canTeleport != 0) && (Math.abs(this.random.nextInt()) % 100 < 15)
				&& (getTeleportDir() != -1)) {
			return 2;
		}

		int result;
		if (isNeighbour(0, this.selectedEnemy)) {
			if (enemyWillEscape(this.selectedEnemy)) {
				result = 4;
				if (Math.abs(this.random.nextInt()) % 2 == 0) {
					if ((getEnemyParam(this.oEnemyData, 3, enemyType)
							& 1) != 0) {
						return 3;
					}
					if ((getEnemyParam(this.oEnemyData, 3, enemyType)
							& 2) != 0) {
						if (viewLine)
							return 5;
					}
					if (this.charParams[this.selectedEnemy][5] != 10)
						return result;
					return 0;
				}
				if (this.charParams[this.selectedEnemy][5] != 10)
					return result;

			} else {
				if ((getEnemyParam(this.oEnemyData, 3, enemyType)
						& 1) != 0) {
					return 3;
				}
				if ((getEnemyParam(this.oEnemyData, 3, enemyType)
						& 2) != 0) {
					if (viewLine) {
						return 5;
					}
				}
				result = 4;
				if (this.charParams[this.selectedEnemy][5] != 10)
					return result;

			}

		} else {
			if ((getEnemyParam(this.oEnemyData, 3, enemyType) & 2) != 0) {
				if (viewLine(this.selectedEnemy)) {
					if (Math.abs(this.random.nextInt()) % 2 == 0) {
						if (enemyWillEscape(this.selectedEnemy)) {
							result = 4;
						} else {
							result = 6;
							if (this.charParams[this.selectedEnemy][5] == 10)
								result = 0;
						}
					} else {
						result = 5;
					}
					return result;
				}
			}

			result = 4;
			if (!enemyWillEscape(this.selectedEnemy)) {
				result = 6;
			}
			if (this.charParams[this.selectedEnemy][5] != 10)
				return result;
		}

		return 0;
	}

	private boolean enemyWillEscape(int posInList) {
		if (this.charParams[posInList][12] == 32)
			return false;
		if (this.charParams[posInList][5] == 10)
			return false;
		int maxLife = getEnemyParam(this.oEnemyData, 5,
				this.charParams[posInList][12]);
		int enemyLifeLevel = 100 * this.charParams[posInList][13] / maxLife;
		return enemyLifeLevel <= 20;
	}

	private boolean isNeighbour(int pos0, int pos1) {
		int char0x = (this.charParams[pos0][0]
				+ (this.spriteWidth[this.charParams[pos0][5]] >> 1) & 0xFFFFFFF0)
				+ 8;
		int char0y = (this.charParams[pos0][1]
				+ (this.charParams[pos0][11] >> 1) & 0xFFFFFFF0)
				+ 8;
		int char1x = (this.charParams[pos1][0]
				+ (this.spriteWidth[this.charParams[pos1][5]] >> 1) & 0xFFFFFFF0)
				+ 8;
		int char1y = (this.charParams[pos1][1]
				+ (this.charParams[pos1][11] >> 1) & 0xFFFFFFF0)
				+ 8;
		int diffx = Math.abs(char0x - char1x);
		if (diffx > 16)
			return false;
		int diffy = Math.abs(char0y - char1y);
		if (diffy > 16)
			return false;
		int diffdiag = Math.abs(diffx - diffy);
		if (diffdiag < 8) {
			return false;
		}

		return true;
	}

	private void initTileMatrix(int initType) {
		if (initType == 0) {
			this.animTiles = new short[this.bufferXTiles * this.bufferYTiles / 3 * 2][3];
			this.bridgeTiles = new short[20][5];
			this.lastAnimTPointer = -1;
			this.lastBridgeTPointer = -1;
		} else {
			this.animTiles = (short[][]) null;
			this.bridgeTiles = (short[][]) null;
		}
		for (int x = 0; x < this.bufferXTiles; x++)
			for (int y = 0; y < this.bufferYTiles; y++)
				this.tileMatrix[x][y] = -1;
	}

}
