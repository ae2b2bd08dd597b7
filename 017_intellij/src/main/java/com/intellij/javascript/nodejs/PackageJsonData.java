/*
 * Reads a package.json text into an immutable snapshot of selected fields, its dependency names
 * and its workspaces. doParse walks the top-level object once with a lenient Gson JsonReader. It
 * hands each key to a reader-level custom parser, a plain string parser or a dependency-section
 * reader, and these fill a mutable Holder. The private constructor then copies the Holder into
 * final fields, indexing every dependency name by its section and gathering package scopes. parse
 * falls back to an empty Holder when the text is empty, unreadable or malformed. The accessors
 * resolve entry points by priority: typings first, then the alternate module entries, then main.
 */
package com.intellij.javascript.nodejs;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
  private static final String ESNEXT = "esnext";
  private static final String MODULE = "module";
  private static final String ES2015 = "es2015";
  private static final String MAIN = "main";

  /**
   * Each value here is the string read by JsonUtil.nextStringOrSkip for that key. Both "types" and
   * "typings" write myTypings, so whichever appears later in the file wins.
   */
  private static final Map<String, PairConsumer<Holder, String>> ourParsers = ContainerUtil.<String, PairConsumer<Holder, String>>immutableMapBuilder()
    .put("name", (holder, name) -> holder.myName = name)
    .put(MAIN, (holder, main) -> holder.myMain = main)
    .put(DESCRIPTION, (holder, description) -> holder.myDescription = description)
    .put("version", (holder, version) -> holder.myVersion = version)
    .put("types", (holder, typings) -> holder.myTypings = typings)
    .put("typings", (holder, typings) -> holder.myTypings = typings)
    .put(JSNEXT_MAIN, (holder, main) -> holder.myAdditionalMainProperties.put(JSNEXT_MAIN, main))
    .put(MODULE, (holder, main) -> holder.myAdditionalMainProperties.put(MODULE, main))
    .put(ES2015, (holder, main) -> holder.myAdditionalMainProperties.put(ES2015, main))
    .put("tsconfig", (holder, tsConfig) -> holder.myTsConfig = tsConfig)
    .build();


  /**
   * These parsers get the reader positioned at the key's value and must consume the whole value,
   * because doParse calls nextName right after them.
   */
  private static final Map<String, ThrowablePairConsumer<Holder, JsonReader, IOException>> ourCustomParsers
    = ContainerUtil.newHashMap(
    Pair.create("bin",
                (holder, reader) -> {
                  if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject();
                    // In object form each entry overwrites myBin, so {"a": "x.js", "b": "y.js"}
                    // leaves "y.js".
                    while (reader.hasNext()) {
                      reader.nextName();
                      holder.myBin = JsonUtil.nextStringOrSkip(reader);
                    }
                    reader.endObject();
                  }
                  else {
                    holder.myBin = JsonUtil.nextStringOrSkip(reader);
                  }
                }),
    Pair.create("workspaces", (holder, reader) -> holder.myWorkspaces = parseWorkspaces(reader)),
    Pair.create(ESNEXT, (holder, reader) -> {
      JsonToken tokenType = reader.peek();
      String value;
      // The object form takes its "main" child, so {"main": "e.js"} stores "e.js" under the esnext
      // key.
      if (tokenType == JsonToken.BEGIN_OBJECT) {
        value = JsonUtil.getChildAsString(reader, MAIN, null);
      }
      else {
        value = JsonUtil.nextStringOrSkip(reader);
      }
      holder.myAdditionalMainProperties.put(ESNEXT, value);
    })
  );

  @NotNull
  private static List<String> parseWorkspaces(@NotNull JsonReader reader) {
    // Parsing the value into a tree consumes it from the reader. An object yields its "packages"
    // list, an array yields its elements, and any other shape leaves result null, which notNullize
    // turns into an empty list.
    JsonElement jsonElement = new JsonParser().parse(reader);
    List<String> result = null;
    if (jsonElement instanceof JsonObject) {
      result = JsonUtil.getChildAsStringList((JsonObject)jsonElement, "packages");
    }
    else if (jsonElement instanceof JsonArray) {
      result = JsonUtil.getAsStringList(jsonElement);
    }
    return ContainerUtil.notNullize(result);
  }

  private final String myName;
  private final String myMain;
  private final String myTypings;
  private final String myDescription;
  private final String myBin;
  private final SemVer myVersion;
  /**
   * Maps each dependency name to the dependency section it was listed under.
   */
  private final Map<String, PackageJsonField> myTypeByDependencyNameMap;
  private final Map<String, String> myAdditionalMainProperties;
  /**
   * Scopes derived from the dependency names, used by containsDependencyWithScope.
   */
  private final Set<String> myScopes;
  /**
   * Every top-level key of the file, whether or not it was parsed.
   */
  private final Set<String> myTopLevelProperties;
  private final List<String> myWorkspaces;
  private final String myTsConfig;

  private PackageJsonData(@NotNull Holder holder) {
    myName = holder.myName;
    myMain = holder.myMain;
    // The map and the top-level key set are taken from the Holder by reference, not copied.
    myAdditionalMainProperties = holder.myAdditionalMainProperties;
    myDescription = holder.myDescription;
    myTypings = holder.myTypings;
    myTopLevelProperties = holder.myTopLevelProperties;
    myBin = holder.myBin;
    myTsConfig = holder.myTsConfig;
    // A missing version is passed on as empty text rather than null.
    myVersion = SemVer.parseFromText(StringUtil.notNullize(holder.myVersion));
    Map<String, PackageJsonField> typeByDependencyNameMap = ContainerUtil.newHashMap();
    Set<String> scopes = ContainerUtil.newHashSet();
    // The Holder from doParse carries an EnumMap, which iterates in enum declaration order. A name
    // listed in two sections therefore ends up mapped to the later-declared section.
    for (Map.Entry<PackageJsonField, List<String>> entry : holder.myDependenciesByType.entrySet()) {
      for (String dependencyName : entry.getValue()) {
        typeByDependencyNameMap.put(dependencyName, entry.getKey());
        addScope(dependencyName, scopes);
      }
    }
    // The Guava immutable copies keep getAllDependencies and getWorkspaces from being modified
    // through their results.
    myScopes = ImmutableSet.copyOf(scopes);
    myTypeByDependencyNameMap = ImmutableMap.copyOf(typeByDependencyNameMap);
    myWorkspaces = ImmutableList.copyOf(holder.myWorkspaces);
  }

  private static void addScope(@NotNull String dependencyName, @NotNull Set<String> scopes) {
    String scope = NodeModuleSearchUtil.getScopeByPackageName(dependencyName);
    // Only names for which NodeModuleSearchUtil returns a scope contribute to the set.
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
  public String getTsConfig() {
    return myTsConfig;
  }

  @Nullable
  public String getDescription() {
    return myDescription;
  }

  @Nullable
  public String getMain() {
    return myMain;
  }

  @Nullable
  public String getJsNextMain() {
    // Priority is esnext, module, es2015, jsnext:main. esnext and module are returned whenever the
    // map holds a non-null value, even a blank one, whereas es2015 and jsnext:main are passed over
    // when blank. For example, {"module": "", "es2015": "a.js"} returns "".
    String esNext = myAdditionalMainProperties.get(ESNEXT);
    if (esNext != null) {
      return esNext;
    }
    String module = myAdditionalMainProperties.get(MODULE);
    if (module != null) {
      return module;
    }
    String es2015 = myAdditionalMainProperties.get(ES2015);
    if (!StringUtil.isEmptyOrSpaces(es2015)) {
      return es2015;
    }
    else {
      String jsNext = myAdditionalMainProperties.get(JSNEXT_MAIN);
      if (!StringUtil.isEmptyOrSpaces(jsNext)) {
        return jsNext;
      }
    }
    return null;
  }

  public Set<String> getTopLevelProperties() {
    return myTopLevelProperties;
  }

  @NotNull
  public Collection<String> getAdditionalMains() {
    // Holds every alternate entry that was collected, not just the one getJsNextMain picks;
    // entries may be blank.
    return myAdditionalMainProperties.values();
  }

  public boolean hasTypings() {
    return !StringUtil.isEmptyOrSpaces(myTypings);
  }

  @Nullable
  public String getDefaultMain() {
    // Typings win over everything. For {"typings": "index.d.ts", "module": "m.js", "main": "i.js"}
    // the result is "index.d.ts"; without typings it would be "m.js", and only then "i.js".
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

  public boolean isMainEmpty() {
    // Typings are not considered here, only main and the alternate entry that getJsNextMain
    // selects.
    return StringUtil.isEmptyOrSpaces(myMain) && StringUtil.isEmptyOrSpaces(getJsNextMain());
  }

  public boolean isDependencyOfAnyType(@NotNull String name) {
    return myTypeByDependencyNameMap.containsKey(name);
  }

  public boolean containsOneOfDependencyOfAnyType(@NotNull String ... names) {
    for (String name : names) {
      if (myTypeByDependencyNameMap.containsKey(name)) {
        return true;
      }
    }
    return false;
  }

  public boolean isDependencyOfAnyTypeExcludeDev(@NotNull String name) {
    PackageJsonField field = myTypeByDependencyNameMap.get(name);
    // A name listed under any section other than devDependencies counts.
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

  @Override
  public String toString() {
    return myTypeByDependencyNameMap.keySet().toString();
  }

  @NotNull
  public static PackageJsonData getOrCreate(@NotNull VirtualFile packageJsonFile) {
    PackageJsonData orCreateData = PackageJsonUtil.getOrCreateData(packageJsonFile);
    return orCreateData;
  }

  @NotNull
  public static PackageJsonData parse(@NotNull VirtualFile packageJsonFile, @Nullable Document packageJsonDocument) {
    CharSequence text = loadText(packageJsonFile, packageJsonDocument);
    // A null result from loadText also lands here, so an unreadable file gives the same empty
    // snapshot as an empty one.
    if (StringUtil.isEmpty(text)) {
      return new PackageJsonData(new Holder());
    }
    try {
      Holder holder = doParse(packageJsonFile, text);
      return new PackageJsonData(holder);
    }
    catch (Exception e) {
      LOG.info("Failed to parse " + packageJsonFile.getPath() + ": " + e.getMessage());
      return new PackageJsonData(new Holder());
    }
  }

  @Nullable
  private static CharSequence loadText(@NotNull VirtualFile packageJsonFile, @Nullable Document packageJsonDocument) {
    // An open Document takes precedence, so text still in the editor is parsed instead of the disk
    // contents.
    if (packageJsonDocument != null) {
      return packageJsonDocument.getCharsSequence();
    }
    try {
      return VfsUtilCore.loadText(packageJsonFile);
    }
    catch (IOException e) {
      return null;
    }
  }

  @NotNull
  private static Holder doParse(@NotNull VirtualFile packageJson, @NotNull CharSequence text) throws IOException {
    JsonReader reader = new JsonReader(new CharSequenceReader(text));
    // Lenient mode lets the reader accept non-strict JSON such as comments or unquoted names.
    reader.setLenient(true);
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
      throw new IOException("Top level element should be object");
    }
    reader.beginObject();

    Holder holder = new Holder();

    Map<PackageJsonField, List<String>> dependenciesByType = ContainerUtil.newEnumMap(PackageJsonField.class);
    while (reader.hasNext()) {
      String key = reader.nextName();
      // The key is recorded before dispatch, so skipped and unrecognized keys also appear in
      // getTopLevelProperties.
      holder.myTopLevelProperties.add(key);
      // Custom parsers are checked before the plain string parsers, and dependency sections are
      // checked last.
      if (ourCustomParsers.containsKey(key)) {
        ourCustomParsers.get(key).consume(holder, reader);
        continue;
      }
      if (ourParsers.containsKey(key)) {
        String value = JsonUtil.nextStringOrSkip(reader);
        ourParsers.get(key).consume(holder, value);
        continue;
      }
      PackageJsonField dependencyType = PackageJsonField.findDependencyByName(key);
      if (dependencyType != null) {
        List<String> dependencies = readPackages(reader, packageJson, dependencyType);
        dependenciesByType.put(dependencyType, dependencies);
        continue;
      }
      // Values of unrecognized keys are skipped so the reader stays on the next key.
      reader.skipValue();
    }
    // The dependency map is attached only after the whole object has been read; if reading throws,
    // the holder is discarded by parse.
    holder.myDependenciesByType = dependenciesByType;
    reader.endObject();
    return holder;
  }

  @NotNull
  private static List<String> readPackages(@NotNull JsonReader reader,
                                           @NotNull VirtualFile packageJson,
                                           @NotNull PackageJsonField dependencyType) throws IOException {
    JsonToken packages = reader.peek();
    // A section that is not an object, such as an array, is logged and skipped. Its empty list is
    // still stored under that section.
    if (packages != JsonToken.BEGIN_OBJECT) {
      LOG.info("Failed to parse '" + dependencyType + "' of " + packageJson.getPath() + ": expected " +
               JsonToken.BEGIN_OBJECT + ", actual " + reader.peek());
      reader.skipValue();
      return Collections.emptyList();
    }
    reader.beginObject();
    List<String> packageNames = ContainerUtil.newArrayList();
    while (reader.hasNext()) {
      String packageName = reader.nextName();
      packageNames.add(packageName);
      // Only names are kept, in file order. A name repeated inside one section stays in the list
      // twice.
      reader.skipValue(); // version
    }
    reader.endObject();
    return packageNames;
  }

  /**
   * Mutable accumulator filled by the parsers. Its defaults give a PackageJsonData with null
   * strings, no dependencies and no workspaces when nothing is parsed.
   */
  private static class Holder {

    private String myName;
    private final Map<String, String> myAdditionalMainProperties = ContainerUtil.newHashMap();
    private String myMain;
    private String myTypings;
    private String myDescription;
    private String myBin;
    private String myTsConfig;
    private String myVersion;
    /**
     * With this empty default, the constructor's dependency loop does nothing for the fallback
     * holders created by parse.
     */
    private Map<PackageJsonField, List<String>> myDependenciesByType = Collections.emptyMap();
    private final Set<String> myTopLevelProperties = new HashSet<>();
    private List<String> myWorkspaces = ImmutableList.of();
  }
}
