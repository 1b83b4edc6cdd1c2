/*
 * Builds and runs a settings screen for note protection. It inflates a layout, binds switches,
 * labels and clickable rows, and keeps each view in step with values read from and written to the
 * injected AppPreferences. Row clicks and switch changes go through companion-object helpers to
 * instance methods. These either toggle a switch, open an AlertDialog built by the hosting
 * PrefDataProtectionActivity, or show a PremiumPromoDialogFragment. Picking a protection type goes
 * through ProtectionListDialog and the ActivityCallbacks host, and most changes end in
 * commitSettings. Injection must finish in onCreate before any view code runs, because every
 * refresh reads the lateinit dependencies.
 */
package ru.talrefen.protectednotes.module.pref_data_protection

import common.ActivityCallbacks

import app.biometric.CameraCapture

import app.util.EncryptedImageRepository
import app.util.ColorPalette

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
import androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar

import java.util.HashMap

import javax.inject.Inject

import app.account.BackendInteractor

import ru.talrefen.protectednotes.NotepadApp
import ru.talrefen.protectednotes.R
import ru.talrefen.protectednotes.module.editnote.ImagesGalleryActivity
import ru.talrefen.protectednotes.module.login.LoginEmailActivity
import ru.talrefen.protectednotes.module.pref_premium.PremiumPromoDialogFragment

import app.di2.HelpModule

import app.analytics.AppPreferences
import app.analytics.EventTracker
import app.analytics.NotesDbHelper

import app.host.ActionCallback
import app.host.ConfirmDialogFragment

/**
 * Implements ActionCallback, so other code can show a snackbar through onMessage and start the
 * camera-permission check through onAction.
 */
class PrefDataProtectionFragment : Fragment(), ActionCallback {

  /**
   * Set in onAttach and cleared in onDetach. Every use goes through ?., so host requests are
   * silently skipped while the fragment is detached.
   */
  private var host: ActivityCallbacks? = null

  /**
   * Assigned in onCreateView. bindViews, updateContainerVisibility and showBannerIfNeeded return
   * early while it is null.
   */
  private var rootView: View? = null

  private var protectionContainer: ViewGroup? = null
  private var protectionSwitch: Switch? = null
  private var protectionStatusText: TextView? = null
  private var passwordHintSwitch: Switch? = null

  private var fingerprintContainer: ViewGroup? = null
  private var fingerprintSwitch: Switch? = null

  private var autoLockContainer: ViewGroup? = null
  private var autoLockText: TextView? = null

  private var selectiveProtectionSwitch: Switch? = null
  private var fakePasswordSwitch: Switch? = null
  private var selfDestructSwitch: Switch? = null

  private var intruderPhotoContainer: ViewGroup? = null
  private var selfDestructText: TextView? = null

  /**
   * Lets showPendingDialogs show the banner at most once per fragment instance. No code here sets
   * it back to true.
   */
  private var showBanner = true

  /**
   * All injected fields are filled by the inject call in onCreate. Reading one earlier throws
   * UninitializedPropertyAccessException.
   */
  @Inject
  lateinit var securityPrefs: NotesDbHelper
  @Inject
  lateinit var prefManager: AppPreferences
  @Inject
  lateinit var imageHelper: EncryptedImageRepository
  @Inject
  lateinit var cameraController: CameraCapture
  @Inject
  lateinit var backendInteractor: BackendInteractor
  @Inject
  lateinit var analytics: EventTracker

  /**
   * The unchecked cast throws if the fragment is detached or hosted by another activity type.
   * Every dialog builder and fragment-manager lookup in this class depends on it.
   */
  private fun getProtectionActivity(): PrefDataProtectionActivity {
    return activity as PrefDataProtectionActivity
  }

  override fun onAttach(activity: Activity) {
    super.onAttach(activity)
    // Throws ClassCastException if the hosting activity does not implement ActivityCallbacks.
    host = activity as ActivityCallbacks
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Injection runs before super.onCreate, so the dependencies exist before the framework
    // restores state and before onCreateView reads them.
    val appComponent = (requireActivity().application as NotepadApp).appComponent
    appComponent.dataProtectionSettingsInjector(HelpModule())
        .inject(this)
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    rootView = inflater.inflate(R.layout.fragment_preferences_data_protection, container, false)
    // Order matters. bindViews fills the view fields that setupClickListeners and refreshAllStates
    // use, and it also reads cameraController, so it needs the injection from onCreate.
    bindViews()
    setupClickListeners()
    refreshAllStates()
    // After recreation, a ProtectionListDialog found by tag still holds the listener of the
    // previous fragment instance. Re-attaching routes its callbacks to this instance.
    attachProtectionTypeListener()

    // Paired with releaseSession in onDestroyView, so the protected-note-open flag lasts only
    // while this view exists.
    restoreSession()

    return rootView
  }

  override fun onDetach() {
    host = null
    super.onDetach()
  }

