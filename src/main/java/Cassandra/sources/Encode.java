/*
 * Labels each variant of an input VCF with the Encode name and class of the regions at its
 * position, read from a tabix-indexed file. The constructor takes the newest file for this source
 * from the SQLite source tables and opens it, exiting the process if no record is found or the
 * file cannot be opened. setInput must run before call(). For each variant, call() queries the
 * single start base, parses the attribute column of every row found, and adds its Name and Class
 * values as two INFO fields.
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

public class Encode extends AnnotationSource {

	public String version = "1" ;
	public VCFFile inputData ;
	private String tbxFile = null ;
	private TabixReader tbxReader ;
	private String DBMeta = null ;
	private String DBDownload = null ;
	public static VcfUtils vcf = new VcfUtils() ;
	private SqlLite db = new SqlLite() ;

	public Encode() {
		String sql = "Select meta, sources.url,  date, processedpath from Sources, files " +
		" where sources.sourceid = files.sourceid and name = 'Encode' order by date desc;" ;
		// The most recent record comes first because of the date-descending order.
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

	public String getSourceName() {return "Encode" ;}
	public String getMetaData() {return getSourceName() + ".Description=" + DBMeta + ".Downloaded=" + DBDownload ;}
	public void setInput (VCFFile data) {inputData = data;}



	public AnnotResult call() {

		System.err.println("Starting " + getSourceName());
		long startTime = System.currentTimeMillis();
		AnnotResult ret = new AnnotResult(getSourceName(), getMetaData()) ;

		AnnotEntry ENN = new AnnotEntry("ENN", ".", "String", "Encode Name");
		AnnotEntry ENC = new AnnotEntry("ENC", ".", "String", "Encode class");

		ret.addEntry(ENN);
		ret.addEntry(ENC);
		try {
			for (VCFEntry entry : inputData) {
				// Parsing POS to an int and back gives the same single-base query, such as
				// "X:1500-1500" on chromosome X.
				int pos = Integer.parseInt(entry.POS) ;
				String query = entry.CHROM+":"+pos+"-"+pos;

				TabixReader.Iterator iter = tbxReader.query(query) ;
				// Without an iterator the variant gets no Encode fields.
				if (iter == null) continue ;
				String input = iter.next();

				while (input != null) {
					String[] data = input.split("\t") ;

					// Column nine of the row holds semicolon-style key=value attributes, parsed
					// with the same VcfUtils routine used for INFO strings.
					HashMap<String, String> kv = vcf.parseInfo(data[8]);

					// Each row found adds its own pair; if a row lacks Name or Class, HashMap.get
					// returns null and that null is what is passed to addInfo.
					entry.addInfo(ENN, kv.get("Name"));
					entry.addInfo(ENC, kv.get("Class"));					
					input = iter.next() ;
				}
			}
		} catch (IOException e) { 
			System.err.println("Cannot parse " + tbxFile);
			System.exit(150);
		}

		long endTime = System.currentTimeMillis();
		float seconds = (endTime - startTime) / 1000F;
		// Elapsed time is measured from the start of call() and includes the whole input loop.
		System.out.println(getSourceName() + " took " + Float.toString(seconds) + " seconds." );

		return ret ;
	}



}
