/*
 * Base for state views: the constructor builds the empty, retry and loading views once, by calling
 * the subclass factory methods.
 */
package com.brivaria.client.view.exception

import android.content.Context
import android.view.View

abstract class ExceptionHolder(context: Context) {

    abstract fun setEmpty(context: Context): View

    abstract fun setRetry(context: Context): View

    abstract fun setLoading(context: Context): View

    abstract fun setOnClickEmpty(listener: View.OnClickListener): ExceptionHolder

    abstract fun setOnClickRefresh(listener: View.OnClickListener): ExceptionHolder

    lateinit var mEmptyView: View
    lateinit var mRetryView: View
    lateinit var mLoadingView: View

    /**
     * These factories run during superclass construction, before subclass property initializers,
     * so overrides must use the passed context rather than their own fields.
     */
    init {
        init(context)
    }

    private fun init(context: Context) {
        mEmptyView = setEmpty(context)
        mRetryView = setRetry(context)
        mLoadingView = setLoading(context)
    }
}