  private fun bindViews() {
    val root = rootView ?: return
    val toolbar = root.findViewById<Toolbar>(R.id.toolbar_data_protection)
    toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
    toolbar.setNavigationOnClickListener({ host?.navigateBack() })

    protectionContainer = root.findViewById(R.id.container_protection)
    protectionSwitch = root.findViewById(R.id.switch_data_protection)
    protectionStatusText = root.findViewById(R.id.text_protection_status)
    passwordHintSwitch = root.findViewById(R.id.switch_password_hint)

    fingerprintContainer = root.findViewById(R.id.container_fingerprint)
    fingerprintSwitch = root.findViewById(R.id.switch_fingerprint)

    autoLockContainer = root.findViewById(R.id.container_autolock)
    autoLockText = root.findViewById(R.id.text_autolock)

    selectiveProtectionSwitch = root.findViewById(R.id.switch_selective_protection)
    fakePasswordSwitch = root.findViewById(R.id.switch_fake_password)
    selfDestructSwitch = root.findViewById(R.id.switch_self_destruction)

    intruderPhotoContainer = root.findViewById(R.id.container_intruder_photo)
    // Runs here, not in refreshAllStates, because it needs intruderPhotoContainer to be bound just
    // above. Camera availability is checked once per view creation.
    updateCameraContainer()

    selfDestructText = root.findViewById(R.id.text_hide_data_action)
  }

  private fun setupClickListeners() {
    // Each listener passes this fragment to a static companion helper. The helpers ignore the
    // clicked view.
    protectionContainer?.setOnClickListener { it -> onProtectionContainerClick(this, it) }

    rootView?.findViewById<View>(R.id.container_password_hint)
        ?.setOnClickListener { it -> onPasswordHintContainerClick(this, it) }

    rootView?.findViewById<View>(R.id.container_selective_protection)
        ?.setOnClickListener { it -> onSelectiveContainerClick(this, it) }

    rootView?.findViewById<View>(R.id.container_fake_password)
        ?.setOnClickListener { it -> onFakePasswordContainerClick(this, it) }

    rootView?.findViewById<View>(R.id.container_self_destruction)
        ?.setOnClickListener { it -> onSelfDestructContainerClick(this, it) }

    fingerprintContainer?.setOnClickListener { it -> onFingerprintContainerClick(this, it) }

    autoLockContainer?.setOnClickListener { it -> onAutoLockContainerClick(this, it) }

    intruderPhotoContainer?.setOnClickListener { it -> onIntruderPhotoClick(this, it) }

    rootView?.findViewById<TextView>(R.id.text_show_intruder_photos)
        ?.setOnClickListener { it -> onGalleryClick(this, it) }
  }

  /**
   * Shows one pending message from the activity, as a titled AlertDialog or otherwise as a
   * snackbar. Then, if the activity reports a pending result, it offers to remember the
   * fingerprint and may show the banner once.
   */
  private fun showPendingDialogs() {
    val dialog = getProtectionActivity().takePendingDialog()
    if (dialog != null) {
      if (dialog.title != null) {
        // The cast is needed because title is checked for null on the line above and still has to
        // be passed as a non-null String.
        showMessageDialog(dialog.icon, dialog.title as String, dialog.message)
      } else onMessage(dialog.message)
    }
    if (getProtectionActivity().consumeResultPending()) {
      // The remember-fingerprint question appears only when canAuthenticate returns
      // BIOMETRIC_SUCCESS. With no enrolled biometrics it is skipped.
      if (isFingerprintAvailable()) showConfirmDialog()

      if (showBanner && getProtectionActivity().isUnlocked()) {
        showBannerIfNeeded()
        showBanner = false
      }
    }
  }

  override fun onStart() {
    super.onStart()
    // Runs in onStart, so the pending state is checked each time the screen becomes visible, not
    // only on creation. Whether a dialog repeats depends on what the activity returns on the next
    // call.
    showPendingDialogs()

    updateContainerVisibility()
  }

  /**
   * Public, and called again on every onStart, so the two rows follow the current isUnlocked
   * value.
   */
  fun updateContainerVisibility() {
    val root = rootView ?: return

    val containerBackup = root.findViewById<View>(R.id.container_backup)
    setPremiumVisibility(containerBackup)

    val containerTime = root.findViewById<View>(R.id.container_time_measurement)
    setPremiumVisibility(containerTime)
  }

  /**
   * VISIBLE when the activity's isUnlocked returns true, GONE otherwise. GONE also frees the row's
   * layout space.
   */
  private fun setPremiumVisibility(view: View) {
    if (getProtectionActivity().isUnlocked()) {
      view.visibility = View.VISIBLE
    } else {
      view.visibility = View.GONE
    }
  }

  private fun updateCameraContainer() {
    if (cameraController.isCameraAvailable()) {
      intruderPhotoContainer?.visibility = View.VISIBLE
    } else {
      intruderPhotoContainer?.visibility = View.GONE
    }
  }

  private fun openIntruderPhotos() {
    // The gallery opens only when at least one photo is listed. With zero photos a snackbar
    // appears instead.
    if (imageHelper.listIntruderPhotos().size > 0) {
      activity?.let {
        startActivity(ImagesGalleryActivity.createIntent(it))
      }
    } else onMessage(getString(R.string.message_fingerprint_gallery_is_empty))
  }

  private fun openEmailLogin() {
    activity?.let {
      startActivity(LoginEmailActivity.createIntent(it))
    }
  }

  /**
   * Writes the preference and then the switch. If the checked state changes, the listener attached
   * in updateFingerprintState fires onFingerprintToggled, which stores the value again.
   */
  private fun setFingerprintEnabled(enabled: Boolean) {
    prefManager.setFingerprintEnabled(enabled)
    fingerprintSwitch?.isChecked = enabled
  }

