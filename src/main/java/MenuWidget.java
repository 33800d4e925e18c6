/*
 * Lays out and draws a scrolling menu of typed items on a MIDP Graphics, and turns key bit masks
 * into cursor moves and value changes. Each add method appends one item to parallel per-item
 * arrays. It puts the item's strings in a shared text pool and, for sliders, progress bars and
 * option groups, four range entries in extraData; reset empties these pools for reuse. paint draws
 * the title and then the items from topIndex down until the height is used, while handleInput
 * moves the cursor, adjusts or toggles the value of the item under it and returns its id on
 * select. paint must run once before addWrappedText can work, since it records the font, and
 * before moveCursor can scroll, since it caches the line height; wrapping and scrolling both read
 * the width and height given to setSize.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Capacity is fixed at construction: the item arrays hold maxItems entries, the text pool
 * maxEntries strings, and extraData four shorts per item.
 */
public final class MenuWidget {
	
	/**
	 * Defaults only; the constructor replaces both limits with its arguments before sizing any
	 * array.
	 */
	private int maxEntries =  64; // capacity of the text pool
	private int maxItems 	 =  32; // maximum number of items
		
	/**
	 * Palette in 0xRRGGBB, indexed by the numbers in the comments. It is kept as given when the
	 * constructor's paletteLocked is true; otherwise entries 0 to 15 are overwritten from
	 * defaultColors and entry 16 keeps its value here. paint skips the background fill when entry
	 * 0 is negative and the highlight when entry 2 is negative.
	 */
	public int colors[] = { 
							0x101040, // background 0
							0xFFFFFF, // title text 1
							0x404080, // highlight rect 2
							0x8080FF, // item values 3
							0xFFFFFF, // active scroll arrow 4
							0x8080FF, // item headings 5
							0xC0C0FF, // focused item headings 6
							0xD0D0FF, // border 7
							0x8080FF, // button 8
							0xD0D0FF, // focused button 9
							0x808080, // divider line color 10
							0x000000, // button text 11
							0xB0B0B0, // normal button 12
							0xFFFFFF, // pressed button 13
							0xFF8080, // checkbox and progress fill 14
							0x00FF00, // caret and scroll arrows 15
							0x808FFF  // scrollbar color 16
						   };
	/**
	 * Monochrome palette that the constructor copies into colors when the palette is not locked;
	 * the indices match colors.
	 */
	public int defaultColors[] = { 
							0x000000, // background 0
							0xFFFFFF, // title text 1
							0xFFFFFF, // highlight rect 2
							0xFFFFFF, // item values 3
							0xFFFFFF, // active scroll arrow 4
							0xFFFFFF, // item headings 5
							0xFFFFFF, // focused item headings 6
							0xFFFFFF, // border 7 
						    0xFFFFFF, // button 8
							0x000000, // focused button 9
							0xFFFFFF, // divider line color 10
							0x000000, // button text 11
							0xFFFFFF, // normal button 12
							0x000000, // pressed button 13
							0xFFFFFF, // checkbox and progress fill 14
							0xFFFFFF, // caret and scroll arrows 15
							0xFFFFFF  // scrollbar 16
						   };
	
		
	/**
	 * Line counts per item type, held in typeSpans. paint highlights only items with a nonzero
	 * span and draws a separate heading line for slider, progress and option group items, the
	 * three double types. moveCursor counts a zero span as one line, because paint still gives
	 * such items a row.
	 */
	private final static byte SPACE_SNGLNEMPTY = 0; // one line, never highlighted
	private final static byte SPACE_SINGLE = 1; // one line
	private final static byte SPACE_DOUBLE = 2; // heading line plus value line
	
	/// CONFIGURATION, CONSTANTS, AND OTHER INTERNAL
	private byte[] typeSpans = { 
								  SPACE_SNGLNEMPTY, // text
								  SPACE_SINGLE, // selectable
								  SPACE_DOUBLE, // slider
								  SPACE_SINGLE, // action button
								  SPACE_SINGLE, // checkbox
								  SPACE_DOUBLE, // progress bar
								  SPACE_DOUBLE, // options group
								  SPACE_SINGLE // separator
								};
	
	/**
	 * Per-item arrays, all indexed by item position from 0 to itemCount-1. The id is cast to byte,
	 * so an id outside -128..127 wraps, and a later lookup with the original int will not find it.
	 */
	private byte[] itemIds;
	private byte[] itemTypes;
	/**
	 * Position in texts of the item's first string; an option group's options follow its heading
	 * there in order.
	 */
	private short[] itemTextIndex;
	/**
	 * Start of the item's four extraData entries (lowest, highest, step, cycle flag); only slider,
	 * progress and option group items set it.
	 */
	private short[] itemDataIndex;
	private String[] texts;
	/**
	 * Sized at four entries per item, so the range data fits even if every item is a slider.
	 */
	private short[] extraData;
	/**
	 * Current value: the number for sliders and progress bars, the option index for option groups,
	 * and 0 or 1 for checkboxes and buttons.
	 */
	private short[] itemValues;

	private int width;
	private int height;
	
	/**
	 * Both stay 0 until the first paint with items. fontHeight is then cached and never refreshed,
	 * and lineHeight adds lineGap to it.
	 */
	private int lineHeight   = 0;
	private int fontHeight = 0;

