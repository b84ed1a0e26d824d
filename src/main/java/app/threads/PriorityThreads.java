/*
 * Starts three HandlerThreads in the constructor, at Android priorities 0, -1 and -2, so each has
 * a running looper once built; position is a counter that reset zeroes.
 */
package app.threads;

import android.os.HandlerThread;

public final class PriorityThreads {
   public final HandlerThread normalThread;
   public final HandlerThread mediumThread;
   public final HandlerThread lowThread;
   public int position;

   public PriorityThreads() {
      this.normalThread = new HandlerThread("PriorityHandlerThread", 0);
      this.mediumThread = new HandlerThread("PriorityHandlerThread-1", -1);
      this.lowThread = new HandlerThread("PriorityHandlerThread-2", -2);
      this.normalThread.start();
      this.mediumThread.start();
      this.lowThread.start();
   }

   /**
    * Returns this so the call can be chained.
    */
   public final PriorityThreads reset() {
      this.position = 0;
      return this;
   }
}
