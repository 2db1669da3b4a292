/*
 * Shows prompt text over a centred image, revealing it through a clip rectangle that paint grows
 * or shrinks by 20 px per call. showText or showLines sets the lines and opens the box, and update
 * starts a close. After each close, paint advances to the next line and reopens the box. This
 * repeats until a close ends with visible off, which sets finished.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**提示框*/
public final class MessageBox {
	/**底图*/
	private Image icon =null;
	/**文本行*/
	private String[] lines=null;

	/**
	 * Index into lines. paint steps it after each closing animation ends, and update starts the
	 * final close once it reports max.
	 */
	private	BoundedCounter scroller=null;
	/**绘制字体*/
	private Font font=null;
	/**图标坐标*/
	private int iconX=0,iconY=0;
	/**文本坐标*/
	private int textX=0,textY=0;
	/**一行字符个数*/
	private int charsPerLine=0;
	private boolean visible =false;
	
	/**
	 * Current clip of the animation, grown or shrunk in paint; setActive resets it to a zero-size
	 * rect at the screen centre.
	 */
	private Rect boxRect=null;
	/**
	 * Holds the caller's clip during paint so it can be restored after the box is drawn.
	 */
	private Rect clipRect=null;
    /*效果*/
	/**打开动画效果*/
	private boolean opening=true;
	/**动画进行中*/
	private boolean animating=false;
    /**屏幕宽x高*/
    private int screenWidth=0,screenHeight=0;
    /**处理完成*/
    private boolean finished=false;
    private int fillColor=0;
	public static final MessageBox create(GameEngine engine){
		return new MessageBox(engine);
	}
	
	private MessageBox(GameEngine engine){
		try{
		icon= SpriteSheet.mirrorImage(Image.createImage("/Tools/strItem.png"));
		}catch(IOException e){
			System.out.println("字符串提示框加载失败");
			e.printStackTrace();
		}
		/*图标坐标以及文本坐标*/
		this.screenWidth=engine.screenWidth;
		this.screenHeight=engine.screenHeight;
		iconX=(screenWidth-icon.getWidth())/2;
		iconY=(screenHeight-icon.getHeight())/2;
		// Horizontal centre of the image, because lines are drawn with HCENTER.
		textX=iconX+icon.getWidth()/2;
		boxRect=new Rect(screenWidth/2,this.screenHeight/2,0,0);
		clipRect=new Rect(0,0,0,0);
	}
	
	/**显示文本*/
	public final void showText(String s,int color,Font f){
		/*获取字体*/
		this.font=f;
		/*填充颜色*/
		fillColor=0xbff;
		if(s!=null){
			// Example: an image 180 wide and a char width of 10 give (180-30)/10 = 15 chars per
			// line; a 40-char string then makes 40/15+1 = 3 lines of 15, 15 and 10 chars.
			this.charsPerLine=(icon.getWidth()-30)/TextPanel.charWidth(f);
			lines=new String[s.length()/charsPerLine+1];
			for(int i=0;i<lines.length;i++){
				lines[i]=s.substring(i*charsPerLine,(i*charsPerLine+charsPerLine)<s.length()?(i*charsPerLine+charsPerLine):s.length());
			}
			 textY=iconY+(icon.getHeight()-TextPanel.charWidth(f))/2;
			 this.scroller=new BoundedCounter(0,lines.length,0);
		}
		this.setActive(true);
	}



	/**提示字符串*/
	public final void showLines(String[] s,int color,Font f){
		/*初始化滚动文本*/
		this.lines=s;
		/*填充颜色*/
		fillColor=0xbff;
		this.font=f;
		if(this.lines!=null&&this.lines.length>0){
		     this.scroller=new BoundedCounter(0,lines.length,0);
		}else{
			 // No line: the box opens and closes once with no text in it.
			 this.lines=null;
			 this.scroller=new BoundedCounter(0,1,0);
			 System.out.println("提示字符串为空或者小于0");
		}	
		 textY=iconY+(icon.getHeight()-TextPanel.charWidth(f))/2;
		 this.setActive(true);
	}
	
	/**是否处理完成*/
	public final boolean isFinished(){
		return finished;
	}
	
	
	/**
	 * Always returns false. While visible and the scroller is below max, it starts a close if no
	 * animation runs; the end of that close in paint moves to the next line.
	 */
	public final boolean update(){
		if(visible){
			if(scroller!=null&&scroller.isAtMax()){
				this.setActive(false);
		}else{
			if(!animating){
				opening=false;
				animating=true;
			   }
		     }
		}
		
		return false;
	}
	 
	/**
	 * A hide request only takes effect when no animation is running; otherwise the call is
	 * dropped.
	 */
	public final void setActive(boolean b){
		
		if(b!=visible){
			
		if(b){
			// Opening sets both animating and opening so paint grows the box from a zero-size rect
			// at the centre.
			visible=b;
			animating=true;
			opening=true;
			boxRect=new Rect(screenWidth/2,this.screenHeight/2,0,0);
			clipRect=new Rect(0,0,0,0);
			finished=false;
		}else{
			if(!animating){
				animating=true;
				opening=false;
				visible=b;
			}
		  }
		}
		
	}

	
	public final void paint(Graphics g, int i){
		
		if(this.visible||animating){
			/*设置颜色*/
			g.setColor(fillColor);
			
			clipRect.posX=g.getClipX();
			clipRect.posY=g.getClipY();
			clipRect.width=g.getClipWidth();
			clipRect.height=g.getClipHeight();
			
			g.setClip(boxRect.posX, boxRect.posY,boxRect.width,boxRect.height);
			
			g.setFont(font);
			/*绘制图标*/
			g.drawImage(icon, iconX, iconY,Graphics.TOP|Graphics.LEFT);
			/*绘制文本*/
			if(lines!=null){
				g.drawString(lines[scroller.getCurrent()], textX, textY, Graphics.HCENTER|Graphics.TOP);
			}
			
			/*还原裁剪*/
			g.setClip(clipRect.posX,clipRect.posY,clipRect.width,clipRect.height);
			
			if(animating){
				if(opening){
					// Grows 10 px on each side per frame. With an image 150 wide the width reaches
					// 160 on the eighth frame and then snaps to the image bounds.
					boxRect.posX-=10;
					boxRect.posY-=10;
					boxRect.width+=20;
					boxRect.height+=20;
					
					if(boxRect.width>=icon.getWidth()){
						/*动画结束*/
						boxRect.posX=iconX;
						boxRect.posY=iconY;
						boxRect.width=icon.getWidth();
						boxRect.height=icon.getHeight();
						animating=false;
						opening=false;
					}
					
				}else{
					boxRect.posX+=10;
					boxRect.posY+=10;
					boxRect.width-=20;
					boxRect.height-=20;
					
					if(boxRect.width<=0||boxRect.height<=0){
						/*动画结束*/
						boxRect.posX=iconX+icon.getWidth()/2;
						boxRect.posY=iconY+icon.getHeight()/2;
						boxRect.width=0;
						boxRect.height=0;
						// A finished close re-arms an opening so the next line grows in. Only when
						// visible is already false does it stop and set finished.
						animating=true;
						opening=true;
					    scroller.incrementToMax();
					    if(!visible){
					    	animating=false;
							boxRect=null;
							clipRect=null;
							lines=null;
							finished=true;
					    }
					}
				}
			}
			
			
		}
	
	}

}
