/*
 * Runs three card games on shared static state that GameCanvas advances one frame at a time:
 * stepRound plays draw poker scored with rank 0 wild, stepTwentyOne plays twenty-one against a
 * dealer, and stepShowdown plays a wagered five-card draw against a betting opponent. Each step
 * method first repaints dirty screen bands through drawOverlay and draws card rows with drawSeats,
 * then runs the phase held in GameCanvas.gamePhase. The matching start method and hand allocation
 * must therefore run before the first step. All games deal from one 52-entry availability table
 * through takeCard, and each scoring call refills shared rank and suit counters that the
 * opponent's draw helpers read straight afterwards. Status lines pass through a five-slot ring
 * filled by addMessage and drained by advanceMessage. A pending flag, compared with its value on
 * the previous frame, decides when the message band is repainted and when a bubble is drawn.
 */
import java.util.Random;

/**
 * Card minigames played on the GameCanvas: draw poker, twenty-one and a
 * wagered poker showdown against a computer opponent.
 *
 * <p>Cards are encoded as suit * 13 + rank (0-51). Hand scores put the
 * category in the millions and a tie-break value below it.</p>
 */
public final class CardGame {

   /** Rounds allotted per afterBetPhase level. */
   public static final byte[] roundLimits = {5, 5, 5, 5, 5, 0};

   public static final byte[] reverseMarks = {-1, -1, -1, -1, -1, 0};

   /**
    * Whether a message bubble was wanted on the previous frame. Each step method copies pending
    * into it before running its phase. At the end of the frame, a difference between the two sets
    * redraw bit 0x40, so the band is repainted once or the bubble is drawn once.
    */
   public static boolean previousPending = true;
   /**
    * Set by a phase on every frame in which the current queued message should stay visible. It is
    * cleared at the start of each step, so a phase that stops setting it lets the bubble be erased
    * on the next frame.
    */
   public static boolean pending = false;
   /**
    * Number of times the showdown opponent's bankroll has been topped up this hand. Each top-up
    * adds 50 more than the previous one. Once the count exceeds 1, chooseAction turns every raise
    * into a call.
    */
   public static int doubleCount;
   /**
    * Counts the 300-chip top-ups given to the player in the showdown whenever chips cannot cover
    * the ante or a bet.
    */
   public static int penalties;
   /**
    * Base size of an opponent top-up, set by startShowdown to 100 + rankOdds[level] * 50. Every
    * top-up also adds 50 for each round already cleared and for each earlier top-up.
    */
   public static int stakeStep;
   /**
    * Set when either side folds in the showdown and cleared when the next hand is dealt. Phase 18
    * reads it to choose between the fixed verdict texts and a random one.
    */
   public static boolean surrendered;
   /**
    * Set by startShowdown. While true, the opponent gets the first action after the deal and after
    * the draw, its draw messages carry an extra text, and the draw message is dropped after three
    * seconds.
    */
   public static boolean autoPlay;
   /**
    * During showdown betting, selects whether phase 3 runs the opponent's branch or the player's.
    */
   public static boolean opponentTurn;
   /**
    * Decides who acts once the queued betting messages have drained, because phase 3 copies it
    * into opponentTurn. A player action sets it; an opponent raise or opening check clears it.
    */
   public static boolean messagePending;
   /** Whether no game has been played since the progress was reset. */
   public static boolean firstGame;
   /** Number of games the player can choose from. */
   public static int modeCount;

   /** Phase the showdown continues with after the betting round. */
   public static byte afterBetPhase;

   /**
    * Steps 1, 3, 2, 1 each time the player opens a betting round, and resets to 1 when the
    * opponent opens. While it is 2, the player's first three-second timeout only restarts the
    * timer and sets it back to 1.
    */
   public static int cycleIndex = 1;

   /**
    * Whether anyone has acted in the current betting round. It picks the label of option 0, and it
    * makes a check or call close the round instead of passing the turn.
    */
   private static boolean hasPlayedRound;
   /** Amount the player has staked in the current showdown. */
   private static int playerTotal;
   /** Amount the opponent has staked in the current showdown. */
   private static int dealerTotal;
   /**
    * Whether chooseAction has already derived budgetLimit, actionLimit and aggression for this
    * betting round; resetDecisions clears it so the next call recomputes them.
    */
   private static boolean thresholdsReady;
   /**
    * Opponent style: -1 until rolled, then 1 for the bolder budget rules or 0 for the plain ones.
    * It is rolled again only after resetDecisions(true).
    */
   private static int riskMode;
   /**
    * Percent chance that chooseAction folds against a large amount owed, or checks when nothing is
    * staked. It is computed per round as 60 minus 4 per pace point minus 8 per hand category,
    * floored at 0.
    */
   private static int aggression;
   /**
    * Total stake up to which the opponent still raises; a raise that would pass it becomes a call.
    */
   private static int budgetLimit;
   /**
    * Number of actions the opponent may take this round before its raises turn into calls.
    */
   private static int actionLimit;
   /**
    * Counts every chooseAction call since resetDecisions, including checks and folds.
    */
   private static int actionsTaken;

   /**
    * Index into the per-level tables. Each of those holds six entries, so the value must stay
    * within 0 to 5.
    */
   public static int level;
   /**
    * Shown after text 119 in the long info layout and as the label of twenty-one's upper row.
    */
   public static String playerName;
   public static int savedRounds;

   public static int savedLevel;
   public static int savedChips;
   public static int savedPoints;
   /**
    * The player's bankroll. Stakes leave it when they are placed, and winnings return to it at
    * settlement.
    */
   public static int chips;
   /**
    * In the showdown this is the opponent's bankroll: antes and bets come out of it and top-ups go
    * into it. The long info layout of subState 0 also shows it.
    */
   public static int bonusPoints;
   /**
    * Chips at stake in the current hand. Draw poker multiplies it by the payout odds, and
    * twenty-one pays back multiples of it.
    */
   public static int pot;
   /**
    * Rounds still to clear at this level, seeded from roundLimits. On resume, the difference
    * between the two tells the start methods how many threshold steps have already been passed.
    */
   public static int maxRoundsLeft;
   /**
    * What the round count becomes after the latest threshold check; when it is 0, the level-end
    * music 7 + level plays instead of music 6.
    */
   public static int targetRounds;

   /** Whether the player plays on after the level's rounds; the info lines then use the short layout. */
   public static boolean playingOn;
   /**
    * Milliseconds left on a delay started by startDelay. Long.MIN_VALUE marks it as idle.
    */
   public static long delayTimer;

   /**
    * Scratch counters refilled by every scoring call and left filled afterwards. findKeepIndex,
    * findStraightIndex and the other draw helpers read them, so they must run right after
    * handScore on the same hand.
    */
   private static byte[] rankCounts = new byte[13];
   private static byte[] suitCounts = new byte[4];
   /**
    * Number of true entries in cardAvailable. takeCard relies on it matching that count to pick
    * among the remaining cards.
    */
   private static int cardsLeft;
   /** Whether each of the 52 cards is still in the deck. */
   public static boolean[] cardAvailable = new boolean[52];
   /**
    * The player's cards in the class encoding: five slots in the poker games, eleven in
    * twenty-one.
    */
   public static int[] playerHand;
   /**
    * The opponent's or dealer's cards, sized like playerHand.
    */
   public static int[] secondHand;
   /**
    * Per-card marks written by the scoring calls. While highlightEnabled is set, drawSeats dims
    * every face-up card whose mark is false.
    */
   public static boolean[] playerHighlights;
   public static boolean[] secondHighlights;
   /**
    * Turns on dimming of unmarked cards. Result phases set it, and it is cleared again before the
    * next hand.
    */
   public static boolean highlightEnabled;
   /** Per-card flip state: 0 face down, 6 face up, 1-5 turning, -1 no card. */
   private static int[] playerStatus = new int[11];
   /** Whether each seat needs repainting. */
   public static boolean[] seatRedraw = new boolean[11];
   /**
    * Flip state of the second row, using the same codes as playerStatus. Twenty-one holds the
    * dealer's seat 0 at 0 until the dealer plays.
    */
   private static int[] secondStatus = new int[11];
   /**
    * Player seat whose flip drawSeats advances this frame, or -1 for none. Phases also poll its
    * status to wait until that card is face up.
    */
   private static int activeSeat;
   /**
    * Second-row seat animated by drawSeats, or -1; it plays the same role as activeSeat for the
    * dealer or opponent.
    */
   private static int secondActiveSeat;
   /**
    * +1 turns the active card up toward status 6, and -1 turns it down toward 0.
    */
   private static int moveDirection;
   /** Phase entered once the card being turned is face up. */
   private static byte nextPhase;
   /**
    * Set when the player's first two cards total 21; settlement then pays 2.5 times the pot.
    */
   private static boolean blackjack;
   /**
    * Set once the player doubles in twenty-one. It makes phase 10 turn the third card in seat 2,
    * and it forces a stand when phase 5 comes back.
    */
   private static boolean doubled;
   /**
    * Chip total at which the next round of the level counts as cleared. It rises by one
    * level-dependent step per cleared round.
    */
   private static int nextThreshold;
   /**
    * showHud turns on the softkeys and is passed to checkPause. showCards lets drawOverlay draw
    * the four info boxes.
    */
   public static boolean showHud;
   public static boolean showCards;
   /**
    * Whether stepRound, stepTwentyOne or stepShowdown draws the player's row this frame.
    */
   public static boolean playerHandShown;
   /**
    * Whether the second row is drawn. In the showdown it also makes drawOverlay repaint from above
    * that row.
    */
   public static boolean secondHandShown;
   /**
    * Read and write heads of the message ring. The message at readIndex is the one the bubble
    * shows.
    */
   public static int readIndex;
   public static int writeIndex;
   public static String[] messageQueue = new String[5];
   /** Which options are drawn with the second button frame. */
   public static boolean[] optionAltFrame = new boolean[9];
   /**
    * firstOption and optionLimit bound the half-open range of option indices that the grid draws
    * and that handleInput cycles through.
    */
   public static int firstOption;
   public static int optionLimit;
   /**
    * In the showdown reveal, marks that the 3.5-second hold before the winner is decided has
    * started. The reveal animation clears it when it ends.
    */
   public static boolean insuranceOffered = false;
   /**
    * While true, a result phase waits for a key with a blinking prompt. It is cleared once the
    * reward panel is drawn.
    */
   public static boolean showResultDelay = false;

   /** Shared random source for all card draws. */
   public static Random random = new Random();

   /**
    * Raise sizes in the showdown, read back as chipValues[selectedOption - 2]. Every raise
    * chooseAction returns is one of these four values.
    */
   public static int[] chipValues = {10, 25, 50, 100};
   /**
    * Stakes offered in draw poker and twenty-one. They must rise, because the offer list stops at
    * the first unaffordable one; the smallest decides whether another hand can be played.
    */
   public static int[] minimumBets = {10, 20, 40};
   /**
    * Per-level multiplier for the clearing thresholds and for the showdown opponent's top-up size.
    */
   public static final int[] rankOdds = {1, 2, 3, 4, 5, 5};

   /** Per-level opponent personality tables. */
   public static final int[] aggressionTable = {7, 2, 0, 3, 1, 3};
   /**
    * paceTable lowers aggression by 4 per point. riskTable sets the range of the raise roll, half
    * of it sets the budget spread, and it bounds the number of actions.
    */
   public static final int[] paceTable = {8, 6, 5, 3, 2, 2};
   public static final int[] riskTable = {9, 7, 5, 6, 5, 4};

   public static final int[][] helpHands = {{8, 9, 10, 11, 12}, {29, 30, 31, 32, 33}, {10, 23, 36, 49, 13}, {11, 37, 24, 29, 3}, {27, 29, 32, 37, 38}, {4, 31, 19, 20, 47}, {5, 31, 18, 19, 48}, {10, 36, 16, 42, 40}, {12, 38, 43, 2, 34}};

   /**
    * Four texts filled by setInfoLines and drawn by drawOverlay in the corner boxes: two on the
    * left and two right-aligned.
    */
   public static String[] infoLines = new String[4];

   /** Draws a non-negative random number below bound. */
   public static int randomBelow(final int bound) {
      // bound must be positive: a bound of 0 makes the modulo throw ArithmeticException. That is
      // why chooseAction clamps its spreads to at least 1.
      return Math.abs(random.nextInt()) % bound;
   }

   /**
    * Formats an amount for display.
    *
    * <p>Prepends text 120 if it is defined, otherwise appends text 121.</p>
    */
   public static String formatAmount(final int amount) {
      // Exactly one of texts 120 and 121 frames the number: the prefix when it is non-empty,
      // otherwise the suffix. StringBuffer.append(int) writes the amount in decimal.
      return
            "".equals(GameCanvas.getString(120))
            ? new StringBuffer().append(amount).append(GameCanvas.getString(121)).toString()
            : new StringBuffer().append(GameCanvas.getString(120)).append(amount).toString();
   }

   /** Fills the info display lines with the labels for the given layout. */
   public static void setInfoLines(final int subState) {
      switch (subState) {
            case 0:
               if (playingOn) {
                  infoLines[0] = GameCanvas.getString(111);
                  infoLines[1] = formatAmount(chips);
                  infoLines[2] = GameCanvas.getString(112);
                  infoLines[3] = formatAmount(pot);
               } else {
                  infoLines[0] = new StringBuffer().append(GameCanvas.getString(111)).append(" ").append(formatAmount(chips)).toString();
                  infoLines[1] = new StringBuffer().append(GameCanvas.getString(112)).append(" ").append(formatAmount(pot)).toString();
                  // The third figure of layout 0 is playerName followed by text 119, then
                  // bonusPoints.
                  infoLines[2] = new StringBuffer().append(playerName).append(GameCanvas.getString(119)).toString();
                  infoLines[3] = formatAmount(bonusPoints);
               }

               return;

            case 1:
               if (playingOn) {
                  infoLines[0] = GameCanvas.getString(111);
                  infoLines[1] = formatAmount(chips);
                  infoLines[2] = GameCanvas.getString(113);
                  infoLines[3] = formatAmount(pot);
               } else {
                  infoLines[0] = new StringBuffer().append(GameCanvas.getString(111)).append(" ").append(formatAmount(chips)).toString();
                  infoLines[1] = new StringBuffer().append(GameCanvas.getString(113)).append(" ").append(formatAmount(pot)).toString();
                  infoLines[2] = new StringBuffer().append(GameCanvas.getString(100)).append(GameCanvas.getString(119)).toString();
                  // Layouts 1 and 2 show text 100 with text 119 and the chip total needed to clear
                  // the next round.
                  infoLines[3] = formatAmount(nextThreshold);
               }

               return;

            case 2:
               if (playingOn) {
                  infoLines[0] = GameCanvas.getString(111);
                  infoLines[1] = formatAmount(chips);
                  infoLines[2] = GameCanvas.getString(113);
                  infoLines[3] = formatAmount(pot);
               } else {
                  infoLines[0] = new StringBuffer().append(GameCanvas.getString(111)).append(" ").append(formatAmount(chips)).toString();
                  infoLines[1] = new StringBuffer().append(GameCanvas.getString(113)).append(" ").append(formatAmount(pot)).toString();
                  infoLines[2] = new StringBuffer().append(GameCanvas.getString(100)).append(GameCanvas.getString(119)).toString();
                  infoLines[3] = formatAmount(nextThreshold);
               }

            default:
               return;
         }
   }

