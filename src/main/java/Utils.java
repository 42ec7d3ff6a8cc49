/*
 * Static helpers: a shared random source, a sleep that swallows interrupts, a trimmed lookup of an
 * application property, and a masked quicksort whose order suits the masked binary search.
 */
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public final class Utils {
   public static Random random = new Random(System.currentTimeMillis());

   public static int randomInt(int bound) {
      // A bound of 0 throws ArithmeticException from the modulo.
      return Math.abs(random.nextInt()) % bound;
   }

   // Binary search over values compared under a bit mask; a negative mask or high bound means "all bits" / "whole array".
   public static int binarySearchMasked(int[] values, int key, int mask, int high) {
      int low = 0;
      if(mask < 0) {
         mask = -1;
      }

      if(high < 0) {
         high = values.length - 1;
      }

      // values must be ascending under the same mask, as quickSortMasked leaves them. For example,
      // {10, 20, 30} with key 30 tests mid 1 (20), moves low to 2 and matches at index 2.
      key &= mask;

      int next;
      do {
         if(low > high) {
            return -1;
         }

         // This parses as (low + high) >> 1.
         int mid = low + high >> 1;
         int masked;
         if((masked = values[mid] & mask) == key) {
            return mid;
         }

         if(key < masked) {
            next = mid - 1;
         } else {
            next = low;
            if(key <= masked) {
               continue;
            }

            low = mid + 1;
            next = high;
         }
      } while((high = next) >= 0);

      return next;
   }

   public static String getTrimmedAppProperty(MIDlet midlet, String key) {
      String value;
      // Returns null when the property is absent, otherwise the value with surrounding whitespace
      // removed.
      return (value = midlet.getAppProperty(key)) != null?value.trim():value;
   }

   public static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         ;
      }

   }

   /**
    * Sorts values[from..to] inclusive by value & mask, with values[from] as the pivot. Whole
    * values are moved, so unmasked bits travel with their keys.
    */
   public static void quickSortMasked(int[] values, int from, int to, int mask) {
      int left = from;
      int right = to;
      if(to - from >= 1) {
         int pivot = values[from] & mask;

         while(right > left) {
            while((values[left] & mask) <= pivot && left <= to && right > left) {
               ++left;
            }

            while((values[right] & mask) > pivot && right >= from && right >= left) {
               --right;
            }

            if(right > left) {
               int swap = values[left];
               values[left] = values[right];
               values[right] = swap;
            }
         }

         int swap = values[from];
         values[from] = values[right];
         values[right] = swap;
         quickSortMasked(values, from, right - 1, mask);
         quickSortMasked(values, right + 1, to, mask);
      }

   }
}
