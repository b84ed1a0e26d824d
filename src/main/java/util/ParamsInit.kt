package util

import com.pelririx.android.stats.events.Event
import org.json.JSONObject

/** Puts the event's own columns under their column names. */
internal open class DefaultParamsInit(private val event: Event) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        json.put("event_name", event.name.printableName)
            .put("event_id", event.eventId)
            .put("time", event.time)
            .put("cgid", event.cgid)
    }
}

/** The default columns, and optional_params as a nested object. */
internal class OptionalParamsInit(private val event: Event) : DefaultParamsInit(event) {
    override fun invoke(json: JSONObject) {
        super.invoke(json)
        json.put("optional_params", JSONObject(event.optionalParams))
    }
}
