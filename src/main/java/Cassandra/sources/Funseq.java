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
 * Annotation source that copies Funseq columns onto entries whose REF and ALT exactly match a row
 * at the same position.
 */
public class Funseq extends AnnotationSource {
	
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
	 * Returns default instance of the Funseq annotation source
	 */
	public Funseq() {
		// The lower-case name 'funseq' must match the Sources entry, and the newest file by date
		// wins.
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files " +
	    			 " where sources.sourceid = files.sourceid and name = 'funseq' order by date desc;";
		ArrayList<HashMap<String,String>> query = db.query(sql);
		// Missing data exits with status 600, and an unopenable file exits with 150.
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
		return "Funseq";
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
		AnnotEntry A = new AnnotEntry("MB", ".", "String", 
                  "Motif_breaking: whether variant breaks a known motif (in-house script).");
		AnnotEntry B = new AnnotEntry("FS_EN", ".", "String", 
                  "Funseq ENCODE annotated: whether annotated by ENCODE based on funseq-0.1.");
		AnnotEntry C = new AnnotEntry("FS_SN", ".", "String", 
                  "Funseq sensitive: whether defined as sensitive region based on funseq-0.1");
		AnnotEntry D = new AnnotEntry("FS_US", ".", "String", 
                  "Funseq ultra_sensitive: whether defined as ultra-sensitive region based funseq-0.1");
		AnnotEntry E = new AnnotEntry("FS_TG", ".", "String", 
                  "Funseq target_gene: target gene (for promoter, enhancer, etc.) " +
                  "based on funseq-0.1");
		AnnotEntry F = new AnnotEntry("FS_SC", ".", "Integer", 
                   "Funseq funseq noncoding score range 0-6, each of the previous funseq tags contribute " +
                   "1 if 'YES', or 0 if 'NO'; the column Motif_breaking contribute 1 if it is not a '.'");
										
		ret.addEntry(A);
		ret.addEntry(B);
		ret.addEntry(C);
		ret.addEntry(D);
		ret.addEntry(E);
		ret.addEntry(F);

		// perform analysis, has check overlap function
		try {
			for (VCFEntry entry : this.inputData){	
				// grab position /must be one-based
				String query = entry.CHROM + ":" + entry.POS + "-" + entry.POS;
			    // create iterator over all features overlap current base.
				TabixReader.Iterator iter = tbxReader.query(query);
				// Only the single base at POS is queried, whatever the REF length, so the allele
				// test below decides the match.
				if (iter == null){
					continue;
				}
				
				String input = iter.next();
				while (input != null){
					String[] data = input.split("\t");
					// Rows are tab-separated with REF in column 2, ALT in column 3 and values in
					// columns 4-9. A row with fewer than ten fields throws
					// ArrayIndexOutOfBoundsException. The comparison is exact string equality, so
					// ALT must be the single allele of a split entry.
					if(data[2].equals(entry.REF) &&  data[3].equals(entry.ALT)){
							// Values are copied raw, including '.', and every matching row adds
							// its own set.
							entry.addInfo(A, data[4]);
							entry.addInfo(B, data[5]);
							entry.addInfo(C, data[6]);
							entry.addInfo(D, data[7]);
							entry.addInfo(E, data[8]);
							entry.addInfo(F, data[9]);
					}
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
