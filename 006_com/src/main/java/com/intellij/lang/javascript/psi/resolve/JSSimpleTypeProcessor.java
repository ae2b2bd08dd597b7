/*
 * Collects the callbacks of a type evaluation into a result that is created on first use, and
 * folds that result into one JSType on request. The three evaluation callbacks record a type, a
 * namespace or a bare resolved element, while setUnknownElement records an entry flagged as
 * unknown. getType walks the entries, builds types for bare file, class-expression and JSON
 * elements, and merges what it finds. One type is returned with adjusted strictness, several
 * become a union, and an unknown or non-strict entry makes the result loose. A separate static
 * helper turns a module's exports, including its default export, into a record type.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.json.psi.JsonElement;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.index.JSLocalTypeEvaluator;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.JSTypedEntity;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSModuleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JsonObjectType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSimpleTypeProcessor extends ResolveProcessor implements JSTypeEvaluationProcessor {
  public JSSimpleTypeProcessor(@Nullable PsiElement target) {
    super(null);
    // The target is read only by process, where it filters reference sources.
    myTarget = target;
  }

  public JSSimpleTypeProcessor() {
    this(null);
  }

  @Override
  public void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
    // When the target is a definition expression, a reference source is recorded only if it is
    // that definition's own expression; other reference sources are dropped, and sources of any
    // other kind always pass.
    if (myTarget instanceof JSDefinitionExpression && source instanceof JSReferenceExpression) {
      if (((JSDefinitionExpression)myTarget).getExpression() != source) return;
    }
    addPossibleOption(type, source, evaluateContext);
  }

  @Override
  public void processNamespace(@NotNull JSNamespace namespace,
                               @NotNull JSEvaluateContext evaluateContext,
                               PsiElement source) {
    processTypeEvaluationResultElement(namespace, source, evaluateContext);
  }

  @Override
  public void processResolvedElement(@NotNull PsiElement element, @NotNull JSEvaluationResultContext evaluateContext) {
    processTypeEvaluationResultElement(null, element, evaluateContext);
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    // Accepts every element and keeps the walk going without recording anything, so results reach
    // this processor only through the evaluation callbacks.
    return true;
  }

  @Override
  public final void setUnknownElement(@NotNull PsiElement _element) {
    // The result is created lazily, so getType and getResult return null until some callback has
    // recorded an entry.
    if (myResult == null) {
      myResult = new JSTypeEvaluationResult();
    }
    // An unknown entry has no type, namespace or context; getType only uses its source as the
    // source of the any type it may return.
    myResult.addResultElement(null, null, _element, true, null);
  }

  @Contract("null, null, _ -> fail")
  private void processTypeEvaluationResultElement(@Nullable JSNamespace namespace,
                                                  @Nullable PsiElement element,
                                                  @NotNull JSEvaluationResultContext context) {
    if (myResult == null) {
      myResult = new JSTypeEvaluationResult();
    }
    // Namespace entries carry no type, and getType never builds one for them, so they show up in
    // getResult but add nothing to getType.
    myResult.addResultElement(null, namespace, element, false,
                              JSEvaluationResultContext.JSEvaluationResultContextImpl.copyFrom(context));
  }

  private void addPossibleOption(@NotNull JSType option, @Nullable PsiElement source, @Nullable JSEvaluationResultContext context) {
    if (myResult == null) {
      myResult = new JSTypeEvaluationResult();
    }
    myResult.addResultElement(option, null, source, false,
                              JSEvaluationResultContext.JSEvaluationResultContextImpl.copyFrom(context));
  }

  @Nullable
  public final JSType getType() {
    if (myResult == null) return null;
    List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = myResult.getResults();
    List<JSType> types = new ArrayList<>(results.size());
    boolean hasUnknownElement = false;
    PsiElement unknownElement = null;

    for (JSTypeEvaluationResult.JSTypeEvaluationResultElement result : results) {
      if (result.isForUnknownElement()) {
        hasUnknownElement = true;
        unknownElement = result.getSource();
        continue;
      }

      JSType type = result.getType();
      // A type is built from the source only for bare resolved elements, that is, entries that
      // have neither a type nor a namespace.
      if (type == null && result.getNamespace() == null && result.getSource() != null) {
        type = buildTypeFromElement(result.getSource(), result.getEvaluationContext());
      }
      // Entries whose element kind buildTypeFromElement does not handle yield null and are
      // skipped.
      if (type == null) continue;

      // A non-strict type loosens the final result in the same way an unknown element does.
      hasUnknownElement |= !type.isSourceStrict();
      types.add(type);
    }


    // With no usable types, a run that saw an unknown element yields an any type sourced at the
    // last unknown element seen; a run that saw none yields null.
    if (types.isEmpty()) {
      return hasUnknownElement ?
             JSAnyType.get(unknownElement, false) : null;
    }

    // The union's source is taken from the first type, made strict only when nothing unknown or
    // non-strict was seen.
    JSTypeSource typeSource = JSTypeSourceFactory.copyTypeSource(types.get(0).getSource(), !hasUnknownElement);

    // Example: strict types A and B with no unknown entry give a contextual union of A and B. If B
    // were non-strict, the result would be a plain union with a non-strict source. A single type A
    // is returned as A with strictness set accordingly.
    return types.size() == 1 ? types.get(0).copyWithStrict(!hasUnknownElement) :
           hasUnknownElement ?
           JSCompositeTypeFactory.createUnionType(typeSource, types) :
           JSCompositeTypeFactory.createContextualUnionType(types, typeSource);
  }

  @Override
  @Nullable
  public JSTypeEvaluationResult getResult() {
    return myResult;
  }

  @Nullable
  private static JSType buildTypeFromElement(@NotNull PsiElement _element, @NotNull JSEvaluationResultContext context) {
    JSType type = null;
    // Only files, class expressions and JSON elements produce a type; every other element returns
    // null.
    if (_element instanceof JSFile) {
      type = JSModuleTypeImpl.createTypeForFile((JSFile)_element);
    }
    else if (_element instanceof JSClassExpression) {
      type = TypeScriptTypeParser.buildTypeFromClass((JSClass)_element, true);
    }
    else if (_element instanceof JsonElement) {
      type = JsonObjectType.createJsonObjectType((JsonElement)_element, context.getProcessedExpression());
    }
    if (type == null) return null;

    // context elements are applied innermost-last, so walk them in reverse
    ArrayList<JSApplyContextElement> contextElements = new ArrayList<>(context.getJSElementsToApply());
    for (int i = contextElements.size() - 1; i >= 0; i--) {
      // If applying a context element yields null, the whole build gives up and returns null.
      if (type == null ) return null;
      type = JSApplyContextUtil.applyContextElementToType(type, contextElements.get(i));
    }
    return type;
  }

  /**
   * The result is null until the first callback, and it is shared by every callback and by
   * getType.
   */
  private @Nullable JSTypeEvaluationResult myResult;
  private final @Nullable PsiElement myTarget;

  @Nullable
  public static JSSimpleRecordTypeImpl buildRecordTypeFromModuleExports(@NotNull JSFile file, @NotNull PsiElement place) {
    List<PsiElement> exportedMembers = new ArrayList<>();
    ES6PsiUtil.ES6ExportedElementsProcessor exportedMembersProcessor =
      new ES6PsiUtil.ES6ExportedElementsProcessor(new PsiScopeProcessor() {
        @Override
        public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
          exportedMembers.add(element);
          return true;
        }
      });
    QualifiedItemProcessor.processResolvedElement(file, JSEvaluationResultContext.EMPTY, exportedMembersProcessor, place);
    boolean isTypeScript = DialectDetector.isTypeScript(file);
    // Properties are optional in files that are not TypeScript and required in TypeScript files.
    boolean isOptional = !isTypeScript;
    List<JSRecordType.TypeMember> typeMembers = new ArrayList<>();
    for (PsiElement member : exportedMembers) {
      JSNamedElement named = member instanceof JSNamedElement ? (JSNamedElement)member : null;
      // Exports that are not named elements, or whose name is null or empty, are left out of the
      // record.
      if (named != null && !StringUtil.isEmpty(named.getName())) {
        typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(named.getName(), JSTypeUtils.getTypeOfElement(named),
                                                                   isOptional, false, named));
      }
    }
    JSElement defaultExport = ES6PsiUtil.findDefaultExport(file);
    if (defaultExport instanceof JSExportAssignment) {
      JSElement exported = ((JSExportAssignment)defaultExport).getStubSafeElement();
      if (exported != null) {
        // Local evaluation is tried first; when it yields null, the type falls back to a PSI-based
        // type-of type for the exported element.
        JSType type = ObjectUtils.coalesce(
          JSLocalTypeEvaluator.evaluateTypeLocally(ObjectUtils.tryCast(exported, JSExpression.class)),
          new JSPsiBasedTypeOfType(exported, false)
        );
        typeMembers.add(getDefaultPropertyFromExportedElement(defaultExport, type, isOptional));
      }
    }
    else if (defaultExport instanceof ES6ExportSpecifierAlias) {
      PsiElement aliased = ((ES6ExportSpecifierAlias)defaultExport).findAliasedElement();
      if (aliased != null) {
        // The aliased element's type is its own JS type when it is a type info owner or a typed
        // entity; otherwise it is a PSI-based type-of type.
        typeMembers.add(getDefaultPropertyFromExportedElement(
          (JSElement)aliased,
          (aliased instanceof JSTypeInfoOwner) ? ((JSTypeInfoOwner)aliased).getJSType()
          : (aliased instanceof JSTypedEntity) ? ((JSTypedEntity)aliased).getJSType()
          : new JSPsiBasedTypeOfType(aliased, false),
          isOptional));
      }
    }
    // The record's source is the file, flagged by whether the file is TypeScript.
    return !typeMembers.isEmpty() ? new JSSimpleRecordTypeImpl(
      JSTypeSourceFactory.createTypeSource(file, isTypeScript),
      typeMembers
    ) : null;
  }
  @NotNull
  private static JSRecordType.TypeMember getDefaultPropertyFromExportedElement(@NotNull JSElement exported,
                                                                               @Nullable JSType type,
                                                                               boolean isOptional) {
    return new JSRecordTypeImpl.PropertySignatureImpl("default", type, isOptional, true, exported);
  }
}
