/*
 * Inclusive integer range built on IntProgression's first and last bounds. Equality and hashing
 * ignore step. Every empty range (first > last) counts as equal to every other and hashes to -1,
 * which keeps hashCode consistent with equals.
 */
package ranges;

public final class IntRange extends IntProgression {
   public static final IntRange EMPTY;

   public final boolean equals(Object o) {
      if (o instanceof IntRange) {
         // The bounds are compared only when at least one side is non-empty, so two empty ranges
         // such as 5..2 and 1..0 are equal.
         if (!isEmpty() || !((IntRange)o).isEmpty()) {
            IntProgression other = (IntRange)o;
            int first = other.first;
            if (this.first != first || last != other.last) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public final int hashCode() {
      if (isEmpty()) {
         // Empty ranges all share -1, so the empty ranges that equals treats as equal also hash
         // alike.
         return -1;
      }
      return first * 31 + last;
   }

   public final boolean isEmpty() {
      return first > last;
   }

   public final String toString() {
      return first + ".." + last;
   }

   static {
      // Since 1 > 0, EMPTY satisfies isEmpty.
      EMPTY = new IntRange(1, 0, 1);
   }

   public IntRange(int start, int endInclusive, int step) {
      super(start, endInclusive, step);
   }
}
