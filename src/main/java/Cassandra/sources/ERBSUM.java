/*
 * Annotates each variant of an input VCF with Ensembl Regulatory Build cell-type activity: a
 * predicted state name and a score, read from a tabix-indexed file. The constructor picks the
 * newest file recorded for this source in the SQLite source tables and opens it, exiting the
 * process if either step fails. setInput must supply the variants before call() runs. call()
 * registers two INFO fields on the result, then adds columns four and five of every tabix row that
 * overlaps each variant's reference span.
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

public class ERBSUM extends AnnotationSource {

	public String version = "1.5";
	public VCFFile inputData ;
	private String tbxFile = null;
	private String DBMeta = null;
	private String DBDownload = null;
	private TabixReader tbxReader = null;
	private SqlLite db = new SqlLite() ;

	public ERBSUM() {
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files " +
		" where sources.sourceid = files.sourceid and name = 'ERBSUM' order by date desc;" ;
		// Rows come newest date first, so row 0 read below is the most recent processed file for
		// this source.
		ArrayList<HashMap<String, String>> query = db.query(sql) ;
		if (query.isEmpty()) {
			System.err.println("Cannot find source data from database using query " + sql);
			// Exit code 600 marks a missing database record, while 150 below marks a file that
			// could not be opened or read.
			System.exit(600);
		}
		tbxFile = query.get(0).get("processedpath");
		DBMeta = query.get(0).get("meta");
		DBDownload = query.get(0).get("date");
		try {
			tbxReader = new TabixReader(tbxFile) ;
		} catch (Exception e) {
			System.err.println("Cannot open " + tbxFile);
			System.exit(150);
		}
	}
	public String getSourceName() { return "ERBSUM" ; }
	/**
	 * Builds a single string such as "ERBSUM.Description=<meta>.Downloaded=<date>" from the record
	 * chosen in the constructor.
	 */
	public String getMetaData() { return getSourceName() + ".Description=" + DBMeta + ".Downloaded=" + DBDownload ; }
	public void setInput (VCFFile data) { inputData = data; }

	public AnnotResult call() {

		System.err.println("Starting " + getSourceName());
		long startTime = System.currentTimeMillis();
		AnnotResult ret = new AnnotResult(getSourceName(), getMetaData()) ;

		AnnotEntry NAME = new AnnotEntry("ERBSUM_NM", ".", "String", "Ensembl Regulatory Build cell type activity - predicted state: "+
				"open - Unannotated active open chromatin regions,"+
				"proximal - Predicted active promoter flanking regions/proximal enhancer,"+
				"tss - Predicted active promoters,"+
				"ctcf - Active CTCF binding sites,"+
				"distal - Predicted active enhancers,"+
				"tfbs - Unannotated active transcription factor binding sites");

		AnnotEntry SCORE = new AnnotEntry("ERBSUM_SC", ".", "Integer", "Ensembl Regulatory Build cell type activity - score");

		ret.addEntry(NAME);
		ret.addEntry(SCORE);

		try {
			for (VCFEntry entry : inputData) {

				int start = Integer.valueOf(entry.POS) ;
				// The span covers every reference base: POS 100 with REF "ACG" gives end 102 and
				// the query "1:100-102" on chromosome 1.
				int end =  start + entry.REF.length() - 1 ;
				String query = entry.CHROM+":"+start+"-"+end;

				TabixReader.Iterator iter = tbxReader.query(query) ;
				// A null iterator leaves this variant without either field and moves on to the
				// next one.
				if (iter == null) continue ;
				String input = iter.next();

				while (input != null) {

					String[] data = input.split("\t") ;

					// addInfo is called once per overlapping row, so a variant inside several
					// regions gets one state and one score call per region.
					entry.addInfo(NAME, data[3]);
					entry.addInfo(SCORE, data[4]);

					input = iter.next() ;
				}
			}

		} catch (IOException e) { 
			System.err.println("Cannot parse " + tbxFile);
			System.exit(150);
		}

		long endTime = System.currentTimeMillis();
		float seconds = (endTime - startTime) / 1000F;
		// Timing goes to standard output while the start message goes to standard error.
		System.out.println(getSourceName() + " -took " + Float.toString(seconds) + " seconds." );

		return ret ;
	}

}
