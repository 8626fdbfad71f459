/*
 * Loads the same newest 'Uniprot' table as the point-variant source, but keeps each whole split
 * row, then annotates indel entries with ISF, ISD, ISM and ISX INFO fields. The constructor reads
 * the file. After setInput, call matches each entry's first IGN value against the table and writes
 * columns one to four as quoted strings.
 */
package Cassandra.sources;

import Cassandra.annots.AnnotEntry;
import Cassandra.annots.AnnotResult;
import Cassandra.io.VCFEntry;
import Cassandra.io.VCFFile;
import Cassandra.utils.SqlLite;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses and caches Swiss Prot data to annotate vcf entries
 * 
 */
public class UniprotIndel extends AnnotationSource  {
	public String version = "1.0";
	public VCFFile inputData;
	
	public String inputFile = null;
	/**
	 * Gene name mapped to the entire split row, so index 0 is the key itself and the values start
	 * at index 1; rows are not checked for width.
	 */
	public HashMap<String,String[]> lookup;
	private String DBMeta = null;
	private String DBDownload = null;
	private SqlLite db = new SqlLite();
	
	/**
	 * Constructor that initializes the Swiss Prot database
	 */
	public UniprotIndel(){
		lookup = new HashMap<String,String[]>();
		try{	

			 String sql = "Select meta, sources.url,  date, processedpath from Sources, files " +
					" where sources.sourceid = files.sourceid and name = 'Uniprot' order by date desc;";
			 ArrayList<HashMap<String,String>> query = db.query(sql);
			 if(query.isEmpty()){
				 System.err.println("Cannot find source data from database using query " + sql);
				 System.exit(600);
			 }
			 inputFile = query.get(0).get("processedpath");
			 DBMeta = query.get(0).get("meta");
			 DBDownload = query.get(0).get("date");
			 
			 File input = new File(inputFile);
			 BufferedReader in = new BufferedReader(new FileReader(input));
			 String line;
			 while((line = in.readLine()) != null){
				 String[] data = line.split("\t", -1);
				 lookup.put(data[0], data);
			}
			 in.close();
		 }catch(IOException e){
			 // A read failure is only logged, so annotation goes on with whatever rows were loaded
			 // before it, or with an empty map.
			 System.err.println("Couldn't parse file " + inputFile);
		 }
	}
	
	/**
	 * Returns the name of the Source
	 */
	public String getSourceName(){
		return "SwissprotIndel";
	}
	
	/**
	 * Gets the MetaData for the source: its name, description and download date.
	 */
	public String getMetaData(){
		return getSourceName()+ ".Description="+DBMeta + ".Downloaded=" + DBDownload;
	}
	
	/**
	 * Sets the link to the input data so that it can be analyzed
	 * @param data - the vcffile entry
	 */
	public void setInput(VCFFile data){
		inputData = data;
	}
	
	/**
	 * Annotates the file
	 */
	public AnnotResult call(){
		System.err.println("Starting " + getSourceName());
		long startTime = System.currentTimeMillis();
		
		AnnotResult ret = new AnnotResult(getSourceName(),getMetaData());
		AnnotEntry SF = new AnnotEntry("ISF",".","String","Swiss prot function");
		AnnotEntry SD = new AnnotEntry("ISD",".","String","Swiss prot disease association");
		AnnotEntry SM = new AnnotEntry("ISM",".","String","Swiss prot post translational modifications");
		AnnotEntry SX = new AnnotEntry("ISX",".","String","Swiss prot expression");
		ret.addEntry(SF);ret.addEntry(SD);ret.addEntry(SM);ret.addEntry(SX);
		
		for(VCFEntry entry : inputData){
			// Only the first IGN value is used; a missing IGN list leaves gene null, and since no
			// null key is ever stored, that entry is skipped.
			ArrayList<String> geneNames = entry.getEntryInfo("IGN");
			String gene = null;
			if(geneNames != null){
				gene = geneNames.get(0);
			}
			String[] data = lookup.get(gene);
			if(data == null){
				continue;
			}
			// Each value has its semicolons, the VCF INFO separator, turned into spaces and is
			// then wrapped in double quotes, so a;b becomes "a b".
			entry.addInfo(SF, '"'+data[1].replaceAll(";", " ")+'"');
			entry.addInfo(SD, '"'+data[2].replaceAll(";", " ")+'"');
			entry.addInfo(SM, '"'+data[3].replaceAll(";", " ")+'"');
			entry.addInfo(SX, '"'+data[4].replaceAll(";", " ")+'"');
		}
		long endTime = System.currentTimeMillis();
		// Elapsed milliseconds divided by 1000 gives seconds, so 2500 ms prints 2.5.
		float seconds = (endTime-startTime)/(1000.0f);
		System.out.println(getSourceName()+ " took " + Float.toString(seconds)+" seconds.");
		return ret;
	}	
}
