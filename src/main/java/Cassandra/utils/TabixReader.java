package Cassandra.utils;

import java.io.IOException;

/**
 * The sources' tabix reader: htsjdk's, opened on a bgzipped file with its .tbi index.
 */
public class TabixReader extends htsjdk.tribble.readers.TabixReader {

  public TabixReader(String fileName) throws IOException {
    super(fileName);
  }
}
