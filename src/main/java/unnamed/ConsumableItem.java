package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 可消耗物品
 */
public final class ConsumableItem extends Item implements Renderable {

	/**属性标识 */
	private int bonusA=0;
	private int bonusB=0;
	private int bonusC=0;
	public ConsumableItem(int id){
		DataInputStream dis=null;
		// The file is read as a fixed field order. Changing the order or count of writes in the
		// .cob format shifts every field after it.
		dis =new DataInputStream(getClass().getResourceAsStream("/ResCObject/CObject"+id+".cob"));
		try{
			super.id=dis.readInt();
			super.level=dis.readInt();
			super.name=dis.readUTF();
			super.description=dis.readUTF();
			super.extra="/ResCObject/"+dis.readUTF()+".png";
			super.color=dis.readInt();
			super.slot=dis.readInt();
			super.count=dis.readInt();
			super.index=dis.readInt();
			super.rawValue=dis.readInt();
			super.uses=dis.readInt();
			super.equipped=dis.readBoolean();
			super.locked=dis.readBoolean();
			super.kind=dis.readInt();
			super.defense=dis.readInt();
			super.power=dis.readInt();
			super.stats=new int[dis.readInt()];
			for(int i=0;i<stats.length;i++){
				super.stats[i]=dis.readInt();
			}
			/*按ID读取附加数据*/
			if(super.id==4){
		      super.slotsNeeded[0]=dis.readInt();
		      super.slotsNeeded[1]=dis.readInt();;
		      super.slotsNeeded[2]=dis.readInt(); 
		       }else if(super.id==1){
		      dis.readInt();
		      bonusA=dis.readInt();
		      bonusB=dis.readInt();
		      bonusC=dis.readInt();
			}
			
			// position is set only when the whole read succeeds; on an IOException it keeps its
			// default.
			position=-2;
			dis.close();
			}catch(IOException e){
				// On a read failure the object keeps whatever fields were read before the error,
				// and the icon load is still attempted.
				System.out.println("读取可消耗物品出错:ID"+super.index+":"+e);
				e.printStackTrace();
				try {
					dis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
	
			try {
				// If extra was never read, this call gets a null path.
				super.icon=Image.createImage(super.extra);
			} catch (IOException e) {
				System.out.println("可消耗类资源图"+super.extra);
			}
	}
	public final int getBonusA(){
		
			 return bonusA; 
		
	}
	public final int getBonusB(){
		
			 return bonusB; 
		
	}
	public final int getBonusC(){
		
			 return bonusC; 
		
	}
}
