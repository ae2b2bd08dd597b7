/*
 * Base for nodes of the JavaScript structure view: each node wraps one PSI element plus a list of
 * related elements and builds its children from them. Subclasses supply own and inherited
 * children, usually by calling fillChildrenElement, which walks PSI or stub children
 * breadth-first, names each candidate and hands it to a ChildElementProcessor that fills a
 * MultiMap keyed by name. getChildrenBase then orders the children by source position, taking
 * injected fragments and stubs into account. Inherited members come from a breadth-first walk over
 * superclasses, and each resulting node is flagged as inherited, a flag that equality and hashing
 * depend on.
 */
package com.intellij.lang.javascript.structureView;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.impl.common.PsiTreeElementBase;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCatchBlock;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.lang.javascript.psi.JSNamedElementBase;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.stubs.StubBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FactoryMap;
import com.intellij.util.containers.JBIterable;
import com.intellij.util.containers.JBTreeTraverser;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.containers.TreeTraversal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSStructureViewElementBase extends PsiTreeElementBase<PsiElement> {
  /**
   * Stored as given, so later changes by the caller show through; equals, hashCode and
   * getAllElements all read this list.
   */
  protected final List<PsiElement> myElements;
  private final ItemPresentation myPresentation;
  /**
   * Only ever switched from false to true, by setInherited; since hashCode includes it, a node
   * must not be flagged while it sits in a hash-based collection.
   */
  protected volatile boolean myInherited;

  public JSStructureViewElementBase(@NotNull PsiElement element, @NotNull List<PsiElement> elements, @Nullable ItemPresentation presentation) {
    super(element);
    myElements = elements;
    // createPresentation runs inside the constructor, so an override must not depend on subclass
    // fields, which are not yet assigned at that point.
    myPresentation = presentation != null ? presentation : createPresentation();
  }

  @Override
  @NotNull
  public Collection<StructureViewTreeElement> getChildrenBase() {
    final PsiElement element = getValue();
    // Stale PSI yields no children rather than being read after invalidation.
    if (!element.isValid()) {
      return Collections.emptyList();
    }
    // Copied because the list is sorted in place, which leaves the subclass's own list unchanged.
    final List<StructureViewTreeElement> children = new ArrayList<>(getOwnChildren());
    // A fresh comparator is built on each call, so its cached position keys last only for this one
    // sort.
    Collections.sort(children, injectionAwareComparator(element.getProject()));
    return children;
  }

  @NotNull
  public abstract List<StructureViewTreeElement> getOwnChildren();

  @NotNull
  public abstract List<StructureViewTreeElement> getInherited();

  @NotNull
  @Override
  public ItemPresentation getPresentation() {
    return myPresentation;
  }

  @Nullable
  @Override
  public String getPresentableText() {
    return getPresentation().getPresentableText();
  }

  List<PsiElement> getAllElements() {
    return myElements;
  }

  /**
   * Returns null to leave an element out of the view; the counter supplies a name for anonymous
   * items and is the current size of the children map when called through getName.
   */
  @Nullable
  protected String getNameForVariableOrFunction(@NotNull PsiElement o, int anonymousFunctionCounter) {
    if (o instanceof JSFunction && ((JSFunction)o).isAnonymousFunctionCall()) {
      return null;
    }

    if (o instanceof JSFunctionExpression && ((JSFunctionExpression)o).getName() == null &&
        PsiTreeUtil.getContextOfType(o, JSAssignmentExpression.class, true, JSFunction.class) != null) {
      return String.valueOf(anonymousFunctionCounter);
    }

    if (skipVariable(o)) {
      return null;
    }
    if (o instanceof JSImplicitElement && ((JSImplicitElement)o).hasMinorImportance()) return null;
    if (o instanceof TypeScriptCallSignature) {
      String text = JSPsiImplUtils.getNameOrComputedPropertyName((TypeScriptCallSignature)o, true);
      return text != null ? text : String.valueOf(anonymousFunctionCounter);
    }
    else if (o instanceof TypeScriptIndexSignature) {
      return "Index Signature";
    }
    else if (o instanceof JSQualifiedNamedElement && ((JSQualifiedNamedElement)o).getName() == null && o.getParent() instanceof ES6ExportDefaultAssignment) {
      return JSFormatUtil.getDefaultMemberName();
    }
    return o instanceof JSNamedElementBase ? JSPsiImplUtils.getNameOrComputedPropertyName((JSNamedElementBase)o, true) : null;
  }

  /**
   * Returns true only when findOneChild is set and a processed child leaves the map non-empty;
   * otherwise the whole reachable tree is walked and false is returned.
   */
  protected boolean fillChildrenElement(@NotNull List<PsiElement> mainElements,
                                        @NotNull MultiMap<String, PsiElement> children,
                                        @NotNull Function<PsiElement, Collection<? extends PsiElement>> childrenProvider,
                                        @NotNull ChildElementProcessor childProcessor, boolean findOneChild) {
    final Queue<PsiElement> queue = new ArrayDeque<>();
    for (PsiElement e : mainElements) {
      // The queue is seeded with the children of the main elements, not the main elements
      // themselves.
      queue.addAll(childrenProvider.fun(e));
    }

    while (!queue.isEmpty()) {
      final PsiElement next = queue.poll();
      // Implicit children are queued before the skip check, so even a skipped element contributes
      // its implicit elements.
      addImplicitChildren(queue, next);
      if (shouldSkipProcess(next)) {
        continue;
      }

      final String name = getName(next, children.size());
      // Destructuring properties are never passed to the processor, even when named; they fall
      // through and their children are searched instead.
      if (StringUtil.isNotEmpty(name) && !(next instanceof JSDestructuringProperty)) {
        final boolean childReceived = childProcessor.process(next, name);
        if (childReceived) {
          // The early return also requires a non-empty map, because the processor may accept an
          // element without storing it.
          if (findOneChild && !children.isEmpty()) {
            return true;
          }
          // An accepted element's own subtree is not searched here.
          continue;
        }
      }
      // Only arrays with two or more entries are keyed by index; for [a, b, c], an entry at index
      // 1 with structure elements is stored under "[1]". The array is not descended into
      // afterwards, while a one-entry array falls through and is searched normally.
      if (next instanceof JSArrayLiteralExpression) {
        JSExpression[] expressions = ((JSArrayLiteralExpression)next).getExpressions();
        if (expressions.length > 1) {
          for (int i = 0; i < expressions.length; i++) {
            JSExpression expression = expressions[i];
            if (expression != null && hasStructureElements(expression)) {
              children.putValue("[" + i + "]", expression);
            }
          }
          continue;
        }
      }
      // Named functions and catch blocks open a new scope, so their contents are not collected as
      // children of this node.
      if (isScopeChangingElement(next)) {
        continue;
      }

      queue.addAll(childrenProvider.fun(next));
    }
    return false;
  }

  @Nullable
  protected String getName(@NotNull PsiElement next, int childrenSize) {
    return getNameForVariableOrFunction(next, childrenSize);
  }

  @NotNull
  public static Comparator<StructureViewTreeElement> injectionAwareComparator(@NotNull Project project) {
    InjectedLanguageManager ilm = InjectedLanguageManager.getInstance(project);
    // stub-based elements get a negative key from their stub id, others the offset in the host file
    final Map<StructureViewTreeElement, Integer> offsets = FactoryMap.create(structureViewTreeElement -> {
      PsiElement element = getPsiElement(structureViewTreeElement);
      // A stub id of 0 maps to -1, so a stub-based key is always negative and never collides with
      // offset 0.
      final StubElement stub = element instanceof StubBasedPsiElement ? ((StubBasedPsiElement)element).getStub() : null;
      return stub != null
             ? -((StubBase)stub).getStubId() - 1
             : ilm.injectedToHost(element, element.getTextOffset());
    });

    return (o1, o2) -> {
      int off1 = offsets.get(o1);
      int off2 = offsets.get(o2);

      // Stub-based nodes come before nodes with a positive offset; otherwise keys compare by
      // absolute value, so ids -1 and -3 give 1 - 3 = -2 and stub id 0 sorts first.
      if (off1 < 0 && off2 > 0) return -1;
      if (off1 > 0 && off2 < 0) return 1;
      return Math.abs(off1) - Math.abs(off2);
    };
  }

  @NotNull
  public static PsiElement getPsiElement(@NotNull StructureViewTreeElement structureViewTreeElement) {
    // The cast holds only for tree elements whose value is a PsiElement.
    return (PsiElement)structureViewTreeElement.getValue();
  }

  @NotNull
  public JSStructureItemPresentation createPresentation() {
    return new JSStructureItemPresentation(this);
  }

  @NotNull
  protected static Collection<PsiElement> getPsiOrStubChildren(@NotNull PsiElement element) {
    // The stub tree is preferred, for stub-based elements and for files, so children can be listed
    // without loading the AST; other elements fall back to their PSI children.
    final StubElement<?> stub =
      element instanceof StubBasedPsiElement ? ((StubBasedPsiElement<?>)element).getStub() : 
                                              element instanceof PsiFileImpl ? ((PsiFileImpl)element).getStub() : null;
    if (stub != null) {
      return ContainerUtil.map(stub.getChildrenStubs(), s -> s.getPsi());
    }
    return Arrays.asList(element.getChildren());
  }

  public static boolean isScopeChangingElement(@Nullable PsiElement next) {
    return (next instanceof JSFunction && !(next instanceof JSFunctionExpression)) ||
           next instanceof JSCatchBlock;
  }

  public boolean isInherited() {
    return myInherited;
  }

  protected void setInherited() {
    myInherited = true;
  }

  /**
   * Private members are hidden; a non-private function item is visible without looking at its
   * attribute list. Package-local members depend on ActionScript package access from parentClass,
   * and elements without an attribute list are visible.
   */
  protected static boolean isVisible(@Nullable PsiElement namedElement, @Nullable PsiElement parentClass) {
    if (namedElement instanceof JSElementBase) {
      JSAttributeList.AccessType accessType = ((JSElementBase)namedElement).getAccessType();
      if (accessType == JSAttributeList.AccessType.PRIVATE) return false;
      if (namedElement instanceof JSFunctionItem) return true;
    }
    if (namedElement instanceof JSAttributeListOwner) {
      JSAttributeListOwner attributeListOwner = (JSAttributeListOwner)namedElement;
      JSAttributeList attributeList = attributeListOwner.getAttributeList();
      if (attributeList != null) {
        JSAttributeList.AccessType accessType = attributeList.getAccessType();

        if (accessType == JSAttributeList.AccessType.PACKAGE_LOCAL) {
          return JSResolveUtil.isAccessibleFromCurrentActionScriptPackage(namedElement, parentClass);
        }
        else if (accessType != JSAttributeList.AccessType.PRIVATE) {
          return true;
        }
        return false;
      }
    }
    return true;
  }

  /**
   * True means the variable is hidden. Parameters and destructuring parameters are always hidden,
   * and variables outside any function are always kept.
   */
  protected static boolean skipVariable(PsiElement o) {
    if (o instanceof JSDestructuringParameter) return true;
    if (!(o instanceof JSVariable)) return false;

    if(o instanceof JSParameter) return true;
    JSFunction fun = PsiTreeUtil.getContextOfType(o, JSFunction.class);

    if (fun == null) return false;
    JSExpression initializer = ((JSVariable)o).getInitializerOrStub();

    // Locals initialized with `this` or with an assignment are hidden whatever function holds
    // them.
    if (initializer instanceof JSThisExpression ||
        initializer instanceof JSAssignmentExpression
      ) return true;

    // Locals of an immediately called anonymous function expression are kept, whereas locals of a
    // function whose parent is a class are hidden.
    if (fun instanceof JSFunctionExpression && fun.isAnonymousFunctionCall()) return false;
    if (JSResolveUtil.findParent(fun) instanceof JSClass) return true;

    // Any remaining local is kept only when its initializer counts as meaningful.
    return !JSSymbolUtil.isMeaningfulLocalVariableInitializer(initializer);
  }

  private static void addImplicitChildren(Queue<PsiElement> queue, PsiElement element) {
    if (element instanceof JSImplicitElementProvider) {
      final JSElementIndexingData indexingData = ((JSImplicitElementProvider)element).getIndexingData();
      final Collection<JSImplicitElement> implicitElements = indexingData != null ? indexingData.getImplicitElements() : null;
      if (implicitElements != null) {
        // Only implicit elements without a user string are queued.
        queue.addAll(ContainerUtil.filter(implicitElements, implicitElement -> implicitElement.getUserString() == null));
      }
    }
  }

  /**
   * Hook for the array-literal branch of fillChildrenElement; this base version never keys any
   * array entry.
   */
  protected boolean hasStructureElements(@Nullable PsiElement child) {
    return false;
  }

  protected boolean shouldSkipProcess(@Nullable PsiElement nextElement) {
    return nextElement instanceof ES6ImportDeclaration || nextElement instanceof TypeScriptTypeParameterList;
  }

  protected void addElement(MultiMap<String, PsiElement> children, PsiElement element, String name) {
    final JSFunctionItem function = JSPsiImplUtils.getPossibleFunction(element);
    final String nameOfFunction = JSPsiImplUtils.getNameOrComputedPropertyName(function, true);
    // When the element stands for a function of the same name, the function itself is stored, so a
    // variable and its function value share one entry.
    final PsiElement structureElement = function != null && StringUtil.equals(name, nameOfFunction) ? function : element;
    final String key = name != null ? name : JSFormatUtil.getAnonymousElementPresentation();
    addKeyElement(children, structureElement, key);
  }

  protected void addKeyElement(@NotNull MultiMap<String, PsiElement> children, @NotNull PsiElement structureElement, String key) {
    // Duplicates are dropped per key, so the same element added twice under one name appears once.
    if (!children.get(key).contains(structureElement)) {
      children.putValue(key, structureElement);
    }
  }

  protected void sortChildrenByImplicitElements(@NotNull List<PsiElement> value) {
    // Collections.sort is stable, so implicit elements move after explicit ones while each group
    // keeps its order.
    Collections.sort(value, (e1, e2) -> {
      if (e1 instanceof JSImplicitElement && !(e2 instanceof JSImplicitElement)) {
        return 1;
      }
      if (e2 instanceof JSImplicitElement && !(e1 instanceof JSImplicitElement)) {
        return -1;
      }
      return 0;
    });
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    JSStructureViewElementBase element = (JSStructureViewElementBase)o;

    // Two nodes are equal only when they share the class, the inherited flag and an equal element
    // list.
    if (myInherited != element.myInherited) return false;
    if (!myElements.equals(element.myElements)) return false;

    return true;
  }

  @NotNull
  public List<StructureViewTreeElement> getInheritedForClass(@NotNull JSClass parentClass, @NotNull Function<PsiElement, JSStructureViewElementBase> elementFactory) {
    final Project project = parentClass.getProject();
    // Superclasses are visited breadth-first, nearest first, and unique() visits a class reached
    // by several paths only once. Each class's own children are sorted separately, kept only if
    // visible from parentClass, and then flagged as inherited, which mutates the nodes the factory
    // produced.
    return JBTreeTraverser.from((JSClass c) -> JBIterable.of(c.getSuperClasses()))
      .withRoots(JBIterable.of(parentClass.getSuperClasses()))
      .unique()
      .traverse(TreeTraversal.PLAIN_BFS)
      .map(elementFactory)
      .flatten(element -> JBIterable.from(element.getOwnChildren()).sort(injectionAwareComparator(project)))
      .filter(it -> it instanceof JSStructureViewElementBase && isVisible(((JSStructureViewElementBase)it).getValue(), parentClass))
      .map(it -> {
        ((JSStructureViewElementBase)it).setInherited();
        return it;
      })
      .toList();
  }

  @Override
  public int hashCode() {
    int result = myElements.hashCode();
    // Combines the same two fields that equals compares, so equal nodes hash alike.
    result = 31 * result + (myInherited ? 1 : 0);
    return result;
  }

  /**
   * process returns true when it takes the element, which stops fillChildrenElement from searching
   * that element's subtree.
   */
  public interface ChildElementProcessor {
    boolean process(@NotNull PsiElement child, @NotNull String name);
  }
}
