package Cassandra.annots;

/**
 * One INFO tag: its id and the fields of its ##INFO header line. Entries are equal by id.
 */
public class AnnotEntry {
	public String id;
	public String number;
	public String type;
	public String description;

	public AnnotEntry(String id, String number, String type, String description) {
		this.id = id;
		this.number = number;
		this.type = type;
		this.description = description;
	}

	/**
	 * The ##INFO header line, or null for a tag read from the input file, which keeps its own.
	 */
	public String getVCFMetaInfo() {
		if (description == null) {
			return null;
		}
		return "##INFO=<ID=" + id + ",Number=" + number + ",Type=" + type + ",Description=\"" + description + "\">";
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof AnnotEntry && id.equals(((AnnotEntry) other).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
