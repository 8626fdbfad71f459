/*
 * Builds and runs the annotation pipeline for a VCF file. The constructor creates every known
 * annotation source and picks the first-stage analyses from a comma-separated user list or a fixed
 * default list. It then queues a gene-name selection stage and a Uniprot stage after them. run
 * pushes the three stages through one fixed thread pool in order, and each stage finishes fully
 * before the next starts, so later sources see the INFO values added by earlier ones. After each
 * stage, the sources' header lines and INFO tags are merged into the shared VCFFile, which is
 * finally written to outputFile.
 */
package Cassandra.tasks;

import Cassandra.annots.AnnotEntry;
import Cassandra.annots.AnnotResult;
import Cassandra.io.VCFFile;
import Cassandra.sources.ARIC;
import Cassandra.sources.AnnotationSource;
import Cassandra.sources.Annovar;
import Cassandra.sources.CADD;
import Cassandra.sources.CgMaf;
import Cassandra.sources.Cosmic;
import Cassandra.sources.DBSCSNV;
import Cassandra.sources.DbNSFP;
import Cassandra.sources.DbSNP;
import Cassandra.sources.ENCDNA;
import Cassandra.sources.ENCSEG;
import Cassandra.sources.ENCTFBS;
import Cassandra.sources.ERBCTA;
import Cassandra.sources.ERBSEG;
import Cassandra.sources.ERBSUM;
import Cassandra.sources.ERBTFBS;
import Cassandra.sources.ESEIndel;
import Cassandra.sources.ESP;
import Cassandra.sources.Encode;
import Cassandra.sources.ExAc;
import Cassandra.sources.FANTOM_CAGE;
import Cassandra.sources.FANTOM_ENHANCER;
import Cassandra.sources.Funseq;
import Cassandra.sources.Funseq2;
import Cassandra.sources.GC;
import Cassandra.sources.GRASP;
import Cassandra.sources.HgmdAll;
import Cassandra.sources.Mappability;
import Cassandra.sources.OREGANNO;
import Cassandra.sources.Phastcons;
import Cassandra.sources.Phylop;
import Cassandra.sources.Pileup;
import Cassandra.sources.RegulomeDB;
import Cassandra.sources.SelectAnnovarGeneName;
import Cassandra.sources.SiPhy;
import Cassandra.sources.ThousandGenomesPhase1;
import Cassandra.sources.Uniprot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Annotate {
	public VCFFile input;
	/**
	 * Thread pool size; it must be at least 1, since newFixedThreadPool rejects zero or negative
	 * counts.
	 */
	public int nproc = 0;
	public String outputFile;
	public Boolean usePileup;
	public Boolean allTags;
	/**
	 * First stage: the analyses chosen by the user or the default list, optionally led by Pileup;
	 * all of them run concurrently.
	 */
	public ArrayList<AnnotationSource> ToDo1;
	/**
	 * Second and third stages, each holding a single source that runs only after the stage before
	 * it has finished.
	 */
	public ArrayList<AnnotationSource> ToDo2;
	public ArrayList<AnnotationSource> ToDo3;
	/**
	 * Lowercase analysis name mapped to its source instance; the keys are the names accepted in
	 * customAnals.
	 */
	HashMap<String,AnnotationSource> allAnalyses;
	
	/**
	 * Annotates input VCF file using supplied data sources
	 * @param input - input vcf
	 * @param nproc - number of allowed processors
	 * @param outputFile - Where the output VCF file will be written
	 * @param usePileup - True if the user wants to perform pileup analysis
	 * @param pileupFile - If usePileup is true, indicates the alignment file
	 * @param version - version of the software
	 * @param opt - Annovar option
	 * @param customAnals - the list of analyses selected by the user
	 * @param annovarPath - path to Annovar
	 * @param annovarDb - path to the Annovar database
	 * @param tags - passed to saveVCF when writing the output
	 */
	public Annotate(VCFFile input, int nproc, String outputFile, Boolean usePileup, String pileupFile, String version,
			String opt, String customAnals, String annovarPath, String annovarDb, Boolean tags){
		ToDo1 = new ArrayList<AnnotationSource>();
		ToDo2 = new ArrayList<AnnotationSource>();		ToDo3 = new ArrayList<AnnotationSource>();
		allAnalyses = new HashMap<String,AnnotationSource>();
		this.input = input;
		this.nproc = nproc;
		this.outputFile = outputFile;
		this.allTags = tags;
		ToDo2.add(new SelectAnnovarGeneName());
		ToDo3.add(new Uniprot());
		// Every source in the map is constructed here, whether or not it is later selected.
		allAnalyses.put("cadd", new CADD());
		allAnalyses.put("phylop", new Phylop());
		allAnalyses.put("phastcons", new Phastcons());
		allAnalyses.put("funseq1", new Funseq());
		allAnalyses.put("funseq2", new Funseq2());
		allAnalyses.put("refgenewithver", new Annovar("refGeneWithVer", "hg19", opt, annovarPath, annovarDb));
		allAnalyses.put("knowngene", new Annovar("knownGene", "hg19", opt, annovarPath, annovarDb));
		allAnalyses.put("ensembl", new Annovar("ensgene", "hg19", opt, annovarPath, annovarDb));
		allAnalyses.put("mt", new Annovar("ensgene", "GRCh37_MT", opt, annovarPath, annovarDb));
		allAnalyses.put("hgmd", new HgmdAll());
		allAnalyses.put("1000genomes", new ThousandGenomesPhase1());
		allAnalyses.put("dbsnp", new DbSNP());
		allAnalyses.put("dbnsfp", new DbNSFP());
		allAnalyses.put("mappability", new Mappability());
		allAnalyses.put("eseindel", new ESEIndel());
		allAnalyses.put("cgmaf", new CgMaf());
		allAnalyses.put("esp", new ESP());
		allAnalyses.put("encode", new Encode());
		allAnalyses.put("cosmiccoding", new Cosmic("CosmicCoding"));
		allAnalyses.put("cosmicnoncoding", new Cosmic("CosmicNonCoding"));
		allAnalyses.put("aric", new ARIC());
		allAnalyses.put("erbcta", new ERBCTA());
		allAnalyses.put("erbseg", new ERBSEG());
		allAnalyses.put("erbtfbs", new ERBTFBS());
		allAnalyses.put("dbscsnv", new DBSCSNV());
		allAnalyses.put("erbsum", new ERBSUM());
		allAnalyses.put("fantom_enhancer", new FANTOM_ENHANCER());
		allAnalyses.put("fantom_cage", new FANTOM_CAGE());
		allAnalyses.put("encseg", new ENCSEG());
		allAnalyses.put("encdna", new ENCDNA());
		allAnalyses.put("enctfbs", new ENCTFBS());
		allAnalyses.put("grasp", new GRASP());
		allAnalyses.put("oreganno", new OREGANNO());
		allAnalyses.put("regulomedb", new RegulomeDB());
		allAnalyses.put("siphy", new SiPhy());
		allAnalyses.put("exac", new ExAc());
		allAnalyses.put("gc", new GC());
		// With a custom list, refgenewithver and knowngene always run and come first. Listed names
		// are matched case-insensitively, and those two are not added a second time, but any other
		// name listed twice is queued twice. For example, 'CADD,knownGene' gives refgenewithver,
		// knowngene, cadd. Names are not trimmed, so a space after a comma makes the next name
		// unknown.
		if(customAnals != null){
			ToDo1.add(allAnalyses.get("refgenewithver"));
			ToDo1.add(allAnalyses.get("knowngene"));
			String[] array = customAnals.split(",");
			for(String anal : array){
				if(allAnalyses.get(anal.toLowerCase()) != null){
					System.out.println("Adding custom analysis " + anal);
					if(!(anal.equalsIgnoreCase("refgenewithver") || anal.equalsIgnoreCase("knowngene"))){
						ToDo1.add(allAnalyses.get(anal.toLowerCase()));
					}
				}else{
					// An unknown name stops the program with status 200 before any source runs.
					System.err.println("Analysis " + anal + " not found");
					System.exit(200);
				}
			}
		}else{
			// Without a custom list, every entry of the map runs, in this fixed order.
			String[] anals = new String[]{"refgenewithver","knowngene","ensembl","mt","cadd","phylop","phastcons",
				"funseq1","funseq2","hgmd","1000genomes","dbsnp","dbnsfp","mappability","eseindel","cgmaf",
				"esp","encode","cosmiccoding","cosmicnoncoding","aric","erbcta","erbseg","erbtfbs","dbscsnv","erbsum",
				"fantom_enhancer","fantom_cage","encseg","encdna","enctfbs","grasp","oreganno","regulomedb","siphy",
				"exac","gc"};
			for(String anal : anals){
				ToDo1.add(allAnalyses.get(anal));
			}

		}
		this.usePileup = usePileup;
		if(usePileup){
			// Inserting at index 0 puts Pileup first in submission order and first when results
			// are merged.
			ToDo1.add(0, new Pileup());
			Pileup p = (Pileup) ToDo1.get(0);
			p.setPileupFile(pileupFile);
		}
		// The version header line is added before any source's META line, so it comes first among
		// them.
		this.input.METADATA.add("##META='Cassandra_version=" + version +"'");
		System.err.println("Running Cassandra version " + version);
	}
	
	/**
	 * Runs Cassandra annotation
	 */
	public void run(){
		long absStartTime = System.currentTimeMillis();
		System.err.println("Running  Annotation");
		System.err.println("Creating " + Integer.toString(nproc) + " threads");
		ExecutorService pool = Executors.newFixedThreadPool(nproc);
		// Each call blocks until every future of its stage has returned, which is what enforces
		// the stage order.
		executeAnnotationSources(ToDo1, pool);
		executeAnnotationSources(ToDo2, pool);
		executeAnnotationSources(ToDo3, pool);
		// Every submitted task has completed by this point, so shutting down interrupts nothing
		// and only releases the pool threads.
		pool.shutdownNow();
		System.err.println("Writing outputFile " + this.outputFile);
		long startTime = System.currentTimeMillis();
		// allTags is passed straight to saveVCF as its tags flag.
		this.input.saveVCF(this.outputFile, allTags);
		System.err.println("Finished Writing in " + (System.currentTimeMillis()-startTime)/(1000.0f));
		System.err.println("Finished! annotating in " + (System.currentTimeMillis()-absStartTime)/(1000.0f));

	}
	
	/**
	 * Executes analyses
	 * @param sources - the set of sources to run
	 * @param pool - thread pool
	 */
	public void executeAnnotationSources(List<AnnotationSource> sources, ExecutorService pool){
		List<Future<AnnotResult>> results = new ArrayList<Future<AnnotResult>>();
		for(AnnotationSource job : sources){
			// All sources of a stage share the same VCFFile and run on it at the same time.
			job.setInput(this.input);
			Future<AnnotResult> future = pool.submit(job);
			results.add(future);
			
		}
		try{
			// Results are merged in submission order, not completion order, so header lines keep
			// the list order whichever thread finishes first.
			for(Future<AnnotResult> future : results){
				AnnotResult data = future.get();
				System.err.println("Getting Data from " + data.SOURCENAME);
				input.METADATA.add("##META='" + data.METADATA + "'");
				for(AnnotEntry annotEntry : data){
					// The first source to declare an INFO id keeps its header; a later source
					// using the same id only prints a message and adds no second header line.
					if(!input.INFORDER.contains(annotEntry.id)){
						input.INFORDER.add(annotEntry.id);
						String meta = annotEntry.getVCFMetaInfo();
						if(meta != null){
							input.INFOMETA.add(meta);
						}
					}else{
						System.err.println("You have a redundant tag that was consolidated (" + annotEntry.id + ")");
					}
				}
				System.err.println("Finished Parsing " + data.SOURCENAME);
			}
		}catch(InterruptedException e){
			// An interrupted wait, or any exception thrown inside a source's call, ends the whole
			// program with status 1.
			System.err.println("Testing Task was Interrupted");
			e.printStackTrace();
			System.exit(1);
		}catch(ExecutionException e){
			System.err.println("Testing Task couldn't Execute");
			e.printStackTrace();
			System.exit(1);
		}
	}
}
