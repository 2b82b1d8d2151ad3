import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.net.MalformedURLException;
import java.net.URL;

public class LTIJukebox extends Applet implements Runnable 
{
	
	private Thread myThread;
	private final int iMaxTracks = 32;	/* Maximum number of tracks read from the PARAM tags */

	private int iCurrentTrack=1;	/* Tracks start at 1, index 0 of the choice list is the instruction text. */
	private int iTotalTracks;	/* Number of tracks read from the PARAM tags. */

	private URL uURL;	/* This is for loading the sound clips */

	Button btnPlay;
	Button btnStop;
	Button btnNext;
	Button btnPrev;
	Choice myTrackChoice = new Choice();

	/* Track indices start at 1, so one extra slot is needed */
	private AudioClip[] myAudio = new AudioClip[iMaxTracks + 1];
	private URL[] myURL = new URL[iMaxTracks + 1];
	private Color cTextColor;

	boolean bAudioLoaded = false;

	private boolean bLoop=false;


	public void init()
	{
		String paramBgColor = getParameter("BackgroundColor");		
		if (paramBgColor != null)
		{			
			Color appletColor;
			try{		
			// The value is read as hex RRGGBB, so "FF0000" gives red; a bad value falls back to
			// blue, the same colour used when the parameter is missing.
			appletColor = new Color(Integer.parseInt(paramBgColor, 16));}
			catch (NumberFormatException e)
			{
				appletColor = Color.blue;		// Java exception event, just catch it and use default
			};		
			this.setBackground(appletColor);
		}
		else
		{
		//	Parameter missing from the Applet HTML text, use the default
			this.setBackground(Color.blue);
		};


		// Text colour

		String paramTextColor = getParameter("TextColor");		

		if (paramTextColor != null) 
		{			
			try{		
			// A missing or bad value gives black text.
			cTextColor = new Color( Integer.parseInt(paramTextColor, 16) );}
			catch (NumberFormatException e)
			{
				cTextColor = Color.black;		// Java exception event, just catch it and use default
			};		
		}
		else
			cTextColor = Color.black;


		String paramInstructionText = getParameter("InstructionText");
		
		if (paramInstructionText != null)
			myTrackChoice.addItem(paramInstructionText);
		else
			myTrackChoice.addItem(" ");


		// Read the track file names from Applet PARAM tag inside an HTML page!
         String paraNameId, paramTrack;
         do
         {
			// Parameters are read as LTITrack1, LTITrack2 and so on; the first missing number ends
			// the list, so a gap hides every later track.
			paraNameId = "LTITrack" + Integer.toString(iTotalTracks+1);			
			paramTrack = getParameter(paraNameId);		// null marks the end of the track list

			// Track indices start at 1
			if (paramTrack != null)
			{
				try
				{
				  uURL = new URL(getDocumentBase(), paramTrack);

				  // The display name is the text before the first dot, so "intro.v2.au" is listed as
				  // "intro". A bad URL is listed as "Bad URL: ..." in its place, so track n stays item n.
				  paramTrack = paramTrack.substring( 0, paramTrack.indexOf(".") );
				  myTrackChoice.addItem(paramTrack);
				}
				catch (MalformedURLException e)
				{
					myTrackChoice.addItem("Bad URL: " + paramTrack);
					showStatus("Bad URL: " + paramTrack);
				}


				// Count before storing so track n sits in slot n, matching its index in the choice
				// list.
				iTotalTracks = iTotalTracks + 1;
				myURL[iTotalTracks] = uURL;
           	};
         }
         while ( (paramTrack!=null) && (iTotalTracks<iMaxTracks) );   // If null finish this do loop


	// Use grid bag layout to place the controls

	GridBagLayout myLayout = new GridBagLayout();
	GridBagConstraints myConstraints = new GridBagConstraints();
	setLayout( myLayout );

	int iSpacingButNext;	// Horizontal padding of the track label

        String strSpacingButNext = getParameter("ButtonNextSpacing");

        if (strSpacingButNext != null)
        {
	        // A bad number gives no extra padding.
	        try {iSpacingButNext = Integer.parseInt(strSpacingButNext);}
		catch (NumberFormatException e)
		{
			iSpacingButNext=0;
		}
	}
        else
		iSpacingButNext=0;



	String strDispTrackName = getParameter("DisplayTracks");
	if (strDispTrackName != null)
	{
		if (strDispTrackName.equalsIgnoreCase("Y"))	// Place in its own grid space
		{
			ltiBuildConstraints(myConstraints,0,0,1,1,25,20);
			myConstraints.fill = GridBagConstraints.NONE;
			myConstraints.anchor = GridBagConstraints.CENTER;
			myConstraints.ipadx = iSpacingButNext;
			Component myLabel = new Label("Track:");
			myLayout.setConstraints(myLabel,myConstraints);
			myLabel.setForeground(cTextColor);
			this.add(myLabel);


			// Code the Track name and buttons etc.

			ltiBuildConstraints(myConstraints,0,1,3,1,75,20);
			myConstraints.fill = GridBagConstraints.HORIZONTAL;
			myConstraints.anchor = GridBagConstraints.EAST;	
			myConstraints.ipadx = 0;			
			myLayout.setConstraints(myTrackChoice, myConstraints);
			this.add(myTrackChoice);
		}
	}

	String strDispBanner = getParameter("DisplayBanner");
	
	if (strDispBanner != null)
	{
		if (strDispBanner.equalsIgnoreCase("Y"))	// Place in its own grid space
		{
			// Row 1, all four columns, between the track row and the button row.
			ltiBuildConstraints(myConstraints,1,0,4,1,100,40);
			myConstraints.fill = GridBagConstraints.BOTH;
			myConstraints.anchor = GridBagConstraints.CENTER;

			Component banner;
			String bannerTxt = getParameter("BannerText");

			if (bannerTxt != null)
				banner = new Button(bannerTxt);
			else
				banner = new Button("");


			// Disabled so the banner only shows text and never fires an action event.
			banner.disable();
			myLayout.setConstraints(banner, myConstraints);
			this.add(banner);			
		}
	}

	ltiBuildConstraints(myConstraints,2,0,1,1,25,40);
	myConstraints.fill = GridBagConstraints.BOTH;
	myConstraints.anchor = GridBagConstraints.CENTER;
	btnNext = new Button("<<");
	myLayout.setConstraints(btnNext, myConstraints);
	this.add(btnNext);

	ltiBuildConstraints(myConstraints,2,1,1,1,25,40);
	myConstraints.fill = GridBagConstraints.BOTH;
	myConstraints.anchor = GridBagConstraints.CENTER;

	btnStop = new Button("x");
	myLayout.setConstraints(btnStop, myConstraints);
	this.add(btnStop);

	ltiBuildConstraints(myConstraints,2,2,1,1,25,40);
	myConstraints.fill = GridBagConstraints.BOTH;
	myConstraints.anchor = GridBagConstraints.CENTER;
	btnPlay = new Button(">");
	myLayout.setConstraints(btnPlay, myConstraints);
	this.add(btnPlay);

	ltiBuildConstraints(myConstraints,2,3,1,1,25,40);
	myConstraints.fill = GridBagConstraints.BOTH;
	myConstraints.anchor = GridBagConstraints.CENTER;
	btnPrev = new Button(">>");
	myLayout.setConstraints(btnPrev, myConstraints);
	this.add(btnPrev);

    	// Load the first audio track, the rest are loaded by the thread
	myAudio[1] = getAudioClip(myURL[1]);

        String strLoop = getParameter("Loop");
        if (strLoop != null)
        {
	        if (strLoop.equalsIgnoreCase("Y"))
			bLoop = true;
	}


	// Need to get the PARAM tag named AutoPlayOnStartup
	String paramAutoPlayOnStartup = getParameter("AutoPlayOnStartup");
		
	if (paramAutoPlayOnStartup != null)	
	{
		if (paramAutoPlayOnStartup.equalsIgnoreCase("Y"))
		{
			if (bLoop)
				myAudio[1].loop();
			else
		    		myAudio[1].play();
			
			try
			{
				// Keep the list in step with the track that auto play started.
				myTrackChoice.select(1);

			} catch (IllegalArgumentException e)
			{
				myTrackChoice.addItem("Err" + e);
			};
		}
	}
}	


