package com.fendevo.android.core.app

/**
 * Holds one data provider per class, created on first use.
 */
class DataProviderHolder private constructor() {
    private val providers = HashMap<Class<*>, Any>()

    fun <T : Any> get(type: Class<T>): T = type.cast(providers.getOrPut(type) { type.getDeclaredConstructor().newInstance() })

    companion object {
        private val instance = DataProviderHolder()

        fun getInstance() = instance
    }
}
