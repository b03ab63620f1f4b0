// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging): only the data
// payload the app reads. FCM can't be reached here, so a test builds the message from its data map.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