	public void run()
	{
		// Load the remaining audio tracks in the background
		if (!bAudioLoaded)
		{
	 		for(int j=2; j<=iTotalTracks; j++)
			{
				ltiLoadClip(j);

				// A half second pause between loads spreads the downloads out.
				try{ Thread.sleep(500);}
				catch (InterruptedException e) { }	
			};
			// Set once all are loaded, so a later start() loads nothing again; a thread stopped part
			// way leaves it clear and the next one loads the clips that are still missing.
			bAudioLoaded = true;
		};

		// The loop keeps the thread alive until stop() ends it and clears myThread.
		while(true)					// Keep the thread alive until the applet stops it
			try{ Thread.sleep(500);}
			catch (InterruptedException e) { }	
	}	


	public boolean action(Event evt, Object arg)
	{
		if (evt.target == btnPlay)
		{
			// Stop the current clip first so two tracks never play together.
			myAudio[iCurrentTrack].stop();			
			iCurrentTrack = myTrackChoice.getSelectedIndex();

			// Index 0 is the instruction text, so pressing play with it selected starts track 1.
			if (iCurrentTrack<=0)  iCurrentTrack = 1;	// Instruction item selected, play the first track



			ltiLoadClip(iCurrentTrack);
			if (bLoop)
				myAudio[iCurrentTrack].loop();
			else
				myAudio[iCurrentTrack].play();

			try
			{
				myTrackChoice.select(iCurrentTrack);

			} catch (IllegalArgumentException e)
			{
				myTrackChoice.addItem("Err" + e);
			};

			return true;
		}
		else if (evt.target == btnStop)
		{
			myAudio[iCurrentTrack].stop();
			
			try
			{
				// Index 0 shows that nothing is playing.
				myTrackChoice.select(0);	// Show the instruction item

			} catch (IllegalArgumentException e)
			{
				myTrackChoice.addItem("Err" + e);
			};


			return true;
		}
		else if (evt.target == btnNext)
		{
			myAudio[iCurrentTrack].stop();

			iCurrentTrack++;
			// Wrap round, e.g. with 5 tracks, track 5 moves to track 1.
			if (iCurrentTrack>iTotalTracks)  iCurrentTrack = 1;

			try
			{
				myTrackChoice.select(iCurrentTrack);
			}
			catch (IllegalArgumentException e)
			{
				myTrackChoice.addItem("Err" + e);
			};

			ltiLoadClip(iCurrentTrack);
			if (bLoop)
				myAudio[iCurrentTrack].loop();
			else
		    		myAudio[iCurrentTrack].play();

			return true;
		}
		else if (evt.target == btnPrev)
		{
			myAudio[iCurrentTrack].stop();

			iCurrentTrack--;
			// Wrap round, e.g. with 5 tracks, track 1 moves to track 5.
			if (iCurrentTrack<1)  iCurrentTrack = iTotalTracks;


			try
			{
				myTrackChoice.select(iCurrentTrack);
			}
			catch (IllegalArgumentException e)
			{
				myTrackChoice.addItem("Err" + e);
			};

			ltiLoadClip(iCurrentTrack);
			if (bLoop)
				myAudio[iCurrentTrack].loop();
			else
		    		myAudio[iCurrentTrack].play();

			return true;
		}
		else if (evt.target == myTrackChoice)
		{

			// Index 0 of the choice list is the instruction item, tracks start at 1
			myAudio[iCurrentTrack].stop();
			
			// Picking the instruction item only stops playback and keeps the current track, as x does.
			if (myTrackChoice.getSelectedIndex()>0)
			{
				iCurrentTrack = myTrackChoice.getSelectedIndex();
				ltiLoadClip(iCurrentTrack);
				if (bLoop)
					myAudio[iCurrentTrack].loop();
				else
		    			myAudio[iCurrentTrack].play();
			}

			return true;

		}
		else
			return super.handleEvent(evt);			
	}



