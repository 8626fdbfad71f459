/*
 * Checks gene-level annotation through whole runs: the SNV run limited to four gene analyses and
 * the Indel task's default run, both shared through the Runs cache. Expected values are tied to
 * positions in the sample files and cover each region class from exonic to intergenic. They also
 * cover the gene details in GI and IGI, the Ensembl and MT gene ids, the GN and IGN name
 * selection, and the Uniprot tags found by that name. One test calls CommandRunner directly on a
 * shell command with large output on both streams.
 */
package Cassandra;

import static Cassandra.Runs.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import Cassandra.utils.CommandRunner;

import org.junit.Test;

/** Annovar, AnnovarIndel, the gene-name selection and Uniprot, run through the tasks. */
public class GeneAnnotationTest {

	private static Runs.Output snv() throws Exception {
		// Only these four gene analyses run. Runs caches by input and options, so every call to
		// snv() returns the same output.
		return Runs.run(Runs.SNV, "-a", "refgenewithver,knowngene,ensembl,mt");
	}

	private static Runs.Output indel() throws Exception {
		return Runs.run(Runs.INDEL, "-t", "Indel");
	}

	@Test
	public void snvGeneAnnotation() throws Exception {
		Runs.Output out = snv();
		expect(out, "1:10142", "RFG=synonymous_SNV");
		expect(out, "1:10143", "UCG=nonsynonymous_SNV");
		expect(out, "1:10147", "ENS=stopgain");
		expect(out, "1:10302", "RFG=splicing");
		expect(out, "1:10600", "RFG=intronic");
		expect(out, "1:10050", "RFG=UTR5");
		expect(out, "1:11950", "UCG=UTR3");
		expect(out, "1:12400", "RFG=downstream");
		expect(out, "1:16500", "RFG=upstream");
		// A position both upstream and downstream of genes gets both classes, joined by a comma.
		expect(out, "1:31400", "RFG=upstream,downstream");
		expect(out, "1:30100", "RFG=ncRNA_exonic");
		expect(out, "1:50000", "RFG=intergenic");
		// exonic lines take their gene information from the exonic output, on either strand
		assertTrue(out.at("1:10143").get("GI").startsWith("SAMD11:NM_152486.2:exon1:c.C43G:p.R15G,"));
		assertTrue(out.at("1:13101").get("GI").contains("NOC2L:NM_015658.3:exon3:c.T452G:p.V151G,"));
		assertTrue(out.at("1:10302").get("GI").contains("SAMD11(NM_152486.2:exon1:r.spl)"));
		// Intergenic GI names the nearest gene on each side, with its distance.
		assertTrue(out.at("1:50000").get("GI").startsWith("KLHL17(dist-17000),MIR6859-1(dist-5001)"));
		assertEquals("ENSG00000187634", out.at("1:10142").get("ENSGN"));
		// Two genes give two ids, comma-separated, in one ENSGN value.
		assertEquals("ENSG00000187961,ENSG00000228794", out.at("1:31400").get("ENSGN"));
		// chromosome MT is annotated by the GRCh37_MT tables alone
		expect(out, "MT:3400", "MT=nonsynonymous_SNV");
		assertEquals("ENSG00000198888", out.at("MT:3400").get("MTGN"));
		// MT records get only intergenic from refGene, and non-MT records get MT=intergenic.
		expect(out, "MT:3400", "RFG=intergenic");
		expect(out, "1:10142", "MT=intergenic");
	}

	@Test
	public void substitutionOfSeveralBasesKeepsItsAlt() throws Exception {
		File vcf = new File("target/substitution.vcf");
		// A two-base REF replaced by two other bases; both the class and the delins in GI must
		// carry the ALT AT.
		Files.write(vcf.toPath(), List.of("##fileformat=VCFv4.1", "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1",
				"1\t10142\t.\tGC\tAT\t50\tPASS\tDP=20\tGT\t0/1"));
		Runs.Output out = Runs.run(vcf.getPath(), "-a", "refgenewithver");
		expect(out, "1:10142", "RFG=nonframeshift_substitution");
		assertTrue(out.at("1:10142").get("GI").contains("delinsAT"));
	}

	@Test(timeout = 60000)
	public void commandsWithMoreOutputThanAPipeHoldsFinish() {
		// The shell writes 1,000,000 bytes to stdout and then as many to stderr. The test passes
		// only if run returns within the 60 s timeout, so the command's output must not be left
		// unread until it ends.
		new CommandRunner(new String[] {"/bin/bash", "-c", "head -c 1000000 /dev/zero; head -c 1000000 /dev/zero >&2"}).run();
	}

