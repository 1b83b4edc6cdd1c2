/*
 * Shows a bottom sheet that plays one audio recording, taking its file name and theme from the
 * arguments written by newInstance. On a fresh open, onCreateView starts playback at once; after a
 * recreation it only sets the play icon from audioHelper's current state. setupContent parses the
 * file name into a pair: the first value fills the duration text and the second sets the seek bar
 * length. It also wires the buttons to audioHelper and registers a listener that moves the seek
 * bar and position text on the UI thread. Hiding or cancelling the sheet stops playback.
 */
package ru.talrefen.protectednotes.module.editnote

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import io.reactivex.Observable
import app.host.BaseBottomSheetDialogFragment
import io.reactivex.disposables.CompositeDisposable
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import app.attrs.SchedulersFactory
import app.util.AudioHelper
import app.util.DateTimeUtils

class AudioPlayerSheet : BaseBottomSheetDialogFragment() {

    /**
     * Views kept for updatePlayButton and the playback listener; they stay null until setupContent
     * finds them, and calls on null are skipped.
     */
    private var playButton: ImageView? = null
    private var seekBar: SeekBar? = null
    private var positionText: TextView? = null

    /**
     * Read from the arguments on every access; null when there are no arguments, so setupContent
     * and playRecording then do nothing.
     */
    private val fileName: String?
        get() = arguments?.getString(ARG_FILE_NAME)

    override fun getLayoutResId(): Int = R.layout.dialog_audio_player

    /**
     * Falls back to 0 only when the fragment has no arguments.
     */
    override fun getBackgroundMode(): Int = arguments?.getInt(KEY_APP_THEME) ?: 0

    /**
     * Filled by injectDependencies in onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var audioHelper: AudioHelper

    lateinit var schedulersFactory: SchedulersFactory

    /**
     * Holds the playback toggles started by playRecording so onDestroyView can cancel any still
     * pending.
     */
    private val disposables = CompositeDisposable()

    override fun setupContent(rootView: View) {
        // Without a file name nothing is bound, so the buttons, seek bar and playback listener
        // stay unset.
        val fileName = this.fileName ?: return
        val recordingInfo = audioHelper.parseRecordingFileName(fileName)

        setupDurationText(rootView, recordingInfo.first)
        bindButtons(rootView, fileName)
        setupSeekBar(rootView, fileName, recordingInfo.second)
        addPlaybackListener()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        injectDependencies()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = super<BaseBottomSheetDialogFragment>.onCreateView(inflater, container, savedInstanceState)
        // A null state means the sheet was just opened, so playback starts. playRecording goes
        // through togglePlayback, so on recreation it is not called again; the icon is set from
        // isPlaying() instead.
        if (savedInstanceState == null) {
            playRecording(fileName)
        } else {
            updatePlayButton(audioHelper.isPlaying())
        }

        return view
    }

    private fun setupDurationText(view: View, durationMillis: Long) {
        val durationText = view.findViewById<TextView>(R.id.audio_duration_text) ?: return
        durationText.text = getString(
            R.string.player_duration, DateTimeUtils.formatDateTime(durationMillis, resources)
        )
    }

    private fun bindButtons(view: View, fileName: String) {
        playButton = view.findViewById(R.id.button_play)

        // A missing fast-forward or rewind view returns early, leaving the play button without a
        // click listener even though playButton has been assigned.
        val fastForwardButton = view.findViewById<View>(R.id.button_fast_forward) ?: return
        fastForwardButton.setOnClickListener { audioHelper.fastForward() }

        val rewindButton = view.findViewById<View>(R.id.button_rewind) ?: return
        rewindButton.setOnClickListener { audioHelper.rewind() }

        playButton?.setOnClickListener {
            playRecording(fileName)
        }
    }

