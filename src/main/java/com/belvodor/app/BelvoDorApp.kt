/*
 * Turns process-wide lifecycle changes into broadcasts: registering with ProcessLifecycleOwner
 * makes onStart and onStop fire when the app as a whole enters the foreground or the background.
 */
package com.belvodor.app

import android.app.Application
import android.content.Intent
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

class BelvoDorApp : Application(), DefaultLifecycleObserver {

  override fun onCreate() {
    super<Application>.onCreate()
    ProcessLifecycleOwner.get().lifecycle.addObserver(this)
  }

  override fun onStart(owner: LifecycleOwner) {
    // setPackage limits delivery to receivers inside this app.
    sendBroadcast(Intent(AppConfig.ACTION_APP_FOREGROUND).setPackage(packageName))
  }

  override fun onStop(owner: LifecycleOwner) {
    sendBroadcast(Intent(AppConfig.ACTION_APP_BACKGROUND).setPackage(packageName))
  }
}
