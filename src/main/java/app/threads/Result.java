/*
 * Immutable holder pairing an integer code with a string body.
 */
package app.threads;

public final class Result {
   public final int code;
   public final String body;

   public Result(int code, String body) {
      this.code = code;
      this.body = body;
   }
}
