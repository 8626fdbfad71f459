/*
 * Tags every input variant with a synthetic "DU" value computed only from its position, so this
 * source needs no database or index file.
 */
package Cassandra.sources;

import Cassandra.annots.AnnotEntry;
import Cassandra.annots.AnnotResult;
import Cassandra.io.VCFEntry;
import Cassandra.io.VCFFile;

public class DummySource extends AnnotationSource {
	
	public String version = "0.0";
	public String getSourceName() {return "DummySource";}
	public String getMetaData() {return getSourceName() + "=" + version;}
	
	public void setInput(VCFFile data) {
		inputData = data;
	}
	
	public AnnotResult call() {
		System.err.println("Starting " + getSourceName());
		long startTime = System.currentTimeMillis();
		
		AnnotResult ret = new AnnotResult(getSourceName(), getMetaData());
		
		AnnotEntry dumEntry = new AnnotEntry("DU", ".", "String", "Dummy AnnotationSource for examples/testing");
		ret.addEntry(dumEntry);
		
		for (VCFEntry entry : inputData) {
			int pos = Integer.parseInt(entry.POS);
			
			int anno = pos % 3;
			String annoValue = ".";
			
			// Multiples of 5 are checked first, so POS 15 gets "."; otherwise POS%3 picks
			// intergenic (9), exon (7) or intron (8). A negative POS gives a negative remainder
			// and keeps ".".
			if (pos % 5 == 0) {
				annoValue = ".";
			} else {
				if (anno == 0){
					annoValue = "intergenic";
				} else if (anno == 1){
					annoValue = "exon";
				} else if (anno == 2){
					annoValue = "intron";
				}
			}
			
			entry.addInfo(dumEntry, annoValue);
		}
		
		long endTime = System.currentTimeMillis();
		float seconds = (endTime - startTime) / 1000F;
		System.out.println(getSourceName() + " -took " + Float.toString(seconds) + " seconds.");
		
		return ret;
	}

}
