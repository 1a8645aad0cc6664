/*
 * Plain Application subclass that adds no behaviour of its own.
 */
package com.brilevio.simplecall

import android.app.Application

class SimpleCallApplication : Application()
