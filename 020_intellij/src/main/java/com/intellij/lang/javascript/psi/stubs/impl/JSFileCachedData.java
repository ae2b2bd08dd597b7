package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.ByteFlagsSerializer;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSTestFileType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.DataInputOutputUtil;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFileCachedData {

  /**
   * Keys into FLAGS_STRUCTURE; being static and shared, they hold no per-file value, and the bits
   * themselves live in each instance's myFlags.
   */
  private static final BooleanStructureElement COMMON_JS_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement TEST_FILE_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_ES6_SYNTAX_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_JSX_SYNTAX_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement MAY_HAVE_TESTS_FLAG = new BooleanStructureElement();
  /**
   * All five flags share the single byte myFlags, which serialize writes as is.
   */
  private static final FlagsStructure FLAGS_STRUCTURE =
    new FlagsStructure(COMMON_JS_FLAG, TEST_FILE_FLAG, HAS_ES6_SYNTAX_FLAG, HAS_JSX_SYNTAX_FLAG, MAY_HAVE_TESTS_FLAG);

  /**
   * Starts at zero, so every flag reads false until its setter runs; no method turns a bit back
   * off.
   */
  private byte myFlags;
  /**
   * Null until the first add or set; getReferencedPaths returns an empty set in that case.
   */
  private Set<String> myReferencedPaths;
  /**
   * Maps an import name to its value; null until the first add or set.
   */
  private Map<String, String> myImportReferences;
  /**
   * Kept in the stream as its SERIALIZED type text and rebuilt through JSTypeUtils.createType on
   * read.
   */
  private JSType myExportsInnerAlias;
  private @Nullable JSTestFileType myTestFileType;
  /**
   * Null until setPragmaFlags; serialize writes it as a count followed by name/value pairs.
   */
  private Map<String, String> myPragmaFlags;

  public void setIsCommonJSModule() {
    // The returned byte replaces myFlags, and the current byte is passed in so the call can carry
    // the other flags over; the other setters follow the same pattern.
    myFlags = ByteFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, COMMON_JS_FLAG, true, myFlags);
  }

  public void setIsTestFile() {
    myFlags = ByteFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, TEST_FILE_FLAG, true, myFlags);
  }

  public void setHasES6Syntax() {
    myFlags = ByteFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, HAS_ES6_SYNTAX_FLAG, true, myFlags);
  }

  public void setHasJSXSyntax() {
    myFlags = ByteFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, HAS_JSX_SYNTAX_FLAG, true, myFlags);
  }

  public void setMayHaveTests() {
    myFlags = ByteFlagsSerializer.INSTANCE.writeValue(FLAGS_STRUCTURE, MAY_HAVE_TESTS_FLAG, true, myFlags);
  }

  public boolean hasJSXSyntax() {
    return ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, HAS_JSX_SYNTAX_FLAG, myFlags);
  }

  public boolean mayHaveTests() {
    return ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, MAY_HAVE_TESTS_FLAG, myFlags);
  }

  /** The test framework whose tests the file holds, or null when it holds none. */
  public @Nullable JSTestFileType getTestFileType() {
    return myTestFileType;
  }

  public void setTestFileType(@Nullable JSTestFileType testFileType) {
    myTestFileType = testFileType;
  }

  /** The pragma comments of the file with their values (for example "@jsxImportSource"); empty when none. */
  @NotNull
  public Map<String, String> getPragmaFlags() {
    // Returns the stored map itself when present, so a caller's changes reach this object; the
    // fallback empty map is immutable.
    return myPragmaFlags != null ? myPragmaFlags : Collections.emptyMap();
  }

  public void setPragmaFlags(@Nullable Map<String, String> pragmaFlags) {
    // Null is accepted and makes getPragmaFlags fall back to the empty map.
    myPragmaFlags = pragmaFlags;
  }

  /** Writes the set as its size and then each string; deserializeStringSet reads it back. */
  public static void serializeStringSet(@NotNull Set<String> strings, @NotNull StubOutputStream dataStream) throws IOException {
    // The count comes first so the reader can size its set and know when to stop; the layout
    // matches the referenced-paths section of serialize.
    DataInputOutputUtil.writeINT(dataStream, strings.size());
    for (String string : strings) {
      dataStream.writeUTFFast(string);
    }
  }

  @NotNull
  public static Set<String> deserializeStringSet(@NotNull StubInputStream dataStream) throws IOException {
    int count = DataInputOutputUtil.readINT(dataStream);
    // Presized to the count; duplicate strings in the stream would leave the set smaller than
    // count.
    Set<String> strings = new THashSet<>(count);
    for (int i = 0; i < count; i++) {
      strings.add(dataStream.readUTFFast());
    }
    return strings;
  }

  /**
   * Starts at NONE and changes only through applyModuleStatus; neither this field nor
   * myHasFlowFlag is written by serialize.
   */
  private @NotNull JSFile.ModuleStatus myModuleStatus = JSFile.ModuleStatus.NONE;

  /**
   * Records what a module marker found in the file says: ES6 syntax, or a CommonJS module; either makes the file a module of
   * its own (isCommonJSModule), and the strongest marker gives the status.
   */
  public void applyModuleStatus(@NotNull JSFile.ModuleStatus status) {
    if (status == JSFile.ModuleStatus.ES6) setHasES6Syntax();
    if (status == JSFile.ModuleStatus.ES6 || status == JSFile.ModuleStatus.COMMONJS) setIsCommonJSModule();
    // compareTo uses enum declaration order, so a status never replaces one declared after it,
    // while the flags above accumulate from every call.
    if (status.compareTo(myModuleStatus) > 0) myModuleStatus = status;
  }

  /** The module status the markers gave, in the order NONE, MAYBE_COMMONJS, COMMONJS, ES6 (not kept with the stub). */
  public @NotNull JSFile.ModuleStatus getModuleStatus() {
    return myModuleStatus;
  }

  private boolean myHasFlowFlag;

  /** Records whether the file carries the Flow marker comment. */
  public void setHasFlowFlag(boolean hasFlowFlag) {
    myHasFlowFlag = hasFlowFlag;
  }

  public void setReferencedPaths(Set<String> referencedPaths) {
    myReferencedPaths = referencedPaths;
  }

  public void setImportReferences(Map<String, String> importReferences) {
    myImportReferences = importReferences;
  }

  public boolean isCommonJSModule() {
    return ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, COMMON_JS_FLAG, myFlags);
  }

  public boolean isTestFile() {
    return ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, TEST_FILE_FLAG, myFlags);
  }

  public boolean hasES6Syntax() {
    return ByteFlagsSerializer.INSTANCE.readValue(FLAGS_STRUCTURE, HAS_ES6_SYNTAX_FLAG, myFlags);
  }

  @NotNull
  public Set<String> getReferencedPaths() {
    // Before any add this returns an immutable empty set, so callers must use addReferencedPath
    // rather than adding to the result.
    return myReferencedPaths != null ? myReferencedPaths : Collections.emptySet();
  }

  public void addReferencedPath(String filePath) {
    // Creates the set lazily; adding a path already present changes nothing.
    if (myReferencedPaths == null) {
      myReferencedPaths = new THashSet<>();
    }
    myReferencedPaths.add(filePath);
  }

  @NotNull
  public Map<String, String> getImportReferences() {
    return myImportReferences != null ? myImportReferences : Collections.emptyMap();
  }

  public void addImportReference(@NotNull String importName, @NotNull String value) {
    // Created lazily; a second put under the same importName replaces the earlier value.
    if (myImportReferences == null) {
      myImportReferences = new THashMap<>();
    }
    myImportReferences.put(importName, value);
  }

  @Nullable
  public JSType getExportsInnerAlias() {
    return myExportsInnerAlias;
  }

  public void setExportsInnerAlias(JSType exportsInnerAlias) {
    myExportsInnerAlias = exportsInnerAlias;
  }

  /**
   * Layout: flags byte, path count and paths, import count and key/value pairs, the alias text, the
   * test file type's name (empty for none), then the pragma count and name/value pairs. deserialize
   * reads it in exactly this order.
   */
  public void serialize(@NotNull StubOutputStream dataStream) throws IOException {
    // The raw byte goes first, and deserialize reads it back with readByte before anything else.
    dataStream.writeByte(myFlags);

    Set<String> referencedPaths = getReferencedPaths();
    DataInputOutputUtil.writeINT(dataStream, referencedPaths.size());
    for (String referencedFile : referencedPaths) {
      dataStream.writeUTFFast(referencedFile);
    }

    Map<String, String> importReferences = getImportReferences();
    DataInputOutputUtil.writeINT(dataStream, importReferences.size());
    for (Map.Entry<String, String> importReference : importReferences.entrySet()) {
      dataStream.writeUTFFast(importReference.getKey());
      dataStream.writeUTFFast(importReference.getValue());
    }
    // A null alias is written as an empty string, so the slot always exists in the stream.
    dataStream.writeUTFFast(myExportsInnerAlias != null ? myExportsInnerAlias.getTypeText(JSType.TypeTextFormat.SERIALIZED) : "");
    // The enum constant's name is stored, so renaming a JSTestFileType constant makes data written
    // before the rename fail in valueOf on read.
    dataStream.writeUTFFast(myTestFileType != null ? myTestFileType.name() : "");
    Map<String, String> pragmaFlags = getPragmaFlags();
    DataInputOutputUtil.writeINT(dataStream, pragmaFlags.size());
    for (Map.Entry<String, String> pragma : pragmaFlags.entrySet()) {
      dataStream.writeUTFFast(pragma.getKey());
      dataStream.writeUTFFast(pragma.getValue());
    }
  }

  /**
   * Fills a fresh instance in the order serialize wrote it; unlike a new instance, the result
   * always holds non-null, possibly empty, set and maps, while module status and the Flow flag
   * stay at their defaults.
   */
  public static JSFileCachedData deserialize(StubInputStream dataStream) throws IOException {
    JSFileCachedData cachedData = new JSFileCachedData();
    // Assigned directly rather than through the setters, restoring all five flags at once.
    cachedData.myFlags = dataStream.readByte();

    int referencedFilesCount = DataInputOutputUtil.readINT(dataStream);
    Set<String> referencedPaths = new THashSet<>(referencedFilesCount);
    for (int i = 0; i < referencedFilesCount; i++) {
      String referencedFile = dataStream.readUTFFast();
      referencedPaths.add(referencedFile);
    }
    cachedData.setReferencedPaths(referencedPaths);

    int importsCount = DataInputOutputUtil.readINT(dataStream);
    Map<String, String> importReferences = new THashMap<>(importsCount);
    for (int i = 0; i < importsCount; i++) {
      String importQName = dataStream.readUTFFast();
      String importReference = dataStream.readUTFFast();
      importReferences.put(importQName, importReference);
    }
    cachedData.setImportReferences(importReferences);

    String exportsInnerAliasString = dataStream.readUTFFast();
    cachedData.setExportsInnerAlias(JSTypeUtils.createType(exportsInnerAliasString, JSTypeSource.EMPTY));
    String testFileType = dataStream.readUTFFast();
    // Empty means no test file type; any other text must be a JSTestFileType constant name, or
    // valueOf throws IllegalArgumentException.
    cachedData.setTestFileType(testFileType.isEmpty() ? null : JSTestFileType.valueOf(testFileType));
    int pragmaCount = DataInputOutputUtil.readINT(dataStream);
    Map<String, String> pragmaFlags = new THashMap<>(pragmaCount);
    for (int i = 0; i < pragmaCount; i++) {
      String name = dataStream.readUTFFast();
      pragmaFlags.put(name, dataStream.readUTFFast());
    }
    cachedData.setPragmaFlags(pragmaFlags);
    return cachedData;
  }
}
