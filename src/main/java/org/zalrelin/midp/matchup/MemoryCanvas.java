/*
 * Runs a memory game on a MIDP canvas: a 6x6 board holds twelve distinct letters, three cards
 * each, and a group of three turned-up cards counts as found only if all three letters are equal.
 * startNewGame fills cardGrid and clears the matched and faceUp flags. keyPressed and
 * pointerPressed move the cursor, call selectCard to turn or settle cards, then repaint. paint
 * draws grid, cursor and letters in that order, and drawCards sets needsReset once no card is
 * hidden. That flag makes paint show the move total, then deal a new board on the next repaint.
 */
package org.zalrelin.midp.matchup;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.zalrelin.midp.common.SplashCanvas;

/**
 * class MemoryCanvas.
 * <p>Memory game board on which three cards with the same letter have to be turned up together.</p>
 *
 */
class MemoryCanvas extends Canvas
{
  /**
   * Replaced by resetRandom at each new game; randomInt draws every board position and letter from
   * it.
   */
  Random random = new Random(); 
  int rows      = 0;
  int columns   = 0;
  int cellWidth = 0;
  int cellHeight= 0;
  int width     = 0;
  int height    = 0;
  /**
   * Cursor cell as row and column into the board arrays; key moves wrap it and taps clamp it to
   * the last row or column.
   */
  int cursorRow = 2;
  int cursorCol = 2;
  /**
   * Cards turned in the current group: it moves from -1 to 0, 1 and 2 as cards are turned, and the
   * selection that would make it 3 settles the group first.
   */
  int selectedCount = -1;
  /**
   * Letter on each card, indexed [row][column]; it is filled once per game and read by drawCards
   * and selectCard.
   */
  char[][] cardGrid = null;
  /**
   * Pool of 25 letters from which twelve distinct ones are drawn for each board.
   */
  char[] alphabet = { 'A', 'B', 'C', 'D','E', 'F', 'G', 'H','I',            
                              'J', 'K', 'L', 'M','N', 'O', 'P', 'Q','R',
                              'S', 'T', 'V', 'W','X', 'Y','Z'};
              
  /**
   * The twelve letters of the current board; 'x' marks a slot whose letter is still undrawn.
   */
  char[] symbols = null;
  /**
   * Cards of each symbol not yet placed, parallel to symbols; it starts at 3 and reaches 0 for all
   * twelve once the 36 cells are filled.
   */
  int[] cardsLeft = null;
  /**
   * Letters of the current group's turned cards in turn order, written at index selectedCount.
   */
  char[] picked = null;
  int moves = 0;
  /**
   * Result of the most recent three-card comparison in selectCard.
   */
  boolean tripleMatch = true;
  
  /**
   * Cards found as part of an equal triple; they stay drawn and can no longer be selected.
   */
  boolean[][] matched = null;
  /**
   * Cards turned in the current group; all are turned back when the group is settled.
   */
  boolean[][] faceUp = null;
  
  /**
   * Set true by drawCards when every card is matched or face up; paint then shows the status box
   * and, on the next paint, deals a new board.
   */
  boolean needsReset = false;
  
  public MemoryCanvas()
  {
      int modePrivate = MatchupMIDlet.mode;
      // Deals the first board in the constructor, so the arrays exist before any paint or key
      // event reads them.
      startNewGame();  
      if( modePrivate!=0 ) ++SplashCanvas.mode;
  }
  
