package common

/**
 * A message waiting to be shown once: with a title as a dialog, without as a snackbar.
 */
class PendingDialog(val icon: Int?, val title: String?, val message: String)
