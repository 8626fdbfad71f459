/*
 * Adds dbSNP rs identifiers and clinical-significance codes to VCF entries that match a record in
 * a VCF-formatted, tabix-indexed file. The constructor reads the newest path for the 'DbSnp'
 * source row from the SQLite table and opens the reader. setInput must run before call. call
 * compares REF exactly and ALT through the shared VcfUtils, then copies the RS and CLNSIG INFO
 * values into matching entries.
 */
package Cassandra.sources;

import Cassandra.annots.AnnotEntry;
import Cassandra.annots.AnnotResult;
import Cassandra.io.VCFEntry;
import Cassandra.io.VCFFile;
import Cassandra.utils.SqlLite;
import Cassandra.utils.TabixReader;
import Cassandra.utils.VcfUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class DbSNP extends AnnotationSource {
	public String version = "1.5";
	public VCFFile inputData;
	private String tbxFile = null;
	private String DBMeta = null;
	private String DBDownload = null;
	private TabixReader tbxReader = null;
	/**
	 * This field is shared by all DbSNP instances for ALT matching and INFO parsing.
	 */
	public static VcfUtils vcf = new VcfUtils();
	private SqlLite db = new SqlLite();
	public DbSNP() {
		// The database row is looked up as 'DbSnp' while getSourceName reports 'DbSNP'; the two
		// strings are independent.
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files  where sources.sourceid = files.sourceid and name = 'DbSnp' order by date desc;";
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
		return "DbSNP";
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
		AnnotEntry RSID = new AnnotEntry("RSID",".","Integer","DBSNP rsid");
		AnnotEntry CD = new AnnotEntry("CD",".","Integer","DBSNP Variant Clinical Significance, 0 - unknown, 1 - untested, 2 - non-pathogenic, 3 - probable-non-pathogenic, 4 - probable-pathogenic, 5 - pathogenic, 6 - drug-response, 7 - histocompatibility, 255 - other");
		ret.addEntry(RSID); ret.addEntry(CD);
		try {
			for (VCFEntry entry : inputData) {
				// The region is one base wide at the VCF POS, with no offset, unlike the CgMaf
				// lookup.
				String query = entry.CHROM+":"+entry.POS+"-"+entry.POS;
				TabixReader.Iterator iter = tbxReader.query(query);
				if (iter == null) continue;
				String input = iter.next();
				while (input != null) {
					String data[] = input.split("\t");
					if (data[3].equals(entry.REF) && vcf.checkAlt(data[4],entry.ALT)) {
						 // Column 7 is the INFO field. RS and CLNSIG are each optional, and their
						 // values are stored as raw text even though the headers declare Integer.
						 HashMap<String,String> info = vcf.parseInfo(data[7]);
						 if (info.containsKey("RS")) entry.addInfo(RSID,info.get("RS"));
						 if (info.containsKey("CLNSIG")) entry.addInfo(CD,info.get("CLNSIG"));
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
		System.out.println(getSourceName()+" -took "+Float.toString(seconds)+" seconds.");
		return ret;
	}
}
