package Cassandra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MainTest {

	@Test
	public void badOptionsPrintUsageAndFail() {
		assertEquals(1, Main.run(new String[0]));
		assertEquals(1, Main.run(new String[] {"-i", Runs.SNV, "-d", Runs.DATA, "-x"}));
		assertEquals(1, Main.run(new String[] {"-i", Runs.SNV, "-d", Runs.DATA, "-n", "0"}));
		assertEquals(1, Main.run(new String[] {"-i", Runs.SNV}));
	}

	@Test
	public void batchesSmallerThanTheFileGiveOneOutput() throws Exception {
		Runs.Output out = Runs.run(Runs.SNV, "-a", "gc", "-b", "5");
		long headers = out.lines.stream().filter(l -> l.startsWith("#CHROM")).count();
		assertEquals(1, headers);
		assertEquals(21, out.info.size());
		// the input's own headers come first, its INFO line among the added ones, then the column header
		assertEquals("##fileformat=VCFv4.1", out.lines.get(0));
		assertTrue(out.lines.contains("##META='Cassandra_version=" + Main.VERSION + "'"));
		assertTrue(out.lines.contains("##INFO=<ID=GC,Number=1,Type=Integer,Description=\"Percent GC calculated over 30bp sliding window\">"));
		int firstInfo = out.lines.indexOf("##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Total read depth\">");
		assertTrue(firstInfo > out.lines.indexOf("##META='Cassandra_version=" + Main.VERSION + "'"));
		assertTrue(out.lines.get(firstInfo + 1).startsWith("##INFO=<ID=RFG,"));
		// INFO keeps the input's tags first, then the sources' in stage order
		List<String> order = new ArrayList<String>(out.at("1:10600").keySet());
		assertEquals(Arrays.asList("DP", "RFG", "GI", "UCG", "GC", "GN", "SF", "SD", "SM", "SX"), order);
		assertEquals("46", out.at("1:10600").get("GC"));
		// records of the last batch are there too, unchanged but for INFO
		assertTrue(out.lines.get(out.lines.size() - 1).startsWith("MT\t16000\t.\tG\tC\t70\tPASS\tDP=40;"));
		assertTrue(out.lines.get(out.lines.size() - 1).endsWith("\tGT\t0/1"));
	}
}
