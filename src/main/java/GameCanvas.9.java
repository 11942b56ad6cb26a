import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public static final String categoryNames[] = {
		"\u6302\u9970", "\u6b66\u5668", "\u8863\u670d", "\u6307\u73af", "\u5e3d\u5b50"
	};
	public static final String shopNames[] = {
		"\u7269\u54c1\u5e97\u94fa", "\u88c5\u5907\u5e97\u94fa"
	};
	public static final String toggleLabels[] = {
		"\u5173", "\u5f00"
	};
	// 0 = left (own goods) panel, 1 = right panel of the shop screen
	public static byte cursorPanel;
	public static byte itemKind;
	public static byte gameState2;
	/**
	 * Font.getFont(FACE_SYSTEM, STYLE_BOLD, SIZE_MEDIUM); fontHeight is read once from this font,
	 * so all text layout assumes it.
	 */
	public static final Font font = Font.getFont(0, 1, 0);
	public static final int fontHeight = font.getHeight();
	public static int scr_w;
	public static int scr_h;
	public static Image skillImages[];
	public static Image barImage;
	public static Image arrowImage2;
	public static Image numberImage;
	public static Image boxImage;
	public static Image boxIndexImage;
	public static Image armImage;
	public static Image bannerImage;
	public static Image equipIconImage;
	// top, bottom and thumb pieces of the scroll bar
	public static Image boxFrames[];
	public static Image roleEquipImage;
	public static Sprite player;
	public static int animTick;
	public static String dialogLines[];
	public static Graphics graphics;
	// equipment slot positions
	public int buttonX[] = {0x44, 0x15, 0x43, 0x72, 0x2d, 0x4a, 0x67};
	public int buttonY[] = {0x12, 0x30, 0x53, 0x2e, 0x91, 0x91, 0x91};
	public int menuX = 0x48;
	public int menuY = 0x37;
	public static byte equipSlots[];
	public static byte bagFlags[];
	public static byte armSlotFlags[];
	public static byte bagSlotsExtra[];
	public static int equipCursor;
	public static int bagCursor;
	public static int bagScroll;
	public static int animFrame;
	public static int armCursor;
	public static int cursorB;
	public static int bagColumns;
	public static int battleTurn;
	public static int choiceStride;
	// skill tree node positions
	public int[] hudXs = {
		0x32, 0x32, 0x32, 0x64, 0x64, 0x64, 0x64, 0x64
	};
	public int[] hudYs = {
		0x91, 0x7a, 0x63, 0x91, 0x7a, 0x63, 0x4c, 0x35
	};
	public int selectedSkill;
	public int skillLabelWidth;
	public int skillPoints;
	// skills with an index from here on are drawn locked
	public int chestCount = 0;
	public int borderPhase;
	public int[] skillLevels = new int[8];

	public void paintScreen(int g1, int i1, int j1, int k1) {
		switch(gameState2) {
		case 16: {
			int width = barImage.getWidth();
			int height = barImage.getHeight();
			int x = g1 + (scr_w - width) / 2;
			int y = i1 + (scr_h - height) / 2;
			// The number strip holds 11 equal glyphs side by side, so one glyph is a eleventh of
			// its width.
			int stW = numberImage.getWidth()/11;
			// The stat panel is split into 5 equal rows; each stat line below is placed one row
			// further down.
			int stH = arrowImage2.getHeight()/5;
			graphics.setClip(0, 0, scr_w, scr_h);
			graphics.drawImage(barImage, x, y , 0x14);
			x = g1 + (scr_w - arrowImage2.getWidth())/2 - 10;
			y = i1 + (scr_h - arrowImage2.getHeight())/2 + 10;
			graphics.drawImage(arrowImage2, x, y , 0x14);
			graphics.setColor(0xffff00);
			graphics.drawString("沉香", x + 38, y + 5, 0x14);
			graphics.drawString((new StringBuffer()).append("").append(player.level).append(" ").append("级").toString(), x + arrowImage2.getWidth(), y + 5, 0x14);
			drawImageText((new StringBuffer()).append("").append(player.hp).append("/").append(player.maxHp).toString(), numberImage, x + 38, y + stH + 5, stW);
			drawImageText((new StringBuffer()).append("").append(player.mp).append("/").append(player.maxMp).toString(), numberImage, x + 38, y + stH * 2 + 5, stW);
			drawImageText((new StringBuffer()).append("").append(player.exp).append("/").append(player.maxExp).toString(), numberImage, x + 38, y + stH * 3 + 5, stW);
			drawImageText((new StringBuffer()).append("").append(player.attack).toString(), numberImage, x + 38, y + stH * 4 + 5, stW);
			drawImageText((new StringBuffer()).append("").append(player.defense).toString(), numberImage, x + arrowImage2.getWidth(), y + stH * 4 + 5, stW);
			break;
		}
		case 17:
		case 18:
		case 30: {
			graphics.setClip(0, 0, scr_w, scr_h);
			// The track is 70 px plus the thumb width, so the thumb can travel 70 px; at 2 px per
			// bagCursor step that covers 35 steps.
			int barWidth = 70 + boxFrames[2].getWidth();
			int barHeight = boxFrames[2].getHeight();
			int barX = (scr_w - barWidth) / 2;
			// The bar sits under the slot at buttonY.length - 3, the first bag slot row, so it
			// moves if the slot table changes.
			int barY = i1 + buttonY[buttonY.length - 3] + boxImage.getHeight() + 5;
			graphics.setColor(0x939672);
			graphics.fillRect(barX, barY, barWidth, barHeight);
			graphics.setColor(0);
			graphics.fillRect(barX, barY + 1, barWidth, barHeight - 2);
			graphics.drawImage(boxFrames[0], barX - boxFrames[0].getWidth(), barY - 2, 0x14);
			graphics.drawImage(boxFrames[1], barX + barWidth, barY - 2, 0x14);
			graphics.drawImage(boxFrames[2], barX + bagCursor * 2, barY, 0x14);
			graphics.drawImage(roleEquipImage, g1 + (scr_w - roleEquipImage.getWidth()) / 2, i1 + 20, 0x14);
			int nImgW = equipIconImage.getWidth() / 24;
			for(int i = 0; i < buttonX.length; i++) {
				int sx = g1 + buttonX[i];
				int sy = i1 + buttonY[i];
				graphics.setClip(sx, sy, boxImage.getWidth(), boxImage.getWidth());
				graphics.drawImage(boxImage, sx, sy, 0x14);
				// slots 0-3 hold equipped items, the rest show the bag
				if(i < 4 && equipSlots[i] >= 1 || i >= 4 && bagFlags[i - 4] >= 1) {
					byte byte0;
					if(i < 4 && equipSlots[i] >= 1) {
						byte0 = equipSlots[i];
					} else {
						byte0 = bagFlags[i - 4];
					}
					int j3 = sx + (boxImage.getWidth() - 24) / 2;
					int l3 = sy + (boxImage.getHeight() - 24) / 2;
					graphics.setClip(j3, l3, 24, 24);
					// Item ids start at 1 (0 means empty), so id - 1 indexes a sheet of 24x24
					// icons, nImgW per row. With nImgW = 4 and id 6, the sheet shifts 24 px left
					// and 24 px up to show column 1, row 1.
					graphics.drawImage(equipIconImage, j3 - 24 * ((byte0 - 1) % nImgW), l3 - 24 * ((byte0 - 1) / nImgW), 0x14);
				}
			}
			for(int i = 0; i < buttonX.length; i++) {
				int sx = g1 + buttonX[i];
				int sy = i1 + buttonY[i];
				// Only state 17 draws the selection cursor; 18 and 30 show the screen without one.
				if(gameState2 == 17) {
					// animTick / 2 % 2 is 0 or 1 and flips every two ticks, so the cursor bobs by
					// one pixel.
					graphics.setClip(sx + boxImage.getWidth()/2 + animTick / 2 % 2, sy + boxImage.getHeight()/2 + animTick / 2 % 2, boxImage.getWidth(), boxImage.getHeight());
					if(equipCursor < 4 && i == equipCursor) {
						graphics.drawImage(boxIndexImage, sx + boxImage.getWidth()/2 + animTick / 2 % 2, sy + boxImage.getHeight()/2 + animTick / 2 % 2, 0x14);
					} else if(equipCursor >= 4 && i == 4 + (bagCursor - bagScroll)) {
						graphics.drawImage(boxIndexImage, sx + boxImage.getWidth()/2 + animTick / 2 % 2, sy + boxImage.getHeight()/2 + animTick / 2 % 2, 0x14);
					}
				}
			}
			graphics.setClip(g1 + menuX, i1 + menuY, 50, 30);
			// Any cursor past the equipped slots is clamped to the last category name, so all bag
			// positions share one label.
			drawOutlinedString(categoryNames[equipCursor > categoryNames.length - 1 ? categoryNames.length - 1 : equipCursor], g1 + menuX, i1 + menuY, 0xff0000, 0xffffff);
			break;
		}
		case 20:
		case 21: {
			int nImgW = armImage.getWidth()/24;
			graphics.setClip(0, 0, scr_w, scr_h);
			int nW = 3;
			int strWidth = (scr_w - boxImage.getWidth()*nW)/2;
			int strHeight = 55 + boxFrames[2].getHeight();
			int boxWidth = boxFrames[2].getWidth();
			int x = g1 + strWidth + boxImage.getWidth()*3 + 5;
			int y = i1 + 60 + (boxImage.getHeight()*3 - strHeight)/2;
			graphics.setColor(0x939672);
			graphics.fillRect(x, y, boxWidth, strHeight);
			graphics.setColor(0);
			graphics.fillRect(x + 1, y, boxWidth - 2, strHeight);
			graphics.drawImage(boxFrames[0], x - 2, y - boxFrames[0].getHeight(), 20);
			graphics.drawImage(boxFrames[1], x - 2, y + strHeight, 20);
			// armCursor / 3 is the row; the thumb moves 5 px per row.
			graphics.drawImage(boxFrames[2], x, y + armCursor / 3 * 5, 20);
			// Fixed 3x3 grid, so armSlotFlags needs at least 9 entries.
			for(int i = 0; i < 9; i++) {
				int k4 = g1 + strWidth + boxImage.getWidth() * (i % nW);
				int l4 = i1 + 60 + boxImage.getHeight() * (i / nW);
				graphics.setClip(k4, l4, boxImage.getWidth(), boxImage.getHeight());
				graphics.drawImage(boxImage, k4, l4, 0x14);
				if(armSlotFlags[i] >= 1) {
					int j5 = k4 + (boxImage.getWidth() - 24)/2;
					int l5 = l4 + (boxImage.getHeight() - 24)/2;
					graphics.setClip(j5, l5, 24, 24);
					graphics.drawImage(armImage, j5 - 24 * ((armSlotFlags[i] - 1) % nImgW), l5 - 24 * ((armSlotFlags[i] - 1) / nImgW), 20);
				}
			}
			for(int i = 0; i < 9; i++) {
				int k6 = g1 + strWidth + boxImage.getWidth() * (i % nW);
				int i7 = i1 + 60 + boxImage.getHeight() * (i / nW);
				// animFrame is the first visible row; subtracting 3 per row gives the on-screen
				// cell index.
				if(gameState2 == 20 && armCursor - animFrame * 3 == i) {
					graphics.setClip(k6 + boxImage.getWidth()/2 + animTick / 2 % 2, i7 + boxImage.getHeight()/2 + animTick / 2 % 2, boxImage.getWidth(), boxImage.getHeight());
					graphics.drawImage(boxIndexImage, k6 + boxImage.getWidth()/2 + animTick / 2 % 2, i7 + boxImage.getHeight()/2 + animTick / 2 % 2, 0x14);
				}
			}
			break;
		}
		case 23: {
			int cellW = 16;
			int cellH = 16;
			graphics.setClip(0, 0, scr_w, scr_h);
			graphics.setColor(0xffff00);
			graphics.drawString((new StringBuffer()).append("\u5269\u4f59\u6280\u80fd\u70b9\uff1a").append(skillPoints).toString(), g1 + (scr_w - font.stringWidth((new StringBuffer()).append("\u5269\u4f59\u6280\u80fd\u70b9\uff1a").append(skillPoints).toString())) / 2, i1 + hudYs[0] + 25, 0x14);
			graphics.setColor(0xffffff);
			// Nodes 0-2 form the left column, 3-7 the right; the third line joins nodes 2 and 5,
			// which share the same y.
			graphics.drawLine(g1 + hudXs[0] + cellW / 2, i1 + hudYs[0], g1 + hudXs[2] + cellW / 2, i1 + hudYs[2]);
			graphics.drawLine(g1 + hudXs[3] + cellW / 2, i1 + hudYs[3], g1 + hudXs[7] + cellW / 2, i1 + hudYs[7]);
			graphics.drawLine(g1 + hudXs[2], i1 + hudYs[2] + cellH / 2, g1 + hudXs[5], i1 + hudYs[5] + cellH / 2);
			for(int i = 0; i < hudXs.length; i++) {
				graphics.setColor(0xc39e6a);
				graphics.drawRect(g1 + hudXs[i] - 2, i1 + hudYs[i] - 2, cellW + 2, cellH + 2);
				graphics.setColor(0x52482f);
				graphics.fillRect(g1 + hudXs[i] - 1, i1 + hudYs[i] - 1, cellW + 1, cellH + 1);
			}
			for(int i = 0; i < hudXs.length; i++) {
				graphics.setClip(g1 + hudXs[i], i1 + hudYs[i], cellW, cellH);
				// Skill icons are stacked vertically in one strip in reverse order: node i shows
				// row 7 - i, so node 0 shifts the strip up 112 px.
				graphics.drawImage(skillImages[0], g1 + hudXs[i], i1 + hudYs[i] - (hudXs.length - 1 - i) * cellH, 0x14);
				if(i >= chestCount) {
					graphics.drawImage(skillImages[1], g1 + hudXs[i], i1 + hudYs[i], 0x14);
				}
			}
			drawBorderGlow(g1 + hudXs[selectedSkill] - 2, i1 + hudYs[selectedSkill] - 2, cellW + 2, cellH + 2);
			graphics.setClip(0, 0, scr_w, scr_h);
			// 10 px of padding is added, 5 per side, matching the labelX + 5 text offset.
			skillLabelWidth = font.stringWidth((new StringBuffer()).append(skillTable[selectedSkill][0]).append(skillLevels[selectedSkill]).append("\u7ea7").toString()) + 10;
			// Centred over the cell; a label wider than the cell starts left of it.
			int labelX = g1 + hudXs[selectedSkill] + (cellW - skillLabelWidth) / 2;
			int labelY = i1 + hudYs[selectedSkill] - fontHeight - 8;
			graphics.setColor(0xffff00);
			graphics.fillRoundRect(labelX, labelY, skillLabelWidth, fontHeight + 4, 2, 4);
			graphics.setColor(0);
			graphics.drawString((new StringBuffer()).append(skillTable[selectedSkill][0]).append(skillLevels[selectedSkill]).append("\u7ea7").toString(), labelX + 5, labelY + 2, 0x14);
			break;
		}
		case 24:
			graphics.setClip(0, 0, scr_w, scr_h);
			graphics.setColor(0xd8d8d8);
			for(int i = 0; i < dialogLines.length; i++) {
				// The block is centred vertically at fontHeight + 5 per line; x assumes text about
				// 100 px wide.
				graphics.drawString(dialogLines[i], g1 + (scr_w - 100)/ 2, i1 + (scr_h - (fontHeight + 5) * dialogLines.length)/ 2 + i * (fontHeight + 5), 20);
			}
			break;
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 31: {
			int nImgGridWidth = armImage.getWidth() / 24;
			byte byte0 = 0;
			graphics.setClip(g1, i1, scr_w, 60);
			// Only kinds 25 and 26 pick a shop name; every other kind uses the first.
			if(itemKind == 25) {
				byte0 = 0;
			} else if(itemKind == 26) {
				byte0 = 1;
			}
			drawOutlinedString(shopNames[byte0], g1 + (scr_w - font.stringWidth(shopNames[byte0]))/ 2, i1 + 10, 0xff0000, 0xffff00);
			graphics.drawImage(bannerImage, g1 + 15, i1 + 40, 0x14);
			// Money digits are drawn 7 px apart rather than at the strip's glyph width.
			drawImageText((new StringBuffer()).append("").append(player.money).toString(), numberImage, g1 + 15 + bannerImage.getWidth() + 5, i1 + 42, 7);
			int imgWidth = boxImage.getWidth();
			int imgHeight = boxImage.getHeight();
			// Six cells laid out 2 per row in 3 rows.
			for(int i = 0; i < 6; i++) {
				int i3 = g1 + 10 + (i%2) * imgWidth;
				int i10 = i1 + 60 + (i/2) * imgHeight;
				graphics.setClip(i3, i10, imgWidth, imgHeight);
				graphics.drawImage(boxImage, i3, i10, 0x14);
				if(itemKind == 25)
					byte0 = armSlotFlags[i];
				else if(itemKind == 26)
					byte0 = bagFlags[i];
				if(byte0 >= 1) {
					int l3 = i3 + (imgWidth - 24)/2;
					int i6 = i10 + (imgHeight - 24)/2;
					graphics.setClip(l3, i6, 24, 24);
					graphics.drawImage(armImage, l3 - 24 * ((byte0 - 1) % nImgGridWidth), i6 - 24 * ((byte0 - 1) / nImgGridWidth), 0x14);
				}
			}
			for(int i = 0; i < 6; i++) {
				int i3 = g1 + 10 + (i%2) * imgWidth;
				int i10 = i1 + 60 + (i/2) * imgHeight;
				// bagColumns is the scrolled row count; each row holds 2 cells, so this gives the
				// visible cell index.
				if((gameState2 == 25 || gameState2 == 26) && cursorPanel == 0 && cursorB - bagColumns * 2 == i) {
					graphics.setClip(i3 + boxImage.getWidth()/2 + (animTick / 2 %2), i10 + boxImage.getHeight()/2 + (animTick / 2 % 2), boxImage.getWidth(), boxImage.getHeight());
					graphics.drawImage(boxIndexImage, i3 + boxImage.getWidth()/2 + (animTick / 2 % 2), i10 + boxImage.getHeight()/2 + (animTick / 2 % 2), 0x14);
				}
			}
			for(int i = 0; i < 6; i++) {
				int i3 = g1 + 100 + (i%2) * imgWidth;
				int i10 = i1 + 60 + (i/2) * imgHeight;
				graphics.setClip(i3, i10, imgWidth, imgHeight);
				graphics.drawImage(boxImage, i3, i10, 0x14);
				if(bagSlotsExtra[i] >= 1) {
					int l3 = i3 + (imgWidth - 24)/2;
					int i6 = i10 + (imgHeight - 24)/2;
					graphics.setClip(l3, i6, 24, 24);
					graphics.drawImage(armImage, l3 - 24 * ((bagSlotsExtra[i] - 1) % nImgGridWidth), i6 - 24 * ((bagSlotsExtra[i] - 1) / nImgGridWidth), 0x14);
				}
			}
			for(int i = 0; i < 6; i++) {
				int i3 = g1 + 100 + (i%2) * imgWidth;
				int i10 = i1 + 60 + (i/2) * imgHeight;
				if((gameState2 == 25 || gameState2 == 26) && cursorPanel == 1 && battleTurn - choiceStride * 2 == i) {
					graphics.setClip(i3 + boxImage.getWidth()/2 + (animTick / 2 %2), i10 + boxImage.getHeight()/2 + (animTick / 2 % 2), boxImage.getWidth(), boxImage.getHeight());
					graphics.drawImage(boxIndexImage, i3 + boxImage.getWidth()/2 + (animTick / 2 % 2), i10 + boxImage.getHeight()/2 + (animTick / 2 % 2), 0x14);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	// Draws an animated dashed frame: red/yellow normally, green on the skill screen
	public void drawBorderGlow(int g1, int i1, int j1, int k1) {
		// The clip is 8 px larger than the box so the 2 px edge strips on the right and bottom are
		// not cut off.
		graphics.setClip(g1, i1, j1 + 8, k1 + 8);
		if(gameState2 != 23) {
			for(int l1 = 0; l1 < j1; l1++) {
				// Red stays 255 while green cycles with borderPhase, giving a red-to-yellow run.
				// With j1 = 18 and phase 0, pixel 0 gets green 0 and pixel 9 gets 127. j1 and k1
				// must be above 0 or the modulo throws.
				graphics.setColor(255, 255*((j1 - l1 + borderPhase)%j1)/j1, 0);
				graphics.fillRect(g1 + l1, i1, 1, 2);
				// The opposite edge is walked in reverse so the gradient travels around the frame
				// in one direction.
				graphics.fillRect(g1 + j1 - 1 - l1, i1 + k1, 1, 2);
			}
			for(int i2 = 0; i2 < k1; i2++) {
				graphics.setColor(255, 255*((k1 - i2 + borderPhase)%k1)/k1, 0);
				graphics.fillRect(g1 + j1 - 1, i1 + i2, 2, 1);
				graphics.fillRect(g1, i1 + k1 - 1 - i2, 2, 1);
			}
		} else {
			for(int j2 = 0; j2 < j1; j2++) {
				graphics.setColor(0, 255*((j1 - j2 + borderPhase)%j1)/j1,0);
				graphics.fillRect(g1 + j2, i1, 1, 2);
				graphics.fillRect(g1 + j1 - 1 - j2, i1 + k1, 1, 2);
			}

			for(int k2 = 0; k2 < k1; k2++) {
				graphics.setColor(0, 255*((k1 - k2 + borderPhase)%k1)/k1,0);
				graphics.fillRect(g1 + j1 - 1, i1 + k2, 2, 1);
				graphics.fillRect(g1, i1 + k1 - 1 - k2, 2, 1);
			}
		}
		// The phase advances once per call, so the animation speed follows the repaint rate.
		borderPhase++;
	}

	/**
	 * Reads the first 4 bytes as a big-endian int; the array must hold at least 4. Masking with
	 * 0xff stops sign extension, so {0,0,1,0xff} gives 511.
	 */
	public static int bytesToInt(byte p[]) {
		return (p[0] & 0xff) << 24 | (p[1] & 0xff) << 16 | (p[2] & 0xff) << 8 | p[3] & 0xff;
	}
}
