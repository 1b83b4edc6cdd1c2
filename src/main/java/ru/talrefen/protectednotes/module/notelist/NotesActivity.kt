package ru.talrefen.protectednotes.module.notelist

import app.host.BaseActivity

/** The main screen: hosts the notes list, folders, passwords, trash and the note editor. */
class NotesActivity : BaseActivity()
