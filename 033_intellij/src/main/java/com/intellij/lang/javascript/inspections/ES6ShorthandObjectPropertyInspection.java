/*
 * Finds object-literal and destructuring properties in ES6 or TypeScript code that can switch
 * between the long form and the shorthand form, and offers fixes to convert them. A visitor is
 * built for each inspection run. When a property could be shorter, it reports the property's name
 * identifier, highlighted like an unused symbol. Properties that are already short get an
 * information-level hint, and only in on-the-fly runs. Four stateless fix instances are shared.
 * Each fix finds its target again from the descriptor's start element and rewrites the PSI. The
 * function-property fixes then reformat the result.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.CleanupLocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.intentions.JSFunctionsHelper;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.ES6ChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ShorthandObjectPropertyInspection extends JSInspection implements CleanupLocalInspectionTool {
    /**
     * These fixes hold no state, so one instance of each serves every visitor and every reported
     * problem.
     */
    private static final LocalQuickFix expandShorthandQuickFix = new ExpandShorthandQuickFix();
    private static final LocalQuickFix replaceWithShorthandFix = new ReplaceWithShorthandQuickFix();
    private static final LocalQuickFix replaceWithFunctionPropertyFix = new ReplaceWithFunctionPropertyQuickFix();
    private static final LocalQuickFix expandFunctionPropertyFix = new ExpandFunctionPropertyQuickFix();

    @NotNull
    @Override
    protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
        return new JSElementVisitor() {
            @Override
            public void visitJSDestructuringProperty(JSDestructuringProperty property) {
                // Any dialect other than ES6 or TypeScript is ignored, so the inspection stays
                // silent there.
                if (!isES6(property)) return;

                boolean isShorthand = property instanceof JSDestructuringShorthandedProperty;

                if (isShorthand)
                    registerExpandFix(property, expandShorthandQuickFix);
                else {
                    // For `{a: a} = obj`, the destructuring element is a variable whose text "a"
                    // equals the property name "a", so the shorthand fix is offered. `{a: b} =
                    // obj` fails the text check and gets nothing.
                    final boolean canBeShorthanded = property.getDestructuringElement() instanceof JSVariable && StringUtil.equals(property.getDestructuringElement().getText(), property.getName());
                    if (canBeShorthanded)
                        registerShorthandFix((PsiNameIdentifierOwner) property, JSBundle.message("js.property.can.be.replaced.with.shorthand"), replaceWithShorthandFix);
                }
            }

            @Override
            public void visitJSProperty(JSProperty property) {
                if (!isES6(property)) return;

                // Method syntax such as `f() {}` counts as a short form too. Getters and setters
                // are excluded, so `get x() {}` gets no expand hint.
                boolean isShorthand = property instanceof ES6Property && ((ES6Property) property).isShorthanded();
                if (isShorthand || (property instanceof JSFunctionProperty && !property.isGetProperty() && !property.isSetProperty())) {
                    // A function property expands back to a `name: function` form. Any other
                    // shorthand `a` expands to `a: a`.
                    LocalQuickFix fix = property instanceof JSFunctionProperty ? expandFunctionPropertyFix : expandShorthandQuickFix;
                    registerExpandFix(property, fix);
                } else {
                    final PsiElement identifier = property.getNameIdentifier();
                    // Both shorthand problems are anchored on the name identifier, so a property
                    // without one cannot be reported.
                    if (identifier == null) return;

                    // The value must be a reference expression whose name matches the property
                    // name, as in `{a: a}`.
                    final boolean canBeShorthanded = property.getValue() instanceof JSReferenceExpression && JSSymbolUtil.isAccurateReferenceExpressionName((JSReferenceExpression) property.getValue(), new String[]{property.getName()});

                    if (canBeShorthanded)
                        registerShorthandFix(property, JSBundle.message("js.property.can.be.replaced.with.shorthand"), replaceWithShorthandFix);
                    else if (property.getValue() instanceof JSFunctionExpression
                            && !property.isGetProperty()
                            && !property.isSetProperty()
                            && JSPsiImplUtils.isArrowFunction((JSFunctionExpression) property.getValue()) == null)
                        registerShorthandFix(property, JSBundle.message("js.property.can.be.replaced.with.function.property"), replaceWithFunctionPropertyFix);
                }
            }

            // Only the name is highlighted, not the whole property. The fixes therefore start from
            // the identifier and walk up to the property.
            private void registerShorthandFix(PsiNameIdentifierOwner element, String description, LocalQuickFix fix) {
                final PsiElement identifier = element.getNameIdentifier();
                if (identifier == null) return;

                holder.registerProblem(identifier, description, ProblemHighlightType.LIKE_UNUSED_SYMBOL, fix);
            }

            // These hints exist only for interactive editing. Batch and cleanup runs are not on
            // the fly, so they never see them, and cleanup applies only the shortening fixes.
            private void registerExpandFix(JSElement element, LocalQuickFix fix) {
                if (holder.isOnTheFly())
                    holder.registerProblem(element, fix.getFamilyName(), ProblemHighlightType.INFORMATION, fix);
            }

            private boolean isES6(@NotNull PsiElement element) {
                final DialectOptionHolder dialect = DialectDetector.dialectOfElement(element);

                // TypeScript passes as well, since it accepts the same shorthand syntax.
                return dialect != null && (dialect.isECMA6 || dialect.isTypeScript);
            }
        };
    }

    private static class ReplaceWithShorthandQuickFix implements LocalQuickFix {
        public ReplaceWithShorthandQuickFix() {}

        @NotNull
        @Override
        public String getFamilyName() {
            return JSBundle.message("js.replace.with.shorthand.property.quick.fix");
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            // The start element is the name identifier. An enclosing JSProperty is tried first and
            // a destructuring property second, so one fix serves both problem sources.
            JSProperty property = PsiTreeUtil.getParentOfType(descriptor.getStartElement(), JSProperty.class);
            if (property != null) {
                ES6ChangeUtil.replaceWithShorthand(property);
                return;
            }

            JSDestructuringProperty destructuringProperty = PsiTreeUtil.getParentOfType(descriptor.getStartElement(), JSDestructuringProperty.class);
            if (destructuringProperty != null) {
                ES6ChangeUtil.replaceWithShorthand(destructuringProperty);
            }
        }
    }

    private static class ExpandShorthandQuickFix implements LocalQuickFix {
        @NotNull
        @Override
        public String getFamilyName() {
            return JSBundle.message("js.expand.shorthand.property.quick.fix");
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            // This fix is registered on the property itself, so the start element is cast directly
            // rather than searched upward. A name and a value are both required before expanding.
            ES6Property es6Property = ObjectUtils.tryCast(descriptor.getStartElement(), ES6Property.class);
            if (es6Property != null && es6Property.getName() != null && es6Property.getValue() != null) {
                ES6ChangeUtil.expandShorthandPropertyWithValue(es6Property, es6Property.getName());
                return;
            }

            // When the start element is not a usable ES6Property, it is tried as a shorthand
            // destructuring property instead.
            JSDestructuringShorthandedProperty destructuringProperty = ObjectUtils.tryCast(descriptor.getStartElement(), JSDestructuringShorthandedProperty.class);
            if (destructuringProperty != null) {
                String name = destructuringProperty.getName();
                if (name != null) {
                    // The name is passed as both key and target, so `{a} = o` becomes `{a: a} =
                    // o`.
                    ES6ChangeUtil.expandDestructuringProperty(destructuringProperty, name, name);
                }
            }
        }
    }

    private static class ReplaceWithFunctionPropertyQuickFix implements LocalQuickFix {
        @NotNull
        @Override
        public String getFamilyName() {
            return JSBundle.message("js.replace.with.function.property.quick.fix");
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            JSProperty property = PsiTreeUtil.getParentOfType(descriptor.getStartElement(), JSProperty.class);
            // Only a property whose value is a function can be converted. Otherwise function stays
            // null and the fix does nothing.
            JSFunction function = property != null && property.getValue() instanceof JSFunction
                    ? ((JSFunction)property.getValue())
                    : null;

            if (property == null || function == null || property.getName() == null)
                return;

            // This builds the method-form property from the function body and the property name. A
            // null result leaves the code unchanged.
            final ES6FunctionProperty result = JSFunctionsHelper.createFunctionProperty(function, property.getName());
            if (result == null)
                return;

            // replace returns the element that was actually inserted. Reassigning it makes the
            // formatter work on the live tree rather than on the detached template.
            property = (JSProperty)property.replace(result);
            FormatFixer.create(property, FormatFixer.Mode.Reformat).fixFormat();
        }
    }

    private static class ExpandFunctionPropertyQuickFix implements LocalQuickFix {
        @NotNull
        @Override
        public String getFamilyName() {
            return JSBundle.message("js.expand.shorthand.property.quick.fix");
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            // The expand hint was registered on the function property itself, so any other start
            // element ends the fix.
            JSFunctionProperty property = ObjectUtils.tryCast(descriptor.getStartElement(), JSFunctionProperty.class);
            if (property == null) return;

            if (property.getName() == null)
                return;

            // The method is rebuilt as an anonymous function expression. If that fails, nothing is
            // replaced.
            final JSFunction result = JSFunctionsHelper.createAnonymousFunction(property);
            if (result == null) return;

            // With name `f` and result text `function () {}`, the new property text is `f:
            // function () {}`.
            JSProperty resultProp = replacePropertyWithText(property, property.getName() + ": " + result.getText());
            if (resultProp != null)
                FormatFixer.create(resultProp, FormatFixer.Mode.Reformat).fixFormat();
        }
    }

    @Nullable
    private static JSProperty replacePropertyWithText(@NotNull JSProperty property, @NotNull String propertyText) {
        // A lone property cannot be parsed as an expression, so it is wrapped in braces. It is
        // parsed as an object literal with the original property as context, and its first
        // property is taken.
        JSObjectLiteralExpression dummyObjectLiteral = JSChangeUtil.createExpressionPsiWithContext(
                "{" + propertyText + "}",
                property,
                JSObjectLiteralExpression.class
        );

        // If the text does not parse into a literal with at least one property, null is returned
        // and the caller skips formatting.
        if (dummyObjectLiteral == null || dummyObjectLiteral.getFirstProperty() == null)
            return null;

        // The original property is swapped for the parsed one, and the inserted copy is returned
        // for reformatting.
        return (JSProperty)property.replace(dummyObjectLiteral.getFirstProperty());
    }
}
