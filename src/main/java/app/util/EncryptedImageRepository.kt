/*
 * Stores images encrypted in app-private storage and decodes them back to bitmaps on demand. On
 * save, a picture is decoded, shrunk to a bound set by the device memory class, and turned upright
 * from EXIF data. It is then written twice, as a full JPEG under images and as a square preview
 * under image_previews, each passed through CryptoHelper before it reaches disk. Loading reads one
 * of those two files, decrypts it, scales it and keeps it in an LRU cache sized in bytes. Separate
 * helpers manage unencrypted files in intruder_photos, a plaintext temporary copy for sharing, and
 * grid sizing.
 */
package app.util

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Log
import android.util.LruCache
import androidx.core.content.FileProvider
import app.analytics.CryptoHelper
import app.attrs.SchedulersFactory
import ru.talrefen.protectednotes.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class EncryptedImageRepository(
    private val context: Context,
    private val encryptor: CryptoHelper,
    private val schedulersFactory: SchedulersFactory
    ) {

  /**
   * Log tag used by most log calls here; the rotation readers log under a shorter literal instead.
   */
  private val tag = "TAGG : ${EncryptedImageRepository::class.java.simpleName}"
  /**
   * JPEG quality on the 0–100 scale used each time a bitmap is compressed before encryption.
   */
  private val jpegQuality = 85

  /**
   * Upper bound in pixels for either side of a saved image: 1800, 2000 or 2200, depending on the
   * memory class.
   */
  private val maxWidth = getDeviceMemoryFactor()
  /**
   * Preview side length as a quarter of that bound, so 450, 500 or 550 pixels.
   */
  private val previewSize = getDeviceMemoryFactor() / 4

  private var debug = false

  /**
   * Counts entries by bitmap byteCount rather than by number, so the cache limit is a byte budget;
   * a null value weighs 0.
   */
  private class BitmapCache(maxSize: Int) : LruCache<String, Bitmap?>(maxSize) {
    override fun sizeOf(key: String, bitmap: Bitmap?): Int {
      return getBitmapSize(key, bitmap)
    }

    protected fun getBitmapSize(key: String?, bitmap: Bitmap?): Int {
      return bitmap?.byteCount ?: 0
    }

  }

  /**
   * Budget is one eighth of the memory class in bytes, for example 256 MB gives 33,554,432 bytes.
   */
  private val bitmapCache = BitmapCache(calculateCacheSize())

  /**
   * Loads bitmap either from cache or from a local file, puts new bitmap to the cache
   *
   * @return Decoded bitmap
   */
  fun loadBitmap(fileName: String, layoutWidth: Float, screenDisplaySize: Int = DISPLAY_SIZE_SCREEN): Bitmap? {
    // File name, width and display size are combined into the key, so each variant is cached
    // separately.
    val key = cacheKey(fileName, layoutWidth, screenDisplaySize)
    // A hit returns the shared cached instance, so callers must not recycle it.
    val cachedBitmap = bitmapCache.get(key)
    if (cachedBitmap != null) return cachedBitmap

    // A missing file or an out-of-memory error during decoding ends up here as null, and nothing
    // is cached.
    val bitmap = loadDecryptedBitmap(fileName, screenDisplaySize) ?: return null
    // Preview reads are only scaled, while full-size reads are also cropped to a centred square of
    // side layoutWidth.
    val scaledBitmap = if (screenDisplaySize == DISPLAY_SIZE_PREVIEW) {
      scaleBitmap(bitmap, layoutWidth)
    } else {
      createPreview(bitmap, layoutWidth)
    }

    bitmapCache.put(key, scaledBitmap)
    return scaledBitmap
  }

  /**
   * Returns null if the file is missing or memory runs out, and also when BitmapFactory cannot
   * decode the bytes; other exceptions from decryption are not caught and reach the caller.
   */
  fun loadDecryptedBitmap(fileName: String, screenDisplaySize: Int = DISPLAY_SIZE_SCREEN): Bitmap? {
    try {
      val decryptedBytes = decryptImageBytes(fileName, screenDisplaySize)
      return BitmapFactory.decodeByteArray(decryptedBytes, 0, decryptedBytes.size)
    } catch (exception: FileNotFoundException) {
      Log.e(tag, "FileNotFoundException: + ${exception.message}")
    } catch (exception: OutOfMemoryError) {
      Log.e(tag, "Out of memory error while loading $fileName", exception)
    }

    return null
  }

  fun decryptImageBytes(fileName: String, screenDisplaySize: Int = DISPLAY_SIZE_SCREEN): ByteArray {
    // The same fileName names both the full image and its preview; the display size picks the
    // directory.
    val file = if (screenDisplaySize == DISPLAY_SIZE_PREVIEW) {
      getPreviewFile(fileName)
    } else {
      getImageFile(fileName)
    }
    // The whole file is read into memory and decrypted in one call.
    val fileBytes = file.readBytes()
    return encryptor.decryptBytes(fileBytes)
  }

  fun createShareIntent(fileName: String): Intent? {
    // Writes a decrypted plaintext copy into the cache dir; deleteTempFile removes it once sharing
    // is done.
    val tmpFile = createTempFile(fileName) ?: return null
    val shareUri = FileProvider.getUriForFile(context, "com.example.protectednotes.provider", tmpFile)
    return Intent().apply {
      action = Intent.ACTION_SEND
      data = shareUri
      // The URI goes both into data and into EXTRA_STREAM, and the read grant flag lets the
      // receiving app open it.
      putExtra(Intent.EXTRA_STREAM, shareUri)
      type = "image/jpeg"
      flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    }
  }

  @Throws(IOException::class)
  fun saveImage(srcInputStream: FileInputStream, fileName: String, photoPath: String?, photoUri: Uri?): Boolean {
    // When both a URI and a path are given, the path is read last, so its angle wins; with
    // neither, no rotation is applied.
    var angle = 0F

    photoUri?.let {
      angle = getRotationFromUri(it)
      if (debug) Log.d(tag, "Gallery Image Angle = $angle")
    }

    photoPath?.let {
      angle = getRotationFromPath(it)
      if (debug) Log.d(tag, "Camera Photo Angle = $angle")
    }

    val originalBitmap = BitmapFactory.decodeStream(srcInputStream)

    if (debug) {
      Log.d(
        tag,
        "Original bitmap, width = ${originalBitmap.width}, height = ${originalBitmap.height}, size = ${originalBitmap.byteCount}"
      )
    }

    // Shrinking happens before rotation, and because the bound is the same on both sides, rotating
    // does not break it.
    val scaledBitmap: Bitmap = downscaleToMax(originalBitmap)
    if (debug) {
      Log.d(
        tag,
        "Scaled bitmap, width = ${scaledBitmap.width}, height = ${scaledBitmap.height}, size = ${scaledBitmap.byteCount}"
      )
    }
    val bitmap: Bitmap = rotateBitmap(scaledBitmap, angle)

    val dstImageFile: File = getImageFile(fileName)
    saveBitmap(bitmap, dstImageFile)

    val dstPreviewFile: File = getPreviewFile(fileName)
    // The preview is cut from the rotated, shrunk bitmap, so it matches the stored full image.
    saveBitmap(createPreview(bitmap, previewSize), dstPreviewFile)

    // Always true; failures come back as IOException instead.
    return true
  }

  /**
   * Saves the image bytes encrypted and creates an encrypted preview from the decoded image
   */
  fun saveImageFromBytes(imageId: String, imageBytes: ByteArray) {
    try {
      // The original bytes are encrypted as they arrive, with no recompression; only the preview
      // is rebuilt from a decoded bitmap.
      val imageOutputStream = FileOutputStream(getImageFile(imageId))
      writeEncrypted(imageBytes, imageOutputStream)
      val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
      saveBitmap(createPreview(bitmap, previewSize), getPreviewFile(imageId))
    } catch (e: IOException) {
      Log.e(tag, "Error saving file", e)
    }
  }

  @Throws(IOException::class)
  fun createNewImageFile(): File {
    // Named after the current time in milliseconds, so two calls within one millisecond get the
    // same existing file back.
    val fileName = getImageFileName()
    val path: String = context.filesDir.absolutePath
    var imagesDir = File(path, "intruder_photos")
    if (!imagesDir.exists()) imagesDir.mkdir()

    val imageFile = File(imagesDir, fileName)

    // Files made here are empty and are not encrypted by this class.
    if (!imageFile.exists()) imageFile.createNewFile()

    return imageFile
  }

  private fun getTempFile(imageId: String): File {
    return File(context.cacheDir, "tmp_$imageId.jpg")
  }

  fun deleteAllIntruderPhotos() {
    val path: String = context.filesDir.absolutePath
    var imagesDir = File(path, "intruder_photos")


    (imagesDir.listFiles() ?: arrayOf()).forEach { file ->  file.delete() }
  }

  /**
   * Removes tmp decrypted file from the cache
   */
  fun deleteTempFile(imageId: String) {
    val tempFile = getTempFile(imageId)
    if (tempFile.exists()) tempFile.delete()
  }

  /**
   * Returns amount of columns in images grid
   */
  fun getGridColumns(isTablet: Boolean, items: Int): Int {
    var columns = if (isTablet) {
      context.resources
        .getInteger(R.integer.grid_items_tablet)
    } else {
      context.resources
        .getInteger(R.integer.grid_items_phone)
    }
    // Caps columns at the item count; on a phone a single column is raised to 2, for example
    // resource 3 with 1 item gives 1, then 2.
    if (columns > items) columns = items
    if (columns == 1 && !isTablet) columns = 2
    return columns
  }

  /**
   * Calculates size of one item in recyclerview grid
   */
  fun calculateGridItemSize(gridWidth: Int, columns: Int): Int {
    val padding = context.resources.getDimensionPixelSize(R.dimen.default_margin_quarter) * 2
    // Integer arithmetic, for example width 1080, padding 8, 3 columns: (1072 / 3) - 8 = 357 - 8 =
    // 349.
    return (gridWidth - padding) / columns - padding
  }

  /**
   * Returns images size in Mb
   */
  fun calculateImagesSizeMb(imagesIds: List<String>): Double {
    var sizeBytes = 0L

    val files = getImagesDir().listFiles()
    if (files.isNullOrEmpty()) return 0.0

    // Only files in the full-image directory are counted, not previews; an id listed twice is
    // counted twice.
    files.forEach { file ->
      imagesIds.forEach { id ->
        if (file.name == id) { sizeBytes += file.length() }
      }
    }

    // Decimal megabytes, so 2,500,000 bytes gives 2.5.
    val mb = sizeBytes.toDouble() / 1000000L

    return mb
  }

  fun listIntruderPhotos(): MutableList<File> {
    val path: String = context.filesDir.absolutePath
    val dir = File(path, "intruder_photos")

    // A missing directory yields an empty list instead of null.
    val files = dir.listFiles()?.toMutableList() ?: mutableListOf<File>()

    files.sortWith { first, second ->
      compareByModified(first, second)
    }

    return files
  }

  // Newest files first
  private fun compareByModified(first: File, second: File): Int {
    return when {
      first.lastModified() < second.lastModified() -> 1
      first.lastModified() > second.lastModified() -> -1
      else -> 0
    }
  }

  private fun createTempFile(imageId: String): File? {
    // Decryption runs outside the try, so a missing image throws to the caller instead of
    // returning null.
    val decryptedBytes = decryptImageBytes(imageId)
    val tmpFile = getTempFile(imageId)

    try {
      val tmpOutputStream = FileOutputStream(tmpFile)
      tmpOutputStream.write(decryptedBytes)
      return tmpFile
    } catch (e: IOException) {
      Log.e(tag, "Error creating tmp open file", e)
    }
    return null
  }

  fun getImageFile(fileName: String): File {
    return File(getImagesDir(), fileName)
  }

  @Throws(IOException::class)
  private fun writeEncrypted(bytes: ByteArray, outputStream: FileOutputStream) {
    // Encrypts the whole buffer at once and then closes the stream it was given, so the caller
    // must not write to it again.
    val encryptedBytes = encryptor.encryptBytes(bytes)
    outputStream.write(encryptedBytes)
    outputStream.flush()
    outputStream.close()
  }

  fun getImagesDir(): File {
    val path: String = context.filesDir.absolutePath
    val dir = File(path, "images")
    // Created on first use; mkdir makes only this last level, and its parent filesDir already
    // exists.
    if (!dir.exists()) dir.mkdir()
    return dir
  }

  @Throws(IOException::class)
  private fun saveBitmap(bitmap: Bitmap, file: File) {
    val outputStream = FileOutputStream(file)
    val outputStream2 = ByteArrayOutputStream()
    // The JPEG is built in memory, so only encrypted bytes are written to the file.
    bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outputStream2)
    val decryptedBytes: ByteArray = outputStream2.toByteArray()
    writeEncrypted(decryptedBytes, outputStream)

    if (debug) Log.d(tag, "Saved new bitmap: ${file.name}")
  }

  private fun createPreview(bitmap: Bitmap, previewSize: Float): Bitmap {
    val scaledBitmap = scaleBitmap(bitmap, previewSize)

    if (debug) Log.d(tag, "Creating bitmap preview with size = $previewSize")

    // Crops a centred square whose side is the shorter edge, for example 667x500 starts at x = 333
    // - 250 = 83.
    val preview = if (scaledBitmap.width >= scaledBitmap.height) {
      Bitmap.createBitmap(
        scaledBitmap,
        scaledBitmap.width / 2 - scaledBitmap.height / 2,
        0,
        scaledBitmap.height,
        scaledBitmap.height
      )
    } else {
      Bitmap.createBitmap(
        scaledBitmap,
        0,
        scaledBitmap.height / 2 - scaledBitmap.width / 2,
        scaledBitmap.width,
        scaledBitmap.width
      )
    }
    return preview
  }

  private fun scaleBitmap(bitmap: Bitmap, size: Float): Bitmap {
    // Takes the larger ratio so the shorter side lands on size, for example size 500 on 2000x1500:
    // max(0.25, 0.333) gives 667x500.
    val scale = max(size / bitmap.width, size / bitmap.height)
    val scaledWidth = (scale * bitmap.width).roundToInt()
    val scaledHeight = (scale * bitmap.height).roundToInt()
    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
    return scaledBitmap
  }

  private fun downscaleToMax(bitmap: Bitmap): Bitmap {
    // Float division against the bound, for example bound 2000 on 4000x3000: min(0.5, 0.667) = 0.5
    // gives 2000x1500; images already inside the bound are returned as they are.
    val scale = min(maxWidth / bitmap.width, maxWidth / bitmap.height)
    return if (scale < 1) {
      val scaledWidth = (scale * bitmap.width).roundToInt()
      val scaledHeight = (scale * bitmap.height).roundToInt()
      Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
    } else {
      bitmap
    }
  }

  fun getImagePreviewsDir(): File {
    val path: String = context.filesDir.absolutePath
    val dir = File(path, "image_previews")
    if (!dir.exists()) dir.mkdir()
    return dir
  }

  fun getPreviewFile(fileName: String): File {
    return File(getImagePreviewsDir(), fileName)
  }

  /**
   * Reads file with exif to get image's angle
   *
   * @return Angle for Gallery Image rotation
   */
  private fun getRotationFromExif(ei: ExifInterface): Float {
    var angle = 0F
    val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    // Only the three pure rotations are mapped; mirrored or transposed orientations leave the
    // angle at 0.
    when (orientation) {
      ExifInterface.ORIENTATION_ROTATE_90 -> angle = 90F
      ExifInterface.ORIENTATION_ROTATE_180 -> angle = 180F
      ExifInterface.ORIENTATION_ROTATE_270 -> angle = 270F
    }
    return angle
  }

  private fun getRotationFromUri(photoUri: Uri): Float {
    try {
      // A null stream from the resolver means no rotation.
      val inputStream: InputStream = context.contentResolver.openInputStream(photoUri) ?: return 0F

      NoOp.doNothing()

      // Passes the stream to ExifReader.readExif and reads the orientation from the ExifInterface
      // it returns.
      val ei = ExifReader.readExif(inputStream)
      return getRotationFromExif(ei)
    } catch (e: IOException) {
      Log.e("TAGG", "Error getting rotation parameter", e)
    }
    return 0F
  }

  private fun getRotationFromPath(photoPath: String): Float {
    try {
      val ei = ExifInterface(photoPath)
      return getRotationFromExif(ei)
    } catch (e: IOException) {
      Log.e("TAGG", "Error getting rotation parameter", e)
    }
    return 0F
  }

  private fun rotateBitmap(sourceBitmap: Bitmap, angle: Float): Bitmap {
    // Returns the same instance when there is nothing to rotate, which avoids a copy.
    if (angle == 0F) return sourceBitmap
    val matrix = Matrix()
    matrix.postRotate(angle)
    // Rotating by 90 or 270 swaps width and height in the result.
    return Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.width, sourceBitmap.height, matrix, true)
  }

  private fun getDeviceMemoryFactor(): Float {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memoryClass = activityManager.getMemoryClass()
    // Memory class is in megabytes, for example 192 falls in the middle band and gives 2000.
    return when {
      memoryClass <= 128 -> 1800f
      (memoryClass > 128 && memoryClass <= 256) -> 2000f
      else -> 2200f
    }
  }

  private fun calculateCacheSize(): Int {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memoryClass = activityManager.getMemoryClass()
    if (debug) Log.d(tag, "MemoryClass = $memoryClass")
    val memory = memoryClass * 1024 * 1024 // Mb to bytes
    val cacheSize = memory / 8
    if (debug) Log.d(tag, "Cache size = $cacheSize")
    return cacheSize
  }

  private fun cacheKey(fileName: String, layoutWidth: Float, screenDisplaySize: Int): String {
    // For example "a.jpg/300.0/1", so the same file at another width or display size is a separate
    // entry.
    return "$fileName/$layoutWidth/$screenDisplaySize"
  }

  private fun getImageFileName(): String {
    return "${System.currentTimeMillis()}.jpg"
  }

  companion object {
    // Which stored variant to read: the full image or its preview
    const val DISPLAY_SIZE_SCREEN = 1
    const val DISPLAY_SIZE_PREVIEW = 2
  }
}
