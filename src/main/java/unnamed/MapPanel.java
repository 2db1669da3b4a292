package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * World map overlay that is visible only while opened; its images are loaded on activation and
 * released on deactivation.
 */
public final class MapPanel extends NumericScreen{
	
	private Image bigMap=null , mapSign=null , clockBackground=null;
	private int signOffsetX=0 , signOffsetY=0;
	private boolean opened = false;
	private GameEngine host = null;
	private ClockWidget clock=null;

	public MapPanel(GameEngine screen) {
		this.host = screen;
	}
	
	/**
	 * Map ids 0 to 2 share coordinate row 2, and any other map id indexes CoordTable.points
	 * directly, so every map id must have a row there.
	 */
	public final void tick(long tid) {
		if( opened )
			switch (host.world.getMapId()) {
				case 0:
				case 1:
				case 2:
					setSignFrame(2); // 地图 0~2 都使用第 2 组坐标
					break;
				default:
					setSignFrame(host.world.getMapId()); // 其余地图按地图编号取坐标
					break;
			}
	}
	
	private void setSignFrame(int mapId) {
		signOffsetX = CoordTable.points[mapId][0]; // 根据编号获得坐标
		signOffsetY = CoordTable.points[mapId][1];
	}
	
	public final void paint(Graphics g) {
		if( !opened || bigMap == null || mapSign == null) // 为初始化时不绘制
			return;
		g.drawImage(bigMap, originX, originY , 0 );
		g.drawImage(mapSign, originX + signOffsetX, originY + signOffsetY, 0 );
		
		g.setColor(0);
		// The rectangle sits one pixel outside the map on each side, e.g. a 100x80 map gets a
		// frame from origin-1 to origin+100.
		g.drawRect(originX - 1, originY - 1, bigMap.getWidth() + 1, bigMap.getHeight() + 1); // 绘制边框
		if( clockBackground != null ) {
			g.drawImage(clockBackground, originX, originY, 0 ); //绘制时钟底图

			clock.draw(g, originX + 2, originY + 2);
		}
	}
	
	// 切换激活状态
	public final boolean toggleActive() {
		setActive(!opened); // 相反状态
		return opened;
	}
	
	public final boolean onDown() {
		return false;
	}
	
	public final boolean onLeft() {
		return false;
	}
	
	public final boolean onRight() {
		return false;
	}
	
	public final boolean onUp() {
		return false;
	}
	
	public final boolean remove(int index) {
		return false;
	}
	
	public final boolean isActive() {
		return opened;
	}
	
	public final boolean accept(Object msg) {
		return false;
	}

	public final boolean accept(Object msg, int aid) {
		return false;
	}

	// 大地图激活和非激活状态的处理
	public final void setActive(boolean yes) {
		this.opened = yes;
		if(yes ){ //如果是激活状态下
			try { // 则加载图片资源
				bigMap   = Image.createImage("/mapImage/bigmap.png");
				mapSign  = Image.createImage("/mapImage/mapsign.png");
				clockBackground= Image.createImage("/mapImage/mg0.png");
			} catch (IOException e) {
				System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&初始化小地图出错");
				e.printStackTrace();
			}
			// If any image failed to load, bigMap is still null here and this line throws, so a
			// missing bigmap.png aborts activation.
			originX = ( host.screenWidth - bigMap.getWidth() ) / 2; // 设置坐标
			originY = ( host.screenHeight - bigMap.getHeight() ) / 2;
			clock = new ClockWidget();
		}else { // 非激活状态下, 将所有变量清零
			// Clearing the references and calling gc lets the large map images be reclaimed while
			// the panel is closed.
			bigMap=null; mapSign=null; clockBackground=null; clock=null;
			System.gc();
		}
	}

	public final boolean update() {
		return false;
	}

	public final Item getItem(int itid ) {
		return null;
	}

}
