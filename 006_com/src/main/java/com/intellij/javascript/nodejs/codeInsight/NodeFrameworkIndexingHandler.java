/*
 * Changes how the JavaScript type of process.env is worked out, so that it lists the environment
 * variables the project knows about. When the expression being evaluated is process.env,
 * processTypeBeforeAdd asks NodeEnvironmentVariablesProvider for the variables that apply to the
 * expression's file. It turns each one into a property whose type is its value as a string
 * literal, adds a string-to-string index signature, and hands that record type to the processor.
 * Each property is backed by an implicit element whose provider is a FakeEnvElement, and
 * navigation and the value shown in completion both go through that element back to the provider.
 */
package com.intellij.javascript.nodejs.codeInsight;

import com.intellij.javascript.nodejs.env.NodeEnvironmentVariablesProvider;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSItemPresentation;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSimpleRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntheticElement;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeFrameworkIndexingHandler extends FrameworkIndexingHandler {
  /**
   * The name parts checked by isAccurateReferenceExpressionName, in order, to recognize the
   * reference process.env.
   */
  private static final String[] PROCESS_ENV = {"process", "env"};

  @Override
  public boolean processTypeBeforeAdd(@NotNull JSType type, 
                                      @NotNull JSEvaluateContext context, 
                                      @NotNull JSTypeProcessor processor) {
    // With no expression being processed there is nothing to anchor members or look up a file for,
    // so the type passes through unchanged.
    final JSReferenceExpression processEnvExpr = context.getProcessedExpression();
    if (processEnvExpr != null && isProcessEnv(type, processEnvExpr)) {
      final JSTypeSource source = type.getSource();
      final VirtualFile virtualFile = PsiUtilCore.getVirtualFile(processEnvExpr);
      final Map<String, String> envs = NodeEnvironmentVariablesProvider
        .getInstance(processEnvExpr.getProject())
        .getEnvironment(virtualFile);
      // The mapped members are copied into an ArrayList so that the index signature can be
      // appended after them.
      final List<JSRecordType.TypeMember> memberList = new ArrayList<>(ContainerUtil.map(
        envs.entrySet(),
        entry -> createMember(processEnvExpr, source, entry.getKey(), entry.getValue())
      ));
      final JSType stringType = 
        new JSStringType(true, source, JSTypeContext.INSTANCE);
      // The string index signature gives names that are not in the provider's map the type string,
      // so process.env.MISSING still types as string rather than failing to resolve.
      memberList.add(new JSRecordTypeImpl.IndexSignatureImpl(stringType, stringType, processEnvExpr, false));
      final JSRecordType recordType = new JSSimpleRecordTypeImpl(source, memberList);
      processor.process(recordType, context, processEnvExpr);
      
      // The record has already been given to the processor. Returning false marks the incoming
      // type as handled here, while every other type gets true and is processed as usual.
      return false;
    }
    
    return true;
  }

  @NotNull
  private static JSRecordType.TypeMember createMember(@NotNull JSReferenceExpression processEnvExpr, 
                                                      @NotNull JSTypeSource source,
                                                      @NotNull String envVarName, 
                                                      @Nullable String envVarValue) {
    final PsiElement provider = new FakeEnvElement(processEnvExpr, envVarName);
    // The builder uses the variable name with FakeEnvElement as its provider, and AST access is
    // forbidden.
    final JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(envVarName, provider).forbidAstAccess();
    final JSImplicitElementImpl element = new JSImplicitElementImpl(builder) {
      @Override
      public ItemPresentation getPresentation() {
        return new JSItemPresentation(this) {
          @NotNull
          @Override
          public String getLocationString(boolean completion) {
            // Completion shows the variable's value as its location: FOO=bar shows "bar", and a
            // null value shows "undefined".
            return ObjectUtils.notNull(envVarValue, "undefined");
          }
        };
      }
    };
    // The literal type uses notNullize, so a null value becomes the literal "" even though
    // completion shows "undefined" for it.
    return new JSRecordTypeImpl.PropertySignatureImpl(
      envVarName, 
      new JSStringLiteralTypeImpl(StringUtil.notNullize(envVarValue), true, source), 
      true, 
      true, 
      new JSRecordMemberSourceFactory.SingleMemberSource(element));
  }

  /**
   * Three checks are tried in turn: a JSTypeImpl whose simple text is ProcessEnv, a type whose
   * source element is the property process.env, and finally whether the expression itself reads
   * process.env.
   */
  private static boolean isProcessEnv(@NotNull JSType type, @NotNull JSReferenceExpression expr) {
    if (type instanceof JSTypeImpl && "ProcessEnv".equals(type.getTypeText(JSType.TypeTextFormat.SIMPLE))) {
      return true;
    }
    final PsiElement sourceElement = type.getSourceElement();
    if (sourceElement instanceof JSProperty && "process.env".equals(((JSProperty)sourceElement).getQualifiedName())) {
      return true;
    }
    return isProcessEnv(expr);
  }

  public static boolean isProcessEnv(@Nullable JSReferenceExpression expr) {
    return JSSymbolUtil.isAccurateReferenceExpressionName(expr, PROCESS_ENV); 
  }

  /**
   * A synthetic element standing for one environment variable. Its parent is the process.env
   * expression, which places it in that expression's file, and it sends navigation to
   * NodeEnvironmentVariablesProvider using the variable name and that file.
   */
  public static class FakeEnvElement extends FakePsiElement implements SyntheticElement {
    private final JSReferenceExpression myProcessEnvExpr;
    private final String myEnvVarName;

    private FakeEnvElement(@NotNull JSReferenceExpression processEnvExpr, @NotNull String envVarName) {
      myProcessEnvExpr = processEnvExpr;
      myEnvVarName = envVarName;
    }

    @Override
    public PsiElement getParent() {
      return myProcessEnvExpr;
    }

    @Override
    public void navigate(boolean requestFocus) {
      // The file is passed so the provider can find where the variable is defined for this
      // particular file.
      final VirtualFile contextFile = PsiUtilCore.getVirtualFile(myProcessEnvExpr);
      NodeEnvironmentVariablesProvider
        .getInstance(myProcessEnvExpr.getProject())
        .navigate(myEnvVarName, contextFile);
    }

    @Nullable
    public Navigatable getNavigatable() {
      final NodeEnvironmentVariablesProvider provider = NodeEnvironmentVariablesProvider.getInstance(myProcessEnvExpr.getProject());
      return provider.getNavigatable(myEnvVarName, PsiUtilCore.getVirtualFile(myProcessEnvExpr));
    }

    @Override
    public String getName() {
      // It reports no name and no text range of its own.
      return null;
    }

    @Override
    public TextRange getTextRange() {
      return null;
    }
  }
}
