/*
 * Loads a consumable item from its /ResCObject record by numeric id. The constructor reads the
 * shared item fields in file order, then type-specific extra fields, then loads the icon from the
 * image path built from the file. The three bonus getters return values that are read only for
 * type 1.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 可消耗物品
 */
public final class ConsumableItem extends Item implements Renderable {

	/**属性标识 */
	private int hpBonus=0;
	private int mpBonus=0;
	private int expBonus=0;
	public ConsumableItem(int objectId){
		// The path is CObject plus the id plus .cob, e.g. id 12 gives /ResCObject/CObject12.cob,
		// and every read below must follow that file's field order.
		DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/ResCObject/CObject"+objectId+".cob"));
		try{
			super.type=dis.readInt();
			super.level=dis.readInt();
			super.name=dis.readUTF();
			super.description=dis.readUTF();
			super.extra="/ResCObject/"+dis.readUTF()+".png";
			super.color=dis.readInt();
			super.medalPrice=dis.readInt();
			super.count=dis.readInt();
			super.itemId=dis.readInt();
			super.rawValue=dis.readInt();
			super.uses=dis.readInt();
			super.stackable=dis.readBoolean();
			super.locked=dis.readBoolean();
			super.critBonus=dis.readInt();
			super.attack=dis.readInt();
			super.defense=dis.readInt();
			// The stat array length comes from the file and is followed by that many ints.
			super.stats=new int[dis.readInt()];
			for(int i=0;i<stats.length;i++){
				super.stats[i]=dis.readInt();
			}
			/*按类型读取附加数据*/
			if(super.type==4){
		      super.destination[0]=dis.readInt();
		      super.destination[1]=dis.readInt();;
		      super.destination[2]=dis.readInt(); 
		       }else if(super.type==1){
		      dis.readInt();
		      hpBonus=dis.readInt();
		      mpBonus=dis.readInt();
		      expBonus=dis.readInt();
			}
			
			// equipSlot is set only when the whole read succeeds; on an IOException it keeps its
			// default.
			equipSlot=-2;
			dis.close();
			}catch(IOException e){
				System.out.println("读取可消耗物品出错:ID"+super.itemId+":"+e);
				e.printStackTrace();
				try {
					dis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
	
			// The icon load runs after the read step whether or not that step succeeded, using
			// whatever path extra holds by then.
			try {
				super.icon=Image.createImage(super.extra);
			} catch (IOException e) {
				System.out.println("可消耗类资源图"+super.extra);
			}
	}
	public final int getHpBonus(){
		
			 return hpBonus; 
		
	}
	public final int getMpBonus(){
		
			 return mpBonus; 
		
	}
	public final int getExpBonus(){
		
			 return expBonus; 
		
	}
}
