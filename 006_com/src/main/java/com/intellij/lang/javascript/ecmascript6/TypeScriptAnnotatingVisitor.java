/*
 * Adds TypeScript-specific checks on top of the typed JavaScript annotator: as the PSI tree is
 * walked, it reports errors, informational highlights and quick fixes through a problem reporter.
 * That reporter comes from a checker provider that is cached in the annotation session under
 * PROVIDER_KEY, so every visitor in one session shares it. The checks cover class members (access
 * modifiers mixed with private names, abstract rules, overloads, generators), members a class must
 * implement and members it overrides (compared as record types), index signatures, parameter
 * lists, rest types, ambient declarations, type predicates and import references. Many visit
 * methods run their own checks and then delegate to the superclass, but some return early or never
 * call it, which decides whether the base checks run for that element.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.highlighting.JSSemanticHighlightingUtil;
import com.intellij.lang.javascript.highlighting.TypeScriptHighlighter;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeListImpl;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionType;
import com.intellij.lang.javascript.psi.types.JSPrimitiveLiteralType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.TypeScriptConditionalTypeGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSSymbolType;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.validation.JSAnnotatingVisitor;
import com.intellij.lang.javascript.validation.JSAnnotatorProblemReporter;
import com.intellij.lang.javascript.validation.JSConstructorChecker;
import com.intellij.lang.javascript.validation.TypedJSAnnotatingVisitor;
import com.intellij.lang.typescript.inspections.TypeScriptSmartCastInspection;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptAnnotatingVisitor extends TypedJSAnnotatingVisitor {
	/**
	 * Session-scoped cache slot for the checker provider. createProblemReporter fills it on first
	 * use, and later visitors in the same annotation session read it back instead of resolving the
	 * provider again.
	 */
	public static final Key<TypeScriptAnnotatorCheckerProvider> PROVIDER_KEY = Key.create("Annotator.Checker.Provider");

	public TypeScriptAnnotatingVisitor(@NotNull PsiElement psiElement, @NotNull AnnotationHolder holder) {
		super(psiElement, holder);
	}

	@NotNull
	@Override
	protected JSConstructorChecker createConstructorChecker() {
		// Constructor validation goes to a TypeScript-specific checker that reports through this
		// visitor's myProblemReporter, so its problems share the same provider-driven reporting.
		return new TypescriptConstructorChecker(myProblemReporter);
	}

	@NotNull
	@Override
	protected JSAnnotatorProblemReporter createProblemReporter(PsiElement context) {
		// The provider is resolved lazily: the first call in a session computes it from its
		// context element and stores it. Every later call in that session reuses the stored
		// provider, whatever context it is given.
		AnnotationSession session = myHolder.getCurrentAnnotationSession();
		TypeScriptAnnotatorCheckerProvider provider = session.getUserData(PROVIDER_KEY);
		if (provider == null) {
			provider = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(context);
			session.putUserData(PROVIDER_KEY, provider);
		}
		// The reporter is bound to this visitor's holder, so all myProblemReporter output ends up
		// in the same AnnotationHolder as the direct myHolder annotations.
		JSAnnotatorProblemReporter problemReporter = provider.getProblemReporter(myHolder);
		return problemReporter;
	}

	@Override
	public void visitJSClass(JSClass jsClass) {
		// The base class checks run first. Then any member whose attribute list reports
		// hasPrivateSharp gets an error on each private, protected or public keyword it also
		// carries. For example, `private #x` yields one error on `private`, and a member with two
		// such keywords gets two errors.
		super.visitJSClass(jsClass);
		for (PsiElement classMember : jsClass.getMembers()) {
			if (classMember instanceof JSAttributeListOwner) {
				JSAttributeList list = ((JSAttributeListOwner)classMember).getAttributeList();
				if (list != null && list.hasPrivateSharp()) {
					// Only modifier tokens are collected, so other children of the attribute list
					// (such as decorators) are never inspected here.
					ASTNode[] modifiers = list.getNode().getChildren(JSAttributeListImpl.ourModifiersTypeSet);
					for (ASTNode modifier : modifiers) {
						IElementType type = modifier.getElementType();
						if (type == JSTokenTypes.PRIVATE_KEYWORD || type == JSTokenTypes.PROTECTED_KEYWORD || type == JSTokenTypes.PUBLIC_KEYWORD) {
							myHolder
									.newAnnotation(HighlightSeverity.ERROR, JavaScriptBundle.message("typescript.private.field.modifiers.mix"))
									.range(modifier)
									.create();
						}
					}
				}
			}
		}
	}

	@Override
	public void visitComment(@NotNull PsiComment comment) {
		super.visitComment(comment);

		final ASTNode node = comment.getNode();
		// Only `///` line comments whose direct parent is the file are checked, which means
		// top-level triple-slash directives. The same text inside a function or class is ignored
		// because its parent is not a JSFile.
		if (node.getElementType() == JSTokenTypes.END_OF_LINE_COMMENT &&
				comment.getParent() instanceof JSFile &&
				StringUtil.startsWith(node.getChars(), "///")) {
			checkReferences(comment, ProblemHighlightType.ERROR);
			// The path validator is told to check types only when the provider does not ask for
			// errors to be skipped. skipTypeChecking resolves that provider again from the comment
			// rather than reading the session cache.
			JSFixFactory.getInstance().typeScriptReferencePathValidator().checkReferences(comment, myHolder, !skipTypeChecking(comment));
		}
	}

	@Override
	protected boolean checkReferences(@NotNull PsiElement element) {
		// String-literal module augmentation names and the argument of a dynamic import() call
		// return false here without ever reaching the base reference check.
		if (TypeScriptPsiUtil.isLiteralModuleAugmentationName(element) ||
				element.getParent() instanceof ES6ImportCall) {
			return false;
		}
		return super.checkReferences(element);
	}

	@Override
	public void visitJSReferenceExpression(JSReferenceExpression node) {
		// The narrowing highlight is added only when the smart-cast inspection is enabled in the
		// current profile, and only for references whose type a type guard has narrowed. It is
		// added before the base visitor handles the reference.
		if (isSmartCastInspectionEnabled(node)) {
			final JSType typeFromGuard = JSTypeGuardUtil.getTypeIfAffectedByTypeGuard(node);
			if (typeFromGuard != null) {
				// When smart-cast text is enabled, the annotation shows the narrowed type, for
				// example "string" after a typeof check. Otherwise a silent annotation carries
				// only the TS_TYPE_GUARD colouring.
				final AnnotationBuilder builder = JSFixFactory.getInstance().isShowSmartCastText() ?
						myHolder.newAnnotation(HighlightSeverity.INFORMATION,
								JavaScriptBundle.message("typescript.narrowed.to", typeFromGuard.getTypeText(JSType.TypeTextFormat.PRESENTABLE))) :
						myHolder.newSilentAnnotation(HighlightSeverity.INFORMATION);
				builder.textAttributes(TypeScriptHighlighter.TS_TYPE_GUARD).create();
			}
		}

		super.visitJSReferenceExpression(node);
	}

	/**
	 * The inspection's short name is derived from its class. If no display key is registered under
	 * that name, a key is built with the name as both id and name, so isToolEnabled always
	 * receives a non-null key.
	 */
	public static boolean isSmartCastInspectionEnabled(JSReferenceExpression node) {
		final Project project = node.getProject();
		final InspectionProjectProfileManager instance = InspectionProjectProfileManager.getInstance(project);
		final InspectionProfile currentProfile = instance.getCurrentProfile();
		final String id = JSInspection.calcShortNameFromClass(TypeScriptSmartCastInspection.class);
		HighlightDisplayKey key = HighlightDisplayKey.find(id);
		if (key == null) {
			key = new HighlightDisplayKey(id, id);
		}
		return currentProfile.isToolEnabled(key, node.getContainingFile());
	}

	@SuppressWarnings("NonConstantStringShouldBeStringBuffer")
	@Override
	protected void checkImplementedMethods(@NotNull JSClass jsClass, JSAnnotatingVisitor.ErrorReportingClient errorReportingClient) {
		// Maps each member the class still has to provide to the class or interface that declares
		// it. The false argument gives the set that drives the errors, and an empty map means
		// there is nothing to report.
		final Map<TypeScriptMemberInfo, JSClass> membersToImplement = TypeScriptUtil.getMemberInfos(jsClass, false);
		if (membersToImplement.isEmpty()) {
			return;
		}

		final boolean isAbstractClass = TypeScriptPsiUtil.isAbstractElement(jsClass);
		LocalQuickFix implementAllFix = JSFixFactory.getInstance().typeScriptImplementMembersFix(jsClass, false);
		LocalQuickFix implementRequiredOnlyFix = JSFixFactory.getInstance().typeScriptImplementMembersFix(jsClass, true);
		LocalQuickFix implementAbstractFix = JSFixFactory.getInstance().typeScriptImplementMembersAbstractFix(jsClass);

		// Members are deduplicated by the text of their message, so two entries that produce the
		// same wording are reported once on the class.
		final Set<String> processed = new HashSet<>(membersToImplement.size());
		// The same lookup with true is compared by size against the false lookup. Any difference
		// adds the "implement required only" fix to each error.
		final boolean hasOptional = TypeScriptUtil.getMemberInfos(jsClass, true).size() != membersToImplement.size();

		for (Map.Entry<TypeScriptMemberInfo, JSClass> entry : membersToImplement.entrySet()) {
			final JSClass containerClass = entry.getValue();
			final TypeScriptMemberInfo info = entry.getKey();

			// For an incompatible member, the error goes on the class's own conflicting member
			// when reportMemberIncompatible can place it there, and the class-level report is
			// skipped. Otherwise the member falls through and is reported on the class with no
			// fixes.
			if (info.getKind() == TypeScriptMemberInfo.Kind.INCOMPATIBLE) {
				if (reportMemberIncompatible(jsClass, info, containerClass)) {
					continue;
				}
			}

			final String message = getErrorMessageForNotImplementedError(jsClass, containerClass, info);
			assert message != null;

			if (!processed.add(message)) {
				continue;
			}

			// The anchor falls back step by step: the class name, then the `class` keyword (for an
			// unnamed class), then the first child. This keeps the anchor non-null for
			// registerProblem.
			PsiElement nameIdentifier = jsClass.getNameIdentifier();

			if (nameIdentifier == null) {
				ASTNode classKeyword = jsClass.getNode().findChildByType(JSTokenTypes.CLASS_KEYWORD);
				if (classKeyword != null) {
					nameIdentifier = classKeyword.getPsi();
				}
			}
			if (nameIdentifier == null) {
				nameIdentifier = jsClass.getFirstChild();
			}

			boolean isIncompatible = info.getKind() == TypeScriptMemberInfo.Kind.INCOMPATIBLE;
			// Incompatible members get no fixes. Otherwise "implement all" is always offered, plus
			// "required only" when hasOptional is true and the abstract variant when the class is
			// abstract. An abstract class with optional members gets all three fixes.
			LocalQuickFix[] fixes= isIncompatible ? LocalQuickFix.EMPTY_ARRAY : new LocalQuickFix[] {implementAllFix};
			if (!isIncompatible) {
				if (hasOptional) {
					fixes = ArrayUtil.append(fixes, implementRequiredOnlyFix);
				}
				if (isAbstractClass) {
					fixes = ArrayUtil.append(fixes, implementAbstractFix);
				}
			}

			myProblemReporter.registerProblem(
					nameIdentifier,
					null,
					message,
					ProblemHighlightType.GENERIC_ERROR,
					null,
					fixes,
					IntentionAction.EMPTY_ARRAY
			);
		}
	}

	/**
	 * Reports on the class's own member only when exactly one member has that name and it has a
	 * name identifier. With zero matches or several (such as overloads) it returns false, so the
	 * caller reports on the class instead.
	 */
	private boolean reportMemberIncompatible(@NotNull JSClass jsClass, TypeScriptMemberInfo info, JSClass containerClass) {
		JSElement element = info.getElement();
		final String name = element.getName();
		if (name == null) return false;

		final Collection<? extends JSElement> members = jsClass.findMembersByName(name);
		if (members.size() != 1) return false;

		JSElement item = ContainerUtil.getFirstItem(members);
		if (item instanceof JSNamedElement) {
			final PsiElement nameIdentifier = ((JSNamedElement)item).getNameIdentifier();
			if (nameIdentifier != null) {
				final String message = getErrorMessageForNotImplementedError(jsClass, containerClass, info);
				myProblemReporter.registerProblem(
						nameIdentifier,
						null,
						message,
						ProblemHighlightType.GENERIC_ERROR,
						null,
						LocalQuickFix.EMPTY_ARRAY,
						IntentionAction.EMPTY_ARRAY
				);
				return true;
			}
		}
		return false;
	}

	@Nullable
	@SuppressWarnings("NonConstantStringShouldBeStringBuffer")
	private static String getErrorMessageForNotImplementedError(@NotNull JSClass jsClass,
																@NotNull JSClass containerClass,
																@NotNull TypeScriptMemberInfo info) {
		// The container's name is used as the "interface" name in every message, even when the
		// container is a class.
		String interfaceName = containerClass.getName();
		JSElement memberToImplement = info.getElement();

		// Incompatible members use the method key when the required member is a JSFunction and the
		// property key otherwise. The arguments are member name, implementing class name and
		// container name.
		if (info.getKind() == TypeScriptMemberInfo.Kind.INCOMPATIBLE) {
			final String property = memberToImplement instanceof JSFunction ?
					"javascript.validation.message.class.method.incompatible" :
					"javascript.validation.message.class.property.incompatible";
			return JavaScriptBundle.message(property, memberToImplement.getName(), jsClass.getName(), interfaceName);
		}

		final boolean isFunction = TypeScriptUtil.isTypeScriptMethod(memberToImplement);
		final boolean isProperty = TypeScriptUtil.isTypeScriptProperty(memberToImplement);

		// Methods, properties and implicit local elements share the key chosen by
		// getMessageIdForNotImplementedError. An implicit element counts as a property there
		// because isFunction is false for it.
		if (isFunction || isProperty || memberToImplement instanceof JSLocalImplicitElementImpl) {
			final String messageId = getMessageIdForNotImplementedError(containerClass, isFunction);
			return JavaScriptBundle.message(messageId, memberToImplement.getName(), interfaceName);
		}
		else if (memberToImplement instanceof TypeScriptCallSignature) {
			return JavaScriptBundle.message("javascript.validation.message.interface.call.signature.not.implemented", interfaceName);
		}
		else if (memberToImplement instanceof TypeScriptIndexSignature) {
			return JavaScriptBundle.message("javascript.validation.message.interface.index.signature.not.implemented", interfaceName);
		}

		// Any other kind of member gets no message, and the caller's assert expects that case not
		// to occur.
		return null;
	}

	@NotNull
	private static String getMessageIdForNotImplementedError(@NotNull JSClass containerClass, boolean isFunction) {
		if (isFunction) {
			if (containerClass instanceof TypeScriptClass) {
				return "javascript.validation.message.class.method.not.implemented";
			}
			return "javascript.validation.message.interface.method.not.implemented";
		}
		else {
			if (containerClass instanceof TypeScriptClass) {
				return "javascript.validation.message.class.property.not.implemented";
			}
			return "javascript.validation.message.interface.property.not.implemented";
		}
	}

	@SuppressWarnings("NonConstantStringShouldBeStringBuffer")
	@Override
	protected void checkSetterReturnType(@NotNull JSFunction function) {
		// Any explicit return type annotation on a setter is reported, whatever the annotated type
		// is.
		PsiElement returnTypeElement = function.getReturnTypeElement();
		if (returnTypeElement != null) {
			myProblemReporter.registerGenericError(
					returnTypeElement,
					JavaScriptBundle.message("javascript.validation.message.class.setter.cannot.have.return.type")
			);
		}
	}

	@Override
	protected void validateSetter(
			@NotNull JSFunction setter,
			@NotNull JSFunction getter,
			JSParameterListElement param,
			JSType paramType,
			JSType funReturnType
	) {
		// For TypeScript, setter validation only requires the same access type as its getter. The
		// parameter and return types passed in are not consulted here.
		checkAccessorAccessTypeMatch(setter, getter, "typescript.validation.message.getter.and.setter.must.have.same.access.type");
	}

	@Override
	protected void validateGetter(@NotNull JSFunction getter, @Nullable JSFunction setter, JSType funReturnType) {
		// A getter without a setter has nothing to compare its access type against, so no check
		// runs.
		if (setter != null) {
			checkAccessorAccessTypeMatch(getter, setter, "typescript.validation.message.getter.and.setter.must.have.same.access.type");
		}
	}

	@Override
	public void visitTypeScriptIndexSignature(TypeScriptIndexSignature indexSignature) {
		// The signature is highlighted, then its key parameter is checked. A named parameter with
		// no type gets an error, and a typed one must pass isValidIndexerType. An unnamed
		// parameter is not checked.
		JSSemanticHighlightingUtil.highlight(indexSignature, myHighlighter, myHolder);

		PsiElement nameElement = indexSignature.getParameterNameElement();
		JSTypeDeclaration parameterType = indexSignature.getParameterType();
		if (nameElement != null) {
			if (parameterType == null) {
				myProblemReporter.registerGenericError(nameElement, JavaScriptBundle.message("javascript.validation.message.index.no.type"));
			}
			else {
				JSSemanticHighlightingUtil.highlight(indexSignature, myHighlighter, myHolder);

				final JSType type = parameterType.getJSType();
				// For example, `[key: string]` passes on the first check. `[key: boolean]` fails
				// all three and is flagged on its type annotation.
				if (!isValidIndexerType(type)) {
					myProblemReporter.registerGenericError(
							parameterType,
							JavaScriptBundle.message("javascript.validation.message.index.wrong.type")
					);
				}
			}
		}
	}

	/*
	 An indexer type is valid if it is assignable to or from string, number or symbol
	 */
	private static boolean isValidIndexerType(JSType type) {
		// Each candidate primitive is built with the indexer type's own source, then compared in
		// both directions. The first match ends the search.
		if (isAssignableInAnyDirection(type, new JSStringType(true, type.getSource(), JSTypeContext.INSTANCE))) {
			return true;
		}
		if (isAssignableInAnyDirection(type, new JSNumberType(true, type.getSource(), JSTypeContext.INSTANCE))) {
			return true;
		}
		if (isAssignableInAnyDirection(type, new JSSymbolType(true, type.getSource(), JSTypeContext.INSTANCE))) {
			return true;
		}
		return false;
	}

	private static boolean isAssignableInAnyDirection(JSType type, JSType otherType) {
		// Checking both directions accepts narrower and wider types alike. A union of string
		// literals is assignable to string, and string is assignable to a union that contains it.
		return type.isDirectlyAssignableType(otherType, null) ||
				otherType.isDirectlyAssignableType(type, null);
	}

	@Override
	public void visitTypeScriptPropertySignature(TypeScriptPropertySignature propertySignature) {
		// Duplicate member detection runs before the semantic highlighting of the signature.
		checkDuplicates(propertySignature);
		JSSemanticHighlightingUtil.highlight(propertySignature, myHighlighter, myHolder);
	}

	@Override
	public void visitTypeScriptFunctionSignature(TypeScriptFunctionSignature functionSignature) {
		checkDuplicates(functionSignature);
		JSSemanticHighlightingUtil.highlight(functionSignature, myHighlighter, myHolder);
	}

	@Override
	public void visitTypeScriptTypeParameter(TypeScriptTypeParameter typeScriptTypeParameter) {
		JSSemanticHighlightingUtil.highlight(typeScriptTypeParameter, myHighlighter, myHolder);
	}

	@Override
	public void visitTypeScriptMappedTypeParameter(TypeScriptMappedTypeParameter typeScriptTypeParameter) {
		JSSemanticHighlightingUtil.highlight(typeScriptTypeParameter, myHighlighter, myHolder);
	}

	@Override
	protected void checkOverriddenMethods(@NotNull JSClass aClass) {
		// The class is compared twice against each parent: once as its instance shape and once as
		// its constructor (static) shape. Each side keeps its own record of which property
		// signatures were already checked.
		JSRecordType aClassInstanceType = TypeScriptTypeParser.buildTypeFromClass(aClass, false, false);
		JSRecordType aClassConstructorType = TypeScriptTypeParser.buildTypeFromClass(aClass, true, false);
		MultiMap<JSRecordType.PropertySignature, JSClass> checkedMembersInstance = MultiMap.createSet();
		MultiMap<JSRecordType.PropertySignature, JSClass> checkedMembersConstructor = MultiMap.createSet();

		// The parent list can contain the class itself, which is skipped so it is never compared
		// with itself.
		for (JSClass parentClass : TypeScriptUtil.getNonStrictParents(aClass, aClass instanceof TypeScriptInterface)) {
			if (parentClass == aClass) continue;

			checkOverride(aClass, aClassInstanceType, parentClass, false, checkedMembersInstance);
			checkOverride(aClass, aClassConstructorType, parentClass, true, checkedMembersConstructor);
		}
	}

	private void checkOverride(@NotNull JSClass aClass, @NotNull JSRecordType aClassType, @NotNull JSClass parentClass, boolean isStatic, @NotNull MultiMap<JSRecordType.PropertySignature, JSClass> checkedMembers) {
		// The parent's shape is built for the same side, instance or static, as aClassType, so
		// instance members are only compared with instance members.
		final JSRecordType parentClassInstanceType = TypeScriptTypeParser.buildTypeFromClass(parentClass, isStatic, false);
		final ProcessingContext contextWithCache = JSTypeComparingContextService.getProcessingContextWithCache(aClass);

		for (JSRecordType.PropertySignature parentClassPropertySignature : parentClassInstanceType.getProperties()) {
			final String name = parentClassPropertySignature.getMemberName();
			final JSRecordType.PropertySignature aClassPropertySignature = aClassType.findPropertySignature(name);

			if (aClassPropertySignature == null) continue;

			// A property first seen is recorded with the current parent and checked. Because
			// putValue runs only when nothing is recorded, each signature keeps at most one class.
			// A later parent is skipped when JSInheritanceUtil relates that recorded class to it,
			// which avoids repeating the report along one inheritance chain.
			final Collection<JSClass> classes = checkedMembers.get(aClassPropertySignature);
			if (!classes.isEmpty()) {
				boolean wasCheckedForHierarchy = false;
				for (JSClass checkedClass : classes) {
					if (JSInheritanceUtil.isParentClass(checkedClass, parentClass)) {
						wasCheckedForHierarchy = true;
						break;
					}
				}
				if (wasCheckedForHierarchy) continue;
			}
			else {
				checkedMembers.putValue(aClassPropertySignature, parentClass);
			}

			JSType type = parentClassPropertySignature.getJSType();
			// Parent members with no computable type cannot be compared and are ignored.
			if (type == null) continue;

			// When the parent's member type uses generic parameters from outside aClass, they are
			// filled in from aClass's view of the parent first. For instance, `foo: T` in
			// `Base<T>` would be compared as `foo: string` for `class A extends Base<string>`.
			type = JSTypeUtils.hasForeignGenericParameter(type) ? TypeScriptUtil.applyGenericsToType(type, aClass, parentClass) : type;
			// The class's member type must be assignable to the parent's type. On failure, every
			// named member of aClass with that name on the matching side is flagged, so each
			// overload of a method gets its own error.
			if (!type.isDirectlyAssignableType(aClassPropertySignature.getJSType(), contextWithCache)) {
				for (JSNamedElement classMember : TypeScriptUtil.getNamedMembers(aClass)) {
					if (name.equals(classMember.getName())) {
						boolean isStaticMember = false;

						if (classMember instanceof JSAttributeListOwner) {
							JSAttributeList attributeList = ((JSAttributeListOwner)classMember).getAttributeList();
							isStaticMember = attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
						}

						// A member on the other side (static versus instance) is not the one being
						// compared and is not flagged.
						if (isStaticMember != isStatic) continue;

						PsiElement nameIdentifier = classMember.getNameIdentifier();
						if (nameIdentifier == null) continue;

						myProblemReporter.registerGenericError(nameIdentifier, JavaScriptBundle.message("javascript.validation.message.incompatible.override", parentClass.getName()));
					}
				}
			}
		}
	}

	@Override
	protected ProblemHighlightType getHighlightTypeForTypeOrSignatureProblem(@NotNull PsiElement node) {
		// For a call, the severity is decided by the callee reference rather than by the whole
		// call expression.
		if (node instanceof JSCallExpression) {
			node = ((JSCallExpression)node).getMethodExpression();
		}

		// References whose resolve is not strict are shown like unknown symbols. Everything else,
		// including non-reference nodes, is a generic error.
		return node instanceof JSReferenceExpression && !TypeScriptUtil.resolveIsStrict((JSReferenceExpression)node)
			   ? ProblemHighlightType.LIKE_UNKNOWN_SYMBOL
			   : ProblemHighlightType.GENERIC_ERROR;
	}

	@Override
	protected boolean checkExtendsRef(JSClass jsClass, JSClass aClass, JSExpression expr) {
		// Returns true for every class and expression, so no extends-reference condition is
		// applied by this override.
		return true;
	}

	@Override
	protected boolean checkImplementsRef(JSClass jsClass, JSExpression expr) {
		// Likewise returns true for every implements reference.
		return true;
	}

	@Override
	public void visitTypeScriptImportStatement(TypeScriptImportStatement importStatement) {
		// For `import x = require("...")` the quoted path is unquoted and checked for a `.ts`
		// ending. "./util.ts" is flagged and "./util" is not. "./a.d.ts" also ends in ".ts" and is
		// flagged.
		final TypeScriptExternalModuleReference moduleReference = importStatement.getExternalModuleReference();
		if (moduleReference != null) {
			final ASTNode refNode = moduleReference.findReferenceNode();
			final String text = refNode != null ? StringUtil.unquoteString(refNode.getText()) : null;

			if (text != null && (text.endsWith(".ts"))) {
				myProblemReporter.registerGenericError(
						refNode,
						JavaScriptBundle.message("typescript.validation.module.reference.with.extension")
				);
			}
		}

		final PsiElement identifier = importStatement.getNameIdentifier();

		if (identifier != null) {
			// The import name is highlighted according to the element that
			// calculateMeaningfulElement returns for the import, not the import statement itself.
			final PsiElement runtimeImport = JSStubBasedPsiTreeUtil.calculateMeaningfulElement(importStatement);
			JSSemanticHighlightingUtil.highlight(identifier, runtimeImport, myHighlighter, myHolder);
		}

		super.visitTypeScriptImportStatement(importStatement);
	}

	@Override
	protected void checkFunctionDeclaration(@NotNull JSFunction node) {
		// Class-member rules run only inside a class. The signature rules run for every function
		// with a possibly null parentClass, and the base declaration checks run last.
		final JSClass parentClass = TypeScriptPsiUtil.getParentClass(node);

		if (parentClass != null) {
			validateClassMember(node, parentClass);
		}

		validateSignatureFunction(node, parentClass);
		super.checkFunctionDeclaration(node);
	}

	@Nullable
	private static ASTNode getStarFromGenerator(@NotNull JSFunction function) {
		if (!function.isGenerator()) {
			return null;
		}

		JSAttributeList list = function.getAttributeList();
		if (list != null) {
			ASTNode mult = list.getNode().findChildByType(JSTokenTypes.MULT);
			if (mult != null) {
				return mult;
			}
		}

		return function.getNode().findChildByType(JSTokenTypes.MULT);
	}

	private void validateSignatureFunction(JSFunction node, JSClass parentClass) {
		// Only TypeScript function declarations and methods are checked; function expressions
		// always return here.
		if (!(node instanceof TypeScriptFunction) || node instanceof JSFunctionExpression) {
			return;
		}

		final TypeScriptFunction function = (TypeScriptFunction)node;
		final boolean noBody = function.getBlock() == null;
		final boolean isOverload = function.isOverloadDeclaration();
		final boolean isAbstract = TypeScriptPsiUtil.isAbstractElement(function);
		final boolean isOptional = function.isOptional();
		final boolean isAmbient = TypeScriptPsiUtil.isAmbientDeclaration(function);

		// A body may be missing only for overload declarations, optional, abstract or ambient
		// functions. Any other bodiless function is flagged on its name and the method returns, so
		// the generator and overload checks below do not run for it.
		if (noBody && !isOverload && !isOptional && !isAbstract && !isAmbient) {
			Collection<IntentionAction> intentions = new SmartList<>();
			// The intention list may stay empty. It gains "make abstract" only under the
			// conditions checked in addMakeMethodAbstractIntention.
			addMakeMethodAbstractIntention(parentClass, function, intentions);

			myProblemReporter.registerGenericError(
					function.getNameIdentifier(),
					JavaScriptBundle.message("typescript.validation.message.function.implementation.missing"),
					intentions.toArray(IntentionAction.EMPTY_ARRAY));
			return;
		}

		// Generators may be neither overload declarations nor ambient. The error is placed on the
		// `*` token and the method returns, even when no star token is found.
		if (function.isGenerator()) {
			if (isOverload) {
				final ASTNode multNode = getStarFromGenerator(function);
				if (multNode != null) {
					myProblemReporter.registerGenericError(multNode,
							JavaScriptBundle.message("typescript.validation.generators.overload"));
				}
				return;
			}
			else if (isAmbient) {
				final ASTNode multNode = getStarFromGenerator(function);
				if (multNode != null) {
					myProblemReporter.registerGenericError(multNode,
							JavaScriptBundle.message("typescript.validation.generators.ambient"));
				}
				return;
			}
		}

		// Overload declarations and ambient functions are done at this point. Only implementations
		// go on to the overload-set abstract check.
		if (isOverload || isAmbient) {
			return;
		}

		// In a class, either every member of the overload set is abstract or none is. The set
		// holds the abstract implementation plus abstract overloads, and all abstract means size
		// N+1. For example, with two overloads where only one is abstract the size is 1, not 3, so
		// that one `abstract` modifier is flagged. With none abstract the set is empty and nothing
		// is reported.
		final List<TypeScriptFunction> overloadDeclarations = function.getOverloadDeclarations();
		if (overloadDeclarations.size() > 0 && parentClass != null) {
			final HashSet<TypeScriptFunction> abstracts = new HashSet<>();
			if (isAbstract) abstracts.add(function);
			for (TypeScriptFunction declaration : overloadDeclarations) {
				if (TypeScriptPsiUtil.isAbstractElement(declaration)) {
					abstracts.add(declaration);
				}
			}

			if (abstracts.size() != overloadDeclarations.size() + 1) {
				for (TypeScriptFunction anAbstract : abstracts) {
					final JSAttributeList list = anAbstract.getAttributeList();
					final PsiElement element = list != null ? list.findModifierElement(JSAttributeList.ModifierType.ABSTRACT) : null;
					if (element != null) {
						myProblemReporter.registerGenericError(element, JavaScriptBundle.message("typescript.validation.message.abstract.overload"));
					}
				}
			}
		}
	}

	/**
	 * "Make abstract" is offered only for a method in an abstract TypeScriptClass whose method
	 * attribute list exists and lacks static, since abstract static is reported elsewhere.
	 */
	private static void addMakeMethodAbstractIntention(JSClass parentClass, TypeScriptFunction function, Collection<IntentionAction> intentions) {
		if (parentClass instanceof TypeScriptClass && parentClass.getAttributeList() != null) {
			final JSAttributeList list = parentClass.getAttributeList();
			if (list.hasModifier(JSAttributeList.ModifierType.ABSTRACT)) {
				final JSAttributeList methodAttributeList = function.getAttributeList();

				if (methodAttributeList != null && !methodAttributeList.hasModifier(JSAttributeList.ModifierType.STATIC)) {
					intentions.add(JSFixFactory.getInstance().insertModifier(function, JSAttributeList.ModifierType.ABSTRACT));
				}
			}
		}
	}

	private void validateClassMember(final JSFunction member, final JSClass parentClass) {
		// An ambient member must not have a body; the error goes on its name when the name exists.
		if (TypeScriptPsiUtil.isAmbientDeclaration(member) && member.getBlock() != null) {
			final PsiElement identifier = member.getNameIdentifier();
			if (identifier != null) {
				myProblemReporter.registerGenericError(
						identifier,
						JavaScriptBundle.message("javascript.ambient.declaration.should.have.no.body")
				);
			}
		}

		final JSAttributeList list = member.getAttributeList();
		if (list != null) {
			// All following rules apply only to members that carry an `abstract` modifier, and
			// each error is placed on that modifier or on the member name.
			final PsiElement element = list.findModifierElement(JSAttributeList.ModifierType.ABSTRACT);

			if (element != null) {
				// The else-if means at most one of private or static is reported per member, with
				// private checked first.
				if (list.getExplicitAccessType() == JSAttributeList.AccessType.PRIVATE) {
					myProblemReporter.registerGenericError(
							element,
							JavaScriptBundle.message("typescript.validation.message.abstract.cannot.be.used", "private")
					);
				}
				else if (list.hasModifier(JSAttributeList.ModifierType.STATIC)) {
					myProblemReporter.registerGenericError(
							element,
							JavaScriptBundle.message("typescript.validation.message.abstract.cannot.be.used", "static")
					);
				}

				// Constructors, members with a body and members of a non-abstract class are
				// mutually exclusive cases. The first two get a fix that removes the keyword.
				if (member.isConstructor()) {
					myProblemReporter.registerGenericError(
							element,
							JavaScriptBundle.message("typescript.validation.message.constructor.cannot.be.abstract"),
							createRemoveAbstractKeywordFix(element)
					);
				}
				else if (member.getBlock() != null) {
					myProblemReporter.registerGenericError(
							member.getNameIdentifier(),
							JavaScriptBundle.message("typescript.validation.message.abstract.cannot.have.body"),
							createRemoveAbstractKeywordFix(element)
					);
				}
				else {
					// An abstract member with no body requires the containing class to be
					// abstract. The fix adds `abstract` to the class rather than removing it from
					// the member.
					final JSAttributeList attrList = parentClass.getAttributeList();
					if (attrList == null || !attrList.hasModifier(JSAttributeList.ModifierType.ABSTRACT)) {
						myProblemReporter.registerGenericError(
								element,
								JavaScriptBundle.message("typescript.validation.message.abstract.class.should.be"),
								JSFixFactory.getInstance().insertModifier(parentClass, JSAttributeList.ModifierType.ABSTRACT)
						);
					}
				}
			}
		}
	}

	@SuppressWarnings("NonConstantStringShouldBeStringBuffer")
	private static IntentionAction createRemoveAbstractKeywordFix(PsiElement element) {
		// The fix deletes the given modifier element and is labelled by the "remove abstract
		// keyword" bundle key.
		return JSFixFactory.getInstance().removeASTNodeFix("javascript.fix.remove.abstract.keyword", element);
	}

	@Override
	public void visitJSAttributeList(JSAttributeList attributeList) {
		final PsiElement container = attributeList.getParent();

		// Whether the modifiers sit at top level is decided from the element found above the
		// container by getParentOverDefaultAssignable, not from the container itself.
		final PsiElement place = TypeScriptPsiUtil.getParentOverDefaultAssignable(container);
		final boolean isTopLevel = TypeScriptPsiUtil.isTopLevelContainer(place);

		final ASTNode[] children = attributeList.getNode().getChildren(JSTokenTypes.MODIFIERS);

		// With no modifier tokens the method returns before the base visitor, so base
		// attribute-list checks also do not run in that case.
		if (children.length == 0) {
			return;
		}

		// Modifiers are validated in source order, with shared state carried across iterations.
		// Each problem is reported on the offending token together with a fix that removes it.
		boolean alreadyHasAccessModifier = false;
		final HashSet<IElementType> modifiers = new HashSet<>();

		for (ASTNode child : children) {
			final IElementType elementType = child.getElementType();
			String message = TypeScriptModifiersUtil.validateModifiers(container, isTopLevel, alreadyHasAccessModifier, modifiers, child, elementType);
			if (message != null) {
				myProblemReporter.registerGenericError(
						child,
						message,
						JSFixFactory.getInstance().removeASTNodeFix("javascript.fix.remove.modifier", child.getPsi())
				);
			}

			if (TypeScriptModifiersUtil.isAccessibilityModifier(elementType)) {
				// The flag is set after the current modifier is validated. The first access
				// modifier is therefore checked as if none came before it, and a second one, as in
				// `public private`, sees the flag set.
				alreadyHasAccessModifier = true;
			}
		}
		super.visitJSAttributeList(attributeList);
	}

	@Override
	protected void validateRestParameterType(JSParameterListElement parameter) {
		final PsiElement typeElement = parameter.getTypeElement();
		if (typeElement != null && parameter instanceof JSParameter) {
			// The type annotation of a rest parameter is substituted before validation. When it is
			// invalid, the fix proposes an array of that type, so `...args: number` is offered
			// `number[]`.
			JSType type = ((TypeScriptType)typeElement).getJSType().substitute();
			if (!isValidRestType(type)) {
				String newTypeText = new JSArrayTypeImpl(type, type.getSource()).getTypeText(JSType.TypeTextFormat.CODE);
				IntentionAction changeTypeFix = JSFixFactory.getInstance()
						.changeTypeFix((JSParameter)parameter, newTypeText, "typescript.validation.message.unexpected.type.for.rest.parameter.fix");
				myProblemReporter.registerGenericError(typeElement,
						JavaScriptBundle.message("typescript.validation.message.unexpected.type.for.rest.parameter"),
						changeTypeFix);
			}
		}
	}

	/**
	 * Valid rest types are indexable types, generic parameters that are infer parameters or whose
	 * constraint has an indexable component type, and intersections whose components are all valid
	 * by this same rule. Everything else returns false.
	 */
	private static boolean isValidRestType(JSType type) {
		if (JSTypeUtils.isIndexableType(type)) {
			return true;
		}
		else if (type instanceof JSGenericParameterImpl) {
			if (isInferType(type) ||
				JSTypeUtils.getIndexableComponentType(((JSGenericParameterImpl)type).getConstraintType()) != null) {
				return true;
			}
		}
		else if (type instanceof JSIntersectionType) {
			// This recursion lets an intersection like `T & U[]` pass only if both T and `U[]`
			// pass on their own.
			return ((JSIntersectionType)type).getTypes().stream().allMatch(TypeScriptAnnotatingVisitor::isValidRestType);
		}

		return false;
	}

	private static boolean isInferType(JSType type) {
		return type instanceof TypeScriptConditionalTypeGenericParameterImpl;
	}

	@SuppressWarnings("Duplicates")
	@Override
	public void visitJSVariable(@NotNull JSVariable var) {
		// Ambient variables outside enums may not keep an initializer unless
		// getMessageForAmbientDeclaration allows it. The error goes on the initializer, which is
		// never null when a message is returned.
		final JSClass grandParent = JSUtils.getMemberContainingClass(var);

		if (TypeScriptPsiUtil.isAmbientDeclaration(var) && !(grandParent instanceof TypeScriptEnum)) {
			final String message = getMessageForAmbientDeclaration(var);
			if (message != null) {
				myProblemReporter.registerGenericError(var.getInitializer(), message);
			}
		}

		super.visitJSVariable(var);
	}

	@Nullable
	private static String getMessageForAmbientDeclaration(@NotNull JSVariable var) {
		final JSExpression initializer = var.getInitializer();

		// No initializer means there is nothing to report.
		if (initializer == null) {
			return null;
		}

		PsiElement type = var.getTypeElement();
		// An ambient const with no type annotation may keep an initializer whose type expands to a
		// primitive literal or an enum literal. For example, `declare const a = 1` is accepted and
		// `declare const b = f()` is not.
		if (type == null && var.isConst()) {
			final JSType jsType = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(var.getJSType());

			if (jsType instanceof JSPrimitiveLiteralType) {
				return null;
			}
			if (jsType instanceof JSResolvableType && ((JSResolvableType)jsType).resolveType().isEnumLiteral()) {
				return null;
			}
			return JavaScriptBundle.message("javascript.ambient.declaration.const.should.be.primitive");
		}

		// Any other ambient variable with an initializer, such as a let, a var or an annotated
		// const, gets the no-initializer message.
		return JavaScriptBundle.message("javascript.ambient.declaration.should.have.no.initializer");
	}

	@Override
	public void visitTypeScriptExportAssignment(TypeScriptExportAssignment assignment) {
		final PsiElement element = assignment.getParent();
		// `export =` directly inside an internal module (namespace) is an error. The base visitor
		// still runs afterwards.
		if (element instanceof TypeScriptModule && ((TypeScriptModule)element).isInternal()) {
			myProblemReporter.registerGenericError(assignment.getNode(), JavaScriptBundle
					.message("typescript.export.assignment.cannot.be.used.in.internal.modules"));
		}
		super.visitTypeScriptExportAssignment(assignment);
	}

	@Override
	public void visitTypeScriptTypePredicate(@NotNull TypeScriptTypePredicate predicate) {
		final PsiElement parent = predicate.getParent();
		// A predicate outside the return type of a non-constructor TypeScript function is reported
		// and only the base visitor runs. The parameter-matching checks below are skipped.
		if (checkTypePredicateShouldBeReturnType(predicate, parent)) {
			super.visitTypeScriptTypePredicate(predicate);
			return;
		}

		// A predicate named `this` has no parameter to match, so the remaining checks are skipped,
		// including the base visitor.
		if ("this".equals(predicate.getParameterName())) return;

		final JSParameter parameter = predicate.getParameterMatchName();
		// The predicate's name must match a parameter. The error goes on its name identifier, or
		// on the whole predicate when it has no identifier.
		if (parameter == null) {
			PsiElement anchor = predicate.getNameIdentifier();
			if (anchor == null) {
				anchor = predicate;
			}

			myProblemReporter.registerGenericError(anchor.getNode(),
					JavaScriptBundle.message("typescript.type.predicate.not.match.name", predicate.getParameterName()));
			return;
		}

		// Rest parameters and parameters nested in destructuring patterns cannot be narrowed by a
		// predicate. Each returns after its error, without the base visitor.
		if (parameter.isRest()) {
			myProblemReporter.registerGenericError(predicate.getNameIdentifier(), JavaScriptBundle.message("typescript.type.predicate.rest"));
			return;
		}

		final PsiElement nameParent = parameter.getParent();

		if (nameParent instanceof JSDestructuringContainer || nameParent instanceof JSDestructuringProperty || nameParent instanceof JSDestructuringArrayRestElement) {
			myProblemReporter.registerGenericError(predicate.getNameIdentifier(), JavaScriptBundle.message("typescript.type.predicate.destructuring"));
			return;
		}

		// The guarded type must be assignable to the parameter's type. For example, `x is string`
		// on `x: number` is flagged, showing the parameter's type in the message.
		final JSType parameterType = parameter.getJSType();
		if (parameterType != null) {
			final JSType guardType = predicate.getGuardType();
			if (guardType != null && !parameterType.isDirectlyAssignableType(guardType, JSTypeComparingContextService.getProcessingContextWithCache(predicate))) {
				myProblemReporter.registerGenericError(predicate, JavaScriptBundle.message("typescript.type.predicate.incompatible.types", parameterType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)));
			}
		}

		super.visitTypeScriptTypePredicate(predicate);
	}

	/**
	 * Returns true when the predicate is misplaced, after reporting it. The one misplaced case
	 * accepted is a `this` predicate used as a field's type annotation, which returns false with
	 * no error so the caller's checks continue.
	 */
	private boolean checkTypePredicateShouldBeReturnType(@NotNull TypeScriptTypePredicate predicate, @NotNull PsiElement parent) {
		if (!(parent instanceof TypeScriptFunction) || ((TypeScriptFunction)parent).isConstructor() || ((TypeScriptFunction)parent).getReturnTypeElement() != predicate) {
			if (predicate.isThisType()) {
				if (parent instanceof JSField && ((JSField)parent).getTypeElement() == predicate) return false;

				myProblemReporter.registerGenericError(predicate.getNode(), JavaScriptBundle.message("typescript.type.this.predicate.not.return"));
			}
			else {
				myProblemReporter.registerGenericError(predicate.getNode(), JavaScriptBundle.message("typescript.type.predicate.not.return"));
			}
			return true;
		}
		return false;
	}

	@Override
	public void visitJSParameterList(JSParameterList node) {
		// The flag turns on at the first optional parameter and is updated after the checks, so
		// that parameter itself is not flagged. For example, in `(a?, b, ...rest)` only `b` is
		// flagged.
		boolean hasOptional = false;

		for (JSParameterListElement parameter : node.getParameters_2()) {
			if (hasOptional && !parameter.isOptional() && !parameter.isRest()) {
				myProblemReporter.registerGenericError(
						parameter,
						JavaScriptBundle.message("javascript.validation.message.parameter.non.optional.after.optional")
				);
			}
			// A rest parameter marked optional is an error regardless of the position it has.
			if (parameter.isRest() && parameter.isOptional()) {
				myProblemReporter.registerGenericError(
						parameter,
						JavaScriptBundle.message("javascript.validation.message.parameter.rest.optional")
				);
			}
			hasOptional = hasOptional || parameter.isOptional();
		}
		super.visitJSParameterList(node);
	}

	@Override
	protected LocalQuickFix @NotNull [] getQuickFixesForReferenceProblem(@NotNull PsiReference ref, @Nullable String message) {
		// For import/export specifiers, the first resolve result that carries the key for elements
		// missing from the config gets config-related fixes instead of the default ones. All other
		// references use the superclass fixes.
		if (ref instanceof ES6ImportExportSpecifier && message != null) {
			final ResolveResult[] results = ((ES6ImportExportSpecifier)ref).multiResolve(false);

			for (ResolveResult result : results) {
				if (result instanceof JSResolveResult && ((JSResolveResult)result).getResolveProblemKey() == "javascript.element.need.to.be.included.to.config") {
					return JSFixFactory.getInstance().typeScriptConfigFixes((JSElement)ref, result.getElement()).toArray(LocalQuickFix.EMPTY_ARRAY);
				}
			}
		}
		return super.getQuickFixesForReferenceProblem(ref, message);
	}

	/**
	 * Resolves the checker provider again from the given element, not from the session cache, and
	 * reports whether it asks for errors to be skipped.
	 */
	private static boolean skipTypeChecking(@NotNull PsiElement context) {
		return TypeScriptAnnotatorCheckerProvider.getCheckerProvider(context).skipErrors();
	}

	@Override
	public void visitTypeScriptEntityName(TypeScriptEntityName entityName) {
		// Entity names get semantic highlighting before the base visitor processes them.
		JSSemanticHighlightingUtil.highlight(entityName, myHighlighter, myHolder);
		super.visitTypeScriptEntityName(entityName);
	}
}