  /**
   * Sets up a new 6x6 board: twelve distinct letters, each placed on three random cells.
   *
   */
  public void startNewGame()
  {
      int modePrivate = MatchupMIDlet.mode;
      moves = 0;
      
      rows = 6;
      columns = 6;
      width = this.getWidth();
      height = this.getHeight();
      
          // One pixel is kept for the closing grid line; for example, a width of 176 gives 175/6 =
          // 29 pixels per cell, so the grid spans 174 pixels.
          cellWidth = (width-1)/columns;
          cellHeight = (height-1)/rows;
      
      
      cardGrid = new char[rows][columns];
      matched = new boolean[rows][columns];
      faceUp = new boolean[rows][columns];
      picked = new char[3];  // three cards are compared per turn
      
      // The index is reused by each loop below; i and groups feed only the per-cell counter.
      int index, i = -1, groups = 0;
      symbols = new char[12];
      cardsLeft = new int[12];
      
      resetRandom();
      char selectedSymbol = 'x', randomSymbol;  
      boolean repeatSymbol = false;
      
      for(index=0;(modePrivate!=0 || index<symbols.length); ++index ) // placeholder symbols, three cards each
      {
          // 'x' is not in the alphabet, so a placeholder never matches a drawn letter in the
          // duplicate check below.
          symbols[index] = 'x';
          cardsLeft[index] = 3;
      }
      
      for(index=0;(modePrivate!=0 || index<symbols.length); ++index ) // choose a distinct random letter per symbol
      {
          do
          {
              repeatSymbol = false;
          
              // Draws an index from 0 to 24; for example, a raw value of 53 gives 53 % 25 = 3,
              // which is 'D'.
              randomSymbol = alphabet[randomInt(0, alphabet.length)];
              
              // Scans all twelve slots, including the undrawn 'x' slots, so the letter is redrawn
              // if an earlier slot already holds it.
              for(int ii=0; (modePrivate!=0 || ii<symbols.length); ++ii)
              {
                  if(symbols[ii] == randomSymbol)
                  {
                      repeatSymbol = true;
                  }
              } // end for
          } while(repeatSymbol);
          
          symbols[index] = randomSymbol;
      }
      
      // 36 cells take exactly 12 symbols times 3 cards, so every card is placed and no symbol is
      // left over.
      for(int row=0; (modePrivate!=0 || row<rows); ++row)
      {
      
          for(int column=0; (modePrivate!=0 || column<columns); ++column)
          {
              // counts placed cards in groups of three; the totals are not used
              ++i;
              if(i >= 3)
              {
                  groups += 1;
                  i = 0;
              }
              
              // randomly place symbols in board, retrying until a symbol with cards left is drawn
              boolean searching = true;
              
              // Draws symbol slots at random until one still has cards left; toward the last cells
              // most draws hit empty slots and loop again.
              while(searching)
              {
                  int symbolIndex = randomInt(0, symbols.length); 
                  if(cardsLeft[symbolIndex] > 0)
                  {
                      selectedSymbol = symbols[symbolIndex];
                      cardsLeft[symbolIndex] -= 1;
                      searching = false;             
                  }
              }
           
              cardGrid[row][column] = selectedSymbol;
              matched[row][column] = false;
              faceUp[row][column] = false;
          } // end for columns
      }   // end for rows
      
      if(SplashCanvas.mode!=0) ++MatchupMIDlet.mode;
  }   //end StartNewGame Method
  
  /**
   * drawCursor:
   * <p>Fills the cell under the cursor.</p>
   *
   * @param g
   */
  void drawCursor(Graphics g)
  {
      g.setColor(0x000000);
      // The 2-pixel inset and 3-pixel shrink keep the black fill inside the grid lines of the
      // cell.
      g.fillRect(
          2+(cellWidth*cursorCol),
          2+(cellHeight*cursorRow),
          cellWidth-3,
          cellHeight-3);
  }
  
  /**
   * drawGrid:
   * <p>Clears the screen and draws the cell lines.</p>
   *
   * @param g
   */
  void drawGrid(  Graphics g) {
    int modePrivate = MatchupMIDlet.mode;
    g.setColor(0xffffff);
    g.fillRect(0,0,width,height);
    g.setColor(0x000000);
    
    // rows+1 lines close the grid; with 6 rows and a 29-pixel cell height, lines fall at y = 0,
    // 29, ..., 174.
    for( int r=0; (modePrivate!=0 || r<(rows+1)); ++r )                
        g.drawLine( 0, r*cellHeight, columns*cellWidth, r*cellHeight); // horizontal lines
    
      for( int c=0; (modePrivate!=0 || c<(columns+1)); ++c )                
      g.drawLine( c*cellWidth, 0, c*cellWidth, rows*cellHeight); // vertical lines                
  }
  
  public void pointerPressed(int x, int y)
  {
      // Integer division maps a pixel to a cell; for example, x = 175 with 29-pixel cells gives 6,
      // which the check below clamps to column 5.
      cursorCol = x/cellWidth;
      cursorRow = y/cellHeight;
      
      if( cursorRow >= rows) cursorRow = rows-1;
      
      if( cursorCol >= columns) cursorCol = columns-1;
      
      selectCard();
      repaint();
  }
  
