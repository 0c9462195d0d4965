/*
 * Runs Google sign-in for the app and turns its failures into user-facing feedback. Each sign-in
 * client asks for an ID token and the email. Silent sign-in blocks the caller and returns the ID
 * token or null. Interactive sign-in starts an activity with request code 801. logAndShowError
 * picks a toast, a Play Services dialog (request code 802) or an alert with recovery choices.
 * lastAvailabilityCode, set by getSignInClient, supplies a fallback code when no status code is
 * passed. Results for codes 801 and 802 have to be passed to handleActivityResult, which returns
 * the account or reports the failure.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.model.Event
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.util.Logs
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.normalize
import com.dorderio.core.util.showDialogWithButtonDescriptions
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * The companion holds helpers that need only a Context, plus flags shared by every instance; each
 * instance keeps its own last availability code.
 */
class GoogleAuthentication {
    companion object {
        /**
         * Stays null until the first generic failure in logAndShowError sets it to false.
         */
        var triedPasswordResetAfterFailure: Boolean? = null
        /**
         * Null until the first generic failure sets it to false; when it is true, the failure
         * alert gains a neutral button to contact support.
         */
        var triedAlternativeAfterFailure: Boolean? = null

        /**
         * Builds a new client on every call. requestIdToken is what lets signInSilently read
         * account.idToken; the server client ID comes from the oauth_client_id string resource.
         */
        fun buildSignInClient(context: Context): GoogleSignInClient {
            val gso = GoogleSignInOptions.DEFAULT_SIGN_IN
                .let { GoogleSignInOptions.Builder(it) }
                .requestIdToken(context.getString(R.string.oauth_client_id))
                .requestEmail()
                .build()
            return GoogleSignIn.getClient(context, gso)
        }

        /**
         * c wins whenever it is non-null, and ac is consulted only when c is null. For example,
         * (null, ConnectionResult.SERVICE_MISSING) gives "SERVICE_MISSING" passed through
         * normalize, and an unmapped ac gives its decimal text. (null, null) returns null, and the
         * safe call skips normalize.
         */
        fun describeErrorCode(c: Int?, ac: Int? = null): String? {
            return when (c) {
                null -> when (ac) {
                    null -> null
                    -1 -> "UNKNOWN"
                    ConnectionResult.SUCCESS -> "SUCCESS"
                    ConnectionResult.SERVICE_MISSING -> "SERVICE_MISSING"
                    ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "SERVICE_VERSION_UPDATE_REQUIRED"
                    ConnectionResult.SERVICE_DISABLED -> "SERVICE_DISABLED"
                    ConnectionResult.SIGN_IN_REQUIRED -> "SIGN_IN_REQUIRED"
                    ConnectionResult.INVALID_ACCOUNT -> "INVALID_ACCOUNT"
                    ConnectionResult.RESOLUTION_REQUIRED -> "RESOLUTION_REQUIRED"
                    ConnectionResult.NETWORK_ERROR -> "NETWORK_ERROR"
                    ConnectionResult.INTERNAL_ERROR -> "INTERNAL_ERROR"
                    ConnectionResult.SERVICE_INVALID -> "SERVICE_INVALID"
                    ConnectionResult.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
                    ConnectionResult.LICENSE_CHECK_FAILED -> "LICENSE_CHECK_FAILED"
                    ConnectionResult.CANCELED -> "CANCELED"
                    ConnectionResult.TIMEOUT -> "TIMEOUT"
                    ConnectionResult.INTERRUPTED -> "INTERRUPTED"
                    ConnectionResult.API_UNAVAILABLE -> "API_UNAVAILABLE"
                    ConnectionResult.SIGN_IN_FAILED -> "SIGN_IN_FAILED"
                    ConnectionResult.SERVICE_UPDATING -> "SERVICE_UPDATING"
                    ConnectionResult.SERVICE_MISSING_PERMISSION -> "SERVICE_MISSING_PERMISSION"
                    ConnectionResult.RESTRICTED_PROFILE -> "RESTRICTED_PROFILE"
                    21 -> "API_VERSION_UPDATE_REQUIRED"
                    ConnectionResult.RESOLUTION_ACTIVITY_NOT_FOUND -> "RESOLUTION_ACTIVITY_NOT_FOUND"
                    99 -> "UNFINISHED"
                    1500 -> "DRIVE_EXTERNAL_STORAGE_REQUIRED"
                    else -> ac.toString()
                }
                GoogleSignInStatusCodes.SIGN_IN_FAILED -> "SIGN_IN_FAILED"
                GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> "SIGN_IN_CANCELLED"
                GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS -> "SIGN_IN_CURRENTLY_IN_PROGRESS"
                else -> GoogleSignInStatusCodes.getStatusCodeString(c).removePrefix("unknown status code: ")
            }?.normalize()
        }

        /**
         * True when either code signals a network error or timeout; c is compared with
         * CommonStatusCodes values and ac with ConnectionResult values, so a null code matches
         * nothing.
         */
        fun isNetworkError(c: Int?, ac: Int? = null): Boolean =
            c == CommonStatusCodes.NETWORK_ERROR ||
            c == CommonStatusCodes.TIMEOUT ||
            c == 21 ||
            c == 21 ||
            ac == ConnectionResult.NETWORK_ERROR ||
            ac == ConnectionResult.TIMEOUT

        /**
         * Reports failure as a return value instead of throwing. The returned sign-out task is not
         * awaited, so a null result means only that the request was issued. CancellationException
         * is rethrown so cancellation still reaches the caller.
         */
        fun signOut(context: Context): Throwable? = try {
            buildSignInClient(context).signOut()
            null
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            Logs.log(6, t)
            t
        }

        /**
         * Synchronized on the companion, so concurrent callers run one at a time, each waiting up
         * to 30 seconds. Tasks.await throws IllegalStateException on the main thread; the outer
         * catch logs it and the method returns null. A TimeoutException is not an
         * ExecutionException and takes the same path.
         */
        fun signInSilently(context: Context): String? {
            synchronized(this) {
                try {
                    val signInClient = buildSignInClient(context)
                    Logs.log(4, Exception("Attempting GoogleSignInClient.silentSignIn"))
                    val task = signInClient.silentSignIn()
                    // Blocks the calling thread for up to 30 seconds
                    // A failed task throws from await; its exception is read from the task below.
                    val account = try { Tasks.await(task, 30L, TimeUnit.SECONDS) } catch (e: ExecutionException) { null }
                    // as? yields null for a failure that is not an ApiException, so statusCode is
                    // null and such a failure falls to the last branch.
                    val exception = task.exception as? ApiException
                    val statusCode = exception?.statusCode
                    val success = task.isSuccessful

                    // Only a successful task with an account returns a token. Every other outcome
                    // is logged, and its level depends on whether the code is INTERNAL_ERROR or a
                    // network code.
                    if (success && account != null) {
                        Logs.log(4, Exception("GoogleSignInClient.silentSignIn succeeded"))
                        return account.idToken
                    } else if (success) {
                        Logs.log(6, Exception("GoogleSignInClient.silentSignIn returned null"))
                    } else if (statusCode == CommonStatusCodes.INTERNAL_ERROR || isNetworkError(statusCode)) {
                        Logs.log(5, Exception("GoogleSignInClient.silentSignIn failed: $statusCode", task.exception))
                    } else {
                        Logs.log(6, Exception("GoogleSignInClient.silentSignIn failed: $statusCode - ${describeErrorCode(statusCode)}", task.exception))
                    }
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t
                    Logs.log(5, t)
                }

                // Every path that did not return a token ends here.
                return null
            }
        }
    }

