/*
 * Runs the application lifecycle: on first start it builds the BoardCanvas, shows it, loads the
 * sound effects and starts the canvas timer, and on destruction it saves settings and high scores.
 * Settings and the five name/score pairs are kept as one record in a record store, written by
 * saveOptions and read back in the same field order by loadOptions into the canvas's fields and
 * BoardCanvas.soundOn.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Kulki extends MIDlet {
	Display display;
	BoardCanvas game;
	private boolean firstStart = true;
	SoundPlayer upDownSound=new SoundPlayer(),clearSound=new SoundPlayer(),moveSound=new SoundPlayer(),confirmSound=new SoundPlayer(),blockedSound=new SoundPlayer(),spareSound=new SoundPlayer();
	
	public void startApp() throws MIDletStateChangeException {
		// startApp can be called again after the application is paused, so the flag limits setup
		// to the first call; the timer starts only after images and sounds are loaded.
		if(firstStart){
			display = Display.getDisplay(this);
			game = new BoardCanvas(this);
			BoardCanvas.pendingAction = 1;
            BoardCanvas.screen = 1;
            firstStart = false;
	        game.loadImages();
	        display.setCurrent(game);
	        moveSound.load("/m.amr");
	    	upDownSound.load("/ud.amr");
	    	confirmSound.load("/e.amr");
	    	clearSound.load("/a.amr");
	    	blockedSound.load("/s.amr");
	    	game.startTimer();
		}
        
        	
	}

	public void deleteStore(String name) throws RecordStoreNotFoundException,RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}

	
	public void saveOptions() throws RecordStoreException {
		// The store is deleted and recreated so that it holds a single record, which gets record
		// ID 1 in the fresh store, the ID loadOptions reads.
		deleteStore("$Opcje");
		RecordStore rs;
		rs = RecordStore.openRecordStore("$Opcje", true);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// The field order here is the record layout (two ints, a boolean, five UTF strings,
			// five ints); any change must be made the same way in loadOptions.
			dos.writeInt(game.difficulty);
			dos.writeInt(game.hintCount);
			dos.writeBoolean(BoardCanvas.soundOn);
			dos.writeUTF(game.name1);
			dos.writeUTF(game.name2);
			dos.writeUTF(game.name3);
			dos.writeUTF(game.name4);
			dos.writeUTF(game.name5);
			dos.writeInt(game.score1);
			dos.writeInt(game.score2);
			dos.writeInt(game.score3);
			dos.writeInt(game.score4);
			dos.writeInt(game.score5);
			
			byte[] record = baos.toByteArray();
			dos.close();
			rs.addRecord(record, 0, record.length);
		} catch (IOException ex) {
			throw (new RecordStoreException());
		}

		rs.closeRecordStore();

	}

	public void loadOptions() throws RecordStoreException {
		RecordStore rs;
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
  
		// Opening with create set means a missing store comes back empty, and the current field
		// values stay untouched.
		rs = RecordStore.openRecordStore("$Opcje", true);

		if (rs.getNumRecords() > 0) {

			byte[] data = rs.getRecord(1);
			// On a read error, the fields read before it keep their new values and the rest keep
			// their old ones.
			try {
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				game.difficulty = dis.readInt();
				game.hintCount = dis.readInt();
				BoardCanvas.soundOn=dis.readBoolean();
				game.name1=dis.readUTF();
				game.name2=dis.readUTF();
				game.name3=dis.readUTF();
				game.name4=dis.readUTF();
				game.name5=dis.readUTF();
				game.score1=dis.readInt();
				game.score2=dis.readInt();
				game.score3=dis.readInt();
				game.score4=dis.readInt();
				game.score5=dis.readInt();
				
				dis.close();
			} catch (IOException ex) {
			}
		}

		rs.closeRecordStore();
	}
	
	
	public void pauseApp() {
		
	}

	public void destroyApp(boolean unconditional) {
		try {
			saveOptions();
		} catch (RecordStoreException ex) {
			
		}
	}

	
	

}
