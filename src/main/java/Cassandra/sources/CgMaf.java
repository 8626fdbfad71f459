/*
 * Adds an allele frequency value to VCF entries from one tabix-indexed file, whose path comes from
 * the newest 'CgMaf' row in the SQLite source table. The constructor opens the reader once.
 * setInput must run before call. call scans every line at each position and returns an AnnotResult
 * holding only the CG header definition and metadata.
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

public class CgMaf extends AnnotationSource {
	public String version = "1.5";
	public VCFFile inputData;
	private String tbxFile = null;
	private TabixReader tbxReader = null;
	private String DBMeta = null;
	private String DBDownload = null;
	private SqlLite db = new SqlLite();
	public CgMaf() {
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files  where sources.sourceid = files.sourceid and name = 'CgMaf' order by date desc;";
		 ArrayList<HashMap<String,String>> query = db.query(sql);
		 if (query.isEmpty()) {
			 System.err.println("Cannot find source data from database using query "+sql);
			 System.exit(600);
		 }
		 tbxFile = query.get(0).get("processedpath");
		 DBMeta =  query.get(0).get("meta");
		 DBDownload =  query.get(0).get("date");
		 try {
			 tbxReader = new TabixReader(tbxFile);
		 } catch (Exception e) {
			 System.err.println("Cannot open "+tbxFile);
			 System.exit(150);
		 }
	}
	public String getSourceName() {
		return "CgMaf";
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
		AnnotEntry CG = new AnnotEntry("CG",".","Float","Complete Genomcs MAF");
		ret.addEntry(CG);
		try {
			for (VCFEntry entry : inputData) {
				// The lookup uses one position below the VCF POS, so POS '100' on chr1 queries
				// 'chr1:99-99'. A non-numeric POS throws NumberFormatException, which the
				// IOException handler does not catch.
				int pos = Integer.parseInt(entry.POS)-1;
				String query = entry.CHROM+":"+pos+"-"+pos;
				TabixReader.Iterator iter = tbxReader.query(query);
				if (iter == null) continue;
				String input = iter.next();
				while (input != null) {
					String data[] = input.split("\t");
					// Only column 2 is compared with ALT, as an exact string, and REF is not
					// checked. Every matching line adds its column 3 value, so several matching
					// records give several addInfo calls.
					if (data[2].equals(entry.ALT)) {
						entry.addInfo(CG,data[3]);
					}
					input = iter.next();
				}
			}
		} catch (IOException e ) {
			System.err.println("Cannot parse "+tbxFile);
			System.exit(150);
		}
		long endTime = System.currentTimeMillis();
		float seconds = (endTime - startTime) / 1000F;
		System.out.println(getSourceName()+" took "+Float.toString(seconds)+" seconds.");		
		return ret;
	}
}
