/*
 * Caches the version of each local Node interpreter path and saves the cache as XML in other.xml.
 * The readers getVersion, tryGetVersion and getVersions return the cached value at once and ask a
 * RequestsMerger to run refresh on a pooled thread. After three minutes, or sooner if some entry
 * has no timestamp, refresh rebuilds every entry, fetching a version only when the file's
 * modification time differs from the stored one. The path map, the sorted list, the last update
 * time and the waiting callbacks are all guarded by myLock, and version fetching works on a copy
 * outside it.
 */
package com.intellij.javascript.nodejs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.RequestsMerger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "NodeLocalInterpreterManager", storages = @Storage(value = "other.xml", roamingType = RoamingType.DISABLED))
public class NodeLocalVersionsManager implements PersistentStateComponent<Element> {

  private static final String TAG_NODE_INTERPRETER = "node-interpreter";
  private static final String ATTR_PATH = "path";
  private static final String ATTR_VERSION = "version";
  private static final String ATTR_LAST_MODIFIED_TIMESTAMP = "last-modified";
  /**
   * Minimum gap between full refresh passes; inside it, refresh does work only when some entry has
   * modification time 0.
   */
  private static final long UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(3);

  /**
   * Puts the newest version first by comparing the second argument's version to the first's.
   */
  public static final Comparator<Pair<String, VersionData>> BY_VERSIONS_COMPARATOR = new Comparator<Pair<String, VersionData>>() {
    @Override
    public int compare(Pair<String, VersionData> o1, Pair<String, VersionData> o2) {
      return o2.getSecond().getVer().compareTo(o1.getSecond().getVer());
    }
  };

  public static NodeLocalVersionsManager getInstance() {
    return ServiceManager.getService(NodeLocalVersionsManager.class);
  }

  @NonNls public static final String UNKNOWN_VERSION = "(unknown version)";
  /**
   * Keys are system-independent paths; values are never changed in place, only replaced by a new
   * VersionData.
   */
  private final Map<String, VersionData> myVersionsMap;
  /**
   * Sorted snapshot of myVersionsMap, rebuilt as a new list after each map change, so lists
   * already returned by getVersions do not change.
   */
  private List<Pair<String, VersionData>> myVersionsList;
  private final RequestsMerger myRequestsMerger;
  /**
   * Starts at 0, so the first refresh always does a full pass.
   */
  private long myLastUpdateTs = 0;
  private final Object myLock = new Object();
  /**
   * Callbacks queued by getVersionAsync, drained and run by the next refresh.
   */
  private final List<Runnable> myWaitingListeners;

  public NodeLocalVersionsManager() {
    myVersionsMap = new HashMap<String, VersionData>();
    myWaitingListeners = new ArrayList<Runnable>();
    final Runnable refresher = new Runnable() {
      @Override
      public void run() {
        refresh();
      }
    };
    // Merges request calls into runs of refresh, each submitted to a pooled application thread.
    myRequestsMerger = new RequestsMerger(refresher, new Consumer<Runnable>() {
      @Override
      public void consume(Runnable runnable) {
        ApplicationManager.getApplication().executeOnPooledThread(runnable);
      }
    });
  }

  @Override
  @Nullable
  public Element getState() {
    final Map<String, VersionData> map;
    synchronized (myLock) {
      // Copied under the lock so the XML is built without holding it.
      map = ContainerUtil.newHashMap(myVersionsMap);
    }
    // Returning null means there is no state to save.
    if (map.isEmpty()) return null;

    final Element root = new Element("node-interpreters");
    for (Map.Entry<String, VersionData> entry : map.entrySet()) {
      final Element nodeElement = new Element(TAG_NODE_INTERPRETER);
      nodeElement.setAttribute(ATTR_PATH, entry.getKey());

      final VersionData versionData = entry.getValue();
      final SemVer ver = versionData.getVer();
      // Unknown versions keep only the path, so on load they get modification time 0 and the next
      // refresh fetches them again.
      if (ver != null && !ver.getRawVersion().equals(UNKNOWN_VERSION)) {
        nodeElement.setAttribute(ATTR_VERSION, ver.getRawVersion());
        nodeElement.setAttribute(ATTR_LAST_MODIFIED_TIMESTAMP, String.valueOf(versionData.getModificationTime()));
      }
      root.addContent(nodeElement);
    }
    return root;
  }

  @Override
  public void loadState(Element state) {
    // Parsed outside the lock; the loaded map then replaces the whole cache.
    final Map<String, VersionData> map = readXml(state);
    synchronized (myLock) {
      myVersionsMap.clear();
      myVersionsMap.putAll(map);
      recalculateVersionsList();
    }
    asyncUpdate();
  }