	@Test
	public void indelGeneAnnotation() throws Exception {
		Runs.Output out = indel();
		expect(out, "1:10181", "IRF=frameshift_insertion");
		expect(out, "1:10220", "IUC=nonframeshift_deletion");
		expect(out, "1:13100", "IRF=frameshift_deletion");
		expect(out, "1:32003", "ENS=nonframeshift_insertion");
		expect(out, "1:10600", "IRF=intronic");
		expect(out, "1:30100", "IUC=ncRNA_exonic");
		expect(out, "1:50000", "IRF=intergenic");
		assertTrue(out.at("1:10181").get("IGI").startsWith("SAMD11:NM_152486.2:exon1:c.81_82insT:p.27fs,"));
		// An intronic indel has no exonic detail, so IGI holds just the gene name and its Ensembl
		// id.
		assertEquals("SAMD11,ENSG00000187634", out.at("1:10600").get("IGI"));
		assertEquals("ENSG00000188976", out.at("1:13100").get("ENSGN"));
		expect(out, "MT:3500", "MT=frameshift_deletion");
		assertEquals("ENSG00000198888", out.at("MT:3500").get("MTGN"));
	}

	@Test
	public void geneNameSelection() throws Exception {
		Runs.Output out = snv();
		assertEquals("SAMD11", out.at("1:10302").get("GN"));
		// refGene intergenic with no gene on the left: the knownGene name replaces NONE(dist=NONE)
		assertEquals("DDX11L1", out.at("1:5000").get("GN"));
		// refGene intergenic, knownGene coding: the refGene name is kept
		assertEquals("KLHL17(dist-7801)", out.at("1:40801").get("GN"));
		// refGene intergenic, knownGene splicing: the refGene name up to '('
		assertEquals("KLHL17", out.at("1:40401").get("GN"));
		// refGene genic, knownGene intergenic: no name
		assertEquals(".", out.at("1:55050").get("GN"));
		// When the position lies by two genes, both names are kept, comma-joined.
		assertEquals("KLHL17,LINC01128", out.at("1:31400").get("GN"));
		assertEquals(".", out.at("1:50000").get("GN"));
		Runs.Output ind = indel();
		assertEquals("NOC2L", ind.at("1:13100").get("IGN"));
		assertEquals("LINC01128", ind.at("1:30100").get("IGN"));
		assertEquals(".", ind.at("1:50000").get("IGN"));
	}

	@Test
	public void uniprotByGeneName() throws Exception {
		Map<String, String> samd11 = snv().at("1:10600");
		assertEquals("May_be_involved_in_photoreceptor_development__binds_DNA", samd11.get("SF"));
		assertEquals("Retinitis_pigmentosa", samd11.get("SD"));
		assertEquals("Phosphorylated", samd11.get("SM"));
		assertEquals("Expressed_in_retina", samd11.get("SX"));
		assertEquals("Transcription_corepressor", snv().at("1:13101").get("SF"));
		// a gene name that Uniprot lacks, or two names, find nothing
		assertNull(snv().at("1:30100").get("SF"));
		assertNull(snv().at("1:31400").get("SF"));
		assertTrue(Runs.infoHeader(snv(), "SF").contains(",Type=String,"));
	}

	@Test
	public void uniprotIndelByGeneName() throws Exception {
		Map<String, String> noc2l = indel().at("1:13100");
		// Indel Uniprot values keep their double quotes, unlike the SNV tags above. An empty field
		// gives a pair of quotes, and a gene that Uniprot lacks gives ".".
		assertEquals("\"Transcription_corepressor_\"", noc2l.get("ISF"));
		assertEquals("\"None_known\"", noc2l.get("ISD"));
		assertEquals("\"Ubiquitinated\"", noc2l.get("ISM"));
		assertEquals("\"Ubiquitous\"", noc2l.get("ISX"));
		assertEquals("\"\"", indel().at("1:32003").get("ISD"));
		assertEquals(".", indel().at("1:30100").get("ISF"));
		// At an intergenic indel the ISF value carries no quotes.
		assertFalse(indel().at("1:50000").get("ISF").contains("\""));
		assertTrue(Runs.infoHeader(indel(), "ISF").contains(",Type=String,"));
	}
}
