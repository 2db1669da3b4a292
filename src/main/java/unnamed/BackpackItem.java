package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Item loaded from a .cob resource, plus a separate icon whose path is derived from the itemId
 * field rather than from the stored image name.
 */
public final class BackpackItem extends Item implements Renderable {
	private String slotIconPath = null;
	
	/**
	 * 背包格图标
	 */
	private Image slotIcon = null;

	/**
	 * Reads every field of the item from its .cob resource, then loads two images: the slot icon
	 * named after itemId, and the item's own image from the stored name.
	 */
	public BackpackItem(int objectId) {
		// The field order below must match the resource layout exactly; one skipped or extra read
		// shifts every later field.
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(
				"/ResCObject/CObject" + objectId+ ".cob"));
		try {
			type = dis.readInt(); // 物品类型(背包为3)
			level = dis.readInt(); // 上身装备的基本等级，与攻击力和防御力有关系
			name = dis.readUTF(); // 装备名称
			description = dis.readUTF(); // 装备描述
			// extra becomes a full resource path here, which is the form the -1 check below
			// compares against.
			extra = "/ResCObject/" + dis.readUTF() + ".png";
			color = dis.readInt(); // 品阶颜色
			medalPrice = dis.readInt(); // 兑换所需徽章数
			count = dis.readInt(); // 叠加数量
			itemId = dis.readInt();
			rawValue = dis.readInt(); // 原价
			uses = dis.readInt(); // 耐久度或计数器次数
			stackable = dis.readBoolean(); // 是否可叠加
			locked = dis.readBoolean(); // 是否被锁定
			critBonus = dis.readInt(); // 物品的图标索引,种类---//0=普通或装备 1=宝石镶嵌 2=药剂 3=传送卷轴 4=技能卷轴 5=技能书 6=书里的技能 
			attack = dis.readInt(); // 攻击力
			defense = dis.readInt(); // 防御值
			// The stored count comes first and sizes the array; exactly that many ints follow, so
			// a count of 3 reads 12 more bytes before equipSlot.
			stats = new int[dis.readInt()]; // 强化素材编号数|组合素材编号数|开启技能编号或加成属性数
			for (int j = 0; j < stats.length; j++) {
				stats[j] = dis.readInt(); // 强化素材编号或组合素材编号或开启技能编号、加成属性
			}
			equipSlot = dis.readInt(); // 装备位置或药剂使用位置
			// Read only to consume the trailing string; its value is not kept.
			dis.readUTF(); // 描述4
			// Icon file name is itemId times ten, so itemId 3 loads "/ResCObject/30.png".
			slotIconPath = "/ResCObject/" +(itemId*10)+".png";
			
			dis.close();
		} catch (IOException e) {
			System.out.println("加载背包文件"+e);
			e.printStackTrace();
			// Reached only when a read failed, since the normal close sits inside the try; fields
			// read before the failure keep their values.
			try {
				dis.close();
			} 
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		try {
			// slotIconPath stays null when reading failed before this line, so no icon is loaded then.
			if (slotIconPath != null)
				slotIcon = Image.createImage(slotIconPath);
			// A stored image name of -1 means the item has no image of its own.
			if(extra!=null && ! extra.equals("/ResCObject/-1.png"))
			super.icon = Image.createImage(extra);//创建显示物品图标
		} catch (IOException ex) {
			// Both images share this catch, so a missing slot icon also leaves super.icon
			// unloaded.
			System.out.println("背包物品图标加载失败"+ex+slotIconPath+"//"+extra);
		}
	}

	/**
	 * Throws if the icon failed to load; draw checks for null but this method does not.
	 */
	public final int getIconWidth() {
		return slotIcon.getWidth();
	}

	/**
	 * 背包容量: 叠加数量
	 */
	public final int getWeight() {
		return count;
	}

	public final void drawIcon(Graphics g, int x, int y) {
		if (slotIcon != null)
			g.drawImage(slotIcon, x, y, 0);
	}
}
