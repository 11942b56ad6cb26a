import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas that paints every screen of the game, chosen by gameState. Anchor 20 is TOP|LEFT and 3
 * is HCENTER|VCENTER.
 */
public class MainCanvas extends Canvas implements Runnable {

	//Static Strings
	public static String[] menuItems = {
		"新的开始", "旧的回忆", "声音：", "游戏帮助", "关于游戏", "退出游戏"
	};

	public static String noRecordText = "没有记录";

	public static String recordText;

	public static final String[] sellOptions = {
		"卖出", "取消"
	};

	public static final String[] onOffLabels = {
		"关", "开"
	};

	public static final String[] skillInfoLabels = {
		"伤害：", "消耗魔法：", "最大等级：", "需要技能点："
	};

	public static final String[] skillErrorMessages = {
		"没有足够的技能点", "不可以升级！"
	};

	public static final String[] infoTabs = {
		"属性", "说明"
	};

	public static final String[] attributeLabels = {
		"生命", "力量", "防御", "内力提升", "需要等级"
	};

	public static final String[] potionLabels = {
		"血", "内力"
	};

	//Instance Fields
	public byte[] comboDigits = new byte[4];
	public byte bottomBarCount;
	public int barValue;
	public static byte previousState;
	public static byte gameState;
	public boolean running;

	//Static Constants
	public static final Font font;
	public static final int fontHeight;

	//Static Fields
	public static boolean debugMode;
	public static int screenWidth;
	public static int screenHeight;
	public static Image bgImage2;
	public static Image[] dialogRectImages;
	public static Image backgroundImage;
	public static String[] dialogLines2;
	public int dialogIndex;
	public int dialogLineOffset;
	public int charIndex;
	public int characterIndex;
	public boolean dialogDone;
	public static Image attackImage;
	public static Image logoImage;
	public static Image[] introImages;
	public static Image[] menuCursorImages;
	public static Image[] lotusImages;
	public static Image[] effectImages;
	public static Image[] iconImages;
	/**
	 * Index into onOffLabels, so it must be 0 or 1.
	 */
	public static byte onOffIndex = 1;
	public static Sprite player;
	public static int spriteCount;
	public static int shotCount;
	public static Sprite[] sprites;
	public static ShotPattern[] shots;
	public int cameraX;
	public int cameraY;
	public static int animTick;
	public int menuCursor = 0;
	public static String[] dialogLines;
	public static int windowWidth;
	public static int windowHeight;
	public int animFrame2;
	public int loadTotal;
	public static Graphics graphics;
	public static int menuMode;
	public MenuPanel backgroundScroller;
	public MenuPanel optionButton;
	public MenuPanel exitButton;
	public MenuPanel equipPanel;
	public MenuPanel boxPanel;
	public MenuPanel battlePanel;
	public MenuPanel aboutButton;
	public static byte[] equipSlots;
	public static byte[] bagItems;
	public static byte[] bagSlots;
	public static byte[] armSlots;
	public static int frameReady = 0;
	public boolean canSave = false;
	public int introFrame;
	private boolean busy = false;
	private int dialogSlideY;
	private int avatarSlideX;
	private int centerY;
	public boolean bossSpawned = false;
	public int cinemaBarHeight;
	public boolean flashOn = false;
	public int choiceIndex;
	public boolean keyHeld;
	public String[] creditLines;

