package Cassandra.annots;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * What a source returns: its name, its META text and the tags it declares, in the order added.
 */
public class AnnotResult implements Iterable<AnnotEntry> {
	public String SOURCENAME;
	public String METADATA;
	private ArrayList<AnnotEntry> entries = new ArrayList<AnnotEntry>();

	public AnnotResult(String sourceName, String metaData) {
		this.SOURCENAME = sourceName;
		this.METADATA = metaData;
	}

	public void addEntry(AnnotEntry entry) {
		entries.add(entry);
	}

	@Override
	public Iterator<AnnotEntry> iterator() {
		return entries.iterator();
	}
}
