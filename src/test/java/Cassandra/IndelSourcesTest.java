package Cassandra;

import static Cassandra.Runs.expect;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Indel task's own sources, which also report other alleles within two bases. */
public class IndelSourcesTest {

	private static Runs.Output out() throws Exception {
		return Runs.run(Runs.INDEL, "-t", "Indel");
	}

	@Test
	public void eseIndel() throws Exception {
		expect(out(), "1:10181", "IET=3", "IEO=1", "IEN=-C");
		expect(out(), "1:10220", "IET=2", "IEO=5", "IEN");
		expect(out(), "1:13100", "IET=0", "IEO=0");
	}

	@Test
	public void hgmdIndel() throws Exception {
		expect(out(), "1:10181", "IHVC=DM", "IHD=\"Retinal_dystrophy\"", "IHG=SAMD11", "IHM=ALT",
				"IHDNA=NM_152486.2:c.81_82insT", "IHPEP=NP_689699.2:p.L28fs", "IHN=REF");
		expect(out(), "1:10220", "IHVC", "IHN");
	}

	@Test
	public void dbSnpIndel() throws Exception {
		expect(out(), "1:10181", "IDI=rs548419688", "IDN=371194064");
		expect(out(), "1:10220", "IDI", "IDN");
		// the rsid carries its "rs" prefix, so the tag is declared as text
		assertTrue(Runs.infoHeader(out(), "IDI").contains(",Type=String,"));
	}

	@Test
	public void thousandGenomesIndel() throws Exception {
		expect(out(), "1:10181", "ITMAF=0.0012", "ITAMR=0.0014", "ITASN=0.0010", "ITAFR=0.0008", "ITEUR=0.0013",
				"ITNRB=-C");
		expect(out(), "1:10220", "ITMAF", "ITNRB=none");
		assertTrue(Runs.infoHeader(out(), "ITMAF").contains(",Type=Float,"));
	}
}
