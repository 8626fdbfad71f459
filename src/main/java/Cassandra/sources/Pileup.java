/*
 * Attaches raw pileup strings to the variants at matching positions by reading a tab-separated
 * pileup file line by line. setPileupFile must be called first: the source is active only when a
 * file name is given and that file exists. Otherwise the name and metadata are empty, and call
 * returns a result holding only the PU header entry. For each usable line, column 4 is cut to 200
 * characters, its semicolons become colons, and it is added to every VCF entry at that chromosome
 * and position. Read errors or lines with too few columns end the process with status 2.
 */
package Cassandra.sources;

import Cassandra.annots.AnnotEntry;
import Cassandra.annots.AnnotResult;
import Cassandra.io.VCFEntry;
import Cassandra.io.VCFFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class is a wrapper around pileup files at snp level
 */
public class Pileup extends AnnotationSource {
	private File inputFile;
	private VCFFile inputData;
	private boolean used;

	public void setPileupFile(String fileName) {
		if(fileName!=null){
			inputFile=new File(fileName);
			used=inputFile.exists();
		}
		else{
			used=false;
		}
	}

	public String getSourceName(){
		if(used){
			return("Pileup");
		}
		else{
			return("");
		}
	}

	public String getMetaData(){
		if(used){
			return("Pileup_File="+inputFile.getAbsolutePath());
		}
		else{
			return("");
		}
	}

	public void setInput(VCFFile  data){
		inputData=data;
	}

	public AnnotResult call(){
		System.err.println("Starting "+getSourceName());
		AnnotResult ret=new AnnotResult(getSourceName(), getMetaData());
		AnnotEntry plupEntry=new AnnotEntry(
				"PU",".","String","Pileup data. NB:for compliance with the VCF standard ; has been replaced with : (59-58)");
		ret.addEntry(plupEntry);
		if(!used){
			return(ret);
		}
		long startTime = System.currentTimeMillis();
		try{
			BufferedReader in=new BufferedReader(new FileReader(inputFile));
			String line = null;
			while ((line = in.readLine()) != null){
				String[] data = line.split("\t");
				String chr=data[0];
				String pos=data[1];
				// Lines with more than ten columns, or whose column at index 3 parses to zero, are
				// skipped without touching any entry.
				if (data.length > 10) {
					continue;
				}
				if(Integer.parseInt(data[3])==0){
					continue;
				}
				ArrayList<VCFEntry> curEntries = inputData.fetchAllAtPos(chr,pos);
				// Several variants sharing a chromosome and position each receive the same string,
				// and null slots in the fetched list are skipped.
				for (VCFEntry curEntry : curEntries) {
					if (curEntry == null) {
						continue;
					}
					String plup=data[4];
					if(plup.length()>200){
						plup=plup.substring(0,200);
					}
					// VCF INFO separates fields with semicolons, so they are replaced to keep the
					// value from splitting the field.
					curEntry.addInfo(plupEntry, plup.replaceAll(";", ":"));
				}
			}
			in.close();
		}
		catch (IOException e){
			System.err.println("Unable to parse PileupFile "+inputFile.getAbsolutePath());
			e.printStackTrace();
			System.exit(2);
		}
		catch (ArrayIndexOutOfBoundsException e){
			System.err.println("PileupFile may be malformed "+inputFile.getAbsolutePath());
			e.printStackTrace();
			System.exit(2);
		}
		System.err.println("Finished Pileup sec: "+(System.currentTimeMillis()-startTime)/1000f);
		return(ret);
	}
}
