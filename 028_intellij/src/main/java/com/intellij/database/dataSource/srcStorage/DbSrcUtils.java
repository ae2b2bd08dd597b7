/*
 * Static helpers that turn paths and virtual files of DbSrcFileSystem into projects, data source
 * ids and database model objects, and that manage the DbSrcStorage behind those files. Most
 * lookups pass a path to DbSrcFileSystem.processPath with an ItemProcessor. The callbacks it
 * overrides (project, data source, folder or file level) decide which kinds of path give a result;
 * other levels use the processor's defaults. Model objects are found by kind and names through
 * QNameUtil, then narrowed by the path's disambiguator. Other helpers revert edited sources, move
 * storage between projects, compare stream contents and compute a 31-based hash.
 */
package com.intellij.database.dataSource.srcStorage;

import com.intellij.database.dataSource.DataSourceStorage;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.dataSource.srcStorage.backend.DbSrcStorage;
import com.intellij.database.dataSource.srcStorage.backend.DbSrcStorageManager;
import com.intellij.database.model.DasModel;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbElement;
import com.intellij.database.psi.DbPresentation;
import com.intellij.database.psi.DbPsiFacade;
import com.intellij.database.util.DbImplUtil;
import com.intellij.database.util.QNameUtil;
import com.intellij.database.vfs.ObjectPath;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PairFunction;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.containers.MultiMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.dekaf.Rdbms;
import org.jetbrains.dekaf.jdbc.UnknownDatabase;

public class DbSrcUtils {

  private DbSrcUtils() {}

  /**
   * A null file gives false rather than an exception.
   */
  public static boolean isDbSrcFile(@Nullable VirtualFile file) {
    return file != null && file.getFileSystem() instanceof DbSrcFileSystem;
  }

  @NotNull
  public static String getProjectId(Project project) {
    // All project-less (global) callers share one fixed id, so application-level items get a
    // single key.
    String projectId = project == null ? "app" : project.getLocationHash();
    return projectId;
  }

  @Nullable
  public static DbSrcPath getFullPath(@NotNull String path) {
    // A folder that carries a group name is only a grouping node, so it gives null instead of an
    // object path; a file always gives its path.
    return DbSrcFileSystem.processPath(path, new DbSrcFileSystem.ItemProcessor<DbSrcPath>() {
      @Override
      public DbSrcPath processFolder(@Nullable Project project, @NotNull String dataSourceId, @Nullable DbSrcPath path, String group) {
        return group == null ? path : null;
      }

      @Override
      public DbSrcPath processFile(@Nullable Project project, @NotNull String dataSourceId, @NotNull DbSrcPath path, boolean original) {
        return path;
      }
    });
  }

  @Nullable
  public static String getKind(@NotNull String path) {
    // Null when the path reaches no folder or file object path, for example a bare data source
    // path.
    DbSrcPath obj = getFullPath(path);
    return obj == null ? null : obj.getKind();
  }

  @NotNull
  public static Rdbms getRdbms(@Nullable Project project, @NotNull String dataSourceId) {
    LocalDataSource dataSource = findDataSource(project, dataSourceId);
    // A data source that can't be found gives UnknownDatabase.RDBMS rather than null, so callers
    // always get a dialect.
    Rdbms rdbms = dataSource == null ? UnknownDatabase.RDBMS : Rdbms.of(dataSource.getDbms().getName());
    return rdbms;
  }

  @Nullable
  public static DasObject findObject(@NotNull String file, boolean strict) {
    // The data source is looked up through findDataSource, so a global data source only resolves
    // from a project-less path.
    return findObject(file, (p, id) -> {
      LocalDataSource ds = findDataSource(p, id);
      return ds == null ? null : ds.getModel();
    }, DasObject.class, strict);
  }

  @Nullable
  public static <T extends DasObject> T findObject(@NotNull String file,
                                                   final @NotNull PairFunction<Project, String, DasModel> modelProvider,
                                                   final @NotNull Class<? extends T> clazz,
                                                   final boolean strict) {
    //noinspection unchecked
    return (T)DbSrcFileSystem.processPath(file, new DbSrcFileSystem.ItemProcessor<T>() {
      @Override
      public T processFile(@Nullable Project project, @NotNull String dataSourceId, @NotNull DbSrcPath path, boolean original) {
        // The provider may return null for an unknown data source; the overload below then returns
        // null.
        return findObject(path, modelProvider.fun(project, dataSourceId), clazz, strict);
      }
    });
  }

