/*
 * Adds two splice-change prediction scores to VCF entries from a tabix-indexed file, whose path
 * comes from the newest 'DBSCSNV' row in the SQLite source table. The constructor opens the
 * reader. setInput must run before call. call checks every line at each entry position for an
 * exact REF and ALT match, copies two score columns into the entry and returns an AnnotResult with
 * the header definitions and metadata.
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

public class DBSCSNV extends AnnotationSource {
	public String version = "1.5";
	public VCFFile inputData;
	private String tbxFile = null;
	private String DBMeta = null;
	private String DBDownload = null;
	private TabixReader tbxReader = null;
	private SqlLite db = new SqlLite();
	public DBSCSNV() {
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files  where sources.sourceid = files.sourceid and name = 'DBSCSNV' order by date desc;";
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
		// This descriptive text, not the database key 'DBSCSNV', is what appears in the metadata
		// string, the log messages and the AnnotResult name.
		return "Damaging prediction for SNVs in splicing consensus region";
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
		// The 0.6 cutoff in these descriptions is not applied here. The raw column text is stored
		// as is.
		AnnotEntry ADA = new AnnotEntry("SCSNV_ADA",".","Float","splicing_consensus_adaboost_score: splicing-change prediction for splicing consensus SNPs  based on adaboost. If the score >0.6, it predicts that the splicing will be changed, otherwise it predicts the splicing will not be changed");
		AnnotEntry RS = new AnnotEntry("SCSNV_RS",".","Float","splicing_consensus_rf_score: splicing-change prediction for splicing consensus SNPs  based on random forest. If the score >0.6, it predicts that the splicing will be changed, otherwise it predicts the splicing will not be changed.");
		ret.addEntry(ADA); ret.addEntry(RS);
		try {
			for (VCFEntry entry : inputData) {
				String query = entry.CHROM+":"+entry.POS+"-"+entry.POS;
				TabixReader.Iterator iter = tbxReader.query(query);
				if (iter == null) continue;
				String input = iter.next();
				while (input != null) {
					String data[] = input.split("\t");
					// Both comparisons are exact string equality, so a multi-allelic ALT such as
					// 'A,G' or a lowercase base never matches. Columns 14 and 15 supply the
					// adaboost and random-forest scores.
					if (data[2].equals(entry.REF) && data[3].equals(entry.ALT)) {
						entry.addInfo(ADA,data[14]);
						entry.addInfo(RS,data[15]);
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
