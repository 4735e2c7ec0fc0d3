/*
 * Implements LocalDataProvider without storage: getters return null and writes are discarded, so
 * nothing persists between calls.
 */
package io.ellarix.sdk.storage

class DefaultLocalDataProvider : LocalDataProvider {
    /**
     * Always null, since setIsForbidden keeps nothing.
     */
    override fun getIsForbidden(): Long? {
        return null
    }

    override fun setIsForbidden(forbiddenDate: Long) {

    }

    override fun saveEventsImmediate(eventAsJson: String)  {

    }

    override fun getLastEvents(): String? {
        return null
    }

    override fun clearLastEvents() {

    }

    override fun setUserId(userId: String) {

    }

    override fun getUserId(): String? {
        return null
    }

}
