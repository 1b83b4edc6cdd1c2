/*
 * Runs an audio recording inside a dialog that back presses and outside taps cannot close, so it
 * ends only through the save or cancel buttons. On first display it starts recording at once. The
 * injected AudioHelper does the recording and reports elapsed time and completion through a timer
 * listener. That listener is attached in onCreateView and removed in onDestroyView. Only
 * isRecording and recordingMillis survive recreation, and they choose between the recording and
 * idle button layouts. Saving hands the path and duration from AudioHelper to the callback set
 * through setCallback; if none is set, the recording is finished but nobody is told.
 */
package ru.talrefen.protectednotes.module.editnote

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.util.AudioHelper
import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import javax.inject.Inject

class RecordingDialogFragment : DialogFragment() {

    companion object Factory {
        private val TAG = "TAGG : " + RecordingDialogFragment::class.java.simpleName

        fun newInstance() = RecordingDialogFragment()
    }

    @Inject lateinit var audioHelper: AudioHelper

    private var rootView: View? = null
    private var statusLabel: TextView? = null
    private var pauseButton: TextView? = null
    private var timerText: TextView? = null
    private var recordButton: View? = null
    private var stopButton: View? = null
    private var cancelButton: View? = null
    private var saveButton: View? = null

    private var callback: RecordingCallback? = null

    private var isRecording = false
    private var recordingMillis: Long = 0

    fun setCallback(callback: RecordingCallback) {
        this.callback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        injectDependencies()

        // With no saved state, or no saved flag, the dialog counts as recording, which matches the
        // fresh start in onCreateView.
        isRecording = savedInstanceState == null || savedInstanceState.getBoolean("is_recording", true)

        recordingMillis = savedInstanceState?.getLong("recording_millis", 0L) ?: 0L
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_recording_dialog, container, false)

        bindViews()
        dialog?.setCancelable(false)

        // Each tick keeps recordingMillis current, so it can be saved in onSaveInstanceState and
        // passed to finishRecording. onFinished returns the dialog to idle when the helper ends
        // the recording itself.
        audioHelper.setTimerListener(object : AudioHelper.RecordingTimerListener {
            override fun onTick(millis: Long) {
                recordingMillis = millis
                updateTimer(millis)
            }

            override fun onFinished() {
                resetToIdle()
            }
        })

        // Recreation never starts a new recording. If the saved state says recording, only the
        // buttons are switched, and the timer text waits for the next tick. An idle dialog shows
        // the last saved time right away.
        if (savedInstanceState == null) {
            showRecordingState()
            startRecording()
        } else {
            if (isRecording) {
                showRecordingState()
            } else {
                showIdleState()
                updateTimer(recordingMillis)
            }
        }

        return rootView
    }

    override fun onDestroyView() {
        // Clearing the listener keeps ticks from touching views that no longer exist; a recreated
        // view registers a new one.
        audioHelper.setTimerListener(null)
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("is_recording", isRecording)
        outState.putLong("recording_millis", recordingMillis)
        super.onSaveInstanceState(outState)
    }

    interface RecordingCallback {
        fun onRecordingSaved(filePath: String, duration: Int)
    }

    private fun startRecording() {
        isRecording = true
        audioHelper.startRecording()
    }

    private fun stopRecording() {
        audioHelper.stopRecording()
        // Stop only returns the dialog to idle. The save button can afterwards call
        // finishRecording with the time reached.
        resetToIdle()
    }

    private fun resetToIdle() {
        isRecording = false
        showIdleState()
    }

    private fun saveRecording() {
        // A null result from finishRecording skips the callback, yet the save button still
        // dismisses the dialog.
        val recordingInfo = audioHelper.finishRecording(recordingMillis) ?: return
        callback?.onRecordingSaved(recordingInfo.first, recordingInfo.second)
    }

    private fun showRecordingState() {
        statusLabel?.text = getString(R.string.dialog_recording)
        pauseButton?.visibility = View.VISIBLE
        stopButton?.visibility = View.VISIBLE
        recordButton?.visibility = View.GONE
    }

    private fun showIdleState() {
        statusLabel?.text = getString(R.string.dialog_record)
        // INVISIBLE keeps the pause button's space in the layout, while stop and record swap
        // places through GONE.
        pauseButton?.visibility = View.INVISIBLE
        stopButton?.visibility = View.GONE
        recordButton?.visibility = View.VISIBLE
    }

    private fun updateTimer(millis: Long) {
        timerText?.text = audioHelper.formatDuration(millis)
    }

    private fun bindViews() {
        statusLabel = rootView?.findViewById(R.id.txt_recording_details_recording)
        pauseButton = rootView?.findViewById(R.id.button_recording_pause)
        timerText = rootView?.findViewById(R.id.txt_recording_timer)

        stopButton = rootView?.findViewById(R.id.button_recording_stop)
        stopButton?.setOnClickListener { stopRecording() }

        recordButton = rootView?.findViewById(R.id.button_recording_record)
        recordButton?.setOnClickListener {
            showRecordingState()
            startRecording()
        }

        cancelButton = rootView?.findViewById(R.id.button_recording_cancel)
        cancelButton?.setOnClickListener {
            // Cancel stops the helper but never calls finishRecording or the callback.
            audioHelper.stopRecording()
            dismiss()
        }

        saveButton = rootView?.findViewById(R.id.button_recording_save)
        saveButton?.setOnClickListener {
            saveRecording()
            dismiss()
        }
    }

    private fun injectDependencies() {
        val app = activity?.application as NotepadApp
        app.appComponent.inject(this)
    }
}