  public static <T extends DasObject> T findObject(@Nullable DbSrcPath fullPath,
                                                   @Nullable DasModel model,
                                                   @NotNull Class<T> clazz,
                                                   boolean strict) {
    // Without strict, this falls back to the first candidate found by kind and names when none
    // matches the disambiguator. For example, with two same-named routines and a disambiguator
    // matching neither, strict gives null and non-strict gives the first routine.
    if (fullPath == null || model == null) return null;
    JBIterable<T> found = findObjects(fullPath, model, clazz);
    JBIterable<T> disambiguated = disambiguate(fullPath, found);
    T first = disambiguated.first();
    if (first == null && !strict) {
      return found.first();
    }
    return first;
  }

  @NotNull
  public static <T extends DasObject> JBIterable<T> findObjects(@Nullable DbSrcPath fullPath, @NotNull DasModel model, @NotNull Class<T> clazz) {
    if (fullPath == null) return JBIterable.empty();
    // The kind string is looked up in ObjectKind.ourKinds; an unknown kind gives an empty result
    // instead of failing.
    ObjectKind kind = ObjectKind.ourKinds.get(fullPath.getKind());
    if (kind == null) return JBIterable.empty();
    // The path names are copied into a list to build the ObjectPath, and results not of clazz are
    // dropped.
    return QNameUtil.findByPath(model, new ObjectPath(kind, ContainerUtil.newArrayList(fullPath.names())))
      .filter(clazz);
  }

  @NotNull
  public static <T extends DasObject> JBIterable<T> disambiguate(@NotNull DbSrcPath fullPath, @NotNull JBIterable<T> objects) {
    String d = fullPath.getDisambiguator();
    // With no disambiguator in the path, every candidate counts as a match.
    if (d == null) return objects;
    // Each object's disambiguator is computed from the object itself and compared with the one
    // stored in the path.
    JBIterable<T> iterable = JBIterable.from(objects).filter(o -> d.equals(DbSrcPath.getDisambiguator(o)));
    return iterable;
  }

  @Nullable
  public static <T extends DbElement> T findDbElement(@NotNull final Project project,
                                                      @NotNull final String file,
                                                      @NotNull final Class<T> clazz,
                                                      final boolean strict) {
    //noinspection unchecked
    return (T)DbSrcFileSystem.processPath(file, new DbSrcFileSystem.ItemProcessor<T>() {
      @Override
      public T processFile(@Nullable Project p, @NotNull String dataSourceId, @NotNull DbSrcPath path, boolean original) {
        // A path owned by a different project gives null; a project-less path is still resolved
        // through the given project's facade.
        if (p != null && p != project) return null;
        DbDataSource dataSource = DbPsiFacade.getInstance(project).findDataSource(dataSourceId);
        if (dataSource == null) return null;
        DasObject object = findObject(path, dataSource.getModel(), DasObject.class, strict);
        if (object == null) return null;
        // tryCast gives null when the element found is not a clazz instance.
        DbElement result = DbImplUtil.findElement(dataSource, object);
        return ObjectUtils.tryCast(result, clazz);
      }
    });
  }

  @Nullable
  public static <T extends DasObject> T findLocalDsObject(@NotNull String file, @NotNull Class<T> clazz, boolean strict) {
    // Same lookup as findObject(String, boolean), but typed by clazz so the caller can ask for a
    // narrower object type.
    PairFunction<Project, String, DasModel> provider = (p, dsId) -> {
      LocalDataSource source = findDataSource(p, dsId);
      return source == null ? null : source.getModel();
    };
    return findObject(file, provider, clazz, strict);
  }

  @Nullable
  public static LocalDataSource findDataSource(@Nullable Project project, @NotNull String id) {
    List<? extends LocalDataSource> sources = getDataSources(project);
    for (LocalDataSource source : sources) {
      // Besides picking the storage by project, this also requires global sources for a null
      // project and non-global ones otherwise.
      if (source.isGlobal() == (project == null) && id.equals(source.getUniqueId())) {
        return source;
      }
    }
    return null;
  }

