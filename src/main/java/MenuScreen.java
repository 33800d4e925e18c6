/*
 * Builds and drives the game's menus on a MenuWidget. showMenu fills the widget for one of six
 * screens from the static title and item tables and loads the current settings from the Addiction
 * object. handlePress passes key input to the widget and, on the option screens, copies every
 * widget value back into the game. menuIndex records which screen is shown, so handlePress reads
 * the returned id against that screen. The changed flag marks a new game mode or a changed player
 * or ball count, and most closing presses switch the canvas to screen state 4.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen 
{
	/**
	 * Supplies the canvas size, the settings that are read and written, hiScores and quit().
	 */
	public Addiction game = null;
	private MenuWidget menu = null;
    /**
     * Index into menuTitles and menuItems: 0 main, 1 new game, 2 game options, 3 bat and ball, 4
     * hi-scores, 5 help; only showMenu sets it.
     */
    public int menuIndex = 0;
    /**
     * showMenu clears changed, and handlePress sets it; menuOpen starts true and is cleared when a
     * game mode is chosen.
     */
    public boolean changed,menuOpen;
    
    public static final String[] menuTitles = { "Main Menu","New Game","Game Options","Bat & Ball Options","Hi-Scores","Help"};
    /**
     * Rows 0, 1 and 4 label selectable entries whose id is their position; rows 2 and 3 label
     * option controls; row 5 is a single help string passed whole to addWrappedText.
     */
    public static final String[][] menuItems= 
    {
    	{ "New Game", "Game Options", "Bat & Ball Options", "Hi-Scores", "Help", "Demo Mode", "Return to Game", "Exit Game" },
    	{ "Tennis", "Squash", "Gravity", "Blizzard", "Bricks", "Barriers", "Holes", "Zap", "Solo", "Custom", "Tennis DM", "Squash DM","Gravity DM", "Blizzard DM", "Barriers DM", "Holes DM", "Zap DM", "Custom DM", "Pool", "Shoot", "Bowls", "Bowling"},                   
    	{ "Difficulty", "Players", "Round Time (sec)", "Max Rounds", "Death Match Points","Max Gravity","Max Turbulence","Volume"},
    	{ "Player Bat Size", "CPU Bat Sizes", "Player Bat Speed","Ball Sizes","Min Balls","Max Balls","Bat Push","Show Ball Targets","Filling"},
    	{ "Tennis", "Squash", "Gravity", "Blizzard", "Bricks", "Barriers", "Holes", "Zap", "Solo", "Custom", "Tennis DM", "Squash DM","Gravity DM", "Blizzard DM", "Barriers DM", "Holes DM", "Zap DM", "Custom DM", "Pool", "Shoot", "Bowls", "Bowling"},                   
    	{"Addiction v2.0 (Demo)\t" +
    			 "To buy please visit www.gameshop.example or wap.gameshop.example\t" +
    			 "Controls\n" +
    			 "\tLeft Key - Move bat left\nRight Key - Move bat right\nFire / Up Key  - Slam Ball\nNum 0 Key - Toggle Menu\n" +
    			 "\tInstructions\n" +
    			 "\tThe object of the game is to score as many points as possible.\n" +
    			 "For game modes points can be won by hitting a ball past your opponent. Watch out for flashing balls and dont let them pass.\n" +
    			 "Each game consists of up to 10 rounds. For most modes an additional ball will be added per round to increase difficulty.\n" +
    			 "20 game modes are available:\n" +
    			 "* Pool - Pot all the balls in the time limit\n" +
    			 "* Shoot - Score as many goals as you can in the time limit\n" +
    			 "* Bowls - Nearest to the ball wins\n" +
    			 "* Bowling - Knock down all the pins\n" +
    			 "* Tennis - Keep on your toes\n" +
    			 "* Squash - Hit the balls of your colour\n" +
    			 "* Gravity - Play squash against gravity\n" +
    			 "* Blizzard - Play tennis in a blizzard\n" +
    			 "* Bricks - Knock down the wall of bricks, using power ups\n" + 
    			 "* Barriers - Watch out for the tricky barriers\n" + 
    			 "* Holes - Watch out for the gravity holes\n" +
    			 "* Zap - Watch out for the zapper, he can be good or bad\n" +
    			 "* Solo - Practice against the clock\n" + 
    			 "* 8 death match variations\n" + 
    			 "* Custom - Play a custom timed game. Gravity and turbulence are applied at the level you set\n" +
    			 "\tFeedback & Support\n" + 
    			 "\tsupport@brightleaf.example\n"
    			 		}

    };
    /**
     * Used as loop bounds when rows 0, 1 and 4 are built in showMenu.
     */
    public static final int[] menuItemCounts = {8,22,7,8,22,1};

    /**
     * Label lists shared by the option groups; each group's value is cast to char and stored in
     * the matching game field.
     */
    public static final String[] batSizeNames = {"Small","Normal","Large","Big Baby"};
    public static final String[] difficultyNames = {"Easy","Normal","Hard","Dont Blink"};
    public static final String[] playerModeNames = {"1 v 1","2 v 2","1 v 2","2 v 1"};

    public static final String[] messages = {"Round ", " Over", "Game Over", "You're Losing", "You're Winning", "You're Drawing", "You Lose!", "You Win!", "Draw!", "Your Score", "Demo Mode", "Press 0 for Menu", "New Hi-Score!",
    	"Addiction v2.1", "Brought to you by Brightleaf Games. Press FIRE to start or NUM 0 for menu", "Buy from", "www.gameshop.example"};
    
    public MenuScreen(Addiction game) 
    {
    	// Room for 128 items and 128 text entries; showMenu sizes the widget to the canvas.
    	menu = new MenuWidget(128, 128, Display.getDisplay(game).isColor());
    	changed = false;
    	menuOpen=true;
    	this.game = game;
    }
    private void setMenuSize(int x, int y) 
    {
    	menu.setSize(x, y);
    }
    public final void showMenu(int menuIndex) 
    {
    	// Sized on every show so the widget follows the current canvas dimensions.
    	setMenuSize(game.canvas.width, game.canvas.height);
    	changed = false;
    	// The widget is cleared before any add call, so each screen is built from empty.
    	menu.reset();
    	menu.title = menuTitles[menuIndex];
    	this.menuIndex = menuIndex;
		int i;
		switch (menuIndex) 
		{
			case 2: // Game Options
				// Control ids 0 to 7 match the getValueById ids read in handlePress case 2, and
				// Done uses id 10, which handlePress tests to close; values are set by id only
				// after all controls exist.
				menu.addOptionGroup(menuItems[menuIndex][0],difficultyNames,true,0);
				menu.addOptionGroup(menuItems[menuIndex][1],playerModeNames,true,1);
				// Round time slider runs from 5 to 120 in steps of 5.
				menu.addSlider(menuItems[menuIndex][2],5,120,5,true,2);
				menu.addSlider(menuItems[menuIndex][3],1,10,1,true,3);
				menu.addSlider(menuItems[menuIndex][4],1,99,1,true,4);
				menu.addProgress(menuItems[menuIndex][5],0,20,2,true,5);
				menu.addProgress(menuItems[menuIndex][6],0,20,2,true,6);
				menu.addProgress(menuItems[menuIndex][7],0,100,10,true,7);
				menu.addSeparator();
				menu.addButton("Done",10);
				menu.setValueById(0,game.difficulty);
				menu.setValueById(1,game.players);
				menu.setValueById(2,game.roundTime);
				menu.setValueById(3,game.maxRounds);
				menu.setValueById(4,game.deathMatchPoints);
				menu.setValueById(5,game.maxGravity);
				menu.setValueById(6,game.maxTurbulence);
				menu.setValueById(7,game.volume);
				break;	
			case 3: // Bat & Ball Options
				// Same id scheme as Game Options; the three checkboxes get 1 or 0 from the game's
				// booleans.
				menu.addOptionGroup(menuItems[menuIndex][0],batSizeNames,true,0);
				menu.addOptionGroup(menuItems[menuIndex][1],batSizeNames,true,1);
				menu.addProgress(menuItems[menuIndex][2],0,3,1,true,2);
				menu.addOptionGroup(menuItems[menuIndex][3],batSizeNames,true,3);
				menu.addSlider(menuItems[menuIndex][4],1,8,1,true,4);
				menu.addSlider(menuItems[menuIndex][5],1,10,1,true,5);
				menu.addCheckbox("Bat Push",6);
				menu.addCheckbox("Show Targets",7);
				menu.addCheckbox("Fill Objects",8);
				menu.addSeparator();
				menu.addButton("Done",10);
				menu.setValueById(0,game.playerBatSize);
				menu.setValueById(1,game.cpuBatSize);
				menu.setValueById(2,game.playerBatSpeed);
				menu.setValueById(3,game.ballSize);
				menu.setValueById(4,game.minBalls);
				menu.setValueById(5,game.maxBalls);
				menu.setValueById(6,game.batPush?1:0);
				menu.setValueById(7,game.showTargets?1:0);
				menu.setValueById(8,game.fillObjects?1:0);
				break;	
			// Each entry's id is its position, so in the main menu handlePress maps items 0 to 4
			// onto screens 1 to 5 through i+1.
			case 0:
			case 1:
				for (i=0;i<menuItemCounts[menuIndex];i++) 
				{
					menu.addSelectable(menuItems[menuIndex][i],i);
				}
				break;
			case 4:
				// Hi-scores
				int j=0;
				// Each row takes two ids, label 2i and score 2i+1, so hi-score 3 gives ids 6 and
				// 7; Done uses 45.
				for (i=0;i<menuItemCounts[menuIndex];i++) 
				{
					 // game.hiScores must hold at least menuItemCounts[4] entries.
					 menu.addSelectable(menuItems[menuIndex][i],j++);
					 menu.addSelectable(String.valueOf(game.hiScores[i]),j++);
					 menu.addSeparator();
				}
				menu.addButton("Done",45);
				break;
			case 5:
				// Help
				if (menu.addWrappedText(menuItems[menuIndex][0],0)) 
				{
					menu.addSeparator();
					menu.addButton("Done",10);
				}
				break;
		}
    }
    public final void reset() 
    {
         menu.reset();
    }
    public final void paint(Graphics g) 
    {
    	menu.paint(g,Graphics.TOP|Graphics.LEFT);
    }
    // Returns false once the press closes the menu
    public final boolean handlePress(int keysHeld,int keysPressed) 
    {
    	boolean b=true;
    	int i=0;
    	// A negative result means no item was activated, so b stays true and the menu stays open.
    	if ((i=menu.handleInput(keysHeld, keysPressed))>=0) {
    		switch (menuIndex) {
    			case 0: // Main Menu
    				// Demo and Return to Game both return false at once, which skips the screen
    				// state change at the end of this method.
    				if (i==5) 
    				{
    					menuOpen=true;
    					return false ;
    				}
    				else if (i==6) 
    				{
    					return false;
    				} 
    				else if (i==7) 
    				{
    					// b stays true, so no screen state change follows the quit call.
    					game.quit();    					
    				} 
    				else 
    				{
    					// For example, i=2 (Bat & Ball Options) opens showMenu(3).
    					showMenu(i+1);
    				}
    				break;
    			case 1: // Start New Game
    				// The mode is the item's position in row 1, for example 18 for Pool.
    				game.gameMode = (char)i;
    				menuOpen = false;
    				changed = true;
    				b=false;
    				break;
    			case 2: // Game Options
    				// All values are copied back whenever handleInput returns any id, but only id
    				// 10 closes the screen.
    				game.difficulty=(char)menu.getValueById(0);
    				game.oldPlayers=game.players; // Keep track of old players, to compare to later
    				game.players=(char)menu.getValueById(1);
    				game.roundTime=menu.getValueById(2);
    				game.maxRounds=(char)menu.getValueById(3);
    				game.deathMatchPoints=(char)menu.getValueById(4);
    				game.maxGravity=menu.getValueById(5);
    				game.maxTurbulence=menu.getValueById(6);
    				game.volume=menu.getValueById(7);
    				// Only a change in player count marks the settings as changed here.
    				if (game.oldPlayers!=game.players) changed=true;
    				if (i==10) b=false; // Done pressed.
    				break;
    			case 3: // Bat & Ball Options
    				game.playerBatSize=(char)menu.getValueById(0);
    				game.cpuBatSize=(char)menu.getValueById(1);
    				game.playerBatSpeed=(char)menu.getValueById(2);
    				game.ballSize=(char)menu.getValueById(3);
    				// The old ball counts are kept in oldMinBalls and oldMaxBalls before the new
    				// values replace them; the test below compares them.
    				game.oldMinBalls=game.minBalls;
    				game.oldMaxBalls=game.maxBalls;
    				game.minBalls=(char)menu.getValueById(4);
    				game.maxBalls=(char)menu.getValueById(5);
    				game.batPush=menu.getValueById(6)!=0;
    				game.showTargets=menu.getValueById(7)!=0;
    				game.fillObjects=menu.getValueById(8)!=0;
   					// Either ball count differing marks the settings as changed.
   					if(game.oldMinBalls!=game.minBalls||game.oldMaxBalls!=game.maxBalls) changed=true;
		    		if (i==10) b=false; // Done pressed.
    				break;
    			case 4: // View Scores
    				// Any activated item closes this screen, including a score row or Done (id
    				// 45).
    				b=false;
    				break;
    			case 5: // Help
    				b=false;
    				break;    			
    		}
    	}    	
    	if (!b) 
    	{
    		// The canvas moves to screen state 4 and its timer restarts from 0.
    		game.canvas.screenState=4;
    		game.canvas.screenTimer=0;
    	}
    	return b;
    }
}
