/*
 * Reads the whole joined stream from a SplitterInputStream into memory, takes the entry name from
 * the ZIP local file header at its start, and opens that entry through JarInflater. The
 * constructor does all of this; read, close and getName then serve the inflated entry, while
 * getFileID passes through to the splitter.
 */
import com.nttdocomo.util.JarInflater;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ZipInputStream extends SplitterInputStream
{
    String romFile;
    SplitterInputStream splitter;
    InputStream romInput;

    /**
       コンストラクタ
    */
    public ZipInputStream(SplitterInputStream splitter)
    {
        this.splitter=splitter;
        try
        {
            // The first 256 bytes must hold the header and name; the rest of the stream is
            // appended after them in a buffer that grows in 1024-byte steps and is then cut down
            // to len.
            byte[] buff=new byte[256];
            splitter.read(buff);

            // In a ZIP local file header the name length is at offset 26 and the name starts at
            // offset 30. Only the low byte of the length is used, unsigned.
            byte[] mName=new byte[buff[26]&0xff];
            for (int i=0;i<mName.length;i++)
                mName[i]=buff[30+i];
            romFile=new String(mName);
            
            int len=buff.length;
            int capacity=1024;
            byte[] data=new byte[capacity];

            System.arraycopy(buff,0,data,0,buff.length);

            int value;
            while((value=splitter.read())!=-1)
            {
                data[len]=(byte)value;
                // For example, with capacity 1024, writing index 1023 grows the buffer to 2048
                // before len becomes 1024.
                if (len==capacity-1)
                {
                    capacity+=1024;
                    byte[] tmp=data;
                    data=new byte[capacity];
                    System.arraycopy(tmp,0,data,0,tmp.length);
                    tmp=null;
                }
                len++;
            }
            buff=new byte[len];
            System.arraycopy(data,0,buff,0,buff.length);
            data=null;
            splitter.close();

            JarInflater inflater=new JarInflater(buff);
            romInput=inflater.getInputStream(romFile);
            
        }
        catch(Exception e)
        {
            // If the failure happens before the name is read, romFile stays null and getName
            // returns null.
            System.out.println("err loadRomZip: "+e);
        }
    }
    public int read() throws IOException
    {
        // Where the archive could not be read, the stream is empty.
        if (romInput==null)
            return -1;
        return romInput.read();
    }
    public void close() throws IOException
    {
        splitter.close();
        if (romInput!=null)
        {
            romInput.close();
            romInput=null;
        }
    }
    public boolean markSupported()
    {
        // Returns false, unlike the superclass, so callers cannot rely on mark and reset for the
        // inflated data.
        return false;
    }
    public Vector getFileID()
    {
        return(splitter.getFileID());
    }
    /**
       名称を取得します。
       @return 名前
    */
    public String getName()
    {
        return romFile;
    }
}
