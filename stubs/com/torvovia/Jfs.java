/*
 * Part of the jfs:// stand-in: the AbstractFileSystem (FileContext) view of JuiceFileSystem.
 */
package com.torvovia;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.DelegateToFileSystem;

public class Jfs extends DelegateToFileSystem {
  public Jfs(URI uri, Configuration conf) throws IOException, URISyntaxException {
    super(uri, new JuiceFileSystem(), conf, "jfs", false);
  }
}
