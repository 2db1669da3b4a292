/*
 * Mutable rectangle with public fields, used here for clip regions; contains counts both edges as
 * inside, and centerX and centerY give the offset that centres an inner span.
 */
package unnamed;

public class Rect {
public int posX=0;
   
 
    public int posY=0;
  
   
    public int width=0;
  
   
    public int height=0;
    
    public Rect(){}

    public Rect(int x, int y, int w, int h){
    	posX=x;
    	posY=y;
    	width=w;
    	height=h;
    }
    
    
    public final boolean contains(int x,int y){
    	// Inclusive: the point (posX+width, posY+height) counts as inside.
    	if(x>=posX&&x<=posX+width&&y>=posY&&y<=posY+height){
    		return true;
    	}
    	return false;
    }
    public final void setPosition(int x,int y){
	posX =x;
	posY =y;

}

public final int centerX(int innerWidth){
	
	return posX+(width-innerWidth)/2;
	
	
}

public final int centerY(int innerHeight){
	
	
	
	return posY+(height-innerHeight)/2;
}
}
