/*
 * Reports Ruby declarations that have no matching RBS type signature and attaches an
 * RbsAddTypeSignatureQuickFix to each report. The declarations checked are global, class and
 * instance variables, constants, methods, `self.` singleton methods, aliases, and symbol arguments
 * of attribute reader/writer/accessor calls. `buildVisitor` hands out a visitor only when RBS is
 * in use or tests are running. Each visit method narrows the element's resolve scope to the RBS
 * collection scope, runs a signature lookup, and reports through a shared helper. That helper
 * lowers severity to INFORMATION inside injected fragments. Method and alias lookups go through
 * `findMethodSymbol`, which finds the RBS container for the Ruby element and matches a child
 * method by exact name.
 */
package com.intellij.lang.ruby.rbs.ruby.inspections.dataFlow;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsSupport;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsSearchScope;
import com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeSignatureUtil;
import com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.SymbolUtil;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.v2.TopLevelSymbol;
import org.jetbrains.plugins.ruby.ruby.inspections.RubyInspectionVisitor;
import org.jetbrains.plugins.ruby.ruby.interpret.RubyInterpretUtil;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RubyPsiUtil;
import org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.RSymbol;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.RAliasStatement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RSingletonMethod;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.AnonymousDefiningCallType;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RubyCallType;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RubyCallTypes;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RConstant;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RGlobalVariable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.fields.RClassVariable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.fields.RInstanceVariable;
import org.jetbrains.plugins.ruby.util.StreamUtil;

/**
 * Local inspection whose only state is the logger; everything else lives in the per-file visitor
 * it builds.
 */
public class RbsMissingTypeSignatureInspection extends LocalInspectionTool {
    private static final Logger LOG = Logger.getInstance(RbsMissingTypeSignatureInspection.class);

