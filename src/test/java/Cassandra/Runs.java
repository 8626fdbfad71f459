package Cassandra;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the sample data directory once with stubs/data/build.sh, runs Main on the sample VCFs and
 * reads the output back. Runs are cached by their options, so test classes can share one.
 */
public class Runs {
	public static final String DATA = "target/test-data";
	public static final String SNV = "stubs/data/sample_snv.vcf";
	public static final String INDEL = "stubs/data/sample_indel.vcf";
	private static final Map<String, Output> cache = new HashMap<String, Output>();
	private static int count = 0;
	private static boolean built = false;

	/** The annotated output of one run: records by "CHROM:POS", each INFO as tag to value. */
	public static class Output {
		public List<String> lines;
		public Map<String, Map<String, String>> info = new LinkedHashMap<String, Map<String, String>>();

		public Map<String, String> at(String chromPos) {
			return info.get(chromPos);
		}
	}

	/** Asserts each "TAG=value" on the record; "TAG" alone asserts that the record lacks the tag. */
	public static void expect(Output out, String chromPos, String... tags) {
		Map<String, String> info = out.at(chromPos);
		for (String tag : tags) {
			String[] p = tag.split("=", 2);
			String found = info.get(p[0]);
			if (p.length == 1 ? found != null && !found.equals(".") : !p[1].equals(found)) {
				throw new AssertionError(chromPos + " " + tag + " but found " + p[0] + "=" + found + " in " + info);
			}
		}
	}

	/** The ##INFO header line of a tag, or null. */
	public static String infoHeader(Output out, String id) {
		for (String line : out.lines) {
			if (line.startsWith("##INFO=<ID=" + id + ",")) {
				return line;
			}
		}
		return null;
	}

	public static synchronized void buildData() throws Exception {
		if (built) {
			return;
		}
		Process p = new ProcessBuilder("bash", "stubs/data/build.sh", DATA).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("stubs/data/build.sh failed");
		}
		built = true;
	}

	/** Runs Main in this JVM with the data options added, on the given input. */
	public static synchronized Output run(String input, String... options) throws Exception {
		String key = input + " " + String.join(" ", options);
		if (cache.containsKey(key)) {
			return cache.get(key);
		}
		buildData();
		File out = new File("target", "run" + (count++) + ".vcf");
		if (Main.run(args(input, out.getPath(), options).toArray(new String[0])) != 0) {
			throw new IllegalStateException("Main failed for " + key);
		}
		Output o = read(out);
		cache.put(key, o);
		return o;
	}

	public static Output read(File vcf) throws IOException {
		Output o = new Output();
		o.lines = Files.readAllLines(vcf.toPath());
		for (String line : o.lines) {
			if (line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t");
			Map<String, String> tags = new LinkedHashMap<String, String>();
			for (String kv : f[7].split(";")) {
				String[] p = kv.split("=", 2);
				tags.put(p[0], p.length > 1 ? p[1] : null);
			}
			o.info.put(f[0] + ":" + f[1], tags);
		}
		return o;
	}

	/** The options of a run on the sample data directory, with the given input, output and options. */
	private static List<String> args(String input, String output, String... options) {
		List<String> args = new ArrayList<String>(Arrays.asList("-i", input, "-o", output, "-d", DATA,
				"-annovar", "stubs/annovar", "-annovardb", DATA, "-tmp", "target"));
		args.addAll(Arrays.asList(options));
		return args;
	}

	/** Runs the program in a new JVM, for paths that end with System.exit; returns the status. */
	public static int runInNewJvm(String input, String output, String... options) throws Exception {
		buildData();
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "Cassandra.Main"));
		cmd.addAll(args(input, output, options));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("target/newjvm.log"))
				.start().waitFor();
	}
}
