package Cassandra.utils;

import java.util.HashMap;

public class VcfUtils {

  /**
   * A key without "=" (a flag) is stored with the value ".", anything after a second "=" is
   * dropped, and a repeated key keeps its last value.
   */
  public HashMap<String,String> parseInfo(String info){
    HashMap<String,String> kv = new HashMap<String,String>();
    String[] pairs = info.split(";");
    for(String kvs:pairs){
      String[] data = kvs.split("=");
      if(data.length>1) kv.put(data[0], data[1].replace(' ', '_'));
      else if(!kvs.contains("=")) kv.put(kvs, ".");
    }
    return kv;
  }  

  /**
   * True only on an exact match with one of the comma-separated ALT alleles.
   */
  public boolean checkAlt(String alt,String var){
    String[] alleles = alt.split(",");
    for(String a:alleles){
      if(var.equals(a))return true;
    }
    return false;
  }
}
