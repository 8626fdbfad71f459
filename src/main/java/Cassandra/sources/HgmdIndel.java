/*
 * Annotates each variant of a VCF file with HGMD records from a tabix-indexed file whose path,
 * description and download date come from the newest HGMD row of a SQLite source table. The
 * constructor finds and opens that file, setInput must supply the variants before call runs, and
 * call then scans a five-base window around each variant. Records with the same chromosome and REF
 * and a matching ALT add their class, mutant allele, gene, DNA, protein and phenotype fields.
 * Records at another position in the window add their mutant allele as a nearby allele. A missing
 * source row ends the process with status 600, and a file that cannot be opened or read ends it
 * with 150.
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

/**
 * This class is a wrapper around the HGMD database at the Indel level
 * Input file(s) are built from the HGMD content
 */
public class HgmdIndel extends AnnotationSource {
	public String version="1.5";
	public VCFFile inputData;
	private String tbxFile=null;
	private String DBVersion=null;
	private String DBMeta=null;
	private String DBDownload=null;
	private SqlLite db=new SqlLite();
	public static VcfUtils vcf=new VcfUtils();
	private TabixReader tbxReader=null;
	
	public HgmdIndel(){
		// Rows are sorted newest date first, so get(0) below picks the most recent HGMD file.
		String sql="Select meta, sources.url,  date, processedpath from Sources, files " +
				" where sources.sourceid = files.sourceid and name = 'HGMD' order by date desc;";
		ArrayList<HashMap<String, String>> query=db.query(sql);
		if (query.isEmpty()){
			System.err.println("Cannot find source data from database using query "+sql);
			System.exit(600);
		}
		tbxFile=query.get(0).get("processedpath");
		DBMeta=query.get(0).get("meta");
		DBDownload=query.get(0).get("date");
		try {
			tbxReader=new TabixReader(tbxFile);
		} catch (Exception e) {
			System.err.println("Cannot open "+tbxFile);
			System.exit(150);
		} 
	}
	
	public String getSourceName(){
		return("HgmdIndel");
	}
	
	public String getMetaData(){
		return(getSourceName()+".Description="+DBMeta+".Downloaded="+DBDownload);
	}
	
	public void setInput(VCFFile  data){
		this.inputData=data;
	}
	
	public AnnotResult call(){
		System.err.println("Starting "+getSourceName());
		long startTime = System.currentTimeMillis();
		AnnotResult ret=new AnnotResult(getSourceName(), getMetaData());
		AnnotEntry HC=new AnnotEntry("IHVC",".","String","HGMD variant class");
		AnnotEntry HD=new AnnotEntry("IHD",".","String","HGMD disease");
		AnnotEntry HG=new AnnotEntry("IHG",".","String","HGMD  Gene");
		AnnotEntry HM=new AnnotEntry("IHM",".","String","HGMD  mutant allele");
		AnnotEntry HDNA=new AnnotEntry("IHDNA",".","String","HGMD DNA annotation");
		AnnotEntry HPEP=new AnnotEntry("IHPEP",".","String","HGMD Protein annotation");
		AnnotEntry HN=new AnnotEntry("IHN",".","String","Nearby Alleles");
		ret.addEntry(HC);
		ret.addEntry(HD);
		ret.addEntry(HN);
		ret.addEntry(HG);
		ret.addEntry(HM);
		ret.addEntry(HDNA);
		ret.addEntry(HPEP);
		String query="";
		try{
			for(VCFEntry entry:inputData){
				int pos=Integer.valueOf(entry.POS);
				// The window spans two bases either side of POS: POS 100 queries chr:98-102, while
				// POS 2 gives start 0, which is clamped to 1, querying chr:1-4.
				int start=pos-2;
				int stop=pos+2;
				if(start<1){
					start=1;
				}
				query=entry.CHROM+":"+start+"-"+stop;
				TabixReader.Iterator iter=tbxReader.query(query); // get the iterator
				if(iter==null){
					continue;
				}
				String input=iter.next();
				while(input!=null){
					String[] data=input.split("\t");
					// Column 7 holds the INFO field; it is parsed before the match test because
					// both the exact-match branch and the nearby branch read from it.
					HashMap<String, String> info=vcf.parseInfo(data[7]);
					if(data[0].equals(entry.CHROM)&&data[3].equals(entry.REF)&&vcf.checkAlt(data[4], entry.ALT)){
						if(info.containsKey("CLASS")){
							entry.addInfo(HC, info.get("CLASS"));
						}
						if(info.containsKey("MUT")){
							entry.addInfo(HM, info.get("MUT"));
						}
						if(info.containsKey("GENE")){
							entry.addInfo(HG, info.get("GENE"));
						}
						if(info.containsKey("DNA")){
							entry.addInfo(HDNA, info.get("DNA"));
						}
						if(info.containsKey("PROT")){
							entry.addInfo(HPEP, info.get("PROT"));
						}
						if(info.containsKey("PHEN")){
							entry.addInfo(HD, info.get("PHEN"));
						}
					}
					// Position is compared as text against POS, so a record at the variant's own
					// position never counts as nearby even if its allele differs, while every
					// other record in the window on that chromosome does.
					if(!data[1].equals(String.valueOf(pos))&&data[0].equals(entry.CHROM)){
						if(info.containsKey("MUT")){
							entry.addInfo(HN, info.get("MUT"));
						}
					}
					input=iter.next();
				}
			}				
		}
		catch (IOException e){
			System.err.println("Cannot parse "+tbxFile);
			System.exit(150);
		}
		long endTime = System.currentTimeMillis();
		float seconds=(endTime-startTime)/1000f;
		System.out.println(getSourceName()+" took "+Float.toString(seconds)+" seconds.");
		return(ret);
	}
}
