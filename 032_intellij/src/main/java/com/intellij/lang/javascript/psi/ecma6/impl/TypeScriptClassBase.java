/*
 * Shared resolve logic for TypeScript class-like declarations, parameterised by their stub type.
 * processDeclarations offers names in a fixed order: the type parameters and the declaration
 * itself, then its own members, then each class in the extends list, and finally a built-in base
 * named "Object" or "Function". It shares state with a ResolveProcessor: the visited check, the
 * skip-class-declaration-once flag, the statics flag and the result sink's nesting level. Each of
 * these is changed for the hierarchy walk and restored in a finally block, so early returns leave
 * the processor as they found it.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.ecmascript6.TypeScriptQualifiedItemProcessor;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSSuppressionHolder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSClassBase;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TypeScriptClassBase<StubT extends JSQualifiedStub> extends JSClassBase<StubT>
  implements TypeScriptTypeParameterListOwner, JSSuppressionHolder {

  protected TypeScriptClassBase(final ASTNode node) {
    super(node);
  }

  public TypeScriptClassBase(StubT stub, IStubElementType<StubT, ?> elementType) {
    super(stub, elementType);
  }

  @Override
  @NotNull
  public JSClass[] getSuperClasses() {
    // Superclasses are cached per element and recomputed when the type invalidation dependency
    // changes, and a declaration without an extends list yields an empty array.
    JSClass[] cachedValue =
      CachedValuesManager.getManager(getProject()).getCachedValue(this, new CachedValueProvider<JSClass[]>() {
        @Nullable
        @Override
        public Result<JSClass[]> compute() {
          final JSReferenceList extendsList = getExtendsList();
          final JSClass[] classes = extendsList != null ? extendsList.getReferencedClasses() : JSClass.EMPTY_ARRAY;
          return Result.create(classes, JSTypeUtils.getTypeInvalidationDependency());
        }
      });
    return cachedValue;
  }

  @Nullable
  @Override
  public TypeScriptTypeParameterList getTypeParameterList() {
    // Read from the stub when one is present, so no AST is loaded.
    return (TypeScriptTypeParameterList)getStubOrPsiChild(TypeScriptElementTypes.TYPE_PARAMETER_LIST);
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     PsiElement lastParent,
                                     @NotNull PsiElement place) {
    final ResolveProcessor resolveProcessor = getResolveProcessor(processor);

    if (resolveProcessor != null) {
      // If the processor reports this class as already visited, the walk stops here but returns
      // true, so the caller's resolve goes on elsewhere.
      if (resolveProcessor.checkVisited(this)) return true;
    }

    // A false return means the processor has stopped, and that must propagate up unchanged.
    if (!processTypeAndTypeParameters(processor, lastParent, this, state, place)) return false;
    // A null lastParent means the lookup did not come from inside this declaration, so only the
    // declaration itself was offered and its members are not.
    if (lastParent == null) return true;
    processor.handleEvent(PsiScopeProcessor.Event.SET_DECLARATION_HOLDER, this);

    // Processors that are not ResolveProcessors always see members; the skip-once flag hides
    // members for a single pass and is cleared in the else branch so the next class is processed.
    final boolean toProcessMembers = resolveProcessor == null ||
                                     !resolveProcessor.isToSkipClassDeclarationOnce() &&
                                     resolveProcessor.isToProcessMembers();

    boolean toProcessInHierarchy;

    if (toProcessMembers) {
      if (!processMembers(processor, state, lastParent, place)) return false;
    }
    else {
      resolveProcessor.setToSkipClassDeclarationsOnce(false);
    }

    // The hierarchy is walked only when a ResolveProcessor asks for it, so resolveProcessor is
    // non-null from here on.
    toProcessInHierarchy = processor instanceof ResolveProcessor && ((ResolveProcessor)processor).isToProcessHierarchy();
    if (!toProcessInHierarchy) return true;
    int oldLevel = 0;
    // Inherited results are recorded one nesting level deeper than this class's own, and the old
    // level is put back in the finally block.
    if (processor instanceof SinkResolveProcessor) {
      ResultSink sink = ((SinkResolveProcessor)processor).getResultSink();
      oldLevel = sink.getNestingLevel();
      sink.setNestingLevel(oldLevel + 1);
    }
    boolean savedProcessStatics = resolveProcessor.getAccessibilityProcessingHandler().isProcessStatics();
    processor.handleEvent(ResolveProcessor.INHERITED_CLASSES_STARTED, this);
    try {
      // process inherited classes
      final JSReferenceList extendsList = getExtendsList();
      if (extendsList != null) {
        // Each referenced class is resolved through aliases before its namespace children are
        // offered, and the first false return ends the whole walk.
        for (JSClass aClass : TypeScriptUtil.resolveAliasesToClass(extendsList.getReferencedClasses(), true)) {
          if (!TypeScriptQualifiedItemProcessor.processNamespaceChildren(resolveProcessor, state, lastParent, place, aClass)) {
            return false;
          }
        }
      }

      // process Function/Object base classes
      if (processor instanceof SinkResolveProcessor) {
        SinkResolveProcessor sinkResolveProcessor = (SinkResolveProcessor)processor;
        // The built-in base is reported at a fixed level of 10 instead of oldLevel + 1.
        sinkResolveProcessor.getResultSink().setNestingLevel(10);
      }
      // Static members are not offered from the built-in base.
      resolveProcessor.getAccessibilityProcessingHandler().setProcessStatics(false);
      // An instance lookup (statics off) on a declaration with no call signature searches
      // "Object", while a static lookup, or an interface with a call signature, searches
      // "Function".
      String baseClassName = !savedProcessStatics && !hasCallSignature() ? "Object" : "Function";
      return processClassByQName(baseClassName, place, resolveProcessor, state, lastParent, place);
    } finally {
      // These restores run even after an early false return, so the statics flag, the nesting
      // level and the paired FINISHED event always follow the STARTED event.
      resolveProcessor.setProcessStatics(savedProcessStatics);
      if (processor instanceof SinkResolveProcessor) ((SinkResolveProcessor)processor).getResultSink().setNestingLevel(oldLevel);
      processor.handleEvent(ResolveProcessor.INHERITED_CLASSES_FINISHED, this);
    }
  }

  @Nullable
  private static ResolveProcessor getResolveProcessor(@NotNull PsiScopeProcessor processor) {
    return processor instanceof ResolveProcessor ? (ResolveProcessor)processor : null;
  }

  public static boolean processTypeAndTypeParameters(final PsiScopeProcessor processor,
                                                     final @Nullable PsiElement lastParent,
                                                     final @NotNull TypeScriptTypeParameterListOwner owner,
                                                     final @NotNull ResolveState state,
                                                     final @NotNull PsiElement place) {
    // The type parameter list is consulted only in a type context and only when the lookup comes
    // from inside the owner, as when T in `x: T` resolves inside `class A<T>`. The owner itself is
    // offered in a type context or when lastParent is null; otherwise nothing is offered and true
    // is returned.
    ResolveProcessor resolveProcessor = getResolveProcessor(processor);
    boolean inTypeContext = resolveProcessor != null && resolveProcessor.isTypeContext();

    if (inTypeContext || lastParent == null) {
      if (inTypeContext && lastParent != null) {
        TypeScriptTypeParameterList typeParameterList = owner.getTypeParameterList();
        if (typeParameterList != null && !typeParameterList.processDeclarations(processor, state, lastParent, place)) return false;
      }
      return processor.execute(owner, state);
    }
    return true;
  }

  private boolean hasCallSignature() {
    // Only an interface can have a call signature here, and it has one when any member of its body
    // is a TypeScriptCallSignature; a missing body counts as none.
    if (!(this instanceof TypeScriptInterface)) {
      return false;
    }
    TypeScriptObjectType body = ((TypeScriptInterface)this).getBody();
    if (body != null) {
      for (TypeScriptTypeMember member : body.getTypeMembers()) {
        if (member instanceof TypeScriptCallSignature) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean processClassByQName(@NotNull String qName,
                                             @NotNull PsiElement resolvePlace,
                                             ResolveProcessor processor, ResolveState state, PsiElement lastParent, PsiElement place) {
    // Every element found under qName from resolvePlace has its namespace children fed to the
    // processor, stopping at the first false.
    Collection<JSQualifiedNamedElement> classes =
      TypeScriptClassResolver.getInstance().findElementsByQNameAndPlace(qName, resolvePlace);
    for (JSQualifiedNamedElement aClass : classes) {
      if (!TypeScriptQualifiedItemProcessor.processNamespaceChildren(processor, state, lastParent, place, aClass)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    JSQualifiedStub stub = getStub();
    // The stub's flag is used when a stub exists; otherwise the namespace counts as explicitly
    // declared when this element is a top-level container member.
    if (stub != null) return stub.isNamespaceExplicitlyDeclared();

    return TypeScriptPsiUtil.isTopLevelContainerMember(this);
  }
}
