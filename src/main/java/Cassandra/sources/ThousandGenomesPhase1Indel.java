/*
 * Annotates indel entries with Thousand Genomes allele frequencies and with indels found close by.
 * The constructor opens the newest '1000Genomes' tabix file named in the SqlLite catalogue. After
 * setInput, call() queries a five-base window around each entry and ignores rows not marked as
 * INDEL. It copies AF fields from a row with the same chromosome, position and REF and a matching
 * ALT, and records every other indel in the window as a nearby allele. Each entry ends with at
 * least one ITNRB value, "none" when nothing nearby was found.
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

public class ThousandGenomesPhase1Indel extends AnnotationSource{
	public String version="1.0";
	public VCFFile inputData;
	private String tbxFile=null;
	private String DBMeta=null;
	private String DBDownload=null;
	private TabixReader tbxReader=null;
	public static VcfUtils vcf=new VcfUtils();
	private SqlLite db=new SqlLite();

	public ThousandGenomesPhase1Indel(){
		String sql="Select meta, sources.url,  date, processedpath from Sources, files "
				+" where sources.sourceid = files.sourceid and name = '1000Genomes' order by date desc;";
		
		ArrayList<HashMap<String, String>> query = db.query(sql);
		
		if(query.isEmpty()){
			System.err.println("Cannot find source data from database using query "+sql);
			System.exit(600);
		}else{
			this.tbxFile=query.get(0).get("processedpath");
			this.DBMeta=query.get(0).get("meta");
			this.DBDownload=query.get(0).get("date");
			try {
				tbxReader = new TabixReader(tbxFile);
			} catch (Exception e) {
				System.err.println("Cannot open "+tbxFile);
				System.exit(150);
			}
		}
		
		
	}
	public String getSourceName(){
		return "Phase1MafIndel";
	}
	public String getMetaData(){
		return getSourceName()+ ".Description=" + this.DBMeta + ".Downloaded=" + this.DBDownload;
	}
	public void setInput(VCFFile input){
		inputData=input;
	}
	public AnnotResult call() {
		System.err.println("Starting "+getSourceName());
		long startTime = System.currentTimeMillis();
		AnnotResult ret= new AnnotResult(getSourceName(),getMetaData());
		AnnotEntry TMAF=new AnnotEntry("ITMAF",".","Float","Thousand Genomes Allele frequency");
		AnnotEntry TAMR=new AnnotEntry("ITAMR",".","Float","Thousand Genomes AMR AF");
		AnnotEntry TASN=new AnnotEntry("ITASN",".","Float","Thousand Genomes ASN AF");
		AnnotEntry TAFR=new AnnotEntry("ITAFR",".","Float","Thousand Genomes AFR AF");
		AnnotEntry TEUR=new AnnotEntry("ITEUR",".","Float","Thousand Genomes EUR AF");
		AnnotEntry TNRB=new AnnotEntry("ITNRB",".","String","Thousand Genomes near-by alleles");
		
		ret.addEntry(TMAF);
		ret.addEntry(TAMR);
		ret.addEntry(TASN);
		ret.addEntry(TAFR);
		ret.addEntry(TEUR);
		ret.addEntry(TNRB);
		try{
		for (VCFEntry entry : inputData) {
			int pos=Integer.valueOf(entry.POS);
			// The window reaches two bases either side, clamped at 1: POS 100 gives 98-102, and
			// POS 1 gives 1-3.
			int start=pos-2;
			int stop=pos+2;
			if(start<1)start=1;
			String query=entry.CHROM+":"+start+"-"+stop;
			TabixReader.Iterator iter = tbxReader.query(query);
			if(iter==null){
				entry.addInfo(TNRB, "none");
				continue; //No 1000G result
			}
			String input = iter.next();
			ArrayList<String> nearbyAlleles=new ArrayList<String>();
			while (input != null) {
				String data[]=input.split("\t");
				HashMap<String, String> info=vcf.parseInfo(data[7]);
				// Every row must carry a VT key, because its value is compared without a null
				// check. Non-indel rows are skipped before any matching or neighbour collection.
				if(!(info.get("VT").equals("INDEL"))){
					input = iter.next();
					continue;
				}
				// The window also holds neighbouring rows, so the exact chromosome and position
				// are checked here along with the alleles. The position is compared as text
				// against String.valueOf(pos).
				if(vcf.checkAlt(data[4], entry.ALT) && data[3].equals(entry.REF) && data[0].equals(entry.CHROM) && data[1].equals(String.valueOf(pos))){
					
					if(info.containsKey("AF"))entry.addInfo(TMAF,info.get("AF"));
					if(info.containsKey("AMR_AF"))entry.addInfo(TAMR,info.get("AMR_AF"));
					if(info.containsKey("ASN_AF"))entry.addInfo(TASN,info.get("ASN_AF"));
					if(info.containsKey("AFR_AF"))entry.addInfo(TAFR,info.get("AFR_AF"));
					if(info.containsKey("EUR_AF"))entry.addInfo(TEUR,info.get("EUR_AF"));
				}
				// Rows at other positions become nearby alleles by dropping the shared first base:
				// REF "ATG" gives "-TG" and ALT "AC" gives "+C". Single-base alleles add nothing.
				if(!(data[1].equals(String.valueOf(pos))) && data[0].equals(entry.CHROM)){
					if(data[3].length()>1){
						nearbyAlleles.add("-"+data[3].substring(1));
					}
					if(data[4].length()>1){
						nearbyAlleles.add("+"+data[4].substring(1));
					}
				}
				input = iter.next();
			}
			
			// A window holding only same-position rows or single-base alleles still ends as
			// "none".
			if(nearbyAlleles!=null&&nearbyAlleles.size()>0){
				for(String allele : nearbyAlleles){
					entry.addInfo(TNRB, allele);
				}
			}else{
				entry.addInfo(TNRB, "none");
			}
		}
		}catch(IOException e){
			System.err.println("Cannot parse "+tbxFile);
			System.exit(150);
		}

		long endTime = System.currentTimeMillis();
		float seconds = (endTime - startTime)/1000F;
		System.out.println(getSourceName() +" took "+Float.toString(seconds)+" seconds.");
		return ret;
	}

	}
