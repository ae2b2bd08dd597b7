/*
 * Keeps an application-wide, persisted map from system-independent Node interpreter paths to each
 * path's detected version and file modification time, plus a copy of those entries sorted from
 * highest to lowest version. Lookups and loadState request a refresh through a RequestsMerger,
 * which runs refresh on a pooled thread. The refresh probes every known path and each interpreter
 * that NodeDetectionUtil finds, and reuses an entry when the file's timestamp is positive and
 * unchanged. The map, sorted list, last-update time and waiting listeners are guarded by myLock,
 * while interpreter probing works on an unlocked snapshot.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
  name = "NodeLocalInterpreterManager", storages = @Storage(file = "$APP_CONFIG$/other.xml", roamingType = RoamingType.DISABLED))
public class NodeLocalVersionsManager implements PersistentStateComponent<Element> {
  private static final String TAG_NODE_INTERPRETER = "node-interpreter";
  private static final String ATTR_PATH = "path";
  private static final String ATTR_VERSION = "version";
  private static final String ATTR_LAST_MODIFIED_TIMESTAMP = "last-modified";
  /**
   * A full rescan happens at most once per interval; within it, refresh rescans only when some
   * entry still has modification time 0.
   */
  private static final long UPDATE_INTERVAL = TimeUnit.SECONDS.toMillis(20);
  /**
   * Swaps the operands of SemVer.compareTo, so the first element holds the highest version.
   */
  public static final Comparator<Pair<String, VersionData>> BY_VERSIONS_COMPARATOR =
    new Comparator<Pair<String, VersionData>>() {
      @Override
      public int compare(Pair<String, VersionData> o1, Pair<String, VersionData> o2) {
        // from highest to less
        return o2.getSecond().getVer().compareTo(o1.getSecond().getVer());
      }
    };
  /**
   * Raw text of the placeholder version given to paths not yet probed; getState checks for it so
   * placeholders are saved with their path only.
   */
  @NonNls public static final String UNKNOWN_VERSION = "(unknown version)";

  public static NodeLocalVersionsManager getInstance() {
    return ServiceManager.getService(NodeLocalVersionsManager.class);
  }

  private final Map<String, VersionData> myVersionsMap;
  /**
   * Rebuilt only by recalculateVersionsList after a refresh; it stays null until the first
   * refresh, and getVersions turns that into an empty list.
   */
  private List<Pair<String, VersionData>> myVersionsList;
  private final RequestsMerger myRequestsMerger;
  /**
   * Starts at 0, so the first refresh always takes the full-scan branch.
   */
  private long myLastUpdateTs = 0;
  private final Object myLock = new Object();
  /**
   * Drained at the start of each refresh and run once that refresh has finished.
   */
  private final List<Runnable> myWaitingListeners;

  public NodeLocalVersionsManager() {
    myVersionsMap = new HashMap<String, VersionData>();
    myWaitingListeners = new ArrayList<Runnable>();
    final Runnable refresher = new Runnable() {
      public void run() {
        refresh();
      }
    };
    // The consumer hands merged requests to executeOnPooledThread, so refresh never runs on the
    // thread that asked for it.
    myRequestsMerger = new RequestsMerger(refresher, new Consumer<Runnable>() {
      public void consume(Runnable runnable) {
        ApplicationManager.getApplication().executeOnPooledThread(runnable);
      }
    });
  }

  @Nullable
  @Override
  public Element getState() {
    final Map<String, VersionData> map;
    synchronized (myLock) {
      // Snapshot under the lock so the XML is built without holding it.
      map = ContainerUtil.newHashMap(myVersionsMap);
    }
    // Returning null for an empty map means no element is written.
    if (map.isEmpty()) return null;

    final Element rootElement = new Element("node-interpreters");
    for (Map.Entry<String, VersionData> entry : map.entrySet()) {
      final Element interpreterElement = new Element(TAG_NODE_INTERPRETER);
      interpreterElement.setAttribute(ATTR_PATH, entry.getKey());
      VersionData versionData = entry.getValue();
      SemVer semver = versionData.getVer();

      // Placeholders are stored without version or timestamp; on load, readXml falls back to
      // fakeVersion and parseLong yields 0, which makes the next refresh probe them.
      if (semver != null && !semver.getRawVersion().equals(UNKNOWN_VERSION)) {
        interpreterElement.setAttribute(ATTR_VERSION, semver.getRawVersion());
        interpreterElement.setAttribute(ATTR_LAST_MODIFIED_TIMESTAMP, String.valueOf(versionData.getModificationTime()));
      }

      rootElement.addContent(interpreterElement);
    }
    return rootElement;
  }

  @Override
  public void loadState(Element state) {
    final Map<String, VersionData> map = readXml(state);
    synchronized (myLock) {
      myVersionsMap.clear();
      myVersionsMap.putAll(map);
    }
    // Loaded entries may be stale, so a background refresh re-validates them.
    asyncUpdate();
  }

  @NotNull
  private static Map<String, VersionData> readXml(@Nullable Element state) {
    if (state == null) return Collections.emptyMap();
    final Map<String, VersionData> map = ContainerUtil.newHashMap();

    List<Element> children = state.getChildren(TAG_NODE_INTERPRETER);
    for (Element child : children) {
      String interpreterPath = child.getAttributeValue(ATTR_PATH);
      // Entries without a path attribute are dropped.
      if (StringUtil.isNotEmpty(interpreterPath)) {
        String versionPath = child.getAttributeValue(ATTR_VERSION);
        SemVer semVer = SemVer.parseFromText(StringUtil.notNullize(versionPath));
        if (semVer == null) {
          semVer = fakeVersion();
        }

        long lastModified = parseLong(child.getAttributeValue(ATTR_LAST_MODIFIED_TIMESTAMP));
        map.put(interpreterPath, new VersionData((semVer), lastModified));
      }
    }
    return map;
  }

  /**
   * Returns 0 for null, empty or non-numeric text, e.g. "abc" gives 0, which refresh reads as
   * "never probed".
   */
  private static long parseLong(@Nullable String value) {
    if (StringUtil.isNotEmpty(value)) {
      try {
        return Long.parseLong(value);
      }
      catch (NumberFormatException e) {
        // ignore
      }
    }
    return 0;
  }

  private void refresh() {
    // Listeners are taken before the scan, so one added during the scan waits for the next
    // refresh.
    final List<Runnable> list;
    synchronized (myLock) {
      list = new ArrayList<Runnable>(myWaitingListeners);
      myWaitingListeners.clear();
    }

    final long lastUpdate;
    synchronized (myLock) {
      lastUpdate = myLastUpdateTs;
    }

    // Example: last update at 100000 ms and now 115000 ms is not past 120000, so only the
    // zero-timestamp check below can trigger a rescan.
    if (System.currentTimeMillis() > lastUpdate + UPDATE_INTERVAL) {
      final HashMap<String, VersionData> map;
      synchronized (myLock) {
        map = new HashMap<String, VersionData>(myVersionsMap);
      }
      refreshByMap(map);
    } else {
      Map<String, VersionData> map = null;
      synchronized (myLock) {
        for (Map.Entry<String, VersionData> entry : myVersionsMap.entrySet()) {
          // Zero marks placeholders from addInterpreterPath or entries loaded without a timestamp;
          // one such entry is enough to rescan the whole snapshot.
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

    // Run outside the lock, after the map and sorted list are updated.
    for (Runnable runnable : list) {
      runnable.run();
    }
  }

  /**
   * Probes each snapshot path and drops those whose version cannot be fetched, then adds detected
   * interpreters, using snapshot entries as a timestamp cache.
   */
  private void refreshByMap(Map<String, VersionData> map) {
    final Map<String, VersionData> refreshed = new HashMap<String, VersionData>();
    for (Map.Entry<String, VersionData> entry : map.entrySet()) {
      final VersionData newVersion = getVersionData(new File(entry.getKey()), entry.getValue());
      if (newVersion != null) {
        refreshed.put(entry.getKey(), newVersion);
      }
    }

    final List<File> files = NodeDetectionUtil.listAllPossibleNodeInterpreters(false);
    for (File file : files) {
      // Keyed the same way as lookups and addInterpreterPath, so a detected interpreter merges
      // with an existing entry.
      final String key = FileUtil.toSystemIndependentName(file.getPath());
      final VersionData newVersion = getVersionData(file, map.get(key));
      if (newVersion != null) {
        refreshed.put(key, newVersion);
      }
    }

    synchronized (myLock) {
      for (Map.Entry<String, VersionData> entry : myVersionsMap.entrySet()) {
        // Entries added after the snapshot was taken are kept, so the next refresh fetches them.
        if (!map.containsKey(entry.getKey()) && !refreshed.containsKey(entry.getKey())) {
          refreshed.put(entry.getKey(), entry.getValue());
        }
      }
      myVersionsMap.clear();
      // Replaces the whole map, so paths that failed probing disappear.
      myVersionsMap.putAll(refreshed);
      // Called while myLock is held; Java monitors are reentrant, so the nested synchronized block
      // does not block.
      recalculateVersionsList();
      // time for last full refresh
      myLastUpdateTs = System.currentTimeMillis();
    }
  }

  /**
   * Only an absolute path to an existing file that is not yet known is added, with a placeholder
   * and time 0, so the next refresh probes it even inside the interval.
   */
  public void addInterpreterPath(@NotNull String path) {
    path = FileUtil.toSystemIndependentName(path);
    if (StringUtil.isEmptyOrSpaces(path)) return;
    final File possibleInterpreterFile = new File(path);
    if (possibleInterpreterFile.isAbsolute() && possibleInterpreterFile.isFile()) {
      boolean added = false;
      synchronized (myLock) {
        if (! myVersionsMap.containsKey(path)) {
          myVersionsMap.put(path, new VersionData(fakeVersion(), 0));
          added = true;
        }
      }
      if (added) {
        asyncUpdate();
      }
    }
  }

  @Nullable
  private static VersionData getVersionData(final File path, @Nullable final VersionData oldValue) {
    final long modified = path.lastModified();
    if (oldValue != null && modified > 0 && modified == oldValue.getModificationTime()) {
      // cached
      return oldValue;
    }
    final SemVer version = NodeDetectionUtil.fetchInterpreterVersion(path.getPath());
    if (version == null) return null;
    return new VersionData(version, modified);
  }

  @NotNull
  private static SemVer fakeVersion() {
    return new SemVer(UNKNOWN_VERSION, 0, 0, 0);
  }

  private void recalculateVersionsList() {
    synchronized (myLock) {
      myVersionsList = ContainerUtil.newArrayListWithCapacity(myVersionsMap.size());
      for (Map.Entry<String, VersionData> entry : myVersionsMap.entrySet()) {
        myVersionsList.add(Pair.create(entry.getKey(), entry.getValue()));
      }
      Collections.sort(myVersionsList, BY_VERSIONS_COMPARATOR);
    }
  }

  /**
   * Answers from the current map without waiting; asyncUpdate only schedules a refresh, so a
   * just-added path reports the placeholder until it runs.
   */
  @Nullable
  public SemVer getVersion(@NotNull final File file) {
    synchronized (myLock) {
      asyncUpdate();
      final VersionData data = myVersionsMap.get(FileUtil.toSystemIndependentName(file.getPath()));
      return data == null ? null : data.getVer();
    }
  }

  @Nullable
  public SemVer getVersion(@NotNull final String path) {
    synchronized (myLock) {
      asyncUpdate();
      final VersionData data = myVersionsMap.get(FileUtil.toSystemIndependentName(path));
      return data == null ? null : data.getVer();
    }
  }

  /**
   * Same lookup as getVersion(String), calling the merger directly.
   */
  @Nullable
  public SemVer tryGetVersion(@NotNull final String path) {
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
      // recalculateVersionsList assigns a new list rather than modifying this one, so a view
      // returned earlier keeps its old contents.
      return myVersionsList == null ? Collections.<Pair<String, VersionData>>emptyList() : Collections.unmodifiableList(myVersionsList);
    }
  }

  private void asyncUpdate() {
    myRequestsMerger.request();
  }

  /**
   * Immutable pair of a version and the file timestamp it was read at; time 0 means the file has
   * not been probed.
   */
  public static class VersionData {
    private final SemVer myVer;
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
