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
 * Annotation source that adds the GC percentage stored for one base near each entry's position.
 */
public class GC extends AnnotationSource {

	// PROGRAMMER is responsible for setting these values
	public String version = "1.0";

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
     * Returns default instance of the GC annotation source
     */
	public GC() {
		// Uses the newest 'GC' file by date. A missing row exits with 600, and an unopenable file
		// exits with 150.
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files " +
				" where sources.sourceid = files.sourceid and name = 'GC' order by date desc;";
		ArrayList<HashMap<String,String>> query = db.query(sql);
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
	 * Return name of program 
	 * @return Program name
	 */
	@Override
	public String getSourceName() {
		return "GC";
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
		AnnotEntry GC1 = new AnnotEntry("GC", "1", "Integer", "Percent GC calculated over 30bp sliding window");
		ret.addEntry(GC1);

		// perform analysis, has check overlap function
		try {
			for (VCFEntry entry : this.inputData){	
				// grab position /must be one-based
				int pos = Integer.parseInt(entry.POS);
				// The lookup is shifted one below POS, so POS 100 queries 99-99. Removing the
				// shift moves every lookup by one base.
				pos = pos-1;
				String query = entry.CHROM + ":" + pos + "-" + pos;

			    // create iterator over all features overlap current base.
				TabixReader.Iterator iter = tbxReader.query(query);
				if (iter == null){
					continue;
				}

				// collect values from file, ! do not assume 1:1 match VCF to transcript !
				String input = iter.next();
				// Column 3 is copied for every returned row, so several rows add several values
				// even though the tag declares Number 1.
				while (input != null){
					String[] data = input.split("\t");
					entry.addInfo(GC1, data[3]);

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