	/* Loads a track's clip unless the thread or a button has loaded it already. */
	private synchronized void ltiLoadClip(int iTrack)
	{
		if (myAudio[iTrack] == null)
			myAudio[iTrack] = getAudioClip(myURL[iTrack]);
	}



	/**
	 * Arguments are given row first, then column, so (2,3,...) places a component in row 2, column
	 * 3.
	 */
	private void ltiBuildConstraints(GridBagConstraints gbc, int gridy, int gridx, int gridwidth, int gridheight, int weightx, int weighty)
	{
//		Explicit grid cell, (0,0) is the top left cell of the container
		gbc.gridy    = gridy;
		gbc.gridx    = gridx;
//		Number of cells that the component occupies
		gbc.gridwidth      = gridwidth;
		gbc.gridheight      = gridheight;

//		Weighting factors controlling how extra space is shared
		gbc.weightx = weightx;
		gbc.weighty = weighty;  
	}



	public void start() 
	{
		if (myThread == null) 
		{
			myThread = new Thread(this);
			myThread.start();
		};
	}
	public void stop() 
	{
		if (myThread != null) 
		{
			myThread.stop();
			// Cleared so the next start() makes a new thread.
			myThread = null;
		};
	}	

	public Insets insets()
	{
		// Two pixel margin on each side of the applet.
		return new Insets(2, 2, 2, 2);
	}



	public String getAppletInfo() 
	{
		return "Name: LTIJukebox\r\n" +
				"Author: SampleSoft.example";
	}


} // End of class file