	/**
	 * Next free slot in the item arrays; every add compares it with maxItems before writing.
	 */
	private int itemCount;
	/**
	 * Next free slots in texts and extraData. Only maxItems is checked, so these pools depend on
	 * the sizes given to the constructor.
	 */
	private int textCount, extraCount;
	
	/**
	 * Drawn on the first line over the gradient on each paint; reset sets it to null.
	 */
	public String title;

	private int topIndex;         // index into item data arrays of the first shown item
	private int cursor;          // index into item data arrays for currently selected item

	private int blinkTick      = 0;   // counter for blinking effects
	private int lineGap      = 2;    // space between lines
	private int indent = 8;              // indent from left side

	// arrows
	private short scrollOffset = 0;

	/**
	 * Copied from the Graphics on every paint, even one with no items; addWrappedText returns
	 * false while it is null.
	 */
	private Font font;

	/**
	 * When true, the constructor keeps the colors as given, and the cursor item gets a pulsing
	 * gradient instead of an outline.
	 */
	private boolean paletteLocked;
	/**
	 * pulsePhase bounces between 32767 and 65535 in steps of pulseStep, one step per paint, and
	 * feeds the locked highlight gradient.
	 */
	private int pulsePhase, pulseStep;
	
	// repeat
	private int repeatCount = 0;

	///////////////////////////////////////////////////////////////////////

	public MenuWidget( int maxItems, int maxEntries, boolean paletteLocked )
    {
        // The arguments replace the field defaults before any array is sized from them.
        this.maxItems 				= maxItems;
        this.maxEntries 			= maxEntries;

        itemIds 					= new byte[ this.maxItems ];
        itemTypes     				= new byte[ this.maxItems ];
        itemTextIndex    			= new short[ this.maxItems ];
        itemDataIndex  				= new short[ this.maxItems ];
        itemValues    	 			= new short[ this.maxItems ];
        
        texts    	 				= new String[ this.maxEntries ];
        // Four range entries per item, independent of maxEntries.
        extraData  				    = new short[ this.maxItems * 4 ];
        
        cursor 				= 0;
        itemCount 				= 0;
        textCount   				= 0;
        extraCount 				= 0;
        topIndex 			= 0;
       
        // Left null until paint supplies the font of its Graphics.
        font = null;
        
        this.paletteLocked = paletteLocked;
        // The pulse starts at its low bound and climbs by 1024 per paint.
        this.pulsePhase = 32767;
        this.pulseStep = 1024;
        
        if ( !this.paletteLocked )
        {
        	// Only entries 0 to 15 are copied; colors[16], the scrollbar entry, keeps its initial
        	// value.
        	for ( int i = 0; i < 16; i++)
        	{
        		colors[ i ] = defaultColors[ i ];
        	}
        }
    }


	/**
	 * Counters reset and item values clear, as only sliders and progress bars set theirs when
	 * added; other old array entries are overwritten by later adds, and fontHeight stays cached.
	 */
	public final void reset()
	{
		// Runs before itemCount is cleared, since itemCount bounds the loop.
		for ( int i = 0; i < itemCount; i++ )
			itemValues[ i ] = 0;
		cursor 			= 0;
		topIndex    = 0;
		title 	   = null;
		itemCount 	  = 0;
		textCount   = 0;
		extraCount = 0;
    }
    
    /**
     * The width drives wrapping in addWrappedText and all horizontal layout. The height limits how
     * many lines paint draws and how far moveCursor lets the cursor go before scrolling.
     */
    public final void setSize( int width, int height )
    {
        this.width 	= width;
        this.height 	 = height;
    }

    ///// ADD NEW ITEMS /////
    
    private boolean appendText( String text, int id )
    {
        // Shared by addSelectable: writes a text item and its string, but leaves itemDataIndex and
        // itemValues as they were. Only maxItems is checked, not the text pool.
        if ( itemCount == maxItems )
            return false;
        itemIds[ itemCount ] = (byte)id;
        itemTypes[ itemCount ] = (byte) ITEM_ID_TEXT;
        itemTextIndex[ itemCount ] = (short)textCount;
        itemCount++;
        texts[ textCount++ ] = text;
		return true;
    }
    
    public final boolean addSelectable( String text, int id )
    {
    	if ( appendText( text, id ) )
    	{
            // Retypes the item appendText just added, which sits at itemCount-1.
            itemTypes[ itemCount - 1 ] = (byte) ITEM_ID_SELECTABLE;
            return true;
    	}
    	return false;
    }

    public final boolean addOptionGroup( String heading, String options[], boolean cyclic, int id )
    {
    	// Only the item count is checked. maxEntries must cover the heading plus every option in
    	// texts, or the store throws ArrayIndexOutOfBoundsException. Three options use 4 text
    	// entries.
    	if ( itemCount == maxItems )
    		return false;
    	itemIds[ itemCount ] = (byte)id;
    	itemTypes[ itemCount ] = (byte)ITEM_ID_OPTIONGROUP;
    	itemTextIndex[ itemCount ] = (short)textCount;
    	// itemValues is left alone. It is 0 after construction or reset, so the first option
    	// shows.
    	itemDataIndex[ itemCount ] = (short)extraCount;
    	itemCount++;
    	// Store heading
    	texts[ textCount++ ] = heading;
    	// Store config data
    	extraData[ extraCount++ ] = 0; // lowest selection
    	// With n options the range is 0 to n-1, so the item value indexes the options that follow
    	// the heading; an empty array gives a highest value of -1.
    	extraData[ extraCount++ ] = (short)(options.length - 1); // highest selection
    	extraData[ extraCount++ ] = 1; // step size
    	extraData[ extraCount++ ] = (short)(cyclic? 1:0); // option to jump to other extreme value on over/underflow
    	// Store options
    	for ( int i = 0; i < options.length; i++ )
    		texts[ textCount++ ] = options[ i ];
    	return true;
    }

