/*
 * Labels each input variant with ENCODE genome-segmentation states and the cell lines they were
 * called in. These come from a tabix-indexed file listed under 'Encode Genome Segmentation' in the
 * SQLite source table. The database row must resolve in the constructor before any query, because
 * the reader is opened from its processedpath. call then visits every variant from setInput and
 * writes one cell-line value and one segment-label value per overlapping record. The returned
 * AnnotResult holds only the two field definitions and the metadata string.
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

public class ENCSEG extends AnnotationSource
    {
	public String version = "1.5";
	
	public VCFFile inputData;
	
	private String tbxFile = null;
	private String DBMeta = null;
	private String DBDownload = null;
	
	private TabixReader tbxReader = null;
	
	private SqlLite db = new SqlLite();
	
	public ENCSEG() 
	    {
		// The name in this query must match the row's name exactly; an empty result stops the
		// process with exit status 600.
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files "
		         + " where sources.sourceid = files.sourceid and name = 'Encode Genome Segmentation' order by date desc;";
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
			// Any failure to open the index, not only an IOException, ends the process with status
			// 150.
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
	    { return "Encode Genome Segmentation"; }
	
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
		AnnotEntry CELL = new AnnotEntry("ENCSEG_CT", ".", "String", "ENCODE segmentation: cell line");
		
		// The description lists the abbreviations found in the label column.
		AnnotEntry NAME = new AnnotEntry("ENCSEG_NM", ".", "String",
		                               "ENCODE segmentation: genome segmentation using two different unsupervised machine learning techniques "
		                               + "(ChromHMM and Segway)."
		                               + "TSS - Predicted promoter region including TSS, " 
                                       + "PF - Predicted promoter flanking region,"  
                                       + "E - Predicted enhancer, "  
                                       + "WE - Predicted weak enhancer or open chromatin cis regulatory"
                                       + "element, " 
                                       + "CTCF - CTCF enriched element, " 
                                       + "T - Predicted transcribed region, " 
                                       + "R - Predicted Repressed or Low Activity region");
		
		ret.addEntry(CELL);
		ret.addEntry(NAME);
		
		 try
			{
			
			 for (VCFEntry entry: inputData) 
				{			
				int start = Integer.valueOf(entry.POS);
				// End is the last REF base, so POS 500 with REF "AT" queries 500-501 and deletions
				// see every segment they span.
				int end = start + entry.REF.length() - 1;

				String query = entry.CHROM + ":" + start + "-" + end;
				
				TabixReader.Iterator iter = tbxReader.query(query);
				
				if (iter == null) 
					{ continue; }				
				String input = iter.next();
				
				while (input != null) 
				    {
					String[] data = input.split("\t");

					// Column 3 holds the cell line and column 4 the segment label; a variant
					// overlapping three segment records gets three of each.
					entry.addInfo(CELL, data[3]);
					entry.addInfo(NAME, data[4]);

					input = iter.next();
					}
				}
				}
		
		 catch(IOException e)
			{
			// Only IOException is caught here, so a non-numeric POS throws a NumberFormatException
			// out of call.
			System.err.println("Cannot parse " + tbxFile);
			System.exit(150);
			}

		
		long endTime = System.currentTimeMillis();
		float seconds = (endTime - startTime) / 1000F;
		System.out.println(getSourceName() + " -took " + Float.toString(seconds) + " seconds.");
		
		return ret;
		} 
	
}
