package com.torvovia;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;

/**
 * What ReplicateFileSystem needs to open the real source filesystem under it.
 */
public class MigratingFileSystem {
  /**
   * Source scheme to the class name of its real FileSystem, and {@code <scheme>.abstract} to its
   * AbstractFileSystem.
   */
  public static final Map<String, String> fsImpl = new HashMap<>();

  static {
    // Public and mutable: entries added at run time, such as a file scheme, affect every later
    // lookup.
    fsImpl.put("hdfs", "org.apache.hadoop.hdfs.DistributedFileSystem");
    fsImpl.put("hdfs.abstract", "org.apache.hadoop.fs.Hdfs");
    fsImpl.put("jfs", "com.torvovia.JuiceFileSystem");
    fsImpl.put("jfs.abstract", "com.torvovia.Jfs");
  }

  /**
   * True when the filesystem is being opened for Hadoop's DFSAdmin tool.
   */
  public static boolean patchGetDfs(URI uri, Configuration conf) {
    // Any DFSAdmin frame on the current stack counts, however deep; uri and conf are not read.
    for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
      if (e.getClassName().equals("org.apache.hadoop.hdfs.tools.DFSAdmin")) {
        return true;
      }
    }
    return false;
  }
}
