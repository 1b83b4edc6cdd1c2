/*
 * Full-screen image gallery whose mode is chosen from the launching intent. With image_ids and
 * current_image_id it shows those ids through ThumbnailLoader, tracks the selected id and can hand
 * it back to the caller for deletion. Without them it lists intruder photo files, tracks the
 * selected index and deletes files itself. The position and a pending share id survive recreation
 * through the instance state.
 */
package ru.talrefen.protectednotes.module.editnote

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import app.host.BaseActivity
import app.image.FileImageLoader
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.scrollgalleryview.ScrollGalleryView
import gallery.ThumbnailLoader
import app.media.MediaLoader

class ImagesGalleryActivity : BaseActivity() {

    companion object {

        /**
         * Result code set by sendDeleteResult, with the id to delete under deleteImageIdKey.
         */
        val resultCode = 476
        val deleteImageIdKey = "delete_image_id"
        private val shareRequestCode = 789

        /**
         * No extras, so the gallery opens in intruder-photo file mode.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, ImagesGalleryActivity::class.java)
        }

        /**
         * Both extras are set, so the gallery opens in id mode starting at id; an id not in
         * fileIds starts at the first image.
         */
        fun newIntent(
                context: Context,
                fileIds: Array<String>,
                id: String
        )
                : Intent {
            val intent = Intent(context, ImagesGalleryActivity::class.java)
            intent.putExtra("image_ids", fileIds)
            intent.putExtra("current_image_id", id)
            return intent
        }
    }

    private var toolbar: Toolbar? = null