    /**
     * The lowest value is stored as the item value and again as the first extra entry, followed
     * by highest, step and cycle flag, the layout adjustValue reads.
     */
    public final boolean addSlider( String heading, int min, int max, int step, boolean cycle, int id )
    {
    	if ( itemCount == maxItems )
    		return false;
    	itemIds[ itemCount ] = (byte)id;
    	itemTypes[ itemCount ] = (byte)ITEM_ID_SLIDER;
    	itemTextIndex[ itemCount ] = (short)textCount;
    	itemDataIndex[ itemCount ] = (short)extraCount;
    	itemValues[ itemCount ] = (short)min;
    	itemCount++; 
    	texts[ textCount++ ] = heading;
    	// All four values are cast to short, so a min, max or step outside -32768..32767 wraps.
    	extraData[ extraCount++ ] = (short)min;
    	extraData[ extraCount++ ] = (short)max;
    	extraData[ extraCount++ ] = (short)step;
    	extraData[ extraCount++ ] = (short)(cycle? 1:0);
    	return true;
    }

    public final boolean addProgress( String heading, int min, int max, int step, boolean cycle, int id )
    {
    	// Progress bars reuse the slider layout, so the keys adjust them too. paint fills the bar
    	// by value over highest, so highest must not be 0.
    	if ( addSlider( heading, min, max, step, cycle, id ) )
    		itemTypes[ itemCount-1 ] = (byte)ITEM_ID_PROGRESS;
    	else
    		return false;
    	return true;
    }

    public final boolean addCheckbox( String text, int id )
    {
    	if ( itemCount == maxItems )
    		return false;
    	// Starts unchecked because its value slot is 0 after construction or reset; toggleValue
    	// flips it.
    	itemIds[ itemCount ] = (byte)id;
    	itemTypes[ itemCount ] = (byte)ITEM_ID_CHECKBOX;
    	itemTextIndex[ itemCount ] = (short)textCount;
    	itemCount++;
    	texts[ textCount++ ] = text;
    	return true;
    }

    /**
     * A button's value becomes 1 when the select key toggles it on, and paint then uses the
     * pressed color.
     */
    public final boolean addButton( String heading, int id )
    {
    	if ( itemCount == maxItems )
    		return false;
    	itemIds[ itemCount ] = (byte)id;
    	itemTypes[ itemCount ] = (byte)ITEM_ID_BUTTON;
    	itemTextIndex[ itemCount ] = (short)textCount;
    	itemCount++;
    	texts[ textCount++ ] = heading;
    	return true;
    }


    /**
     * Splits text into one text item per line that fits the width, all with the same id, using the
     * font set by the last paint. A newline ends a line, a tab ends it and adds a separator, and a
     * word that overflows moves whole to the next line when the line holds an earlier space.
     * Returns false when no font is known, when the arrays are already full, or as soon as they
     * fill, keeping the lines already added.
     */
    public final boolean addWrappedText( String text, int id )
    {
		int strPtr1 = 0, len = 0;
		int rwWidth = 0;        // width of the current line
		// Set back to the empty literal after each line; the check before a line is stored
		// compares against that literal.
		String tmpStr = "";
		int breakType = 0;       // 1 for a newline, 2 for a tab, 0 otherwise
		// True once a space has been read in the current line, which allows moving back to it on
		// overflow.
		boolean spaceSeen = false;
        // Set when the line was cut back to its last space, so the character at the loop position
        // is neither appended nor counted toward the next line's width.
        boolean reWritten = false;

        if ( font == null )
        	return false;
        
		if ( itemCount  == maxItems )
            return false;

		
		len = text.length();
		// The end of the text ends its last line as a newline does.
		for ( strPtr1 = 0; strPtr1 <= len; strPtr1++ )
		{
			char c = strPtr1 < len ? text.charAt( strPtr1 ) : '\n';
			
			// a space keeps the kind of the previous character, but only the tab itself adds a
			// separator
			if ( c == ' ' )
			{
				spaceSeen = true;
				if ( breakType == 2 )
					breakType = 1;
			}
			else if ( c == '\n' )
				breakType = 1;
			else if ( c == '\t' )
				breakType = 2;
			else
				breakType = 0;
			
			// Newline and tab widths are added too, but are dropped when the line breaks.
			int charWidth = font.charWidth( c );
			
			rwWidth += charWidth;
			// A break comes from a newline or tab, or from a character that pushes the width past
			// the limit. Example: with a width of 40 and 6-pixel characters, the seventh character
			// brings the total to 42 and breaks the line.
			if ( breakType != 0 || rwWidth > width )
			{

                /// re-wrapping: move back to the last space
                if ( strPtr1 < len - 1 && spaceSeen && breakType == 0 )
                {
                	char back = text.charAt( strPtr1 );
                	if ( back != ' ' )
                    {
                		int iWds = tmpStr.length();
                		// Walks back from the overflowing character to the space. Example: for "ab
                		// cd" overflowing at 'd' (position 4) with tmpStr "ab c", the walk reads
                		// 'd', 'c' and ' ', ends with strPtr1 and iWds both at 1, then strPtr1
                		// becomes 2 and tmpStr becomes "ab". The loop's increment resumes at 'c',
                		// so the space is dropped and "cd" is measured again from zero.
                		while (  back != ' ' )
                		{
                            back = text.charAt( strPtr1-- );
                            iWds--;
                        }
                        strPtr1++;
                        reWritten = true;
                        tmpStr = tmpStr.substring( 0, iWds+1 );
                    }
				}
				
                // Two breaks in a row, such as consecutive newlines, add no empty item.
                if ( tmpStr != "" )
                {
                	itemIds[ itemCount ] = (byte)id;
                	itemTypes[ itemCount ] = (byte)ITEM_ID_TEXT;
                	itemTextIndex[ itemCount ] = (short)textCount;
                	texts[ textCount++ ] = tmpStr;
                	itemCount++;
                    
                    // Stops with false once the arrays are full, even if text remains; the lines
                    // stored so far stay.
                    if ( itemCount == maxItems )
                        return false;
                }
                
				tmpStr = "";
				spaceSeen = false;
				// A normal character that forced the break starts the next line, so its width is
				// kept, unless the line went back to the last space and the word is measured again.
				// Newline and tab take no width.
				if ( breakType == 0 && !reWritten )
					rwWidth = charWidth;
				else
					rwWidth = 0;
			}
			
            // A tab also adds a separator item carrying the text's id, after the line before it.
            // Its text slot is not set, and paint reads no text for separators.
            if ( breakType == 2 )
            {
            	itemIds[ itemCount ] = (byte)id;
            	itemTypes[ itemCount++ ] = (byte)ITEM_ID_SEPARATOR;
                if ( itemCount == maxItems )
                    return false;
            }
            
			// Only normal characters, spaces included, are collected; a line that was cut back
			// appends nothing, since the loop resumes after the space.
			if ( breakType == 0 && !reWritten )
			  tmpStr += c;

			reWritten = false;
		}
                
        return true;
    }
    
