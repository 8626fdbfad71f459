/*
 * Annotates the records of an input VCF with population and quality values from the ExAC release
 * listed in a database. The constructor reads the newest ExAC row through SqlLite and opens that
 * row's tabix-indexed file. setInput must be called before call(), because call() iterates
 * inputData directly. call() registers one output definition per copied field in an AnnotResult,
 * then looks up each input record's position in the tabix file, keeps only records whose REF and
 * ALT match, and copies selected INFO keys onto the input record under EX_-prefixed names. A
 * failed lookup, open or read ends the process with an exit status rather than throwing.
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
 * Holds the tabix reader and database details that the constructor fills once and that every later
 * call() reuses; call() writes its results straight into the VCFEntry objects of the supplied
 * VCFFile.
 */
public class ExAc extends AnnotationSource {
    public String version = "1.5";
    /**
     * The only source of records for call(); it stays null until setInput runs, so call() must not
     * be invoked before it.
     */
    public VCFFile inputData;
    /**
     * Path read from the processedpath column of the newest ExAC row; the constructor opens it,
     * and both exit paths print it in their error messages.
     */
    private String tbxFile = null; // work file
    private String DBVersion = null; // db version
    /**
     * Filled from the meta column and placed into the Description part of getMetaData().
     */
    private String DBMeta = null; // db metadata
    /**
     * Filled from the date column of the same row; that column also decides which row counts as
     * newest.
     */
    private String DBDownload = null; // db download date
    /**
     * Each ExAc instance creates its own SqlLite helper, and only the constructor queries it.
     */
    private SqlLite db = new SqlLite();
    /**
     * Static and shared by all instances; call() uses it to compare ALT alleles and to split the
     * INFO column into key/value pairs.
     */
    public static VcfUtils vcf = new VcfUtils();
    /**
     * Opened once in the constructor and reused for every per-record query in call(), so a single
     * instance serves the whole input.
     */
    private  TabixReader tbxReader = null;

    /**
     * Looks up the ExAC source and opens its file before any annotation can run; both failure
     * cases call System.exit, so a constructed ExAc always has a non-null tbxReader.
     */
    public ExAc() {
        // Get latest ExAC database info
        String sql = "Select meta, sources.url,  date, processedpath from Sources, files  where sources.sourceid = files.sourceid and name = 'exac' order by date desc;";
        // Joins Sources to files on sourceid, keeps rows named 'exac' and sorts them by date
        // descending, so row 0 is the file with the latest date.
        ArrayList<HashMap<String, String>> query = db.query(sql);
        // An empty result ends the process with status 600; this check is what keeps the get(0)
        // calls below from failing on an empty list.
        if (query.isEmpty()) {
            System.err.println("Cannot find source data from database using query " + sql);
            System.exit(600);
        }

        // Parse query results
        tbxFile = query.get(0).get("processedpath");
        // Only row 0 is read, and any older rows are ignored; tbxFile, DBMeta and DBDownload all
        // come from that same row, so they describe one file.
        DBMeta = query.get(0).get("meta");
        DBDownload = query.get(0).get("date");

        try {
            // If the file cannot be opened, the process exits with status 150. call() uses the
            // same status for read failures, so the exit code alone does not tell which stage
            // failed.
            tbxReader = new TabixReader(tbxFile);
        } catch (Exception e) {
            // Cannot open tabix file
            System.err.println("Cannot open " + tbxFile);
            System.exit(150);
        }
    }


    @Override
    public String getSourceName() {
        // Serves both as the label in the progress messages and as the first component of
        // getMetaData().
        return "ExAC";
    }

    @Override
    public String getMetaData() {
        // Joins the parts with dots and applies no escaping. For example, meta "m" and date "d"
        // give "ExAC.Database_version=" + DBVersion + ".Description=m.Downloaded=d", so a dot
        // inside meta cannot be told apart from a separator.
        return getSourceName()+".Database_version="+DBVersion+".Description="+DBMeta+".Downloaded="+DBDownload;
    }

    @Override
    public void setInput(VCFFile data) {
        // Stores the reference itself. call() then adds INFO values to these same VCFEntry
        // objects, so the caller sees the annotations through its own VCFFile.
        inputData = data;
    }

