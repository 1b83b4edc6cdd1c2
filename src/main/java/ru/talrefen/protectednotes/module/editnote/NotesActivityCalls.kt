// Temporary: the NotesActivity members EditNoteFragment calls, with the signatures its calls imply, until
// NotesActivity (issue 5) declares them; delete this file then and call NotesActivity.getXxxPermissionCode()
// again in EditNoteFragment.onRequestPermissionsResult. They are reached only when a NotesActivity hosts the
// editor, which none does yet.
package ru.talrefen.protectednotes.module.editnote

import android.view.MotionEvent
import ru.talrefen.protectednotes.module.notelist.NotesActivity

internal fun getCameraPermissionCode(): Int = TODO("NotesActivity, issue 5")

internal fun getAudioPermissionCode(): Int = TODO("NotesActivity, issue 5")

internal fun getNotificationPermissionCode(): Int = TODO("NotesActivity, issue 5")

internal fun NotesActivity.getLastTouchEvent(): MotionEvent? = TODO("NotesActivity, issue 5")

internal fun NotesActivity.setLastTouchEvent(event: MotionEvent?): Unit = TODO("NotesActivity, issue 5")

internal fun NotesActivity.requestCameraPermission(): Unit = TODO("NotesActivity, issue 5")

internal fun NotesActivity.requestAudioPermission(): Unit = TODO("NotesActivity, issue 5")

internal fun NotesActivity.hasNotificationPermission(): Boolean = TODO("NotesActivity, issue 5")

internal fun NotesActivity.requestNotificationPermission(): Unit = TODO("NotesActivity, issue 5")
