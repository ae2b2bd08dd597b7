/*
 * Caches whether one TypeScript named type is assignable to another, keyed by small identity
 * objects rather than by the types themselves. Each type is reduced to an id: primitive and
 * literal types by their code text, other named types by their text plus the enclosing module,
 * file or embedded-content element. Types that cannot be given a reliable id make the lookup
 * answer NO_CACHE, so the caller computes the result itself. Callers look up a pair with
 * areAssignableTypes and, after computing a result, store it with putAssignableTypes. All pairs
 * share one concurrent two-level map, and the first result stored for a pair is kept.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.stubs.TypeScriptLocalClassIndex;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeComparingCache {
  /**
   * Key under which the comparing cache is stored in a ProcessingContext, so type-comparison code
   * can find it.
   */
  public static final Key<JSTypeComparingCache> TYPE_COMPARATOR = Key.create("js.type.comparator.cache");
  /**
   * User-data key that memoizes a type's computed id on the JSType, so later lookups skip scope
   * and text computation.
   */
  public static final Key<JSTypeId> TYPE_ID = Key.create("type.id");
  public static final Key<Boolean> SUBTYPING_CONTEXT = Key.create("js.type.subtyping");

  private final static Logger LOG = Logger.getInstance(JSTypeComparingCache.class);
  private final Project myProject;
  /**
   * Read once in the constructor, so turning debug logging on later does not affect an existing
   * cache instance.
   */
  private final boolean myLogDebug;

  /**
   * Id whose identity is only the code text of a primitive type.
   */
  private static class PrimitiveTypeId implements JSTypeId {
    @NotNull private final String myText;

    public PrimitiveTypeId(@NotNull String text) {
      myText = text;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // The exact-class check keeps a LiteralTypeId from ever equalling a PrimitiveTypeId with the
      // same text, in either direction.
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
   * Literal type id that also distinguishes strict from non-strict literals with the same text.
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
      // The strict flag adds 1, so for the same text a strict id hashes to 31 * textHash + 1 and a
      // non-strict one to 31 * textHash.
      result = 31 * result + (myStrict ? 1 : 0);
      return result;
    }
  }

  /**
   * Id for a non-primitive named type, qualified by the scope element so that equal names declared
   * in different files or modules stay distinct.
   */
  private static class NamedTypeId implements JSTypeId {
    @NotNull private final String     myName;
    @NotNull private final PsiElement myScope;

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
      // Debug output only; shows the name together with the file that contains the scope.
      return myName + ", file " + myScope.getContainingFile().getName();
    }
  }

  public interface JSTypeId {
  }

  /**
   * Names of all local TypeScript classes in the project, read from the stub index on first use
   * and then kept for the life of this cache instance.
   */
  @NotNull
  private final NotNullLazyValue<Collection<String>> myLocalClassNames = new NotNullLazyValue<Collection<String>>() {
    @NotNull
    @Override
    protected Collection<String> compute() {
      Collection<String> result = StubIndex.getInstance().getAllKeys(TypeScriptLocalClassIndex.KEY, myProject);
      // Only copied into a set when the index result is not already one, so that the contains
      // checks in canBeLocalClass are hash lookups.
      return (result instanceof Set) ? result : ContainerUtil.newTroveSet(result);
    }
  };

  /**
   * Outer key is the left type id, inner key the right type id, and the value is the assignability
   * result stored for that pair.
   */
  private final ConcurrentMap<JSTypeId, Map<JSTypeId, JSTypeCastUtil.AssignableResult>> myDefaultResult = new ConcurrentHashMap<>();

  private final AtomicLong myCacheMissCount = new AtomicLong();
  /**
   * The miss counter numbers the results stored and the use counter numbers the strict results
   * read; both advance only while debug logging is on.
   */
  private final AtomicLong myCacheUseCount = new AtomicLong();

  public JSTypeComparingCache(Project project) {
    myProject = project;
    myLogDebug = LOG.isDebugEnabled();
  }

  @NotNull
  public JSTypeCastUtil.AssignableResult areAssignableTypes(@NotNull JSType lType, @NotNull JSType rType, @NotNull ProcessingContext processingContext) {
    JSTypeId lTypeId = getTypeId(lType);
    JSTypeId rTypeId = getTypeId(rType);

    // A type without an id cannot be matched reliably, so NO_CACHE tells the caller to compute the
    // result without the cache.
    if (lTypeId == null || rTypeId == null) {
      return JSTypeCastUtil.AssignableResult.NO_CACHE;
    }

    // try to eliminate recursive ids
    if (JSRecursiveTypeUtil.isRecursiveComparison(lType, rType, processingContext)) {
      return JSTypeCastUtil.AssignableResult.NO_CACHE;
    }

    return areAssignableIds(lTypeId, rTypeId, processingContext);
  }

  public void putAssignableTypes(@NotNull JSType lType, @NotNull JSType rType, @NotNull ProcessingContext processingContext, @NotNull JSTypeCastUtil.AssignableResult result) {
    JSTypeId lTypeId = getTypeId(lType);
    JSTypeId rTypeId = getTypeId(rType);

    if (lTypeId == null || rTypeId == null) return;

    putAssignableIds(lTypeId, rTypeId, processingContext,  result);
  }

  @NotNull
  private JSTypeCastUtil.AssignableResult areAssignableIds(@NotNull JSTypeId lType, @NotNull JSTypeId rType, @NotNull ProcessingContext context) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Equal ids are treated as assignable without consulting the map, for example two uses of the
    // primitive text "number".
    if (lType.equals(rType)) {
      logUsedCache(lType, rType, JSTypeCastUtil.AssignableResult.ASSIGNABLE);
      return JSTypeCastUtil.AssignableResult.ASSIGNABLE;
    }

    ConcurrentMap<JSTypeId, Map<JSTypeId, JSTypeCastUtil.AssignableResult>> map = getCachedMap(context);

    Map<JSTypeId, JSTypeCastUtil.AssignableResult> compared = map.getOrDefault(lType, Collections.emptyMap());
    // A pair never stored, or a left id with no entries at all, yields NOT_SURE.
    JSTypeCastUtil.AssignableResult result = compared.getOrDefault(rType, JSTypeCastUtil.AssignableResult.NOT_SURE);

    logUsedCache(lType, rType, result);
    return result;
  }

  @NotNull
  private ConcurrentMap<JSTypeId, Map<JSTypeId, JSTypeCastUtil.AssignableResult>> getCachedMap(@NotNull ProcessingContext processingContext) {
    // The processing context is not consulted; every lookup and store uses the single shared map.
    return myDefaultResult;
  }

  private void putAssignableIds(@NotNull JSTypeId lType, @NotNull JSTypeId rType, @NotNull ProcessingContext processingContext, @NotNull JSTypeCastUtil.AssignableResult result) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    ConcurrentMap<JSTypeId, Map<JSTypeId, JSTypeCastUtil.AssignableResult>> map = getCachedMap(processingContext);

    // Creates the inner map for a new left id atomically, so concurrent writers for the same left
    // type share one inner map.
    Map<JSTypeId, JSTypeCastUtil.AssignableResult> compared = map.computeIfAbsent(lType, el -> new ConcurrentHashMap<>());

    // putIfAbsent keeps the first result stored for a pair; a later result for the same pair is
    // ignored.
    compared.putIfAbsent(rType, result);

    logWasCached(lType, rType, result);
  }

  @Nullable
  private JSTypeId getTypeId(@NotNull JSType type) {
    type = JSTypeUtils.getValuableType(type); //TODO get type from function call not calculated type

    // Only named types whose source is TypeScript get an id; anything else, including unions or
    // JavaScript types, bypasses the cache.
    if (!(type instanceof JSNamedType) ||
        !type.getSource().isTypeScript()) {

      return null;
    }

    JSNamedType namedType = (JSNamedType)type;
    // Static-context named types get no id, so they never share an entry with the instance type of
    // the same name.
    if (namedType.getTypeContext() == JSTypeContext.STATIC) {
      return null;
    }

    // A memoized id is reused before any scope or index work is done.
    JSTypeId candidate = type.getUserData(TYPE_ID);
    if (candidate != null) {
      return candidate;
    }

    PsiElement scope = getScopeForType(type);

    // Primitive ids ignore the scope, so the same primitive text from any file maps to one id.
    if (type instanceof JSPrimitiveType) {
      String text = type.getTypeText(JSType.TypeTextFormat.CODE);
      JSTypeId id = type instanceof JSLiteralType
                    ? new LiteralTypeId(text, ((JSLiteralType)type).isStrict())
                    : new PrimitiveTypeId(text);
      type.putUserData(TYPE_ID, id);
      return id;
    }

    String text = type.getTypeText(JSType.TypeTextFormat.CODE);
    // A name that matches any local class in the project could refer to different classes under
    // the same scope, so it gets no id, as does a type whose scope cannot be found.
    if (scope == null || canBeLocalClass(text)) {
      return null;
    }

    JSTypeId id = new NamedTypeId(text, scope);
    type.putUserData(TYPE_ID, id);
    return id;

  }

  private boolean canBeLocalClass(@Nullable String name) {
    Collection<String> value = myLocalClassNames.getValue();
    // A null name is never treated as a local class.
    return name != null && value.contains(name);
  }

  @Nullable
  private static PsiElement getScopeForType(@NotNull JSType type) {
    // The scope is the nearest enclosing TypeScript module, file or embedded content of the type's
    // source element; without a source element there is no scope.
    PsiElement element = type.getSource().getSourceElement();
    return element == null ? null
                           : PsiTreeUtil.getContextOfType(element, TypeScriptModule.class, PsiFile.class, JSEmbeddedContent.class);
  }

  private void logWasCached(@NotNull JSTypeId lType, @NotNull JSTypeId rType, @NotNull JSTypeCastUtil.AssignableResult result) {
    if (myLogDebug) {
      LOG.debug(String.format("Cached result %d. ltype: %s, rtype: %s, assignable: %s",
                              myCacheMissCount.incrementAndGet(), lType, rType, result));
    }
  }

  private void logRejectCache(JSType type, String reason) {
    if (myLogDebug) {
      LOG.debug("Reject use name " + type.getTypeText() + " reason: " + reason);
    }
  }

  private void logUsedCache(@NotNull JSTypeId lType, @NotNull JSTypeId rType, @NotNull JSTypeCastUtil.AssignableResult result) {
    // Only strict results are logged as cache hits, so NOT_SURE lookups neither log nor advance
    // the use counter.
    if (myLogDebug && result.isStrict()) {
      LOG.debug(String
                  .format("Used cached value (%s). ltype: %s, rtype: %s, assignable: %s",
                          myCacheUseCount.incrementAndGet(), lType, rType, result));
    }
  }
}
