/*
 * Loads a fixed file into an ImageView through Glide. The default album cover shows while the
 * image loads and stays if loading fails.
 */
package app.image

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import imageloading.ImageLoader
import ru.talrefen.protectednotes.R
import java.io.File

class FileImageLoader(private val file: File) : ImageLoader {
    override fun preload(context: Context?, view: ImageView?, callback: ImageLoader.ImageCallback?) {}

    override fun load(context: Context, imageView: ImageView, callback: ImageLoader.ImageCallback?) {
        Glide.with(context)
            .load(file)
            .placeholder(R.drawable.default_album_cover)
            .error(R.drawable.default_album_cover)
            .into(imageView)
    }
}
