/*
 * Supplies editor inlay hints that show RBS-derived types next to Ruby method parameters, block
 * parameters and implicit numbered block parameters. The provider creates one collector per
 * request; the collector is handed PSI elements one by one, resolves the enclosing method or block
 * call for each parameter, looks up the matching RBS signature and emits a clickable hint at an
 * offset chosen by the parameter kind. Blocks with no declared parameters but with numbered
 * parameters get one combined hint that reads like a parameter list. For the settings preview,
 * preparePreview has to run before collection: it attaches fixed signatures to the preview
 * arguments, and the collector renders those as plain text instead of resolving anything.
 */
package com.intellij.lang.ruby.rbs.ruby.codeInsight.hints.types;

import com.intellij.codeInsight.hints.InlayHintsCollector;
import com.intellij.codeInsight.hints.InlayHintsSink;
import com.intellij.codeInsight.hints.NoSettings;
import com.intellij.codeInsight.hints.SettingsKey;
import com.intellij.codeInsight.hints.presentation.InlayPresentation;
import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.psi.data.RbsProcTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsQualifiedNameTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeSignaturePresenter;
import com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeSignatureUtil;
import com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeUtil;
import com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeVariableExtractor;
import com.intellij.lang.ruby.rbs.util.RbsFqns;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeUtil;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeWithNilability;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.ArgumentInfo;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RArgument;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RArgumentList;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod;
import org.jetbrains.plugins.ruby.ruby.lang.psi.impl.controlStructures.methods.RArgumentListNavigator;
import org.jetbrains.plugins.ruby.ruby.lang.psi.impl.controlStructures.methods.RMethodNavigator;
import org.jetbrains.plugins.ruby.ruby.lang.psi.impl.iterators.RBlockCallNavigator;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RBlockCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RCodeBlock;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RIdentifier;

public final class RbsRubyParameterTypeHintsProvider implements RbsRubyTypeHintsProvider {
    /**
     * Identifies this provider's hint settings; the string id is its stable name, so changing it
     * separates the provider from anything stored under the old id.
     */
    private static final SettingsKey<NoSettings> KEY = new SettingsKey<>("rbs.ruby.parameter.type.hints");

    /**
     * Set only by preparePreview on the arguments of the preview snippet; when present, the
     * collector skips real signature lookup.
     */
    private static final Key<RbsTypeSignature> PREVIEW_KEY =
            Key.create("rbs.ruby.parameter.type.hints.preview");

    @Override
    public @NotNull InlayHintsCollector getCollectorFor(@NotNull PsiFile file,
            @NotNull Editor editor,
            @NotNull NoSettings settings,
            @NotNull InlayHintsSink sink) {
        // A new collector is built per call and holds the project and editor; the sink is supplied
        // to it later through collect.
        return new MyCollector(file.getProject(), editor);
    }

    @Override
    public @Nls @NotNull String getDescription() {
        return RbsBundle.message("rbs.inlay.hints.ruby.parameter.type.description");
    }