  /**
   * Asks the hosting activity to broadcast that data changed. Called after each protection-mode
   * change below.
   */
  private fun commitSettings() {
    getProtectionActivity().broadcastDataUpdate()
  }

  private fun attachProtectionTypeListener() {
    // The tag must match the one used in showProtectionTypeDialog. The safe cast gives null when
    // no such dialog is showing.
    val dialog = getSupportFragments().findFragmentByTag("protection_type_tag") as ProtectionListDialog?
    dialog?.setListener(protectionTypeListener)
  }

  /**
   * Shared by restored and new ProtectionListDialogs. onDismissed re-reads the stored flag, so
   * closing the list without choosing puts the master switch back to its stored state.
   */
  private val protectionTypeListener = object : ProtectionListDialog.Listener {
    override fun onDismissed() {
      refreshProtectionState()
    }

    // List positions map to protection types: 0 to -1, 1 to 0, 2 to 1, 3 to 2. This is the inverse
    // of getProtectionTypeIndex. For example, position 2 requests type 1, and every request passes
    // 0 as its second argument.
    override fun onItemSelected(selectedItemPosition: Int) {
      // Runs for any selection, including turning protection off.
      prefManager.hideSetPasswordOffer()
      when (selectedItemPosition) {
        0 -> {
          host?.requestProtectionType(-1, 0)

          // Only position 0 refreshes the whole screen and calls onProtectionDisabled right away.
          // The other positions leave the change to the host.
          refreshAllStates()

          getProtectionActivity().onProtectionDisabled()
          commitSettings()
        }
        1 -> host?.requestProtectionType(0, 0)
        2 -> host?.requestProtectionType(1, 0)
        3 -> host?.requestProtectionType(2, 0)
      }
      commitSettings()
    }
  }

  /**
   * refreshAutoLock(null) reads the stored timeout. The last call checks at most one of the three
   * extra-protection switches, based on the stored mode.
   */
  private fun refreshAllStates() {
    updateFingerprintState()
    refreshAutoLock(null)
    updateDataActionText(prefManager.getPhotoBurglarAttempts())
    refreshProtectionState()
    updatePasswordHintSwitch()
    updateProtectionTypeSwitches(prefManager.getAdditionalProtectionMode())
  }

  /**
   * The switch is checked only when strong biometrics report BIOMETRIC_SUCCESS and the preference
   * is on. The row stays visible when sensors exist but nothing is enrolled, so the user can be
   * sent to settings, and it is hidden for every other status.
   */
  private fun updateFingerprintState() {
    // isChecked is set before the listener below is attached. On later calls the previous listener
    // is still attached, so a change here can reach onFingerprintToggled.
    fingerprintSwitch?.isChecked = isFingerprintAvailable()
        && prefManager.isFingerprintEnabled()
    val biometricStatus = getBiometricStatus()
    when (biometricStatus) {
      BIOMETRIC_SUCCESS,
      BIOMETRIC_ERROR_NONE_ENROLLED -> {
        fingerprintContainer?.visibility = View.VISIBLE
        // The switch can be used only while data protection is on.
        fingerprintSwitch?.isEnabled = prefManager.isProtectionEnabled()
      }
      else -> fingerprintContainer?.visibility = View.GONE
    }
    fingerprintSwitch?.setOnCheckedChangeListener { _, isChecked ->
      onFingerprintSwitched(this, isChecked)
    }
  }

  private fun isFingerprintAvailable(): Boolean = getBiometricStatus() == BIOMETRIC_SUCCESS

  private fun getBiometricStatus(): Int {
    // Returns a BiometricManager status code for BIOMETRIC_STRONG authenticators, queried fresh on
    // each call.
    return BiometricManager.from(requireActivity()).canAuthenticate(BIOMETRIC_STRONG)
  }

  /**
   * Deny stores false and OK stores true. Closing the dialog any other way leaves the preference
   * unchanged.
   */
  private fun showConfirmDialog() {
    getProtectionActivity().newAlertBuilder()
        .setMessage(getString(R.string.dialog_fingerprint_should_remember))
        .setNegativeButton(R.string.dialog_deny) { _, _ ->
          setFingerprintEnabled(false)
        }
        .setPositiveButton(R.string.dialog_ok) { _, _ ->
          setFingerprintEnabled(true)
        }
        .create().show()
  }

  /**
   * Builds a value-to-label map from two parallel resource arrays. The check throws
   * IllegalStateException if their lengths differ, a later duplicate value overwrites an earlier
   * one, and an unknown value returns null. For example, values [0, 30] with entries [A, B] and
   * value 30 give B.
   */
  private fun lookupEntry(arrayId: Int, valuesId: Int, value: Int): String? {
    val map = HashMap<Int, String>()
    val entries = resources.getStringArray(arrayId)
    val values = resources.getIntArray(valuesId)
    check(values.size == entries.size) {
      "Incorrect lengths: values = " + values.size + ", entries = " + entries.size
    }
    for (i in values.indices) {
      map[values[i]] = entries[i]
    }
    return map[value]
  }

