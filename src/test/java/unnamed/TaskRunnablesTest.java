/*
 * Robolectric tests for the task runnables. TaskQueue runs its tasks one at a time through an
 * executor. PairTaskRunnable's kind number picks what it does with its two arguments: it can hand
 * over the back dispatcher, publish match verdicts, notify execution listeners, stop work through
 * a launcher, or pass on a typeface or a script. TaskRunnable either runs a traced operation and
 * reports its result, or cancels and reschedules work across schedulers. Each test records
 * callbacks in lists and checks their order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.webkit.WebView;
import android.window.OnBackInvokedDispatcher;

import androidx.work.Configuration;
import androidx.work.Operation;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.Scheduler;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkLauncher;
import androidx.work.impl.model.WorkGenerationalId;
import androidx.work.impl.model.WorkSpec;

import com.qualavia.gachaanalyzer.MainActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrace;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnablesTest {
    @Test
    public void theSerialQueueMovesOnWhenATaskThrows() {
        List<Runnable> handedOn = new ArrayList<>();
        // The executor only collects runnables, so the test decides when each queued task runs.
        TaskQueue queue = new TaskQueue(handedOn::add);
        List<String> ran = new ArrayList<>();
        queue.execute(() -> {
            throw new IllegalStateException("task failed");
        });
        queue.execute(() -> ran.add("second"));
        // Only the first task is handed on while it is pending; the second waits in the queue.
        assertEquals(1, handedOn.size());
        try {
            handedOn.get(0).run();
        } catch (IllegalStateException expected) {
            // The failing task's exception reaches the runner, but the next task has already been
            // handed on, so the queue does not stall.
            assertEquals(2, handedOn.size());
        }
        handedOn.get(1).run();
        assertEquals(List.of("second"), ran);
        // The default kind takes the task first and the queue second.
        new PairTaskRunnable(11, (Runnable) () -> ran.add("third"), queue).run();
        assertEquals(List.of("second", "third"), ran);
    }

    @Test
    public void backInvokerIsHandedOverOnCreate() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        OnBackInvokedDispatcher[] received = new OnBackInvokedDispatcher[1];
        // Kind 2 passes the activity's OnBackInvokedDispatcher to the BackDispatcher.
        new PairTaskRunnable(2, activity, (BackDispatcher) invoker -> received[0] = invoker).run();
        assertSame(activity.getOnBackInvokedDispatcher(), received[0]);
    }

    @Test
    public void matchListenersPublishTheirVerdicts() {
        List<MatchState> evens = new ArrayList<>();
        List<MatchState> odds = new ArrayList<>();
        ValueMatcher even = matcher(0, 7);
        ValueMatcher odd = matcher(1, 8);
        List<MatchListener> listeners = List.of(new MatchListener(even, evens::add), new MatchListener(odd, odds::add));
        // Kind 3 gives value 4 to each listener: the even matcher publishes a MatchFound with its
        // id 7, and the odd one publishes the NoMatch singleton.
        new PairTaskRunnable(3, listeners, new ValueChange(4)).run();
        assertEquals(7, ((MatchFound) evens.get(0)).id);
        assertSame(NoMatch.INSTANCE, odds.get(0));
    }

    private static ValueMatcher matcher(int remainder, int id) {
        return new ValueMatcher() {
            public boolean matches(Object value) {
                return (Integer) value % 2 == remainder;
            }

            public int matchId() {
                return id;
            }
        };
    }

    @Test
    public void workCallbacksReachTheirListeners() {
        WorkProcessor processor = new WorkProcessor();
        List<String> executed = new ArrayList<>();
        processor.listeners.add((androidx.work.impl.ExecutionListener) (id, rescheduled) -> executed.add("a:" + id.getWorkSpecId() + rescheduled));
        processor.listeners.add((androidx.work.impl.ExecutionListener) (id, rescheduled) -> executed.add("b:" + id.getWorkSpecId() + rescheduled));
        WorkGenerationalId id = new WorkGenerationalId("w1", 0);
        // Kind 7 calls every execution listener, in list order, with the id and rescheduled false.
        new PairTaskRunnable(7, processor, id).run();
        assertEquals(List.of("a:w1false", "b:w1false"), executed);

        List<String> stopped = new ArrayList<>();
        WorkLauncher launcher = new WorkLauncher() {
            public void startWork(StartStopToken token, WorkerParameters.RuntimeExtras extras) {
            }

            public void stopWork(StartStopToken token, int reason) {
                stopped.add(token.getId().getWorkSpecId() + ":" + reason);
            }
        };
        // Kind 10 stops the token's work through the held launcher, with reason 3.
        new PairTaskRunnable(10, new LauncherHolder(launcher), new StartStopToken(id)).run();
        assertEquals(List.of("w1:3"), stopped);
    }

    @Test
    public void typefaceAndScriptAreHandedOn() {
        Typeface[] ready = new Typeface[1];
        // Kind 8 passes the typeface to the callback; kind 9 evaluates the script on the WebView.
        new PairTaskRunnable(8, (TypefaceCallback) typeface -> ready[0] = typeface, Typeface.MONOSPACE).run();
        assertSame(Typeface.MONOSPACE, ready[0]);
        WebView webView = new WebView(Robolectric.buildActivity(MainActivity.class).setup().get());
        new PairTaskRunnable(9, webView, "window.ready()").run();
        assertEquals("window.ready()", ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(webView)).getLastEvaluatedJavascript());
    }

    @Test
    public void tracedOperationsPublishThenCompleteInsidePairedSections() {
        // Tracing is enabled so the shadow records the sections each run opens and closes.
        ShadowTrace.setEnabled(true);
        List<Object> events = new ArrayList<>();
        StatePublisher publisher = state -> events.add(state);
        ResultCompleter completer = new ResultCompleter() {
            public void complete(Operation.State.SUCCESS result) {
                events.add("complete");
            }

            public void fail(Throwable error) {
                events.add("fail:" + error.getMessage());
            }
        };
        // On success the publisher gets Operation.SUCCESS first, then the completer is told.
        new TaskRunnable(null, "enqueue", () -> Unit.INSTANCE, publisher, completer).run();
        assertSame(Operation.SUCCESS, events.get(0));
        assertEquals("complete", events.get(1));
        // A throwing block is not rethrown: a FAILURE state wrapping the exception is published,
        // then fail is called with it.
        new TaskRunnable(null, "enqueue", () -> {
            throw new IllegalStateException("boom");
        }, publisher, completer).run();
        assertEquals("boom", ((Operation.State.FAILURE) events.get(2)).getThrowable().getMessage());
        assertEquals("fail:boom", events.get(3));
        // Each run closes its section, so two finished sections remain and none is left open.
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        assertEquals(2, ShadowTrace.getPreviousSections().size());
    }

    @Test
    public void reschedulingCancelsEverySchedulerThenSchedules() {
        Configuration configuration = new Configuration.Builder().build();
        // The database runs its queries on the calling thread through Runnable::run, so the
        // inserted spec can be read straight away.
        WorkDatabase database = WorkDatabase.create(RuntimeEnvironment.getApplication(), Runnable::run, configuration.getClock(), true);
        database.workSpecDao().insertWorkSpec(new WorkSpec("w2", Worker.class.getName()));
        List<String> calls = new ArrayList<>();
        List<Scheduler> schedulers = new ArrayList<>();
        for (String name : new String[]{"a", "b"}) {
            schedulers.add(new Scheduler() {
                public void schedule(WorkSpec... specs) {
                    calls.add(name + ":schedule:" + specs[0].id);
                }

                public void cancel(String id) {
                    calls.add(name + ":cancel:" + id);
                }

                public boolean hasLimitedSchedulingSlots() {
                    return false;
                }
            });
        }
        // Cancels w1 in each scheduler in list order, then schedules the stored specs, here w2, in
        // each scheduler.
        new TaskRunnable(schedulers, new WorkGenerationalId("w1", 0), configuration, database, 7).run();
        assertEquals(List.of("a:cancel:w1", "b:cancel:w1", "a:schedule:w2", "b:schedule:w2"), calls);
        // Rescheduling leaves w2 in the database.
        assertNotNull(database.workSpecDao().getWorkSpec("w2"));
    }
}
