/*
 * Lists, creates and reads files in a folder on the external storage device, keeping the listing
 * and the open file in static fields. getFileNames must run first, because it fills files, which
 * openInputStream indexes by position. openInputStream closes the previous stream and entity
 * before opening the next, so only one file is held at a time. Errors are caught and printed, and
 * the two getters then return null.
 */
import com.nttdocomo.device.StorageDevice;
import com.nttdocomo.fs.DoJaStorageService;
import com.nttdocomo.fs.File;
import com.nttdocomo.fs.Folder;
import com.nttdocomo.io.FileEntity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** 
 * NES rom read routine for SD card
 */
public class SDbinding{
  public static File[] files;
  public static FileEntity fe = null;
  public static String[] filenames = null;
  public static InputStream is = null;

  public static void createFile(String filename) {
    try {
        StorageDevice  sd       = StorageDevice.getInstance("/ext0");

        Folder         folder   = sd.getFolder(DoJaStorageService.getAccessToken(0, 8));
        folder.createFile(filename);
        File newfile = folder.getFile(filename);

        FileEntity fileEntity = newfile.open(1);
        OutputStream o = fileEntity.openOutputStream();
        try {
          // The new file is filled with 256 zero bytes. The finally block closes the stream and
          // the entity even if the write fails.
          o.write(new byte[256]);
          o.flush();
        } finally {
          o.close();
          fileEntity.close();
        }

        o = null; fileEntity = null; newfile = null; folder = null; sd = null;

        }catch(Exception e) {System.out.println("登録エラー : " + e.toString());}
    return;
  }


  public static String[] getFileNames(){
    try{
        StorageDevice  sd      = StorageDevice.getInstance("/ext0");

        Folder         folder  = sd.getFolder(DoJaStorageService.getAccessToken(0, 8));
        files = folder.getFiles(); //SDcard内のファイルのFile

        String[] value = new String[files.length];
        for(int i=0; i<value.length; i++) {
          // Drops the first character of each path.
          value[i] = files[i].getPath().substring(1, files[i].getPath().length());
        }
        filenames = value;

        value = null; folder = null; sd = null;
    }catch(Exception e){
        System.out.println("getfilenames : " + e.toString());
        return null;
    }
    return filenames;
  }

  public static InputStream openInputStream(int fileno){
    try {
        // An unset listing or a bad index throws here; the exception is caught below and null is
        // returned.
        long file_length = files[fileno].getLength();
        if(is != null){
          try{
              is.close();
              is = null;
          }catch(Exception e) {
              System.out.println("SD rom close error ! : " + e.toString());
          }
        }
        if(fe != null){
          try{
              fe.close();
              fe = null;
          }catch(Exception e) {
              System.out.println("SD rom close error ! : " + e.toString());
          }
        }
        // fe stays open while is reads from it and is only closed on the next call.
        fe = files[fileno].open(0);
        is = fe.openInputStream();

        // load the whole rom into memory when there is room for it
        if (Runtime.getRuntime().freeMemory() > file_length * 2 + 2048){
          // This needs room for the file twice plus 2048 bytes; for example, a 40960-byte ROM is
          // loaded only when freeMemory exceeds 83968.
          byte[] data = new byte[(int)file_length];
          new DataInputStream(is).readFully(data);
          is.close();
          is = null;
          System.gc();
          // After buffering, is reads from memory, and the file stream is already closed, while fe
          // stays open until the next call.
          ByteArrayInputStream bais = new ByteArrayInputStream(data);
          is = new DataInputStream(bais);
          data = null; bais.close(); bais = null;
          System.gc();
        }

      return is;
    }catch(Exception e) {
      System.out.println("SD rom open error ! : " + e.toString());
      return null;
    }
  }
}
