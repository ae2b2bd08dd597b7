/*
 * Static helpers for TypeScript support: resolving constructor calls up a class hierarchy, mapping
 * reference paths and module names to files or ambient module declarations, walking supertypes
 * with type aliases expanded, and working out which interface or abstract members a class still
 * lacks. findExternalModule first looks for declared modules by their double-quoted name, then
 * falls back to findFileByReferencePath, which caches lookups per file until that file or the
 * file-system structure changes. getUnimplementedMembers builds on collectSuperClassesInfo,
 * getNonStrictParents and applyGenericsToType. The strictness helpers decide whether an unresolved
 * reference is reported as an error or as a weak warning. The class holds no instance state;
 * shared data is limited to the constant tables and the cached per-file lookup maps.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.javascript.TypeScriptJSXFileType;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSSuperExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceMembersIndex;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.HashSet;

import gnu.trove.THashSet;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptUtil
{
	/**
	 * Both plain and JSX TypeScript file types; the collection below is built from this array, so
	 * the two hold the same entries.
	 */
	public static final FileType[] TYPESCRIPT_FILE_TYPES_ARRAY = new FileType[]{TypeScriptFileType.INSTANCE, TypeScriptJSXFileType.INSTANCE};
	public static final Collection<FileType> TYPESCRIPT_FILE_TYPES = ContainerUtil.newArrayList(TYPESCRIPT_FILE_TYPES_ARRAY);

	public static final String TYPESCRIPT_FILE_EXTENSION = ".ts";
	public static final String TYPESCRIPT_JSX_FILE_EXTENSION = ".tsx";
	public static final String TYPESCRIPT_DECLARATIONS_FILE_EXTENSION = ".d.ts";

	/**
	 * Same three extensions as the constants above; ".d.ts" also ends with ".ts", so a plain
	 * suffix test on ".ts" matches declaration files too.
	 */
	public static final String[] TYPESCRIPT_EXTENSIONS = {".ts", ".tsx", ".d.ts"};

	/**
	 * Directory name that getTypeScriptCompilerFolderFile looks up, either as a class-loader
	 * resource or next to the plugin's jar directory.
	 */
	public static final String COMPILER_DIRECTORY_NAME = "typescriptCompiler";

	/**
	 * Breadth-first search from clazz through its superclasses for a constructor whose parameters
	 * fit the call. The processor checks argument types and is reused for every class visited. A
	 * valid JSFunction wins at once. Otherwise any result found in that class is returned as is,
	 * so an argument mismatch still yields a target. If nothing is found in the whole chain, the
	 * fallbacks at the end apply.
	 */
	@NotNull
	public static ResolveResult resolveConstructorMatchingArguments(@NotNull final JSClass clazz, @NotNull final PsiElement methodExpression)
	{
		final SinkResolveProcessor processor = new TypeScriptResolveProcessor("constructor", methodExpression.getContainingFile(), methodExpression);
		processor.setCheckArgumentTypes(true);

		final Set<String> visitedClasses = new THashSet<>();
		final Queue<JSClass> classQueue = new ArrayDeque<>();
		final PsiElement parent = methodExpression.getParent();
		classQueue.add(clazz);
		while(!classQueue.isEmpty())
		{
			final JSClass currentClass = classQueue.poll();
			// Classes are deduplicated by qualified name, so inheritance cycles end and a class
			// reached through two paths is searched only once.
			if(!visitedClasses.add(currentClass.getQualifiedName()))
			{
				continue;
			}
			JSResolveUtil.processDeclarationsInScope(currentClass, processor, ResolveState.initial(), null, methodExpression);
			final ResolveResult[] results = processor.getResultsAsResolveResults();
			for(ResolveResult resolveResult : results)
			{
				if(resolveResult.isValidResult() && resolveResult.getElement() instanceof JSFunction)
				{
					return new PsiElementResolveResult(resolveResult.getElement(), true);
				}
			}
			// No valid match, but the class did produce candidates: the first one is returned with
			// the validity the processor gave it, and the search stops before any superclass.
			if(results.length >= 1)
			{
				return results[0];
			}
			// Special case for TypeScript classes: also check for TypeScript specific implementation, if argument matching fails
			if(currentClass instanceof TypeScriptClass && parent instanceof JSNewExpression)
			{
				final PsiElement element = JSSuperExpressionImpl.matchTypeScriptSuperConstructor((JSNewExpression) parent, (TypeScriptClass) currentClass);
				if(element != null)
				{
					return new PsiElementResolveResult(element, true);
				}
			}
			// Superclasses go to the back of the queue, so nearer ancestors are searched before
			// farther ones.
			Collections.addAll(classQueue, currentClass.getSuperClasses());
		}
		// No constructor was found anywhere and `new C()` has no arguments: the implicit default
		// constructor applies, so the class itself is a valid target.
		if(parent instanceof JSNewExpression && ((JSNewExpression) parent).getArguments().length == 0)
		{
			return new PsiElementResolveResult(clazz, true);
		}
		// Last resort, reported as invalid: it points to the single constructor declared directly
		// in clazz, or to clazz when there are none or several. Superclass constructors are not
		// considered here.
		PsiElement resolveResult = clazz;
		boolean constructorFound = false;
		// in case of resolve failure, resolve at least to the class if it is explicitly defined
		for(JSFunction function : clazz.getFunctions())
		{
			if("constructor".equals(function.getName()))
			{
				if(constructorFound) // multiple definitions, do not resolve
				{
					resolveResult = clazz;
					break;
				}
				resolveResult = function;
				constructorFound = true;
			}
		}
		return new PsiElementResolveResult(resolveResult, false);
	}

	@Nullable
	public static VirtualFile findFileByReferencePath(@NotNull final PsiFile file, @NotNull final String referencePath, @NotNull final Project project)
	{
		// Per-file cache from reference path to result. It is dropped when the file changes or
		// when the file-system structure tracker changes, so files created or moved later are
		// found again.
		final ConcurrentMap<String, Object> refPathToVirtualFile = CachedValuesManager.getCachedValue(file, new CachedValueProvider<ConcurrentMap<String, Object>>()
		{
			@Nullable
			@Override
			public Result<ConcurrentMap<String, Object>> compute()
			{
				ConcurrentMap<String, Object> result = ContainerUtil.newConcurrentMap();
				return Result.create(result, file, JSProjectUtil.FILE_SYSTEM_STRUCTURE_MODIFICATION_TRACKER);
			}
		});

		// A null here means "never computed". A lookup that found nothing is stored as
		// ObjectUtils.NULL, because a concurrent map cannot hold null values, and getValue turns
		// that marker back into null.
		Object value = refPathToVirtualFile.get(referencePath);
		if(value == null)
		{
			final VirtualFile result = calcFileByReferencePath(file, referencePath);
			refPathToVirtualFile.put(referencePath, result == null ? ObjectUtils.NULL : result);
			return result;
		}
		return getValue(value);
	}

	@Nullable
	private static VirtualFile getValue(@NotNull Object object)
	{
		if(object instanceof VirtualFile)
		{
			return (VirtualFile) object;
		}
		return null;
	}


	@Nullable
	private static VirtualFile calcFileByReferencePath(@NotNull PsiFile file, @NotNull String referencePath)
	{
		VirtualFile result = null;
		// unify windows path separators with unix ones
		referencePath = StringUtil.replaceChar(referencePath, '\\', '/');
		VirtualFile virtualFile = file.getVirtualFile();
		if(virtualFile != null)
		{
			VirtualFile dir = virtualFile.getParent();
			// Non-relative paths are searched upward through the ancestor directories. For
			// example, "lib/y" from /p/src/a/x.ts tries /p/src/a/lib/y, then /p/src/a/lib/y.ts and
			// so on, then /p/src/lib/y, until a match is found.
			if(!referencePath.startsWith("."))
			{
				VirtualFile imported = null;
				VirtualFile contentRootForFile = ProjectRootManager.getInstance(file.getProject()).getFileIndex().getContentRootForFile(virtualFile, true);
				// The walk stops at the first match, at the file-system root, or on reaching a
				// directory that is not in the local file system.
				while(imported == null && dir != null && dir.isInLocalFileSystem())
				{
					imported = dir.findFileByRelativePath(referencePath);
					if(imported == null || imported.isDirectory())
					{
						imported = dir.findFileByRelativePath(referencePath + TYPESCRIPT_FILE_EXTENSION);
					}
					if(imported == null)
					{
						imported = dir.findFileByRelativePath(referencePath + TYPESCRIPT_DECLARATIONS_FILE_EXTENSION); // typings
					}
					if(imported == null)
					{
						imported = dir.findFileByRelativePath(referencePath + TYPESCRIPT_JSX_FILE_EXTENSION);
					}
					// The content root is itself searched before the walk stops. If the file lies
					// outside every content root, the walk continues to the file-system root.
					if(contentRootForFile != null && dir.equals(contentRootForFile))
					{
						break;
					}
					dir = dir.getParent();
				}

				result = imported;
			}
			else
			{
				// Relative paths ("./x", "../x") are resolved only against the file's own
				// directory; there is no upward walk.
				if(dir != null)
				{
					VirtualFile imported = dir.findFileByRelativePath(referencePath);
					if(imported == null || imported.isDirectory())
					{
						imported = dir.findFileByRelativePath(referencePath + TYPESCRIPT_FILE_EXTENSION);
					}
					if(imported == null)
					{
						imported = dir.findFileByRelativePath(referencePath + TYPESCRIPT_DECLARATIONS_FILE_EXTENSION);
					}
					if(imported == null)
					{
						imported = dir.findFileByRelativePath(referencePath + TYPESCRIPT_JSX_FILE_EXTENSION);
					}
					result = imported;
				}
			}
		}
		return result;
	}

	@NotNull
	public static ResolveResult[] findExternalModule(@NotNull final PsiFile refFile, @NotNull final String moduleReference, @NotNull final Project project)
	{
		// Both quote styles map to one key. For example, 'util' and "util" both become "util"
		// wrapped in double quotes, which is how ambient module declarations are looked up by
		// qualified name.
		final String unquotedModuleName = StringUtil.unquoteString(moduleReference);
		final String quotedModuleName = unifyModuleName(("\"" + unquotedModuleName + "\""));
		final GlobalSearchScope scope = JSResolveUtil.getResolveScope(refFile);
		final Collection<JSQualifiedNamedElement> modules = TypeScriptClassResolver.getInstance().findElementsByQName(quotedModuleName, scope);
		if(!modules.isEmpty())
		{
			final List<ResolveResult> result = ContainerUtil.newArrayList();
			for(JSQualifiedNamedElement module : modules)
			{
				// The resolver may also return non-module elements with the same qualified name;
				// only module declarations are kept. If none remain, the file lookup below is
				// used.
				if(module instanceof TypeScriptModule)
				{
					result.add(new JSResolveResult(module));
				}
			}
			if(!ContainerUtil.isEmpty(result))
			{
				return result.toArray(new ResolveResult[result.size()]);
			}
		}
		VirtualFile referencedFile = findFileByReferencePath(refFile, unquotedModuleName, project);
		PsiManager psiManager = PsiManager.getInstance(project);
		// The fallback file counts only if the JavaScript index accepts it and it parses as a
		// CommonJS-style module. Otherwise the result is an empty array.
		if(JavaScriptIndex.isAcceptableFile(referencedFile))
		{
			assert referencedFile != null;
			final PsiFile psiFile = psiManager.findFile(referencedFile);
			if(psiFile instanceof JSFile && ((JSFile) psiFile).isCommonJSModule())
			{
				return new ResolveResult[]{new JSResolveResult(psiFile)};
			}
		}
		return ResolveResult.EMPTY_ARRAY;
	}

	public static boolean hasExternalModuleWithNameInFileContext(@Nullable String name, @NotNull PsiElement context)
	{
		// Precondition: context must lie in a JS file, because the cast fails otherwise. Only
		// top-level statements of that one file are scanned, not nested modules or other files.
		JSFile file = (JSFile) context.getContainingFile();
		if(file != null && !StringUtil.isEmpty(name))
		{
			for(JSSourceElement statement : JSResolveUtil.getSourceElements(file))
			{
				if(statement instanceof TypeScriptModule)
				{
					TypeScriptModule module = (TypeScriptModule) statement;
					final String moduleName = module.getName();
					if(!StringUtil.isEmpty(moduleName))
					{
						String unwrapped = StringUtil.unquoteString(moduleName);
						// The declared name is compared without its quotes, and internal modules
						// (namespaces) are skipped. For example, declare module "fs" matches the
						// name fs.
						if(StringUtil.equals(name, unwrapped) && !module.isInternal())
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public static Collection<TypeScriptModule> getAllExternalModules(Project project, PsiElement owner)
	{
		// Collects every non-internal module declaration among the namespace-members index entries
		// under the given key within the owner's resolve scope; other element kinds in those
		// entries are dropped.
		final Collection<JSElement> elements = StubIndex.getElements(JSNamespaceMembersIndex.KEY, "", project, JSResolveUtil.getResolveScope(owner), JSElement.class);
		Collection<TypeScriptModule> result = ContainerUtil.newArrayList();
		for(JSElement element : elements)
		{
			if(element instanceof TypeScriptModule && !((TypeScriptModule) element).isInternal())
			{
				result.add((TypeScriptModule) element);
			}
		}
		return result;
	}

	/**
	 * Replaces every single quote with a double quote so that both spellings of a module name
	 * compare equal, e.g. 'm'.X becomes "m".X; null is returned as null.
	 */
	public static String unifyModuleName(String qualifiedName)
	{
		if(qualifiedName == null)
		{
			return null;
		}
		return StringUtil.replaceChar(qualifiedName, '\'', '\"');
	}

	public static JSQualifiedName unifyModuleName(JSQualifiedName qualifiedName)
	{
		if(qualifiedName == null)
		{
			return null;
		}
		boolean containsSingleQuote = false;
		JSQualifiedName name = qualifiedName;
		// Checks every segment up the parent chain. The name is rebuilt only when some segment
		// holds a single quote; otherwise the same instance is returned. The cast below requires
		// the JSQualifiedNameImpl implementation.
		while(name != null)
		{
			if(StringUtil.containsChar(name.getName(), '\''))
			{
				containsSingleQuote = true;
				break;
			}
			name = name.getParent();
		}
		if(containsSingleQuote)
		{
			String[] components = ((JSQualifiedNameImpl) qualifiedName).toComponents();
			for(int i = 0; i < components.length; i++)
			{
				components[i] = StringUtil.replaceChar(components[i], '\'', '\"');
			}
			return JSQualifiedNameImpl.fromComponents(components);
		}
		return qualifiedName;
	}

	@NotNull
	public static Set<JSClass> getNonStrictParents(@NotNull JSClass clazz, boolean includeInterfaces)
	{
		Set<JSClass> result = new LinkedHashSet<>();
		final Queue<JSClass> frontier = new ArrayDeque<>();
		result.add(clazz);
		frontier.add(clazz);
		while(!frontier.isEmpty())
		{
			JSClass currentClass = frontier.poll();
			final JSClass[] supers = currentClass.getSupers();
			// When interfaces are wanted and any direct super is a type alias, the aliases are
			// first replaced by the classes they name. Those results are then admitted with
			// interfaces allowed.
			if(hasAliases(supers, includeInterfaces))
			{
				for(JSClass superClass : resolveAliasesToClass(supers, true))
				{
					if(canInclude(true, result, superClass))
					{
						frontier.add(superClass);
					}
				}
			}
			else
			{
				// Without interfaces, interface supers are neither added nor traversed, so types
				// reachable only through an interface never appear.
				for(JSClass superClass : supers)
				{
					if(canInclude(includeInterfaces, result, superClass))
					{
						frontier.add(superClass);
					}
				}
			}
		}
		return result;
	}

	private static boolean canInclude(boolean includeInterfaces, Set<JSClass> result, JSClass superClass)
	{
		// Set.add runs last in the short-circuit chain, so a rejected interface or Object type is
		// never recorded; a true result means the class was newly added and should be explored.
		return (includeInterfaces || (!(superClass instanceof TypeScriptInterface))) && !"Object".equals(superClass.getName()) && result.add(superClass);
	}

	private static boolean hasAliases(@NotNull JSClass[] classes, boolean includeInterfaces)
	{
		if(!includeInterfaces)
		{
			return false;
		}
		for(JSClass aClass : classes)
		{
			if(aClass instanceof TypeScriptTypeAlias)
			{
				return true;
			}
		}
		return false;
	}

	@NotNull
	public static Collection<JSClass> resolveAliasesToClass(@NotNull JSClass[] classes, boolean includeInterfaces)
	{
		if(classes.length == 0)
		{
			return ContainerUtil.emptyList();
		}
		if(!includeInterfaces)
		{
			return ContainerUtil.newSmartList(classes);
		}
		final List<JSClass> result = ContainerUtil.newSmartList();
		for(JSClass currentClass : classes)
		{
			if(currentClass instanceof TypeScriptTypeAlias)
			{
				resolveAliasToClass((TypeScriptTypeAlias) currentClass, result, null);
			}
			else
			{
				result.add(currentClass);
			}
		}
		return result;
	}

	public static void resolveNameToClassesOverAliases(@Nullable String name, @NotNull final PsiElement context, @NotNull final Collection<JSClass> resultCollection, Collection<JSClass> visitedAliases)
	{
		if(StringUtil.isEmpty(name))
		{
			return;
		}
		final JSTypeResolveResult result = TypeScriptImportHandler.getInstance().resolveTypeName(name, context);
		for(PsiElement element : result.getElements())
		{
			if(element instanceof JSClass)
			{
				if(element instanceof TypeScriptTypeAlias)
				{
					resolveAliasToClass((TypeScriptTypeAlias) element, resultCollection, visitedAliases);
				}
				else
				{
					resultCollection.add((JSClass) element);
				}
			}
		}
	}

	private static void resolveAliasToClass(TypeScriptTypeAlias alias, @NotNull Collection<JSClass> resultCollection, Collection<JSClass> visitedAliases)
	{
		final JSTypeDeclaration declaration = alias.getTypeDeclaration();
		if(declaration instanceof TypeScriptSingleType)
		{
			if(visitedAliases == null)
			{
				visitedAliases = ContainerUtil.newHashSet();
			}
			// Breaks alias cycles such as type A = B; type B = A. Each alias is expanded at most
			// once per top-level call.
			if(!visitedAliases.add(alias))
			{
				return;
			}
			final TypeScriptSingleType singleType = (TypeScriptSingleType) declaration;
			// The target name is resolved in the alias's own context, not the original caller's,
			// so imports in the alias's file apply.
			resolveNameToClassesOverAliases(singleType.getQualifiedTypeName(), alias, resultCollection, visitedAliases);
		}
	}

	@NotNull
	public static Iterable<JSNamedElement> getNamedMembers(@NotNull JSClass<?> aClass)
	{
		// Copies the named members into a new list; unnamed members, such as computed-name
		// members, are left out.
		final Iterable<? extends JSElement> members = aClass.getMembers();
		List<JSNamedElement> namedElements = new ArrayList<JSNamedElement>();
		for(JSElement member : members)
		{
			if(member instanceof JSNamedElement)
			{
				namedElements.add((JSNamedElement) member);
			}
		}
		return namedElements;
	}

	@NotNull
	public static JSType applyGenericsToType(@NotNull JSType typeInParentClass, @Nullable JSClass surroundClass, @Nullable JSClass parentClass)
	{
		// Returns the input unchanged when either class is missing or the surrounding class is not
		// TypeScript.
		if(parentClass == null || surroundClass == null || !DialectDetector.isTypeScript(surroundClass))
		{
			return typeInParentClass;
		}
		Ref<JSType> ref = new Ref<>(typeInParentClass);
		// The type goes in through the Ref and the evaluator may replace it; a null left in the
		// Ref falls back to the original type.
		TypeScriptGenericTypesEvaluator.processClassWithGenericArguments(surroundClass, ContainerUtil.emptyList(), parentClass, ref);

		JSType type = ref.get() == null ? typeInParentClass : ref.get();
		return type;
	}

	@NotNull
	public static String buildParameterTypeListStringWithApplyingGenerics(TypeScriptFunction function, @Nullable JSClass surroundClass)
	{
		// Builds the text of the function's own type-parameter list, with each constraint after
		// "extends" evaluated through applyGenericsToType. For example, parameters T and U with U
		// constrained to Base give "<T, U extends Base>". The result is an empty string when the
		// function is not inside a class, has no type-parameter list, or the list is empty.
		final JSClass classOfContext = JSResolveUtil.getClassOfContext(function);
		if(classOfContext != null)
		{
			final TypeScriptTypeParameterList list = function.getTypeParameterList();
			if(list != null)
			{
				final TypeScriptTypeParameter[] parameters = list.getTypeParameters();
				String join = StringUtil.join(parameters, new Function<TypeScriptTypeParameter, String>()
				{
					@Override
					public String fun(TypeScriptTypeParameter typeScriptTypeParameter)
					{
						if(typeScriptTypeParameter.getTypeConstraint() != null)
						{
							JSType type = TypeScriptTypeParser.buildTypeFromTypeScript(typeScriptTypeParameter.getTypeConstraint());
							// The constraint is rewritten only when it mentions a generic
							// parameter, and it is mapped from the function's class into
							// surroundClass.
							if(JSTypeUtils.hasGenericParameter(type))
							{
								type = TypeScriptUtil.applyGenericsToType(type, surroundClass, classOfContext);
							}
							return typeScriptTypeParameter.getName() + " extends " + type.getTypeText(JSType.TypeTextFormat.CODE);
						}
						else
						{
							return typeScriptTypeParameter.getName();
						}
					}
				}, ", ");
				String s = StringUtil.isEmpty(join) ? "" : "<" + join + ">";
				return s;
			}
		}
		return "";
	}

	@NotNull
	public static Map<JSNamedElement, JSClass> getUnimplementedMembers(JSClass jsClass, boolean includeOptional)
	{
		Collection<JSClass> classesInHierarchy = new ArrayList<>();
		classesInHierarchy.add(jsClass);
		Collection<JSClass> implementedInterfaces = new ArrayList<>();
		Collection<JSClass> abstractClasses = new HashSet<>();
		collectSuperClassesInfo(jsClass, includeOptional, classesInHierarchy, implementedInterfaces, abstractClasses);
		// The class's own record type is built over the whole hierarchy collected above, so
		// members inherited from superclasses count as implemented.
		JSRecordTypeImpl classType = TypeScriptTypeParser.buildTypeFromClass(jsClass, false, classesInHierarchy, true);
		JSTypeSource source = JSTypeSourceFactory.createTypeSource(jsClass);

		// Keyed by member type and element together so the equivalence check below can compare
		// member types. Insertion order decides which of several equivalent members is reported.
		Map<Pair<JSRecordType.TypeMember, JSNamedElement>, JSClass> membersToImplement = new LinkedHashMap<>();
		for(JSClass implementedInterface : implementedInterfaces)
		{
			List<Pair<JSRecordType.TypeMember, JSNamedElement>> implementedMembers = new ArrayList<>();
			if(implementedInterface instanceof TypeScriptInterface)
			{
				TypeScriptObjectType body = ((TypeScriptInterface) implementedInterface).getBody();
				if(body == null)
				{
					continue;
				}
				for(TypeScriptTypeMember typeMember : body.getTypeMembers())
				{
					// Index signatures are never reported as missing members.
					if(typeMember instanceof TypeScriptIndexSignature)
					{
						continue;
					}
					JSRecordType.TypeMember interfaceTypeMember = TypeScriptTypeParser.buildTypeMember(typeMember, source);
					if(interfaceTypeMember != null)
					{
						implementedMembers.add(Pair.create(interfaceTypeMember, (JSNamedElement) typeMember));
					}
				}
			}
			else if(implementedInterface instanceof TypeScriptClass)
			{
				JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(implementedInterface, true);
				for(JSNamedElement classMember : getNamedMembers(implementedInterface))
				{
					if(classMember instanceof TypeScriptIndexSignature)
					{
						continue;
					}
					// Class members have their generic types mapped from the parent into jsClass
					// first, so a member typed T in an abstract Base<T> is checked against the
					// type argument the class supplies.
					JSRecordType.TypeMember member = TypeScriptTypeParser.buildTypeMemberFromClassMember(implementedInterface, false, typeSource, classMember, new Function<JSType, JSType>()
					{
						@Override
						public JSType fun(JSType jsType)
						{
							if(jsType == null)
							{
								return jsType;
							}
							return applyGenericsToType(jsType, jsClass, implementedInterface);
						}
					});
					if(member != null)
					{
						implementedMembers.add(Pair.create(member, classMember));
					}
				}
			}
			List<JSRecordType.TypeMember> typeMembers = new ArrayList<>();
			for(Pair<JSRecordType.TypeMember, JSNamedElement> implementedMember : implementedMembers)
			{
				boolean memberIsAlreadyAdded = false;
				// A member equivalent to one already queued from an earlier parent is skipped, so
				// an interface member inherited along two paths is reported once. The check only
				// sees members already judged missing.
				for(Pair<JSRecordType.TypeMember, JSNamedElement> member : membersToImplement.keySet())
				{
					if(member != null)
					{
						if((member.first).isEquivalentTo(implementedMember.first))
						{
							memberIsAlreadyAdded = true;
							break;
						}
					}
				}
				if(memberIsAlreadyAdded)
				{
					continue;
				}
				typeMembers.clear();
				// Each candidate is tested alone as a one-member record type. The class is missing
				// it when the class type is not directly assignable to that record type.
				typeMembers.add(includeOptional ? overrideOptionalFlagForTypeMember(implementedMember.first) : implementedMember.first);
				JSType type = new JSRecordTypeImpl(source, typeMembers);
				// Generic parameter types in the candidate are cloned with the call-environment
				// flag set before the assignability test.
				type = type.transformTypeHierarchy(new Function<JSType, JSType>()
				{
					@Override
					public JSType fun(JSType type)
					{
						return setCallEnvironmentIfGenericParameterType(type);
					}
				}, null);
				if(!type.isDirectlyAssignableType(classType, null))
				{
					membersToImplement.put(implementedMember, implementedInterface);
				}
			}
		}

		HashMap<JSNamedElement, JSClass> result = ContainerUtil.newLinkedHashMap();
		for(Map.Entry<Pair<JSRecordType.TypeMember, JSNamedElement>, JSClass> entry : membersToImplement.entrySet())
		{
			result.put(entry.getKey().second, entry.getValue());
		}
		return result;
	}

	private static void collectSuperClassesInfo(@NotNull JSClass jsClass,
			boolean includeOptional,
			@NotNull Collection<JSClass> classesInHierarchy,
			@NotNull Collection<JSClass> implementedInterfaces,
			@NotNull Collection<JSClass> abstractClasses)
	{
		for(JSClass aSuper : jsClass.getSuperClasses())
		{
			// Interfaces are excluded here, so interface members never count as implemented just
			// because a superclass declares the interface.
			Set<JSClass> parents = getNonStrictParents(aSuper, false);
			for(JSClass parent : parents)
			{
				classesInHierarchy.add(parent);
				JSAttributeList list = parent.getAttributeList();
				if(list != null && list.hasModifier(JSAttributeList.ModifierType.ABSTRACT))
				{
					abstractClasses.add(parent);
				}
			}
		}

		for(JSClass aClass : jsClass.getSupers())
		{
			if(TypeScriptClassResolver.isObjectInterface(aClass))
			{
				classesInHierarchy.add(aClass);
			}
		}

		if(includeOptional)
		{
			implementedInterfaces.addAll(JSInheritanceUtil.findAllParentsForClass(jsClass, false));
		}
		else
		{
			for(JSClass aSuper : jsClass.getImplementedInterfaces())
			{
				for(JSClass interfaceSuper : getNonStrictParents(aSuper, true))
				{
					implementedInterfaces.add(interfaceSuper);
				}
			}
			implementedInterfaces.addAll(abstractClasses);
		}
	}

	private static JSRecordType.TypeMember overrideOptionalFlagForTypeMember(JSRecordType.TypeMember member)
	{
		if(member instanceof JSRecordTypeImpl.PropertySignature)
		{
			JSRecordTypeImpl.PropertySignature propertySignature = (JSRecordTypeImpl.PropertySignature) member;
			if(propertySignature.optional)
			{
				return new JSRecordTypeImpl.PropertySignature(propertySignature.getName(), propertySignature.getType(), false, propertySignature.getSource());
			}
		}
		return member;
	}

	public static boolean isTypeScriptMethod(PsiElement element)
	{
		// Call signatures are JSFunction instances too but are excluded, because they are not
		// named methods.
		return element instanceof JSFunction && !(element instanceof TypeScriptCallSignature);
	}

	public static boolean isTypeScriptProperty(PsiElement element)
	{
		return element instanceof TypeScriptPropertySignature || element instanceof JSVariable;
	}

	public static JSType setCallEnvironmentIfGenericParameterType(JSType type)
	{
		if(type instanceof JSGenericParameterImpl)
		{
			return JSGenericParameterImpl.cloneWithEnvironment(((JSGenericParameterImpl) type), true);
		}
		return type;
	}

	/**
	 * Build short type text, in most cases it will build text without quotes.
	 */
	@NotNull
	public static String getShortestTypeNameInContext(@NotNull String name, @NotNull PsiElement context)
	{
		// Wraps the name in a named type sourced from context and shortens it like any other type.
		JSType type = JSNamedType.createType(name, JSTypeSourceFactory.createTypeSource(context), JSContext.INSTANCE);
		return getShortestTypeNameInContext(type, context);
	}

	@NotNull
	public static String getShortestTypeNameInContext(@NotNull JSType type, @Nullable final PsiElement context)
	{
		// Primitives are printed directly in code form and never shortened.
		if(type instanceof JSPrimitiveType)
		{
			return type.getTypeText(JSType.TypeTextFormat.CODE);
		}
		type = JSTypeUtils.getValuableType(type);
		// Only named types with a context go through qualified-name shortening; all other types
		// fall back to their full resolved text.
		if((type instanceof JSNamedType) && context != null)
		{
			String text = type.getResolvedTypeText();
			return getShortestTypeNameInContextForQualifiedName(context, text);
		}
		return type.getResolvedTypeText();
	}

	@NotNull
	public static String getShortestTypeNameInContextForQualifiedName(@NotNull PsiElement context, @NotNull String startQName)
	{
		// Single-segment names are returned unchanged.
		final JSQualifiedName name = JSQualifiedNameImpl.fromQualifiedName(startQName);
		if(name.getParent() == null)
		{
			return startQName;
		}
		JSQualifiedName current = name;
		String result = null;
		String qName = null;
		// Tries ever-longer suffixes from the last segment outward, with quotes removed from each
		// segment, until one resolves in context to the original name. For example, with
		// startQName A.B.C, if "C" resolves to something else but "B.C" resolves to A.B.C, the
		// answer is "B.C".
		while(current != null && (StringUtil.isEmpty(result) || !StringUtil.equals(startQName, result)))
		{
			String currentName = StringUtil.unquoteString(current.getName());
			qName = qName == null ? currentName : currentName + "." + qName;
			result = TypeScriptImportHandler.getInstance().getQualifiedNameResolvedType(qName, context);
			current = current.getParent();
		}
		// If no suffix resolved back to the original, even the full unquoted name, the original
		// text with its quotes is returned.
		if(result != null && StringUtil.equals(startQName, result))
		{
			return qName;
		}
		return startQName;
	}

	public static boolean hasAmbientExternalModuleInQName(@Nullable final String value)
	{
		// Any quote character means some segment is a quoted module name, as in "lib".Foo; null
		// gives false.
		return value != null && (value.contains("'") || value.contains("\""));
	}

	public static File getTypeScriptCompilerFolderFile()
	{
		// Any failure, including a checked decoding error, is rethrown as a RuntimeException
		// carrying the cause.
		try
		{
			final String jarPath = PathUtil.getJarPathForClass(TypeScriptUtil.class);
			// When classes are not loaded from a jar, the directory is taken from the class-loader
			// resource; its URL path is percent-decoded as UTF-8 so names such as "%20" become
			// spaces.
			if(!jarPath.endsWith(".jar"))
			{
				URL resource = TypeScriptUtil.class.getClassLoader().getResource(COMPILER_DIRECTORY_NAME);
				if(resource == null)
				{
					throw new RuntimeException("Cannot find file compiler implementation");
				}
				return new File(URLDecoder.decode(resource.getPath(), "UTF-8"));
			}
			final File jarFile = new File(jarPath);
			if(jarFile.isFile())
			{
				// Two levels up from the jar, e.g. plugin/lib/x.jar gives
				// plugin/typescriptCompiler. This branch does not check that the directory exists.
				final File pluginBaseDir = jarFile.getParentFile().getParentFile();
				return new File(pluginBaseDir, COMPILER_DIRECTORY_NAME);
			}
			else
			{
				throw new RuntimeException("jar file cannot be null");
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static boolean resolveIsStrict(JSReferenceExpression node)
	{
		JSExpression qualifier = node.getQualifier();
		// without an explicit qualifier the reference is treated as strict
		if(qualifier instanceof JSThisExpression || qualifier instanceof JSSuperExpression || qualifier == null)
		{
			return true;
		}
		if(qualifier instanceof JSReferenceExpression)
		{
			// Any one resolve target that is a module or import statement is enough; other targets
			// fall through to the type check.
			final ResolveResult[] results = ((JSReferenceExpression) qualifier).multiResolve(false);
			for(ResolveResult result : results)
			{
				PsiElement resolve = result.getElement();
				if(resolve instanceof TypeScriptModule || resolve instanceof TypeScriptImportStatement)
				{
					return true;
				}
			}
		}
		final JSType jsType = JSResolveUtil.getExpressionJSType(qualifier);
		if(isStrictType(jsType))
		{
			return true;
		}
		return false;
	}

	public static ProblemHighlightType getProblemHighlightTypeForType(@Nullable final JSType type)
	{
		// A strict type gives an error; anything else, including a null type, gives only a weak
		// warning.
		if(TypeScriptUtil.isStrictType(type))
		{
			return ProblemHighlightType.GENERIC_ERROR;
		}
		else
		{
			return ProblemHighlightType.WEAK_WARNING;
		}
	}

	public static boolean isStrictType(JSType jsType)
	{
		// Strict means the type was written out explicitly, contains no "any", and is not the null
		// type. For example, x: Foo is strict, while x: any, a null type or an inferred type is
		// not.
		return jsType != null && jsType.getSource().isExplicitlyDeclared() && !JSTypeUtils.hasAnyType(jsType) && !(jsType instanceof JSNullType);
	}

	public static boolean shouldUseES6Lib(@Nullable VirtualFile file, Project project)
	{
		if(file != null)
		{
			// Config files that include this file are consulted first, and they force true only
			// when every one of them targets ES6.
			final Collection<TypeScriptConfig> includes = TypeScriptConfigService.Provider.getConfigInclude(project, file);
			if(!includes.isEmpty())
			{
				boolean targetES6 = true;
				for(TypeScriptConfig config : includes)
				{
					targetES6 &= config.getTarget() == TypeScriptConfig.Target.ES6;
				}
				if(targetES6)
				{
					return true;
				}
			}
		}
		// With no such configs, or with any non-ES6 target among them, the project language level
		// decides; that can still give true.
		return JSRootConfiguration.getInstance(project).getLanguageLevel().isES6Compatible();
	}

	@Nullable
	public static JSExpression getComputedExpression(@NotNull JSNamedElement element)
	{
		// Only unnamed members can have a computed name; a named element always gives null.
		if(element.getName() != null)
		{
			return null;
		}
		ASTNode lbracket = element.getNode().findChildByType(JSTokenTypes.LBRACKET);
		if(lbracket != null)
		{
			final ASTNode next = lbracket.getTreeNext();
			// The node right after the '[' must itself be an expression, as in [Symbol.iterator]()
			// {}; if whitespace or a comment comes first, the result is null.
			if(next != null && JSElementTypes.EXPRESSIONS.contains(next.getElementType()))
			{
				return (JSExpression) next.getPsi();
			}
		}
		return null;
	}
}
