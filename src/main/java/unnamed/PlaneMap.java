/*
 * World map for travelling between nodes. Each nodes row is ID, x, y, target tile x, tile y and
 * state, where -1 means not yet open. In state 1 the cursor picks a target, and update checks that
 * it is open and affordable, then switches to state 0. In state 0, tick moves the sign toward the
 * target until it is within two pixels, then switches to state 3. In state 3, update charges the
 * cost, places the first actor on the target tile and hides the map. selectNode must run before
 * any key handler, because the cost uses selectedIndex.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**地图场景*/
public final class PlaneMap extends NumericScreen implements Party {
	/*地图状态*/
	private int state=1;
	// 结点:ID,x,y,目标格坐标,状态
	private int[][] nodes={{2,153,200,10,8,-1},{5,161,136,4,3,-1},
			{16,149,56,16,23,-1},{27,22,141,6,5,-1},{35,32,206,16,6,-1}};
	/*地点*/
	private String[] labels={"洛丹伦","阿加曼德","达隆郡","肯瑞瓦村","征服者之路"};
	/**角色默认位置*/
	private final int[] defaultPosition={120,160};
	/**地图滚动范围*/
	private int[] scrollLimits=null;
	/**地图背景-上,下*/
	private Image backgroundTop=null,backgroundBottom=null;
	/**地图图片*/
	private Image mapImage=null;
	/**结点图*/
	private Image pointImage=null;
	
	private Image signImage=null;
	/**游标*/
	private BoundedCounter cursor=null;
	/**当前所在结点序号*/
	private int selectedIndex=-1;
	/**地图左上角坐标*/
	private float mapX=0,mapY=0;
	/**
	 * Set by updatePath. clearPath nulls it on every tick in states 0 and 1, and update only
	 * starts a move while it is null.
	 */
	private Vector2 path=null;
	private float speed=8;
	/**
	 * Sign position relative to the map's top-left corner; mapX and mapY are added when it is
	 * drawn.
	 */
	private float signX=0,signY=0;
	/**一次移动路径移动方向向量*/
	private Vector2 pathStart=null,pathDirection=null;
	/**寻找路径花费的钱*/
	private int pathCost=0;
	private GameEngine owner=null;
	/**
	 * Runs for 4000 ms; the message shows while it runs, and paint's checkExpired ends it.
	 */
	private CountdownTimer messageTimer=null;
	private String message;
	
