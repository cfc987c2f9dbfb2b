/*
 * Draws a boxed list of strings on a BoardCanvas and moves its selection by key presses. The
 * selected row stays in the middle of a window of visibleCount rows, indexes wrap around both
 * ends, and confirming hands the selected index to the canvas's handleMenuAction. Box size and
 * position start at -1 and are computed on the first paint, then reused.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListMenu {
	private BoardCanvas canvas;
	private Vector items = new Vector();
	public static byte ALIGN_LEFT = 0;
	public static byte ALIGN_CENTER = 1;
	private int alignment = ALIGN_LEFT;
	/**
	 * A value of -1 marks one that paint derives and then stores; values given through setPosition
	 * are used as they are.
	 */
	private int boxLeft = -1;
	private int boxWidth = -1;
	private int boxHeight = -1;
	private int boxTop = -1;
	private int borderColor = 0x0;
	private int fillColor = 0xffffff;
	private int highlightColor = 0x0;
	private int textColor = 0x0;
	private int selectedTextColor = 0xffffff;
	private Image backgroundImage = null;
	private boolean tiled=false;
	private byte visibleCount = 1;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private int spacing = 5;
	private int padding = 5;
	private byte selectedIndex=0;
	private boolean highlightVisible=true;
	private boolean visible=true;
	
	public void setAlignment(byte alignment){
		this.alignment=alignment;
	}

	public void setFont(Font f){
		font=f;
	}
	public void setHighlightVisible(boolean b){
		highlightVisible=b;
	}
	public void setVisible(boolean b){
		visible=b;
	}
	public void setTextColor(int color){
		textColor=color;
	}
	
	public void setSelectedTextColor(int color){
		selectedTextColor=color;
	}
	
	public void setVisibleCount(int c){
		visibleCount=(byte)c;
	}
	
	public void setSpacing(int s){
		spacing=s;
	}
	public String getItem(int i){
		return (String)items.elementAt(i);
	}
	
	public void addItem(String item){
		items.addElement(item);
	}
	
	// key codes -1/-2 move the selection up/down, -5/-6 confirm it
	public void handleKey(int keyCode){
		// Up moves from the first item to the last, and down moves from the last to the first;
		// both repaint so the highlight follows.
		if (keyCode == -1) {
			selectedIndex--;
			if (selectedIndex < 0)
				selectedIndex = (byte) (items.size() - 1);
			canvas.repaint();
		}
		if (keyCode == -2) {
			selectedIndex++;
			if (selectedIndex> items.size() - 1)
				selectedIndex = 0;
			canvas.repaint();
		}
		if (keyCode==-6||keyCode==-5) {
			canvas.handleMenuAction(selectedIndex);
		}
	}
	
	public void setPosition(int x,int y){
		boxLeft=x;
		boxTop=y;
	}
	
public ListMenu(BoardCanvas canvas){
	this.canvas=canvas;
}
	private int maxItemWidth() {
		int max = 0;
		for (int i = 0; i < items.size(); i++) {
			int len = font.stringWidth((String) items.elementAt(i));
			if (len > max) {
				max = len;
			}
		}
		return max;
	}

	public void paint(Graphics g) {
		g.setColor(borderColor);
		if(boxWidth==-1)
			boxWidth=maxItemWidth()+padding*2;
		// Example: font height 16, spacing 5, padding 5 and visibleCount 3 give 10 + 21 * 3 - 5 =
		// 68 pixels.
		if(boxHeight==-1)
			boxHeight=padding * 2 + (font.getHeight() + spacing) * visibleCount - spacing;
		if(boxTop==-1)
			boxTop=(canvas.getHeight() - boxHeight) / 2;
		if(boxLeft==-1)
			boxLeft = (canvas.getWidth() - boxWidth) / 2;

		// Only the frame and background depend on this flag; the rows are drawn either way.
		if(visible){
			g.drawRect(boxLeft, boxTop, boxWidth , boxHeight );
			g.setColor(fillColor);
			if(backgroundImage==null)
				g.fillRect(boxLeft+1, boxTop+1, boxWidth-1 , boxHeight-1);
			else{
				 g.setClip(boxLeft+1, boxTop+1, boxWidth-1 , boxHeight-1);
				 g.drawImage(backgroundImage, boxLeft+1, boxTop+1, g.TOP|g.LEFT);
				 if(tiled){
					 int imgW=backgroundImage.getWidth();
					 int imgH=backgroundImage.getHeight();
					 // One extra column and one extra row cover the remainder: a box width of 100
					 // with 30-pixel tiles gives 4 columns, or 120 pixels, and the clip trims the
					 // overflow.
					 int x=boxWidth/imgW+1;
					 int y=boxHeight/imgH+1;
					 for(int i=0;i<x;i++)
						 for(int j=0;j<y;j++)
				        g.drawImage(backgroundImage, boxLeft + imgW*i, boxTop +imgH*j, g.TOP | g.LEFT);    
			
				}
				 else
					 g.setClip(0,0,canvas.getWidth(),canvas.getHeight());
			}
		}
		int cursor = boxTop + padding;
		g.setColor(textColor);
		// With visibleCount 3 and selected index 0, this draws i = -1, 0, 1, and wrapIndex maps -1
		// to the last item.
		for (int i = selectedIndex - (visibleCount - 1) / 2; i <= selectedIndex
				+ (visibleCount - 1) / 2; i++) {

			if (i == selectedIndex&&highlightVisible) {
				g.setColor(highlightColor);
				// The bar spans the full box width and starts half the spacing above the row, so
				// it is centred on it.
				g.fillRect(boxLeft, cursor - spacing / 2, boxWidth, spacing + font.getHeight());
			}
			if((i== selectedIndex)){
				g.setColor(selectedTextColor);
				if(alignment!=ALIGN_LEFT)
				   canvas.drawArrows(g, boxLeft + (boxWidth - font.stringWidth(getItem(wrapIndex(i)))) / 2, cursor);
			}
			
			g.setFont(font);
			if(alignment==ALIGN_LEFT)
				 g.drawString(getItem(wrapIndex(i)), boxLeft + padding, cursor, g.TOP|g.LEFT);
			else
				g.drawString(getItem(wrapIndex(i)),boxLeft+(boxWidth-font.stringWidth(getItem(wrapIndex(i))))/2, cursor, g.TOP|g.LEFT);
					    	
			g.setColor(textColor);
			cursor += spacing + font.getHeight();
		}
		// The flash image sits 10 pixels above the position after the last row and appears for one
		// paint only, because the flag is cleared here.
		if(canvas.flashPending){
		g.drawImage(canvas.flashImage,1 + canvas.getWidth()/ 2,cursor-10, g.HCENTER|g.VCENTER);
		canvas.flashPending=false;
		}

	}


	/**
	 * Corrects by just one list length, so (visibleCount - 1) / 2 must not exceed the number of
	 * items.
	 */
	private int wrapIndex(int cursor) {
		if (cursor < 0)
			return items.size() + cursor;
		else if (cursor >= items.size())
			return cursor - items.size();
		else
			return cursor;
	}

}
