/*
 * Adds Ensembl Regulatory Build genome-segment predictions to each input variant as a cell type, a
 * state label and a score. The values come from a tabix-indexed file found through the newest
 * 'ERBSEG' row of the SQLite source table. The constructor must succeed first: it reads that row
 * and opens the reader, and either failure ends the process. call then walks the variants from
 * setInput in order and adds one triple per overlapping record. The returned AnnotResult carries
 * only the field declarations and the metadata.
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

public class ERBSEG extends AnnotationSource
    {
	public String version = "1.5";
	
	public VCFFile inputData;
	
	private String tbxFile = null;
	private String DBMeta = null;
	private String DBDownload = null;
	
	private TabixReader tbxReader = null;
	
	private SqlLite db = new SqlLite();
	
	public ERBSEG() 
	    {
		// Rows come back newest first, so get(0) supplies the path, description and download date
		// of the latest file.
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files "
		         + " where sources.sourceid = files.sourceid and name = 'ERBSEG' order by date desc;";
		ArrayList<HashMap<String, String>> query = db.query(sql);
		
		if (query.isEmpty()) 
		    {
			System.err.println("Cannot find source data from database using query " +
					           sql);
			System.exit(600);
		    }
		
		tbxFile = query.get(0).get("processedpath");
		DBMeta = query.get(0).get("meta");
		DBDownload = query.get(0).get("date");
		
		try
		    {
			tbxReader = new TabixReader(tbxFile);
		    }
		
		catch(Exception e)
		    {
			System.err.println("Cannot open " + tbxFile);
			System.exit(150);
		    }	
	
	    }
	
	@Override
	public String getSourceName() 
	    { return "ERBSEG"; }
	
	@Override
	public String getMetaData() 
	    { return getSourceName() + ".Description=" + DBMeta + ".Downloaded=" + DBDownload; }
	
	public void setInput(VCFFile data)
	    { inputData = data; }
	
	public AnnotResult call() 
		{
		System.err.println("Starting " + getSourceName());
		long startTime = System.currentTimeMillis();
		
		AnnotResult ret = new AnnotResult(getSourceName(), getMetaData());
		
		//Entries
		AnnotEntry CELL = new AnnotEntry("ERBSEG_CT", ".", "String", "Ensembl Regulatory Build genome segment prediction - cell type");
		// The description lists the state labels found in column 4 of the index.
		AnnotEntry NAME = new AnnotEntry("ERBSEG_NM", ".", "String", "Ensembl Regulatory Build genome segment prediction."
		                                                                    + "Predicted states: proximal - Proximal enhancer,"
		                                                                    + ",gene - Transcription associated,"
		                                                                    + "tss - Active promoter,"
		                                                                    + "ctcf - Distal CTCF,"
		                                                                    + "weak - Weak signal,"
		                                                                    + "distal - Distal enhancer,"
		                                                                    + "dead - Polycomb repressed");
	
		// Declared as Integer, unlike the Float score of the cell-type activity source.
		AnnotEntry SCORE = new AnnotEntry("ERBSEG_SC", ".", "Integer", "Ensembl Regulatory Build genome segment prediction - score");
		
		ret.addEntry(CELL);
		ret.addEntry(NAME);
		ret.addEntry(SCORE);
		
		try
			{

			 for (VCFEntry entry: inputData) 
				{			
				int start = Integer.valueOf(entry.POS);
				
				// The end is inclusive, so POS 300 with REF "TTA" queries 300-302 and a single
				// base queries 300-300.
				int end = start + entry.REF.length() - 1;

				String query = entry.CHROM + ":" + start + "-" + end;
				
				TabixReader.Iterator iter = tbxReader.query(query);
				
				// No iterator means no records to read, so the variant gets none of the three
				// fields.
				if (iter == null) 
					{ continue; }
					
				String input = iter.next();
				
				while (input != null) 
				    {
					// Columns 3, 4 and 5 go to CELL, NAME and SCORE; every overlapping segment
					// adds another triple to the same variant.
					String[] data = input.split("\t");

					entry.addInfo(CELL, data[3]);
					entry.addInfo(NAME, data[4]);
					entry.addInfo(SCORE, data[5]);

					input = iter.next();
					}
				}
			}	
		
		 catch(IOException e)
			{
			System.err.println("Cannot parse " + tbxFile);
			System.exit(150);
			}
		
		long endTime = System.currentTimeMillis();
		// Converts the elapsed milliseconds to seconds as a float, for example 1234 ms prints as
		// 1.234.
		float seconds = (endTime - startTime) / 1000F;
		System.out.println(getSourceName() + " -took " + Float.toString(seconds) + " seconds.");
		
		return ret;
		}
	
}
