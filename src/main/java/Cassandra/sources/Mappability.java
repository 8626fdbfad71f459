/*
 * Adds a 100mer mapping score to each variant from a tabix-indexed file whose path, description
 * and download date come from the newest 'Mappability' row of a SQLite source table. The
 * constructor opens the file, setInput supplies the variants, and call queries one base per
 * variant and copies the fourth column of every returned record into the MS field. The process
 * exits with 600 when no source row exists and with 150 when the file cannot be opened or read.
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

public class Mappability extends AnnotationSource{
	public String version="1.0";
	public VCFFile  inputData;
	private String tbxFile=null;
	private String DBMeta=null;
	private String DBDownload=null;
	private TabixReader tbxReader=null;
	private SqlLite db=new SqlLite();

	public Mappability(){
		String sql="Select meta, sources.url,  date, processedpath from Sources, files " +
				" where sources.sourceid = files.sourceid and name = 'Mappability' order by date desc;";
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
		return("Mappability");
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
		AnnotEntry MS=new AnnotEntry("MS","1","Float","100mer mapping score");
		ret.addEntry(MS);
		try{
			for(VCFEntry entry:inputData){		
				int pos=Integer.parseInt(entry.POS);
				pos=pos-1;// query the base one before the variant position
				// For POS 1000 this builds chr:999-999, a single-base region; every record the
				// iterator returns adds a score, so overlapping records give more than one value.
				String query=entry.CHROM+":"+pos+"-"+pos;
				TabixReader.Iterator iter=tbxReader.query(query); // get the iterator
				if(iter==null){
					continue;
				}
				String input=iter.next();
				while(input!=null){
					String[] data=input.split("\t");
					entry.addInfo(MS, data[3]);  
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
