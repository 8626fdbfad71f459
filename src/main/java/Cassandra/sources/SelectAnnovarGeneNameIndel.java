/*
 * Chooses one gene name per indel entry from annotations already in its INFO fields, and writes it
 * back as IGN. The entry is rendered with the IRF, TMPRGN, TMPUGN and IUC keys, and its INFO
 * column is split into a map. Ordered rules on the IRF and IUC region types then set the name,
 * starting from "." and with each later match overwriting it. "frameshift" types count the same
 * way as UTR or intronic ones. There is no fallback for placeholder names here, so whatever TMPRGN
 * holds is written as is. setInput must be called before call().
 */
package Cassandra.sources;

import Cassandra.annots.AnnotEntry;
import Cassandra.annots.AnnotResult;
import Cassandra.io.VCFEntry;
import Cassandra.io.VCFFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SelectAnnovarGeneNameIndel extends AnnotationSource {
	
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
		AnnotEntry GN=new AnnotEntry("IGN",".","String","Gene name");
		ret.addEntry(GN);
		
		ArrayList<String> keys=new ArrayList<String>();
		keys.add("IRF");
		keys.add("TMPRGN");
		keys.add("TMPUGN");
		keys.add("IUC");
				
		Iterator<VCFEntry> list=inputData.iterator();
		while(list.hasNext()){
			VCFEntry entry=list.next();
			HashMap<String, String> kv=new HashMap<String, String>();
			String gn=".";
			String entry_text=entry.toString(keys, true);
			String data[]=entry_text.split("\t");
			// The rendered line's column 7 is the INFO text. Each tag needs an '=', and all four
			// keys must be present, because the rules below dereference every value.
			String tags[]=data[7].split(";");
			for(String tag : tags){
				String kvs[]=tag.split("=",2);
				kv.put(kvs[0], kvs[1]);
			}
			if(!kv.get("IRF").equals("intergenic")){
				gn=kv.get("TMPRGN");
			}
			if(kv.get("IRF").equals("intergenic") && (
					kv.get("IUC").contains("ncRNA") ||
					kv.get("IUC").equals("intronic") ||
					kv.get("IUC").equals("downstream") ||
					kv.get("IUC").equals("upstream") ||
					kv.get("IUC").contains("UTR") ||
					kv.get("IUC").equals("upstream,downstream") ||
					kv.get("IUC").contains("frameshift")
					)){
				gn=kv.get("TMPRGN");
			}
			
			if(kv.get("IRF").equals("intergenic") && kv.get("IUC").contains("splicing")){
				try{
					// Keeps the text before the first '('. Without a '(' the substring throws and
					// TMPUGN is used instead.
					gn=kv.get("TMPRGN").substring(0, kv.get("TMPRGN").indexOf('('));
				}catch(StringIndexOutOfBoundsException e){
					gn=kv.get("TMPUGN");
					System.err.println("Problem with input: TMPRGN:"+kv.get("TMPRGN")+" TMPUGN:"+kv.get("TMPUGN"));
				}
			}
			
			// This runs after the earlier rules, so IRF "intronic" with IUC "intergenic" ends as
			// "." even though the first rule had set TMPRGN.
			if((kv.get("IRF").contains("ncRNA") || 
					kv.get("IRF").equals("downstream") ||
					kv.get("IRF").equals("intronic") ||
					kv.get("IRF").equals("upstream") ||
					kv.get("IRF").contains("UTR") || 
					kv.get("IRF").contains("splicing") ||
					kv.get("IRF").equals("upstream,downstream") ||
					kv.get("IRF").contains("frameshift")
					) && kv.get("IUC").equals("intergenic")){
				//If this is a mis-annotated intergenic region, correcting it
				gn=".";
			}

			entry.addInfo(GN, gn);
		}	
		return ret;
	}

}
