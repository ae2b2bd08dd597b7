/*
 * Stores an ES6 `export default` assignment as a stub holding an optional initializer reference
 * and an optional type. Three flags travel in the base flag word: whether a reference is present,
 * whether a type is present, and whether that type is source-strict. serialize and the stream
 * constructor consult the same presence flags, so optional values appear in the stream only when
 * flagged and are read back in the same order. index publishes keys for anonymous default exports,
 * for the module's file base name, and for an alternative default name a call expression may
 * carry.
 */
package com.intellij.lang.ecmascript6.stubs.impl;

import com.intellij.javascript.JSFileReference;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportDefaultAssignmentImpl;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportDefaultAssignmentStub;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.ES6DefaultAssignmentModuleIndex;
import com.intellij.lang.javascript.psi.stubs.ES6ExportedMembersByKindIndex;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubBase;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubElementTypeHolder;
import com.intellij.lang.javascript.psi.stubs.impl.JSTypeHolderOwner;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ExportDefaultAssignmentStubImpl extends JSStubBase<ES6ExportDefaultAssignment>
  implements ES6ExportDefaultAssignmentStub, JSTypeHolderOwner {

  /**
   * Each flag must stay listed in FLAGS_STRUCTURE; the order given there fixes the flag layout in
   * stored stubs.
   */
  private static final BooleanStructureElement HAS_INITIALIZER_REFERENCE_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_TYPE_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement TYPE_STRICT_FLAG = new BooleanStructureElement();
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(HAS_INITIALIZER_REFERENCE_FLAG, HAS_TYPE_FLAG, TYPE_STRICT_FLAG);

  @Nullable private final String myInitializerReference;
  @Nullable private final JSStubElementTypeHolder myTypeHolder;

  /**
   * The presence flags are set from the values actually found, so serialize and the reader agree
   * on what follows.
   */
  public ES6ExportDefaultAssignmentStubImpl(ES6ExportDefaultAssignment psi, StubElement parent) {
    super(psi, parent, ES6StubElementTypes.EXPORT_DEFAULT_ASSIGNMENT);
    String initializerReference = psi.getInitializerReference();
    writeFlag(HAS_INITIALIZER_REFERENCE_FLAG, initializerReference != null);
    myInitializerReference = initializerReference;

    JSType jsType = psi.getJSType();
    writeFlag(HAS_TYPE_FLAG, jsType != null);
    // TYPE_STRICT_FLAG has no payload of its own; it is false whenever there is no type at all.
    writeFlag(TYPE_STRICT_FLAG, jsType != null && jsType.isSourceStrict());
    myTypeHolder = JSStubElementTypeHolder.fromJSType(jsType);
  }

  /**
   * Each optional value is read only when its presence flag is set, in the order serialize writes
   * them: reference first, then type.
   */
  public ES6ExportDefaultAssignmentStubImpl(StubInputStream dataStream, StubElement parentStub) throws IOException {
    super(dataStream, parentStub, ES6StubElementTypes.EXPORT_DEFAULT_ASSIGNMENT);
    myInitializerReference = readFlag(HAS_INITIALIZER_REFERENCE_FLAG) ? dataStream.readNameString() : null;
    myTypeHolder = readFlag(HAS_TYPE_FLAG) ? JSStubElementTypeHolder.fromDataStream(dataStream) : null;
  }

  @Override
  public void serialize(StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // The conditions mirror the stream constructor; changing one without the other would misalign
    // every later read.
    if (readFlag(HAS_INITIALIZER_REFERENCE_FLAG)) dataStream.writeName(myInitializerReference);
    if (readFlag(HAS_TYPE_FLAG)) JSStubElementTypeHolder.serialize(myTypeHolder, dataStream);
  }

  @Override
  public ES6ExportDefaultAssignment createPsi() {
    return new ES6ExportDefaultAssignmentImpl(this);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  /**
   * Produces nothing when the export points at an initializer reference. Otherwise it may record
   * "def" under the exported-members-by-kind index, the file base name under the
   * default-assignment module index, and an alternative name for call expressions.
   */
  @Override
  public void index(IndexSink sink) {
    ES6ExportDefaultAssignment psi = getPsi();
    String initReference = getInitializerReference();
    if (initReference != null) {
      return;
    }

    // An element counts as named only if it is a JSQualifiedNamedElement with a non-null name;
    // anything else is indexed under the "def" kind.
    JSElement stubSafeElement = psi.getStubSafeElement();
    String elementName = stubSafeElement instanceof JSQualifiedNamedElement ? ((JSQualifiedNamedElement)stubSafeElement).getName() : null;
    if (elementName == null) {
      sink.occurrence(ES6ExportedMembersByKindIndex.KEY, "def");
    }

    PsiElement context = psi.getContext();
    String baseName = null;
    // Only external modules that are not TypeScript module declarations key the default export by
    // file name.
    if (ES6PsiUtil.isExternalModule(context) && !(context instanceof TypeScriptModule)) {
      PsiFile containingFile = context.getContainingFile();
      String fileName = containingFile.getName();
      if (!StringUtil.isEmpty(fileName)) {
        // The base name is indexed only if it is a valid Java identifier, so a base name such as
        // my-lib is skipped.
        baseName = JSFileReference.getFileNameWithoutExtension(fileName, JSFileReference.IMPLICIT_EXTENSIONS);
        if (StringUtil.isJavaIdentifier(baseName)) {
          sink.occurrence(ES6DefaultAssignmentModuleIndex.KEY, baseName);
        }
      }
    }

    if (stubSafeElement instanceof JSCallExpression) {
      JSElementIndexingData indexingData = ((JSCallExpression)stubSafeElement).getIndexingData();
      Map<String, String> userStrings = indexingData != null ? indexingData.getUserStrings() : null;
      if (userStrings != null) {
        String symbolName = userStrings.get("alt.default.name");
        // The alternative name is skipped when it equals the base name, so the same key is not
        // recorded twice; the comparison uses baseName even when the identifier check kept it out
        // of the index.
        if (symbolName != null && !symbolName.equals(baseName)) {
          sink.occurrence(ES6DefaultAssignmentModuleIndex.KEY, symbolName);
        }
      }
    }
  }

  @Override
  @Nullable
  public String getInitializerReference() {
    return myInitializerReference;
  }

  @Nullable
  public String getTypeString() {
    // Null when the stub carries no type.
    return myTypeHolder != null ? myTypeHolder.getTypeString() : null;
  }

  public boolean isTypeStrict() {
    return readFlag(TYPE_STRICT_FLAG);
  }

  @Nullable
  @Override
  public JSStubElementTypeHolder getJSTypeHolder() {
    return myTypeHolder;
  }
}
