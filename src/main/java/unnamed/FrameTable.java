package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stores a list of <code>Frame</code> objects.
 * Loads and stores data from file.
 */
public final class FrameTable
{public Frame[] frames;public FrameSet remapper;public final FrameTable load(final String str,FrameSet remapper)throws IOException{DataInputStream dataInputStream;this.remapper=remapper;InputStream ins;if((ins=getClass().getResourceAsStream(str))!=null){dataInputStream=new DataInputStream(ins);final short s=dataInputStream.readShort();frames=new Frame[s];for(int i=0;i<s;++i){Frame frame;(frame=new Frame()).id=dataInputStream.readShort();frame.flags=dataInputStream.readByte();short s3;if((s3=dataInputStream.readShort())>0){frame.boxes=new short[s3<<2];int j = 0;for(int k=0; j<s3; ++j, k += 4){frame.boxes[k]=dataInputStream.readShort();if(this.remapper!=null)frame.boxes[k]=(short)this.remapper.mapFrame(frame.boxes[k]);frame.boxes[k+1]=dataInputStream.readShort();frame.boxes[k+2]=dataInputStream.readShort();final byte b2=dataInputStream.readByte();final byte b3=dataInputStream.readByte();frame.boxes[k+3]=(short)(b2&0xFF|(b3<<8&0xFF00));}}frames[i]=frame;}dataInputStream.close();}return this;}public final void release(){if(frames!=null){ int i;for(i=frames.length-1;i>=0;--i){frames[i].boxes=null;frames[i]=null;}frames=null;}this.remapper=null;}public final int indexOf(final int n){int n2;for(n2=frames.length-1;n2>=0&&frames[n2].id!=n;--n2);return n2;}
}