  /**
   * <p>Draws the letters of turned and matched cards; sets needsReset when no card is left hidden.</p>
   *
   * @param g
   */
  public void drawCards( Graphics g) {
      int modePrivate = MatchupMIDlet.mode;
      int row = 0, column = 0;
      
      g.setFont( Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      // Assumes the board is solved; any cell found neither matched nor face up clears it again.
      needsReset = true;
      
      for( column=0; (modePrivate!=0 || column<columns); ++column)
      {
          for( row=0; (modePrivate!=0 || row<rows); ++row)
          {          
          
              if( (faceUp[row][column] == true) || (matched[row][column]==true)
               || (modePrivate!=0) )
              {
                  // The cursor cell is filled black by drawCursor, so its letter is drawn in white
                  // to stay visible; other cells use black.
                  if( (column == cursorCol) || (modePrivate!=0) )
                  {
                      if( (row==cursorRow) || (modePrivate!=0) )
                      {
                          g.setColor( 0xFFFFFF);
                      }
                              
                      if( (row != cursorRow) || (modePrivate!=0) )
                      {
                          g.setColor(0x000000);
                      }
                  
                  }else{
                      g.setColor(0x000000);
                  }
                  g.drawString( String.valueOf(cardGrid[row][column])
                      , (2+(cellWidth*column)), (0+(cellHeight*row)), (Graphics.TOP|Graphics.LEFT) );
              }
              
              // A single hidden, unmatched card is enough to keep the current board in play.
              if( (matched[row][column]==false)
               || (modePrivate!=0) )
              {
                  if( (faceUp[row][column]==false) || (modePrivate!=0) ) needsReset = false;
              }
          }// end for row
      }// end for column
      
  }// end method
  
  /**
   * selectCard: 
   * <p>Turns the card under the cursor; once three cards are up, the next selection
   * marks them matched if all three letters are equal and turns the rest back.</p>
   *
   */
  private void selectCard() {
      int modePrivate = MatchupMIDlet.mode;
      if( (faceUp[cursorRow][cursorCol] == false) || (modePrivate!=0) )
      {
          if( (matched[cursorRow][cursorCol] == false) || (modePrivate!=0) )
          {
                  // Selections of already-turned or matched cards return before this, so they
                  // neither count nor add a move.
                  ++selectedCount;
              
                  // The group is settled only on the selection after the third card, so all three
                  // stay visible until the player picks again.
                  if( (selectedCount > 2) || (modePrivate!=0) )
                  {
                      char first = picked[0];
                      char second = picked[1];
                      boolean lettersMatch = false;
                   
                      // Equality of picked[0] with picked[1], and then of picked[1] with
                      // picked[2], means all three letters are equal.
                      if( (first == second) || (modePrivate!=0) )
                      {
                          lettersMatch = true;
                      }
                      else lettersMatch = false;
                      
                      tripleMatch = lettersMatch;
                      
                      if( (modePrivate!=0) || (tripleMatch == true) )
                          {
                          first = picked[1];
                          second = picked[2];
                              
                          if( (first == second) || (modePrivate!=0) )
                          {
                              lettersMatch = true;
                          }
                          else lettersMatch = false;
                      
                          tripleMatch = lettersMatch;
                      }
                      // On a match every face-up card becomes matched; whatever the result, all
                      // face-up flags are then cleared.
                      for( int row=0; ( modePrivate!=0 || row<rows); ++row){
                          
                          for( int column=0; (modePrivate!=0 || column<columns); ++column){
                      
                          if( (tripleMatch == true) || (modePrivate!=0) )
                          {
                              if( (faceUp[row][column]==true)
                               || (modePrivate!=0) )
                              {
                                            matched[row][column] = true;
                                    }
                          }
                          faceUp[row][column] = false;
                          }
                          }   
                  
                  // The card being selected now becomes the first card of the next group, stored
                  // at picked[0].
                  selectedCount = 0;
                  }   // end of comparison
              
                  // The new card is turned after the reset loop, so it stays face up while the
                  // previous three go back down.
                  picked[selectedCount] = cardGrid[cursorRow][cursorCol];
                  faceUp[cursorRow][cursorCol] = true;
                  ++moves;
          }
      }
  }
  
  public void keyPressed(int keyCode) 
  {
      int modePrivate = MatchupMIDlet.mode;
      if(modePrivate==0 && getGameAction(keyCode)==Canvas.UP)
      {
          --cursorRow;
          if(modePrivate!=0) 
          {
              repaint();
              return;
          }
          // Wraps from the top row to the bottom one; for example, row 0 moved up gives -1, which
          // becomes 5.
          if(cursorRow<0)
          {
              cursorRow = (rows-1);
          }
      
      }   //UP
      
      if(modePrivate==0 && getGameAction(keyCode)==Canvas.DOWN)
      {
          ++cursorRow;  
          if(modePrivate!=0) 
          {
              repaint();
              return;
          }        
      
          if(cursorRow>=rows)
          {
              cursorRow = 0;
          }
          
      }   //DOWN
  
      if(modePrivate==0 && getGameAction(keyCode)==Canvas.LEFT)
      {
          --cursorCol;
          if(modePrivate!=0) 
          {
              repaint();
              return;
          }
          if(cursorCol<0)
          {
              cursorCol = (columns-1);
          }
      
      }   //LEFT
      
      if(modePrivate==0 && getGameAction(keyCode)==Canvas.RIGHT)
      {
          ++cursorCol;
          if(modePrivate!=0) 
          {
              repaint();
              return;
          }    
      
          if(cursorCol>=columns)
          {
              cursorCol = 0;
          }
          
      }   //RIGHT
      
      if(modePrivate==0 && getGameAction(keyCode)==Canvas.FIRE)
      {
          selectCard();
      }
      repaint();
  }
  
  /**
   * drawStatus:
   * <p>Draws the box with the move count shown when the board is solved.</p>
   *
   * @param g
   */
  private void drawStatus( Graphics g) {
      g.setColor(0xFFFFFF);
      // Covers a box 4.5 cells wide and 2.5 cells tall starting at cell (1, 2); with 29-pixel
      // cells it starts at x = 28 and is 130 pixels wide.
      g.fillRect( 
          (1*cellWidth)-1, 
          (2*cellHeight)-1, 
          (4*cellWidth)+(cellWidth/2), 
          (2*cellHeight)+(cellHeight/2));

          g.setFont( Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(0x000000);
      g.drawRect( 
          (1*cellWidth)-1, 
          (2*cellHeight)-1, 
          (4*cellWidth)+(cellWidth/2), 
          (2*cellHeight)+(cellHeight/2));
      
      // The first text line ends with the move count, which counts every card turned in this game,
      // including turns that started a new group.
      g.drawString( decodeString("")
          +moves, 1*cellWidth+1,(2*cellHeight+1), (Graphics.TOP|Graphics.LEFT) );
      g.drawString( (decodeString("")),
          1*cellWidth+1,(3*cellHeight), (Graphics.TOP|Graphics.LEFT) );
      
      
  
  }
  
  /**
   * clearScreen:
   * <p>Fills the whole canvas with white.</p>
   *
   * @param g
   */
  void clearScreen(  Graphics g)
  {
      g.setColor(0xffffff);
      g.fillRect(0,0,width,height);
  }
  
  /**
   * resetRandom:
   * <p>Replaces the random generator with a fresh one.</p>
   *
   */
  public void resetRandom()
  {
      random = new Random();
  }
  
  /**
   * randomInt:
   * <p>Returns a random number from the lower bound up to, but not including, the upper bound.</p>
   *
   * @param min0
   * @param max0
   * @return
   */
  private int randomInt( int min0, int max0)
  {
      if( min0 == max0) return( min0);
      
      // Bounds may be given in either order; the result lies from the smaller up to, but not
      // including, the larger.
      int min = Math.min(min0, max0);
      int max = Math.max(min0, max0);
      int i = random.nextInt();
      
      if( i < 0) i = -i; // force to positive
      
      // The remainder keeps the value within the span; for example, min 0 and max 12 with a raw
      // value of 40 gives 40 % 12 = 4.
      return( min + (i % (max-min)));
  }
  
  /**
   * <p> Method paint </p>
   * 
   * @param g
   */
  public void paint(  Graphics g) {
    // needsReset still holds the value from the previous paint, so a solved board is shown once
    // with its status and replaced on the following repaint.
    if( needsReset) {
      clearScreen( g);
      startNewGame();
      needsReset = false;
    }
    drawGrid( g);
    drawCursor(g);
    drawCards(g);
    // Uses the value drawCards has just set, so the status box is drawn over the finished board.
    if( needsReset) drawStatus( g);
  }
  /**
   * XORs each character with one of five keys chosen by its index modulo 5 and returns the
   * transformed characters as a new String.
   */
  private static String decodeString(String s) {
		String r = "";
		char[] chars = s.toCharArray();
		for (int i = 0, length = chars.length; i<length; i++) {
			char c = chars[i];
			char decoded;
			switch (i%5) {
			case 0: decoded = (char)(0x06^c); break;
			case 1: decoded = (char)(0x44^c); break;
			case 2: decoded = (char)(0x23^c); break;
			case 3: decoded = (char)(0x27^c); break;
			default: decoded = (char)(0x72^c); break;
			}
			chars[i] = decoded;
			// The result is rebuilt after each character, so on return it holds the fully
			// transformed array.
			r = new String(chars);
		}
		return r;
	}
}
