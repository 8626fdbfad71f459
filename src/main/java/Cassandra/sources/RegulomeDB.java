/*
 * Annotates each VCF entry with RegulomeDB motif and score values read from a tabix-indexed file.
 * The constructor looks up the newest catalogue row for the source in SqlLite and opens a
 * TabixReader on its file, so the instance is ready to query once built. setInput must then be
 * called before call(). call() walks every input entry, queries the region its reference allele
 * spans, and attaches fields 4 and 5 of each overlapping row to that entry.
 */
package Cassandra.sources;

import Cassandra.annots.AnnotEntry;
import Cassandra.annots.AnnotResult;
import Cassandra.io.VCFEntry;
import Cassandra.io.VCFFile;
import Cassandra.utils.SqlLite;
import Cassandra.utils.TabixReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class RegulomeDB extends AnnotationSource{
	public String version="1.5";
	public VCFFile inputData;
	private String tbxFile=null;
	private String DBMeta=null;
	private String DBDownload=null;
	private TabixReader tbxReader=null;
	private SqlLite db=new SqlLite();
	
	public RegulomeDB(){
		String sql="Select meta, sources.url,  date, processedpath from Sources, files "
				+" where sources.sourceid = files.sourceid and name = 'RegulomeDB' order by date desc;";
		
		// Rows come back newest date first, so index 0 below is the latest download; an empty
		// result ends the process instead of leaving the reader null.
		ArrayList<HashMap<String, String>> query = db.query(sql);
		
		if(query.isEmpty()){
			System.err.println("Cannot find source data from database using query "+sql);
			System.exit(600);
		}else{
			this.tbxFile=query.get(0).get("processedpath");
			this.DBMeta=query.get(0).get("meta");
			this.DBDownload=query.get(0).get("date");
		
			try {
				tbxReader = new TabixReader(tbxFile);
			} catch (Exception e) {
				System.err.println("Cannot open "+tbxFile);
				System.exit(150);
			}
		}
		
	}
	public String getSourceName(){
		return "RegulomeDB";
	}
	public String getMetaData(){
		return getSourceName()+ ".Description=" + this.DBMeta +".Downloaded=" + this.DBDownload;
	}
	public void setInput(VCFFile input){
		inputData=input;
	}
	public AnnotResult call() {
		System.err.println("Starting "+getSourceName());
		long startTime = System.currentTimeMillis();
		AnnotResult ret= new AnnotResult(getSourceName(),getMetaData());
		AnnotEntry NS=new AnnotEntry("RDB_MF",".","String","RegulomeDB motif: motif in which the variant resides (from RegulomeDB)"); //Name/Site
		AnnotEntry WS=new AnnotEntry("RDB_WS",".","String","RegulomeDB_score: categorical score from RegulomeDB. The smaller, the more likely the variant affects binding"); //Weight/rank score
		ret.addEntry(NS);
		ret.addEntry(WS);
				
		try{
		for (VCFEntry entry : inputData) {
			int start = Integer.valueOf(entry.POS);
			// The region covers every base of the reference allele: POS 100 with REF "ACG" gives
			// the query 100-102.
			int end = start+entry.REF.length()-1;
			String query=entry.CHROM+":"+start+"-"+end;
			TabixReader.Iterator iter = tbxReader.query(query);
			if(iter==null){
				continue; //No RegulomeDB result
			}
			String input = iter.next();
			// Each overlapping row adds its own motif and score, so an entry hit by two rows gets
			// two additions of each field.
			while (input != null) {
				String data[]=input.split("\t");
				entry.addInfo(NS, data[4]);
				entry.addInfo(WS,data[5]);
				input = iter.next();
			}
		}
		}catch(IOException e){
			System.err.println("Cannot parse "+tbxFile);
			System.exit(150);
		}

		long endTime = System.currentTimeMillis();
		float seconds = (endTime - startTime)/1000F;
		System.out.println(getSourceName() +" -took "+Float.toString(seconds)+" seconds.");
		
		return ret;
	}
	
}
