/*
 * Plays a playlist on two Audio players in turn and crossfades between them, and current (1 or 2)
 * names the front player. Play, Pause, Next and Prev handle the user's controls. Each of them
 * moves through getsong, which advances index over list and wraps or stops at the ends. After the
 * first song starts, the selector thread polls the front player every 50 ms. At a random point in
 * the song it starts the next song on the other player and calls fade, whose thread ramps both
 * volumes using the fade_count clock that selector advances.
 */
package com.bririvo.djauto;

import java.util.ArrayList;
import java.util.Random;

public class DJ_Player {
	
    /**
     * Set by destroy, which ends the selector loop.
     */
    Boolean END = false;
    Boolean repeat = false;
    Boolean shuffle = false;
    /**
     * True while the user has paused; selector stops polling, so fade_count freezes and a running
     * fade holds still.
     */
    Boolean pause = false;
    /**
     * Set when Next or Prev load a song without starting it; the next Play call starts player1
     * instead of resuming.
     */
    Boolean change_pause = false;
	song_status song_status;
    Audio player1;
	Audio player2;
	/**
	 * 1 when player1 is the front player, 2 when player2 is; changed through getsong("UPDATE").
	 */
	int current = 1;
	/**
	 * Position of the current song in list; cur_song is the same position counted from 1.
	 */
	int index = 0;
	/**
	 * Point, in units of duration/1000000, at which selector starts the next song; 0 means
	 * get_duration picks it again on the next poll.
	 */
	int play_time = 0;
	/**
	 * Milliseconds of unpaused selector time since fade began, which the fade thread uses as its
	 * clock.
	 */
	long fade_count ;	
	/**
	 * True from the start of a fade until its swap step, so selector cannot start a second next
	 * song meanwhile.
	 */
	boolean updating = false;
	int current_duration = 0;
	int total_duration = 0;
	int cur_song = 0;
	
	/**
	 * Time of the last getsong call; PREV compares against it to tell a quick second press from a
	 * first one.
	 */
	long getsong_ms = 0;
	/**
	 * Order actually played: original_list itself unless shuffle is on, then a shuffled copy
	 * holding the same songinfo objects.
	 */
	ArrayList<songinfo> list;
	ArrayList<songinfo> original_list;
	
	/**
	 * ridx is the starting position; with shuffle on, that song is moved to the front and index
	 * becomes 0.
	 */
	public DJ_Player(ArrayList<songinfo> list,int ridx,boolean crepeat,boolean cshuffle)
	{
		this.repeat = crepeat;
		this.shuffle = cshuffle;		
		this.original_list = list;
		index = ridx;
		cur_song = index + 1 ;
		if(shuffle == true)
		{
			this.list = shuffle(this.original_list);
		}
		else this.list = this.original_list;
		
	}
	/**
	 * Returns a label of the branch taken: resume after a skip, resume from pause, or "play" for a
	 * fresh start or a toggle to pause.
	 */
	public String Play() throws InterruptedException 
	{	
		//IF PLAYER IS PAUSED BY USER
		if(change_pause == true )
		{
			// Next or Prev already built player1 while paused, so start it now.
			player1.Play();
			change_pause = false;
			pause = false;
			return "play pause";
		}
		else if(pause == true && (valid(player1) == true || valid(player2) == true))
		{			
			// Resume by clearing each player's pause flag, so a pair caught mid-fade continues
			// together.
			if(current == 1)
			{
				if(player1 != null ) player1.pause = false;
				if(player2 != null ) player2.pause = false;
			}
			else
			{
				if(player2 != null ) player2.pause = false;
				if(player1 != null ) player1.pause = false;
			}
			pause = false;
			return "pause";
		}
		//NO ACTIVE PLAYER: START CURRENT SONG
		else if(valid(player1) == false && valid(player2) == false) 
		{			
				// Nothing is playing: load the song at index onto player1, make it the front
				// player and start the selector if it is not running.
				song_status =  getsong("CURRENT",0);
				// The default branch of getsong sets ss.index to 1 when list is non-null.
				if(song_status.index > 0)
				{
					player1 = new Audio(song_status.Path);
					player1.Play();					
					// Zero makes selector choose a fresh crossfade point for this song.
					play_time = 0;
					getsong("UPDATE",1);
			        if(!selector.isAlive()) selector.start();    
			        pause = false;
				}		
				
		}
		//AUDIO PAUSE
		else 
		{
			// A player is running, so Play works as a toggle and pauses it.
			Pause();
		}		
		return "play";
	}
	