    @Override
    public @NotNull SettingsKey<NoSettings> getKey() {
        return KEY;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getName() {
        return RbsBundle.message("rbs.inlay.hints.ruby.parameter.type.name");
    }

    @Override
    public @NotNull String getPreviewText() {
        // Every parameter name here must match a case in preparePreview, because any other name
        // makes that switch throw.
        return """
        class Example
          def call(parameter, keyword:, &block) end
        end

        Example.new.call('', keyword: '') { |block_parameter| }
        """;
    }

    @Override
    public void preparePreview(@NotNull Editor editor,
            @NotNull PsiFile file,
            @NotNull NoSettings settings) {
        // One String signature is shared by all preview arguments; the block argument instead gets
        // a proc taking one required positional String and returning String.
        RbsQualifiedNameTypeSignature signature = new RbsQualifiedNameTypeSignature(RbsFqns.STRING_FQN);
        for (RArgument argument : PsiTreeUtil.findChildrenOfType(file, RArgument.class)) {
            // Keeps the preview snippet and these cases in lockstep: adding a parameter to the
            // preview text without a case here throws during preview.
            switch (argument.getName()) {
                case "parameter", "keyword", "block_parameter" ->
                        argument.putUserData(PREVIEW_KEY, signature);
                case "block" ->
                        argument.putUserData(PREVIEW_KEY, new RbsProcTypeSignature(List.of(new RbsProcTypeSignature.Parameter(RbsProcTypeSignature.ParameterType.POSITIONAL_REQUIRED, signature)), signature));
                default ->
                        throw new UnsupportedOperationException("Unknown argument: " + argument.getName());
            }
        }
    }

    private static final class MyCollector extends RbsInlayHintsCollector {
        private MyCollector(@NotNull Project project, @NotNull Editor editor) {
            super(project, editor);
        }

        @Override
        public boolean collect(@NotNull PsiElement element,
                @NotNull Editor editor,
                @NotNull InlayHintsSink sink) {
            // Always returns true so traversal continues into children, which is how arguments
            // nested inside a block call are still reached.
            if (element instanceof RArgument) {
                collect((RArgument) element, sink);
            } else if (element instanceof RBlockCall call) {
                // Blocks without explicit parameters that use implicit numbered parameters
                RCodeBlock block = call.getBlock();
                List<RIdentifier> numberedParameters = block.getScope().getImplicitNumberedParameters(block);
                // Blocks with explicit arguments are handled through their RArgument children, so
                // only a block with no argument list that uses numbered parameters, such as {
                // _1.upcase }, gets the combined hint.
                if (block.getBlockArguments() == null && !numberedParameters.isEmpty()) {
                    collect(call, sink);
                }
            }
            return true;
        }

        private void collect(@NotNull RArgument parameter, @NotNull InlayHintsSink sink) {
            // Only arguments that sit in an argument list can be tied to a method or a block call,
            // so any other argument gets no hint.
            RArgumentList parameters = RArgumentListNavigator.getByArgument(parameter);
            if (parameters == null) {
                return;
            }

            Project project = parameter.getProject();
            SearchScope searchScope = parameter.getResolveScope();

            // In the preview the stored signature is shown as plain text, with no link, and the
            // real lookup is skipped.
            RbsTypeSignature previewSignature = parameter.getUserData(PREVIEW_KEY);
            if (previewSignature != null) {
                String text = RbsRubyTypeSignaturePresenter.getPresentableText(previewSignature);
                sinkParameterHint(hint(text(text)), parameter, sink);
                return;
            }

            RMethod method = RMethodNavigator.getByParameters(parameters);
            if (method != null) {
                // The ARRAY and HASH kinds run the found signature through an extraction step
                // first; when that yields null, no hint is added.
                RbsRubyTypeSignatureUtil.findMethodParameterTypeSignature(project, searchScope, method, parameter)
                        .ifPresent((context, signature) -> {
                            if (parameter.getType() == ArgumentInfo.Type.ARRAY) {
                                signature = RbsRubyTypeUtil.extractArrayTypeVariableTypeSignature(project, searchScope, signature);
                            } else if (parameter.getType() == ArgumentInfo.Type.HASH) {
                                signature = RbsRubyTypeUtil.extractHashTypeVariableTypeSignature(project, searchScope, signature);
                            }

                            if (signature == null) {
                                return;
                            }

                            String text = RbsRubyTypeSignaturePresenter.getPresentableText(signature);
                            sinkParameterHint(hint(link(text, context.getSymbol())), parameter, sink);
                        });
            }

            // Both the method lookup and the block-call lookup run independently for the same
            // list; each adds its own hint only when its navigator finds a match.
            RBlockCall call = RBlockCallNavigator.getByBlockParameters(parameters);
            if (call != null) {
                RbsRubyTypeSignatureUtil.findBlockParameterTypeSignature(project, searchScope, call, parameter)
                        .ifPresent((context, signature) -> {
                            // Unlike the method path, a null signature from the block lookup is
                            // rejected before any extraction is attempted.
                            if (signature == null) return;
                            if (parameter.getType() == ArgumentInfo.Type.ARRAY) {
                                signature = RbsRubyTypeUtil.extractArrayTypeVariableTypeSignature(project, searchScope, signature);
                            } else if (parameter.getType() == ArgumentInfo.Type.HASH) {
                                signature = RbsRubyTypeUtil.extractHashTypeVariableTypeSignature(project, searchScope, signature);
                            }

                            if (signature == null) {
                                return;
                            }

                            // The receiver type supplies the container's type arguments, and the
                            // call plus the matched signature supply the method's type variable
                            // types; both lists go to the presenter together with the signature.
                            RType contextType = RTypeUtil.getTypeForReceiver(call);
                            List<RType> containerTypeVariableTypes = RbsRubyTypeVariableExtractor.getTypeArguments(contextType);
                            // Only the bare types are kept, and nilability is dropped by mapping
                            // each entry to getType.
                            List<RType> methodTypeVariableTypes =
                                    ContainerUtil.map(
                                            RbsRubyTypeVariableExtractor.extractMethodTypeVariableTypes(call, context.getMatchingTypeSignature()),
                                            RTypeWithNilability::getType);

                            String text = RbsRubyTypeSignaturePresenter.getPresentableText(containerTypeVariableTypes, methodTypeVariableTypes, signature);
                            sinkParameterHint(hint(link(text, context.getSymbol())), parameter, sink);
                        });
            }
        }

        private void collect(@NotNull RBlockCall call, @NotNull InlayHintsSink sink) {
            Project project = call.getProject();
            SearchScope searchScope = call.getResolveScope();

            RCodeBlock block = call.getBlock();
            // The hint goes right after the block's first visible leaf, where an explicit
            // parameter list would be written; with no such leaf there is nowhere to place it.
            PsiElement anchor = PsiTreeUtil.getDeepestVisibleFirst(block);
            if (anchor == null) {
                return;
            }

            RbsRubyTypeSignatureUtil.findBlockCallTypeSignature(project, searchScope, call)
                    .ifPresent((context, signature) -> {
                        // Shares the receiver and type variable handling with the block-parameter
                        // path, so the same lists are built the same way for the presenter.
                        if (signature == null) return;
                        RType contextType = RTypeUtil.getTypeForReceiver(call);
                        List<RType> containerTypeVariableTypes = RbsRubyTypeVariableExtractor.getTypeArguments(contextType);
                        List<RType> methodTypeVariableTypes =
                                ContainerUtil.map(
                                        RbsRubyTypeVariableExtractor.extractMethodTypeVariableTypes(call, context.getMatchingTypeSignature()),
                                        RTypeWithNilability::getType);
                        // Keyword and block parameters of the proc type are dropped, since
                        // numbered parameters can only be positional; if none remain, no hint is
                        // shown.
                        List<RbsProcTypeSignature.Parameter> positionalParameters =
                                ContainerUtil.filter(signature.getParameters(), it -> it.isPositional() || it.isPositionalRest());
                        if (positionalParameters.isEmpty()) {
                            return;
                        }

                        // Parameters are joined with commas and rest parameters get a leading
                        // star; for example a required String followed by a rest Integer renders
                        // as "String, *Integer".
                        StringBuilder sb = new StringBuilder();
                        for (RbsProcTypeSignature.Parameter parameter : positionalParameters) {
                            if (sb.length() > 0) {
                                sb.append(", ");
                            }

                            if (parameter.isPositionalRest()) {
                                sb.append("*");
                            }

                            sb.append(RbsRubyTypeSignaturePresenter.getPresentableText(containerTypeVariableTypes, methodTypeVariableTypes, parameter.getTypeSignature()));
                        }

                        // Only the inner type list is a link to the symbol; the surrounding bars
                        // are plain text that make the hint look like a block parameter list.
                        InlayPresentation presentation = hint(text("| "), link(sb.toString(), context.getSymbol()), text(" |"));
                        sink.addInlineElement(anchor.getTextRange().getEndOffset(), false, presentation, false);
                    });
        }

        /**
         * Chooses the hint offset from the parameter kind; any kind not listed in the switch adds
         * no hint.
         */
        private static void sinkParameterHint(@NotNull InlayPresentation hint, @NotNull RArgument parameter, @NotNull InlayHintsSink sink) {
            ArgumentInfo.Type type = parameter.getType();
            switch (type) {
                // For these kinds the hint is placed at the parameter's text offset, before its
                // name.
                case SIMPLE, PREDEFINED, KEYREQ, NAMED ->
                        sink.addInlineElement(parameter.getTextOffset(), false, hint, false);
                // For these kinds the hint is placed at the identifier, after any prefix sign;
                // when the parameter has no identifier, it falls back to the end of the
                // parameter's range.
                case ARRAY, HASH, BLOCK -> {
                    PsiElement identifier = parameter.getIdentifier();
                    int offset = identifier != null
                            ? identifier.getTextOffset()
                            : parameter.getTextRange().getEndOffset();
                    sink.addInlineElement(offset, false, hint, false);
                }
            }
        }

    }
}
