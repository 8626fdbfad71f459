/*
 * Runs every annotation source against one shared VCF file and then writes the annotated file. The
 * constructor builds three ordered batches of sources and stamps the version into the file
 * metadata, so it must run before run(). run() sends each batch in turn to one fixed-size thread
 * pool, and each batch finishes before the next one is submitted. For each result, in list order
 * on the calling thread, the source's metadata and new INFO tag ids are merged into the shared
 * VCFFile; then the file is saved.
 */
package Cassandra.tasks;

import Cassandra.annots.AnnotEntry;
import Cassandra.annots.AnnotResult;
import Cassandra.io.VCFFile;
import Cassandra.sources.ARIC;
import Cassandra.sources.AnnotationSource;
import Cassandra.sources.Annovar;
import Cassandra.sources.CgMaf;
import Cassandra.sources.DbNSFP;
import Cassandra.sources.DbSNP;
import Cassandra.sources.ESP;
import Cassandra.sources.Encode;
import Cassandra.sources.HgmdAll;
import Cassandra.sources.Mappability;
import Cassandra.sources.Pileup;
import Cassandra.sources.SelectAnnovarGeneName;
import Cassandra.sources.ThousandGenomesPhase1;
import Cassandra.sources.Uniprot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SNP {
  
  public VCFFile input;
  /**
   * Thread count for Executors.newFixedThreadPool, which throws IllegalArgumentException when it
   * is zero or below.
   */
  public int nproc=0;
  public String outputFile;
  public Boolean usePileup;
  public List<AnnotationSource> ToDo;
  public List<AnnotationSource> ToDo2;
  public List<AnnotationSource> ToDo3;
  
  public SNP(VCFFile input, int nproc, String outputFile, Boolean usePileup, String pileupFile, String version, String opt, String annovarPath, String annovarDb){
    this.input = input;
    this.nproc = nproc;
    this.outputFile = outputFile;
    this.usePileup = usePileup;
    this.ToDo = Arrays.asList(new AnnotationSource[]{new Pileup(),new Annovar("refGeneWithVer","hg19",opt,annovarPath,annovarDb),
        new Annovar("knownGene","hg19",opt,annovarPath,annovarDb),
        new Annovar("ensgene","hg19",opt,annovarPath,annovarDb),
        new Annovar("ensgene","GRCh37_MT",opt,annovarPath,annovarDb),
        new DbNSFP(),
        new HgmdAll(),
        new ThousandGenomesPhase1(),
        new DbSNP(),
        new ARIC(),
        new Mappability()
    });
    this.ToDo2 = Arrays.asList(new AnnotationSource[]{
        new CgMaf(),
        new ESP(),
        new Encode(),
        new SelectAnnovarGeneName()});
    this.ToDo3 = Arrays.asList(new AnnotationSource[]{new Uniprot()});
    // usePileup is unboxed here, so it must be non-null.
    if(usePileup){
      Pileup p = (Pileup) ToDo.get(0);
      p.setPileupFile(pileupFile);
    }
    // Added before any source metadata, so this line comes ahead of all ##META lines from the
    // sources.
    this.input.METADATA.add("##META='Cassandra_version="+version+"'");
    System.err.println("Running Cassandra version "+version);
  }
  
  public void run(){
    long absStartTime = System.currentTimeMillis();
    System.err.println("Running  Annotation");
    System.err.println("Creating "+this.nproc+" threads");
    // One pool serves all three batches.
    ExecutorService pool = Executors.newFixedThreadPool(this.nproc);
    executeAnnotationSources(this.ToDo,pool);
    executeAnnotationSources(this.ToDo2,pool);
    executeAnnotationSources(this.ToDo3,pool);
    // Reached only after every future of all three batches has been read, so no submitted task is
    // still pending here.
    pool.shutdownNow();
    System.err.println("Writing outputFile "+this.outputFile);
    long startTime = System.currentTimeMillis();
    this.input.saveVCF(this.outputFile,true);
    System.err.println("Finished Writing in "+((System.currentTimeMillis()-startTime)/1000f));
    System.err.println("Finished! annotating in "+((System.currentTimeMillis()-absStartTime)/1000f));
  }

  /**
   * Submits all sources, then blocks on the futures in submission order, so results merge in list
   * order whatever order the tasks finish in; the merging happens on the caller's thread only.
   */
  public void executeAnnotationSources(List<AnnotationSource> sources,ExecutorService pool ){
    List<Future<AnnotResult>> results = new ArrayList<Future<AnnotResult>>();
    // Submit all of the jobs to the pool
    for(AnnotationSource job : sources){
      // Each source must get the shared VCFFile before it is submitted.
      job.setInput(this.input);
      Future<AnnotResult> future = pool.submit(job);
      results.add(future);
    }
    try{
      // Loop through all of the futures to get the data
      for(Future<AnnotResult> future : results){
        // Lock up until done
        AnnotResult data = future.get();
        System.err.println("Getting Data from "+data.SOURCENAME);
        this.input.METADATA.add("##META='"+data.METADATA+"'");
        // Loop through the data
        for(AnnotEntry annotEntry : data){
          // INFORDER keeps ids in first-seen order; if two sources emit the same id, only the
          // first one's meta line is added, giving one INFO header line per id.
          if(!this.input.INFORDER.contains(annotEntry.id)){
            this.input.INFORDER.add(annotEntry.id);
            String meta = annotEntry.getVCFMetaInfo();
            if(meta!=null){this.input.INFOMETA.add(meta);}
          }else{
            System.err.println("You have a redundant tag that was consolidated ("+annotEntry.id+")");
          }
        }
        System.err.println("Finished Parsing "+data.SOURCENAME);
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
