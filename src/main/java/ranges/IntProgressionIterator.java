/*
 * Iterates the arithmetic progression start, start+step, ... and stops after yielding end. The
 * constructor decides once whether anything remains, and nextInt moves nextValue forward until it
 * equals end, which it yields as the last value. end must be a value the progression lands on
 * exactly, since the stop test is equality.
 */
package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;
import j4.a_2;

public final class IntProgressionIterator implements Iterator, a_2 {
   public final int step;
   public final int end;
   public boolean hasRemaining;
   public int nextValue;

   public IntProgressionIterator(int start, int end, int step) {
      this.step = step;
      this.end = end;
      boolean remaining = false;
      // Non-empty only when the step moves from start toward end; e.g. start=5, end=1, step=-2 is
      // non-empty, but step=2 with the same bounds is empty.
      if (step > 0 ? start <= end : start >= end) {
         remaining = true;
      }

      this.hasRemaining = remaining;
      // An empty iterator parks nextValue at end, so nextInt goes straight to the end branch and
      // throws.
      this.nextValue = !remaining ? end : start;
   }

   public final boolean hasNext() {
      return hasRemaining;
   }

   public final Object next() {
      return nextInt();
   }

   public final int nextInt() {
      int value = this.nextValue;
      // Reaching end yields it once and clears hasRemaining; any later call finds end again and
      // throws.
      if (value == end) {
         if (!hasRemaining) {
            throw new NoSuchElementException();
         }

         hasRemaining = false;
      } else {
         this.nextValue = step + value;
      }

      return value;
   }

   public final void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }
}
