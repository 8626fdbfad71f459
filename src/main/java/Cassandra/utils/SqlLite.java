/*
 * Queries a SQLite file named AnnotationSources.db in a given directory. The connection and
 * directory are static, so all instances share them, and the path constructor must run before any
 * instance queries. query turns each row into a map keyed by lower-case column name, and
 * processedpath values are resolved against the directory. Each instance counts its own queries
 * for queryCount.
 */
package Cassandra.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

public class SqlLite {
  
  /**
   * Shared by every instance; a later path constructor replaces it.
   */
  private static Connection dbConnection;
  private HashMap<String,Integer> cache;
  private int queryCount;
  private static String path;
  
  
  public SqlLite(String path){
    SqlLite.path = path;
    // Load the sqlite driver
    try {
      // Loading the driver class by name registers it so DriverManager can open jdbc:sqlite URLs.
      Class.forName("org.sqlite.JDBC");
    } catch (ClassNotFoundException e) {
      System.err.println("Problem loading Sql Lite drivers");
      e.printStackTrace();
      System.exit(1);
    }

    // Get a connection to the db
    try{
      dbConnection = DriverManager.getConnection("jdbc:sqlite:"+path+"/AnnotationSources.db");
    }catch( SQLException e ){
      System.err.println("Couldn't connect to database "+path+"/AnnotationSources.db");
      e.printStackTrace();
      System.exit(1);
    }                    
  }

  /**
   * Opens no connection; query on this instance uses the static one from an earlier path
   * constructor.
   */
  public SqlLite() {
    this.cache = new HashMap<String,Integer>();
    this.queryCount = 0;
  }

  public ArrayList<HashMap<String, String>> query(String sql) {
    ArrayList<HashMap<String,String>> results = new ArrayList<HashMap<String,String>>();

    try {
      Statement stmt = dbConnection.createStatement();
      ResultSet rs = stmt.executeQuery(sql);
      this.queryCount++;
      while ( rs.next() ) {
        HashMap<String,String> row = new HashMap<String,String>(); 
        // save all of the columns of the row to a hashmap keyed by lowercase column name
        int columNum = rs.getMetaData().getColumnCount();
        String[] colNames = new String[columNum];
        for(int i = 1; i <= columNum; i++){
          colNames[i-1] = rs.getMetaData().getColumnName(i);
        }
        for(int i = 1; i <= columNum; i++){
          // Relative paths become absolute under the database directory, e.g. path "/data" and
          // value "x/y.txt" give "/data/x/y.txt".
          if( colNames[i-1].toLowerCase().equals("processedpath")){
            row.put(colNames[i-1].toLowerCase(), path+"/"+rs.getString(i));
          }else{
            row.put(colNames[i-1].toLowerCase(), rs.getString(i));
          }
        }
        results.add(row);
      }
      rs.close();
      stmt.close();
    } catch (SQLException e) {
      System.err.println("Error querying database with sql '"+sql+"'");
      e.printStackTrace();
      System.exit(1);
    }


    return results;
  }

  public void queryCount() {
    System.out.println("Made "+this.queryCount+" sql queries");
  }

}
