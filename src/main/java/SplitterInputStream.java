/*
 * Joins a sequence of ImageStore entries into one byte stream: either the entries whose ids were
 * passed in, or entries picked through selectEntry, whose ids are then appended to fileIds. read
 * opens the next entry when none is open and handles its start according to its first byte. For
 * entries beginning with 0x47 it returns only the bytes inside length-prefixed sub-blocks. A '.'
 * followed by NESPK or GBPK marks the current entry as the last one. mark must come before reset;
 * between them read copies each byte into markBuffer so that reset can replay them.
 */
import com.nttdocomo.system.ImageStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class SplitterInputStream extends java.io.InputStream
{
       /** 現在読み込み中のROMイメージストリーム */
    private InputStream input;

       /** 未読のブロックサイズ */
    private int subblockSize=0;

       /** 現在読み込み済みの読み込み済みサイズ */
    private int count=0;

// マークされたストリーム
       /** マークバッファ */
    private int markBuffer[];
       /** 読み込みポインタ */
    private int readPos=-1;
       /** 書き込みポインタ */
    private int writePos=-1;

    /** GIFかどうか */
    private boolean isGIF=false;
    /** 最後のROMかどうか */
    private boolean isLastZipFile=false;

       /** 読み込んだファイル数 */
    private int fileCount=0;
       /** ファイルID */
    private Vector fileIds;
     /** 外から選択させるフラグ */
   private boolean isSelected=false;

    /**
       コンストラクタ
    */
    public SplitterInputStream()
    {

    }

    /**
       コンストラクタ
    */
    public SplitterInputStream(Vector in)
    {
        // A null or empty list leaves isSelected false, so read asks for entries to be selected
        // and records their ids in this new list.
        if (in==null)
            fileIds=new Vector();
        else if (in.size()==0)
            fileIds=new Vector();
        else
        {
            fileIds=in;
            isSelected=true;
        }
    }

    /**
       名称を取得します。
       @return 名前
    */
    public String getName()
    {
        return "-";
    }

    /**
       実際にROMイメージを読み込みます。
       ROMイメージを読み終わると、次のファイルに進み、
       ROMイメージが読めなければ-1を返します。
       
    */
    public int read() throws IOException
    {
// マークされたストリームから読み込み中である場合、そこからデータを返す
        if (readPos!=-1)
        {
            // Replay comes first: bytes saved since mark are returned in order, and when readPos
            // catches up with writePos both are set to -1, which ends both replay and recording.
            int data=markBuffer[readPos++];

// 最後まで読み込んでしまった
            if (readPos==writePos)
            {
                readPos=-1;
                writePos=-1;
            }
            return data;
        }

        while(true)
        {
            if (input==null)
            {
                try
                {
// 新しいROMイメージを読み込む
                    ImageStore fileStore;
                    if (isSelected)
                    {
                        // In selected mode fileCount walks through fileIds, so once every listed
                        // entry has been opened read returns -1.
                        if (fileCount>=fileIds.size())
                            return -1;
                        int id=((Integer)fileIds.elementAt(fileCount)).intValue();
                        fileCount++;
                        fileStore=ImageStore.getEntry(id);
                        if (fileStore==null)
                            return -1;
                    }
                    else
                    {
                        fileStore=ImageStore.selectEntry();
                        if (fileStore==null)
                            return -1;
                        fileIds.addElement(new Integer(fileStore.getId()));
                    }
                    input=fileStore.getInputStream();
// GIF?
                    int data=input.read();

                    // The first byte chooses how the entry is read: 0xff skips 630 more bytes and
                    // passes the rest through unchanged; 0x47 skips 35 more and reads the first
                    // sub-block length; any other value closes the entry and ends the stream.
                    if (data==0xff)
                    {
                        isGIF=false;
                        input.skip(630);
                    }
                    else if (data==0x47)
                    {
                        isGIF=true;
                        input.skip(35);

                        subblockSize=input.read();
                        count=0;
                    }
                    else
                    {
                        input.close();
                        return -1;
                    }
                }
                catch(Exception e)
                {
                    System.out.println("err loadRomSplit:"+e);
                    return -1;
                }
            }

            if (isGIF)
            {
                // When count reaches subblockSize, the next byte is the next sub-block length; for
                // example, a length byte of 3 lets three data bytes through before another length
                // is read. A length of 0 ends the entry, and the loop moves to the next one unless
                // the last entry has been seen.
                if (count==subblockSize)
                {
// データサイズ取得
                    subblockSize=input.read();
                    count=0;
// ブロック終端を読み込んだか
                    if (subblockSize==0)
                    {
                        input.close();
                        input=null;

                        if (isLastZipFile)
                            return -1;

                        continue;
                    }
                }
            }
            // count is advanced for every entry but is only compared on the GIF path.
            count++;

            int data=input.read();
            if (data!=-1)
            {
// もし、マークバッファに書き込み中の場合、そちらに書き込む
                if ((writePos!=-1) && (writePos<markBuffer.length))
                {
                    markBuffer[writePos++]=data;
                }
               
// 「.」の後にNESPK/GBPKが続く場合、最後のZIPファイルとみなす
                if (data=='.')
                {
                    if (input.markSupported())
                    {
                        // The five bytes after '.' are peeked with mark and reset on the
                        // underlying stream, so later reads still return them; trim lets a
                        // four-letter name followed by a space or control byte match.
                        input.mark(5);
                        byte[] mName=new byte[5];
                        input.read(mName);
                        String head=new String(mName).trim();
                        input.reset();
                        if ((head.equals("NESPK"))||(head.equals("nesPK"))||
                        (head.equals("GBPK"))||(head.equals("gbPK")))
                        {
                            isLastZipFile=true;
                        }
                    }
                }

                return data;
            }
            // The current entry has run out: for the last entry the stream ends, otherwise the
            // entry is closed and the loop opens the next one.
            if (isLastZipFile)
                return -1;

            input.close();
            input=null;
        }
    }

    /**
       ストリームを閉じます。
    */
    public void close() throws IOException
    {
        if (input!=null)
        {
            input.close();
            input=null;
        }
    }

    /**
       マークバッファを開始します。
       @param markSize 最大マークバッファサイズ
    */
    public void mark(int markSize)
    {
        // Starts recording; markSize limits how many of the following bytes reset can replay.
        markBuffer=new int[markSize];
        writePos=0;
    }

    /**
       マークされた位置に読み込み位置を戻します。
    */
    public void reset()
    {
// マークされた部分から読み込みを開始する
        readPos=0;
    }

    /**
       マーク・コマンドサポートの有無を取得します。
       常にtrueが返ります。
    */
    public boolean markSupported()
    {
        return true;
    }

    /**
     * Returns the list itself, so in selection mode it holds the ids of entries opened so far.
     */
    public Vector getFileID()
    {
        return fileIds;
    }
}