    /**
     * Index into imageHelper.listIntruderPhotos(). It is updated only in file mode, where
     * deleteImage uses it.
     */
    private var currentPosition: Int = 0
    /**
     * Id of the shown image in id mode, taken first from the intent and then from page changes.
     */
    private var currentImageId: String? = null
    /**
     * Id last passed to shareFile, kept so its temporary file can be deleted when the chooser
     * returns.
     */
    private var tmpShareFile: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_gallery)

        // Restored before readIntentExtras builds the gallery, so the pager shows the photo that
        // deleteImage deletes.
        currentPosition = savedInstanceState?.getInt("current_intruder_photo_pos") ?: 0
        // Restored so that a share chooser returning after recreation still gets its temporary
        // file deleted.
        tmpShareFile = savedInstanceState?.getString("tmp_share_file")

        readIntentExtras()

        if (savedInstanceState == null) analyticsLogger.logOpenImageViewer()
    }

    private fun setupToolbar(imagesFromMemory: Boolean) {
        toolbar = findViewById(R.id.toolbar)
        // imagesFromMemory is true in id mode and chooses which menu resource is inflated.
        if (imagesFromMemory) toolbar?.inflateMenu(R.menu.menu_image_viewer)
        else toolbar?.inflateMenu(R.menu.menu_image_viewer_gallery)
        toolbar?.setOnMenuItemClickListener { item -> handleMenuAction(item) }
        toolbar?.setNavigationIcon(R.drawable.ic_ab_back)
        toolbar?.setNavigationOnClickListener { onBackPressed() }
    }

    private fun handleMenuAction(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.item_delete_image_file -> {
                confirmDeleteImage(false)
                true
            }
            R.id.item_delete_all_images_file -> {
                confirmDeleteImage(true)
                true
            }
            R.id.item_share -> {
                // Share acts only on a non-null currentImageId; the file-mode page listener never
                // changes it.
                currentImageId?.let { shareFile(it) }
                true
            }
            R.id.item_delete_image_memory -> {
                confirmDelete()
                true
            }
            else -> false
        }
    }

    private fun setupGalleryFromFiles() {
        val mediaList = ArrayList<MediaLoader>()
        val imageFiles = imageHelper.listIntruderPhotos()
        // With no photos the activity closes at once, before anything indexes by currentPosition.
        if (imageFiles.isEmpty()) {
            finish()
            return
        }

        for (file in imageFiles) mediaList.add(MediaLoader.mediaLoader(FileImageLoader(file)))
        findViewById<ScrollGalleryView>(R.id.scroll_gallery_view).showThumbnails(true).setThumbnailSize(200).setZoom(true)
                .setFragmentManager(supportFragmentManager).addMedia(mediaList).setCurrentItem(currentPosition)
                .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageSelected(position: Int) {
                        // Selecting a page refreshes title and subtitle and stores the index used
                        // by deleteImage and onSaveInstanceState.
                        updateTitle(position, imageFiles.size)
                        updateSubtitleFromFile(imageFiles[position])
                        currentPosition = position
                    }

                    override fun onPageScrollStateChanged(state: Int) {
                    }

                    override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                    ) {
                    }
                })

        // setCurrentItem runs before the listener is added, so the starting title and subtitle are
        // set here by hand.
        updateTitle(currentPosition, imageFiles.size)
        updateSubtitleFromFile(imageFiles[currentPosition])
    }

    private fun setupGalleryFromIds(imageIds: Array<String>, currentImageId: String) {
        val mediaList = java.util.ArrayList<MediaLoader>()
        // Local index, separate from the field; it only picks the starting page.
        var currentPosition = 0
        var i = 0
        for (imageId in imageIds) {
            mediaList.add(
                    MediaLoader.mediaLoader(
                            ThumbnailLoader(
                                    this,
                                    imageId,
                                    imageHelper,
                                    schedulersFactory
                            )
                    )
            )
            // If currentImageId appears more than once the last match wins, and if it never
            // appears the gallery starts at 0. Example: ids a, b, c with current b give position
            // 1.
            if (imageId == currentImageId) currentPosition = i
            i++
        }
        findViewById<ScrollGalleryView>(R.id.scroll_gallery_view).showThumbnails(true).setThumbnailSize(200).setZoom(true)
                .setFragmentManager(supportFragmentManager).addMedia(mediaList).setCurrentItem(currentPosition)
                .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageSelected(position: Int) {
                        updateTitle(position, imageIds.size)
                        this@ImagesGalleryActivity.currentImageId = imageIds[position]
                    }

                    override fun onPageScrollStateChanged(state: Int) {
                    }

                    override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                    ) {
                    }
                })

        updateTitle(currentPosition, imageIds.size)
    }

    private fun updateSubtitleFromFile(file: File) {
        val name = file.name
        // The text before the first dot is read as epoch milliseconds, so a name such as 12345.jpg
        // gives 12345. A non-numeric prefix falls back to the unknown subtitle.
        val tmp = name.split(".")
        val time: String = tmp[0]

        try {
            val date = SimpleDateFormat(
                    getString(R.string.gallery_subtitle_date_format),
                    Locale.getDefault()
            )
                    .format(Date(time.toLong()))

            toolbar?.subtitle = date
        } catch (e: NumberFormatException) {
            toolbar?.subtitle = getString(R.string.gallery_subtitle_unknown)
        }
    }

    private fun updateTitle(currentPosition: Int, count: Int) {
        // Positions are zero-based, so page 0 of 5 passes 1 and 5 to the title format.
        toolbar?.title = getString(R.string.gallery_title, currentPosition + 1, count)
    }

    private fun shareFile(imageId: String) {
        // Stored before the intent is built so onActivityResult and the saved state know which
        // temporary file to delete. A null share intent shows no chooser.
        tmpShareFile = imageId
        val shareIntent = imageHelper.createShareIntent(imageId) ?: return
        startActivityForResult(
                Intent.createChooser(shareIntent, getString(R.string.title_share)),
                shareRequestCode
        )
    }


    private fun confirmDelete() {
        // Confirming only reports the current id to the caller; this path deletes nothing in this
        // activity.
        newAlertBuilder()?.setMessage(R.string.msg_delete_image_from_memory)
                ?.setPositiveButton(R.string.label_delete) { _, _ ->
                    sendDeleteResult()
                }
                ?.setNegativeButton(R.string.label_cancel) { _, _ -> }
                ?.create()
                ?.show()
    }

    private fun confirmDeleteImage(all: Boolean) {
        newAlertBuilder()
                .setMessage(if (all) R.string.msg_delete_all_images else R.string.msg_delete_image)
                .setPositiveButton(R.string.action_delete) { _, _ -> deleteImage(all) }
                .setNegativeButton(R.string.action_cancel) { _, _ -> }
                .create().show()
    }

    private fun sendDeleteResult() {
        val data = Intent().putExtra(deleteImageIdKey, currentImageId)
        setResult(resultCode, data)
        finish()
    }

    private fun deleteImage(all: Boolean) {
        if (all) {
            imageHelper.deleteAllIntruderPhotos()
        } else {
            // The list is fetched again and indexed by currentPosition, relying on the same order
            // as the list shown by setupGalleryFromFiles.
            val file = imageHelper.listIntruderPhotos()[currentPosition]
            file.delete()
        }
        finish()
    }

    private fun readIntentExtras() {
        val imageIds = intent.getStringArrayExtra("image_ids")
        currentImageId = intent.getStringExtra("current_image_id")
        // Id mode needs both extras; if either is missing, the file gallery and its menu are used.
        setupToolbar(!(imageIds == null || currentImageId == null))
        if (imageIds == null || currentImageId == null) setupGalleryFromFiles()
        else setupGalleryFromIds(imageIds, currentImageId!!)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The temporary file is deleted whatever result the chooser returns.
        if (requestCode == shareRequestCode) tmpShareFile?.let {
            imageHelper.deleteTempFile(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("tmp_share_file", tmpShareFile)
        outState.putInt("current_intruder_photo_pos", currentPosition)
        super.onSaveInstanceState(outState)
    }
}