    @Override
    public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        // Unit tests always get the real visitor. Otherwise a project or file not using RBS gets
        // EMPTY_VISITOR, so no element is ever visited and nothing is reported.
        if (!ApplicationManager.getApplication().isUnitTestMode()
                && !RbsSupport.isRbsUsedInProject(holder.getProject(), holder.getFile())) {
            return PsiElementVisitor.EMPTY_VISITOR;
        }
        return new Visitor(holder, isOnTheFly);
    }

    /**
     * Per-run visitor; reports go to the `myHolder` inherited from RubyInspectionVisitor, and each
     * visit method works independently of the others.
     */
    private static final class Visitor extends RubyInspectionVisitor {
        private Visitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
            super(holder, isOnTheFly);
        }

        @Override
        public void visitRGlobalVariable(@NotNull RGlobalVariable rGvar) {
            // Only declaring occurrences are checked, so reads of an already declared global are
            // never reported again.
            if (RubyPsiUtil.isDeclaration(rGvar)) {
                Project project = rGvar.getProject();
                // The signature search only covers files that are both resolvable from the element
                // and part of the RBS collection scope.
                SearchScope searchScope = rGvar.getResolveScope()
                        .intersectWith(RbsSearchScope.collectionScope(rGvar));
                if (RbsRubyTypeSignatureUtil.findGlobalVariableTypeSignature(project, searchScope, rGvar).isEmpty()) {
                    // skip the leading '$'
                    TextRange range = TextRange.from(1, rGvar.getTextLength() - 1);
                    registerMissingTypeSignature(rGvar, range, rGvar.getName(), new RbsAddTypeSignatureQuickFix());
                }
            }
        }

        @Override
        public void visitRClassVariable(@NotNull RClassVariable rCvar) {
            // Class variables at top level or inside an anonymous defining call are skipped; see
            // isInsideValidContext.
            if (RubyPsiUtil.isDeclaration(rCvar) && isInsideValidContext(rCvar)) {
                Project project = rCvar.getProject();
                SearchScope searchScope = rCvar.getResolveScope()
                        .intersectWith(RbsSearchScope.collectionScope(rCvar));
                PsiElement identifier = rCvar.getNameIdentifier();
                // Without a name identifier there is nothing to highlight, so no problem is
                // registered even if the signature is missing.
                if (identifier != null
                        && RbsRubyTypeSignatureUtil.findVariableTypeSignature(project, searchScope, rCvar).isEmpty()) {
                    // skip the leading '@@'
                    TextRange range = TextRange.from(2, identifier.getTextLength() - 2);
                    registerMissingTypeSignature(identifier, range, rCvar.getName(), new RbsAddTypeSignatureQuickFix());
                }
            }
        }

        @Override
        public void visitRInstanceVariable(@NotNull RInstanceVariable rIvar) {
            if (RubyPsiUtil.isDeclaration(rIvar) && isInsideValidContext(rIvar)) {
                Project project = rIvar.getProject();
                SearchScope searchScope = rIvar.getResolveScope()
                        .intersectWith(RbsSearchScope.collectionScope(rIvar));
                PsiElement identifier = rIvar.getNameIdentifier();
                if (identifier != null
                        && RbsRubyTypeSignatureUtil.findVariableTypeSignature(project, searchScope, rIvar).isEmpty()) {
                    // skip the leading '@'
                    TextRange range = TextRange.from(1, identifier.getTextLength() - 1);
                    registerMissingTypeSignature(identifier, range, rIvar.getName(), new RbsAddTypeSignatureQuickFix());
                }
            }
        }

        @Override
        public void visitRConstant(@NotNull RConstant rConstant) {
            if (RubyPsiUtil.isDeclaration(rConstant)) {
                Project project = rConstant.getProject();
                SearchScope searchScope = rConstant.getResolveScope()
                        .intersectWith(RbsSearchScope.collectionScope(rConstant));
                if (RbsRubyTypeSignatureUtil.findConstantTypeSignature(project, searchScope, rConstant).isEmpty()) {
                    // A null range makes the problem cover the whole constant identifier; a null
                    // identifier or name is dropped inside registerMissingTypeSignature.
                    registerMissingTypeSignature(rConstant.getNameIdentifier(),
                            null, rConstant.getName(), new RbsAddTypeSignatureQuickFix());
                }
            }
        }

        @Override
        public void visitRMethod(@NotNull RMethod rMethod) {
            if (!isInsideValidContext(rMethod)) return;

            Project project = rMethod.getProject();
            SearchScope searchScope = rMethod.getResolveScope()
                    .intersectWith(RbsSearchScope.collectionScope(rMethod));
            PsiElement identifier = rMethod.getNameIdentifier();
            String name = rMethod.getName();
            if (identifier == null || name == null) return;

            // Presence is judged only by a same-named method symbol in the RBS container;
            // parameter or return types are not compared.
            if (findMethodSymbol(project, searchScope, rMethod, name) == null) {
                // The identifier's absolute range is made relative to the method, e.g. method
                // starting at 100 with name at 104..107 gives 4..7, so the whole def is the target
                // but only the name is highlighted.
                TextRange rangeInParent = identifier.getTextRange()
                        .shiftLeft(rMethod.getTextRange().getStartOffset());
                registerMissingTypeSignature(rMethod, rangeInParent, name, new RbsAddTypeSignatureQuickFix());
            }
        }

        @Override
        public void visitRSingletonMethod(@NotNull RSingletonMethod rsMethod) {
            if (!isInsideValidContext(rsMethod)) return;

            // Only `def self.foo` forms are handled, by reusing the instance method path;
            // singleton methods on any other receiver are never reported.
            if (RubyPsiUtil.isSelfObject(rsMethod.getClassObject())) {
                visitRMethod(rsMethod);
            }
        }

        @Override
        public void visitRAliasStatement(@NotNull RAliasStatement rAliasStatement) {
            // An alias with no parsed new name is ignored in both the method and global-variable
            // branches.
            RPsiElement psiNewName = rAliasStatement.getPsiNewName();
            if (psiNewName == null) return;

            Project project = rAliasStatement.getProject();
            SearchScope searchScope = rAliasStatement.getResolveScope()
                    .intersectWith(RbsSearchScope.collectionScope(rAliasStatement));
            // Method aliases need a valid context like methods do; the global alias branch below
            // applies no context check.
            if (rAliasStatement.isMethodAlias() && isInsideValidContext(rAliasStatement)) {
                String name = psiNewName.getName();
                if (name != null && findMethodSymbol(project, searchScope, rAliasStatement, name) == null) {
                    registerMissingTypeSignature(rAliasStatement, psiNewName.getTextRangeInParent(),
                            name, new RbsAddTypeSignatureQuickFix());
                }
            } else if (rAliasStatement.isGlobalVariableAlias()) {
                // The alias statement itself is passed to the global lookup, so the new name is
                // what must have a signature.
                if (RbsRubyTypeSignatureUtil.findGlobalVariableTypeSignature(
                        project, searchScope, rAliasStatement).isEmpty()) {
                    // skip the leading '$'
                    TextRange range = psiNewName.getTextRangeInParent()
                            .shiftRight(1)
                            .grown(-1);
                    registerMissingTypeSignature(rAliasStatement, range,
                            psiNewName.getName(), new RbsAddTypeSignatureQuickFix());
                }
            }
        }

        @Override
        public void visitAttrReaderCall(@NotNull RCall rCall) {
            if (!isInsideValidContext(rCall)) return;

            // Each argument is handled separately, so `attr_reader :a, :b` can produce two
            // independent problems.
            for (RPsiElement argument : rCall.getCallArguments().getElements()) {
                processAttrArgument(rCall, argument);
            }
        }

        @Override
        public void visitAttrWriterCall(@NotNull RCall rCall) {
            if (!isInsideValidContext(rCall)) return;

            for (RPsiElement argument : rCall.getCallArguments().getElements()) {
                processAttrArgument(rCall, argument);
            }
        }

        @Override
        public void visitAttrAccessorCall(@NotNull RCall rCall) {
            if (!isInsideValidContext(rCall)) return;

            for (RPsiElement argument : rCall.getCallArguments().getElements()) {
                processAttrArgument(rCall, argument);
            }
        }

        /**
         * Only symbol literals are considered; any other argument kind fails the cast, and a null
         * or blank evaluated name stops processing.
         */
        private void processAttrArgument(@NotNull RCall rCall, @NotNull RPsiElement argument) {
            RSymbol symbol = ObjectUtils.tryCast(argument, RSymbol.class);
            String symbolName = ObjectUtils.doIfNotNull(symbol,
                    RubyInterpretUtil::evaluateStringOrSymbolElement);
            if (symbolName == null || symbolName.isBlank()) return;

            RubyCallType<?> callType = rCall.getCallType();
            Project project = rCall.getProject();
            SearchScope searchScope = rCall.getResolveScope()
                    .intersectWith(RbsSearchScope.collectionScope(rCall));
            // The list holds one (kind label, name) pair for every piece of the attribute lacking
            // an RBS declaration.
            List<Pair<String, String>> missing = getMissingTypeSignaturesForAttrCall(
                    rCall, symbolName, callType, project, searchScope);
            // `symbol` is non-null here because a null symbol would have produced a null name and
            // returned early.
            registerMissingTypeSignatureForAttrCall(
                    symbolName, callType, rCall, symbol.getNameIdentifier(), missing);
        }

        private void registerMissingTypeSignatureForAttrCall(@NotNull String symbolName,
                                                             @NotNull RubyCallType<?> callType,
                                                             @NotNull RCall call,
                                                             @Nullable PsiElement target,
                                                             @NotNull List<Pair<String, String>> missing) {
            // Nothing is reported when the symbol has no identifier or every piece already has a
            // signature.
            if (target == null || missing.isEmpty()) return;

            // The range is made relative to the call by subtracting the call's start offset.
            TextRange rangeInParent = target.getTextRange().shiftLeft(call.getTextRange().getStartOffset());
            // The maximum is what getMissingTypeSignaturesForAttrCall can add: an accessor checks
            // instance variable, getter and setter (3), while a reader or writer checks the
            // variable plus one method (2).
            int maxMissingSigs = callType == RubyCallTypes.ATTR_ACCESSOR_CALL ? 3 : 2;
            int size = missing.size();
            LOG.assertTrue(size <= maxMissingSigs,
                    "Number of missing signatures for attribute call exceeds " + maxMissingSigs);
            // When every piece is missing, the short generic message naming the symbol is used
            // instead of the itemized one.
            if (size == maxMissingSigs) {
                registerMissingTypeSignature(call, rangeInParent,
                        symbolName, new RbsAddTypeSignatureQuickFix());
                return;
            }
            // Message arguments are the count followed by flattened pairs, e.g. accessor `:age`
            // missing the variable and `age=` gives [2, ivar label, "age", method label, "age="].
            List<Object> args = ContainerUtil.prepend(
                    ContainerUtil.flatMap(missing, pair -> List.of(pair.first, pair.second)), size);
            String message = RbsBundle.message(
                    "rbs.inspection.missing.type.signature.declaration.attr.description", args.toArray());
            // Same injected-fragment rule as registerMissingTypeSignature: problems in injected
            // code are shown only as INFORMATION.
            boolean isInjected = InjectedLanguageManager
                    .getInstance(myHolder.getProject())
                    .isInjectedFragment(myHolder.getFile());
            ProblemHighlightType highlightType = !isInjected
                    ? ProblemHighlightType.GENERIC_ERROR_OR_WARNING
                    : ProblemHighlightType.INFORMATION;
            myHolder.registerProblem(call, message, highlightType, rangeInParent,
                    new RbsAddTypeSignatureQuickFix());
        }

        private void registerMissingTypeSignature(@Nullable PsiElement target,
                                                  @Nullable("null means the text range of the element")
                                                  TextRange rangeInParent,
                                                  @Nullable String name,
                                                  @NotNull LocalQuickFix quickFix) {
            // A missing target or name silently drops the report rather than failing, which the
            // constant and alias callers rely on.
            if (target == null || name == null) return;

            String message = RbsBundle.message("rbs.inspection.missing.type.signature.declaration.description", name);
            boolean isInjected = InjectedLanguageManager
                    .getInstance(myHolder.getProject())
                    .isInjectedFragment(myHolder.getFile());
            ProblemHighlightType highlightType = !isInjected
                    ? ProblemHighlightType.GENERIC_ERROR_OR_WARNING
                    : ProblemHighlightType.INFORMATION;
            // When rangeInParent is null the problem spans the whole target element, as the
            // parameter annotation states.
            myHolder.registerProblem(target, message, highlightType, rangeInParent, quickFix);
        }

        @Nullable
        private static RbsMethodSymbol findMethodSymbol(@NotNull Project project,
                                                        @NotNull SearchScope searchScope,
                                                        @NotNull PsiElement element,
                                                        @NotNull String name) {
            // If no RBS container corresponds to the element, the method is treated as having no
            // signature.
            RbsContainerSymbol containerSymbol = RbsRubyTypeUtil.findContainerSymbolForRubyElement(
                    project, searchScope, element);
            if (containerSymbol == null) return null;

            // The first RBS method child with an exactly equal name wins; setter lookups pass
            // names ending in `=`, so `age` and `age=` are matched separately.
            return containerSymbol.allChildren(project, searchScope)
                    .mapMulti(StreamUtil.select(RbsMethodSymbol.class))
                    .filter(child -> child.getName().equals(name))
                    .findFirst()
                    .orElse(null);
        }

        private static @NotNull List<Pair<String, String>> getMissingTypeSignaturesForAttrCall(
                @NotNull RCall rCall,
                @NotNull String symbolName,
                @NotNull RubyCallType<?> callType,
                @NotNull Project project,
                @NotNull SearchScope searchScope) {
            // The list stays empty when all declarations exist, which the caller treats as nothing
            // to report.
            List<Pair<String, String>> missing = new SmartList<>();
            // The instance variable is looked up by the attribute's name relative to the call, for
            // every call type.
            if (RbsRubyTypeSignatureUtil.findVariableTypeSignature(
                    project, searchScope, rCall, symbolName).isEmpty()) {
                missing.add(Pair.pair(RBundle.message("instance.variable"), symbolName));
            }
            // Writers define no getter, so the plain-named method is checked only for readers and
            // accessors.
            if (callType != RubyCallTypes.ATTR_WRITER_CALL
                    && findMethodSymbol(project, searchScope, rCall, symbolName) == null) {
                missing.add(Pair.pair(RBundle.message("method"), symbolName));
            }
            // Readers define no setter; for writers and accessors `name=` is looked up, e.g.
            // `attr_accessor :age` with nothing declared yields three entries.
            if (callType != RubyCallTypes.ATTR_READER_CALL) {
                String setterName = symbolName + '=';
                if (findMethodSymbol(project, searchScope, rCall, setterName) == null) {
                    missing.add(Pair.pair(RBundle.message("method"), setterName));
                }
            }
            return missing;
        }

        /**
         * Elements whose scope context can't be found, is top level, or has an anonymous FQN are
         * excluded, since there is no named RBS class or module for them.
         */
        private static boolean isInsideValidContext(@NotNull PsiElement element) {
            Symbol context = SymbolUtil.getScopeContextWithCaching(element);
            if (context == null) return false;
            return !(context instanceof TopLevelSymbol)
                    && !AnonymousDefiningCallType.isAnonymousFQN(context.getFQNWithNesting());
        }
    }
}
