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

/**
 * Annotation source that marks FE=Y on each VCF entry whose REF span overlaps any row of the
 * FANTOM_ENHANCER tabix file.
 */
public class FANTOM_ENHANCER extends AnnotationSource {
	
// PROGRAMMER is responsible for setting these values
	public String version = "1.5";

	//PROGRAM is resposible for setting these to defaults for safety reasons
	public VCFFile inputData;
	
	// GLOBAL VARIABLES
	private String  tbxFile = null;
	private String  DBMeta = null;
	private String  DBDownload = null;
	private TabixReader tbxReader = null;
		
	//Open a SqlLite object to query the DB with
	private SqlLite db = new SqlLite();
	
	/**
	 * Returns default instance of the FANTOM enhancer annotation source
	 */
	public FANTOM_ENHANCER() {
		// Ordered by date descending, so the first row is the newest registered file.
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files " +
	    			 " where sources.sourceid = files.sourceid and name = 'FANTOM_ENHANCER' order by date desc;";
		ArrayList<HashMap<String,String>> query = db.query(sql);
		// An empty result ends the JVM with status 600, and an unopenable file ends it with 150.
		if (query.isEmpty()){
			System.err.println("Cannot find source data from database using query " + sql);
			System.exit(600);
		}
		this.tbxFile = query.get(0).get("processedpath");
		this.DBMeta = query.get(0).get("meta");
		this.DBDownload = query.get(0).get("date");
		try {
			this.tbxReader = new TabixReader(tbxFile);
		} catch (Exception e) {
			System.err.println("Cannot open " + tbxFile);
			System.exit(150);
		} 
	}
	
	/**
	 * Return name of source, CAUTION: use same name as java_class name!!!!
	 * @return name of the annotation source
	 */
	@Override
	public String getSourceName() {
		return "FANTOM_ENHANCER";
	}
	
	/**
	 * Return any necessary metadata for program 
	 * @return metadata string
	 */
	@Override
	public String getMetaData() {
		return ( this.getSourceName() + ".Description=" + this.DBMeta + ".Downloaded=" + this.DBDownload);
	}
	
	/**
	 * Takes a VCFFile object containing the split out MultiAllelic VCentry's
	 * @param data
	 */
	@Override
	public void setInput(VCFFile data) {
		this.inputData = data;
	}

	/**
	 * performs the work. 
	 * @return AnnotResults object (to be added to result queue for printing)
	 */
	@Override
	public AnnotResult call() {
		// initialize basic vars
		System.err.println("Starting " + this.getSourceName());
		long startTime = System.currentTimeMillis();
		AnnotResult ret = new AnnotResult (this.getSourceName(), this.getMetaData());
		
		//define annotations
		AnnotEntry BOOL = new AnnotEntry("FE", ".", "String", 
                  "Is the variant within a FANTOM5 enhancer region, yes or no (Y/N)");
		ret.addEntry(BOOL);

		// perform analysis, has check overlap function
		try {
			for (VCFEntry entry : this.inputData){	
				// grab position /must be one-based
				int start = Integer.valueOf(entry.POS);
				// The region runs from POS to the last REF base, so POS 500 with REF "AT" queries
				// 500-501. Only IOException is caught, so a non-numeric POS escapes as
				// NumberFormatException.
				int end = start + entry.REF.length() -1;
				String query = entry.CHROM + ":" + start + "-" + end;

			    // create iterator over all features overlap current base.
				TabixReader.Iterator iter = tbxReader.query(query);
				// A null iterator skips the entry and leaves FE unset rather than writing N.
				if (iter == null){
					continue;
				}

				String input = iter.next();
				// Each overlapping enhancer row adds another Y, so overlapping regions give
				// repeated values.
				while (input != null){
					entry.addInfo(BOOL, "Y");
					input = iter.next();
				}
			}
		} catch (IOException e) {
			System.err.println("Cannot parse " + tbxFile);
			System.exit(150);
		} 
		
		// print timing information to stdout
		long endTime = System.currentTimeMillis();
		float seconds = (endTime - startTime)/1000.0f;
		System.out.println(this.getSourceName() + " -took " + Float.toString(seconds) + " seconds.");
		return ret;
	}

}
