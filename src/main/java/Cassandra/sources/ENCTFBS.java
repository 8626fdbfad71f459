/*
 * Annotates input variants with the ENCODE transcription factor binding sites they overlap. It
 * reads a tabix-indexed file found through the newest 'ENCTFBS' row of the SQLite source table.
 * Construction queries the database and opens the reader, exiting the process if either step
 * fails. call then uses the variants given to setInput and adds three values for each overlapping
 * record: factor names, score and cell lines. Results go onto the entries; the returned
 * AnnotResult describes the three fields.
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

public class ENCTFBS extends AnnotationSource
    {
	public String version = "1.5";
	
	public VCFFile inputData;
	
	private String tbxFile = null;
	private String DBMeta = null;
	private String DBDownload = null;
	
	private TabixReader tbxReader = null;
	
	private SqlLite db = new SqlLite();
	
	public ENCTFBS() 
	    {
		// get(0) relies on the descending date order to pick the latest download.
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files "
		         + " where sources.sourceid = files.sourceid and name = 'ENCTFBS' order by date desc;";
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
	    { return "Encode Transcription Factor Binding Sites"; }
	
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
		AnnotEntry NAME = new AnnotEntry("ENCTFBS_TF", ".", "String", "ENCODE TFBS: name of the transcription factors (separated by ;) "
		                                                                   + "if the site is within a TFBS");
		
		// Declared as Integer, so column 4 of the index is expected to hold whole numbers.
		AnnotEntry SCORE = new AnnotEntry("ENCTFBS_SC", ".", "Integer", "ENCODE TFBS score: the higher the score the stronger the evidence "
		                                                                       + "of the TFBS.");
		AnnotEntry CELL = new AnnotEntry("ENCTFBS_CL", ".", "String", "ENCODE TFBS cells: the cell lines (separated by ;) the TFBS was detected in.");
		
		ret.addEntry(NAME);
		ret.addEntry(SCORE);
		ret.addEntry(CELL);
		
		 try
			{ 
			 for (VCFEntry entry: inputData) 
				{			
				int start = Integer.valueOf(entry.POS);
												
				// POS 1000 with REF "G" gives the region 1000-1000; a longer REF extends the end
				// by its length minus one.
				int end = start + entry.REF.length() - 1;

				String query = entry.CHROM + ":" + start + "-" + end;
				
				TabixReader.Iterator iter = tbxReader.query(query);
				
				if (iter == null) 
					{ continue; }										
				
				String input = iter.next();
				
				while (input != null) 
				    {
					// Columns 3, 4 and 5 feed NAME, SCORE and CELL; a line with fewer than six
					// tab-separated fields would throw ArrayIndexOutOfBoundsException.
					String[] data = input.split("\t");

					entry.addInfo(NAME, data[3]);
					entry.addInfo(SCORE, data[4]);
					entry.addInfo(CELL, data[5]);
					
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
		// Reports wall-clock seconds for the whole pass, for example 2500 ms as 2.5.
		float seconds = (endTime - startTime) / 1000F;
		System.out.println(getSourceName() + " -took " + Float.toString(seconds) + " seconds.");
		
		return ret;
		
		}
	
	}
