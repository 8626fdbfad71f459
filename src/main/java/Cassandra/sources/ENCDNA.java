/*
 * Adds ENCODE DNase hypersensitivity score and cell-count annotations to each input variant.
 * Values come from a tabix-indexed file found through the newest 'ENCDNA' row of the SQLite source
 * table. The constructor must run first, and it ends the process when the row or file is missing.
 * setInput then supplies the variants, and call scans them in order. Each record overlapping a
 * variant's REF span adds column 3 as ENCDNA_SC and column 4 as ENCDNA_CT.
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

public class ENCDNA extends AnnotationSource
	{
	public String version = "1.5";
	
	public VCFFile inputData;
	
	private String tbxFile = null;
	private String DBMeta = null;
	private String DBDownload = null;
	
	private TabixReader tbxReader = null;
	
	private SqlLite db = new SqlLite();
	
	public ENCDNA() 
		{
		// Descending date order makes get(0) the latest processed file, whose path feeds the
		// TabixReader below.
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files "
		         + " where sources.sourceid = files.sourceid and name = 'ENCDNA' order by date desc;";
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
		
		try{
			tbxReader = new TabixReader(tbxFile);
		} catch (Exception e) {
			System.err.println("Cannot open " + tbxFile);
			System.exit(150);
		}	
	

	    }
	
	@Override
	public String getSourceName() 
	    { return "Encode DNASE Hypersensitivity"; }
	
	/**
	 * Builds "Encode DNASE Hypersensitivity.Description=" followed by the stored meta and download
	 * date, both taken from the same database row.
	 */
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
		AnnotEntry SCORE = new AnnotEntry("ENCDNA_SC", ".", "Float", "ENCODE Dnase score: the higher the score the stronger the evidence of a DNase I " +
		                                                              " hypersensitive site.");
		AnnotEntry CNT = new AnnotEntry("ENCDNA_CT", ".", "Integer", "ENCODE Dnase cells: number of cell lines supporting a DNase I hypersensitive site.");
		
		ret.addEntry(SCORE);
		ret.addEntry(CNT);
		
		 try
			{		 
			 for (VCFEntry entry: inputData) 
				{			
				int start = Integer.valueOf(entry.POS);
				
				// The region covers every REF base: POS 100 with REF "ACG" queries 100-102, and a
				// single-base REF gives a start equal to the end.
				int end = start + entry.REF.length() - 1;

				String query = entry.CHROM + ":" + start + "-" + end;
				
				TabixReader.Iterator iter = tbxReader.query(query);
				
				// A null iterator leaves this variant without DNase annotations and moves on to
				// the next one.
				if (iter == null) 
					{ continue; }
					
				String input = iter.next();
				
				while (input != null) 
				    {
					String[] data = input.split("\t");
					
					entry.addInfo(SCORE, data[3]);
					entry.addInfo(CNT, data[4]);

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
		// Elapsed milliseconds divided by 1000 gives seconds; the "Starting" line goes to stderr
		// but the timing goes to stdout.
		float seconds = (endTime - startTime) / 1000F;
		System.out.println(getSourceName() + " -took " + Float.toString(seconds) + " seconds.");
		
		return ret;
		}
	
	}
