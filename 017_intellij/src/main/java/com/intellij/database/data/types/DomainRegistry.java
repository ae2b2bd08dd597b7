/*
 * Looks up data-type domains for a database system and optional version, and picks the domain that
 * fits a column or a given domain. The static get scans the extension point's registries in order
 * and returns the first whose isSuitable accepts the arguments. Subclasses fill an
 * insertion-ordered set through add, and instance lookup returns the first domain in that set that
 * accepts a column descriptor. getMostRecentDomain keeps the registered domains that contain a
 * given domain, ranks them by compatibility, and narrows the best one. Limits and Limit hold value
 * ranges keyed by a size parameter and kept sorted by it, from which min and max values and
 * parameters are derived.
 */
package com.intellij.database.data.types;

import com.intellij.database.Dbms;
import com.intellij.database.data.types.domain.Compatibility;
import com.intellij.database.data.types.domain.Domain;
import com.intellij.database.datagrid.DataGridUtil;
import com.intellij.database.datagrid.mutating.ColumnDescriptor;
import com.intellij.database.util.Version;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DomainRegistry {

  public static final ExtensionPointName<DomainRegistry> EP_NAME = ExtensionPointName.create("com.intellij.database.domainRegistry");

  /**
   * For a target domain, builds a comparator that orders candidates by their Compatibility with
   * that target, so sorting puts the smallest Compatibility first, and getMostRecentDomain takes
   * that first element.
   */
  public static final Function<Domain, Comparator<Domain>> COMPARATOR_GENERATOR = new Function<Domain, Comparator<Domain>>() {
    @Override
    public Comparator<Domain> fun(final Domain domain) {
      return new Comparator<Domain>() {
        @Override
        public int compare(Domain o1, Domain o2) {
          Compatibility c1 = o1.getCompatibility(domain);
          Compatibility c2 = o2.getCompatibility(domain);
          return c1.compareTo(c2);
        }
      };
    }
  };

  private final Dbms myDbms;
  /**
   * Insertion order matters, because getDomain returns the first suitable domain in the order
   * subclasses added them, and an equal domain added twice is kept once.
   */
  private final Set<Domain> mySet;

  protected DomainRegistry(@NotNull Dbms dbms) {
    myDbms = dbms;
    mySet = ContainerUtil.newLinkedHashSet();
  }

  @Nullable
  public Domain getDomain(@NotNull final ColumnDescriptor descriptor) {
    // Yields null when no registered domain accepts the descriptor.
    return ContainerUtil.find(mySet, domain -> domain.isSuitable(descriptor));
  }

  @NotNull
  public Collection<Domain> getDomains() {
    return Collections.unmodifiableSet(mySet);
  }

  /**
   * Only the Dbms identity is checked and the version is ignored, so a registry that depends on
   * versions has to override this.
   */
  public boolean isSuitable(@NotNull Dbms dbms, @Nullable Version rdbmsVersion) {
    return myDbms == dbms;
  }

  protected final void add(@NotNull Domain domain) {
    mySet.add(domain);
  }

  @NotNull
  public static Domain getMostRecentDomain(@NotNull Domain domain, @NotNull Dbms dbms, @Nullable Version rdbmsVersion) {
    DomainRegistry registry = get(dbms, rdbmsVersion);
    // With no registry for this dbms, Domain.EMPTY is returned instead of null.
    if (registry == null) return Domain.EMPTY;

    Collection<Domain> domains = registry.getDomains();
    final Domain unwrapped = DataGridUtil.unwrap(domain);
    // Only domains that contain the unwrapped domain are candidates, and the winner is narrowed to
    // that unwrapped domain, not to the wrapper passed in.
    List<Domain> suitable = ContainerUtil.filter(domains, domain1 -> domain1.contains(unwrapped));
    Comparator<Domain> fun = COMPARATOR_GENERATOR.fun(unwrapped);
    ContainerUtil.sort(suitable, fun);
    Domain first = ContainerUtil.getFirstItem(suitable);
    return first == null ? Domain.EMPTY : first.narrow(unwrapped);
  }

  @Nullable
  public static DomainRegistry get(@NotNull Dbms dbms, @Nullable Version rdbmsVersion) {
    for (DomainRegistry registry : EP_NAME.getExtensions()) {
      // Extension order decides which registry wins when several accept the same dbms and version.
      if (registry.isSuitable(dbms, rdbmsVersion)) return registry;
    }
    return null;
  }

  @Nullable
  public static Domain getDomain(@NotNull Dbms dbms,
                                 @Nullable Version rdbmsVersion,
                                 @NotNull ColumnDescriptor descriptor,
                                 boolean raw) {
    DomainRegistry registry = get(dbms, rdbmsVersion);
    Domain domain = registry == null ? null : registry.getDomain(descriptor);
    // With raw set, the registered domain is returned as is, and otherwise it is narrowed to the
    // descriptor.
    return domain == null ? null : raw ? domain : domain.narrow(descriptor);
  }

  public static final class CommonLimits {
    /**
     * Computed in double arithmetic, not as an integer.
     */
    public static final double BIGINT_UNSIGNED_MAX = Math.pow(2, 64) - 1;
  }

  public static class Limits {
    private final Limit[] myLimits;

    public Limits(@NotNull Limit... limits) {
      myLimits = limits;
      // The varargs array is stored without copying and sorted in place by ascending max
      // parameter, and every lookup below relies on that order.
      Arrays.sort(myLimits);
    }

    @NotNull
    public Number minValue(@NotNull Number parameterValue) {
      return get(parameterValue, new Function<Limit, Number>() {
        @Override
        public Number fun(Limit limit) {
          return limit.getMinValue();
        }
      });
    }

    @NotNull
    public Number maxValue(@NotNull Number parameterValue) {
      return get(parameterValue, new Function<Limit, Number>() {
        @Override
        public Number fun(Limit limit) {
          return limit.getMaxValue();
        }
      });
    }

    @NotNull
    public Number min() {
      // Uses the last limit, the one with the largest max parameter after sorting. An empty Limits
      // fails the not-null assertion here and in max.
      return ObjectUtils.assertNotNull(ArrayUtil.getLastElement(myLimits)).getMinValue();
    }

    @NotNull
    public Number max() {
      return ObjectUtils.assertNotNull(ArrayUtil.getLastElement(myLimits)).getMaxValue();
    }

    @NotNull
    public Number parameterValueFromMax(@NotNull Number maxValue) {
      for (Limit limit : myLimits) {
        // Picks the first limit whose max value reaches the request. With limits (8, max 127) and
        // (16, max 32767), a max value of 200 gives 16, and anything above 32767 falls back to the
        // last limit.
        if (Double.compare(limit.getMaxValue().doubleValue(), maxValue.doubleValue()) >= 0) {
          return limit.getMaxParameter();
        }
      }
      return ObjectUtils.assertNotNull(ArrayUtil.getLastElement(myLimits)).getMaxParameter();
    }

    @NotNull
    public Number minParameterValue(@NotNull Number parameterValue) {
      for (Limit limit : myLimits) {
        // Unlike get, this uses greater-or-equal. With max parameters 8 and 16, a parameter of 8
        // gives 8, 10 gives 16, and 20 falls back to 16.
        if (Double.compare(limit.getMaxParameter().doubleValue(), parameterValue.doubleValue()) >= 0) {
          return limit.getMaxParameter();
        }
      }
      return ObjectUtils.assertNotNull(ArrayUtil.getLastElement(myLimits)).getMaxParameter();
    }

    // Applies the getter to the first limit whose max parameter exceeds the given one, else to the last limit.
    @NotNull
    private Number get(@NotNull Number parameter, @NotNull Function<Limit, Number> getter) {
      for (Limit limit : myLimits) {
        // Strictly greater: with max parameters 8 and 16, a parameter of 8 selects the 16 limit,
        // and 20 falls back to the 16 limit.
        if (Double.compare(limit.getMaxParameter().doubleValue(), parameter.doubleValue()) > 0) {
          return getter.fun(limit);
        }
      }
      return getter.fun(ArrayUtil.getLastElement(myLimits));
    }
  }

  public static class Limit implements Comparable<Limit> {
    private final Number myMaxParameter;
    private final Number myMinValue;
    private final Number myMaxValue;

    public Limit(@NotNull Number maxParameter, @NotNull Number minValue, @NotNull Number maxValue) {
      myMaxParameter = maxParameter;
      myMaxValue = maxValue;
      myMinValue = minValue;
    }

    @NotNull
    public Number getMaxParameter() {
      return myMaxParameter;
    }

    @NotNull
    public Number getMaxValue() {
      return myMaxValue;
    }

    @NotNull
    public Number getMinValue() {
      return myMinValue;
    }

    @Override
    public int compareTo(@NotNull Limit o) {
      // Only the max parameter is compared, as doubles, so limits that share it compare equal, and
      // the stable object sort keeps them in their given order.
      return Double.compare(myMaxParameter.doubleValue(), o.myMaxParameter.doubleValue());
    }
  }
}
