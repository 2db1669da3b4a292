/*
 * Loads one animation from a resource stream, then draws and steps it. The constructor reads a
 * version number, image paths, a region matrix, a frame cube and a sequence cube, in that order.
 * draw follows the current action and frame to a frame record and draws its parts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 动画资源类
public final class ActionResource {
	public Image images[];
	/**
	 * Each row holds an image index, then the x, y, width and height of the area cut from that
	 * image.
	 */
	public short regions[][];
	/**
	 * From index 2 on, each entry holds a region index, a transform and an x and y offset.
	 */
	public short frames[][][];
	/**
	 * Element 0 of sequences[action][frame] picks the frame record to draw.
	 */
	public short sequences[][][];
	private String basePath = "/ActionRes/" ;
	public static String sdExt = ".sd";
	public static String mdExt = ".md";
	public static String pdExt = ".pd";
	public static Sprite leader = null; // 新建角色默认跟随的队长, null 为不跟随
	public int version;
	
	public boolean ended=false; // 是否播放结束
	public int action;
	public int frame;

	// aid 动画编号 , extension 文件后缀
	public ActionResource(int aid, String extension) {
		// For example, aid 3 with ".sd" opens "/ActionRes/3.sd".
		DataInputStream in  = new DataInputStream( this.getClass().getResourceAsStream( basePath + aid + extension ) );
		try {
			version = in.readInt();          // A fájl verziószáma .
			loadImages(in);                // 图片
			regions = DataUtils.readShortMatrix(in);         // 偏移数组
			frames  = DataUtils.readShortCube(in);           // 帧数组
			sequences = DataUtils.readShortCube(in);       // 行动数组
			in.close();                    //  关闭输入流
		} catch (IOException e) {
			// Fields after the failed read stay null.
			try {
				in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			} //  关闭输入流
			System.out.println(aid+extension+"号动编数据加载错误" + e ); // 打印错误
		}
	}

	private boolean loadImages(DataInputStream in) throws IOException {
		if( images == null ) { // 尚未加载时读取图片并 return true , 否则return false
			images = new Image[in.readInt()];
			for( int i = 0; i < images.length; i++ )
			{ images[i] = Image.createImage(in.readUTF()); // 读字符串 readUTF string
			}
			return true;
		}
		return false;
	}
	
	// 设置状态
	public final boolean reset(int actionID) {
		// Both indexes go to 0 whatever actionID is.
		this.action	= 0;
		this.frame	= 0;
		ended = false;
		return true;
	}
	
	// 绘图 , x , y 坐标
	public final boolean draw(Graphics g, int x, int y) {
		for(int i=2;i<frames[sequences[action][frame][0]].length;i++){
			g.drawRegion(images[regions[frames[sequences[action][frame][0]][i][0]][0]],
					regions[frames[sequences[action][frame][0]][i][0]][1], 
					regions[frames[sequences[action][frame][0]][i][0]][2],
					regions[frames[sequences[action][frame][0]][i][0]][3], 
					regions[frames[sequences[action][frame][0]][i][0]][4],
					frames[sequences[action][frame][0]][i][1], 
					x + frames[sequences[action][frame][0]][i][2],
					y + frames[sequences[action][frame][0]][i][3], Graphics.LEFT | Graphics.TOP);
			// drawRegion(图像, 区域x, 区域y, 区域宽, 区域高, 变换, 目标x, 目标y, 锚点)
		}
		return true;
	}
	
	public final boolean nextFrame() {
		// With 4 frames, ++frame from 3 gives 4, so playback ends and frame wraps to 0. While
		// ended, frame stays put until reset.
		if( !ended && ++frame >= sequences[action].length ){ // 未结束且帧已达到帧数时结束播放
			ended = true; // 结束置为真
			frame = 0; // 帧置为0
			return true;
		}
		return false;
	}
	public final boolean prevFrame() {
		if( !ended && --frame <= 0 ){ // 未结束且帧已退到开头时结束播放
			ended = true; // 结束置为真
			frame = 0; // 帧置为0
			return true;
		}
		return false;
	}

}
