package app.momentum.account

/**
 * This phone's saved device key can no longer be used.
 */
class DeviceKeyGone : Exception("This phone's sign-in key is no longer usable.")