    /**
     * Availability result from this instance's most recent getSignInClient call; logAndShowError
     * uses it when rc is null.
     */
    var lastAvailabilityCode: Int? = null

    /**
     * The ActivityNotFoundException thrown when there is no client is caught by the same handler
     * as one from startActivityForResult. Both are reported with rc null, so the availability code
     * chooses the message.
     */
    fun signIn(activity: FragmentActivity) {
        try {
            val ac = lastAvailabilityCode
            val client = getSignInClient(activity)
            // Yields the client's sign-in intent, or null when getSignInClient returned no client.
            val intent = List(1) { client?.signInIntent }.filterNotNull().firstOrNull() ?: kotlin.run {
                throw ActivityNotFoundException("Google API unavailable, error code $ac - ${describeErrorCode(null, ac)}")
            }
            activity.startActivityForResult(intent, 801)
        } catch (e: ActivityNotFoundException) {
            logAndShowError(activity, e)
        }
    }

    /**
     * Queries availability on every call and stores the result before deciding. For example,
     * SERVICE_MISSING gives null and SUCCESS gives a new client. Codes outside the list, such as
     * SERVICE_UPDATING, still get a client.
     */
    fun getSignInClient(activity: FragmentActivity): GoogleSignInClient? {
        val ac = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
            .also { lastAvailabilityCode = it }

        // No client when Play Services are unavailable, invalid, missing, outdated or disabled
        return when {
            ac == ConnectionResult.API_UNAVAILABLE ||
            ac == ConnectionResult.SERVICE_DISABLED ||
            ac == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
            ac == ConnectionResult.SERVICE_INVALID ||
            ac == ConnectionResult.SERVICE_MISSING -> null

            else -> buildSignInClient(activity)
        }
    }

