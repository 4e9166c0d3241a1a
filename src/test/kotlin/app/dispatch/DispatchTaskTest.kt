/*
 * Robolectric tests of DispatchTask, a Runnable whose integer kind decides what it does with its
 * other two arguments. Kinds 0, 1 and 6 hand on a typeface or value, 2 and 4 carry connection and
 * sign-in results to ConnectionCallbacks, and 3 routes listener events. Kind 5 opens an overflow
 * popup, 7 to 10 finish tasks and notify listeners, and 11 to 14 resume coroutines or drain a
 * queue. Most tests post the task to the main looper and idle it before asserting.
 */
package app.dispatch

import accounts.AccountAccessor
import accounts.AccountAccessorProxy
import android.app.Activity
import android.graphics.Typeface
import android.location.Location
import android.location.LocationManager
import android.os.*
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import apiclient.ConnectionCallbacks
import apimanager.*
import app.connection.PositionListener
import async.*
import client.ApiClient
import com.google.android.gms.location.*
import common.ConnectionStatus
import events.ListenerEvent
import font.FontCallbackRef
import futures.ObservableFuture
import handler.HandlerDispatcher
import java.lang.ref.WeakReference
import java.util.concurrent.*
import kotlin.coroutines.*
import listeners.*
import location.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import scheduling.LimitedQueueDispatcher
import signin.SignInResponse
import signin.SignInResponse.AccountResult
import tasks.*
import widget.*

