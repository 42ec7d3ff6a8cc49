/*
 * Draws and animates the game's HUD frame: a border built from 38 tile sprites, a caption that
 * types out and then scrolls, a segmented meter, arrows around the board and a crosshair cursor
 * that glides to a target. layoutAndLoad must run first, since it loads the tiles and derives
 * every layout value from their sizes; paint returns at once while tiles[18] is null. update
 * advances the caption, blink, cursor and meter state machines whose static fields paint then
 * reads, while startText and adjustMeter start animations and commitMeter jumps the meter to its
 * target.
 */
import javax.microedition.lcdui.Graphics;

public final class GameHud {

	public static int panelWidth, textY, textLimit, pad;
	public static int cellSize, marginLeft, boardTop, boardWidth, boardHeight, rowCount, titleOffset;

	public static String text = "";
	public static int textLength = 0;
	/**
	 * Caption phases: 1 types characters, 2 holds, 3 scrolls left, 4 pauses and restarts.
	 * textTimers holds the countdown in ms, then the typed count or pixel offset, then how many
	 * characters fit in textLimit.
	 */
	public static int textState = 0;
	public static int[] textTimers = new int[3];

	/**
	 * Bits 0x01, 0x02, 0x04 and 0x08 show the top, bottom, left and right arrows; with the same
	 * bit in selectedMask the highlighted arrow is drawn at a fixed 2-pixel inset instead of
	 * offset by blinkPhase.
	 */
	public static int pressedMask, selectedMask, blinkPhase, blinkTimer;

	/**
	 * Meter phases: 0 idle, 1 pulses an end cap, 2 sweeps a cell toward the target, 3 steps back
	 * onto it. meterValue runs from 0 to 1024.
	 */
	public static int meterState;
	public static int[] scrollData = new int[4];
	public static int meterValue = 512;
	public static final int[] pingPongFrames = new int[] {0, 1, 2, 1};
	public static int scrollInterval;

	public static boolean hasCursor, moved;
	/**
	 * curX and curY are 10-bit fixed point while targetX and targetY are whole pixels, hence the
	 * target << 10 comparisons.
	 */
	public static int targetX, targetY, curX, curY, dirX, dirY;
	public static int frameIndex, frameTimer, dragState;

	public static Sprite[] tiles = new Sprite[38];

	public static final void freeAllImages() {
		for (int i = 0; i != 38; ++i) {
			ResourceLoader.release(IdTable.ids[i]);
		}
	}

	public static final void layoutAndLoad() {
		for (int i = 0; i != 38; ++i) {
			tiles[i] = ImageLoader.load(IdTable.ids[i]);
		}

		panelWidth = tiles[18].width - 2;
		textY = ((tiles[14].height - TextRenderer.lineHeight) >> 1) + 1;
		textLimit = GameState2.screenWidth - panelWidth - 4;
		pad = TextRenderer.lineHeight;
		marginLeft = 4;
		boardTop = tiles[14].height + 2;
		boardWidth = GameState2.screenWidth - (marginLeft << 1);
		boardHeight = GameState2.screenHeight - (boardTop << 1);
		// Example: a 240-pixel screen with tiles[3] 10 and tiles[9] 8 pixels wide gives (240 - 50
		// - 10) / 9 = 20 cells and a scrollInterval of 1350 / 20 = 67 ms per cell.
		rowCount = (GameState2.screenWidth - 50 - tiles[3].width) / (tiles[9].width + 1);
		titleOffset = ((tiles[14].height - tiles[3].height) >> 1);
		cellSize = tiles[34].width;
		scrollInterval = 1350 / rowCount;

		pressedMask = 0;
		selectedMask = 0;
		hasCursor = false;
		// The cursor starts at the middle of a cell: a cellSize of 16 gives 8 << 10 = 8192.
		curX = 1024 * (cellSize / 2);
		curY = 1024 * (cellSize / 2);
		dragState = 0;
		moved = false;
		frameIndex = 0;
		frameTimer = 100;

		startText("");
	}

	public static final void clearTiles() {
		for (int i = 0; i != 38; ++i) {
			tiles[i] = null;
		}
	}

