/*
 * Wraps a source Hadoop filesystem and mirrors each mutating call onto a second, destination
 * filesystem, so the source holds the data and the destination gets a best-effort copy. initialize
 * builds the destination only when the configured source URI matches the one being opened, then
 * sets up a bounded thread pool and a scheduler that polls a switch file. Every mutating method
 * runs on the source first and propagates its errors, then repeats the call on the destination
 * only while writable(), logging and swallowing destination failures. Output streams are doubled
 * by ReplicateOutputStream, which writes both sides inline and runs destination flush, sync and
 * close on the pool with a timeout; any destination failure deletes the partial destination file.
 */
package com.torvovia;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FilterFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.StreamCapabilities;
import org.apache.hadoop.fs.Syncable;
import org.apache.hadoop.fs.XAttrSetFlag;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.util.Progressable;
import org.apache.hadoop.util.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicateFileSystem extends FilterFileSystem {
  private static final Logger LOG = LoggerFactory.getLogger(ReplicateFileSystem.class);
  /**
   * Configuration keys; the non-final int defaults below are read only when the matching key is
   * absent.
   */
  public static final String DST_FS_KEY = "torvovia.replicate.dst-fs";
  public static final String SRC_FS_KEY = "torvovia.replicate.src-fs";
  public static final String REPLICATION_TIMEOUT_KEY = "torvovia.replicate.timeout";  // in seconds
  public static final long REPLICATION_TIMEOUT = 10;
  public static final String REPLICATION_WRITE_POOL_THREADS_KEY = "torvovia.replicate.threads";
  public static int REPLICATION_WRITE_POOL_THREADS = 10;
  public static final String REPLICATION_WRITE_POOL_QUEUE_SIZE_KEY = "torvovia.replicate.queue-size";
  public static int REPLICATION_WRITE_POOL_QUEUE_SIZE = 100;
  public static final Path WRITE_SWITCH_FILE = new Path("/NO_REPLICATE");

  /**
   * Null whenever replication is off, either because the source URI did not match or because
   * destination setup threw; writable() relies on this.
   */
  private FileSystem dstFs;
  private ThreadPoolExecutor dataPool;
  private long timeout;
  private String name;
  /**
   * Volatile because the refresh task writes it from its own thread while callers read it through
   * writable(); true pauses all replication.
   */
  public volatile boolean writeClose;

  // Refreshes writeClose every 10s from the presence of WRITE_SWITCH_FILE
  private ScheduledExecutorService writeSwitchSchedule;

  /**
   * Constructor of the StreamCapabilities-aware stream subclass, looked up reflectively so that
   * class is only loaded when StreamCapabilities exists on the classpath.
   */
  private Constructor<?> constructor;
  private boolean withStreamCapability;

  @Override
  public void initialize(URI uri, Configuration conf) throws IOException {
    setConf(conf);
    // If this check returns true, initialization is refused before anything is created.
    if (MigratingFileSystem.patchGetDfs(uri, conf)) {
      throw new IllegalArgumentException("DFSAdmin is not supported for " + ReplicateFileSystem.class.getName());
    }
    String src = conf.get(SRC_FS_KEY);
    URI srcURI = src != null ? URI.create(src) : null;
    if (srcURI != null && srcURI.getAuthority() == null) {
      URI defaultUri = getDefaultUri(conf);
      if (srcURI.getScheme().equals(defaultUri.getScheme())) {
        srcURI = defaultUri;
      }
    }
    String srcScheme = uri.getScheme();
    String authority = uri.getAuthority();
    // A private copy so the impl overrides below do not leak into the caller's Configuration; both
    // the source and destination are built from it.
    Configuration myConf = new Configuration(conf);
    myConf.set("fs." + srcScheme + ".impl", MigratingFileSystem.fsImpl.get(srcScheme));
    myConf.set("fs.AbstractFileSystem." + srcScheme + ".impl", MigratingFileSystem.fsImpl.get(srcScheme + ".abstract"));
    // Replication is set up only when scheme and authority of the opened URI both equal the
    // configured source; any other URI gets a plain pass-through wrapper.
    if (srcURI != null && srcScheme.equals(srcURI.getScheme()) && Objects.equals(authority, srcURI.getAuthority())) {
      String dst = conf.get(DST_FS_KEY);
      if (dst != null) {
        URI dstURI = URI.create(dst);
        // Host of the destination URI, or the empty string if it has none; for the "jfs" scheme it
        // is passed on under "torvovia.name".
        name = dstURI.getHost() == null ? "" : dstURI.getHost();
        if (dstURI.getScheme().equals("jfs")) {
          myConf.set("torvovia.name", name);
        }
        try {
          Class<? extends FileSystem> clazz = getFileSystemClass(dstURI.getScheme(), myConf);
          dstFs = ReflectionUtils.newInstance(clazz, myConf);
          dstFs.initialize(dstURI, myConf);
          LOG.debug("{} was init success as replicate filesystem", dst);
          int nThreads = myConf.getInt(REPLICATION_WRITE_POOL_THREADS_KEY, REPLICATION_WRITE_POOL_THREADS);
          int queueSize = myConf.getInt(REPLICATION_WRITE_POOL_QUEUE_SIZE_KEY, REPLICATION_WRITE_POOL_QUEUE_SIZE);
          // Fixed pool of nThreads daemon threads with a bounded queue; once the queue is full,
          // new tasks go to DeleteFailFilePolicy instead of blocking the writer.
          dataPool = new ThreadPoolExecutor(nThreads, nThreads, 0, TimeUnit.MILLISECONDS,
              new LinkedBlockingQueue<>(queueSize), r -> {
            Thread t = new Thread(r, "write-data-thread");
            t.setDaemon(true);
            return t;
          }, new DeleteFailFilePolicy());
          // Configured in seconds and stored in milliseconds: the default 10 gives 10000; zero or
          // a negative value means Long.MAX_VALUE, i.e. callers wait without a practical limit.
          timeout = myConf.getLong(REPLICATION_TIMEOUT_KEY, REPLICATION_TIMEOUT) * 1000;
          if (timeout <= 0) {
            timeout = Long.MAX_VALUE;
          }

          try {
            // Probes for StreamCapabilities so the stream factory can choose a subclass that
            // implements it only where the interface is present.
            Class.forName("org.apache.hadoop.fs.StreamCapabilities");
            withStreamCapability = true;
          } catch (ClassNotFoundException e) {
            withStreamCapability = false;
          }
          if (withStreamCapability) {
            try {
              constructor = Class.forName("com.torvovia.ReplicateFileSystem$ReplicateOutputStreamWithStreamCapabilities")
                  .getConstructor(OutputStream.class, OutputStream.class, ExecutorService.class, long.class, Path.class, FileSystem.class);
            } catch (ClassNotFoundException | NoSuchMethodException e) {
              throw new RuntimeException(e);
            }
          }
        } catch (Throwable t) {
          LOG.warn(String.format("%s init failed", dstURI), t);
          dstFs = null;
        }
      }
    }
    // The source is always created and initialized, and unlike the destination its errors
    // propagate to the caller.
    Class<? extends FileSystem> srcCls = getFileSystemClass(srcScheme, myConf);
    fs = ReflectionUtils.newInstance(srcCls, myConf);
    fs.initialize(uri, myConf);
    // Read once synchronously so the flag is correct before the first scheduled refresh, which
    // only runs after 10 seconds.
    writeClose = fs.exists(WRITE_SWITCH_FILE);
    writeSwitchSchedule = Executors.newScheduledThreadPool(1, r -> {
      Thread t = new Thread(r, "torvovia-replicate-refresh");
      t.setDaemon(true);
      return t;
    });
    writeSwitchSchedule.scheduleAtFixedRate(() -> {
      try {
        writeClose = fs.exists(WRITE_SWITCH_FILE);
      } catch (IOException e) {
        LOG.warn(e.getMessage(), e);
        writeClose = true;
      }
    }, 10, 10, TimeUnit.SECONDS);
  }

  /**
   * A pool task that also carries the destination filesystem and path, so the rejection handler
   * can remove the destination file without access to the stream.
   */
  static class TaskItem extends FutureTask<Boolean> {
    FileSystem dstFs;
    Path p;

    public TaskItem(Callable<Boolean> callable, FileSystem dstFs, Path p) {
      super(callable);
      this.dstFs = dstFs;
      this.p = p;
    }
  }

  public static class DeleteFailFilePolicy implements RejectedExecutionHandler {

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
      if (r instanceof TaskItem) {
        TaskItem item = (TaskItem) r;
        try {
          boolean done = item.dstFs.delete(item.p, false);
          if (done) {
            LOG.warn("{} was discarded because dst filesystem is slow now", item.p);
          }
        } catch (Throwable t) {
          LOG.warn(String.format("dst filesystem delete %s failed", item.p), t);
        }
        // Cancelled even when the delete failed, so the caller never waits on a task that will not
        // run.
        item.cancel(true);
      }
    }
  }

  public void setWriteClose(boolean writeClose) {
    this.writeClose = writeClose;
  }

  private boolean writable() {
    // True only if destination setup succeeded and the switch file was absent at the last check.
    return dstFs != null && !writeClose;
  }

  /**
   * Doubles an output stream: ou is the source stream, whose errors always reach the caller, and
   * dou is the destination stream, which is abandoned after its first error.
   */
  public static class ReplicateOutputStream extends OutputStream implements Syncable {
    public OutputStream ou;
    public OutputStream dou;
    /**
     * Volatile because pool threads read it inside flush, sync and close tasks while the caller's
     * thread sets it.
     */
    volatile boolean failed = false;
    ExecutorService pool;
    long timeout;
    Path p;
    FileSystem dstFs;

    public ReplicateOutputStream(OutputStream ou, OutputStream dou, ExecutorService pool, long timeout, Path p, FileSystem dstFs) {
      this.ou = ou;
      this.dou = dou;
      this.pool = pool;
      this.timeout = timeout;
      this.p = p;
      this.dstFs = dstFs;
    }

    @Override
    public void write(int b) throws IOException {
      ou.write(b);
      try {
        if (failed) {
          return;
        }
        dou.write(b);
      } catch (Throwable t) {
        LOG.warn("dst filesystem write failed", t);
        fail();
      }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      ou.write(b, off, len);
      try {
        if (failed) {
          return;
        }
        dou.write(b, off, len);
      } catch (Throwable t) {
        LOG.warn("dst filesystem write failed", t);
        fail();
      }
    }

    @Override
    public void hflush() throws IOException {
      TaskItem f = new TaskItem(() -> {
        if (failed) {
          return false;
        }
        if (dou instanceof Syncable) {
          ((Syncable) dou).hflush();
        }
        return true;
      }, dstFs, p);
      pool.execute(f);
      if (ou instanceof Syncable) {
        ((Syncable) ou).hflush();
      }
      try {
        // A cancelled task here means the rejection handler already deleted the destination file,
        // so only the flag is set; otherwise a timeout or task error deletes the file through
        // fail().
        if (!f.isCancelled()) {
          f.get(timeout, TimeUnit.MILLISECONDS);
        } else {
          failed = true;
        }
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem hflush failed for %s", p), t);
        f.cancel(true);
        fail();
      }
    }

    @Override
    public void hsync() throws IOException {
      TaskItem f = new TaskItem(() -> {
        if (failed) {
          return false;
        }
        if (dou instanceof Syncable) {
          ((Syncable) dou).hsync();
        }
        return true;
      }, dstFs, p);
      pool.execute(f);
      if (ou instanceof Syncable) {
        ((Syncable) ou).hsync();
      }
      try {
        if (!f.isCancelled()) {
          f.get(timeout, TimeUnit.MILLISECONDS);
        } else {
          failed = true;
        }
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem hsync failed for %s", p), t);
        f.cancel(true);
        fail();
      }
    }

    /**
     * Idempotent: only the first call deletes the destination file, so repeated errors on one
     * stream cause one delete attempt.
     */
    private void fail() {
      if (failed) {
        return;
      }
      failed = true;
      if (dstFs != null) {
        try {
          dstFs.delete(p, false);
        } catch (Throwable t) {
          LOG.warn(String.format("dst filesystem delete %s failed", p), t);
        }
      }
    }

    @Override
    public void close() throws IOException {
      TaskItem f = new TaskItem(() -> {
        dou.close();
        return !failed;
      }, dstFs, p);
      pool.execute(f);
      ou.close();
      try {
        // If the task was rejected, the handler has already deleted the destination file and
        // cancelled the close, so nothing is awaited.
        if (!f.isCancelled()) {
          f.get(timeout, TimeUnit.MILLISECONDS);
        }
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem close failed for %s", p), t);
        f.cancel(true);
        fail();
      }
    }
  }

  static class ReplicateOutputStreamWithStreamCapabilities extends ReplicateOutputStream implements StreamCapabilities {

    public ReplicateOutputStreamWithStreamCapabilities(OutputStream ou, OutputStream dou, ExecutorService pool, long timeout, Path p, FileSystem dstFs) {
      super(ou, dou, pool, timeout, p, dstFs);
    }

    @Override
    public boolean hasCapability(String capability) {
      // Reports hsync and hflush, case-insensitively, for every instance whatever the wrapped
      // streams support.
      return capability.equalsIgnoreCase("hsync") || capability.equalsIgnoreCase("hflush");
    }
  }

  @Override
  public String getScheme() {
    return fs.getScheme();
  }

  /**
   * Uses the reflectively found subclass when StreamCapabilities is available, otherwise the plain
   * stream class.
   */
  private OutputStream createOutputStream(OutputStream ou, OutputStream dou,
                                          ExecutorService pool,
                                          long timeout, Path p, FileSystem dstFs) throws IOException {
    if (withStreamCapability) {
      try {
        return (OutputStream) constructor.newInstance(ou, dou, pool, timeout, p, dstFs);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return new ReplicateOutputStream(ou, dou, pool, timeout, p, dstFs);
  }

  private Path convertPath(Path p) {
    return new Path(p.toUri().getPath());
  }


  @Override
  public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
    // The source append is opened first; if the destination append then fails, the caller still
    // gets the plain source stream and that file is not replicated.
    FSDataOutputStream ou = fs.append(f, bufferSize, progress);
    if (writable()) {
      f = convertPath(f);
      try {
        FSDataOutputStream dou = dstFs.append(f, bufferSize, progress);
        // Position starts at the source stream's current offset so getPos() on the wrapper
        // continues from the existing file length.
        return new FSDataOutputStream(createOutputStream(ou.getWrappedStream(), dou.getWrappedStream(), dataPool, timeout,
            f, dstFs), getStatistics(fs.getScheme(), fs.getClass()), ou.getPos());
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem append %s failed due to: ", f), t);
        return ou;
      }
    }
    return ou;
  }

  @Override
  public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite,
                                   int bufferSize, short replication, long blockSize,
                                   Progressable progress) throws IOException {
    // The source file is created first; a destination failure is logged and the unwrapped source
    // stream returned, so creation never fails because of the destination.
    FSDataOutputStream ou = fs.create(f, permission, overwrite, bufferSize, replication, blockSize, progress);
    if (writable()) {
      f = convertPath(f);
      try {
        FSDataOutputStream dou = dstFs.create(f, permission, overwrite, bufferSize, replication, blockSize, progress);
        return new FSDataOutputStream(createOutputStream(ou.getWrappedStream(), dou.getWrappedStream(), dataPool, timeout,
            f, dstFs), getStatistics(fs.getScheme(), fs.getClass()), 0);
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem create %s failed due to: ", f), t);
        return ou;
      }
    }
    return ou;
  }

  @Override
  public FSDataOutputStream createNonRecursive(Path f, FsPermission permission, EnumSet<CreateFlag> flag,
      int bufferSize, short replication, long blockSize, Progressable progress) throws IOException {
    // Same pattern as create, with the caller's CreateFlag set passed unchanged to both
    // filesystems.
    FSDataOutputStream ou = fs.createNonRecursive(f, permission, flag, bufferSize, replication, blockSize, progress);
    if (writable()) {
      f = convertPath(f);
      try {
        FSDataOutputStream dou = dstFs.createNonRecursive(f, permission, flag, bufferSize, replication, blockSize, progress);
        return new FSDataOutputStream(createOutputStream(ou.getWrappedStream(), dou.getWrappedStream(), dataPool, timeout,
            f, dstFs), getStatistics(fs.getScheme(), fs.getClass()), 0);
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem createNonRecursive %s failed due to: ", f), t);
        return ou;
      }
    }
    return ou;
  }

  @Override
  public void concat(Path dst, Path[] srcs) throws IOException {
    fs.concat(dst, srcs);
    if (writable()) {
      dst = convertPath(dst);
      // Every source path is rewritten with convertPath as well, so all of them resolve on the
      // destination.
      srcs = Arrays.stream(srcs).map(this::convertPath).toArray(Path[]::new);
      try {
        dstFs.concat(dst, srcs);
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem concat %s to %s failed due to: ", Arrays.toString(srcs), dst), t);
      }
    }
  }

  @Override
  public boolean rename(Path src, Path dst) throws IOException {
    // The source result is what callers get; a differing destination result, e.g. source true and
    // destination false because the path was missing there, is only logged.
    boolean done = fs.rename(src, dst);
    if (writable()) {
      src = convertPath(src);
      dst = convertPath(dst);
      try {
        if (done != dstFs.rename(src, dst)) {
          LOG.warn(String.format("rename in src and dst are not consistent for %s to %s", src, dst));
        }
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem rename from %s to %s failed", src, dst), t);
      }
    }
    return done;
  }

  @Override
  public boolean truncate(Path f, long newLength) throws IOException {
    // As with rename, the source outcome is returned and a mismatch with the destination only
    // produces a warning.
    boolean done = fs.truncate(f, newLength);
    if (writable()) {
      f = convertPath(f);
      try {
        if (done != dstFs.truncate(f, newLength)) {
          LOG.warn(String.format("truncate in src and dst are not consistent for %s to %s", f,
              newLength));
        }
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem truncate %s to %s failed", f, newLength), t);
      }
    }
    return done;
  }

  @Override
  public boolean delete(Path p, boolean recursive) throws IOException {
    // Runs even while replication is paused only on the source; whenever writable(), the
    // destination delete mirrors the recursive flag.
    boolean done = fs.delete(p, recursive);
    if (writable()) {
      p = convertPath(p);
      try {
        if (done != dstFs.delete(p, recursive)) {
          LOG.warn(String.format("delete in src and dst are not consistent for %s", p));
        }
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem delete %s failed", p), t);
      }
    }
    return done;
  }

  @Override
  public boolean mkdirs(Path p) throws IOException {
    // Routed through the two-argument form so the destination also receives the default directory
    // permission.
    return mkdirs(p, FsPermission.getDirDefault());
  }

  @Override
  public boolean mkdirs(Path p, FsPermission permission) throws IOException {
    boolean done = fs.mkdirs(p, permission);
    if (writable()) {
      p = convertPath(p);
      try {
        if (done != dstFs.mkdirs(p, permission)) {
          LOG.warn(String.format("mkdirs in src and dst are not consistent for %s", p));
        }
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem mkdirs %s failed", p), t);
      }
    }
    return done;
  }

  @Override
  public void setPermission(Path p, FsPermission permission) throws IOException {
    // Metadata changes from here down follow one pattern: apply to the source and let its errors
    // propagate, then mirror to the destination and only log failures.
    fs.setPermission(p, permission);
    if (writable()) {
      p = convertPath(p);
      try {
        dstFs.setPermission(p, permission);
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem setPermission %s failed", p), t);
      }
    }
  }

  @Override
  public void setOwner(Path p, String username, String groupname) throws IOException {
    fs.setOwner(p, username, groupname);
    if (writable()) {
      p = convertPath(p);
      try {
        dstFs.setOwner(p, username, groupname);
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem setOwner %s failed", p), t);
      }
    }
  }

  @Override
  public void setTimes(Path p, long mtime, long atime) throws IOException {
    fs.setTimes(p, mtime, atime);
    if (writable()) {
      p = convertPath(p);
      try {
        dstFs.setTimes(p, mtime, atime);
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem setTimes %s failed", p), t);
      }
    }
  }

  @Override
  public void setXAttr(Path p, String name, byte[] value) throws IOException {
    // CREATE together with REPLACE lets the attribute be set whether or not it already exists.
    setXAttr(p, name, value, EnumSet.of(XAttrSetFlag.CREATE, XAttrSetFlag.REPLACE));
  }

  @Override
  public void setXAttr(Path p, String name, byte[] value, EnumSet<XAttrSetFlag> flag) throws IOException {
    fs.setXAttr(p, name, value, flag);
    if (writable()) {
      p = convertPath(p);
      try {
        dstFs.setXAttr(p, name, value, flag);
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem setXAttr %s failed", p), t);
      }
    }
  }

  @Override
  public void removeXAttr(Path p, String name) throws IOException {
    fs.removeXAttr(p, name);
    if (writable()) {
      p = convertPath(p);
      try {
        dstFs.removeXAttr(p, name);
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem removeXAttr %s failed", p), t);
      }
    }
  }

  @Override
  public void modifyAclEntries(Path p, List<AclEntry> aclSpec) throws IOException {
    fs.modifyAclEntries(p, aclSpec);
    if (writable()) {
      p = convertPath(p);
      try {
        dstFs.modifyAclEntries(p, aclSpec);
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem modifyAclEntries %s failed", p), t);
      }
    }
  }

  @Override
  public void removeAclEntries(Path p, List<AclEntry> aclSpec) throws IOException {
    fs.removeAclEntries(p, aclSpec);
    if (writable()) {
      p = convertPath(p);
      try {
        dstFs.removeAclEntries(p, aclSpec);
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem removeAclEntries %s failed", p), t);
      }
    }
  }

  @Override
  public void setAcl(Path p, List<AclEntry> aclSpec) throws IOException {
    fs.setAcl(p, aclSpec);
    if (writable()) {
      p = convertPath(p);
      try {
        dstFs.setAcl(p, aclSpec);
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem setAcl %s failed", p), t);
      }
    }
  }

  @Override
  public void removeDefaultAcl(Path p) throws IOException {
    fs.removeDefaultAcl(p);
    if (writable()) {
      p = convertPath(p);
      try {
        dstFs.removeDefaultAcl(p);
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem removeDefaultAcl %s failed", p), t);
      }
    }
  }

  @Override
  public void removeAcl(Path p) throws IOException {
    fs.removeAcl(p);
    if (writable()) {
      p = convertPath(p);
      try {
        dstFs.removeAcl(p);
      } catch (Throwable t) {
        LOG.warn(String.format("dst filesystem removeAcl %s failed", p), t);
      }
    }
  }

  @Override
  public void close() throws IOException {
    try {
      super.close();
    } finally {
      if (writeSwitchSchedule != null) {
        writeSwitchSchedule.shutdownNow();
      }
      if (dstFs != null) {
        try {
          dstFs.close();
        } catch (Throwable t) {
          LOG.warn("dst fs close failed", t);
        } finally {
          // Pending replication tasks are interrupted.
          dataPool.shutdownNow();
        }
      }
    }
  }

  public boolean isFileClosed(Path src) throws IOException {
    // Only the two wrapped types checked here expose isFileClosed; any other source type raises
    // UnsupportedOperationException.
    if (fs instanceof DistributedFileSystem) {
      return ((DistributedFileSystem) fs).isFileClosed(src);
    } else if (fs instanceof JuiceFileSystem) {
      return ((JuiceFileSystem) fs).isFileClosed(src);
    } else {
      throw new UnsupportedOperationException("Method isFileClosed is not supported");
    }
  }
}
