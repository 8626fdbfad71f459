/*
 * Marks variants that overlap regulatory regions listed in a tabix-indexed ORegAnno file, which is
 * located through the newest 'OREGANNO' row of a SQLite source table. The constructor opens the
 * file, setInput supplies the variants, and call queries the span covered by each variant's REF
 * allele. Each overlapping record adds the region type from column 4 and the PMID from column 5.
 * Missing source data exits with 600, and a file that cannot be opened or read exits with 150.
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

/**
 * This class is a wrapper around the OREGANNO database
 * Input file(s) are built from the OREGANNO content
 */
public class OREGANNO extends AnnotationSource{
	public String version="1.5";
	public VCFFile inputData;
	private String tbxFile=null;
	private String DBMeta=null;
	private String DBDownload=null;
	private TabixReader tbxReader=null;
	private SqlLite db=new SqlLite();

	public OREGANNO(){
		String sql="Select meta, sources.url,  date, processedpath from Sources, files " +
				" where sources.sourceid = files.sourceid and name = 'OREGANNO' order by date desc;";
		ArrayList<HashMap<String, String>> query=db.query(sql);
		if (query.isEmpty()){
			System.err.println("Cannot find source data from database using query "+sql);
			System.exit(600);
		}
		tbxFile=query.get(0).get("processedpath");
		DBMeta=query.get(0).get("meta");
		DBDownload=query.get(0).get("date");
		try {
			tbxReader=new TabixReader(tbxFile);
		} catch (Exception e) {
			System.err.println("Cannot open "+tbxFile);
			System.exit(150);
		} 
	}

	public String getSourceName(){
		return("OREGANNO");
	}

	public String getMetaData(){
		return(getSourceName()+".Description="+DBMeta+".Downloaded="+DBDownload);
	}

	public void setInput(VCFFile  data){
		inputData=data;
	}

	public AnnotResult call(){
		System.err.println("Starting "+getSourceName());
		long startTime = System.currentTimeMillis();
		AnnotResult ret=new AnnotResult(getSourceName(), getMetaData());
		AnnotEntry A=new AnnotEntry("OREGANNO_TYPE",".","String","ORegAnno type: the type of regulatory region by ORegAnno.");
		AnnotEntry B=new AnnotEntry("OREGANNO_PMID",".","Integer","ORegAnno PMID: the PMID of the paper describing the regulation.");
		ret.addEntry(A);
		ret.addEntry(B);
		try{
			for(VCFEntry entry:inputData){	
				int start=Integer.valueOf(entry.POS);
				// The span ends at the last REF base: POS 500 with REF ACG gives end 502 and
				// region chr:500-502, while a single-base REF gives start equal to end.
				int end=start+entry.REF.length()-1;
				String query=entry.CHROM+":"+start+"-"+end; 
				TabixReader.Iterator iter= tbxReader.query(query); // get the iterator
				if(iter==null){
					continue;
				}
				String input=iter.next();
				while(input!=null){
					String[] data=input.split("\t");
					// Each overlapping record adds one type and one PMID, so a variant inside
					// several regions gets several pairs in the order the iterator returns them.
					entry.addInfo(A, data[4]);
					entry.addInfo(B, data[5]);
					input=iter.next();
				}
			}				
		}
		catch (IOException e){
			System.err.println("Cannot parse "+tbxFile);
			System.exit(150);
		}
		long endTime = System.currentTimeMillis();
		float seconds=(endTime-startTime)/1000f;
		System.out.println(getSourceName()+" -took "+Float.toString(seconds)+" seconds.");
		return(ret);
	}
}
