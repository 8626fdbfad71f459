package Cassandra.sources;

import Cassandra.annots.AnnotResult;
import Cassandra.io.VCFFile;

import java.util.concurrent.Callable;

/** Abstract base Class for data annotations from resources/databases
 * 	All Concrete classes must provide their own annotation methods
 */
public abstract class AnnotationSource implements Callable<AnnotResult>
{
	
	public VCFFile inputData;
	
	/**
	 * Must be called before call(), which reads the entries of the given file.
	 */
	public abstract void setInput(VCFFile data);

	public abstract String getSourceName();
	
	public abstract String getMetaData();

	@Override
	public abstract AnnotResult call();

}