    public final boolean addSeparator()
    {
    	if ( itemCount == maxItems )
    		return false;
        /// store data 
    	itemIds[ itemCount ] = -1;
    	itemTypes[ itemCount ] = (byte)ITEM_ID_SEPARATOR;
        itemCount++;
        return true;
    }

    /**
     * Returns the value of the first item with the id, or -1 when none matches, which is also what
     * a slider holding -1 returns. Separators from addSeparator all carry id -1, and every line of
     * a wrapped text shares its id.
     */
    public final int getValueById( int id )
    {
        for ( int i = 0; i < itemCount; i++ )
            if ( itemIds[ i ] == id )
                return itemValues[ i ];
        return -1;
    }

    /**
     * Writes only the first item with the id, cast to short, with no range check. An option
     * group's value must stay within its options, since paint indexes the text pool with it.
     */
    public final void setValueById( int id, int value )
    {
        for ( int i = 0; i < itemCount; i++ )
            if ( itemIds[ i ] == id )
            {
                itemValues[ i ] = (short) value;
				return;  
            }
    }

    ///// PAINTING /////
    
    // outline of a triangle
    private static final void drawTriangle( Graphics gModule, int x1, int y1, int x2, int y2, int x3, int y3 )
    {
        gModule.drawLine( x1, y1, x2, y2 );
        gModule.drawLine( x2, y2, x3, y3 );
        gModule.drawLine( x3, y3, x1, y1 );
    }

    /**
     * For the cursor item only, draws arrows pointing left and right at the screen edges beside
     * its value line; they show for 4 of every 8 paints. Example: a fontHeight of 12 gives half 6,
     * so the right arrow spans x from width-7 to width-1.
     */
    private final void drawCaret( Graphics gModule, int curRow, int curItem )
    {
        if ( cursor != curItem ) return;

        // The arrows start one pixel above the value line.
        curRow -= ( 2 - 1 );
        
        if ( ( blinkTick & 7 ) < 4 )
		{
	        int half = fontHeight >> 1;
	        int x = width - half - 1;
	        
        	gModule.setColor( colors[ 15 ] );
            drawTriangle( gModule, x, curRow, width - 1, curRow + half, x, curRow + fontHeight );
            gModule.setColor( colors[ 15 ] );
            drawTriangle( gModule, half, curRow, 0, curRow + half, half, curRow + fontHeight );
		}
    }
    