	public PlaneMap(GameEngine e){
		owner=e;
		cursor=new BoundedCounter(0,nodes.length,0);
		try {
			backgroundTop=Image.createImage("/ResZPlane/pg0.png");
			backgroundBottom=Image.createImage("/ResZPlane/pg1.png");
			/*魔兽地图*/
	        mapImage=Image.createImage("/mapImage/bigmap.png");
	        /*地图节点*/
            pointImage=Image.createImage("/ResZPlane/planepoint.png");
            signImage=Image.createImage("/mapImage/mapsign.png");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		 mapX=(owner.screenWidth-mapImage.getWidth())/2;
	     mapY=(owner.screenHeight-mapImage.getHeight())/2;
		scrollLimits=new int[4];
		scrollLimits[0]=mapImage.getWidth()-owner.screenWidth;
		scrollLimits[1]=0;
		scrollLimits[2]=mapImage.getWidth()-owner.screenWidth;
		scrollLimits[3]=0;
		messageTimer=new CountdownTimer(4000);
	}
	
	/**
	 * True when |a-b| <= allow; for example 150 against 152.5 with allow 2 gives false.
	 */
	private static boolean nearlyEqual(float a,float b,int allow){
		if(Math.abs(a-b)<=allow){
			return true;
		}else{
			return false;
		}
	}
	
	/** 设定哪个结点被选中 */
	public final void selectNode(int i){
		// Expects a known node ID. It recentres the map, makes that node both the current and the
		// cursor node, and puts the sign on it.
		mapX=(owner.screenWidth-mapImage.getWidth())/2;
	    mapY=(owner.screenHeight-mapImage.getHeight())/2;
	    cursor.setCurrent(cursor.getMin());
		i=indexOfNode(i);
		selectedIndex=i;
		cursor.setCurrent(i);
		state=1;
		speed=8;
		signX=nodes[i][1];
	    signY=nodes[i][2];
	    new Vector2(mapX,mapY);
	}
	
	/** 判断这个结点是否尚未开放 */
	public final boolean isUnvisited(int i){
		 // True only for a known ID whose state column is still -1; an unknown ID gives false.
		 i=indexOfNode(i);
		 if(i!=-1&&nodes[i][5]==-1){
			 return true;
		 }
		 return false;
	}
	
	/**根据ID查找角标*/
	private int indexOfNode(int i){
		// Linear search that returns the first row with this ID, or -1.
		for (int n = 0; n < nodes.length; n++) {
			if (nodes[n][0] == i) {
				return n;
			}

		}
		return -1;
		
		
	}
	
	/**得到地图状态*/
	public final int[][] getNodes(){
		// Returns the live array, so a caller's writes change the map.
		return nodes;
	}
	
	public final boolean remove(int i){
		
		return false;
	}
	
	/**光标向最大溢出移动*/
	private void advanceCursor(){
		// At the max the cursor stays put and the path is not recomputed.
		if(!cursor.isAtMax()){
			cursor.incrementToMax();
			updatePath();
		}
	}
	
	
	/**光标向最小溢出移动*/
	private void retreatCursor(){
		if(!cursor.isAtMin()){
			cursor.decrementToMin();
			updatePath();
		}
	}
	
	/**计算到当前结点的方向*/
	private void updatePath(){
		path=Vector2.normalizedDirection(
				/*移动方向向量*/new Vector2(mapX+nodes[cursor.getCurrent()][1],mapY+nodes[cursor.getCurrent()][2]),
				/*小人默认位置*/new Vector2(defaultPosition[0],defaultPosition[1]));
	}

	public final boolean onDown(){
		
		// Down and left move the cursor back, and up and right move it forward. The cost is
		// recomputed even outside state 1.
		if(active){
			
			switch(state){
			case 1:
				retreatCursor();
				break;
			}
			this.updateCost();
		}
		return false;
	}

	/**计算移动花费*/
	private void updateCost(){
		// mapX and mapY cancel out, leaving the offset between the two nodes. The cost is 50 per
		// index step plus 0.2 of the distance, with the fraction dropped by the cast; going from
		// index 0 to index 3 gives 150 plus the distance term.
		Vector2 offset = new Vector2(
				mapX + nodes[cursor.getCurrent()][1]
						- (mapX + nodes[selectedIndex][1]),
				mapY
						+ nodes[cursor.getCurrent()][2]
						- (mapY + nodes[selectedIndex][2]));
		pathCost=Math.abs(cursor.getCurrent()-selectedIndex)*50
		+(int)(Vector2.length(offset.x,offset.y)*0.2F);
	}
	
	 
	public final boolean update(){
		
		if(active){
			switch(state){
			case 1:
				/*判断是否适合移动，并且拥有足够的移动经费*/
				if(cursor.getCurrent()!=selectedIndex&&nodes[cursor.getCurrent()][5]!=-1){
					if(((BackpackPanel)owner.panels[0]).getMoney()>=pathCost){
				if(path == null){
					/**移动工作流*/
					pathStart=new Vector2( mapX, mapY);
					path=Vector2.normalizedDirection(new Vector2( mapX, mapY),pathStart);
					
					// The step direction runs from the current node to the target in map
					// coordinates; tick multiplies it by speed 4.
					pathDirection=Vector2.normalizedDirection(
							new Vector2(nodes[selectedIndex][1],nodes[selectedIndex][2]),
							new Vector2(nodes[cursor.getCurrent()][1],nodes[cursor.getCurrent()][2]));
					/*设置移动速度*/
					speed=4;
					/*进入赶路状态*/
					state=0;
					}
				}else{
					showMessage("你的钱不够!");
				}
				}else{
					showMessage("你还不能去那!");
				}
			break;
			// Arrival: pays the cost, places actor 0 by target ID and tile, hides the map and
			// switches the engine to state 30.
			case 3:
	
				/*消耗钱*/
				((BackpackPanel)owner.panels[0]).spendMoney(pathCost);
				/*移动世界*/
	            owner.actors[0].placeOnTile(owner.world,0,nodes[cursor.getCurrent()][0]
				,nodes[cursor.getCurrent()][3],nodes[cursor.getCurrent()][4]);
	            /*地图隐藏*/
				setActive(false);
				/*改变状态*/
				owner.setState(30);
	            for(int i=0;i<owner.actors.length;i++){
	           	 if(owner.actors[i]!=null){
	           		owner.actors[i].setVisible(owner.actors[i].isVisible());
	           	 }
	            }
	            break;
			}
			 
		}
		
		return false;
	}
	

	
	 
	public final boolean onLeft(){
		
		if(active){
			switch(state){
			case 1:
				retreatCursor();
				break;
			}
			this.updateCost();
		}
		return false;
	}
	
	

	public final boolean onRight(){
		
		if(active){
			switch(state){
			case 1:
				advanceCursor();
				break;
			}
			this.updateCost();
		}
		return false;
	}
	
	
	

	

	 
	public final boolean onUp(){
		
		if(active){
			switch(state){
			case 1:
				advanceCursor();
				break;
			}
			this.updateCost();
		}
		return false;
	}
 
	public final  void markVisited(int nodeId)
	{

		int i=-1;
		// nodeId is looked up; setNodeState below takes a raw array index instead.
		if(nodeId>=0&&(i=indexOfNode(nodeId))>=0){
         if(i<nodes.length){
		nodes[i][5]=2;
         }
		}
	}
	

	public final void setNodeState(int index,int state){
		if(index>=0&&index<nodes.length){
		nodes[index][5]=state;
		}
	}
	
	

	
	 
	public final boolean accept(Object o){
		
		return false;
	}

	public final void tick(long t){
	
		 if(active){
		switch(state){
		case 0:
			/*除去路径点线信息*/
			this.clearPath();
			// The sign moves only once update has set pathDirection. Reaching the target only sets
			// state 3; the charge and placement wait for the next update.
			if(pathDirection!=null){
				
				/*到达目标*/
				if(nearlyEqual(nodes[cursor.getCurrent()][1],signX,2)
						&&nearlyEqual(nodes[cursor.getCurrent()][2],signY,2)){
					state=3;
				}else{
				signX+=pathDirection.x*speed;
				signY+=pathDirection.y*speed;
				}
			}
			break;
		case 1:
			/*除去路径点线信息*/
			this.clearPath();
			break;
		}
		
		
	}
	}
    
    
	/**清除路径*/
	private boolean clearPath(){
		if(path!=null){
			path=null;
			return true;
		}
	     return false;
	}
	

	/**
	 * Draw order: map, red line to the target, node points, the cursor node's label 18 px above
	 * it, the sign, the two backgrounds, then name, cost and message along the bottom.
	 */
	public final void paint(Graphics g){
		if(this.active){
		g.setFont(UiFonts.font);
		if(this.mapImage!=null){
			g.drawImage(this.mapImage,(int)mapX,(int)mapY,Graphics.TOP|Graphics.LEFT);
			g.setColor(0);
			g.drawRect((int)mapX-1, (int)mapY-1, this.mapImage.getWidth()+1, this.mapImage.getHeight()+1);
		}
		 /*移动路径*/
		if(cursor.getCurrent()!=selectedIndex){
			g.setColor(255,0,0);
			 g.drawLine((int)mapX+nodes[cursor.getCurrent()][1]
				, (int)mapY+nodes[cursor.getCurrent()][2]
					, (int)mapX+nodes[selectedIndex][1]
						, (int)mapY+nodes[selectedIndex][2]);
		}
		
		/*绘制结点图*/
		for(int i=0;i<nodes.length;i++){
			g.drawImage(pointImage,(int)mapX+nodes[i][1],(int)mapY+nodes[i][2],Graphics.HCENTER|Graphics.VCENTER);
		}
		   /*绘制结点信息*/
		g.setColor(0,255,0);
	    g.drawString(labels[cursor.getCurrent()],(int)mapX+nodes[cursor.getCurrent()][1]
	    		                                 ,(int)mapY+nodes[cursor.getCurrent()][2]-18
	    		                                 ,Graphics.BASELINE|Graphics.HCENTER);
	    g.drawImage(this.signImage,(int)(mapX+signX),(int)(mapY+signY),Graphics.HCENTER|Graphics.VCENTER);
	    
		/*移动目标背景*/
		g.drawImage(backgroundTop,(int)mapX,(int)mapY,Graphics.TOP|Graphics.LEFT);
		// Anchored by its bottom to the screen's bottom edge.
		g.drawImage(backgroundBottom,(int)mapX,owner.screenHeight,Graphics.BOTTOM|Graphics.LEFT);
		/*地点信息*/
		/* 名称*/
		/*绘制结点信息*/
		g.setColor(0,255,0);
		g.drawString(labels[cursor.getCurrent()],(int)mapX+42
                                                 ,(int)mapY+owner.screenHeight-4
                                                 ,Graphics.BASELINE|Graphics.LEFT);
		/*所需经费*/
		TextPanel.drawNumberRight(g,(int)mapX+149+2,(int)mapY+owner.screenHeight-12,0,pathCost);
		/*消息提示栏*/
		if(messageTimer.isRunning()&&message!=null){
		TextPanel.drawBoxedLabel(g, message, owner.screenWidth/2,owner.screenHeight/2, UiFonts.font, 0xff8c00,0x000000);
		 
		// The expiry is only checked while the map is painted.
		messageTimer.checkExpired();
		}
		}
	}
	
	/**
	 * Each call restarts the 4000 ms timer.
	 */
	private void showMessage(String s){
		/*设置消息*/
		message=s;
		messageTimer.setRunning(true);
	}
	
	public final boolean accept(Object o, int a){
		
		return false;
	}




}