  private fun refreshAutoLock(timeout: Int?) {
    // A null timeout means "use the stored value". The auto-lock dialog passes the new value
    // directly.
    val to = timeout ?: prefManager.getAutoLockScreen()

    autoLockText?.text = lookupEntry(R.array.entries_autolock_screen, R.array.values_autolock_screen, to)
    // Accent colour only when the timeout is nonzero and protection is on. A timeout of 0, or
    // protection off, uses the secondary text colour.
    if (to != 0 && prefManager.isProtectionEnabled()) {
      autoLockText?.setTextColor(ColorPalette.getAccentColor(activity))
    } else autoLockText?.setTextColor(resources.getColor(R.color.secondary_text_dark))
  }

  private fun showAutoLockDialog() {
    // Without data protection the dialog is not opened, and a snackbar explains why.
    if (!prefManager.isProtectionEnabled()) {
      showMessageRes(R.string.message_switch_data_protection)
      return
    }
    val entries = resources.getStringArray(R.array.entries_autolock_screen)
    // indexOfValue returns 0 for a stored value missing from the array, so the first entry is then
    // preselected.
    val current = indexOfValue(prefManager.getAutoLockScreen(), R.array.values_autolock_screen)
    getProtectionActivity().newAlertBuilder()
        .setTitle(R.string.header_auto_lock)
        .setSingleChoiceItems(entries, current) { dialog, which ->
          dialog.dismiss()
          // The tapped index is looked up in the values array. This relies on both arrays sharing
          // the same order.
          val timeout = valueAt(R.array.values_autolock_screen, which)
          prefManager.setAutoLockScreen(timeout)
          refreshAutoLock(timeout)
        }.create().show()
  }

  /**
   * The icon is optional. The OK handler is empty, and the button still closes the dialog.
   */
  private fun showMessageDialog(icon: Int?, header: String, message: String) {
    val builder = getProtectionActivity().newAlertBuilder()
        .setTitle(header)
        .setMessage(message)
        .setPositiveButton(R.string.dialog_ok) { _, _ -> }
    if (icon != null) builder.setIcon(icon)
    builder.create().show()
  }

  /**
   * Used when fingerprint is switched on with nothing enrolled. Only the positive button does
   * something: it opens the system security settings.
   */
  private fun showSecuritySettingsDialog() {
    val dialog = ConfirmDialogFragment.newInstance(
        getString(R.string.dialog_fingerprint_no_registered_fingers_header),
        getString(R.string.dialog_fingerprint_no_registered_fingers))

    dialog.setListener(object : ConfirmDialogFragment.Listener {
      override fun onPositive() {
        val settingsIntent = Intent(Settings.ACTION_SECURITY_SETTINGS)
        startActivity(settingsIntent)
      }

      override fun onNegative() {}

      override fun onDismiss() {}
    })
    // Shown through the activity's fragment manager under a fixed tag.
    dialog.show(getSupportFragments(), "security_settings_dialog")
  }

  /**
   * Same flow as showAutoLockDialog. The chosen value is stored with setPhotoBurglarAttempts and
   * shown again by updateDataActionText.
   */
  private fun showDataActionDialog() {
    if (!prefManager.isProtectionEnabled()) {
      showMessageRes(R.string.message_switch_data_protection)
      return
    }
    val entries = resources.getStringArray(R.array.entries_action_after_failed_attempts)
    val current = indexOfValue(prefManager.getPhotoBurglarAttempts(), R.array.values_action_after_failed_attempts)

    getProtectionActivity().newAlertBuilder()
        .setTitle(R.string.header_hide_data_action)
        .setSingleChoiceItems(entries, current) { dialog, which ->
          dialog.dismiss()
          val action = valueAt(R.array.values_action_after_failed_attempts, which)
          prefManager.setPhotoBurglarAttempts(action)
          updateDataActionText(action)
        }.create().show()
  }

  /**
   * Sets the label from the value-to-label lookup. The accent colour and the analytics event are
   * used only for a nonzero action while protection is on.
   */
  private fun updateDataActionText(action: Int) {
    val actionText = lookupEntry(R.array.entries_action_after_failed_attempts, R.array.values_action_after_failed_attempts, action)
    selfDestructText?.text = actionText
    if (action != 0 && prefManager.isProtectionEnabled()) {
      selfDestructText?.setTextColor(ColorPalette.getAccentColor(activity))
      // Also runs from refreshAllStates on every view creation, so the event is logged each time
      // the screen opens with a nonzero action, not only when the user changes it.
      analytics.logIntruderPhotoEnabled(action)
    } else selfDestructText?.setTextColor(resources.getColor(R.color.secondary_text_dark))
  }

  /**
   * The protected-note-open flag is set for this screen only when selective protection and data
   * protection are both on. onDestroyView always clears it again.
   */
  private fun restoreSession() {
    if (prefManager.isSelectiveProtectionMode() && prefManager.isProtectionEnabled()) {
      prefManager.setProtectedNoteOpen(true)
    }
  }

  private fun releaseSession() {
    prefManager.setProtectedNoteOpen(false)
  }

  override fun onDestroyView() {
    // Clears the flag before the view is torn down, balancing restoreSession.
    releaseSession()
    super.onDestroyView()
  }