    /**
     * Draws two small arrows on every paint: one pointing down near the bottom right and one
     * pointing up just under the title line. While scrollOffset is not zero, the arrow for the
     * last move is drawn again 2 pixels larger in colors[4], and scrollOffset steps toward 0 once
     * per paint, so moveCursor's ±3 keeps it enlarged for three paints.
     */
    private final void drawScrollArrows( Graphics gModule )
    {
    	int r1;
    	int r2 = r1 = fontHeight >> 1;
    	int x = width - r2 - 2;
    	int y1 = height - r1 - 2;
    	// Example: a fontHeight of 12 and a lineGap of 2 give r1 6 and y2 15, one pixel below the
    	// 14-pixel title line.
    	int y2 = ( r1 << 1 ) + lineGap + 1;
    	gModule.setColor( colors[ 15 ] );
    	// Base at y1 with the tip r1 lower: the down arrow.
    	drawTriangle( gModule, x, y1, x + r2, y1, x + ( r2 >> 1 ), y1 + r1 );
    	// Tip at y2 with the base r1 lower: the up arrow.
    	drawTriangle( gModule, x, y2 + r1, x + r2, y2 + r1, x + ( r2 >> 1 ), y2 );
    	gModule.setColor( colors[ 4 ] );
        // A negative offset comes from moving up, so the up arrow grows.
        if ( scrollOffset < 0 )
        {
        	scrollOffset++;
        	x--;
        	y2--;
        	r2 += 2;
        	r1 += 2;
        	drawTriangle( gModule, x, y2 + r1, x + r2, y2 + r1, x + ( r2 >> 1 ), y2 );
        } else
        	if ( scrollOffset > 0 )
        	{
        		scrollOffset--;
        		x--;
        		y1--;
            	r2 += 2;
            	r1 += 2;
        		drawTriangle( gModule, x, y1, x + r2, y1, x + ( r2 >> 1 ), y1 + r1 );
        	}
    }
    
    // colour components are given in 8.8 fixed point and fade towards black
    private static final void drawGradient( Graphics gModule, int y, int length, int steps, int color1, int color2, int color3 )
    {
		// Each of the steps lines lowers every component by its 1/steps share, so the last line is
		// near black. Example: a component of 65535 with 14 steps drops by 4681 per line, drawn as
		// 255 on the first line and 18 on the last. steps must be above 0; paint passes lineHeight
		// or a multiple of it.
		int r,g,b;
		r = color1;
		g = color2;
		b = color3;
		
		int r1 = r / steps;
		int g1 = g / steps;
		int b1 = b / steps;
	
        for ( int yy = 0; yy < steps; yy++ )
        {
			gModule.setColor( r >> 8, g >> 8, b >> 8 );
			gModule.drawLine( 0, y, length, y );
			r -= r1;
			g -= g1;
			b -= b1;
			y++;
		}
    }
    
