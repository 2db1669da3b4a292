/*
 * Base for panels that collect a typed number and share an active flag. appendDigit grows a
 * decimal string, getNumber parses it and clearNumber resets it to "0". Subclasses supply input,
 * update and paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**数字屏幕*/
public abstract class NumericScreen implements Party{

	protected int panelWidth=0,panelHeight=0;
	/**坐标*/
	protected int originX=0,originY=0;

	protected boolean active=false;
	
	private	String numberBuffer="0";

	protected final void appendDigit(int digit){
		
		// The buffer starts as "0", so at most nine digits are added; "0", then 5, then 7 gives
		// "057", which parses as 57.
		if(numberBuffer.length()<10){
			numberBuffer=new StringBuffer(numberBuffer).append(digit).toString();
		}
		
	}
	
	
	protected final int getNumber(){
		
		
		return Integer.parseInt(numberBuffer);
	}
	
	
	protected final void clearNumber(){
		
		
		numberBuffer="0";
	}
	
	

	 
	public boolean isActive(){return active;}
	
	 
	public void setActive(boolean b){active=b;}
	
	 
	public boolean toggleActive(){
	    setActive(!active);
	    return active;
	}

	 
	public abstract boolean remove(int i);
	
	 
	public abstract boolean accept(Object o);

	 
	public abstract boolean onDown();
	
	 
	public abstract boolean update();
	
	 
	public abstract boolean onLeft();
	
	 
	public abstract boolean onRight();
	
	 
	public abstract boolean onUp();
	
	 
	public abstract void tick(long t);
	
	 
	public abstract void paint(Graphics g);
	
	
	public abstract boolean accept(Object o, int a);
	
	
	public Item getItem(int index){
	
		return (Item)Item.readItem(index,this.getClass().getResourceAsStream("/ResCObject/CObject"+index+".cob"));
	}

}