  @NotNull
  private static Map<String, VersionData> readXml(@Nullable Element state) {
    if (state == null) return Collections.emptyMap();
    final Map<String, VersionData> map = ContainerUtil.newHashMap();
    final List<Element> list = state.getChildren(TAG_NODE_INTERPRETER);
    for (Element child : list) {
      final String path = child.getAttributeValue(ATTR_PATH);
      if (StringUtil.isNotEmpty(path)) {
        final String versionAttr = child.getAttributeValue(ATTR_VERSION);
        final SemVer versionData = SemVer.parseFromTextNonNullize(StringUtil.notNullize(versionAttr));
        // A missing or malformed timestamp becomes 0, which makes refresh check this path again.
        long modificationTime = parseLong(child.getAttributeValue(ATTR_LAST_MODIFIED_TIMESTAMP));
        map.put(path, new VersionData(versionData, modificationTime));
      }
    }
    return map;
  }

  private static long parseLong(@Nullable String str) {
    if (StringUtil.isNotEmpty(str)) {
      try {
        return Long.parseLong(str);
      }
      catch (NumberFormatException e) {
        // malformed value, fall back to 0
      }
    }
    return 0;
  }

  private void refresh() {
    final List<Runnable> listeners;
    synchronized (myLock) {
      // Callbacks are taken before refreshing, so any added during this run wait for the next one,
      // and the taken ones run only after the map holds fresh data.
      listeners = new ArrayList<Runnable>(myWaitingListeners);
      myWaitingListeners.clear();
    }
    final long lastUpdate;
    synchronized (myLock) {
      lastUpdate = myLastUpdateTs;
    }
    // Example: if the last update was at T, a refresh at T+2 minutes takes the else branch, while
    // one at T+4 minutes rebuilds every entry.
    if (System.currentTimeMillis() > lastUpdate + UPDATE_INTERVAL) {
      final HashMap<String, VersionData> map;
      synchronized (myLock) {
        map = new HashMap<String, VersionData>(myVersionsMap);
      }
      refreshByMap(map);
    }
    else {
      Map<String, VersionData> map = null;
      synchronized (myLock) {
        for (Map.Entry<String, VersionData> entry : myVersionsMap.entrySet()) {
          // Time 0 marks entries added by addInterpreterPath or loaded without a timestamp; one
          // such entry is enough to refresh the whole copy.
          if (entry.getValue().getModificationTime() == 0) {
            map = new HashMap<String, VersionData>(myVersionsMap);
            break;
          }
        }
      }
      if (map != null) {
        refreshByMap(map);
      }
    }

    for (Runnable listener : listeners) {
      listener.run();
    }
  }

  private void refreshByMap(Map<String, VersionData> map) {
    final Map<String, VersionData> newVersions = new HashMap<String, VersionData>();
    for (Map.Entry<String, VersionData> entry : map.entrySet()) {
      final String _path = entry.getKey();
      final File file = new File(_path);
      final VersionData newData = getVersionData(file, entry.getValue());

      newVersions.put(entry.getKey(), newData);
    }

    // Detected interpreters are evaluated too, reusing old data when their path is already known.
    final List<File> files = NodeDetectionUtil.listAllPossibleNodeInterpreters(false);
    for (File file : files) {
      final String path = FileUtil.toSystemIndependentName(file.getPath());
      final VersionData newData = getVersionData(file, map.get(path));
      newVersions.put(path, newData);
    }

    // Only paths still in the map are written back, so a path deleted during the refresh stays
    // gone and a detected interpreter not yet in the map is not added.
    synchronized (myLock) {
      final Set<String> paths = new HashSet<String>(myVersionsMap.keySet());
      for (String path : paths) {
        final VersionData newData = newVersions.get(path);
        // paths already may be removed; a path added after the snapshot keeps its entry for the next refresh
        if (newData != null) myVersionsMap.put(path, newData);
      }
      recalculateVersionsList();
      myLastUpdateTs = System.currentTimeMillis();
    }
  }

  public void addInterpreterPath(@NotNull String interpreterPath) {
    interpreterPath = FileUtil.toSystemIndependentName(interpreterPath);
    if (StringUtil.isEmptyOrSpaces(interpreterPath)) return;
    final File file = new File(interpreterPath);
    // Relative paths and anything that is not a regular file are ignored without notice.
    if (!file.isAbsolute()) return;
    if (!file.isFile()) return;
    boolean requestUpdate = false;
    synchronized (myLock) {
      if (!myVersionsMap.containsKey(interpreterPath)) {
        // UNKNOWN with time 0 makes the next refresh fetch this version even inside the update
        // interval.
        myVersionsMap.put(interpreterPath, new VersionData(SemVer.UNKNOWN, 0));
        recalculateVersionsList();
        requestUpdate = true;
      }
    }
    if (requestUpdate) {
      asyncUpdate();
    }
  }

