/*
 * Turns the text of a package.json file into a read-only summary: name, version, entry points,
 * typings, bin path, workspaces and the names of declared dependencies. The text is taken from an
 * open Document or, failing that, from disk, and is streamed with a lenient Gson JsonReader. Each
 * top-level key is routed to a custom reader, a plain string setter or a dependency-section
 * reader, all of which fill a mutable Holder. The private constructor then copies the Holder into
 * fields and derives the dependency lookup map and scope set. Any failure to load or parse yields
 * an instance built from an empty Holder, never null.
 */
package com.intellij.javascript.nodejs;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PairConsumer;
import com.intellij.util.ThrowablePairConsumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CharSequenceReader;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.util.JsonUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageJsonData {
  private static final Logger LOG = Logger.getInstance(PackageJsonData.class);
  private static final String DESCRIPTION = "description";
  private static final String JSNEXT_MAIN = "jsnext:main";
  private static final String MODULE = "module";
  private static final String ES2015 = "es2015";
  private static final String MAIN = "main";

  /**
   * The key list and setter list are zipped by position, so a new key needs its setter at the same
   * index; both "types" and "typings" write myTypings, so whichever appears later in the file
   * wins.
   */
  private static final Map<String, PairConsumer<Holder, String>> ourParsers = ContainerUtil.newHashMap(
    ContainerUtil.list(
      "name",
      MAIN,
      DESCRIPTION,
      "version",
      "types",
      "typings",
      JSNEXT_MAIN,
      MODULE,
      ES2015
    ),
    ContainerUtil.list(
      (h, v) -> h.myName = v,
      (h, v) -> h.myMain = v,
      (h, v) -> h.myDescription = v,
      (h, v) -> h.myVersion = v,
      (h, v) -> h.myTypings = v,
      (h, v) -> h.myTypings = v,
      (h, v) -> h.myAdditionalMainProperties.put(JSNEXT_MAIN, v),
      (h, v) -> h.myAdditionalMainProperties.put(MODULE, v),
      (h, v) -> h.myAdditionalMainProperties.put(ES2015, v)
    )
  );

  /**
   * Each custom reader is handed the reader positioned at the key's value and must consume exactly
   * that value, because doParse reads the next name straight afterwards.
   */
  private static final Map<String, ThrowablePairConsumer<Holder, JsonReader, IOException>> ourCustomParsers = ContainerUtil.newHashMap(
    // "bin" is either a single path or an object of command names to paths; the last path is kept
    Pair.create("bin", (h, r) -> {
      if (r.peek() == JsonToken.BEGIN_OBJECT) {
        r.beginObject();
        while (r.hasNext()) {
          r.nextName();
          h.myBin = JsonUtil.nextStringOrSkip(r);
        }
        r.endObject();
      }
      else {
        h.myBin = JsonUtil.nextStringOrSkip(r);
      }
    }),
    Pair.create("workspaces", (h, r) -> {
      h.myWorkspaces = JsonUtil.nextStringList(r);
    })
  );

  private final String myName;
  private final String myMain;
  private final String myTypings;
  private final String myDescription;
  private final String myBin;

  private final SemVer myVersion;

  /**
   * Maps every declared dependency name to the section it came from; its keys double as the set
   * returned by getAllDependencies.
   */
  private final Map<String, PackageJsonField> myTypeByDependencyNameMap;
  private final Map<String, String> myAdditionalMainProperties;
  private final Set<String> myScopes;
  /**
   * Holds every top-level key met while parsing, including keys that nothing else reads.
   */
  private final Set<String> myTopLevelProperties;
  private final List<String> myWorkspaces;


  private PackageJsonData(@NotNull Holder holder) {
    myName = holder.myName;

    myMain = holder.myMain;
    myAdditionalMainProperties = holder.myAdditionalMainProperties;
    myDescription = holder.myDescription;
    myTypings = holder.myTypings;
    myTopLevelProperties = holder.myTopLevelProperties;
    myBin = holder.myBin;

    // notNullize keeps null away from the parser when no "version" key was present; getVersion is
    // nullable because the result may still be absent.
    myVersion = SemVer.parseFromText(StringUtil.notNullize(holder.myVersion));

    Map<String, PackageJsonField> typeByDependencyNameMap = ContainerUtil.newHashMap();
    Set<String> scopes = ContainerUtil.newHashSet();
    // A name listed in several sections keeps only the section visited last, since put overwrites
    // the earlier entry.
    for (Map.Entry<PackageJsonField, List<String>> entry : holder.myDependenciesByType.entrySet()) {
      for (String dependencyName : entry.getValue()) {
        typeByDependencyNameMap.put(dependencyName, entry.getKey());
        addScope(dependencyName, scopes);
      }
    }
    myScopes = ImmutableSet.copyOf(scopes);
    myTypeByDependencyNameMap = ImmutableMap.copyOf(typeByDependencyNameMap);
    myWorkspaces = ImmutableList.copyOf(holder.myWorkspaces);
  }

  private static void addScope(@NotNull String dependencyName, @NotNull Set<String> scopes) {
    final String scope = NodeModuleSearchUtil.getScopeByPackageName(dependencyName);
    // Names for which getScopeByPackageName returns null add nothing to the scope set.
    if (scope != null) {
      scopes.add(scope);
    }
  }

  public boolean containsDependencyWithScope(@NotNull String scope) {
    return myScopes.contains(scope);
  }

  @Nullable
  public String getName() {
    return myName;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  @Nullable
  public String getMain() {
    return myMain;
  }

  /**
   * "es2015" takes priority over "jsnext:main"; "module" is never consulted here. For
   * {"module":"a.mjs","jsnext:main":"b.js"} the result is "b.js", and blank values count as
   * missing.
   */
  @Nullable
  public String getJsNextMain() {
    String es2015 = myAdditionalMainProperties.get(ES2015);
    if (!StringUtil.isEmptyOrSpaces(es2015)) {
      return es2015;
    }
    String jsNext = myAdditionalMainProperties.get(JSNEXT_MAIN);
    if (!StringUtil.isEmptyOrSpaces(jsNext)) {
      return jsNext;
    }
    return null;
  }

  public Set<String> getTopLevelProperties() {
    return myTopLevelProperties;
  }

  /**
   * Unlike getJsNextMain, this includes the "module" value as well.
   */
  @NotNull
  public Collection<String> getAdditionalMains() {
    return myAdditionalMainProperties.values();
  }

  public boolean hasTypings() {
    return !StringUtil.isEmptyOrSpaces(myTypings);
  }

  /**
   * Priority is typings, then the es2015 or jsnext:main value, then main. For
   * {"main":"index.js","typings":"index.d.ts"} the result is "index.d.ts"; with neither typings
   * nor the extra mains, main is returned even if null.
   */
  @Nullable
  public String getDefaultMain() {
    if (!StringUtil.isEmptyOrSpaces(myTypings)) {
      return myTypings;
    }
    String additionalMain = getJsNextMain();
    if (!StringUtil.isEmptyOrSpaces(additionalMain)) {
      return additionalMain;
    }
    return myMain;
  }

  @Nullable
  public String getBinPath() {
    return myBin;
  }

  @Nullable
  public SemVer getVersion() {
    return myVersion;
  }

  /**
   * Only main, es2015 and jsnext:main are checked, so a package with just "module" or typings
   * still counts as having an empty main.
   */
  public boolean isMainEmpty() {
    return StringUtil.isEmptyOrSpaces(myMain) && (StringUtil.isEmptyOrSpaces(getJsNextMain()));
  }

  public boolean isDependencyOfAnyType(@NotNull String name) {
    return myTypeByDependencyNameMap.containsKey(name);
  }

  /**
   * Names absent from every section give false, as do names whose recorded section is
   * devDependencies.
   */
  public boolean isDependencyOfAnyTypeExcludeDev(@NotNull String name) {
    PackageJsonField field = myTypeByDependencyNameMap.get(name);
    return field != null && field != PackageJsonField.devDependencies;
  }

  @NotNull
  public Set<String> getAllDependencies() {
    return myTypeByDependencyNameMap.keySet();
  }

  @NotNull
  public List<String> getWorkspaces() {
    return myWorkspaces;
  }

  /**
   * Prints only the dependency names.
   */
  @Override
  public String toString() {
    return myTypeByDependencyNameMap.keySet().toString();
  }

  // Methods for reading from a PackageJson file

  @NotNull
  public static PackageJsonData getOrCreate(@NotNull VirtualFile packageJsonFile) {
    return PackageJsonUtil.getOrCreateData(packageJsonFile);
  }

  /**
   * Empty or unloadable text and any exception from doParse all fall through to an empty Holder; a
   * partly filled Holder from a failed parse is dropped, and the failure is only logged at info
   * level.
   */
  @NotNull
  public static PackageJsonData parse(@NotNull VirtualFile packageJsonFile, @Nullable Document packageJsonDocument) {
    CharSequence text = loadText(packageJsonFile, packageJsonDocument);
    if (!StringUtil.isEmpty(text)) {
      try {
        Holder holder = doParse(packageJsonFile, text);
        return new PackageJsonData(holder);
      }
      catch (Exception e) {
        LOG.info("Failed to parse " + packageJsonFile.getPath() + ": " + e.getMessage());
      }
    }
    return new PackageJsonData(new Holder());
  }

  @Nullable
  private static CharSequence loadText(@NotNull VirtualFile packageJsonFile, @Nullable Document packageJsonDocument) {
    // The Document is preferred so unsaved edits in the editor are seen; otherwise the file is
    // read from disk, and an IOException yields null.
    if (packageJsonDocument != null) {
      return packageJsonDocument.getCharsSequence();
    }
    try {
      return VfsUtilCore.loadText(packageJsonFile);
    }
    catch (IOException ignored) {
    }
    return null;
  }

  @NotNull
  private static Holder doParse(@NotNull VirtualFile packageJson, @NotNull CharSequence text) throws IOException {
    JsonReader reader = new JsonReader(new CharSequenceReader(text));
    // Lenient mode lets Gson accept input strict JSON rejects, such as comments or unquoted names,
    // instead of failing the whole parse.
    reader.setLenient(true);
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
      throw new IOException("Top level element should be object");
    }

    reader.beginObject();
    Holder holder = new Holder();
    Map<PackageJsonField, List<String>> dependenciesByType = ContainerUtil.newEnumMap(PackageJsonField.class);
    // Keys are handled one at a time, and each branch must leave the reader at the next name or at
    // the closing brace.
    while (reader.hasNext()) {
      String key = reader.nextName();
      holder.myTopLevelProperties.add(key);
      // Custom readers are checked first, then the string setters, then dependency sections; a key
      // present in both maps would only reach its custom reader.
      if (ourCustomParsers.containsKey(key)) {
        ourCustomParsers.get(key).consume(holder, reader);
      }
      else if (ourParsers.containsKey(key)) {
        String value = JsonUtil.nextStringOrSkip(reader);
        ourParsers.get(key).consume(holder, value);
      }
      else {
        PackageJsonField dependencyType = PackageJsonField.findDependencyByName(key);
        if (dependencyType != null) {
          List<String> dependencies = readPackages(reader, packageJson, dependencyType);
          // A repeated section key replaces the earlier list rather than merging with it.
          dependenciesByType.put(dependencyType, dependencies);
        }
        else {
          // Unknown keys still have their value skipped so the reader stays aligned with the next
          // name.
          reader.skipValue();
        }
      }
    }
    // Assigned only once the whole object has been read; until then the Holder keeps its empty
    // default.
    holder.myDependenciesByType = dependenciesByType;
    reader.endObject();
    return holder;
  }

  /**
   * From dependencies section read array of package names
   */
  @NotNull
  private static List<String> readPackages(@NotNull JsonReader reader,
                                           @NotNull VirtualFile packageJson,
                                           @NotNull PackageJsonField dependencyType) throws IOException {
    // A section that is not an object, such as a string or array, is logged, skipped and treated
    // as declaring no packages.
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
      LOG.info("Failed to parse '" + dependencyType + "' of " + packageJson.getPath() + ": expected " + JsonToken.BEGIN_OBJECT
                + ", actual " + reader.peek());
      reader.skipValue();
      return Collections.emptyList();
    }

    reader.beginObject();
    List<String> packages = ContainerUtil.newArrayList();
    while (reader.hasNext()) {
      String key = reader.nextName();
      packages.add(key);
      // Only the package name is kept; the version range or other value is discarded.
      reader.skipValue();
    }
    reader.endObject();
    return packages;
  }

  /**
   * Mutable scratch state filled during parsing; its defaults let an untouched instance build an
   * empty PackageJsonData.
   */
  private static class Holder {
    private String myName;
    private final Map<String, String> myAdditionalMainProperties = ContainerUtil.newHashMap();
    private String myMain;
    private String myTypings;
    private String myDescription;
    private String myBin;
    private String myVersion;

    /**
     * Defaults to an empty map so the constructor's loop works even when doParse never ran.
     */
    private Map<PackageJsonField, List<String>> myDependenciesByType = Collections.emptyMap();
    private final Set<String> myTopLevelProperties = new HashSet<>();
    private List<String> myWorkspaces = ImmutableList.of();
  }
}
