/*
 * The device admin component of kit mode: `dpm set-device-owner` names it, and KitMode passes it
 * as the admin of every DevicePolicyManager call. It adds no behaviour of its own.
 */
package br.com.elvavio.app.kit

import android.app.admin.DeviceAdminReceiver

/** Admin do dispositivo (Device Owner) do kit. */
class RrDeviceAdminReceiver : DeviceAdminReceiver()
