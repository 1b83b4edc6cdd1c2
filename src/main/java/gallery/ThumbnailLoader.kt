/*
 * Adapts one encrypted stored image to the ImageLoader interface. load decrypts the bitmap for the
 * fixed imageId on the IO scheduler, then sets it on the ImageView from the default scheduler.
 * Preloading does nothing. A missing image arrives at the observer as MissingImageException and
 * shows a short toast, while other errors are only logged.
 */
package gallery

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.widget.ImageView
import android.widget.Toast
import app.attrs.SchedulersFactory
import app.util.EncryptedImageRepository
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import imageloading.ImageLoader
import ru.talrefen.protectednotes.R

internal class ThumbnailLoader(
    private val context: Context,
    private val imageId: String,
    private val imageHelper: EncryptedImageRepository,
    private val schedulersFactory: SchedulersFactory,
) : ImageLoader {

    /**
     * Marker error for a null bitmap, letting onError tell a missing image apart from other
     * failures.
     */
    private class MissingImageException : Throwable()

    companion object {

        /**
         * Emits one bitmap and completes, or signals MissingImageException when the repository
         * returns null; the loader is passed in explicitly because companion code has no instance.
         */
        private fun emitBitmap(
            loader: ThumbnailLoader,
            id: String,
            emitter: ObservableEmitter<Bitmap>,
        ) {
            val bitmap = loader.imageHelper.loadDecryptedBitmap(id)
            if (bitmap != null) {
                emitter.onNext(bitmap)
                emitter.onComplete()
            } else {
                emitter.onError(MissingImageException())
            }
        }
    }


    override fun preload(
        context: Context,
        thumbnailView: ImageView,
        callback: ImageLoader.ImageCallback,
    ) {
        // do nothing
    }

    /**
     * The context used for the toast is the constructor's, and the callback parameter is not
     * called here.
     */
    override fun load(
        context: Context,
        imageView: ImageView,
        callback: ImageLoader.ImageCallback,
    ) {
        loadBitmap(imageId).subscribe(
            object : Observer<Bitmap> {

                override fun onSubscribe(d: Disposable) {
                }

                fun showBitmap(bmp: Bitmap) {
                    imageView.setImageBitmap(bmp)
                }

                override fun onNext(t: Bitmap) {
                    showBitmap(t)
                }

                override fun onComplete() {
                }

                // Only MissingImageException triggers the toast; every error is logged.
                override fun onError(e: Throwable) {
                    Log.e("TAGG", "Error loading image in Gallery", e)
                    if (e is MissingImageException) {
                        showToast(context.getString(R.string.error_load_image))
                    }
                }
            }
        )
    }

    /**
     * subscribeOn moves decryption to the IO scheduler; observeOn delivers to the scheduler from
     * getDefaultScheduler, where setImageBitmap and the toast run.
     */
    private fun loadBitmap(id: String): Observable<Bitmap> {
        return Observable.create<Bitmap> { e ->
            emitBitmap(this, id, e)
        }.subscribeOn(schedulersFactory.getIoScheduler())
            .observeOn(schedulersFactory.getDefaultScheduler())
    }

    private fun showToast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
