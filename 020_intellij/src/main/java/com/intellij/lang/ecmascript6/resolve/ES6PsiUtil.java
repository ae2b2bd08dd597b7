/*
 * Resolution helpers for ES6 and TypeScript module imports and exports: finding a module's default
 * export, collecting the symbols a module exports, resolving import/export specifiers against the
 * modules named in their from clauses, and building references for the module string in a from
 * clause. processSpecifier and processExportDeclarationInScope feed declarations into a resolve
 * processor and then call processExportNamespace. That method adds CommonJS exports members and
 * recurses through `export * from` re-exports. Where TypeScript `export =` is present, the
 * assigned target stands in for the module itself.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportExportSpecifierBase;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptImportHandler;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.psi.impl.TypeScriptExternalModuleReferenceImpl;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6PsiUtil
{
	/**
	 * Holds only the export declaration type, so processExportNamespace looks only at a scope's
	 * export declarations when it searches for `export * from` re-exports.
	 */
	public static final TokenSet DECLARATIONS = TokenSet.create(ES6ElementTypes.EXPORT_DECLARATION);

	/**
	 * In TypeScript, the first element with an `export =` assignment makes that assignment the
	 * only result, and the other elements are dropped. Otherwise, and in plain JS, the given
	 * collection is returned as it is.
	 */
	@NotNull
	public static Collection<PsiElement> getBindingAllPossibleExports(@NotNull PsiElement context, @NotNull Collection<PsiElement> elements)
	{
		if(DialectDetector.isTypeScript(context))
		{
			for(PsiElement element : elements)
			{
				TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(element);

				if(exportAssignment != null)
				{
					return ContainerUtil.newArrayList((PsiElement) exportAssignment);
				}
			}
		}
		return elements;
	}

	/**
	 * An explicit `export default` assignment anywhere under the scope wins, and the first one
	 * found is used. Without one, a symbol literally named "default" is looked up among the
	 * scope's exported symbols only, as a local, type-context resolve. A result that is not a
	 * JSElement gives null.
	 */
	@Nullable
	public static JSElement findDefaultExport(@NotNull JSElement scopeElement)
	{
		Collection<ES6ExportDefaultAssignment> assignments = JSStubBasedPsiTreeUtil.findDescendants(scopeElement, ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT);
		if(!assignments.isEmpty())
		{
			return assignments.iterator().next();
		}

		SinkResolveProcessor<ResolveResultSink> processor = new SinkResolveProcessor<ResolveResultSink>(new ResolveResultSink(scopeElement, "default"));
		processor.setLocalResolve(true);
		processor.setTypeContext(true);
		processor.getAccessibilityProcessingHandler().setAcceptOnlyExportedSymbols();
		JSResolveUtil.processDeclarationsInScope(scopeElement, processor, ResolveState.initial(), scopeElement, scopeElement);
		PsiElement result = processor.getResult();
		return result instanceof JSElement ? (JSElement) result : null;
	}

	/**
	 * A null function, or one without an attribute list, is not async.
	 */
	public static boolean isAsyncContext(@Nullable JSFunction parent)
	{
		if(parent != null)
		{
			JSAttributeList attributeList = parent.getAttributeList();

			if(attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.ASYNC))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A null function counts as not being a generator.
	 */
	public static boolean isGeneratorContext(@Nullable JSFunction parent)
	{
		if(parent != null)
		{
			return parent.isGenerator();
		}
		return false;
	}

	/**
	 * Feeds the processor with what a module exposes beyond its own declarations. For plain JS
	 * files, this means the CommonJS members of exports and module.exports. For any owner, it also
	 * means the exports of every module that the owner re-exports with `export * from`.
	 */
	public static void processExportNamespace(JSElement owner, PsiElement place, final ResolveProcessor processor)
	{
		// CommonJS-style members assigned to "exports" / "module.exports" in plain JS files
		if(owner instanceof JSFile && !DialectDetector.isTypeScript(owner))
		{
			// Limiting the search to the owner's own file keeps members assigned to exports in
			// other files out of the results.
			GlobalSearchScope scope = GlobalSearchScope.fileScope((JSFile) owner);
			Processor<JSPsiElementBase> namespaceMembersProcessor = new Processor<JSPsiElementBase>()
			{
				@Override
				public boolean process(JSPsiElementBase base)
				{
					// The processor's return value is passed back, so the namespace walk stops as
					// soon as the processor reports it is done.
					return processor.execute(base, ResolveState.initial());
				}
			};
			boolean savedProcessingFromIndices = processor.isProcessingFromIndices();
			try
			{
				processor.setSkipImplicitDeclarations(true);
				// Both spellings are walked with the same processor, so a member assigned through
				// either one is offered.
				JSClassResolver.getInstance().processNamespaceMembers("exports", scope, namespaceMembersProcessor);
				JSClassResolver.getInstance().processNamespaceMembers("module.exports", scope, namespaceMembersProcessor);
			}
			finally
			{
				processor.setSkipImplicitDeclarations(savedProcessingFromIndices);
			}
		}

		// A null result means the owner has no export declaration children, so there is nothing to
		// re-export.
		PsiElement[] children = JSStubBasedPsiTreeUtil.getChildrenByType(owner, DECLARATIONS);

		if(children == null)
		{
			return;
		}

		for(PsiElement child : children)
		{
			if(child instanceof ES6ExportDeclaration)
			{
				ES6ExportDeclaration declaration = (ES6ExportDeclaration) child;

				// Only `export * from` forms are followed here. Named re-exports are resolved
				// through their own specifiers.
				if(declaration.isExportAll())
				{
					ES6FromClause clause = declaration.getFromClause();

					if(clause != null)
					{
						Collection<PsiElement> elements = getFromClauseResolvedReferences(clause);
						for(PsiElement element : elements)
						{
							// Skipping a target equivalent to the owner stops a module that
							// re-exports itself from recursing into itself.
							if(!(element instanceof JSElement) || element.isEquivalentTo(owner))
							{
								continue;
							}
							// Because the recursion goes through processExportDeclarationInScope,
							// re-exported modules are filtered to exported symbols under the same
							// conditions as a direct import.
							processExportDeclarationInScope((JSElement) element, processor, ResolveState.initial(), element.getContainingFile(), place);
						}
					}
				}
			}
		}
	}

	/**
	 * Resolves the modules named by a from clause. A module with a TypeScript `export =` is
	 * replaced by whatever its initializer name resolves to as a type. If that assignment has no
	 * initializer reference, the module contributes nothing.
	 */
	private static Collection<PsiElement> getFromClauseResolvedReferences(@NotNull ES6FromClause clause)
	{
		Collection<PsiElement> elements = clause.resolveReferencedElements();

		Collection<PsiElement> result = ContainerUtil.newArrayListWithCapacity(elements.size());
		for(PsiElement element : elements)
		{
			TypeScriptExportAssignment assignment = TypeScriptPsiUtil.findExportAssignment(element);
			if(assignment == null)
			{
				result.add(element);
			}
			else
			{
				String name = assignment.getInitializerReference();

				if(name != null)
				{
					JSTypeResolveResult typeResolveResult = TypeScriptImportHandler.getInstance().resolveTypeName(name, assignment);

					for(PsiElement psiElement : typeResolveResult.getElements())
					{
						result.add(psiElement);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Resolves a specifier in every module its declaration names. Without a from clause, as in
	 * `export { a }`, defaultScope is used when it is a JSElement. With no usable scope, nothing
	 * happens.
	 */
	public static void processSpecifier(@NotNull ES6ImportExportSpecifier specifier, @NotNull SinkResolveProcessor<? extends ResultSink> processor, @Nullable PsiElement defaultScope)
	{
		ES6ImportExportDeclaration declaration = specifier.getDeclaration();
		if(declaration == null)
		{
			return;
		}

		ES6FromClause clause = declaration.getFromClause();

		Collection<PsiElement> scopes = null;

		if(clause != null)
		{
			scopes = getFromClauseResolvedReferences(clause);
		}
		else
		{
			if(defaultScope != null && defaultScope instanceof JSElement)
			{
				scopes = ContainerUtil.createMaybeSingletonList(defaultScope);
			}
		}

		if(scopes == null)
		{
			return;
		}

		for(PsiElement scope : scopes)
		{
			if(!(scope instanceof JSElement))
			{
				continue;
			}
			JSResolveUtil.processDeclarationsInScope((JSElement) scope, processor, ResolveState.initial(), scope.getContainingFile(), specifier);
			// The comparison is by identity. CommonJS members and `export *` re-exports are added
			// only for imported modules and not for the default scope, whose own declarations were
			// already processed.
			if(scope != defaultScope)
			{
				processExportNamespace((JSElement) scope, specifier, processor);
			}
		}
	}

	/**
	 * The sink collects matches for the specifier's own reference name. Implicit declarations are
	 * skipped, so only real declarations in the target module can match.
	 */
	public static SinkResolveProcessor<? extends ResultSink> createSpecifierResolveProcessor(ES6ImportExportSpecifierBase specifier)
	{
		String name = specifier.getReferenceName();
		SinkResolveProcessor<ResolveResultSink> processor = new SinkResolveProcessor<ResolveResultSink>(new ResolveResultSink(specifier, name));
		processor.setLocalResolve(true);
		processor.setTypeContext(true);
		processor.setSkipImplicitDeclarations(true);
		return processor;
	}

	public static PsiReference[] calcImportExportFromClauseReferences(@NotNull PsiElement element, @Nullable PsiReferenceProvider provider)
	{
		Pair<String, PsiElement> pair = JSPsiImplUtils.getChildStringLiteralWithText(element);

		if(pair == null)
		{
			return PsiReference.EMPTY_ARRAY;
		}

		// Adding 1 moves past the opening quote. For example, a literal at offset 7 in its parent
		// gives references that start at offset 8, over the unquoted path.
		return createImportExportFromClauseReferences(element, pair.second.getStartOffsetInParent() + 1, pair.first, provider);
	}

	/**
	 * Each registered module reference contributor that applies to the host receives the unquoted
	 * path, and all their references are merged. TypeScript external module references are built
	 * from the raw, still quoted text and are appended after them.
	 */
	public static PsiReference[] createImportExportFromClauseReferences(@NotNull PsiElement host, int offset, @NotNull String text, @Nullable PsiReferenceProvider provider)
	{
		String unquoted = StringUtil.unquoteString(text);
		PsiReference[] result = PsiReference.EMPTY_ARRAY;
		for(JSModuleReferenceContributor contributor : JSModuleReferenceContributor.EP_NAME.getExtensions())
		{
			if(contributor.isApplicable(host))
			{
				PsiReference[] references = contributor.getAllReferences(unquoted, host, offset, provider);
				result = ArrayUtil.mergeArrays(result, references);
			}
		}

		if(DialectDetector.isTypeScript(host))
		{
			PsiReference[] tsReferences = TypeScriptExternalModuleReferenceImpl.getExternalModuleReferences(host, text, offset);
			// This identity check only skips a merge when the TypeScript lookup returned the
			// shared empty array.
			if(tsReferences != PsiReference.EMPTY_ARRAY)
			{
				result = ArrayUtil.mergeArrays(result, tsReferences);
			}
		}

		return result;
	}

	/**
	 * Export-only filtering applies only to sink-based processors that meet
	 * shouldProcessES6ExportOnly. Every other processor sees all declarations in the scope.
	 */
	public static boolean processExportDeclarationInScope(@NotNull JSElement scope, @NotNull PsiScopeProcessor processor, @NotNull ResolveState state, @Nullable PsiElement lastParent, @NotNull PsiElement place)
	{
		if(processor instanceof SinkResolveProcessor)
		{
			SinkResolveProcessor resolveProcessor = (SinkResolveProcessor) processor;
			ResultSink sink = resolveProcessor.getResultSink();
			PsiFile file = place.getContainingFile();

			if(shouldProcessES6ExportOnly(scope, place, sink, file))
			{
				return processES6DeclarationsInScope(scope, processor, state, lastParent, place, resolveProcessor);
			}
		}
		return JSResolveUtil.processDeclarationsInScope(scope, processor, state, lastParent, place);
	}

	/**
	 * The accept-only-exported flag is raised for the duration of the walk and then set back to
	 * its earlier value, so the caller's processor keeps its setting. The processor must also be a
	 * ResolveProcessor because of the cast for processExportNamespace. Only the declaration walk's
	 * result is returned.
	 */
	public static boolean processES6DeclarationsInScope(@NotNull JSElement scope, @NotNull PsiScopeProcessor processor, @NotNull ResolveState state, @Nullable PsiElement lastParent, @NotNull PsiElement place, SinkResolveProcessor resolveProcessor)
	{
		AccessibilityProcessingHandler handler = resolveProcessor.getAccessibilityProcessingHandler();

		boolean isExportOnly = handler.isAcceptOnlyExportedSymbols();
		handler.setAcceptOnlyExportedSymbols();
		boolean result = JSResolveUtil.processDeclarationsInScope(scope, processor, state, lastParent, place);
		processExportNamespace(scope, place, (ResolveProcessor) processor);
		handler.setAcceptOnlyExportedSymbols(isExportOnly);
		return result;
	}

	/**
	 * TypeScript sinks always filter to exported symbols. An ES6 sink filters only when the scope
	 * is a different JS file from the one containing place, and the file passed in, which is
	 * place's containing file here, is a JS file that is a CommonJS module.
	 */
	private static boolean shouldProcessES6ExportOnly(@NotNull JSElement scope, @NotNull PsiElement place, ResultSink sink, PsiFile file)
	{
		if(sink.isTypeScript())
		{
			return true;
		}
		return sink.isES6() && scope instanceof JSFile && !scope.isEquivalentTo(place.getContainingFile()) && file instanceof JSFile && ((JSFile) file).isCommonJSModule();
	}

	/**
	 * Covers ES6 imported bindings, import specifier aliases, and TypeScript import statements.
	 */
	public static boolean isImportElement(PsiElement item)
	{
		return item instanceof ES6ImportedBinding || item instanceof ES6ImportSpecifierAlias || item instanceof TypeScriptImportStatement;
	}
}