  private fun refreshProtectionState() {
    // Dialog callbacks can fire after the fragment is removed. Touching resources or getString
    // then would throw, so the method stops early.
    if (!isAdded) {
      return
    }
    val isOn = prefManager.isProtectionEnabled()
    // The listener is removed before isChecked is set, so restoring the stored value does not
    // trigger onProtectionSwitched. The new listener captures isOn as it was at this refresh.
    protectionSwitch?.setOnCheckedChangeListener(null)
    protectionSwitch?.isChecked = isOn
    protectionSwitch?.setOnCheckedChangeListener { _, isChecked ->
      onProtectionSwitched(isOn, isChecked)
    }

    // The status shows in red only when protection is on while the backend reports no signed-in
    // user.
    if (isOn && !backendInteractor.isSignedIn()) {
      protectionStatusText?.text = getString(R.string.protection_status_user_not_signed_in)
      protectionStatusText?.setTextColor(resources.getColor(R.color.red700))
    } else {
      protectionStatusText?.text = getString(R.string.protection_status_enabled)
      protectionStatusText?.setTextColor(resources.getColor(R.color.secondary_text_dark))
    }
  }

  /**
   * Ignores isChecked and decides from the captured isOn. If protection was on or the user is
   * signed in, the type list opens. If protection was off and nobody is signed in, the reset
   * dialog opens.
   */
  private fun onProtectionSwitched(isOn: Boolean, isChecked: Boolean) {
    if (isOn || backendInteractor.isSignedIn()) {
      showProtectionTypeDialog()
    } else {
      showResetDialog()
    }
  }

  /**
   * Positive opens email login and re-syncs the switch. Negative still opens the type list. Button
   * clicks also close the dialog, so the dismiss listener re-syncs the switch after every outcome.
   */
  private fun showResetDialog() {
    val dialog = getProtectionActivity().newAlertBuilder()
        .setTitle(R.string.dialog_header_email_connection_lost)
        .setMessage(R.string.dialog_message_email_connection_lost)
        .setPositiveButton(R.string.dialog_email_connection_lost_button_positive) { _, _ ->
          openEmailLogin()
          refreshProtectionState()
        }
        .setNegativeButton(R.string.dialog_email_connection_lost_button_negative) { _, _ ->
          showProtectionTypeDialog()
        }
        .create()
    dialog.setOnDismissListener { refreshProtectionState() }

    dialog.show()
  }

  private fun showProtectionTypeDialog() {
    // Preselects the list row for the stored type. getProtectionTypeIndex throws for stored types
    // outside -1 to 2.
    val dialog = ProtectionListDialog.newInstance(
        R.string.header_data_protection, R.array.entries_data_protection_settings,
        getProtectionTypeIndex())

    dialog.setListener(protectionTypeListener)
    // The tag is the one attachProtectionTypeListener searches for after recreation.
    dialog.show(getSupportFragments(), "protection_type_tag")
  }

  /**
   * Maps stored protection types -1, 0, 1 and 2 to list positions 0 to 3. Any other stored value
   * throws IllegalStateException.
   */
  private fun getProtectionTypeIndex(): Int {
    return when (prefManager.getProtectionType()) {
      -1 -> 0
      0 -> 1
      1 -> 2
      2 -> 3
      else -> throw IllegalStateException("Incorrect protection type in db: " + prefManager.getProtectionType())
    }
  }

  /**
   * For each of the three switches: detach the listener, set the enabled and checked state, then
   * re-attach. This prevents programmatic updates from re-entering the toggle handlers. At most
   * one switch matches selectedItem, and all are disabled while protection is off.
   */
  private fun updateProtectionTypeSwitches(selectedItem: Int) {
    if (!isAdded) return

    selectiveProtectionSwitch?.setOnCheckedChangeListener(null)
    selectiveProtectionSwitch?.isEnabled = prefManager.isProtectionEnabled()
    selectiveProtectionSwitch?.isChecked = selectedItem == 1
    selectiveProtectionSwitch?.setOnCheckedChangeListener { _, isChecked ->
      onSelectiveSwitched(this, isChecked)
    }

    fakePasswordSwitch?.setOnCheckedChangeListener(null)
    fakePasswordSwitch?.isEnabled = prefManager.isProtectionEnabled()
    fakePasswordSwitch?.isChecked = selectedItem == 2
    fakePasswordSwitch?.setOnCheckedChangeListener { _, isChecked ->
      onFakePasswordSwitched(this, isChecked)
    }

    selfDestructSwitch?.setOnCheckedChangeListener(null)
    selfDestructSwitch?.isEnabled = prefManager.isProtectionEnabled()
    selfDestructSwitch?.isChecked = selectedItem == 3
    selfDestructSwitch?.setOnCheckedChangeListener { _, isChecked ->
      onSelfDestructSwitched(this, isChecked)
    }

    // The failed-attempts label shows the deletion count only when selectedItem is 3.
    updateFailedAttempts(selectedItem == 3)
  }

  /**
   * Enabled only with protection on. The checked state mirrors the stored show-hint flag, not
   * whether hint text exists.
   */
  private fun updatePasswordHintSwitch() {
    passwordHintSwitch?.isEnabled = prefManager.isProtectionEnabled()
    passwordHintSwitch?.isChecked = prefManager.shouldShowPasswordHint()
    passwordHintSwitch?.setOnCheckedChangeListener { _, isChecked ->
      onPasswordHintSwitched(this, isChecked)
    }
  }

