/*
 * Memoizes whether one TypeScript type is assignable to another, keyed by small identity objects
 * built from each type. getTypeId reduces a type to a primitive, literal or named id and stores it
 * on the type as user data. A named id pairs the type's name with its enclosing module, file or
 * embedded content. Types that get no id skip the cache, so the public lookup returns NO_CACHE for
 * them. Results live in a two-level concurrent map (left id, then right id, then result), and both
 * lookup and store assert read access.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLocalClassIndex;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeComparingCache {
  /**
   * Key under which the service puts this cache into a ProcessingContext.
   */
  public static final Key<JSTypeComparingCache> TYPE_COMPARATOR = Key.create("js.type.comparator.cache");
  /**
   * User-data key holding a type's computed id, so later getTypeId calls on the same type object
   * return that instance without recomputing it.
   */
  public static final Key<JSTypeId> TYPE_ID = Key.create("type.id");
  private static final Logger LOG = Logger.getInstance(JSTypeComparingCache.class);
  private final Project myProject;
  /**
   * Read once in the constructor, so turning debug logging on or off later has no effect on an
   * existing cache.
   */
  private final boolean myLogDebug;

  /**
   * Equality uses the type's code text alone. The getClass check keeps a LiteralTypeId from ever
   * equaling a PrimitiveTypeId with the same text.
   */
  private static class PrimitiveTypeId implements JSTypeId {
    private final @NotNull String myText;

    public PrimitiveTypeId(@NotNull String text) {
      myText = text;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      PrimitiveTypeId type = (PrimitiveTypeId)o;

      if (!myText.equals(type.myText)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return myText.hashCode();
    }

    @Override
    public String toString() {
      return myText;
    }
  }

  /**
   * Adds the strict flag, so two literals with the same text but different strictness are
   * different cache keys.
   */
  private static class LiteralTypeId extends PrimitiveTypeId {
    private final boolean myStrict;

    public LiteralTypeId(@NotNull String text, boolean isStrict) {
      super(text);
      myStrict = isStrict;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;

      LiteralTypeId id = (LiteralTypeId)o;

      if (myStrict != id.myStrict) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = super.hashCode();
      // Combines the text hash h with the flag: 31*h+1 when strict, 31*h when not.
      result = 31 * result + (myStrict ? 1 : 0);
      return result;
    }
  }

  /**
   * Equality needs both name and scope, so same-named types declared in two different files or
   * modules never share cached results.
   */
  private static class NamedTypeId implements JSTypeId {
    private final @NotNull String myName;
    private final @NotNull PsiElement myScope;

    public NamedTypeId(@NotNull String name, @NotNull PsiElement scope) {
      myName = name;
      myScope = scope;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      NamedTypeId id = (NamedTypeId)o;

      if (!myName.equals(id.myName)) return false;

      if (!myScope.equals(id.myScope)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = myName.hashCode();
      result = 31 * result + myScope.hashCode();
      return result;
    }

    @Override
    public String toString() {
      // Used in the debug messages of logWasCached; it reads the scope's containing file each
      // time.
      return myName + ", file " + myScope.getContainingFile().getName();
    }
  }

  /**
   * Marker type; the equals and hashCode of each implementation decide which types share a cache
   * entry.
   */
  public interface JSTypeId { }

  /**
   * Built from every key of the local class index on first use, then fixed for the life of this
   * cache instance.
   */
  private final @NotNull NotNullLazyValue<Collection<String>> myLocalClassNames = new NotNullLazyValue<Collection<String>>() {
    @Override
    protected @NotNull Collection<String> compute() {
      return ContainerUtil.newHashSet(
        StubIndex.getInstance().getAllKeys(TypeScriptLocalClassIndex.KEY, myProject)
      );
    }
  };
  /**
   * Outer key is the left id and inner key the right id. The map is shared by every context,
   * because getCachedMap ignores its argument.
   */
  private final ConcurrentMap<JSTypeId, Map<JSTypeId, JSTypeCastUtil.AssignableResult>> myDefaultResult = new ConcurrentHashMap<>();
  /**
   * These two counters feed only the debug and trace messages.
   */
  private final AtomicLong myCacheMissCount = new AtomicLong();
  private final AtomicLong myCacheUseCount = new AtomicLong();

  public JSTypeComparingCache(Project project) {
    myProject = project;
    myLogDebug = LOG.isDebugEnabled();
  }

  public @NotNull JSTypeCastUtil.AssignableResult areAssignableTypes(@NotNull JSType lType,
                                                                     @NotNull JSType rType,
                                                                     ProcessingContext processingContext) {
    JSTypeId lTypeId = getTypeId(lType);
    JSTypeId rTypeId = getTypeId(rType);

    // NO_CACHE means the pair cannot be cached at all, unlike NOT_SURE, which means both ids exist
    // but no result is stored yet.
    if (lTypeId == null || rTypeId == null) return JSTypeCastUtil.AssignableResult.NO_CACHE;

    return areAssignableIds(lTypeId, rTypeId, processingContext);
  }

  public void putAssignableTypes(@NotNull JSType lType,
                                     @NotNull JSType rType,
                                     @NotNull ProcessingContext processingContext,
                                     @NotNull JSTypeCastUtil.AssignableResult result) {
    JSTypeId lTypeId = getTypeId(lType);
    JSTypeId rTypeId = getTypeId(rType);

    if (lTypeId == null || rTypeId == null) return;
    putAssignableIds(lTypeId, rTypeId, processingContext, result);
  }


  public @NotNull JSTypeCastUtil.AssignableResult areAssignableIds(@NotNull JSTypeId lType,
                                                                    @NotNull JSTypeId rType,
                                                                    @NotNull ProcessingContext context) {
    Application application = ApplicationManager.getApplication();
    application.assertReadAccessAllowed();

    // Equal ids short-circuit to ASSIGNABLE without touching the map; for example, "string"
    // against "string" gives two equal PrimitiveTypeIds.
    if (lType.equals(rType)) {
      logUsedCache(lType, rType, JSTypeCastUtil.AssignableResult.ASSIGNABLE);
      return JSTypeCastUtil.AssignableResult.ASSIGNABLE;
    }

    ConcurrentMap<JSTypeId, Map<JSTypeId, JSTypeCastUtil.AssignableResult>> map = getCachedMap(context);

    // Reading with defaults adds no entry to the map; a missing left or right id yields NOT_SURE.
    Map<JSTypeId, JSTypeCastUtil.AssignableResult> compared = map.getOrDefault(lType, Collections.emptyMap());
    JSTypeCastUtil.AssignableResult result = compared.getOrDefault(rType, JSTypeCastUtil.AssignableResult.NOT_SURE);

    logUsedCache(lType, rType, result);

    return result;
  }

  public @NotNull ConcurrentMap<JSTypeId, Map<JSTypeId, JSTypeCastUtil.AssignableResult>> getCachedMap(@NotNull ProcessingContext context) {
    return myDefaultResult;
  }

  public void putAssignableIds(@NotNull JSTypeId lType,
                               @NotNull JSTypeId rType,
                               @NotNull ProcessingContext context,
                               @NotNull JSTypeCastUtil.AssignableResult result) {

    Application application = ApplicationManager.getApplication();
    application.assertReadAccessAllowed();

    ConcurrentMap<JSTypeId, Map<JSTypeId, JSTypeCastUtil.AssignableResult>> toUse = getCachedMap(context);

    // computeIfAbsent creates the inner map atomically, and putIfAbsent keeps the first result
    // stored for a pair, so later results for it are dropped.
    Map<JSTypeId, JSTypeCastUtil.AssignableResult> map = toUse.computeIfAbsent(lType, el -> new ConcurrentHashMap<>());
    map.putIfAbsent(rType, result);

    logWasCached(lType, rType);
  }

  public @Nullable JSTypeId getTypeId(@NotNull JSType type) {
    // The type is unwrapped first. Only a JSNamedType whose source is TypeScript can get an id;
    // every other type returns null.
    type = JSTypeUtils.getValuableType(type);
    if (!(type instanceof JSNamedType) || !type.getSource().isTypeScript()) return null;

    //type id could already be presented
    JSTypeId candidate = type.getUserData(TYPE_ID);
    if (candidate != null) return candidate;

    PsiElement scope = getScopeForType(type);
    // Primitive and literal ids carry no scope, so "number" from any file maps to the same key.
    if (type instanceof JSPrimitiveType) {
      String text = type.getTypeText(JSType.TypeTextFormat.CODE);
      JSTypeId id = type instanceof JSLiteralType ? new LiteralTypeId(text, ((JSLiteralType)type).isStrict())
                                                  : new PrimitiveTypeId(text);

      type.putUserData(TYPE_ID, id);
      return id;
    }

    String text = type.getTypeText(JSType.TypeTextFormat.CODE);
    // A named type with no scope, or whose text matches any local class index key, gets no id.
    // Nothing is stored on the type in that case, so this check runs again on every call.
    if (scope == null || canBeLocalClass(text)) return null;

    JSTypeId id = new NamedTypeId(text, scope);
    type.putUserData(TYPE_ID, id);
    return id;
  }

  /**
   * A null name is never treated as a local class. The first call triggers the index read.
   */
  private boolean canBeLocalClass(@Nullable String name) {
    Collection<String> value = myLocalClassNames.getValue();
    return name != null && value.contains(name);
  }

  public @Nullable PsiElement getScopeForType(@NotNull JSType type) {
    PsiElement element = type.getSource().getSourceElement();
    // The scope is the nearest enclosing TypeScript module, file or embedded content of the source
    // element; a type with no source element has no scope.
    return element == null ? null : PsiTreeUtil.getContextOfType(element, TypeScriptModule.class, PsiFile.class, JSEmbeddedContent.class);
  }

  private void logWasCached(@NotNull JSTypeId lType, @NotNull JSTypeId rType) {
    // The counter advances only while debug logging is on, and it counts stores.
    if (myLogDebug) LOG.debug("Cached types result " + myCacheMissCount.incrementAndGet() + ". ltype: " + lType + ", rtype: " + rType);
  }

  private void logRejectCache(JSType type, String reason) {
    if (myLogDebug) LOG.debug("Reject use name " + type.getTypeText() + " reason: " + reason);
  }


  private void logUsedCache(@NotNull JSTypeId lType, @NotNull JSTypeId rType, @NotNull JSTypeCastUtil.AssignableResult value) {
    // Only strict results are counted, and they are logged at trace level behind the debug flag.
    if (myLogDebug && value.isStrict()) {
      LOG.trace("Used cached value " + myCacheUseCount.incrementAndGet());
    }
  }
}
