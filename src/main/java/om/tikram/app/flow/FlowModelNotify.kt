package om.tikram.app.flow

import android.content.Context
import om.tikram.app.data.TikramData
import om.tikram.app.data.session.SessionStore

/*
 * The process-wide model that LiveUpdates, its workers and its service share. It stands here
 * while FlowModel's own companion get waits for TikramData (FlowModel.kt, WAITS(part 4/5)); once
 * that one is in, it is the one called and this file goes.
 */
@Volatile
private var instance: FlowModel? = null

/** The process-wide model, built on first use on [TikramData]'s backend. */
fun FlowModel.Companion.get(context: Context, session: SessionStore): FlowModel =
    instance ?: synchronized(FlowModel) {
        instance ?: FlowModel(context, session, TikramData.backend(context, session))
            .also { instance = it }
    }
