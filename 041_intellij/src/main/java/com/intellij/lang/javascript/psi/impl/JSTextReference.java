/*
 * Resolves one segment of a dotted text reference held in a JSReferenceSet to JavaScript,
 * TypeScript or ActionScript declarations. getQualifiedName builds this segment's name from the
 * segments before it in the set, resolving the immediate predecessor to refine that prefix.
 * doResolve sends ActionScript files to a separate resolver and other files through
 * defaultResolve, which tries literal-key results, then local declarations found by walking up the
 * tree, then the symbol index. isLiteralKeyReference reuses the literal-key lookup, so
 * isReferenceTo and renaming work on a string literal's content.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptLiteralKeyUtil;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSIndexBasedResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSReferenceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTagContextBuilder;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.WalkUpResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSLiteralKeyType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.statistics.JSResolveStatisticsCollector;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.QualifiedName;
import com.intellij.psi.xml.XmlToken;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTextReference extends JSReferenceSetElement implements EmptyResolveMessageProvider {
  /**
   * The end offset is start plus the text length, e.g. start 4 and text "foo" give the range 4 to
   * 7.
   */
  protected JSTextReference(@NotNull JSReferenceSet set, @NotNull String text, int start) {
    this(set, text, new TextRange(start, start + text.length()));
  }

  protected JSTextReference(@NotNull JSReferenceSet set, @NotNull String text, @NotNull TextRange textRange) {
    super(set, text, textRange);
  }

  @Override
  @NotNull
  public JSQualifiedName getQualifiedName() {
    // Both stay null when this is the first reference in the set, so the name is built without a
    // qualifier.
    List<String> contextNames = null;
    PsiReference prevContextReference = null;
    // collect the texts of the references preceding this one in the set
    for(PsiReference ref:mySet.myReferences) {
      // Only references before this one are gathered, and prevContextReference ends as the
      // immediate predecessor; for the set "a", "b", "c", segment "c" gets [a, b] with "b" as
      // predecessor.
      if (ref == this) break;
        if (contextNames == null) contextNames = new ArrayList<>(3);
        contextNames.add(ref.getCanonicalText());
        prevContextReference = ref;
    }

    if (contextNames != null) {
      // Resolving the predecessor here means computing this name also resolves the segment before
      // it.
      PsiElement element = prevContextReference.resolve();
      // An XML token is swapped for the element that a JSTagContextBuilder built with
      // "HTMLElement" provides.
      if (element instanceof XmlToken) {
        JSTagContextBuilder builder = new JSTagContextBuilder(element, "HTMLElement");
        element = builder.element;
      }

      // A class with a qualified name replaces the raw texts with its dotted components, so
      // "com.x.Foo" yields [com, x, Foo] even if the written prefix differed.
      if (element instanceof JSClass) {
        String name = ((JSClass)element).getQualifiedName();

        if (name != null) {
          contextNames = new ArrayList<>(3);
          QualifiedName qualifiedName = QualifiedName.fromDottedString(name);
          contextNames.addAll(qualifiedName.getComponents());
        }
      }

      // A qualifier that resolves to a file or a global module export declaration contributes no
      // namespace, so the unqualified name is returned instead of a name built from it.
      if (element instanceof JSFile || element instanceof TypeScriptGlobalModuleExportDeclaration) {
        return qNameFromNames(null);
      }
    }
    return qNameFromNames(contextNames);
  }

  @NotNull
  protected JSQualifiedName qNameFromNames(@Nullable List<String> contextNames) {
    // A null list gives a null qualifier, so the result is just the canonical text.
    JSQualifiedName qualifier = contextNames != null ? JSQualifiedNameImpl.fromComponents(contextNames) : null;
    return JSQualifiedNameImpl.create(getCanonicalText(), qualifier);
  }

  @NotNull
  @Override
  protected ResolveResult[] doResolve() {
    return doResolve(myCanonicalText);
  }

  protected final ResolveResult[] doResolve(final String text) {
    // The wildcard check reads the reference's own canonical text, not the text argument, and
    // resolves to the set's element itself.
    if ("*".equals(myCanonicalText) || "?".equals(myCanonicalText)) {
      return new ResolveResult[]{new JSResolveResult(mySet.getElement())};
    }

    // The dialect of the file holding the set's element picks the resolver.
    PsiFile file = mySet.element.getContainingFile();

    if (useActionScriptIndex(file)) {
      return ActionScriptTextReferenceResolver.resolve(this);
    }

    return defaultResolve(this,text);
  }

  public boolean useActionScriptIndex(@NotNull PsiFile file) {
    return DialectDetector.isActionScript(file);
  }

  @NotNull
  public static ResolveResult[] defaultResolve(@NotNull final JSReferenceSetElement element, final String text) {
    PsiFile startFile = element.getElement().getContainingFile();
    final PsiElement referenceElement = element.mySet.element;
    final WalkUpResolveProcessor resolveProcessor = new WalkUpResolveProcessor(text, startFile, referenceElement);

    // Any non-null array, even an empty one, ends resolution here, so literal keys never fall
    // through to name lookup.
    final ResolveResult[] literaKeyResults = getLiteralKeyResults(referenceElement);
    if (literaKeyResults != null) return literaKeyResults;

    final JSQualifiedName qualifiedName = element.getQualifiedName();
    JSQualifiedName qualifier = qualifiedName.getParent();
    final String nonQualifiedName = qualifiedName.getQualifiedName();

    // A qualifier limits the walk-up lookup to members of that namespace's type hierarchy.
    if (qualifier != null) {
      com.intellij.lang.javascript.psi.JSNamespace ns = JSNamedTypeFactory.createNamespace(qualifier, JSContext.UNKNOWN, element.getElement(),true);
      resolveProcessor.addTypeHierarchy(ns);
    }
    resolveProcessor.allowPartialResults();

    // Local declarations are searched only for unqualified names, since qualified ones are handled
    // by the namespace added above.
    if (qualifier == null) {
      final SinkResolveProcessor<ResolveResultSink> localVariantsProcessor =
        new SinkResolveProcessor<>(nonQualifiedName, new ResolveResultSink(referenceElement, nonQualifiedName));
      element.processLocalVariants(localVariantsProcessor);
      resolveProcessor.addLocalResults(localVariantsProcessor);
    }

    ResolveResult[] results = resolveProcessor.getResults();
    // Local or partial results win, and the scan over all indexed symbols runs only when they are
    // empty.
    if (results.length > 0) return results;

    JSIndexBasedResolveUtil.processAllSymbols(resolveProcessor);
    results = resolveProcessor.getResults();
    // An undeclared "undefined" resolves to the reference element itself, so it is not reported as
    // unresolved.
    if (results.length == 0 && "undefined".equals(nonQualifiedName)) {
      results = new ResolveResult[] { new JSResolveResult(referenceElement) };
    }

    return results;
  }

  @Nullable
  private static ResolveResult[] getLiteralKeyResults(@NotNull  PsiElement referenceElement) {
    // TypeScript literal key types take precedence, and the indexer lookup runs only when they
    // give null.
    final ResolveResult[] resolveResultsFromTypeScriptKeyTypes = getResolveResultsFromTypeScriptKeyTypes(referenceElement);
    return resolveResultsFromTypeScriptKeyTypes != null ?
      resolveResultsFromTypeScriptKeyTypes :
      getResolveResultsFromIndexerProperty(referenceElement);
  }

  public boolean isLiteralKeyReference() {
    final PsiElement referenceElement = mySet.element;
    // Only string literals can be literal-key references; the answer is whether the literal-key
    // lookup returns non-null.
    if ((referenceElement instanceof JSLiteralExpression) && ((JSLiteralExpression)referenceElement).isStringLiteral()) {
      final ResolveResult[] literalKeyResults = getLiteralKeyResults(referenceElement);
      return literalKeyResults != null;
    }
    return false;
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    if (isLiteralKeyReference()) {
      // Matching uses the literal's string value rather than this segment's text.
      return JSReferenceUtil.isReferenceTo(this, ((JSLiteralExpression)mySet.element).getStringValue(), element);
    }
    return super.isReferenceTo(element);
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    if (isLiteralKeyReference()) {
      PsiElement element = getElement();
      // Only the range inside the quotes is replaced, so the literal keeps its quote characters.
      return handleContentChange(element, JSReferenceUtil.getRangeWithoutQuotes(element), newElementName);
    }
    return super.handleElementRename(newElementName);
  }

  private static ResolveResult[] getResolveResultsFromIndexerProperty(PsiElement referenceElement) {
    // Each null return below means the element is not a literal key into an indexed access.
    if (!(referenceElement instanceof JSLiteralExpression)) return null;
    String stringValue = ((JSLiteralExpression)referenceElement).getValueAsPropertyName();
    if (stringValue == null) return null;

    // The nearest enclosing indexed property access, e.g. obj["key"], supplies the qualifier whose
    // type is searched for the key.
    final JSIndexedPropertyAccessExpression indexer = PsiTreeUtil
      .getContextOfType(referenceElement, JSIndexedPropertyAccessExpression.class);
    if (indexer == null) return null;

    ResolveResultSink sink = new ResolveResultSink(indexer, stringValue);
    QualifiedItemProcessor<ResolveResultSink> processor =
      JSDialectSpecificHandlersFactory.forElement(indexer).createQualifiedItemProcessor(sink, indexer);
    // Type-context mode makes the processor look up the key among members of the qualifier's
    // evaluated type.
    processor.setTypeContext(true);

    final JSExpression qualifier = indexer.getQualifier();
    if (qualifier == null) return null;
    JSTypeEvaluator.evaluateTypes(qualifier, indexer.getContainingFile(), processor);

    ResolveResultSink resultSink = processor.getResultSink();
    // Results are returned only when the resolution is suitable or a complete result exists;
    // otherwise null lets defaultResolve continue with name lookup.
    if (processor.resolved.isSuitableForReferenceResolve() || resultSink.getCompleteResult() != null) {
      ResolveResult[] results = processor.getResultsAsResolveResults();
      // The result count is recorded under the qualified resolve source.
      JSResolveStatisticsCollector.getInstance().consume(JSResolveStatisticsCollector.ResolveSource.QUALIFIED, results.length);
      return results;
    }

    return null;
  }

  @Nullable
  private static ResolveResult[] getResolveResultsFromTypeScriptKeyTypes(final PsiElement referenceElement) {
    if ((referenceElement instanceof JSLiteralExpression)
        && DialectDetector.isTypeScript(referenceElement)) {
      // Only TypeScript string literals whose expression type is a string literal type can resolve
      // as keys.
      JSType jsType = JSResolveUtil.getExpressionJSType((JSExpression)referenceElement);
      if (jsType instanceof JSStringLiteralTypeImpl) {
        // The type is rewritten into a key type, and only a JSLiteralKeyType can resolve the key.
        jsType = getLiteralKeyType((JSLiteralExpression) referenceElement, jsType);
        if (jsType instanceof JSLiteralKeyType) {
          return ((JSLiteralKeyType)jsType).resolveKey();
        }
      }
    }
    return null;
  }

  @Nullable
  private static JSType getLiteralKeyType(@NotNull JSLiteralExpression rawqualifier, @Nullable JSType jsType) {
    if (!(jsType instanceof JSStringLiteralTypeImpl)) return null;
    JSStringLiteralTypeImpl stringLiteralType = (JSStringLiteralTypeImpl)jsType;
    PsiElement parent = rawqualifier.getParent();
    // A tagged literal type is tried first; the contextual type is used only when that gives null.
    JSType keyType = TypeScriptLiteralKeyUtil.modifyStringLiteralTypeForTaggedLiteralType(rawqualifier, stringLiteralType, parent);
    if (keyType != null) return keyType;
    return TypeScriptLiteralKeyUtil.modifyStringLiteralTypeByContextualType(rawqualifier, stringLiteralType);
  }

  @Override
  public void processLocalVariants(final SinkResolveProcessor<?> processor) {
    // Only named elements with no use-scope element pass, so locally scoped declarations are left
    // out.
    doProcessLocalVariants(processor, element -> {
      final JSNamedElement namedElement = element instanceof JSNamedElement ? (JSNamedElement)element : null;
      return namedElement != null && JSUseScopeProvider.getUseScopeElement(namedElement) == null;
    });
  }

  protected final void doProcessLocalVariants(final SinkResolveProcessor<?> processor,
                                              final Condition<? super PsiElement> filter) {
    PsiFile file = getElement().getContainingFile();
    PsiElement context = file.getContext();
    // With no context element for the file, only the primary reference walks the tree, and the
    // others return with nothing added.
    if (context == null && !isPrimary()) return;

    // The wrapper runs in local-resolve mode with structure processing options and forwards only
    // elements that pass the filter; returning true for rejected ones keeps the walk going.
    JSResolveUtil.treeWalkUp(new ResolveProcessor(processor.getName()) {
      {
        setLocalResolve(true);
        setProcessingOptions(new JSResolveUtil.StructureResolveProcessor.StructureProcessingOptions());
      }

      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState resolveState) {
        if (filter.value(element)) {
          return processor.execute(element, resolveState);
        }
        return true;
      }
    }, mySet.element, mySet.element, mySet.element);
    // When the file has a context element, a second walk starts at the file and passes every
    // element to the original processor without the filter.
    if (context != null) {
      JSResolveUtil.treeWalkUp(processor, file, file, mySet.element);
    }
  }

  @Override
  @NotNull
  public String getUnresolvedMessagePattern() {
    String refText = getCanonicalText();
    // The text is wrapped in single quotes and inner quotes are doubled, so it's becomes 'it''s'.
    refText = '\'' + refText.replace("'", "''") + '\'';
    final String s = JSBundle.message(
      mySet.element.getParent() instanceof TypeScriptImportStatement ? "javascript.unresolved.file" : "javascript.unresolved.variable.or.type.name.message2",
      refText);
    return s;
  }
}