    /**
     * Draws one frame: the background, the title over a gradient, then items from topIndex,
     * stopping once the next line would start at or below the height. Each paint also advances the
     * pulse, the scroll arrow emphasis and blinkTick, so animation speed follows the paint rate.
     * The anchor goes to every drawString and selects left, centered or right layout.
     */
    public final void paint( Graphics gModule, int anchor )
    {
        int hlTop = 0;                  // vertical position of the highlight rectangle
        int lastHlBoxSize = -1;         // height of the highlight rectangle in lines
        int drawPosH; // text drawing x position after possible anchor modifications
        // Local copy, so the anchor can zero or negate it without touching the field.
        int indent       = this.indent;

        byte o_type;

        // Synchronize modifiers
        font = gModule.getFont();
        if ( itemCount == 0 )
        	return;
        // Measured only once; a later font change leaves fontHeight and lineHeight as first
        // cached.
        if ( fontHeight == 0 )
        {
        	fontHeight = font.getHeight();
			lineHeight = fontHeight + lineGap;
        }
        
        drawPosH = 0;
	    int lineHeight   = this.lineHeight;

        // Example: with a width of 176, centered text is placed at x 88 with no indent, and
        // right-aligned text at x 176 with indent -8, so indented parts sit left of the right
        // edge.
        if ( ( anchor & Graphics.HCENTER ) != 0 )
        {
            // no indent when centered
            drawPosH += ( width >> 1 );
            indent = 0;
        }
        else if ( ( anchor & Graphics.RIGHT ) != 0 )
        {
            // reverse indent when the orientation anchor reverses it
            drawPosH += width;
            indent = -indent;
        }

		if ( colors[ 0 ] >= 0 )
		{
			gModule.setColor( colors[ 0 ] );
			gModule.fillRect( 0, 0, width, height );        		
		}

        // Example: starting at 32767 with a step of 1024, the phase reaches 65535 after 32 paints,
        // is clamped there, and the step turns negative.
        pulsePhase += pulseStep;
        if ( pulsePhase >= 64*1024-1 )
        {
        	pulsePhase = 64*1024-1;
        	pulseStep = -pulseStep;
        }
        else if ( pulsePhase <= 32*1024-1 )
        {
        	pulsePhase = 32*1024-1;
        	pulseStep = -pulseStep;
        }
        
	    // Title band one line high, fading from (127,255,127) to black.
	    drawGradient( gModule, 0, width, lineHeight, 32767, 65535, 32767 );        

        gModule.setColor( colors[ 1 ] );
        gModule.drawString( title, drawPosH, 0, anchor );
        int drawPosV = lineHeight;

        for ( int curItem = topIndex; curItem < itemCount; curItem++ )
        {
            o_type = itemTypes[ curItem ];

            // For the cursor item with a nonzero span, an unlocked palette records where to
            // outline it after the loop, on top of the content. A locked palette draws the pulsing
            // gradient at once, under the text. Text items have span 0 and are never highlighted.
            if ( curItem  == cursor )
            {
                int o_weight = typeSpans[ o_type ];
            	if ( colors[ 2 ] >= 0 && o_weight != 0 )
            	{
            		if ( !paletteLocked )
            		{
            			hlTop = drawPosV;
            			lastHlBoxSize = o_weight;
            		}
            		else
            		{
            			// The height covers both lines of a double item; blue runs at the full
            			// phase, and red and green at half.
            			drawGradient( gModule, drawPosV, width, lineHeight*o_weight,
            				pulsePhase >> 1, pulsePhase >> 1, pulsePhase );
            		}
            	}
                gModule.setColor( colors[ 6 ]  );
            }
            else
            {
                gModule.setColor( colors[ 5 ] );
            }
            
            // Not used for separators, whose text slot may not be set.
            int textIdx = itemTextIndex[ curItem ];

            // items spanning two lines draw their heading first
            if ( o_type != ITEM_ID_SEPARATOR && o_type != 8 && 
            		o_type != ITEM_ID_TEXT && o_type != ITEM_ID_SELECTABLE && 
            		o_type != ITEM_ID_CHECKBOX && o_type != ITEM_ID_BUTTON )
	        {
			    // Only slider, progress and option group items reach this; their heading takes its
			    // own line, and a heading that reaches the bottom stops the loop before the value
			    // line.
			    gModule.drawString( texts[ textIdx ], drawPosH, drawPosV, anchor );
	    	    drawPosV += lineHeight;

		        if ( ( drawPosV ) >= height )
		            break;
	        }

            // The cursor item's value blinks through 16 shades: b is (blinkTick & 15) * 8, so a
            // blinkTick of 5 gives (168,168,255).
            if ( curItem  == cursor )
            {
            	int b = ( ( blinkTick & 15 ) << 3 );
            	gModule.setColor( 0x80+b, 0x80+b, 255 );
            }
            else
                gModule.setColor( colors[ 3 ] );

            
            switch ( o_type )
            {

                case ITEM_ID_TEXT:
                case ITEM_ID_SELECTABLE:
		            // Text and selectable items draw their single string in the value color set
		            // above.
		            gModule.drawString( texts[ itemTextIndex[ curItem ] ], drawPosH, drawPosV, anchor );
                    break;

	            case ITEM_ID_SLIDER:
                    // Shown as a number offset by the indent; the caret arrows appear only on the
                    // cursor item.
                    gModule.drawString( Integer.toString( itemValues[ curItem ] ), drawPosH + indent , drawPosV, anchor );
                    drawCaret( gModule, drawPosV, curItem );
                  	break;

		        case ITEM_ID_BUTTON:
                {
                	int textPosH = drawPosH;
                	// The box is the text width plus 8. Left layout: the box starts at indent and
                	// the text 4 pixels inside it. Right layout: indent is negative, so the box
                	// ends at width+indent and the right-anchored text ends 4 pixels inside it.
                	// Centered: the box is centered on the same line as the text.
                	int sw = font.stringWidth( texts[ textIdx ] ) + 8;

                	if ( itemValues[ curItem ] != 0 )
                		gModule.setColor( colors[ 13 ] );
                	else                		
                		gModule.setColor( colors[ 12 ] );

                	int boxPosH;
	 		        if ( ( anchor & Graphics.HCENTER ) != 0 )
	 		        {
	 		        	boxPosH = ( width >> 1 ) - ( sw >> 1 );
	 		        }
 			        else if ( ( anchor & Graphics.RIGHT ) != 0 )
 			        {
 			        	textPosH += indent - 4;
 			        	boxPosH = width + indent - sw;
 			        }
 			        else
 			        {
 			        	textPosH += indent + 4;
 			        	boxPosH = indent;
 			        }

 			        // Filled box, then a border in colors[7], then the text in colors[11]; the box
 			        // is fontHeight+1 pixels high.
 			        gModule.fillRect( boxPosH, drawPosV, sw, fontHeight + 1 );
 			        gModule.setColor( colors[ 7 ] );
 			        gModule.drawRect( boxPosH, drawPosV, sw, fontHeight + 1 );
 			        gModule.setColor( colors[ 11 ] );
 			        gModule.drawString( texts[ textIdx ], textPosH, drawPosV, anchor );
                	break;
                }

 		        case ITEM_ID_CHECKBOX:
 		        {
 		        	// Square box fontHeight-2 wide. Left: the box starts at indent and the text
 		        	// h+4 after it. Right: the box ends at width+indent and the right-anchored
 		        	// text ends 4 pixels before it. Centered: the box starts h+4 pixels before the
 		        	// left end of the centered text.
 		        	int h = fontHeight - 2;
                	int txtwdth = font.stringWidth( texts[ textIdx ] );
 		        	int drawPosC;
 		        	int textPosH;
 		        	if ( ( anchor & Graphics.HCENTER ) != 0 )
 		        	{
 		        		drawPosC = ( width >> 1 ) - ( txtwdth >> 1 ) - h - 4;
 		        		textPosH = ( width >> 1 );
 		        	}
 		        	else if ( ( anchor & Graphics.RIGHT ) != 0 )
 		        	{
 		        		drawPosC = width + indent - h;
 		        		textPosH = width + indent - h - 4;
 		        	}
 		        	else
 		        	{
 		        		drawPosC = indent;
 		        		textPosH = indent + h + 4;
 		        	}

		            gModule.drawString( texts[ textIdx ], textPosH, drawPosV, anchor );
		            gModule.setColor( colors[ 7 ] );
 		        	gModule.drawRect( drawPosC + 1 , drawPosV, h, h );
 		        			        	
                	// A checked box is filled one pixel inside its outline in colors[14].
                	if ( itemValues[ curItem ] != 0 )
                	{
                    	gModule.setColor( colors[ 14 ] );
                    	gModule.fillRect( drawPosC + 2 , drawPosV+1 , h-1, h-1 );
                	}                	
                	break;
 		        }

	            case ITEM_ID_PROGRESS:
	            {
                    // The bar length starts at seven eighths of the width, less 8 when centered or
                    // the size of the indent otherwise. The fill is the inner length scaled by
                    // value over highest, and the lowest value is not subtracted. Example: a width
                    // of 176, left aligned, gives 154-8=146, and a value of 50 out of 100 fills
                    // 142*50/100=71 pixels.
                    short o_dataIdx = itemDataIndex[ curItem ]; 
                    short maxValue = extraData[ o_dataIdx + 1 ];
                    int barLength = width - ( width >> 3 );
                    if ( ( anchor & Graphics.HCENTER ) != 0 )
                    	barLength -= 4*2; 
                    else
	                    if ( indent < 0 )
	                    	barLength += indent;
	                    else
	                    	barLength -= indent;
                    // value bar
                    int barFill = ( barLength - 4 ) * itemValues[ curItem ] / maxValue;
                    // A half-height bar placed a quarter of fontHeight down; the outline is drawn
                    // 2 pixels higher and 3 taller, and the fill starts 3 pixels in.
                    int barPosV = drawPosV + ( fontHeight >> 2 );
                    int barHeight = fontHeight >> 1;
                    int barPosH;

		            if ( ( anchor & Graphics.HCENTER ) != 0 )
		                barPosH = ( ( width - barLength ) >> 1 ) - 2;
		            else if ( ( anchor & Graphics.RIGHT ) != 0 )
		                barPosH = width + indent - barLength;
		            else
		                barPosH = drawPosH + indent;

                    gModule.setColor( colors[ 14 ] );
                    gModule.fillRect( barPosH + 3, barPosV, barFill, barHeight );
                    gModule.setColor( colors[ 7 ] );
					gModule.drawRect( barPosH, barPosV - 2, barLength, barHeight + 3 );
                    drawCaret( gModule, drawPosV, curItem );
                  	break;
	            }

		        case ITEM_ID_OPTIONGROUP:
                    // The options follow the heading in texts, so value v shows the string at the
                    // heading's index plus 1 plus v.
                    gModule.drawString( texts[ textIdx + 1 + itemValues[ curItem ] ], drawPosH + indent, drawPosV, anchor );
                    drawCaret( gModule, drawPosV, curItem );
                  	break;

		        case ITEM_ID_SEPARATOR:
		            gModule.setColor( colors[ 10 ] );
		            // A line across the full width through the middle of the separator's row.
		            gModule.drawLine( 0, drawPosV + ( this.lineHeight >> 1 ), width, drawPosV + ( this.lineHeight >> 1 ) );
		            break;
            }
            
        	// Every item takes at least one line here, including text items with span 0.
        	drawPosV += lineHeight;
        	
            if ( ( drawPosV ) >= height )
                break;
        }
        
        // Set only for an unlocked palette. It is drawn last so the outline sits over the item and
        // covers both lines of a double item.
        if ( lastHlBoxSize >= 0 )
        {
            gModule.setColor( colors[ 2 ] );
            gModule.drawRect( 0, hlTop, width, lineHeight*lastHlBoxSize );
        }
        
        drawScrollArrows( gModule );
    	// Advances once per paint, driving the caret blink (an 8-paint cycle) and the value
    	// shading (a 16-paint cycle).
    	blinkTick++;
    }

