/*
 * Parses the command line into options with defaults, checks them, and returns 1 with the usage
 * text on any bad or missing value. A valid run builds the SqlLite object on the data directory
 * and, when -tmp is given, a TemporaryFile on that directory. It then reads the input VCF in
 * numbered batches of -b records, building and running one task object of the chosen kind per
 * batch, with the same output path each time. main hands run's status to System.exit, while run
 * itself only returns it.
 */
package Cassandra;

import Cassandra.io.VCFFile;
import Cassandra.tasks.Annotate;
import Cassandra.tasks.Indel;
import Cassandra.tasks.SNP;
import Cassandra.utils.SqlLite;
import Cassandra.utils.TemporaryFile;

/**
 * Command-line start: parses the options, opens AnnotationSources.db and runs one task over the
 * input VCF, batch by batch.
 */
public class Main {

	public static final String VERSION = "1.0";
	public static final String USAGE = "Usage: java -jar cassandra.jar -i input.vcf -d dataDir [options]\n"
			+ "  -t Annotate|SNP|Indel  task (default Annotate)\n"
			+ "  -i FILE                input VCF (required)\n"
			+ "  -o FILE                output VCF (default <input>_Annotated.vcf)\n"
			+ "  -d DIR                 directory holding AnnotationSources.db (required)\n"
			+ "  -n N                   threads, at least 1 (default 1)\n"
			+ "  -b N                   records read per batch (default 1000)\n"
			+ "  -a LIST                comma-separated analyses for Annotate (default all)\n"
			+ "  -p FILE                pileup file\n"
			+ "  -annovar DIR           directory of annotate_variation.pl\n"
			+ "  -annovardb DIR         ANNOVAR database directory\n"
			+ "  -annovaropt \"OPTS\"     options handed to ANNOVAR\n"
			+ "  -tmp DIR               directory for temporary files\n"
			+ "  -alltags               write every known tag in Annotate's output";

	public static void main(String[] args) {
		System.exit(run(args));
	}

	/**
	 * Runs the program and returns its exit status; 1 with the usage text on bad options.
	 */
	public static int run(String[] args) {
		// Output starts as "" rather than null and is passed to the task as is; only -i and -d
		// have no usable default.
		String task = "Annotate", input = null, output = "", dir = null, customAnals = null, pileupFile = null;
		String annovarPath = null, annovarDb = null, annovarOpt = "", tmp = null;
		int nproc = 1, batchSize = 1000;
		boolean allTags = false;
		// Each valued option reads the next argument with ++i. An option at the end of args throws
		// ArrayIndexOutOfBoundsException, and a non-number after -n or -b throws
		// NumberFormatException; both are caught below and give status 1.
		try {
			for (int i = 0; i < args.length; i++) {
				switch (args[i]) {
					// -alltags is the one flag that takes no value, so it does not advance i.
					case "-alltags": allTags = true; continue;
					case "-t": task = args[++i]; break;
					case "-i": input = args[++i]; break;
					case "-o": output = args[++i]; break;
					case "-d": dir = args[++i]; break;
					case "-n": nproc = Integer.parseInt(args[++i]); break;
					case "-b": batchSize = Integer.parseInt(args[++i]); break;
					case "-a": customAnals = args[++i]; break;
					case "-p": pileupFile = args[++i]; break;
					case "-annovar": annovarPath = args[++i]; break;
					case "-annovardb": annovarDb = args[++i]; break;
					case "-annovaropt": annovarOpt = args[++i]; break;
					case "-tmp": tmp = args[++i]; break;
					default: return usage("Unknown option " + args[i]);
				}
			}
		} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
			return usage("Missing or bad option value");
		}
		// These checks run only after the whole loop, so options may come in any order; for
		// example -n 0 parses but fails here with status 1.
		if (input == null || dir == null) {
			return usage("-i and -d are required");
		}
		if (nproc < 1 || batchSize < 1) {
			return usage("-n and -b must be at least 1");
		}
		// Task names match case-sensitively, so "snp" is rejected.
		if (!task.equals("Annotate") && !task.equals("SNP") && !task.equals("Indel")) {
			return usage("Unknown task " + task);
		}
		// The object is not kept; it is built for its effect on the data directory before any
		// batch runs, and the -tmp directory is handled the same way.
		new SqlLite(dir);
		if (tmp != null) {
			new TemporaryFile(tmp);
		}
		boolean usePileup = pileupFile != null;
		VCFFile vcf;
		int batch = 1;
		// The do-while runs at least one batch, numbered from 1. vcf keeps the latest VCFFile, so
		// its EOF() decides whether another batch is read.
		do {
			vcf = new VCFFile(input, batch++, batchSize);
			if (task.equals("SNP")) {
				new SNP(vcf, nproc, output, usePileup, pileupFile, VERSION, annovarOpt, annovarPath, annovarDb).run();
			} else if (task.equals("Indel")) {
				new Indel(vcf, nproc, output, usePileup, pileupFile, VERSION, annovarOpt, annovarPath, annovarDb).run();
			} else {
				new Annotate(vcf, nproc, output, usePileup, pileupFile, VERSION, annovarOpt, customAnals, annovarPath,
						annovarDb, allTags).run();
			}
		} while (!vcf.EOF());
		return 0;
	}

	/**
	 * Prints the reason and then the usage text to stderr; the 1 it returns is what run hands
	 * back.
	 */
	private static int usage(String message) {
		System.err.println(message);
		System.err.println(USAGE);
		return 1;
	}
}
