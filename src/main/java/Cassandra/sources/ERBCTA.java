/*
 * Adds Ensembl Regulatory Build cell-type activity to each input variant as a cell type, a
 * predicted state and a score. The values come from a tabix-indexed file located by the newest
 * 'ERBCTA' row in the SQLite source table. The constructor fixes the file and metadata, exiting
 * with status 600 or 150 on a missing row or an unreadable file. After setInput, call queries the
 * span of each variant's REF allele and adds three values for every overlapping record. The
 * returned AnnotResult lists the field definitions and the metadata.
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

public class ERBCTA extends AnnotationSource 
	{

	public String version = "1.5";
	
	public VCFFile inputData;
	
	private String tbxFile = null;
	private String DBMeta = null;
	private String DBDownload = null;
	
	private TabixReader tbxReader = null;
	
	private SqlLite db = new SqlLite();
	
	public ERBCTA() 
	    {
		// Ordering by date descending makes the first row the most recent processed file; older
		// rows are ignored.
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files "
		         + " where sources.sourceid = files.sourceid and name = 'ERBCTA' order by date desc;";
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
	    { return "Ensembl Regulatory Build cell type activity"; }
	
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
		AnnotEntry CELL = new AnnotEntry("ERBCTA_CT", ".", "String", "Ensembl Regulatory Build cell type activity - cell type");
		// The description lists the state labels expected in column 4 of the index.
		AnnotEntry NAME = new AnnotEntry("ERBCTA_NM", ".", "String", "Ensembl Regulatory Build cell type activity - predicted state: open - Unannotated active open chromatin regions,"
		                                                                 + "proximal - Predicted active promoter flanking regions/proximal enhancer."
		                                                                 + "tss - Predicted active promoters,"
		                                                                 + "ctcf - Active CTCF binding sites,"
		                                                                 + "distal - Predicted active enhancers,"
		                                                                 + "tfbs - Unannotated active transcription factor binding sites");
		
		AnnotEntry SCORE = new AnnotEntry("ERBCTA_SC", ".", "Float", "Ensembl Regulatory Build cell type activity - score");
		
		ret.addEntry(CELL);
		ret.addEntry(NAME);
		ret.addEntry(SCORE);
		
		
		 try
			{			
			 for (VCFEntry entry: inputData) 
				{
				int start = Integer.valueOf(entry.POS);
								
				// Covers positions POS through POS plus REF length minus one, so POS 20 with REF
				// "CAGT" queries 20-23.
				int end = start + entry.REF.length() - 1;

				String query = entry.CHROM + ":" + start + "-" + end;
				
				TabixReader.Iterator iter = tbxReader.query(query);
				
				// Regions with no iterator are skipped, leaving that variant without these three
				// fields.
				if (iter == null) 
					{ continue; }				
				
				String input = iter.next();

				while (input != null) 
				    {
					// Column 3 is the cell type, 4 the state and 5 the score; each overlapping
					// record adds one of each, so a region active in several cell types gives
					// several triples.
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
			// An I/O failure while reading records ends the whole process rather than returning
			// partial results.
			System.err.println("Cannot parse " + tbxFile);
			System.exit(150);
			}
		
		long endTime = System.currentTimeMillis();
		float seconds = (endTime - startTime) / 1000F;
		System.out.println(getSourceName() + " -took " + Float.toString(seconds) + " seconds.");
		
		return ret;
		} 
	
	}
