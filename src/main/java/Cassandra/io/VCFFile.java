/*
 * Reads a VCF text file into memory one batch of data lines at a time. Lines starting "##INFO" go
 * to INFOMETA, with their IDs kept in order in INFORDER. Other "##" lines go to METADATA, and the
 * "#" column line is kept as the header. Data lines in the batch's window become VCFEntry objects
 * in a sorted map keyed by ChromPos, plus a "chrom:pos" index of "ref:alt" strings so every allele
 * at a site can be found. saveVCF writes the header only for batch 1 and appends rows for later
 * batches, so batches are saved in order into one file.
 */
package Cassandra.io;

import Cassandra.utils.ChromPos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NavigableMap;
import java.util.TreeMap;

/** 
 * VCF File representation Object <br>
 * Contains a collection of VCF entries
 * @see VCFEntry
 */
public class VCFFile implements Iterable<VCFEntry>
{

	// MetaData
	private String format = "##fileformat=VCFv4.0";
	private Date fileDate;
	private String source=null;
	private String reference=null;
	private String phasing=null;
	private int batchSize;
	private int batch=0;
	/**
	 * Starts true and becomes false only when reading stops at a data line past this batch, so it
	 * is still true when the file holds exactly batch*batchSize data lines.
	 */
	public Boolean EOF=true;
	public ArrayList<String> METADATA = new ArrayList<String>();
	public ArrayList<String> INFOMETA = new ArrayList<String>();
	/**
	 * INFO IDs in header order; VCFEntry.toString writes only keys in this list, in this order.
	 */
	public ArrayList<String> INFORDER = new ArrayList<String>();
	private String SAMPLE;
	private String header;
	
	// Primary data storage
	public NavigableMap<ChromPos,VCFEntry> entries = new TreeMap<ChromPos, VCFEntry>();
	/**
	 * Maps "chrom:pos" to every "ref:alt" read at that site, so multi-allelic sites keep one
	 * string per data line.
	 */
	public HashMap<String,ArrayList<String>> multiEntry = new HashMap<String,ArrayList<String>>();
	
	private String fileName;
	
	public VCFFile(String file,int batch, int batchSize)
	{		
		fileName =file;
		this.batch = batch;
		this.batchSize = batchSize;
		try 
		{
			readFile(batch);
		} 
		catch (IOException e) 
		{
			System.err.println("Couldn't Read File "+file);
			System.exit(3);			
		}
		catch (ArrayIndexOutOfBoundsException e) 
		{
			System.err.println("Couldn't parse "+file+"\nplease validate it's format\n");
			System.err.println("Exception during option parsing");
			e.printStackTrace();
			System.exit(3);			
		}	

	}

  private void readFile(int batch) throws IOException
	{
    System.err.println("Reading VCFFile " + fileName + " batch = " + batch);
		
    long startTime = System.currentTimeMillis();
		
    File inFile = new File(fileName);
		BufferedReader in = new BufferedReader(new FileReader(inFile));
		int lineCount =0;
		String line;
		String[] data;
		
		while((line = in.readLine() )!= null)
		{
			if(line.startsWith("##"))
			{
				if(line.startsWith("##INFO"))
				{
          if(line.contains("ReqIncl") && 
              line.contains("Loci is in the list of sites required to be included"))
          {
            /* Skip ReqIncl META tags */
          }
          else
          {
            // For "##INFO=<ID=DP,Number=1,...", the first comma piece "##INFO=<ID=DP" splits on
            // "=" into three parts and index 2 gives "DP"; a line with fewer parts throws
            // ArrayIndexOutOfBoundsException, which the constructor turns into exit code 3.
            String key = line.split(",")[0].split("=")[2];
            INFORDER.add(key);
            INFOMETA.add(line);
          }
				}
				else
				{
					METADATA.add(line);
				}
			}
			else if(line.startsWith("#"))
			{
				data = line.split("\t");
				header = line;
				// A column line with fewer than ten tab-separated columns throws here and also
				// ends in the constructor's exit code 3.
				SAMPLE =data[9];
			}
			else //bulk of the data
			{
				if(lineCount >= batch*batchSize)
				{
					EOF=false;
					break;
				}
				else if(lineCount >= (batch-1)*batchSize)
				{
          /* Make a new VCFEntry out of the current line */
          VCFEntry newEntry = new VCFEntry(line.split("\t"));
          ChromPos key = new ChromPos(
              newEntry.CHROM, newEntry.POS, newEntry.REF, newEntry.ALT);
          entries.put(key, newEntry);

          /* To populate the multiEntry hashmap */
          ArrayList<String> refAlt = multiEntry.get(
              newEntry.CHROM+":"+newEntry.POS);
          if(refAlt == null)
          {
            ArrayList<String> newRefAlt = new ArrayList<String>();
            newRefAlt.add(newEntry.REF + ":" + newEntry.ALT);
            multiEntry.put(newEntry.CHROM + ":" + newEntry.POS, newRefAlt);
          }
          else
          {
            refAlt.add(newEntry.REF + ":" + newEntry.ALT);
            multiEntry.put(newEntry.CHROM + ":" + newEntry.POS, refAlt);
          }
				}
				lineCount++;
			}
		}
		in.close();

    long endTime = System.currentTimeMillis();
    float seconds = (float)(endTime - startTime) / 1000;
    System.err.println("Finished Reading VCFFile in " + Float.toString(seconds) + 
        " seconds. Read from line " + (batch-1)*batchSize + " to line " + lineCount);
  }

	
	
