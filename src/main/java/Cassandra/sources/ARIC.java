/*
 * Adds ARIC African and European allele frequencies to each variant of the input VCF. The
 * constructor takes the newest ARIC row from the source database and opens its tabix file, exiting
 * the process if either step fails. call then declares the two INFO fields in the result and adds
 * the matching rows' frequencies to each entry. setInput must be called before call.
 */
package Cassandra.sources;

import Cassandra.annots.AnnotEntry;
import Cassandra.annots.AnnotResult;
import Cassandra.io.VCFEntry;
import Cassandra.io.VCFFile;
import Cassandra.utils.SqlLite;
import Cassandra.utils.TabixReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * ARIC annotation source. Provides allele frequencies
 * of 2 populations. European (EA) and African (AA)
 * 
 */
public class ARIC extends AnnotationSource {
	
	public String version = "1.5";
	public VCFFile inputData;
	private String tbxFile = null;
	private String DBMeta = null;
	private String DBDownload = null;
	private TabixReader tbxReader = null;
	private SqlLite db = new SqlLite();
	
	public ARIC() {
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files "
				+ " where sources.sourceid = files.sourceid and name = 'ARIC' order by date desc;";
		// Rows are ordered newest date first, so only the first row's file path, description and
		// date are used.
		ArrayList<HashMap<String, String>> query = db.query(sql);
		if (query.isEmpty()) {
			System.err.println("Cannot find source data from database"
					+ " using query " + sql);
			System.exit(600);
		}
		tbxFile = query.get(0).get("processedpath");
		DBMeta = query.get(0).get("meta");
		DBDownload = query.get(0).get("date");
		try {
			tbxReader = new TabixReader(tbxFile);
		} catch (Exception e) {
			System.err.println("Cannot open " + tbxFile);
			System.exit(150);
		}
	}
	
	@Override
	public String getSourceName() {
		return "ARIC";
	}
	
	@Override
	public String getMetaData() {
		return (getSourceName() + ".Description=" + DBMeta + ".Downloaded=" + DBDownload);
	}
	
	@Override
	public void setInput(VCFFile data) {
		inputData = data;
	}
	
	@Override
	public AnnotResult call() {
		System.err.println("Starting " + getSourceName());
		long startTime = System.currentTimeMillis();
		AnnotResult ret = new AnnotResult(getSourceName(), getMetaData());
		
		// Number "." lets each entry hold any count of values, since every matching row adds one.
		AnnotEntry AA = new AnnotEntry(getSourceName() + "_AA", ".", "Float",
				"ARIC African  allele freq");
		AnnotEntry EA = new AnnotEntry(getSourceName() + "_EA", ".", "Float",
				"ARIC European allele freq");
		ret.addEntry(AA);
		ret.addEntry(EA);
		
		try {
			for (VCFEntry entry : inputData) {
				String loc = entry.CHROM + ":" + entry.POS + "-" + entry.POS;
				// Region covers a single base, e.g. "1:12345-12345", so only rows at that position
				// come back.
				TabixReader.Iterator iter = tbxReader.query(loc);
				if (iter == null)
					continue;
				String input = iter.next();
				while (input != null) {
					String[] data = input.split("\t");
					// Only rows whose third and fourth columns equal this entry's REF and ALT
					// exactly are used, so other alleles at the same position are skipped.
					if (data[2].equals(entry.REF) && data[3].equals(entry.ALT)) {
						// Fifth and sixth columns supply AA and EA; addInfo skips values already
						// stored, so identical frequencies from repeated rows appear once.
						entry.addInfo(AA, data[4]);
						entry.addInfo(EA, data[5]);
					}
					input = iter.next();
				}
			}
			
		} // can't read the tabix file
		catch (IOException e) {
			System.err.println("Cannot parse " + tbxFile);
			System.exit(150);
		}
		
		long endTime = System.currentTimeMillis();
		float seconds = (float) (endTime - startTime) / 1000;
		System.out.println(getSourceName() + " -took "
				+ Float.toString(seconds) + " seconds.");
		return ret;
	}
}
