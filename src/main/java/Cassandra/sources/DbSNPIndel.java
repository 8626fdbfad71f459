/*
 * Annotates each variant of an input VCF with dbSNP rs identifiers read from a tabix-indexed file.
 * The file's path, description and download date come from the newest 'DbSnp' row in the SQLite
 * source table. The constructor opens the file, setInput supplies the variants, and call searches
 * a small window around each position. Exact allele matches fill IDI and other records in the
 * window fill IDN. Values are written onto the entries themselves, and the returned AnnotResult
 * carries only the field definitions and metadata.
 */
package Cassandra.sources;

import Cassandra.annots.AnnotEntry;
import Cassandra.annots.AnnotResult;
import Cassandra.io.VCFEntry;
import Cassandra.io.VCFFile;
import Cassandra.utils.SqlLite;
import Cassandra.utils.TabixReader;
import Cassandra.utils.VcfUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class DbSNPIndel extends AnnotationSource
{
	public String version = "1.5";
	
	public VCFFile inputData;
	
	private String tbxFile = null;
	private TabixReader tbxReader = null;
	
	private String DBMeta = null;
	private String DBDownload = null;
	
	/**
	 * Static, so one parser instance is shared by every DbSNPIndel object.
	 */
	public static VcfUtils vcf = new VcfUtils();
	private SqlLite db = new SqlLite();
	
	public DbSNPIndel() 
	    {
		// Rows are sorted newest first, so get(0) below is the latest download.
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files "
				         + " where sources.sourceid = files.sourceid and name = 'DbSnp' order by date desc;";
		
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
	    { return "DbSNPIndel"; }
	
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
		AnnotEntry RSID = new AnnotEntry("IDI", ".", "String", "DBSNP rsid");
		AnnotEntry IDN = new AnnotEntry("IDN", ".", "String", "Nearby alleles");
		
		ret.addEntry(RSID);
		ret.addEntry(IDN);

		try	
		    {			
			for (VCFEntry entry: inputData) 
				{			
				int pos = Integer.valueOf(entry.POS);
										
				// Searches two bases on either side of the variant; for POS 1 the start of -1 is
				// clamped to 1, giving the region 1-3.
				int start = pos - 2;
				
				int stop = pos + 2;

				if (start < 1) 
					{ start = 1; }

				String query = entry.CHROM + ":" + start + "-" + stop;
				
				TabixReader.Iterator iter = tbxReader.query(query);
				
				if (iter == null) 
					{ continue; }				
				
				String input = iter.next();

				while (input != null) 
				    {
					String[] data = input.split("\t");
					
					HashMap<String, String> info = vcf.parseInfo(data[7]);

					//same position
					if (data[0].equals(entry.CHROM) && data[1].equals(String.valueOf(pos)) && data[3].equals(entry.REF) &&
						vcf.checkAlt(data[4], entry.ALT) && info.containsKey("RS"))
					    {
					    entry.addInfo(RSID, "rs" + info.get("RS"));
					    }
					
					//nearby alleles
					if (!data[1].equals(String.valueOf(pos)) && data[0].equals(entry.CHROM) && info.containsKey("RS")) 
						{ entry.addInfo(IDN, info.get("RS")); }
					
					//go to the next one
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
		float seconds = (endTime - startTime) / 1000F;
		System.out.println(getSourceName() + " took " + Float.toString(seconds) + " seconds.");
		
		return ret;
		}

}