    /**
     * Runs the whole annotation synchronously and returns only the field definitions plus
     * metadata. The per-variant values live on the input records, not in the returned AnnotResult.
     */
    @Override
    public AnnotResult call() {
        // The start message goes to stderr, while the timing line at the end goes to stdout.
        System.err.println("Starting " + getSourceName());

        // Timing
        long startTime = System.currentTimeMillis();

        // Built with the same name and metadata string that getMetaData() reports, so the result
        // is labelled with the database row chosen in the constructor.
        AnnotResult ret = new AnnotResult(getSourceName(), getMetaData());

        // Define AnnotEntry fields
        AnnotEntry exAc = new AnnotEntry("EX_AC", ".", "Integer", "ExAC Allele count in genotypes.");
        // Each definition pairs an EX_ output key with a type string and a description. The same
        // object is later passed to addInfo, which keeps each copied value tied to its declared
        // definition.
        AnnotEntry exAfr = new AnnotEntry("EX_AFR", ".", "Integer", "ExAC African/African American Allele Counts");
        AnnotEntry exAmr = new AnnotEntry("EX_AMR", ".", "Integer", "ExAC American Allele Counts");
        AnnotEntry exAdj = new AnnotEntry("EX_ADJ", ".", "Integer", "ExAC Adjusted Allele Counts");
        AnnotEntry exEas = new AnnotEntry("EX_EAS", ".", "Integer", "ExAC East Asian Allele Counts");
        AnnotEntry exFin = new AnnotEntry("EX_FIN", ".", "Integer", "ExAC Finnish Allele Counts");
        AnnotEntry exHemi = new AnnotEntry("EX_HEMI", ".", "Integer", "ExAC Adjusted Hemizygous Counts");
        AnnotEntry exHet = new AnnotEntry("EX_HET", ".", "Integer", "ExAC Adjusted Heterozygous Counts");
        AnnotEntry exHom = new AnnotEntry("EX_HOM", ".", "Integer", "ExAC Adjusted Homozygous Counts");
        AnnotEntry exNfe = new AnnotEntry("EX_NFE", ".", "Integer", "ExAC Non-Finnish European Allele Counts");
        AnnotEntry exOth = new AnnotEntry("EX_OTH", ".", "Integer", "ExAC Other Allele Counts");
        AnnotEntry exSas = new AnnotEntry("EX_SAS", ".", "Integer", "ExAC South Asian Allele Counts");
        // AF is declared Float while the counts around it are Integer, and the type strings are
        // passed on to AnnotEntry unchanged.
        AnnotEntry exAf = new AnnotEntry("EX_AF", ".", "Float", "ExAC Allele Frequency, for each ALT allele, in the same order as listed");
        AnnotEntry exAn = new AnnotEntry("EX_AN", ".", "Integer", "ExAC Total number of alleles in called genotypes");
        AnnotEntry exAfrc= new AnnotEntry("EX_AFRC", ".", "Integer", "ExAC African/African American Chromosome Count");
        AnnotEntry exAmrc= new AnnotEntry("EX_AMRC", ".", "Integer", "ExAC American Chromosome Count");
        AnnotEntry exAdjc= new AnnotEntry("EX_ADJC", ".", "Integer", "ExAC Adjusted Chromosome Count");
        AnnotEntry exEasc= new AnnotEntry("EX_EASC", ".", "Integer", "ExAC East Asian Chromosome Count");
        AnnotEntry exFinc= new AnnotEntry("EX_FINC", ".", "Integer", "ExAC Finnish Chromosome Count");
        AnnotEntry exNfec= new AnnotEntry("EX_NFEC", ".", "Integer", "ExAC Non-Finnish European Chromosome Count");
        AnnotEntry exOthc = new AnnotEntry("EX_OTHC", ".", "Integer", "ExAC Other Chromosome Count");
        AnnotEntry exSasc = new AnnotEntry("EX_SASC", ".", "Integer", "ExAC South Asian Chromosome Count");
        AnnotEntry exZ = new AnnotEntry("EX_Z", ".", "Float", "ExAC Z-score from Wilcoxon rank sum test of Alt Vs. Ref base qualities");
        AnnotEntry exCc = new AnnotEntry("EX_CC", ".", "Integer", "ExAC Number of called chromosomes");
        AnnotEntry exZc = new AnnotEntry("EX_ZC", ".", "Float", "ExAC Z-score From Wilcoxon rank sum test of Alt vs. Ref number of hard clipped bases");
        AnnotEntry exAdp = new AnnotEntry("EX_ADP", ".", "Integer", "ExAC Approximate read depth; some reads may have been filtered");
        AnnotEntry exDs = new AnnotEntry("EX_DS", ".", "Integer", "ExAC Were any of the samples downsampled?");
        AnnotEntry exEnd = new AnnotEntry("EX_END", ".", "Integer", "ExAC Stop position of the interval");
        AnnotEntry exSb = new AnnotEntry("EX_SB", ".", "Float", "ExAC Phred-scaled p-value using Fisher's exact test to detect strand bias");
        AnnotEntry exMgq = new AnnotEntry("EX_MGQ", ".", "Float", "ExAC Mean of all GQ values");
        AnnotEntry exSdgq = new AnnotEntry("EX_SDGQ", ".", "Float", "ExAC Standard deviation of all GQ values");
        AnnotEntry exPhw = new AnnotEntry("EX_PHW", ".", "Float", "ExAC P value from test of Hardy Weinberg Equilibrium");
        AnnotEntry exHaplotypeScore = new AnnotEntry("EX_HaplotypeScore", ".", "Float", "ExAC Consistency of the site with at most two segregating haplotypes");
        AnnotEntry exHemAfr = new AnnotEntry("EX_HEM_AFR", ".", "Integer", "ExAC African/African American Hemizygous Counts");
        AnnotEntry exHemAmr = new AnnotEntry("EX_HEM_AMR", ".", "Integer", "ExAC American Hemizygous Counts");
        AnnotEntry exHemEas = new AnnotEntry("EX_HEM_EAS", ".", "Integer", "ExAC East Asian Hemizygous Counts");
        AnnotEntry exHemFin = new AnnotEntry("EX_HEM_FIN", ".", "Integer", "ExAC Finnish Hemizygous Counts");
        AnnotEntry exHemNfe = new AnnotEntry("EX_HEM_NFE", ".", "Integer", "ExAC Non-Finnish European Hemizygous Counts");
        AnnotEntry exHemOth = new AnnotEntry("EX_HEM_OTH", ".", "Integer", "ExAC Other Hemizygous Counts");
        AnnotEntry exHemSas = new AnnotEntry("EX_HEM_SAS", ".", "Integer", "ExAC South Asian Hemizygous Counts");
        AnnotEntry exHetAfr = new AnnotEntry("EX_HET_AFR", ".", "Integer", "ExAC African/African American Heterozygous Counts");
        AnnotEntry exHetAmr = new AnnotEntry("EX_HET_AMR", ".", "Integer", "ExAC American Heterozygous Counts");
        AnnotEntry exHetEas = new AnnotEntry("EX_HET_EAS", ".", "Integer", "ExAC East Asian Heterozygous Counts");
        AnnotEntry exHetFin = new AnnotEntry("EX_HET_FIN", ".", "Integer", "ExAC Finnish Heterozygous Counts");
        AnnotEntry exHetNfe = new AnnotEntry("EX_HET_NFE", ".", "Integer", "ExAC Non-Finnish European Heterozygous Counts");
        AnnotEntry exHetOth = new AnnotEntry("EX_HET_OTH", ".", "Integer", "ExAC Other Heterozygous Counts");
        AnnotEntry exHetSas = new AnnotEntry("EX_HET_SAS", ".", "Integer", "ExAC South Asian Heterozygous Counts");
        AnnotEntry exHomAfr = new AnnotEntry("EX_HOM_AFR", ".", "Integer", "ExAC African/African American Homozygous Counts");
        AnnotEntry exHomAmr = new AnnotEntry("EX_HOM_AMR", ".", "Integer", "ExAC American Homozygous Counts");
        AnnotEntry exHomEas = new AnnotEntry("EX_HOM_EAS", ".", "Integer", "ExAC East Asian Homozygous Counts");
        AnnotEntry exHomFin = new AnnotEntry("EX_HOM_FIN", ".", "Integer", "ExAC Finnish Homozygous Counts");
        AnnotEntry exHomNfe = new AnnotEntry("EX_HOM_NFE", ".", "Integer", "ExAC Non-Finnish European Homozygous Counts");
        AnnotEntry exHomOth = new AnnotEntry("EX_HOM_OTH", ".", "Integer", "ExAC Other Homozygous Counts");
        AnnotEntry exHomSas = new AnnotEntry("EX_HOM_SAS", ".", "Integer", "ExAC South Asian Homozygous Counts");
        AnnotEntry exInbreedingCoeff = new AnnotEntry("EX_InbreedingCoeff", ".", "Float", "ExAC Inbreeding coefficient as estimated from the genotype likelihoods per-sample when compared against the Hardy-Weinberg expectation");
        AnnotEntry exMleac = new AnnotEntry("EX_MLEAC", ".", "Integer", "ExAC Maximum likelihood expectation (MLE) for the allele counts (not necessarily the same as the AC), for each ALT allele, in the same order as listed");
        AnnotEntry exMleaf = new AnnotEntry("EX_MLEAF", ".", "Float", "ExAC Maximum likelihood expectation (MLE) for the allele frequency (not necessarily the same as the AF), for each ALT allele, in the same order as listed");
        AnnotEntry exMq = new AnnotEntry("EX_MQ", ".", "Float", "ExAC RMS Mapping Quality");
        AnnotEntry exMq0 = new AnnotEntry("EX_MQ0", ".", "Integer", "ExAC Total Mapping Quality Zero Reads");
        AnnotEntry exMqRankSum = new AnnotEntry("EX_MQRankSum", ".", "Float", "ExAC Z-score From Wilcoxon rank sum test of Alt vs. Ref read mapping qualities");
        AnnotEntry exNcc = new AnnotEntry("EX_NCC", ".", "Integer", "ExAC Number of no-called samples");
        // The two training-site entries differ from the rest: "0" is passed instead of "." as the
        // second argument, and "Flag" is used as the type.
        AnnotEntry exNegativeTrainSite =  new AnnotEntry("EX_NEGATIVE_TRAIN_SITE", "0", "Flag", "ExAC This variant was used to build the negative training set of bad variants");
        AnnotEntry exPositiveTrainSite =  new AnnotEntry("EX_POSITIVE_TRAIN_SITE", "0", "Flag", "ExAC This variant was used to build the positive training set of good variants");
        AnnotEntry exQd = new AnnotEntry("EX_QD", ".", "Float", "ExAC Variant Confidence/Quality by Depth");
        AnnotEntry exReadPosRankSum = new AnnotEntry("EX_ReadPosRankSum", ".", "Float", "ExAC Z-score from Wilcoxon rank sum test of Alt vs. Ref read position bias");
        AnnotEntry exVqslod = new AnnotEntry("EX_VQSLOD", ".", "Float", "ExAC Log odds ratio of being a true variant versus being false under the trained gaussian mixture model");
        // EX_culprit is the only definition with type "String".
        AnnotEntry exCulprit = new AnnotEntry("EX_culprit", ".", "String", "ExAC The annotation which was the worst performing in the Gaussian mixture model, likely the reason why the variant was filtered out");

        //Add all entries to result
        ret.addEntry(exAc);
        // Every definition is registered here whether or not any input record later receives a
        // value for it, so the result always lists the full field set.
        ret.addEntry(exAfr);
        ret.addEntry(exAmr);
        ret.addEntry(exAdj);
        ret.addEntry(exEas);
        ret.addEntry(exFin);
        ret.addEntry(exHemi);
        ret.addEntry(exHet);
        ret.addEntry(exHom);
        ret.addEntry(exNfe);
        ret.addEntry(exOth);
        ret.addEntry(exSas);
        ret.addEntry(exAf);
        ret.addEntry(exAn);
        ret.addEntry(exAfrc);
        ret.addEntry(exAmrc);
        ret.addEntry(exAdjc);
        ret.addEntry(exEasc);
        ret.addEntry(exFinc);
        ret.addEntry(exNfec);
        ret.addEntry(exOthc);
        ret.addEntry(exSasc);
        ret.addEntry(exZ);
        ret.addEntry(exCc);
        ret.addEntry(exZc);
        ret.addEntry(exAdp);
        ret.addEntry(exDs);
        ret.addEntry(exEnd);
        ret.addEntry(exSb);
        ret.addEntry(exMgq);
        ret.addEntry(exSdgq);
        ret.addEntry(exPhw);
        ret.addEntry(exHaplotypeScore);
        ret.addEntry(exHemAfr);
        ret.addEntry(exHemAmr);
        ret.addEntry(exHemEas);
        ret.addEntry(exHemFin);
        ret.addEntry(exHemNfe);
        ret.addEntry(exHemOth);
        ret.addEntry(exHemSas);
        ret.addEntry(exHetAfr);
        ret.addEntry(exHetAmr);
        ret.addEntry(exHetEas);
        ret.addEntry(exHetFin);
        ret.addEntry(exHetNfe);
        ret.addEntry(exHetOth);
        ret.addEntry(exHetSas);
        ret.addEntry(exHomAfr);
        ret.addEntry(exHomAmr);
        ret.addEntry(exHomEas);
        ret.addEntry(exHomFin);
        ret.addEntry(exHomNfe);
        ret.addEntry(exHomOth);
        ret.addEntry(exHomSas);
        ret.addEntry(exInbreedingCoeff);
        ret.addEntry(exMleac);
        ret.addEntry(exMleaf);
        ret.addEntry(exMq);
        ret.addEntry(exMq0);
        ret.addEntry(exMqRankSum);
        ret.addEntry(exNcc);
        ret.addEntry(exNegativeTrainSite);
        ret.addEntry(exPositiveTrainSite);
        ret.addEntry(exQd);
        ret.addEntry(exReadPosRankSum);
        ret.addEntry(exVqslod);
        ret.addEntry(exCulprit);


        // Only IOException from the tabix reads is caught here; it is turned into exit status 150
        // with the file path printed.
        try {
            // looping through each query of unique chromosome locations
            for (VCFEntry entry : inputData) {
                // Builds a region covering a single position. For example, CHROM "1" and POS 12345
                // give "1:12345-12345".
                String query = entry.CHROM + ":" + entry.POS + "-" +entry.POS;
                TabixReader.Iterator iter = tbxReader.query(query); // look up entry in tabix file
                // A null iterator means the query produced nothing to read, and the record is left
                // without any EX_ values.
                if (iter == null) continue; // entry does not exist in tabix file

                String input; // single entry in tabix file being processed
                // gets each entry of search query
                while ((input = iter.next()) != null) {
                    // Splits the tabix line on tabs. Indexes 3, 4 and 7 are read as REF, ALT and
                    // INFO, which follows the standard VCF column order CHROM, POS, ID, REF, ALT,
                    // QUAL, FILTER, INFO. A record is copied only if its REF string equals the
                    // input REF exactly and vcf.checkAlt accepts its ALT against the input ALT.
                    // Lines that fail either test are skipped, and the loop continues with the
                    // next line at the same position.
                    String[] data = input.split("\t");

                    // Verify REF value
                    if (data[3].equals(entry.REF) ) { // Checks ref from input file against ref from tabix entry
                        // Verify ALT value
                        if (! vcf.checkAlt(data[4], entry.ALT)) continue; // entries do not match

                        // If reached this point, entry matches entry in input file
                        // Parse INFO tags
                        HashMap<String, String> info = vcf.parseInfo(data[7]);

                        // Add entries to inputVCF
                        if (info.containsKey("AC")) entry.addInfo(exAc,info.get("AC"));
                        // Copies each ExAC INFO key that is present onto the record under its EX_
                        // definition, and a missing key leaves that field unset. The mapping is
                        // not a plain prefix rule: for example, AN_AFR goes to EX_AFRC, DP to
                        // EX_ADP, FS to EX_SB, CCC to EX_CC and BaseQRankSum to EX_Z. A new field
                        // therefore needs its own definition, its own addEntry and its own line
                        // here. If more than one tabix line at a position matches, addInfo is
                        // called again with the same definitions.
                        if (info.containsKey("AC_AFR")) entry.addInfo(exAfr,info.get("AC_AFR"));
                        if (info.containsKey("AC_AMR")) entry.addInfo(exAmr,info.get("AC_AMR"));
                        if (info.containsKey("AC_Adj")) entry.addInfo(exAdj,info.get("AC_Adj"));
                        if (info.containsKey("AC_EAS")) entry.addInfo(exEas,info.get("AC_EAS"));
                        if (info.containsKey("AC_FIN")) entry.addInfo(exFin,info.get("AC_FIN"));
                        if (info.containsKey("AC_Hemi")) entry.addInfo(exHemi,info.get("AC_Hemi"));
                        if (info.containsKey("AC_Het")) entry.addInfo(exHet,info.get("AC_Het"));
                        if (info.containsKey("AC_Hom")) entry.addInfo(exHom,info.get("AC_Hom"));
                        if (info.containsKey("AC_NFE")) entry.addInfo(exNfe,info.get("AC_NFE"));
                        if (info.containsKey("AC_OTH")) entry.addInfo(exOth,info.get("AC_OTH"));
                        if (info.containsKey("AC_SAS")) entry.addInfo(exSas,info.get("AC_SAS"));
                        if (info.containsKey("AF")) entry.addInfo(exAf,info.get("AF"));
                        if (info.containsKey("AN")) entry.addInfo(exAn,info.get("AN"));
                        if (info.containsKey("AN_AFR")) entry.addInfo(exAfrc,info.get("AN_AFR"));
                        if (info.containsKey("AN_AMR")) entry.addInfo(exAmrc,info.get("AN_AMR"));
                        if (info.containsKey("AN_Adj")) entry.addInfo(exAdjc,info.get("AN_Adj"));
                        if (info.containsKey("AN_EAS")) entry.addInfo(exEasc,info.get("AN_EAS"));
                        if (info.containsKey("AN_FIN")) entry.addInfo(exFinc,info.get("AN_FIN"));
                        if (info.containsKey("AN_NFE")) entry.addInfo(exNfec,info.get("AN_NFE"));
                        if (info.containsKey("AN_OTH")) entry.addInfo(exOthc,info.get("AN_OTH"));
                        if (info.containsKey("AN_SAS")) entry.addInfo(exSasc,info.get("AN_SAS"));
                        // BaseQRankSum and ClippingRankSum feed EX_Z and EX_ZC; their names do not
                        // follow the key-derived pattern, so check this table before renaming
                        // either definition.
                        if (info.containsKey("BaseQRankSum")) entry.addInfo(exZ,info.get("BaseQRankSum"));
                        if (info.containsKey("CCC")) entry.addInfo(exCc,info.get("CCC"));
                        if (info.containsKey("ClippingRankSum")) entry.addInfo(exZc,info.get("ClippingRankSum"));
                        if (info.containsKey("DP")) entry.addInfo(exAdp,info.get("DP"));
                        if (info.containsKey("DS")) entry.addInfo(exDs,info.get("DS"));
                        if (info.containsKey("END")) entry.addInfo(exEnd,info.get("END"));
                        if (info.containsKey("FS")) entry.addInfo(exSb,info.get("FS"));
                        if (info.containsKey("GQ_MEAN")) entry.addInfo(exMgq,info.get("GQ_MEAN"));
                        if (info.containsKey("GQ_STDDEV")) entry.addInfo(exSdgq,info.get("GQ_STDDEV"));
                        if (info.containsKey("HWP")) entry.addInfo(exPhw,info.get("HWP"));
                        if (info.containsKey("HaplotypeScore")) entry.addInfo(exHaplotypeScore,info.get("HaplotypeScore"));
                        // The per-population Hemi_, Het_ and Hom_ keys map one-to-one onto
                        // EX_HEM_, EX_HET_ and EX_HOM_ definitions, covering the same seven
                        // population suffixes in the same order.
                        if (info.containsKey("Hemi_AFR")) entry.addInfo(exHemAfr,info.get("Hemi_AFR"));
                        if (info.containsKey("Hemi_AMR")) entry.addInfo(exHemAmr,info.get("Hemi_AMR"));
                        if (info.containsKey("Hemi_EAS")) entry.addInfo(exHemEas,info.get("Hemi_EAS"));
                        if (info.containsKey("Hemi_FIN")) entry.addInfo(exHemFin,info.get("Hemi_FIN"));
                        if (info.containsKey("Hemi_NFE")) entry.addInfo(exHemNfe,info.get("Hemi_NFE"));
                        if (info.containsKey("Hemi_OTH")) entry.addInfo(exHemOth,info.get("Hemi_OTH"));
                        if (info.containsKey("Hemi_SAS")) entry.addInfo(exHemSas,info.get("Hemi_SAS"));
                        if (info.containsKey("Het_AFR")) entry.addInfo(exHetAfr,info.get("Het_AFR"));
                        if (info.containsKey("Het_AMR")) entry.addInfo(exHetAmr,info.get("Het_AMR"));
                        if (info.containsKey("Het_EAS")) entry.addInfo(exHetEas,info.get("Het_EAS"));
                        if (info.containsKey("Het_FIN")) entry.addInfo(exHetFin,info.get("Het_FIN"));
                        if (info.containsKey("Het_NFE")) entry.addInfo(exHetNfe,info.get("Het_NFE"));
                        if (info.containsKey("Het_OTH")) entry.addInfo(exHetOth,info.get("Het_OTH"));
                        if (info.containsKey("Het_SAS")) entry.addInfo(exHetSas,info.get("Het_SAS"));
                        if (info.containsKey("Hom_AFR")) entry.addInfo(exHomAfr,info.get("Hom_AFR"));
                        if (info.containsKey("Hom_AMR")) entry.addInfo(exHomAmr,info.get("Hom_AMR"));
                        if (info.containsKey("Hom_EAS")) entry.addInfo(exHomEas,info.get("Hom_EAS"));
                        if (info.containsKey("Hom_FIN")) entry.addInfo(exHomFin,info.get("Hom_FIN"));
                        if (info.containsKey("Hom_NFE")) entry.addInfo(exHomNfe,info.get("Hom_NFE"));
                        if (info.containsKey("Hom_OTH")) entry.addInfo(exHomOth,info.get("Hom_OTH"));
                        if (info.containsKey("Hom_SAS")) entry.addInfo(exHomSas,info.get("Hom_SAS"));
                        if (info.containsKey("InbreedingCoeff")) entry.addInfo(exInbreedingCoeff,info.get("InbreedingCoeff"));
                        if (info.containsKey("MLEAC")) entry.addInfo(exMleac, info.get("MLEAC"));
                        if (info.containsKey("MLEAF")) entry.addInfo(exMleaf,info.get("MLEAF"));
                        if (info.containsKey("MQ")) entry.addInfo(exMq,info.get("MQ"));
                        if (info.containsKey("MQ0")) entry.addInfo(exMq0,info.get("MQ0"));
                        if (info.containsKey("MQRankSum")) entry.addInfo(exMqRankSum,info.get("MQRankSum"));
                        if (info.containsKey("NCC")) entry.addInfo(exNcc,info.get("NCC"));
                        // The training-site flags go through the same containsKey/addInfo path as
                        // the valued keys, so whatever parseInfo stores for a flag key is what
                        // gets attached.
                        if (info.containsKey("NEGATIVE_TRAIN_SITE")) entry.addInfo(exNegativeTrainSite,info.get("NEGATIVE_TRAIN_SITE"));
                        if (info.containsKey("POSITIVE_TRAIN_SITE")) entry.addInfo(exPositiveTrainSite,info.get("POSITIVE_TRAIN_SITE"));
                        if (info.containsKey("QD")) entry.addInfo(exQd, info.get("QD"));
                        if (info.containsKey("ReadPosRankSum")) entry.addInfo(exReadPosRankSum, info.get("ReadPosRankSum"));
                        if (info.containsKey("VQSLOD")) entry.addInfo(exVqslod,info.get("VQSLOD"));
                        // culprit is the last key checked; after it, control returns to the next
                        // tabix line and then to the next input record.
                        if (info.containsKey("culprit")) entry.addInfo(exCulprit,info.get("culprit"));
                    } // end if match
                } // end while() loop
            } // end for(VCFEntry entry) loop
        } catch (IOException e) {
            // Any read error ends the process, so a partly annotated input is never returned from
            // call().
            System.err.println("Cannot parse "+tbxFile);
            System.exit(150);
        }

        // Timing
        long endTime = System.currentTimeMillis();
        // Measures wall-clock time from just after the start message, so both the definition setup
        // and all tabix lookups are included.
        long elapsedTime = endTime - startTime;
        // Dividing by the float 1000F keeps the fraction; for example, 2500 ms becomes 2.5 seconds
        // instead of the 2 that integer division would give.
        float seconds = elapsedTime / 1000F;
        // Reports the duration on stdout together with the source name.
        System.out.println(getSourceName() + " -took " + Float.toString(seconds) + " seconds.");

        // Returns the definitions and metadata; callers read the annotated values from the VCFFile
        // passed to setInput.
        return ret;
    }

}