	/**
	 * Draws a left cap, rowCount cells and a right cap. Cells up to maxIndex use the filled tiles
	 * 9 and 10, later cells the empty tiles 6 and 7, with the 10 or 7 variant beside selectedIndex
	 * and tile 8 on it.
	 */
	private static void drawScrollBar(Graphics g, int activeX, int activeY) {
		Sprite drawLeft, drawRight;
		int selectedIndex, minIndex, maxIndex;

		switch (meterState) {
		case 0:
			drawLeft = tiles[0];
			drawRight = tiles[3];
			selectedIndex = toScreenUnits(meterValue);
			minIndex = 0;
			maxIndex = selectedIndex;
			break;
		case 1:
			// While pulsing, the cap on the side the value heads to animates: tiles 0 to 2 on the
			// left when rising, tiles 3 to 5 on the right otherwise.
			final boolean forward = meterValue < scrollData[2];
			drawLeft = forward ? tiles[0 + pingPongFrames[scrollData[0]]] : tiles[0];
			drawRight = forward ? tiles[3] : tiles[3 + pingPongFrames[scrollData[0]]];
			selectedIndex = toScreenUnits(meterValue);
			minIndex = 0;
			maxIndex = selectedIndex;
			break;
		case 2:
		case 3:
			drawLeft = tiles[0];
			drawRight = tiles[3];
			selectedIndex = scrollData[2];
			if (scrollData[1] > 0) {
				minIndex = 0;
				maxIndex = selectedIndex > toScreenUnits(meterValue) ? selectedIndex : toScreenUnits(meterValue);
			} else {
				minIndex = selectedIndex < 0 ? selectedIndex : 0;
				maxIndex = selectedIndex < toScreenUnits(meterValue) ? selectedIndex : toScreenUnits(meterValue);
			}
			break;
		default:
			drawLeft = tiles[0];
			drawRight = tiles[3];
			selectedIndex = 0;
			minIndex = 0;
			maxIndex = 0;
			break;
		}

		drawLeft.draw(g, activeX, activeY);
		int originX = activeX + drawLeft.width;
		int x = originX + minIndex * tiles[8].width;
		int minX = originX;
		int rowWidth = rowCount * tiles[8].width;
		int maxX = originX + rowWidth;
		int midX = originX + rowWidth;

		for (int i=0; i != rowCount; ++i) {
			if (midX >= minIndex) {
			if (x >= minX && x <= maxX) {
				if (i == selectedIndex) {
					tiles[8].draw(g, x, activeY);
					x += tiles[8].width;
				} else if (i > maxIndex) {
					if (i == selectedIndex - 1 || i == selectedIndex + 1) {
						tiles[7].draw(g, x, activeY);
						x += tiles[7].width;
					} else {
						tiles[6].draw(g, x, activeY);
						x += tiles[6].width;
					}
				} else {
					if (i == selectedIndex - 1 || i == selectedIndex + 1) {
						tiles[10].draw(g, x, activeY);
						x += tiles[10].width;
					} else {
						tiles[9].draw(g, x, activeY);
						x += tiles[9].width;
					}
				}
			} else {
				x += tiles[8].width;
			}
			}
		}

		drawRight.draw(g, midX, activeY);
	}

	/**
	 * Maps a 0..1024 meter value to a cell: with 20 cells, 512 gives (512 * 20) >> 10 = 10.
	 */
	private static final int toScreenUnits(int point) {
		return (point * rowCount) >> 10;
	}

	/**
	 * Phase 0 cycles four cursor frames every 100 ms and, once the target differs from the
	 * position, stores the normalized direction and enters phase 1. Phase 1 moves by 204800 * dt /
	 * 1000 scaled by that direction; once an axis reaches or passes the target it snaps there,
	 * sets moved for that one update and returns to phase 0.
	 */
	private static final void updateDrag(int dt) {
		if (hasCursor) {
			switch (dragState) {
			case 0:
				frameTimer -= dt;
				if (frameTimer <= 0) {
					frameTimer += 100;
					frameIndex = (frameIndex + 1) & 3;
				}

				moved = false;

				dirX = (targetX << 10) - curX;
				dirY = (targetY << 10) - curY;
				if (dirX != 0 || dirY != 0) {
					final int[] dir = new int[]{dirX, dirY};
					MathUtil.normalize(dir, dir);
					dirX = dir[0];
					dirY = dir[1];
					dragState = 1;
				}

				break;
			case 1:
				moved = false;
				final int vel = 204800 * dt / 1000;
				curX += (dirX * vel) >> 10;
				curY += (dirY * vel) >> 10;

				// Keep moving until the target is reached or passed.
				final int deltaX = (targetX << 10) - curX, deltaY = (targetY << 10) - curY;
				if (((deltaX != 0 || deltaY != 0) && DrawUtil.sign(deltaX) == DrawUtil.sign(dirX) && DrawUtil.sign(deltaY) == DrawUtil.sign(dirY))) {
					break;
				}

				curX = (targetX << 10);
				curY = (targetY << 10);
				moved = true;
				dragState = 0;
				break;
			}
		}
	}

