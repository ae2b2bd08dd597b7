/*
 * Builds CssSelectorImpl objects from selector text through a small stub model. selector splits
 * the text on whitespace into simple selectors and combinators, Simple parses one simple selector
 * into an element name and suffixes, and Tag gives a tree of tags with parents and ordered
 * children. The tests check specificity counts, presentable text with combinators, and matching a
 * selector against a tag through parents and previous siblings. They also check the
 * tag-to-simple-selector map filled on a match, and the check for hierarchical selectors from a
 * class anchor.
 */
package com.intellij.psi.css.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.css.*;
import com.intellij.psi.css.impl.stubs.CssSelectorStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.css.resolve.CssResolver;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlTag;
import org.junit.jupiter.api.Test;

import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/** Specificity and right-to-left matching of CssSelectorImpl, on selectors written as text and small tag trees. */
class CssSelectorImplSpecificityAndMatchTest {
  private static final CssResolver RESOLVER = () -> false;
  /**
   * The element type of every CssSelectorImpl built here; the anonymous subclass only gives it a
   * name.
   */
  private static final CssStubElementType<CssSelectorStub, CssSelector> SELECTOR_TYPE = new CssStubElementType<>("CSS_SELECTOR") { };

  @Test
  void specificityCountsIdsClassesAndElements() {
    // The counts are ids, then classes, attributes and pseudo-classes, then element names. In ul
    // li.a:hover there is no id, .a and :hover give 2, and ul and li give 2; the universal * in
    // *.note adds no element.
    assertEquals(new Specificity(0, 2, 2), selector("ul li.a:hover").getSpecificity());
    assertEquals(new Specificity(1, 0, 1), selector("#nav > a").getSpecificity());
    assertEquals(new Specificity(0, 1, 0), selector("*.note").getSpecificity());
    assertEquals(new Specificity(0, 1, 1), selector("input[type]").getSpecificity());
  }

  @Test
  void presentableTextShowsCombinators() {
    // The text joins the simple selectors with their combinators, and a descendant step shows as a
    // single space.
    assertEquals("div > p.note + span ~ a b", selector("div > p.note + span ~ a b").getPresentableText());
  }

  @Test
  void matchesRightToLeftByCombinator() {
    // The tree: div has children span then directP, and span has child p, so directP's previous
    // sibling is span.
    Tag div = new Tag("div", null);
    Tag span = new Tag("span", null);
    div.add(span);
    Tag p = new Tag("p", "note");
    span.add(p);
    Tag directP = new Tag("p", "note");
    div.add(directP);

    // Matching starts at the rightmost simple selector and steps left. A > step needs the parent,
    // so p under span fails. A space takes any ancestor, so div p.note matches p. A + step needs
    // the previous sibling, which here is span, not div.
    assertTrue(selector("div > p.note").isMatch(directP, RESOLVER, null));
    assertFalse(selector("div > p.note").isMatch(p, RESOLVER, null));
    assertTrue(selector("div p.note").isMatch(p, RESOLVER, null));
    assertFalse(selector("div p.other").isMatch(p, RESOLVER, null));
    assertTrue(selector("span + p").isMatch(directP, RESOLVER, null));
    assertFalse(selector("div + p").isMatch(directP, RESOLVER, null));

    // The match fills the map from each matched tag to its simple selector; div span p matches
    // three tags, so there are 3 entries.
    Map<XmlTag, CssSimpleSelector> mapping = new HashMap<>();
    assertTrue(selector("div span p").isMatch(p, RESOLVER, mapping));
    assertEquals(3, mapping.size());
  }

  @Test
  void hierarchicalSelectorMatchesSubtagOnlyFromAClassAnchor() {
    Tag list = new Tag("ul", "menu");
    Tag item = new Tag("li", null);
    list.add(item);
    Tag link = new Tag("a", null);
    item.add(link);

    // Only the first selector is expected to match: it has a class on the anchor ul and further
    // steps. In ul.menu > a the a sits under li, not directly under ul; ul li a has no class on
    // ul; ul.menu alone has no further step.
    assertTrue(selector("ul.menu li > a").isHierarchicalSelectorThatMatchesSubtag(list, RESOLVER));
    assertFalse(selector("ul.menu > a").isHierarchicalSelectorThatMatchesSubtag(list, RESOLVER));
    assertFalse(selector("ul li a").isHierarchicalSelectorThatMatchesSubtag(list, RESOLVER));
    assertFalse(selector("ul.menu").isHierarchicalSelectorThatMatchesSubtag(list, RESOLVER));
  }

  // --- a tiny model: selector text -> stub tree of simple selectors; tags with parents and siblings ---

  private static CssSelectorImpl selector(String text) {
    // Each simple selector gets the combinator written before it, and the first gets DESCENDANT,
    // so div > p.note gives children div and p.note with combinators DESCENDANT, CHILD. Combinator
    // tokens must be separated by spaces; div>p would parse as one simple selector.
    List<StubElement<?>> children = new ArrayList<>();
    List<CssSelector.Combinator> combinators = new ArrayList<>();
    CssSelector.Combinator next = CssSelector.Combinator.DESCENDANT;
    for (String token : text.trim().split("\\s+")) {
      switch (token) {
        case ">": next = CssSelector.Combinator.CHILD; continue;
        case "+": next = CssSelector.Combinator.SIBLING; continue;
        case "~": next = CssSelector.Combinator.FOLLOWING_SIBLING; continue;
        default:
      }
      Simple simple = new Simple(token);
      children.add(new Stub<>(CssElementTypes.CSS_SIMPLE_SELECTOR, simple, List.of()));
      combinators.add(next);
      next = CssSelector.Combinator.DESCENDANT;
    }
    SelectorStub stub = new SelectorStub(children, combinators.toArray(new CssSelector.Combinator[0]));
    CssSelectorImpl selector = new CssSelectorImpl(stub, SELECTOR_TYPE);
    // The stub and the selector refer to each other, so the stub gets its psi only after the
    // selector has been built from it.
    stub.psi = selector;
    return selector;
  }

