/*
 * Resolves one segment of a dotted text reference that belongs to a reference set, and builds its
 * qualified name from the references that come before it in the set's list. That qualifier is
 * replaced by the qualified name of the class the previous segment resolves to, or emptied when it
 * resolves to a file or a global module export. The wildcards "*" and "?" resolve to the
 * referencing element itself. ActionScript files go to a dedicated resolver, and all other files
 * use the superclass resolution. When the element is a string literal with literal-key results,
 * identity checks and renames work on its unquoted string value.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSReferenceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTagContextBuilder;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.QualifiedName;
import com.intellij.psi.xml.XmlToken;
import com.intellij.util.IncorrectOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTextReference extends JSReferenceSetElement implements EmptyResolveMessageProvider {

  protected JSTextReference(@NotNull JSReferenceSet set, @NotNull String text, int offset) {
    this(set, text, new TextRange(offset, offset + text.length()));
  }

  protected JSTextReference(@NotNull JSReferenceSet set, @NotNull String text, @NotNull TextRange rangeInElement) {
    super(set, text, rangeInElement);
  }

  @Override
  @NotNull
  public JSQualifiedName getQualifiedName() {
    List<String> qualifierComponents = null;
    PsiReference prevContextReference = null;
    // Collects the canonical texts of the references before this one, so for a.b.c the reference
    // for c gets ["a","b"]; the first reference leaves the list null and gets no qualifier.
    for (final PsiReference ref : mySet.myReferences) {
      if (ref == this) break;
      if (qualifierComponents == null) qualifierComponents = new ArrayList<>(3);
      qualifierComponents.add(ref.getCanonicalText());
      prevContextReference = ref;
    }

    if (qualifierComponents != null) {
      // prevContextReference is non-null here, because a non-null list means the loop ran at least
      // once.
      PsiElement psiElement = prevContextReference.resolve();

      // An XmlToken result is mapped through a tag context builder seeded with "HTMLElement", and
      // the builder's element is used in its place.
      if (psiElement instanceof XmlToken) {
        JSTagContextBuilder builder = new JSTagContextBuilder(psiElement, "HTMLElement");
        psiElement = builder.element;
      }

      if (psiElement instanceof JSClass) {
        final String qName = ((JSClass)psiElement).getQualifiedName();
        if (qName != null) {
          // Discards the collected texts and uses the class's own name instead, so "pkg.Cls" gives
          // ["pkg","Cls"]; a class with no qualified name keeps the collected texts.
          qualifierComponents = new ArrayList<>(3);
          qualifierComponents.addAll(QualifiedName.fromDottedString(qName).getComponents());
        }
      }
      if (psiElement instanceof JSFile || psiElement instanceof TypeScriptGlobalModuleExportDeclaration) {
        // An empty list differs from null: it gives a qualifier with no components, while null
        // gives no qualifier at all.
        qualifierComponents = Collections.emptyList();
      }
    }

    return qNameFromNames(qualifierComponents);
  }

  @NotNull
  protected JSQualifiedName qNameFromNames(@Nullable List<String> contextNames) {
    final JSQualifiedName qualifier = contextNames != null
                                      ? JSQualifiedNameImpl.fromComponents(contextNames)
                                      : null;
    return JSQualifiedNameImpl.create(getCanonicalText(), qualifier);
  }

  @Override
  @NotNull
  protected ResolveResult[] doResolve() {
    // wildcard references resolve to the referencing element itself
    if ("*".equals(myCanonicalText) || "?".equals(myCanonicalText)) {
      return new ResolveResult[]{new JSResolveResult(mySet.getElement())};
    }
    // The containing file decides the resolver, so the same text can resolve differently in
    // ActionScript and non-ActionScript files.
    final PsiFile psiFile = mySet.element.getContainingFile();

    if (useActionScriptIndex(psiFile)) {
      return ActionScriptTextReferenceResolver.resolve(this);
    }
    return super.doResolve();
  }

  /**
   * This is an overridable method, so subclasses can change which files are sent to the
   * ActionScript resolver.
   */
  public boolean useActionScriptIndex(@NotNull final PsiFile psiFile) {
    return DialectDetector.isActionScript(psiFile);
  }

  /**
   * Returns true only for a string literal whose getLiteralKeyResults is non-null; any other
   * element gives false.
   */
  public boolean isLiteralKeyReference() {
    final PsiElement referenceElement = mySet.element;

    if (referenceElement instanceof JSLiteralExpression && ((JSLiteralExpression)referenceElement).isStringLiteral()) {
      return getLiteralKeyResults(referenceElement) != null;
    }
    return false;
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    if (isLiteralKeyReference()) {
      return JSReferenceUtil.isReferenceTo(this, ((JSLiteralExpression)mySet.element).getStringValue(), element);
    }
    return super.isReferenceTo(element);
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    if (isLiteralKeyReference()) {
      final PsiElement element = getElement();
      // Only the text between the quotes is replaced, so the literal keeps its quote characters
      // after the rename.
      return handleContentChange(element, JSReferenceUtil.getRangeWithoutQuotes(element), newElementName);
    }
    return super.handleElementRename(newElementName);
  }

  @Override
  public void processLocalVariants(final SinkResolveProcessor<?> processor) {
    // only named elements without a restricted use scope
    doProcessLocalVariants(
      processor, (element) -> {
      JSNamedElement namedElement = element instanceof JSNamedElement ? ((JSNamedElement)element) : null;
      return namedElement != null && JSUseScopeProvider.getUseScopeElement(namedElement) == null;
    }
    );
  }

  protected final void doProcessLocalVariants(final SinkResolveProcessor<?> processor, Condition<? super PsiElement> filter) {
    final PsiFile file = getElement().getContainingFile();
    PsiElement fileContext = file.getContext();
    // A file without a context gives variants only from the primary reference; any other reference
    // returns here and adds nothing.
    if (fileContext == null && !isPrimary()) return;

    final String name = processor.getName();
    // Wraps the caller's processor in a local, structure-aware resolver. Elements that fail the
    // filter return true, so the walk goes on past them without passing them to the caller.
    JSResolveUtil.treeWalkUp(
      new ResolveProcessor(name) {
        {
          setLocalResolve(true);
          setProcessingOptions(new JSResolveUtil.StructureResolveProcessor.StructureProcessingOptions());
        }

        @Override
        public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
          if (filter.value(element)) return processor.execute(element, state);
          return true;
        }
      }, mySet.element, mySet.element, mySet.element);

    // When the file has a context element, a second walk starts at the file and uses the caller's
    // processor directly, so this pass is not filtered.
    if (fileContext != null) {
      JSResolveUtil.treeWalkUp(
        processor, file, file, mySet.element
      );
    }
  }

  @Override
  @NotNull
  public String getUnresolvedMessagePattern() {
    String text = getCanonicalText();
    // Single quotes are doubled so the message formatter prints them literally, for example it's
    // becomes 'it''s'.
    text = "'" + text.replace("'", "''") + "'";
    // Under a TypeScript import statement, the text is reported as an unresolved file; anywhere
    // else it is reported as an unresolved variable or type name.
    return JSBundle.message(mySet.element.getParent() instanceof TypeScriptImportStatement
                            ? "javascript.unresolved.file"
                            : "javascript.unresolved.variable.or.type.name.message2",
                            text);
  }
}