	/**
	 * Sets flags only; the Audio objects read their pause field, and selector stops polling while
	 * pause is true.
	 */
	public Boolean Pause()
	{		
		pause = true;
		if(current == 1)
		{
			if(player2 != null ) player2.pause = true;
			if(player1 != null ) player1.pause = true;
		}
		else 
		{
			if(player1 != null ) player1.pause = true;
			if(player2 != null ) player2.pause = true;
		}	
		return true;
	}
	
	/**
	 * Moves index according to type and returns the path at the new position; "UPDATE" instead
	 * marks the song at index current, with set_cur as front player, and returns no path. User
	 * controls, selector and fade threads all call it, hence synchronized.
	 */
	public synchronized song_status getsong(String type,int set_cur)
	{
		song_status ss = new song_status();
		if(list == null) 
		{
			ss.index = 0;
			return ss;
		}
		
		if(type == "PREV")
		{
			int dur = 0;
			// Within 4 s of the previous call, step back one song; otherwise dur stays 0 and the
			// same song restarts. Example: last call at 10000 ms, now 12000 ms, 14000 > 12000, so
			// index 3 becomes 2; from index 0 it wraps to list.size()-1.
			if((getsong_ms + 4000) > System.currentTimeMillis()) dur = 1;		
			
			index = index - dur;
			if(index < 0) index = list.size()-1;			
			if(index >= list.size()) index = 0;
			
			ss.Path = list.get(index).Song;
			getsong_ms = System.currentTimeMillis();			
			
		}
		else if(type == "NEXT")
		{			
			index = index + 1;
			if(index < 0) index = 0;
			// Past the end: with repeat and shuffle a new shuffled order starts (shuffle resets
			// index to 0); with repeat alone index wraps to 0; without repeat index steps back to
			// the last song and ss.index 0 tells selector to start nothing.
			if(index >= list.size()) 
			{
				if(repeat == true)
				{
					if(shuffle == true)
					{
						list = shuffle(this.original_list);
					}
					else index = 0;
				}
				else 
				{
					index = index - 1;
					getsong_ms = System.currentTimeMillis();
					ss.index = 0;
				}				
			}
			ss.Path = list.get(index).Song;
			return ss;
		}
		else if(type == "NEXT_BTN")
		{			
			index = index + 1;
			if(index < 0) index = 0;
			// Unlike NEXT, a button press wraps to the first song even without repeat; with
			// shuffle on, running off the end reshuffles first.
			if(index >= list.size() && shuffle == true)
			{
				list = shuffle(this.original_list);
			}
			if(index < 0) index = 0;
			if(index >= list.size()) index = 0;
			
			ss.Path = list.get(index).Song;
			getsong_ms = System.currentTimeMillis();			
			
		}
		else if(type == "UPDATE")
		{
			// Called after a new player starts or at the fade's swap step.
			cur_song = index + 1;
			current = set_cur;
		}
		else
		{
			// Any other type, such as "CURRENT", clamps index into range and sets ss.index to 1 so
			// Play starts the song.
			if(index < 0) index = 0;
			if(index >= list.size()) index = 0;			
			ss.Path = list.get(index).Song;
			ss.index = 1;
			
		}
		getsong_ms = System.currentTimeMillis();
		
		
		return ss;
	}
	
	/**
	 * True only for a non-null player whose declare flag is set.
	 */
	public Boolean valid(Audio player)
	{
		Boolean b = false;
		if(player!= null) b = player.declare;
		return b;
	}
	/**
	 * Picks the crossfade point as 60 to 89 percent of total; results over 375 are replaced by a
	 * random 330 to 374. Example: total 300 and nextInt 15 give 300*75/100 = 225; total 600 and
	 * nextInt 20 give 480, which is replaced.
	 */
	public int get_duration(int total)
	{
		Random r = new Random();		
		int low = 60;
		int high = 30;
		
		int t = total * (r.nextInt(high)+low)/100;
		
		int limit = 375;
		int low_limit = 330;
		int alt_high = 45;
		if(t> limit) t = r.nextInt(alt_high)+low_limit;
		return t;		
	}
	
