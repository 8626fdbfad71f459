/*
 * Picks one gene name per VCF entry from gene annotations already stored in its INFO fields, and
 * writes it back as GN. For each entry, call() renders the entry with the RFG, TMPRGN, TMPUGN and
 * UCG keys and splits its INFO column into a key/value map. It then runs a fixed series of rules
 * that compare the RFG and UCG region types. The rules run in order from a starting value of ".",
 * and each later match overwrites the chosen name. setInput must be called before call().
 */
package Cassandra.sources;

import Cassandra.annots.AnnotEntry;
import Cassandra.annots.AnnotResult;
import Cassandra.io.VCFEntry;
import Cassandra.io.VCFFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SelectAnnovarGeneName extends AnnotationSource {
	
	@Override
	public String getSourceName() {
		return "";
	}

	@Override
	public String getMetaData() {
		return getSourceName();
	}

	@Override
	public void setInput(VCFFile data) {
		inputData=data;
	}

	@Override
	public AnnotResult call() {
		AnnotResult ret= new AnnotResult(getSourceName(),getMetaData());
		AnnotEntry GN=new AnnotEntry("GN",".","String","Gene name");
		ret.addEntry(GN);
		
		ArrayList<String> keys=new ArrayList<String>();
		keys.add("RFG");
		keys.add("TMPRGN");
		keys.add("TMPUGN");
		keys.add("UCG");
		
		
		Iterator<VCFEntry> list=inputData.iterator();
		while(list.hasNext()){
			VCFEntry entry=list.next();
			HashMap<String, String> kv=new HashMap<String, String>();
			String gn=".";
			// Column 7 of the rendered tab-separated line holds the INFO text. Every tag must
			// contain '=', and all four keys must be present, because the rules below call methods
			// on each value with no null check.
			String entry_text=entry.toString(keys, true);
			String data[]=entry_text.split("\t");
			String tags[]=data[7].split(";");
			for(String tag : tags){
				String kvs[]=tag.split("=",2);
				kv.put(kvs[0], kvs[1]);
			}
			if(!kv.get("RFG").equals("intergenic")){
				//if the reference gene is not an "intergenic" type, then using it as reference.
				gn=kv.get("TMPRGN");
			}
			if(kv.get("RFG").equals("intergenic") && (
					kv.get("UCG").contains("ncRNA") ||
					kv.get("UCG").equals("intronic") ||
					kv.get("UCG").equals("downstream") ||
					kv.get("UCG").equals("upstream") ||
					kv.get("UCG").contains("UTR") ||
					kv.get("UCG").equals("upstream,downstream") ||
					kv.get("UCG").contains("synonymous_SNV") ||
					kv.get("UCG").contains("stopgain_SNV")
					)){
				//If this is a mis-annotated intergenic region, correcting it
				gn=kv.get("TMPRGN");
			}
			
			if(kv.get("RFG").equals("intergenic") && kv.get("UCG").contains("splicing")){
				try{
					// With TMPRGN "X(y)" the name becomes "X"; the catch path also logs both
					// candidate values to stderr.
					gn=kv.get("TMPRGN").substring(0, kv.get("TMPRGN").indexOf('('));
				}catch(StringIndexOutOfBoundsException e){
					gn=kv.get("TMPUGN");
					System.err.println("Problem with input: TMPRGN:"+kv.get("TMPRGN")+" TMPUGN:"+kv.get("TMPUGN"));
				}
			}
			
			// This runs after the rules above, so RFG "upstream" with UCG "intergenic" is first
			// given TMPRGN and is then reset to ".".
			if((kv.get("RFG").contains("ncRNA") || 
					kv.get("RFG").equals("downstream") ||
					kv.get("RFG").equals("intronic") ||
					kv.get("RFG").equals("upstream") ||
					kv.get("RFG").contains("UTR") || 
					kv.get("RFG").contains("splicing") ||
					kv.get("RFG").equals("upstream,downstream") ||
					kv.get("RFG").contains("synonymous_SNV") ||
					kv.get("RFG").contains("stopgain_SNV")
					) && kv.get("UCG").equals("intergenic")){
				//If this is a mis-annotated intergenic region, correcting it
				gn=".";
			}
			
			if(kv.get("RFG").equals("upstream,downstream") && kv.get("UCG").equals("ncRNA")){
				// Only the first comma-separated name is kept, so "A,B" gives "A".
				gn=kv.get("TMPRGN").split(",")[0];
			}

			// Runs last, so placeholder names left by any earlier rule fall back to TMPUGN. The
			// name is compared as addInfo stored it, with '=' turned into '-'.
			if(gn.equals("NONE(dist-NONE)") || gn.equals("UNKNOWN")){
				gn=kv.get("TMPUGN");
			}

			entry.addInfo(GN, gn);
		}	
		return ret;
	}

}
