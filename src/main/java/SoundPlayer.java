import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer 
{
	
	Player player;
	
	public SoundPlayer(){
		
	}
	public void play(){
		try {
			// Every effect is silent when sound is off; playback errors, or a player that failed
			// to load, are ignored.
			if(BoardCanvas.soundOn==true)
				player.start();
		} catch (Exception ex) {

		}
	}


	public void load(String resourceName) {
		try {
			// Load failures leave player null or unrealized; play then fails quietly.
			player=Manager.createPlayer(getClass().getResourceAsStream(resourceName),"audio/AMR");
			player.realize();
		} catch (IOException ex) {

		} catch (Exception ex) {
		}

	}

}