	/** Pull entry by searchable key */
	public VCFEntry getEntry(ChromPos key)
	{
		return entries.get(key);
	}	

	public ArrayList<VCFEntry> fetchAllAtPos(String chr, String pos)
	{
		ArrayList<VCFEntry> array = new ArrayList<VCFEntry>();
		ArrayList<String> refAlts = multiEntry.get(chr+":"+pos);
		if(refAlts == null)
			return array;
		for(String refAlt : refAlts)
		{
			// Throws when REF or ALT itself contains a colon, since the split then gives more than
			// two parts.
			String[] refAltParts = refAlt.split(":");
			if(refAltParts.length != 2)
			{
				throw new IllegalArgumentException("String " + refAlt +
						        " does not match expected format str:str");
			}
			ChromPos key = new ChromPos(chr, pos, refAltParts[0], refAltParts[1]);
			array.add(getEntry(key));
		}
		return array;
	}

	/** Pull entry by plain inputs */
	public VCFEntry getEntry(String chrom, String pos, String ref, String alt)
	{
		return getEntry(new ChromPos(chrom,pos,ref,alt));
	}	
	
	/** Provides Iterator access to data in entries */
	@Override
	public Iterator<VCFEntry> iterator() 
	{
		return entries.values().iterator();
	}
	
	public String getFileName()
	{
		return fileName;
	}
	
	public Boolean EOF()
	{
		return EOF;
	}
	public void saveVCF(String outFileName, Boolean alltags)
  {
    // An empty name derives one from the input: "sample.vcf" gives "sample_Annotated.vcf", and
    // "data.txt" gives "data.txt_Annotated.vcf".
    if(outFileName.equals(""))
		{
			/* remove lowercase .vcf extension */
			if(fileName.lastIndexOf(".vcf") > 0)
				outFileName = fileName.substring(0,fileName.lastIndexOf(".vcf"));
			else
				outFileName = fileName;
			outFileName = outFileName + "_Annotated.vcf";
		}
		File outFile = new File(outFileName);
		try
		{
      FileWriter out;
      // Batch 1 truncates the file and writes metadata, INFO lines and the column line; later
      // batches open in append mode and add only rows.
      if (batch == 1) {
        out = new FileWriter(outFile);

        for (String line : METADATA)
          if (!line.equals("##META=''"))
            out.write(line + "\n");
        for (String line : INFOMETA)
          out.write(line + "\n");

        out.write(header + "\n");
      } else {
        out = new FileWriter(outFile, true);
      }

      // Rows come out in the sorted order of the ChromPos keys, not the order they were read.
      for (VCFEntry entry : this)
        out.write(entry.toString(INFORDER, alltags) + "\n");

      out.close();
    }
    catch (IOException e) 
    {
      System.err.println("Couldn't Write VCFFile " + outFile.getAbsolutePath());
      e.printStackTrace();
      System.exit(2);
    }
	}

}
