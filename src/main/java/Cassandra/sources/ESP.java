/*
 * Adds Exome Sequencing Project allele counts for African American and European samples to each
 * variant of an input VCF. The constructor finds the newest processed tabix file for this source
 * in the SQLite source tables, opens it, and exits the process if either step fails. After
 * setInput, call() queries the single base at each variant's position. It parses the INFO column
 * of each row and copies the counts only from rows whose REF matches exactly and whose ALT passes
 * the shared VcfUtils check.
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

public class ESP extends AnnotationSource {

	public String version = "1.0";
	public VCFFile inputData ;
	private String tbxFile = null;
	private String DBMeta = null;
	private String DBDownload = null;
	private TabixReader tbxReader = null;
	/**
	 * One shared VcfUtils instance is used for all INFO parsing and ALT comparison in this class.
	 */
	public static VcfUtils vcf = new VcfUtils();
	private SqlLite db = new SqlLite() ;

	public ESP() {
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files " +
		" where sources.sourceid = files.sourceid and name = 'ESP' order by date desc;" ;
		// Rows come newest date first; only row 0 is used.
		ArrayList<HashMap<String, String>> query = db.query(sql) ;
		if (query.isEmpty()) {
			System.err.println("Cannot find source data from database using query " + sql);
			System.exit(600);
		}
		tbxFile = query.get(0).get("processedpath");
		DBMeta = query.get(0).get("meta");
		DBDownload = query.get(0).get("date");
		try {
			tbxReader = new TabixReader(tbxFile) ;
		} catch (Exception e) {
			System.err.println("Cannot open " + tbxFile);
			System.exit(150);
		}		
	}
	public String getSourceName() {return "ESP" ;}
	public String getMetaData(){return getSourceName() + ".Description=" + DBMeta + ".Downloaded=" + DBDownload ;}
	public void setInput (VCFFile data) {inputData = data;}

	public AnnotResult call() {

		System.err.println("Starting " + getSourceName());
		long startTime = System.currentTimeMillis();
		AnnotResult ret = new AnnotResult(getSourceName(), getMetaData()) ;

		AnnotEntry AV = new AnnotEntry("AV", ".", "Integer", "ESP variant count in african americans");
		AnnotEntry AT = new AnnotEntry("AT", ".", "Integer", "ESP reference count in african americans");

		AnnotEntry EV = new AnnotEntry("EV", ".", "Integer", "ESP variant count in europeans");
		AnnotEntry ET = new AnnotEntry("ET", ".", "Integer", "ESP reference count in europeans");

		ret.addEntry(AV);
		ret.addEntry(AT);
		ret.addEntry(EV);
		ret.addEntry(ET);

		try {
			for (VCFEntry entry : inputData) {

				// Only the start position is queried, so for REF "AC" at POS 200 the query is
				// "chr:200-200" on the entry's chromosome.
				String query = entry.CHROM + ":" + entry.POS + "-" + entry.POS;

				TabixReader.Iterator iter = tbxReader.query(query) ;
				if (iter == null) continue ;
				String input = iter.next();

				while (input != null) {

					String[] data = input.split("\t") ;

					// Column eight of the row is its INFO string, turned into a key-to-value map.
					HashMap<String,String> info = vcf.parseInfo(data[7]) ;

					// same position and the same variant

					if (data[3].equals(entry.REF) && vcf.checkAlt(data[4], entry.ALT)) {
						// EA_AC holds two comma-separated numbers: "3,8597" gives EV 3 and ET
						// 8597, the first being the variant count and the second the reference
						// count.
						if (info.containsKey("EA_AC")) {
							String[] count = info.get("EA_AC").split(",") ;
							entry.addInfo(EV, count[0]);
							entry.addInfo(ET, count[1]);
						}
						// AA_AC is split the same way into the African American variant and
						// reference counts; a missing key simply skips that population.
						if (info.containsKey("AA_AC")) {
							String[] count = info.get("AA_AC").split(",") ;				
							entry.addInfo(AV, count[0]);
							entry.addInfo(AT, count[1]);
						}
					}

					input = iter.next() ;

				}
			}

		} catch (IOException e) { 
			System.err.println("Cannot parse " + tbxFile);
			// Any read error ends the program with code 150.
			System.exit(150);
		}

		long endTime = System.currentTimeMillis();
		float seconds = (endTime - startTime) / 1000F;
		System.out.println(getSourceName() + " -took " + Float.toString(seconds) + " seconds." );

		return ret ;
	}

}
