// Stand-in for the host: decides whether two objects are equal (from the host's own build of Trove).
package gnu.trove;

public interface Equality<T> {
  boolean equals(T o1, T o2);
}
