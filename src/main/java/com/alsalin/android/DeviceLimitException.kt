/*
 * Signals that the subscription's device limit has been reached, with a fixed message.
 */
package com.alsalin.android

class DeviceLimitException : Exception("Достигнут лимит устройств по этой подписке. Удалите старое устройство в личном кабинете или боте провайдера и повторите.")
