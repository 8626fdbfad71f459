package Cassandra.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Looks up resources by name in a comma-separated file on the classpath, reading the whole file
 * again on each call.
 */
public class ResourcePaths {

  private final String resourcePathsFile = "/Cassandra/sources/ResourcePaths.txt";
  
  public String getPath(String resourceName){
    return getCol(resourceName, 1);
  }
  
  public String getVersion(String resourceName){
    return getCol(resourceName, 2);
  }
  
  public String getMeta(String resourceName){
    return getCol(resourceName, 3);
  }
  
  public String getDownloadDate(String resourceName){
    return getCol(resourceName, 4);
  }
  
  /**
   * Column 0 is the name; 1 is the path, 2 the version, 3 the meta and 4 the download date. The
   * first matching line wins. A read error exits with 10 and an unknown name exits with 300.
   */
  private String getCol(String resourceName, int column){
    BufferedReader input;
    // Open up the input stream for the ResourcePaths.txt file in the classpath
    InputStream in = this.getClass().getResourceAsStream(this.resourcePathsFile);
    input = new BufferedReader(new InputStreamReader(in));
    String line;
    try {
      // try and read the ResourcePaths
      while( (line = input.readLine()) != null){
        // split the data
        String[] kval = line.split(",");
        // compare to the resourceName
        if( kval[0].equals(resourceName)){
          input.close();
          return kval[column];
        }
      }
      input.close();
    } catch (IOException e) {
      System.err.println("Cannot load FilePaths for "+resourceName);
      System.exit(10);
    }
    
    // if you make it here then you couldn't find the resourcename in
    // the ResourcePaths.txt file
    System.err.println("Couldn't find "+resourceName+" in ResourcePaths");
    System.exit(300);
    // Never reached after System.exit, but the compiler requires a return.
    return null;
  }
}
