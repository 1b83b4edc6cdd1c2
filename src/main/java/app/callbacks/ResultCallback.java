/*
 * One-method callback that receives a Request together with its Response.
 */
package app.callbacks;

import app.requests.Request;

public interface ResultCallback {
  void onResult(Request request, Response response);
}
