import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {
	public static String[] mainMenu={"新的开始","旧的回忆","声音：","游戏帮助","关于游戏","退出游戏"};
	public static String noRecordText="没有记录";
	public static String statusText;
	public static byte cursorPanel;
	/**
	 * 装备类别名称
	 */
	public static final String[] categoryNames={"挂饰","武器","衣服","指环","帽子"};
	/**
	 * 店铺标识
	 */
	public static final String[] shopNames={"物品店铺","装备店铺"};
	public static final String[] altTradeOptions={"买进","取消"};
	public static final String[] sellCancelOptions={"卖出","取消"};
	public static String[] pauseMenu={"返回游戏","声音：","保存游戏","退出游戏"};
	public static final String[] toggleLabels={"关","开"};
	public static final String[] headerLabels={"属性","说明"};
	public static final String[] statLabels={"生命","力量","防御","内力提升","需要等级"};
	public static String[] infoLines;
	/**
	 * Reward pool for breakable item sprites. Index 7 is absent, so item id 8 is never granted
	 * this way.
	 */
	public static final byte[] itemIds={0,1,2,3,4,5,6,8,9,10,11,12,13,14,15};
	public byte firewoodCount=0;
	/**
	 * Card indices 0..7 used for random card drops, passed on as index + 1.
	 */
	public static final byte[] indexBytes={0,1,2,3,4,5,6,7};
	/*
	 * 技能表：[0]基础伤害，[1]消耗内力
	 */
	public static final int[][] levelTable={
		     {0,30,6,2},{10,20,4,6},{15,25,6,8},{20,30,5,10}
		   ,{24,35,4,13},{28,40,5,15},{30,45,5,20},{35,50,6,30}
	};
	private boolean idleReady=true;
	private boolean introDone=true;

	private Thread gameThread;
	public boolean isActive;
	public boolean firePressed;
	public boolean isLoaded;
	public boolean isPaused;
	private boolean dialogPending=true;
	private boolean hintShown=false;
	public boolean flashOn = false;
	public int bgOffset = 0;
	public Image[] burstImages;
	public int speed=5;
	public  int circleRadius;
	public boolean showDetail;
	public int menuOffset = 0;
	public int selectedItem;
	public static final Font font= Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
	public static Random random=new Random();
	public static Item hud;
	public static Image[] itemImages;
	public static Image[] iconImages;
	public static Sprite player;
	public static int spriteCount;
	public static int effectCount;
	public static Sprite[] sprites=new Sprite[200];
	public static ShotPattern[] effects=new ShotPattern[200];
	public static Image backgroundImage;
	public int gold;
	public int pageIndex;
	public String currentScene;
	public static int animTick;
	public static boolean hasSaveData;
	public Player bgmPlayer;
	public static byte[] bagSlots;
	public int groupId;
	public static int gameState;
	public int[] skillLevels=new int[8];
	public byte castErrorIndex = 0;
	public boolean castFailed;
	public boolean isLost;
	public int castFailTicks;
	public int itemCount;
	public String pakName = "";
	public String scriptName = "";
	public static Image frameImage;
	public int characterIndex;
	/**
	 * Checks overlap by sampling nine points of each sprite (x at 0, w/4 and w/2; y at 0, h/2 and
	 * 2h/3) inside the other, in both directions. A sprite in state 4 or already dead never hits
	 * anything.
	 */
	public void hitTargets(Sprite attacker) {
		if(attacker.state==4 || attacker.dead)
			return;
		if(attacker.type==0){
			for(int i=0;i<spriteCount;i++){
				if(sprites[i].type==18&&(sprites[i].containsPoint(attacker.posX, attacker.posY)
				||sprites[i].containsPoint(attacker.posX+attacker.width/4, attacker.posY)
				||sprites[i].containsPoint(attacker.posX+attacker.width/2, attacker.posY)
				||sprites[i].containsPoint(attacker.posX, attacker.posY+attacker.height/2)
				||sprites[i].containsPoint(attacker.posX+attacker.width/4, attacker.posY+attacker.height/2)
				||sprites[i].containsPoint(attacker.posX+attacker.width/2, attacker.posY+attacker.height/2)
				||sprites[i].containsPoint(attacker.posX, attacker.posY+attacker.height*2/3)
				||sprites[i].containsPoint(attacker.posX+attacker.width/4, attacker.posY+attacker.height*2/3)
				||sprites[i].containsPoint(attacker.posX+attacker.width/2, attacker.posY+attacker.height*2/3)
				||attacker.containsPoint(sprites[i].posX, sprites[i].posY)
				||attacker.containsPoint(sprites[i].posX+sprites[i].width/4, sprites[i].posY)
				||attacker.containsPoint(sprites[i].posX+sprites[i].width/2, sprites[i].posY)
				||attacker.containsPoint(sprites[i].posX, sprites[i].posY+sprites[i].height/2)
				||attacker.containsPoint(sprites[i].posX+sprites[i].width/4, sprites[i].posY+sprites[i].height/2)
				||attacker.containsPoint(sprites[i].posX+sprites[i].width/2, sprites[i].posY+sprites[i].height/2)
				||attacker.containsPoint(sprites[i].posX, sprites[i].posY+sprites[i].height*2/3)
				||attacker.containsPoint(sprites[i].posX+sprites[i].width/4, sprites[i].posY+sprites[i].height*2/3)
				||attacker.containsPoint(sprites[i].posX+sprites[i].width/2, sprites[i].posY+sprites[i].height*2/3)))
				sprites[i].hitFlag=1;
			}
		}
		// Damage is only resolved while hasSaveData is false. Any hit in a default case below sets
		// it to true, so later calls skip this block until it is cleared again.
		if(!hasSaveData && (attacker.moveMode==1 ||attacker.moveMode==2||attacker.moveMode==3)) {
			int attackerCenterY=attacker.posY+attacker.height/2;
			int attackerCenterX=attacker.posX+attacker.width/2;
			for(int i=0;i<spriteCount;i++) {
				///players attack monster
				///monster attack players
				if((attacker.type==0&&sprites[i].type>=5&&sprites[i].type<=13)
					||(attacker.type==0&&sprites[i].type>=19&&sprites[i].type<=24&&sprites[i].type!=23)
					||(attacker.type>=5)
				  ) {
					boolean hitApplied=false;
					int sTCY=sprites[i].posY+sprites[i].height/2;
					int sTCX=sprites[i].posX+sprites[i].width/2;
					// Targets are skipped when dead, when they are the attacker, or when off
					// screen. They are also skipped when the centres are more than 30 px apart on
					// either axis, e.g. centres at x 100 and x 131.
					if(sprites[i].dead||sprites[i]==attacker ||
					Math.abs(attackerCenterY-sTCY)>30||Math.abs(attackerCenterX-sTCX)>30 ||!isOnScreen(sprites[i])) {
						// 非玩家的攻击者只判定第一个目标
						if(attacker!=player)
							return;
						continue;
					}
					byte attackType=attacker.attackType;
					switch(attackType) {
					case 5:
					case 7:
						if(
							sprites[i].containsPoint(attacker.posX, attacker.posY)
							||sprites[i].containsPoint(attacker.posX+attacker.width/4, attacker.posY)
							||sprites[i].containsPoint(attacker.posX+attacker.width/2, attacker.posY)
							||sprites[i].containsPoint(attacker.posX, attacker.posY+attacker.height/2)
							||sprites[i].containsPoint(attacker.posX+attacker.width/4, attacker.posY+attacker.height/2)
							||sprites[i].containsPoint(attacker.posX+attacker.width/2, attacker.posY+attacker.height/2)
							||sprites[i].containsPoint(attacker.posX, attacker.posY+attacker.height*2/3)
							||sprites[i].containsPoint(attacker.posX+attacker.width/4, attacker.posY+attacker.height*2/3)
							||sprites[i].containsPoint(attacker.posX+attacker.width/2, attacker.posY+attacker.height*2/3)
						) {
							int attack=attacker.attack-sprites[i].defense;
							if(attack<=0)
								attack=((random.nextInt()>>>1)%5)+3;
							hitApplied = true;
							// A type 11 attacker hitting the player makes the player fire back
							// with every skill slot. This only happens when animTick%400 is
							// outside 101..199. The player's own attackType is saved and restored
							// around this.
							if(attacker.type==11&&sprites[i].type==0&&(animTick%400<=100||animTick%400>=200)) {
								///fireAtack
								int attackTmp=player.attackType;
								player.selectSlot(attackType);
								for(int j=0;j<player.skillSlots.length;j++){
									player.selectSkill(player.skillSlots[j]);
									if(canMove(player))
										moveAndRedraw(player.skillSlots[j]);
								}
								player.selectSlot(attackTmp);
							}
							switch(sprites[i].type){
							case 20:
								sprites[i].opened=true;
								for(int k=0;k<spriteCount;k++) {
									// Opens every box whose key equals this sprite's group. Each
									// box rolls one card and is consumed even when addCard fails
									// and "箱子已满！" is shown.
									if(sprites[i].group==sprites[k].key&&sprites[k].hasBox){
										int rann=Math.abs(random.nextInt())%indexBytes.length;
											if(addCard((byte)(indexBytes[rann]+1)))
											player.message=new StringBuffer().append("得到")
											.append(itemTable2[indexBytes[rann]][0]).toString();
											else
											{
												player.message="箱子已满！";
											}
											// The timer is only restarted once it has reached 20,
											// so a timer still counting is left alone.
											if(player.rewardTimer>=20)
												player.rewardTimer=0;
										sprites[k].hasBox=false;
										sprites[k].dead=true;
									}
								}
								break;
							case 21:
								showMessage("It's connect to xxx");
								break;
							case 19:
								// hitFlag is raised only while it is below hitLimit.
								if(sprites[i].hitFlag<sprites[i].hitLimit)
								sprites[i].hitFlag=1;
								// The rewarded flag limits the drop to once per sprite, however
								// often it is hit.
								if(!sprites[i].rewarded){
									sprites[i].rewarded=true;
									int rann=Math.abs(random.nextInt())%indexBytes.length;
									addCard((byte)(indexBytes[rann]+1));
									player.message=new StringBuffer().append("得到")
									.append(itemTable2[indexBytes[rann]][0]).toString();
									if(player.rewardTimer>=20)
									player.rewardTimer=0;
								}
								break;
							case 22:
								if(sprites[i].hitFlag<sprites[i].hitLimit)
								sprites[i].hitFlag=1;
								if(!sprites[i].rewarded){
									sprites[i].rewarded=true;
									int rann=Math.abs(random.nextInt())%itemIds.length;
									// Bag slots hold item id + 1, so a slot value of 0 means
									// empty.
									pushBag((byte)(itemIds[rann]+1));
									player.message=new StringBuffer().append("得到")
									.append(itemTable[itemIds[rann]][1]).toString();
									if(player.rewardTimer>=20)
									player.rewardTimer=0;
								}
								break;
							case 24:
								if(sprites[i].hitFlag<sprites[i].hitLimit)
								sprites[i].hitFlag=1;
								if(!sprites[i].rewarded){
									firewoodCount++;
									sprites[i].rewarded=true;
									player.message=new StringBuffer().append("得到")
									.append(firewoodCount).append("个柴火").toString();
									if(player.rewardTimer>=20)
									player.rewardTimer=0;
								}
							break;
							default:							
								// Only sprite types without a special case lose hp.
								sprites[i].hp-=attack;
								GameCanvas.hasSaveData=true;
							}
						}
						// 不break：继续做下面的判定
					case 6:
					case 8:
						if(!(sprites[i].containsPoint(attacker.posX+attacker.width/2, attacker.posY)
						||sprites[i].containsPoint(attacker.posX+attacker.width*3/4, attacker.posY)
						||sprites[i].containsPoint(attacker.posX+attacker.width, attacker.posY)
						||sprites[i].containsPoint(attacker.posX, attacker.posY+attacker.height/2)
						||sprites[i].containsPoint(attacker.posX+attacker.width*3/4, attacker.posY+attacker.height/2)
						||sprites[i].containsPoint(attacker.posX+attacker.width, attacker.posY+attacker.height/2)
						||sprites[i].containsPoint(attacker.posX, attacker.posY+attacker.height*2/3)
						||sprites[i].containsPoint(attacker.posX+attacker.width*3/4, attacker.posY+attacker.height*2/3)
						||sprites[i].containsPoint(attacker.posX+attacker.width, attacker.posY+attacker.height*2/3)
						))break;
						int attack=attacker.attack-sprites[i].defense;
						if(attack<=0)
							attack=((random.nextInt()>>>1)%5)+3;
						hitApplied = true;
						if(attacker.type==11&&sprites[i].type==0&&(animTick%400<=100||animTick%400>=200)) {
							///fireAtack
							int attackTmp=player.attackType;
							player.selectSlot(attackType);
							for(int j=0;j<player.skillSlots.length;j++){
								player.selectSkill(player.skillSlots[j]);
								if(canMove(player))
									moveAndRedraw(player.skillSlots[j]);
							}
							player.selectSlot(attackTmp);
						}
						switch(sprites[i].type){
						case 19:
							if(sprites[i].hitFlag<sprites[i].hitLimit)
							sprites[i].hitFlag=1;
							if(!sprites[i].rewarded){
								sprites[i].rewarded=true;
								int rann=Math.abs(random.nextInt())%indexBytes.length;
								addCard((byte)(indexBytes[rann]+1));
								player.message=new StringBuffer().append("得到")
								.append(itemTable2[indexBytes[rann]][0]).toString();
								if(player.rewardTimer>=20)
								player.rewardTimer=0;
							}
							break;
						case 20:
							sprites[i].opened=true;
							for(int k=0;k<spriteCount;k++) {
								if(sprites[i].group==sprites[k].key&&sprites[k].hasBox){
									int rann=Math.abs(random.nextInt())%indexBytes.length;
									if(addCard((byte)(indexBytes[rann]+1)))
									player.message=new StringBuffer().append("得到")
									.append(itemTable2[indexBytes[rann]][0]).toString();
									else
									{
										player.message="箱子已满！";
									}
									if(player.rewardTimer>=20)
										player.rewardTimer=0;
									sprites[k].hasBox=false;
									sprites[k].dead=true;
								}
							}
							break;
						case 21:
							showMessage("It's connect to xxx");
							break;
						case 22:
							if(sprites[i].hitFlag<sprites[i].hitLimit)
							sprites[i].hitFlag=1;
							if(!sprites[i].rewarded){
								sprites[i].rewarded=true;
								int rann=Math.abs(random.nextInt())%itemIds.length;
								pushBag((byte)(itemIds[rann]+1));
								player.message=new StringBuffer().append("得到")
								.append(itemTable[itemIds[rann]][1]).toString();
								if(player.rewardTimer>=20)
								player.rewardTimer=0;
							}
							break;
						case 24:
							if(sprites[i].hitFlag<sprites[i].hitLimit)
							sprites[i].hitFlag=1;
							if(!sprites[i].rewarded){
								firewoodCount++;
								sprites[i].rewarded=true;
								player.message=new StringBuffer().append("得到")
								.append(firewoodCount).append("个柴火").toString();
								if(player.rewardTimer>=20)
								player.rewardTimer=0;
							}
						break;
						default:							
							sprites[i].hp-=attack;
							GameCanvas.hasSaveData=true;
						}
						break;
					}

					if(hitApplied) {
						// Only hp below zero counts as a kill, so hp of exactly 0 leaves the
						// target alive here. The player (type 0) is never marked dead and gets
						// dialog 0 instead.
						if(sprites[i].hp<0) {
							sprites[i].hp=0;
							if(sprites[i].type!=0)
							sprites[i].dead=true;
							// Only kills made by the player award experience.
							if(attacker==player)
							gainExperience(sprites[i]);
							if(sprites[i]==player) {
								showMessageDialog(0);
							}else if(sprites[i].type==9){
							}
							addHitEffect(sprites[i]);
							if(sprites[i].type==10)
								showEnding();
						}else{
							// Stores the attacker's raw attack, not the value after defense.
							sprites[i].lastDamage=attacker.attack;
							if(sprites[i].hitTimer>=20)
							sprites[i].hitTimer=0;
						}
					}
					// 非玩家的攻击者只判定第一个目标
					if(attacker!=player)
						return;
				}
			}
		}
	}
	/**
	 * Experience equals the target's attack. A card drops when the 0..9 roll is 1, 3 or 4, which
	 * is 3 in 10.
	 */
	public void gainExperience(Sprite target) {
		boolean levelUp = false;
		player.exp += target.attack;
		addHealth(10);
		addPower(5);

		int rann=Math.abs(random.nextInt())%10;
		if(rann==1||rann==3||rann==4){
			int index=Math.abs(random.nextInt())%indexBytes.length;
			try{
				if(addCard((byte)(indexBytes[index]+1))){
					player.message=new StringBuffer().append("得到")
					.append(itemTable2[indexBytes[index]][0]).toString();
				}
			}catch(Exception e){
				System.out.println("justHere");
			}
		}

		if(tryLevelUp(player.level)) {
			firePressed = true;
			bgOffset = 1;
			flashOn = true;
			circleRadius = 0;
			
			burstImages=new Image[2];
			burstImages[0]=loadImage("/doc0.png");
			burstImages[1]=loadImage("/doc1.png");

			player.message = "升级！！！";
			showMessage("沉香升为"+player.level+"级，到下一级尚需要"+totalCostForLevel(player.level)+"点经验。");
			levelUp = true;
		}
		// The reward timer restarts only when a card was rolled or a level was gained.
		if(rann>4&&levelUp==false){
		}else{
			if(player.rewardTimer>=20)
				player.rewardTimer=0;
		}
	}
	/**
	 * Reuses the first null slot below effectCount before appending, so effectCount only grows and
	 * freed slots become holes to refill.
	 */
	public void addEffect(ShotPattern effect){
		boolean flag=false;
		for(int i=0;i<effectCount;i++){
			if(effects[i]==null){
				effects[i]=effect;
				flag=true;
				break;
			}
		}
		if(!flag){
			effects[effectCount]=effect;
			effectCount++;
		}
	}
	/**
	 * Only ids 8 to 12 load an image. Ids 0 to 7 use whatever iconImages last held.
	 */
	public void addMagicEffect(Sprite source) {
		if(source.spriteId<0||source.spriteId>12)
			return;
		int damage=0;
		damage=source.attack;
		int scrollAngle=0;
		switch(source.spriteId) {
			case 8:
				iconImages=new Image[1];
				iconImages[0]=loadImage("/mg8.png");
				break;
			case 9:
				iconImages=new Image[1];
				iconImages[0]=loadImage("/mg8.png");
				break;
			case 10:
				iconImages=new Image[1];
				iconImages[0]=loadImage("/mg0.png");
				break;
			case 11:
				iconImages=new Image[1];
				iconImages[0]=loadImage("/mg1.png");
				break;
			case 12:
				iconImages=new Image[1];
				iconImages[0]=loadImage("/mg7.png");
			default:
				break;
		}
		addEffect(new ShotPattern(iconImages[0],source.posX, source.posY, damage, source.spriteId, source.x, (byte)scrollAngle, source));
	}
	/**
	 * Uses the first bag slot holding index + 1, clears it and redraws page 0. If the scan reaches
	 * slot 35 without a match, the item is reported as lost.
	 */
	public void useItemSlot(int index) {
		if(index>=0&&index<8)
		{
			for(int i=0;i<36;i++){
				if(bagSlots[i]==index+1){
					applyCardEffect(index);
					bagSlots[i]=0;
					loadDeckPage(0);
					break;
				}
				else{
					if(i==35){
						isLost=true;
						castFailed=false;
						itemCount=0;
					}
				}
			}
		}
	}
	/**
	 * castErrorIndex 0 means the skill is not learned and 1 means there is not enough mana. Both
	 * reset the failure tick count.
	 */
	public void castSkill(int index) {
		if(index>=0&&index<8){
			if(skillLevels[index]<=0) {
				castFailed=true;
				isLost=false;
				castFailTicks=0;
				castErrorIndex=0;
				return;
			}
			if(player.mana<levelTable[index][1]) {
				castFailed=true;
				castFailTicks=0;
				castErrorIndex=1;
				return;
			}
			// While in state 5 on the first script of "/0.pak", before the hint and intro are
			// done, casting switches the script to "/dialogendtra.s".
			if(gameState==5&&pakName.equals("/0.pak")&&scriptName.equals("/01.s")&&!hintShown&&!introDone){
				dialogPending=true;
				player.mana=player.savedX;
				scriptName="/dialogendtra.s";
				loadScript(hud,scriptName);
			}
			int attack=0;
			addHealth(-levelTable[index][1]);
			// Damage grows by 3 per skill level, e.g. skill 2 at level 4 gives 15 + 4*3 = 27.
			attack=levelTable[index][0]+skillLevels[index]*3;
			int scrollAngle=0;
			switch(index){		
			case 0:
				itemImages=new Image[1];
				itemImages[0]=loadImage("/mg0.png");
				break;
			case 1:
				itemImages=new Image[1];
				itemImages[0]=loadImage("/mg1.png");
				break;
			case 2:
				itemImages=new Image[1];
				itemImages[0]=loadImage("/mg2.png");
				break;
			case 3:
				itemImages=new Image[1];
				itemImages[0]=loadImage("/mg3.png");
				break;
			case 4:
				itemImages=new Image[1];
				itemImages[0]=loadImage("/mg4.png");
				break;
			case 5:
				itemImages=new Image[1];
				itemImages[0]=loadImage("/mg5.png");
				break;
			case 6:
				itemImages=new Image[1];
				itemImages[0]=loadImage("/mg6.png");
				break;
			// Skill 7 reuses the skill 6 image.
			case 7:
				itemImages=new Image[1];
				itemImages[0]=loadImage("/mg6.png");
				break;
			default:
			}
			addEffect(new ShotPattern(itemImages[0], player.posX, player.posY, attack, index, 0, (byte)scrollAngle, player));
		}
	}
	public void addHitEffect(Sprite target) {
		addEffect(new ShotPattern(frameImage, target.posX, target.posY, 0, -1, target.x, (byte)1, target));
	}
	public void showEnding() {
		loadScript(hud,"/end.s");
	}
}
