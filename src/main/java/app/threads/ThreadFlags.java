/*
 * Holds a static timestamp and two flags; getTimestamp reads the timestamp, clearPending resets
 * pending.
 */
package app.threads;

public abstract class ThreadFlags {
   public static long timestamp;
   public static boolean pending;
   public static boolean active;

   public static long getTimestamp() {
      return timestamp;
   }

   public static void clearPending() {
      pending = false;
   }
}
