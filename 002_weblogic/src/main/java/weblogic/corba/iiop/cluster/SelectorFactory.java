package weblogic.corba.iiop.cluster;

import java.util.Random;

/**
 * The Selector for a cluster component's load-balancing algorithm: "random" picks a replica at
 * random; any other algorithm ("round-robin") takes the replicas in turn.
 */
public final class SelectorFactory
{
  private static final Selector ROUND_ROBIN = new Selector() {
    public int select(int current, int length) {
      // Wraps to 0 after the last replica: with 3 replicas, 2 gives 0. Length 0 throws
      // ArithmeticException.
      return (current + 1) % length;
    }
  };

  private static final Random RANDOM = new Random();

  private static final Selector PICK_AT_RANDOM = new Selector() {
    public int select(int current, int length) {
      // Ignores current, so the same replica may come again. Length 0 throws
      // IllegalArgumentException.
      return RANDOM.nextInt(length);
    }
  };

  private SelectorFactory() {}

  public static Selector getSelector(String algorithm)
  {
    // Case-insensitive. Null and every other name get round-robin.
    return "random".equalsIgnoreCase(algorithm) ? PICK_AT_RANDOM : ROUND_ROBIN;
  }
}
