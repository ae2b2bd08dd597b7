/*
 * Resolves references in TypeScript files written to a temporary directory and opened as a
 * project, so resolution goes through the dialect handlers the descriptor registers. resolve
 * writes the text to a.ts, finds each named reference by the last place its text occurs, and
 * returns what each one resolves to. The tests cover members reached through interface, object,
 * class, generic, array element, call and cast types, names in extends lists and new expressions,
 * and enum members. A name that does not exist must resolve to null.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** References in a TypeScript file on disk, resolved through the TypeScript dialect handlers that the descriptor registers. */
class TypeScriptSpecificHandlersFactoryTest {
  /**
   * JUnit gives each test a fresh directory, so each test's a.ts lives in a project of its own.
   */
  @TempDir
  Path dir;

  @BeforeAll
  static void registerFileTypes() {
    // Done once before all tests so that the .ts file written to disk is given the TypeScript file
    // type.
    JSFileTypesForTests.register();
  }

  /** What each reference resolves to, the reference found by the last occurrence of its text in the file. */
  private List<PsiElement> resolve(String text, String... references) throws Exception {
    Path path = Files.writeString(dir.resolve("a.ts"), text);
    // The directory is opened as a project, and the PSI file is found through the local file
    // system's view of the written path.
    PsiFile file = PsiManager.getInstance(ProjectManager.getInstance().openProject(dir))
      .findFile(LocalFileSystem.getInstance().findFileByIoFile(path.toFile()));
    return Stream.of(references)
      .map(r -> PsiTreeUtil.getParentOfType(file.findElementAt(text.lastIndexOf(r)), JSReferenceExpression.class).resolve()).toList();
  }

  @Test
  void aMemberOfAnInterfaceOrObjectTypeResolvesThroughTheQualifiersTypeAndAMissingNameToNothing() throws Exception {
    String text = "interface P { name: string; greet(): boolean }\nfunction use(p: P) { p.greet(); let x = p.name; let z = p.missing; }\n" +
                  "let o: { a: number; b?: string } = { a: 1 };\nlet w = o.a;\n";
    // Each text is chosen to occur last at the use: "name;" and "a;" first appear as written in
    // p.name; and o.a;.
    List<PsiElement> resolved = resolve(text, "greet()", "name;", "missing", "a;");
    assertEquals("greet(): boolean", assertInstanceOf(TypeScriptFunctionSignature.class, resolved.get(0)).getText());
    assertEquals("name: string", assertInstanceOf(TypeScriptPropertySignature.class, resolved.get(1)).getText());
    assertNull(resolved.get(2));
    // A member of an inline object type resolves to its declaration in that type literal.
    assertEquals("a: number", resolved.get(3).getText());
  }

  @Test
  void aClassOrInterfaceSeesWhatItExtendsAndAMemberResolvesThroughItsSupers() throws Exception {
    String text = "class A { w: number = 1; }\nclass B extends A { v: number = 2; }\ninterface P { name: string }\n" +
                  "interface Q extends P { age: number }\nfunction use(b: B, q: Q) { return [b.w, b.v, b.nope, q.name, q.age]; }\n";
    // The last four are type names: "A {" and "P {" occur last after extends, while "B," and "Q)"
    // occur last in the parameter list. Items 5 to 8 are therefore the declarations the types
    // name.
    List<PsiElement> resolved = resolve(text, "w,", "v,", "nope", "name,", "age]", "A {", "B,", "P {", "Q)");
    TypeScriptClass a = assertInstanceOf(TypeScriptClass.class, resolved.get(5));
    TypeScriptClass b = assertInstanceOf(TypeScriptClass.class, resolved.get(6));
    TypeScriptInterface p = assertInstanceOf(TypeScriptInterface.class, resolved.get(7));
    // B's super class array holds A exactly, and the next line checks Q's holds P.
    assertArrayEquals(new JSClass[]{a}, b.getSuperClasses());
    assertArrayEquals(new JSClass[]{p}, assertInstanceOf(TypeScriptInterface.class, resolved.get(8)).getSuperClasses());
    // b.w is not declared in B, so it resolves to the field A declares.
    assertSame(a.findFieldByName("w"), resolved.get(0));
    assertSame(b.findFieldByName("v"), resolved.get(1));
    assertNull(resolved.get(2));
    assertEquals("name: string", assertInstanceOf(TypeScriptPropertySignature.class, resolved.get(3)).getText());
    assertEquals("age: number", resolved.get(4).getText());
  }

  @Test
  void aNameInAnExtendsListResolvesToTheTypeAndNotToAValueOfThatName() throws Exception {
    String text = "interface P { name: string }\nconst P = 1;\ninterface Q extends P {}\n";
    // "P {}" occurs only in the extends list; it must reach the interface and not the const P
    // declared after it.
    assertInstanceOf(TypeScriptInterface.class, resolve(text, "P {}").get(0));
  }

