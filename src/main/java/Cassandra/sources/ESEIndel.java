/*
 * Annotates indel variants with exonic splicing enhancer indel counts from a tabix-indexed file,
 * split into TCGA and non-TCGA counts, plus the indels recorded nearby. The constructor loads the
 * newest file for this source through the SQLite source tables and exits the process on failure.
 * For each variant, call() scans a five-base window around the position. It takes the counts from
 * the row with the same chromosome, position and indel sequence. It lists the indels of rows at
 * other positions in the window.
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

public class ESEIndel extends AnnotationSource {

	public String version = "1.0";
	public VCFFile inputData ;
	private String tbxFile = null;
	private TabixReader tbxReader = null;
	private String DBVersion = null;
	private String DBMeta = null;
	private String DBDownload = null;
	private SqlLite db = new SqlLite() ;

	public ESEIndel() {
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files " +
		" where sources.sourceid = files.sourceid and name = 'ESEIndel' order by date desc;" ;
		// Sorted newest first, so the first row names the current file.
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

	public String getSourceName() {return "ESEIndel"  ;}
	public String getMetaData() {return getSourceName() + ".Description=" + DBMeta + ".Downloaded=" + DBDownload ;}
	public void setInput (VCFFile data) {inputData = data;}
	public AnnotResult call() {

		System.err.println("Starting " + getSourceName());
		long startTime = System.currentTimeMillis();
		AnnotResult ret = new AnnotResult(getSourceName(), getMetaData()) ;

		AnnotEntry ET = new AnnotEntry("IET", ".", "Integer", "ESE indel-count from TCGA");
		AnnotEntry EO = new AnnotEntry("IEO", ".", "Integer", "ESE indel-count from non-TCGA");
		AnnotEntry EN = new AnnotEntry("IEN", ".", "String", "Near-by indels in ESE");

		ret.addEntry(ET);
		ret.addEntry(EO);
		ret.addEntry(EN);

		try {
			for (VCFEntry entry : inputData) {

				// The window runs from two bases before to two bases after POS; POS 1 gives -1 to
				// 3, and the clamp below raises the start to 1.
				int start = Integer.valueOf(entry.POS)-2 ;
				int stop = Integer.valueOf(entry.POS)+2 ;

				if (start < 1 ) start = 1 ;
				
				String query = entry.CHROM + ":" + start + "-" + stop;

				TabixReader.Iterator iter = tbxReader.query(query) ;
				// With no iterator both counts are written as "0" and no nearby indels are added.
				if (iter == null) {
					entry.addInfo(ET, "0");
					entry.addInfo(EO, "0");
					continue ;
				}
				String input = iter.next();
				String variant = "";


				// Counts default to "0" so a variant with no exact row still gets both fields.
				String ETS = "0";
				String EOS = "0" ;

				// The key matches the file's indel notation: REF "A", ALT "ATG" gives "+TG"; REF
				// "ATG", ALT "A" gives "-TG". Equal lengths fall to the deletion branch, so an SNV
				// gives "-".
				if (entry.ALT.length() > entry.REF.length()) variant = "+" + entry.ALT.substring(1) ;
				else variant = "-" + entry.REF.substring(1);

				while (input != null) {

					String[] data = input.split("\t") ;

					// Position is compared as text against the file's column two, so both must be
					// written the same way; if several rows match, the last one read sets the
					// counts.
					if (data[2].equals(variant) && data[1].equals(entry.POS) && data[0].equals(entry.CHROM)) {
						ETS = data[3] ;
						EOS = data[4] ;
					}
					// Rows on the same chromosome at a different position are reported as nearby
					// indels, one addInfo call per row.
					if (!data[1].equals(entry.POS) && data[0].equals(entry.CHROM)) {
						entry.addInfo(EN,data[2]) ;
					}

					input = iter.next() ;
				}

				// Counts are added once per variant, after the whole window is read.
				entry.addInfo(ET, ETS);
				entry.addInfo(EO, EOS) ;				
			}

		} catch (IOException e) { 
			System.err.println("Cannot parse " + tbxFile);
			System.exit(150);
		}

		long endTime = System.currentTimeMillis();
		float seconds = (endTime - startTime) / 1000F;
		System.out.println(getSourceName() + " took " + Float.toString(seconds) + " seconds." );

		return ret ;
	}
}