	public static final void paint(Graphics g, boolean clean) {
		if (tiles[18] == null)
			return;

		int x, y;
		x = y = 0;

		if (!clean && hasCursor) {
			final int activeX = (marginLeft + curX) >> 10;
			final int activeY = (boardTop + curY) >> 10;
			g.setColor(0x90FF);
			g.fillRect(activeX - 1, boardTop, 2, boardHeight);
			g.fillRect(marginLeft, activeY - 1, boardWidth, 2);
			if (dragState == 0)
				tiles[34 + frameIndex].draw(g,
					activeX, activeY,
					Graphics.HCENTER | Graphics.VCENTER);
		}

		if (!clean && pressedMask != 0) {
			final int centerX = marginLeft + (boardWidth / 2);
			final int centerY = boardTop + (boardHeight / 2);

			if ((pressedMask & 0x01) != 0) {
				if ((selectedMask & 0x01) != 0)
					tiles[30].draw(g, centerX, boardTop + 2, Graphics.TOP | Graphics.HCENTER);
				else
					tiles[26].draw(g, centerX, boardTop + blinkPhase, Graphics.TOP | Graphics.HCENTER);
			}
			if ((pressedMask & 0x02) != 0) {
				if ((selectedMask & 0x02) != 0)
					tiles[31].draw(g, centerX, boardTop + boardHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
				else
					tiles[27].draw(g, centerX, boardTop + boardHeight - blinkPhase, Graphics.BOTTOM | Graphics.HCENTER);
			}
			if ((pressedMask & 0x04) != 0) {
				if ((selectedMask & 0x04) != 0)
					tiles[32].draw(g, marginLeft + 2, centerY, Graphics.LEFT | Graphics.VCENTER);
				else
					tiles[28].draw(g, marginLeft + blinkPhase, centerY, Graphics.LEFT | Graphics.VCENTER);
			}
			if ((pressedMask & 0x08) != 0) {
				if ((selectedMask & 0x08) != 0)
				tiles[33].draw(g, marginLeft + boardWidth - 2, centerY, Graphics.RIGHT | Graphics.VCENTER);
				else
				tiles[29].draw(g, marginLeft + boardWidth - blinkPhase, centerY, Graphics.RIGHT | Graphics.VCENTER);
			}
		}

		final int topX = x + GameState2.screenWidth;

		tiles[18].draw(g, x + 0, y + 0);

		x += tiles[18].width;
		y += tiles[13].height;

		tiles[22].draw(g, topX - tiles[22].width, y);

		DrawUtil.drawTiled(g, tiles[21], x, y, topX - tiles[22].width - x, -1);

		final int drawX = topX;
		int infoX = topX - tiles[16].width;
		final int infoY = 0;
		tiles[16].draw(g, infoX, infoY);
		DrawUtil.drawTiled(g, tiles[13], x, 0, infoX - x, -1);

		// Bottom bar is split at menuX; with both soft keys set, a second bracket is drawn on the right.
		boolean dual = false;
		// menuX is 50 pixels from the left, except that with only the right soft key set it is 50
		// pixels from the right edge.
		int menuX = GameState2.rightButton != null ? GameState2.screenWidth - 50 : 50;
		if (GameState2.rightButton != null && GameState2.leftButton != null) {
			menuX = 50;
			dual = true;
		}
		final int menuY = GameState2.screenHeight;

		tiles[11].draw(g, 0, menuY - tiles[11].height, Graphics.TOP | Graphics.LEFT);
		x = tiles[11].width;
		int rightX = menuX - tiles[15].width;
		tiles[15].draw(g, rightX, menuY - tiles[15].height, Graphics.TOP | Graphics.LEFT);

		DrawUtil.drawTiledAligned(g, tiles[13], x, menuY, rightX - x, -1, Graphics.BOTTOM | Graphics.LEFT);

		x = menuX - 2;
		tiles[14].draw(g, x, menuY - tiles[14].height, Graphics.TOP | Graphics.LEFT);
		x += tiles[14].width;
		rightX = GameState2.screenWidth - tiles[12].width;
		tiles[12].draw(g, rightX, menuY - tiles[12].height, Graphics.TOP | Graphics.LEFT);
		DrawUtil.drawTiledAligned(g, tiles[13], x, menuY, rightX - x, -1, Graphics.BOTTOM | Graphics.LEFT);

		if (dual) {
			x = GameState2.screenWidth - tiles[15].width - 50;
			tiles[15].draw(g, x, menuY - tiles[15].height, Graphics.TOP | Graphics.LEFT);
			x += tiles[15].width - 2;
			tiles[14].draw(g, x, menuY - tiles[14].height, Graphics.TOP | Graphics.LEFT);
		}

		x = 0;
		y = GameState2.screenHeight - tiles[13].height;
		rightX = GameState2.screenWidth;
		tiles[23].draw(g, x, y - tiles[23].height, Graphics.TOP | Graphics.LEFT);

		x += tiles[23].width;
		rightX -= tiles[19].width;
		tiles[19].draw(g, rightX, y - tiles[19].height, Graphics.TOP | Graphics.LEFT);

		DrawUtil.drawTiledAligned(g, tiles[20], x, y, rightX - x, -1, Graphics.BOTTOM | Graphics.LEFT);

		if (!clean) {
			final int containerWidth = rowCount * tiles[8].width;
			// When the soft keys are swapped the bar centres in the right part of the bottom bar,
			// otherwise in the left part.
			final int placeX = GameCanvas.softKeysSwapped ? menuX + 0 : 0;
			final int placeRight = GameCanvas.softKeysSwapped ? GameState2.screenWidth : menuX;
			// Centres the bar by halving the width left over after both caps and all cells.
			drawScrollBar(g, (placeX + placeRight - (tiles[0].width + containerWidth + tiles[3].width)) / 2,
				0 + GameState2.screenHeight - tiles[13].height + titleOffset);
		}

		final int topY = 0 + tiles[18].height;
		final int leftFrameHeight = 0 + GameState2.screenHeight - tiles[11].height - tiles[23].height;
		final int midY = 0 + tiles[16].height + tiles[22].height;
		final int rightFrameHeight = 0 + GameState2.screenHeight - tiles[12].height - tiles[19].height;

		DrawUtil.drawTiled(g, tiles[24], 0, topY, -1, leftFrameHeight - topY);
		DrawUtil.drawTiledAligned(g, tiles[25], drawX, midY, -1, rightFrameHeight - midY, Graphics.TOP | Graphics.RIGHT);

		// Draw text
		TextRenderer.loadSheet(0x420003D3);

		switch (textState) {
		case 1:
			char[] textChars = text.toCharArray();
			TextRenderer.drawCharsClipped(g, textChars, 0, textTimers[1],
					panelWidth, textY, panelWidth, textY, textLimit, pad, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			TextRenderer.drawStringClipped(g, text, panelWidth, textY, panelWidth, textY, textLimit, pad);
			break;
		case 3:
			TextRenderer.drawStringClipped(g, text, panelWidth + textTimers[1], textY, panelWidth, textY, textLimit, pad);
			break;
		}

		tiles[17].draw(g, infoX, 0, Graphics.TOP | Graphics.LEFT);
	}

	public static final void update(int dt, boolean clean) {
		switch (textState) {
		case 1:
			textTimers[0] -= dt;
			if (textTimers[0] <= 0) {
					// Each expiry types one character plus one per whole 50 ms overshot: a timer
					// of -120 adds 1 - (-120 / 50) = 3.
					textTimers[1] -= (textTimers[0] / 50) - 1;
				// Typing ends at the text's end or at the last character that fits, then holds for
				// 500 ms.
				if (textTimers[1] >= text.length() || textTimers[1] >= textTimers[2]) {
					textState = 2;
					textTimers[0] = 500;
				}
				else
					textTimers[0] = 50;
			}
			break;
		case 2:
			textTimers[0] -= dt;
			// Text that fits in textLimit stays in phase 2; only wider text scrolls, starting from
			// offset 0.
			if (textTimers[0] <= 0 && textLength > textLimit) {
				textState = 3;
				textTimers[0] = 25;
				textTimers[1] = 0;
			}
			break;
		case 3:
			textTimers[0] -= dt;
			if (textTimers[0] <= 0) {
				// Each 25 ms tick moves the text 2 pixels left plus one per whole 25 ms overshot:
				// a timer of 0 moves 2, -30 moves 3.
				textTimers[1] -= -(textTimers[0] / 25) + 1;
				--textTimers[1];
				textTimers[0] = 25;
				// After the whole width has passed, phase 4 waits 500 ms and typing restarts.
				if (textTimers[1] < -textLength) {
					textState = 4;
					textTimers[0] = 500;
				}
			}
			break;
		case 4:
			textTimers[0] -= dt;
			if (textTimers[0] <= 0) {
				textState = 1;
				textTimers[1] = 0;
				textTimers[0] = 50;
			}
			break;
		}

		// With clean set only the caption advances.
		if (clean) return;

		blinkTimer -= dt;
		if (blinkTimer <= 0) {
			--blinkPhase;
			if (blinkPhase < 0) {
				blinkPhase = 2;
				blinkTimer = 333;
			}
		}

		updateDrag(dt);

		int index;

		switch (meterState) {
		case 0:
			break;
		case 1:
			// Advances the pulse frame every 80 ms; after three passes over the four frames, about
			// 960 ms, the sweep starts.
			scrollData[1] -= dt;
			if (scrollData[1] < 0) {
				++scrollData[0];
				scrollData[1] += 80;
				if (scrollData[0] >= pingPongFrames.length) {
					++scrollData[3];
					scrollData[0] = 0;
					if (scrollData[3] >= 3) {
						meterState = 2;
						// A rising meter sweeps up from cell 0, a falling one down from the last
						// cell; scrollData[0] then holds the target, [1] the step and [3] the step
						// timer.
						index = scrollData[2] < meterValue ? -1 : scrollData[2] == meterValue ? 0 : 1;
						scrollData[0] = scrollData[2];
						scrollData[1] = index;
						scrollData[2] = index > 0 ? 0 : rowCount - 1;
						scrollData[3] = scrollInterval;
					}
				}
			}
			break;
		case 2:
			scrollData[3] -= dt;
			// Takes one step per elapsed scrollInterval, several after a long frame. Reaching cell
			// 0 commits the target; overshooting its cell by 3 hands over to phase 3.
			while (scrollData[3] <= 0) {
				scrollData[3] += scrollInterval;
				scrollData[2] += scrollData[1];
				if (scrollData[2] <= 0) {
					meterValue = scrollData[0];
					meterState = 0;
					break;
				}
				if (scrollData[1] > 0 ? scrollData[2] >= toScreenUnits(scrollData[0]) + 3
						: scrollData[2] <= toScreenUnits(scrollData[0]) - 3) {
					meterState = 3;
					break;
				}
			}
			break;
		// Steps back one cell per interval until it lands on the target cell, then commits.
		case 3:
			scrollData[3] -= dt;
			if (scrollData[3] <= 0) {
				scrollData[3] += scrollInterval;
				scrollData[2] -= scrollData[1];
				if (scrollData[2] == toScreenUnits(scrollData[0])) {
					meterValue = scrollData[0];
					meterState = 0;
				}
			}
			break;
		}
	}

	/**
	 * Sets meterValue to the pending target: scrollData[0] while sweeping, scrollData[2] while
	 * pulsing.
	 */
	public static final void commitMeter() {
		switch (meterState) {
		case 0:
			break;
		case 2:
		case 3:
			meterValue = scrollData[0];
			break;
		case 1:
			meterValue = scrollData[2];
			break;
		}
	}

	/**
	 * textTimers[0] starts at 0 so the first update types a character at once.
	 */
	public static final void startText(String string) {
		TextRenderer.loadSheet(0x420003D3);
		text = string;
		textLength = TextRenderer.stringWidth(string);
		textState = 1;
		textTimers[2] = DrawUtil.fitTextLength(string, textLimit);
		textTimers[1] = 0;
		textTimers[0] = 0;
	}

	public static final void adjustMeter(int dir) {
		// The step shrinks the further the target already is from the middle (512).
		final int mag = meterValue + dir - (((dir < 0 ? -dir : dir) * (((meterValue - 512) << 10) / 512)) >> 10);
		// Example: at 768 with dir 100, ((256 << 10) / 512) = 512 and (100 * 512) >> 10 = 50,
		// giving 818; dir -100 gives 618. A result equal to the current value starts nothing.
		if (mag == meterValue)
			return;

		scrollData[2] = Math.max(Math.min(mag, 1024), 0);
		scrollData[0] = 0;
		scrollData[1] = 80;
		scrollData[3] = 0;
		meterState = 1;
	}
}
