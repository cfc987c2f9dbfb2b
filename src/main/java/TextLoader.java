/*
 * Loads a text resource into a list of lines and serves them by line number, replacing escape
 * markers on each lookup. The list is static, so every instance shares it and each loadLines call
 * appends to what earlier calls stored.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class TextLoader {

	private static Vector lines;

	static {
		lines = new Vector();
	}
	
	public TextLoader() {
	}

	public String getLine(int line) {
		// Numbers start at 1, and the last stored entry (the text after the final '\r') is never
		// returned. Example: input "A\r\nB\r\n" stores "A", "B" and "", so getLine(2) yields "B"
		// and getLine(3) yields "#3".
		if (line > 0 && line < lines.size())
			return decodeEscapes((String) lines.elementAt(line-1));
		else
			return "#" + line;
	}

	
	// lines end at '\r'; '\n' characters are skipped
	public void loadLines(InputStream is){
		int chr = 0;
		StringBuffer sb = new StringBuffer();

		try {
			// Each byte becomes one char, so multi-byte encodings are not combined; an IOException
			// ends reading and drops the partial line.
			while ((chr = is.read()) != -1) {
				if (chr=='\r') {
					lines.addElement(sb.toString());
					sb = new StringBuffer();
				} else if (chr != '\n')
					sb.append((char)chr);
			}
			// This runs at end of input even when the buffer is empty, so input ending in '\r'
			// leaves an empty last entry.
			lines.addElement(sb.toString());
		} catch (IOException e) {
		}
	}

	public String decodeEscapes(String s){
		boolean changes=true;
		// Each pass replaces only the first occurrence of each marker, so passes repeat until one
		// makes no change; the replacements contain no markers, so the loop ends.
		while(changes){
			changes=false;
			if(s.indexOf("\\n")!=-1){
				// The offsets 2 and 5 are the marker lengths: a backslash followed by n becomes a
				// newline, and each five-character marker becomes one non-ASCII letter.
				s=s.substring(0,s.indexOf("\\n"))+"\n"+s.substring(s.indexOf("\\n")+2);
				changes=true;
			}
			if(s.indexOf("<*@a>")!=-1){
				s=s.substring(0,s.indexOf("<*@a>"))+"\u0105"+s.substring(s.indexOf("<*@a>")+5);
				changes=true;
			}
			
			if(s.indexOf("<*@A>")!=-1){
				s=s.substring(0,s.indexOf("<*@A>"))+"\u0104"+s.substring(s.indexOf("<*@A>")+5);
				changes=true;
			}
			if(s.indexOf("<*@e>")!=-1){
				s=s.substring(0,s.indexOf("<*@e>"))+"\u0119"+s.substring(s.indexOf("<*@e>")+5);
				changes=true;
			}
			if(s.indexOf("<*@E>")!=-1){
				s=s.substring(0,s.indexOf("<*@E>"))+"\u0118"+s.substring(s.indexOf("<*@E>")+5);
				changes=true;
			}
			if(s.indexOf("<*@c>")!=-1){
				s=s.substring(0,s.indexOf("<*@c>"))+"\u0107"+s.substring(s.indexOf("<*@c>")+5);
				changes=true;
			}
			if(s.indexOf("<*@C>")!=-1){
				s=s.substring(0,s.indexOf("<*@C>"))+"\u0106"+s.substring(s.indexOf("<*@C>")+5);
				changes=true;
			}
			if(s.indexOf("<*@o>")!=-1){
				s=s.substring(0,s.indexOf("<*@o>"))+"\u00f3"+s.substring(s.indexOf("<*@o>")+5);
				changes=true;
			}
			if(s.indexOf("<*@O>")!=-1){
				s=s.substring(0,s.indexOf("<*@O>"))+"\u00d3"+s.substring(s.indexOf("<*@O>")+5);
				changes=true;
			}
			if(s.indexOf("<*@s>")!=-1){
				s=s.substring(0,s.indexOf("<*@s>"))+"\u015b"+s.substring(s.indexOf("<*@s>")+5);
				changes=true;
			}
			if(s.indexOf("<*@S>")!=-1){
				s=s.substring(0,s.indexOf("<*@S>"))+"\u015a"+s.substring(s.indexOf("<*@S>")+5);
				changes=true;
			}
			if(s.indexOf("<*@l>")!=-1){
				s=s.substring(0,s.indexOf("<*@l>"))+"\u0142"+s.substring(s.indexOf("<*@l>")+5);
				changes=true;
			}
			if(s.indexOf("<*@L>")!=-1){
				s=s.substring(0,s.indexOf("<*@L>"))+"\u0141"+s.substring(s.indexOf("<*@L>")+5);
				changes=true;
			}
			if(s.indexOf("<*@z>")!=-1){
				s=s.substring(0,s.indexOf("<*@z>"))+"\u017c"+s.substring(s.indexOf("<*@z>")+5);
				changes=true;
			}
			if(s.indexOf("<*@Z>")!=-1){
				s=s.substring(0,s.indexOf("<*@Z>"))+"\u017b"+s.substring(s.indexOf("<*@Z>")+5);
				changes=true;
			}
			if(s.indexOf("<*@x>")!=-1){
				s=s.substring(0,s.indexOf("<*@x>"))+"\u017a"+s.substring(s.indexOf("<*@x>")+5);
				changes=true;
			}if(s.indexOf("<*@X>")!=-1){
				s=s.substring(0,s.indexOf("<*@X>"))+"\u0179"+s.substring(s.indexOf("<*@X>")+5);
				changes=true;
			}
			if(s.indexOf("<*@n>")!=-1){
				s=s.substring(0,s.indexOf("<*@n>"))+"\u0144"+s.substring(s.indexOf("<*@n>")+5);
				changes=true;
			}
			if(s.indexOf("<*@N>")!=-1){
				s=s.substring(0,s.indexOf("<*@N>"))+"\u0143"+s.substring(s.indexOf("<*@N>")+5);
				changes=true;
			}
			
		}
		return s;
	}
}
