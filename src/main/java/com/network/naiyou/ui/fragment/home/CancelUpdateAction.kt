package com.network.naiyou.ui.fragment.home

/** Cancel action for the update dialog. */
internal object CancelUpdateAction : () -> Unit {
    /**
     * The cancel button runs no code of its own.
     */
    override fun invoke() {
        // Intentional no-op.
    }
}
