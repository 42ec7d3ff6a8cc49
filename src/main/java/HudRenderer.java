import javax.microedition.lcdui.Graphics;

public final class HudRenderer {

	public static boolean dirty;

	public static int health;
	public static int fuel;
	public static int heat;
	public static int armor;
	public static int shield;
	public static int meter;

	public static Sprite hudImage;

	public static void reset() {
		if (hudImage == null) {
			hudImage = ImageLoader.load(570622259);
		}

		meter = 0;
		dirty = true;

		Flags.spriteHidden = true;
		Flags.barHidden = true;
	}

	public static void update(final int delta) {
		final Object[] actor = SceneManager.entityGroups[0][0];
		final int[] fields = (int[]) actor[0];

		final int targetMeter = fields[45];
		final int lastMeter = meter;

		final int clippedTargetMeter = (targetMeter >= 0) ? targetMeter : 0;

		// The shown meter moves toward the target by 500 per delta unit and is clamped so it never
		// overshoots.
		if (clippedTargetMeter < meter) {
			meter -= delta * 500;
			if (meter < clippedTargetMeter) {
				meter = clippedTargetMeter;
			}
		} else {
			meter += delta * 500;
			if (meter > clippedTargetMeter) {
				meter = clippedTargetMeter;
			}
		}

		if (lastMeter != meter) {
			dirty = true;
		}

		final int lastFuel = fuel;
		final int lastArmor = armor;
		final int lastHeat = heat;

		// A health change refills fuel, armor and heat to 255 << 10, which is 261120, and forces a
		// repaint.
		if (fields[2] != health) {
			fuel = 255 << 10;
			armor = 255 << 10;
			heat = 255 << 10;
			health = fields[2];
			dirty = true;
		}

		heat -= delta * 500;
		if (heat < 0) {
			heat = 0;
		}

		fuel -= delta * 1000;
		if (fuel < 0) {
			fuel = 0;
		}

		// Up to health 20, armor drains twice as fast and wraps back to full instead of stopping at
		// zero.
		if (health <= 20) {
			armor -= delta * 2000;
			if (armor <= 0) {
				armor = 255 << 10;
			}
		} else {
			armor -= delta * 1000;
			if (armor < 0) {
				armor = 0;
			}
		}

		if (lastFuel != fuel || lastArmor != armor || lastHeat != heat) {
			dirty = true;
		}
	}

	public static void paint(final Graphics graphics) {
		// Painting is skipped unless something changed, so any update that alters a shown value
		// must set dirty.
		if (!dirty) {
			return;
		}

		graphics.setColor(0);
		graphics.fillRect(0, GameState2.screenHeight - 20, GameState2.screenWidth, 20);

		final Object[] actor = SceneManager.entityGroups[0][0];
		final int[] fields = (int[]) actor[0];

		final int hudImageWidth = hudImage.width;
		final int hudImageHeight = hudImage.height;

		// The icon slot is one and a half image widths, so a 16-pixel icon gets a 24-pixel slot.
		final int hudIconWidth = hudImageWidth + (hudImageWidth >> 1);
		final int hudBarsWidth = GameState2.screenWidth - hudIconWidth - 2;

		final int iconX = (hudIconWidth - hudImageWidth) / 2;
		final int iconY = GameState2.screenHeight - 20 + (20 - hudImageHeight) / 2;
		hudImage.draw(graphics, iconX, iconY);

		int barX = (hudBarsWidth - 93) / 2;
		if (barX < hudIconWidth) {
			barX = hudIconWidth;
		}

		int barY = GameState2.screenHeight - 20 + 0;
		// With maxHealth 25 this is (34 / 10) * 9 + 3 = 30 pixels.
		final int barWidth = (UnitAi.maxHealth + 9) / 10 * 9 + 3;

		// Heat is fixed point with 10 fractional bits, so shifting right by 10 gives the whole
		// part.
		final int heatPercent = heat >> 10;
		final int heatValue0 = 128 + heatPercent;
		final int heatValue = (heatValue0 <= 255) ? heatValue0 : 255;

		graphics.setColor((heatValue << 16) | (heatValue << 8) | (heatValue << 0));
		graphics.drawRect(barX, barY, barWidth - 1, 11);

		// the fill bar sits below the health box frame
		final int fillY = barY + 12 + 3;

		int barFillWidth;
		int baseR;
		int baseG;
		int baseB;

		if (fields[47] > 0) {
			// The fill is 93 pixels wide at full scale: fields[47] of 30720 fills it, and 15360
			// gives 46 pixels.
			barFillWidth = (int) (((long) fields[47] * 93) / 30720L);
			baseR = 205;
			baseG = 150;
			baseB = 0;
		} else {
			// The long cast keeps meter * 93 from overflowing an int.
			barFillWidth = (int) (((long) meter * 93) / 102400L);
			if ((fields[7] & 0x2000) != 0) {
				baseR = 255;
				baseG = 50;
				baseB = 50;
			} else {
				baseR = 0;
				baseG = 112;
				baseB = 255;
			}
		}

		// The shield value brightens every channel equally before each is clamped to 255.
		int barR = baseR + (shield >> 10);
		int barB = baseB + (shield >> 10);
		int barG = baseG + (shield >> 10);

		if (barR > 255) {
			barR = 255;
		}
		if (barG > 255) {
			barG = 255;
		}
		if (barB > 255) {
			barB = 255;
		}

		graphics.setColor((barR << 16) | (barG << 8) | (barB << 0));
		graphics.fillRect(barX, fillY, barFillWidth, 3);

		if (barFillWidth < 93) {
			graphics.setColor(0);
			graphics.fillRect(barX + barFillWidth, fillY, 93 - barFillWidth, 3);
		}

		barX += 2;
		barY += 2;

		int healthRemaining = health;
		for (int i = 0; i < 10; i++) {
			if (healthRemaining > 0) {
				int color = (health > 20) ? 0x0070FF : 0x7D0000;
				graphics.setColor(color);
				graphics.drawRect(barX, barY, 7, 7);

				// A box is filled only when more than 5 of its 10 levels remain, so health 15 fills
				// one box and outlines two.
				if (healthRemaining << 1 > 10) {
					graphics.fillRect(barX + 1, barY + 1, 6, 6);
				}
			}

			barX += 9;
			healthRemaining -= 10;
		}

		dirty = false;
	}
}
