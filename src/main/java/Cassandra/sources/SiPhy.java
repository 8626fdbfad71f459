/*
 * Annotates each VCF entry with a SiPhy conservation score taken from a tabix-indexed file. The
 * constructor reads the newest catalogue row for the source from SqlLite, keeping its path,
 * description and date, and opens a TabixReader; any failure there exits the process. After
 * setInput, call() queries the span of each entry's reference allele and attaches field 2 of every
 * overlapping row. It then prints the elapsed time.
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

public class SiPhy extends AnnotationSource{
	public String version="1.5";
	public VCFFile inputData;
	private String tbxFile=null;
	private String DBMeta=null;
	private String DBDownload=null;
	private TabixReader tbxReader=null;
	private SqlLite db=new SqlLite();
	
	public SiPhy(){
		String sql="Select meta, sources.url,  date, processedpath from Sources, files "
				+" where sources.sourceid = files.sourceid and name = 'siphy' order by date desc;";
		
		// Rows are sorted by date descending, so get(0) is the most recent file.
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
		return "SiPhy";
	}
	public String getMetaData(){
		return getSourceName()+ ".Description=" + this.DBMeta + ".Downloaded=" + this.DBDownload;
	}
	public void setInput(VCFFile input){
		inputData=input;
	}
	public AnnotResult call() {
		System.err.println("Starting "+getSourceName());
		long startTime = System.currentTimeMillis();
		AnnotResult ret= new AnnotResult(getSourceName(),getMetaData());
		AnnotEntry A=new AnnotEntry("SP_SC",".","Float","tSiPhy 29way logOdds: SiPhy score based on 29 mammals genomes."
				+" The larger the score, the more conserved the site.");
		ret.addEntry(A);
				
		try{
		for (VCFEntry entry : inputData) {
			int start = Integer.valueOf(entry.POS);
			// The end is inclusive: a one-base REF at POS 500 queries 500-500.
			int end = start+entry.REF.length()-1;
			String query=entry.CHROM+":"+start+"-"+end;
			TabixReader.Iterator iter = tbxReader.query(query);
			// A null iterator means there is nothing to add, so the entry is left without SP_SC.
			if(iter==null){
				continue; //No SiPhy result
			}
			String input = iter.next();
			while (input != null) {
				String data[]=input.split("\t");
				entry.addInfo(A, data[2]);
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