    private fun playRecording(fileName: String?) {
        if (fileName == null) return

        // togglePlayback runs on the io scheduler and its Boolean result comes back on the default
        // scheduler. A thrown IllegalStateException goes to the error handler, which logs it and
        // shows a toast instead of changing the icon.
        disposables.add(
            Observable.create<Boolean> { emitter ->
                try {
                    emitter.onNext(audioHelper.togglePlayback(fileName))
                    emitter.onComplete()
                } catch (error: IllegalStateException) {
                    emitter.onError(error)
                }
            }
                .subscribeOn(schedulersFactory.ioScheduler)
                .observeOn(schedulersFactory.defaultScheduler)
                .subscribe({ isPlaying ->
                    updatePlayButton(isPlaying)
                }, { error ->
                    Log.e(TAG, "Error while trying to play", error)
                    showError()
                })
        )
    }

    private fun setupSeekBar(view: View, fileName: String, durationMillis: Long) {
        // If either text view is missing, the method stops before the seek bar is found, so
        // seeking and progress updates are not shown.
        val maxText = view.findViewById<TextView>(R.id.audio_max) ?: return
        maxText.text = audioHelper.formatDuration(durationMillis)

        val currentPositionText = view.findViewById<TextView>(R.id.audio_position) ?: return
        positionText = currentPositionText
        currentPositionText.text = audioHelper.formatDuration(audioHelper.getPositionMillis())

        seekBar = view.findViewById(R.id.seek_bar)
        // The seek bar counts whole seconds, matching onProgress, which sets progress from
        // positionSeconds.
        seekBar?.max = audioHelper.millisToSecondsCeil(durationMillis)
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags by the user seek the player; progress set by onProgress also fires
                // this callback and would otherwise seek back into the player.
                if (fromUser) {
                    audioHelper.seekTo(fileName, progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Do nothing
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Do nothing
            }

        })
    }

    /**
     * Needs an attached activity whose application is NotepadApp; otherwise the cast throws.
     */
    private fun injectDependencies() {
        (activity?.application as NotepadApp).appComponent.inject(this)
    }

    private fun showError() {
        Toast.makeText(activity, getString(R.string.something_wrong), Toast.LENGTH_SHORT).show()
    }

    private fun updatePlayButton(isPlaying: Boolean) {
        if (isPlaying) {
            playButton?.setImageResource(R.drawable.ic_pause)
        } else {
            playButton?.setImageResource(R.drawable.ic_play)
        }
    }

    private fun addPlaybackListener() {
        audioHelper.setPlaybackListener(object : AudioHelper.PlaybackListener {

            override fun onCompleted() {
                // The listener may be called off the main thread, so views are touched through
                // runOnUiThread; once the activity is gone the update is dropped.
                activity?.runOnUiThread {
                    playButton?.setImageResource(R.drawable.ic_play)
                    seekBar?.progress = 0
                    positionText?.text = audioHelper.formatDuration(0)
                }
            }

            override fun onProgress(positionSeconds: Int) {
                activity?.runOnUiThread {
                    seekBar?.progress = positionSeconds
                    // Seconds are turned back into milliseconds for formatting; for example,
                    // positionSeconds 65 formats 65000.
                    positionText?.text = audioHelper.formatDuration(positionSeconds * 1000L)
                }
            }

        })
    }

    override fun onBottomSheetHidden() {
        // Hiding and cancelling both stop playback, so audio does not keep playing after the sheet
        // leaves the screen.
        audioHelper.stopPlayback()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        audioHelper.stopPlayback()
    }

    override fun onDestroyView() {
        // Pending toggles are disposed before the view is torn down, so their results never reach
        // released views.
        disposables.dispose()
        super.onDestroyView()
    }

    companion object {
        private val TAG = "TAGG : " + AudioPlayerSheet::class.java.simpleName

        private const val ARG_FILE_NAME = "file_name"

        private const val KEY_APP_THEME = "current_app_theme"

        /**
         * Stores the file name and theme in the arguments, which the Android framework keeps when
         * the fragment is recreated.
         */
        fun newInstance(fileName: String, theme: Int): AudioPlayerSheet {
            val fragment = AudioPlayerSheet()

            val arguments = Bundle()
            arguments.putString(ARG_FILE_NAME, fileName)
            arguments.putInt(KEY_APP_THEME, theme)
            fragment.arguments = arguments

            return fragment
        }
    }
}