  private fun showPasswordHintDialog() {
    val view = requireActivity().layoutInflater.inflate(R.layout.view_dialog_password_hint, null)
    val passwordHint: EditText = view.findViewById(R.id.et_password_hint)
    // Limits typing in the field to 40 characters.
    passwordHint.filters = arrayOf(InputFilter.LengthFilter(40))
    passwordHint.setText(prefManager.getPasswordHint())
    passwordHint.setHint(R.string.dialog_password_hint_hint)
    // The header reads "create" when the stored hint is empty and "change" otherwise.
    val header = if (prefManager.getPasswordHint().isEmpty()) {
      getString(R.string.dialog_password_hint_header_create)
    } else getString(R.string.dialog_password_hint_header_change)

    val dialog = getProtectionActivity().newAlertBuilder()
        .setTitle(header)
        .setPositiveButton(getString(R.string.dialog_ok)) { _, _ ->
          prefManager.setPasswordHint(passwordHint.text.toString())
          // Every exit re-syncs the switch with the stored flag: OK after saving the text, Cancel,
          // and any dismissal.
          updatePasswordHintSwitch()
        }
        .setNegativeButton(getString(R.string.dialog_cancel)) { _, _ ->
          updatePasswordHintSwitch()
        }
        .setView(view)
        .create()
    dialog.setOnDismissListener { updatePasswordHintSwitch() }
    dialog.show()
  }

  /**
   * The label is looked up on each call. Self-destruct mode shows the stored attempt count in red,
   * and every other mode shows the neutral no-action text.
   */
  private fun updateFailedAttempts(selfDestructionType: Boolean) {
    rootView?.let {
      val text: TextView? = it.findViewById(R.id.text_failed_attempts)
      if (text != null) {
        if (selfDestructionType) {
          val attemptsCount = prefManager.getSelfDestructionAttempts()
          text.setTextColor(Color.RED)
          text.text = getString(R.string.failed_attempts_before_deleting, attemptsCount)
        } else {
          text.setTextColor(resources.getColor(R.color.secondary_text_dark))
          text.text = getString(R.string.failed_attempts_no_action)
        }
      }
    }
  }

  /**
   * Choosing an entry stores its value and refreshes the switches for mode 3.
   */
  private fun showSelfDestructDialog() {
    val values = resources.getStringArray(R.array.entries_failed_attempts_to_delete)
    val currentIndex = indexOfValue(prefManager.getSelfDestructionAttempts(), R.array.values_failed_attempts_to_delete)
    val dialog = getProtectionActivity().newAlertBuilder()
        .setTitle(R.string.dialog_failed_attempts_before_deleting)
        .setSingleChoiceItems(values, currentIndex) { dialog, which ->
          dialog.dismiss()
          val attempts = valueAt(R.array.values_failed_attempts_to_delete, which)
          prefManager.setSelfDestructionAttempts(attempts)
          updateProtectionTypeSwitches(3)
        }.create()
    // Selecting an entry also dismisses the dialog, so this runs after every outcome, including
    // back. The caution dialog therefore always follows, with the stored count.
    dialog.setOnDismissListener {
      showFailedAttemptsWarning()
      updateProtectionTypeSwitches(3)
    }
    dialog.show()
  }

  /**
   * The message is formatted with the attempt count read at display time.
   */
  private fun showFailedAttemptsWarning() {
    getProtectionActivity().newAlertBuilder()
        .setIcon(R.drawable.ic_warning_24dp)
        .setTitle(R.string.caution)
        .setMessage(getString(R.string.dialog_message_will_be_deleted_after_attempts, prefManager.getSelfDestructionAttempts()))
        .setPositiveButton(R.string.dialog_ok, { dialog, _ -> dialog.dismiss() })
        .create()
        .show()
  }

  private fun showSelectiveWarning() {
    getProtectionActivity().newAlertBuilder()
        .setIcon(R.drawable.ic_info_24dp)
        .setTitle(R.string.header_selective_protection)
        .setMessage(R.string.dialog_message_selective_protection)
        .setPositiveButton(R.string.dialog_ok, { dialog, _ -> dialog.dismiss() })
        .create()
        .show()
  }

  override fun onMessage(message: String) {
    // Uses the root of the content view, so the snackbar attaches to the window rather than to
    // this fragment's layout.
    val root = requireActivity().findViewById<View>(android.R.id.content).rootView
    // The message is wrapped in a font tag so the snackbar text renders white.
    val snackMessage = Html.fromHtml("<font color=\"#ffffff\">$message</font>")

    Snackbar.make(root, snackMessage, Snackbar.LENGTH_SHORT).show()
  }

  /**
   * Called through ActionCallback. It runs the same camera-permission gate as the intruder-photo
   * row.
   */
  override fun onAction() = checkProtectionDialog()

  private fun showMessageRes(resId: Int) = onMessage(getString(resId))

  private fun checkProtectionDialog() {
    // The data-action dialog opens only when the activity reports the permission as granted.
    // Otherwise this method does nothing more.
    val passed = getProtectionActivity().requestCameraPermission()
    if (passed) {
      showDataActionDialog()
    }
  }