  private static class Stub<T extends PsiElement> implements StubElement<T> {
    final IElementType type;
    T psi;
    final List<StubElement<?>> children;

    Stub(IElementType type, T psi, List<StubElement<?>> children) {
      this.type = type;
      this.psi = psi;
      this.children = children;
    }

    @Override public IElementType getStubType() { return type; }
    @Override public StubElement<?> getParentStub() { return null; }
    @Override public List<StubElement<?>> getChildrenStubs() { return children; }
    @Override public T getPsi() { return psi; }
  }

  private static class SelectorStub extends Stub<CssSelector> implements CssSelectorStub {
    final CssSelector.Combinator[] combinators;

    SelectorStub(List<StubElement<?>> children, CssSelector.Combinator[] combinators) {
      super(null, null, children);
      this.combinators = combinators;
    }

    @Override public CssSelector.Combinator[] getCombinators() { return combinators; }
    @Override public boolean isAmpersandSelector() { return false; }
  }

  private static class Simple implements CssSimpleSelector {
    final String text;
    final String element;
    final List<CssSelectorSuffix> suffixes = new ArrayList<>();

    Simple(String text) {
      this.text = text;
      // Splitting before each . # : or [ separates the element name from its suffixes. input[type]
      // gives input and [type]; a text starting with a mark, such as .a, has no name part, and its
      // element becomes *.
      String[] parts = text.split("(?=[.#:\\[])");
      element = parts[0].matches("[.#:\\[].*") ? "*" : parts[0];
      for (String part : parts) {
        // The reference comparison skips the first part only, and only when that part is an
        // element name.
        if (part.isEmpty() || part == parts[0] && !part.matches("[.#:\\[].*")) continue;
        String name = part.substring(1).replace("]", "");
        switch (part.charAt(0)) {
          case '.': suffixes.add((CssClass)new Suffix(name, CssSelectorSuffixType.CLASS)); break;
          case '#': suffixes.add(new IdSuffix(name)); break;
          case ':': suffixes.add(new PseudoSuffix(name)); break;
          default: suffixes.add(new AttributeSuffix(name));
        }
      }
    }

    @Override public CssSelectorSuffix[] getSelectorSuffixes() { return suffixes.toArray(CssSelectorSuffix.EMPTY_ARRAY); }
    @Override public boolean isUniversalSelector() { return element.equals("*"); }
    @Override public String getPresentableText() { return text; }

    @Override
    public boolean isMatch(XmlTag tag, CssResolver resolver) {
      // Only the element name and class suffixes are checked, and a class must equal the whole
      // class attribute: p.note matches a p with class note, while p.other does not. Ids,
      // pseudo-classes and attributes never reject a tag.
      if (!isUniversalSelector() && !element.equals(tag.getName())) return false;
      for (CssSelectorSuffix suffix : suffixes) {
        if (suffix instanceof CssClass && !Objects.equals(tag.getAttributeValue("class"), suffix.getName())) return false;
      }
      return true;
    }
  }

  private static class Suffix implements CssClass {
    final String name;
    final CssSelectorSuffixType type;
    Suffix(String name, CssSelectorSuffixType type) { this.name = name; this.type = type; }
    @Override public String getName() { return name; }
    @Override public CssSelectorSuffixType getType() { return type; }
  }

  private static class IdSuffix implements CssIdSelector {
    final String name;
    IdSuffix(String name) { this.name = name; }
    @Override public String getName() { return name; }
    @Override public CssSelectorSuffixType getType() { return CssSelectorSuffixType.ID; }
  }

  private static class PseudoSuffix extends IdSuffix implements CssPseudoClass {
    PseudoSuffix(String name) { super(name); }
  }

  private static class AttributeSuffix implements CssAttribute {
    final String name;
    AttributeSuffix(String name) { this.name = name; }
    @Override public String getName() { return name; }
    @Override public CssSelectorSuffixType getType() { return CssSelectorSuffixType.CLASS; }
  }

  private static class Tag implements XmlTag {
    final String name;
    final String cls;
    Tag parent;
    final List<Tag> children = new ArrayList<>();

    Tag(String name, String cls) { this.name = name; this.cls = cls; }

    /**
     * Sets the child's parent and appends the child, so sibling order is the order of the add
     * calls.
     */
    void add(Tag child) { child.parent = this; children.add(child); }

    @Override public String getName() { return name; }
    @Override public String getAttributeValue(String qualifiedName) { return qualifiedName.equals("class") ? cls : null; }
    @Override public PsiElement getParent() { return parent; }
    @Override public PsiElement getFirstChild() { return children.isEmpty() ? null : children.get(0); }

    @Override
    public PsiElement getNextSibling() {
      if (parent == null) return null;
      // indexOf finds this tag by identity, since Tag does not override equals; the last child has
      // no next sibling.
      int i = parent.children.indexOf(this);
      return i + 1 < parent.children.size() ? parent.children.get(i + 1) : null;
    }

    @Override
    public PsiElement getPrevSibling() {
      if (parent == null) return null;
      int i = parent.children.indexOf(this);
      return i > 0 ? parent.children.get(i - 1) : null;
    }
  }
}