	/**
	 * Sets flags only: selector leaves its loop after its current 50 ms sleep and each live player
	 * is told to end.
	 */
	public void destroy()
	{
		END = true;
		if(valid(player1) == true) player1.End = true;
		if(valid(player2) == true) player2.End = true;
	}
	
	/* this thread does the following job
		- decide when next song should be played/faded
		- start the player for next song
		- execute fading thread	
	*/
	Thread selector = new Thread(new Runnable() {  
        @Override  
        public void run() {  
            
            // The outer loop keeps the thread alive through pauses, sleeping 50 ms per turn until
            // destroy.
            while(END == false)
            {
                while(pause == false && END == false)
                {
                    try { 
                        
                        if (current == 1) 
                        {  
                            if(player1 != null)
                            {
                            	// Dividing by 1000000 gives the same units that play_time and
                            	// get_duration use.
                            	current_duration = (int) (player1.duration/1000000);
                                total_duration = (int) ((player1.total_duration/1000000));
                                // The first poll after a song starts draws its crossfade point.
                                if(play_time <= 0)
                                {
                                	play_time = get_duration(total_duration);
                                	
                                }
                                
                                //no alive song on player1
                                if(player1.declare == false && play_time > 0)
                                {
                                	// Player1 no longer reports declare after a point was drawn,
                                	// so polling halts and the crossfade state resets.
                                	pause = true;
                                	current_duration = 0;
                                	total_duration = 0;
                                	play_time = 0;
                                }
                            }
                            
                            //TIME TO START NEXT SONG ON PLAYER 2
                            if(current_duration >= play_time && play_time > 0 && updating == false )
                            {                            
                            	// The crossfade point is reached and no fade is running: end any
                            	// leftover player2, load the next song onto it and fade across.
                            	if(player2 != null) player2.End = true;
                            	
                            	song_status = getsong("NEXT",0);
                            	
                            	// NEXT returns ss.index 0 when the list ends without repeat; then
                            	// nothing starts and the front song plays on.
                            	if(song_status.index > 0)
                            	{
                            		player2 = new Audio(song_status.Path);
                            		
                            		try {
                            			player2.Play();
                                		updating = true;
                            			fade(2);
                            		} catch (InterruptedException e) {
                            			e.printStackTrace();
                            		}
                            		
        		                }
                            }      
                        
                        }
                        else 
                        {
                            // Same as the branch above with the two players swapped.
                            if(player2 != null)
                            {
                            	current_duration = (int) (player2.duration/1000000);
                                total_duration = (int) ((player2.total_duration/1000000));    
                                if(play_time <= 0)
                                {
                                	play_time = get_duration(total_duration);
                                }
                                if(player2.declare == false && play_time > 0)
                                {
                                	pause = true;
                                	current_duration = 0;
                                	total_duration = 0;
                                	play_time = 0;
                                }                                	

                            }
                            
                            if(current_duration >= play_time && play_time > 0 && updating == false)
                            {
                            	
                            	if(player1 != null) player1.End = true;
                            	song_status = getsong("NEXT",0);
                            	if(song_status.index > 0)
                            	{
                            		
                            		player1 = new Audio(song_status.Path);
                            		try {
                            			player1.Play();
                            			updating = true;
                            			fade(1);
                            		} catch (InterruptedException e) {
                            			e.printStackTrace();
                            		}
                            		
        		                }		                
                            }         
                       
                        }
                        
                        try {
                			Thread.sleep(50);
                		} catch (InterruptedException e) {
                			e.printStackTrace();
                		}
                        
                        // Each unpaused 50 ms poll adds 50, so the fade thread's step times count
                        // in these ticks.
                        fade_count+=50;                       
                    
                    } catch (Exception e) {  
                    	// A failed poll is logged and the loop goes on after a short sleep, so the
                    	// thread keeps running.
                    	new errorlog("{milliseconds: '" + Long.toString(System.currentTimeMillis()) + "', log: 'selector', error:  '" + e.toString() + "' }, \n");
                    	try {
                    		Thread.sleep(50);
                    	} catch (InterruptedException ie) {
                    		ie.printStackTrace();
                    	}
                    }  
                }
                try {
        			Thread.sleep(50);
        		} catch (InterruptedException e) {
        			e.printStackTrace();
        		}
            }
        }  
    }); 
	/**
	 * Crossfades from the front player to the other one (set_cur) over about 12 s of unpaused time
	 * after a random delay. Each 250 ms tick reapplies every step whose time has passed, in order,
	 * so the latest step's volumes win.
	 */
	public void fade(int set_cur)
    {
        
        fade_count = 0;
        updating = true;
        Random r = new Random();
        int high = 5000;
        // Random delay of 0 to 4999 ms added to every step.
        int start = r.nextInt(high); 
        // A skip (Next or Prev) replaces these players; the fade then stops and leaves the new
        // song alone.
        final Audio fade_player1 = player1, fade_player2 = player2;
        
        new Thread(new Runnable() {
            
            public void run() {
                Boolean complete = false;
                // While current still names the old song, main goes to the old player and sub to
                // the new one, so the new song starts silent.
                volume(1.0f,0.0f);
                while(complete == false)
                {
                    try {
                        if(player1 != fade_player1 || player2 != fade_player2)
                        {
                            updating = false;
                            return;
                        }
                        // Example with start 1000: at fade_count 4000 the new song reaches 0.7; at
                        // 5000 old 0.9, new 0.8; at 7000 old 0.8, new 0.9.
                        if(fade_count>=(start+3000))
                        {
                        	volume(1.0f,0.7f);
                        }
                        if(fade_count>=(start+4000))
                        {
                        	volume(0.9f,0.8f);
                        }
                        if(fade_count>=(start+6000))
                        {
                        	volume(0.8f,0.9f);
                        }
                    	// Swap: UPDATE makes set_cur the front player, so from here main applies
                    	// to the new song and sub to the old one; play_time 0 and updating false
                    	// let selector plan the next crossfade.
                    	if(fade_count>=(start+7800))
                        {
                    		getsong("UPDATE",set_cur);
                    		play_time = 0 ;
                    		updating = false;

                    		volume(1.0f,0.5f);
                        }
                        if(fade_count>=(start+9500))
                        {
                            
                        	volume(1.0f,0.3f);
                        }
                        if(fade_count>=(start+10800))
                        {
                        	volume(1.0f,0.18f);
                        }
                        // Final step: main 100 clamps the new song to full volume and ends the old
                        // player, then the loop stops.
                        if(fade_count>=(start+11800))
                        {
                            
                        	volume(100f,0);
                        	complete = true;
                        }                        
                    } catch (Exception e) {  
                    }
                    try {
            			Thread.sleep(250);                			
            		} catch (InterruptedException e) {
            			// An interrupted sleep clears updating so selector can start another fade.
            			updating = false;
            			e.printStackTrace();
            		}
                }                
            }
            // main == 100 ends the fading-out player
            public void volume(float main,float sub)
            {
            	// Sets the front player, chosen by current, to main clamped to at most 1, and the
            	// other to sub; main 100 ends the other player instead.
            	float level = main;
            	if(main >= 1) level = 1;
            	if(current == 1)
                {
                    if(player1 != null) player1.volume = level ;

                    if(player2 != null)
                    {
                    	if(main==100)
                    	{
                    		player2.End = true;
                    	}
                    	else player2.volume = sub ;
                    } 
                }
                
                if(current == 2)
                {                	
                    if(player2 != null) player2.volume = level ;
                    if(player1 != null)
                    {                    	
                    	if(main==100)
                    	{
                    		player1.End = true;
                    	}
                    	else player1.volume = sub;
                    }

                }
            }
            public void Fade_End()
            {
            	try
            	{
		            if(current == 1)
		            {
		                if(player2 != null )
		                {	                	
		                	player2.Pause();
		                	player2.End = true;
		                }
		            }
		            if(current == 2)
		            {
		            	if(player1 != null)
		                {
		                	player1.Pause();
		                	player1.End = true;
		                }
		            }
            	} catch(Exception ex ){}
            }
        }).start();
    }
	/**
	 * Copies l with the song at index first and the rest in random order, then resets index to 0.
	 * Each song's position in original_list is stored in its index field for shuffle_off. Example:
	 * A,B,C,D with index 2 gives C, then A, B, D in random order.
	 */
	public ArrayList<songinfo>  shuffle(ArrayList<songinfo> l)
	{
		ArrayList<songinfo> ref_list = new ArrayList<songinfo>();
		ref_list.addAll(l);
		
		ArrayList<songinfo> new_list = new ArrayList<songinfo>();

		Random r = new Random();
		if(original_list != null)
		{
			for(int i = 0;i<original_list.size();i++)
			{
				original_list.get(i).index = i;
			}
		}
		// An out-of-range index falls back to the first song.
		if(index < 0) index = 0;
		if(index >= ref_list.size()) index = 0;
		if(ref_list.size() > 0) 
		{
				songinfo s = ref_list.get(index);
				new_list.add(s);
				ref_list.remove(index);
		}		
		
		while(ref_list.size() > 0)
		{
			int idx = r.nextInt(ref_list.size());
			
			new_list.add(ref_list.get(idx));
			ref_list.remove(idx);
			
		}
		index = 0;
		cur_song = index + 1;
		return new_list;
		
	}
	/**
	 * Keeps the current song playing but moves it to the front of the new order.
	 */
	public void shuffle_on()
	{
		list = shuffle(this.original_list);
		shuffle = true;
	}
	
