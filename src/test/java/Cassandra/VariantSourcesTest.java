/*
 * Checks the sources that match an entry's REF and ALT at its position, all from Annotate's
 * default run on the SNV sample, cached in Runs. Each test gives a record with the expected values
 * and one that must lack them; a bare tag in expect means absent or ".". Further checks cover a
 * bare flag and Float headers.
 */
package Cassandra;

import static Cassandra.Runs.expect;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sources that match the entry's REF and ALT at its position, in Annotate's default run. */
public class VariantSourcesTest {

	private static Runs.Output out() throws Exception {
		return Runs.run(Runs.SNV);
	}

	@Test
	public void cadd() throws Exception {
		// the file of the ALT base is read; the T file's line at 10142 is not
		expect(out(), "1:10142", "CADD_RS=0.412", "CADD_PH=5.871");
		// 1:10143 has another ALT, so it reads another CADD file and gets other scores.
		expect(out(), "1:10143", "CADD_RS=3.127", "CADD_PH=23.4");
		expect(out(), "1:10050", "CADD_RS", "CADD_PH");
	}

	@Test
	public void dbSnpTakesTheRecordWithTheSameAlt() throws Exception {
		expect(out(), "1:10142", "RSID=201234567", "CD=2");
		// 1:10143 gets no RSID or CD.
		expect(out(), "1:10143", "RSID", "CD");
	}

	@Test
	public void thousandGenomes() throws Exception {
		expect(out(), "1:10142", "TMAF=0.02", "TAMR=0.01", "TASN=0.04", "TAFR=0.03", "TEUR=0.005");
		// a record with another REF at the position
		expect(out(), "1:10143", "TMAF");
	}

	@Test
	public void esp() throws Exception {
		expect(out(), "1:10142", "EV=12", "ET=8588", "AV=3", "AT=4403");
		// Zero counts, such as AV=0, are still written.
		expect(out(), "1:11950", "EV=1", "ET=8599", "AV=0", "AT=4406");
		expect(out(), "1:10143", "EV", "AV");
	}

	@Test
	public void exac() throws Exception {
		expect(out(), "1:10142", "EX_AC=5", "EX_AF=4.118e-05", "EX_AN=121412", "EX_ADP=2847563", "EX_SB=0.000",
				"EX_AFR=1", "EX_AFRC=10406", "EX_NFE=4", "EX_HET_NFE=4", "EX_HOM_NFE=0", "EX_ADJ=5", "EX_ADJC=121000",
				"EX_HET=5", "EX_Z=0.736", "EX_MGQ=45.23", "EX_InbreedingCoeff=-0.0001", "EX_culprit=MQ");
		// the flag is copied and written bare
		assertTrue(out().at("1:10142").containsKey("EX_POSITIVE_TRAIN_SITE"));
		// Runs.read stores null for a tag written without '='. Here null means the flag is bare,
		// while containsKey shows that it is there.
		assertNull(out().at("1:10142").get("EX_POSITIVE_TRAIN_SITE"));
		expect(out(), "1:10143", "EX_AC");
		// frequencies and scores with decimals are declared Float
		for (String id : new String[] {"EX_AF", "EX_Z", "EX_SB", "EX_MGQ"}) {
			String header = Runs.infoHeader(out(), id);
			assertTrue(header, header.contains(",Type=Float,"));
		}
	}

	@Test
	public void aricNeedsTheSameAlt() throws Exception {
		expect(out(), "1:10142", "ARIC_AA=0.0123", "ARIC_EA=0.0456");
		expect(out(), "1:10143", "ARIC_AA", "ARIC_EA");
	}

	@Test
	public void cgMafReadsTheBaseBeforeAndMatchesAlt() throws Exception {
		expect(out(), "1:10142", "CG=0.035");
		expect(out(), "1:10143", "CG");
	}

	@Test
	public void hgmd() throws Exception {
		expect(out(), "1:10143", "HC=DM", "HD=\"Retinitis_pigmentosa\"", "HG=SAMD11", "HM=ALT",
				"HDNA=NM_152486.2:c.43C>G", "HPEP=NP_689699.2:p.P15A");
		// 1:10147 gets HC=DM? but no HPEP.
		expect(out(), "1:10147", "HC=DM?", "HPEP");
		expect(out(), "1:10142", "HC");
	}

	@Test
	public void cosmicCodingAndNonCoding() throws Exception {
		expect(out(), "1:10143", "CID=COSM1343690", "CGENE=SAMD11", "CSTRAND=+", "CCDS=c.43C>G", "CAA=p.P15A", "CCNT=3");
		// A non-coding COSN id comes with a count but no CCDS.
		expect(out(), "1:10600", "CID=COSN5712264", "CCNT=2", "CCDS");
		expect(out(), "1:10142", "CID");
	}

	@Test
	public void dbNsfp() throws Exception {
		expect(out(), "1:10143", "NM=Sterile_alpha_motif_domain", "NC=0.01", "NE=0.987", "NF=D", "NG=1e-05", "NH=D",
				"NI=1.0", "NJ=D", "NK=2.915", "NL=M", "NA=0.611");
		expect(out(), "1:10147", "NC");
	}

	@Test
	public void dbscSnv() throws Exception {
		expect(out(), "1:10302", "SCSNV_ADA=0.9997", "SCSNV_RS=0.918");
		expect(out(), "1:10142", "SCSNV_ADA");
	}

	@Test
	public void funseq() throws Exception {
		expect(out(), "1:50000", "MB=Yes", "FS_EN=TFP", "FS_SN=Yes", "FS_US=No", "FS_TG=KLHL17", "FS_SC=3");
		expect(out(), "1:10142", "MB");
	}

	@Test
	public void grasp() throws Exception {
		// GRASP_P is written in scientific notation.
		expect(out(), "1:32000", "GRASP_RS=35000123", "GRASP_PMID=24097068", "GRASP_P=4.0E-08",
				"GRASP_PH=LDL_cholesterol", "GRASP_AN=Mixed", "GRASP_PL=Affymetrix");
		expect(out(), "1:10143", "GRASP_RS");
	}
}
