/*
 * Throwable carrying the DeviceInfo of the active device.
 */
package ru.talrefen.protectednotes.custom

import app.model2.DeviceInfo

class ActiveDeviceException(val activeDevice: DeviceInfo) : Throwable()