  @Nullable
  public static LocalDataSource findDataSource(@Nullable VirtualFile file) {
    if (file == null) return null;

    // Any path from the data source level down resolves to its data source.
    return DbSrcFileSystem.processPath(file, new DbSrcFileSystem.ItemProcessor<LocalDataSource>() {
      @Override
      public LocalDataSource processDataSource(@Nullable Project project, @NotNull String dataSourceId) {
        return findDataSource(project, dataSourceId);
      }

      @Override
      public LocalDataSource processFolder(@Nullable Project project,
                                           @NotNull String dataSourceId,
                                           @Nullable DbSrcPath path,
                                           @Nullable String group) {
        return findDataSource(project, dataSourceId);
      }

      @Override
      public LocalDataSource processFile(@Nullable Project project,
                                         @NotNull String dataSourceId,
                                         @NotNull DbSrcPath path,
                                         boolean original) {
        return findDataSource(project, dataSourceId);
      }
    });
  }

  @NotNull
  public static List<? extends LocalDataSource> getDataSources(@Nullable Project project) {
    // A null project reads the application-level storage; otherwise the project's own storage.
    List<? extends LocalDataSource> list = project == null
                                           ? DataSourceStorage.getStorage().getDataSources()
                                           : DataSourceStorage.getProjectStorage(project).getDataSources();
    return list;
  }

  @Nullable
  public static VirtualFile findDbSrcFile(@NotNull DbDataSource dataSource, @Nullable DbSrcPath path, boolean refresh) {
    // Only data sources whose delegate is a LocalDataSource have source files; others give null.
    LocalDataSource source = ObjectUtils.tryCast(dataSource.getDelegate(), LocalDataSource.class);
    return source == null ? null : findDbSrcFile(dataSource.getProject(), source, path, refresh);
  }

  @Nullable
  public static VirtualFile findDbSrcFile(@NotNull Project project,
                                          @NotNull LocalDataSource dataSource,
                                          @Nullable DbSrcPath path,
                                          boolean refresh) {
    // Global data sources get a project-less path, matching how findDataSource resolves them.
    String filePath = DbSrcFileSystem.getPath(dataSource.isGlobal() ? null : project, dataSource.getUniqueId(), path, DbSrcFileSystem.ItemType.SRC);
    // With refresh, the file system is refreshed for this path before the lookup, so newly written
    // content can be found.
    return refresh ? DbSrcFileSystem.getInstance().refreshAndFindFileByPath(filePath)
                   : DbSrcFileSystem.getInstance().findFileByPath(filePath);
  }

  @Nullable
  public static Ref<Project> getProject(@NotNull String file) {
    // The Ref tells a resolved global path (a Ref holding null) apart from a path that did not
    // resolve (null itself).
    return DbSrcFileSystem.processPath(file, new DbSrcFileSystem.ItemProcessor<Ref<Project>>() {
      @Override
      public Ref<Project> processProject(@Nullable Project project) {
        return Ref.create(project);
      }

      @Override
      public Ref<Project> processDataSource(@Nullable Project project, @NotNull String dataSourceId) {
        return Ref.create(project);
      }

      @Override
      public Ref<Project> processFolder(@Nullable Project project,
                                        @NotNull String dataSourceId,
                                        @Nullable DbSrcPath path,
                                        @Nullable String group) {
        return Ref.create(project);
      }

      @Override
      public Ref<Project> processFile(@Nullable Project project,
                                      @NotNull String dataSourceId,
                                      @NotNull DbSrcPath path,
                                      boolean original) {
        return Ref.create(project);
      }
    });
  }

  @Nullable
  public static String getDataSource(@NotNull VirtualFile file) {
    // Gives the data source id for any path below the project level.
    return DbSrcFileSystem.processPath(file, new DbSrcFileSystem.ItemProcessor<String>() {
      @Override
      public String processDataSource(@Nullable Project project, @NotNull String dataSourceId) {
        return dataSourceId;
      }

      @Override
      public String processFolder(@Nullable Project project,
                                  @NotNull String dataSourceId,
                                  @Nullable DbSrcPath path,
                                  @Nullable String group) {
        return dataSourceId;
      }

      @Override
      public String processFile(@Nullable Project project,
                                @NotNull String dataSourceId,
                                @NotNull DbSrcPath path,
                                boolean original) {
        return dataSourceId;
      }
    });
  }

