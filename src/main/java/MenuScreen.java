import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

   public static Sprite sprites[] = null;
   private static int normalFont = -1;
   private static int selectedFont = -1;
   private static String lines[] = null;
   private static int values[] = null;
   public static int state = -1;
   public static String title;
   public static String subtitle;
   private static int scrollFlags= 0;
   private static short scrollOffset = 0;


   public static int areaX;
   public static int areaY;
   public static int areaWidth;
   public static int areaHeight;
   public static int layoutFlags;
   public static boolean active;

   private static int result[] = new int[ 2];
  
   public static int mode;
   public static int selectedIndex;

   private static int animFrame = 2, animStep = 1;
   private static long animTime = 0;
   
   private static char wrappedText[][] = null;
   private static int visibleCount;
   private static int maxScroll;
   private static int scrollTop;
   private static int lineGap;

   public static boolean drawEnabled = true;

  

   public static int currentItem = 0, subIndex = -1, lastItem = 0, firstItem = 0,
                            pendingId = -1;
   public static boolean closeOnDone = true;
   public static boolean holdInput = false;
   public static int frameCount;


   private static void resetState(int newState) {
      state = newState;
      areaX = 0;
      areaY = 0;
      areaWidth = GameState2.screenWidth;
      areaHeight = GameState2.screenHeight;
      layoutFlags = 0;
      active = true;
      sprites = null;
      lines = null;
      wrappedText = null;
      lineGap = 0;
      title = null;
      scrollFlags = 0;
   }


   private static void layoutPanel() {
      if (mode == 1) {
         int y = 2 * (GameState2.screenHeight / 3) - 16 - TextRenderer.lineHeight;
         int offset = 0;
         if (sprites[0].width < GameState2.screenWidth) {
            y  = GameState2.screenHeight - sprites[0].height - 2 *
                               GameState2.softRightButtonB.height - TextRenderer.lineHeight;
            offset = sprites[0].height >> 1;
         }
         setArea(GameState2.screenWidth / 2, GameState2.screenHeight / 2 + offset,
                              GameState2.screenWidth, y, 176);
      }
   }


   public static void showList(int mode, String lines[], Sprite sprites[], int normalFont,
                                        int currentItem, String title) {
      resetState(0);
      MenuScreen.mode = mode;
      MenuScreen.lines = lines;
      selectedIndex = 0;
      if (DialogScreen.currentState == 2) {
         selectedIndex = 1;
      }
      MenuScreen.sprites = sprites;
      MenuScreen.normalFont = normalFont;
      selectedFont = MenuScreen.normalFont;
      MenuScreen.title = title;
      
      layoutPanel();
      long currentTime = System.currentTimeMillis();
      if (MenuScreen.mode == 2) {
          GameHud.startText(MenuScreen.title != null ? MenuScreen.title : "");
      }
   }


   public static void showMessage(int mode, String text, Sprite sprites[], int normalFont,
                                  String title) {
      resetState(1);
      MenuScreen.mode = mode;
      MenuScreen.sprites = sprites;
      lines = new String[1];
      lines[0] = text;
      MenuScreen.normalFont = normalFont;
      MenuScreen.title = title;
      layoutPanel();
      if (MenuScreen.mode == 2) {
          GameHud.startText(MenuScreen.title != null ? MenuScreen.title : "");
      }
   }

   public static void showPrompt(String text, int normalFont, String title,
                                       boolean closeOnDone, boolean resetCursor) {
      resetState(5);
      holdInput = true;
      mode = -1;
      lines = new String[1];
      lines[0] = text;
      MenuScreen.normalFont = normalFont;
      MenuScreen.title = title;
      GameHud.startText(MenuScreen.title);
      MenuScreen.closeOnDone = closeOnDone;
      if (GameHud.tiles[18] != null) {
         int height = GameHud.tiles[18].height;
         setArea(0, GameState2.screenHeight >> 1, GameState2.screenWidth,
                        GameState2.screenHeight - height, 416);
      }
      if (resetCursor) {
         currentItem = 0;
         subIndex = -1;
         lastItem = visibleCount - 1 + maxScroll - 1;
         firstItem = 0;
         frameCount = 0;
      }
   }

 
   public static void showStatus(String title) {
      resetState(2);
      mode = 5;
      values = new int[2];
      values[0] = 0;
      values[1] = 1;
      MenuScreen.title = title;
   }

   public static void showWaiting(int mode, Sprite sprites[], int value) {
      resetState(3);
      MenuScreen.mode = mode;
      MenuScreen.sprites = sprites;
      values = new int[1];
      values[0] = value;
      
      GameState2.clearKeyFlags();
      GameState2.pendingFlags = 0;
      if (GameState2.demoModeEnabled) {
          wrappedText = TextRenderer.wrapText(ResourceLoader.getString(570360582), GameState2.screenWidth);
      }

      animTime = System.currentTimeMillis();
   }
   
 
   public static void showTable(String lines[], int values[], int normalFont,
                                          String title) {
      resetState(4);
      MenuScreen.lines = lines;
      MenuScreen.values = values;
      MenuScreen.normalFont = normalFont;
      MenuScreen.title = title;
      mode = 0;
      setArea(GameState2.screenWidth / 2, GameState2.screenHeight / 2, GameState2.screenWidth, GameState2.screenHeight, 176);
   }
   


   private static void prepareContent() {
       if (state == 5 || mode == 1 || mode == 2) {
           lineGap = TextRenderer.lineHeight >> 1;
       }
       String text = null;

       switch (state) {
           case 0:
               text = buildText();
               break;
           case 1:
           case 5:
               text = lines[0];
               break;
           case 2:

               int width = areaWidth;
               int height = areaHeight;
               alignArea(width, height);
               return;
           case 3:
               width = sprites[0].width;
               height = sprites[0].height;
               alignArea(width, height);
               return;
           case 4:
               text = buildTableText();
               break;
       }
       if (text != null) {
           layoutText(text);
       }
   }
   
   private static String buildText() {
      if (mode == 0 && sprites != null) {
         lineGap = Math.max(0, sprites[0].height - TextRenderer.lineHeight);
      }
      StringBuffer sb = new StringBuffer(200);
      for (int i = 0; i < lines.length; i++) {
         sb.append(lines[i]).append('\n');
      }
      return sb.toString();
   }
   
   // Builds right-aligned "n. name ... value" rows, padding with spaces and '\u0002' filler chars
   private static String buildTableText() {
      int spaceWidth= TextRenderer.charWidth(' ');
      StringBuffer sb = new StringBuffer(500);

      String numbers[]= new String[ values.length];
      int numberWidth = 0;
      for (int i = 0; i < values.length; i++) {
			numbers[ i]= String.valueOf( i + 1);
			numberWidth= Math.max( numberWidth, 
        TextRenderer.stringWidth( numbers[ i]));
      }
      int x = numberWidth + TextRenderer.stringWidth(". ");
      for (int i = 0; i < values.length; i++) {
         String value = String.valueOf(values[i]);
         int spaceCount = areaWidth - 20 - 1 - x -
                                 TextRenderer.stringWidth(lines[i]) - TextRenderer.stringWidth(value);
         int areaCount = numberWidth - TextRenderer.stringWidth(numbers[ i]);
         for (; --areaCount >= 0; ) {
            sb.append('\u0002');
         }
         sb.append(numbers[ i]).append(". ").
                    append(lines[i]);
         areaCount = spaceCount / spaceWidth;
         int spacesLeft = spaceCount - areaCount * spaceWidth;
         for (; --areaCount >= 0; ) {
            sb.append(' ');
         }
         for (; --spacesLeft >= 0; ) {
            sb.append('\u0002');
         }
         sb.append(value).append('\n');
      }
      return sb.toString();
   }
   

   private static void layoutText(String s) {
      if (s != null) {
         String text;
         int wrapWidth;
         if (state == 0) {
            text = s;
            wrapWidth = areaWidth - 20 + 0;
         }
         else {
            text = s;
            wrapWidth = areaWidth - 20;
         }
         wrappedText = TextRenderer.wrapText(text, wrapWidth);
         int rowLength = wrappedText[1].length;
         int availHeight = areaHeight - 16;
         if (title != null) {
            availHeight -= TextRenderer.lineHeight + 2;
            int titleWidth;
            if ((titleWidth = TextRenderer.stringWidth(title)) >
                   GameState2.screenWidth) {
               scrollFlags= 0;
               int half =
                 titleWidth - GameState2.screenWidth >> 1;
               scrollFlags|= half << 1;
               scrollOffset = (short) half;
            }
            else {
               scrollFlags = 0;
            }
         }
         if (subtitle != null) {
            availHeight -= TextRenderer.lineHeight + 2;
         }
         visibleCount = Math.min(rowLength, availHeight / getLineHeight());
         maxScroll = rowLength - visibleCount + 1;
         scrollTop= 0;
         int layoutWidth = 0;
         int widthTemp;
         if ((layoutFlags & 0x40) != 0) {
            for (int k = 0; k < wrappedText[3].length; k++) {
               layoutWidth = Math.max(wrappedText[3][ k],
                                           layoutWidth);
            }
            if (sprites != null) {
               widthTemp = layoutWidth + (sprites[0].width + 3);
               layoutWidth = widthTemp;
            }
         }
         else {
            widthTemp = areaWidth;
            layoutWidth = widthTemp;
         }
         int textHeight = visibleCount * getLineHeight();
         if (title != null && state == 0) {
            textHeight += TextRenderer.lineHeight >> 1;
         }
         alignArea(layoutWidth + 16 + 4, textHeight + 16);
      }
   }

   public static String getSelectedItem() {
      String selected = null;
      if (state == 0) {
         selected = lines[selectedIndex];
      }
      return selected;
   }


   public static void moveSelection(int index) {
      if (state == 0) {
         int jumped = 0;
		   if (Math.abs( selectedIndex - index) > 1 ||
			   (selectedIndex == 
         visibleCount + scrollTop - 1 ?
				selectedIndex < index : 
        selectedIndex == scrollTop && 
        selectedIndex > index)) {
            jumped = 1;
         }
         selectedIndex = (index + lines.length) % lines.length;
         if (jumped != 0) {
            int newTop;
            if (selectedIndex >= visibleCount) {
               newTop = selectedIndex - visibleCount + 1;
            }
            else if (selectedIndex == 0) {
               newTop = 0;
            }
            else {
			   scrollTop--;
				newTop = Math.max( scrollTop, 0);
            }
            scrollTop = newTop;
         }
      }
   }


   public static boolean handleEvent(int eventId, int keyCode, Object payload) {
       boolean handled = false;
       if (!active) {
           return false;
       }

       switch (eventId) {
           case -2000000013:
               prepareContent();
               handled = true;
               break;

           case -2000000010:
               if (state != 2000000000) {
                   drawDialog((Graphics) payload);
               }
               break;

           case -2000000009:
               if (state != 2000000000) {
                   handleInput(keyCode);
               }
               break;

           case -2000000008:
           case -2000000007:
               resetState(2000000000);
               break;

           case -2000000003:
               if (state == 2) {
                   values = (int[]) payload;
                   handled = true;
               }
               break;
       }

       return handled;
   }
   
 
   
 
   private static void handleInput(int input) {
       boolean up = GameState2.consumeKeyFlag(256);
       boolean down = GameState2.consumeKeyFlag(128);
       if (scrollFlags != 0) {
           int maxOffset = scrollFlags >> 1;
           int newFlags;
           if ((scrollFlags & 1) == 0) {
               scrollOffset = (short) (scrollOffset - 3);
               if (scrollOffset < -maxOffset) {
                   scrollOffset = (short) (-maxOffset);
                   newFlags = 1 | maxOffset << 1;
                   scrollFlags = newFlags;
               }
           } else {
               scrollOffset = (short) (scrollOffset + 3);
               if (scrollOffset > maxOffset) {
                   scrollOffset = (short) maxOffset;
                   newFlags = maxOffset << 1;
                   scrollFlags = newFlags;
               }
           }
       }
       switch (state) {
           case 0: {
               if (up) {
                   moveSelection(selectedIndex - 1);
               } else if (down) {
                   moveSelection(selectedIndex + 1);
               }
               break;
           }
           case 1:
           case 4: {
               if (up) {
                   scrollTop = Math.max(0, scrollTop - 1);
               } else if (down) {
                   scrollTop = Math.min(scrollTop + 1, maxScroll - 1);
               }
               break;
           }
           case 3: {
               int slot;
               int slotValue;
               if (!Timers.isActive(0)) {
                   slot = 0;
                   slotValue = values[0];
               } else {
                   boolean pressed = Timers.tick(0, input);
                   int count = 0;
                   if ((pressed && SplashScreen.cycleCount == 1) ||
                           pressed && animFrame == 2) {
                       state = -2000000000;
                       break;
                   }
                   if (!pressed) break;
                   slot = 0;
                   slotValue = 0;
               }
               Timers.start(slot, slotValue);
               break;

           }
           case 5: {
               boolean atEnd;
               int lastVisible;
               GameHud.update(input, true);
               if ((lastVisible = firstItem + visibleCount - 1) > lastItem) {
                   lastVisible = lastItem;
               }
               atEnd = (currentItem == lastVisible) &&
                       (subIndex >= wrappedText[2][currentItem] - 1);
               int nextSub;
               if ((GameState2.consumeKeyFlag(16) || GameState2.consumeKeyFlag(1 << 22)) &&
                       !holdInput) {
                   if (SceneManager2.storyPage == 0) {
                       state = -2000000000;
                       break;
                   }
                   if (atEnd) {
                       if (lastVisible < lastItem) {
                           currentItem++;
                           firstItem = currentItem;
                           nextSub = 0;
                       } else {
                           state = -2000000000;
                           if (closeOnDone && pendingId >= 0) {
                               VisitedGrid.handleEvent(-2000000008, pendingId, 0);
                               pendingId = -1;
                           }
                           break;
                       }
                   } else {
                       currentItem = lastVisible;
                       nextSub = wrappedText[2][currentItem] - 1;
                   }
               } else if (subIndex < wrappedText[2][currentItem] - 1) {
                   nextSub = subIndex + 1;
               } else if (currentItem < lastVisible) {
                   currentItem++;
                   nextSub = 0;
               } else break;
               subIndex = nextSub;
               break;
           }
       }
       if (mode == 2) {
           GameHud.update(input, true);
       }
   }
   


   private static void drawDialog(Graphics g) {
      if (!drawEnabled) {
         Utils.sleep(85L);
         return;
      } 
      int x = areaX;
      int y = areaY;
      int w = areaWidth;
      int h = areaHeight;
      g.setClip(0, 0, GameState2.screenWidth,
                         GameState2.screenHeight);
      if (mode == 1) {
      		ScreenUtil.fillScreen(g, 0);
             int unused= 0;
      		int spriteY = GameState2.screenHeight -
                          sprites[0].height >> 1;
      		if (sprites[0].width <
        GameState2.screenWidth) {
      			spriteY = sprites[0].height >> 1;
      		}
      		sprites[0].draw(g,
                                 GameState2.screenWidth >> 1, spriteY + 17, Graphics.TOP | Graphics.HCENTER);
      }
      else if (mode == 2) {
          ScreenUtil.fillScreen(g, 0);
          GameHud.paint(g, true);
      }
      else if (mode == 0) {
      	ScreenUtil.fillScreen(g, 0);
      }
      g.setClip(0, 0, GameState2.screenWidth,
                         GameState2.screenHeight);
      switch (state) {
         case 0:
         case 1:
         case 4:
            if (mode != 2) {
               drawTitle(g, y + 3);
            }
            drawItems(g, x, y, w, h);
            return;
         case 2:
            g.setColor(28927);
            drawTitle(g, y - TextRenderer.lineHeight - 2);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(55807);
             values[ 0]= Math.min( values[ 0], values[ 1]);
             int fillX;
             if (GameState2.subState == 7 || GameState2.subState == 8) {
                 fillX= x + 2;
             }
             else {
                 fillX= x + (w - (w - 4) * values[ 0] / values[ 1] >> 1);
             }
             g.fillRect(fillX, y + 2, (w - 4) * values[ 0] / values[ 1], h - 4);
             drawEnabled = true;
            return;
         case 3:
            drawLoading(g);
            break;
         case 5:
             drawScrollItems(g, x, y, w, h);
             if (SceneManager2.storyPage == 0) {
                 if (holdInput && frameCount > 50) {
                     holdInput = false;
                 }
             } else {
                 holdInput = false;
             }
             break;
      }
   }

   private static void drawLoading(Graphics g) {
       ScreenUtil.fillScreen(g, 0);
       if (SplashScreen.cycleCount == 0) {
           sprites[0].draw(g, GameState2.screenWidth >> 1,
                   GameState2.screenHeight - sprites[0].height >> 1,
                   Graphics.TOP | Graphics.HCENTER);
           return;
       } else if (SplashScreen.cycleCount == 1) {
           sprites[1].draw(g, GameState2.screenWidth >> 1,
                   GameState2.screenHeight >> 1,
                   Graphics.HCENTER | Graphics.VCENTER);
           return;
       }
       int x = GameState2.screenWidth - sprites[2].width >> 1;
       int y = GameState2.screenHeight - sprites[2].height >> 1;

       sprites[2].draw(g, x, y + 17, Graphics.TOP | Graphics.LEFT);
       if (GameState2.demoModeEnabled) {
           TextRenderer.loadSheet(normalFont);
           TextRenderer.drawChars(g, wrappedText[0], GameState2.screenWidth >> 1,
                   (GameState2.screenHeight >> 1) + (GameState2.screenHeight >> 2) + 0,
                   Graphics.TOP | Graphics.HCENTER);
       }
       long now = System.currentTimeMillis();
       int fast;
       if (((fast = (animFrame == 2 || animFrame == 4) ? 1 : 0) != 0 &&
               now - animTime >= 300L) ||
               (fast == 0 && now - animTime >= 200L)) {
           int nextFrame;
           if (animFrame <= 2 && animStep < 0) {
               animStep = 2;
               nextFrame = 2;
               animFrame = nextFrame;
           } else if (animFrame >= 4 && animStep > 0) {
               animStep = -2;
               nextFrame = 4;
               animFrame = nextFrame;
           }
           animFrame += animStep;
           animTime = now;
       }
       if ((fast = animFrame - 1) != 1) {
           sprites[(fast + 1)].draw(g, x + 26, y + 50, Graphics.TOP | Graphics.LEFT);
       }
   }
   


   private static void drawTitle(Graphics g, int y) {
      if (title != null) {
          int x;
          TextRenderer.loadSheet(normalFont);
         if (state == 1 && mode != 2) {
            y -= 8 + (TextRenderer.lineHeight >> 1);
         }
         if (scrollFlags != 0) {
            x = GameState2.screenWidth / 2 + scrollOffset;
         }
         else {
            x = GameState2.screenWidth / 2;
         }
         TextRenderer.drawString(g, title, x, y, Graphics.TOP | Graphics.HCENTER);
      }
   }
   

   private static void drawItems(Graphics g, int x, int y, int w, int h) {
      if (wrappedText == null) {
        return;
      }
      int textY = y + 8;

      if (mode != 2 && title != null) {
         textY += TextRenderer.lineHeight;
      }
      if (scrollTop > 0 && GameState2.softRightButtonA != null) {
			GameState2.softRightButtonA.draw(g, x + w / 2, textY - 8, Graphics.BOTTOM | Graphics.HCENTER);
      }
      if (scrollTop < maxScroll - 1 &&
         GameState2.softRightButtonB != null) {
			GameState2.softRightButtonB.draw(g, x + w / 2, textY +
                                                     visibleCount * getLineHeight() + 8, Graphics.TOP | Graphics.HCENTER);
      }
      int row = x + w / 2 - 2 * (w % 2);

      for (int i = scrollTop; i < scrollTop + visibleCount; i++) {
         int font;
         if (selectedFont != -1 && i == selectedIndex &&
             state == 0) {
            int rowY;
            int highlightY = ( rowY= textY + lineGap / 2) + TextRenderer.drawYOffset;
            int charsWidth;
			int highlightWidth = ( charsWidth= TextRenderer.charsWidth( 
            wrappedText[ 0], wrappedText[ 1][ i] + 0, 
            wrappedText[ 2][ i] - 0)) + 10;
            g.setColor(4548489);
            if (highlightY + TextRenderer.lineHeight >
                   g.getClipY() + g.getClipHeight()) {
               g.setClip(g.getClipX(), g.getClipY(),
                            g.getClipWidth(),
                            highlightY + TextRenderer.lineHeight -
                            g.getClipY());
            }
			g.fillRect( x + ( w - highlightWidth) / 2, highlightY,
          highlightWidth, TextRenderer.lineHeight);
            font = selectedFont;
         }
         else {
            font = normalFont;
         }
         TextRenderer.loadSheet(font);
         TextRenderer.drawCharsClipped(g, wrappedText[0], wrappedText[1][i] + 0,
                                      wrappedText[2][i] - 0, row, textY + lineGap / 2,
                                      x, y, w, h, Graphics.TOP | Graphics.HCENTER);
         textY += getLineHeight();
      }
   }


   private static void drawScrollItems(Graphics g, int x, int y, int w, int h) {
       ScreenUtil.fillScreen(g, 0);
       GameHud.paint(g, true);
       if (SceneManager2.storyPage == 0) {
           return;
       }
       int textY = y + 8;
       int i = firstItem;
       while (i <= currentItem - 1) {
           TextRenderer.loadSheet(1107297235);
           TextRenderer.drawCharsClipped(g, wrappedText[0], wrappedText[1][i], wrappedText[2][i],
                   x + 8, textY + lineGap / 2, x, y, w, h, Graphics.LEFT | Graphics.VCENTER);
           textY += getLineHeight();
           i++;
       }
       TextRenderer.loadSheet(1107297235);
       TextRenderer.drawCharsClipped(g, wrappedText[0], wrappedText[1][currentItem], subIndex + 1,
               x + 8, textY + lineGap / 2, x, y, w, h, Graphics.LEFT | Graphics.VCENTER);
   }

   private static int getLineHeight() {
      return TextRenderer.lineHeight + lineGap;
   }


   public static void setArea(int x, int y, int w, int h, int flags) {
      areaX = x;
      areaY = y;
      areaWidth = w;
      areaHeight = h;
      layoutFlags = flags;
      computeAxis(areaX, areaWidth, areaWidth, (layoutFlags & 0x10) != 0, (layoutFlags & 2) != 0,
                      (layoutFlags & 0x100) != 0, (layoutFlags & 0x40) != 0);
      areaX = result[0];
      areaWidth = result[1];
      computeAxis(areaY, areaHeight, areaHeight, (layoutFlags & 0x20) != 0, (layoutFlags & 8) != 0,
                      (layoutFlags & 0x200) != 0, (layoutFlags & 0x80) != 0);
      areaY = result[0];
      areaHeight = result[1];
      handleEvent(-2000000013, 0, null);
   }
   


   private static void alignArea(int w, int h) {
       computeSpan(areaX, areaWidth, w, (layoutFlags & 0x10) != 0,
               (layoutFlags & 2) != 0, (layoutFlags & 0x40) != 0);
       areaX = result[0];
       areaWidth = result[1];
       computeSpan(areaY, areaHeight, h, (layoutFlags & 0x20) != 0,
               (layoutFlags & 8) != 0, (layoutFlags & 0x80) != 0);
       areaY = result[0];
       areaHeight = result[1];
       layoutFlags = 0;
   }


   // Resolves position and size along one axis from the anchor flags; output goes to result[]
   private static void computeAxis(int pos, int size, int bound, boolean center,
                                 boolean end, boolean stretch, boolean fill) {
      if (stretch || fill) {
         size = center ? bound :
                   ((end) ? pos : bound - pos);
      }
      if (center) {
         pos -= size / 2;
      }
      else if (end) {
         pos -= size;
      }
      result[0] = pos;
      result[1] = size;
   }


   private static void computeSpan(int pos, int size, int content, boolean center,
                                 boolean end, boolean fill) {
      if (fill) {
         int newPos;
         if (center) {
            newPos = pos + (size - content) / 2;
            pos = newPos;
         }
         else if (end) {
            newPos = size - content;
            pos = newPos;
         }
         size = content;
      }
      result[0] = pos;
      result[1] = size;
   }




}
