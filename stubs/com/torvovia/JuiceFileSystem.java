/*
 * Stand-in for the jfs:// client, which can't be had here: it keeps volume jfs://NAME/ in the local
 * directory ${hadoop.tmp.dir}/NAME. Extended attributes, ACLs and concat stay unsupported.
 */
package com.torvovia;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.fs.Syncable;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;

public class JuiceFileSystem extends FileSystem {
  private URI uri;
  private Path root;
  private Path workingDir;
  private final FileSystem local = new RawLocalFileSystem();
  // Paths with an output stream of this instance still open, and how many.
  private final Map<Path, Integer> writing = new HashMap<>();

  @Override
  public void initialize(URI name, Configuration conf) throws IOException {
    super.initialize(name, conf);
    String volume = name.getAuthority() != null ? name.getAuthority() : conf.get("torvovia.name", "");
    uri = URI.create("jfs://" + volume + "/");
    root = new Path("file://" + conf.get("hadoop.tmp.dir") + "/" + volume);
    local.initialize(URI.create("file:///"), conf);
    local.mkdirs(root);
    workingDir = getHomeDirectory();
  }

  @Override
  public String getScheme() {
    return "jfs";
  }

  @Override
  public URI getUri() {
    return uri;
  }

  private Path local(Path p) {
    return new Path(root + makeQualified(p).toUri().getPath());
  }

  private FileStatus status(FileStatus s, Path p) throws IOException {
    return new FileStatus(s.getLen(), s.isDirectory(), 1, s.getBlockSize(), s.getModificationTime(),
        s.getAccessTime(), s.getPermission(), s.getOwner(), s.getGroup(), makeQualified(p));
  }

  @Override
  public FSDataInputStream open(Path f, int bufferSize) throws IOException {
    return local.open(local(f), bufferSize);
  }

  @Override
  public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize,
      short replication, long blockSize, Progressable progress) throws IOException {
    return track(f, local.create(local(f), permission, overwrite, bufferSize, replication, blockSize, progress));
  }

  @Override
  public FSDataOutputStream createNonRecursive(Path f, FsPermission permission, EnumSet<CreateFlag> flags,
      int bufferSize, short replication, long blockSize, Progressable progress) throws IOException {
    if (!exists(f.getParent())) {
      throw new FileNotFoundException("Parent of " + f + " does not exist");
    }
    return create(f, permission, flags.contains(CreateFlag.OVERWRITE), bufferSize, replication, blockSize, progress);
  }

  @Override
  public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
    return track(f, local.append(local(f), bufferSize, progress));
  }

  private FSDataOutputStream track(Path f, FSDataOutputStream out) throws IOException {
    Path key = makeQualified(f);
    synchronized (writing) {
      writing.merge(key, 1, Integer::sum);
    }
    return new FSDataOutputStream(new TrackedStream(out, key), statistics);
  }

  private class TrackedStream extends OutputStream implements Syncable {
    private final FSDataOutputStream out;
    private final Path key;
    private boolean closed;

    TrackedStream(FSDataOutputStream out, Path key) {
      this.out = out;
      this.key = key;
    }

    @Override
    public void write(int b) throws IOException {
      out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
      out.flush();
    }

    @Override
    public void hflush() throws IOException {
      out.hflush();
    }

    @Override
    public void hsync() throws IOException {
      out.hsync();
    }

    @Override
    public void close() throws IOException {
      if (closed) {
        return;
      }
      closed = true;
      try {
        out.close();
      } finally {
        synchronized (writing) {
          writing.computeIfPresent(key, (k, n) -> n == 1 ? null : n - 1);
        }
      }
    }
  }

  /**
   * False while an output stream that this instance opened on the path is still open.
   */
  public boolean isFileClosed(Path f) throws IOException {
    getFileStatus(f);
    synchronized (writing) {
      return !writing.containsKey(makeQualified(f));
    }
  }

  @Override
  public boolean rename(Path src, Path dst) throws IOException {
    return local.rename(local(src), local(dst));
  }

  @Override
  public boolean delete(Path f, boolean recursive) throws IOException {
    return local.delete(local(f), recursive);
  }

  @Override
  public boolean truncate(Path f, long newLength) throws IOException {
    return local.truncate(local(f), newLength);
  }

  @Override
  public FileStatus[] listStatus(Path f) throws IOException {
    FileStatus[] children = local.listStatus(local(f));
    if (!getFileStatus(f).isDirectory()) {
      return new FileStatus[] {status(children[0], f)};
    }
    for (int i = 0; i < children.length; i++) {
      children[i] = status(children[i], new Path(makeQualified(f), children[i].getPath().getName()));
    }
    return children;
  }

  @Override
  public void setWorkingDirectory(Path dir) {
    workingDir = makeQualified(dir);
  }

  @Override
  public Path getWorkingDirectory() {
    return workingDir;
  }

  @Override
  public boolean mkdirs(Path f, FsPermission permission) throws IOException {
    return local.mkdirs(local(f), permission);
  }

  @Override
  public FileStatus getFileStatus(Path f) throws IOException {
    try {
      return status(local.getFileStatus(local(f)), f);
    } catch (FileNotFoundException e) {
      throw new FileNotFoundException("File " + makeQualified(f) + " does not exist");
    }
  }

  @Override
  public void setPermission(Path p, FsPermission permission) throws IOException {
    local.setPermission(local(p), permission);
  }

  @Override
  public void setOwner(Path p, String username, String groupname) throws IOException {
    local.setOwner(local(p), username, groupname);
  }

  @Override
  public void setTimes(Path p, long mtime, long atime) throws IOException {
    local.setTimes(local(p), mtime, atime);
  }

  @Override
  public void close() throws IOException {
    super.close();
    local.close();
  }
}
