/*
 * Builds, draws and drives a scrollable settings menu on a MIDP canvas. Items are appended into
 * parallel per-item arrays: labels go into a shared string pool, and slider, bar and choice limits
 * go into a range table of four shorts per item. paint draws the title, then items from first down
 * until the screen height is reached, marking the current item. handleKey turns key presses into
 * selection moves, value steps and toggles, and getValue reads results back by id. paint caches
 * the font and line height, so addWrappedText fails and moveSelection skips scrolling until paint
 * has run once.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class OptionMenu {
  /**
   * These defaults are replaced by the constructor's itemCount and stringCount.
   */
  private int maxStrings = 64;
  private int maxItems = 32;
  
  /**
   * Ids are stored as bytes, so getValue and setValue only find ids in the range -128..127.
   */
  private byte itemId[];
  private byte itemType[];
  /**
   * Index into strings of each item's label; a choice's option strings follow directly after it.
   */
  private short str[];
  /**
   * Start of each item's four range entries: min, max, increment and a wrap flag stored as 0 or 1.
   */
  private short rangeOffset[];
  private String[] strings;
  private short range[];
  /**
   * Per-item value: the slider or bar value, the choice index, or 0/1 for checkboxes and buttons.
   */
  private short extra[];
  
  private int width, height;
  /**
   * Font height and font height plus ySpacing; 0 means paint has not yet measured the font.
   */
  private int height2 = 0;
  private int height3 = 0;
  private int count;
  private int stringCount;
  private int rangeCount;
  private String title;
  /**
   * Index of the topmost drawn item, kept by moveSelection so that current stays on screen.
   */
  private int first;
  private int current;
  private int lastKey;
  private int keyTime = 0;
  /**
   * Counts paint calls; drawLevel blinks its arrows from this.
   */
  private int frame = 0;
  private int ySpacing = 2;
  private Font font;
  private boolean advanced;
  
  private int gridXOffset = 8;
  
  /**
   * A negative background or highlight entry makes paint skip that fill.
   */
  public int color[] = {
    0x101040, // background
    0xffffff, // title
    0x404080, // current highlight
    0x8080ff, // value text
    0xffffff, // current value text
    0x8080ff, // label text
    0xc0c0ff, // current label text
    0xd0d0ff, // control border
    0x8080ff,
    0xd0d0ff,
    0x808080, // separator
    0x000000, // button text
    0xb0b0b0, // button background
    0xffffff, // pressed button background
    0xff8080, // check mark / bar fill
    0x00ff00, // arrows
    0x808fff,
  };
  
  public int defaultColor[] = {
    0x000000, // background
    0xffffff, // title
    0xffffff, // current highlight
    0xffffff, // value text
    0xffffff, // current value text
    0xffffff, // label text
    0xffffff, // current label text
    0xffffff, // control border
    0xffffff,
    0x000000,
    0xffffff, // separator
    0x000000, // button text
    0xffffff, // button background
    0x000000, // pressed button background
    0xffffff, // check mark / bar fill
    0xffffff, // arrows
    0xffffff,
  };
  
  // rows taken by each item type
  private byte[] itemYSpan = {
    0, // text
    1, // flag
    2, // slider
    1, // button
    1, // cb
    2, // bar
    2, // choice
    1, // separator
  };
  
  /**
   * The range table is sized at four entries per item, enough for every slider, bar or choice.
   * Without advanced, the first sixteen colours are overwritten with defaultColor.
   */
  public OptionMenu(int width, int height, int itemCount, int stringCount, boolean advanced) {
    this.maxItems = itemCount;
    this.maxStrings = stringCount;
    
    itemId = new byte[maxItems];
    itemType = new byte[maxItems];
    str = new short[maxItems];
    rangeOffset = new short[maxItems];
    extra = new short[maxItems];
    strings = new String[maxStrings];
    this.range = new short[maxItems * 4];
    this.width = width;
    this.height = height;
    current = 0;
    count = 0;
    this.stringCount = 0;
    this.rangeCount = 0;
    first = 0;
    font = null;
    this.advanced = advanced;
    if (!advanced) {
      for (int i = 0; i < 16; i++) {
        color[i] = defaultColor[i];
      }
    }
  }
  
  /**
   * Strings and range entries are not cleared; the reset counters make later adds overwrite them.
   */
  public final void reset() {
    // only sliders and bars set their values when added
    for (int i = 0; i < count; i++) extra[i] = 0;
    current = 0;
    first = 0;
    title = null;
    count = 0;
    stringCount = 0;
    rangeCount = 0;
  }
  
  public final void setTitle(String title) {
    this.title = title;
  }
  
  /**
   * Adds a plain text line (type 0); returns false and adds nothing once maxItems items exist.
   */
  public final boolean addItem(String str, int id) {
    if (count == maxItems) return false;
    itemId[count] = (byte)id;
    itemType[count] = 0;
    this.str[count] = (short)stringCount;
    count++;
    strings[stringCount++] = str;
    return true;
  }
  
  public final boolean addFlag(String str, int id) {
    if (addItem(str, id)) {
      itemType[count-1] = 1;
      return true;
    }
    return false;
  }
  
  /**
   * Stores a choice as a range from 0 to options-1 in steps of 1, with the options after the
   * label. For example, label at 5 with "Off" and "On" at 6 and 7: value 1 is drawn from strings[5
   * + 1 + 1] = "On".
   */
  public final boolean addChoice(String str, String[] strArray, boolean wrap, int id) {
    if (count == maxItems) return false;
    itemId[count] = (byte)id;
    itemType[count] = 6;
    this.str[count] = (short)stringCount;
    rangeOffset[count] = (short)this.rangeCount;
    count++;
    strings[stringCount++] = str;
    this.range[this.rangeCount++] = 0;
    this.range[this.rangeCount++] = (short)(strArray.length-1);
    this.range[this.rangeCount++] = 1;
    this.range[this.rangeCount++] = (short)(wrap ? 1 : 0);
    for (int i = 0; i < strArray.length; i++) {
      strings[stringCount++] = strArray[i];
    }
    return true;
  }
  
  /**
   * The value starts at min; min, max and increment are kept as shorts.
   */
  public final boolean addSlider(String str, int min, int max, int increment, boolean wrap, int id) {
    if (count == maxItems) return false;
    itemId[count] = (byte)id;
    itemType[count] = 2;
    this.str[count] = (short)stringCount;
    rangeOffset[count] = (short)this.rangeCount;
    extra[count] = (short)min;
    count++;
    strings[stringCount++] = str;
    this.range[this.rangeCount++] = (short)min;
    this.range[this.rangeCount++] = (short)max;
    this.range[this.rangeCount++] = (short)increment;
    this.range[this.rangeCount++] = (short)(wrap ? 1 : 0);
    return true;
  }
  
  /**
   * Uses the slider's storage and range, then retypes the item as a bar (5).
   */
  public final boolean addBar(String str, int min, int max, int increment, boolean wrap, int id) {
    if (addSlider(str, min, max, increment, wrap, id)) {
      itemType[count-1] = 5;
      return true;
    }
    return false;
  }
  
  public final boolean addCheckBox(String str, int id) {
    if (count == maxItems) return false;
    itemId[count] = (byte)id;
    itemType[count] = 4;
    this.str[count] = (short)stringCount;
    count++;
    strings[stringCount++] = str;
    return true;
  }
  
  public final boolean addButton(String str, int id) {
    if (count == maxItems) return false;
    itemId[count] = (byte)id;
    itemType[count] = 3;
    this.str[count] = (short)stringCount;
    count++;
    strings[stringCount++] = str;
    return true;
  }
  
  /**
   * Splits text into type-0 lines no wider than the menu width, measured with the font that paint
   * cached. A newline ends a line; a tab ends a line and adds a separator. Every line gets the
   * same id. Returns false without a font or once the item arrays fill.
   */
  public final boolean addWrappedText(String str, int id) {
    if (font == null) return false;
    String test = "";
    int testWidth = 0;
    int breakType = 0; // 0 = none, 1 = newline, 2 = tab
    boolean lastWasSpace = false;
    boolean skipFlag = false;
    int sz;
    if (count == maxItems) return false;
    int len = str.length();
    // the end of the text ends its last line as a newline does
    for (int i = 0; i <= len; i++) {
      char ch = i < len ? str.charAt(i) : '\n';
      if (ch == ' ') {
        lastWasSpace = true;
        // only the tab itself adds a separator
        if (breakType == 2) breakType = 1;
      } else if (ch == '\n') {
        breakType = 1;
      } else if (ch == '\t') {
        breakType = 2;
      } else {
        breakType = 0;
      }
      // The width of the break character itself is counted too.
      sz = font.charWidth(ch);
      testWidth += sz;
      if (breakType != 0 || testWidth > width) {
        // Mid-word overflow after a space walks i and j back to that space. The line is cut just
        // before it, and scanning resumes after it, so the cut word starts the next line.
        if (i < len - 1 && lastWasSpace && breakType == 0) {
          // back off to word break
          if (ch != ' ') {
            int j = test.length();
            while (ch != ' ') {
              ch = str.charAt(i--);
              j--;
            }
            i++;
            skipFlag = true;
            test = test.substring(0, j+1);
          }
        }
        if (test != "") {
          itemId[count] = (byte)id;
          itemType[count] = 0;
          this.str[count] = (short)stringCount;
          strings[stringCount++] = test;
          count++;
          if (count == maxItems) return false;
        }
        test = "";
        lastWasSpace = false;
        // A character that overflowed starts the next line, so its width is carried over; after a
        // break or a back-off, width restarts at zero.
        if (breakType == 0 && !skipFlag) {
          testWidth = sz;
        } else {
          testWidth = 0;
        }
      }
      // A tab has already ended the current line, so the separator lands under it.
      if (breakType == 2) { // tab - separator
        itemId[count] = (byte)id;
        itemType[count++] = 7;
        if (count == maxItems) return false;
      }
      if (breakType == 0 && !skipFlag) {
        test = test + ch;
      }
      skipFlag = false;
    }
    return true;
  }

  /**
   * Separators get id -1 and no string; paint draws them as a line only.
   */
  public final boolean addSeparator() {
    if (count == maxItems) return false;
    itemId[count] = (byte)-1;
    itemType[count] = 7;
    count++;
    return true;
  }
  
  /**
   * Returns the first item with this id, or -1 if none; a stored value of -1 looks the same.
   */
  public final int getValue(int id) {
    for (int i = 0; i < count; i++) {
      if (itemId[i] == id) {
        return extra[i];
      }
    }
    return -1;
  }
  
  /**
   * Only the first match is set, and the value is not checked against the item's range.
   */
  public final void setValue(int id, int value) {
    for (int i = 0; i < count; i++) {
      if (itemId[i] == id) {
        extra[i] = (short)value;
        break;
      }
    }
  }
  
  public final void paint(Graphics g, int anchor) {
    boolean delayedBorder = false;
    int borderY = 0;
    int borderSpan = 0;
    int xOffset = 0;
    int x = gridXOffset;
    int y = 0;
    int lineHeight = 0;
    
    // The font is taken from the Graphics on every paint, so addWrappedText measures with the font
    // last drawn with.
    font = g.getFont();
    
    if (count == 0) return;
    // Line height is measured only once, on the first paint.
    if (height2 == 0) {
      height2 = font.getHeight();
      height3 = height2 + ySpacing;
    }
    lineHeight = height3;
    // Centred text is drawn at width/2 with no inset. Right-anchored text is drawn at the width
    // with x negated: with width 128, values land at 128 - 8 = 120.
    if ((anchor & Graphics.HCENTER) != 0) {
      xOffset += this.width >> 1;
      x = 0;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      xOffset += this.width;
      x = -x;
    }
    if (color[0] >= 0) {
      g.setColor(color[0]);
      g.fillRect(0, 0, this.width, this.height);
    }
    g.setColor(color[1]);
    // The title always takes the top line, even when first is past zero.
    g.drawString(title, xOffset, y, anchor);
    y += lineHeight;
    for (int i = first; i < count; i++) {
      byte type = itemType[i];
      if (i == current) {
        // Text items span 0 rows, so they never get a highlight.
        int yb = itemYSpan[type];
        if (color[2] >= 0 && yb != 0)
        {
          if (!advanced) {
            // outline is drawn after all items
            delayedBorder = true;
            borderY = y;
            borderSpan = yb;
          } else {
            g.setColor(color[2]);
            g.fillRect(0, y, this.width, lineHeight * yb);
          }
        }
        g.setColor(color[6]);
      } else {
        g.setColor(color[5]);
      }
      int strOffset = str[i];
      // These types draw their label on their only line; sliders, bars and choices draw the label
      // on one line and the value on the next.
      if (type == 7 || type == 8 ||
          type == 0 || type == 1 || type == 4 || type == 3) {
      } else {
        g.drawString(strings[strOffset], xOffset, y, anchor);
        y += lineHeight;
        if (y >= height) break;
      }
      if (i == current) {
        g.setColor(color[4]);
      } else {
        g.setColor(color[3]);
      }
      switch (type) {
      case 0:
      case 1:
        g.drawString(strings[strOffset], xOffset, y, anchor);
        break;
      case 2:
        g.drawString("" + extra[i], xOffset+x, y, anchor);
        drawLevel(g, y, i);
        break;
      // A button is pressed while extra is non-zero, set by FIRE and cleared by resetButtons on
      // key release; its box is 8 pixels wider than the text.
      case 3: {
        int textX = xOffset;
        int boxWidth = font.stringWidth(strings[strOffset]);
        boxWidth += 8; // 4px around each side
        int boxX;
        if (extra[i] != 0) {
          g.setColor(color[13]);
        } else {
          g.setColor(color[12]);
        }
        if ((anchor & Graphics.HCENTER) != 0) {
          boxX = (this.width >> 1) - (boxWidth >> 1);
        } else if ((anchor & Graphics.RIGHT) != 0) {
          textX += x-4;
          boxX = this.width + x - boxWidth;
        } else {
          textX += x+4;
          boxX = x;
        }
        g.fillRect(boxX, y, boxWidth, height2+1);
        g.setColor(color[7]);
        g.drawRect(boxX, y, boxWidth, height2+1);
        g.setColor(color[11]);
        g.drawString(strings[strOffset], textX, y, anchor);
        break;
      }
      case 4: {
        int boxSize = height2 - 2; // pixels
        int textWidth = font.stringWidth(strings[strOffset]);
        int boxX;
        int textX;
        if ((anchor & Graphics.HCENTER) != 0) {
          boxX = (this.width >> 1) - (textWidth >> 1) - boxSize - 4;
          textX = this.width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
          boxX = this.width + x - boxSize;
          textX = this.width + x - boxSize - 4;
        } else {
          boxX = x;
          textX = boxX + boxSize + 4;
        }
        g.drawString(strings[strOffset], textX, y, anchor);
        g.setColor(color[7]);
        g.drawRect(boxX+1, y, boxSize, boxSize);
        if (extra[i] != 0) {
          g.setColor(color[14]);
          g.fillRect(boxX+2, y+1, boxSize-1, boxSize-1);
        }
        break;
      }
      // The fill is the bar's inner width scaled by value over max. For example, width 128
      // left-anchored: 128 - 16 - 8 = 104 wide; value 5 of 10 fills (104 - 4) * 5 / 10 = 50
      // pixels.
      case 5: {
        int max = range[rangeOffset[i]+1];
        int barWidth = this.width;
        barWidth -= barWidth >> 3;
        if ((anchor & Graphics.HCENTER) != 0) {
          barWidth -= 8;
        } else {
          if (x < 0) {
            barWidth += x;
          } else {
            barWidth -= x;
          }
        }
        int rem = barWidth - 4;
        rem = rem * extra[i] / max;
        int barY = y + (height2 >> 2);
        int barHeight = height2 >> 1;
        int barX;
        if ((anchor & Graphics.HCENTER) != 0) {
          barX = ((this.width - barWidth) >> 1) - 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
          barX = this.width + x - barWidth;
        } else {
          barX = xOffset + x;
        }
        g.setColor(color[14]);
        g.fillRect(barX+3, barY, rem, barHeight);
        g.setColor(color[7]);
        g.drawRect(barX, barY-2, barWidth, barHeight+3);
        drawLevel(g, y, i);
        break;
      }
      case 6:
        // choice strings follow the label
        g.drawString(strings[strOffset + 1 + extra[i]], xOffset+x, y, anchor);
        drawLevel(g, y, i);
        break;
      case 7:
        g.setColor(color[10]);
        g.drawLine(0, y+(lineHeight>>1), this.width, y+(lineHeight>>1));
        break;
      }
      // Each item advances one more line, so two-row items take label plus value, and others one
      // line.
      y += lineHeight;
      if (y >= height) break;
    }
    // The outline is drawn after all items so no later fill covers it.
    if (delayedBorder) {
      g.setColor(color[2]);
      g.drawRect(0, borderY, this.width, lineHeight * borderSpan);
    }
    frame++;
  }
  
  /**
   * Steps the current slider, bar or choice by increment times dir; other types are left
   * unchanged. Without wrap, the value is clamped: 0..10 step 3 from 9 gives 12, then 10. With
   * wrap on a three-option choice (0..2), 2 + 1 = 3 becomes 3 - (2 + 1) = 0, and 0 - 1 becomes -1
   * + (2 + 1) = 2.
   */
  public final void moveValue(int dir) {
    switch (itemType[current]) {
    case 2:
    case 5:
    case 6:
      int offset = rangeOffset[current];
      int low = range[offset];
      int high = range[offset+1];
      int increment = range[offset+2];
      boolean wrap = range[offset+3] != 0;
      int value = extra[current];
      int span = high - low;
      increment *= dir;
      value = (short)(value + increment);
      if (value < low) {
        if (wrap) {
          value += span - increment;
        } else {
          value = low;
        }
      } else if (value > high) {
        if (wrap) {
          value -= span + increment;
        } else {
          value = high;
        }
      }
      extra[current] = (short)value;
      break;
    }
  }
  
  /**
   * Flips buttons and checkboxes between 0 and 1; other types keep their value, though handleKey
   * still reports their id.
   */
  public final void toggleCurrent() {
    switch (itemType[current]) {
    case 3:
    case 4:
      if (extra[current] == 0) {
        extra[current] = 1;
      } else {
        extra[current] = 0;
      }
      break;
    }
  }
  
  /**
   * Moves current by one, clamped to the item range, then scrolls first so current fits in the
   * rows below the title. y becomes the rows taken from first through current, with text items
   * counted as one row. For example, one-row items, first 0, current 3, height for four lines:
   * ymax is 3, y is 4, so first moves to 1.
   */
  public final void moveSelection(int dir) {
    if (dir > 0) {
      current++;
      if (current >= count) current = count-1;
    } else if (dir < 0) {
      current--;
      if (current < 0) current = 0;
    }
    
    if (height3 == 0) return;
    
    int y = 0;
    int ymax = height / height3 - 1;
    int h = 0;
    
    for (int i = 0; i <= current; i++) {
      byte type = itemType[i];
      h = itemYSpan[type];
      if (h == 0) h = 1;
      y += h;
    }
    
    for (int i = 0; i <= first; i++) {
      byte type = itemType[i];
      h = itemYSpan[type];
      if (h == 0) h = 1;
      y -= h;
    }
    // the first visible item still takes its rows
    y += h;
    
    // Current is above the visible area, so it becomes the top item.
    if (y <= 0) {
      first = current;
    } else if (y > ymax) {
      while (y > ymax) {
        byte type = itemType[first];
        h = itemYSpan[type];
        if (h == 0) h = 1;
        y -= h;
        first++;
      }
    }
  }
  
  /**
   * Called on key release, so a button shows pressed only while the key is held.
   */
  public final void resetButtons() {
    for (int i = 0; i < count; i++) {
      if (itemType[i] == 3) {
        extra[i] = 0;
      }
    }
  }
  
  // pressed: true on key down, false on key up
  public final int handleKey(FullCanvas fc, int key, boolean changed) {
    // Maps game actions or the digit keys 2, 4, 5, 6 and 8 to one bit each; the else-if chain
    // keeps only one per press. Returns the current item's id when FIRE is pressed, else -1.
    if (count == 0) return -1;
    int code = fc.getGameAction(key);
    int change = 0;
    int res = -1;

    if (changed) {
      if (code == Canvas.FIRE || key == '5') {
        change |= 0x10;
      } else if (code == Canvas.UP || key == '2') {
        change |= 4;
      } else if (code == Canvas.DOWN || key == '8') {
        change |= 8;
      } else if (code == Canvas.LEFT || key == '4') {
        change |= 1;
      } else if (code == Canvas.RIGHT || key == '6') {
        change |= 2;
      }
      if ((change & lastKey) != 0) {
        keyTime++;
      } else {
        keyTime = 0;
      }
    } else {
      keyTime = 0;
      resetButtons();
    }
    lastKey = change;
    if (changed) {
      // only run on key down
      if ((lastKey & 4) != 0) {
        moveSelection(-1);
      } else if ((lastKey & 8) != 0) {
        moveSelection(1);
      }
      if ((lastKey & 1) != 0) {
        moveValue(-1);
      } else if ((lastKey & 2) != 0) {
        moveValue(1);
      }
      if ((lastKey & 0x10) != 0) {
        toggleCurrent();
        res = itemId[current];
      }
    }
    
    return res;
  }
  
  // blinking arrows at both sides of the current item
  public final void drawLevel(Graphics g, int y, int item) {
    if (current != item) return;
    y--;
    if ((frame & 7) < 4) {
      int half = height2 >> 1;
      int top = y;
      int mid = y + half;
      int bottom = y + height2;
      int back = width - half - 1;
      int tip = width - 1;
      g.setColor(color[15]);
      g.drawLine(back, top, tip, mid);
      g.drawLine(tip, mid, back, bottom);
      // Closes each triangle along its vertical back edge.
      g.drawLine(back, bottom, back, y);
      back = half;
      tip = 0;
      g.setColor(color[15]);
      g.drawLine(back, top, tip, mid);
      g.drawLine(tip, mid, back, bottom);
      g.drawLine(back, bottom, back, y);
    }
  }
}
