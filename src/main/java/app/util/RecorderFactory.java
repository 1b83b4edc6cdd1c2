/*
 * Creates a MediaRecorder through its Context-taking constructor, which exists from API 31.
 */
package app.util;

import android.content.Context;
import android.media.MediaRecorder;

public abstract class RecorderFactory {

  public static MediaRecorder createMediaRecorder(Context context) {
    return new MediaRecorder(context);
  }
}
