/*
 * Runs a side-scrolling platform game on a full-screen canvas. initScreen sizes the layout and
 * starts one game thread, whose run method plays the startup screens and then cycles through the
 * title menu, the pause menu and a fixed-rate loop of paint, input and update. Key callbacks on
 * the event thread only record pendingKey, which handleInput consumes; updateFrame then either
 * plays one tick (player, camera, enemies, shots) or runs the scripted sequence that
 * transitionState names. The player sits in actors slot 0 and enemies in later slots as int[18]
 * records, while chests, pickups, props and doors are int[18] records chained from actorList;
 * world Y grows upward, so a screen Y is screenHeight - y + cameraY. A level has a main area and
 * up to six side areas, whose grids, actor arrays and lists switchArea swaps in and out.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayCanvas extends FullCanvas implements Runnable {
   /**
    * Percent added to each chest's base capacity for difficulty 0 to 2; in loadLevel, difficulty 0
    * turns base 20 into 20 + 20 * -30 / 100 = 14.
    */
   static final int[] difficultyPercents = new int[]{-30, 0, 30};
   /**
    * Base capacities for chest types 5, 6 and 7, indexed by type - 5, before the difficulty
    * percent is applied.
    */
   static final int[] baseHealthValues = new int[]{10, 20, 15};
   /**
    * Millisecond thresholds for tapping fire while a chest fills. handleInput counts how many
    * thresholds the gap since the previous tap exceeds, so a 150 ms gap passes only 100 and yields
    * bonusRate 5 - 1 = 4, and a gap over 700 ms yields nothing.
    */
   static final int[] tapIntervals = new int[]{100, 200, 300, 500, 700};
   /**
    * Rows 0 to 5 hold up to six sprite ids layered per animation frame, with 0 ending the stack.
    * Row 6 holds the largest spriteMeta[5] among those sprites, which drawActorTiles copies into
    * the actor type's height.
    */
   short[][] frameSprites;
   int bgOffsetX;
   int bgOffsetY;
   Image background;
   int bgColor;
   /**
    * Set when handleUpInput finds nothing else to do, and cleared on key release or level load;
    * while set, moveCamera aims for maxCameraY instead of minCameraY.
    */
   boolean cameraLow;
   byte[] tileAtlasData;
   /**
    * Becomes true once paint has drawn the pause menu over the world; while true, paint skips the
    * world and only redraws the menu.
    */
   boolean menuDrawn;
   int menuPanelHeight;
   /**
    * Menu description handed to Ui.setupMenu for the pause menu; runMenu rewrites [4][2] and
    * [3][2] from the sound and vibration settings before each use.
    */
   byte[][] pauseMenuTree = new byte[][]{{0, -1, 6, 0, 1, 4, 3, 2, 5, 6}, {1, 2, 1}, {1, 3, 1}, {2, 2, 0, 1, 8, 9}, {2, 2, 0, 1, 6, 7}, {1, 4, 1}, {1, 5, 1}};
   int menuPanelWidth;
   int menuPanelX;
   int menuPanelY;
   boolean pauseMenuOpen;
   byte[][] spriteMeta;
   byte[] spriteImageIndex;
   long frameStartTime;
   byte difficulty;
   /**
    * List node the player currently overlaps that leads elsewhere (types 24 to 26). updateActors
    * sets and clears it; handleUpInput and updateFrame consume it.
    */
   BufferNode targetNode;
   /**
    * Destination of transition 2: the node after a type 24 node in actorList, or the node before
    * any other type.
    */
   BufferNode prevNode;
   boolean exitRequested;
   /**
    * Per slot: [0] type or -1 when free, [1] x, [2] y, [3] health, [4] walking flag, [5] motion
    * step or stun counter, [6] thrown sprite, [7] facing +1 or -1, [8] vertical speed, [9] resting
    * y or -1 while airborne, [10] and [11] tile column and row, [12] animation, [13] and [14]
    * first and last frame, [15] current frame, [16] hold ticks, [17] tick count. Doors reuse [15]
    * to [17] for their target.
    */
   int[][] actors;
   /**
    * Head node that holds no record; the records after it are drawn and updated in list order.
    */
   BufferNode actorList = new BufferNode(null);
   /**
    * Millisecond timestamps per actor slot. Slot 0 times the player's attacks and taps; enemy
    * slots hold stun ends, walk or pause deadlines and last attack times.
    */
   long[] actorTimers;
   int scrollRangeX;
   int scrollRangeY;
   int[][] actorTemplates;
   /**
    * 0 means normal play. 1 restarts the level, 2 moves through a type 24 or 25 passage, 3
    * advances to the next level, 4 leaves for the title, 5 uses a door and 10 shows a message box
    * whose follow-up is nextTransition.
    */
   int transitionState;
   int transitionTimer;
   int nextTransition;
   /**
    * Fifteen shot records: [0] attack kind or -1 when free, [1] x, [2] y, [3] signed horizontal
    * speed, [5] and [6] tile column and row, [7] remaining range in pixels, [10] 1 for enemy shots
    * and 0 for the player's, [12] sprite id or, for kind 2, a frame count.
    */
   int[][] projectiles;
   boolean gameRunning;
   /**
    * Chest node the player overlaps, or the chest being filled; during filling its data[0] is -1
    * and savedType holds the real type.
    */
   BufferNode pickupTarget;
   int savedType;
   boolean invincible = false;
   boolean cheatMode = false;
   boolean debugMode = false;
   int screenHeight;
   int centerY;
   int messageColor;
   int messageHeight;
   String messageText;
   int messageBoxWidth;
   int messageTextX;
   /**
    * Vertical pixel offset of each character of messageText from centerY; 127 marks a character
    * that paint skips.
    */
   byte[] messageOffsets;
   /**
    * Last key code from keyPressed, read by handleInput on the game thread; 0 means none.
    * Direction keys stay set, so a held key keeps acting each frame until release.
    */
   int pendingKey = 0;
   /**
    * True once handleInput has seen the current key, which lets keyReleased clear it at once;
    * otherwise releaseFlag postpones the clearing until the game thread has acted on the key.
    */
   boolean keyHandled;
   boolean releaseFlag;
   /**
    * Sound id that playSound treats as the music request; runTitleScreen plays it.
    */
   static int menuSoundId = 12;
   byte levelNumber;
   byte maxLevel = 8;
   byte unlockedLevels;
   int lives;
   boolean loadingScreen;
   boolean playing;
   byte[] levelData;
   Image loadingImage;
   boolean busy;
   boolean introRunning;
   int introStage;
   /**
    * Set when the runtime reports under 300000 bytes of total memory. It skips the background,
    * drops doors and types 15 and 16, and swaps enemy types on two levels.
    */
   boolean lowMemory;
   /**
    * Tile ids by [row][column]. Row 0 is the bottom of the world, each cell spans 20 pixels, and 0
    * marks an empty cell.
    */
   byte[][] tileGrid;
   int worldHeightPx;
   int gridRows;
   int gridCols;
   int firstVisibleCol;
   int firstVisibleRow;
   int worldWidthPx;
   /**
    * World x of the left screen edge.
    */
   int cameraX;
   int tileOffsetX;
   /**
    * World y of the bottom screen edge; it is negative when a short world is centred vertically.
    */
   int cameraY;
   int tileOffsetY;
   int lastVisibleRow;
   int lastVisibleCol;
   boolean inTitleMenu;
   byte[][] titleMenuTree;
   int menuBoxWidth;
   int menuBoxX;
   int currentArea = 0;
   /**
    * Saved state per area, indexed by area number with 0 the main area; switchArea stores and
    * restores these four arrays together.
    */
   int[][][] savedActors = new int[7][][];
   BufferNode[] savedLists = new BufferNode[7];
   long[][] savedTimers = new long[7][];
   byte[][][] savedGrids = new byte[7][][];
   static byte[] musicData;
   /**
    * Which side areas 1 to 6 the main level's doors lead to. It is filled while scanning actors
    * and used so that only those areas are loaded.
    */
   boolean[] areaLinked;
   /**
    * Tile ids placed or needed in the current level, so loadSpriteRange cuts only these out of the
    * sheets.
    */
   boolean[] tileSeen;
   /**
    * Which of the ten /u images the level needs; 0 and 9 are always loaded.
    */
   boolean[] imageNeeded;
   /**
    * Tile patterns of 20 bytes each (four lines of five tiles), held only while placeTiles stamps
    * them.
    */
   byte[] tileMap;
   /**
    * Screen x at which the camera keeps the player while it faces right; rightLimit plays the same
    * role while it faces left.
    */
   int leftLimit;
   int rightLimit;
   /**
    * Player height above the bottom screen edge that moveCamera aims for; maxCameraY replaces it
    * while cameraLow is set.
    */
   int minCameraY;
   int maxCameraY;
   /**
    * Ticks of protection left after a hit. changeLives sets 30 and ignores further damage until
    * updatePlayer has counted it down to 0.
    */
   byte cooldown;
   Image logoImage;
   Image logoFlashImage;
   /**
    * True only in the main area; paint draws the background image only while it is set.
    */
   boolean followCamera = true;
   Sound music;
   /**
    * While set, handleInput's direction keys scroll the camera freely and run skips updateFrame.
    */
   boolean debugView;
   /**
    * Extra fill per chest cycle earned by fast tapping; updatePlayer consumes it.
    */
   byte bonusRate;
   int barHeight;
   /**
    * Height in pixels of the filled part of the chest bar, data[6] * barHeight / data[3].
    */
   int barFill;
   int barWidth;
   int barX;
   int barY;
   /**
    * Whether paint draws the player this frame; it toggles while cooldown runs, so the player
    * blinks.
    */
   boolean drawPlayer;
   boolean optionA;
   boolean showTiming;
   long updateStart;
   long updateEnd;
   long mathTime;
   long paintTime;
   /**
    * Target milliseconds per frame for the game loop and for the scripted sequences.
    */
   long frameDelay = 80L;
   byte[] spriteOffsetX;
   byte[] spriteOffsetY;
   static boolean soundOn;
   Image spriteSheet;
   /**
    * Tile images by tile id; after initLevel, slot 127 holds the chest bar gradient.
    */
   Image[] sprites;
   int visibleRows;
   int visibleCols;
   /**
    * 0 standing, 1 jumping, 2 falling, 3 on a ladder, 4 hanging on an isSpikeTile tile.
    */
   byte playerState;
   String[][] texts;
   String coinsText;
   /**
    * Chests and type 23 items still to collect; the level ends when this count reaches 0.
    */
   int coins;
   /**
    * HUD sprite shown next to the count: 134 when the last counted entry was a chest, 136
    * otherwise.
    */
   int hudIcon;
   /**
    * Runs run(); initScreen starts it after all layout fields are set.
    */
   Thread gameThread = new Thread(this);
   /**
    * Tables of (dx, dy) byte pairs that advanceAnim adds to a list record, one pair per tick.
    */
   byte[][] motionTables;
   Image[] uiImages;
   static boolean vibrationOn;
   /**
    * Per attack kind: [0] speed per tick, [1] subtracted from the spawn offset and used as
    * vertical speed, [3] range in pixels, [4] and [5] copied into shots, [6] minimum milliseconds
    * between attacks.
    */
   int[][] attackStats;
   /**
    * Stack of collected item variants with its top at equippedCount - 1; each variant maps to
    * sprite 142 + variant.
    */
   int[] heldItems;
   byte equippedCount;
   int screenWidth;
   int screenCenterX;

   /**
    * Integer.MIN_VALUE comes back negative, because its negation overflows.
    */
   private static int abs(int value) {
      return value >= 0?value:-value;
   }

   /**
    * Advances the player's animation by one tick and applies whatever the current animation
    * triggers: a jump launch, a thrown item, chest filling or the end of a hit. It returns false
    * when play has stopped or while anim 1 is being wound down, and updateFrame then skips
    * moveActor for that tick.
    */
   private final boolean updatePlayer() {
      if(!this.playing) {
         return false;
      } else {
         int[] player = this.actors[0];
         int anim = player[12];
         int firstFrame = player[13];
         int lastFrame = player[14];
         int frame = player[15];
         // While cooldown counts down after a hit, drawPlayer flips each tick, so a cooldown of 30
         // gives 30 alternating frames.
         if(this.cooldown > 0) {
            --this.cooldown;
            this.drawPlayer = !this.drawPlayer;
         } else {
            this.drawPlayer = true;
         }

         switch(anim) {
         case 1:
            // Anim 1 is the stepping cycle. Once no key is pending and the player stands, the
            // cycle jumps to its last frame, waits out the hold ticks and then returns to anim 0.
            if(this.pendingKey != 0 || this.playerState != 0) {
               break;
            }

            if(frame < lastFrame) {
               player[15] = lastFrame;
               return false;
            }

            if(frame != lastFrame || player[17] != player[16]) {
               this.advanceActorState(player, 1);
               return false;
            }

            setActorAnim(player, 0, 0);
            break;
         case 2:
            if(!this.advanceActorState(player, 2)) {
               setActorAnim(player, 0, 0);
               // The throw starts 10 pixels ahead in the facing direction (10 - attackStats[1][1],
               // which is 0) and 25 above the player's y. The top held item is popped, and its
               // sprite 142 + variant becomes the shot's image.
               int shot = this.spawnProjectile(1, player[1] + player[7] * (10 - this.attackStats[1][1]), player[2] + 25, player[7], 0);
               this.projectiles[shot][12] = 142 + this.heldItems[--this.equippedCount];
            }
            break;
         case 3:
            if(!this.advanceActorState(player, 3)) {
               setActorAnim(player, 0, 0);
               this.playerState = 0;
            }
            break;
         case 4:
            // The launch happens on the first tick of the second jump frame: template[10], which
            // loadLevel takes from the level data, becomes the upward speed, and [9] = -1 hands
            // the player to moveActor's gravity.
            if(frame == firstFrame + 1 && player[17] == 0) {
               player[8] = this.actorTemplates[0][10];
               player[9] = -1;
            }

            this.advanceActorState(player, 4);
            break;
         case 7:
            // Each finished cycle of anim 7 adds bonusRate to the chest's progress. A rate still
            // set from a recent tap restarts the cycle; otherwise filling ends.
            if(!this.advanceActorState(this.actors[0], 7)) {
               if(this.pickupTarget.data[6] < this.pickupTarget.data[3]) {
                  this.pickupTarget.data[6] += this.bonusRate;
                  // For example, progress 15 of capacity 30 with barHeight 40 gives barFill 20.
                  this.barFill = this.pickupTarget.data[6] * this.barHeight / this.pickupTarget.data[3];
               } else {
                  this.bonusRate = 0;
               }

               if(this.bonusRate > 0) {
                  this.bonusRate = 0;
                  setActorAnim(player, 7, 0);
                  break;
               }

               // Ending the fill restores the chest's real type, which handleInput saved before
               // hiding the chest with -1.
               this.pickupTarget.data[0] = this.savedType;
               if(this.pickupTarget.data[6] >= this.pickupTarget.data[3]) {
                  // data[5] = 1 starts the opened chest's star cycle in updateActors and hides the
                  // bar, which paint shows only while data[5] is 0.
                  this.pickupTarget.data[5] = 1;
                  // When no chests or items remain, texts[3][1] is shown and transition 3, the
                  // next level, is queued.
                  if(--this.coins <= 0) {
                     this.playSound(0);
                     vibrate(10, 300);
                     this.showMessage(this.texts[3][1], 6405717, 3);
                  }

                  this.coinsText = String.valueOf(this.coins);
               }

               setActorAnim(player, 0, 0);
            }
            break;
         default:
            break;
         }

         return true;
      }
   }

   /**
    * Maps -128..-1 to 128..255, so -56 becomes 200.
    */
   private static int unsignedByte(byte value) {
      return value >= 0?value:256 + value;
   }

   /**
    * Moves the camera by at most stepX and stepY toward the spot that keeps the player at the
    * chosen height and side margin, then clamps it to the world. When an axis moved, it recomputes
    * the visible tile range, tile offsets and background parallax. It returns true only when
    * neither axis changed, so callers loop on it until the camera settles, or pass the world size
    * as steps to jump there at once.
    */
   private final boolean moveCamera(int stepX, int stepY) {
      boolean settled = true;
      int oldCameraY = this.cameraY;
      int oldCameraX = this.cameraX;
      // A player moving vertically faster than twice stepY raises the step to that speed, so a
      // fall of 40 per tick with stepY 15 moves the camera 40.
      if(abs(this.actors[0][8]) > stepY << 1) {
         stepY = abs(this.actors[0][8]);
      }

      int targetY = this.cameraLow?this.maxCameraY:this.minCameraY;
      int offsetY = this.actors[0][2] - this.cameraY;
      int offsetX = this.actors[0][1] - this.cameraX;
      // offsetY is the player's height above the bottom screen edge, and cameraY moves by its gap
      // to targetY, capped at stepY. With targetY 32 and stepY 15, offsetY 50 raises the camera
      // 15, and offsetY 40 raises it the remaining 8.
      if(offsetY >= targetY) {
         if(offsetY - targetY > stepY) {
            this.cameraY += stepY;
         } else {
            this.cameraY += offsetY - targetY;
         }
      } else if(targetY - offsetY > stepY) {
         this.cameraY -= stepY;
      } else {
         this.cameraY -= targetY - offsetY;
      }

      // Facing right pulls the player toward leftLimit from the left edge, leaving room ahead;
      // facing left uses rightLimit. With facing 0 the x axis is left alone.
      if(this.actors[0][7] > 0) {
         if(offsetX <= this.leftLimit) {
            if(this.leftLimit - offsetX > stepX) {
               this.cameraX -= stepX;
            } else {
               this.cameraX -= this.leftLimit - offsetX;
            }
         } else if(offsetX - this.leftLimit > stepX) {
            this.cameraX += stepX;
         } else {
            this.cameraX += offsetX - this.leftLimit;
         }
      } else if(this.actors[0][7] < 0) {
         if(offsetX >= this.rightLimit) {
            if(offsetX - this.rightLimit > stepX) {
               this.cameraX += stepX;
            } else {
               this.cameraX += offsetX - this.rightLimit;
            }
         } else if(this.rightLimit - offsetX > stepX) {
            this.cameraX -= stepX;
         } else {
            this.cameraX -= this.rightLimit - offsetX;
         }
      }

      // The right clamp runs before the left one, so a world narrower than the screen ends up at
      // cameraX 0.
      if(this.cameraX + this.screenWidth >= this.worldWidthPx) {
         this.cameraX = this.worldWidthPx - this.screenWidth;
      }

      if(this.cameraX < 0) {
         this.cameraX = 0;
      }

      // A world shorter than the screen is centred with a negative cameraY: a 160-pixel world on a
      // 208-pixel screen gives -24.
      if(this.worldHeightPx < this.screenHeight) {
         this.cameraY = -(this.screenHeight - this.worldHeightPx >> 1);
      } else {
         if(this.cameraY + this.screenHeight >= this.worldHeightPx) {
            this.cameraY = this.worldHeightPx - this.screenHeight;
         }

         if(this.cameraY < 0) {
            this.cameraY = 0;
         }
      }

      if(oldCameraX != this.cameraX) {
         // Two extra columns cover partial tiles at both edges. tileOffsetX is the sub-tile shift,
         // so cameraX 47 gives column 2 and offset -7.
         this.firstVisibleCol = this.cameraX / 20;
         this.lastVisibleCol = this.firstVisibleCol + this.visibleCols + 2;
         if(this.lastVisibleCol > this.gridCols) {
            this.lastVisibleCol = this.gridCols;
         }

         this.tileOffsetX = this.firstVisibleCol * 20 - this.cameraX;
         if(this.background != null) {
            // The background scrolls in proportion: cameraX 0 shows its left edge and the largest
            // cameraX shows its right edge.
            this.bgOffsetX = this.cameraX * (this.background.getWidth() - this.screenWidth) / (this.worldWidthPx - this.screenWidth);
         }

         settled = false;
      }

      if(oldCameraY != this.cameraY) {
         this.firstVisibleRow = this.cameraY / 20;
         this.lastVisibleRow = this.firstVisibleRow + this.visibleRows + 2;
         // tileOffsetY is the screen y of the top of row lastVisibleRow - 1, where paint starts. A
         // 208-pixel screen with cameraY 30 and 10 visible rows gives rows 1 to 13 and an offset
         // of 208 - 260 + 30 = -22.
         this.tileOffsetY = this.screenHeight - this.lastVisibleRow * 20 + this.cameraY;
         if(this.background != null) {
            // bgOffsetY is the background's bottom anchor, scaled the same way as bgOffsetX.
            this.bgOffsetY = this.screenHeight + this.cameraY * (this.background.getHeight() - this.screenHeight) / (this.worldHeightPx - this.screenHeight);
         }

         settled = false;
      }

      return settled;
   }

   /**
    * Copies a sprite's sheet rectangle (rows 0 to 3: source x, y, width, height) onto another id
    * and leaves the target's anchor rows 4 and 5, so fixed ids such as 147 to 149 can show
    * whichever item is in use.
    */
   private final void copySpriteMeta(int src, int dst) {
      this.spriteMeta[0][dst] = this.spriteMeta[0][src];
      this.spriteMeta[1][dst] = this.spriteMeta[1][src];
      this.spriteMeta[2][dst] = this.spriteMeta[2][src];
      this.spriteMeta[3][dst] = this.spriteMeta[3][src];
   }

   /**
    * Builds frameSprites from 420 bytes, six sprite ids for each of 70 frames; spriteMeta must
    * already be loaded by loadSpriteMeta.
    */
   private final void loadFrameSprites() {
      byte[] data = Ui.loadResource("/ca.png", 0, 420);
      this.frameSprites = new short[7][160];
      int pos = 0;

      for(int frame = 0; frame < 70; ++frame) {
         byte maxHeight = 0;

         for(int layer = 0; layer < 6; ++layer) {
            short sprite;
            // Ids are unsigned bytes. An id of 0, or one whose sprite has zero width or height,
            // leaves the layer at 0, and because drawActorTiles stops at the first 0, any later
            // layers of that frame are not drawn.
            if((sprite = (short)unsignedByte(data[pos])) > 0 && this.spriteMeta[2][sprite] != 0 && this.spriteMeta[3][sprite] != 0) {
               this.frameSprites[layer][frame] = sprite;
               if(this.spriteMeta[5][sprite] > maxHeight) {
                  maxHeight = this.spriteMeta[5][sprite];
               }
            }

            ++pos;
         }

         // Kept as the frame's height, so collisions follow the tallest sprite drawn.
         this.frameSprites[6][frame] = maxHeight;
      }

      Ui.advancePage(1);
   }

   /**
    * On any failure the background stays null; paint then fills with bgColor and moveCamera skips
    * the parallax offsets.
    */
   private final void loadBackground() {
      try {
         this.background = this.loadImage("/bk.png");
      } catch (Exception e) {
         this.background = null;
      }

      Ui.advancePage(10);
   }

   /**
    * Fills a record from its type's template. The stored y is 20 below the given y and the row is
    * y / 20 - 1, so x 100 and y 200 give y 180, column 5 and row 9. Movement and speed fields
    * start at 0.
    */
   private final void initActor(int[] actor, int type, int x, int y) {
      actor[0] = type;
      actor[1] = x;
      actor[2] = y - 20;
      actor[3] = this.actorTemplates[type][3];
      actor[4] = this.actorTemplates[type][8];
      actor[9] = actor[2];
      actor[10] = x / 20;
      actor[11] = y / 20 - 1;
      int table;
      // Templates mark looping motion tables with values above 255; the byte cast keeps the table
      // number, so 256 becomes table 0.
      if((table = this.actorTemplates[type][9]) > 255) {
         table = (byte)table;
      }

      if(table >= 0) {
         // A random even start step picks one (dx, dy) pair, so records sharing a table bob out of
         // step; the 20-byte table gives steps 0 to 18.
         actor[5] = Ui.nextRandom(31) % (this.motionTables[table].length >> 1) << 1;
      }

      actor[8] = 0;
      actor[7] = 0;
      actor[6] = 0;
   }

   /**
    * Returns an opaque copy of a region. The new image is filled with color and the source is
    * drawn shifted so (x, y) lands at the origin, so transparent source pixels take the fill.
    */
   private static Image cropImageWithFill(Image source, int x, int y, int width, int height, int color) {
      Image image = Image.createImage(width, height);
      Graphics graphics = image.getGraphics();
      graphics.setColor(color);
      graphics.fillRect(0, 0, width, height);
      graphics.drawImage(source, -x, -y, Graphics.TOP | Graphics.LEFT);
      return image;
   }

   /**
    * Loads a whole image and flattens it onto colour value 0 through cropImageWithFill.
    */
   private final Image loadImage(String path) throws Exception {
      Image image = Image.createImage(path);
      return cropImageWithFill(image, 0, 0, image.getWidth(), image.getHeight(), 0);
   }

   /**
    * Allocates an empty grid with every cell 0, which placeTiles needs because it writes only
    * empty cells.
    */
   private final void setMapSize(int cols, int rows) {
      this.gridCols = cols;
      this.gridRows = rows;
      this.worldWidthPx = this.gridCols * 20;
      this.worldHeightPx = this.gridRows * 20;
      this.tileGrid = new byte[this.gridRows][];

      for(int row = 0; row < this.gridRows; ++row) {
         this.tileGrid[row] = new byte[this.gridCols];
      }

      Ui.advancePage(1);
   }

   /**
    * Runs four passes over tiles 1 to 127, one per sheet /l0.png to /l3.png. Each pass cuts the
    * tiles whose atlas entry has counted down to that sheet; a sheet that fails to load leaves
    * spriteSheet null, and that pass then does nothing.
    */
   private final void loadSpriteSheets() {
      this.spriteSheet = null;
      this.sprites = new Image[128];
      this.spriteOffsetX = new byte[128];
      this.spriteOffsetY = new byte[128];

      for(byte sheet = 0; sheet <= 3; ++sheet) {
         try {
            this.spriteSheet = Ui.loadImage(new StringBuffer().append("/l").append(sheet).append(".png").toString());
         } catch (Exception e) {
            this.spriteSheet = null;
         }

         this.loadSpriteRange(1, 127, false);
         this.spriteSheet = null;
      }

   }

   /**
    * Reads 160 six-byte entries: source x, y, width, height, anchor x and anchor y. An entry
    * starting with two -1 bytes is a marker: a third -1 takes the rectangle from the entry
    * numbered by the fourth byte, so -1, -1, -1, 7 copies entry 7's first four bytes, and any
    * other third byte selects the uiImages index for this and later sprites. The anchor bytes
    * always come from the entry itself.
    */
   private final void loadSpriteMeta() {
      byte[] data = Ui.loadResource("/cu.png", 0, 960);
      byte image = 0;
      this.spriteMeta = new byte[6][160];
      this.spriteImageIndex = new byte[160];
      this.uiImages = new Image[20];
      int pos = 0;
      int sprite = 0;

      while(sprite < 160) {
         int source = pos;
         if(data[pos] == -1 && data[pos + 1] == -1) {
            if(data[pos + 2] == -1) {
               source = unsignedByte(data[pos + 3]) * 6;
            } else {
               image = data[pos + 2];
            }
         }

         this.spriteMeta[0][sprite] = data[source++];
         this.spriteMeta[1][sprite] = data[source++];
         this.spriteMeta[2][sprite] = data[source++];
         this.spriteMeta[3][sprite] = data[source];
         this.spriteMeta[4][sprite] = data[pos + 4];
         this.spriteMeta[5][sprite] = data[pos + 5];
         this.spriteImageIndex[sprite] = image;
         ++sprite;
         pos += 6;
      }

      Ui.advancePage(1);
   }

   /**
    * Drops the references to all seven areas' saved state and to the current level's actors,
    * tiles, sprites and shots, so they can be reclaimed before a level load or the title screen.
    */
   private void clearLevelData() {
      for(int area = 6; area >= 0; --area) {
         this.savedGrids[area] = null;
         this.savedActors[area] = null;
         this.savedTimers[area] = null;
         if(this.savedLists[area] != null) {
            this.savedLists[area].clear();
            this.savedLists[area] = null;
         }
      }

      this.areaLinked = null;
      this.prevNode = null;
      this.targetNode = null;
      this.pickupTarget = null;
      this.tileGrid = null;
      this.frameSprites = null;
      this.uiImages = null;
      this.sprites = null;
      this.spriteMeta = null;
      this.spriteImageIndex = null;
      this.spriteOffsetY = null;
      this.spriteOffsetX = null;
      this.projectiles = null;
      this.actors = null;
      this.heldItems = null;
      this.actorTimers = null;
      this.actorList.clear();
      this.background = null;
   }

   /**
    * Called once per frame from run. With transitionState 0 it plays one tick. Otherwise it counts
    * transitionTimer down and, at 0, runs the named sequence to its end, driving flushFrame and
    * Ui.frameDelay itself, so handleInput is not called meanwhile.
    */
   private final void updateFrame() {
      if(this.transitionState == 0) {
         // moveActor for the player runs only when updatePlayer returns true.
         if(this.updatePlayer()) {
            this.moveActor(0);
         }

         this.moveCamera(15, 15);
         if(this.playing) {
            this.updateActors();
         }

         // playing is checked again because updateActors can end the game through changeLives.
         if(this.playing) {
            this.updateProjectiles();
            return;
         }

         // With play stopped, the loss message leads to transition 1, a restart of the level.
         this.showMessage(this.texts[3][0], 16711680, 1);
         return;
      }

      int[] player = this.actors[0];
      --this.transitionTimer;
      if(this.transitionTimer <= 0) {
         switch(this.transitionState) {
         case 1:
            // Transition 1 reloads the level in place behind the busy pager and keeps the images
            // already loaded.
            Ui.title = this.texts[0][5];
            this.busy = true;
            this.flushFrame();
            this.showStage(true);
            this.transitionTimer = 0;
            this.transitionState = 0;
            return;
         // Passage: the player rises 4 pixels per frame until 20 above the node, reappears at
         // prevNode, waits for the camera to settle, sinks 4 per frame until 10 below that node
         // and then stands on the row under it. transitionState flips between 0 and 2 depending on
         // which side of the node's y the player is.
         case 2:
            this.playing = false;
            this.drawPlayer = true;
            setActorAnim(player, 6, 0);
            player[1] = this.targetNode.data[1] + 20;
            Ui.markFrameStart();

            while(player[2] < this.targetNode.data[2] + 20) {
               if(player[2] < this.targetNode.data[2]) {
                  this.transitionState = 0;
               } else {
                  this.transitionState = 2;
               }

               this.flushFrame();
               player[2] += 4;
               if(!this.advanceActorState(player, 6)) {
                  setActorAnim(player, 6, 0);
               }

               this.updateActors();
               this.updateProjectiles();
               Ui.frameDelay(this.frameDelay);
            }

            this.targetNode = this.prevNode;
            player[1] = this.targetNode.data[1] + 20;
            player[2] = this.targetNode.data[2] + 10;
            setActorAnim(player, 1, 0);

            while(!this.moveCamera(20, 20)) {
               this.flushFrame();
            }

            Ui.markFrameStart();

            while(player[2] > this.targetNode.data[2] - 10) {
               if(player[2] > this.targetNode.data[2]) {
                  this.transitionState = 2;
               } else {
                  this.transitionState = 0;
               }

               this.flushFrame();
               player[2] -= 4;
               this.advanceActorState(player, 1);
               this.updateActors();
               this.updateProjectiles();
               Ui.frameDelay(this.frameDelay);
            }

            // Lands on the row below the node: data[11] = 8 gives y 146.
            player[2] = (this.targetNode.data[11] - 1) * 20 + 6;
            this.updateTileX(0);
            this.updateTileY(0);
            setActorAnim(player, 0, 0);
            this.targetNode = null;
            this.playing = true;
            this.transitionState = 0;
            return;
         case 3:
            // At maxLevel, texts[3][2] is shown instead and chains to transition 4.
            if(this.levelNumber < this.maxLevel) {
               ++this.levelNumber;
               if(this.unlockedLevels < this.levelNumber) {
                  this.unlockedLevels = this.levelNumber;
               }

               // Progress is saved before the level data is dropped, and the logo images are
               // loaded for the pager.
               this.saveOptions();
               this.clearLevelData();
               if(this.logoImage == null) {
                  try {
                     this.logoImage = Image.createImage("/or.png");
                  } catch (Exception e) {}
               }

               if(this.logoFlashImage == null) {
                  try {
                     this.logoFlashImage = Image.createImage("/or_f.png");
                  } catch (Exception e) {}
               }

               this.showStage(false);
               this.transitionTimer = 0;
               this.transitionState = 0;
               return;
            }

            this.showMessage(this.texts[3][2], 6405717, 4);
            return;
         case 4:
            // Transition 4 frees the level, shows the list from /t0.png through Ui.runLoop and
            // returns to the title menu.
            this.clearLevelData();
            this.loadingScreen = true;
            if(this.loadingImage == null) {
               try {
                  this.loadingImage = Image.createImage("/lo.png");
               } catch (Exception e) {}
            }

            Ui.setupList("/t0.png", 1000, 0, 0, this.screenWidth, this.screenHeight, true, 2254362, 3317, 1244928, this.loadingImage, null);
            Ui.runLoop(true);
            Ui.clearList();
            this.loadingScreen = false;
            this.inTitleMenu = true;
            this.gameRunning = false;
            return;
         // Door: its stage data[12] goes to 1 and then 2, with a three-frame pause each, the
         // player rises to the door's y, and the area switch follows. data[15] to [17] hold the
         // target column, row and area.
         case 5: {
            this.prevNode = null;
            this.pickupTarget = null;
            int column = this.targetNode.data[15];
            int row = this.targetNode.data[16];
            int area = this.targetNode.data[17];
            Ui.markFrameStart();
            ++this.targetNode.data[12];
            this.flushFrame();
            Ui.frameDelay(this.frameDelay * 3L);
            ++this.targetNode.data[12];
            this.flushFrame();
            Ui.frameDelay(this.frameDelay * 3L);
            // The y is restored after the rise, so returning to the main area puts the player back
            // where it stood.
            int savedY = player[2];
            setActorAnim(player, 6, 0);
            player[1] = this.targetNode.data[1] + 10;

            while(player[2] < this.targetNode.data[2]) {
               if(!this.advanceActorState(player, 6)) {
                  setActorAnim(player, 6, 0);
               }

               Ui.frameDelay(this.frameDelay);
               this.flushFrame();
               player[2] += 4;
            }

            setActorAnim(player, 0, 0);
            player[2] = savedY;
            this.targetNode.data[12] = 0;
            this.prevNode = null;
            this.targetNode = null;
            int[] newPlayer;
            // Area 0 is the main area, whose saved player still stands by the door it entered; the
            // player's own tile position is used to find that door.
            if(area == 0) {
               this.switchArea(this.currentArea, 0);
               newPlayer = this.actors[0];
               column = newPlayer[10];
               row = newPlayer[11] + 1;
            } else {
               this.switchArea(this.currentArea, area);
               newPlayer = this.actors[0];
               newPlayer[1] = column * 20;
               // The row counts from the top of the area: a 200-pixel world and row 3 give 200 -
               // 100 + 6 = 106. The player starts falling in state 2, and the camera snaps there.
               newPlayer[2] = this.worldHeightPx - (row + 2) * 20 + 6;
               newPlayer[9] = -1;
               this.moveCamera(this.worldWidthPx, this.worldHeightPx);
               this.playerState = 2;
            }

            // Step out of the matching door in the area just entered.
            this.targetNode = this.actorList.next;

            // A type 26 node within one tile of the target in both directions is the exit. The
            // player sinks out of it 4 pixels per frame, and the door closes again in two stages.
            while(this.targetNode != null) {
               if(this.targetNode.data[0] == 26 && abs(this.targetNode.data[10] - column) < 2 && abs(this.targetNode.data[11] - row) < 2) {
                  Ui.markFrameStart();
                  this.targetNode.data[12] = 2;
                  setActorAnim(newPlayer, 1, 0);
                  newPlayer[1] = this.targetNode.data[1] + 10;
                  newPlayer[2] = this.targetNode.data[2];

                  while(newPlayer[2] > this.targetNode.data[2] - 10) {
                     this.flushFrame();
                     newPlayer[2] -= 4;
                     this.advanceActorState(newPlayer, 1);
                     Ui.frameDelay(this.frameDelay);
                  }

                  // (data[11] - 1) * 20 + 6 puts the player on the row below the door.
                  newPlayer[2] = (this.targetNode.data[11] - 1) * 20 + 6;
                  this.flushFrame();
                  Ui.frameDelay(this.frameDelay * 3L);
                  --this.targetNode.data[12];
                  this.flushFrame();
                  Ui.frameDelay(this.frameDelay * 3L);
                  this.targetNode.data[12] = 0;
                  break;
               }

               this.targetNode = this.targetNode.next;
            }

            this.transitionState = 0;
            return;
         }
         // Message box: three frames grow it from 10 by 5 to 70 by 35 while introStage runs 7, 8
         // and 9. Then it takes its full size, and the text jitters by Ui.nextRandom(1) each frame
         // until a key arrives.
         case 10: {
            this.introRunning = true;
            Ui.markFrameStart();
            this.introStage = 7;

            while(this.introStage < 10) {
               this.flushFrame();
               Ui.frameDelay(this.frameDelay);
               ++this.introStage;
               this.messageBoxWidth += 20;
               this.messageHeight += 10;
            }

            // Full width is the text width plus 30: with a 100-pixel text, screenCenterX -
            // messageTextX is 50, and (50 + 15) << 1 gives 130.
            this.messageBoxWidth = this.screenCenterX - this.messageTextX + 15 << 1;
            this.messageHeight = Ui.getCharHeight() + 40;
            int length = this.messageText.length();
            int startOffset = -(this.messageHeight + Ui.charHeight >> 1) - 2;

            for(int index = 0; index < length; ++index) {
               this.messageOffsets[index] = (byte)startOffset;
            }

            this.pendingKey = 0;

            // keyPressed can set pendingKey here because transitionState 10 keeps introRunning
            // true.
            while(this.pendingKey == 0) {
               for(int index = 0; index < length; ++index) {
                  this.messageOffsets[index] = (byte)Ui.nextRandom(1);
               }

               this.flushFrame();
               Ui.frameDelay(this.frameDelay);
            }

            this.messageText = null;
            this.messageOffsets = null;
            this.introRunning = false;
            this.introStage = 0;
            // The follow-up state runs on the next tick, since the timer is 0.
            this.transitionState = this.nextTransition;
            this.transitionTimer = 0;
            this.pendingKey = 0;
            break;
         }
         default:
            break;
         }
      }
   }

   /**
    * Reads progress and settings, first writing defaults when the store "OPT" cannot be loaded.
    * The reads take the fields in the reverse of saveOptions's append order, so a change to one
    * must be matched in the other.
    */
   private void loadOptions() {
      this.levelNumber = 0;
      this.unlockedLevels = 0;
      this.difficulty = 1;
      // A missing store is replaced by saved defaults and read straight back.
      if(!Ui.loadRecordStore("OPT", 6)) {
         soundOn = true;
         vibrationOn = true;
         this.optionA = true;
         this.saveOptions();
         Ui.loadRecordStore("OPT", 6);
      }

      this.optionA = Ui.readBool();
      vibrationOn = Ui.readBool();
      soundOn = Ui.readBool();
      this.difficulty = Ui.readByte(this.difficulty);
      this.levelNumber = Ui.readByte(this.levelNumber);
      this.unlockedLevels = Ui.readByte(this.unlockedLevels);
      Ui.resetBuffer();
   }

   /**
    * Writes the six option bytes in a fixed order: unlocked levels, level, difficulty, then sound,
    * vibration and optionA.
    */
   private void saveOptions() {
      Ui.allocBuffer(6);
      Ui.appendBytes(Ui.byteToArray(this.unlockedLevels));
      Ui.appendBytes(Ui.byteToArray(this.levelNumber));
      Ui.appendBytes(Ui.byteToArray(this.difficulty));
      Ui.appendBytes(Ui.boolToBytes(soundOn));
      Ui.appendBytes(Ui.boolToBytes(vibrationOn));
      Ui.appendBytes(Ui.boolToBytes(this.optionA));
      Ui.saveRecordStore("OPT");
      Ui.resetBuffer();
   }

   /**
    * Everything derived here from the canvas size is read by the game thread, so starting that
    * thread is the last step.
    */
   public final void initScreen() {
      this.screenWidth = this.getWidth();
      this.screenCenterX = this.screenWidth >> 1;
      this.screenHeight = this.getHeight();
      this.centerY = this.screenHeight >> 1;
      this.visibleCols = this.screenWidth / 20;
      this.visibleRows = this.screenHeight / 20;
      this.leftLimit = 40;
      this.rightLimit = this.screenWidth - 40;
      // Screens under 110 pixels use 8, under 128 use 16, and others 32; a 208-pixel screen gives
      // 32 here and maxCameraY 160.
      this.minCameraY = this.screenHeight < 128?(this.screenHeight < 110?8:16):32;
      this.maxCameraY = this.screenHeight <= 128?this.screenHeight - 32:this.screenHeight - 48;
      // Enemies act only while within three screen widths and two screen heights of the player.
      this.scrollRangeX = this.screenWidth * 3;
      this.scrollRangeY = this.screenHeight << 1;
      // The chest bar sits 8 pixels above the bottom edge and is 40 pixels tall on screens of 100
      // pixels or more.
      this.barHeight = this.screenHeight >= 100?40:30;
      this.barY = this.screenHeight - this.barHeight - 8;
      this.barWidth = 6;
      this.barX = 2;
      Ui.init(this, this.screenWidth, this.screenHeight);
      // Under 300000 bytes of total memory, lowMemory trims what each level loads.
      if(Runtime.getRuntime().totalMemory() < 300000L) {
         this.lowMemory = true;
      } else {
         this.lowMemory = false;
      }

      Display.getDisplay(Launcher.instance).setCurrent(this);
      this.gameThread.start();
   }

   /**
    * Returns the widest string's pixel width, or 0 for an empty array.
    */
   private static int maxTextWidth(String[] lines) {
      int maxWidth = 0;

      for(int index = lines.length - 1; index >= 0; --index) {
         int width = Ui.measureText(lines[index]);
         if(maxWidth < width) {
            maxWidth = width;
         }
      }

      return maxWidth;
   }

   /**
    * Integer division truncates toward zero, so positions -19 to 19 all map to tile 0.
    */
   private final int actorColumn(int actor, int offset) {
      return (this.actors[actor][1] + offset) / 20;
   }

   private final int actorRow(int actor, int offset) {
      return (this.actors[actor][2] + offset) / 20;
   }

   /**
    * Applies one tick of vertical motion to an airborne actor ([9] below 0), except while the
    * player is on a ladder or hanging. Position moves by the speed first, then gravity
    * (template[11]: -2 for the player, -1 for the others) changes the speed. A descending actor
    * lands on the highest blocked row it crossed; a rising player checks its head row for ladders,
    * hanging tiles and ceilings.
    */
   private final void moveActor(int index) {
      int[] actor = this.actors[index];
      if(actor[9] < 0 && this.playerState != 3 && this.playerState != 4) {
         if(index == 0 && this.playerState == 1) {
            // During a jump the player also steps in its facing direction each tick; passing
            // moveLeft equal to the facing keeps moveActorX from turning.
            this.moveActorX(index, actor[7] < 0);
         }

         int type = actor[0];
         int oldY = actor[2];
         int column = actor[10];
         int oldRow = actor[11];
         actor[2] += actor[8];
         actor[8] += this.actorTemplates[type][11];
         this.updateTileY(index);
         // oldY >= new y means the actor fell or stayed level.
         if(oldY >= actor[2]) {
            int newRow = actor[11];

            // Rows are scanned from the old row down. Old y 130 in row 6 with speed -12 gives y
            // 118 in row 5; a blocked row 6 has ground at 126, which is at or above 118, so the
            // actor lands at 126, and lower rows then fail the test against the raised y.
            for(int row = oldRow; row >= newRow; --row) {
               int groundY;
               if(this.isBlocked(row, column) && (groundY = row * 20 + 6) >= actor[2]) {
                  actor[9] = groundY;
                  actor[2] = groundY;
                  actor[8] = 0;
                  this.updateTileY(index);
                  if(index == 0 && this.playerState != 0) {
                     this.playerState = 0;
                     setActorAnim(this.actors[index], 0, 0);
                  }
               }
            }

            return;
         }

         // Only the player reacts to what is above while rising. The head row uses template[6],
         // which drawActorTiles resets to the current frame's height.
         if(type == 0) {
            int row;
            if((row = this.actorRow(index, this.actorTemplates[type][6])) >= this.gridRows) {
               return;
            }

            // Touching a ladder mid-jump snaps the player to the ladder column's centre and starts
            // climbing.
            if(this.isLadderTile(row, column)) {
               actor[1] = column * 20 + 10;
               actor[8] = 0;
               actor[9] = -1;
               this.playerState = 3;
               this.updateTileX(0);
               setActorAnim(this.actors[0], 5, 0);
               return;
            }

            // A hanging tile one row below the head row is taken first, catching the player
            // slightly earlier.
            if(this.isSpikeTile(row - 1, column)) {
               --row;
            }

            if(this.isSpikeTile(row, column)) {
               actor[2] = row * 20 - 20;
               actor[8] = 0;
               actor[9] = -1;
               this.updateTileY(0);
               this.playerState = 4;
               setActorAnim(this.actors[0], 9, 0);
               return;
            }

            // Hitting a ceiling puts the head one pixel under the blocked row and zeroes the
            // speed, so gravity brings the player back down.
            if(this.isBlocked(row, column)) {
               actor[2] = row * 20 - this.actorTemplates[type][6] - 1;
               actor[8] = 0;
               this.updateTileY(index);
            }
         }
      }
   }

   public final void hideNotify() {
      super.hideNotify();
   }

   /**
    * Called once from run before loadOptions; it sizes the menu boxes from the texts and builds
    * the constant tables. Templates hold per type [0] step, [2] attack kind, [3] health or
    * capacity, [4] and [5] left and right extent, [6] and [7] extent above and below y, [8] start
    * value of [4], [9] motion table (-1 none, above 255 looping), [10] jump speed and [11]
    * gravity.
    */
   private void initGameData() {
      this.titleMenuTree = Ui.loadRecords("/dm.png", 150);
      this.menuBoxWidth = maxTextWidth(this.texts[1]) + 30;
      if(this.menuBoxWidth > this.screenWidth) {
         this.menuBoxWidth = this.screenWidth - 10;
      }

      this.menuBoxX = this.screenWidth - this.menuBoxWidth >> 1;
      // texts[2] feeds the pause menu and borrows several labels from the title menu's texts[1].
      this.texts[2][0] = this.texts[1][0];
      this.texts[2][1] = this.texts[1][1];
      this.texts[2][6] = this.texts[1][15];
      this.texts[2][7] = this.texts[1][16];
      this.texts[2][8] = this.texts[1][17];
      this.texts[2][9] = this.texts[1][18];
      this.menuPanelWidth = maxTextWidth(this.texts[2]) + 30;
      if(this.menuPanelWidth > this.screenWidth) {
         this.menuPanelWidth = this.screenWidth - 10;
      }

      this.menuPanelX = this.screenWidth - this.menuPanelWidth >> 1;
      // One row of charHeight + 6 per pause-menu entry, capped so the panel plus one more row fits
      // on screen.
      this.menuPanelHeight = (Ui.getCharHeight() + 6) * this.pauseMenuTree.length;
      if(this.menuPanelHeight + Ui.getCharHeight() + 6 > this.screenHeight) {
         this.menuPanelHeight = this.screenHeight - Ui.getCharHeight() - 6;
      }

      this.menuPanelY = this.screenHeight - this.menuPanelHeight >> 1;
      this.difficulty = 1;
      this.actorTemplates = new int[29][];
      // Player: 7 pixels per step, 11 pixels to either side and gravity -2; loadLevel replaces the
      // jump speed from the level data.
      int[] playerTemplate = new int[]{7, 12, 0, 100, 11, 11, 40, 0, 5, -1, 12, -2};
      this.actorTemplates[0] = playerTemplate;
      int[] firstEnemyTemplate = new int[]{4, 0, 2, 30, 19, 19, 40, 0, 0, -1, 9, -1};
      this.actorTemplates[1] = firstEnemyTemplate;
      int[] secondEnemyTemplate = new int[]{3, 0, 0, 40, 19, 19, 40, 0, 0, -1, 9, -1};
      this.actorTemplates[2] = secondEnemyTemplate;
      int[] thirdEnemyTemplate = new int[]{5, 0, 3, 30, 12, 12, 40, 0, 0, -1, 9, -1};
      this.actorTemplates[3] = thirdEnemyTemplate;
      int[] fourthEnemyTemplate = new int[]{2, 0, 0, 50, 20, 20, 40, 0, 0, -1, 9, -1};
      this.actorTemplates[4] = fourthEnemyTemplate;
      int[] firstChestTemplate = new int[]{0, 0, 0, 30, 0, 25, 40, 0, 0, -1, 9, -1};
      this.actorTemplates[5] = firstChestTemplate;
      int[] secondChestTemplate = new int[]{0, 0, 0, 60, 0, 20, 40, 0, 0, -1, 9, -1};
      this.actorTemplates[6] = secondChestTemplate;
      int[] thirdChestTemplate = new int[]{0, 0, 0, 45, 0, 40, 40, 0, 0, -1, 9, -1};
      this.actorTemplates[7] = thirdChestTemplate;
      int[] squarePropTemplate = new int[]{0, 0, -1, 1, 0, 40, 40, 0, -100, -1, -1, -1};
      // Several types share one template array, so a write to it, such as drawActorTiles makes to
      // [6], changes all of them.
      this.actorTemplates[9] = this.actorTemplates[8] = squarePropTemplate;
      int[] widePropTemplate = new int[]{0, 0, -1, 1, 0, 60, 40, 0, -100, -1, -1, -1};
      this.actorTemplates[27] = this.actorTemplates[10] = widePropTemplate;
      int[] narrowPropTemplate = new int[]{0, 0, -1, 1, 0, 24, 40, 0, -100, -1, -1, -1};
      this.actorTemplates[14] = this.actorTemplates[12] = this.actorTemplates[11] = narrowPropTemplate;
      int[] tallPropTemplate = new int[]{0, 0, -1, 1, 0, 20, 60, 0, -100, -1, -1, -1};
      this.actorTemplates[28] = this.actorTemplates[13] = tallPropTemplate;
      int[] lowPropTemplate = new int[]{0, 0, -1, 1, 0, 20, 25, 0, -100, -1, -1, -1};
      this.actorTemplates[16] = this.actorTemplates[15] = lowPropTemplate;
      // 256 in [9] selects looping motion table 0, so types 17 to 26 bob.
      int[] itemTemplate = new int[]{0, 0, -1, 1, 0, 20, 30, 0, -100, 256, -1, -1};

      for(int type = 17; type <= 23; ++type) {
         this.actorTemplates[type] = itemTemplate;
      }

      int[] wideDoorTemplate = new int[]{0, 0, -1, 1, 0, 40, 60, 0, -100, 256, -1, -1};
      this.actorTemplates[25] = this.actorTemplates[24] = wideDoorTemplate;
      int[] doorTemplate = new int[]{0, 0, -1, 1, 0, 20, 40, 0, -100, 256, -1, -1};
      this.actorTemplates[26] = doorTemplate;
      this.motionTables = new byte[2][];
      // Ten (dx, dy) pairs: the record rises 1 at steps 2 and 4 and drops 1 at steps 7 and 9,
      // ending each loop where it started.
      byte[] bobbingTable = new byte[]{0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, -1, 0, 0, 0, -1};
      this.motionTables[0] = bobbingTable;
      // Rows 4 to 9 stay all zero.
      this.attackStats = new int[10][8];
      int[] meleeStats = new int[]{0, 0, 0, 0, 0, 0, 500, 1};
      this.attackStats[0] = meleeStats;
      // Thrown shots travel 10 pixels per tick for one screen width; kind 3 is the same with a
      // 2000 ms cooldown.
      int[] throwStats = new int[]{10, 0, 10, this.screenWidth, 0, 1, 500, 100};
      this.attackStats[1] = throwStats;
      int[] biteStats = new int[]{2, 0, 10, 4, 0, 1, 500, 100};
      this.attackStats[2] = biteStats;
      int[] slowThrowStats = new int[]{10, 0, 10, this.screenWidth, 0, 1, 2000, 100};
      this.attackStats[3] = slowThrowStats;
   }

   /**
    * Tiles 1 to 15 and 71 to 73 block. An index outside the grid, including a negative row, lands
    * in the catch and counts as open.
    */
   private final boolean isBlocked(int row, int col) {
      try {
         byte tile;
         if(((tile = this.tileGrid[row][col]) < 1 || tile > 15) && (tile < 71 || tile > 73)) {
            return false;
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Here too, indices outside the grid count as no match.
    */
   private final boolean isSpikeTile(int row, int col) {
      try {
         byte tile;
         if((tile = this.tileGrid[row][col]) == 93 || tile == 94 || tile == 101 || tile == 112) {
            return true;
         }
      } catch (Exception e) {}

      return false;
   }

   private final boolean isLadderTile(int row, int col) {
      try {
         byte tile;
         if((tile = this.tileGrid[row][col]) == 16 || tile == 17) {
            return true;
         }
      } catch (Exception e) {}

      return false;
   }

   /**
    * Runs on the event thread and only records state for the game thread. While the intro or a
    * message box runs, only the listed keys count, and only from introStage 2 on; they end the
    * startup intro loop, while introRunning stays true during a message box because
    * transitionState is 10 there.
    */
   protected final void keyPressed(int keyCode) {
      if(this.introRunning) {
         if(this.introStage >= 2) {
            switch(keyCode) {
            case -7:
            case -6:
            case -5:
            case -4:
            case -3:
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
               this.introRunning = this.transitionState == 10;
               this.pendingKey = keyCode;
               this.keyHandled = false;
               break;
            default:
               break;
            }
         }
      } else if(!this.busy) {
         // Nothing is taken while busy. The list screen gets keys directly, play stores
         // pendingKey, and menus take keys through Ui.setKeyIfIdle.
         if(this.loadingScreen) {
            Ui.onKey(keyCode);
         } else if(!this.inTitleMenu && !this.pauseMenuOpen) {
            this.pendingKey = keyCode;
            this.keyHandled = false;
         } else {
            Ui.setKeyIfIdle(keyCode);
         }
      }
   }

   /**
    * A released key is cleared at once when handleInput has already seen it. Otherwise releaseFlag
    * makes run clear pendingKey after the next handleInput, so a short tap still acts once.
    */
   protected final void keyReleased(int keyCode) {
      if(!this.busy) {
         if(this.loadingScreen) {
            Ui.releaseKey();
         } else if(!this.inTitleMenu && !this.pauseMenuOpen) {
            if(this.keyHandled) {
               this.pendingKey = 0;
            } else {
               this.releaseFlag = true;
            }

            // Releasing any key ends the look-down view.
            this.cameraLow = false;
         } else {
            Ui.releaseAction();
         }

      }
   }

   /**
    * Resets the current area's actors and refills them from a level record at offset. Byte 2 is
    * the player's jump speed, bytes 9 and 10 its start column and row, and from byte 12 come count
    * - 1 three-byte entries of column, row and type, with rows counted from the top. count 77
    * marks a main level and also resets play state; side areas use 28.
    */
   private final void loadLevel(byte[] data, int offset, int count) {
      // Slot 0 is the player; every other slot is freed.
      for(int slot = this.actors.length - 1; slot > 0; --slot) {
         this.actors[slot][0] = -1;
      }

      this.actorList.clear();
      this.actorTemplates[0][10] = data[offset + 2];
      this.actors[0][0] = 0;
      // A start column of 3 with left extent 11 gives x 71.
      this.actors[0][1] = unsignedByte(data[offset + 9]) * 20 + this.actorTemplates[0][4];
      this.actors[0][2] = this.worldHeightPx - unsignedByte(data[offset + 10]) * 20;
      this.actors[0][3] = this.actorTemplates[0][3];
      this.actors[0][4] = 0;
      this.actors[0][5] = 0;
      this.actors[0][6] = 0;
      this.actors[0][7] = 1;
      this.actors[0][8] = 0;
      this.actors[0][9] = -1;
      this.actors[0][10] = this.actors[0][1] / 20;
      this.actors[0][11] = this.actors[0][2] / 20;
      setActorAnim(this.actors[0], 0, 0);
      int index = 1;
      int pos = offset + 12;

      while(index < count) {
         int type = this.mapActorType(data[pos + 2]);
         // In low memory a door and its three extra bytes are skipped together, which keeps the
         // walk aligned.
         if(this.lowMemory && type == 26) {
            pos += 3;
            ++index;
         } else if(type > 0) {
            int[] spawned = this.spawnActor(type, unsignedByte(data[pos]) * 20, this.worldHeightPx - unsignedByte(data[pos + 1]) * 20);
            // Chests and type 23 items add to coins, the count left to collect; the last such
            // entry picks the HUD icon.
            if(type >= 5 && type <= 7) {
               this.hudIcon = 134;
               ++this.coins;
            } else if(type == 23) {
               this.hudIcon = 136;
               ++this.coins;
            } else if(type >= 18 && type <= 22 && spawned != null) {
               spawned[0] = 18;
               spawned[12] = type - 18;
            } else if(type == 26) {
               // Doors carry three extra bytes: target column, row and area.
               spawned[15] = unsignedByte(data[pos + 3]);
               spawned[16] = unsignedByte(data[pos + 4]);
               // A stored 99 gives area 0, the main area, and 100 gives area 1.
               spawned[17] = data[pos + 5] - 99;
               pos += 3;
               ++index;
            }
         }

         ++index;
         pos += 3;
      }

      // Slots holding types 0 to 5 then drop straight down: a speed of -worldHeightPx lets one
      // moveActor call scan every row below and land each actor on the first blocked row.
      boolean wasInvincible = this.invincible;
      this.invincible = true;

      for(int slot = this.actors.length - 1; slot >= 0; --slot) {
         if(this.actors[slot][0] >= 0 && this.actors[slot][0] < 6) {
            this.actors[slot][8] = -this.worldHeightPx;
            this.actors[slot][9] = -1;
            this.moveActor(slot);
         }
      }

      this.invincible = wasInvincible;
      Ui.advancePage(1);
      // Chest capacities follow difficulty: on difficulty 2, base 10 becomes 10 + 10 * 30 / 100 =
      // 13. An out-of-range difficulty falls back to 1.
      if(count == 77) {
         if(this.difficulty < 0 || this.difficulty > 2) {
            this.difficulty = 1;
         }

         for(int chest = 5; chest <= 7; ++chest) {
            int base = baseHealthValues[chest - 5];
            int health = base + base * difficultyPercents[this.difficulty] / 100;
            this.actorTemplates[chest][3] = health;
         }

         this.cameraLow = false;
         this.followCamera = true;
         this.drawPlayer = true;
         this.playing = true;
         this.debugView = this.debugMode;
         this.equippedCount = 0;
         this.bonusRate = 0;
         this.cooldown = 0;
         this.savedType = -1;
         this.playerState = 0;
         this.prevNode = null;
         this.targetNode = null;
         this.pickupTarget = null;
         this.currentArea = 0;
         this.lives = 1;
         // Starting the camera at -1 makes both axes count as changed, so moveCamera recomputes
         // the visible tiles even if the camera ends at 0.
         this.cameraX = -1;
         this.cameraY = -1;
         this.changeLives(0);
         this.moveCamera(this.worldWidthPx, this.worldHeightPx);
         this.coinsText = String.valueOf(this.coins);
         Ui.advancePage(1);
         this.projectiles = null;
         // All fifteen shot slots are recreated as free.
         this.projectiles = new int[15][];

         for(int slot = 0; slot < 15; ++slot) {
            this.projectiles[slot] = new int[18];
            this.projectiles[slot][0] = -1;
         }

      }
   }

   /**
    * With reload true, restarts the current level using the images already loaded: side areas are
    * refilled in their saved slots, then the main level. With reload false, loads the whole level
    * through initLevel while Ui's pager paints progress. Both paths end with busy false and the
    * game loop running.
    */
   private final void showStage(boolean reload) {
      this.stopSound();
      this.busy = true;
      if(reload) {
         // Play must return to the main area first, because loadLevel writes into whatever arrays
         // are current.
         if(this.currentArea != 0) {
            this.switchArea(this.currentArea, 0);
         }

         this.coins = 0;
         this.hudIcon = 136;
         this.levelData = Ui.loadResource("/ml.png", 0, 1206);
         int area = 1;
         int offset = 0;

         // Side areas sit 201 bytes apart in /ml.png; each is swapped in, refilled and swapped
         // back out to its own slot.
         while(area < 7) {
            if(this.areaLinked[area]) {
               this.switchArea(0, area);
               this.loadLevel(this.levelData, offset, 28);
               this.switchArea(area, 0);
            }

            ++area;
            offset += 201;
         }

         this.levelData = null;
         // Main levels are 780 bytes each in /ll.png, level 1 first.
         this.levelData = Ui.loadResource("/ll.png", (this.levelNumber - 1) * 780, 780);
         this.loadLevel(this.levelData, 0, 77);
         this.levelData = null;
         this.busy = false;
         this.gameRunning = true;
      } else {
         Ui.setupPager(653, 3654144, 1063168, 10, this.screenHeight - Ui.getCharHeight() - 10, this.screenWidth - 20, 15, this.logoImage, this.logoFlashImage, new StringBuffer().append(this.texts[0][4]).append(Integer.toString(this.levelNumber)).toString());
         this.loadingImage = null;
         this.logoFlashImage = null;
         this.logoImage = null;
         this.initLevel();
         Ui.clearPager();
         this.gameRunning = true;
         this.busy = false;
      }
   }

   /**
    * Loads a level from scratch in a fixed order: level bytes; a first pass over the actors to
    * learn which tiles, images and side areas are needed; side-area grids and actors; the main
    * grid; only the needed tile images; sprite rectangles; UI images; the main actors; frame
    * stacks; and the bar gradient. levelNumber must be at least 1.
    */
   private final void initLevel() {
      Ui.advancePage(1);
      this.levelData = Ui.loadResource("/ll.png", (this.levelNumber - 1) * 780, 780);
      Ui.advancePage(1);
      // Bytes 3 to 5 give the red, green and blue of bgColor.
      this.bgColor = (unsignedByte(this.levelData[3]) << 16) + (unsignedByte(this.levelData[4]) << 8) + unsignedByte(this.levelData[5]);
      // Byte 2 also sets the jump speed in loadLevel; values above 10 bring in the background
      // image.
      if(!this.lowMemory && this.levelData[2] > 10) {
         this.loadBackground();
      }

      this.tileSeen = new boolean[128];
      this.imageNeeded = new boolean[10];
      this.areaLinked = new boolean[7];
      this.imageNeeded[9] = true;
      this.imageNeeded[0] = true;
      this.tileMap = Ui.loadResource("/obg.png", 0, 2440);
      this.loadActorsFromLevel(this.levelData, 0, 77);
      // actorList is set to null here; each side area and the main level get a fresh list before
      // loadLevel uses it.
      this.actorList = null;
      this.coins = 0;
      this.hudIcon = 136;
      byte[] areaData = Ui.loadResource("/ml.png", 0, 1206);
      int area = 1;
      int offset = 0;

      while(area < 7) {
         if(this.areaLinked[area]) {
            this.loadActorsFromLevel(areaData, offset, 28);
            this.setMapSize(unsignedByte(areaData[offset]), unsignedByte(areaData[offset + 1]));
            // The sizes match: a side area is 9 + 28 * 3 + 36 * 3 = 201 bytes, and a main level is
            // 9 + 77 * 3 + 180 * 3 = 780.
            this.placeTiles(areaData, offset, 28, 36);
            this.actors = new int[10][18];
            this.actorTimers = new long[10];
            this.actorList = new BufferNode(null);
            this.loadLevel(areaData, offset, 28);
            // Stores this area's arrays under its own number and swaps the main slot back in,
            // which is still empty at this point.
            this.switchArea(area, 0);
         } else {
            Ui.advancePage(4);
         }

         ++area;
         offset += 201;
      }

      this.currentArea = 0;
      this.setMapSize(unsignedByte(this.levelData[0]), unsignedByte(this.levelData[1]));
      this.placeTiles(this.levelData, 0, 77, 180);
      this.tileMap = null;
      // loadSpriteSheets rewrites the atlas coordinates as it consumes them, so the atlas data is
      // read fresh for every level.
      this.tileAtlasData = Ui.loadResource("/cc.png", 0, 768);
      Ui.advancePage(1);
      this.loadSpriteSheets();
      this.tileAtlasData = null;
      this.tileSeen = null;
      this.loadSpriteMeta();
      // Fixed load order; an image that is not needed still advances 10 pager steps, so the total
      // stays the same.
      byte[] loadOrder = new byte[]{0, 4, 9, 1, 2, 5, 3, 7, 8, 6};

      for(int step = 0; step < 10; ++step) {
         byte imageIndex = loadOrder[step];
         if(this.imageNeeded[imageIndex]) {
            // Images 0 to 4 also get a mirrored slot for flipped drawing.
            this.loadUiImage(imageIndex, imageIndex < 5);
         } else {
            Ui.advancePage(10);
         }
      }

      this.imageNeeded = null;
      this.actors = new int[20][18];
      this.actorTimers = new long[20];
      this.actorList = new BufferNode(null);
      this.heldItems = new int[3];
      this.loadLevel(this.levelData, 0, 77);
      this.levelData = null;
      this.loadFrameSprites();
      this.spriteSheet = Image.createImage(this.barWidth, 12);
      Graphics graphics = this.spriteSheet.getGraphics();

      for(int line = 11; line >= 0; --line) {
         graphics.setColor(line * 255 / 11, 0, 0);
         graphics.drawLine(0, line, this.barWidth, line);
      }

      this.sprites[127] = this.spriteSheet;
      this.spriteSheet = null;
      Ui.loadFont();
      Ui.advancePage(1);
   }

   private final void placeTiles(byte[] data, int offset, int actorCount, int total) {
      int placed = 0;
      int pos = offset + 9 + actorCount * 3;

      while(placed < total) {
         int column = unsignedByte(data[pos]);
         int rowFromBottom = unsignedByte(data[pos + 1]);
         int pattern;
         if((pattern = unsignedByte(data[pos + 2])) != 0) {
            int patternStart = (pattern - 1) * 20;
            int baseRow = this.gridRows - rowFromBottom - 1;

            for(int line = 0; line < 4; ++line) {
               int row = baseRow - line;
               int lineStart = patternStart + line * 5;
               if(row >= 0 && row < this.gridRows) {
                  for(int cell = 0; cell < 5; ++cell) {
                     int col;
                     if((col = column + cell) >= 0 && col < this.gridCols && this.tileGrid[row][col] == 0) {
                        int tile = unsignedByte(this.tileMap[lineStart + cell]);
                        this.tileGrid[row][col] = (byte)tile;
                        // Composite tiles 121 to 125 have no image of their own, so the tiles they
                        // are drawn from are marked as needed too.
                        switch(tile) {
                        case 121:
                           this.tileSeen[114] = true;
                           this.tileSeen[25] = true;
                           break;
                        case 122:
                           this.tileSeen[113] = true;
                           this.tileSeen[25] = true;
                           break;
                        case 123:
                           this.tileSeen[105] = true;
                           this.tileSeen[52] = true;
                           break;
                        case 124:
                           this.tileSeen[106] = true;
                           this.tileSeen[56] = true;
                           break;
                        case 125:
                           this.tileSeen[106] = true;
                           this.tileSeen[60] = true;
                           break;
                        default:
                           break;
                        }

                        this.tileSeen[tile] = true;
                     }
                  }
               }
            }
         }

         ++placed;
         pos += 3;
      }

      Ui.advancePage(1);
   }

   /**
    * Cuts tiles first to last out of the current sheet into sprites, skipping tiles already cut
    * and, unless force is set, tiles not marked in tileSeen. Each atlas entry is six bytes: x, y,
    * width, height and two draw offsets.
    */
   private void loadSpriteRange(int first, int last, boolean force) {
      if(this.tileAtlasData != null && this.spriteSheet != null) {
         int pos = first * 6;
         int tile = first;

         while(tile <= last) {
            if(this.sprites[tile] == null && (this.tileSeen[tile] || force)) {
               int x = unsignedByte(this.tileAtlasData[pos]);
               int y = unsignedByte(this.tileAtlasData[pos + 1]);
               int width = unsignedByte(this.tileAtlasData[pos + 2]);
               int height = unsignedByte(this.tileAtlasData[pos + 3]);
               // The high bits of the coordinates count down the sheets until the one holding the tile.
               if(x >= 128 && y >= 128) {
                  // Worked case: x 133, y 140 becomes 5, 140 after pass 0, then 133, 12, then 5,
                  // 12, and is cut from sheet 3; x 130, y 10 needs one pass and comes from sheet
                  // 1.
                  this.tileAtlasData[pos] = (byte)(x - 128);
               } else if(x >= 128 && y < 128) {
                  this.tileAtlasData[pos] = (byte)(x - 128);
               } else if(x < 128 && y >= 128) {
                  this.tileAtlasData[pos] = (byte)(this.tileAtlasData[pos] + 128);
                  this.tileAtlasData[pos + 1] = (byte)(y - 128);
               } else {
                  // The offsets are kept even for empty entries, where drawTileImage reads them as
                  // the two parts of a composite tile.
                  this.spriteOffsetX[tile] = this.tileAtlasData[pos + 4];
                  this.spriteOffsetY[tile] = this.tileAtlasData[pos + 5];
                  if(width > 0 && height > 0) {
                     // Without a background, tiles below 90 are flattened onto bgColor; the others
                     // are drawn onto a DirectUtils image created with an ARGB fill.
                     if(this.background == null && tile < 90) {
                        this.sprites[tile] = cropImageWithFill(this.spriteSheet, x, y, width, height, this.bgColor);
                     } else {
                        this.sprites[tile] = DirectUtils.createImage(width, height, 16777215);
                        this.sprites[tile].getGraphics().drawImage(this.spriteSheet, -x, -y, Graphics.TOP | Graphics.LEFT);
                     }
                  } else {
                     this.sprites[tile] = null;
                  }
               }
            }

            // One pager step per tile in range, whether cut or not.
            Ui.advancePage(1);
            ++tile;
            pos += 6;
         }
      }
   }

   /**
    * Loads /u<index>.png once. It then either points slot index + 10 at the same image, which
    * drawSpriteFlipped takes as leave to flip, or clears that slot; a failed load leaves null.
    */
   private final void loadUiImage(int index, boolean mirrored) {
      if(this.uiImages[index] == null) {
         try {
            this.uiImages[index] = Ui.loadImage(new StringBuffer().append("/u").append(index).append(".png").toString());
         } catch (Exception e) {
            this.uiImages[index] = null;
         }
      }

      int mirrorIndex = index + 10;
      if(mirrored) {
         this.uiImages[mirrorIndex] = this.uiImages[index];
      } else {
         this.uiImages[mirrorIndex] = null;
      }

      Ui.advancePage(10);
   }

   /**
    * Only in low memory: level 3 turns type 2 into 4, level 6 turns 4 into 2, and types 15 and 16
    * become 0, which the loaders skip.
    */
   private final int mapActorType(int type) {
      if(this.lowMemory) {
         if(this.levelNumber == 3 && type == 2) {
            type = 4;
         } else if(this.levelNumber == 6 && type == 4) {
            type = 2;
         } else if(type == 15 || type == 16) {
            type = 0;
         }
      }

      return type;
   }

   /**
    * Reached from handleInput for KEY_NUM8 and key code -2. y falls as the player goes down, so a
    * hanging player lets go and a climbing player moves 5 pixels down per call.
    */
   private final void handleUpInput() {
      if(this.playerState == 4) {
         this.actors[0][8] = 0;
         this.actors[0][9] = -1;
         this.playerState = 2;
         setActorAnim(this.actors[0], 4, 2);
      } else if(this.playerState == 3) {
         this.actors[0][2] -= 5;
         this.updateTileY(0);
         if(this.isBlocked(this.actors[0][11], this.actors[0][10])) {
            this.actors[0][8] = 0;
            this.actors[0][9] = -1;
            this.playerState = 2;
            setActorAnim(this.actors[0], 4, 2);
         } else {
            this.advanceActorState(this.actors[0], 5);
         }
      } else if(this.isLadderTile(this.actors[0][11] - 1, this.actors[0][10])) {
         this.actors[0][1] = this.actors[0][10] * 20 + 10;
         this.actors[0][2] -= 48;
         this.actors[0][8] = 0;
         this.actors[0][9] = -1;
         this.playerState = 3;
         this.updateTileX(0);
         this.updateTileY(0);
         setActorAnim(this.actors[0], 5, 0);
      } else if(this.playerState == 0 && this.targetNode != null) {
         if(this.targetNode.data[0] == 26) {
            this.transitionState = 5;
         } else {
            this.transitionState = 2;
         }

         this.transitionTimer = 0;
      } else {
         this.cameraLow = true;
      }

   }

   /**
    * Updates the list records first (motion, chest decay, pickups, door contact), then each
    * grounded enemy slot (stun recovery, hits from player shots, stomps, wandering, sighting and
    * attacks). Boxes keep top above bottom, since y grows upward.
    */
   private final void updateActors() {
      int[] player = this.actors[0];
      int playerLeft = player[1] - this.actorTemplates[0][4];
      int playerRight = player[1] + this.actorTemplates[0][5];
      int playerTop = player[2] + this.actorTemplates[0][6];
      int playerBottom = player[2] - this.actorTemplates[0][7];
      if(this.actorList.next != null) {
         BufferNode node = this.actorList.next;
         BufferNode previous = this.actorList;

         for(; node != null; node = node.next) {
            int[] data = node.data;
            int type = data[0];
            if(type >= 0) {
               int[] template = this.actorTemplates[type];
               int x = data[1];
               int y = data[2];
               int left = x - template[4];
               int right = x + template[5];
               int top = y + template[6];
               int bottom = y - template[7];
               boolean remove = false;
               // Records with a motion table move by one (dx, dy) pair per tick.
               if(template[9] >= 0) {
                  this.advanceAnim(data, template);
               }

               boolean touching = rectsOverlap(left, right, top, bottom, playerLeft, playerRight, playerTop, playerBottom);
               switch(type) {
               case 5:
               case 6:
               case 7:
                  // Chest progress decays by one per tick. During filling the chest's type is -1,
                  // so it is skipped and does not decay.
                  if(data[6] > 0) {
                     --data[6];
                  }

                  // pickupTarget follows contact and is cleared when the player leaves this chest.
                  if(touching) {
                     this.barFill = data[6] * this.barHeight / data[3];
                     this.pickupTarget = node;
                  } else if(this.pickupTarget == node) {
                     this.pickupTarget = null;
                  }

                  // An opened chest cycles data[5] from 1 to 6, which drawActor turns into stars.
                  if(data[5] == 0) {
                     this.advanceActorState(data, 0);
                  } else if(++data[5] > 6) {
                     data[5] = 1;
                  }
                  break;
               case 17:
                  // Extra lives are taken only while lives is below 3.
                  if(touching && this.lives < 3) {
                     ++this.lives;
                     remove = true;
                     vibrate(10, 100);
                  }
                  break;
               case 18:
                  // Up to three items are held; at three, the pickup stays where it is.
                  if(touching && this.equippedCount < 3) {
                     this.heldItems[this.equippedCount++] = data[12];
                     remove = true;
                     vibrate(10, 100);
                  }
                  break;
               case 23:
                  if(touching) {
                     if(--this.coins <= 0) {
                        this.playSound(0);
                        this.showMessage(this.texts[3][1], 6405717, 3);
                     }

                     this.coinsText = String.valueOf(this.coins);
                     remove = true;
                     vibrate(10, 100);
                  }
                  break;
               case 24:
               case 25:
               case 26:
                  if(touching) {
                     this.targetNode = node;
                     // prevNode picks the destination for transition 2: the following node for
                     // type 24, the preceding one otherwise.
                     this.prevNode = type == 24?node.next:previous;
                  } else if(this.targetNode == node) {
                     this.targetNode = null;
                  }
                  break;
               default:
                  break;
               }

               // Stepping node back to previous before unlinking makes the loop continue from
               // previous.next and keeps previous correct for the next step.
               if(remove) {
                  node = previous;
                  previous.removeNext();
               }
            }

            previous = node;
         }
      }

      for(int slot = this.actors.length - 1; slot > 0; --slot) {
         // Only slots with a type above 0 that rest on ground ([9] at least 0) are handled.
         if(this.actors[slot][0] > 0 && this.actors[slot][9] >= 0) {
            int[] enemy = this.actors[slot];
            int type = enemy[0];
            int[] template = this.actorTemplates[type];
            int x = enemy[1];
            int y = enemy[2];
            int left = x - template[4];
            int right = x + template[5];
            int top = y + template[6];
            int bottom = y - template[7];
            if(type <= 4 && this.playing && rectsOverlap(left, right, top, bottom, player[1] - this.scrollRangeX, player[1] + this.scrollRangeX, player[2] + this.scrollRangeY, player[2] - this.scrollRangeY)) {
               // A stunned enemy only cycles its stars until the 5-second timer set by the hit
               // runs out, then returns to anim 0.
               if(enemy[5] > 0) {
                  if(System.currentTimeMillis() <= this.actorTimers[slot]) {
                     if(++enemy[5] > 6) {
                        enemy[5] = 1;
                     }
                     continue;
                  }

                  enemy[5] = 0;
                  setActorAnim(enemy, 0, 0);
               }

               int anim = enemy[12];
               int attack = template[2];
               int facing = enemy[7];
               int towardPlayer = player[1] > enemy[1]?1:-1;
               int wasWalking = enemy[4];

               int shot;
               // Player shots ([10] 0) are tested as a 1-pixel-tall strip from x to x plus the
               // speed, on either side depending on direction.
               for(shot = 14; shot >= 0; --shot) {
                  int[] projectile = this.projectiles[shot];
                  if(projectile[0] >= 0 && projectile[10] == 0) {
                     int shotLeft;
                     int shotRight;
                     if(projectile[3] > 0) {
                        shotLeft = projectile[1];
                        shotRight = shotLeft + projectile[3];
                     } else {
                        shotRight = projectile[1];
                        shotLeft = shotRight + projectile[3];
                     }

                     int shotTop = projectile[2];
                     int shotBottom = shotTop - 1;
                     if(rectsOverlap(left, right, top, bottom, shotLeft, shotRight, shotTop, shotBottom)) {
                        projectile[0] = -1;
                        enemy[5] = 1;
                        enemy[7] = towardPlayer;
                        setActorAnim(enemy, 3, 0);
                        this.actorTimers[slot] = System.currentTimeMillis() + 5000L;
                        this.playSound(3);
                        vibrate(10, 100);
                        break;
                     }
                  }
               }

               if(shot < 0) {
                  // No shot hit, since shot ran below 0. A jump on its way down also stuns; for
                  // this test the player's bottom edge is raised 20 pixels.
                  if(this.playerState == 1 && player[8] < 0 && rectsOverlap(left, right, top, bottom, playerLeft, playerRight, playerTop, playerBottom + 20)) {
                     // The player landed on the enemy from above.
                     enemy[5] = 1;
                     enemy[7] = towardPlayer;
                     setActorAnim(enemy, 3, 0);
                     this.actorTimers[slot] = System.currentTimeMillis() + 5000L;
                     this.playSound(5);
                     vibrate(10, 100);
                  } else {
                     // Lowers the enemy's top by 10 for the sight and reach tests.
                     top -= 10;
                     boolean turn = false;
                     // Only an enemy with health left can walk.
                     boolean walk = enemy[3] > 0 && enemy[9] >= 0;
                     boolean attacking = false;
                     int nextAnim = 0;
                     long now = System.currentTimeMillis();
                     long elapsed = now - this.actorTimers[slot];
                     // Sight reaches one screen width in the facing direction, within the enemy's
                     // own height band.
                     boolean seesPlayer = facing > 0?rectsOverlap(left, x + this.screenWidth, top, bottom, playerLeft, playerRight, playerTop, playerBottom):rectsOverlap(x - this.screenWidth, right, top, bottom, playerLeft, playerRight, playerTop, playerBottom);
                     switch(type) {
                     case 1:
                     case 2:
                        if(seesPlayer) {
                           attacking = rectsOverlap(left, right, top, bottom, playerLeft, playerRight, playerTop, playerBottom);
                           walk = !attacking;
                           break;
                        }

                        // The XOR flips walking when the timer expires: idle and expired starts
                        // walking, idle and pending stays idle, walking and pending keeps walking,
                        // walking and expired stops. Each switch sets a new deadline of 1000 ms
                        // plus Ui.nextRandom(11).
                        walk &= wasWalking == 0 ^ elapsed <= 0L;
                        if(wasWalking == 0 && walk) {
                           this.actorTimers[slot] = now + 1000L + Ui.nextRandom(11);
                        }

                        if(wasWalking != 0 && !walk) {
                           this.actorTimers[slot] = now + 1000L + Ui.nextRandom(11);
                           // Type 1 plays anim 2 when it stops, and it sets attacking whenever it
                           // is not walking, so it also fires while unseen.
                           if(type == 1) {
                              nextAnim = 2;
                           }
                        }

                        if(type == 1) {
                           attacking = !walk;
                        }

                        // A turn happens when Ui.nextRandom(7) returns less than 2.
                        turn = Ui.nextRandom(7) < 2;
                        break;
                     case 3:
                        // Type 3 attacks as soon as it sees the player, anywhere within sight, and
                        // its pauses last 2000 ms.
                        if(seesPlayer) {
                           attacking = true;
                           walk = false;
                           break;
                        }

                        walk &= wasWalking == 0 ^ elapsed <= 0L;
                        if(enemy[4] == 0 && walk) {
                           this.actorTimers[slot] = now + 1000L + Ui.nextRandom(11);
                        }

                        if(enemy[4] != 0 && !walk) {
                           this.actorTimers[slot] = now + 2000L + Ui.nextRandom(11);
                        }

                        turn = Ui.nextRandom(7) < 2;
                        break;
                     case 4:
                        if(seesPlayer) {
                           attacking = rectsOverlap(left, right, top, bottom, playerLeft, playerRight, playerTop, playerBottom);
                           walk = !attacking;
                           break;
                        }

                        // Type 4 pauses for 3000 ms and uses anim 8 while standing.
                        walk &= wasWalking == 0 ^ elapsed <= 0L;
                        if(wasWalking == 0 && walk) {
                           this.actorTimers[slot] = now + 1000L + Ui.nextRandom(11);
                        }

                        if(wasWalking != 0 && !walk) {
                           this.actorTimers[slot] = now + 3000L + Ui.nextRandom(11);
                        }

                        turn = Ui.nextRandom(7) < 2;
                        nextAnim = 8;
                        break;
                     default:
                        break;
                     }

                     enemy[4] = walk?1:0;
                     if(turn) {
                        enemy[7] = -facing;
                     }

                     // Sighting overrides a random turn, so the enemy faces the player.
                     if(seesPlayer) {
                        enemy[7] = towardPlayer;
                     }

                     // During anim 2 the enemy neither walks nor changes animation here.
                     if(anim != 2) {
                        if(walk) {
                           this.moveActorX(slot, enemy[7] < 0);
                        } else {
                           this.advanceActorState(this.actors[slot], nextAnim);
                        }
                     }

                     if(attacking) {
                        if(anim != 2) {
                           // A new attack starts only after attackStats[kind][6] ms since the last
                           // one. Type 3 also picks a random item sprite from 142 to 146 and
                           // copies its rectangle to 148 for the throw.
                           if(now - this.actorTimers[slot] > this.attackStats[attack][6]) {
                              this.actorTimers[slot] = now;
                              setActorAnim(this.actors[slot], 2, 0);
                              switch(type) {
                              case 1:
                                 this.playSound(6);
                                 break;
                              case 3:
                                 this.actors[slot][6] = 142 + Ui.nextRandom(31) % 5;
                                 this.copySpriteMeta(this.actors[slot][6], 148);
                                 this.playSound(7);
                                 break;
                              case 4:
                                 this.playSound(8);
                                 break;
                              default:
                                 break;
                              }
                           }
                        } else if(!this.advanceActorState(this.actors[slot], 2)) {
                           setActorAnim(this.actors[slot], 0, 0);
                           if(type != 1 && type != 3) {
                              this.changeLives(-1);
                           } else {
                              int projectileIndex;
                              if((projectileIndex = this.spawnProjectile(attack, enemy[1] + (15 - this.attackStats[attack][1]) * enemy[7], enemy[2] + 25, enemy[7], 0)) >= 0) {
                                 this.projectiles[projectileIndex][10] = 1;
                                 this.projectiles[projectileIndex][12] = this.actors[slot][6];
                              }
                           }

                           // A lost game stops the enemy pass at once.
                           if(!this.playing) {
                              return;
                           }
                        }
                     } else if(anim == 2) {
                        setActorAnim(this.actors[slot], 0, 0);
                     }

                     // moveActorX sets [9] to -1 at a ledge or the world edge and steps back; here
                     // the enemy regains its footing and walks the other way.
                     if(enemy[9] < 0) {
                        enemy[9] = enemy[2];
                        if(walk) {
                           enemy[7] = -facing;
                           this.moveActorX(slot, -facing < 0);
                        }
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Moves each live shot by its speed. Enemy shots are tested against the player first, and a hit
    * costs a life and ends this tick's shot pass.
    */
   private final void updateProjectiles() {
      int[] player = this.actors[0];
      int playerLeft = player[1] - this.actorTemplates[0][4];
      int playerRight = player[1] + this.actorTemplates[0][5];
      int playerTop = player[2] + this.actorTemplates[0][6];
      int playerBottom = player[2] - this.actorTemplates[0][7];

      for(int slot = 0; slot < 15; ++slot) {
         int[] projectile = this.projectiles[slot];
         if(projectile[0] >= 0) {
            if(projectile[10] != 0) {
               int shotLeft;
               int shotRight;
               if(projectile[3] > 0) {
                  shotLeft = projectile[1];
                  shotRight = shotLeft + projectile[3];
               } else {
                  shotRight = projectile[1];
                  shotLeft = shotRight + projectile[3];
               }

               int shotTop = projectile[2];
               int shotBottom = shotTop - 1;
               if(rectsOverlap(playerLeft, playerRight, playerTop, playerBottom, shotLeft, shotRight, shotTop, shotBottom)) {
                  projectile[0] = -1;
                  this.playSound(9);
                  this.changeLives(-1);
                  return;
               }
            }

            int speed = projectile[3];
            int nextX = projectile[1] + speed;
            int range;
            // A shot is freed once its range is used up, once it leaves x -10 to worldWidthPx, or
            // when the next column of its row is blocked. With speed 10 and a 176-pixel range it
            // moves 17 times, because the 18th would leave a range of -4.
            if((range = projectile[7] - Math.abs(speed)) > 0 && nextX >= -10 && nextX < this.worldWidthPx) {
               int column = nextX / 20;
               // The row is fixed at spawn, so shots fly level.
               if(this.isBlocked(projectile[6], column)) {
                  projectile[0] = -1;
               } else {
                  projectile[1] = nextX;
                  projectile[7] = range;
                  projectile[5] = column;
               }
            } else {
               projectile[0] = -1;
            }
         }
      }

   }

   /**
    * Turns or steps an actor horizontally, then settles its footing. A step moves template[0]
    * pixels and refuses to enter a wall; afterwards the actor lands on ground, or, with no ground
    * under its foot, the player falls and an enemy steps back.
    */
   private final void moveActorX(int index, boolean moveLeft) {
      int[] actor = this.actors[index];
      // moveLeft matches the facing when it is true with facing -1 or false with facing +1.
      if(!(moveLeft ^ actor[7] > 0)) {
         // The first press in a new direction only turns the actor around.
         actor[7] = -actor[7];
      } else {
         int type = actor[0];
         int oldX = actor[1];
         int step = this.actorTemplates[type][0];
         // Hanging: the player moves 5 pixels and lets go into a fall once no isSpikeTile tile is
         // above its row.
         if(index == 0 && this.playerState == 4) {
            this.advanceActorState(this.actors[index], 9);
            step = 5;
            if(!this.isSpikeTile(actor[11] + 1, actor[10])) {
               actor[8] = 0;
               actor[9] = -1;
               this.playerState = 2;
               setActorAnim(this.actors[index], 4, 2);
            }
         }

         // Grounded actors advance their stepping animation.
         if(actor[9] >= 0) {
            this.advanceActorState(this.actors[index], 1);
         }

         // At the world edges the actor is clamped inside; an enemy also gets [9] = -1, which
         // makes updateActors turn it around.
         if(moveLeft) {
            if(actor[1] - step - this.actorTemplates[type][4] < 0) {
               actor[1] = this.actorTemplates[type][4] + 1;
               this.updateTileX(index);
               if(index > 0) {
                  actor[9] = -1;
               }

               return;
            }

            actor[1] -= step;
         } else {
            if(actor[1] + step + this.actorTemplates[type][5] - 1 >= this.worldWidthPx) {
               actor[1] = this.worldWidthPx - this.actorTemplates[type][5] - 1;
               this.updateTileX(index);
               if(index > 0) {
                  actor[9] = -1;
               }

               return;
            }

            actor[1] += step;
         }

         this.updateTileX(index);
         // The leading edge's column is checked from the head row down to just above the foot row;
         // any blocked cell there undoes the step.
         int column = moveLeft?this.actorColumn(index, -this.actorTemplates[type][4]):this.actorColumn(index, this.actorTemplates[type][5]);
         // The player tests ground under its own column while enemies test the leading column, so
         // an enemy turns before stepping over a ledge.
         int footColumn = index == 0?actor[10]:column;
         int headRow = this.actorRow(index, this.actorTemplates[type][6]);
         int footRow = actor[11];

         int row;
         for(row = headRow; row > footRow && !this.isBlocked(row, column); --row) {}

         if(row > footRow) {
            actor[1] = oldX;
            actor[9] = -1;
            this.updateTileX(index);
         } else if(this.isBlocked(footRow, footColumn) && actor[8] <= 0 && (index != 0 || this.playerState != 3)) {
            int groundY = footRow * 20 + 6;
            if(actor[9] < 0 && groundY < actor[2]) {
               if(index == 0) {
                  if(actor[12] != 1) {
                     setActorAnim(this.actors[index], 0, 0);
                  }

                  this.playerState = 0;
               }

               actor[9] = groundY;
               actor[2] = groundY;
               this.updateTileY(index);
            }

         } else {
            // With no ground, an enemy steps back and the player starts falling on the jump's last
            // frame.
            actor[9] = -1;
            if(index > 0) {
               actor[1] = oldX;
               this.updateTileX(index);
            } else {
               if(this.playerState == 0 || this.playerState == 3) {
                  this.playerState = 2;
                  setActorAnim(this.actors[0], 4, 2);
               }

            }
         }
      }
   }

   /**
    * Free camera for the debug view: moves by the offsets and clamps to the world without centring
    * short worlds; it updates the tile range but not the background offsets.
    */
   private final void scrollCamera(int dx, int dy) {
      this.cameraX += dx;
      this.cameraY += dy;
      if(this.cameraX < 0) {
         this.cameraX = 0;
      }

      if(this.cameraX + this.screenWidth >= this.worldWidthPx) {
         this.cameraX = this.worldWidthPx - this.screenWidth;
      }

      if(this.cameraY + this.screenHeight >= this.worldHeightPx) {
         this.cameraY = this.worldHeightPx - this.screenHeight;
      }

      if(this.cameraY < 0) {
         this.cameraY = 0;
      }

      this.firstVisibleCol = this.cameraX / 20;
      this.lastVisibleCol = this.firstVisibleCol + this.visibleCols + 2;
      if(this.lastVisibleCol > this.gridCols) {
         this.lastVisibleCol = this.gridCols;
      }

      this.tileOffsetX = this.firstVisibleCol * 20 - this.cameraX;
      this.firstVisibleRow = this.cameraY / 20;
      this.lastVisibleRow = this.firstVisibleRow + this.visibleRows + 2;
      this.tileOffsetY = this.screenHeight - this.lastVisibleRow * 20 + this.cameraY;
   }

   /**
    * Adds the pair at step data[5] to the position; a step below 0 leaves the record still.
    */
   private final void advanceAnim(int[] data, int[] template) {
      int table = template[9];
      int step;
      if((step = data[5]) >= 0) {
         if(table > 255) {
            table = (byte)table;
         }

         data[1] += this.motionTables[table][step];
         data[2] += this.motionTables[table][step + 1];
         step += 2;
         // Looping tables wrap back to step 0 at the end.
         if(step >= this.motionTables[table].length && template[9] > 255) {
            step = 0;
         }

         data[5] = step;
      }

   }

   /**
    * Reached from handleInput for KEY_NUM2 and key code -1. It climbs 5 pixels up a ladder, grabs
    * a ladder in the row above, or starts a jump whose launch speed updatePlayer applies on the
    * second frame.
    */
   private final void handleDownInput() {
      if(this.playerState == 3) {
         this.actors[0][2] += 5;
         this.updateTileY(0);
         // A blocked cell two rows above ends the climb: the player pops up 10 pixels with upward
         // speed 10 and falls into state 2.
         if(this.isBlocked(this.actors[0][11] + 2, this.actors[0][10])) {
            this.actors[0][2] += 10;
            this.actors[0][8] = 10;
            this.actors[0][9] = -1;
            this.playerState = 2;
            this.updateTileY(0);
            setActorAnim(this.actors[0], 4, 2);
            return;
         }

         this.advanceActorState(this.actors[0], 5);
      } else if(this.actors[0][9] >= 0) {
         if(this.isLadderTile(this.actors[0][11] + 1, this.actors[0][10])) {
            this.actors[0][1] = this.actors[0][10] * 20 + 10;
            this.actors[0][8] = 0;
            this.actors[0][9] = -1;
            this.playerState = 3;
            this.updateTileX(0);
            setActorAnim(this.actors[0], 5, 0);
            return;
         }

         this.playerState = 1;
         setActorAnim(this.actors[0], 4, 0);
      }

   }

   /**
    * Enemy types below 5 take the first free slot from 1 to 19, offset 10 pixels right, and start
    * facing left on the ground; the result is null when no slot is free. Other types get a new
    * record linked after the list head, and types 5 to 7 also get facing, ground and anim 0.
    */
   private final int[] spawnActor(int type, int x, int y) {
      if(type < 5) {
         for(int slot = 1; slot < 20; ++slot) {
            if(this.actors[slot][0] == -1) {
               int[] actor = this.actors[slot];
               this.initActor(actor, type, x + 10, y);
               actor[7] = -1;
               actor[9] = actor[2];
               setActorAnim(this.actors[slot], 0, 0);
               this.actorTimers[slot] = 0L;
               return this.actors[slot];
            }
         }

         return null;
      } else {
         int[] actor = new int[18];
         this.initActor(actor, type, x, y);
         if(type < 8) {
            actor[7] = -1;
            actor[9] = actor[2];
            setActorAnim(actor, 0, 0);
         }

         BufferNode.insertAfter(actor, this.actorList);
         return actor;
      }
   }

   /**
    * Fills the first free shot slot from attackStats[kind], scaling the speeds by the directions.
    * Returns the slot index, or -1 when all fifteen slots are busy.
    */
   private final int spawnProjectile(int kind, int x, int y, int directionX, int directionY) {
      for(int slot = 0; slot < 15; ++slot) {
         if(this.projectiles[slot][0] < 0) {
            int[] projectile = this.projectiles[slot];
            projectile[0] = kind;
            projectile[1] = x;
            projectile[2] = y;
            projectile[3] = this.attackStats[kind][0] * directionX;
            projectile[4] = this.attackStats[kind][1] * directionY;
            projectile[5] = x / 20;
            this.projectiles[slot][6] = y / 20;
            projectile[7] = this.attackStats[kind][3];
            projectile[8] = this.attackStats[kind][4];
            projectile[9] = this.attackStats[kind][5];
            projectile[10] = 0;
            projectile[11] = 0;
            projectile[12] = 0;
            projectile[13] = 0;
            return slot;
         }
      }

      return -1;
   }

   /**
    * Arms the message box: transition 10 runs on the next tick and afterwards switches to
    * nextState. Offsets of 127 keep every character hidden until the box has grown. Any exception
    * is swallowed.
    */
   private final void showMessage(String text, int color, int nextState) {
      try {
         this.transitionState = 10;
         this.transitionTimer = 0;
         this.nextTransition = nextState;
         this.messageText = text;
         this.messageColor = color;
         this.messageBoxWidth = 10;
         this.messageHeight = 5;
         // messageTextX centres the text: screenCenterX minus half the text width.
         this.messageTextX = this.screenCenterX - (Ui.measureText(this.messageText) >> 1);
         this.messageOffsets = null;
         this.messageOffsets = new byte[this.messageText.length()];

         for(int index = this.messageText.length() - 1; index >= 0; --index) {
            this.messageOffsets[index] = 127;
         }

      } catch (Exception e) {}
   }

   /**
    * Advances an actor's animation by one tick toward target. An actor in another animation
    * switches to target and true is returned, except that hit anim 3 is never interrupted. Returns
    * false only when a one-shot animation has finished its last frame; anims 0, 1, 5, 8 and 9
    * loop.
    */
   private final boolean advanceActorState(int[] actor, int target) {
      int anim;
      if((anim = actor[12]) != target) {
         if(anim != 3) {
            setActorAnim(actor, target, 0);
         }

         return true;
      } else {
         // [17] counts ticks on the current frame, and the frame advances once the count exceeds
         // the hold, so hold 1 changes frame every second call and hold 0 every call.
         ++actor[17];
         if(actor[17] > actor[16]) {
            if(actor[15] >= actor[14]) {
               if(anim != 0 && anim != 1 && anim != 5 && anim != 9 && anim != 8) {
                  // A finished one-shot animation stays on its last frame and keeps returning
                  // false.
                  actor[17] = actor[16];
                  return false;
               }

               actor[15] = actor[13];
               actor[17] = 0;
               return true;
            }

            ++actor[15];
            actor[17] = 0;
         }

         int frame = actor[15];
         int lastFrame = actor[14];

         // Frames whose first layer is empty are skipped; if the rest of the range is empty, the
         // animation wraps or ends as above.
         for(; this.frameSprites[0][frame] == 0 && frame < lastFrame; ++frame) {}

         if(frame >= lastFrame && this.frameSprites[0][frame] == 0) {
            if(anim != 0 && anim != 1 && anim != 5 && anim != 9 && anim != 8) {
               return false;
            }

            actor[15] = actor[13];
            actor[17] = 0;
            return true;
         }

         actor[15] = frame;
         return true;
      }
   }

   /**
    * Draws whichever screen is active: an intro or message stage, the busy pager, the list screen,
    * the play field with its HUD, or a menu. Exceptions are printed and the frame is dropped.
    */
   public final void paint(Graphics graphics) {
      try {
         if(this.introRunning) {
            // Stage 0 shows a splash image, 1 the logo, 2 and 3 alternate so the prompt blinks, 7
            // to 9 show the growing message box and 10 the message text.
            switch(this.introStage) {
            case 0:
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               graphics.setColor(0);
               graphics.drawImage(this.loadingImage, this.screenCenterX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
               return;
            case 1:
               graphics.setColor(0);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               graphics.drawImage(this.logoImage, this.screenCenterX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
               graphics.drawImage(this.logoFlashImage, this.screenCenterX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
               return;
            case 2:
            case 3: {
               graphics.setColor(0);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               if(this.logoImage != null) {
                  graphics.drawImage(this.logoImage, this.screenCenterX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
               }

               int halfWidth = Ui.measureText(this.texts[0][0]) + 10 >> 1;
               int boxHeight = Ui.getCharHeight() + 10;
               // Only stage 2 draws the centred prompt; both stages draw the two corner labels.
               if(this.introStage == 2) {
                  Ui.drawFrame(graphics, this.screenCenterX - halfWidth, this.centerY - boxHeight, halfWidth << 1, boxHeight << 1, 2254362);
                  Ui.drawString(graphics, this.texts[0][0], this.screenCenterX, this.centerY - 3, Graphics.BOTTOM | Graphics.HCENTER);
                  Ui.drawString(graphics, this.texts[0][1], this.screenCenterX, this.centerY, Graphics.TOP | Graphics.HCENTER);
               }

               boxHeight -= 5;
               int leftWidth = Ui.measureText(this.texts[0][2]);
               Ui.drawFrame(graphics, 0, this.screenHeight - boxHeight, leftWidth + 8, boxHeight, 2254362);
               Ui.drawString(graphics, this.texts[0][2], 4, this.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
               int rightWidth = Ui.measureText(this.texts[0][3]);
               Ui.drawFrame(graphics, this.screenWidth - rightWidth - 8, this.screenHeight - boxHeight, rightWidth + 8, boxHeight, 2254362);
               Ui.drawString(graphics, this.texts[0][3], this.screenWidth - rightWidth - 4, this.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
               return;
            }
            case 7:
            case 8:
            case 9:
               Ui.drawFrame(graphics, this.screenCenterX - (this.messageBoxWidth >> 1), this.centerY - (this.messageHeight >> 1), this.messageBoxWidth, this.messageHeight, this.messageColor);
               return;
            case 10:
               try {
                  // Text is clipped to the box interior. Each character is drawn at centerY plus
                  // its offset, and hidden ones (127) take no width.
                  Ui.drawFrame(graphics, this.screenCenterX - (this.messageBoxWidth >> 1), this.centerY - (this.messageHeight + Ui.charHeight >> 1), this.messageBoxWidth, this.messageHeight, this.messageColor);
                  graphics.setClip(this.screenCenterX - (this.messageBoxWidth >> 1) + 2, this.centerY - (this.messageHeight + Ui.charHeight >> 1) + 2, this.messageBoxWidth - 4, this.messageHeight - 4);
                  int length = this.messageText.length();
                  int charX = this.messageTextX;

                  for(int index = 0; index < length; ++index) {
                     if(this.messageOffsets[index] != 127) {
                        charX += Ui.drawChar(graphics, this.messageText.charAt(index), charX, this.centerY + this.messageOffsets[index]);
                     }
                  }

                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  this.drawSprite(graphics, 141, this.screenWidth - 2 - this.spriteMeta[2][141], this.screenHeight - 2 - this.spriteMeta[3][141]);
                  return;
               } catch (Exception e) {
                  return;
               }
            default:
               return;
            }
         }

         if(this.busy) {
            Ui.paintPager(graphics);
            return;
         }

         if(this.loadingScreen) {
            Ui.paintList(graphics);
            return;
         }

         // The play field is drawn only while the title menu is off and the pause menu has not yet
         // been painted over it.
         if(!this.inTitleMenu && !this.menuDrawn) {
            int tileX = this.tileOffsetX;
            int tileY = this.tileOffsetY;
            int rowStartX = tileX;
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            if(this.background != null && this.followCamera) {
               graphics.drawImage(this.background, -this.bgOffsetX, this.bgOffsetY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
               graphics.setColor(this.bgColor);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            }

            // Rows run from the top (lastVisibleRow - 1) to the bottom as tileY grows by 20; rows
            // outside the grid are skipped but still take up their 20 pixels.
            int row = this.lastVisibleRow - 1;

            while(row >= this.firstVisibleRow) {
               if(row < this.gridRows && row >= 0) {
                  int column = this.firstVisibleCol;

                  while(column < this.lastVisibleCol) {
                     this.drawTileImage(graphics, this.tileGrid[row][column], tileX, tileY);
                     ++column;
                     tileX += 20;
                  }

                  tileX = rowStartX;
               }

               --row;
               tileY += 20;
            }

            // List records are drawn first, then the player, then enemies and shots over it.
            if(this.actorList.next != null) {
               for(BufferNode node = this.actorList.next; node != null; node = node.next) {
                  this.drawActor(graphics, node.data);
               }
            }

            if(this.drawPlayer) {
               this.drawActorTiles(graphics, this.actors[0]);
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

            for(int slot = this.actors.length - 1; slot > 0; --slot) {
               if(this.actors[slot][0] >= 0) {
                  this.drawActor(graphics, this.actors[slot]);
               }
            }

            for(int slot = 14; slot >= 0; --slot) {
               if(this.projectiles[slot][0] >= 0) {
                  this.drawProjectile(graphics, slot);
               }
            }

            int heartX;
            int itemY;
            // Sprite 135 anchors the HUD in the top right; without it, hearts and items use fixed
            // positions.
            if(this.spriteMeta[2][135] != 0 && this.spriteMeta[3][135] != 0) {
               heartX = this.screenWidth - this.spriteMeta[2][135] - 4;
               itemY = this.spriteMeta[3][135] + 4;
               this.drawSprite(graphics, 135, this.screenWidth - 2 - this.spriteMeta[2][135], 2);
            } else {
               heartX = this.screenWidth - 22;
               itemY = 6;
            }

            int remaining = this.lives;

            // One heart per life, placed from right to left.
            while(remaining > 0) {
               this.drawSprite(graphics, 140, heartX - this.spriteMeta[2][140], 6);
               --remaining;
               heartX -= this.spriteMeta[2][140] + 1;
            }

            int itemX = this.screenWidth - 20;
            int item = 0;

            // Held items stack downward 20 pixels apart, with the first item on top.
            while(item < this.equippedCount) {
               Ui.drawButton(graphics, itemX, itemY, 16, 16);
               int sprite = 142 + this.heldItems[item];
               this.drawSprite(graphics, sprite, itemX + 8 - (this.spriteMeta[2][sprite] >> 1), itemY + 8 - (this.spriteMeta[3][sprite] >> 1));
               ++item;
               itemY += 20;
            }

            Ui.drawButton(graphics, 5, 5, 16, 16);
            this.drawSprite(graphics, this.hudIcon, 2, 2);
            graphics.setColor(0);
            graphics.fillRect(25, 7, 16, Ui.getCharHeight() + 2);
            graphics.setColor(29439);
            graphics.drawRect(25, 7, 15, Ui.getCharHeight() + 1);
            Ui.drawString(graphics, this.coinsText, 33, 7, Graphics.TOP | Graphics.HCENTER);
            // The bar shows only for an unopened chest. Its fill rises from the bottom, and the
            // gradient sits at the top of the fill.
            if(this.pickupTarget != null && this.pickupTarget.data[5] == 0) {
               Ui.drawFrame(graphics, this.barX, this.barY, this.barWidth + 6, this.barHeight + 6, 0);
               int fillX = this.barX + 3;
               int fillY = this.barY + 3 + this.barHeight - this.barFill;
               graphics.setClip(fillX, this.barY + 3, this.barWidth, this.barHeight);
               graphics.setColor(16711680);
               graphics.fillRect(fillX, fillY, this.barWidth, this.barFill);
               if(this.barFill > 0) {
                  graphics.drawImage(this.sprites[127], fillX, fillY, Graphics.TOP | Graphics.LEFT);
               }

               graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            }

            // After this paint menuDrawn is true, so later paints draw only the menu.
            if(this.pauseMenuOpen) {
               Ui.paintMenu(graphics);
               this.menuDrawn = true;
            }

            if(this.debugView) {
               graphics.setColor(16711680);
               graphics.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
            }

            if(this.showTiming) {
               graphics.setColor(255, 255, 255);
               Ui.drawString(graphics, new StringBuffer().append("Math=").append(Long.toString(this.mathTime)).toString(), 0, this.screenHeight - 40, Graphics.TOP | Graphics.LEFT);
               Ui.drawString(graphics, new StringBuffer().append("Paint=").append(Long.toString(this.paintTime)).toString(), 0, this.screenHeight - 30, Graphics.TOP | Graphics.LEFT);
            }

            return;
         }

         // Title menu, or the pause menu over the field already painted.
         Ui.paintMenu(graphics);
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("Error ").append(e).toString());
      }

   }

   /**
    * Draws three copies of a sprite around (x, y); counters 1 to 6 change the pattern every two
    * values.
    */
   private final void drawStars(Graphics graphics, int x, int y, int shape, int sprite) {
      switch(shape) {
      case 1:
      case 2:
         this.drawSprite(graphics, sprite, x, y - 11);
         this.drawSprite(graphics, sprite, x - 12, y + 3);
         this.drawSprite(graphics, sprite, x + 5, y + 4);
         break;
      case 3:
      case 4:
         this.drawSprite(graphics, sprite, x - 10, y - 9);
         this.drawSprite(graphics, sprite, x - 8, y + 8);
         this.drawSprite(graphics, sprite, x + 6, y - 2);
         break;
      case 5:
      case 6:
         this.drawSprite(graphics, sprite, x - 13, y - 3);
         this.drawSprite(graphics, sprite, x, y + 8);
         this.drawSprite(graphics, sprite, x + 4, y - 8);
         break;
      default:
         break;
      }

   }

   /**
    * Draws a list record or enemy if its box is within 20 pixels of the screen horizontally and
    * overlaps it vertically. Animated types below 8 use their frame stack; other types are built
    * from fixed tile images or sprites placed at the record's left edge.
    */
   private final void drawActor(Graphics g, int[] data) {
      int type = data[0];
      int worldX = data[1];
      int worldY = data[2];
      if(type >= 0 && worldX + this.actorTemplates[type][5] >= this.cameraX - 20 && worldX - this.actorTemplates[type][4] <= this.cameraX + this.screenWidth + 20) {
         int screenX = worldX - this.cameraX - this.actorTemplates[type][4];
         int screenY = this.screenHeight - worldY + this.cameraY;
         // lift is the height above the resting y, so the shadows of bobbing items stay at ground
         // level.
         int lift = worldY - data[9];
         if(worldY + this.actorTemplates[type][6] >= this.cameraY && worldY - this.actorTemplates[type][7] <= this.cameraY + this.screenHeight) {
            if(type < 8) {
               this.drawActorTiles(g, data);
               if(data[5] > 0) {
                  int starX;
                  int starY;
                  int starSprite;
                  // Stunned enemies get stars around the head; opened chests get them at the
                  // anchor of sprite 52 + type.
                  if(type < 5) {
                     starX = worldX - this.cameraX;
                     starY = screenY - this.actorTemplates[type][6];
                     starSprite = 131;
                  } else {
                     starX = screenX + this.spriteMeta[4][52 + type];
                     starY = screenY - this.spriteMeta[5][52 + type];
                     starSprite = 128;
                  }

                  this.drawStars(g, starX, starY, data[5], starSprite);
               }
            } else {
               switch(type) {
               case 8:
                  this.drawTileImage(g, 118, screenX, screenY);
                  this.drawTileImage(g, 119, screenX, screenY);
                  break;
               case 9:
                  this.drawTileImage(g, 115, screenX, screenY);
                  this.drawTileImage(g, 104, screenX, screenY);
                  this.drawTileImage(g, 116, screenX, screenY);
                  this.drawTileImage(g, 103, screenX, screenY);
                  this.drawTileImage(g, 90, screenX, screenY);
                  this.drawTileImage(g, 91, screenX, screenY);
                  break;
               // Type 10 is two tiles wide; its right half is drawn 20 pixels further on.
               case 10:
                  this.drawTileImage(g, 115, screenX, screenY);
                  this.drawTileImage(g, 104, screenX, screenY);
                  this.drawTileImage(g, 100, screenX, screenY);
                  this.drawTileImage(g, 117, screenX, screenY);
                  screenX += 20;
                  this.drawTileImage(g, 116, screenX, screenY);
                  this.drawTileImage(g, 103, screenX, screenY);
                  this.drawTileImage(g, 90, screenX, screenY);
                  this.drawTileImage(g, 91, screenX, screenY);
                  break;
               case 11:
                  this.drawTileImage(g, 96, screenX, screenY);
                  break;
               case 12:
                  this.drawTileImage(g, 95, screenX, screenY);
                  break;
               case 13:
                  this.drawTileImage(g, 92, screenX, screenY);
                  this.drawTileImage(g, 108, screenX, screenY);
                  this.drawTileImage(g, 111, screenX, screenY);
                  break;
               case 14:
                  this.drawTileImage(g, 102, screenX, screenY);
                  break;
               case 15:
                  this.drawTileImage(g, 97, screenX, screenY);
                  break;
               case 16:
                  this.drawTileImage(g, 98, screenX, screenY);
                  break;
               case 17:
                  g.setColor(2105376);
                  // The ellipse is the shadow, drawn at resting height.
                  g.fillArc(screenX + 1, screenY + lift - 12, 13, 4, 0, 360);
                  this.drawSpriteFlipped(g, 140, screenX, screenY, false);
                  break;
               case 18:
                  g.setColor(2105376);
                  g.fillArc(screenX + 1, screenY + lift - 12, 13, 4, 0, 360);
                  this.drawSpriteFlipped(g, 142 + data[12], screenX, screenY, false);
                  break;
               case 23:
                  g.setColor(2105376);
                  g.fillArc(screenX + 1, screenY + lift - 12, 13, 4, 0, 360);
                  this.drawSpriteFlipped(g, 136, screenX, screenY, false);
                  break;
               case 24:
               case 25:
                  // Types 24 and 25 use sprites 138 and 139.
                  this.drawSpriteFlipped(g, 114 + type, screenX, screenY, false);
                  break;
               case 26:
                  // Door stage 1 draws sprite 151 and stage 2 draws two solid tile-120 blocks
                  // above; sprite 139 is drawn over either.
                  if(data[12] == 1) {
                     this.drawSpriteFlipped(g, 151, screenX, screenY + lift, false);
                  } else if(data[12] == 2) {
                     this.drawTileImage(g, 120, screenX, screenY + lift - 20);
                     this.drawTileImage(g, 120, screenX, screenY + lift - 40);
                  }

                  this.drawSpriteFlipped(g, 139, screenX - 10, screenY - 28, false);
                  break;
               case 27:
                  this.drawSpriteFlipped(g, 153, screenX, screenY, false);
                  this.drawSpriteFlipped(g, 154, screenX, screenY, false);
                  this.drawSpriteFlipped(g, 155, screenX, screenY, false);
                  break;
               case 28:
                  this.drawSpriteFlipped(g, 157, screenX, screenY, false);
                  break;
               default:
                  break;
               }
            }

            g.setClip(0, 0, this.screenWidth, this.screenHeight);
         }
      }
   }

   /**
    * Draws a shot within 20 pixels of the screen. Kinds 1 and 3 show their sprite centred, with
    * vertical jitter from Ui.nextRandom(2); kind 2 shows sprites 71 and 72 over two paints and
    * then frees itself, so painting ends that shot.
    */
   private final void drawProjectile(Graphics g, int index) {
      try {
         int[] projectile = this.projectiles[index];
         int kind = projectile[0];
         int screenX = projectile[1] - this.cameraX;
         int screenY = this.screenHeight - projectile[2] + this.cameraY;
         if(screenX < -20 || screenX > this.screenWidth + 20 || screenY < -20 || screenY > this.screenHeight + 20) {
            return;
         }

         switch(kind) {
         case 1:
         case 3:
            this.drawSprite(g, projectile[12], screenX - (this.spriteMeta[2][projectile[12]] >> 1), screenY + Ui.nextRandom(2) - (this.spriteMeta[3][projectile[12]] >> 1));
            break;
         case 2:
            this.drawSprite(g, 71 + projectile[12], screenX + projectile[3] * 15 - (this.spriteMeta[2][71 + projectile[12]] >> 1), screenY + projectile[12] * 6 - (this.spriteMeta[3][71 + projectile[12]] >> 1));
            if(++projectile[12] > 1) {
               projectile[0] = -1;
            }
            return;
         default:
            return;
         }
      } catch (Exception e) {}

   }

   /**
    * Draws a tile at its stored offset; tile 0 and tiles never cut draw nothing.
    */
   private final void drawTileImage(Graphics graphics, int tile, int x, int y) {
      if(this.sprites[tile] != null) {
         graphics.drawImage(this.sprites[tile], x + this.spriteOffsetX[tile], y + this.spriteOffsetY[tile], Graphics.TOP | Graphics.LEFT);
      } else if(tile > 120) {
         // Composite tiles store the two tiles they are made of in the offset tables.
         int lowerTile = unsignedByte(this.spriteOffsetX[tile]);
         int upperTile = unsignedByte(this.spriteOffsetY[tile]);
         graphics.drawImage(this.sprites[lowerTile], x + this.spriteOffsetX[lowerTile], y + this.spriteOffsetY[lowerTile], Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.sprites[upperTile], x + this.spriteOffsetX[upperTile], y + this.spriteOffsetY[upperTile], Graphics.TOP | Graphics.LEFT);
      } else if(tile == 120) {
         graphics.setColor(2232064);
         graphics.fillRect(x, y, 20, 20);
      }

   }

   /**
    * Draws the frame's layers, mirrored when the actor faces right, then stores the frame's height
    * in the type's template, which all actors of that type share.
    */
   private final void drawActorTiles(Graphics graphics, int[] data) {
      int frame = data[15];
      int type = data[0];
      boolean flip = data[7] > 0;
      int screenX = data[1] - this.cameraX;
      int screenY = this.screenHeight - data[2] + this.cameraY;

      short sprite;
      for(int layer = 0; layer < 6 && (sprite = this.frameSprites[layer][frame]) != 0; ++layer) {
         this.drawSpriteFlipped(graphics, sprite, screenX, screenY, flip);
      }

      this.actorTemplates[type][6] = this.frameSprites[6][frame];
   }

   /**
    * Draws one sprite by clipping to its width and height at (x, y) and shifting its sheet so the
    * sprite's source corner lands there. Skipped when fully off screen or sized 0 by 0.
    */
   private void drawSprite(Graphics g, int sprite, int x, int y) {
      byte w = this.spriteMeta[2][sprite];
      byte h = this.spriteMeta[3][sprite];
      if((w != 0 || h != 0) && x < this.screenWidth && y < this.screenHeight && x + w >= 0 && y + h >= 0) {
         g.setClip(x, y, w, h);
         g.drawImage(this.uiImages[this.spriteImageIndex[sprite]], x - this.spriteMeta[0][sprite], y - this.spriteMeta[1][sprite], Graphics.TOP | Graphics.LEFT);
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
      }

   }

   /**
    * Draws a sprite offset from the point by anchor [4] sideways and [5] upward, flipped through
    * DirectGraphics when flipping is asked for and a mirrored slot exists, and unflipped
    * otherwise. The clip is left set for the caller to reset.
    */
   private final void drawSpriteFlipped(Graphics graphics, int spriteId, int x, int y, boolean flip) {
      byte width = this.spriteMeta[2][spriteId];
      byte height = this.spriteMeta[3][spriteId];
      if(width != 0 || height != 0) {
         byte image = this.spriteImageIndex[spriteId];
         int sourceX = this.spriteMeta[0][spriteId];
         byte sourceY = this.spriteMeta[1][spriteId];
         int transform = 0;
         int drawX;
         if(flip) {
            // Mirrored copies of the sheets sit ten slots further on.
            image += 10;
            // A flipped sprite mirrors its anchor: it spans from x - (width + anchor) to x -
            // anchor.
            drawX = x - (width + this.spriteMeta[4][spriteId]);
            if(this.uiImages[image] == null) {
               image -= 10;
            } else {
               // The source x is mirrored within the flipped sheet: a 100-pixel sheet with source
               // 10 and width 20 gives 70.
               sourceX = this.uiImages[image].getWidth() - sourceX - width;
               transform = DirectGraphics.FLIP_HORIZONTAL;
            }
         } else {
            drawX = x + this.spriteMeta[4][spriteId];
         }

         int drawY = y - this.spriteMeta[5][spriteId];
         if(drawX < this.screenWidth && drawY < this.screenHeight && drawX + width >= 0 && drawY + height >= 0) {
            graphics.setClip(drawX, drawY, width, height);
            DirectUtils.getDirectGraphics(graphics).drawImage(this.uiImages[image], drawX - sourceX, drawY - sourceY, Graphics.TOP | Graphics.LEFT, transform);
         }

      }
   }

   /**
    * A first walk over the same actor entries as loadLevel that records which UI images and tiles
    * the level needs and which side areas its doors lead to; it must run before tiles and images
    * are loaded.
    */
   private final void loadActorsFromLevel(byte[] data, int offset, int count) {
      int index = 1;
      int pos = offset + 12;

      while(index < count) {
         byte type;
         switch(type = (byte)this.mapActorType(data[pos + 2])) {
         case 1:
         case 2:
         case 3:
         case 4:
            this.imageNeeded[type] = true;
            break;
         case 5:
         case 6:
         case 7:
            this.imageNeeded[5] = true;
            break;
         case 8:
            this.tileSeen[119] = true;
            this.tileSeen[118] = true;
            break;
         case 9:
         case 10:
            if(type == 10) {
               this.tileSeen[117] = true;
               this.tileSeen[100] = true;
            }

            this.tileSeen[91] = true;
            this.tileSeen[90] = true;
            this.tileSeen[104] = true;
            this.tileSeen[103] = true;
            this.tileSeen[116] = true;
            this.tileSeen[115] = true;
            break;
         case 11:
            this.tileSeen[96] = true;
            break;
         case 12:
            this.tileSeen[95] = true;
            break;
         case 13:
            this.tileSeen[111] = true;
            this.tileSeen[108] = true;
            this.tileSeen[92] = true;
            break;
         case 14:
            this.tileSeen[102] = true;
            break;
         case 15:
            this.tileSeen[97] = true;
            break;
         case 16:
            this.tileSeen[98] = true;
            break;
         // Low memory ignores doors, but their three extra bytes are still skipped.
         case 26:
            if(!this.lowMemory) {
               this.imageNeeded[6] = true;
               byte targetArea;
               // A stored area of 100 or more links area value - 99.
               if((targetArea = data[pos + 5]) >= 100) {
                  this.areaLinked[targetArea - 99] = true;
               }
            }

            pos += 3;
            ++index;
            break;
         // Types 27 and 28 need images 7 and 8.
         case 27:
         case 28:
            this.imageNeeded[type - 20] = true;
            break;
         default:
            break;
         }

         ++index;
         pos += 3;
      }

      Ui.advancePage(1);
   }

   /**
    * Tests two boxes given as left, right, top and bottom, with top above bottom. Returns true
    * when an x edge of one box lies within the other's x span and a y edge lies within the other's
    * y span, trying both boxes each way. Edges are inclusive, so boxes that only touch count.
    */
   private static boolean rectsOverlap(int left, int right, int top, int bottom, int otherLeft, int otherRight, int otherTop, int otherBottom) {
      if(left >= otherLeft && left <= otherRight || right >= otherLeft && right <= otherRight) {
         if(top >= otherBottom && top <= otherTop) {
            return true;
         }

         if(bottom >= otherBottom && bottom <= otherTop) {
            return true;
         }
      }

      if(otherLeft >= left && otherLeft <= right || otherRight >= left && otherRight <= right) {
         if(otherTop >= bottom && otherTop <= top) {
            return true;
         }

         if(otherBottom >= bottom && otherBottom <= top) {
            return true;
         }
      }

      return false;
   }

   /**
    * Body of the game thread: loads texts, tables and options, plays the startup screens, then
    * repeats pause menu, title menu and game loop until exitRequested, and finally stops audio and
    * quits.
    */
   public final void run() {
      this.introRunning = false;
      this.menuDrawn = false;
      this.exitRequested = false;
      this.gameRunning = false;
      this.loadingScreen = false;
      this.pauseMenuOpen = false;
      this.inTitleMenu = false;
      this.texts = Ui.loadProperties("/tt.png", 1000);
      if(this.texts == null) {
         Launcher.quit();
      }

      this.initGameData();
      this.loadOptions();
      this.introRunning = true;
      this.introStage = 0;

      try {
         this.loadingImage = Image.createImage("/lp.png");
      } catch (Exception e) {
         this.loadingImage = null;
      }

      // The first splash shows for 1.7 s if its image loads.
      if(this.loadingImage != null) {
         this.flushFrame();

         try {
            Thread.sleep(1700L);
         } catch (Exception e) {}

         this.loadingImage = null;
      }

      try {
         // The second splash is built from decoded resource bytes; failing to build it quits.
         byte[] imageData = Ui.decodeBytes(Ui.loadResource("/lz.png", 0, 4000));
         this.loadingImage = Image.createImage(imageData, 0, imageData.length);
      } catch (Exception e) {
         Launcher.quit();
         return;
      }

      this.flushFrame();

      try {
         Thread.sleep(3000L);
      } catch (Exception e) {}

      this.loadingImage = null;
      this.introStage = 1;

      try {
         this.logoImage = Image.createImage("/or.png");
      } catch (Exception e) {
         this.logoImage = null;
      }

      try {
         this.logoFlashImage = Image.createImage("/or_f.png");
      } catch (Exception e) {
         this.logoFlashImage = null;
      }

      if(this.logoImage != null) {
         this.flushFrame();

         try {
            Thread.sleep(2000L);
         } catch (Exception e) {}
      }

      // From here on, keyPressed accepts keys that close the intro.
      this.introStage = 3;
      this.pendingKey = 0;
      this.keyHandled = true;

      while(this.introRunning) {
         this.flushFrame();
         // The stage toggles between 3 and 2: the prompt shows for 1000 ms and hides for 200 ms.
         this.introStage = 5 - this.introStage;
         if(this.introStage == 2) {
            try {
               Thread.sleep(200L);
            } catch (Exception e) {}
         } else {
            try {
               Thread.sleep(1000L);
            } catch (Exception e) {}
         }
      }

      // The key that closed the intro answers the sound prompt.
      if(this.pendingKey != -7 && this.pendingKey != KEY_POUND && this.pendingKey != -4 && this.pendingKey != KEY_NUM6) {
         // Keys -7, KEY_POUND, -4 and KEY_NUM6 turn sound off; any other key that closed the intro
         // turns it on.
         soundOn = true;
      } else {
         soundOn = false;
      }

      this.pendingKey = 0;
      this.keyHandled = true;
      this.inTitleMenu = true;

      do {
         if(this.pauseMenuOpen) {
            this.runMenu();
         }

         if(this.inTitleMenu) {
            this.runTitleScreen();
         }

         // One frame: paint, input, update, then sleep for what is left of frameDelay, so 30 ms of
         // work leaves 50 ms of sleep at 80.
         while(this.gameRunning) {
            Ui.markFrameStart();
            this.frameStartTime = System.currentTimeMillis();
            this.flushFrame();
            this.updateStart = System.currentTimeMillis();
            this.paintTime = this.updateStart - this.frameStartTime;
            this.handleInput();
            // A key released before handleInput saw it is cleared only now, after it has acted
            // once.
            if(this.releaseFlag) {
               this.pendingKey = 0;
               this.releaseFlag = false;
            }

            // The debug view freezes the world while the camera moves freely.
            if(!this.debugView) {
               this.updateFrame();
            }

            this.updateEnd = System.currentTimeMillis();
            this.mathTime = this.updateEnd - this.updateStart;
            if(this.updateEnd - this.frameStartTime < this.frameDelay) {
               try {
                  Thread.sleep(this.frameDelay - this.updateEnd + this.frameStartTime);
               } catch (Exception e) {}
            }

            Ui.frameDelay(this.frameDelay);
         }
      } while(!this.exitRequested);

      this.releaseAudio();
      Launcher.quit();
   }

   /**
    * Shows the pause menu over the frozen field and acts on the choice: -1 or 1 resumes, 2
    * restarts the level, 5 saves and returns to the title, 6 saves and exits, and anything else
    * resumes.
    */
   private void runMenu() {
      // One paint with both flags off draws the plain field before the menu opens on top.
      this.menuDrawn = false;
      this.pauseMenuOpen = false;
      this.flushFrame();
      this.playSound(11);
      this.pauseMenuOpen = true;
      this.pauseMenuTree[4][2] = soundOn?(byte)0:(byte)1;
      this.pauseMenuTree[3][2] = vibrationOn?(byte)0:(byte)1;
      Ui.setupMenu(this.pauseMenuTree, this.texts[2], this.menuPanelX, this.menuPanelY, this.menuPanelWidth, this.menuPanelHeight, Ui.getCharHeight() + 6, 2, 3317, 4210752, 2254362, null, null, null, true);
      // selecting is set to 0 on the first pass, so the menu runs once per call.
      int selecting = 1;

      while(selecting != 0) {
         byte choice = Ui.runMenu();
         // Menu entries 4 and 3 are the sound and vibration toggles; a count of 0 means on.
         soundOn = Ui.itemCount((byte)4) == 0;
         vibrationOn = Ui.itemCount((byte)3) == 0;
         selecting = 0;
         switch(choice) {
         case -1:
         case 1:
            this.gameRunning = true;
            break;
         case 2:
            Ui.title = this.texts[0][5];
            this.busy = true;
            this.flushFrame();
            this.showStage(true);
            break;
         case 5:
            Ui.title = this.texts[0][6];
            this.busy = true;
            this.flushFrame();
            this.saveOptions();
            this.busy = false;
            this.gameRunning = false;
            this.inTitleMenu = true;
            break;
         case 6:
            Ui.title = this.texts[0][6];
            this.busy = true;
            this.flushFrame();
            this.saveOptions();
            this.busy = false;
            this.exitRequested = true;
            this.gameRunning = false;
            break;
         default:
            this.gameRunning = true;
            break;
         }
      }

      Ui.clearMenu();
      this.menuDrawn = false;
      this.pauseMenuOpen = false;
      this.pendingKey = 0;
   }

   /**
    * Frees the level, loads the title images and runs the title menu until a choice starts a level
    * or exits.
    */
   private void runTitleScreen() {
      this.inTitleMenu = true;
      this.clearLevelData();
      this.playSound(menuSoundId);
      if(this.logoImage == null) {
         try {
            this.logoImage = this.loadImage("/or.png");
         } catch (Exception e) {}
      }

      if(this.loadingImage == null) {
         try {
            this.loadingImage = Image.createImage("/lo.png");
         } catch (Exception e) {}
      }

      this.logoFlashImage = null;
      int menuY = this.logoFlashImage != null?this.logoFlashImage.getHeight() + 10:5;
      int menuHeight;
      if((menuHeight = this.screenHeight - menuY - Ui.getCharHeight() - 10) < Ui.getCharHeight() << 1) {
         menuY = 5;
         menuHeight = this.screenHeight - Ui.getCharHeight() - 15;
      }

      String[] labels = this.texts[1];
      // Progress-dependent entries are enabled only once a level is unlocked; entries 16 to 15 +
      // unlockedLevels list the playable levels.
      this.titleMenuTree[0][3] = this.unlockedLevels > 0?(byte)1:(byte)0;
      this.titleMenuTree[6][2] = this.unlockedLevels > 0?(byte)1:(byte)0;
      this.titleMenuTree[4][2] = soundOn?(byte)0:(byte)1;
      this.titleMenuTree[15][2] = vibrationOn?(byte)0:(byte)1;
      if(this.cheatMode) {
         this.unlockedLevels = this.maxLevel;
      }

      this.titleMenuTree[3][2] = this.unlockedLevels;
      if(this.unlockedLevels != 0) {
         this.titleMenuTree[7][3] = 1;
         this.titleMenuTree[3][3] = 0;

         for(int level = 1; level <= this.unlockedLevels; ++level) {
            this.titleMenuTree[15 + level][2] = 1;
         }
      } else {
         this.titleMenuTree[7][3] = 0;
      }

      Ui.setupMenu(this.titleMenuTree, labels, this.menuBoxX, menuY, this.menuBoxWidth, menuHeight, Ui.getCharHeight() + 6, 2, 3317, 2105376, 2254362, this.logoImage, null, null, false);

      while(this.inTitleMenu) {
         byte choice = Ui.runMenu();
         soundOn = Ui.itemCount((byte)4) == 0;
         vibrationOn = Ui.itemCount((byte)15) == 0;
         // Level entries 16 to 25 map to level choice - 15, so entry 18 starts level 3.
         if(choice >= 16 && choice <= 25) {
            this.levelNumber = (byte)(choice - 15);
            choice = 16;
         }

         switch(choice) {
         case 6:
            Ui.clearMenu();
            this.showStage(false);
            this.inTitleMenu = false;
            break;
         case 9:
            this.loadingScreen = true;
            Ui.setupList("/t1.png", 1000, 0, 0, this.screenWidth, this.screenHeight, true, 2254362, 3317, 1244928, this.loadingImage, null);
            Ui.runLoop(false);
            Ui.clearList();
            this.loadingScreen = false;
            Ui.dirtyBg = true;
            break;
         // Choice 10 shows the /t0.png list, then sets invincible, cheatMode and debugMode from
         // Ui.pressedFlags; cheatMode also unlocks every level in the live menu.
         case 10:
            this.loadingScreen = true;
            Ui.setupList("/t0.png", 1000, 0, 0, this.screenWidth, this.screenHeight, true, 2254362, 3317, 1244928, this.loadingImage, null);
            Ui.runLoop(false);
            this.invincible = Ui.pressedFlags[0];
            this.cheatMode = Ui.pressedFlags[1];
            this.debugMode = Ui.pressedFlags[2];
            if(this.cheatMode) {
               this.unlockedLevels = this.maxLevel;
               Ui.menuTree[7][3] = 1;
               Ui.menuTree[3][2] = this.maxLevel;
               Ui.menuTree[3][3] = 0;

               for(int level = 1; level <= this.unlockedLevels; ++level) {
                  Ui.menuTree[15 + level][2] = 1;
               }
            }

            Ui.clearList();
            this.loadingScreen = false;
            Ui.dirtyBg = true;
            break;
         // Choices 12 to 14 start level 1 on difficulty 0 to 2.
         case 12:
         case 13:
         case 14:
            Ui.clearMenu();
            this.difficulty = (byte)(choice - 12);
            this.unlockedLevels = 1;
            this.levelNumber = 1;
            this.showStage(false);
            this.inTitleMenu = false;
            break;
         case 16:
            Ui.clearMenu();
            this.showStage(false);
            this.inTitleMenu = false;
            break;
         // Any other choice saves and ends the game.
         default:
            this.saveOptions();
            this.inTitleMenu = false;
            this.gameRunning = false;
            this.exitRequested = true;
            break;
         }
      }

      Ui.clearMenu();
      this.loadingImage = null;
      this.logoFlashImage = null;
      this.logoImage = null;
   }

   /**
    * Requests a repaint and waits for it, so paint has run before the game thread goes on.
    */
   public final void flushFrame() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Sets an animation's frame range in the shared frame table. Types below 5 own nine frames from
    * type * 9 and other types two from 35 + type * 2; anims 4 to 9 add offsets beyond that block,
    * so enemy type 4's anim 8 spans 36 + 29 = 65 to 67. frameOffset starts later in the range, as
    * anim 4 with offset 2 starts on its last frame.
    */
   private static void setActorAnim(int[] actor, int anim, int frameOffset) {
      int type = actor[0];
      int first = 0;
      int last = 0;
      int hold = 1;
      int base = type < 5?type * 9:35 + type * 2;
      switch(anim) {
      case 0:
         first = 0;
         last = 1;
         break;
      case 1:
         first = 2;
         last = 5;
         break;
      case 2:
         first = 6;
         last = 7;
         break;
      case 3:
         first = 8;
         last = 8;
         // Hold values: 4 for the hit, 2 for the jump, 0 for anims 5 and 6, and 1 for the rest.
         hold = 4;
         break;
      case 4:
         first = 51;
         last = 53;
         hold = 2;
         break;
      case 5:
         first = 55;
         last = 58;
         hold = 0;
         break;
      case 6:
         first = 59;
         last = 62;
         hold = 0;
         break;
      case 7:
         first = 63;
         last = 64;
         break;
      case 8:
         first = 29;
         last = 31;
         break;
      case 9:
         first = 68;
         last = 69;
         break;
      default:
         break;
      }

      actor[12] = anim;
      actor[13] = base + first;
      actor[14] = base + last;
      actor[15] = base + first + frameOffset;
      actor[16] = hold;
      actor[17] = 0;
   }

   /**
    * Changes lives only during play. A positive change adds one; a negative one applies a hit
    * unless cooldown is running. Returns whether any lives remain.
    */
   private final boolean changeLives(int change) {
      if(!this.playing) {
         return false;
      } else {
         if(change > 0) {
            ++this.lives;
         } else if(change < 0 && this.cooldown == 0) {
            // A hit interrupts chest filling and puts the chest back with its progress reset.
            if(this.pickupTarget != null && this.pickupTarget.data[0] < 0) {
               this.pickupTarget.data[0] = this.savedType;
               this.pickupTarget.data[6] = 0;
               this.pickupTarget = null;
            }

            // A hit knocks the player off a ladder or hanging tile into a fall.
            if(this.playerState == 3 || this.playerState == 4) {
               this.playerState = 2;
               this.actors[0][8] = 0;
               this.actors[0][9] = -1;
               this.playSound(10);
            }

            setActorAnim(this.actors[0], 3, 0);
            // With invincible set, the hit still plays but costs no life.
            if(!this.invincible) {
               --this.lives;
            }

            // Losing the last life stops play and queues the loss message, which leads to a
            // restart.
            if(this.lives <= 0) {
               this.playing = false;
               this.playSound(1);
               this.showMessage(this.texts[3][0], 16711680, 1);
            }

            // Every hit is followed by 30 ticks of protection and blinking.
            this.cooldown = 30;
            vibrate(10, 100);
         }

         if(this.lives > 0) {
            return true;
         }

         return false;
      }
   }

   /**
    * Tile coordinates are cached in [10] and [11], so every position change must refresh them
    * before collision tests.
    */
   private final void updateTileX(int index) {
      this.actors[index][10] = this.actors[index][1] / 20;
   }

   private final void updateTileY(int index) {
      this.actors[index][11] = this.actors[index][2] / 20;
   }

   /**
    * Returning to the screen forces the menu to repaint fully.
    */
   public final void showNotify() {
      super.showNotify();
      if(this.inTitleMenu || this.pauseMenuOpen) {
         this.menuDrawn = false;
         Ui.dirtyBg = true;
         Ui.redrawMenu = true;
      }

   }

   /**
    * Only menuSoundId starts music here, loading the tune once and playing it once; other ids do
    * nothing.
    */
   public final void playSound(int sound) {
      try {
         if(soundOn && sound == menuSoundId) {
            if(musicData == null) {
               musicData = Ui.loadResource("/mm.png", 0, 266);
            }

            if(musicData != null) {
               this.music = new Sound(musicData, 1);
               this.music.play(1);
            }
         }
      } catch (Exception e) {}

   }

   public final void releaseAudio() {
      this.stopSound();
   }

   /**
    * Stops and releases the music and drops the cached tune, so it is reloaded next time.
    */
   private void stopSound() {
      try {
         if(this.music != null) {
            this.music.stop();
            this.music.release();
            this.music = null;
         }

         musicData = null;
      } catch (Exception e) {}

   }

   /**
    * Consumes pendingKey once per frame on the game thread. Pause and fire keys clear it, while
    * direction keys leave it set, so a held key keeps moving the player each frame until release.
    * Left and right are ignored while jumping, falling, filling a chest or attacking.
    */
   private final void handleInput() {
      this.keyHandled = true;
      int weapon = this.actorTemplates[0][2];
      int anim = this.actors[0][12];
      switch(this.pendingKey) {
      // Pause opens only outside transitions.
      case -7:
      case KEY_POUND:
         if(this.transitionState == 0) {
            this.pauseMenuOpen = true;
            this.menuDrawn = false;
            this.gameRunning = false;
            this.pendingKey = 0;
            return;
         }
         break;
      case -6:
      case -5:
      case KEY_NUM5: {
         this.pendingKey = 0;
         long now = System.currentTimeMillis();
         // During chest filling, each fire tap sets bonusRate from the gap since the previous tap.
         if(anim == 7) {
            // Faster tapping fills the chest bar quicker.
            int step = 0;
            int count = tapIntervals.length;
            long interval = now - this.actorTimers[0];
            this.actorTimers[0] = now;

            for(; step < count && interval > tapIntervals[step]; ++step) {}

            if(step < count) {
               this.bonusRate = (byte)(count - step);
               return;
            }
            break;
         }

         // Starts filling the touched unopened chest: the player snaps 12 pixels right of it, and
         // the chest is hidden as type -1 until updatePlayer restores it.
         if(anim != 2 && anim != 7 && this.playerState == 0 && this.playing && this.pickupTarget != null && this.pickupTarget.data[5] == 0) {
            this.actorTimers[0] = System.currentTimeMillis();
            this.actors[0][1] = this.pickupTarget.data[1] + 12;
            this.updateTileX(0);
            setActorAnim(this.actors[0], 7, 0);
            this.savedType = this.pickupTarget.data[0];
            this.pickupTarget.data[0] = -1;
            this.playSound(4);
            return;
         }

         // Throws when items are held and the weapon kind's cooldown, 500 ms for kind 0, has
         // passed. Sprites 147 and 149 take the top item's rectangle for the throw frames.
         if(anim != 2 && this.playerState == 0 && this.playing && this.equippedCount > 0 && now - this.actorTimers[0] > this.attackStats[weapon][6]) {
            this.playSound(2);
            this.actorTimers[0] = now;
            this.copySpriteMeta(142 + this.heldItems[this.equippedCount - 1], 147);
            this.copySpriteMeta(142 + this.heldItems[this.equippedCount - 1], 149);
            setActorAnim(this.actors[0], 2, 0);
            this.pendingKey = 0;
         }
         break;
      }
      case -4:
      case KEY_NUM6:
         if(this.debugView) {
            this.scrollCamera(15, 0);
            return;
         }

         if(this.playerState != 1 && this.playerState != 2 && anim != 7 && anim != 2) {
            this.moveActorX(0, false);
            return;
         }
         break;
      case -3:
      case KEY_NUM4:
         if(this.debugView) {
            this.scrollCamera(-15, 0);
            return;
         }

         if(this.playerState != 1 && this.playerState != 2 && anim != 7 && anim != 2) {
            this.moveActorX(0, true);
            return;
         }
         break;
      case -2:
      case KEY_NUM8:
         if(this.debugView) {
            this.scrollCamera(0, -15);
            return;
         }

         if(this.playing && (this.playerState == 0 || this.playerState == 3 || this.playerState == 4) && anim != 7 && anim != 2) {
            this.handleUpInput();
            return;
         }
         break;
      case -1:
      case KEY_NUM2:
         if(this.debugView) {
            this.scrollCamera(0, 15);
            return;
         }

         if(this.playing && (this.playerState == 0 || this.playerState == 3) && anim != 7 && anim != 2) {
            this.handleDownInput();
         }

         return;
      // Toggles the debug view and snaps the camera back to the player.
      case KEY_STAR:
         this.debugView = !this.debugView;
         this.moveCamera(this.worldWidthPx, this.worldHeightPx);
         this.pendingKey = 0;
         return;
      case KEY_NUM0:
         this.pendingKey = 0;
         return;
      case KEY_NUM1:
         if(this.debugView) {
            this.scrollCamera(-15, -15);
            return;
         }
         break;
      case KEY_NUM3:
         if(this.debugView) {
            this.scrollCamera(15, -15);
            return;
         }
         break;
      case KEY_NUM7:
         if(this.debugView) {
            this.scrollCamera(-15, 15);
            return;
         }
         break;
      case KEY_NUM9:
         if(this.debugView) {
            this.scrollCamera(15, 15);
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Saves the current grid, actors, timers and list under slot currentArea and restores those of
    * area, so callers must pass the area actually shown. Also frees all shots and sets
    * followCamera only for area 0.
    */
   private final void switchArea(int currentArea, int area) {
      this.savedGrids[currentArea] = this.tileGrid;
      this.savedActors[currentArea] = this.actors;
      this.savedTimers[currentArea] = this.actorTimers;
      this.savedLists[currentArea] = this.actorList;
      this.tileGrid = this.savedGrids[area];
      this.actors = this.savedActors[area];
      this.actorTimers = this.savedTimers[area];
      this.actorList = this.savedLists[area];
      // An empty slot leaves the size and camera unchanged; otherwise the world size comes from
      // the grid and the camera snaps to the player.
      if(this.tileGrid != null) {
         this.gridRows = this.tileGrid.length;
         this.worldHeightPx = this.gridRows * 20;
         this.gridCols = this.tileGrid[0].length;
         this.worldWidthPx = this.gridCols * 20;
         this.cameraX = -1;
         this.cameraY = -1;
         this.moveCamera(this.worldWidthPx, this.worldHeightPx);
      }

      if(this.projectiles != null) {
         for(int slot = 14; slot >= 0; --slot) {
            this.projectiles[slot][0] = -1;
         }
      }

      this.followCamera = area == 0;
      this.currentArea = area;
   }

   /**
    * Vibrates only while vibration is switched on.
    */
   private static void vibrate(int strength, int duration) {
      if(vibrationOn) {
         DeviceControl.startVibra(strength, duration);
      }

   }
}