    /**
     * Reads four entries at the item's data index as lowest, highest, step and cycle flag, the
     * layout addOptionGroup and addSlider write. Only slider, progress and option group items
     * react.
     */
    private void adjustValue( int adjustment )
    {
        switch ( itemTypes[ cursor ] )
        {
            case ITEM_ID_SLIDER:
            case ITEM_ID_PROGRESS:
            case ITEM_ID_OPTIONGROUP:

                short o_data = itemDataIndex[ cursor ];
                
                short minimum = extraData[ o_data + 0 ];
                short maximum = extraData[ o_data + 1 ];
                short step = extraData[ o_data + 2 ];
                short cycle = extraData[ o_data + 3 ];
                short v = itemValues[ cursor ];
                // rstmax is the width of the range; multstep is the signed change.
                int rstmax =  maximum - minimum;
                int multstep = adjustment * step;
                
                // Cyclic example: an option group with 3 options has range 0..2 and step 1. At 0
                // with adjustment -1, v becomes -1 and is raised by 2-(-1) to 2; at 2 with +1, v
                // becomes 3 and is lowered by 2+1 to 0. Without the cycle flag, v is clamped to
                // the range.
                if ( ( v += multstep ) < minimum )
                {
                    if ( cycle != 0 )
                        v += rstmax - multstep;
                    else
                        v = minimum;
                } 
                else 
	                if ( v > maximum )
	                {
	                    if ( cycle != 0 )
	                        v -= rstmax + multstep;
	                    else
	                        v = maximum;
	                }
                // Stored back as a short; other item types fall outside the switch and keep their
                // value.
                itemValues[ cursor ] = v;
        }
    }
    
