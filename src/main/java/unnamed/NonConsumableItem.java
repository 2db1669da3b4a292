/*
 * Loads a non-consumable item from the same /ResCObject record layout as consumables, up to the
 * stat list. It then reads the equip slot from the file and, for type 0, discards one extra
 * string. The icon is loaded afterward from the image path built from the file.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 物品类，从 /ResCObject 资源中读取属性和图标。
 */
public final class NonConsumableItem extends Item implements Renderable {
	/** @param objectId 物品资源编号 */
	public NonConsumableItem(int objectId) {
		// The path is /ResCObject/CObject plus the id plus .cob, and the fields below must be read
		// in the file's order.
		DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/ResCObject/CObject" + objectId + ".cob"));
		try {
			type = dataInputStream.readInt();// 类型
			level = dataInputStream.readInt();
			name = dataInputStream.readUTF();// 物品名字
			description = dataInputStream.readUTF();// 物品描述
			// The file holds only the image name, e.g. sword becomes /ResCObject/sword.png.
			extra = "/ResCObject/" + dataInputStream.readUTF() + ".png";
			color = dataInputStream.readInt();
			medalPrice = dataInputStream.readInt();
			count = dataInputStream.readInt();
			itemId = dataInputStream.readInt();
			rawValue = dataInputStream.readInt();
			uses = dataInputStream.readInt();
			stackable = dataInputStream.readBoolean();
			locked = dataInputStream.readBoolean();
			critBonus = dataInputStream.readInt();
			attack = dataInputStream.readInt();
			defense = dataInputStream.readInt();
			stats = new int[dataInputStream.readInt()];
			for (int i = 0; i < stats.length; i++) {
				stats[i] = dataInputStream.readInt();
			}
			// The slot comes from the file here, whereas ConsumableItem sets it to -2.
			equipSlot = dataInputStream.readInt();
			// 类型为0的物品多一个字符串字段，读出后丢弃
			if (type == 0) {
				// Skipping this extra string for type 0 keeps the stream position aligned with the
				// file layout.
				dataInputStream.readUTF();
			}

			dataInputStream.close();
		} catch (IOException e) {
			System.out.println("读取不可消耗物品出错:ID" + objectId + ":" + e);
			try {
				dataInputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// Tried after the read even when it failed, using whatever extra was set by then.
		try {
			icon = Image.createImage(extra);
		} catch (IOException e) {
			System.out.println("不可消耗类物品图标加载失败" + itemId + e);
		}
	}
}
