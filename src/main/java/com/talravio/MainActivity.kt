package com.talravio

import com.facebook.react.ReactActivity

/** Hosts the React Native UI; GuardInCallService opens it for an incoming call. */
class MainActivity : ReactActivity()
