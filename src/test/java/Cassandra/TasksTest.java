/*
 * Checks, for one record per task, that a tag from each stage holds a real value.
 */
package Cassandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/** One run of each task on the sample data: every stage leaves its tags. */
public class TasksTest {

	private static void assertTags(Map<String, String> info, String... tags) {
		// A tag passes only if it is present and not ".". SNP writes every tag, so presence alone
		// would not show that a source matched.
		for (String tag : tags) {
			assertTrue(tag + " missing from " + info, info.containsKey(tag) && !".".equals(info.get(tag)));
		}
	}

	@Test
	public void annotateRunsAllThreeStages() throws Exception {
		Map<String, String> syn = Runs.run(Runs.SNV).at("1:10142");
		assertTags(syn, "RFG", "UCG", "ENS", "CADD_RS", "RSID", "GC", "GN", "SF");
	}

	@Test
	public void snpRunsAllThreeStages() throws Exception {
		Runs.Output out = Runs.run(Runs.SNV, "-t", "SNP");
		assertTags(out.at("1:10143"), "RFG", "UCG", "MT", "NA", "HC", "GN", "SF");
		assertTags(out.at("1:10142"), "RSID", "TMAF", "ARIC_AA", "MS", "CG", "EV");
		assertTags(out.at("1:10050"), "ENN");
		// SNP writes every tag
		assertEquals(".", out.at("2:1000000").get("NA"));
	}

	@Test
	public void indelRunsAllThreeStages() throws Exception {
		Map<String, String> ins = Runs.run(Runs.INDEL, "-t", "Indel").at("1:10181");
		assertTags(ins, "IRF", "IUC", "IGI", "ENS", "IET", "IHVC", "IDI", "ARIC_AA", "ITMAF", "IGN", "ISF");
	}
}
