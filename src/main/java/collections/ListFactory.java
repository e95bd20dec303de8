package collections;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ListFactory {
  private ListFactory() {
  }

  /**
   * An unmodifiable list of the arguments, in order.
   */
  @SafeVarargs
  public static <T> List<T> listOf(T... items) {
    return Collections.unmodifiableList(Arrays.asList(items.clone()));
  }
}
