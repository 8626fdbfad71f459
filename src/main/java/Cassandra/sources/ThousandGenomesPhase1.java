/*
 * Adds Thousand Genomes allele frequencies, overall and per population, to VCF entries. The
 * constructor finds the newest '1000Genomes' file in the SqlLite catalogue and opens it with a
 * TabixReader, exiting the process if either step fails. call() looks up each input entry at its
 * exact position and keeps only rows whose reference and alternate alleles match the entry. From
 * those rows it copies whichever AF fields the INFO column carries. setInput must be called before
 * call().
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

public class ThousandGenomesPhase1 extends AnnotationSource{
	public String version="1.0";
	public VCFFile inputData;
	private String tbxFile=null;
	private String DBMeta=null;
	private String DBDownload=null;
	private TabixReader tbxReader=null;
	/**
	 * This is static, so all instances share it; it supplies the allele check and the INFO parsing
	 * used in call().
	 */
	public static VcfUtils vcf=new VcfUtils();
	private SqlLite db=new SqlLite();

	public ThousandGenomesPhase1(){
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
		return "1000 Genomes Phase 1";
	}
	public String getMetaData(){
		return getSourceName() +".Description=" + this.DBMeta + ".Downloaded=" + this.DBDownload;
	}
	public void setInput(VCFFile input){
		inputData=input;
	}
	public AnnotResult call() {
		System.err.println("Starting "+getSourceName());
		long startTime = System.currentTimeMillis();
		AnnotResult ret= new AnnotResult(getSourceName(),getMetaData());
		AnnotEntry TMAF=new AnnotEntry("TMAF",".","Float","Thousand Genomes Allele frequency");
		AnnotEntry TAMR=new AnnotEntry("TAMR",".","Float","Thousand Genomes AMR AF");
		AnnotEntry TASN=new AnnotEntry("TASN",".","Float","Thousand Genomes ASN AF");
		AnnotEntry TAFR=new AnnotEntry("TAFR",".","Float","Thousand Genomes AFR AF");
		AnnotEntry TEUR=new AnnotEntry("TEUR",".","Float","Thousand Genomes EUR AF");
		
		ret.addEntry(TMAF);
		ret.addEntry(TAMR);
		ret.addEntry(TASN);
		ret.addEntry(TAFR);
		ret.addEntry(TEUR);
		try{
		for (VCFEntry entry : inputData) {
			// The query is a single-base region at POS. Longer reference alleles are still found
			// by position alone and are then filtered on REF below.
			String query=entry.CHROM+":"+entry.POS+"-"+entry.POS;
			TabixReader.Iterator iter = tbxReader.query(query);
			if(iter==null){
				continue; //No 1000G result
			}
			String input = iter.next();
			while (input != null) {
				String data[]=input.split("\t");
				//DOUBLE CHECK SNP information is correct
				if(data[3].equals(entry.REF) && vcf.checkAlt(data[4], entry.ALT)){
					HashMap<String, String> info=vcf.parseInfo(data[7]);
					// Each frequency is added only when its key is present, so a row lacking
					// ASN_AF leaves TASN unset for that entry.
					if(info.containsKey("AF"))entry.addInfo(TMAF,info.get("AF"));
					if(info.containsKey("AMR_AF"))entry.addInfo(TAMR,info.get("AMR_AF"));
					if(info.containsKey("ASN_AF"))entry.addInfo(TASN,info.get("ASN_AF"));
					if(info.containsKey("AFR_AF"))entry.addInfo(TAFR,info.get("AFR_AF"));
					if(info.containsKey("EUR_AF"))entry.addInfo(TEUR,info.get("EUR_AF"));
				}
				input = iter.next();
			}
		}
		}catch(IOException e){
			System.err.println("Cannot parse "+tbxFile);
			System.exit(150);
		}

		long endTime = System.currentTimeMillis();
		float seconds = (endTime - startTime)/1000F;
		System.out.println(getSourceName() +" -took "+Float.toString(seconds)+" seconds.");
		return ret;
	}

	}
