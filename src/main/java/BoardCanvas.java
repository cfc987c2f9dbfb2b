/*
 * Runs a nine-by-nine colour-lines game on a full-screen canvas, along with its menus, about box,
 * high-score table and name entry. The static screen value chooses what paint draws and how
 * keyPressed reacts: 1 background, 2 menu, 3 about, 4 board, 5 high scores, 6 game over. On the
 * board a select key calls markOccupied and then findPath, which floods distances from the chosen
 * ball and writes step directions into path. startMove then hands the ball to the 50 ms
 * onAnimationTick, which slides it cell by cell, drops it on the target and calls clearLines; if
 * nothing scored, spawnBalls adds three balls. startTimer must run before showTopMenu, which
 * cancels that first timer and starts the animation timer.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class BoardCanvas extends FullCanvas implements CommandListener {
   Form nameForm;
   TextField nameField;
   /**
    * BFS distance of the cell at the queue head while findPath runs; it starts at 1 to match the 1
    * that markOccupied writes under the moving ball.
    */
   int depth = 1;
   TextLoader texts = new TextLoader();
   /**
    * Screen selector shared by paint, keyPressed and onAnimationTick: 1 background, 2 menu, 3
    * about, 4 board, 5 high scores, 6 game over.
    */
   public static int screen = 0;
   Image background = null;
   public Image flashImage = null;
   public Image boardImage = null;
   public Image cornerImage = null;
   /**
    * Colours of the next three balls to spawn, each 1..difficulty, shown in the preview row
    * according to hintCount.
    */
   int[] nextBalls = new int[3];
   /**
    * Step directions filled by findPath from index 2 upward: 1 up, 2 down, 3 left, 4 right,
    * matching how drawBoard offsets the moving ball.
    */
   int[] path;
   Image[] ballImages;
   PathQueue queue = new PathQueue();
   private boolean inOptions = false;
   /**
    * Which list is open while inOptions is set: 1 options, 2 difficulty, 3 hint count.
    */
   private byte menuState;
   public boolean flashPending = false;
   Kulki midlet;
   /**
    * Toggled by the first options item; showOptionsMenu picks that item's label from it.
    */
   static boolean soundOn = true;
   boolean active = true;
   /**
    * Board cell of the selected ball, or -1 in both coordinates when none is selected.
    */
   int selectedX = -1;
   int selectedY = -1;
   boolean animating = false;
   /**
    * Direction code of the cell step now being animated, taken from path.
    */
   int direction = 0;
   int movingBall = 0;
   /**
    * Pixels the moving ball has travelled from movingCol/movingRow toward the next cell, 0..18.
    */
   int animOffset = 0;
   int movingCol = 0;
   int movingRow = 0;
   /**
    * Number of steps findPath stored; the ball reaches the target after pathLength cells.
    */
   int pathLength = 0;
   /**
    * Index into path of the step in progress; startMove sets it to 2.
    */
   int pathIndex = 1;
   /**
    * Cell the moving ball will land on; onAnimationTick writes the ball there when the path ends.
    */
   int targetX = -1;
   int targetY = -1;
   int movesMade;
   String cheatInput = "";
   /**
    * leaveSplash acts only when this is 1 and then sets it to 3.
    */
   public static int pendingAction = 0;
   int cursorCol = 4;
   int cursorRow = 4;
   Random random;
   /**
    * High-score table: score1/name1 is the top slot and score5/name5 the lowest; every score
    * starts at 5.
    */
   int score1 = 5;
   int score2 = 5;
   int score3 = 5;
   int score4 = 5;
   int score5 = 5;
   String name1;
   String name2;
   String name3;
   String name4;
   String name5;
   /**
    * Number of ball colours in play, 5, 7 or 9; it also raises points in clearLines.
    */
   int difficulty = 5;
   /**
    * How many of the next three balls the preview shows, 0..3; each one shown lowers the bonus
    * clearLines adds per scoring move.
    */
   int hintCount = 3;
   int score = 0;
   private Timer timer;
   /**
    * Counts 0..100 on each animation tick; drawBoard uses it as the grey level of the cursor.
    */
   int blinkTick = 0;
   /**
    * Indexed board[x][y] with x the column; 0 is empty, otherwise the ball colour.
    */
   int[][] board = new int[9][9];
   /**
    * Scratch grid for findPath: 0 free, 1 occupied or start, 2 and up the step count of a reached
    * cell.
    */
   int[][] distances = new int[9][9];
   ListMenu topMenu;
   private ListMenu optionsMenu;
   /**
    * Set by checkNeighbors for the cell it was given: whether each adjacent cell is on the board
    * and still free in distances.
    */
   boolean canUp;
   boolean canDown;
   boolean canLeft;
   boolean canRight;
   /**
    * Fires once, 1200 ms after startTimer; a TimerTask can be scheduled only once, so startTimer
    * works only once per canvas.
    */
   TimerTask startTask = new TimerTask() {
      public void run() {
         BoardCanvas.this.leaveSplash();
      }
   };
   /**
    * Runs every 50 ms once showTopMenu schedules it, and like startTask can be scheduled only
    * once.
    */
   TimerTask animTask = new TimerTask() {
      public void run() {
         BoardCanvas.this.onAnimationTick();
      }
   };

   /**
    * Must run before each findPath: it resets the grid so only empty cells read 0, the one value
    * findPath treats as unvisited.
    */
   void markOccupied() {
      for (int x = 0; x < 9; ++x) {
         for (int y = 0; y < 9; ++y) {
            this.distances[x][y] = this.board[x][y] == 0 ? 0 : 1;
         }
      }

   }

   public void checkNeighbors(int x, int y) {
      this.canUp = false;
      this.canDown = false;
      this.canLeft = false;
      this.canRight = false;
      // Each bounds test comes first, so an edge cell never reads distances outside 0..8.
      this.canUp = y > 0 && this.distances[x][y - 1] == 0;
      this.canDown = y < 8 && this.distances[x][y + 1] == 0;
      this.canLeft = x > 0 && this.distances[x - 1][y] == 0;
      this.canRight = x < 8 && this.distances[x + 1][y] == 0;
   }

   // Breadth-first flood fill over empty cells; distances holds the step count of each reached cell.
   boolean findPath(int fromX, int fromY, int toX, int toY) {
      boolean done = false;
      // A fresh array of 81 slots, enough for any path on the 81-cell board; slots 0 and 1 are
      // never written.
      this.path = new int[81];
      boolean found = true;
      this.depth = 1;
      // Depth 1 for the start matches the 1 already under the selected ball, so its neighbours get
      // distance 2.
      this.queue.push(fromX, fromY, this.depth);

      do {
         int x = this.queue.headX();
         int y = this.queue.headY();
         this.depth = this.queue.headDist();
         this.checkNeighbors(x, y);
         int nextX = -1;
         int nextY = -1;
         if (this.canUp) {
            nextX = x;
            nextY = y - 1;
            // Reaching the target ends the loop only after this head's remaining directions are
            // expanded too.
            if (nextX == toX && nextY == toY) {
               done = true;
               System.out.println("Doszlismy");
            }

            // Writing the distance before pushing marks the cell visited, so a later head sees it
            // as non-zero and never queues it twice. Example: ball at (0,0) and free (0,1), (0,2):
            // (0,1) gets 2, then (0,2) gets 3.
            this.distances[nextX][nextY] = this.depth + 1;
            this.queue.push(nextX, nextY, this.depth + 1);
         }

         if (this.canDown) {
            nextX = x;
            nextY = y + 1;
            if (nextX == toX && nextY == toY) {
               done = true;
            }

            this.distances[nextX][nextY] = this.depth + 1;
            this.queue.push(nextX, nextY, this.depth + 1);
         }

         if (this.canLeft) {
            nextX = x - 1;
            nextY = y;
            if (nextX == toX && nextY == toY) {
               done = true;
            }

            this.distances[nextX][nextY] = this.depth + 1;
            this.queue.push(nextX, nextY, this.depth + 1);
         }

         if (this.canRight) {
            nextX = x + 1;
            nextY = y;
            if (nextX == toX && nextY == toY) {
               done = true;
            }

            this.distances[nextX][nextY] = this.depth + 1;
            this.queue.push(nextX, nextY, this.depth + 1);
         }

         // The search fails once the queue is empty and the current head has no free neighbour.
         if (this.queue.size() == 0 && !this.canUp && !this.canDown && !this.canLeft && !this.canRight) {
            done = true;
            found = false;
         }
      } while(!done);

      // The queue is emptied because the flood can stop with cells still waiting, and the next
      // search must start from nothing.
      this.queue.removeAllElements();
      this.pathLength = 0;
      if (found) {
         // The target's distance is its step count plus one. For the (0,0) to (0,2) example it is
         // 3: step 3 finds (0,1) with distance 2 above it, so path[3] is 2 (down); step 2 matches
         // the start directly, so path[2] is 2 as well.
         int distance = this.distances[toX][toY];
         int backX = toX;
         int backY = toY;
         System.out.println("======");

         // Walk back from the target, storing the direction of each step by its distance.
         for(int step = distance; step > 1; --step) {
            // At step 2 the previous cell must be the start itself, and it is compared by
            // coordinates because every other occupied cell also holds distance 1 and would match
            // a distance test.
            if (step == 2) {
               if (fromX == backX - 1 && fromY == backY) {
                  this.path[2] = 4;
                  ++this.pathLength;
                  return found;
               }

               if (fromX == backX + 1 && fromY == backY) {
                  this.path[2] = 3;
                  ++this.pathLength;
                  return found;
               }

               if (fromX == backX && fromY == backY - 1) {
                  this.path[2] = 2;
                  ++this.pathLength;
                  return found;
               }

               if (fromX == backX && fromY == backY + 1) {
                  this.path[2] = 1;
                  ++this.pathLength;
                  return found;
               }
            }

            // A neighbour at backX - 1 means the ball entered this cell moving right, hence code
            // 4; the other tests map the same way to 3 left, 2 down and 1 up.
            if (backX > 0 && this.distances[backX - 1][backY] == step - 1) {
               this.path[step] = 4;
               --backX;
            }

            if (backX < 8 && this.distances[backX + 1][backY] == step - 1) {
               this.path[step] = 3;
               ++backX;
            }

            if (backY > 0 && this.distances[backX][backY - 1] == step - 1) {
               this.path[step] = 2;
               --backY;
            }

            if (backY < 8 && this.distances[backX][backY + 1] == step - 1) {
               this.path[step] = 1;
               ++backY;
            }

            ++this.pathLength;
         }

         return found;
      } else {
         return found;
      }
   }

   int randomColor() {
      // Returns 1..difficulty, so colour 0 (empty) is never drawn and colour c uses ballImages[c -
      // 1].
      return this.randomInt(1, this.difficulty);
   }

   int randomInt(int min, int range) {
      // Shifting left and then unsigned right clears the sign bit, so the remainder is never
      // negative; the result lies in min..min+range-1, e.g. randomInt(0, 9) gives 0..8.
      return min + (this.random.nextInt() << 1 >>> 1) % range;
   }

   void showGameOver() {
      screen = 6;
      // A ball still on its way is dropped with the game, so its move cannot finish on a later
      // board.
      this.animating = false;
      this.repaint();
      // Only a score above the lowest table entry opens name entry, so commandAction always finds
      // a slot for it.
      if (this.score > this.score5) {
         this.showNameEntry();
      }

   }

   void showNameEntry() {
      // The form replaces the canvas on the display until its OK command reaches commandAction,
      // which is this object because of the listener set here.
      this.nameForm = new Form(this.texts.getLine(1));
      this.nameForm.setCommandListener(this);
      this.nameForm.append(this.texts.getLine(2) + " " + this.score + this.texts.getLine(3));
      // The entered name is limited to 16 characters.
      this.nameField = new TextField(this.texts.getLine(4), null, 16, TextField.ANY);
      this.nameForm.append(this.nameField);
      this.nameForm.addCommand(new Command(this.texts.getLine(5), Command.OK, 1));
      this.midlet.display.setCurrent(this.nameForm);
   }

   public String digest(String text) {
      DigestState state = new DigestState();
      // Hashes the text's bytes through DigestState into a 16-byte digest, which HexUtil turns
      // into a hex string.
      state.updateBytes(text.getBytes(), 0, text.length());
      byte[] hash = new byte[16];
      state.getDigest(hash, 0);
      return new String(HexUtil.toHex(hash));
   }

   void spawnBalls() {
      // With three or fewer free cells the game ends instead, so each of the three searches below
      // always has a free cell to land on.
      if (this.countEmptyCells() <= 3) {
         this.showGameOver();
      } else {
         for(int i = 0; i < 3; ++i) {
            int x;
            int y;
            do {
               x = this.randomInt(0, 9);
               y = this.randomInt(0, 9);
            } while(this.board[x][y] != 0);

            this.board[x][y] = this.nextBalls[i];
            // Each spawned ball is checked at once, so a spawned ball that completes a line clears
            // and scores just like a moved one.
            this.clearLines(x, y);
         }

         this.repaint();
         // Counts balls placed, three per spawn.
         this.movesMade += 3;
         // The preview is refilled only after placing, so it always shows the colours of the
         // coming spawn.
         this.nextBalls[0] = this.randomColor();
         this.nextBalls[1] = this.randomColor();
         this.nextBalls[2] = this.randomColor();
      }
   }

   public BoardCanvas(Kulki kulki) {
      this.midlet = kulki;
      // Menu and message labels are looked up by line number from the "/k" resource.
      this.texts.loadLines(this.getClass().getResourceAsStream("/k"));
      this.name5 = "Player";
      this.name4 = "Player";
      this.name3 = "Player";
      this.name2 = "Player";
      this.name1 = "Player";
      // Seeding with the current time gives a different ball sequence on each run.
      this.random = new Random((new Date()).getTime());

      // If the image cannot be read, boardImage stays null.
      try {
         this.boardImage = Image.createImage("/pl.png");
      } catch (IOException e) {
      }

   }

   /**
    * The list is rebuilt each time it is opened so its first label follows soundOn; setting
    * inOptions sends both paint and keys to optionsMenu.
    */
   public void showOptionsMenu() {
      this.optionsMenu = new ListMenu(this);
      if (soundOn) {
         this.optionsMenu.addItem(this.texts.getLine(6));
      } else {
         this.optionsMenu.addItem(this.texts.getLine(7));
      }

      this.optionsMenu.addItem(this.texts.getLine(8));
      this.optionsMenu.addItem(this.texts.getLine(9));
      this.optionsMenu.setVisibleCount(3);
      this.optionsMenu.setAlignment(ListMenu.ALIGN_CENTER);
      this.optionsMenu.setHighlightVisible(true);
      this.optionsMenu.setVisible(false);
      this.optionsMenu.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      this.optionsMenu.setTextColor(0xaaaaaa);
      this.optionsMenu.setSelectedTextColor(0xffffff);
      this.optionsMenu.setPosition(-1, 110);
      this.optionsMenu.setSpacing(4);
      this.inOptions = true;
   }

   /**
    * Item order 5, 7, 9 matches the values handleMenuAction sets for selections 0, 1 and 2.
    */
   public void showDifficultyMenu() {
      this.optionsMenu = new ListMenu(this);
      this.optionsMenu.addItem("<5>");
      this.optionsMenu.addItem("<7>");
      this.optionsMenu.addItem("<9>");
      this.optionsMenu.setVisibleCount(3);
      this.optionsMenu.setAlignment(ListMenu.ALIGN_CENTER);
      this.optionsMenu.setHighlightVisible(false);
      this.optionsMenu.setVisible(false);
      this.optionsMenu.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      this.optionsMenu.setTextColor(0xaaaaaa);
      this.optionsMenu.setSelectedTextColor(0xffffff);
      this.optionsMenu.setPosition(-1, 110);
      this.optionsMenu.setSpacing(4);
      this.inOptions = true;
   }

   /**
    * Four items whose positions 0..3 become the hint count in handleMenuAction.
    */
   public void showHintMenu() {
      this.optionsMenu = new ListMenu(this);
      this.optionsMenu.addItem(this.texts.getLine(10));
      this.optionsMenu.addItem(this.texts.getLine(11));
      this.optionsMenu.addItem(this.texts.getLine(12));
      this.optionsMenu.addItem(this.texts.getLine(13));
      this.optionsMenu.setVisibleCount(3);
      this.optionsMenu.setAlignment(ListMenu.ALIGN_CENTER);
      this.optionsMenu.setHighlightVisible(false);
      this.optionsMenu.setVisible(false);
      this.optionsMenu.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      this.optionsMenu.setTextColor(0xaaaaaa);
      this.optionsMenu.setSelectedTextColor(0xffffff);
      this.optionsMenu.setPosition(-1, 110);
      this.optionsMenu.setSpacing(4);
      this.inOptions = true;
   }

   /**
    * Outside the options, selected indexes the topMenu items: 0 new game, 1 high scores, 2
    * options menu, 3 about screen, 4 exit. Inside, menuState picks the menu: 1 options, 2
    * difficulty, 3 hint count.
    */
   public void handleMenuAction(int selected) {
      this.midlet.confirmSound.play();
      if (!this.inOptions) {
         switch(selected) {
         case 0:
            // A new game clears the board and selection first, and draws nextBalls before
            // spawnBalls, which places those three and then draws the next preview.
            for(int x = 0; x < 9; ++x) {
               for(int y = 0; y < 9; ++y) {
                  this.board[x][y] = 0;
               }
            }

            this.selectedX = -1;
            this.selectedY = -1;
            this.targetX = -1;
            this.targetY = -1;
            this.markOccupied();
            this.movesMade = 0;
            this.score = 0;
            this.cursorCol = 4;
            this.cursorRow = 4;
            this.nextBalls[0] = this.randomColor();
            this.nextBalls[1] = this.randomColor();
            this.nextBalls[2] = this.randomColor();
            this.spawnBalls();
            screen = 4;
            this.repaint();
            break;
         case 1:
            screen = 5;
            this.repaint();
            break;
         case 2:
            this.showOptionsMenu();
            this.menuState = 1;
            this.repaint();
            break;
         case 3:
            screen = 3;
            this.repaint();
            break;
         case 4:
            // The midlet is asked to clean up before it reports itself destroyed.
            this.midlet.destroyApp(false);
            this.midlet.notifyDestroyed();
         }
      } else {
         switch(this.menuState) {
         case 1:
            switch(selected) {
            case 0:
               soundOn = !soundOn;
               this.showOptionsMenu();
               this.repaint();
               break;
            case 1:
               this.showDifficultyMenu();
               this.menuState = 2;
               this.repaint();
               break;
            case 2:
               this.showHintMenu();
               this.menuState = 3;
               this.repaint();
               break;
            }
            break;
         case 2:
            switch(selected) {
            case 0:
               this.difficulty = 5;
               break;
            case 1:
               this.difficulty = 7;
               break;
            case 2:
               this.difficulty = 9;
               break;
            }

            // After a difficulty or hint choice the options list is rebuilt and becomes the active
            // list again.
            this.menuState = 1;
            this.showOptionsMenu();
            this.repaint();
            break;
         case 3:
            switch(selected) {
            case 0:
               this.hintCount = 0;
               break;
            case 1:
               this.hintCount = 1;
               break;
            case 2:
               this.hintCount = 2;
               break;
            case 3:
               this.hintCount = 3;
               break;
            }

            this.menuState = 1;
            this.showOptionsMenu();
            this.repaint();
            break;
         }
      }

   }

   /**
    * Draws the pair unless the options list (menuState 1) is open. Ticks 0..49 shift ">" right
    * from x - 21 by blinkTick/10, 0..4 px; ticks 50..100 shift it left by (blinkTick - 5)/10, 4..9
    * px, and "<" mirrors it from the right edge.
    */
   public void drawArrows(Graphics graphics, int x, int y) {
      if (!this.inOptions || this.menuState != 1) {
         if (this.blinkTick / 10 < 5) {
            graphics.drawString(">", x - 21 + this.blinkTick / 10, y - 3, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("<", 5 + this.getWidth() - (x - 11 + this.blinkTick / 10), y - 3, Graphics.TOP | Graphics.LEFT);
         } else {
            graphics.drawString(">", x - 21 - (this.blinkTick - 5) / 10, y - 3, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("<", 5 + this.getWidth() - (x - 7 - (this.blinkTick - 5) / 10), y - 3, Graphics.TOP | Graphics.LEFT);
         }
      }

   }

   /**
    * Black fill first, so any area the centred background leaves bare stays black.
    */
   private void drawBackground(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      graphics.drawImage(this.background, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
   }

   // Removes lines of five or more of the ball's colour through (x, y) and adds the points.
   void clearLines(int x, int y) {
      int color = this.board[x][y];
      int diagBefore = 0;
      int diagAfter = 0;
      int antiDiagAfter = 0;
      int antiDiagBefore = 0;
      int scanY = y - 1;

      // Each of the eight scans counts same-coloured balls in one direction from (x, y), excluding
      // (x, y) itself, and stops at the board edge or another colour.
      for(int scanX = x - 1; scanX >= 0 && scanY >= 0 && this.board[scanX][scanY] == color; ++diagBefore) {
         --scanX;
         --scanY;
      }

      scanY = y + 1;

      for(int scanX = x + 1; scanX < 9 && scanY < 9 && this.board[scanX][scanY] == color; ++diagAfter) {
         ++scanX;
         ++scanY;
      }

      scanY = y + 1;

      for(int scanX = x - 1; scanX >= 0 && scanY < 9 && this.board[scanX][scanY] == color; ++antiDiagBefore) {
         --scanX;
         ++scanY;
      }

      scanY = y - 1;

      for(int scanX = x + 1; scanX < 9 && scanY >= 0 && this.board[scanX][scanY] == color; ++antiDiagAfter) {
         ++scanX;
         --scanY;
      }

      int rowScan = x - 1;

      int before;
      for(before = 0; rowScan >= 0 && this.board[rowScan][y] == color; ++before) {
         --rowScan;
      }

      rowScan = x + 1;

      int after;
      for(after = 0; rowScan < 9 && this.board[rowScan][y] == color; ++after) {
         ++rowScan;
      }

      int colScan = y - 1;
      int linesCleared = 0;

      int above;
      for(above = 0; colScan >= 0 && this.board[x][colScan] == color; ++above) {
         --colScan;
      }

      colScan = y + 1;

      int below;
      for(below = 0; colScan < 9 && this.board[x][colScan] == color; ++below) {
         ++colScan;
      }

      // Free cells are counted before and after removal, so the difference is the number of balls
      // removed; the shared ball of crossing lines counts once.
      int emptyBefore = this.countEmptyCells();
      // Four neighbours plus the ball itself make five in a row; the diagonal tests below use the
      // same limit written as > 3.
      if (before + after >= 4) {
         ++linesCleared;

         for(int i = x - before; i <= x + after; ++i) {
            this.board[i][y] = 0;
         }
      }

      if (above + below >= 4) {
         ++linesCleared;

         for(int i = y - above; i <= y + below; ++i) {
            this.board[x][i] = 0;
         }
      }

      if (diagBefore + diagAfter > 3) {
         ++linesCleared;

         for(int i = 0; i <= diagBefore + diagAfter; ++i) {
            this.board[x - diagBefore + i][y - diagBefore + i] = 0;
         }
      }

      if (antiDiagBefore + antiDiagAfter > 3) {
         ++linesCleared;

         for(int i = 0; i <= antiDiagAfter + antiDiagBefore; ++i) {
            // The anti-diagonal is cleared from (x + after, y - after) toward smaller x and larger
            // y.
            this.board[x + antiDiagAfter - i][y - antiDiagAfter + i] = 0;
         }
      }

      int emptyAfter = this.countEmptyCells();
      // Points grow with the square of the balls removed. Example: one row of five on difficulty 5
      // with three hints gives 25, plus 1 + 2 - 3 = 0 bonus, so 25; on difficulty 7 it gives 25 +
      // 5 + (1 + 3 - 3) = 31.
      int points = (emptyAfter - emptyBefore) * (emptyAfter - emptyBefore);
      if (this.difficulty == 7) {
         points += emptyAfter - emptyBefore;
      }

      if (this.difficulty == 9) {
         points += 2 * (emptyAfter - emptyBefore);
      }

      // Two lines add the removed count again, three add 50, and four triple the total so far.
      switch(linesCleared) {
      case 2:
         points += emptyAfter - emptyBefore;
         break;
      case 3:
         points += 50;
         break;
      case 4:
         points *= 3;
      }

      // Any removal yields at least 25 points, so this bonus is never applied to a move that
      // cleared nothing.
      if (points > 0) {
         points += 1 + this.difficulty / 2 - this.hintCount;
      }

      // Emptying the whole board earns 100 extra.
      if (emptyAfter == 81) {
         points += 100;
      }

      this.score += points;
   }

   int countEmptyCells() {
      int count = 0;

      for(int x = 0; x < 9; ++x) {
         for(int y = 0; y < 9; ++y) {
            if (this.board[x][y] == 0) {
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * Runs every 50 ms from the timer set up in showTopMenu. It only acts on the menu screen (2)
    * and the board screen (4).
    */
   private synchronized void onAnimationTick() {
      if (screen == 2 || screen == 4) {
         if (this.animating) {
            // Three pixels a tick means six ticks, 300 ms, cover one 18-pixel cell.
            this.animOffset += 3;
            if (this.animOffset > 17) {
               this.animOffset = 0;
               ++this.pathIndex;
               // The ball keeps moving while the next index is within the pathLength stored steps,
               // which begin at index 2.
               this.animating = this.pathIndex <= this.pathLength + 1;
               if (this.pathLength == 1) {
                  this.animating = false;
               }

               if (this.animating) {
                  // The cell just finished becomes the new base position before the next direction
                  // is read.
                  switch(this.direction) {
                  case 1:
                     --this.movingRow;
                     break;
                  case 2:
                     ++this.movingRow;
                     break;
                  case 3:
                     --this.movingCol;
                     break;
                  case 4:
                     ++this.movingCol;
                  }

                  this.direction = this.path[this.pathIndex];
               } else {
                  int scoreBefore = this.score;
                  // The ball lands on the target and is scored; an unchanged score means nothing
                  // was removed, so three new balls follow.
                  this.board[this.targetX][this.targetY] = this.movingBall;
                  this.clearLines(this.targetX, this.targetY);
                  if (this.score - scoreBefore == 0) {
                     this.spawnBalls();
                  } else {
                     try {
                        // The move sound is stopped before the clear sound plays; any failure from
                        // the player is ignored.
                        this.midlet.moveSound.player.stop();
                     } catch (Exception e) {
                     }

                     this.midlet.clearSound.play();
                  }
               }
            }
         }

         // blinkTick wraps after 100, keeping the cursor's grey level in 0..100.
         ++this.blinkTick;
         if (this.blinkTick > 100) {
            this.blinkTick = 0;
         }

         // Repainting every tick is what shows cursor moves on screen 4, since keyPressed does not
         // repaint them.
         this.repaint();
      }

   }

   /**
    * Runs on the start timer's thread. The menu is built first because keyPressed ignores menu
    * keys until topMenu exists.
    */
   private void leaveSplash() {
      switch(pendingAction) {
      case 1:
         this.showTopMenu();
         pendingAction = 3;
         screen = 2;
         this.repaint();

         try {
            // Failures while loading saved options are ignored and the menu stays up.
            this.midlet.loadOptions();
            return;
         } catch (Exception e) {
            return;
         }
      default:
      }
   }

   protected void keyRepeated(int keyCode) {
      // Held keys repeat the single-press handling, so holding a direction keeps moving the
      // cursor.
      this.keyPressed(keyCode);
   }

   private void drawCornerImage(Graphics graphics) {
      graphics.drawImage(this.cornerImage, 156, 195, Graphics.TOP | Graphics.LEFT);
   }

   protected void paint(Graphics graphics) {
      switch(screen) {
      case 1:
         this.drawBackground(graphics);
         break;
      case 2:
         this.drawFrame(graphics);
         if (this.inOptions) {
            this.drawCornerImage(graphics);
            // The options box is a green frame with a 3-pixel border around a black inner area.
            graphics.setColor(10, 96, 20);
            graphics.fillRect(35, 100, 104, 78);
            graphics.setColor(0);
            graphics.fillRect(38, 103, 98, 72);
            this.optionsMenu.paint(graphics);
         } else {
            this.topMenu.paint(graphics);
         }
         break;
      case 3:
         this.drawFrame(graphics);
         this.drawCornerImage(graphics);
         graphics.setColor(10, 96, 20);
         graphics.fillRect(25, 91, 126, 90);
         graphics.setColor(0);
         graphics.fillRect(28, 94, 120, 84);
         // Each line is drawn in black one pixel up-left and down-right, then in the light colour
         // between them, giving it a dark outline.
         graphics.drawString(this.texts.getLine(15), 59, 97, Graphics.TOP);
         graphics.drawString(this.texts.getLine(15), 61, 99, Graphics.TOP);
         graphics.drawString("http://studio.example", 42, 117, Graphics.TOP);
         graphics.drawString("http://studio.example", 44, 119, Graphics.TOP);
         graphics.drawString("office@studio.example", 40, 137, Graphics.TOP);
         graphics.drawString("office@studio.example", 42, 139, Graphics.TOP);
         graphics.drawString(this.texts.getLine(16), 67, 157, Graphics.TOP);
         graphics.drawString(this.texts.getLine(16), 69, 159, Graphics.TOP);
         graphics.setColor(255, 240, 240);
         graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
         graphics.drawString(this.texts.getLine(15), 60, 98, Graphics.TOP);
         graphics.drawString("http://studio.example", 43, 118, Graphics.TOP);
         graphics.drawString("office@studio.example", 41, 138, Graphics.TOP);
         graphics.drawString(this.texts.getLine(16), 68, 158, Graphics.TOP);
         break;
      case 4:
         this.drawBoard(graphics);
         break;
      case 5:
         this.drawFrame(graphics);
         this.drawCornerImage(graphics);
         String title = "High Score";
         graphics.setColor(10, 96, 20);
         graphics.fillRect(20, 22, 138, 158);
         graphics.setColor(0);
         graphics.fillRect(23, 25, 132, 152);
         // Checksum of the top entry, shown below it.
         String hash = this.digest(title + (this.score1 - 1) + this.name1 + this.name1.charAt(0));
         graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
         graphics.setColor(255, 255, 255);
         graphics.drawString(title, 52, 30, Graphics.TOP);
         graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
         graphics.setColor(248, 191, 36);
         graphics.drawString("1. " + this.name1, 32, 55, Graphics.TOP);
         // Scores are right-aligned at x = 143 by subtracting the string's width.
         graphics.drawString("" + this.score1, 143 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth("" + this.score1), 55, Graphics.TOP);
         graphics.setColor(255, 255, 255);
         graphics.drawString("2. " + this.name2, 32, 92, Graphics.TOP);
         graphics.drawString("" + this.score2, 143 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth("" + this.score2), 92, Graphics.TOP);
         graphics.drawString("3. " + this.name3, 32, 114, Graphics.TOP);
         graphics.drawString("" + this.score3, 143 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth("" + this.score3), 114, Graphics.TOP);
         graphics.drawString("4. " + this.name4, 32, 136, Graphics.TOP);
         graphics.drawString("" + this.score4, 143 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth("" + this.score4), 136, Graphics.TOP);
         graphics.drawString("5. " + this.name5, 32, 158, Graphics.TOP);
         graphics.drawString("" + this.score5, 143 - Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth("" + this.score5), 158, Graphics.TOP);
         // Characters 8 through 23 of the hex digest are shown under the first entry.
         String checksum = hash.substring(8, 24);
         graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         graphics.setColor(160, 160, 160);
         graphics.drawString(checksum, 44, 73, Graphics.TOP);
         break;
      case 6:
         // The game-over message is drawn over the final board.
         this.drawBoard(graphics);
         graphics.setColor(176, 81, 4);
         graphics.fillRect(36, 60, 104, 78);
         graphics.setColor(255, 255, 255);
         graphics.drawString(this.texts.getLine(14), 46, 92, Graphics.TOP);
      }

   }

   private void drawFrame(Graphics graphics) {
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   private void drawBoard(Graphics graphics) {
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      graphics.drawImage(this.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      graphics.setColor(255, 255, 255);
      graphics.drawString(this.texts.getLine(17), 107, 188, Graphics.TOP);
      graphics.drawString(this.texts.getLine(18) + " " + this.score, 10, 3, Graphics.TOP);

      for(int x = 0; x < 9; ++x) {
         for(int y = 0; y < 9; ++y) {
            // Cells are 18 pixels apart from (8, 19); e.g. cell (4, 4) starts at (80, 91).
            int cellX = 8 + x * 18;
            int cellY = 19 + y * 18;
            if (this.board[x][y] != 0) {
               graphics.drawImage(this.ballImages[this.board[x][y] - 1], cellX, cellY, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

      int ballX = 0;
      int ballY = 0;
      // The moving ball is drawn from its last whole cell plus animOffset in the current
      // direction; its source cell was cleared by startMove, so it appears only here.
      if (this.animating) {
         switch(this.direction) {
         case 1:
            ballX = 8 + this.movingCol * 18;
            ballY = 19 + this.movingRow * 18 - this.animOffset;
            break;
         case 2:
            ballX = 8 + this.movingCol * 18;
            ballY = 19 + this.movingRow * 18 + this.animOffset;
            break;
         case 3:
            ballX = 8 + this.movingCol * 18 - this.animOffset;
            ballY = 19 + this.movingRow * 18;
            break;
         case 4:
            ballX = 8 + this.movingCol * 18 + this.animOffset;
            ballY = 19 + this.movingRow * 18;
         }

         graphics.drawImage(this.ballImages[this.movingBall - 1], ballX, ballY, Graphics.TOP | Graphics.LEFT);
      }

      // Preview slots beyond hintCount use ballImages[9] in place of a colour.
      if (this.hintCount != 0) {
         switch(this.hintCount) {
         case 0:
         default:
            break;
         case 1:
            graphics.drawImage(this.ballImages[this.nextBalls[0] - 1], 8, 185, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.ballImages[9], 26, 185, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.ballImages[9], 44, 185, Graphics.TOP | Graphics.LEFT);
            break;
         case 2:
            graphics.drawImage(this.ballImages[this.nextBalls[0] - 1], 8, 185, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.ballImages[this.nextBalls[1] - 1], 26, 185, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.ballImages[9], 44, 185, Graphics.TOP | Graphics.LEFT);
            break;
         case 3:
            graphics.drawImage(this.ballImages[this.nextBalls[0] - 1], 8, 185, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.ballImages[this.nextBalls[1] - 1], 26, 185, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.ballImages[this.nextBalls[2] - 1], 44, 185, Graphics.TOP | Graphics.LEFT);
         }
      }

      if (this.selectedX != -1) {
         graphics.setColor(0, 255, 0);
         int selX = 8 + this.selectedX * 18;
         int selY = 19 + this.selectedY * 18;
         // Two rectangles, 19 and 17 pixels, give a 2-pixel outline around the cell.
         graphics.drawRect(selX - 1, selY - 1, 19, 19);
         graphics.drawRect(selX, selY, 17, 17);
      }

      // The cursor's grey level follows blinkTick, so it fades from black to dim grey and back
      // each cycle.
      graphics.setColor(this.blinkTick, this.blinkTick, this.blinkTick);
      int cursorX = 8 + this.cursorCol * 18;
      int cursorY = 19 + this.cursorRow * 18;
      graphics.drawRect(cursorX - 1, cursorY - 1, 19, 19);
      graphics.drawRect(cursorX, cursorY, 17, 17);
   }

   public void loadImages() {
      try {
         this.background = Image.createImage("/c.png");
         // Ball colours 1..9 use indexes 0..8, and index 9 is the hidden preview; the array is
         // assigned only if all ten images load.
         this.ballImages = new Image[]{Image.createImage("/1"), Image.createImage("/2"), Image.createImage("/3"), Image.createImage("/4"), Image.createImage("/5"), Image.createImage("/6"), Image.createImage("/7"), Image.createImage("/8"), Image.createImage("/9"), Image.createImage("/10")};
      } catch (IOException e) {
      }

   }

   /**
    * Must run before showTopMenu, which cancels this timer.
    */
   public void startTimer() {
      this.timer = new Timer();
      // One-shot task. leaveSplash reads pendingAction when it fires.
      this.timer.schedule(this.startTask, 1200L);
   }

   /**
    * Needs path from a successful findPath. Emptying the source cell leaves the ball drawn only as
    * the moving sprite until onAnimationTick lands it.
    */
   public void startMove(int fromX, int fromY, int toX, int toY) {
      this.movingBall = this.board[fromX][fromY];
      this.board[fromX][fromY] = 0;
      this.animating = true;
      this.pathIndex = 2;
      this.direction = this.path[2];
      this.animOffset = 0;
      this.movingCol = fromX;
      this.movingRow = fromY;
      this.repaint();
   }

   /**
    * Synchronized like onAnimationTick, so a key press and an animation tick never change the
    * board or move state at the same time.
    */
   public synchronized void keyPressed(int keyCode) {
      // Any key leaves the about, game-over or high-score screen for the menu.
      if (screen == 3) {
         screen = 2;
      } else if (screen == 6) {
         screen = 2;
         this.repaint();
      } else if (screen == 5) {
         screen = 2;
      } else {
         if (screen == 4) {
            // Typing 5, 2, 7, 4 unlocks a bonus: every further 2 adds 100 points.
            if (keyCode == KEY_NUM5) {
               // A 5 starts the sequence only from empty and otherwise clears it; a 7 or 4 out of
               // order also clears it.
               if (this.cheatInput.equals("")) {
                  this.cheatInput = this.cheatInput + '5';
               } else {
                  this.cheatInput = "";
               }
            }

            if (keyCode == KEY_NUM2) {
               if (this.cheatInput.equals("5")) {
                  this.cheatInput = this.cheatInput + '2';
               }

               if (this.cheatInput.equals("5274")) {
                  this.score += 100;
               }
            }

            if (keyCode == KEY_NUM7) {
               if (this.cheatInput.equals("52")) {
                  this.cheatInput = this.cheatInput + '7';
               } else {
                  this.cheatInput = "";
               }
            }

            if (keyCode == KEY_NUM4) {
               if (this.cheatInput.equals("527")) {
                  this.cheatInput = this.cheatInput + '4';
               } else {
                  this.cheatInput = "";
               }
            }

            // Either back key ends the current game at once.
            if (keyCode == -7 || keyCode == 8) {
               this.showGameOver();
               return;
            }

            // The select keys either try to move the selected ball to the empty cell under the
            // cursor, or change the selection. They do nothing while a ball is on its way.
            if ((keyCode == -6 || keyCode == -5) && !this.animating) {
               // A move needs a selected ball and a free cell under the cursor; distances is reset
               // first because findPath relies on it.
               if (this.selectedX != -1 && this.board[this.cursorCol][this.cursorRow] == 0) {
                  this.markOccupied();
                  this.targetX = this.cursorCol;
                  this.targetY = this.cursorRow;
                  if (this.findPath(this.selectedX, this.selectedY, this.targetX, this.targetY)) {
                     this.midlet.moveSound.play();
                     this.startMove(this.selectedX, this.selectedY, this.targetX, this.targetY);
                     this.selectedX = -1;
                     this.selectedY = -1;
                  } else {
                     this.midlet.blockedSound.play();
                  }

                  return;
               }

               if (this.selectedX == this.cursorCol && this.selectedY == this.cursorRow) {
                  this.selectedX = -1;
                  this.selectedY = -1;
               }

               // Pressing on any ball selects it, replacing an earlier selection.
               if (this.board[this.cursorCol][this.cursorRow] != 0) {
                  this.selectedX = this.cursorCol;
                  this.selectedY = this.cursorRow;
               }

               return;
            }

            if (keyCode == -2) {
               // Each direction key returns at the board edge, keeping the cursor in 0..8.
               if (this.cursorRow == 8) {
                  return;
               }

               ++this.cursorRow;
            }

            if (keyCode == -1) {
               if (this.cursorRow == 0) {
                  return;
               }

               --this.cursorRow;
            }

            if (keyCode == -3) {
               if (this.cursorCol == 0) {
                  return;
               }

               --this.cursorCol;
            }

            if (keyCode == -4) {
               if (this.cursorCol == 8) {
                  return;
               }

               ++this.cursorCol;
            }
         }

         // Menu keys are ignored until showTopMenu has built topMenu.
         if (this.topMenu == null) {
            return;
         }

         if (screen == 2) {
            if (this.inOptions) {
               // Back from the options list closes it; back from the difficulty or hint list
               // returns to options, and that key is then also passed to the rebuilt list.
               if (keyCode == -7 || keyCode == 8) {
                  if (this.menuState == 1) {
                     this.inOptions = false;
                     this.repaint();
                     return;
                  }

                  if (this.menuState == 2 || this.menuState == 3) {
                     this.menuState = 1;
                     this.showOptionsMenu();
                     this.repaint();
                  }
               }

               this.midlet.upDownSound.play();
               this.optionsMenu.handleKey(keyCode);
            } else {
               if (keyCode == -1 || keyCode == -2) {
                  this.midlet.upDownSound.play();
                  this.flashPending = true;
               }

               // On the top menu only up and down set flashPending; every key is passed on to
               // topMenu.
               if (this.topMenu != null) {
                  this.topMenu.handleKey(keyCode);
               }
            }
         }

      }
   }

   public void showTopMenu() {
      this.topMenu = new ListMenu(this);
      // Item order matches the indexes handleMenuAction handles: new game, high scores, options,
      // about, exit.
      this.topMenu.addItem(this.texts.getLine(19));
      this.topMenu.addItem("High-score");
      this.topMenu.addItem(this.texts.getLine(20));
      this.topMenu.addItem(this.texts.getLine(21));
      this.topMenu.addItem(this.texts.getLine(17));
      this.topMenu.setVisibleCount(1);
      this.topMenu.setAlignment(ListMenu.ALIGN_CENTER);
      this.topMenu.setHighlightVisible(false);
      this.topMenu.setVisible(false);
      this.topMenu.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      this.topMenu.setTextColor(0xaaaaaa);
      this.topMenu.setSelectedTextColor(0xffffff);
      this.topMenu.setPosition(-1, 164);
      this.topMenu.setSpacing(1);

      try {
         // A failed load leaves that image unset.
         this.background = Image.createImage("/a.png");
         this.flashImage = Image.createImage("/d.png");
         this.cornerImage = Image.createImage("/e.png");
      } catch (IOException e) {
      }

      // The start timer's one task has run, so its thread is let go.
      this.timer.cancel();
      // A new Timer is needed because a cancelled one cannot schedule again; the fixed 50 ms rate
      // drives onAnimationTick.
      this.timer = new Timer();
      this.timer.scheduleAtFixedRate(this.animTask, 0L, 50L);
   }

   public void commandAction(Command command, Displayable displayable) {
      if (this.nameField.getString().length() == 0) {
         this.nameField.setString(this.texts.getLine(22));
      }

      // The score goes into the first slot it beats and lower entries shift down, dropping the
      // fifth. Example: table 50, 40, 30, 20, 10 and score 35 gives 50, 40, 35, 30, 20. A tie goes
      // below the equal entry because the tests are strict.
      if (this.score > this.score1) {
         this.name5 = this.name4;
         this.score5 = this.score4;
         this.name4 = this.name3;
         this.score4 = this.score3;
         this.name3 = this.name2;
         this.score3 = this.score2;
         this.name2 = this.name1;
         this.score2 = this.score1;
         this.name1 = this.nameField.getString();
         this.score1 = this.score;
      } else if (this.score > this.score2) {
         this.name5 = this.name4;
         this.score5 = this.score4;
         this.name4 = this.name3;
         this.score4 = this.score3;
         this.name3 = this.name2;
         this.score3 = this.score2;
         this.name2 = this.nameField.getString();
         this.score2 = this.score;
      } else if (this.score > this.score3) {
         this.name5 = this.name4;
         this.score5 = this.score4;
         this.name4 = this.name3;
         this.score4 = this.score3;
         this.name3 = this.nameField.getString();
         this.score3 = this.score;
      } else if (this.score > this.score4) {
         this.name5 = this.name4;
         this.score5 = this.score4;
         this.name4 = this.nameField.getString();
         this.score4 = this.score;
      } else if (this.score > this.score5) {
         this.name5 = this.nameField.getString();
         this.score5 = this.score;
      }

      // The canvas returns to the display showing the updated table.
      this.midlet.display.setCurrent(this);
      screen = 5;
      this.repaint();
   }
}
