/*
 * Integration tests that drive ReplicateFileSystem end to end, with two single-DataNode
 * MiniDFSClusters as source and HDFS destination and a jfs volume as the other destination. Each
 * test builds a configuration with conf, opens a replicating instance through open and works
 * through it. It then compares the two sides through the direct handles srcFs, dstFs and backup.
 * The clusters and handles are static and shared by every test, so each test keeps to its own
 * top-level directory.
 */
package com.torvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.fs.XAttrSetFlag;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.tools.DFSAdmin;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReplicateFileSystemTest {
  private static final File BASE = new File("target/test-clusters").getAbsoluteFile();
  private static MiniDFSCluster src;
  private static MiniDFSCluster dst;
  private static DistributedFileSystem srcFs;
  private static DistributedFileSystem dstFs;
  /**
   * Opened with newInstance, so it is an uncached instance that only this class holds and that
   * stop closes.
   */
  private static FileSystem backup;

  @BeforeClass
  public static void start() throws Exception {
    // Removes directories from an earlier run, so both clusters format fresh and the backup volume
    // under BASE/tmp starts empty.
    FileUtil.fullyDelete(BASE);
    src = new MiniDFSCluster.Builder(new HdfsConfiguration(), new File(BASE, "src")).numDataNodes(1).build();
    dst = new MiniDFSCluster.Builder(new HdfsConfiguration(), new File(BASE, "dst")).numDataNodes(1).build();
    srcFs = src.getFileSystem();
    dstFs = dst.getFileSystem();
    // Must come after src is built, because conf reads src.getURI().
    backup = FileSystem.newInstance(URI.create("jfs://backup/"), conf("jfs://backup/"));
  }

  @AfterClass
  public static void stop() throws Exception {
    backup.close();
    dst.shutdown();
    src.shutdown();
  }

  /** The user's configuration: hdfs and jfs mapped as Hadoop maps them, src-fs the source cluster. */
  private static Configuration conf(String dstUri) {
    Configuration conf = new HdfsConfiguration();
    // Matches the single DataNode each cluster has.
    conf.setInt("dfs.replication", 1);
    conf.set("fs.hdfs.impl", ReplicateFileSystem.class.getName());
    // With the cache off, each FileSystem.get builds a new ReplicateFileSystem from exactly this
    // configuration instead of returning one cached for the same scheme, authority and user.
    conf.setBoolean("fs.hdfs.impl.disable.cache", true);
    conf.set("fs.jfs.impl", JuiceFileSystem.class.getName());
    conf.set("hadoop.tmp.dir", new File(BASE, "tmp").getPath());
    conf.set("fs.defaultFS", src.getURI().toString());
    conf.set(ReplicateFileSystem.SRC_FS_KEY, src.getURI().toString());
    conf.set(ReplicateFileSystem.DST_FS_KEY, dstUri);
    return conf;
  }

  private static FileSystem open(Configuration conf) throws Exception {
    // Because hdfs maps to ReplicateFileSystem and caching is off, every call returns a fresh
    // replicating instance that the caller must close.
    return FileSystem.get(src.getURI(), conf);
  }

  private static Path write(FileSystem fs, String path, String text) throws Exception {
    Path p = new Path(path);
    DFSTestUtil.writeFile(fs, p, text);
    return p;
  }

  /** What replication must keep equal between the source and the destination. */
  private static String view(FileSystem fs, Path p) throws Exception {
    if (!fs.exists(p)) {
      return "absent";
    }
    FileStatus s = fs.getFileStatus(p);
    // Modification times are left out, so setTimes is checked on its own. Only xattr names are
    // compared, not their values. A path missing on both sides compares equal as "absent", which
    // is how deletes, renames and concat sources are checked.
    return s.getLen() + " " + s.getPermission() + " " + s.getOwner() + ":" + s.getGroup() + " "
        + fs.getXAttrs(p).keySet() + " " + fs.getAclStatus(p).getEntries();
  }

  private static void assertReplicated(Path... paths) throws Exception {
    for (Path p : paths) {
      assertEquals(p.toString(), view(srcFs, p), view(dstFs, p));
    }
  }

  @Test
  public void mountsOnlyTheConfiguredSource() throws Exception {
    try (FileSystem fs = open(conf("jfs://backup/"))) {
      assertTrue(fs instanceof ReplicateFileSystem);
      assertEquals("hdfs", fs.getScheme());
      write(fs, "/mount/a", "a");
      assertEquals("a", DFSTestUtil.readFile(srcFs, new Path("/mount/a")));
      assertEquals("a", DFSTestUtil.readFile(backup, new Path("/mount/a")));
    }
    // A source URI without an authority is still expected to match the cluster opened at
    // src.getURI(), so /mount/b must reach the backup.
    Configuration authorityLess = conf("jfs://backup/");
    authorityLess.set(ReplicateFileSystem.SRC_FS_KEY, "hdfs:///");
    try (FileSystem fs = open(authorityLess)) {
      write(fs, "/mount/b", "b");
    }
    assertTrue(backup.exists(new Path("/mount/b")));
    // The source key names another cluster, so the instance opened on src is not the configured
    // source. The write must still succeed but must not be replicated.
    Configuration other = conf("jfs://backup/");
    other.set(ReplicateFileSystem.SRC_FS_KEY, "hdfs://elsewhere:8020");
    try (FileSystem fs = open(other)) {
      write(fs, "/mount/c", "c");
      assertTrue(fs.exists(new Path("/mount/c")));
    }
    assertFalse(backup.exists(new Path("/mount/c")));
  }

  @Test
  public void fileWritesReachBothCopies() throws Exception {
    try (FileSystem fs = open(conf("jfs://backup/"))) {
      Path p = new Path("/write/f");
      FSDataOutputStream out = fs.create(p);
      // Each of hflush and hsync must push the bytes written so far to the backup, as the reads
      // that follow check: "ab" after hflush, "abc" after hsync.
      assertTrue(out.hasCapability("hflush") && out.hasCapability("hsync"));
      out.write("ab".getBytes());
      out.hflush();
      assertEquals("ab", DFSTestUtil.readFile(backup, p));
      out.write('c');
      out.hsync();
      assertEquals("abc", DFSTestUtil.readFile(backup, p));
      out.close();
      try (FSDataOutputStream append = fs.append(p)) {
        append.write('d');
      }
      Path g = new Path("/write/g");
      // Arguments: overwrite, 4096-byte buffer, replication 1, block size 1 << 20 = 1048576 bytes,
      // no progress callback. /write already exists, so the parent check passes on both sides.
      try (FSDataOutputStream nonRecursive = fs.createNonRecursive(g, true, 4096, (short) 1, 1 << 20, null)) {
        nonRecursive.write('e');
      }
      assertEquals("abcd", DFSTestUtil.readFile(srcFs, p));
      assertEquals("abcd", DFSTestUtil.readFile(backup, p));
      assertEquals("e", DFSTestUtil.readFile(backup, g));
    }
  }

  @Test
  public void namespaceChangesReachDestination() throws Exception {
    // The second HDFS cluster is the destination here, because the jfs stub implements no concat,
    // xattrs or ACLs to compare.
    try (FileSystem fs = open(conf(dst.getURI().toString()))) {
      Path dir = new Path("/ns/d");
      assertTrue(fs.mkdirs(dir));
      assertReplicated(dir);
      Path a = write(fs, "/ns/a", "abc");
      Path b = write(fs, "/ns/b", "de");
      // Concat appends b to a and removes b, so both sides must show a with length 3 + 2 = 5 and b
      // absent.
      fs.concat(a, new Path[] {b});
      assertReplicated(a, b);
      Path c = new Path("/ns/d/c");
      assertTrue(fs.rename(a, c));
      assertReplicated(a, c);
      // A length of 0 falls on a block boundary, so HDFS truncates at once and returns true rather
      // than starting block recovery.
      assertTrue(fs.truncate(c, 0));
      fs.setPermission(c, new FsPermission((short) 0600));
      // Changing the owner needs HDFS superuser rights, which the user who started the mini
      // clusters holds.
      fs.setOwner(c, "alice", "staff");
      assertReplicated(c);
      // An access time of -1 leaves it unchanged. Times are not part of view, so the destination's
      // modification time is read directly.
      fs.setTimes(c, 1000000, -1);
      assertEquals(1000000, dstFs.getFileStatus(c).getModificationTime());
      // A recursive delete of /ns/d also removes c. Both sides must then report the directory
      // absent.
      assertTrue(fs.delete(dir, true));
      assertReplicated(dir);
    }
  }

  @Test
  public void xattrsAndAclsReachDestination() throws Exception {
    try (FileSystem fs = open(conf(dst.getURI().toString()))) {
      Path p = write(fs, "/attr/f", "x");
      Path dir = p.getParent();
      fs.setXAttr(p, "user.a", "1".getBytes());
      // CREATE fails if the name already exists, so this passes only for the new name user.b.
      fs.setXAttr(p, "user.b", "2".getBytes(), EnumSet.of(XAttrSetFlag.CREATE));
      assertReplicated(p);
      fs.removeXAttr(p, "user.a");
      assertReplicated(p);
      // Replaces the whole ACL and adds a named entry for bob. Later steps add carol, remove bob,
      // and then drop all extended entries.
      fs.setAcl(p, AclEntry.parseAclSpec("user::rw-,user:bob:r--,group::r--,other::---", true));
      assertReplicated(p);
      fs.modifyAclEntries(p, AclEntry.parseAclSpec("user:carol:rw-", true));
      assertReplicated(p);
      fs.removeAclEntries(p, AclEntry.parseAclSpec("user:bob", false));
      assertReplicated(p);
      fs.removeAcl(p);
      assertReplicated(p);
      // A default entry on the parent directory, which getAclStatus lists and view therefore
      // compares, followed by its removal.
      fs.modifyAclEntries(dir, AclEntry.parseAclSpec("default:user:dave:r-x", true));
      assertReplicated(dir);
      fs.removeDefaultAcl(dir);
      assertReplicated(dir);
    }
  }

  @Test
  public void failedDestinationIsDroppedAndSourceStaysWhole() throws Exception {
    Configuration conf = conf(dst.getURI().toString());
    // A small timeout, so the copy that stalls on the stopped DataNode is given up quickly.
    conf.setLong(ReplicateFileSystem.REPLICATION_TIMEOUT_KEY, 2);
    Path p = new Path("/fail/f");
    MiniDFSCluster.DataNodeProperties dataNode;
    try (FileSystem fs = open(conf)) {
      FSDataOutputStream out = fs.create(p);
      out.write("ab".getBytes());
      out.hflush();
      assertTrue(dstFs.exists(p));
      // Stops the destination's only DataNode after the first flush, so later writes to the copy
      // cannot complete. The source must still get all of "abcdef", and the partial destination
      // file must be gone.
      dataNode = dst.stopDataNode(0);
      out.write("cd".getBytes());
      out.hflush();
      out.write("ef".getBytes());
      out.close();
    }
    try {
      assertEquals("abcdef", DFSTestUtil.readFile(srcFs, p));
      assertFalse(dstFs.exists(p));
    } finally {
      // Restarts the node on its old ports and waits for the cluster, because dst is shared with
      // other tests.
      dst.restartDataNode(dataNode, true);
      dst.waitActive();
    }
  }

  @Test
  public void saturatedPoolDiscardsTheCopy() throws Exception {
    Path p = new Path("/full/f");
    CountDownLatch release = new CountDownLatch(1);
    // One thread and a SynchronousQueue, which holds nothing. Once the blocking task takes the
    // only thread, every further task is rejected and goes to DeleteFailFilePolicy.
    ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new SynchronousQueue<>(),
        new ReplicateFileSystem.DeleteFailFilePolicy());
    pool.execute(() -> {
      try {
        release.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    long start = System.nanoTime();
    // Built directly around a source stream, a backup stream, the saturated pool, a timeout of
    // 60000, the path and the backup filesystem. Replication to the backup must then be refused at
    // the first hflush.
    try (ReplicateFileSystem.ReplicateOutputStream out = new ReplicateFileSystem.ReplicateOutputStream(
        srcFs.create(p), backup.create(p), pool, 60000, p, backup)) {
      out.write('a');
      out.hflush();
      // The rejected copy is expected to be deleted from the backup, not left partial.
      assertFalse(backup.exists(p));
    } finally {
      // Releases the blocker even if an assertion fails, so the pool's thread can end after
      // shutdown.
      release.countDown();
      pool.shutdown();
    }
    // The whole block must take under 30 seconds, so the writer cannot have waited on the blocked
    // worker.
    assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(30));
    assertEquals("a", DFSTestUtil.readFile(srcFs, p));
  }

  @Test
  public void destinationErrorsNeverReachTheCaller() throws Exception {
    try (FileSystem fs = open(conf("jfs://backup/"))) {
      Path p = write(fs, "/err/f", "x");
      // The jfs stub has no xattr support, so this fails on the destination. The failure must not
      // reach the caller.
      fs.setXAttr(p, "user.a", "1".getBytes());
      Path onlyInSource = new Path("/err/only");
      // Created on the source alone, so the backup lacks the parent. There the stub's
      // createNonRecursive throws, and the rename and delete that follow refer to paths the backup
      // never had.
      srcFs.mkdirs(onlyInSource);
      Path q = new Path(onlyInSource, "g");
      try (FSDataOutputStream out = fs.createNonRecursive(q, true, 4096, (short) 1, 1 << 20, null)) {
        out.write('y');
      }
      assertTrue(fs.rename(q, new Path("/err/g")));
      assertTrue(fs.delete(onlyInSource, false));
      assertEquals("y", DFSTestUtil.readFile(srcFs, new Path("/err/g")));
      assertFalse(backup.exists(new Path("/err/g")));
    }
    Configuration badPool = conf("jfs://backup/");
    // A pool queue size of 0 may only break replication. The write through this instance must
    // still land in the source.
    badPool.setInt(ReplicateFileSystem.REPLICATION_WRITE_POOL_QUEUE_SIZE_KEY, 0);
    try (FileSystem fs = open(badPool)) {
      write(fs, "/err/h", "h");
    }
    assertEquals("h", DFSTestUtil.readFile(srcFs, new Path("/err/h")));
  }

  @Test
  public void writeSwitchStopsReplication() throws Exception {
    try (FileSystem fs = open(conf("jfs://backup/"))) {
      ((ReplicateFileSystem) fs).setWriteClose(true);
      write(fs, "/switch/a", "a");
    }
    // An empty switch file on the source is expected to stop replication for instances opened
    // while it exists. It is deleted in finally so later tests replicate again.
    srcFs.create(ReplicateFileSystem.WRITE_SWITCH_FILE).close();
    try (FileSystem fs = open(conf("jfs://backup/"))) {
      write(fs, "/switch/b", "b");
    } finally {
      srcFs.delete(ReplicateFileSystem.WRITE_SWITCH_FILE, false);
    }
    assertTrue(srcFs.exists(new Path("/switch/a")) && srcFs.exists(new Path("/switch/b")));
    assertFalse(backup.exists(new Path("/switch/a")) || backup.exists(new Path("/switch/b")));
  }

  @Test
  public void dfsAdminIsRefused() throws Exception {
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream stderr = System.err;
    // DFSAdmin reports its error on System.err, so stderr is captured and restored in finally to
    // keep later output.
    System.setErr(new PrintStream(err, true));
    try {
      // DFSAdmin opens fs.defaultFS, which maps to ReplicateFileSystem.
      // MigratingFileSystem.patchGetDfs finds DFSAdmin on the stack, and the run must then fail
      // with -1.
      assertEquals(-1, new DFSAdmin(conf("jfs://backup/")).run(new String[] {"-report"}));
    } finally {
      System.setErr(stderr);
    }
    assertTrue(err.toString(), err.toString().contains("DFSAdmin is not supported for com.torvovia.ReplicateFileSystem"));
  }

  @Test
  public void isFileClosedAnswersForHdfsAndJfsSources() throws Exception {
    Configuration jfsSource = conf("jfs://backup/");
    jfsSource.set("fs.jfs.impl", ReplicateFileSystem.class.getName());
    jfsSource.set(ReplicateFileSystem.SRC_FS_KEY, "jfs://vol/");
    // The array is built eagerly, so both instances are open before the loop. Each is closed in
    // its own finally.
    for (FileSystem fs : new FileSystem[] {open(conf("jfs://backup/")),
        FileSystem.newInstance(URI.create("jfs://vol/"), jfsSource)}) {
      try {
        Path p = new Path("/closed/f");
        FSDataOutputStream out = fs.create(p);
        assertFalse(((ReplicateFileSystem) fs).isFileClosed(p));
        out.close();
        assertTrue(((ReplicateFileSystem) fs).isFileClosed(p));
      } finally {
        fs.close();
      }
    }
    // Registers a local source in the shared static map, so ReplicateFileSystem can open
    // RawLocalFileSystem under it. That source has no isFileClosed, so
    // UnsupportedOperationException is expected. The finally removes both entries so other tests
    // see the map unchanged.
    MigratingFileSystem.fsImpl.put("file", RawLocalFileSystem.class.getName());
    MigratingFileSystem.fsImpl.put("file.abstract", "org.apache.hadoop.fs.local.RawLocalFs");
    Configuration local = new Configuration();
    local.set("fs.file.impl", ReplicateFileSystem.class.getName());
    try (FileSystem fs = FileSystem.newInstance(URI.create("file:///"), local)) {
      ((ReplicateFileSystem) fs).isFileClosed(new Path(BASE.toURI()));
      fail("isFileClosed on a local source");
    } catch (UnsupportedOperationException expected) {
    } finally {
      MigratingFileSystem.fsImpl.remove("file");
      MigratingFileSystem.fsImpl.remove("file.abstract");
    }
  }

  @Test
  public void closeClosesSourceDestinationAndThreads() throws Exception {
    FileSystem fs = open(conf(dst.getURI().toString()));
    Path p = new Path("/close/f");
    // Left open on purpose. Closing the filesystem must close the stream, releasing the file on
    // both clusters, and stop its worker threads.
    FSDataOutputStream out = fs.create(p);
    out.write('a');
    out.hflush();
    fs.close();
    assertTrue(srcFs.isFileClosed(p));
    assertTrue(dstFs.isFileClosed(p));
    // The threads may end shortly after close returns, so this polls up to 50 times at 100 ms,
    // about 5 seconds, before asserting.
    for (int i = 0; i < 50 && threads() > 0; i++) {
      Thread.sleep(100);
    }
    assertEquals(0, threads());
  }

  private static long threads() {
    // Counts live threads by name across the whole JVM, so instances left open by other tests
    // would also be counted.
    return Thread.getAllStackTraces().keySet().stream().filter(Thread::isAlive)
        .filter(t -> t.getName().equals("write-data-thread") || t.getName().equals("torvovia-replicate-refresh"))
        .count();
  }
}
