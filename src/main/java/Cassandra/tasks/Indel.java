package Cassandra.tasks;

import Cassandra.annots.AnnotEntry;
import Cassandra.annots.AnnotResult;
import Cassandra.io.VCFFile;
import Cassandra.sources.ARIC;
import Cassandra.sources.AnnotationSource;
import Cassandra.sources.Annovar;
import Cassandra.sources.AnnovarIndel;
import Cassandra.sources.DbSNPIndel;
import Cassandra.sources.ESEIndel;
import Cassandra.sources.HgmdIndel;
import Cassandra.sources.PileupIndel;
import Cassandra.sources.SelectAnnovarGeneNameIndel;
import Cassandra.sources.ThousandGenomesPhase1Indel;
import Cassandra.sources.UniprotIndel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 
 * Makes calls to the annotation sources and adds the meta information to the VCF file
 *
 */
public class Indel {
	public VCFFile input;
	public int nproc = 0;
	public String outputFile;
	public String dbType;
	public String metaFile;
	public Boolean usePileup;
	public List<AnnotationSource> ToDo;
	public List<AnnotationSource> ToDo2;
	public List<AnnotationSource> ToDo3;
	
	/**
	 * Annotates input VCF file using supplied data sources
	 * @param input - input vcf
	 * @param nproc - number of allowed processors
	 * @param outputFile - Where the output VCF file will be written
	 * @param usePileup - True if the user wants to perform pileup analysis
	 * @param pileupFile - If usePileup is true, indicates the alignment file
	 * @param version - version of the software
	 * @param annovarOpt - Option passed to Annovar
	 * @param annovarPath - path to Annovar
	 * @param annovarDb - path to the Annovar database
	 */
	public Indel(VCFFile input, int nproc, String outputFile, Boolean usePileup, String pileupFile, String version,
			String annovarOpt, String annovarPath, String annovarDb){

		this.input = input;
		this.nproc = nproc;
		this.outputFile = outputFile;
		this.usePileup = usePileup;
		ToDo = Arrays.asList(new AnnotationSource[] {
			new PileupIndel(), new AnnovarIndel("refGeneWithVer", "hg19", annovarOpt, annovarPath, annovarDb),
			new AnnovarIndel("knownGene","hg19", annovarOpt, annovarPath, annovarDb),
			new AnnovarIndel("ensgene","hg19", annovarOpt, annovarPath, annovarDb),
			new Annovar("ensgene","GRCh37_MT", annovarOpt, annovarPath, annovarDb),new ESEIndel(),
			new HgmdIndel(), new DbSNPIndel(), new ARIC(), new ThousandGenomesPhase1Indel()});
			// Stage 2 runs only after every stage-1 source has finished.
			ToDo2 = Arrays.asList(new AnnotationSource[] {
					new SelectAnnovarGeneNameIndel()});

			// Stage 3 runs last. UniprotIndel reads the IGN info.
			ToDo3 = Arrays.asList(new AnnotationSource[] {
				new UniprotIndel()
			});
		if(usePileup){
			PileupIndel p = (PileupIndel) ToDo.get(0);
			p.setPileupFile(pileupFile);
		}		
		// Added before any source's META line, so the version line comes first among them.
		this.input.METADATA.add("##META='Cassandra_version=" + version +"'");
		System.err.println("Running Cassandra version " + version);
	}
	/**
	 * Runs Cassandra Indel annotation
	 */
	public void run(){
		long absStartTime = System.currentTimeMillis();
		System.err.println("Running Indel Annotation");
		System.err.println("Creating " + Integer.toString(nproc) + " threads");
		// newFixedThreadPool rejects a size below 1, so nproc must be at least 1.
		ExecutorService pool = Executors.newFixedThreadPool(nproc);
		executeAnnotationSources(this.ToDo, pool);
		executeAnnotationSources(this.ToDo2, pool);
		executeAnnotationSources(this.ToDo3, pool);
		// All futures were awaited inside executeAnnotationSources, so nothing is left running.
		pool.shutdownNow();
		System.err.println("Writing outputFile " + this.outputFile);
		long startTime = System.currentTimeMillis();
		// Always called with true here, unlike Annotate, which passes the caller's choice.
		this.input.saveVCF(this.outputFile, true);
		System.err.println("Finished Writing in " + (System.currentTimeMillis()-startTime)/(1000.0f));
		System.err.println("Finished! Indel in " + (System.currentTimeMillis()-absStartTime)/(1000.0f));

	}
	
	/**
	 * Executes analyses
	 * @param sources - the set of sources to run
	 * @param pool - thread pool
	 */
	public void executeAnnotationSources(List<AnnotationSource> sources, ExecutorService pool){
		// All jobs are submitted first and then awaited in list order. Header order therefore
		// follows the list, not finishing order.
		List<Future<AnnotResult>> results = new ArrayList<Future<AnnotResult>>();
		for(AnnotationSource job : sources){
			// Every job receives the same VCFFile instance.
			job.setInput(this.input);
			Future<AnnotResult> future = pool.submit(job);
			results.add(future);
			
		}
		try{
			for(Future<AnnotResult> future : results){
				AnnotResult data = future.get();
				System.err.println("Getting Data from " + data.SOURCENAME);
				input.METADATA.add("##META='" + data.METADATA + "'");
				for(AnnotEntry annotEntry : data){
					// The first source to declare an id keeps it. Later duplicates are only
					// logged.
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