  public static void refresh() {
    DbSrcFileSystem.getInstance().refresh(true);
  }

  @Nullable
  public static VirtualFile findFile(@Nullable Project project,
                                     @Nullable String dsId,
                                     @Nullable DbSrcPath object,
                                     @Nullable DbSrcFileSystem.ItemType type) {
    // All arguments go to getPath unchanged, so the nullability rules are those of
    // DbSrcFileSystem.getPath.
    String path = DbSrcFileSystem.getPath(project, dsId, object, type);
    return DbSrcFileSystem.getInstance().findFileByPath(path);
  }

  public static void revert(@NotNull Iterable<VirtualFile> files) throws IOException {
    // Edited paths are grouped per storage in linked order, so each storage is handled once and in
    // first-seen order.
    MultiMap<DbSrcStorage, DbSrcPath> items = MultiMap.createLinked();
    List<VirtualFile> affected = ContainerUtil.newArrayList();

    for (VirtualFile file : files) {
      DbSrcFileSystem.processPath(file, new DbSrcFileSystem.ItemProcessor<Void>() {
        @Override
        public Void processFile(@Nullable Project project, @NotNull String dataSourceId, @NotNull DbSrcPath path, boolean original) {
          // Original copies are skipped; only the edited versions are cleared.
          if (original) return null;
          // The storage is created if missing, so every path resolved here gets a storage to
          // clear.
          DbSrcStorage storage = DbSrcStorageManager.getInstance(project).getStorage(dataSourceId, true);
          items.putValue(storage, path);
          return null;
        }
      });
    }

    FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
    for (Map.Entry<DbSrcStorage, Collection<DbSrcPath>> entry : items.entrySet()) {
      DbSrcStorage storage = entry.getKey();
      Collection<DbSrcPath> value = entry.getValue();
      for (DbSrcPath path : value) {
        // Putting null content removes the stored edit for that path.
        storage.putContent(path, null);
      }
    }
    // Every passed file is reloaded, including originals and files whose paths did not resolve.
    ContainerUtil.addAll(affected, files);
    fileDocumentManager.reloadFiles(VfsUtilCore.toVirtualFileArray(affected));

    // The refresh comes after clearing and reloading, so the file system shows the reverted state.
    refresh();
  }

  public static Icon getIcon(String path) {
    // The lookup is non-strict, so the icon can come from the first object with the same kind and
    // names; if none exists, the icon comes from the kind alone.
    DasObject object = findObject(path, false);
    if (object != null) return DbPresentation.getIcon(object);
    ObjectKind kind = ObjectKind.ourKinds.get(getKind(path));
    return kind == null ? null : DbPresentation.getIcon(kind);
  }

  // Fills the buffer as far as the stream allows; returns -1 only when nothing was read.
  private static int readMaximum(InputStream stream, byte[] buffer) throws IOException {
    // A read may return fewer bytes than asked before the end, hence the loop. For example, with a
    // 10-byte buffer and a stream giving 4 bytes, then 3, then EOF, this returns 7 and the next
    // call returns -1.
    int offs = 0;
    while (offs < buffer.length) {
      int read = stream.read(buffer, offs, buffer.length - offs);
      if (read == -1) {
        return offs == 0 ? -1 : offs;
      }
      offs += read;
    }
    return offs;
  }

  public static void moveStorage(@NotNull LocalDataSource dataSource, @Nullable Project from, @Nullable Project to) throws IOException {
    String id = dataSource.getUniqueId();
    // Without a unique id there is no storage key, so nothing is moved.
    if (id == null) return;
    moveStorage(id, from, to);

    // Once the files have moved, a model using DbSrcModelStorage gets a new one bound to the
    // target project, so later text reads use the new location.
    BasicModModel model = ObjectUtils.tryCast(dataSource.getModel(), BasicModModel.class);
    DbSrcModelStorage storage = model == null ? null : ObjectUtils.tryCast(model.getTextStorage(), DbSrcModelStorage.class);
    if (storage != null) {
      model.setTextStorage(DbSrcModelStorage.createStorage(to, id));
    }
  }

