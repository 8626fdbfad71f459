/*
 * Holds a variant key of chromosome, position, ref and alt as strings. compareTo orders keys by
 * chromosome rank, then numeric position, then ref+alt text. equals also matches two dash-style
 * indel forms, and hashCode and toString join all four fields.
 */
package Cassandra.utils;

public class ChromPos implements Comparable<ChromPos> {

  public String chrom;
  public String pos;
  public String ref;
  public String alt;
  
  public ChromPos(String chrom, String pos, String ref, String alt){
    this.chrom = chrom;
    this.pos = pos;
    this.ref = ref;
    this.alt = alt;
  }
  
  /**
   * Strips "chr" and ranks X as 23, Y as 24, MT as 25 and numbers as themselves; anything else is
   * 26, e.g. "chr7" gives 7 and "chrM" gives 26.
   */
  public int getChromInt(){
    int a = 0;
    String chr = chrom;
    if(chrom.startsWith("chr")){chr = chrom.substring(3, chrom.length());}
    // Deal with chrX, chrY and chrMT appropriately
    if( chr.equals("X") ){a = 23;}
    else if(chr.equals("Y")){a = 24;}
    else if(chr.equals("MT")){a = 25;}
    else{
      try{a = Integer.parseInt(chr);}
      catch(NumberFormatException e) {a = 26;}
    }  
    return a;
  }
  
  
  
  public int getPosInt(){
    // pos must parse as an int, or NumberFormatException is thrown.
    return Integer.parseInt(pos);
  }
  
  @Override
  public int compareTo(ChromPos cmp) {
    int myv = getChromInt();
    int otv = cmp.getChromInt();
    
    // if the chroms are weird i.e. are HLA or something like that
    // they sort after the regular ones
    if(myv == 26 & otv == 26){
      if(this.chrom.equals(cmp.chrom)){
        return this.getPosInt()-cmp.getPosInt();
      }else{
        return this.chrom.compareTo(cmp.chrom);
      }
    }else if(myv == 26 & otv != 26){
      return 1;
    }else if(myv != 26 & otv == 26){
      return -1;
    }else{
      if(myv == otv){
        // At the same position, ref+alt decides, e.g. "AG" sorts before "AT".
        if(this.getPosInt()-cmp.getPosInt() == 0){
          // try and sort by ref and alt
          String a = this.ref+this.alt;
          String b = cmp.ref+cmp.alt;
          return a.compareTo(b);
        }
        return this.getPosInt()-cmp.getPosInt();
      }else{return myv-otv;}
    }
  }
  
  @Override 
  public boolean equals(Object cmp){
    // cmp is assumed to be a ChromPos.
    ChromPos oth = (ChromPos) cmp;
    if(this.chrom.equals(oth.chrom) & this.pos.equals(oth.pos) & this.ref.equals(oth.ref) & this.alt.equals(oth.alt)){
      return true;
    }else if(this.chrom.equals(oth.chrom) & this.pos.equals(oth.pos) & oth.ref.equals("-") & oth.alt.equals(this.alt.substring(1))){
      return true;
    }else if(this.chrom.equals(oth.chrom) & this.pos.equals(oth.pos) & oth.ref.equals(this.ref.substring(1)) & oth.alt.equals("-")){
      return true;
    }
    return false;
  }

  @Override
  public int hashCode(){
    String name = this.chrom+":"+this.pos+":"+this.ref+":"+this.alt;
    return name.hashCode();
  }
  
  @Override
  public String toString(){
    return this.chrom+"."+this.pos+"."+this.ref+"."+this.alt;
  }
}
