import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	public static final String[] BUY_OPTIONS = { "\u4e70\u8fdb", "\u53d6\u6d88" };
	public static final String[] SELL_OPTIONS = { "\u5356\u51fa", "\u53d6\u6d88" };

	public static byte shopMode;
	public static byte gameState;
	public static final Font FONT = Font.getFont(0, 1, 0);
	public static final int FONT_HEIGHT = FONT.getHeight();
	public static int viewHeight;
	public static Image[] frameImages;
	public static Image[] heroImg;
	public static Image animImg;
	public static Image[] magicImg;
	public static Image armImage;
	public static int tick;
	public static String[] scrollLines;
	public static final int PANEL_HEIGHT = FONT_HEIGHT * 5 + 26;
	public static Graphics graphics;
	public static byte[] equippedIds;
	public static byte[] equipmentIds;
	public static byte[] itemIds;
	public static byte[] shopIds;
	public static int equipCursor;
	public static int equipIndex;
	public static int equipTop;
	public static int itemPage;
	public static int itemIndex;
	public static int buttonCursor;
	public static int sellIndex;
	public static int sellPage;
	public static int buyIndex;
	public static int buyPage;
	public int scrollOffset = 0;
	public int scrollStep = -4;
	public int heroIndex;
	public int leftButtonFlag = 0;

	public void drawInfoPanel(String[] strings, int x, int y, int w, int h) {
		drawFrame(frameImages, x, y, w, h);

		int savedColor = graphics.getColor();
		graphics.setColor(216 << 16 | 216 << 8 | 216);
		if (gameState == 3) {
			graphics.setClip(x, y + 5, w, h - 10);
			// Scrolls up 2px per call while the text is taller than the visible height, then holds
			// one step short of fitting. For example, with viewHeight 100 and 110px of text, it
			// stops at -8, because stepping to -10 would make it fit and is undone.
			if (10 + FONT_HEIGHT * strings.length > viewHeight - scrollOffset) {
				scrollOffset -= 2;
				if (10 + FONT_HEIGHT * strings.length <= viewHeight - scrollOffset) {
					scrollOffset += 2;
				}
			}
			for (int i = 0; i < strings.length; i++) {
				graphics.drawString(strings[i], x + 4, y + scrollOffset + 5 + i * FONT_HEIGHT, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			graphics.setClip(x + 2, y + 26, w - 4, PANEL_HEIGHT - 26);
			// scroll the text upwards every second frame
			if (tick % 2 == 0) {
				scrollOffset += scrollStep;
				// Short text scrolls until it has fully left the clipped area. Long text scrolls
				// until it has moved its own height. Overshooting steps are undone, so the offset
				// holds at the limit.
				if (scrollLines.length * FONT_HEIGHT <= PANEL_HEIGHT - 26) {
					if (scrollOffset < -(PANEL_HEIGHT - 26)) {
						scrollOffset -= scrollStep;
					}
				} else {
					if (scrollOffset < -scrollLines.length * FONT_HEIGHT) {
						scrollOffset -= scrollStep;
					}
				}
			}
			for (int i = 0; i < strings.length; i++) {
				// Lines start at the panel's bottom edge and rise into the clip as the offset goes
				// negative.
				graphics.drawString(strings[i], x + 5, y + PANEL_HEIGHT + scrollOffset + i * FONT_HEIGHT, Graphics.TOP | Graphics.LEFT);
			}
		}

		int i = 0;
		graphics.setClip(x + 8, y + 4, 24, 24);
		switch (gameState) {
		case 18: {
			// icon sheet is a grid of 24x24 cells
			int cols = armImage.getWidth() / 24;
			// Cursor positions 0-3 are equipped slots. Later positions index the visible list,
			// offset by equipTop.
			if (equipCursor < 4) {
				i = equippedIds[equipCursor] - 1;
			} else {
				i = equipmentIds[equipIndex - equipTop] - 1;
			}
			graphics.drawImage(armImage, x + 8 - i % cols * 24, y + 4 - i / cols * 24, Graphics.TOP | Graphics.LEFT);

			graphics.setClip(x, y, w, h);
			graphics.setColor(255 << 16 | 255 << 8 | 0 << 0);
			graphics.drawString(equipmentTable[i][1], x + 8 + 24 + 10, y + 4, Graphics.TOP | Graphics.LEFT);
			int bx = 0;
			// The label row is 1 for an equipped slot and 0 otherwise. The right button always
			// uses row 2.
			int row = equipCursor < 4 ? 1 : 0;
			int by = 0;
			int spare = 0;
			int lx = 0;
			int ly = 0;
			for (int b = 0; b < 2; b++) {
				int shake = 0;
				if (buttonCursor == b) {
					// The selected button alternates between 0 and 1px offset every two ticks.
					shake = tick / 2 % 2;
				}
				// Button 0 sits 8px from the left edge and button 1 sits 8px from the right edge.
				bx = x + 8 + b * (w - magicImg[0].getWidth() - 8 * 2) + shake;
				by = y + h - magicImg[0].getHeight() - 8;
				graphics.setClip(bx, by, magicImg[0].getWidth(), magicImg[0].getHeight());
				graphics.drawImage(magicImg[0], bx, by, Graphics.TOP | Graphics.LEFT);
				lx = bx + (magicImg[0].getWidth() - magicImg[1].getWidth()) / 2;
				ly = by;
				if (b == 1) {
					row = 2;
				}
				// the label sheet holds four rows, one label each
				graphics.setClip(lx, ly, magicImg[1].getWidth(), magicImg[1].getHeight() / 4);
				// Shifting the sheet up by row quarters exposes that label inside the clip.
				graphics.drawImage(magicImg[1], lx, ly - row * magicImg[1].getHeight() / 4, Graphics.TOP | Graphics.LEFT);
			}
		}
			break;
		case 19: {
			graphics.setClip(x + 6, y + 6, 24, 24);
			graphics.setColor(82 << 16 | 72 << 8 | 47);
			graphics.fillRect(x + 7, y + 7, 18, 18);
			graphics.setClip(x + 8, y + 8, 16, 16);
			// The hero strip uses 16px frames in reverse order, so heroIndex 7 shows the top
			// frame.
			graphics.drawImage(heroImg[0], x + 8, y + 8 - (7 - heroIndex) * 16, Graphics.TOP | Graphics.LEFT);

			graphics.setClip(x, y, 120, PANEL_HEIGHT);
			graphics.setColor(255 << 16 | 255 << 8 | 0 << 0);
			graphics.drawString(heroTable[heroIndex][0], x + 8 + 24 + 10, y + 8, Graphics.TOP | Graphics.LEFT);
			int bx = 0;
			int by = 0;
			int spare = 0;
			int row = 3;
			int lx = 0;
			int ly = 0;
			for (int b = 0; b < 2; b++) {
				if (b == 0) {
					// The left button is drawn only when leftButtonFlag is non-zero.
					if (leftButtonFlag == 0) {
						continue;
					}
				}
				int shake = 0;
				if (buttonCursor == b) {
					shake = tick / 2 % 2;
				}
				bx = x + 8 + b * (w - magicImg[0].getWidth() - 8 * 2) + shake;
				by = y + h - magicImg[0].getHeight() - 8;
				graphics.setClip(bx, by, magicImg[0].getWidth(), magicImg[0].getHeight());
				graphics.drawImage(magicImg[0], bx, by, Graphics.TOP | Graphics.LEFT);
				lx = bx + (magicImg[0].getWidth() - magicImg[1].getWidth()) / 2;
				ly = by;
				if (b == 1) {
					row = 2;
				}
				graphics.setClip(lx, ly, magicImg[1].getWidth(), magicImg[1].getHeight() / 4);
				graphics.drawImage(magicImg[1], lx, ly - row * magicImg[1].getHeight() / 4, Graphics.TOP | Graphics.LEFT);
			}
		}
			break;
		case 21: {
			int cols = animImg.getWidth() / 24;
			// Items are paged three per page, while the shop lists below use two per page.
			i = itemIds[itemIndex - itemPage * 3] - 1;
			graphics.drawImage(animImg, x + 8 - i % cols * 24, y + 4 - i / cols * 24, Graphics.TOP | Graphics.LEFT);

			graphics.setClip(x, y, w, h);
			graphics.setColor(255 << 16 | 255 << 8 | 0 << 0);
			graphics.drawString(itemTable[i][0], x + 8 + 24 + 10, y + 4, Graphics.TOP | Graphics.LEFT);
			int bx = 0;
			int by = 0;
			int spare = 0;
			int row = 0;
			int lx = 0;
			int ly = 0;
			for (int b = 0; b < 2; b++) {
				int shake = 0;
				if (buttonCursor == b) {
					shake = tick / 2 % 2;
				}
				bx = x + 8 + b * (w - magicImg[0].getWidth() - 8 * 2) + shake;
				by = y + h - magicImg[0].getHeight() - 8;
				graphics.setClip(bx, by, magicImg[0].getWidth(), magicImg[0].getHeight());
				graphics.drawImage(magicImg[0], bx, by, Graphics.TOP | Graphics.LEFT);
				lx = bx + (magicImg[0].getWidth() - magicImg[1].getWidth()) / 2;
				ly = by;
				if (b == 1) {
					row = 2;
				}
				graphics.setClip(lx, ly, magicImg[1].getWidth(), magicImg[1].getHeight() / 4);
				graphics.drawImage(magicImg[1], lx, ly - row * magicImg[1].getHeight() / 4, Graphics.TOP | Graphics.LEFT);
			}
		}
			break;
		case 27:
		case 28: {
			int cols = animImg.getWidth() / 24;
			if (gameState == 27) {
				if (shopMode == 25) {
					i = itemIds[sellIndex - sellPage * 2] - 1;
				} else if (shopMode == 26) {
					i = equipmentIds[sellIndex - sellPage * 2] - 1;
				}
			} else if (gameState == 28) {
				i = shopIds[buyIndex - buyPage * 2] - 1;
			}
			graphics.drawImage(animImg, x + 2 - i % cols * 24, y + 2 - i / cols * 24, Graphics.TOP | Graphics.LEFT);

			graphics.setClip(x, y, w, h);
			graphics.setColor(0 << 16 | 255 << 8 | 0 << 0);
			// The name stays empty when shopMode is neither 25 nor 26.
			String s = "";
			if (shopMode == 25) {
				s = itemTable[i][0];
			} else if (shopMode == 26) {
				s = equipmentTable[i][1];
			}
			graphics.drawString(s, x + 2 + 24 + 10, y + 2, Graphics.TOP | Graphics.LEFT);
			String[] options = SELL_OPTIONS;
			if (gameState == 28) {
				options = BUY_OPTIONS;
			}
			for (int k = 0; k < options.length; k++) {
				graphics.setColor(255 << 16 | 255 << 8 | 0 << 0);
				int shake = 0;
				if (buttonCursor == k) {
					graphics.setColor(255 << 16 | 0 << 8 | 0 << 0);
					shake = tick / 2 % 2;
				}
				// For k=1 the x works out to x+w minus the text width, which right-aligns the
				// second option.
				graphics.drawString(options[k], x + 5 + k * (w - FONT.stringWidth(options[k]) - 5) + shake,
						y + h - FONT_HEIGHT - 4, Graphics.TOP | Graphics.LEFT);
			}
		}
			break;
		default:
			break;
		}

		graphics.setColor(savedColor);
	}
}