  public static void moveStorage(@NotNull String dataSourceId, @Nullable Project from, @Nullable Project to) throws IOException {
    // The check compares references; two null projects mean a global-to-global move, which is a
    // no-op.
    if (from == to) return;

    DbSrcStorageManager srcManager = DbSrcStorageManager.getInstance(from);
    // false means no storage is created here; if the source has none, there is nothing to move.
    DbSrcStorage src = srcManager.getStorage(dataSourceId, false);
    if (src == null) {
      return;
    }

    DbSrcStorage tgt = DbSrcStorageManager.getInstance(to).getStorage(dataSourceId, true);

    // Order matters: the target takes the content first, both are flushed to disk, and only then
    // is the source backend dropped.
    tgt.consume(src);
    src.flushToFs(true);
    tgt.flushToFs(true);
    srcManager.removeBackend(dataSourceId);
  }

  public static boolean contentDiffers(InputStream first, InputStream second) throws IOException {
    // Each call allocates two 1 MiB buffers.
    byte[] buffer1 = new byte[1024 * 1024];
    byte[] buffer2 = new byte[1024 * 1024];
    while (true) {
      int read1 = readMaximum(first, buffer1);
      int read2 = readMaximum(second, buffer2);
      // readMaximum fills whole buffers until the end, so the chunks of both streams line up. For
      // example, with a 1.5 MiB stream and a 1 MiB stream, the first chunks are both 1 MiB; in the
      // next pair, read1 is 512 KiB and read2 is -1, so they differ.
      boolean differs = read1 != read2;
      for (int i = 0; i < read1 && !differs; i++) {
        differs = buffer1[i] != buffer2[i];
      }
      if (differs) return true;
      // Reaching here means read1 equals read2, so -1 means both streams ended together with equal
      // content.
      if (read1 == -1) return false;
    }
  }

  public static boolean contentDiffers(InputStream first, byte[] expected) throws IOException {
    byte[] buffer1 = new byte[1024 * 1024];
    int offs = 0;
    while (true) {
      int read1 = readMaximum(first, buffer1);
      // At the end of the stream, content matches only if exactly expected.length bytes were read.
      if (read1 == -1) return offs != expected.length;
      // A stream longer than expected is caught here, before indexing past the end of expected.
      if (offs + read1 > expected.length) return true;
      for (int i = 0; i < read1; i++) {
        if (expected[offs + i] != buffer1[i]) {
          return true;
        }
      }
      offs += read1;
    }
  }

  public static boolean isOriginal(@NotNull VirtualFile file) {
    // Originals are told apart only by this name suffix.
    return file.getName().endsWith(".orig.sql");
  }

  public static int hashCode(CharSequence cs) {
    // Uses the same 31-based step as String.hashCode, so a String gives that value; null and empty
    // both give 0.
    int res = 0;
    if (cs != null) {
      for (int i = 0; i < cs.length(); i++) {
        char e = cs.charAt(i);
        res = StringHashBuilder.hashStep(res, e);
      }
    }
    return res;
  }

  /**
   * Builds the same 31-based hash step by step. Bytes widen to int with sign extension, so a byte
   * hash matches the char hash only for values 0 to 127.
   */
  public static class StringHashBuilder {
    /**
     * Starts at 0, matching hashCode(CharSequence) for empty input.
     */
    private int hash = 0;

    public void consume(int c) {
      hash = hashStep(hash, c);
    }

    public void consume(byte[] bytes, int from, int to) {
      // from is inclusive and to is exclusive.
      for (int i = from; i < to; i++) {
        consume(bytes[i]);
      }
    }

    public void consume(byte[] bytes) {
      consume(bytes, 0, bytes.length);
    }

    public static int hashStep(int hash, int c) {
      // Overflow wraps around under Java int arithmetic, as in String.hashCode.
      return 31 * hash + c;
    }

    public static int hashStep(int hash, byte[] bytes, int from, int to) {
      // A null array leaves the hash unchanged instead of throwing.
      if (bytes == null) return hash;
      for (int i = from; i < to; i++) {
        hash = hashStep(hash, bytes[i]);
      }
      return hash;
    }

    public static int hashStep(int hash, byte[] bytes) {
      return bytes == null? hash : hashStep(hash, bytes, 0, bytes.length);
    }

    public int get() {
      return hash;
    }
  }
}
