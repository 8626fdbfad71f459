/*
 * Annotates a VCF file's variants by running the ANNOVAR annotate_variation.pl script on them and
 * writing its gene-based results back into the VCF entries. The caller sets the input with
 * setInput and then invokes call, which writes a tab-separated query file, runs the script through
 * bash, and merges the script's .variant_function and .exonic_variant_function outputs. The merged
 * data is keyed by ChromPos. Each key is matched to the input entry with an equal getChromPos, and
 * that entry gets a mutation type, a gene name and a gene-information value. Every file made along
 * the way is tracked by tempFile and released by closeAll at the end of call.
 */
package Cassandra.sources;

import Cassandra.annots.AnnotEntry;
import Cassandra.annots.AnnotResult;
import Cassandra.io.VCFEntry;
import Cassandra.io.VCFFile;
import Cassandra.utils.ChromPos;
import Cassandra.utils.CommandRunner;
import Cassandra.utils.TemporaryFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Annovar extends AnnotationSource {

	private String annovarLocation = null;
	private String annovarDBLocation = null;
	/**
	 * Passed to the script as --dbtype. It is part of the source name and the temporary file
	 * names, and it picks the INFO tags used in parseGeneResults.
	 */
	private String DB = null;
	private String assembly = null;

	/**
	 * Collects the version file, the query file, the script's log and every output file so that
	 * call can release them all with one closeAll.
	 */
	public TemporaryFile tempFile = new TemporaryFile();
	public VCFFile inputData;
	private String options;

	private String version = null;

	public Annovar(String DB, String assembly, String options, String annovarPath, String annovarDb) {
		super();
		this.DB = DB;
		this.assembly = assembly;
		annovarLocation = annovarPath;
		annovarDBLocation = annovarDb;
		this.options = options;
		// Runs a shell command while the object is being built, so constructing this source ends
		// the whole process if the version cannot be read.
		version = getAnnovarVersion();
	}

	@Override
	public String getSourceName() {
		return "Annovar" + "-" + this.DB;
	}

	@Override
	public String getMetaData() {
		return getSourceName() + "(" + assembly + ").Version=" + this.version;
	}

	/**
	 * Sets the data in vcf format
	 * 
	 * @param data
	 *            the vcf data
	 */
	@Override
	public void setInput(VCFFile data) {
		inputData = data;
	}

	/**
	 * Steps run in a fixed order: query file, script run, parse, then cleanup. parseGeneResults
	 * reads files named after the query file's path, so it needs runAnnovar to finish first. The
	 * printed seconds are cumulative from startTime, not per step.
	 */
	@Override
	public AnnotResult call() {
		System.err.println("Starting " + getSourceName());
		long startTime = System.currentTimeMillis();
		File queryFile = makeQueryFile();
		System.err.println("Made Query " + getSourceName() + " sec: " + 
				(float)(System.currentTimeMillis() - startTime) / 1000);
		runAnnovar(queryFile);
		System.err.println("Ran  " + getSourceName() + " sec: " + 
		(float)(System.currentTimeMillis() - startTime) / 1000);
		AnnotResult results = parseGeneResults(queryFile);
		tempFile.closeAll();
		System.err.println("Finished  " + getSourceName() + " sec: " + 
				(float)(System.currentTimeMillis() - startTime) / 1000);
		return results;
	}

	/**
	 * runs the shell command to get the version of annovar that is installed
	 * returns the version string
	 */

	public String getAnnovarVersion() {
		File versionInfo = tempFile.makeFile("anVarVerIn");
		// Runs the script with no arguments and keeps only the output lines containing "Version",
		// redirected into versionInfo.
		String[] cmd = { "/bin/bash", "-c",
				"perl " + annovarLocation + "/annotate_variation.pl | grep Version >" + versionInfo.getAbsolutePath() + " " };
		CommandRunner exe = new CommandRunner(cmd);
		exe.run();
		BufferedReader in;
		String info = null;
		try {
			in = new BufferedReader(new FileReader(versionInfo));
			// Takes the fourth whitespace-separated token of the first matching line. If the file
			// is empty, readLine returns null and the resulting NullPointerException is caught
			// like an I/O error.
			String[] split = in.readLine().split("\\s+");
			info = split[3];
			in.close();
		} catch (IOException | NullPointerException e) {
			System.err.println("Couldn't check Annovar Version\n\t" + Arrays.toString(cmd));
			e.printStackTrace();
			System.exit(1);

		}
		return info;

	}

	/**
	 * Writes one tab-separated query line per VCF entry: chrom, start, end, ref, alt, then the
	 * entry's own text. For indels the VCF anchor base is dropped. A substitution of one base or
	 * more, or one where REF and ALT both exceed one base, keeps REF and ALT whole over REF's span.
	 */
	public File makeQueryFile() {
		File ret = tempFile.makeFile("forAnnovar" + this.DB);
		FileWriter out;
		try {
			out = new FileWriter(ret);
			for (VCFEntry entry : this.inputData) {
				{
					// spos and epos start at the VCF POS and are shifted below so the range covers
					// only the bases that change.
					int spos = Integer.valueOf(entry.POS);
					int epos = Integer.valueOf(entry.POS);
					String var = "";
					String ref = "";
					// Example: POS 100, REF "AC", ALT "GT" is written as 100, 101, "AC", "GT",
					// because epos = 100 + 2 - 1.
					if (entry.ALT.length() == entry.REF.length() || (entry.ALT.length() > 1 && entry.REF.length() > 1)) {
						ref = entry.REF;
						var = entry.ALT;
						epos += entry.REF.length() - 1;
					} else if (entry.ALT.length() > entry.REF.length() ) {
						ref = "-";
						var = entry.ALT.substring(1);
					} else {
						ref = entry.REF.substring(1);
						var = "-";
						spos++;
						epos += entry.REF.length() - 1;
					}
					ArrayList<String> info = new ArrayList<String>();
					info.add("P");
					// The fifth column onward carries the entry's own text, built by toString with
					// a list holding "P".
					out.write(entry.CHROM + "\t" + spos + "\t" + epos + "\t" + ref + "\t" + var + "\t"
							+ entry.toString(info, true) + "\n");
				}
			}
			out.close();
		} catch (IOException e) {
			System.err.println("Couldn't make Annovar Query File < file> to run Annovar <info> Must Exit");
			e.printStackTrace();
			System.exit(1);
		}
		return ret;
	}

	public File runAnnovar(File queryFile) {
		File ret = tempFile.makeFile("annovarOut" + this.DB);
		String[] cmd;
		// The query file is the script's input. The &> redirect sends both stdout and stderr into
		// ret, while the script writes its result files next to the query file.
		cmd = new String[] { "/bin/bash", "-c",
				"perl " + this.annovarLocation + "/annotate_variation.pl " + this.options + " --dbtype " + this.DB + " -buildver " + this.assembly + " "
						+ queryFile.getAbsolutePath() + " " + this.annovarDBLocation + " &> " + ret.getAbsolutePath() };

		System.out.print("Annovar command ");
		for (String c : cmd) {
			System.out.print(c + " ");
		}
		CommandRunner exe = new CommandRunner(cmd);
		exe.run();
		// The script names its outputs by appending suffixes to the query file path. They are
		// registered here so closeAll removes them with the rest.
		String base = queryFile.getAbsolutePath();
		this.tempFile.addFile(base + ".log");
		this.tempFile.addFile(base + ".invalid_input");
		this.tempFile.addFile(base + ".exonic_variant_function");
		this.tempFile.addFile(base + ".variant_function");

		return ret;
	}

	public AnnotResult parseGeneResults(File fileName) {
		AnnotResult ret = new AnnotResult(this.getSourceName(), this.getMetaData());
		AnnotEntry G = null;
		AnnotEntry GN = null;
		// Each known database gets its own tag pair. For ensgene, the GRCh37_MT assembly switches
		// to mitochondrial tags.
		if (this.DB.equals("refGeneWithVer")) {
			G = new AnnotEntry("RFG", ".", "String", "Mutation type (Refseq)");
			GN = new AnnotEntry("TMPRGN", ".", "String",
					"placeholder for refseq gene names - gets consolidated later");
		} else if (this.DB.equals("knownGene")) {
			G = new AnnotEntry("UCG", ".", "String", "Mutation type (UCSC)");
			GN = new AnnotEntry("TMPUGN", ".", "String",
					"placeholder for ucsc gene names - gets consolidated later");
		} else if (this.DB.equals("ensgene")) {
			if(assembly.equals("GRCh37_MT")){
			G = new AnnotEntry("MT", ".", "String", "Mitochondrial mutation type (Ensembl)");
			GN = new AnnotEntry("MTGN", ".", "String",
					"Mitochondrial gene name");
			}else{
			G = new AnnotEntry("ENS", ".", "String", "Mutation type (Ensembl)");
			GN = new AnnotEntry("ENSGN", ".", "String", "Ensembl gene name");	
			}
		}
		AnnotEntry GI = new AnnotEntry("GI", ".", "String", "Proximal gene information (for noncoding variants)");

		ret.addEntry(G);
		ret.addEntry(GI);
		// The GN tag is declared in the result header only for ensgene, although addInfo below
		// writes GN for every matched entry.
		if (this.DB.equals("ensgene")) {
			ret.addEntry(GN);
		}
		File varFunc = new File(fileName.getAbsolutePath() + ".variant_function");
		File exonFunc = new File(fileName.getAbsolutePath() + ".exonic_variant_function");

		VCFEntry curVCFEntry;
		HashMap<ChromPos, String[]> results = combineAnnovarOutputs(varFunc, exonFunc);

		for (ChromPos key : results.keySet()) {
			curVCFEntry = null;
			// Finds the input entry at the key's chromosome and position whose full ChromPos
			// equals the key. If more than one matches, the last match wins.
			for (VCFEntry possibleEntry : this.inputData.fetchAllAtPos(key.chrom, key.pos)) {
				ChromPos lookup = possibleEntry.getChromPos();
				if (lookup.equals(key)) {
					curVCFEntry = this.inputData.entries.get(lookup);
				}
			}
			// Any output row without a matching input line stops the run with exit code 100.
			if (curVCFEntry == null) {
				System.err.println(
						"Unable to find a line in the vcf file that corresponds to annovar output for position "
								+ key);
				System.exit(100);
			} 
				String rfg = ".";
				String gn = ".";
				String gi = ".";
				
				// Layout from combineAnnovarOutputs: [0] region type, [1] gene field, [2] exonic
				// function, [3] exonic detail. [2] and [3] are null when no exonic row matched.
				String[] entryData = results.get(key);
				if (entryData != null) {
				rfg = entryData[0].replace(" ", "_").replace(";", ",");
				gi = entryData[1].replace(";", ",").replace(" ", "_");
				// Keeps the text before the first separator. For example, "GA;GB" becomes "GA,GB"
				// and then "GA". A separator at index 0 leaves the string whole.
				String geneName = entryData[1].replace(";", ",");
				if (geneName.indexOf(',') > 0) {
					geneName = geneName.substring(0, geneName.indexOf(','));
				}
					// For exonic-type rows, the exonic function replaces the region type. The gene
					// name is the exonic detail up to its first ':'. Example:
					// "GA:NM_1:exon2:c.A5G:p.K2E," gives gn "GA".
					if (rfg.equals("exonic") || rfg.equals("unknown") || rfg.contains("synonymous") || rfg.contains("stop") || rfg.contains("frameshift")) {
						if (entryData[2] == null) {
							System.err.println("Potential error in annotation source at position " + key
									+ " see  annovar output log file");
						} else {
							gi = entryData[3].replace(" ", "_").replace(";", ",");
							gn = entryData[3];
							if (gn.indexOf(':') > 0) {
								gn = gn.substring(0, gn.indexOf(':'));
							}
							rfg = entryData[2].replace(" ", "_");
						}
					}
				
				// rfg here can still be "exonic,splicing" from the region type, because only exact
				// "exonic" was replaced above. It gets the exonic function with "/exonic_splicing"
				// appended.
				if (rfg.equals("exonic,splicing")) {
					if (entryData[2] == null) {
						System.err.println("Potential error in annotation source at position " + key
								+ " see  annovar output log file");
					} else {
						gi = entryData[3].replace(";", ",").replace(" ", "_");
						gn = entryData[3];
						if (gn.indexOf(':') > 0) {
							gn = gn.substring(0, gn.indexOf(':'));
						}
						rfg = entryData[2].replace(" ", "_") + "/exonic_splicing";

					}
				}
				// These rules run in sequence, and a later match overwrites gn. For example,
				// "upstream,downstream" first matches the upstream rule and then gets its own
				// value in the next block.
				if (rfg.contains("ncRNA") ) {
					gn = geneName;
				}
				if ((rfg.equals("intergenic") && this.DB.equals("refGeneWithVer"))) {
					gn = geneName;
				}
				if (rfg.contains("UTR") || rfg.equals("intronic") || rfg.contains("downstream")
						|| rfg.contains("upstream")) {
					gn = geneName;

				}
				// Example: gene field "GA,GB;GC" is split at ';' into "GA,GB" and "GC". The first
				// name of each part is kept, giving "GA,GC".
				if (rfg.equals("upstream,downstream")) {
					gn = entryData[1];
					if (gn.indexOf(';') > 0) {
						String[] tmp = gn.split(";");
						String[] one = tmp[0].split(",");
						String[] two = tmp[1].split(",");
						gn = one[0] + "," + two[0];
					}
					gn = gn.replace(";", ",");
				}
				if (rfg.equals("splicing") || rfg.equals("ncRNA_splicing")) {
					// Example: "GA(NM_1:exon2:c.5+1G>A)" gives "GA". A '(' at index 0 or 1 falls
					// back to geneName.
					if (entryData[1].indexOf('(') > 1) {
						gn = entryData[1].substring(0, entryData[1].indexOf('('));
					} else {
						gn = geneName;
					}
				}
			}
			// Values stay "." when entryData is null or when no rule set them.
			curVCFEntry.addInfo(G, rfg);
			curVCFEntry.addInfo(GN, gn);
			curVCFEntry.addInfo(GI, gi);
		}
		return ret;
	}

	/**
	 * Combines the Annovar outputs into a single information bucket
	 * 
	 * @param varFunc
	 *            Output of variant Func
	 * @param exonFunc
	 *            Output of exonic variant func
	 * @return HashMap of position --> annovar fields
	 */
	public HashMap<ChromPos, String[]> combineAnnovarOutputs(File varFunc, File exonFunc) {
		// The map is filled first from .variant_function rows. Exonic rows then only add fields
		// [2] and [3] to existing keys.
		HashMap<ChromPos, String[]> ret = new HashMap<ChromPos, String[]>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(varFunc));
			String line;
			while ((line = in.readLine()) != null) {
				String[] info = line.split("\t");
				// variant_function columns are region, gene, chrom, start, end, ref, alt. For a
				// deletion ("-" alt), the start is moved back one base to the VCF anchor position.
				// Example: 101 becomes 100.
				int pos = Integer.valueOf(info[3]);
				if (info[6].equals("-")) {
					pos--;
				}
				ChromPos key = new ChromPos(info[2], String.valueOf(pos), info[5], info[6]);
				ret.put(key, new String[] { info[0], info[1], null, null });
			}
			in.close();

			in = new BufferedReader(new FileReader(exonFunc));
			while ((line = in.readLine()) != null) {
				String[] info = line.split("\t");
				// exonic_variant_function rows have an extra leading column, so each index is one
				// higher than in the loop above.
				int pos = Integer.valueOf(info[4]);
				if (info[7].equals("-")) {
					pos--;
				}
				ChromPos key = new ChromPos(info[3], String.valueOf(pos), info[6], info[7]);
				// Each exonic row must have a variant_function row with the same key; otherwise
				// get returns null here. A non-I/O exception is not caught by the handler below.
				ret.get(key)[2] = info[1];
				ret.get(key)[3] = info[2];
			}
			in.close();

		} catch (IOException e) {
			System.err.println("Problem Combining Annovar Outputs");
			e.printStackTrace();
			System.exit(2);
		}

		return ret;

	}
};
