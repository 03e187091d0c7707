/* Stand-in for React Native's ViewManager (the library is not served); the app has no native views. */
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C>
