/*
 * Packs many small deferred jobs into one Runnable: kind selects the job in run(), and data and
 * owner carry its inputs, whose expected types differ per kind. The jobs include task listener
 * notification, finishing a cancelled task continuation, resuming continuations from futures or
 * dispatchers, API connection and sign-in results, font and typeface delivery, opening an overflow
 * popup, location listener events and draining a bounded task queue. Each job casts its fields
 * without checks, so the creator must pair kind with matching data and owner types or run() throws
 * ClassCastException. Only data is mutable, because the queue-draining job reuses one instance for
 * successive tasks.
 */
package app.dispatch

import accounts.AccountAccessor
import accounts.AccountAccessorProxy
import accounts.Checks

import apiclient.ConnectionCallbacks

import apimanager.ListenerHolder
import apimanager.ListenerKey
import apimanager.SignInCoordinator

import app.connection.PositionListener

import android.graphics.Typeface
import android.location.Location
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.util.Log
import android.view.View

import async.ExceptionHandling
import async.ExecutorDispatcher
import async.PendingContinuation

import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationResult

import common.ConnectionStatus

import context.EmptyContext

import events.ListenerEvent

import font.FontCallbackRef

import futures.ObservableFuture

import futureutil.FutureValues

import handler.HandlerDispatcher

import java.lang.ref.WeakReference
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

import listeners.ListenerRegistration
import listeners.ListenerTransport

import location.FusedLocationController
import location.LocationSettings
import location.LocationUpdateCallback
import location.SuccessHandler

import scheduling.LimitedQueueDispatcher

import signin.SignInResponse

import tasks.CompleteListener
import tasks.FailureListener
import tasks.ListenerEntry
import tasks.SimpleTask
import tasks.TaskContinuation
import tasks.TaskExecutionException

import widget.OverflowPresenter
import widget.PopupHelper
import widget.TextHelper

/**
 * The roles of data and owner change between kinds: for example kind 3 reads the holder from data
 * and the event from owner, while kind 11 reads the continuation from owner and the dispatcher
 * from data.
 */
