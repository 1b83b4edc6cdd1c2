/*
 * Opens an android.media ExifInterface over a photo stream, letting IOException from reading it
 * reach the caller.
 */
package app.util;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public abstract class ExifReader {

  public static ExifInterface readExif(final InputStream photoStream) throws IOException {
    return new ExifInterface(photoStream);
  }
}
