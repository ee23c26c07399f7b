import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	public static int[] imagePixels;
	public static int imageWidth;
	public static int imageHeight;
	public static final byte[] CHUNK_TRNS = "tRNS".getBytes( );
	public static final byte[] CHUNK_IEND = "IEND".getBytes( );
	public static final byte[] CHUNK_IDAT = "IDAT".getBytes( );
	public static byte[] chunkBuffer = new byte[ 4096 ];
	public static byte[] inflateBuffer = new byte[ 65788 ];
	public static int inflateLength;
	public static int inflatePosition;
	public static int currentScreen = -1;
	public static Graphics screenGraphics = null;
	public static boolean canvasShown;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static byte[] resourceData;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static boolean backlightEnabled;
	public static int frameCount;
	public static String[] labels = new String[ 138 ];
	public static int loadedLabelCount = 0;
	public static boolean running;
	public static Graphics graphics;
	public static boolean paintPending = false;
	public static ByteArrayOutputStream recordBytes;
	public static DataOutputStream recordOut;
	public static boolean needsRedraw;
	public static int gameMode;
	public static int[] recentScores = new int[ 5 ];
	public static int[] topScores = new int[ 5 ];
	public static int[] keyStates = new int[ 8 ];
	public static int selectedIndex;
	public static int[] spritePositions;
	public static int pauseState;
	public static int[] historyValues = new int[ 100 ];
	public static int layoutX;
	public static int layoutY;
	public static int layoutWidth;
	public static int layoutHeight;
	public static int editSoftKey;
	public static int rowHeight;
	public static int columnWidth;
	public static int marginX;
	public static int marginY;
	public static byte[] saveData;
	public static boolean cheatCodeEnabled;
	public static int tips_screen_w;
	public static int[] timers;
	public static int menuScroll;
	public static int menuTop;
	public static int menuBottom;
	public static int menuItemCount;
	public static int listScroll;
	public static int listTop;
	public static int listItemCount;
	public static boolean initialized;
	public static int animX;
	public static int animY;
	public static int animStep;
	public static int animFrame;
	public static int animDelay;
	public static int animTimer;
	public static int animTarget;
	public static int animSpeed;
	public static int dragOffsetX;
	public static int wipeStartTime;
	public static int wipeDuration;
	public static int introAge;
	public static int introOffset;
	public static boolean introForward;
	public static int mainState;
	public static int mainText;
	public static int mainTextProgress;
	public static int mainTextMax;
	public static int resultState;
	public static int resultAge;
	public static int upperColorT;
	public static int menuState;
	public static int dialogState;
	public static int dialogPhase;
	public static boolean continuing;
	public static int aimAngle;
	public static int lastInputMs;
	public static boolean altTitleImage;
	public static int playerCount;
	public static int frameTime;
	public static int rowStartIdx;
	public static int progressOffset;
	public static int logCount;

	private static void initMainState( ) 
	{
		mainState       = 4;
		mainText        = -1;
		mainTextProgress= 0;

		int scoreThreshold = thresholdFor( );

		// The target always lands on the other side of the threshold from logCount. At or above
		// the threshold it falls between 90% of one less and one less; below it, between the
		// threshold and 110% of it. With a threshold of 50 that is 44..49 or 50..55, since integer
		// division truncates.
		mainTextMax= ( logCount >= scoreThreshold ) 
					  ? randomInRange( 90 * ( scoreThreshold - 1  ) / 100, 
					  				   ( scoreThreshold - 1  ) )
					  : randomInRange( scoreThreshold, 
					  				   110 * scoreThreshold / 100 
					  				 );
	}

	private static void showMainStateOne( ) 
	{
		setMainState( 1 );

		needsRedraw = true;
	}

	private static boolean handleConfirmKey( int keys ) 
	{
		if ( ( keys & 0x8000000 )  == 0x8000000 ) 
		{
			setMainState( 4 );
			
			playSoundEffect( 37, 1  );
			
			return true;
		}
		
		return false;
	}

	private static void setMainState( int state ) 
	{
		// Re-entering the same state is ignored, so the counting sound is not restarted and the
		// clock is kept.
		if ( mainState == state ) 
		{ return; }
	
		// States 1 and 2 share sound 36. It is stopped on leaving either state and started on
		// entering either, so moving from 1 to 2 restarts it.
		switch( mainState ) 
		{
			case 1:
			case 2:
			{
				stopSoundEffect( 36  );
				break;
			}
		}
	
		mainState= state;
		mainText = timers[ 0 ];
		mainTextProgress= 0;
	
		switch( mainState ) 
		{
			case 1:
			case 2:
			{
				playSoundEffect( 36, 1  );
				break;
			}
		}
	}

	private static boolean updateMainState( ) 
	{
		int elapsed = timers[ 0 ] - mainText;
	
		switch( mainState ) 
		{
			case 4:
				// State 4 is both the starting state set by initMainState and the state the
				// confirm key reaches, and it is the only state that lets the flow move on. Any
				// other state, including 3, keeps returning true.
				return false;
	
			case 1:
			{
				// A logCount of zero ends the count at once. Otherwise the count runs linearly
				// over 1500 ms: with logCount 300, 750 ms shows 150.
				if ( ( logCount == 0 ) 
				 	|| ( elapsed >= 1500 ) 
				 ) 
				{ setMainState( 2 ); }
				else
				{ mainTextProgress= elapsed * logCount / 1500; }
	
				needsRedraw = true;
				break;
			}
	
			case 2: 
			{
				if ( elapsed >= 1500) 
				{ setMainState( 3 ); }
				else 
				{ mainTextProgress= elapsed * mainTextMax / 1500; }
	
				needsRedraw = true;
				break;
			}
		}
	
		return true; 
	}

	/**
	 * Draws a bordered panel split into a gradient upper row and a black
	 * lower row, each with its text centred on the screen.
	 *
	 * @param topText       text drawn in the upper row
	 * @param bottomText    text drawn in the lower row
	 * @param x             panel left edge
	 * @param y             panel top edge
	 * @param w             panel width
	 * @param totalH        total panel height
	 * @param topH          height of the upper row
	 * @param bottomH       height of the lower row
	 * @param opt           reverses the direction of the upper gradient
	 */
	private static void drawOptionPair( String topText, 
										String bottomText, 
										int x, 
										int y, 
										int w, 
										int totalH, 
										int topH, 
										int bottomH, 
										boolean opt
									  )
	{
		graphics.setColor( 0xBFB776 );
		drawBorderRect( 1, x, y, w, totalH );
	
		// Skips the border's top row so the fill starts inside it.
		y++;

		fillHorizontalGradient( x + 1,
								y,
								w - 2,
								topH,
								opt ? 0xECE5A3 : 0x908A4B,
								opt ? 0x908A4B : 0xECE5A3,
								30
							  );
	
		graphics.setColor( 0 );
		drawText( 0, topText, 120, y + 5, Graphics.TOP | Graphics.HCENTER );
	
		// The one-pixel divider sits directly under the upper row, and the lower row starts after
		// it.
		int dividerY = y + topH;
		graphics.setColor( 0xBFB776 );
		graphics.fillRect( x + 1,
						   dividerY, 
						   w - 2, 
						   1
				         );
	
		int bottomFillY = dividerY + 1;
	
		graphics.setColor( 0 );
		graphics.fillRect( x + 1,
						   bottomFillY,
						   w - 2, 
						   bottomH
						 );
	
		graphics.setColor( 0xFFFFFF );
		drawText( 0, bottomText, 120, bottomFillY + 5, Graphics.TOP | Graphics.HCENTER );
	}

	private static void drawMainScreen( )
	{
		// Same black bands as in drawIntro, around the 151 px tiled area.
		graphics.setColor( 0 );
		graphics.fillRect( 0, 
						   0, 
						   240, 
						   75 
						 );
		graphics.fillRect( 0, 
						   226, 
						   240, 
						   94
						 );

		tileSprite( 37, 
					0, 
					75, 
					240, 
					151 
				  );
	
		int playText   = 0;
		int optionsText= 0;
	
		playText   = ( mainState == 1 ) 
						? mainTextProgress 
						: logCount;
	
		if ( mainState >= 2 )
		{
			optionsText = ( mainState == 2 ) 
							? mainTextProgress 
							: mainTextMax;
		}
	
		drawOptionPair( getPlayerEmail( ), 
						labelFor( playText ), 
						0, 
						75,
						225, 
						59, 
						28, 
						28, 
						false
					  );

		drawFrame( 0, 
				   1, 
				   133, 
				   36, 
				   0
				 );
	
		drawOptionPair( labels[ 38 ], 
						labelFor( optionsText ), 
						15, 
						167, 
						225, 
						59, 
						28, 
						28, 
						true
					  );

		drawFrame( 1, 
				   239, 
				   225, 
				   40, 
				   0
				 );
		
		drawSoftKeys( 44, -1 );
	}

	private static void handleTitleSelect( ) 
	{
		switch( menuState )
		{
			case 0:
			{
				playSoundEffect( 34, 1 );
	
				setPlayerName( promptForText( getPlayerName( )  ) );
				break;
			}
	
			case 1: 
			{
				playSoundEffect( 34, 1  );
				
				setPlayerEmail( promptForText( getPlayerEmail( )  ) );
				break;
			}
		}
	}

	private static void resetTitleMenu( ) 
	{
		loadSprite( 3 );
		loadSprite( 8 );
	
		setScreen( 4 );
		
		loadSprite( 9 );
		initMeasurement( );
	
		menuState= 0;
		initialized= false;
		needsRedraw= true;
	}

	/** Key handling for moving the focus on the title menu. */
	private static void handleNavKey( int keys ) 
	{
		// Whole key values are matched, so a combination of keys does nothing here. 1048576 steps
		// forward and 2097152 steps back through the three entries, wrapping at each end.
		switch( keys )
		{
			case 65536:
			case 131072: 
			{
				toggleOption();
				needsRedraw= true;
	
				break;
			}
	
			case 1048576: 
			{
				menuState++;
		
				if ( menuState >= 3 )
				{ menuState = 0; }
				
				needsRedraw= true;
		
				break;
			}
	
			case 2097152: 
			{
				menuState--;
		
				if ( menuState < 0 )
				{ menuState= 2; }
				
				needsRedraw= true;
		
				break;
			}
		}
	}

	private static boolean handleTitleKey( int keys ) 
	{
		if ( ( keys & 0x8000000 ) == 0x8000000 ) 
		{
			switch( menuState ) 
			{
				case 0:
				case 1:
				{
					handleTitleSelect( );
					return true;
				}
	
				case 2: 
				{
					playSoundEffect( 35, 1 );
					// -1 matches none of the three entries, so nothing is highlighted and the
					// confirm key is no longer handled here.
					menuState= -1;
	
					return true;
				}
			}
		} 
		else if ( ( keys & 0x10000000 ) == 0x10000000 ) 
		{
			pauseGame( );
			return true;
		}
	
		return false;
	}

	/**
	 * Draws the four L-shaped corner marks around a selected field.
	 */
	private static void drawCornerMarks( int x, int y, int w, int h )
	{
		// Each horizontal arm is L pixels long. The vertical arms are one pixel shorter and start
		// past the horizontal one, so each corner pixel is drawn only once.
		int L = 8;
		graphics.setColor( 0x00BFF3 );
	
		// Top-left.
		graphics.fillRect(x, y, L, 1);      
		graphics.fillRect(x, y + 1, 1, L - 1);
	
		// Bottom-left.
		graphics.fillRect(x, y + h - 1, L, 1);      
		graphics.fillRect(x, y + h - L, 1, L - 1);
		
		// Top-right.
		graphics.fillRect(x + w - L, y, L, 1);      
		graphics.fillRect(x + w - 1, y + 1, 1, L - 1);
	
		// Bottom-right.
		graphics.fillRect(x + w - L, y + h - 1, L, 1);      
		graphics.fillRect(x + w - 1, y + h - L, 1, L - 1);
	}

	private static void drawTitleScreen( ) 
	{
		fillVerticalGradient( 0, 
							  0, 
							  240,
							  320,
							  0x464212,
							  0xB8AE6D,
							  80  
						    );

		graphics.setColor( 0xB8AE6D );
		
		drawBorderRect( 1,
						1,
						1,
						238,
						318 
					  );
	
		// The layout is fixed: imageH 126, freeSpace 78, imageTop 51 and frameH 128.
		int imageH = minInt( 204, 126 );
		int freeSpace = 320 - ( 116 + imageH );
		int imageTop = 12 + ( freeSpace >> 1 );
		int frameH = imageH + 2;
	
		graphics.setColor( 0xB8AE6D );
		drawBorderRect( 1, 
						51, 
						imageTop, 
						139, 
						frameH 
					  );

		graphics.setColor( 0 );
		graphics.fillRect( 190, 
						   imageTop + 1, 
						   1, 
						   frameH 
						 );
		graphics.fillRect( 52, 
						   imageTop + frameH, 
						   138, 
						   1 
						 );
	
		// Moves inside the one-pixel border so the tiles do not cover it.
		imageTop++;

		tileSprite( 37, 
					52,
					imageTop,
					137,
					imageH 
				  );
	
		drawAnchoredFrame( 86 - ( altTitleImage ? 1 : 0 ), 
						   120, 
						   imageTop,
						   17,
						   altTitleImage ? 137 : 110,
						   imageH,
						   0,
						   0 
						 );
	
		int spriteY = imageTop + ( imageH >> 1 );

		drawFrame( 87, 
				   44, 
				   spriteY, 
				   10, 
				   0 
				 );

		drawFrame( 88, 
				   197, 
				   spriteY, 
				   6, 
				   0 
				 );
	
		// With the numbers above, boxY0 is 52 + 126 + 1 + 10 + 39 = 228. The second field sits 32
		// below at 260 and the play button at 292.
		int boxY0 = imageTop + ( imageH + 1 + 10 + ( freeSpace >> 1 ) );
		int labelW = maxInt( getTextWidth( 0, labels[ 80 ] ),
							 getTextWidth( 0, labels[ 81 ] )
						   );
		// The field is capped so that label, 2 px gap and field fit in 240 with 10 px to spare.
		// Example: labelW 60 caps the field at 168, and labelRight is then 60 + (240 - 230) / 2 =
		// 65.
		int inputW = minInt( tips_screen_w, 240 - ( 10 + labelW + 2 ) );
		// Labels are right-aligned so that label and field together are centred.
		int labelRight = labelW + ( ( 240 - ( labelW + 2 + inputW ) ) >> 1 );
		int inputX = labelRight + 2;

		boolean player = false;
		
		if ( menuState == 0 )
		{
			player = true;
		}

        int playerSelected = player ? 1 : 0;
		
		graphics.setColor( ( playerSelected != 0 ) 
										? 0x00BFF3 
										: 0xFFFFFF
							 );
		drawText( 0, 
				  labels[ 80 ], 
				  labelRight, 
				  boxY0 + 2, 
				  Graphics.TOP | Graphics.RIGHT 
				);

		if ( ( playerSelected != 0  )
						&& ( cheatCodeEnabled ) 
				 ) 
		{ drawInputBar( inputX, boxY0, inputW, 0x464212 ); }
		else
		{ drawTitledBar( getPlayerName( ), inputX, boxY0, inputW, 0x464212 ); }

		if ( playerSelected != 0 ) 
		{ drawCornerMarks( inputX, boxY0, inputW, 22 ); }

		int boxY1 = boxY0 + 32;

		boolean email = false;
	
		if ( menuState == 1 ) 
		{ email = true; }
	
		int emailSelected= email ? 1 : 0;

		graphics.setColor( ( emailSelected != 0  )
										? 0x00BFF3
										: 0xFFFFFF
							);
			
		drawText( 0,
			      labels[ 81 ], 
			      labelRight,
			      boxY1 + 2,
			      Graphics.TOP | Graphics.RIGHT 
				);
	
		if ( ( emailSelected != 0  )
						&& ( cheatCodeEnabled ) 
				 ) 
		{ drawInputBar( inputX, boxY1, inputW, 0x464212 ); }
		else
		{ drawTitledBar( getPlayerEmail( ), inputX, boxY1, inputW, 0x464212 ); }
	
		if ( emailSelected != 0 )
		{ drawCornerMarks( inputX, boxY1, inputW, 22 ); }

		int backPanelY = boxY1 + 32;
		int backPanelW = getTextWidth( 0, labels[ 78 ] ) + 4 + 2;
		int backPanelX = 120 - ( backPanelW >> 1 );

		graphics.setColor( 0 );
		drawBorderRect( 1,
						backPanelX,
						backPanelY, 
						backPanelW,
						24 
					  );

		// Drop shadow on the right and bottom edges.
		graphics.setColor( 0 );
		graphics.fillRect( backPanelX + backPanelW,
						   backPanelY + 1,
						   1,
						   24 
						 );
		graphics.fillRect( backPanelX + 1,
						   backPanelY + 24, 
						   backPanelW - 1, 
						   1
						 );

		boolean play= false;
	
		if ( menuState == 2 )
		{ play = true; }

		int playSelected = play ? 1 : 0;

		graphics.setColor( 0x464212 );
		graphics.fillRect( backPanelX + 1,
						   backPanelY + 1,
						   backPanelW - 2,
						   22
						 );

		graphics.setColor( ( playSelected != 0 )
						? 0x00BFF3 
						: 0xFFFFFF
					   );

		drawText( 0,
				  labels[ 78 ], 
				  backPanelX + 1 + 2, 
				  backPanelY + 1 + 2, 
				  Graphics.TOP | Graphics.LEFT 
				);

		if ( playSelected != 0 )
		{ drawCornerMarks( backPanelX, 
						   backPanelY, 
						   backPanelW, 
						   24 
						 ); 
		}
	
		// In this mode the selected field shows the input bar and these soft keys take the place
		// of the usual ones. The return keeps the usual ones from being drawn over them.
		if (cheatCodeEnabled) 
		{
			drawSoftKeys( editSoftKey, 59 );
			return;
		}

		drawSoftKeys( playSelected != 0 ? 58 : 79, 5 );
	}

	private static void showOptionsMenu( ) 
	{
		initSlotDefaults( timers );

		setDialogState( 1 );
	}

	private static void enterSubMenu( int overlay ) 
	{
		initLayout( );
		loadSprite( 3 );
		initGame2( );
	
		setScreen( 5 );
	
		dialogState= overlay;
	
		dialogPhase= 0;
		timers[ 1 ]= Integer.MAX_VALUE;
	}

	private static void leaveSubMenu( ) 
	{
		releaseTables(  );
		releaseSprites( );
	}

    /**
	 * Returns the closing message for the current sub menu, in its singular
	 * or plural form depending on the player count.
	 */
	private static String getSubMenuTitle( ) 
	{
		switch( dialogState ) 
		{
			case 2:
			{
				if ( playerCount == 1 )
				{ return labels[ 86 ]; }

				return labels[ 89 ];
			}

			case 3:
			{
				if ( playerCount == 1 )
				{ return labels[ 87 ]; }

				return labels[ 90 ];
			}

			case 4:
			{
				if ( playerCount == 1 )
				{ return labels[ 88 ]; }

				return labels[ 91 ];
			}

			case 5:
			{ return labels[ 92 ]; }
		}

		// Any other sub menu state gives null.
		return null;
	}

	/**
	 * Switches the sub menu flow to the given phase and starts what that
	 * phase shows.
	 */
	private static void setDialogState( int phase ) 
	{
		// Re-entering the current phase is ignored, so its text and sound are not restarted.
		if ( dialogPhase == phase ) 
		{ return; }
	
		dialogPhase = phase;
	
		switch( dialogPhase )
		{
			case 1: 
			{
				startMode( 1, substituteInt( labels[ 83 ], roundNumber( ) ), 2000 );
				resetPositions();
				playSoundEffect( 6, 1 );
				break;
			}

			case 2:
			{
				dragOffsetX= timers[ 0 ];
				wipeStartTime= dragOffsetX;
				wipeDuration= 2500;
				needsRedraw= true;
				break;
			}

			case 3:
			{ startMode( 2, labels[ 84 ], 1500 ); break; }
	
			case 4:
			{ startMode( 2, labels[ 85 ], 2250 ); break; }
	
			case 5: 
			{ startMode( 2, getSubMenuTitle( ), 5500 ); break; }

			case 6: 
			{ startMode( 2, labels[ 93 ], 1250 ); break; }
		}
	
		needsRedraw= true;
	}

	/**
	 * Advances the sub menu flow. Returns {@code false} once it has ended.
	 */
	private static boolean updateDialogState( ) 
	{
		switch( dialogPhase ) 
		{
			case 1: 
			{
				updateSprites( );
	
				if ( timers[ 0 ]
						 - dragOffsetX 
					 < wipeDuration 
				   ) 
				{ return true; }
	
				setDialogState( 2 );
				
				return true;
			}

			case 2: 
			{
				updateSprites( );
	
				if ( updateAnimation( ) ) 
				{ return true; }

				// Levels 1 and below go through phases 3 and 4; later levels go straight to 5.
				int next= ( levelIndex( ) <= 1 )
					? 3
					: 5;

				setDialogState( next );
				return true;
			}

			case 3:
			{
				if ( updateAnimation( ) ) 
				{ return true; }
	
				setDialogState( 4 );
				return true;
			}

			case 4: 
			{
				if ( updateAnimation( ) ) 
				{ return true; }
	
				setDialogState( 5 );
				return true;
			}

			case 5: 
			{
				if ( updateAnimation( ) )
				{ return true; }
	
				setDialogState( 6 );
				return true;
            }

			case 6:
			{
				if ( updateAnimation( ) ) 
				{ return true; }
	
				setDialogState( 0 );
				// Phase 0 ends the flow, and further updates fall to the default case and keep
				// returning false.
				return false;
			}

			default:
			{
				return false;
			}
		}
	}

	private static void drawDialogState( ) 
	{
		switch( dialogPhase ) 
		{
			case 1:
			{
				drawCarousel( );
				graphics.setColor( 0 );
				graphics.fillRect( 0, 
								   0, 
								   240, 
								   75
								 );
				graphics.fillRect( 0, 
								   226, 
								   240, 
								   94 
								 );
					
				graphics.setColor( 0xFFFFFF );
				drawText( 0, 
						  substituteInt( labels[ 82 ], levelIndex( )  ), 
						  120, 
						  264, 
						  Graphics.TOP | Graphics.HCENTER 
						);
				return;
			}

			case 2:
			{
				drawCarousel( );
				drawScene( );
				return;
			}
	
			default: 
				drawScene( );
		}
	}

	private static void showGameMenu( ) 
	{
		initSlotDefaults( timers );

		// A continued game opens at the intro, step 1; otherwise the flow opens at step 8.
		setTransitionState( continuing
							? 1
							: 8
						    );
	}

	/**
	 * Brings up the game flow.
	 *
	 * @param startTile mode the flow was entered with; 5 marks a continued game
	 */
	private static void startGame( int startTile ) 
	{
		initLayout( );
		
		startIntro( );

		loadSprite( 3 );
		loadSprite( 4 );
		initGame2( );
	
		initMainState( );
		initResultState( );
	
		setScreen( 6 );
	
		// showGameMenu reads this to choose step 1 or step 8.
		continuing= ( startTile == 5 );
	
		aimAngle= 0;
	
		timers[ 1 ]= Integer.MAX_VALUE;
	}

	private static void exitGameState( ) 
	{
		releaseTables(  );
		releaseSprites( );
	}

	/**
	 * Switches the game flow to {@code to}, starting what that step shows,
	 * and resets the step's age clock.
	 */
	private static void setTransitionState( int to ) 
	{
		// Re-entering the current step is ignored, so its sound and text are not restarted and its
		// age clock is kept.
		if ( aimAngle == to ) 
		{ return; }
	
		aimAngle= to;
		
		switch( aimAngle )
		{
			case 1: 
			{
				restartIntroClock( );
				playSoundEffect( 9, 1 );
				break;
			}

			case 2:
			{ startMode( 2, labels[ 94 ], 2000 ); 
				break; }

			case 3: 
			{
				startMode( 2, labels[ 95 ], 2000 ); 
				break;
			}

			case 4: 
			{
				startMode( 4, labels[ 96 ], 2000 ); 
				break; 
			}

			case 5:
			{ startMode( 4, labels[ 97 ], 3500 ); 
				break; }

			case 6:
			{ startMode( 3, labels[ 98 ], 2000 ); 
				break; }

			case 7: 
			{
				startMode( 8, 
						   substituteArgument( labels[ 99 ], getPlayerName( )  ), 
						   2500 
						 );
				stopAllSounds( );
				playSoundEffect( 10, 1 );
				break;
			}

			case 8: 
			{ 
				startMode( 1, 
						   (String) null, 
						   3000
						 );
				resetPositions( );
				playSoundEffect( 6, 1 );
				break;
			}

			case 9: 
			{ 
				startMode( 2, 
						   labels[ 100 ], 
						   2000 
						 );
				break; 
			}

			case 10: 
			{ showMainStateOne( ); 
				break; }

			case 11:
			{ startMode( 3, labels[ 101 ], 
				5500  
				);
				playSoundEffect( 32, 1 );
				break;
			}

			case 12:
			{ startMode( 3, labels[ 102 ], 
				5500 
				  );
				playSoundEffect( 33, 1 );
				break;
			}

			case 13: 
			{
				startMode( 2,
						   logCount >= thresholdFor( )
								? substituteArgument( labels[ 103 ], getPlayerEmail( )  )
								: substituteArgument( labels[ 104 ], labels[ 38 ]  ), 
							2500 
						 );
				break;
			}

			case 14: 
			{
				startMode( 9, labels[ 105 ], 4000 );
				playSoundEffect( 8, 1 );
				break;
			}

			case 15: 
			{
				startResultTimer( ); 
				break; 
			}

			case 16: 
			{ 
				startMode( 4,
						   substituteArgument( labels[ 106 ], getPlayerEmail( )  ),
						   3500
						 );
				playSoundEffect( 7, 1 );
				break;
			}

			case 17: 
			{ 
				startMode( 2, 
						   labels[ 107 ], 
						   2500 
						 );
				break;
			}

		}
		
		// Every step restarts the age clock that step 18 reads, including steps with no case
		// above.
		lastInputMs= timers[ 0 ];
		needsRedraw= true;
	}

	private static boolean handleTransitionKey( int keys ) 
	{
		switch( aimAngle ) 
		{
			case 1:
			{
				if ( ( keys & 0x8000000 ) == 0x8000000 ) 
				{
					// Skip the intro; at or above the threshold step 2 is skipped too.
					int skip = 0;
					if ( logCount >= thresholdFor( ) )
					{ skip = 1; }

					// Takes the same branch as the timed end of the intro in
					// updateTransitionState, so skipping and waiting lead to the same step.
					setTransitionState( 3 - skip );
					return true;
				}
				break;
			}

			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
			case 13:
			case 14:
			case 16:
			case 17:
				return consumeFlag( keys );

			case 10:
				return handleConfirmKey( keys );

			case 15:
				return handleResultKey( keys );

			default:
			{
				if ( ( keys & 0x8000000 ) == 0x8000000 ) 
				{
					// Marks the wait as over, as read by the age check in updateTransitionState.
					lastInputMs= -1;
					return true;
				}
				break;
			}
		}

		return false;
	}

	/**
	 * Advances the game flow. Returns {@code false} once the flow has
	 * finished.
	 */
	private static boolean updateTransitionState( ) 
	{
		// lastInputMs is -1 only after the confirm key is pressed in a step that has no handler of
		// its own. The age then reads as Integer.MAX_VALUE, so step 18 ends on the next update
		// instead of waiting out its second.
		boolean init= ( lastInputMs != -1 );

		int age = init
				   ? timers[ 0 ] - lastInputMs 
				   : Integer.MAX_VALUE;
	
		// Step order: 1 → 2 → 4 → 6 → 7, or 1 → 3 → 5 → 7 when logCount is at or above the
		// threshold. Step 7 goes to 11 below the threshold or 12 at or above it. Steps 8 → 9 → 10
		// → 13, then 14 → 15 or 16 → 17. Every branch ends in 18, then 0 and false.
		switch( aimAngle ) 
		{
			case 1: 
			{
				if ( isIntroActive( ) ) 
				{ return true; }
	
				int skip = 0;
				if ( logCount >= thresholdFor( ) )
				{ skip = 1; }

				setTransitionState( 3 - skip );

				return true;
			}
	
			case 2:
			{
				if ( updateAnimation( ) )
				{ return true; }
	
				setTransitionState( 4 );
				return true;
			}
	
			case 3:
			{
				if ( updateAnimation( ) ) 
				{ return true; }
	
				setTransitionState( 5 );
				return true;
			}
	
			case 4:
			{
				if ( updateAnimation( ) )
				{ return true; }
	
				setTransitionState( 6 );
				return true;
			}
	
			case 5: 
			{
				if ( updateAnimation( ) )
				{ return true; }
	
				setTransitionState( 7 );
				return true;
			}
	
			case 6:
			{
				if ( updateAnimation( ) )
				{ return true; }
	
				setTransitionState( 7 );
				return true;
			}
	
			case 7:
			{
				if ( updateAnimation( ) ) 
				{ return true; }
	
				int reached = 0;
				if ( logCount >= thresholdFor( ) )
				{ reached = 1; }

				setTransitionState( reached + 11 );
				return true;
			}
	
			case 8:
			{
				updateSprites( );

				if ( updateAnimation( ) )
				{ return true; }
	
				setTransitionState( 9 );
				return true;
			}
	
			case 9:
			{
				if ( updateAnimation( ) ) 
				{ return true; }
	
				setTransitionState( 10 );
				return true; 
			}
	
			case 10:
			{
				if ( updateMainState( ) ) 
				{ return true; }
	
				setTransitionState( 13 );
				return true;
			}
	
			case 11:
			{
				if ( updateAnimation( ) ) 
				{ return true; }
	
				setTransitionState( 18 );
				return true;
			}
	
			case 12:
			{
				if ( updateAnimation( ) )
				{ return true; }
	
				setTransitionState( 18 );
				return true;
			}
	
			case 13:
			{
				if ( updateAnimation( ) ) 
				{ return true; }
	
				// 14 leads on to the result card at 15; 16 leads to 17.
				int _to = ( logCount >= thresholdFor( ) )
					       ? 14
						   : 16;

				setTransitionState( _to );
	
				return true;
			}
	
			case 14:
			{
				if ( updateAnimation( ) )
				{ return true; }
	
				setTransitionState( 15 );
				return true;
			}
	
			case 15:
			{
				if ( updateResultState( ) ) 
				{ return true; }
	
				setTransitionState( 18 );
				return true;
			}
	
			case 16:
			{
				if ( updateAnimation( ) )
				{ return true; }
	
				setTransitionState( 17 );
				return true;
			}
	
			case 17:
			{
				if ( updateAnimation( ) ) 
				{ return true; }
	
				setTransitionState( 18 );
				return true;
			}
	
			// Step 18 has no case in setTransitionState, but lastInputMs is still stamped on
			// entry, so this waits 1000 ms from entering the step.
			case 18: 
			{
				if ( age < 1000 )
				{ return true; }
	
				setTransitionState( 0 );
				// Step 0 ends the flow, and further updates fall to the default case and keep
				// returning false.
				return false;
			}
	
			default: 
			{
				return false;
			}
		}
	}

}
///////////////////////////////////////////////////////////////
// End Of Class                                              //
///////////////////////////////////////////////////////////////
