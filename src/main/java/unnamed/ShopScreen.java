package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 商店管理类
 */

public class ShopScreen extends BackpackPanel{
	
	
	/**
	 * Lays out a 5-column by 4-row grid of 20 slots; the item list is sized from the weight
	 * maximum, so initWeight must run before loadInventory.
	 */
	public  ShopScreen(GameEngine engine){
		host=engine;
		loadBackground("/ResShopManage/shop.png");
		loadMenu("/ResShopManage/buttonShop.png");
		loadNumberImage();
		this.originX=(host.screenWidth-background.getWidth())/2;
		this.originY=0;
		this.columns=5;
		this.rows=4;
		this.columnCount=columns;
		this.visibleRows=rows;
		slotCount=20;
		initWeight(slotCount);
		loadInventory(weight.getMax());
		// Needs originX, which is computed from the background width, so the background must be
		// loaded first.
		layoutPanels(originX,originY);
		System.gc();
		
	}

	
	
	protected boolean addItemWithMessage(Object o){
		
		
		// Appends without any message or capacity check here; the result is whatever the list's
		// append reports.
		return items.append(o);
		
	
		
	}
	
	
		
	public void paint(Graphics g){
	
		if(active){
		drawBackground(g);
		drawAmount(g, 163, 99, UiFonts.font);
		drawGrid(g, 3, 20, 22, 22);
		drawNamePanel(g);
		drawInfoPanel(g);
		drawCursor(g,1,18);
		drawActionOverlay(g, 1, 18);
		// Centres the number image inside clipRect, so clipRect must already be built by
		// layoutPanels.
		drawNumber(g, clipRect.centerX(numberImage.getWidth()),clipRect.centerY(numberImage.getHeight()));
		}
	
	
	}
	/**
	 * The x argument is ignored; the price is drawn at a fixed offset of 163 from originX. If the
	 * current slot is empty it shows 0.
	 */
	protected void drawAmount(Graphics g, int x, int y, Font font) {
		int moneyNumber = 0;
		if(items.findByKey(slotIndex.getCurrent())!=null){
		 moneyNumber = ((Item)items.findByKey(slotIndex.getCurrent()).value).getPrice();
		}
		TextPanel.drawNumber(g,originX+163, originY+y, Graphics.TOP|Graphics.RIGHT, moneyNumber);
	}
	
	
	/**
	 * 布局面板
	 */
	protected final void layoutPanels(int originX,int originY){
		// The grid clip sits 20 pixels below the origin and is 111 by 88; the name and info panels
		// start at originX+113, just to its right.
		clipRect=new Rect(originX,originY+20,111,88);
		namePanel=ScrollText.create();
		infoPanel=ScrollText.create();
		namePanel.configureLayout(originX+113,originY+18,62,14,3,0,0xff0000,0,UiFonts.font,true,true);
		infoPanel.configureLayout(originX+113,originY+33,62,63,1,0,0xff0000,0,UiFonts.font,true,true);
	}

	
	
	/**
	 * 按键事件
	 */
	public boolean update(){
		
		if(active){
			if(hasFocus()){
				switch(state){
				case 0:
					this.toggleState();
					break;
				case 1:
					switch(actionKind){
					case 10:
					 // In state 1 only actionKind 10 is handled. With firstEntrySelected on and a stackable
					 // selection it goes to the quantity state 2; otherwise advanceState toggles
					 // the selection.
					 if(firstEntrySelected && this.isSelectedStackable()){
					   setState(2);
					 }else{
						 advanceState();
					 }
						break;
	
					}

					break;
				case 2:
					advanceState();

					break;
				}
				
				
			}
		}
		return true;
	}
	
	
	public boolean onDown(){
		
		
		if(active){
			// Moves the cursor down (or flips firstEntrySelected, or steps the quantity) once per
			// press.
			handleDown();
		}
		return true;
	}
	
	
	/**
	 * [功能描述]:按键处理
	 * @return
	 */
	public final boolean onUp(){
		if(active){
			if(hasFocus()){
		switch(this.state){
			case 0:

				/*处理焦点移动事件*/
				this.moveUpRow();
				/*刷新*/
				refreshSelection();

				break;
			case 1:
				
				if(firstEntrySelected){
					setFirstEntrySelected(false);
				}else{
					
					setFirstEntrySelected(true);
				}

		
				
				break;
			case 2:

				if(quantityCursor!=null)
					quantityCursor.decrementToMin();

				break;

			}
		}
		}
		return true;
		
		
	}
	
	/*焦点上移一行, 停在第一行*/
	private void moveUpRow(){
		this.rowIndex.decrementToMin();
		this.applyScroll();
	}
	
	protected void handleDown(){
		
		if(hasFocus()){
			switch(state){
			case 0:
				
				/*判断到了第几行*/
				if(this.rowIndex.getCurrent()==rows-1){
					this.setFocus(false);
				}
				if(hasFocus()){
				this.rowIndex.incrementIfBelowMax();
				// Past the last filled slot, the row goes back to the top and the column moves
				// right; from the last column it wraps to slot 0.
				if(computeIndex()>slotIndex.getMax()-1){
					if(this.colIndex.isAtMax()){
						this.rowIndex.setCurrent(rowIndex.getMin());
						this.colIndex.setCurrent(colIndex.getMin());
					}else{
						this.rowIndex.setCurrent(rowIndex.getMin());
						this.colIndex.increment();
					}
					
				}else{
				if(rowIndex.isBeyondMax()){
					this.rowIndex.setCurrent(rowIndex.getMin());
					this.colIndex.increment();
				}
				}
				}
				/*处理焦点移动事件*/
				this.applyScroll();
				/*刷新*/
				refreshSelection();
				break;
			case 1:
				
				if(firstEntrySelected){
					setFirstEntrySelected(false);
				}else{
					
					setFirstEntrySelected(true);
				}

				break;
			case 2:

				if(quantityCursor!=null)
					quantityCursor.incrementToMax();
				break;
				}

		}
		
	
	}
	
	
	/**
	 * The menuOpen flag toggles between selecting a slot (state 1) and returning to browsing (state
	 * 0). An empty slot leaves the state unchanged.
	 */
	private void advanceState(){
		if(menuOpen){
			

			setState(0);
			
			setItemChosen(true);
			
			setMenuOpen(false);
			setFirstEntrySelected(true);

			
		}else{
			if(items.isOccupied(slotIndex.getCurrent())){
				setState(1);
				setMenuOpen(true);
				
		
			}
		}
	}
	
	
	public final void setItemIds(int[] itemIds){
		
		if(items==null){
			items=new ChainList();
		}
		// The list is always emptied, so a null array leaves the shop with no items.
		items.clear();
		
		
		if(itemIds != null){
		for(int i=0;i<itemIds.length;i++){
			
			// Each id goes through giveItem in array order; duplicate ids are passed on as they
			// are.
			giveItem(itemIds[i]);
			
		}
		}
	}
	
	
	

	

}