  @Test
  void aClassIsFoundByNameAndItsFieldThroughAParameterOfItsType() throws Exception {
    String text = "class Box { w: number = 1; }\nfunction f(b: Box) { return b.w; }\nlet n = new Box();\n";
    // The parameter type, the name after new, and b.w must all reach the same class and its field.
    List<PsiElement> resolved = resolve(text, "Box)", "Box(", "w;");
    TypeScriptClass box = assertInstanceOf(TypeScriptClass.class, resolved.get(0));
    assertSame(box, resolved.get(1));
    assertSame(box.findFieldByName("w"), resolved.get(2));
  }

  @Test
  void aClassNamedInANewWithArgumentsResolvesToTheConstructorItCalls() throws Exception {
    PsiElement a = resolve("class A { constructor(x: number) {} }\nlet a = new A(1);\n", "A(1)").get(0);
    // A class with a constructor, named in new A(1), resolves to that constructor function and not
    // to the class.
    assertTrue(assertInstanceOf(JSFunction.class, a).isConstructor());
  }

  @Test
  void aSubclassWithoutAConstructorNamedInANewResolvesToItselfAndNotToTheConstructorOfItsSuper() throws Exception {
    String text = "class A { constructor(x: number) {} }\nclass B extends A {}\nlet b = new B(1);\n";
    // B declares no constructor, so new B(1) resolves to the class B itself.
    assertEquals("class B extends A {}", resolve(text, "B(1)").get(0).getText());
  }

  @Test
  void anEnumMemberResolvesThroughTheEnumBeforeAndAfterACallAndAMissingOneToNothing() throws Exception {
    // foo is called without being declared; Kind.Tool after that call must still resolve.
    String text = "enum Kind { Food, Tool }\nlet j = Kind.Food;\nfoo();\nlet k = Kind.Tool;\nlet n = Kind.Nope;\n";
    List<PsiElement> resolved = resolve(text, "Food;", "Tool;", "Nope");
    assertEquals("Food", assertInstanceOf(TypeScriptEnumField.class, resolved.get(0)).getName());
    assertEquals("Tool", assertInstanceOf(TypeScriptEnumField.class, resolved.get(1)).getName());
    assertNull(resolved.get(2));
  }

  @Test
  void anElementOfATypedArrayIndexedByALoopVariableHasTheElementsMembers() throws Exception {
    // items[i] is indexed by the loop variable, so its type is the element type Item, whose price
    // is found and whose nope is not.
    String text = "interface Item { name: string; price: number }\nfunction cost(items: Item[]): number {\n  let sum = 0;\n" +
                  "  for (let i = 0; i < items.length; i++) { sum += items[i].price; items[i].nope; }\n  return sum;\n}\n";
    List<PsiElement> resolved = resolve(text, "price;", "nope");
    assertEquals("price: number", assertInstanceOf(TypeScriptPropertySignature.class, resolved.get(0)).getText());
    assertNull(resolved.get(1));
  }

  @Test
  void aMemberOfAGenericTypeResolvesThroughItsTypeWithArguments() throws Exception {
    String text = "interface Box<T> { v: T }\nclass Shelf<T> { first(): T { return null; } }\nlet b: Box<number> = null;\nlet x = b.v;\n" +
                  "let s: Shelf<string> = null;\nlet y = s.first();\n";
    List<PsiElement> resolved = resolve(text, "v;", "first()");
    // The member's text shows the declaration, "v: T", with the type parameter as written.
    assertEquals("v: T", assertInstanceOf(TypeScriptPropertySignature.class, resolved.get(0)).getText());
    assertEquals("first", assertInstanceOf(JSFunction.class, resolved.get(1)).getName());
  }

  @Test
  void aMemberResolvesThroughTheCallOfAFunctionValuedVariableAndThroughACast() throws Exception {
    // mk has a declared return type of Box, so mk().w is looked up in Box.
    String text = "export class Box { w: number = 1; }\nconst mk = (): Box => new Box();\nlet w = mk().w;\nlet n = mk().nope;\n" +
                  "export interface Dog { bark(): string; }\nlet pet: any = null;\nlet d = (pet as Dog).bark();\nlet e = (<Dog>pet).bark();\n";
    // "bark();\nlet e" matches only the call through the as cast, since another line follows it;
    // "bark();\n" occurs last in the angle-bracket cast.
    List<PsiElement> resolved = resolve(text, "w;", "nope", "bark();\nlet e", "bark();\n");
    assertEquals("w: number = 1", resolved.get(0).getText());
    assertNull(resolved.get(1));
    assertEquals("bark(): string", resolved.get(2).getText());
    assertEquals("bark(): string", resolved.get(3).getText());
  }
}
