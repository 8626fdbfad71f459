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
 * Annotation source that copies HGMD INFO fields onto entries whose REF equals the row's REF and
 * whose ALT is accepted by VcfUtils.checkAlt.
 */
public class HgmdAll extends AnnotationSource {
    // PROGRAMMER is responsible for setting these values
    public String version = "1.5";

    //PROGRAM is resposible for setting these to defaults for safety reasons
    public VCFFile inputData;

    // GLOBAL VARIABLES
    private String  tbxFile = null;
    private String DBVersion = null;
    private String  DBMeta = null;
    private String  DBDownload = null;

    //Open a SqlLite object to query the DB with
    private SqlLite db = new SqlLite();
    /**
     * The field is static, so every HgmdAll instance shares one VcfUtils.
     */
    public static VcfUtils vcf =  new VcfUtils();
    private TabixReader tbxReader = null;

    /**
     * Returns default instance of the HGMD annotation source
     */
    public HgmdAll() {
        // The database name 'HGMD', the source name "Hgmd" and the class name HgmdAll all differ,
        // and each must stay as written. An empty result exits with 600, and an open failure exits
        // with 150.
        String sql = "Select meta, sources.url,  date, processedpath from Sources, files " +
                     " where sources.sourceid = files.sourceid and name = 'HGMD' order by date desc;";
        ArrayList<HashMap<String,String>> query = db.query(sql);
        if (query.isEmpty()){
            System.err.println("Cannot find source data from database using query " + sql);
            System.exit(600);
        }
        this.tbxFile = query.get(0).get("processedpath");
        this.DBMeta = query.get(0).get("meta");
        this.DBDownload = query.get(0).get("date");
        try {
            this.tbxReader = new TabixReader(tbxFile);
        } catch (Exception e) {
            System.err.println("Cannot open " + tbxFile);
            System.exit(150);
        }
    }

    /**
     * Return name of source
     * @return name of the annotation source
     */
    @Override
    public String getSourceName()
    {
        // This is not the class name, and this string is what appears in the results and the
        // metadata.
        return "Hgmd";
    }

    /**
     * Return any necessary metadata for program
     * @return metadata string
     */
    @Override
    public String getMetaData() {
        return ( this.getSourceName() + ".Database_version=" + this.DBVersion
                + ".Description=" + this.DBMeta + ".Downloaded=" + this.DBDownload );
    }

    /**
     * Takes a VCFFile object containing the split out MultiAllelic VCentry's
     * @param data
     */
    @Override
    public void setInput(VCFFile data) {
        this.inputData = data;
    }

    /**
     * performs the work.
     * @return AnnotResults object (to be added to result queue for printing)
     */
    @Override
    public AnnotResult call() {
        // initialize basic vars
        System.err.println("Starting " + this.getSourceName());
        long startTime = System.currentTimeMillis();
        AnnotResult ret = new AnnotResult (this.getSourceName(), this.getMetaData());

        //define annotations
        AnnotEntry HC = new AnnotEntry("HC", ".", "String", "HGMD variant class");
        AnnotEntry HD = new AnnotEntry("HD", ".", "String", "HGMD disease");
        AnnotEntry HG = new AnnotEntry("HG", ".", "String", "HGMD  Gene");
        AnnotEntry HM = new AnnotEntry("HM", ".", "String", "HGMD  mutant allele");
        AnnotEntry HDNA = new AnnotEntry("HDNA", ".", "String", "HGMD DNA annotation");
        AnnotEntry HPEP = new AnnotEntry("HPEP", ".", "String", "HGMD Protein annotation");
        ret.addEntry(HC);
        ret.addEntry(HD);
        ret.addEntry(HG);
        ret.addEntry(HM);
        ret.addEntry(HDNA);
        ret.addEntry(HPEP);

        // perform analysis, has check overlap function
        try {
            for (VCFEntry entry : this.inputData){
                // grab position /must be one-based
                String query = entry.CHROM + ":" + entry.POS + "-" + entry.POS;

               // create iterator over all features overlap current base.
                TabixReader.Iterator iter = tbxReader.query(query);
                if (iter == null){
                    continue;
                }

                String input = iter.next();
                while (input != null){
                    String[] data = input.split("\t");
                    // Rows are read as VCF records with REF at index 3, ALT at index 4 and INFO at
                    // index 7, so a row with fewer than eight fields throws
                    // ArrayIndexOutOfBoundsException. ALT matching is left to checkAlt rather than
                    // plain equality.
                    if(data[3].equals(entry.REF) &&  vcf.checkAlt( data[4], entry.ALT) ){
                        HashMap<String, String> info = vcf.parseInfo( data[7]);
                        // Each tag is added only when its key is present, so an entry can carry
                        // some HGMD tags and not others. The keys do not map to tags by name, for
                        // example PHEN goes to HD and MUT goes to HM.
                        if ( info.containsKey("CLASS")) entry.addInfo(HC, info.get("CLASS"));
                        if ( info.containsKey("MUT")) entry.addInfo(HM, info.get("MUT"));
                        if ( info.containsKey("GENE")) entry.addInfo(HG, info.get("GENE"));
                        if ( info.containsKey("DNA")) entry.addInfo(HDNA, info.get("DNA"));
                        if ( info.containsKey("PROT")) entry.addInfo(HPEP, info.get("PROT"));
                        if ( info.containsKey("PHEN")) entry.addInfo(HD, info.get("PHEN"));
                    }
                    input = iter.next();
                }

            }
        } catch (IOException e) {
            System.err.println("Cannot parse " + tbxFile);
            System.exit(150);
        }

        // print timing information to stdout
        long endTime = System.currentTimeMillis();
        float seconds = (endTime - startTime)/1000.0f;
        System.out.println(this.getSourceName() + " -took " + Float.toString(seconds) + " seconds.");
        return ret;
    }
}