    /**
     * Branches are tried in order and the first match wins, so rc outranks ac. If showing any UI
     * throws, the error is logged and a support offer replaces it. CancellationException is
     * rethrown.
     */
    fun logAndShowError(activity: FragmentActivity, e: Throwable?, rc: Int? = null) {
        val ac = lastAvailabilityCode
        val errorCode = describeErrorCode(rc, ac)

        val failure = try {
            when {
                // A cancelled sign-in, rc equal to API_UNAVAILABLE, or no rc with an availability
                // code of CANCELED all get only a toast.
                rc == GoogleSignInStatusCodes.SIGN_IN_CANCELLED ||
                rc == ConnectionResult.API_UNAVAILABLE ||
                rc == null && ac == ConnectionResult.CANCELED -> {
                    if (e != null) Logs.log(4, e)

                    activity.toast(R.string.request_cancelled)
                }
                // The dialog uses request code 802, and handleActivityResult retries sign-in when
                // that result is OK. If getErrorDialog returns null, nothing is shown.
                rc != null && GoogleApiAvailability.getInstance().isUserResolvableError(rc) -> {
                    if (e != null) Logs.log(5, e)

                    GoogleApiAvailability.getInstance().getErrorDialog(activity, rc, 802)?.showSafely()
                }
                ac != null && GoogleApiAvailability.getInstance().isUserResolvableError(ac) -> {
                    if (e != null) Logs.log(5, e)

                    GoogleApiAvailability.getInstance().getErrorDialog(activity, ac, 802)?.showSafely()
                }
                // Reached only when neither code is user-resolvable.
                isNetworkError(rc, ac) -> {
                    if (e != null) Logs.log(5, e)

                    activity.toast(R.string.please_check_your_connection)
                }
                // The flags change only while null, so a true value set elsewhere survives later
                // failures.
                e != null || errorCode != null -> {
                    if (triedPasswordResetAfterFailure == null)
                        triedPasswordResetAfterFailure = false
                    if (triedAlternativeAfterFailure == null)
                        triedAlternativeAfterFailure = false

                    // With no exception, a synthetic one carries rc, or ac when rc is null, plus
                    // its description.
                    Logs.log(6, e ?: Exception("GoogleSignIn.getSignedInAccountFromIntent failed with code ${rc ?: ac} - $errorCode"))

                    activity.alertCompat(
                        getStringResource(R.string.google_sign_in_unavailable_description) + "\n\n" +
                          getStringResource(R.string.already_signed_up_q_try_resetting_your_password_etc) + "\n\n" +
                          getStringResource(R.string.new_user_q_try_register_with_your_email_etc),
                        getStringResource(R.string.google_sign_in_unavailable_title)
                    ) {
                        positiveButton(R.string.reset_password) { Event("cmdResetPassword").send() }

                        negativeButton(R.string.register_with_email) { Event("cmdContinueWithEmail").send() }

                        // Without this flag the alert offers only reset-password and
                        // register-with-email.
                        if (triedAlternativeAfterFailure == true) {
                            neutralButton(getFormattedString(R.string.contact_s, AppInfo.supportContact())) {
                                activity.contactSupport { extra ->
                                    extra.put("reason", "g_sign_in_auth_" + (errorCode ?: "unknown_error"))

                                    if (e != null)
                                        extra.put("error", logSafe(Logs.stackTrace(e)))
                                }
                            }
                        }
                    }?.showDialogWithButtonDescriptions()
                }
                else -> {
                    // Reached when there is no exception and no code description.
                    val t = Exception("GoogleSignIn.getSignedInAccountFromIntent failed, no error")
                    Logs.log(6, t)

                    activity.offerSupport("g_sign_in_auth_unknown_error", t)
                }
            }
            // Null means the chosen feedback was shown without throwing.
            null
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            Logs.log(6, t)
            t
        }

        // The reason is "g_sign_in_auth_unexpected_error", with "_" and the description appended
        // when one exists. The original e is sent in preference to the UI failure.
        failure?.let { t2 ->
            if (e != null) Logs.log(6, e)

            activity.offerSupport(
                buildString {
                    append("g_sign_in_auth_unexpected_error")
                    if (errorCode != null) {
                        append('_')
                        append(errorCode)
                    }
                },
                e ?: t2
            )
        }
    }

    /**
     * Returns the signed-in account only for request code 801 on success. A result for 802 that is
     * not OK, and any other request code, return null with nothing shown.
     */
    fun handleActivityResult(activity: FragmentActivity, requestCode: Int, resultCode: Int, data: Intent?): GoogleSignInAccount? {
        if (requestCode == 802 && resultCode == Activity.RESULT_OK) {
            // The Play Services error was resolved, try again
            signIn(activity)
        } else if (requestCode == 801) {
            // Any throwable from reading the intent becomes the failure and is reported below;
            // cancellation is rethrown.
            val failure = try {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                // result is read only after isSuccessful, so it does not throw here.
                if (task.isSuccessful && task.result != null) return task.result

                // A failed task's exception is handled below; a task without one is shown here.
                if (task.exception == null) logAndShowError(activity, null)

                task.exception
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                t
            }

            if (failure != null) {
                if (failure is ApiException) {
                    // If a sign-in is already running and an account is cached, that account is
                    // returned instead of an error. With no cached account, the status code is
                    // reported.
                    if (failure.statusCode == GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS) {
                        GoogleSignIn.getLastSignedInAccount(activity.applicationContext)?.let { account ->
                            Logs.log(5, failure)

                            return account
                        }
                    }
                    // The status code becomes rc and drives both the description and the branch
                    // chosen.
                    logAndShowError(activity, failure, failure.statusCode)
                } else {
                    // Without a status code, the stored availability code decides the feedback.
                    logAndShowError(activity, failure)
                }
            }
        }
        // Every path that does not return an account ends here.
        return null
    }
}
