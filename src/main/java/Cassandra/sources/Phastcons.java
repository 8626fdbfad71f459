/*
 * Adds three PhastCons conservation scores, for vertebrate, primate and placental alignments, to
 * each variant from a tabix-indexed file found through the newest 'Phastcons' row of a SQLite
 * source table. The constructor opens the file, setInput supplies the variants, and call queries
 * every base covered by each variant's REF allele. Columns 2, 3 and 4 of each returned record feed
 * PC_VB, PC_PR and PC_PL in that order. A missing source row exits with 600, and a file that
 * cannot be opened or read exits with 150.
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
 * This class is a wrapper around the PhastCons database
 * Input file(s) are built from the PhastCons content
 */
public class Phastcons extends AnnotationSource{
	public String version="1.5";
	public VCFFile inputData;
	private String tbxFile=null;
	private String DBMeta=null;
	private String DBDownload=null;
	private TabixReader tbxReader=null;
	private SqlLite db=new SqlLite();

	public Phastcons(){
		String sql="Select meta, sources.url,  date, processedpath from Sources, files " +
				" where sources.sourceid = files.sourceid and name = 'Phastcons' order by date desc;";
		ArrayList<HashMap<String, String>> query=db.query(sql);
		if (query.isEmpty()){
			System.err.println("Cannot find source data from database using query "+sql);
			System.exit(600);
		}
		// Only the first row, the newest by date, is used, and of its columns only processedpath,
		// meta and date are read.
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
		return("Phastcons");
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
		AnnotEntry A=new AnnotEntry("PC_VB",".","Float","PhastCons 100 way vertebrate: a conservation score based on 100way vertebrate alignment, the higher the score the greater the conservatation.");
		AnnotEntry B=new AnnotEntry("PC_PR",".","Float","PhastCons 46 way primate: a conservation score based on 46way primate alignment, the higher the score the greater the conservatation.");
		AnnotEntry C=new AnnotEntry("PC_PL",".","Float","PhastCons 46 way placental: a conservation score based on 46way placental mammals alignment, the higher the score the greater the conservatation.");
		ret.addEntry(A);
		ret.addEntry(B);
		ret.addEntry(C);
		try{
			for(VCFEntry entry:inputData){	
				int start=Integer.valueOf(entry.POS);
				// A deletion at POS 200 with REF ACGT covers bases 200 to 203, so the query
				// chr:200-203 can return one record per base, and each record adds its own three
				// scores.
				int end=start+entry.REF.length()-1;
				String query=entry.CHROM+":"+start+"-"+end; 
				TabixReader.Iterator iter= tbxReader.query(query); // get the iterator
				// A null iterator leaves the variant without scores and moves on to the next one.
				if(iter==null){
					continue;
				}
				String input=iter.next();
				while(input!=null){
					String[] data=input.split("\t");
					entry.addInfo(A, data[2]);
					entry.addInfo(B, data[3]);
					entry.addInfo(C, data[4]);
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
