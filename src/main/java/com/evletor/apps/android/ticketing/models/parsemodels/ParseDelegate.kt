/*
 * A generic property delegate that binds a Kotlin property to the ParseObject field named after
 * it.
 */
package com.evletor.apps.android.ticketing.models.parsemodels

import com.parse.ParseObject
import kotlin.reflect.KProperty

// ParseObject delegate property getter/setter
class ParseDelegate<T> {
    operator fun getValue(parseObj: ParseObject, propertyMetadata: KProperty<*>): T {
        return parseObj.get(propertyMetadata.name) as T
    }

    operator fun setValue(parseObj: ParseObject, propertyMetadata: KProperty<*>, value: T?) {
        // Null is never written, so assigning null leaves the stored value unchanged.
        if (value != null) {
            parseObj.put(propertyMetadata.name, value)
        }
    }
}
