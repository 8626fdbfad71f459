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
 * Annotation source that adds the Funseq2 scores of every row overlapping the entry's REF span,
 * without comparing alleles.
 */
public class Funseq2 extends AnnotationSource {
	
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
	 * Returns default instance of the Funseq2 annotation source
	 */
	public Funseq2() {
		// Takes the newest 'funseq2' file by date. An empty result exits with 600, and an open
		// failure exits with 150.
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files " +
	    			 " where sources.sourceid = files.sourceid and name = 'funseq2' order by date desc;";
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
	 * Return name of source, CAUTION: use same name as java_class name!!!!
	 * @return name of the annotation source
	 */
	@Override
	public String getSourceName() {
		return "Funseq2";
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
		AnnotEntry NS = new AnnotEntry("FS_NS", ".", "Float", 
                  "Funseq2 noncoding score: funseq2 noncoding score range 0-5.4");
        AnnotEntry WS = new AnnotEntry("FS_WS", ".", "Float", 
                "Funseq2 weighted score designed for damaging prediction of cancer somatic SNPs.");

										
		ret.addEntry(NS);
		ret.addEntry(WS);

		// perform analysis, has check overlap function
		try {
			for (VCFEntry entry : this.inputData){	
				// grab position /must be one-based
				int start = Integer.valueOf(entry.POS);
				// POS 2000 with REF "A" gives 2000-2000, while REF "AGT" gives 2000-2002.
				int end = start + entry.REF.length() -1;
				String query = entry.CHROM + ":" + start + "-" + end;
			    // create iterator over all features overlap current base.
				TabixReader.Iterator iter = tbxReader.query(query);
				// A null iterator leaves both tags unset for the entry.
				if (iter == null){
					continue;
				}
				
				String input = iter.next();
				while (input != null){
					// Column 3 feeds FS_NS and column 4 feeds FS_WS, and a row with fewer than
					// five fields throws. Because alleles are not checked, rows for a different
					// ALT at the same site also add their scores.
					String[] data = input.split("\t");
					entry.addInfo(NS, data[3]);
					entry.addInfo(WS, data[4]);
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