class DispatchTask(
    @JvmField val kind: Int,
    @JvmField var data: Any?,
    @JvmField val owner: Any?
) : Runnable {

    /**
     * Takes owner first and ignores flag; it only reorders its arguments into the primary
     * constructor.
     */
    constructor(
        owner: Any?,
        data: Any?,
        kind: Int,
        @Suppress("UNUSED_PARAMETER") flag: Boolean
    ) : this(kind, data, owner)

    /**
     * Kind 8 calls the CompleteListener while holding the ListenerEntry's lock, so delivery is
     * serialized with any other code that synchronizes on that lock.
     */
    private fun notifyComplete() {
        synchronized((owner as ListenerEntry).lock) {
            (owner.listener as CompleteListener).onComplete(data as SimpleTask)
        }
    }

    private fun notifyFailure() {
        synchronized((owner as ListenerEntry).lock) {
            val listener = owner.listener as FailureListener
            val task = data as SimpleTask
            // The exception is read under the task's own lock, nested inside the entry lock, and
            // is checked with Checks.notNull before the listener sees it.
            val exception: Exception? = synchronized(task.lock) {
                task.exception
            }
            Checks.notNull(exception)
            listener.onFailure(exception)
        }
    }

    private fun notifySuccess() {
        synchronized((owner as ListenerEntry).lock) {
            val handler = owner.listener as SuccessHandler
            val result = (data as SimpleTask).result()
            // Handler kind 1 ignores the task result and restarts location updates with the
            // controller's stored requestOptions; any other kind forwards the result, cast to a
            // nullable Location, to a PositionListener.
            when (handler.kind) {
                1 -> {
                    val controller = handler.target as FusedLocationController
                    controller.startUpdates(controller.requestOptions)
                }
                else -> (handler.target as PositionListener).onPosition(result as Location?)
            }
        }
    }

    /**
     * Default kind: the outcome of the future, read with FutureValues.getDone, becomes the
     * continuation's outcome, and cancellation is checked first and maps to cancel(null).
     */
    private fun runFutureResume() {
        val future: Future<*> = data as ObservableFuture<*>
        val cancelled = future.isCancelled
        @Suppress("UNCHECKED_CAST")
        val continuation = owner as PendingContinuation<Any?>
        if (cancelled) {
            continuation.cancel(null)
        } else {
            try {
                continuation.resumeWith(Result.success(FutureValues.getDone(future)))
            } catch (ee: ExecutionException) {
                val cause = ee.cause!!
                continuation.resumeWith(Result.failure(cause))
            }
        }
    }

    /**
     * Kind 2 handles a connection result for the client registered under callbacks.apiKey; if no
     * client is registered under that key, the result is dropped.
     */
    private fun runConnectionResult(callbacks: ConnectionCallbacks) {
        val connection = callbacks.manager.clients[callbacks.apiKey]
            ?: return
        val status = data as ConnectionStatus
        // Any non-zero status code counts as failure and is reported to the connection without
        // touching the client.
        if (status.code != 0) {
            connection.reportFailure(status, null); return
        }
        // ready is set before service is requested; the sign-in job (kind 4) checks it to decide
        // whether to request service itself.
        callbacks.ready = true
        val apiClient = callbacks.client
        // A client that needs no sign-in requests service at once, with no account accessor and
        // its default scopes; a SecurityException disconnects it and reports status code 10.
        if (!apiClient.requiresSignIn()) {
            try {
                apiClient.requestService(null, apiClient.defaultScopes())
            } catch (se: SecurityException) {
                Log.e("GoogleApiManager", "Failed to get service from broker. ", se)
                apiClient.disconnect("Failed to get service from broker.")
                connection.reportFailure(ConnectionStatus(10), null)
            }
        } else if (callbacks.ready) {
            // With sign-in, service is requested here only if the sign-in result has already
            // stored an accessor.
            val accessor = callbacks.accountAccessor
            if (accessor != null) {
                apiClient.requestService(accessor, callbacks.scopes)
            }
        }
    }

    /**
     * Kind 1 passes owner to the consumer as its value.
     */
    private fun runConsumer(consumer: ValueConsumer) { consumer.accept(owner) }

    /**
     * Kind 0 delivers owner as the typeface; nothing happens if the ref holds no callback.
     */
    private fun runFontCallback(ref: FontCallbackRef) {
        val callback = ref.callback
        if (callback != null) {
            callback.onTypeface(owner as Typeface?)
        }
    }

    /**
     * Kind 4: each exit path disconnects the sign-in client, whether sign-in failed, the account
     * resolve failed or the accessor was handled.
     */
    private fun runSignInResponse(response: SignInResponse, coordinator: SignInCoordinator) {
        val status = response.status
        if (status.code != 0) {
            coordinator.callbacks.onFailure(status); coordinator.signInClient.disconnect(); return
        }
        val accountResult = response.accountResult
        Checks.notNull(accountResult)
        val resolveStatus = accountResult.status
        // A sign-in success whose nested resolve status is non-zero is treated as a failure with
        // that nested status.
        if (resolveStatus.code != 0) {
            Log.wtf("SignInCoordinator",
                "Sign-in succeeded with resolve account failure: " + resolveStatus.toString(), Exception())
            coordinator.callbacks.onFailure(resolveStatus)
            coordinator.signInClient.disconnect()
            return
        }
        val callbacks = coordinator.callbacks
        val binder: IBinder? = accountResult.binder
        var accessor: AccountAccessor? = null
        if (binder != null) {
            // A same-process binder yields its local AccountAccessor directly; any other binder is
            // wrapped in an AccountAccessorProxy.
            val local: IInterface? = binder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor")
            accessor = if (local is AccountAccessor) local else AccountAccessorProxy(binder)
        }
        // Scopes are taken only when an accessor exists; if either is missing, the callbacks fail
        // with status code 4.
        val scopes = if (accessor != null) coordinator.scopes else null
        if (accessor != null && scopes != null) {
            callbacks.accountAccessor = accessor
            callbacks.scopes = scopes
            // If the connection result (kind 2) has not yet set ready, only the accessor and
            // scopes are stored, and kind 2 uses them when it runs.
            if (callbacks.ready) callbacks.client.requestService(accessor, scopes)
        } else {
            Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", Exception())
            callbacks.onFailure(ConnectionStatus(4))
        }
        coordinator.signInClient.disconnect()
    }

    /**
     * Kind 6: the typeface is applied only if the weakly held helper still exists and still has
     * fontPending set.
     */
    private fun runApplyTypeface(ref: WeakReference<*>) {
        val helper = ref.get() as TextHelper?
        if (helper != null && helper.fontPending) {
            val typeface = owner as Typeface?
            helper.textView.typeface = typeface
            helper.typeface = typeface
        }
    }

    /**
     * Kind 5 opens the overflow popup only when the menu view exists and has a window token.
     */
    private fun runOverflowOpen(presenter: OverflowPresenter) {
        val menuView: View? = presenter.menuView
        if (menuView != null && menuView.windowToken != null) {
            val popup = data as PopupHelper
            // A popup with no anchor view is neither shown nor recorded; one that is already
            // showing is only recorded as the presenter's overflowPopup.
            if (!popup.isShowing()) {
                if (popup.anchorView != null) {
                    popup.showPopup(0, 0, false, false)
                    presenter.overflowPopup = popup
                }
            } else {
                presenter.overflowPopup = popup
            }
        }
        // pendingOpen is cleared whether or not the popup was opened.
        presenter.pendingOpen = null
    }

    /**
     * Kind 3: the event is dropped if the holder's listener is null. Event kind 19 carries a
     * LocationResult, 20 a LocationAvailability, and any other kind a ListenerTransport whose
     * listener is removed.
     */
    private fun runListenerEvent(holder: ListenerHolder, event: ListenerEvent) {
        val listener = holder.listener ?: return
        when (event.kind) {
            19 -> {
                val callback = listener as LocationUpdateCallback
                val result = event.payload as LocationResult
                synchronized(callback) {
                    // With no position callback, updates are removed and errorCallback gets code
                    // 2, and the result is not delivered.
                    if (callback.client.positionCallback == null) {
                        Log.e("FlutterGeolocator",
                            "LocationCallback was called with empty locationResult or no positionChangedCallback was registered.")
                        val controller = callback.client
                        controller.locationProvider.removeUpdates(controller.locationCallback)
                        callback.client.errorCallback?.onError(2)
                        return
                    }
                    // Only the last location is delivered: for three locations, index 2 is used;
                    // an empty list delivers nothing.
                    val locations = result.a_3
                    var location: Location? = null
                    val size = locations.size
                    if (size != 0) {
                        location = locations[size - 1]
                    }
                    if (location == null) return
                    if (location.extras == null) {
                        location.extras = Bundle.EMPTY
                    }
                    // The useMslAltitude option is put into the location's extras, then the
                    // client's extrasEnricher runs before the position callback is called.
                    if (callback.options != null) {
                        location.extras!!.putBoolean("geolocator_use_mslAltitude", callback.options.useMslAltitude)
                    }
                    callback.client.extrasEnricher.enrich(location)
                    callback.client.positionCallback.onPosition(location)
                }
            }
            20 -> {
                val callback = listener as LocationUpdateCallback
                val availability = event.payload as LocationAvailability
                synchronized(callback) {
                    // An availability whose d is 1000 or more raises error code 3, but only when
                    // LocationSettings reports location as disabled.
                    if (availability.d >= 1000) {
                        if (!LocationSettings.isLocationEnabled(callback.context)) {
                            callback.client.errorCallback?.onError(3)
                        }
                    }
                }
            }
            else -> {
                // The registration is deactivated and its key read under the registration's lock,
                // and the removal runs outside that lock; a null key skips removal.
                val registration: ListenerRegistration = (event.payload as ListenerTransport).registration
                val key: ListenerKey? = synchronized(registration) {
                    registration.active = false
                    registration.holder.key
                }
                if (key != null) {
                    registration.remover.remove(key, 2441)
                }
            }
        }
    }

    // Runs queued tasks, handing the queue back to its dispatcher after every 16 when it asks for it.
    private fun runQueued() {
        var count = 0
        while (true) {
            try {
                (data as Runnable).run()
            } catch (ex: Throwable) {
                // A throwing task is passed to ExceptionHandling and does not stop the loop.
                ExceptionHandling.handle(EmptyContext.INSTANCE, ex)
            }
            val queue = owner as LimitedQueueDispatcher
            // The loop ends as soon as the queue has no next task.
            val next = queue.nextTask() ?: return
            // This instance is reused: data becomes the next task, so dispatching this later
            // carries on with the rest of the queue.
            data = next
            // count is never reset, so once 16 tasks have run the dispatcher is asked again after
            // each further task; while it declines, the loop keeps running here.
            if (++count < 16) continue
            val dispatcher = queue.dispatcher
            if (dispatcher.shouldDispatch(queue)) {
                // After handing itself to the dispatcher, this call returns and runs no more
                // tasks.
                dispatcher.dispatch(queue, this); return
            }
        }
    }

    override fun run() {
        when (kind) {
            0 -> runFontCallback(data as FontCallbackRef)
            1 -> runConsumer(data as ValueConsumer)
            2 -> runConnectionResult(owner as ConnectionCallbacks)
            3 -> runListenerEvent(data as ListenerHolder, owner as ListenerEvent)
            4 -> runSignInResponse(data as SignInResponse, owner as SignInCoordinator)
            5 -> runOverflowOpen(owner as OverflowPresenter)
            6 -> runApplyTypeface(data as WeakReference<*>)
            // Kind 7: a cancelled source task cancels the target unless the target is already
            // complete, and listeners are flushed outside the lock only when this call made that
            // change.
            7 -> {
                if ((data as SimpleTask).canceled) {
                    val target = (owner as TaskContinuation).target
                    synchronized(target.lock) {
                        if (target.complete) return
                        target.complete = true
                        target.canceled = true
                    }
                    target.listeners.flush(target)
                } else {
                    try {
                        // the continuation has no work of its own before completing the task
                    } catch (e: TaskExecutionException) {
                        // A TaskExecutionException whose cause is an Exception fails the target
                        // with that cause; otherwise the wrapper itself is set as the exception.
                        val cause = e.cause
                        if (cause is Exception) {
                            (owner as TaskContinuation).target.setException(cause)
                            return
                        }
                        (owner as TaskContinuation).target.setException(e)
                        return
                    } catch (e: Exception) {
                        (owner as TaskContinuation).target.setException(e)
                        return
                    }
                    (owner as TaskContinuation).target.setResult(null)
                }
            }
            8 -> notifyComplete()
            9 -> notifyFailure()
            10 -> notifySuccess()
            // Kinds 11 and 12 both resume a PendingContinuation on a dispatcher, with data and
            // owner in opposite roles.
            11 -> (owner as PendingContinuation<*>).resumeOn(data as ExecutorDispatcher)
            12 -> (data as PendingContinuation<*>).resumeOn(owner as HandlerDispatcher)
            13 -> runQueued()
            else -> runFutureResume()
        }
    }
}
