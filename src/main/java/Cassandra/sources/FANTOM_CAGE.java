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
 * Annotation source that marks FC=Y on each VCF entry whose REF span overlaps any row of the
 * FANTOM_CAGE tabix file.
 */
public class FANTOM_CAGE extends AnnotationSource {
	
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
	 * Returns default instance of the FANTOM CAGE annotation source
	 */
	public FANTOM_CAGE() {
		// Rows come newest date first, so only the most recently registered file is opened.
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files " +
	    			 " where sources.sourceid = files.sourceid and name = 'FANTOM_CAGE' order by date desc;";
		ArrayList<HashMap<String,String>> query = db.query(sql);
		// A missing database row ends the whole JVM with status 600 instead of throwing to the
		// caller.
		if (query.isEmpty()){
			System.err.println("Cannot find source data from database using query " + sql);
			System.exit(600);
		}
		this.tbxFile = query.get(0).get("processedpath");
		this.DBMeta = query.get(0).get("meta");
		this.DBDownload = query.get(0).get("date");
		try {
			// Any failure to open the tabix file ends the JVM with status 150.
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
		return "FANTOM_CAGE";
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
		AnnotEntry NAME = new AnnotEntry("FC", ".", "String", 
                  "The site is within a FAMTOM5 Cap Analysis of Gene Expression  (CAGE) peak." +
                  " Y (Yes) or '.' (No). A CAGE peak generally suggests a promoter region");
		ret.addEntry(NAME);

		// perform analysis, has check overlap function
		try {
			for (VCFEntry entry : this.inputData){	
				// grab position /must be one-based
				int start = Integer.valueOf(entry.POS);
				// The span covers every REF base, so POS 100 with REF "ACG" queries 100-102. A
				// non-numeric POS throws NumberFormatException, which the IOException handler
				// below does not catch.
				int end = start + entry.REF.length() -1;
				String query = entry.CHROM + ":" + start + "-" + end;

			    // create iterator over all features overlap current base.
				TabixReader.Iterator iter = tbxReader.query(query);
				// With no iterator there is nothing to report, and the entry is left without FC.
				if (iter == null){
					continue;
				}

				String input = iter.next();
				// addInfo runs once per overlapping row, so an entry inside several peaks is given
				// Y that many times.
				while (input != null){
					entry.addInfo(NAME, "Y");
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