	//Instance Methods
	protected final void paint(Graphics g) {
		// A null Graphics paints nothing and leaves frameReady unchanged.
		if(g == null)
			return;
		// Helper draw methods use the static graphics field, so it must be set before any of them
		// runs.
		this.graphics = g;
		this.graphics.setFont(this.font);
		
		switch(gameState) {
			case 1:
				if(this.logoImage != null) {
					this.graphics.setColor(16777215);
					this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					this.graphics.drawImage(this.logoImage, screenWidth / 2, screenHeight / 2, 3);
				}
				break;
			case 2:
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				
				this.graphics.drawImage(this.introImages[0], 0, 0, 20);
				// The intro frame advances on every third tick.
				if(this.animTick % 3 == 2)
					++this.introFrame;
				this.graphics.setClip((this.screenWidth - this.introImages[1].getWidth() / 6) / 2 - 5, (this.screenHeight - this.introImages[1].getHeight()) / 2 + 5, this.introImages[1].getWidth() / 6, this.introImages[1].getHeight());
				// introImages[1] is a strip of 6 frames. The clip shows one frame width, and the
				// image shifts left by introFrame frames. Example: a strip 300 wide gives 50-pixel
				// frames, and introFrame 3 shifts it by 150. From 6 on, it holds on frame 5.
				if(this.introFrame <= 5)
					this.graphics.drawImage(this.introImages[1], (this.screenWidth - this.introImages[1].getWidth() / 6) / 2 - this.introFrame * this.introImages[1].getWidth() / 6 - 5, (this.screenHeight - this.introImages[1].getHeight()) / 2 + 5, 20);
				else
					this.graphics.drawImage(this.introImages[1], (this.screenWidth - this.introImages[1].getWidth() / 6) / 2 - 5 * this.introImages[1].getWidth() / 6 - 5, (this.screenHeight - this.introImages[1].getHeight()) / 2 + 5, 20);
				this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				if(this.introFrame > 4) {
					this.graphics.drawImage(this.introImages[3], (this.screenWidth - this.introImages[3].getWidth() / 6) / 2 - this.introImages[3].getWidth() / 2 + 10, (this.screenHeight - this.introImages[3].getHeight()) / 2 - 50, 20);
					this.graphics.drawImage(this.introImages[4], (this.screenWidth - this.introImages[4].getWidth() / 6) / 2 - this.introImages[4].getWidth() / 2, (this.screenHeight - this.introImages[4].getHeight()) / 2 + 20, 20);
				}
				// introImages[2] is a 5-frame strip cycled from introFrame 6. It is hidden when
				// animTick%50 is 40 to 49, which makes a blink.
				if(this.introFrame > 5 && this.animTick % 50 / 10 != 4) {
					this.graphics.setClip((this.screenWidth - this.introImages[2].getWidth() / 5) / 2, (this.screenHeight - this.introImages[2].getHeight()) / 2 - 10, this.introImages[2].getWidth() / 5, this.introImages[2].getHeight());
					this.graphics.drawImage(this.introImages[2], (this.screenWidth - this.introImages[2].getWidth() / 5) / 2 - (this.introFrame - 6) % 5 * this.introImages[2].getWidth() / 5, (this.screenHeight - this.introImages[2].getHeight()) / 2 - 10, 20);
				}
				// Prompt blinks: shown two ticks, hidden two ticks.
				if(this.animTick % 4 < 2) {
					int i1 = 0;
					int i2 = 0;
					int i3 = this.font.stringWidth("按任意键继续");
					int i4 = (this.screenWidth - i3) / 2 - 24 - 5;
					int textY = this.screenHeight - 52;
					g.setClip(i4 + 29, textY + 7, i3, 25);
					this.drawOutlinedString("按任意键继续", i4 + 29, textY + 7, 16711680, 16776960);
				}
				break;
			case 9:
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				// abs(animTick%6 - 3) gives 3,2,1,0,1,2, a vertical bob shared by all lotus parts.
				// Lotus strips 1 and 2 have 4 frames, chosen by animTick/2%4.
				this.graphics.drawImage(this.lotusImages[0], this.screenWidth / 2 - this.lotusImages[0].getWidth(), this.screenHeight / 2 - this.lotusImages[0].getHeight() - java.lang.Math.abs(this.animTick % 6 - 3), 20);
				this.graphics.setClip(this.screenWidth / 2 - this.lotusImages[2].getWidth() / 4, this.screenHeight / 2 + java.lang.Math.abs(this.animTick % 6 - 3), this.lotusImages[2].getWidth() / 4, this.lotusImages[2].getHeight());
				this.graphics.drawImage(this.lotusImages[2], this.screenWidth / 2 - (this.animTick / 2 % 4 - 1) * this.lotusImages[2].getWidth() / 4, this.screenHeight / 2 + java.lang.Math.abs(this.animTick % 6 - 3), 20);
				this.graphics.setClip(this.screenWidth / 2 - this.lotusImages[0].getWidth() + 8, this.screenHeight / 2 - this.lotusImages[0].getHeight() + 8 - java.lang.Math.abs(this.animTick % 6 - 3), this.lotusImages[1].getWidth() / 4, this.lotusImages[1].getHeight());
				this.graphics.drawImage(this.lotusImages[1], this.screenWidth / 2 - this.lotusImages[0].getWidth() + 8 - this.animTick / 2 % 4 * this.lotusImages[1].getWidth() / 4, this.screenHeight / 2 - this.lotusImages[0].getHeight() + 8 - java.lang.Math.abs(this.animTick % 6 - 3), 20);
				this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				// mirrored copies for the right half
				g.drawRegion(this.lotusImages[0], 0, 0, this.lotusImages[0].getWidth(), this.lotusImages[0].getHeight(), 2, this.screenWidth / 2 - 1, this.screenHeight / 2 - this.lotusImages[0].getHeight() - java.lang.Math.abs(this.animTick % 6 - 3), 0);
				g.drawRegion(this.lotusImages[1], this.animTick / 2 % 4 * this.lotusImages[1].getWidth() / 4, 0, this.lotusImages[1].getWidth() / 4, this.lotusImages[1].getHeight(), 2, this.screenWidth / 2 - 1, this.screenHeight / 2 - this.lotusImages[0].getHeight() + 8 - java.lang.Math.abs(this.animTick % 6 - 3), 0);
				g.drawRegion(this.lotusImages[2], this.animTick / 2 % 4 * this.lotusImages[2].getWidth() / 4, 0, this.lotusImages[2].getWidth() / 4, this.lotusImages[2].getHeight(), 2, this.screenWidth / 2 - 1, this.screenHeight / 2 + java.lang.Math.abs(this.animTick % 6 - 3), 0);
				// animFrame2 is clamped to loadTotal-1, so the bar never reaches full width.
				// loadTotal must be greater than zero, or the division throws. Example:
				// screenWidth 176 gives a 136-pixel bar, and 5 of 10 fills 68.
				if(this.animFrame2 > this.loadTotal - 1)
					this.animFrame2 = this.loadTotal - 1;
				this.graphics.setColor(65280);
				this.graphics.fillRect(20, this.screenHeight - 26, (this.screenWidth - 40) * this.animFrame2 / this.loadTotal, 6);
				this.graphics.setColor(16777215);
				this.graphics.drawRect(20, this.screenHeight - 26, this.screenWidth - 40, 6);
				break;
			case 3:
				this.graphics.setColor(0);
				this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				this.drawPanel(this.dialogLines, 0, 0, this.screenWidth, this.screenHeight);
				break;
			case 4:
				// The labels are copied so the on/off suffix and the no-record text never change
				// the static menuItems.
				String[] menuLabels = new String[menuItems.length];
				this.graphics.drawImage(this.introImages[0], 0, 0, 20);
				for(int idx = 0; idx < menuItems.length; ++idx)
					menuLabels[idx] = menuItems[idx];
				if(this.menuMode != 3)
					menuLabels[2] = menuItems[2] + onOffLabels[this.onOffIndex];
				if(!this.canSave)
					menuLabels[1] = noRecordText;
				// The cursor images sit either side of the selected label. Rows start at y 50 with
				// a pitch of font height plus 2.
				int textWidth = this.font.stringWidth(menuLabels[this.menuCursor]);
				int textHeight = this.font.getHeight();
				// The two cursor images shift by one pixel in opposite phases each tick.
				this.graphics.drawImage(this.menuCursorImages[0], (this.screenWidth - textWidth) / 2 - 16 - 5 + this.animTick % 2, 53 + this.menuCursor * (textHeight + 2), 20);
				this.graphics.drawImage(this.menuCursorImages[1], (this.screenWidth - textWidth) / 2 + textWidth + 5 + (this.animTick + 1) % 2, 53 + this.menuCursor * (textHeight + 2), 20);
				for(int idx = 0; idx < menuItems.length; ++idx) {
					this.graphics.setClip((this.screenWidth - textWidth) / 2, 50 + idx * (textHeight + 2), textWidth, textHeight);
					this.drawOutlinedString(menuLabels[idx], (this.screenWidth - textWidth) / 2, 50 + idx * (textHeight + 2), 16711680, 16776960);
				}
				menuLabels = null;
				this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				break;
			case 6:
			case 8:
			case 11:
			case 12:
			case 13:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
				// The map, sprites and HUD are drawn under the overlay only for these states.
				// States 16, 17, 20, 23 and 24 draw it only while their panel's selected value is
				// not 0.
				if(gameState == 6 || gameState == 11 || gameState == 12 || gameState == 8 || gameState == 15 || gameState == 16 && this.exitButton.selected != 0 || gameState == 17 && this.equipPanel.selected != 0 || gameState == 20 && this.boxPanel.selected != 0 || gameState == 23 && this.optionButton.selected != 0 || gameState == 24 && this.aboutButton.selected != 0 || gameState == 34 || gameState == 25 || gameState == 26 || gameState == 13 || gameState == 33 || gameState == 31 || gameState == 32) {
					this.graphics.setColor(0);
					this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					this.drawScrollingMap();
					if(this.bossSpawned || this.flashOn) {
						// Three-frame strobe: tick%3 == 0 fills white, 1 fills black, 2 leaves the
						// map visible.
						if(this.animTick % 3 == 0)
							this.graphics.setColor(16777215);
						else if(this.animTick % 3 == 1)
							this.graphics.setColor(0);
						if(this.animTick % 3 != 2)
							this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					}
					this.updateEffect();
					// Both updates run inside paint, before sorting, so positions change once per
					// painted frame and the sort uses this frame's positions.
					this.updateCode();
					int[] sortKeys = new int[spriteCount];
					int[] sortedIndices = new int[spriteCount];
					int visibleCount = 0;
					// sortKeys holds spriteCount entries, so spriteCount must not exceed the
					// 200-slot sprites array.
					for(int idx = 0; idx < sortKeys.length; ++idx) {
						if(this.isOnScreen(sprites[idx])) {
							sortKeys[visibleCount] = sprites[idx].posY + sprites[idx].height;
							sortedIndices[visibleCount] = idx;
							++visibleCount;
						}
					}
					// sort visible sprites by their bottom edge so nearer ones are drawn last
					int indexSwap;
					int keySwap;
					// Exchange sort on the bottom edge (posY + height), ascending. Lower sprites
					// are drawn later and cover higher ones. The cost is quadratic in the visible
					// count.
					for(int idx = 0; idx < visibleCount; ++idx) {
						for(int idx2 = idx + 1; idx2 < visibleCount; ++idx2) {
							if(sortKeys[idx] > sortKeys[idx2]) {
								keySwap = sortKeys[idx];
								sortKeys[idx] = sortKeys[idx2];
								sortKeys[idx2] = keySwap;
								indexSwap = sortedIndices[idx];
								sortedIndices[idx] = sortedIndices[idx2];
								sortedIndices[idx2] = indexSwap;
							}
						}
					}
					for(int idx = 0; idx < visibleCount; ++idx) {
						// Type-23 sprites are skipped in the sorted pass because their owner draws
						// them.
						if(sprites[sortedIndices[idx]].type != 23) {
							sprites[sortedIndices[idx]].draw(this.cameraX, this.cameraY);
							if(sprites[sortedIndices[idx]].type == 20) {
								// draw the linked type-23 sprite right after its owner
								for(int i10 = 0; i10 < 200; ++i10) {
									// Type-23 sprites are drawn only here, right after the type-20
									// sprite whose linkId equals their linkKey. Only the first
									// match in the 200-slot array is drawn, and it is drawn
									// whether or not it is on screen itself.
									if(sprites[i10].type == 23 && sprites[sortedIndices[idx]].linkId == sprites[i10].linkKey) {
										sprites[i10].draw(this.cameraX, this.cameraY);
										break;
									}
								}
							}
						}
					}
					for(int idx = 0; idx < shotCount; ++idx) {
						if(shots[idx] != null)
							shots[idx].draw(this.cameraX, this.cameraY);
					}
					this.drawWave();
					this.drawTopMessage();
					this.drawPlayerBars();
					this.drawDirectionArrow();
					this.drawItemPanel();
					this.drawSkillPanel();
					this.drawCastError();
					this.drawOutOfStock();
				}
				if(gameState == 11) {
					this.drawPauseMenu((this.screenWidth - this.windowWidth) / 2, (this.screenHeight - this.windowHeight) / 2);
				} else if(gameState == 13 || gameState == 33) {
					if(this.animTick >= 20) {
						this.equipSlots = new byte[4];
						this.bagItems = new byte[36];
						this.bagSlots = new byte[36];
						this.armSlots = new byte[12];
						this.releaseResources(true);
						this.loadMenuImages();
						// This break leaves the outer switch, so after 20 ticks the result box is
						// no longer drawn. The inventory arrays are replaced by empty ones (4
						// equip, 36 bag, 36 slot, 12 arm entries) before resources are released
						// and the menu images are loaded.
						break;
					}
					this.drawBorderPanel(this.effectImages, (this.screenWidth - this.windowWidth) / 2, (this.screenHeight - this.windowHeight) / 2, this.windowWidth, this.windowHeight);
					this.graphics.setColor(14211288);
					this.graphics.setClip((this.screenWidth - this.windowWidth) / 2, (this.screenHeight - this.windowHeight) / 2, this.windowWidth, this.windowHeight);
					String resultText = "";
					if(gameState == 13)
						resultText = "战斗失败";
					else
						resultText = "任务完成！";
					this.graphics.drawString(resultText, (this.screenWidth - this.windowWidth) / 2 + 9, (this.screenHeight - this.windowHeight) / 2 + 10, 20);
				}
				switch(gameState) {
					case 8: {
						int panelHeight = 44;
						// The panel first grows as a negative dialogSlideY rises by 2 per frame.
						// Then the avatar slides in by 7 pixels per step. Text appears only once
						// avatarSlideX reaches 0.
						if(this.dialogSlideY < 0)
							this.dialogSlideY += 2;
						else if(this.avatarSlideX < 0)
							this.avatarSlideX += 2;
						this.drawBorderPanel(this.dialogRectImages, 0, this.screenHeight - panelHeight - this.dialogSlideY * 2, this.screenWidth, panelHeight + this.dialogSlideY * 2);
						this.graphics.setClip(0, this.screenHeight - panelHeight - this.bgImage2.getHeight(), this.screenWidth, this.bgImage2.getHeight() + panelHeight);
						// characterIndex 0 puts the avatar on the left, any other value on the
						// right.
						if(this.characterIndex == 0)
							this.graphics.drawImage(this.bgImage2, 0 + this.avatarSlideX * 7, this.screenHeight - panelHeight - this.bgImage2.getHeight(), 20);
						else
							this.graphics.drawImage(this.bgImage2, this.screenWidth - this.avatarSlideX * 7 - this.bgImage2.getWidth(), this.screenHeight - panelHeight - this.bgImage2.getHeight(), 20);
						if(this.dialogDone) {
							int arrowOffset = this.animTick / 2 % 2;
							// The continue arrow stops bobbing on the last line.
							if(this.dialogIndex + this.dialogLineOffset >= this.dialogLines2.length - 1)
								arrowOffset = 0;
							this.graphics.drawImage(this.backgroundImage, this.screenWidth - this.backgroundImage.getWidth() - 4, this.screenHeight - this.backgroundImage.getHeight() - 4 + arrowOffset, 20);
						}
						if(this.avatarSlideX >= 0) {
							this.graphics.setColor(16777215);
							if(this.dialogLineOffset == 0)
								this.graphics.drawString(this.dialogLines2[this.dialogIndex].substring(0, this.charIndex), 4, this.screenHeight - panelHeight + 4, 20);
							else {
								this.graphics.drawString(this.dialogLines2[this.dialogIndex], 4, this.screenHeight - panelHeight + 4, 20);
								this.graphics.drawString(this.dialogLines2[this.dialogIndex + 1].substring(0, this.charIndex), 4, this.screenHeight - panelHeight + 24, 20);
							}
							// typewriter effect: reveal one more character per frame, at most two lines
							if(this.charIndex <= this.dialogLines2[this.dialogIndex + this.dialogLineOffset].length() - 1)
								++this.charIndex;
							else {
								++this.dialogLineOffset;
								if(this.dialogLineOffset <= 1 && this.dialogIndex + this.dialogLineOffset <= this.dialogLines2.length - 1)
									this.charIndex = 0;
								else {
									--this.dialogLineOffset;
									this.dialogDone = true;
								}
							}
						}
						break;
					}
					case 12: {
						if(this.centerY > 0)
							this.centerY -= 16;
						else
							this.centerY = 0;
						this.drawBorderPanel(this.dialogRectImages, 0, this.centerY, this.screenWidth, this.screenHeight - 2 * this.centerY);
						this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
						this.graphics.setColor(16777215);
						// The credit block is centred vertically. Example: height 208, 5 lines of
						// 16 gives a top of 64. It is drawn only once centerY is 0, when the panel
						// is fully open.
						int textTop = (this.screenHeight - this.fontHeight * this.creditLines.length) / 2;
						for(int line = 0; line < this.creditLines.length && this.centerY == 0; ++line)
							this.graphics.drawString(this.creditLines[line], 4, textTop + this.fontHeight * line, 20);
						break;
					}
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
					case 34:
						// Every existing panel ticks each frame, even if hidden. Render order sets
						// stacking, so later panels cover earlier ones.
						if(this.backgroundScroller != null) {
							this.backgroundScroller.tick();
							this.backgroundScroller.render();
						}
						if(this.exitButton != null) {
							this.exitButton.tick();
							this.exitButton.render();
						}
						if(this.equipPanel != null) {
							this.equipPanel.tick();
							// In states 18, 19, 21 and 27 one panel keeps ticking but is not
							// rendered, because the dialog box drawn below takes its place.
							if(gameState != 18)
								this.equipPanel.render();
						}
						if(this.boxPanel != null) {
							this.boxPanel.tick();
							if (gameState != 21)
								this.boxPanel.render();
						}
						if(this.optionButton != null) {
							this.optionButton.tick();
							if(gameState != 19)
								this.optionButton.render();
						}
						if(this.aboutButton != null) {
							this.aboutButton.tick();
							this.aboutButton.render();
						}
						if(this.battlePanel != null) {
							this.battlePanel.tick();
							if(gameState != 27)
								this.battlePanel.render();
						}
						if(gameState == 19 || gameState == 18 || gameState == 21 || gameState == 27 || gameState == 28)
							this.drawPanel(this.dialogLines, (this.screenWidth - this.windowWidth) / 2, (this.screenHeight - this.windowHeight) / 2, this.windowWidth, this.windowHeight);
						if(gameState == 29 || gameState == 30 || gameState == 31 || gameState == 32 || gameState == 34) {
							int panelX = (this.screenWidth - this.windowWidth) / 2;
							int panelY = (this.screenHeight - this.windowHeight) / 2;
							this.drawBorderPanel(this.effectImages, panelX, panelY, this.windowWidth, this.windowHeight);
							this.graphics.setColor(14211288);
							this.graphics.setClip(panelX + 9, panelY + 10, this.windowWidth, this.windowHeight);
							if(gameState == 34) {
								this.graphics.drawString(skillErrorMessages[0], panelX + 9, panelY + 10, 20);
								this.graphics.drawString(skillErrorMessages[1], panelX + 9, panelY + 10 + this.fontHeight, 20);
							} else if(gameState == 29) {
								this.graphics.drawString("金钱不够！", panelX + 9, panelY + 10, 20);
							} else if(gameState == 30) {
								this.graphics.drawString("等级不够！", panelX + 9, panelY + 10, 20);
							} else if(gameState == 31) {
								this.graphics.drawString("箱子已满！", panelX + 9, panelY + 10, 20);
							} else if(gameState == 32) {
								// The clip is reset so the saving text is not cut by the panel
								// clip set above.
								this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
								this.graphics.drawString("正在保存数据...", panelX + 9, panelY + 10, 20);
								// The save runs once, on the frame where animTick equals 1. On any
								// later frame the effect images are dropped and play returns to
								// state 6.
								if(this.animTick == 1) {
									java.lang.System.out.println("save data");
									this.saveRoleRecord();
								} else if(this.animTick > 1) {
									this.effectImages = null;
									gameState = 6;
								}
							}
						}
				}
				break;
		}
		
		if(this.bossSpawned) {
			this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.graphics.setColor(0);
			this.graphics.fillRect(0, 0, this.screenWidth, this.cinemaBarHeight);
			this.graphics.fillRect(0, this.screenHeight - this.cinemaBarHeight, this.screenWidth, this.cinemaBarHeight);
			// Digits appear once the letterbox bars are at least 40 high. attackImage is a
			// 12-frame strip, and comboDigits[i] picks the frame. Columns i-2 place four cells
			// around the centre.
			if(this.cinemaBarHeight >= 40) {
				for(int i6 = 0; i6 < 4; ++i6) {
					this.graphics.setClip(this.screenWidth / 2 + (i6 - 2) * this.attackImage.getWidth() / 12, this.fontHeight + 8, this.attackImage.getWidth() / 12, this.attackImage.getHeight());
					this.graphics.drawImage(this.attackImage, this.screenWidth / 2 + (i6 - 2) * this.attackImage.getWidth() / 12 - this.comboDigits[i6] * this.attackImage.getWidth() / 12, this.fontHeight + 8, 20);
					this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				}
				this.graphics.setColor(16711680);
				// Bar width is 40 - barValue/2 inside a 42x5 outline: barValue 0 fills it, 80
				// empties it.
				this.graphics.fillRect(this.screenWidth / 2 - 2 * this.attackImage.getWidth() / 12, this.fontHeight * 2 + 10, 40 - this.barValue / 2, 4);
				this.graphics.setColor(16777215);
				this.graphics.drawRect(this.screenWidth / 2 - 2 * this.attackImage.getWidth() / 12 - 1, this.fontHeight * 2 + 9, 42, 5);
				this.graphics.setColor(0);
			}
			// comboDigits holds 4 entries, so bottomBarCount must be at most 4.
			for(int i6 = 0; i6 < this.bottomBarCount; ++i6) {
				this.graphics.setClip(this.screenWidth / 2 + (i6 - 2) * this.attackImage.getWidth() / 12, this.screenHeight - (this.fontHeight + 8), this.attackImage.getWidth() / 12, this.attackImage.getHeight());
				this.graphics.drawImage(this.attackImage, this.screenWidth / 2 + (i6 - 2) * this.attackImage.getWidth() / 12 - this.comboDigits[i6] * this.attackImage.getWidth() / 12, this.screenHeight - (this.fontHeight + 8), 20);
				this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			}
		}
		if(this.flashOn) {
			this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.graphics.setColor(0);
			// While flashOn is set, choiceIndex serves as the bar height.
			this.graphics.fillRect(0, 0, this.screenWidth, this.choiceIndex);
			this.graphics.fillRect(0, this.screenHeight - this.choiceIndex, this.screenWidth, this.choiceIndex);
			if(this.choiceIndex >= 40) {
				for(int i6 = 0; i6 < 4; ++i6) {
					this.graphics.setClip(this.screenWidth / 2 + (i6 - 2) * this.attackImage.getWidth() / 12, this.fontHeight + 8, this.attackImage.getWidth() / 12, this.attackImage.getHeight());
					this.graphics.drawImage(this.attackImage, this.screenWidth / 2 + (i6 - 2) * this.attackImage.getWidth() / 12 - this.comboDigits[i6] * this.attackImage.getWidth() / 12, this.fontHeight + 8, 20);
					this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				}
				this.graphics.setColor(16711680);
				this.graphics.fillRect(this.screenWidth / 2 - 2 * this.attackImage.getWidth() / 12, this.fontHeight * 2 + 10, 40 - this.barValue / 2, 4);
				this.graphics.setColor(16777215);
				this.graphics.drawRect(this.screenWidth / 2 - 2 * this.attackImage.getWidth() / 12 - 1, this.fontHeight * 2 + 9, 42, 5);
				this.graphics.setColor(0);
			}
		}
		if(gameState == 6)
			this.drawMessageBar();
		this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		this.graphics.setColor(16777215);
		
		try {
			// Any exception here, such as one from a null player, is ignored so the frame still
			// completes.
			if(this.player.hp == 100 && this.animTick % 4 > 1) {
				this.graphics.drawString("必杀槽满", 5, this.screenHeight - this.font.getHeight() - 5, 20);
				this.graphics.drawString("按0发动", 120, this.screenHeight - this.font.getHeight() - 5, 20);
			}
		} catch(java.lang.Exception ex) {
		}
		// Set only after the whole frame has been drawn.
		MainCanvas.frameReady = 1;
		// The static reference is cleared so helpers cannot draw outside paint.
		this.graphics = null;
	}

	static {
		// System face, bold style, medium size. Every text layout uses fontHeight.
		font = Font.getFont(0, 1, 0);
		fontHeight = font.getHeight();
		debugMode = false;
		// Fixed capacity of 200: spriteCount, shotCount and the linked-sprite scan all rely on it.
		sprites = new Sprite[200];
		shots = new ShotPattern[200];
	}
}
