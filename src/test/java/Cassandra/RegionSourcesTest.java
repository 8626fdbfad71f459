/*
 * Checks the sources that read every line over an entry's span, using Annotate's default run on
 * both sample files, cached in Runs. The indel file supplies a REF longer than one base, which
 * yields one value per covered base and so Number=. headers. Each test pairs a position that has
 * the expected values with one that must lack them; a bare tag in expect means absent or ".".
 */
package Cassandra;

import static Cassandra.Runs.expect;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sources that read every line over the entry's position or REF bases, with no allele check. */
public class RegionSourcesTest {

	private static Runs.Output snv() throws Exception {
		// The default run includes every analysis, so all the region sources are present.
		return Runs.run(Runs.SNV);
	}

	/** Annotate's default run on the indel file, for REF spans longer than one base. */
	private static Runs.Output indel() throws Exception {
		return Runs.run(Runs.INDEL);
	}

	@Test
	public void conservationScoresOverTheRefBases() throws Exception {
		expect(snv(), "1:10142", "PP_VB=4.12", "PP_PR=0.535", "PP_PL=2.9", "PC_VB=0.998", "PC_PR=0.871",
				"PC_PL=0.902", "SP_SC=12.31");
		// the deletion's REF spans two scored bases
		expect(indel(), "1:10220", "PP_VB=2.12,1.12", "PC_PL=0.702,0.602", "SP_SC=8.31,6.31");
		// The insertion at 1:10181 gets none of these scores.
		expect(indel(), "1:10181", "PP_VB", "PC_VB", "SP_SC");
		// so the scores are declared with a variable count
		assertTrue(Runs.infoHeader(indel(), "PP_VB").contains(",Number=.,"));
		assertTrue(Runs.infoHeader(indel(), "PC_VB").contains(",Number=.,"));
	}

	@Test
	public void gcAndMappabilityReadTheBaseBefore() throws Exception {
		// GC and MS read the base before the position; 1:10147 has a mappability score but no GC
		// value.
		expect(snv(), "1:10142", "GC=42", "MS=1.0");
		expect(snv(), "1:10147", "MS=0.5", "GC");
		// The chromosome 2 record gets neither value.
		expect(snv(), "2:1000000", "GC", "MS");
	}

	@Test
	public void funseq2() throws Exception {
		expect(snv(), "1:10600", "FS_NS=1.337", "FS_WS=2.781");
		expect(snv(), "1:10142", "FS_NS");
	}

	@Test
	public void encode() throws Exception {
		expect(snv(), "1:10050", "ENN=SAMD11_promoter", "ENC=Promoter");
		expect(snv(), "1:10142", "ENN");
	}

	@Test
	public void encodeDnaseSegmentationAndTfbs() throws Exception {
		expect(snv(), "1:10600", "ENCDNA_SC=0.853", "ENCDNA_CT=12", "ENCSEG_CT=GM12878", "ENCSEG_NM=TSS",
				"ENCTFBS_TF=CTCF,RAD21,POLR2A", "ENCTFBS_SC=1000,812", "ENCTFBS_CL=GM12878,K562,HepG2");
		expect(snv(), "1:10302", "ENCDNA_SC", "ENCSEG_CT", "ENCTFBS_TF");
	}

	@Test
	public void ensemblRegulatoryBuild() throws Exception {
		expect(snv(), "1:10600", "ERBCTA_CT=GM12878", "ERBCTA_NM=ACTIVE", "ERBCTA_SC=0.92", "ERBSEG_CT=HepG2",
				"ERBSEG_NM=Promoter_Flanking", "ERBSEG_SC=4", "ERBSUM_NM=Promoter_Flanking_Region", "ERBSUM_SC=7",
				"ERBTFBS_TF=CTCF", "ERBTFBS_PB=0.87");
		expect(snv(), "1:11950", "ERBCTA_CT", "ERBSEG_CT", "ERBSUM_NM", "ERBTFBS_TF");
		// Scores with decimals are declared Float.
		assertTrue(Runs.infoHeader(snv(), "ERBCTA_SC").contains(",Type=Float,"));
	}

	@Test
	public void fantom() throws Exception {
		expect(snv(), "1:10050", "FC=Y", "FE");
		// FC and FE are found at different positions: 1:10050 has FC only, and 1:50000 has FE
		// only.
		expect(snv(), "1:50000", "FE=Y", "FC");
	}

	@Test
	public void oregannoAndRegulomeDb() throws Exception {
		expect(snv(), "1:10600", "OREGANNO_TYPE=REGULATORY_REGION", "OREGANNO_PMID=15273987", "RDB_MF");
		expect(snv(), "1:50000", "RDB_MF=MOTIF_STAT3", "RDB_WS=2a", "OREGANNO_TYPE");
		// RDB_WS values such as 2a are not numbers, hence Type=String.
		assertTrue(Runs.infoHeader(snv(), "RDB_WS").contains(",Type=String,"));
	}
}
