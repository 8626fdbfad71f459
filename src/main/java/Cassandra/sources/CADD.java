/*
 * Adds CADD raw and PHRED scores to single-base variants by reading one of four tabix-indexed
 * files, chosen by the variant's alternate base. The constructor takes the newest registered path
 * from the SQLite source table and opens all four readers. setInput must run before call. call
 * then writes both scores into each matching input entry and returns an AnnotResult that holds
 * only the header definitions and metadata.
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

public class CADD extends AnnotationSource {
	public String version = "1.5";
	public VCFFile inputData;
	private String tbxFile = null;
	private String DBMeta = null;
	private String DBDownload = null;
	private TabixReader tbxReaderA = null;
	private TabixReader tbxReaderT = null;
	private TabixReader tbxReaderC = null;
	private TabixReader tbxReaderG = null;
	private SqlLite db = new SqlLite();
	public CADD() {
		// Rows are sorted newest first, so query.get(0) below is the most recent download. A
		// missing source row ends the process with status 600 instead of throwing.
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files  where sources.sourceid = files.sourceid and name = 'CADD' order by date desc;";
		 ArrayList<HashMap<String,String>> query = db.query(sql);
		 if (query.isEmpty()) {
			 System.err.println("Cannot find source data from database using query "+sql);
			 System.exit(600);
		 }
		 tbxFile = query.get(0).get("processedpath");
		 // For processedpath '/data/cadd/scores.tsv.gz' this gives name 'scores.tsv.gz' and path
		 // '/data/cadd', so the A reader opens '/data/cadd/A.scores.tsv.gz'.
		 String name = tbxFile.substring(tbxFile.lastIndexOf("/")+1,tbxFile.length());
		 String path = tbxFile.substring(0,tbxFile.lastIndexOf("/"));
		 DBMeta =  query.get(0).get("meta");
		 DBDownload =  query.get(0).get("date");
		 // one tabix file per alternative base, named <BASE>.<name>
		 try {
			 tbxReaderA= new TabixReader(path+"/A."+name);
			 tbxReaderT= new TabixReader(path+"/T."+name);
			 tbxReaderC= new TabixReader(path+"/C."+name);
			 tbxReaderG= new TabixReader(path+"/G."+name);			 
		 } catch (Exception e) {
			 System.err.println("Cannot open "+path+"/(BASE)."+name);
				System.exit(150);
		 }
	}
	public String getSourceName() {
		return "CADD";
	}
	public String getMetaData() {
		return getSourceName()+".Description="+DBMeta+".Downloaded="+DBDownload;
	}
	public void setInput(VCFFile data) {
			inputData = data;
	}
	public AnnotResult call() {
		System.err.println("Starting "+getSourceName());
		long startTime = System.currentTimeMillis();
		AnnotResult ret = new AnnotResult(getSourceName(),getMetaData());
		AnnotEntry RS = new AnnotEntry("CADD_RS",".","Float","CADD functional prediction score - raw Score");
		AnnotEntry PH = new AnnotEntry("CADD_PH",".","Float","CADD functional prediction score - PHRED score");
		ret.addEntry(RS);
		ret.addEntry(PH);

		try {
			for (VCFEntry entry : inputData) {
				String query = entry.CHROM+":"+entry.POS+"-"+entry.POS;
				TabixReader.Iterator iter = null;
				// Only the exact uppercase letters A, T, C and G select a reader. Any other ALT,
				// such as 'AT', 'A,G' or 'a', leaves iter null, and the entry gets no scores.
				switch (entry.ALT) {
					case "A": iter = tbxReaderA.query(query); break;
					case "T": iter = tbxReaderT.query(query); break;
					case "C": iter = tbxReaderC.query(query); break;
					case "G": iter = tbxReaderG.query(query); break;
					default: break;
				}
				if (iter == null) continue;
				// Only the first line at the position is read, and REF is never compared, so the
				// per-base file alone decides the record. Columns 4 and 5 are taken as the raw and
				// PHRED values.
				String input = iter.next();
				if (input != null) {
					String data[] = input.split("\t");
					entry.addInfo(RS,data[4]);
					entry.addInfo(PH,data[5]);
				}
			}
		} catch (IOException e ) {
			System.err.println("Cannot parse "+tbxFile);
			System.exit(150);
		}

		long endTime = System.currentTimeMillis();
		// Elapsed milliseconds become seconds as a float, so 2500 ms prints as 2.5.
		float seconds = (endTime - startTime) / 1000F;
		System.out.println(getSourceName()+" -took "+Float.toString(seconds)+" seconds.");
		return ret;
	}
}