  /**
   * Public. It does nothing when the view or the banner container is missing. The close button
   * hides the banner and opens the premium screen, while the close image only hides it.
   */
  fun showBannerIfNeeded() {
    val root = rootView ?: return

    val banner = root.findViewById<ViewGroup>(R.id.container_banner)
    if (banner != null) {
      banner.visibility = View.VISIBLE

      // The background colour depends on the activity's theme check.
      if (getProtectionActivity().isNonDefaultTheme()) {
        banner.setBackgroundResource(R.color.banner_background_feature_green)
      } else banner.setBackgroundResource(R.color.banner_background_feature)

      val textBanner = banner.findViewById<TextView>(R.id.text_banner)
      textBanner.setText(R.string.feature_extended_data_protection)

      val bannerCloseButton = root.findViewById<Button>(R.id.button_banner_close)
      bannerCloseButton?.setOnClickListener { view ->
        onBannerCloseClick(banner, this, view)
      }

      val bannerCloseImage = root.findViewById<View>(R.id.image_button_banner_close)
      bannerCloseImage?.setOnClickListener { view ->
        onBannerHide(banner, view)
      }
    }
  }

  /**
   * Uses the activity's fragment manager rather than the child fragment manager, so tagged dialogs
   * can still be found by tag after this fragment is recreated.
   */
  private fun getSupportFragments(): FragmentManager {
    return getProtectionActivity().supportFragmentManager
  }

  /**
   * No bounds check. An index beyond the values array throws ArrayIndexOutOfBoundsException, so
   * the dialog's entries array must not be longer than its values array.
   */
  private fun valueAt(arrayId: Int, selectedItem: Int): Int {
    val values = resources.getIntArray(arrayId)
    return values[selectedItem]
  }

  /**
   * Linear search returning the first match. An absent value gives 0, for example 7 in [0, 3, 5]
   * gives 0.
   */
  private fun indexOfValue(value: Int, arrayId: Int): Int {
    val values = resources.getIntArray(arrayId)
    for (i in values.indices) {
      if (values[i] == value) return i
    }
    return 0
  }

  /**
   * toggle() fires the switch's listener, so a row click takes the same path as tapping the
   * switch. With protection off the switch stays unchanged and a snackbar explains why.
   */
  private fun toggleSwitch(switchView: Switch?) {
    if (prefManager.isProtectionEnabled()) {
      switchView?.toggle()
    } else {
      showMessageRes(R.string.message_switch_data_protection)
    }
  }

  /**
   * When isUnlocked is true, shows the promo, unchecks the switch and changes no settings.
   */
  private fun onSelfDestructToggled(isChecked: Boolean) {
    if (getProtectionActivity().isUnlocked()) {
      PremiumPromoDialogFragment.newInstance(
          R.drawable.img_promo_self_destruction,
          resources.getStringArray(R.array.promo_benefits)[8],
          resources.getStringArray(R.array.promo_premium_features)[8],
          "data_delete_mode"
      ).show(getSupportFragments(), "self_destruction_dialog")

      selfDestructSwitch?.isChecked = false
      return
    }

    if (!prefManager.isProtectionEnabled()) {
      showMessageRes(R.string.message_switch_data_protection)
      return
    }
    if (isChecked) {
      // Mode 3 opens the attempts dialog, whose dismissal shows the caution message. Unchecking
      // resets the mode to 0 and the failed-attempts label.
      prefManager.setAdditionalProtectionMode(3)
      showSelfDestructDialog()
      analytics.logAdditionalProtectionEnabled(3)
    } else {
      prefManager.setAdditionalProtectionMode(0)
      updateFailedAttempts(false)
    }
    // Both branches commit the mode and broadcast the change.
    prefManager.commitProtectionMode()
    commitSettings()
  }

  /**
   * Same gate as onSelfDestructToggled, with promo index 7.
   */
  private fun onSelectiveProtectionToggled(isChecked: Boolean) {
    if (getProtectionActivity().isUnlocked()) {
      PremiumPromoDialogFragment.newInstance(
          R.drawable.img_promo_selective_protection,
          resources.getStringArray(R.array.promo_benefits)[7],
          resources.getStringArray(R.array.promo_premium_features)[7],
          "selective_protection"
      ).show(getSupportFragments(), "selective_protection_dialog")

      selectiveProtectionSwitch?.isChecked = false
      return
    }

    if (!prefManager.isProtectionEnabled()) {
      showMessageRes(R.string.message_switch_data_protection)
      return
    }

    if (isChecked) {
      prefManager.setAdditionalProtectionMode(1)
      showSelectiveWarning()
      // Refreshing with 1 unchecks the other two switches while their listeners are detached, so
      // they do not react.
      updateProtectionTypeSwitches(1)
      analytics.logAdditionalProtectionEnabled(1)
    } else {
      updateProtectionTypeSwitches(0)
      prefManager.setAdditionalProtectionMode(0)
    }
    prefManager.commitProtectionMode()
    commitSettings()
  }

  /**
   * Switching on with no enrolled biometrics opens the security-settings dialog and unchecks the
   * switch without storing anything. Every other change is stored.
   */
  private fun onFingerprintToggled(isChecked: Boolean) {
    if (isChecked && getBiometricStatus() == BIOMETRIC_ERROR_NONE_ENROLLED) {
      showSecuritySettingsDialog()
      fingerprintSwitch?.isChecked = false
    } else prefManager.setFingerprintEnabled(isChecked)
  }