   /** Repaints the dirty screen regions and draws the info boxes. */
   private static void drawOverlay(final String[] description) {
      int overlayHeight;

      // Each mode repaints its own bands by clipping and calling drawStage: bit 0x20 the top
      // strip, 0x40 the message band below it, 0x10 the card band. The table area underneath is
      // repainted every frame. Only the info-box step below clears 0x20; the step methods clear
      // the other bits.
      if (GameCanvas.mode == 0) {
         if ((GameCanvas.redrawFlags & 0x20) != 0) {
            // The top strip covers a 10-pixel margin, one icon cell and one text line; the message
            // band starts 2 pixels higher, at 8 plus the same heights.
            overlayHeight = 10 + GameCanvas.iconSprite.cellHeight(0) + GameCanvas.fontLarge.lineHeight;
            GameCanvas.drawGraphics.setClip(0, 0, 240, overlayHeight);
            GameCanvas.drawStage(GameCanvas.drawGraphics, false);
         }

         if ((GameCanvas.redrawFlags & 0x40) != 0) {
            GameCanvas.drawGraphics.setClip(
               0,
               8 + GameCanvas.iconSprite.cellHeight(0) + GameCanvas.fontLarge.lineHeight,
               240,
               GameCanvas.hudHeight - (8 + GameCanvas.iconSprite.cellHeight(0) + GameCanvas.fontLarge.lineHeight));
            GameCanvas.drawStage(GameCanvas.drawGraphics, false);
         }

         if ((GameCanvas.redrawFlags & 0x10) != 0) {
            GameCanvas.drawGraphics.setClip(0, GameCanvas.hudHeight, 240, GameCanvas.sprites[0].frameHeight(0));
            GameCanvas.drawStage(GameCanvas.drawGraphics, false);
         }

         // While the second row is up or phase 9 runs, the repaint starts above the upper row:
         // half a card above tableY, less the badge icon and 6 pixels. Otherwise it starts under
         // the card band. One of the two always runs.
         if (GameCanvas.gamePhase == 9 || secondHandShown) {
            overlayHeight = GameCanvas.tableY - (GameCanvas.sprites[0].frameHeight(0) >> 1) - GameCanvas.iconSprite.cellHeight(8) - 6;
            GameCanvas.drawGraphics.setClip(0, overlayHeight, 240, 320 - overlayHeight);
            GameCanvas.drawStage(GameCanvas.drawGraphics, false);
         }

         if (!secondHandShown && GameCanvas.gamePhase != 9) {
            GameCanvas.drawGraphics.setClip(
               0,
               GameCanvas.hudHeight + GameCanvas.sprites[0].frameHeight(0),
               240,
               320 - (GameCanvas.hudHeight + GameCanvas.sprites[0].frameHeight(0)));
            GameCanvas.drawStage(GameCanvas.drawGraphics, false);
         }
      }

      // In mode 2 the card band sits half a card lower, so the message band grows by half a card
      // and the rest of the screen below the band is repainted every frame.
      if (GameCanvas.mode == 2) {
         if ((GameCanvas.redrawFlags & 0x20) != 0) {
            GameCanvas.drawGraphics.setClip(0, 0, 240, 8 + GameCanvas.iconSprite.cellHeight(0) + GameCanvas.fontLarge.lineHeight);
            GameCanvas.drawStage(GameCanvas.drawGraphics, false);
         }

         if ((GameCanvas.redrawFlags & 0x40) != 0) {
            GameCanvas.drawGraphics.setClip(
               0,
               8 + GameCanvas.iconSprite.cellHeight(0) + GameCanvas.fontLarge.lineHeight,
               240,
               GameCanvas.hudHeight + (GameCanvas.sprites[0].frameHeight(0) >> 1) - (8 + GameCanvas.iconSprite.cellHeight(0) + GameCanvas.fontLarge.lineHeight));
            GameCanvas.drawStage(GameCanvas.drawGraphics, false);
         }

         if ((GameCanvas.redrawFlags & 0x10) != 0) {
            GameCanvas.drawGraphics.setClip(0, GameCanvas.hudHeight + (GameCanvas.sprites[0].frameHeight(0) >> 1), 240, GameCanvas.sprites[0].frameHeight(0));
            GameCanvas.drawStage(GameCanvas.drawGraphics, false);
         }

         GameCanvas.drawGraphics.setClip(0, GameCanvas.hudHeight + (GameCanvas.sprites[0].frameHeight(0) >> 1) + GameCanvas.sprites[0].frameHeight(0), 240, 320 - (GameCanvas.hudHeight + (GameCanvas.sprites[0].frameHeight(0) >> 1) + GameCanvas.sprites[0].frameHeight(0)));
         GameCanvas.drawStage(GameCanvas.drawGraphics, false);
      }

      // In mode 1 the message band ends at the top of the upper row: tableY plus half a card, less
      // a panel cell and a full card. stepTwentyOne clears the same band before it shows a bubble.
      if (GameCanvas.mode == 1) {
         if ((GameCanvas.redrawFlags & 0x20) != 0) {
            GameCanvas.drawGraphics.setClip(0, 0, 240, 8 + GameCanvas.iconSprite.cellHeight(0) + GameCanvas.fontLarge.lineHeight);
            GameCanvas.drawStage(GameCanvas.drawGraphics, false);
         }

         if ((GameCanvas.redrawFlags & 0x40) != 0) {
            GameCanvas.drawGraphics.setClip(
               0,
               8 + GameCanvas.iconSprite.cellHeight(0) + GameCanvas.fontLarge.lineHeight,
               240,
               GameCanvas.tableY + (GameCanvas.sprites[0].frameHeight(0) >> 1) - GameCanvas.panelSprite.cellHeight(0) - GameCanvas.sprites[0].frameHeight(0) - (8 + GameCanvas.iconSprite.cellHeight(0) + GameCanvas.fontLarge.lineHeight));
            GameCanvas.drawStage(GameCanvas.drawGraphics, false);
         }

         GameCanvas.drawGraphics.setClip(
            0,
            GameCanvas.tableY + (GameCanvas.sprites[0].frameHeight(0) >> 1) - GameCanvas.panelSprite.cellHeight(0) - GameCanvas.sprites[0].frameHeight(0),
            240,
            320 - (GameCanvas.tableY + (GameCanvas.sprites[0].frameHeight(0) >> 1) - GameCanvas.panelSprite.cellHeight(0) - GameCanvas.sprites[0].frameHeight(0)));
         GameCanvas.drawStage(GameCanvas.drawGraphics, false);
      }

      // Clearing 0x20 here means the boxes are drawn once per request instead of every frame.
      if (showCards && (GameCanvas.redrawFlags & 0x20) != 0) {
         GameCanvas.redrawFlags &= ~0x20;
         overlayHeight = GameCanvas.iconSprite.cellHeight(0) - 6;
         int boxWidth = GameCanvas.iconSprite.frameWidth(0);
         // Each text width is raised to at least 20 pixels. Left boxes are shifted so their right
         // edge sits 8 pixels past the text; right boxes start 40 pixels plus the text width in
         // from the screen edge, under text right-aligned at x 220.
         int[] textWidths = new int[4];

         for (int i = 0; i < textWidths.length; ++i) {
            textWidths[i] = GameCanvas.fontLarge.stringWidth(description[i]);

            if (textWidths[i] < 20) {
               textWidths[i] = 20;
            }
         }

         GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 0, textWidths[0] - boxWidth + 5 + 3, 3, 0, 0, 0);
         GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 0, textWidths[1] - boxWidth + 5 + 3, 9 + overlayHeight + 2, 0, 0, 0);
         GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 0, 240 - textWidths[2] - 5 - 35, 3, 0, 0, 0);
         GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 0, 240 - textWidths[3] - 5 - 35, 9 + overlayHeight + 2, 0, 0, 0);
         GameCanvas.fontLarge.drawString(GameCanvas.drawGraphics, description[0], 2, 6, 4);
         GameCanvas.fontLarge.drawString(GameCanvas.drawGraphics, description[1], 2, 12 + overlayHeight + 1, 4);
         GameCanvas.fontLarge.drawString(GameCanvas.drawGraphics, description[2], 220, 6, 8);
         GameCanvas.fontLarge.drawString(GameCanvas.drawGraphics, description[3], 220, 12 + overlayHeight + 1, 8);
      }

      if (showHud) {
         GameCanvas.drawSoftkeys(-1, 15);
      }

      // Counts the delay down by the frame time. Once it reaches 0 or less it is parked at
      // Long.MIN_VALUE, the idle value that resetTable and startShowdown also set. handleInput
      // zeroes it on any key, which ends a running delay on the next frame.
      if (delayTimer > 0L) {
         delayTimer -= GameCanvas.frameDelta;
      } else if (delayTimer != Long.MIN_VALUE) {
         delayTimer = Long.MIN_VALUE;
      }
   }

   /** Draws the option grid and highlights the selected option. */
   private static void drawOptionGrid(final int lineOffset) {
      // Options map to grid cells by their index plus lineOffset, three cells per row. lineOffset
      // 3 places options 0 to 2 on the second row; lineOffset 0 spreads the showdown's six options
      // over two rows.
      int row = lineOffset + firstOption;

      for (int i = firstOption; i < optionLimit; ++i) {
         if (optionAltFrame[i]) {
            drawOptionCell(1, row, GameCanvas.optionLabels[i], i == GameCanvas.selectedOption);
         } else {
            drawOptionCell(0, row, GameCanvas.optionLabels[i], i == GameCanvas.selectedOption);
         }

         // The selected cell blinks: for 8 of every 16 frames, highlight frame 2 is drawn over it.
         if (i == GameCanvas.selectedOption && GameCanvas.frameCounter % 16 < 8) {
            drawOptionCell(2, row, GameCanvas.optionLabels[i], true);
         }

         ++row;
      }

      // drawCursor runs after all cells, so the cursor drawn at the position drawOptionCell stored
      // lies on top.
      GameCanvas.drawCursor();
   }

   /** Draws one cell of the option grid and anchors the cursor on it. */
   private static void drawOptionCell(final int art, final int cell, final String label, final boolean isCursor) {
      // The shift applies to the whole sum, so the column pitch is panelCellWidth plus a quarter
      // of panelMargin. For example, width 70 and margin 12 give x values 3, 76 and 149 for the
      // three columns. Rows step down by panelCellHeight + 2 from optionTop.
      int x = cell % 3 * (GameCanvas.panelCellWidth * 4 + GameCanvas.panelMargin) + GameCanvas.panelMargin >> 2;
      int y = GameCanvas.optionTop + cell / 3 * (GameCanvas.panelCellHeight + 2);
      // The clip is narrowed to this cell, so neither the frame nor the label can paint over
      // neighbouring cells.
      GameCanvas.drawGraphics.setClip(x, y, GameCanvas.panelSprite.frameWidth(art), GameCanvas.panelSprite.frameHeight(art));
      GameCanvas.panelSprite.drawFrame(GameCanvas.drawGraphics, art, x, y, 0, 0, 0);
      GameCanvas.fontLarge.drawString(GameCanvas.drawGraphics, label, x + (GameCanvas.panelCellWidth >> 1), y + (GameCanvas.panelSprite.frameHeight(art) >> 2) - 1, 1);

      if (isCursor) {
         // The cursor is anchored an eighth of a cell width in from the left and a quarter of a
         // cell height down; drawCursor draws it there later.
         GameCanvas.cursorX = x + (GameCanvas.panelCellWidth >> 3);
         GameCanvas.cursorY = y + (GameCanvas.panelCellHeight >> 2);
      }
   }

   /** Reads navigation and confirm/back input; returns whether confirm was pressed. */
   private static boolean handleInput(final boolean choosingCards) {
      boolean continued = false;
      // Softkeys are drawn on every call, so any phase that reads input also shows the softkey
      // labels.
      GameCanvas.drawSoftkeys(21, -1);

      // Only newly pressed keys count. The masks are tested in order and the first matching group
      // wins, so a single frame moves the selection at most once.
      if (GameCanvas.newKeys != 0) {
         // Any key cuts a running delay short: the next drawOverlay turns the zero into the idle
         // value.
         delayTimer = 0L;

         // In card choice, positions 0 to 4 are the cards and 5 is the confirm button. This group
         // moves between the button and the middle card 2. Elsewhere, mode 0 jumps three
         // positions, one row of a six-option grid.
         if ((GameCanvas.newKeys & 0xD04) != 0) {
            if (choosingCards) {
               if (GameCanvas.selectedOption == 5 && (GameCanvas.newKeys & 0x404) != 0) {
                  GameCanvas.selectedOption = 2;
               } else if ((GameCanvas.newKeys & 0x900) != 0) {
                  GameCanvas.selectedOption = 5;
               }
            } else if (GameCanvas.mode == 0) {
               GameCanvas.selectedOption = (GameCanvas.selectedOption + 3) % 6;
            }
         } else if ((GameCanvas.newKeys & 0x1010) != 0) {
            if (choosingCards) {
               GameCanvas.selectedOption = (GameCanvas.selectedOption + 5) % 6;
            } else {
               // Steps back one inside [firstOption, optionLimit) with wrap-around. With
               // firstOption 1, optionLimit 3 and selection 1, it gives 1 + (0 + 1) % 2 = 2. In
               // card choice, the six positions wrap the same way.
               GameCanvas.selectedOption = firstOption + (GameCanvas.selectedOption - firstOption + (optionLimit - firstOption - 1)) % (optionLimit - firstOption);
            }
         } else if ((GameCanvas.newKeys & 0x2040) != 0) {
            if (choosingCards) {
               GameCanvas.selectedOption = (GameCanvas.selectedOption + 1) % 6;
            } else {
               GameCanvas.selectedOption = firstOption + (GameCanvas.selectedOption - firstOption + 1) % (optionLimit - firstOption);
            }
         } else if ((GameCanvas.newKeys & 0x4020) != 0) {
            // Confirm is only reported; the caller acts on selectedOption.
            continued = true;
         } else if ((GameCanvas.newKeys & 0x8000) != 0) {
            // These two groups hand control to other screens through subState. The calling step
            // still finishes its current phase this frame.
            GameCanvas.subState = 5;
            GameCanvas.widgets[2].show(0, 0, true);
         } else if ((GameCanvas.newKeys & 0x10000) != 0) {
            GameCanvas.subState = 8;
            GameCanvas.nextSubState = 3;
         }
      }

      return continued;
   }

   /**
    * Removes a randomly chosen card from the deck.
    *
    * <p>Picks the k-th card still in the deck and consumes it.</p>
    */
   private static int takeCard() {
      // target is a position among the remaining cards, and index counts the available cards
      // passed so far. With only cards 3, 7 and 9 left and target 1, card 3 raises index to 1 and
      // card 7 is taken. cardsLeft must be positive and equal the number of available cards.
      int target = randomBelow(cardsLeft);
      int index = 0;
      int card;

      for (card = 0; card < 52; ++card) {
         if (index == target && cardAvailable[card]) {
            cardAvailable[card] = false;
            break;
         }

         if (cardAvailable[card]) {
            ++index;
         }
      }

      // Keeping cardsLeft in step with the table keeps later targets within the number of
      // remaining cards.
      --cardsLeft;
      return card;
   }

   /**
    * Resolves the display name of a hand score.
    *
    * @param full whether hand is already a bare category value
    */
   private static String describeHand(int hand, final boolean full) {
      // Wild draw poker scores are bare categories and pass full = true. Other scores drop their
      // tie-break through integer division, so 2 000 120 becomes 2 000 000. The quarter-million
      // steps only come from classifyWildHand.
      switch (full ? hand : hand / 1000000 * 1000000) {
            case 0:
               return GameCanvas.getString(145);

            case 1000000:
               return GameCanvas.getString(143);

            case 2000000:
               return GameCanvas.getString(142);

            case 3000000:
               return GameCanvas.getString(141);

            case 4000000:
               return GameCanvas.getString(140);

            case 5000000:
               return GameCanvas.getString(139);

            case 6000000:
               return GameCanvas.getString(138);

            case 7000000:
               return GameCanvas.getString(137);

            case 8000000:
               return GameCanvas.getString(136);

            case 8250000:
               return GameCanvas.getString(135);

            case 8500000:
               return GameCanvas.getString(133);

            case 8750000:
               return GameCanvas.getString(134);

            case 9000000:
               return GameCanvas.getString(133);
         }

      return "";
   }

   /**
    * Resolves the prefix shown before a hand name; only the lowest category has one.
    *
    * @param full whether hand is already a bare category value
    */
   private static String describeHandPrefix(int hand, final boolean full) {
      switch (full ? hand : hand / 1000000 * 1000000) {
            case 0:
               return GameCanvas.getString(144);

            default:
               return "";
         }
   }

   /** Whether the card belongs to one of the first two suits. */
   private static boolean inFirstTwoSuits(final int card) {
      return card >= 0 && card < 26;
   }

   /**
    * Draws a row of cards and advances the flip animation of the selected one.
    */
   private static void drawSeats(
      final int[] cards, final int[] status, final int selectedIndex, int left, final int cardGap, final int cardTop) {
      // The highlight array is chosen by reference, because array equals compares identity: only
      // the playerHand array itself gets playerHighlights.
      boolean[] highlights = null;

      if (highlightEnabled) {
         if (cards.equals(playerHand)) {
            highlights = playerHighlights;
         } else {
            highlights = secondHighlights;
         }
      }

      // The flip advances one status step per frame once stateTimer, which callers reset to 0, is
      // not negative. A step that would leave 0 to 6 is undone, so a card rests at 0 face down or
      // 6 face up. A new card at -1 passes through 0 on its way up.
      if (selectedIndex != -1) {
         GameCanvas.stateTimer += GameCanvas.frameDelta;

         if (GameCanvas.stateTimer >= 0L) {
            status[selectedIndex] += moveDirection;

            if (status[selectedIndex] < 0 || status[selectedIndex] > 6) {
               status[selectedIndex] -= moveDirection;
            }
         }
      }

      if (selectedIndex != -1) {
         // The shared widget advances only while some card in this row is flipping.
         GameCanvas.widgets[0].step();
      }

      int gap = cardGap;

      // During card choice, a band two cards wide, ending at the selected card's right edge, is
      // repainted and the row's label icon redrawn. The loop below then redraws the selected card
      // and its left neighbour inside that band.
      if (GameCanvas.mode == 0 && GameCanvas.gamePhase == 5) {
         GameCanvas.drawGraphics.setClip(
            left + GameCanvas.selectedOption * (GameCanvas.sprites[0].cellWidth(0) + gap) - GameCanvas.sprites[0].cellWidth(0),
            cardTop,
            GameCanvas.sprites[0].cellWidth(0) << 1,
            GameCanvas.sprites[0].frameHeight(0) + 1);
         GameCanvas.drawStage(GameCanvas.drawGraphics, false);
         GameCanvas.drawGraphics.setClip(
            left + GameCanvas.selectedOption * (GameCanvas.sprites[0].cellWidth(0) + gap) - GameCanvas.sprites[0].cellWidth(0),
            cardTop,
            GameCanvas.sprites[0].cellWidth(0) << 1,
            GameCanvas.sprites[0].frameHeight(0) + 1);
         GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 1, 120, GameCanvas.hudHeight - (GameCanvas.iconSprite.frameHeight(5) - GameCanvas.sprites[0].frameHeight(0) >> 1), 0, 0, 0);
      }

      // The same repaint is used for mode 2's card choice, with the label placed half a card lower
      // to match that mode's card band.
      if (GameCanvas.mode == 2 && GameCanvas.gamePhase == 2) {
         GameCanvas.drawGraphics.setClip(
            left + GameCanvas.selectedOption * (GameCanvas.sprites[0].cellWidth(0) + gap) - GameCanvas.sprites[0].cellWidth(0),
            cardTop,
            GameCanvas.sprites[0].cellWidth(0) << 1,
            GameCanvas.sprites[0].frameHeight(0) + 1);
         GameCanvas.drawStage(GameCanvas.drawGraphics, false);
         GameCanvas.drawGraphics.setClip(
            left + GameCanvas.selectedOption * (GameCanvas.sprites[0].cellWidth(0) + gap) - GameCanvas.sprites[0].cellWidth(0),
            cardTop,
            GameCanvas.sprites[0].cellWidth(0) << 1,
            GameCanvas.sprites[0].frameHeight(0) + 1);
         GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 1, 120, GameCanvas.hudHeight - (GameCanvas.iconSprite.frameHeight(5) - GameCanvas.sprites[0].frameHeight(0) >> 1) + (GameCanvas.sprites[0].frameHeight(0) >> 1), 0, 0, 0);
      }

      for (int index = 0; index < cards.length; ++index) {
         // A face-down card is drawn when mode 1 redraws every frame, when its seat is dirty, or
         // when it lies in the card-choice band. The back is drawn one pixel lower and one shorter
         // than a face.
         if (status[index] == 0 && (
                  GameCanvas.mode == 1
                  || seatRedraw[index]
                  || GameCanvas.mode == 0 && GameCanvas.gamePhase == 5 && (GameCanvas.selectedOption == index || GameCanvas.selectedOption - 1 == index)
                  || GameCanvas.mode == 2 && GameCanvas.gamePhase == 2 && (GameCanvas.selectedOption == index || GameCanvas.selectedOption - 1 == index))) {
            GameCanvas.drawGraphics.setClip(left, cardTop + 1, GameCanvas.sprites[0].cellWidth(0), GameCanvas.sprites[0].frameHeight(0) - 1);
            GameCanvas.sprites[0].drawModule(GameCanvas.drawGraphics, 1, left, cardTop + 1, 0);

            // In phase 6, seats stay dirty so they repaint every frame; in other phases, drawing a
            // card cleans its seat.
            if (GameCanvas.gamePhase != 6) {
               seatRedraw[index] = false;
            }
         }

         // The palette is reset for every card, so one dimmed card cannot tint the next.
         GameCanvas.sprites[0].paletteIndex = -1;

         if (status[index] == 6 && (
                  GameCanvas.mode == 1
                  || seatRedraw[index]
                  || GameCanvas.mode == 0 && GameCanvas.gamePhase == 5 && (GameCanvas.selectedOption == index || GameCanvas.selectedOption - 1 == index)
                  || GameCanvas.mode == 2 && GameCanvas.gamePhase == 2 && (GameCanvas.selectedOption == index || GameCanvas.selectedOption - 1 == index))) {
            // highlights is only read when highlightEnabled is set, the same condition that chose
            // the array above. Cards the last scoring left unmarked are drawn with palette 0.
            if (highlightEnabled && !highlights[index]) {
               GameCanvas.sprites[0].paletteIndex = 0;
            }

            GameCanvas.drawGraphics.setClip(left, cardTop, GameCanvas.sprites[0].cellWidth(0), GameCanvas.sprites[0].frameHeight(0));
            GameCanvas.sprites[0].drawFrame(GameCanvas.drawGraphics, cards[index], left, cardTop, 0, 0, 0);

            if (GameCanvas.mode == 2 && cards[index] % 13 == 0) {
               // Marks the lowest rank with an icon over the card face.
               GameCanvas.iconSprite.drawFrame(
                  GameCanvas.drawGraphics,
                  12,
                  left + (GameCanvas.sprites[0].cellWidth(0) - GameCanvas.iconSprite.frameWidth(12) >> 1),
                  cardTop + (GameCanvas.sprites[0].frameHeight(0) >> 1) - (GameCanvas.iconSprite.cellHeight(12) >> 1),
                  0,
                  0,
                  0);
            }

            if (GameCanvas.gamePhase != 6) {
               seatRedraw[index] = false;
            }
         } else if (status[index] > 0 && status[index] < 6) {
            seatRedraw[index] = true;

            // Behind a turning card, a band one pixel taller is repainted and the row label
            // redrawn before each animation frame, so the previous frame's drawing is cleared.
            if (!secondHandShown && GameCanvas.mode == 0) {
               GameCanvas.drawGraphics.setClip(left, cardTop - 1, GameCanvas.sprites[0].cellWidth(0), GameCanvas.sprites[0].frameHeight(0) + 1);
               GameCanvas.drawStage(GameCanvas.drawGraphics, false);
               GameCanvas.drawGraphics.setClip(left, cardTop - 1, GameCanvas.sprites[0].cellWidth(0), GameCanvas.sprites[0].frameHeight(0) + 1);
               GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 1, 120, GameCanvas.hudHeight - (GameCanvas.iconSprite.frameHeight(5) - GameCanvas.sprites[0].frameHeight(0) >> 1), 0, 0, 0);
            }

            if (GameCanvas.mode == 2) {
               GameCanvas.drawGraphics.setClip(left, cardTop - 1, GameCanvas.sprites[0].cellWidth(0), GameCanvas.sprites[0].frameHeight(0) + 1);
               GameCanvas.drawStage(GameCanvas.drawGraphics, false);
               GameCanvas.drawGraphics.setClip(left, cardTop - 1, GameCanvas.sprites[0].cellWidth(0), GameCanvas.sprites[0].frameHeight(0) + 1);
               GameCanvas.iconSprite.drawFrame(
                  GameCanvas.drawGraphics,
                  1,
                  120,
                  GameCanvas.hudHeight - (GameCanvas.iconSprite.frameHeight(5) - GameCanvas.sprites[0].frameHeight(0) >> 1) + (GameCanvas.sprites[0].frameHeight(0) >> 1),
                  0,
                  0,
                  0);
            }

            GameCanvas.drawGraphics.setClip(left, cardTop, GameCanvas.sprites[0].cellWidth(0), GameCanvas.sprites[0].frameHeight(0));

            // Statuses 1 to 5 map to animation frames 0 to 2 by halving. Suits 0 and 1 use
            // animation 0 and the others animation 1.
            if (inFirstTwoSuits(cards[index])) {
               GameCanvas.sprites[0].drawAnimFrame(GameCanvas.drawGraphics, 0, status[index] / 2, left + 1, cardTop + 1, 0, 0, 0);
            } else {
               GameCanvas.sprites[0].drawAnimFrame(GameCanvas.drawGraphics, 1, status[index] / 2, left + 1, cardTop + 1, 0, 0, 0);
            }
         }

         // A negative gap makes the next card overlap this one, which twenty-one uses for long
         // rows.
         left += GameCanvas.sprites[0].cellWidth(0) + gap;
      }
   }

   /** Tie-break value of the highest card: rank times four plus a suit order. */
   private static int highCardValue(final int[] hand) {
      int winner = hand[0];

      // Strictly greater for later cards, so ties favor the earlier card.
      for (int i = 1; i < hand.length; ++i) {
         // Only the single top card counts, so two hands with the same top rank are split by that
         // card's suit alone and never by their lower cards.
         if (winner % 13 < hand[i] % 13) {
            winner = hand[i];
         }
      }

      // Suits 0 and 1 swap places in the tie-break order.
      int suit;

      // The swap gives the suit order 1, 0, 2, 3. Card 38 (rank 12, suit 2) scores 50, and card 12
      // (rank 12, suit 0) scores 49. All values stay within 0 to 51, far below a category step.
      if ((suit = winner / 13) == 1) {
         suit = 0;
      } else if (suit == 0) {
         suit = 1;
      }

      return winner % 13 * 4 + suit;
   }

   /** Pair tie-break: rank base plus the squared suit of each card of that rank. */
   private static int rankGroupScore(final int[] hand, final int rank) {
      // A pair's suit squares sum to at most 4 + 9 = 13, so rank r tops out at 13r + 13 while rank
      // r + 1 starts at 13r + 14: a higher pair always wins. A pair of rank 5 in suits 1 and 3
      // scores 65 + 1 + 9 = 75.
      int score = rank * 13;

      for (int i = 0; i < hand.length; ++i) {
         if (hand[i] % 13 == rank) {
            score += hand[i] / 13 * (hand[i] / 13);
         }
      }

      return score;
   }

   /** Scores a five-card hand without marking cards. */
   private static int handScore(final int[] hand) {
      return classifyHand(hand, null);
   }

   /**
    * Scores a five-card poker hand and optionally marks the cards that count.
    *
    * <p>Categories: high card (0), pair (1 000 000), two pairs (2 000 000),
    * three of a kind (3 000 000), straight (4 000 000), flush (5 000 000),
    * full house (6 000 000), four of a kind (7 000 000), straight flush
    * (8 000 000) and the top straight flush (9 000 000).</p>
    */
   private static int classifyHand(final int[] hand, final boolean[] marks) {
      boolean marking = false;

      if (marks != null) {
         marking = true;

         for (int i = 0; i < marks.length; ++i) {
            marks[i] = false;
         }
      }

      boolean flush = false;
      boolean straight = true;
      boolean four = false;
      int fourRank = 0;
      boolean three = false;
      int threeRank = 0;
      int pairCount = 0;
      int[] pairRanks = {0, 0};
      byte value = 0;

      // The counters are static and shared: they are cleared here and left filled on return for
      // the draw helpers.
      for (int i = 0; i < 13; ++i) {
         rankCounts[i] = 0;
      }

      for (int i = 0; i < 4; ++i) {
         suitCounts[i] = 0;
      }

      for (int i = 0; i < 5; ++i) {
         int rank = hand[i] % 13;
         int suit = hand[i] / 13;
         ++rankCounts[rank];
         ++suitCounts[suit];

         // value ends as the top rank held, which decides straight tie-breaks and the top straight
         // flush.
         if (rank > value) {
            value = (byte) rank;
         }
      }

      // The rank scan runs upward: singles must form one unbroken run, and any repeated rank ends
      // the straight. Rank 12 followed by rank 0 is not consecutive here, so a run cannot wrap
      // around.
      int runEnd = -1;

      for (int i = 0; i < 4; ++i) {
         if (suitCounts[i] == 5) {
            flush = true;
         }
      }

      for (int i = 0; i < 13; ++i) {
         switch (rankCounts[i]) {
               case 1:
                  if (runEnd == -1 && straight) {
                     runEnd = i;
                  } else if (i == runEnd + 1) {
                     runEnd = i;
                  } else {
                     straight = false;
                  }

                  break;

               case 2:
                  straight = false;
                  pairRanks[pairCount] = i;
                  ++pairCount;
                  break;

               case 3:
                  straight = false;
                  three = true;
                  threeRank = i;
                  break;

               case 4:
                  straight = false;
                  four = true;
                  fourRank = i;
                  break;

               default:
                  break;
            }
      }

      // The categories are checked from strongest down. A straight flush with top rank 12 scores 9
      // 000 000 with no tie-break.
      if (straight && flush && value == 12) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               marks[i] = true;
            }
         }

         return 9000000;
      } else if (straight && flush) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               marks[i] = true;
            }
         }

         // Straights score by their top rank and groups by the group's rank: three 9s give 3 000
         // 009, four 4s give 7 000 004.
         return 8000000 + value;
      } else if (four) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               if (hand[i] % 13 == fourRank) {
                  marks[i] = true;
               }
            }
         }

         return 7000000 + fourRank;
      } else if (three && pairCount == 1) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               marks[i] = true;
            }
         }

         return 6000000 + threeRank;
      } else if (flush) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               marks[i] = true;
            }
         }

         // A flush is split only by its highest card, through highCardValue.
         return 5000000 + highCardValue(hand);
      } else if (straight) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               marks[i] = true;
            }
         }

         return 4000000 + value;
      } else if (three) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               if (hand[i] % 13 == threeRank) {
                  marks[i] = true;
               }
            }
         }

         return 3000000 + threeRank;
      } else if (pairCount == 2) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               if (hand[i] % 13 == pairRanks[0] || hand[i] % 13 == pairRanks[1]) {
                  marks[i] = true;
               }
            }
         }

         // pairRanks fill in ascending order, and the higher pair is weighted by 13. Ranks 3 and 9
         // give 2 000 000 + 9 * 13 + 3 = 2 000 120.
         return pairRanks[0] > pairRanks[1]
                ? 2000000 + pairRanks[0] * 13 + pairRanks[1]
                : 2000000 + pairRanks[1] * 13 + pairRanks[0];
      } else if (pairCount == 1) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               if (hand[i] % 13 == pairRanks[0]) {
                  marks[i] = true;
               }
            }
         }

         return 1000000 + rankGroupScore(hand, pairRanks[0]);
      } else {
         // With no combination, the score is the top card's value, from 0 to 51.
         return 0 + highCardValue(hand);
      }
   }

   /**
    * Index of the card to replace when four ranks at either end of the range
    * or a near run are held, or -1. Uses the counts of the last scoring.
    */
   private static int findKeepIndex(final int[] hand) {
      // When ranks 0 to 3 are all held, the card to replace is the first one outside them; if all
      // five lie in 0 to 3, it is the first card of the repeated rank. Ranks 9 to 12 are handled
      // the same way. These are the end runs that findStraightIndex leaves alone.
      if (rankCounts[0] != 0 && rankCounts[1] != 0 && rankCounts[2] != 0 && rankCounts[3] != 0) {
         for (int i = 0; i < 5; ++i) {
            if (hand[i] % 13 > 3) {
               return i;
            }
         }

         for (int i = 0; i < 4; ++i) {
            if (rankCounts[i] > 1) {
               for (int j = 0; j < 5; ++j) {
                  if (hand[j] % 13 == i) {
                     return j;
                  }
               }
            }
         }
      } else if (rankCounts[9] != 0 && rankCounts[10] != 0 && rankCounts[11] != 0 && rankCounts[12] != 0) {
         for (int i = 0; i < 5; ++i) {
            if (hand[i] % 13 < 9) {
               return i;
            }
         }

         for (int i = 9; i < 13; ++i) {
            if (rankCounts[i] > 1) {
               for (int j = 0; j < 5; ++j) {
                  if (hand[j] % 13 == i) {
                     return j;
                  }
               }
            }
         }
      } else {
         // Here run stays true after the first held rank, so top is the lowest held rank and gaps
         // counts every missing rank above it. Ranks 2 and 5 reach two gaps at rank 4 after one
         // held rank and give -1. Ranks 3, 4, 5, 6, 10 get past the gaps with four ranks seen, and
         // the rank-3 card is chosen.
         int top = -1;
         int gaps = 0;
         int sequential = 0;
         boolean run = false;

         for (int i = 0; i < 13; ++i) {
            if (rankCounts[i] > 0) {
               if (!run) {
                  top = i;
               }

               ++sequential;
               run = true;
            } else if (run) {
               ++gaps;

               if (gaps > 1 && sequential < 4) {
                  return -1;
               }
            }
         }

         for (int i = 0; i < 5; ++i) {
            if (hand[i] % 13 == top) {
               return i;
            }
         }
      }

      return -1;
   }

   /** Index of the card to replace to complete a four-card run, or -1. */
   private static int findStraightIndex(final int[] hand) {
      int runStart = -1;
      int runEnd = -1;
      int runLength = 0;
      boolean skipped = false;
      boolean duplicate = false;
      int discard = -1;

      // The scan walks the held ranks upward along one run. A repeated rank becomes the discard.
      // One lone low card before the run may be dropped once, a break after a run of four marks
      // the card beyond it, and any other break gives up with -1.
      for (int i = 0; i < 13; ++i) {
         if (runEnd == -1) {
            if (rankCounts[i] > 0) {
               if (rankCounts[i] > 1) {
                  duplicate = true;
                  discard = i;
               }

               runStart = i;
               runEnd = i;
               ++runLength;
            }
         } else if (rankCounts[i] > 0) {
            if (rankCounts[i] > 1) {
               duplicate = true;
               discard = i;
            }

            if (i == runEnd + 1) {
               runEnd = i;
               ++runLength;
            } else if (runLength == 1 && !skipped) {
               // A single stray low card: drop it and start the run again.
               discard = runEnd;
               skipped = true;
               runStart = i;
               runEnd = i;
            } else {
               if (runLength != 4) {
                  discard = -1;
                  break;
               }

               // After four consecutive ranks, the next held rank lies outside the run, so that
               // card is the one to replace.
               discard = i;
            }
         }
      }

      // A result comes only for a four-card run that neither starts at rank 0 nor ends at rank 12.
      // Ranks 2, 5, 6, 7, 8 drop the lone 2 and return its index; ranks 4, 5, 5, 6, 7 return the
      // first 5.
      if (discard != -1 || duplicate && runLength == 4) {
         if (runLength == 4 && runStart != 0 && runEnd != 12) {
            for (int i = 0; i < 5; ++i) {
               if (hand[i] % 13 == discard) {
                  return i;
               }
            }

            return discard;
         }

         return -1;
      }

      return discard;
   }

   /** Sorts a hand by descending rank. */
   private static void sortByRank(final int[] hand) {
      // Bubble sort with hand.length passes of adjacent swaps, enough for any order of five cards.
      // Only strictly higher ranks move forward, so cards of equal rank keep their order.
      for (int i = 0; i < hand.length; ++i) {
         for (int j = 1; j < hand.length; ++j) {
            if (hand[j] % 13 > hand[j - 1] % 13) {
               int swap = hand[j - 1];
               hand[j - 1] = hand[j];
               hand[j] = swap;
            }
         }
      }
   }

   /** Clears the opponent's betting state for a new betting round. */
   private static void resetDecisions(final boolean personality) {
      // stepShowdown passes afterBetPhase == 7, so only the round before the draw rolls a new
      // style. The opponent keeps one style for the whole hand, while its budget and limits are
      // recomputed every round.
      if (personality) {
         riskMode = -1;
      }

      thresholdsReady = false;
      actionLimit = 0;
      actionsTaken = 0;
   }

   /**
    * Chooses the opponent's betting action.
    *
    * <p>Returns -1 to fold, 0 to call or check, or a raise amount.</p>
    *
    * @param handValue the opponent's hand score
    * @param ownStake  what the opponent has staked so far
    * @param toCall    the amount the opponent must add to match the player
    */
   private static int chooseAction(final int handValue, final int ownStake, int toCall) {
      // A negative difference means the opponent is already ahead, which is treated as nothing
      // owed.
      if (toCall < 0) {
         toCall = 0;
      }

      // half later bounds randomBelow, so both values are clamped to 1: a bound of zero would make
      // the modulo throw.
      int spread = riskTable[level];
      int half = riskTable[level] >> 1;

      if (spread == 0) {
         spread = 1;
      }

      if (half == 0) {
         half = 1;
      }

      // The first call of a round fixes budget, action limit and aggression; later calls in the
      // same round reuse them.
      if (!thresholdsReady) {
         // score is the bare category, and distance is how far its index lies from the flush index
         // 5: 4 for a pair, 1 for a full house.
         int score = handValue - handValue % 1000000;
         int distance = Math.abs(score / 1000000 - 5);
         int scale;

         if (handValue < 4000000) {
            scale = 16;
         } else {
            scale = 50;
         }

         // Strength grows with the full score, on a steeper scale from straights up. A pair of
         // rank 7 (about 1 000 091) gives 1 000 091 * 16 / 9 000 000 + 1 = 2; a flush near 5 000
         // 050 gives 28. The product is at most 9 000 000 * 50 = 450 000 000, which fits in an
         // int.
         int strength = handValue * scale / 9000000 + 1;
         thresholdsReady = true;

         if (riskMode == -1) {
            // The bold style is rolled as aggressionTable[level] + distance chances in 60. At
            // level 0, a pair gets 7 + 4 = 11 chances.
            riskMode = randomBelow(60) < aggressionTable[level] + distance ? 1 : 0;
         }

         // Bold play with less than a straight adds distance to its budget and may act spread + 1
         // times. Bold play with a straight or better subtracts distance, floors the budget at 100
         // and rolls a random action limit from 1 to spread.
         if (riskMode == 1) {
            if (score < 4000000) {
               budgetLimit = (strength + half + randomBelow(half) + distance) * 20;
               actionLimit = spread + 1;
            } else {
               budgetLimit = (strength + half + randomBelow(half) - distance) * 20;

               if (budgetLimit < 100) {
                  budgetLimit = 100;
               }

               actionLimit = randomBelow(spread) + 1;
            }
         } else {
            // In plain play at level 0 (spread 9, half 4), a pair of strength 2 gets a budget of
            // (2 + 4 + 0..3) * 20 = 120 to 180 and an action limit of 5.
            budgetLimit = (strength + half + randomBelow(half)) * 20;
            actionLimit = half + 1;
         }

         // At level 0 the pace is 8, and a pair is category 1, so aggression is 60 - 32 - 8 = 20
         // percent.
         aggression = 60 + paceTable[level] * -4;
         aggression -= score / 1000000 * 8;

         if (aggression < 0) {
            aggression = 0;
         }
      }

      // The roll doubles as the raise size. It is raised to at least 10, so it stays positive
      // unless a fold is chosen.
      int roll = randomBelow(spread * 12);

      if (roll < 10) {
         roll = 10;
      }

      // A large amount owed invites folds: from 100 the chance is aggression percent, and from 50
      // half of that. In the smaller case, a fold becomes a call when toCall is below a random
      // share of the rest of the pot.
      if (toCall >= 100) {
         if (randomBelow(100) < aggression) {
            roll = -1;
         }
      } else if (toCall >= 50) {
         if (randomBelow(100) < aggression >> 1) {
            roll = -1;
         }

         if (roll == -1 && toCall < randomBelow(pot - toCall)) {
            roll = 0;
         }
      }

      // With nothing staked, the opponent may check when nothing is owed, doubling aggression for
      // the rest of the round, or fold when something is owed. Otherwise a raise becomes a call
      // once the action limit is reached or the stake would pass the budget.
      if (roll > 0) {
         if (ownStake == 0 && randomBelow(100) < aggression) {
            if (toCall == 0) {
               aggression *= 2;
               roll = 0;
            } else {
               roll = -1;
            }
         } else if (actionsTaken >= actionLimit) {
            roll = 0;
         } else if (ownStake + toCall > budgetLimit) {
            roll = 0;
         }
      }

      // Every call counts toward actionLimit, checks and folds included.
      ++actionsTaken;

      if (roll > 0) {
         // After two top-ups the opponent only calls.
         if (doubleCount > 1) {
            return 0;
         }

         // A roll smaller than the amount owed is lifted by that amount and then bucketed into a
         // chip value. Roll 30 with nothing owed raises 25; roll 12 with 50 owed becomes 62 and
         // raises 50.
         if (roll < toCall) {
            roll += toCall;
         }

         if (roll <= 15) {
            return 10;
         }
         if (roll <= 45) {
            return 25;
         }
         if (roll <= 90) {
            return 50;
         }
         return 100;
      }

      return roll;
   }

   /** Opponent's draw: replaces cards in the hand and returns how many. */
   private static int drawReplacements(final int[] hand) {
      // Sorting puts the cards in descending rank order, so helpers that return the first match
      // pick among the higher cards first. Scoring then refills the counters those helpers read.
      sortByRank(hand);
      int score = handScore(hand);
      int tieBreak = score % 1000000;
      int category = score - tieBreak;

      switch (category) {
            case 0:
            case 1000000: {
               int replaced = 0;
               int index;

               // High card and one pair try, in this order, a four-card flush, a four-card run
               // with room at both ends, and a run at either end of the ranks; each replaces a
               // single card.
               if ((index = findFourFlushIndex(hand)) != -1) {
                  hand[index] = takeCard();
                  replaced = 1;
               } else if ((index = findStraightIndex(hand)) != -1) {
                  hand[index] = takeCard();
                  replaced = 1;
               } else if ((index = findKeepIndex(hand)) != -1) {
                  hand[index] = takeCard();
                  replaced = 1;
               } else {
                  // With a pair and no draw, the three other cards are replaced; a bold opponent
                  // instead replaces a random 0 to 2 of them. The returned count drives the draw
                  // message.
                  if (category == 1000000) {
                     final int[] discards = findPairFreeIndices(hand);
                     int n = 3;

                     if (riskMode == 1) {
                        n = randomBelow(3);
                     }

                     for (int i = 0; i < n; ++i) {
                        hand[discards[i]] = takeCard();
                     }

                     return n;
                  }

                  // With nothing at all, a plain opponent, or a bold one that passes a roll of
                  // aggressionTable[level] in 10, replaces every card below rank 9.
                  if (riskMode == 0 || randomBelow(10) < aggressionTable[level]) {
                     for (int i = 0; i < 5; ++i) {
                        if (hand[i] % 13 < 9) {
                           ++replaced;
                           hand[i] = takeCard();
                        }
                     }
                  }
               }

               return replaced;
            }

            case 2000000: {
               // Two pair replaces its one unpaired card, and three of a kind replaces both other
               // cards. Straights and better keep all five and return 0.
               hand[findSingleIndex(hand)] = takeCard();
               return 1;
            }

            case 3000000: {
               final int[] discards = findTripleFreeIndices(hand);
               hand[discards[0]] = takeCard();
               hand[discards[1]] = takeCard();
               return 2;
            }

            default:
               return 0;
         }
   }

   /** Allocates the draw poker hand and sets the first two stake labels. */
   public static void initDrawPoker() {
      playerHand = new int[5];
      playerHighlights = new boolean[5];
      // Phase 0 of stepRound overwrites these labels with the affordable stakes before they are
      // shown.
      GameCanvas.optionLabels[0] = formatAmount(chipValues[0]);
      GameCanvas.optionLabels[1] = formatAmount(chipValues[1]);
   }

   /** Seeds the bankroll unless resuming and starts the draw poker game. */
   public static void startGame() {
      // Chips and the round count are seeded unless resumeAvailable and fromSelect are both set; a
      // player who plays on keeps them.
      if (!GameCanvas.resumeAvailable || !GameCanvas.fromSelect) {
         if (!playingOn) {
            chips = 300;
            maxRoundsLeft = roundLimits[level];
         }
      }

      // The first threshold is 400 + rankOdds[level] * 50, and each cleared round adds 100 +
      // rankOdds[level] * 50. At level 0 that means 450, then 600, 750. On resume, one step is
      // added per round already cleared: two cleared rounds give 450 + 2 * 150 = 750.
      nextThreshold = 400 + rankOdds[level] * 50;

      if (GameCanvas.resumeAvailable) {
         for (int i = roundLimits[level]; i > maxRoundsLeft; --i) {
            nextThreshold += 100 + rankOdds[level] * 50;
         }
      }

      pending = false;
      previousPending = true;
      showCards = true;
      showHud = true;
      playerHandShown = false;
      readIndex = 0;
      writeIndex = 0;
      GameCanvas.gamePhase = 0;
   }

   /** Runs one frame of the draw poker game. */
   public static void stepRound() {
      // Layout values: half a card height, half the height the label icon has beyond a card, the
      // badge base, and the width of five cards with four gaps.
      final int faceHalf = GameCanvas.sprites[0].frameHeight(0) >> 1;
      final int labelHalf = GameCanvas.iconSprite.frameHeight(5) - GameCanvas.sprites[0].frameHeight(0) >> 1;
      final int badgeBase = GameCanvas.tableY + faceHalf - GameCanvas.panelSprite.cellHeight(0);
      final int stride = GameCanvas.sprites[0].cellWidth(0);
      final int rowWidth = (stride + GameCanvas.cardGap) * 5 - GameCanvas.cardGap;

      // Phase 3 only settles the round and hides the hand, so it skips the overlay.
      if (GameCanvas.gamePhase != 3) {
         drawOverlay(infoLines);
      }

      if (playerHandShown && GameCanvas.gamePhase != 3) {
         // While the hand is shown, extraMode, pendingUpdate or loadedFlag rewrite it with fixed
         // cards each frame and mark them taken, so later draws skip them.
         if (GameCanvas.extraMode) {
            playerHand[0] = 12;
            playerHand[1] = 25;
            playerHand[2] = 38;
            playerHand[3] = 51;
            playerHand[4] = 3;
            cardAvailable[12] = false;
            cardAvailable[25] = false;
            cardAvailable[38] = false;
            cardAvailable[51] = false;
            cardAvailable[3] = false;
         }

         if (GameCanvas.pendingUpdate || GameCanvas.loadedFlag) {
            playerHand[0] = 47;
            playerHand[1] = 48;
            playerHand[2] = 49;
            playerHand[3] = 50;
            playerHand[4] = 51;
            cardAvailable[47] = false;
            cardAvailable[48] = false;
            cardAvailable[49] = false;
            cardAvailable[50] = false;
            cardAvailable[51] = false;

            // loadedFlag dirties the five seats before drawing and cleans them right after,
            // forcing the whole row to repaint on every such frame.
            if (GameCanvas.loadedFlag) {
               seatRedraw[0] = true;
               seatRedraw[1] = true;
               seatRedraw[2] = true;
               seatRedraw[3] = true;
               seatRedraw[4] = true;
            }
         }

         // The row label is drawn only when 0x10 asks for the card band, and the bit is then
         // cleared.
         if ((GameCanvas.redrawFlags & 0x10) != 0) {
            GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 1, 120, GameCanvas.hudHeight - labelHalf + faceHalf, 0, 0, 0);
            GameCanvas.redrawFlags &= ~0x10;
         }

         drawSeats(playerHand, playerStatus, activeSeat, (240 - rowWidth) / 2, GameCanvas.cardGap, GameCanvas.hudHeight + faceHalf);

         if (GameCanvas.loadedFlag) {
            seatRedraw[0] = false;
            seatRedraw[1] = false;
            seatRedraw[2] = false;
            seatRedraw[3] = false;
            seatRedraw[4] = false;
         }
      }

      // Keeps last frame's pending and starts this frame without one; see the bubble check after
      // the switch.
      previousPending = pending;
      pending = false;

      switch (GameCanvas.gamePhase) {
            case 0:
               showCards = true;
               showHud = true;
               playerHandShown = false;
               // All seven redraw bits are set, so the whole screen repaints for the new hand.
               GameCanvas.redrawFlags |= 0x7F;
               pot = 0;

               // Progress is saved at the start of every hand when entered through fromSelect.
               if (GameCanvas.fromSelect) {
                  GameCanvas.saveProgress(true);
               }

               // A full fresh deck every hand. The five cards are dealt now, but the hand is only
               // drawn once the stake is placed.
               cardsLeft = 52;

               for (int i = 0; i < 52; ++i) {
                  cardAvailable[i] = true;
               }

               for (int i = 0; i < 5; ++i) {
                  playerHand[i] = takeCard();
                  seatRedraw[i] = true;
               }

               GameCanvas.resetCursorBounce();
               firstOption = 0;
               int count;

               // The offer list stops at the first minimum the player cannot afford, which relies
               // on minimumBets rising: with 30 chips only 10 and 20 are offered.
               for (count = 0; count < 3 && minimumBets[count] <= chips; ++count) {
                  GameCanvas.optionLabels[count] = formatAmount(minimumBets[count]);
                  optionAltFrame[count] = false;
               }

               optionLimit = count;
               GameCanvas.selectedOption = firstOption;
               addMessage(GameCanvas.getString(126));
               GameCanvas.gamePhase = 1;
               break;

            // The chosen stake moves from chips to pot, and all five cards are set straight to
            // status 6, face up with no flip.
            case 1:     // Stake selection.
               drawOptionGrid(3);

               if (handleInput(false)) {
                  GameCanvas.playMusic(3);
                  advanceMessage();
                  // The option index is also the stake index, because phase 0 listed the stakes
                  // from minimumBets[0] upward.
                  chips -= minimumBets[GameCanvas.selectedOption];
                  pot += minimumBets[GameCanvas.selectedOption];
                  GameCanvas.redrawFlags |= 0x20;
                  addMessage(GameCanvas.getString(299));

                  for (int i = 0; i < 5; ++i) {
                     playerStatus[i] = 6;
                  }

                  playerHandShown = true;
                  activeSeat = -1;
                  GameCanvas.resetCursorBounce();
                  GameCanvas.selectedOption = 0;
                  GameCanvas.gamePhase = 2;
               } else {
                  pending = true;
               }

               break;

            case 2:     // Choosing cards to replace.
               pending = true;

               if (handleInput(true)) {
                  // Confirming a card first snaps any flip still running on the previous card to
                  // its target. The chosen card then starts turning: face up turns down, face down
                  // turns up. Face-down cards are the ones that will be discarded.
                  if (activeSeat != -1) {
                     if (playerStatus[activeSeat] != 0 && playerStatus[activeSeat] != 6) {
                        playerStatus[activeSeat] = moveDirection == -1 ? 0 : 6;
                     }

                     activeSeat = -1;
                  }

                  if (GameCanvas.selectedOption < 5) {
                     activeSeat = GameCanvas.selectedOption;

                     if (playerStatus[activeSeat] == 0) {
                        playerStatus[activeSeat] = 1;
                        moveDirection = 1;
                     } else if (playerStatus[activeSeat] == 6) {
                        playerStatus[activeSeat] = 5;
                        moveDirection = -1;
                     }

                     GameCanvas.stateTimer = 0L;
                     GameCanvas.playMusic(2);
                  } else {
                     // Position 5 confirms the draw. Each face-down card is replaced and keeps
                     // status 0, and phase 4 with moveDirection 1 turns the new cards up one at a
                     // time.
                     for (int i = 0; i < 5; ++i) {
                        if (playerStatus[i] == 0) {
                           playerHand[i] = takeCard();
                        }
                     }

                     moveDirection = 1;
                     GameCanvas.gamePhase = 4;
                     advanceMessage();
                     pending = false;
                     GameCanvas.playMusic(3);
                  }
               }

               GameCanvas.drawSoftkeys(21, -1);

               if (GameCanvas.selectedOption < 5) {
                  // The cursor sits over the selected card: half a card in from the row's left
                  // edge plus one pitch per card. The y value is fixed at 243 plus half a card.
                  GameCanvas.cursorX = (stride >> 1) + (240 - rowWidth) / 2 + GameCanvas.selectedOption * (stride + GameCanvas.cardGap);
                  GameCanvas.cursorY = 243 + (GameCanvas.sprites[0].frameHeight(0) >> 1);
                  drawOptionCell(0, 4, GameCanvas.getString(110), false);
               } else if (GameCanvas.frameCounter % 16 < 8) {
                  drawOptionCell(2, 4, GameCanvas.getString(110), true);
               } else {
                  drawOptionCell(0, 4, GameCanvas.getString(110), true);
               }

               GameCanvas.drawCursor();
               break;

            // This phase reckons how far the new chip total has carried the player through the
            // level.
            case 3:
               playerHandShown = false;

               if (pending) {
                  advanceMessage();
                  pending = false;
               }

               targetRounds = maxRoundsLeft;

               // Every threshold passed rises by 100 + rankOdds[level] * 50 and costs one
               // targetRound. At level 0, with threshold 450 and 640 chips, 450 and 600 are
               // passed, the threshold ends at 750 and targetRounds drops by two.
               while (chips >= nextThreshold && targetRounds > 0) {
                  nextThreshold += 100 + rankOdds[level] * 50;
                  --targetRounds;
               }

               // Any cleared round hands over to subState 11, with music 7 + level once no rounds
               // remain. Otherwise the next hand starts if the smallest stake is affordable; if
               // not, subState 13 follows with music 5.
               if (targetRounds < maxRoundsLeft) {
                  playerHandShown = false;

                  if (targetRounds > 0) {
                     GameCanvas.playMusic(6);
                  } else {
                     GameCanvas.playMusic(7 + level);
                  }

                  GameCanvas.stateTimer = 0L;
                  GameCanvas.subState = 11;
               } else if (chips >= minimumBets[0]) {
                  GameCanvas.gamePhase = 0;
               } else {
                  GameCanvas.subState = 13;
                  GameCanvas.playMusic(5);
               }

               // Highlighting is switched off and the marks cleared, so the next hand draws
               // undimmed.
               highlightEnabled = false;

               for (int i = 0; i < playerHighlights.length; ++i) {
                  playerHighlights[i] = false;
               }

               break;

            case 4:     // Waits for the cards to turn, then pays out.
               // activeSeat points at the first card not yet face up, so drawSeats turns the drawn
               // cards one at a time; the payout waits until none is left.
               activeSeat = -1;

               for (int i = 0; i < 5; ++i) {
                  if (playerStatus[i] < 6) {
                     activeSeat = i;
                     break;
                  }
               }

               if (activeSeat == -1) {
                  // The payout uses the wild scoring. Two pair returns the stake (odds 1), and the
                  // odds climb to 250 for the natural top straight flush. A stake of 20 with a
                  // full house pays 80, a net gain of 60 because the stake was already taken. A
                  // pair or less pays nothing.
                  final int category = wildHandScore(playerHand);
                  int odds;

                  switch (category) {
                        case 2000000:
                           odds = 1;
                           break;

                        case 3000000:
                           odds = 2;
                           break;

                        case 4000000:
                           odds = 3;
                           break;

                        case 5000000:
                           odds = 3;
                           break;

                        case 6000000:
                           odds = 4;
                           break;

                        case 7000000:
                           odds = 5;
                           break;

                        case 8000000:
                           odds = 9;
                           break;

                        case 8250000:
                           odds = 15;
                           break;

                        case 8500000:
                           odds = 25;
                           break;

                        case 8750000:
                           odds = 150;
                           break;

                        case 9000000:
                           odds = 250;
                           break;

                        default:
                           odds = 0;
                     }

                  if (odds > 0) {
                     pot *= odds;
                     chips += pot;
                     GameCanvas.redrawFlags |= 0x20;
                     addMessage(new StringBuffer().append(GameCanvas.getString(298)).append(formatAmount(pot)).append(".").toString());
                     GameCanvas.screenKind = 1;
                  } else {
                     GameCanvas.screenKind = 2;
                  }

                  pot = 0;
                  showHud = false;
                  GameCanvas.stateTimer = 0L;

                  for (int i = 0; i < 5; ++i) {
                     seatRedraw[i] = true;
                  }

                  // All seats are dirtied so the result screen redraws the hand with highlighting.
                  GameCanvas.gamePhase = 19;
                  showResultDelay = true;
                  GameCanvas.resultStep = 0;
               }

               break;

            case 19:
               // For three seconds the hand name is drawn, with classifyWildHand marking the
               // scoring cards. After that a blinking prompt waits for a key, and then the reward
               // panel for screenKind is drawn each frame.
               GameCanvas.stateTimer += GameCanvas.frameDelta;

               for (int i = 0; i < 5; ++i) {
                  seatRedraw[i] = true;
               }

               if (GameCanvas.stateTimer < 3000L) {
                  GameCanvas.drawGraphics.setClip(0, 0, 240, 320);
                  // pending stays false here, so previousPending following a non-empty queue makes
                  // the message band repaint on each frame while a line is still queued.
                  previousPending = readIndex != writeIndex;
                  highlightEnabled = true;
                  GameCanvas.drawResultText(describeHand(classifyWildHand(playerHand, playerHighlights), true), 120, (320 + badgeBase >> 1) - labelHalf * 2);
               } else if (GameCanvas.newKeys == 0 && showResultDelay) {
                  if (GameCanvas.frameCounter % 12 < 6) {
                     GameCanvas.drawGraphics.setClip(0, 0, 240, 320);
                     GameCanvas.fontLarge.drawString(GameCanvas.drawGraphics, GameCanvas.getString(4), 120, (320 + badgeBase >> 1) - labelHalf * 2, 1);
                  }
               } else {
                  int panel = 3;

                  if (GameCanvas.screenKind == 1) {
                     panel = 4;
                  } else if (GameCanvas.screenKind == 2) {
                     panel = 5;
                  }

                  GameCanvas.drawRewardPanel(panel);
                  showResultDelay = false;

                  // After a win, the message queued at payout is dropped once the panel shows.
                  if (GameCanvas.screenKind == 1) {
                     advanceMessage();
                  }
               }

               break;

            default:
               break;
         }

      // If pending differs from last frame, 0x40 is set. When the bubble goes away, the next
      // drawOverlay repaints the band. When the bubble appears, it is drawn now from readIndex and
      // the bit is cleared, so it is drawn once rather than every frame.
      if (pending != previousPending) {
         GameCanvas.redrawFlags |= 0x40;
      } else {
         GameCanvas.redrawFlags &= ~0x40;
      }

      if (pending && (GameCanvas.redrawFlags & 0x40) != 0) {
         GameCanvas.showBubble(messageQueue[readIndex]);
         GameCanvas.redrawFlags &= ~0x40;
      }

      GameCanvas.checkPause(showHud);
   }

   /** Allocates the showdown hands and sets the betting option labels. */
   public static void setupTableLayout() {
      playerHand = new int[5];
      secondHand = new int[5];
      playerHighlights = new boolean[5];
      secondHighlights = new boolean[5];
      highlightEnabled = false;
      // Option 0 stays empty here because stepShowdown sets its label on every frame of the
      // player's turn. Options 2 to 5 are the raises, read back as chipValues[selectedOption - 2].
      GameCanvas.optionLabels[0] = null;
      GameCanvas.optionLabels[1] = GameCanvas.getString(106);
      GameCanvas.optionLabels[2] = formatAmount(chipValues[0]);
      GameCanvas.optionLabels[3] = formatAmount(chipValues[1]);
      GameCanvas.optionLabels[4] = formatAmount(chipValues[2]);
      GameCanvas.optionLabels[5] = formatAmount(chipValues[3]);
      // The first two options use the second button frame and the raises the first.
      optionAltFrame[0] = true;
      optionAltFrame[1] = true;
      optionAltFrame[2] = false;
      optionAltFrame[3] = false;
      optionAltFrame[4] = false;
      optionAltFrame[5] = false;
      firstOption = 0;
      optionLimit = 6;
   }

   /** Scores a draw poker hand for the payout table without marking cards. */
   private static int wildHandScore(final int[] hand) {
      return classifyWildHand(hand, null);
   }

   /**
    * Scores a hand for the draw poker payout, with the lowest rank as wild.
    *
    * <p>Returns only the category value; wild cards can complete runs,
    * flushes and groups, and five of a kind scores 8 250 000.</p>
    */
   private static int classifyWildHand(final int[] hand, final boolean[] marks) {
      boolean marking = false;

      if (marks != null) {
         marking = true;

         for (int i = 0; i < marks.length; ++i) {
            marks[i] = false;
         }
      }

      boolean flush = false;
      boolean straight = true;
      boolean fiveKind = false;
      boolean four = false;
      int fourRank = 0;
      boolean three = false;
      int threeRank = 0;
      int pairCount = 0;
      int[] pairRanks = {0, 0};
      // lowRank starts above any rank, so the first natural card always replaces it.
      byte lowRank = 100;
      byte value = 0;

      for (int i = 0; i < 13; ++i) {
         rankCounts[i] = 0;
      }

      for (int i = 0; i < 4; ++i) {
         suitCounts[i] = 0;
      }

      // Rank 0 is wild. Wild cards count in rankCounts but not in suitCounts, lowRank or value, so
      // those describe only the natural cards.
      for (int i = 0; i < 5; ++i) {
         int rank = hand[i] % 13;
         int suit = hand[i] / 13;
         ++rankCounts[rank];

         if (rank > 0) {
            ++suitCounts[suit];

            if (rank < lowRank) {
               lowRank = (byte) rank;
            }

            if (rank > value) {
               value = (byte) rank;
            }
         }
      }

      int runEnd = -1;
      byte wilds = rankCounts[0];     // Number of wild cards.
      int gaps = 0;

      // The run scan starts at rank 1. For wild, 5, 6, 8, 9, the jump from 6 to 8 costs one gap,
      // which the single wild covers, so the straight holds. Any repeated natural rank still ends
      // it.
      for (int i = 1; i < 13; ++i) {
         switch (rankCounts[i]) {
               case 1:
                  if (runEnd == -1 && straight) {
                     runEnd = i;
                     break;
                  }

                  if (i == runEnd + 1) {
                     runEnd = i;
                     break;
                  }

                  // Gaps in the run are filled by wild cards while they last.
                  if ((gaps += i - (runEnd + 1)) > wilds) {
                     straight = false;
                     break;
                  }

                  runEnd = i;
                  break;

               case 2:
                  straight = false;
                  pairRanks[pairCount] = i;
                  ++pairCount;
                  break;

               case 3:
                  straight = false;
                  three = true;
                  threeRank = i;
                  break;

               case 4:
                  straight = false;
                  four = true;
                  fourRank = i;
                  break;

               default:
                  break;
            }
      }

      // A suit whose natural cards plus every wild reach five makes a flush.
      for (int i = 0; i < 4; ++i) {
         if (suitCounts[i] == 5 || suitCounts[i] + wilds == 5) {
            flush = true;
         }
      }

      // Wilds join the largest natural group: groupSize + wilds of 3 makes three of a kind, 4 four
      // of a kind and 5 five of a kind. A pair that becomes the triple leaves pairCount, so two
      // pair with one wild (2 + 1 = 3, one pair left) scores as a full house.
      if (wilds > 0) {
         int groupSize = 1;

         if (four) {
            groupSize = 4;
         } else if (three) {
            groupSize = 3;
         } else if (pairCount > 0) {
            groupSize = 2;
         }

         switch (groupSize + wilds) {
               case 3:
                  three = true;

                  if (pairCount > 0) {
                     --pairCount;
                  }

                  // The group rank is worked out only when marking, since the bare category does
                  // not need it. One wild lifts the higher pair, and two wilds join the highest
                  // natural card.
                  if (marking) {
                     switch (wilds) {
                           case 1:
                              if (pairCount > 0) {
                                 threeRank = Math.max(pairRanks[0], pairRanks[1]);
                              } else {
                                 threeRank = pairRanks[0];
                              }

                              break;

                           case 2:
                              threeRank = 0;

                              for (int i = 0; i < hand.length; ++i) {
                                 if (hand[i] % 13 != 0 && hand[i] % 13 > threeRank) {
                                    threeRank = hand[i] % 13;
                                 }
                              }

                              break;

                           default:
                              break;
                     }
                  }

                  break;

               case 4:
                  four = true;

                  if (marking) {
                     switch (wilds) {
                           case 1:
                              fourRank = threeRank;
                              break;

                           case 2:
                              fourRank = pairRanks[0];
                              break;

                           case 3:
                              fourRank = 0;

                              for (int i = 0; i < hand.length; ++i) {
                                 if (hand[i] % 13 != 0 && hand[i] % 13 > fourRank) {
                                    fourRank = hand[i] % 13;
                                 }
                              }

                              break;

                           default:
                              break;
                     }
                  }

                  break;

               case 5:
                  fiveKind = true;
                  break;

               default:
                  break;
         }
      }

      // The check order sets the payout rank. A natural top straight flush comes first. Then four
      // wilds, then a wild-made top straight flush (top natural rank 12, or lowest natural rank 8
      // with the wilds above), then five of a kind, then any other straight flush.
      if (straight && flush && value == 12 && wilds == 0) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               marks[i] = true;
            }
         }

         return 9000000;
      } else if (wilds == 4) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               marks[i] = true;
            }
         }

         return 8750000;
      } else if (straight && flush && (value == 12 || lowRank == 8)) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               marks[i] = true;
            }
         }

         return 8500000;
      } else if (fiveKind) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               marks[i] = true;
            }
         }

         return 8250000;
      } else if (straight && flush) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               marks[i] = true;
            }
         }

         return 8000000;
      } else if (four) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               // Group markings always include the wild cards that completed the group.
               if (hand[i] % 13 == fourRank || hand[i] % 13 == 0) {
                  marks[i] = true;
               }
            }
         }

         return 7000000;
      } else if (three && pairCount == 1) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               marks[i] = true;
            }
         }

         return 6000000;
      } else if (flush) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               marks[i] = true;
            }
         }

         return 5000000;
      } else if (straight) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               marks[i] = true;
            }
         }

         return 4000000;
      } else if (three) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               if (hand[i] % 13 == threeRank || hand[i] % 13 == 0) {
                  marks[i] = true;
               }
            }
         }

         return 3000000;
      } else if (pairCount == 2) {
         if (marking) {
            for (int i = 0; i < marks.length; ++i) {
               if (hand[i] % 13 == pairRanks[0] || hand[i] % 13 == pairRanks[1] || hand[i] % 13 == 0) {
                  marks[i] = true;
               }
            }
         }

         return 2000000;
      } else {
         return 0;
      }
   }

   /** Index of the card outside a four-card suit, or -1. Uses the counts of the last scoring. */
   private static int findFourFlushIndex(final int[] hand) {
      // Reads the suit counts of the last classifyHand call, so drawReplacements must score first.
      // It returns the first card outside the four-card suit.
      for (int i = 0; i < 4; ++i) {
         if (suitCounts[i] == 4) {
            for (int j = 0; j < 5; ++j) {
               if (hand[j] / 13 != i) {
                  return j;
               }
            }
         }
      }

      return -1;
   }

   /** Indices of the three cards outside the pair. */
   private static int[] findPairFreeIndices(final int[] hand) {
      final int[] indices = new int[3];
      int rank = -1;
      int count = 0;

      // The first rank with exactly two cards is the pair. With one pair in five cards, exactly
      // three indices remain, filled in hand order.
      for (int i = 0; i < 13; ++i) {
         if (rankCounts[i] == 2) {
            rank = i;
            break;
         }
      }

      for (int i = 0; i < 5; ++i) {
         if (hand[i] % 13 != rank) {
            indices[count++] = i;
         }
      }

      return indices;
   }

   /** Indices of the two cards outside the three of a kind. */
   private static int[] findTripleFreeIndices(final int[] hand) {
      final int[] indices = new int[2];
      int rank = -1;
      int count = 0;

      // The first rank with three cards is the triple; the two remaining indices fill the array in
      // hand order.
      for (int i = 0; i < 13; ++i) {
         if (rankCounts[i] == 3) {
            rank = i;
            break;
         }
      }

      for (int i = 0; i < 5; ++i) {
         if (hand[i] % 13 != rank) {
            indices[count++] = i;
         }
      }

      return indices;
   }

   /** Index of the lowest unpaired card, or 0. */
   private static int findSingleIndex(final int[] hand) {
      // Two pair leaves exactly one rank with a count of 1; the fallback index 0 applies only when
      // no single exists.
      int rank = -1;

      for (int i = 0; i < 13; ++i) {
         if (rankCounts[i] == 1) {
            rank = i;
            break;
         }
      }

      for (int i = 0; i < 5; ++i) {
         if (hand[i] % 13 == rank) {
            return i;
         }
      }

      return 0;
   }

   /** Allocates the eleven-card hands used by twenty-one. */
   public static void allocateHands() {
      // Eleven slots match the status arrays and handTotal's loop; empty slots keep status -1.
      playerHand = new int[11];
      secondHand = new int[11];
   }

   /** Seeds the bankroll unless resuming and starts the twenty-one game. */
   public static void resetTable() {
      // Chips and the round count are seeded unless resumeAvailable and fromSelect are both set,
      // or the player is playing on.
      if (!GameCanvas.resumeAvailable || !GameCanvas.fromSelect) {
         if (!playingOn) {
            chips = 300;
            maxRoundsLeft = roundLimits[level];
         }
      }

      // Twenty-one uses smaller steps: 350 + rankOdds[level] * 25 first, then 50 + rankOdds[level]
      // * 25 per cleared round. Level 0 starts at 375 and steps by 75.
      nextThreshold = 350 + rankOdds[level] * 25;

      if (GameCanvas.resumeAvailable) {
         for (int i = roundLimits[level]; i > maxRoundsLeft; --i) {
            nextThreshold += 50 + rankOdds[level] * 25;
         }
      }

      // The delay starts idle, and the deck is built once here; stepTwentyOne reshuffles only when
      // fewer than 20 cards remain, not at every hand.
      delayTimer = Long.MIN_VALUE;
      cardsLeft = 52;

      for (int i = 0; i < 52; ++i) {
         cardAvailable[i] = true;
      }

      // Twenty-one only turns cards face up, so the direction stays at 1.
      moveDirection = 1;
      pending = false;
      previousPending = true;
      showCards = true;
      showHud = true;
      playerHandShown = false;
      secondHandShown = false;
      readIndex = 0;
      writeIndex = 0;
      GameCanvas.gamePhase = 0;
   }

   /** Runs one frame of the twenty-one game. */
   public static void stepTwentyOne() {
      String choice = null;

      // The overlay runs first, so this frame's repaints come before the rows and score boxes
      // drawn below.
      drawOverlay(infoLines);

      previousPending = pending;
      pending = false;

      // The dealer's total with the hole card counted, then as shown.
      int savedStatus = secondStatus[0];
      // Setting the status to 6 only for this call lets dealerFullTotal include the hole card for
      // the opening 21 check. Restoring it at once keeps drawing and dealerScore treating that
      // card as face down.
      secondStatus[0] = 6;
      int dealerFullTotal = handTotal(secondHand, secondStatus);
      secondStatus[0] = savedStatus;
      int dealerScore = handTotal(secondHand, secondStatus);
      int playerScore = handTotal(playerHand, playerStatus);
      final int cardWidth = GameCanvas.sprites[0].cellWidth(0);
      final int faceHalf = GameCanvas.sprites[0].frameHeight(0) >> 1;
      final int labelHalf = GameCanvas.iconSprite.frameHeight(5) - GameCanvas.sprites[0].frameHeight(0) >> 1;
      final int rowBase = GameCanvas.tableY + faceHalf - GameCanvas.panelSprite.cellHeight(0);
      final int iconHeight = GameCanvas.iconSprite.cellHeight(0);
      final int iconWidth = GameCanvas.iconSprite.frameWidth(0);
      int playerLast = 0;

      // Seats fill from 0 without holes, so the number of non-negative statuses minus one is the
      // last card's index, or -1 for an empty row.
      for (int i = 0; i < playerStatus.length && playerStatus[i] >= 0; ++i) {
         ++playerLast;
      }

      --playerLast;
      int dealerLast = 0;
      int start;

      // A face-down seat 0 is counted up front and the loop starts at seat 1, which gives the same
      // last index as counting it in the loop.
      if (secondStatus[0] == 0) {
         dealerLast = 1;
         start = 1;
      } else {
         start = 0;
      }

      for (; start < secondStatus.length && secondStatus[start] >= 0; ++start) {
         ++dealerLast;
      }

      --dealerLast;
      int dealerGap = GameCanvas.cardGap;
      int playerGap = GameCanvas.cardGap;

      // Overlap the cards when a row would run into the score box.
      if ((cardWidth + playerGap) * (playerLast + 1) >= 240 - iconWidth) {
         // With cards 30 pixels wide, a gap of 4 and a 60-pixel score box, six cards need 204
         // pixels, past the 180 available. From then on each card overlaps the previous one by
         // half.
         playerGap = -(cardWidth >> 1);
      }

      if ((cardWidth + dealerGap) * (dealerLast + 1) >= 240 - iconWidth) {
         dealerGap = -(cardWidth >> 1);
      }

      if (playerHandShown) {
         // extraMode or loadedFlag fix the opening cards and mark them taken. By handTotal, the
         // player's two count 10 and an ace (21) and the dealer's two count 10 and 9 (19).
         if (GameCanvas.extraMode || GameCanvas.loadedFlag) {
            playerHand[0] = 10;
            playerHand[1] = 12;

            if (GameCanvas.loadedFlag) {
               seatRedraw[0] = true;
               seatRedraw[1] = true;
            }

            cardAvailable[10] = false;
            cardAvailable[12] = false;
            secondHand[0] = 8;
            secondHand[1] = 20;
            cardAvailable[8] = false;
            cardAvailable[20] = false;
         }

         // The row label sits just past the last card: the row's width up to that card plus 5,
         // centred on that point.
         GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 1, GameCanvas.cardGap + (cardWidth + playerGap) * (playerLast + 1) - playerGap + 5 - (GameCanvas.iconSprite.frameWidth(1) >> 1), rowBase - labelHalf, 0, 0, 0);
         drawSeats(playerHand, playerStatus, activeSeat, GameCanvas.cardGap, playerGap, rowBase);

         if (GameCanvas.loadedFlag) {
            seatRedraw[0] = false;
            seatRedraw[1] = false;
         }

         // The score box is clipped to the right-hand area. Widths below 20 are raised, so short
         // values still get a full box.
         GameCanvas.drawGraphics.setClip(240 - iconWidth + 3, rowBase - labelHalf - 1 - 3, iconWidth, (iconHeight << 2) + 5);
         int[] widths = new int[2];
         widths[0] = GameCanvas.fontLarge.stringWidth(GameCanvas.getString(111));
         widths[1] = GameCanvas.fontLarge.stringWidth(String.valueOf(playerScore));

         for (int i = 0; i < widths.length; ++i) {
            if (widths[i] < 20) {
               widths[i] = 20;
            }
         }

         GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 0, 240 - widths[0] - 5 - 27 - 15, rowBase - labelHalf, 0, 0, 0);
         GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 0, 240 - widths[1] - 5 - 27 - 15, rowBase - labelHalf + (iconHeight << 1) - 3 - 10, 0, 0, 0);
         GameCanvas.fontLarge.drawString(GameCanvas.drawGraphics, GameCanvas.getString(111), 216, rowBase - labelHalf + 3, 8);
         GameCanvas.fontLarge.drawString(GameCanvas.drawGraphics, String.valueOf(playerScore), 216, rowBase - labelHalf + (iconHeight << 1) - 3 - 7, 8);
      }

      GameCanvas.drawGraphics.setClip(0, 0, 240, 320);

      if ((cardWidth + dealerGap) * (dealerLast + 1) >= 240 - iconWidth) {
         dealerGap = -(GameCanvas.sprites[0].cellWidth(0) >> 1);
      }

      // The dealer row sits one card height above the player's row and is labelled with playerName
      // and text 119.
      if (secondHandShown) {
         final int h = rowBase - labelHalf - GameCanvas.sprites[0].frameHeight(0);
         GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 3, GameCanvas.cardGap + (cardWidth + dealerGap) * (dealerLast + 1) - dealerGap + 5 - (GameCanvas.iconSprite.frameWidth(3) >> 1), h, 0, 0, 0);
         drawSeats(secondHand, secondStatus, secondActiveSeat, GameCanvas.cardGap, dealerGap, rowBase - GameCanvas.sprites[0].frameHeight(0));

         int[] widths = new int[2];
         widths[0] = GameCanvas.fontLarge.stringWidth(new StringBuffer().append(playerName).append(GameCanvas.getString(119)).toString());
         widths[1] = GameCanvas.fontLarge.stringWidth(String.valueOf(dealerScore));

         for (int i = 0; i < widths.length; ++i) {
            if (widths[i] < 20) {
               widths[i] = 20;
            }
         }

         GameCanvas.drawGraphics.setClip(240 - iconWidth + 3, h - 1 - 3, iconWidth, (iconHeight << 2) + 5);
         GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 0, 240 - widths[0] - 5 - 27 - 15, h, 0, 0, 0);
         GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 0, 240 - widths[1] - 5 - 27 - 15, h - 3 + (iconHeight << 1) - 6, 0, 0, 0);
         GameCanvas.fontLarge.drawString(GameCanvas.drawGraphics, new StringBuffer().append(playerName).append(GameCanvas.getString(119)).toString(), 216, h + 3, 8);
         GameCanvas.fontLarge.drawString(GameCanvas.drawGraphics, String.valueOf(dealerScore), 216, h + (iconHeight << 1) - 3 - 3, 8);
      }

      switch (GameCanvas.gamePhase) {
            // Every hand starts here: flags and pot reset, blackjack and doubled cleared, and the
            // affordable stakes offered as in draw poker.
            case 0: {
               showCards = true;
               showHud = true;
               playerHandShown = false;
               secondHandShown = false;
               GameCanvas.redrawFlags |= 0x7F;
               pot = 0;
               blackjack = false;
               doubled = false;

               if (GameCanvas.fromSelect) {
                  GameCanvas.saveProgress(true);
               }

               GameCanvas.resetCursorBounce();
               firstOption = 0;
               int count;

               for (count = 0; count < 3 && minimumBets[count] <= chips; ++count) {
                  GameCanvas.optionLabels[count] = formatAmount(minimumBets[count]);
                  optionAltFrame[count] = false;
               }

               optionLimit = count;
               GameCanvas.selectedOption = firstOption;
               addMessage(GameCanvas.getString(126));
               GameCanvas.gamePhase = 1;
               break;
            }

            case 1:
               drawOptionGrid(3);

               if (handleInput(false)) {
                  GameCanvas.playMusic(3);
                  advanceMessage();
                  chips -= minimumBets[GameCanvas.selectedOption];
                  pot += minimumBets[GameCanvas.selectedOption];
                  GameCanvas.redrawFlags |= 0x20;
                  GameCanvas.gamePhase = 2;
               } else {
                  pending = true;
               }

               break;

            case 2:
               // Reshuffles the deck when it runs low.
               if (cardsLeft < 20) {
                  cardsLeft = 52;

                  for (int i = 0; i < 52; ++i) {
                     cardAvailable[i] = true;
                  }

                  addMessage(GameCanvas.getString(286));
                  playerHandShown = false;
                  secondHandShown = false;
                  showHud = false;
                  GameCanvas.stateTimer = 0L;
                  GameCanvas.playMusic(1);
                  GameCanvas.gamePhase = 17;
                  break;
               }

               // All eleven seats of both rows are emptied, and the first player card goes to seat
               // 0. Phase 3 then deals the rest as each card lands face up.
               for (int i = 0; i < 11; ++i) {
                  playerStatus[i] = -1;
                  secondStatus[i] = -1;
               }

               GameCanvas.stateTimer = 0L;
               activeSeat = 0;
               secondActiveSeat = -1;
               playerHand[0] = takeCard();
               GameCanvas.gamePhase = 3;
               break;

            case 3:     // Deals two cards each, alternating.
               playerHandShown = true;
               secondHandShown = true;

               // Dealing alternates. When the player's card in a seat is face up, the dealer is
               // dealt the same seat. Dealer seat 0 is pinned at status 0, face down, on the frame
               // after its first step from -1, and the player's seat 1 follows. Once dealer seat 1
               // is face up, phase 4 checks for 21.
               if (activeSeat != -1) {
                  if (playerStatus[activeSeat] == 6) {
                     secondActiveSeat = activeSeat;
                     activeSeat = -1;
                     GameCanvas.stateTimer = 0L;
                     secondHand[secondActiveSeat] = takeCard();
                  }
               } else if (secondActiveSeat == 0) {
                  secondStatus[secondActiveSeat] = 0;
                  secondActiveSeat = -1;
                  activeSeat = 1;
                  GameCanvas.stateTimer = 0L;
                  playerHand[activeSeat] = takeCard();
               } else if (secondActiveSeat == 1 && secondStatus[secondActiveSeat] == 6) {
                  activeSeat = -1;
                  secondActiveSeat = -1;
                  GameCanvas.gamePhase = 4;
               }

               break;

            // Both naturals push (screenKind 0), the player's alone wins at blackjack odds, and
            // the dealer's alone loses. In each case secondActiveSeat 0 turns the hole card up,
            // and phase 6 moves on to settlement.
            case 4:
               GameCanvas.gamePhase = 6;
               nextPhase = 7;

               if (playerScore == 21) {
                  blackjack = true;

                  if (dealerFullTotal == 21) {
                     addMessage(GameCanvas.getString(292));
                     secondActiveSeat = 0;
                     GameCanvas.screenKind = 0;
                  } else {
                     addMessage(GameCanvas.getString(290));
                     blackjack = true;
                     secondActiveSeat = 0;
                     GameCanvas.screenKind = 1;
                  }
               } else if (dealerFullTotal == 21) {
                  addMessage(GameCanvas.getString(291));
                  secondActiveSeat = 0;
                  GameCanvas.screenKind = 2;
               } else {
                  GameCanvas.optionLabels[0] = GameCanvas.getString(107);
                  GameCanvas.optionLabels[1] = GameCanvas.getString(108);
                  GameCanvas.optionLabels[2] = GameCanvas.getString(109);
                  optionAltFrame[0] = true;
                  optionAltFrame[1] = true;
                  optionAltFrame[2] = false;

                  // Option 0 is offered only while chips can match the pot, because doubling takes
                  // that amount again.
                  if (chips >= pot) {
                     firstOption = 0;
                  } else {
                     firstOption = 1;
                  }

                  optionLimit = 3;
                  GameCanvas.selectedOption = firstOption;
                  addMessage(new StringBuffer().append(GameCanvas.getString(296)).append(playerScore).append(GameCanvas.getString(297)).toString());
                  GameCanvas.gamePhase = 5;
               }

               break;

            case 5:     // Player's choice: double, hit or stand.
               pending = true;

               // A bust loses at once. A doubled hand or a total of 21 stands automatically;
               // otherwise the grid takes a choice.
               if (playerScore > 21) {
                  choice = GameCanvas.getString(288);
                  GameCanvas.screenKind = 2;
                  GameCanvas.gamePhase = 7;
               } else if (!doubled && playerScore != 21) {
                  drawOptionGrid(3);

                  if (handleInput(false)) {
                     GameCanvas.playMusic(3);

                     switch (GameCanvas.selectedOption) {
                           case 0:
                              // Doubling takes the pot's worth again and deals the third card into
                              // seat 2 at status -1. Phase 10 holds the message three seconds and
                              // then turns that card. Through phase 6 the hand returns to phase 5,
                              // where doubled forces a stand.
                              doubled = true;
                              chips -= pot;
                              pot *= 2;
                              playerHand[2] = takeCard();
                              GameCanvas.redrawFlags |= 0x20;
                              choice = GameCanvas.getString(287);
                              pending = true;
                              previousPending = false;
                              GameCanvas.stateTimer = 0L;
                              GameCanvas.gamePhase = 10;
                              GameCanvas.returnPhase = 6;
                              nextPhase = 5;
                              startDelay(2);
                              break;

                           case 1:
                              // After a hit, option 0 stays hidden for the rest of the hand
                              // through firstOption 1. The card goes into the first empty seat and
                              // phase 6 waits for it.
                              firstOption = 1;
                              activeSeat = -1;

                              for (int i = 0; i < 11; ++i) {
                                 if (playerStatus[i] == -1) {
                                    activeSeat = i;
                                    break;
                                 }
                              }

                              playerHand[activeSeat] = takeCard();
                              secondActiveSeat = -1;
                              GameCanvas.stateTimer = 0L;
                              GameCanvas.gamePhase = 6;
                              nextPhase = 5;
                              break;

                           case 2:
                              choice = GameCanvas.getString(293);
                              previousPending = false;
                              GameCanvas.stateTimer = 0L;
                              GameCanvas.gamePhase = 10;
                              GameCanvas.returnPhase = 8;
                              break;

                           default:
                              break;
                        }

                     // The cursor returns to the first offered option for the next choice.
                     GameCanvas.selectedOption = firstOption;
                  }
               } else {
                  choice = GameCanvas.getString(293);
                  GameCanvas.stateTimer = 0L;
                  GameCanvas.gamePhase = 10;
                  GameCanvas.returnPhase = 8;
               }

               // The current prompt is dropped and the choice's message is queued in its place.
               if (choice != null) {
                  advanceMessage();
                  addMessage(choice);
               }

               break;

            case 6:     // Waits until the dealt card is face up.
               // The phase continues once whichever seat was dealt is face up.
               if (secondActiveSeat != -1 && secondStatus[secondActiveSeat] == 6
                     || activeSeat != -1 && playerStatus[activeSeat] == 6) {
                  secondActiveSeat = -1;
                  activeSeat = -1;
                  GameCanvas.gamePhase = nextPhase;

                  // Back in the choice phase, the prompt is rebuilt with the new face-up total.
                  if (nextPhase == 5) {
                     advanceMessage();
                     addMessage(new StringBuffer().append(GameCanvas.getString(296)).append(handTotal(playerHand, playerStatus)).append(GameCanvas.getString(297)).toString());
                  }
               }

               break;

            case 7:     // Settles the stake.
               showHud = false;
               pending = true;

               // Settlement adds back multiples of the pot, which was taken when staked. A push
               // returns it, a win pays double and a blackjack 2.5 times: a pot of 20 gives 40 +
               // 10 = 50. A loss adds nothing.
               switch (GameCanvas.screenKind) {
                     case 0:
                        chips += pot;
                        break;

                     case 1:
                        if (blackjack) {
                           chips += (pot << 1) + (pot >> 1);
                        } else {
                           chips += pot << 1;
                        }

                        break;

                     default:
                        break;
               }

               pot = 0;
               GameCanvas.redrawFlags |= 0x20;
               GameCanvas.stateTimer = 0L;
               GameCanvas.gamePhase = 19;
               showResultDelay = true;
               GameCanvas.resultStep = 0;
               break;

            case 8:     // Dealer draws to 17, then the hands are compared.
               // Settlement is the default next phase, and the branches below keep it or send the
               // dealer to draw.
               GameCanvas.gamePhase = 7;
               secondActiveSeat = -1;

               // The first face-down or empty dealer seat is the next to fill.
               for (int i = 0; i < 11; ++i) {
                  if (secondStatus[i] == 0 || secondStatus[i] == -1) {
                     secondActiveSeat = i;
                     break;
                  }
               }

               // Below 17 the dealer draws and phase 6 returns here once the card is up. A lone
               // face-up card counts at most 11, so the hole card is always turned before the
               // dealer can stand.
               if (dealerScore < 17 && secondActiveSeat != -1) {
                  // The face-down first card is only turned, not redealt.
                  if (secondActiveSeat != 0) {
                     secondHand[secondActiveSeat] = takeCard();
                  }

                  activeSeat = -1;
                  GameCanvas.gamePhase = 6;
                  nextPhase = 8;
               } else {
                  secondActiveSeat = -1;

                  // A dealer bust or a lower dealer total wins for the player, a higher one loses,
                  // and equal totals push.
                  if (dealerScore > 21) {
                     advanceMessage();
                     addMessage(GameCanvas.getString(289));
                     GameCanvas.screenKind = 1;
                     startDelay(2);
                  } else if (dealerScore > playerScore) {
                     advanceMessage();
                     addMessage(GameCanvas.getString(294));
                     GameCanvas.screenKind = 2;
                     startDelay(1);
                  } else if (dealerScore < playerScore) {
                     advanceMessage();
                     addMessage(GameCanvas.getString(295));
                     GameCanvas.screenKind = 1;
                     startDelay(2);
                  } else {
                     advanceMessage();
                     addMessage(GameCanvas.getString(292));
                     GameCanvas.screenKind = 0;
                  }
               }

               break;

            // This phase decides what follows a finished hand; any result other than a push first
            // stops the music.
            case 9:
               advanceMessage();
               pending = false;

               if (GameCanvas.screenKind != 0) {
                  GameCanvas.stopMusic();
               }

               // A win that reaches nextThreshold while not playing on clears a round: the
               // threshold rises one step and subState 11 takes over. A loss with chips below the
               // smallest stake goes to subState 13; anything else deals again.
               if (GameCanvas.screenKind == 1 && chips >= nextThreshold && !playingOn) {
                  nextThreshold += 50 + rankOdds[level] * 25;
                  targetRounds = maxRoundsLeft - 1;
                  playerHandShown = false;
                  secondHandShown = false;

                  if (targetRounds > 0) {
                     GameCanvas.playMusic(6);
                  } else {
                     GameCanvas.playMusic(7 + level);
                  }

                  GameCanvas.stateTimer = 0L;
                  GameCanvas.subState = 11;
               } else if (GameCanvas.screenKind != 2 || chips >= minimumBets[0]) {
                  GameCanvas.gamePhase = 0;
               } else {
                  GameCanvas.subState = 13;
                  GameCanvas.playMusic(5);
               }
               break;

            case 10:     // Shows a message for three seconds, then continues.
               GameCanvas.stateTimer += GameCanvas.frameDelta;

               if (GameCanvas.stateTimer < 3000L) {
                  pending = true;
               } else {
                  // When returning to phase 5, the current message is dropped first.
                  if (GameCanvas.returnPhase == 5) {
                     advanceMessage();
                  }

                  // After doubling, seat 2 becomes active so phase 6 turns the third card.
                  if (doubled) {
                     secondActiveSeat = -1;
                     activeSeat = 2;
                  }

                  GameCanvas.stateTimer = 0L;
                  GameCanvas.gamePhase = GameCanvas.returnPhase;
               }

               break;

            case 17:     // Pause after a reshuffle.
               GameCanvas.stateTimer += GameCanvas.frameDelta;

               if (GameCanvas.stateTimer < 1000L) {
                  pending = true;
               } else {
                  GameCanvas.stopMusic();

                  // After the one-second reshuffle pause, the first five player seats are emptied
                  // and dealing restarts at phase 2.
                  for (int i = 0; i < 5; ++i) {
                     playerStatus[i] = -1;
                  }

                  advanceMessage();
                  showHud = true;
                  GameCanvas.gamePhase = 2;
               }

               break;

            case 19:     // Result: hold, then wait for a key.
               GameCanvas.stateTimer += GameCanvas.frameDelta;

               // For three seconds only the message is held. Then a blinking prompt waits for a
               // key, after which the reward panel for screenKind is drawn each frame.
               if (GameCanvas.stateTimer >= 3000L) {
                  if (GameCanvas.newKeys == 0 && showResultDelay) {
                     if (GameCanvas.frameCounter % 12 < 6) {
                        GameCanvas.drawGraphics.setClip(0, 320 - GameCanvas.boxWidth - (GameCanvas.boxWidth >> 1), 240, GameCanvas.boxWidth + (GameCanvas.boxWidth >> 1));
                        GameCanvas.fontLarge.drawString(GameCanvas.drawGraphics, GameCanvas.getString(4), 120, 320 - GameCanvas.boxWidth - (GameCanvas.boxWidth >> 1), 1);
                     }
                  } else {
                     int panel = 3;

                     if (GameCanvas.screenKind == 1) {
                        panel = 4;
                     } else if (GameCanvas.screenKind == 2) {
                        panel = 5;
                     }

                     GameCanvas.drawRewardPanel(panel);
                     showResultDelay = false;
                  }
               } else {
                  pending = true;
               }

               break;

            default:
               break;
         }

      if (pending != previousPending) {
         GameCanvas.redrawFlags |= 0x40;
      } else {
         GameCanvas.redrawFlags &= ~0x40;
      }

      if (pending && (GameCanvas.redrawFlags & 0x40) != 0) {
         // Before the bubble appears, the message band above the dealer row is repainted, so a new
         // message never overlaps the previous one.
         choice = messageQueue[readIndex];
         GameCanvas.drawGraphics.setClip(0, 8 + GameCanvas.iconSprite.cellHeight(0) + GameCanvas.fontLarge.lineHeight, 240, GameCanvas.tableY + (GameCanvas.sprites[0].frameHeight(0) >> 1) - GameCanvas.panelSprite.cellHeight(0) - GameCanvas.sprites[0].frameHeight(0) - (8 + GameCanvas.iconSprite.cellHeight(0) + GameCanvas.fontLarge.lineHeight));
         GameCanvas.drawStage(GameCanvas.drawGraphics, false);
         GameCanvas.showBubble(choice);
         GameCanvas.redrawFlags &= ~0x40;
      }

      GameCanvas.checkPause(showHud);
   }

   /** Twenty-one total of the face-up cards, counting aces as 11 where that does not bust. */
   private static int handTotal(final int[] cards, final int[] status) {
      int aces = 0;
      int total = 0;

      // Only face-up seats count. Ranks 0 to 7 are worth rank + 2, ranks 8 to 11 are worth 10, and
      // rank 12 is an ace added after the loop.
      for (int i = 0; i < 11; ++i) {
         if (status[i] == 6) {
            int rank;

            if ((rank = cards[i] % 13) == 12) {
               ++aces;
            } else if (rank < 8) {
               total += rank + 2;
            } else {
               total += 10;
            }
         }
      }

      // At most one ace counts 11, and only when the total stays within 21; otherwise every ace
      // counts 1. 9 plus two aces gives 9 + 11 + 1 = 21, while 10 plus two aces gives 12.
      if (aces > 0) {
         if (total + 11 > 21) {
            total += aces;
         } else if (total + 11 + (aces - 1) > 21) {
            total += aces;
         } else {
            total += 11 + (aces - 1);
         }
      }

      return total;
   }

   /** Seeds both bankrolls unless resuming and starts the poker showdown. */
   public static void startShowdown() {
      // Both bankrolls are seeded unless resumeAvailable and fromSelect are both set, or the
      // player is playing on: 300 for the player and 100 for the opponent.
      if (!GameCanvas.resumeAvailable || !GameCanvas.fromSelect) {
         if (!playingOn) {
            chips = 300;
            bonusPoints = 100;
            maxRoundsLeft = roundLimits[level];
         }
      }

      // autoPlay gives the opponent the first action after each deal; stakeStep sets its top-up
      // size, 150 at level 0.
      autoPlay = true;
      cycleIndex = 1;
      stakeStep = 100 + rankOdds[level] * 50;
      delayTimer = Long.MIN_VALUE;
      pending = false;
      previousPending = true;
      showCards = true;
      // The softkeys stay hidden until phase 1 has dealt the player's cards.
      showHud = false;
      playerHandShown = false;
      secondHandShown = false;
      readIndex = 0;
      writeIndex = 0;
      GameCanvas.gamePhase = 0;
   }

   /** Runs one frame of the poker showdown. */
   public static void stepShowdown() {
      String line = null;
      final int labelHalf = GameCanvas.iconSprite.frameHeight(5) - GameCanvas.sprites[0].frameHeight(0) >> 1;
      final int rowHalf = GameCanvas.sprites[0].frameHeight(0) + 1 >> 1;
      final int cardWidth = GameCanvas.sprites[0].cellWidth(0);
      final int rowWidth = (cardWidth + GameCanvas.cardGap) * 5 - GameCanvas.cardGap;

      // The table moves up 10 pixels during phases 6, 9 and 18, where the hand names are drawn.
      if (GameCanvas.gamePhase != 9 && GameCanvas.gamePhase != 6 && GameCanvas.gamePhase != 18) {
         GameCanvas.tableY = GameCanvas.defaultTableY;
      } else {
         GameCanvas.tableY = GameCanvas.defaultTableY - 10;
      }

      drawOverlay(infoLines);

      // Both row labels are drawn, one half a row above tableY and one half a row below, with the
      // label offset applied.
      if (secondHandShown || GameCanvas.gamePhase == 9) {
         GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 3, 120, GameCanvas.tableY - labelHalf - rowHalf, 0, 0, 0);
         GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 1, 120, GameCanvas.tableY - labelHalf + rowHalf, 0, 0, 0);
      }

      if (GameCanvas.gamePhase != 9) {
         // With both rows up, every seat is dirtied before each row is drawn, so all ten cards
         // repaint every frame.
         if (secondHandShown) {
            for (int i = 0; i < 11; ++i) {
               seatRedraw[i] = true;
            }

            drawSeats(secondHand, secondStatus, secondActiveSeat, (240 - rowWidth) / 2, GameCanvas.cardGap, GameCanvas.tableY - rowHalf);

            for (int i = 0; i < 11; ++i) {
               seatRedraw[i] = true;
            }

            drawSeats(playerHand, playerStatus, activeSeat, (240 - rowWidth) / 2, GameCanvas.cardGap, GameCanvas.tableY + rowHalf);
         } else if (playerHandShown) {
            // While only the player's row shows, extraMode, loadedFlag or pendingUpdate rewrite
            // both hands with fixed cards each frame and mark them taken.
            if (GameCanvas.extraMode || GameCanvas.loadedFlag) {
               playerHand[0] = 12;
               playerHand[1] = 25;
               playerHand[2] = 38;
               playerHand[3] = 51;
               playerHand[4] = 2;
               cardAvailable[12] = false;
               cardAvailable[25] = false;
               cardAvailable[38] = false;
               cardAvailable[51] = false;
               cardAvailable[2] = false;
               secondHand[0] = 11;
               secondHand[1] = 24;
               secondHand[2] = 37;
               secondHand[3] = 50;
               secondHand[4] = 3;
               cardAvailable[11] = false;
               cardAvailable[24] = false;
               cardAvailable[37] = false;
               cardAvailable[50] = false;
               cardAvailable[3] = false;

               if (GameCanvas.loadedFlag) {
                  seatRedraw[0] = true;
                  seatRedraw[1] = true;
                  seatRedraw[2] = true;
                  seatRedraw[3] = true;
                  seatRedraw[4] = true;
               }
            }

            if (GameCanvas.pendingUpdate) {
               playerHand[0] = 47;
               playerHand[1] = 48;
               playerHand[2] = 49;
               playerHand[3] = 50;
               playerHand[4] = 51;
               cardAvailable[47] = false;
               cardAvailable[48] = false;
               cardAvailable[49] = false;
               cardAvailable[50] = false;
               cardAvailable[51] = false;
               secondHand[0] = 11;
               secondHand[1] = 24;
               secondHand[2] = 37;
               secondHand[3] = 46;
               secondHand[4] = 10;
               cardAvailable[11] = false;
               cardAvailable[24] = false;
               cardAvailable[37] = false;
               cardAvailable[46] = false;
               cardAvailable[10] = false;
            }

            if ((GameCanvas.redrawFlags & 0x10) != 0) {
               GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 1, 120, GameCanvas.hudHeight - labelHalf, 0, 0, 0);
               GameCanvas.redrawFlags &= ~0x10;
            }

            drawSeats(playerHand, playerStatus, activeSeat, (240 - rowWidth) / 2, GameCanvas.cardGap, GameCanvas.hudHeight);

            if (GameCanvas.loadedFlag) {
               seatRedraw[0] = false;
               seatRedraw[1] = false;
               seatRedraw[2] = false;
               seatRedraw[3] = false;
               seatRedraw[4] = false;
            }
         }
      }

      previousPending = pending;
      pending = false;

      switch (GameCanvas.gamePhase) {
            // Each hand starts by saving when fromSelect is set, clearing the top-up counters and
            // setting both antes to 10.
            case 0:
               showCards = true;
               showHud = false;
               playerHandShown = false;
               secondHandShown = false;

               if (GameCanvas.fromSelect) {
                  GameCanvas.saveProgress(true);
               }

               doubleCount = 0;
               penalties = 0;
               GameCanvas.redrawFlags |= 0x7F;
               playerTotal = 10;
               dealerTotal = 10;
               // stateTimer -1 tells phase 14 to check both bankrolls against the ante.
               GameCanvas.stateTimer = -1L;
               GameCanvas.gamePhase = 14;
               break;

            // After one second, the player's five statuses are emptied to -1, so phase 2 turns
            // them up one at a time.
            case 1:
               GameCanvas.stateTimer += GameCanvas.frameDelta;

               if (GameCanvas.stateTimer >= 1000L) {
                  GameCanvas.stopMusic();

                  for (int i = 0; i < 5; ++i) {
                     playerStatus[i] = -1;
                  }

                  advanceMessage();
                  activeSeat = 0;
                  GameCanvas.gamePhase = 2;
                  showHud = true;
                  break;
               }

               pending = true;
               break;

            case 2:     // Waits for the cards to turn, then opens the betting.
               // A confirm press on this frame holds the step back by one frame. The first card
               // not face up becomes active; once all are up, the betting round opens.
               if (!handleInput(false)) {
                  playerHandShown = true;
                  moveDirection = 1;
                  activeSeat = -1;

                  for (int i = 0; i < 5; ++i) {
                     if (playerStatus[i] < 6) {
                        activeSeat = i;
                        break;
                     }
                  }

                  if (activeSeat == -1) {
                     int opponentScore;

                     // The opponent's hand starts the delay when it is weaker than a pair or
                     // stronger than three of a kind.
                     if ((opponentScore = handScore(secondHand)) < 1000000) {
                        startDelay(2);
                     } else if (opponentScore > 3000000) {
                        startDelay(1);
                     }

                     String message;

                     // If the opponent opens, message 129 is queued and cycleIndex resets to 1. If
                     // the player opens, message 130 is queued and cycleIndex steps 1, 3, 2, 1.
                     if (opponentTurn) {
                        message = GameCanvas.getString(129);
                        cycleIndex = 1;
                     } else {
                        message = GameCanvas.getString(130);

                        if (cycleIndex == 1) {
                           cycleIndex = 3;
                        } else if (cycleIndex == 3) {
                           cycleIndex = 2;
                        } else {
                           cycleIndex = 1;
                        }
                     }

                     addMessage(message);
                     GameCanvas.stateTimer = 0L;
                     // Decisions are reset for the new round, and the opponent's style is rerolled
                     // only before the draw.
                     resetDecisions(afterBetPhase == 7);
                     GameCanvas.selectedOption = 0;
                     GameCanvas.resetCursorBounce();
                     GameCanvas.gamePhase = 3;
                     GameCanvas.returnPhase = 3;
                     messagePending = true;
                  }
               }

               break;

            case 3: {     // Betting round, the player's turn or the opponent's.
               // Turns alternate through opponentTurn. The player's branch reads the grid; the
               // opponent's branch waits three seconds per message and then asks chooseAction.
               if (!opponentTurn) {
                  if (hasPlayedRound) {
                     GameCanvas.optionLabels[0] = GameCanvas.getString(105);
                  } else {
                     GameCanvas.optionLabels[0] = GameCanvas.getString(104);
                  }

                  drawOptionGrid(0);
                  GameCanvas.stateTimer += GameCanvas.frameDelta;

                  // Every three seconds the current message is advanced. While cycleIndex is 2,
                  // that timeout only restarts the timer and skips input for the frame.
                  if (GameCanvas.stateTimer >= 3000L) {
                     advanceMessage();

                     if (cycleIndex == 2) {
                        GameCanvas.stateTimer = 0L;
                        cycleIndex = 1;
                        break;
                     }
                  } else {
                     pending = true;
                  }

                  if (handleInput(false)) {
                     int amount;
                     String message;

                     switch (GameCanvas.selectedOption) {
                           case 0:
                              // A check or call. If someone already acted, it closes the round:
                              // returnPhase becomes afterBetPhase, where 7 sends the opponent to
                              // draw and 9 starts the reveal.
                              amount = 0;

                              if (hasPlayedRound) {
                                 GameCanvas.returnPhase = afterBetPhase;

                                 if (afterBetPhase == 7) {
                                    message = GameCanvas.getString(166);
                                    break;
                                 }

                                 message = GameCanvas.getString(167);
                                 break;
                              }

                              message = new StringBuffer().append(GameCanvas.getString(163)).append(" ").append(GameCanvas.getString(131)).toString();
                              break;

                           case 1:
                              // Folding loses the hand (screenKind 2) and goes to result phase 19
                              // once the messages drain.
                              surrendered = true;
                              amount = -1;
                              GameCanvas.screenKind = 2;
                              GameCanvas.returnPhase = 19;
                              GameCanvas.resultStep = 0;
                              message = GameCanvas.getString(168);
                              break;

                           default:
                              // Options 2 to 5 raise by the chip value listed two places earlier.
                              amount = chipValues[GameCanvas.selectedOption - 2];

                              if (hasPlayedRound) {
                                 message = new StringBuffer().append(GameCanvas.getString(165)).append(" ").append(formatAmount(amount))
                                       .append(". ").append(GameCanvas.getString(131)).toString();
                                 break;
                              }

                              message = new StringBuffer().append(GameCanvas.getString(164)).append(" ").append(formatAmount(amount)).append(". ")
                                    .append(GameCanvas.getString(131)).toString();
                              break;
                        }

                     // From now on, a check or call ends the round instead of passing the turn.
                     hasPlayedRound = true;

                     if (amount >= 0) {
                        // The player pays the difference to match plus the raise. With the
                        // opponent at 35, the player at 10 and a raise of 25, 25 + 25 = 50 is due,
                        // leaving the player 25 ahead for the opponent to answer.
                        int due = amount + (dealerTotal - playerTotal);

                        // If chips cannot cover the amount, the player is topped up by 300 and one
                        // penalty is counted.
                        if (chips < due) {
                           chips += 300;
                           ++penalties;
                           addMessage(new StringBuffer().append(GameCanvas.getString(169)).append(formatAmount(300)).append(". ").toString());
                        }

                        chips -= due;
                        playerTotal += due;
                        pot += due;
                        GameCanvas.redrawFlags |= 0x20;
                     }

                     addMessage(message);
                     GameCanvas.stateTimer = 0L;
                     // messagePending true makes phase 3 hand the turn to the opponent once the
                     // queued lines have drained.
                     opponentTurn = true;
                     messagePending = true;
                     GameCanvas.playMusic(3);
                  }

                  break;
               }

               // Input is still read on the opponent's turn, so the softkeys are drawn and the two
               // screen-change keys act.
               handleInput(false);
               GameCanvas.stateTimer += GameCanvas.frameDelta;

               if (GameCanvas.stateTimer >= 3000L) {
                  advanceMessage();
                  GameCanvas.stateTimer = 0L;

                  // The phase moves on only once the queue is empty. opponentTurn takes
                  // messagePending, so a finished player action leads to the opponent's reply.
                  if (readIndex == writeIndex) {
                     GameCanvas.gamePhase = GameCanvas.returnPhase;
                     opponentTurn = messagePending;

                     if (GameCanvas.gamePhase == 3) {
                        if (opponentTurn) {
                           GameCanvas.returnPhase = 3;
                           // The opponent is given its hand score, its own stake, and how far the
                           // player is ahead.
                           int response = chooseAction(handScore(secondHand), dealerTotal, playerTotal - dealerTotal);

                           // An opponent fold gives the player the win (screenKind 1) and goes to
                           // phase 19.
                           if (response < 0) {
                              addMessage(GameCanvas.getString(151));
                              surrendered = true;
                              GameCanvas.screenKind = 1;
                              GameCanvas.returnPhase = 19;
                              GameCanvas.resultStep = 0;
                              break;
                           }

                           // A check or call after someone acted closes the round. An opening
                           // check clears messagePending, so the player acts next.
                           if (response == 0) {
                              if (hasPlayedRound) {
                                 if (afterBetPhase == 7) {
                                    line = GameCanvas.getString(149);
                                 } else {
                                    line = GameCanvas.getString(150);
                                 }

                                 GameCanvas.returnPhase = afterBetPhase;
                              } else {
                                 line = new StringBuffer().append(GameCanvas.getString(146)).append(" ").append(GameCanvas.getString(132))
                                       .toString();
                                 messagePending = false;
                              }
                           } else if (response > 0) {
                              if (hasPlayedRound) {
                                 line = new StringBuffer().append(GameCanvas.getString(148)).append(" ").append(formatAmount(response))
                                       .append(". ").append(GameCanvas.getString(132)).toString();
                              } else {
                                 line = new StringBuffer().append(GameCanvas.getString(147)).append(" ").append(formatAmount(response))
                                       .append(". ").append(GameCanvas.getString(132)).toString();
                              }

                              messagePending = false;
                           }

                           // The opponent pays the difference plus its raise, mirroring the
                           // player's side.
                           int due = response + (playerTotal - dealerTotal);
                           hasPlayedRound = true;

                           // A short bankroll is topped up step by step until the payment fits,
                           // each step 50 more than the last. At level 0 in the first round, the
                           // steps are 150 and then 200.
                           if (bonusPoints < due) {
                              int added = 0;

                              while (bonusPoints < due) {
                                 added += stakeStep + (roundLimits[level] - maxRoundsLeft + doubleCount) * 50;
                                 bonusPoints += stakeStep + (roundLimits[level] - maxRoundsLeft + doubleCount) * 50;
                                 ++doubleCount;
                              }

                              if (!playingOn) {
                                 addMessage(new StringBuffer().append(GameCanvas.getString(152)).append(" ").append(formatAmount(added))
                                       .append(".").toString());
                              }
                           }

                           bonusPoints -= due;
                           dealerTotal += due;
                           pot += due;
                           GameCanvas.redrawFlags |= 0x20;
                           addMessage(line);
                           break;
                        }

                        // When the turn passes to the player, readIndex steps back one slot, so
                        // the line just advanced past shows again while the player decides. Index
                        // 2 returns to 1, and index 0 wraps to 4.
                        readIndex = (readIndex + 5 - 1) % 5;
                        pending = true;
                     }
                  }

                  break;
               }

               pending = true;
               break;
            }

            case 5:     // Choosing cards to replace.
               // With autoPlay, the opponent's draw message is dropped after three seconds, and
               // previousPending is set opposite to pending so the band repaints. Until then it
               // follows pending, so nothing changes.
               if (GameCanvas.stateTimer > 3000L && autoPlay) {
                  advanceMessage();
                  pending = false;
                  previousPending = !pending;
               } else if (autoPlay) {
                  GameCanvas.stateTimer += GameCanvas.frameDelta;
                  previousPending = pending;
               }

               // Card choice works as in draw poker: confirming a card snaps the previous flip and
               // turns the new one, and face-down cards are discarded.
               if (handleInput(true)) {
                  if (activeSeat != -1) {
                     if (playerStatus[activeSeat] != 0 && playerStatus[activeSeat] != 6) {
                        playerStatus[activeSeat] = moveDirection == -1 ? 0 : 6;
                     }

                     activeSeat = -1;
                  }

                  if (GameCanvas.selectedOption < 5) {
                     activeSeat = GameCanvas.selectedOption;

                     if (playerStatus[activeSeat] == 0) {
                        playerStatus[activeSeat] = 1;
                        moveDirection = 1;
                     } else if (playerStatus[activeSeat] == 6) {
                        playerStatus[activeSeat] = 5;
                        moveDirection = -1;
                     }

                     GameCanvas.stateTimer = 0L;
                  } else {
                     // Confirming replaces the face-down cards and returns to phase 2 to turn them
                     // up. The second betting round then opens with afterBetPhase 9, so closing it
                     // starts the reveal; the reveal widget is placed 10 pixels above the
                     // opponent's row.
                     for (int i = 0; i < 5; ++i) {
                        if (playerStatus[i] == 0) {
                           playerHand[i] = takeCard();
                        }
                     }

                     GameCanvas.gamePhase = 2;
                     afterBetPhase = 9;
                     GameCanvas.widgets[0].show(2, 0, true);
                     GameCanvas.widgets[0].moveTo(120, -10 + GameCanvas.tableY - (GameCanvas.sprites[0].frameHeight(0) >> 1));
                     hasPlayedRound = false;
                     opponentTurn = autoPlay;
                     GameCanvas.playMusic(3);
                  }
               }

               GameCanvas.drawSoftkeys(21, -1);

               if (GameCanvas.selectedOption < 5) {
                  GameCanvas.cursorX = (cardWidth >> 1) + (240 - rowWidth) / 2 + GameCanvas.selectedOption * (cardWidth + GameCanvas.cardGap);
                  GameCanvas.cursorY = GameCanvas.hudHeight + (GameCanvas.sprites[0].frameHeight(0) >> 1);
                  drawOptionCell(0, 4, GameCanvas.getString(110), false);
               } else if (GameCanvas.frameCounter % 16 < 8) {
                  drawOptionCell(2, 4, GameCanvas.getString(110), true);
               } else {
                  drawOptionCell(0, 4, GameCanvas.getString(110), true);
               }

               GameCanvas.drawCursor();
               break;

            case 6: {     // Reveals the opponent's hand and names both hands.
               // Both hands are scored with highlighting on every frame, which also refills the
               // shared counters.
               int playerScore = classifyHand(playerHand, playerHighlights);
               int opponentScore = classifyHand(secondHand, secondHighlights);
               int badgeHeight = GameCanvas.iconSprite.cellHeight(8);
               secondHandShown = true;
               moveDirection = 1;
               secondActiveSeat = -1;

               // The first opponent card not yet face up becomes the one drawSeats turns.
               for (int i = 0; i < 11; ++i) {
                  if (secondStatus[i] < 6) {
                     secondActiveSeat = i;
                     break;
                  }
               }

               GameCanvas.drawGraphics.setClip(0, 0, 240, 320);

               // The opponent's hand name appears once the turning has moved past the fifth seat,
               // none is left, or the hold has begun. The player's name is drawn on every frame.
               if (secondActiveSeat >= 5 || insuranceOffered || secondActiveSeat == -1) {
                  String opponentText = new StringBuffer().append(describeHandPrefix(opponentScore, false)).append(GameCanvas.getString(162)).append(describeHand(opponentScore, false))
                        .toString();
                  int textWidth = GameCanvas.fontLarge.stringWidth(opponentText);
                  int badgeWidth = GameCanvas.iconSprite.frameWidth(8);
                  GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 8, 120 + textWidth - badgeWidth + 5 + 2, GameCanvas.tableY - rowHalf - badgeHeight - 3, 0, 0, 0);
                  GameCanvas.fontLarge.drawString(GameCanvas.drawGraphics, opponentText, 2, GameCanvas.tableY - rowHalf - 3 + (GameCanvas.fontLarge.lineHeight - badgeHeight) / 2 + 1, 36);
               }

               String playerText = new StringBuffer().append(describeHandPrefix(playerScore, false)).append(GameCanvas.getString(170)).append(describeHand(playerScore, false))
                     .toString();
               int textWidth = GameCanvas.fontLarge.stringWidth(playerText);
               int badgeWidth = GameCanvas.iconSprite.frameWidth(7);
               GameCanvas.iconSprite.drawFrame(GameCanvas.drawGraphics, 7, 120 + textWidth - badgeWidth + 5 + 2, GameCanvas.tableY + rowHalf + (rowHalf << 1) + 2, 0, 0, 0);
               GameCanvas.fontLarge.drawString(GameCanvas.drawGraphics, playerText, 2, GameCanvas.tableY + rowHalf + (rowHalf << 1) + badgeHeight + 2 + (GameCanvas.fontLarge.lineHeight - badgeHeight) / 2 + 1, 36);

               // When no card is left to turn, insuranceOffered starts a 3.5-second hold; after
               // it, phase 18 decides the winner.
               if (secondActiveSeat == -1) {
                  if (!insuranceOffered) {
                     GameCanvas.stateTimer = 0L;
                     insuranceOffered = true;
                  } else {
                     GameCanvas.stateTimer += GameCanvas.frameDelta;
                  }

                  if (insuranceOffered && GameCanvas.stateTimer >= 3500L) {
                     GameCanvas.gamePhase = 18;
                     highlightEnabled = false;
                  }
               }

               break;
            }

            case 7: {     // Opponent's draw.
               GameCanvas.drawSoftkeys(21, -1);
               int replaced;

               // The opponent draws, and the message wording depends on how many cards it
               // replaced. The player then chooses cards in phase 5.
               if ((replaced = drawReplacements(secondHand)) == 0) {
                  if (autoPlay) {
                     addMessage(new StringBuffer().append(GameCanvas.getString(155)).append(GameCanvas.getString(156)).toString());
                  } else {
                     addMessage(GameCanvas.getString(155));
                  }
               } else if (replaced == 1) {
                  if (autoPlay) {
                     addMessage(new StringBuffer().append(GameCanvas.getString(157)).append(GameCanvas.getString(158)).toString());
                  } else {
                     addMessage(GameCanvas.getString(157));
                  }
               } else if (autoPlay) {
                  addMessage(new StringBuffer().append(GameCanvas.getString(159)).append(replaced).append(GameCanvas.getString(160)).append(GameCanvas.getString(161))
                        .toString());
               } else {
                  addMessage(new StringBuffer().append(GameCanvas.getString(159)).append(replaced).append(GameCanvas.getString(160)).toString());
               }

               activeSeat = -1;
               GameCanvas.selectedOption = 0;
               GameCanvas.resetCursorBounce();
               GameCanvas.stateTimer = 0L;
               GameCanvas.gamePhase = 5;

               // With autoPlay, making pending differ from previousPending forces the bubble for
               // the new message.
               if (autoPlay) {
                  pending = true;
                  previousPending = !pending;
               }

               break;
            }

            case 9:     // Plays the reveal animation.
               showHud = false;

               // The opponent's five cards are set face down while the reveal widget plays. When
               // it finishes, phase 6 turns them up with highlighting on and the hold flag
               // cleared.
               for (int i = 0; i < 5; ++i) {
                  secondStatus[i] = 0;
               }

               secondActiveSeat = -1;
               GameCanvas.stateTimer = 0L;
               GameCanvas.widgets[0].step();
               GameCanvas.widgets[0].draw(GameCanvas.drawGraphics);

               if (GameCanvas.widgets[0].isDone()) {
                  secondHandShown = true;
                  GameCanvas.gamePhase = 6;

                  for (int i = 0; i < 11; ++i) {
                     seatRedraw[i] = true;
                  }

                  highlightEnabled = true;
                  insuranceOffered = false;
               }

               break;

            case 11:
               // Only the phase number changes here.
               GameCanvas.gamePhase = 8;
               break;

            case 12:
               playerHandShown = false;
               secondHandShown = false;
               GameCanvas.stateTimer += GameCanvas.frameDelta;

               // The message stays for three seconds or until a key. Then subState 11 takes over,
               // with music 6 or, when no rounds remain, 7 + level.
               if (GameCanvas.newKeys == 0 && GameCanvas.stateTimer < 3000L) {
                  pending = true;
                  break;
               }

               advanceMessage();

               if (targetRounds > 0) {
                  GameCanvas.playMusic(6);
               } else {
                  GameCanvas.playMusic(7 + level);
               }

               GameCanvas.subState = 11;
               break;

            case 14:     // Tops up either bankroll that cannot cover the ante.
               // At stateTimer -1 the bankrolls are checked once. The player is topped up by 300
               // if chips cannot pay the ante; otherwise the opponent gets stakeStep plus 50 per
               // cleared round and per earlier top-up. If both can pay, phase 17 deals.
               if (GameCanvas.stateTimer == -1L) {
                  int amount = 0;

                  if (chips < playerTotal) {
                     amount = 300;
                     chips += 300;
                     ++penalties;
                     GameCanvas.redrawFlags |= 0x20;
                     line = GameCanvas.getString(169);
                  } else if (bonusPoints < dealerTotal) {
                     amount = stakeStep + (roundLimits[level] - maxRoundsLeft + doubleCount) * 50;
                     bonusPoints += amount;
                     ++doubleCount;
                     GameCanvas.redrawFlags |= 0x20;

                     if (!playingOn) {
                        line = GameCanvas.getString(152);
                     }
                  } else {
                     GameCanvas.gamePhase = 17;
                  }

                  // After a top-up message the timer counts three seconds and then returns to -1
                  // to check again. When playing on, an opponent top-up has no message, so the
                  // check simply repeats on the next frame.
                  if (line != null) {
                     addMessage(new StringBuffer().append(line).append(" ").append(formatAmount(amount)).append(". ").toString());
                     GameCanvas.stateTimer = 0L;
                  }

                  break;
               }

               GameCanvas.stateTimer += GameCanvas.frameDelta;

               if (GameCanvas.stateTimer >= 3000L) {
                  advanceMessage();
                  GameCanvas.stateTimer = -1L;
                  break;
               }

               pending = true;
               break;

            case 17:     // Takes the antes and deals both hands.
               // Both antes move into the pot and leave their bankrolls.
               pot = playerTotal + dealerTotal;
               chips -= playerTotal;
               bonusPoints -= dealerTotal;
               GameCanvas.redrawFlags |= 0x20;
               hasPlayedRound = false;
               surrendered = false;
               // A full fresh deck every hand; the cards are dealt alternately, the opponent
               // first, five each.
               cardsLeft = 52;

               for (int i = 0; i < 52; ++i) {
                  cardAvailable[i] = true;
               }

               for (int i = 0; i < 5; ++i) {
                  secondHand[i] = takeCard();
                  playerHand[i] = takeCard();
               }

               // afterBetPhase 7 makes the first betting round end in the opponent's draw.
               opponentTurn = autoPlay;
               addMessage(new StringBuffer().append(GameCanvas.getString(127)).append(" ").append(formatAmount(10)).append(GameCanvas.getString(128))
                     .toString());
               GameCanvas.stateTimer = 0L;
               GameCanvas.gamePhase = 1;
               afterBetPhase = 7;
               GameCanvas.playMusic(1);
               break;

            case 18: {     // Waits for a key, then decides the winner.
               int opponentScore = handScore(secondHand);
               int playerScore = handScore(playerHand);
               GameCanvas.stateTimer += GameCanvas.frameDelta;

               // On a key press, a strictly higher player score wins and ties go to the opponent.
               if (GameCanvas.newKeys != 0) {
                  if (playerScore > opponentScore) {
                     GameCanvas.screenKind = 1;
                  } else {
                     GameCanvas.screenKind = 2;
                  }

                  playerHandShown = false;
                  secondHandShown = false;
                  showHud = false;
                  String verdict;

                  // After a fold, a fixed verdict text is used. Otherwise one of 53 texts is
                  // picked at random, from 179 onward for a win or from 232 onward for a loss.
                  if (GameCanvas.screenKind == 1) {
                     if (surrendered) {
                        verdict = GameCanvas.getString(177);
                     } else {
                        verdict = GameCanvas.getString(179 + randomBelow(53));
                     }
                  } else if (surrendered) {
                     verdict = GameCanvas.getString(178);
                  } else {
                     verdict = GameCanvas.getString(232 + randomBelow(53));
                  }

                  // The verdict is stored in GameCanvas.infoLines[0], not in this class's
                  // infoLines.
                  GameCanvas.infoLines[0] = verdict;
                  GameCanvas.stateTimer = 0L;
                  GameCanvas.gamePhase = 19;
                  GameCanvas.resultStep = 0;
                  break;
               }

               if (GameCanvas.frameCounter % 12 < 6) {
                  GameCanvas.drawGraphics.setClip(0, 320 - GameCanvas.boxWidth - (GameCanvas.boxWidth >> 1), 240, GameCanvas.boxWidth + (GameCanvas.boxWidth >> 1));
                  GameCanvas.fontLarge.drawString(GameCanvas.drawGraphics, GameCanvas.getString(4), 120, 320 - GameCanvas.boxWidth - (GameCanvas.boxWidth >> 1), 1);
               }

               break;
            }

            case 19: {
               int panel;

               // The result phase only draws the reward panel for screenKind on each frame.
               if (GameCanvas.screenKind == 1) {
                  panel = 4;
               } else if (GameCanvas.screenKind == 2) {
                  panel = 5;
               } else {
                  panel = 3;
               }

               GameCanvas.drawRewardPanel(panel);
               break;
            }

            default:
               break;
         }

      if (pending != previousPending) {
         GameCanvas.redrawFlags |= 0x40;
      } else {
         GameCanvas.redrawFlags &= ~0x40;
      }

      if (pending && (GameCanvas.redrawFlags & 0x40) != 0) {
         GameCanvas.showBubble(messageQueue[readIndex]);
         GameCanvas.redrawFlags &= ~0x40;
      }

      GameCanvas.checkPause(showHud);
   }

   /** Stores a line in the message ring. */
   public static void addMessage(final String message) {
      // The slot is overwritten without checks. readIndex equal to writeIndex means the ring is
      // empty, so at most four unread lines can be told apart.
      messageQueue[writeIndex] = message;
      writeIndex = (writeIndex + 1) % 5;
   }

   /** Advances the read head to the next queued message. */
   private static void advanceMessage() {
      // Stops at the write head, so an empty queue stays empty.
      if (readIndex != writeIndex) {
         readIndex = (readIndex + 1) % 5;
      }
   }

   /** Starts a two-second delay. */
   private static void startDelay(final int index) {
      // drawOverlay counts this down by the frame time and then parks it at Long.MIN_VALUE; any
      // key press in handleInput sets it to zero.
      delayTimer = 2000L;
   }
}
