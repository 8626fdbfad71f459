/*
 * Loads a tab-separated protein table into an in-memory map keyed by gene name, then uses it to
 * annotate a VCF. The file's path, description and date come from the newest 'Uniprot' row of a
 * SQLite source registry. The constructor does all the loading and exits the program on any
 * problem. setInput must be called before call, which walks each VCF entry, looks up its GN info
 * value and adds four INFO fields from the matched row.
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
public class Uniprot extends AnnotationSource  {
	public String version = "1.0";
	public VCFFile inputData;
	
	public String inputFile = null;
	/**
	 * Gene name from the first column mapped to the four trimmed columns after it, in the order
	 * SF, SD, SM and SX are filled in call; a repeated gene name keeps the last row read.
	 */
	public HashMap<String,String[]> lookup;
	private String DBMeta = null;
	private String DBDownload = null;
	private SqlLite db = new SqlLite();
	
	/**
	 * Constructor that initializes the Swiss Prot database
	 */
	public Uniprot(){
		 // Sorting by date descending makes row 0 the most recent download of the source.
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
		 
		 lookup = new HashMap<String,String[]>();
		 try{
			 File input = new File(inputFile);
			 BufferedReader in = new BufferedReader(new FileReader(input));
			 String line;
			 while((line = in.readLine()) != null){
				 // The limit of -1 keeps trailing empty columns, so a row ending in empty fields
				 // still reports its full column count.
				 String[] data = line.split("\t", -1);
				 String[] trimmed = new String[4];		
				 // Rows need at least five columns (the key plus four values); any row with one to
				 // four columns stops the program with status 500.
				 if(data.length > 0 && data.length < 5){
					 System.err.println("Problem parsing swissprot too few columns");
					 System.exit(500);
				 }
				 for(int i = 0; i < 4; i++){
					 trimmed[i] = data[i+1].trim();
				 }
				
				 lookup.put(data[0],  trimmed);
			}
			 in.close();
		 }catch(IOException e){
			 System.err.println("Couldn't parse file " + inputFile);
			 System.exit(400);
		 }
	}
	
	/**
	 * Returns the name of the Source
	 */
	public String getSourceName(){
		return "Swissprot";
	}
	
	/**
	 * Gets the MetaData for the source: its name, description and download date.
	 */
	public String getMetaData(){
		return getSourceName() + ".Description="+DBMeta + ".Downloaded=" + DBDownload;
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
		AnnotEntry SF = new AnnotEntry("SF",".","String","Swiss prot function");
		AnnotEntry SD = new AnnotEntry("SD",".","String","Swiss prot disease association");
		AnnotEntry SM = new AnnotEntry("SM",".","String","Swiss prot post translational modifications");
		AnnotEntry SX = new AnnotEntry("SX",".","String","Swiss prot expression");
		ret.addEntry(SF);ret.addEntry(SD);ret.addEntry(SM);ret.addEntry(SX);
		
		for(VCFEntry entry : inputData){
			ArrayList<String> geneNames = entry.getEntryInfo("GN");
			// The list is turned into text and its brackets are stripped, so a single gene [TP53]
			// becomes TP53, while several genes become 'A, B', which is looked up as one key.
			String gene = geneNames.toString().replace("[", "").replace("]", "");
			String[] data = lookup.get(gene);
			if(data == null){
				continue;
			}
			// Semicolons separate INFO fields in VCF, so they are replaced with spaces inside each
			// value.
			entry.addInfo(SF, data[0].replaceAll(";", " "));
			entry.addInfo(SD, data[1].replaceAll(";", " "));
			entry.addInfo(SM, data[2].replaceAll(";", " "));
			entry.addInfo(SX, data[3].replaceAll(";", " "));
		}
		
		long endTime = System.currentTimeMillis();
		float seconds = (endTime-startTime)/(1000.0f);
		System.out.println(getSourceName()+" -took " + Float.toString(seconds)+" seconds.");
		return ret;
	}	
}
