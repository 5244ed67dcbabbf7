/*
 * Passes system state changes to each registered presenter by calling the matching hook, in
 * registration order.
 */
package com.galnodor.core

import com.galnodor.core.mvp.BasePresenter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Forwards the system's state changes to every registered presenter.
 */
object EventBus {

    /**
     * Loops read a snapshot, so registering or unregistering inside a hook leaves the running loop
     * unchanged.
     */
    private val presenters = CopyOnWriteArrayList<BasePresenter>()

    fun register(presenter: BasePresenter) {
        // Registering the same presenter twice keeps one entry, so its hook fires once per event.
        presenters.addIfAbsent(presenter)
    }

    fun unregister(presenter: BasePresenter) {
        presenters.remove(presenter)
    }

    fun airplaneModeChanged(enabled: Boolean) {
        presenters.forEach { it.onAirplaneModeChanged(enabled) }
    }

    fun screenVisible(connected: Boolean, forced: Boolean) {
        presenters.forEach { it.onScreenVisible(connected, forced) }
    }

    fun locationModeChanged(enabled: Boolean, forced: Boolean) {
        presenters.forEach { it.onLocationModeChanged(enabled, forced) }
    }
}
