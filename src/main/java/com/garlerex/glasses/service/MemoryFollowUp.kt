package com.garlerex.glasses.service

import android.content.Context
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.semantic.MemoryIndex
import com.garlerex.glasses.data.Moment

/** Work done after a moment is saved. */
object MemoryFollowUp {
    /** Indexes the saved moment (row [id]) in the [MemoryIndex], as photos are. */
    fun momentFollowUp(context: Context, moment: Moment, id: Long) {
        val app = context.applicationContext as VistaApp
        MemoryIndex.indexOne(app, MemoryIndex.entryForMoment(moment.copy(id = id)))
    }
}
