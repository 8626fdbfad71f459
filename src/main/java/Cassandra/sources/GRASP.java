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
 * Annotation source that copies GRASP association fields onto entries whose REF and ALT exactly
 * match a row at the same position.
 */
public class GRASP extends AnnotationSource {
	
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
	 * Returns default instance of the GRASP annotation source
	 */
	public GRASP() {
		// Newest 'GRASP' file by date. An empty result exits with 600, and an open failure exits
		// with 150.
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files " +
	    			 " where sources.sourceid = files.sourceid and name = 'GRASP' order by date desc;";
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
		return "GRASP";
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
		AnnotEntry A = new AnnotEntry("GRASP_RS", "1", "Integer", "GRASP rs number");
		AnnotEntry B = new AnnotEntry("GRASP_PMID", "1", "Integer", "GRASP PMID number");
		AnnotEntry C = new AnnotEntry("GRASP_P", "1", "Float", "GRASP p-value");
		AnnotEntry D = new AnnotEntry("GRASP_PH", "1", "String", 
                 "GRASP phenotype the SNP is associated with.");
		AnnotEntry E = new AnnotEntry("GRASP_AN", "1", "String", 
                 "GRASP population ancestry of the samples on which the association test was based.");
		AnnotEntry F = new AnnotEntry("GRASP_PL", "1", "String", 
                 "GRASP platform on which the association test was based");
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
				// Only the POS base is queried, so a row is found by its start position and then
				// filtered by alleles.
				if (iter == null){
					continue;
				}

				String input = iter.next();
				while (input != null){
					String[] data = input.split("\t");
					// Columns are REF at index 2, ALT at index 3 and values at indexes 4-9, so a
					// row with fewer than ten fields throws ArrayIndexOutOfBoundsException. ALT is
					// compared as a whole string, so it must be a single split allele.
					if(data[2].equals(entry.REF) &&  data[3].equals(entry.ALT)){
						// Each matching row adds all six values, so a variant reported by several
						// studies carries several values per tag despite Number 1.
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