	/**
	 * Maps the current song back to its stored original position so playback continues there.
	 * Example: shuffled C,A,D,B at index 1 holds A, whose stored index 0 becomes the new index.
	 */
	public void shuffle_off()
	{
		int new_index = 0;
		
		if(list != null && list.get(index) != null) new_index = list.get(index).index;		
		
		list = original_list;	
		index = new_index;
		cur_song = index + 1; 
		shuffle = false;
	}
	
	/**
	 * Stops any playing player and loads the next song onto player1 as front player. It starts at
	 * once only if something was playing and not paused; otherwise change_pause lets the next Play
	 * start it.
	 */
	public void Next() throws InterruptedException 
	{	Boolean found = false;
			if(valid(player1) == true) 
			{
				player1.stop();
				found = true;
			}
			if(valid(player2) == true) 
			{
				player2.stop();
				found = true;
			}
				song_status = getsong("NEXT_BTN",0);
				if(song_status.index  > 0)
				{				
					player1 = new Audio(song_status.Path);
					if(pause == false && found == true) 
					{
						player1.Play();	
					}
					else change_pause = true;
					getsong("UPDATE",1);
					play_time = 0;	
					if(!selector.isAlive()) selector.start();
				}				
	}
	
	/**
	 * Works like Next but uses "PREV", which restarts the current song unless called within 4 s of
	 * the last getsong.
	 */
	public void Prev() throws InterruptedException 
	{
		Boolean found = false;
			if(valid(player1) == true) 
			{
				player1.stop();
				found = true;
			}
			if(valid(player2) == true) 
			{
				player2.stop();
				found = true;
			}
			song_status = getsong("PREV",0);
			if(song_status.index > 0)
			{				
				player1 = new Audio(song_status.Path);
				if(pause == false && found == true ) 
				{
					player1.Play();	
				}
				else change_pause = true;
				getsong("UPDATE",1);
				play_time = 0;	
				if(!selector.isAlive()) selector.start();
			}
	}
	
	/**
	 * Applies to both players, so a pair mid-fade changes together.
	 */
	public void unduck()
	{
		if(player1 != null )player1.unduck();
		if(player2 != null )player2.unduck();
	}
	
	/**
	 * Applies to both players, so a pair mid-fade changes together.
	 */
	public void duck()
	{
		if(player1 != null )player1.duck();
		if(player2 != null )player2.duck();
		
	}
}
