/*
 * Adds Ensembl Regulatory Build transcription factor binding site names and binding probabilities
 * to each variant of an input VCF. The newest processed tabix file for this source is found
 * through the SQLite source tables in the constructor and opened there, and the process exits if
 * no record exists or the file cannot be opened. After setInput, call() queries each variant's
 * reference span and copies columns four and five of every overlapping row into two INFO fields.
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

public class ERBTFBS extends AnnotationSource {

	public String version = "1.5";
	public VCFFile inputData ;
	private String tbxFile = null;
	private String DBMeta = null;
	private String DBDownload = null;
	private TabixReader tbxReader = null;
	private SqlLite db = new SqlLite() ;

	public ERBTFBS() {
		// Ordering by date descending makes row 0 the latest recorded file for the source.
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files " +
		" where sources.sourceid = files.sourceid and name = 'ERBTFBS' order by date desc;" ;
		ArrayList<HashMap<String, String>> query = db.query(sql) ;
		if (query.isEmpty()) {
			System.err.println("Cannot find source data from database using query " + sql);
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
	public String getSourceName() {return "ERBTFBS" ;}
	/**
	 * The description and download date come from the same database row as the file path.
	 */
	public String getMetaData() {return getSourceName() + ".Description=" + DBMeta + ".Downloaded=" + DBDownload ;}
	public void setInput (VCFFile data) { inputData = data; }
	public AnnotResult call() {

		System.err.println("Starting " + getSourceName());
		long startTime = System.currentTimeMillis();
		AnnotResult ret = new AnnotResult(getSourceName(), getMetaData()) ;

		AnnotEntry TF = new AnnotEntry("ERBTFBS_TF", ".", "String", "Ensembl Regulatory Build TFBS. Multiple TFBS separated by ';'");
		AnnotEntry PB = new AnnotEntry("ERBTFBS_PB", ".", "Float", "Ensembl Regulatory Build probability of observing TFBS binding," +
				"Multiple probabilities (corresponding to Ensembl_Regulatory_Build_TFBS) separated by ';'");

		ret.addEntry(TF);
		ret.addEntry(PB);

		try {
			for (VCFEntry entry : inputData) {

				int start = Integer.valueOf(entry.POS) ;
				// A deletion REF "ATT" at POS 500 gives the span 500-502, so sites touching any
				// deleted base are found.
				int end =  start + entry.REF.length() - 1 ;
				String query = entry.CHROM+":"+start+"-"+end;

				TabixReader.Iterator iter = tbxReader.query(query) ;
				// Variants whose query returns a null iterator get no TFBS fields.
				if (iter == null) continue ;
				String input = iter.next();

				while (input != null) {

					String[] data = input.split("\t") ;

					// Column four holds the factor name and column five its probability; each
					// overlapping row adds one pair.
					entry.addInfo(TF, data[3]);
					entry.addInfo(PB, data[4]);

					input = iter.next() ;
				}
			}

		} catch (IOException e) { 
			System.err.println("Cannot parse " + tbxFile);
			// A read error stops the whole program with code 150 rather than returning a partial
			// result.
			System.exit(150);
		}

		long endTime = System.currentTimeMillis();
		float seconds = (endTime - startTime) / 1000F;
		System.out.println(getSourceName() + " -took " + Float.toString(seconds) + " seconds." );

		return ret ;
	}

}
