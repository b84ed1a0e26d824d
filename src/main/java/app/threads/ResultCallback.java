/*
 * Callback that receives either a Result or an IOException.
 */
package app.threads;

import java.io.IOException;

public interface ResultCallback {
   void onResult(Result result);

   void onError(IOException e);
}