    /**
     * Flips checkbox and button values between 0 and 1; any nonzero value counts as set and
     * becomes 0.
     */
    private void toggleValue()
    {
        switch ( itemTypes[ cursor ] )
        {
            case ITEM_ID_CHECKBOX:
            case ITEM_ID_BUTTON:
            	if ( itemValues[ cursor ] == 0 )
            	{
            		itemValues[ cursor ] = 1;
            	}
            	else
            		itemValues[ cursor ] = 0;
        }
    }

    /**
     * Item type codes; they index typeSpans, so their order must match its entries.
     */
    private static final byte ITEM_ID_TEXT       = 0;
    private static final byte ITEM_ID_SELECTABLE = 1;
    private static final byte ITEM_ID_SLIDER     = 2;
    private static final byte ITEM_ID_BUTTON     = 3;
    private static final byte ITEM_ID_CHECKBOX   = 4;
    private static final byte ITEM_ID_PROGRESS   = 5;
    private static final byte ITEM_ID_OPTIONGROUP       = 6;
    private static final byte ITEM_ID_SEPARATOR  = 7;
    
    /**
     * Moves the cursor one item, wrapping around, sets the arrow emphasis, then moves topIndex so
     * the cursor's lines fit on screen. An adjustment of 0 only re-runs the scroll step, and
     * scrolling waits until paint has cached lineHeight.
     */
    private void moveCursor( int adjustment )
    {
        if ( adjustment > 0 )
        {
	        cursor++;
	        if ( cursor >= itemCount )
	            cursor = 0;
	        scrollOffset = 3;
        } 
        else
        	if ( adjustment < 0 )
	        {
		        cursor--;
		        if ( cursor < 0 )
		            cursor = itemCount - 1;
		        scrollOffset = -3;
	        }
        
        
        if ( lineHeight != 0 )
        {
            int totalWeights = 0;
            int curItem;
            // Lines available below the title. Example: a height of 160 and a lineHeight of 16
            // give 9.
            int itemsPerPage = ( height / ( lineHeight ) ) - 1;
            int rem = 0;
            
            int w = 0;
            
            // Sum of lines for items 0 through the cursor, counting a span of 0 as one line.
            for ( curItem = 0; curItem <= cursor; curItem++ )
            {
                w = typeSpans[ itemTypes[ curItem ] ];
                if ( w == 0 )
                    w = SPACE_SINGLE;
                
                totalWeights += w;
            }

            // The same sum up to topIndex; w ends as the span of the topIndex item, so subtracting
            // rem-w leaves the lines from topIndex through the cursor.
            for ( curItem = 0; curItem <= topIndex; curItem++ )
            {
                w = typeSpans[ itemTypes[ curItem ] ];
                if ( w == 0 )
                    w = SPACE_SINGLE;
                
                rem += w;
            }
            
            // lines from the first shown item up to the cursor
            totalWeights -= rem - w;
            
            // Zero or less means the cursor is above the first shown item, as after wrapping to
            // item 0, so the cursor item becomes the top.
            if ( totalWeights <= 0 )
            {
                topIndex = cursor;
            } else

            	if (  totalWeights > itemsPerPage )
		        {
		            // Drops whole items from the top until the cursor's lines fit. Example: ten
		            // single items from topIndex 0 with the cursor on the last need 10 lines
		            // against 9, so topIndex advances to 1.
		            while ( totalWeights > itemsPerPage )
		            {
		            	w = typeSpans[ itemTypes[ topIndex ] ];
		            	if ( w == 0 )
		            		w = SPACE_SINGLE;
		            	totalWeights -= w;
		            	++topIndex;
		            } 
		        }
        }
    }

    /**
     * Applies one frame of input given as bit masks. Held bit 8 moves to the previous item and
     * held 0x10 to the next; pressed bits 1 and 2 lower or raise the value, and pressed bit 4
     * toggles and selects. Returns the cursor item's id on select, even for types toggleValue
     * ignores, and -1 otherwise.
     */
    public final int handleInput( int keysHeld, int keysPressed )
    {
    	int t = -1;
        if ( itemCount == 0 ) return -1;
        
        // vertical movement, repeating after a delay while held
        if ( ( keysHeld & 8 ) != 0 )
        {
            // Moves on the first call of a hold, waits 16 more calls, then moves on every call:
            // calls 1 and 18 move, calls 2 to 17 do not. Bit 8 wins when both vertical bits are
            // held.
            if ( repeatCount == 0 || repeatCount > 16 )
            	moveCursor( -1 );
            repeatCount++;
        }
        else
            if ( ( keysHeld & 0x10 ) != 0 )
            {
                if ( repeatCount == 0 || repeatCount > 16 )
                	moveCursor( 1 );
                repeatCount++;
            } else {
                // Releasing both vertical bits rearms the immediate first move.
                repeatCount = 0;
            }   
        // horizontal movement
        if ( ( keysPressed & 1 ) != 0 )
        {
        	// Left and right use keysPressed, so they act once per press with no repeat; bit 1
        	// takes precedence over bit 2.
        	adjustValue( -1 );
        }
        else if ( ( keysPressed & 2 ) != 0 )
        {
        	adjustValue( 1 );
        }
        	
        // select
        if ( ( keysPressed & 4 ) != 0 )
        {
        	toggleValue();
        	// Widened from a byte, so a separator's id reads -1, the same as no selection.
        	t = itemIds[ cursor ];
        }
        
        return t;
    }

}
