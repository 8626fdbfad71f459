/*
 * Attaches Cosmic ID, gene, strand, CDS, peptide and sample-count values to VCF entries that match
 * a record in a VCF-formatted, tabix-indexed file. The constructor takes the source name to look
 * up, reads the newest path for it from the SQLite table and opens the reader. setInput must run
 * before call. call compares REF exactly and ALT through the shared VcfUtils, then copies the ID
 * and selected INFO keys into the entry.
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

public class Cosmic extends AnnotationSource {
	public String version = "1";
	public VCFFile inputData;
	private String tbxFile = null;
	private TabixReader tbxReader = null;
	private String DBMeta = null;
	private String DBDownload = null;
	private SqlLite db = new SqlLite();
	/**
	 * This field is static, so every Cosmic instance shares one VcfUtils for ALT comparison and
	 * INFO parsing.
	 */
	public static VcfUtils vcf = new VcfUtils();


	public Cosmic(String type) {
		// quotes in the source name are doubled so they stay inside the SQL literal
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files  where sources.sourceid = files.sourceid and name = '"+(type == null ? null : type.replace("'", "''"))+"' order by date desc;";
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
		// Returns 'Cosmic' whatever type was passed, so the metadata does not show which source
		// row was loaded.
		return "Cosmic";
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
		AnnotEntry CID = new AnnotEntry("CID",".","String","Cosmic ID");
		AnnotEntry CGENE = new AnnotEntry("CGENE",".","String","Cosmic gene name");
		AnnotEntry CSTRAND = new AnnotEntry("CSTRAND",".","String","Cosmic gene strand");
		AnnotEntry CCDS = new AnnotEntry("CCDS",".","String","Cosmic CDS annotation");
		AnnotEntry CAA = new AnnotEntry("CAA",".","String","Cosmic peptide annotation");
		AnnotEntry CCNT = new AnnotEntry("CCNT",".","Integer","How many Cosmic samples have this mutation");
		ret.addEntry(CID); ret.addEntry(CGENE); ret.addEntry(CSTRAND); ret.addEntry(CCDS); ret.addEntry(CAA); ret.addEntry(CCNT);
		try {
			for (VCFEntry entry : inputData) {
				String query = entry.CHROM+":"+entry.POS+"-"+entry.POS;
				TabixReader.Iterator iter = tbxReader.query(query);
				if (iter == null) continue;
				String input = iter.next();
				while (input != null) {
					String data[] = input.split("\t");
					// Columns are used in VCF order: 2 is ID, 3 is REF, 4 is ALT and 7 is INFO.
					// Each matching line adds its values again, so duplicate records at a site
					// give repeated addInfo calls.
					if (data[3].equals(entry.REF) && vcf.checkAlt(data[4],entry.ALT)) {
						entry.addInfo(CID,data[2]);
						 // Each INFO key is optional. A missing key leaves that annotation off the
						 // entry.
						 HashMap<String,String> info = vcf.parseInfo(data[7]);
						 if (info.containsKey("GENE")) 	entry.addInfo(CGENE,info.get("GENE"));
						 if (info.containsKey("STRAND")) 	entry.addInfo(CSTRAND,info.get("STRAND"));
						 if (info.containsKey("CDS")) 	 entry.addInfo(CCDS,info.get("CDS"));
						 if (info.containsKey("AA")) 	entry.addInfo(CAA,info.get("AA"));
						 if (info.containsKey("CNT")) 	entry.addInfo(CCNT,info.get("CNT"));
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