  /**
   * Same gate as the other extra-protection switches, with promo index 5.
   */
  private fun onFakePasswordToggled(isChecked: Boolean) {
    if (getProtectionActivity().isUnlocked()) {
      PremiumPromoDialogFragment.newInstance(
          R.drawable.img_promo_fake_password,
          resources.getStringArray(R.array.promo_benefits)[5],
          resources.getStringArray(R.array.promo_premium_features)[5],
          "data_hide_mode"
      ).show(getSupportFragments(), "fake_password_dialog")

      fakePasswordSwitch?.isChecked = false
      return
    }


    if (!prefManager.isProtectionEnabled()) {
      showMessageRes(R.string.message_switch_data_protection)
      return
    }
    if (isChecked) {
      // Turning on does not store mode 2 here. It asks the host for the current protection type
      // with extra mode 2.
      host?.requestProtectionType(prefManager.getProtectionType(), 2)
    } else {
      // Turning off unchecks the switches first, then stores mode 0 and commits it.
      updateProtectionTypeSwitches(0)
      prefManager.setAdditionalProtectionMode(0)
      prefManager.commitProtectionMode()
    }
    commitSettings()
  }

  companion object {

    private val TAG = "TAG : " + PrefDataProtectionFragment::class.java.simpleName

    /**
     * Takes no arguments. All state comes from injection and preferences.
     */
    fun newInstance() = PrefDataProtectionFragment()

    /**
     * The helpers receive the fragment explicitly and ignore the clicked view. The master switch
     * toggles with no protection check, and its listener then decides which dialog opens.
     */
    private fun onProtectionContainerClick(fragment: PrefDataProtectionFragment, it: View) {
      fragment.protectionSwitch?.toggle()
    }

    private fun onPasswordHintContainerClick(fragment: PrefDataProtectionFragment, it: View) {
      fragment.toggleSwitch(fragment.passwordHintSwitch)
    }

    private fun onSelectiveContainerClick(fragment: PrefDataProtectionFragment, it: View) {
      fragment.toggleSwitch(fragment.selectiveProtectionSwitch)
    }

    private fun onFakePasswordContainerClick(fragment: PrefDataProtectionFragment, it: View) {
      fragment.toggleSwitch(fragment.fakePasswordSwitch)
    }

    private fun onSelfDestructContainerClick(fragment: PrefDataProtectionFragment, it: View) {
      fragment.toggleSwitch(fragment.selfDestructSwitch)
    }

    private fun onFingerprintContainerClick(fragment: PrefDataProtectionFragment, it: View) {
      fragment.toggleSwitch(fragment.fingerprintSwitch)
    }

    private fun onAutoLockContainerClick(fragment: PrefDataProtectionFragment, it: View) {
      fragment.showAutoLockDialog()
    }

    /**
     * When isUnlocked is true, only the promo (index 6) appears. Otherwise the camera-permission
     * gate runs and may open the data-action dialog.
     */
    private fun onIntruderPhotoClick(fragment: PrefDataProtectionFragment, it: View) {
      if (fragment.getProtectionActivity().isUnlocked()) {
        PremiumPromoDialogFragment.newInstance(
            R.drawable.img_promo_intruder_photo,
            fragment.resources.getStringArray(R.array.promo_benefits)[6],
            fragment.resources.getStringArray(R.array.promo_premium_features)[6],
            "intruder_photo"
        ).show(fragment.getSupportFragments(), "intruder_photo_dialog")
      } else fragment.checkProtectionDialog()
    }

    private fun onGalleryClick(fragment: PrefDataProtectionFragment, it: View) {
      fragment.openIntruderPhotos()
    }

    /**
     * Stores the flag first. The hint dialog opens only when the switch turns on, and turning it
     * off clears nothing else.
     */
    private fun onPasswordHintSwitched(fragment: PrefDataProtectionFragment, isChecked: Boolean) {
      fragment.prefManager.setPasswordHintEnabled(isChecked)
      if (isChecked) fragment.showPasswordHintDialog()
    }

    private fun onSelectiveSwitched(fragment: PrefDataProtectionFragment, isChecked: Boolean) {
      fragment.onSelectiveProtectionToggled(isChecked)
    }

    private fun onFakePasswordSwitched(fragment: PrefDataProtectionFragment, isChecked: Boolean) {
      fragment.onFakePasswordToggled(isChecked)
    }

    private fun onSelfDestructSwitched(fragment: PrefDataProtectionFragment, isChecked: Boolean) {
      fragment.onSelfDestructToggled(isChecked)
    }

    private fun onFingerprintSwitched(fragment: PrefDataProtectionFragment, isChecked: Boolean) {
      fragment.onFingerprintToggled(isChecked)
    }

    /**
     * Hides the banner, then opens the premium screen with a fixed source string.
     */
    private fun onBannerCloseClick(banner: ViewGroup, fragment: PrefDataProtectionFragment, view: View) {
      banner.visibility = View.GONE
      fragment.getProtectionActivity().openPremiumScreen("banner_extended_protec")
    }

    private fun onBannerHide(banner: ViewGroup, view: View) {
      banner.visibility = View.GONE
    }
  }
}
