/*
 * Runs Annotate on the sample SNV file with and without an analysis list and checks which sources
 * ran and in what order, through the ##META lines, along with the INFO tags they left. An unknown
 * analysis is run in a separate JVM because it ends with an exit status. The -alltags case
 * compares the INFO column of the same record with and without the flag.
 */
package Cassandra;

import static Cassandra.Runs.expect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** Annotate's analysis list and its all-tags output. */
public class AnnotateJobsTest {

	private static List<String> meta(Runs.Output out) {
		// Drops the 8-character "##META='" prefix and keeps the text before the first '.', '=' or
		// '('; for example "##META='Cassandra_version=1.0'" gives "Cassandra_version".
		return out.lines.stream().filter(l -> l.startsWith("##META='")).map(l -> l.substring(8).split("[.=(]")[0])
				.collect(Collectors.toList());
	}

	@Test
	public void defaultRunsEveryAnalysisThenGeneNamesAndUniprot() throws Exception {
		Runs.Output out = Runs.run(Runs.SNV);
		List<String> meta = meta(out);
		// the version, 37 analyses and Uniprot; gene-name selection writes no META line
		assertEquals(39, meta.size());
		assertEquals("Annovar-refGeneWithVer", meta.get(1));
		assertEquals("GC", meta.get(37));
		assertEquals("Swissprot", meta.get(38));
		assertTrue(out.lines.contains("##INFO=<ID=GN,Number=.,Type=String,Description=\"Gene name\">"));
		expect(out, "1:10142", "RFG=synonymous_SNV", "ENS=synonymous_SNV", "CADD_RS=0.412", "GC=42", "EX_AC=5",
				"GN=SAMD11", "SX=Expressed_in_retina");
		// only the tags an entry holds are written
		assertFalse(out.at("2:1000000").containsKey("CADD_RS"));
	}

	@Test
	public void aListRunsTheGeneSourcesFirstAndMatchesAnyCase() throws Exception {
		// The expected order differs from the order given in -a: the gene sources come first, then
		// the rest as listed, with Swissprot last. "cadd" and "knowngene" match despite their
		// case.
		Runs.Output out = Runs.run(Runs.SNV, "-a", "cadd,GC,Phylop,knowngene");
		assertEquals(List.of("Cassandra_version", "Annovar-refGeneWithVer", "Annovar-knownGene", "CADD", "GC", "phylop",
				"Swissprot"), meta(out));
		// Tags of analyses left out of the list, such as RSID, ENS and PC_VB, must be absent.
		expect(out, "1:10142", "RFG=synonymous_SNV", "UCG=synonymous_SNV", "CADD_RS=0.412", "GC=42", "PP_VB=4.12",
				"GN=SAMD11", "RSID", "ENS", "PC_VB");
	}

	@Test
	public void anUnknownAnalysisEndsWith200BeforeAnythingRuns() throws Exception {
		File output = new File("target/unknown.vcf");
		output.delete();
		// Status 200 comes from a System.exit path, so it runs in its own JVM. The output file
		// must not exist afterwards, which shows nothing was written.
		assertEquals(200, Runs.runInNewJvm(Runs.SNV, output.getPath(), "-a", "cadd,nope"));
		assertFalse(output.exists());
	}

	@Test
	public void allTagsWritesEveryKnownTag() throws Exception {
		Runs.Output all = Runs.run(Runs.SNV, "-a", "cadd", "-alltags");
		// With -alltags every declared tag of the run appears, valueless ones as "."; without the
		// flag only the tags the record holds are written, while GN shows "." either way.
		assertEquals("DP=38;RFG=intergenic;GI=NONE(dist-NONE),NONE(dist-NONE);UCG=intergenic;CADD_RS=.;CADD_PH=.;"
				+ "GN=.;SF=.;SD=.;SM=.;SX=.", all.lines.get(all.lines.size() - 3).split("\t")[7]);
		Runs.Output held = Runs.run(Runs.SNV, "-a", "cadd");
		assertEquals("DP=38;RFG=intergenic;GI=NONE(dist-NONE),NONE(dist-NONE);UCG=intergenic;GN=.",
				held.lines.get(held.lines.size() - 3).split("\t")[7]);
	}
}
