package Cassandra.io;

import Cassandra.annots.AnnotEntry;
import Cassandra.utils.ChromPos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Object that represents each variant in a VCF file.
 * Contains standard VCF fields as well as Annotation fields
 */
public class VCFEntry
{
	public String CHROM;
	public String POS;
	public String ID;
	public String REF;
	public String ALT;
	public String QUAL;
	public String FILTER;
	public String FORMAT;
	public String SAMPLE;//include multiple
	private ConcurrentHashMap<AnnotEntry, ArrayList<String>> infoBank= new ConcurrentHashMap<AnnotEntry, ArrayList<String>>();
	
	
	/**
	 * Expects at least 10 tab-split columns. Every column from index 9 onward is joined back with
	 * tabs into SAMPLE. A shorter row throws ArrayIndexOutOfBoundsException, which VCFFile turns
	 * into exit status 3.
	 */
	public VCFEntry(String[] data)
	{
		this.CHROM = data[0];
		this.POS = data[1];
		this.ID = data[2];
		this.REF = data[3];
		this.ALT = data[4];
		this.QUAL = data[5]; 			
		this.FILTER = data[6];
		if (!data[7].equals("."))
		{
			ArrayList<String> info = new ArrayList<String>(Arrays.asList(data[7].split(";")));			
			for(String in: info)
			{
				if(in.equals(""))
					continue;
				if(in.contains("="))
				{
					// A value must follow '=': "DP=" leaves one element and keyVal[1] throws. Text
					// after a second '=' is dropped, so "A=b=c" stores "b".
					String[] keyVal = in.split("=");	
					AnnotEntry newEntry = new AnnotEntry(keyVal[0],null,null,null);
					addInfo(newEntry,keyVal[1]);
				}
				else
				{
					// A flag with no value is stored as "." under Number 0. While no source adds a
					// value to it, toString writes it back as the bare key.
					AnnotEntry newEntry = new AnnotEntry(in,"0",null,null);
					addInfo(newEntry,".");
				}
			}
		}
		this.FORMAT = data[8];
		this.SAMPLE = data[9];
		for(int i = 10; i < data.length;i++)
			this.SAMPLE= this.SAMPLE + "\t" + data[i];
	}
	
	public void addInfo(AnnotEntry entry , String data)
	{
		ArrayList<String> dataArray = new ArrayList<String>();
		// Keeps a value from breaking INFO syntax: "a;b c=d" becomes "a,b_c-d".
		dataArray.add(data.replaceAll(";", ",").replaceAll(" ", "_").replaceAll("=","-"));//syntactic sugar, not a ;
		addInfo(entry,dataArray);
	}
	public void addInfo(AnnotEntry entry,ArrayList<String> data)
	{
		// An existing key gets only values it lacks, and "." is skipped. A new key stores the
		// given list itself, unfiltered, so later merges change the caller's list.
		if(infoBank.containsKey(entry))
		{
			ArrayList<String> existing = infoBank.get(entry);
			for(String input:data)
			{
				if(!existing.contains(input) && !input.equals("."))
					existing.add(input);
			}
		}
		else
		{
			infoBank.put(entry,data);
		}
	}
	
	public AnnotEntry getEntry(String key)
	{
		// Linear scan by id that returns the first match, or null.
		Enumeration<AnnotEntry> e = infoBank.keys();
		while(e.hasMoreElements())
		{
			AnnotEntry ae = e.nextElement();
			if(ae.id.equals(key))
			return ae;
		}
		return null;
	}
	public ArrayList<String> getEntryInfo(AnnotEntry key)
	{
		return infoBank.get(key);
	}
	public ArrayList<String> getEntryInfo(String key)
	{
		AnnotEntry ae = getEntry(key);
		if(ae == null)
			return null;
		return getEntryInfo(ae);
	}
	
	/** Rip off inputs from VCF itself- when not annotating from reference */
	public ChromPos getChromPos()
	{
		return new ChromPos(CHROM,POS,REF,ALT);
	}
	
	/** The method that encodes the line in VCF format
	 *  @param infoKeys - a list of keys to output - used to determine field order
	 */
	public String toString(ArrayList<String> infoKeys, Boolean alltags)
	{
		// infoKeys sets both the order and the set of tags written. Tags not listed there are not
		// written.
		String info = "";
		for(String key:infoKeys)
		{
			AnnotEntry annot = getEntry(key);
			ArrayList<String> values = annot == null ? null : getEntryInfo(annot);
			String myVal = key + "="; 
			if(values != null && values.size() == 1 && "0".equals(annot.number))
			{
				info += key+";";
				continue;
			}
			if(values == null)
			{
				if(alltags)
					myVal +=".";
				else
					continue;
			}
			else
			{
				String line = "";
				for(String i:values)
				{	
					if(!i.equals("."))
					{
						 line += i;
						// The comma is left out only after a value equal to the list's last
						// element.
						if(!i.equals(values.get(values.size()-1)))
							line += ",";
					}
				}
				// hacking these right now due to really large values
				if(key.equals("GI") && line.length() >1800)
				{
					line= line.substring(0, 1800) + "...GeneInfoTruncated.";
				}
				if(key.equals("IGI") && line.length() >300)
				{
					line= line.substring(0, 300) + "...GeneInfoTruncated.";
				}
				if((key.equals("GN") || key.equals("IGN")) && line.length() >39)
				{
					line= line.substring(0, 39);
				}
				myVal += line;
			}
			if(myVal.equals(key + "=") )
				myVal +=".";
			info += myVal+";";
		}
		// A record with no tags gets "." as its INFO. Otherwise the trailing ';' is removed.
		if(info.equals(""))
			info=".";
		else
			info = info.substring(0,info.length()-1);
		// Embedded line breaks would split the record across lines.
		info = info.replaceAll("\n", "");
		info = info.replaceAll("\r", "");
		return CHROM + "\t" + POS + "\t" + ID + "\t" + REF + "\t" + ALT +"\t" + QUAL + "\t" +FILTER + "\t" + info + "\t" + FORMAT+ "\t" +SAMPLE;
	}

}
