/*
 * Copies eleven prediction and conservation fields from a tabix-indexed file onto VCF entries
 * whose REF and ALT match a record at the same position. The constructor resolves the file from
 * the newest 'DbNSFP' row in the SQLite source table and opens one reader. setInput must run
 * before call. call registers the header definitions, scans every line returned for each entry
 * position and writes the matching columns into the entry itself. The AnnotResult it returns holds
 * only definitions and metadata.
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

public class DbNSFP extends AnnotationSource {
	public String version = "1.5";
	public VCFFile inputData;
	private String tbxFile = null;
	private String DBMeta = null;
	private String DBDownload = null;
	private TabixReader tbxReader = null;
	private SqlLite db = new SqlLite();
	public DbNSFP() {
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files  where sources.sourceid = files.sourceid and name = 'DbNSFP' order by date desc;";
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
		return "DbNSFP";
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
		AnnotEntry NA = new AnnotEntry("NA",".","Float","nsdb PhyloP score, UCSC track for primates: phyloP (phylogenetic p-values) conservation score based on the multiple alignments of 10 primate genomes (including human). The larger the score, the more conserved the site.");
		// The ';'-separated multi-value forms described here are passed through as raw strings;
		// nothing in this class splits or parses them.
		AnnotEntry NC = new AnnotEntry("NC",".","Float","nsdb SIFT score, The smaller the more damaging. Multiple scores separated by ';'");
		AnnotEntry NE = new AnnotEntry("NE",".","Float","nsdb Polyphen2_HVAR_score: Polyphen2 score based on HumVar, i.e. hvar_prob. The score ranges from 0 to 1, and the corresponding prediction is 'probably damaging' if it is in [0.909,1], 'possibly damaging' if it is in [0.447,0.908], 'benign' if it is in [0,0.446]. Score cutoff for binary classification is 0.5, i.e. the prediction is 'neutral' if the score is smaller than 0.5 and 'deleterious' if the score is larger than 0.5. Multiple entries separated by ';'");
		AnnotEntry NF = new AnnotEntry("NF",".","String","nsdb Polyphen2_HVAR_pred: Polyphen2 prediction based on HumVar, 'D' ('probably damaging'),'P' ('possibly damaging') and 'B' ('benign'). Multiple entries separated by ';'");
		AnnotEntry NG = new AnnotEntry("NG",".","Float","nsdb LRT score: The original LRT two-sided p-value (LRTori).");
		AnnotEntry NH = new AnnotEntry("NH",".","String","nsdb LRT prediction, D(eleterious), N(eutral) or U(nknown).");
		AnnotEntry NI = new AnnotEntry("NI",".","Float","nsdb Mut tatser  p-value (MTori).");
		AnnotEntry NJ = new AnnotEntry("NJ",".","String","nsdb MutationTaster prediction, 'A' ('disease_causing_automatic'),'D' ('disease_causing'), 'N' ('polymorphism') or 'P' ('polymorphism_automatic')");
		AnnotEntry NK = new AnnotEntry("NK",".","Float","nsdb MutationAssessor functional impact combined score  (MAori).");
		AnnotEntry NL = new AnnotEntry("NL",".","String","nsdb MutationAssessor MutationAssessor's functional impact of a variant : predicted functional, i.e. high ('H') or medium ('M'), or predicted non-functional, i.e. low ('L') or neutral ('N').");
		AnnotEntry NM = new AnnotEntry("NM",".","String","nsdb Interpro_domain: domain or conserved site on which the variant locates. Domain annotations come from Interpro database. The number in the brackets following a specific domain is the count of times Interpro assigns the variant position to that domain, typically coming from different predicting databases. Multiple entries separated by ';'.");
		// The header order here differs from the column order used below, so adding a field means
		// updating both this list and the column mapping.
		ret.addEntry(NA);ret.addEntry(NC);ret.addEntry(NE);ret.addEntry(NF);ret.addEntry(NG);ret.addEntry(NH);ret.addEntry(NI);ret.addEntry(NJ);ret.addEntry(NK);ret.addEntry(NL);ret.addEntry(NM);
		try {
			for (VCFEntry entry : inputData) {
				// The region is one base wide and uses POS as text with no conversion, so chr7 at
				// POS 140453136 gives 'chr7:140453136-140453136'.
				String query = entry.CHROM+":"+entry.POS+"-"+entry.POS;
				TabixReader.Iterator iter = tbxReader.query(query);
				if (iter == null) continue;
				String input = iter.next();
				while (input != null) {
					String data[] = input.split("\t");
					// Column 2 must equal REF and column 3 must equal ALT exactly, so a
					// multi-allelic ALT such as 'A,T' finds no record. Each matching line at a
					// position adds its values again.
					if (data[3].equals(entry.ALT) && data[2].equals(entry.REF)) {
						// The mapping is NM from column 4, then NC, NE, NF, NG, NH, NI, NJ, NK and
						// NL from columns 5 to 13, and NA from column 14, so NA is registered
						// first above but filled last. A line with fewer than 15 fields throws
						// ArrayIndexOutOfBoundsException, which the IOException handler does not
						// catch.
						entry.addInfo(NM,data[4]);
						entry.addInfo(NC,data[5]);
						entry.addInfo(NE,data[6]);
						entry.addInfo(NF,data[7]);
						entry.addInfo(NG,data[8]);
						entry.addInfo(NH,data[9]);
						entry.addInfo(NI,data[10]);
						entry.addInfo(NJ,data[11]);
						entry.addInfo(NK,data[12]);
						entry.addInfo(NL,data[13]);
						entry.addInfo(NA,data[14]);
					}
					input = iter.next();
				}
			}
		} catch (IOException e ) {
			System.err.println("Cannot parse "+tbxFile);
			System.exit(150);
		}
		long endTime = System.currentTimeMillis();
		// Elapsed milliseconds become seconds, so 1234 ms prints as 1.234.
		float seconds = (endTime - startTime) / 1000F;
		System.out.println(getSourceName()+" -took "+Float.toString(seconds)+" seconds.");
		return ret;
	}
}
