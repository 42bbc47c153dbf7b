// Stand-in for the SSO portal, the sign-in service that the app opens in a Custom Tab and that is not here
// (tests only). Given the app-sso URI that the app opened, it answers with the URI that the portal sends the
// browser to: the URI's callback with its state and a session code (URL-safe Base64 JSON of the state and a
// session with a fresh token and the user) for a user who signs in, or with cancelled=1 for one who gives up.
package stubs

import android.net.Uri
import android.util.Base64
import java.util.UUID
import org.json.JSONObject

object SsoPortal {
    fun signIn(appSso: Uri, email: String): Uri {
        val state = appSso.getQueryParameter("state").orEmpty()
        val session = JSONObject().put("token", UUID.randomUUID().toString()).put("user", JSONObject().put("email", email))
        val code = JSONObject().put("state", state).put("session", session).toString().toByteArray(Charsets.UTF_8)
        return callback(appSso)
            .appendQueryParameter("state", state)
            .appendQueryParameter("session", Base64.encodeToString(code, Base64.NO_WRAP or Base64.URL_SAFE or Base64.NO_PADDING))
            .build()
    }

    fun giveUp(appSso: Uri): Uri = callback(appSso).appendQueryParameter("cancelled", "1").build()

    private fun callback(appSso: Uri) = Uri.parse(appSso.getQueryParameter("callback")).buildUpon()
}