@RunWith(RobolectricTestRunner::class)
class DispatchTaskTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = Handler(Looper.getMainLooper())
    private val mainExecutor = Executor { main.post(it) }
    private val ok = ConnectionStatus(0)

    // Posts to the main looper's Handler, as Android and Play services do, and lets it run.
    private fun post(task: Runnable) {
        main.post(task)
        // Idling also runs tasks posted while it runs, such as the DispatchTasks that mainExecutor
        // posts from a task's listener flush; failureAndRestartListeners asserts right after one
        // post and relies on this.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun fontResultReachesCallback() {
        var got: Typeface? = null
        post(DispatchTask(0, FontCallbackRef { got = it }, Typeface.MONOSPACE))
        // A ref with no callback must be skipped without throwing, so got keeps MONOSPACE.
        post(DispatchTask(0, FontCallbackRef(null), Typeface.SERIF))
        assertSame(Typeface.MONOSPACE, got)
    }

    @Test
    fun valueReachesConsumer() {
        var got: Any? = null
        post(DispatchTask(1, ValueConsumer { got = it }, "value"))
        assertEquals("value", got)
    }

    @Test
    fun typefaceAppliesOnlyWhileFontPending() {
        val pending = TextHelper(TextView(app)).apply { fontPending = true }
        val idle = TextHelper(TextView(app))
        // Kind 6 reads a WeakReference: only a helper with fontPending set gets the typeface on
        // its TextView and field; the idle helper stays untouched and a null referent is skipped.
        for (helper in listOf(pending, idle, null)) post(DispatchTask(6, WeakReference(helper), Typeface.MONOSPACE))
        assertSame(Typeface.MONOSPACE, pending.textView.typeface)
        assertSame(Typeface.MONOSPACE, pending.typeface)
        assertNotSame(Typeface.MONOSPACE, idle.textView.typeface)
        assertNull(idle.typeface)
    }

    @Test
    fun overflowPopupOpensOnlyFromAttachedMenuView() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val menuView = FrameLayout(activity).also { activity.setContentView(it) }
        val anchor = View(activity).also { menuView.addView(it) }
        val popup = PopupHelper(anchor)
        // Covers an unattached View, the attached content view, and that view again while the
        // popup shows; kind 5 must open and record the popup only for the attached view, and must
        // clear pendingOpen every time.
        for (view in listOf(View(activity), menuView, menuView)) {
            val presenter = OverflowPresenter().apply { this.menuView = view }
            presenter.pendingOpen = DispatchTask(5, popup, presenter)
            post(presenter.pendingOpen!!)
            assertEquals(view == menuView, popup.isShowing())
            assertSame(if (view == menuView) popup else null, presenter.overflowPopup)
            assertNull(presenter.pendingOpen)
        }
    }

    private val manager = ApiManager()
    private val key = ApiKey()
    // Failures reported for key land in connection.failure; connectionFailures clears the map to
    // test a key with no connection.
    private val connection = ClientConnection().also { manager.clients[key] = it }

    private fun connect(status: Int, client: ApiClient) =
        ConnectionCallbacks(manager, key, client).also { post(DispatchTask(2, ConnectionStatus(status), it)) }

    @Test
    fun connectionResultRequestsService() {
        val plain = ApiClient(false, setOf("profile"))
        // Status 0 for a client needing no sign-in readies the callbacks and requests the service
        // with the client's default scopes.
        assertTrue(connect(0, plain).ready)
        assertEquals(setOf("profile"), plain.requestedScopes)

        val signedIn = ApiClient(true, setOf("profile"))
        val callbacks = ConnectionCallbacks(manager, key, signedIn)
            .apply { accountAccessor = AccountAccessorProxy(Binder()); scopes = setOf("email") }
        // A client needing sign-in must request with the accessor and scopes stored on the
        // callbacks instead.
        post(DispatchTask(2, ok, callbacks))
        assertSame(callbacks.accountAccessor, signedIn.requestedAccessor)
        assertEquals(setOf("email"), signedIn.requestedScopes)
    }

    @Test
    fun connectionFailures() {
        // A non-zero status leaves the callbacks not ready and reports that same status, 8.
        assertFalse(connect(8, ApiClient(false, emptySet())).ready)
        assertEquals(ConnectionStatus(8), connection.failure)

        val refusing = object : ApiClient(false, emptySet()) {
            override fun requestService(accessor: AccountAccessor?, scopes: Set<String>?) = throw SecurityException()
        }
        // A SecurityException from requestService must disconnect the client and report status 10.
        connect(0, refusing)
        assertFalse(refusing.connected)
        assertEquals(ConnectionStatus(10), connection.failure)

        // With key unregistered, even status 0 must neither ready the callbacks nor request the
        // service.
        manager.clients.clear()
        val unknown = ApiClient(false, emptySet())
        assertFalse(connect(0, unknown).ready)
        assertNull(unknown.requestedScopes)
    }

    @Test
    fun signInResultStoresAccessorAndRequestsService() {
        val client = ApiClient(true, emptySet())
        val callbacks = ConnectionCallbacks(manager, key, client).apply { ready = true }
        val signInClient = ApiClient(false, emptySet())
        val binder = Binder()
        val response = SignInResponse(ok, AccountResult(ok, binder))
        // This constructor puts coordinator and response before kind 4. A good response must wrap
        // the binder as the accessor, copy the coordinator's scopes, request the service with them
        // and disconnect the sign-in client.
        post(DispatchTask(SignInCoordinator(callbacks, signInClient, setOf("email")), response, 4, false))
        assertSame(binder, callbacks.accountAccessor!!.asBinder())
        assertEquals(setOf("email"), callbacks.scopes)
        assertSame(callbacks.accountAccessor, client.requestedAccessor)
        assertFalse(signInClient.connected)
    }

    @Test
    fun signInFailures() {
        // Outer status 13 reports 13, account status 8 reports 8, and success with no binder
        // reports 4; each case must disconnect the sign-in client.
        val failures = mapOf(
            13 to SignInResponse(ConnectionStatus(13), null),
            8 to SignInResponse(ok, AccountResult(ConnectionStatus(8), null)),
            4 to SignInResponse(ok, AccountResult(ok, null)))
        for ((code, response) in failures) {
            val signInClient = ApiClient(false, emptySet())
            val callbacks = ConnectionCallbacks(manager, key, ApiClient(true, emptySet()))
            post(DispatchTask(4, response, SignInCoordinator(callbacks, signInClient, setOf("email"))))
            assertEquals(ConnectionStatus(code), connection.failure)
            assertFalse(signInClient.connected)
        }
    }

    private fun listen(task: SimpleTask, vararg listeners: Any) =
        listeners.forEach { task.listeners.add(ListenerEntry(mainExecutor, it)) }

    @Test
    fun continuationCompletesOrCancelsTarget() {
        val target = SimpleTask()
        // Kind 7: an uncanceled source completes target normally, though source itself never
        // completed.
        post(DispatchTask(7, SimpleTask(), TaskContinuation(target)))
        assertTrue(target.complete && !target.canceled)

        val canceled = SimpleTask()
        var flushed = 0
        listen(canceled, CompleteListener { flushed++ })
        val source = SimpleTask().apply { this.canceled = true }
        // A canceled source must cancel target; a second completion would fail finish's check, and
        // flushed staying 1 shows the listener ran once.
        repeat(2) { post(DispatchTask(7, source, TaskContinuation(canceled))) }
        assertTrue(canceled.complete && canceled.canceled)
        assertEquals(1, flushed)
    }

    @Test
    fun completingTaskRunsEachWaitingListenerOnce() {
        val seen = ArrayList<Any?>()
        val task = SimpleTask()
        listen(task, CompleteListener { seen += it }, FailureListener { seen += it },
            SuccessHandler(0, PositionListener { seen += it }))
        val location = Location("gps")
        // Completion flushes the queue in order: CompleteListener gets the task, FailureListener
        // is skipped, and the kind 0 SuccessHandler gets the result; the later flush finds the
        // queue empty.
        post { task.setResult(location) }
        post { task.listeners.flush(task) }
        assertEquals(listOf(task, location), seen)
    }

    @Test
    fun failureAndRestartListeners() {
        val failed = SimpleTask()
        val error = IllegalStateException()
        var got: Exception? = null
        // Only FailureListener may run; the SuccessHandler would set got back to null.
        listen(failed, FailureListener { got = it }, SuccessHandler(0, PositionListener { got = null }))
        post { failed.setException(error) }
        assertSame(error, got)

        val controller = FusedLocationController(app, LocationOptions(false))
        val restart = SimpleTask()
        // A kind 1 SuccessHandler restarts updates on success, even with a null result,
        // registering locationCallback with the provider.
        listen(restart, SuccessHandler(1, controller))
        post { restart.setResult(null) }
        assertSame(controller.locationCallback, controller.locationProvider.callback)
    }

    // JUnit creates a test instance per test, so each test gets a fresh controller with MSL
    // altitude on.
    private val controller by lazy { FusedLocationController(app, LocationOptions(true)) }

    private fun deliver(listener: Any?, event: Int, payload: Any) =
        post(DispatchTask(3, ListenerHolder(listener, ListenerKey()), ListenerEvent(event, payload)))

    @Test
    fun lastLocationReachesPositionCallbackWithAltitude() {
        val got = ArrayList<Location?>()
        controller.positionCallback = PositionListener { got += it }
        controller.extrasEnricher.mslAltitude = 12.5
        val last = Location("gps")
        // Event 19 passes on only the last location of a result, and an empty result passes
        // nothing, so got holds last alone.
        deliver(controller.locationCallback, 19, LocationResult(listOf(Location("gps"), last)))
        deliver(controller.locationCallback, 19, LocationResult(emptyList()))
        assertSame(last, got.single())
        // With useMslAltitude on, the flag goes into the extras and the enricher adds 12.5.
        assertTrue(last.extras!!.getBoolean("geolocator_use_mslAltitude"))
        assertEquals(12.5, last.extras!!.getDouble("geolocator_mslAltitude"), 0.0)
    }

    @Test
    fun locationErrors() {
        val errors = ArrayList<Int>()
        controller.errorCallback = ErrorCallback { errors += it }
        controller.startUpdates(controller.requestOptions)
        // With no positionCallback set, a result must remove updates and report error 2.
        deliver(controller.locationCallback, 19, LocationResult(listOf(Location("gps"))))
        assertNull(controller.locationProvider.callback)
        val settings = shadowOf(app.getSystemService(LocationManager::class.java))
        settings.setLocationEnabled(true)
        // Status 1000 is unavailable: with location on it reports nothing, and with location off
        // it reports 3.
        deliver(controller.locationCallback, 20, LocationAvailability(1000))
        settings.setLocationEnabled(false)
        deliver(controller.locationCallback, 20, LocationAvailability(1000))
        assertEquals(listOf(2, 3), errors)
    }

    @Test
    fun otherEventUnregistersListener() {
        val key = ListenerKey()
        val remover = ListenerRemover().apply { registrations += key }
        val registration = ListenerRegistration(ListenerHolder(Any(), key), remover)
        // A null listener in the delivered holder leaves the registration active; a non-null one
        // must deactivate it and remove its key from the remover.
        deliver(null, 2, ListenerTransport(registration))
        assertTrue(registration.active)
        deliver(Any(), 2, ListenerTransport(registration))
        assertFalse(registration.active)
        assertTrue(remover.registrations.isEmpty())
    }

    private fun suspended(results: MutableList<Result<Any?>>): PendingContinuation<Any?> {
        var pending: PendingContinuation<Any?>? = null
        // startCoroutine runs to the suspension at once, so pending is set before returning;
        // resuming adds the coroutine's result to results.
        suspend { suspendCoroutine<Any?> { pending = PendingContinuation(it) } }
            .startCoroutine(Continuation(EmptyCoroutineContext) { results += it })
        return pending!!
    }

    @Test
    fun suspendedCoroutineResumesOnExecutorAndHandler() {
        val results = ArrayList<Result<Any?>>()
        val executor = Executors.newSingleThreadExecutor()
        executor.submit(DispatchTask(11, ExecutorDispatcher(executor), suspended(results))).get()
        executor.shutdown()
        // Kind 12 takes the continuation first; both kinds must resume with Unit.
        post(DispatchTask(12, suspended(results), HandlerDispatcher(main)))
        assertEquals(listOf(Result.success(Unit), Result.success(Unit)), results)
    }

    @Test
    fun workerRunsQueueInOrderAndHandsBackAfterSixteen() {
        val ran = ArrayList<Int>()
        val handedBack = ArrayList<Runnable>()
        val queue = LimitedQueueDispatcher(ExecutorDispatcher { handedBack += it })
        for (i in 2..20) queue.queue += Runnable { ran += i }
        post(DispatchTask(13, Runnable { ran += 1 }, queue))
        // Kind 13 runs its first task and then the queued ones in order, stopping after 16 and
        // handing one Runnable back to the dispatcher; running that Runnable finishes 17 to 20.
        assertEquals((1..16).toList(), ran)
        post(handedBack.single())
        assertEquals((1..20).toList(), ran)
    }

    @Test
    fun throwingQueuedTaskGoesToUncaughtHandler() {
        val caught = ArrayList<Throwable>()
        Thread.currentThread().uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> caught += e }
        val error = IllegalStateException()
        val queue = LimitedQueueDispatcher(ExecutorDispatcher {})
        queue.queue += Runnable { caught += Error() }
        // The throwing task reaches the uncaught handler and the worker still runs the queued
        // task, so caught holds both.
        post(DispatchTask(13, Runnable { throw error }, queue))
        Thread.currentThread().uncaughtExceptionHandler = null
        assertSame(error, caught[0])
        assertEquals(2, caught.size)
    }

    @Test
    fun futureResumesWithValueCauseOrCancellation() {
        val results = ArrayList<Result<Any?>>()
        val error = IllegalStateException()
        val futures = listOf(ObservableFuture<Any?> { 5 }, ObservableFuture<Any?> { throw error },
            ObservableFuture<Any?> { 0 }.apply { cancel(false) })
        for (future in futures) {
            future.run()
            post(DispatchTask(14, future, suspended(results)))
        }
        // A value resumes as success, a failing callable resumes with its own exception unwrapped,
        // and a canceled future resumes with CancellationException.
        assertEquals(5, results[0].getOrNull())
        assertSame(error, results[1].exceptionOrNull())
        assertTrue(results[2].exceptionOrNull() is CancellationException)
    }
}