  @NotNull
  private static VersionData getVersionData(File file, @Nullable VersionData oldValue) {
    if (! file.exists()) {
      // The current time is nonzero, so this entry does not count as new and is checked again only
      // on full passes.
      final VersionData emptySemVer = new VersionData(new SemVer("(Does not exist)", 0, 0, 0), System.currentTimeMillis());
      return emptySemVer;
    }
    final long modificationTime = file.lastModified();
    // File.lastModified returns 0 when the time cannot be read, so such files are always fetched
    // again rather than reused.
    if (oldValue != null && modificationTime > 0 && modificationTime == oldValue.getModificationTime()) {
      return oldValue;
    }
    final SemVer ver = NodeDetectionUtil.fetchInterpreterVersion(file.getPath());
    if (ver == null) {
      return new VersionData(SemVer.UNKNOWN, modificationTime);
    }
    return new VersionData(ver, modificationTime);
  }

  private void recalculateVersionsList() {
    // Java monitors are reentrant, so callers already holding myLock can call this.
    synchronized (myLock) {
      myVersionsList = ContainerUtil.newArrayListWithCapacity(myVersionsMap.size());
      for (Map.Entry<String, VersionData> entry : myVersionsMap.entrySet()) {
        myVersionsList.add(Pair.create(entry.getKey(), entry.getValue()));
      }
      Collections.sort(myVersionsList, BY_VERSIONS_COMPARATOR);
    }
  }

  @Nullable
  public SemVer getVersion(@NotNull File file) {
    synchronized (myLock) {
      // The result may be stale, or null for an unregistered path; the requested refresh updates
      // it later.
      asyncUpdate();
      final String path = FileUtil.toSystemIndependentName(file.getPath());
      final VersionData versionData = myVersionsMap.get(path);
      return versionData == null ? null : versionData.getVer();
    }
  }

  public void getVersionAsync(@NotNull final File file, @NotNull final Consumer<SemVer> consumer) {
    synchronized (myLock) {
      // The consumer runs on the refresh thread once the next refresh finishes, and gets its value
      // through getVersion.
      myWaitingListeners.add(new Runnable() {
        @Override
        public void run() {
          consumer.consume(getVersion(file));
        }
      });
    }
  }

  @Nullable
  public SemVer getVersion(@NotNull String path) {
    if (isRemote(path)) return null;
    synchronized (myLock) {
      asyncUpdate();
      final VersionData data = myVersionsMap.get(FileUtil.toSystemIndependentName(path));
      return data == null ? null : data.getVer();
    }
  }

  public static boolean isRemote(@NotNull String path) {
    // Backslashes become slashes first, so for example "ssh:\\host" is also seen as remote.
    path = path.replace('\\', '/');
    return path.startsWith("vagrant://") || path.startsWith("sftp://") || path.startsWith("docker://") || path.startsWith("ssh://");
  }

  @Nullable
  public SemVer tryGetVersion(@NotNull String path) {
    synchronized (myLock) {
      myRequestsMerger.request();
      final VersionData data = myVersionsMap.get(FileUtil.toSystemIndependentName(path));
      return data == null ? null : data.getVer();
    }
  }

  @NotNull
  public List<Pair<String, VersionData>> getVersions() {
    synchronized (myLock) {
      asyncUpdate();
      if (myVersionsList == null) {
        recalculateVersionsList();
      }
      // Wraps the current list object; later rebuilds create a new list, so this view keeps its
      // contents.
      final List<Pair<String, VersionData>> result = myVersionsList == null ? Collections.<Pair<String, VersionData>>emptyList() :
                                                     Collections.unmodifiableList(myVersionsList);
      return result;
    }
  }

  private void asyncUpdate() {
    myRequestsMerger.request();
  }

  public void deleteInterpreter(final String path) {
    if (isRemote(path)) return;
    final String realPath = FileUtil.toSystemIndependentName(path);
    synchronized (myLock) {
      // A refresh running at this moment will not add the path back, because refreshByMap writes
      // only existing keys.
      final VersionData removed = myVersionsMap.remove(realPath);
      if (removed != null) {
        recalculateVersionsList();
      }
    }
  }

  /**
   * Immutable pair of a version and the file modification time it was read at.
   */
  public static class VersionData {
    private final SemVer myVer;
    // we store modification time, so on load and lazy updates we can check whether new ver check should be made
    private final long myModificationTime;

    public VersionData(SemVer ver, long modificationTime) {
      myVer = ver;
      myModificationTime = modificationTime;
    }

    public SemVer getVer() {
      return myVer;
    }

    public long getModificationTime() {
      return myModificationTime;
    }
  }
}
