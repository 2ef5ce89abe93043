// Stand-in for firebase-common-ktx's Firebase (com.google.firebase.ktx): the receiver of the ktx
// extension properties such as Firebase.remoteConfig.
package com.google.firebase.ktx

object Firebase
