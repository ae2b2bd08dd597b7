package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSParameterListStubImpl;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.PsiFileStubImpl;
import com.intellij.psi.stubs.StubBase;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.Processor;

import java.io.IOException;

/**
 * Function stub built from a JavaScript index proxy instead of from parsed source. Its flags and
 * types are read from the proxy's index item, and its parameters are rebuilt as child stubs from
 * the index when it is constructed.
 */
class LightJSFunctionStub extends StubBase<JSFunction> implements JSFunctionStub {
  private final JSNamedElementProxy myProxy;

  public LightJSFunctionStub(JSNamedElementProxy proxy, PsiFileStubImpl parent) {
    // The stub is created as a function declaration under the given file stub.
    super((StubElement)parent, JSElementTypes.FUNCTION_DECLARATION);
    myProxy = proxy;

    JSNamespace ns = ((JSNamedElementProxy) proxy).getIndexItem().getNamespace();
    // A function's parameters are indexed in the child namespace that carries the function's name;
    // when that namespace is absent, the parameter list stays empty.
    ns = ns.findChildNamespace(proxy.getName());
    // The parameter list stub is created before any parameters, so each parameter stub below gets
    // it as its parent.
    final JSParameterListStubImpl parameterListStub = new JSParameterListStubImpl(this);

    if (ns != null) {
      // Parameters are stored in the entry of the root namespace, so the lookup goes through that
      // entry.
      JSIndexEntry entry = (JSIndexEntry)ns.getRootNs().getEntry();
      entry.iterateParams(JavaScriptIndex.getInstance(getProject()), ns, proxy, new Processor<JSNamedElementProxy>() {
        public boolean process(JSNamedElementProxy param) {
          // Passing the parent to the constructor links each parameter stub into the tree, so the
          // new object is not stored.
          new LightJSParameterStub(param, parameterListStub);
          return true;
        }
      });
    }

  }

  public String getReturnTypeString() {
    return ((JSNamedElementProxy) myProxy).getIndexItem().getTypeString();
  }

  public boolean isReturnTypeGuessed() {
    return ((JSNamedElementProxy) myProxy).getIndexItem().isTypeGuessed();
  }

  public boolean isGetProperty() {
    return ((JSNamedElementProxy) myProxy).getIndexItem().hasProperty(JSNamedElementIndexItem.Property.GetFunction);
  }

  public boolean isSetProperty() {
    return ((JSNamedElementProxy)myProxy).getIndexItem().hasProperty(JSNamedElementIndexItem.Property.SetFunction);
  }

  public boolean isConstructor() {
    return ((JSNamedElementProxy)myProxy).getIndexItem().hasProperty(JSNamedElementIndexItem.Property.Constructor);
  }

  public boolean isDeprecated() {
    return ((JSNamedElementProxy)myProxy).getIndexItem().isDeprecated();
  }

  public boolean isReferencesArguments() {
    return ((JSNamedElementProxy)myProxy).getIndexItem().hasProperty(JSNamedElementIndexItem.Property.ReferencesArguments);
  }

  public boolean isReferencesThis() {
    // Always false here, as is the next method; they are not read from the index item.
    return false;
  }

  public boolean constructorCanBeInvokedWithoutNew() {
    return false;
  }

  public boolean isOverride() {
    return ((JSNamedElementProxy)myProxy).getIndexItem().hasProperty(JSNamedElementIndexItem.Property.Override);
  }

  @Override
  public String getQualifiedName() {
    return myProxy.getQualifiedName();
  }

  public JSFunction createPsi() {
    // Builds the PSI function straight on this stub, using the stub's own element type.
    return new JSFunctionImpl<JSFunctionStub>(this, (IStubElementType<JSFunctionStub, JSFunction>)getStubType());
  }

  /**
   * Adds nothing to any stub index, and the next method writes no data.
   */
  public void index(IndexSink sink) {
  }

  public void serialize(StubOutputStream dataStream) throws IOException {}

  public String getName() {
    return ((JSNamedElementProxy)myProxy).getName();
  }

  public JSFunction getRealElement() {
    // Resolves the proxy to its element and casts it to a function; any other element type raises
    // ClassCastException.
    return (JSFunction)myProxy.getElement();
  }
}
