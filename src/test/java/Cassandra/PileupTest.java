/*
 * Runs the pileup option through the Annotate and Indel tasks. It checks the META line naming the
 * file, the PU and IPU values at covered positions, and their absence at uncovered or zero-depth
 * positions and when no file is given.
 */
package Cassandra;

import static Cassandra.Runs.expect;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The -p option: pileup bases on the entries at covered positions. */
public class PileupTest {

	@Test
	public void pileupThroughAnnotate() throws Exception {
		Runs.Output out = Runs.run(Runs.SNV, "-a", "gc", "-p", "stubs/data/pileup_snv.txt");
		// The META line holds the file's absolute path, not the relative path passed to -p.
		assertTrue(out.lines.contains("##META='Pileup_File=" + new java.io.File("stubs/data/pileup_snv.txt").getAbsolutePath() + "'"));
		// ';' becomes ':' in the value
		expect(out, "1:10142", "PU=..A,,a.A:aa,.");
		expect(out, "1:10600", "PU=.,.,C.c,c");
		// depth 0 is skipped; uncovered positions get nothing
		expect(out, "1:10143", "PU");
		expect(out, "1:10050", "PU");
	}

	@Test
	public void noPileupFileMeansNoValuesAndNoEmptyMeta() throws Exception {
		Runs.Output out = Runs.run(Runs.SNV, "-t", "SNP");
		// Without -p, no empty ##META line is written.
		assertFalse(out.lines.contains("##META=''"));
		expect(out, "1:10142", "PU");
	}

	@Test
	public void pileupIndelThroughIndel() throws Exception {
		Runs.Output out = Runs.run(Runs.INDEL, "-t", "Indel", "-p", "stubs/data/pileup_indel.txt");
		// Inserted and deleted bases appear as +1T and -3CTT markers in the indel pileup.
		expect(out, "1:10181", "IPU=.,+1T.+1t,.,");
		expect(out, "1:10220", "IPU=.,-3CTT.-3ctt,");
		expect(out, "1:13100", "IPU");
		expect(out, "1:10600", "IPU");
	}
}
