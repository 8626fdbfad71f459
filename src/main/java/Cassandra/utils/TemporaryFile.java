/*
 * Creates temporary files in one shared directory and records them along with any paths added by
 * hand, so that closeAll can delete them all. tmpDir is static, so a constructor given a non-null
 * directory changes it for every instance.
 */
package Cassandra.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TemporaryFile {

  private ArrayList<File> myFiles;
  /**
   * Defaults to the working directory until a constructor sets it.
   */
  public static String tmpDir = "./";

  public TemporaryFile(String tmpDir){
    this.myFiles = new ArrayList<File>();
    if(tmpDir != null){ TemporaryFile.tmpDir = tmpDir;}
  }

  public TemporaryFile(){
    this.myFiles = new ArrayList<File>();
  }

  public File makeFile(String prefix) {
    File temp = null;
    // make a file in the designated tmp directory
    try {
      // createTempFile puts a generated part between the prefix and ".tmp", so repeated prefixes
      // do not clash.
      temp = File.createTempFile(prefix,".tmp",new File(TemporaryFile.tmpDir));
    } catch (IOException e) {
      System.err.println("Failed to make Temporary "+TemporaryFile.tmpDir+"/"+prefix+".tmp");
      e.printStackTrace();
      System.exit(1);
    }

    // register it with the created files then return it
    System.err.println("Made Temp File : "+temp.getAbsolutePath());
    this.myFiles.add(temp);
    return temp;
  }

  public void addFile(String name) {
    this.myFiles.add(new File(name));
  }

  public void addFile(File file) {
    this.myFiles.add(file);
  }

  public void closeAll(){
    // go through all created temporary files and delete them
    for (File t:this.myFiles){
      try{
        // With the non-short-circuit & the delete is still attempted on a missing file, and a
        // missing file is reported as a failed delete.
        if (t.exists() & t.delete()) {
          System.err.println("Deleted Temp File : "+t.getAbsolutePath());
        } else {
          System.err.println("Delete operation has failed.");
        }
      }catch(Exception e){
        e.printStackTrace();
      }
    }
  }
}
