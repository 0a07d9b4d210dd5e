/*
 * Foreground service that queues automatic status-update events delivered by start intents,
 * persists the queue through TriggeredUpdateQueueHelper, and posts the whole queue to the server
 * API. An event counts as active while its abandoned_at is null. onStartCommand adds an event and
 * only starts sending when no active event was already queued; processNewEventInQueue first makes
 * sure a device id exists, then updateServerWithCurrentQueue sends, and the response callback
 * loops through checkForNewlyAddedEventsDuringApiCall until no active events remain. Non-fatal
 * failures retry every RETRY_INTERVAL ms until events age past the abandon limit, which shows an
 * error notification. A partial wake lock is held from onCreate until endService.
 */
package com.daldaren.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.google.gson.JsonObject;
import com.daldaren.android.helpers.BackgroundErrorHelper;
import com.daldaren.android.models.CurrentDevice;
import com.lordabex.Callback;
import com.lordabex.models.ASUTrigger;
import com.lordabex.models.AutomaticUpdateEvent;
import com.lordabex.models.AutomaticUpdateEventResponse;
import com.lordabex.models.Device;
import com.lordabex.simple_logger_android.SimpleAmazonLogs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class AutomaticUpdateEventService extends Service {

    /**
     * Used both as the Handler retry delay and as the look-ahead added to the current time when
     * checking the active-time window before a retry.
     */
    static final int RETRY_INTERVAL = 5000; // miliseconds
    /**
     * An event is abandoned once its triggered_at is more than this many seconds before now.
     */
    static final int SECONDS_BEFORE_EVENT_ABANDONED = 120; // seconds
    /**
     * An abandoned event older than this is treated as stuck, which raises a Bugsnag warning and
     * switches the notification text.
     */
    static final int SECONDS_BEFORE_BUGSNAG_STALL_EVENT = 300;

    /**
     * trimListTo25 drops the oldest entries beyond this count before each send.
     */
    static final int MAX_QUEUE_SIZE = 25;

    /**
     * Shared queue state for every callback below; each mutation here is followed by saveQueue so
     * the stored copy matches the in-memory list.
     */
    TriggeredUpdateQueueHelper triggeredUpdateQueueHelper;
    /**
     * Acquired without a timeout, so it stays held until releaseWakeLock runs from endService.
     */
    PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        // The current millis cast to int serves as an arbitrary notification id; the service goes
        // to the foreground before any other work.
        startForeground((int) System.currentTimeMillis(), getNotificationBuilder().build());

        Bugsnag.leaveBreadcrumb("startForeground - AutomaticUpdateEventService");

        SimpleAmazonLogs.addLog("Automatic Update Event Service Created");
        final PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"DaldaRen:WakeLock");
        wakeLock.acquire();
        triggeredUpdateQueueHelper = new TriggeredUpdateQueueHelper(this);
        // Resumes events persisted by an earlier instance of the service.
        checkStoredQueueForEvents();
    }

    protected void checkStoredQueueForEvents() {
        SimpleAmazonLogs.addLog("Service Created - Old Queue - " + getEventsInQueueInfoAsString());

        // An offset of 0 checks the active-time window at the present moment, so stale events are
        // marked abandoned before deciding whether anything needs sending.
        updateQueueForNewlyAbandonedEvents(0);
        if (doesQueueHaveAnyActiveEvents()) {
            processNewEventInQueue();
        }
    }

    public NotificationCompat.Builder getNotificationBuilder() {
        return (NotificationGenerator.getForegroundNotification(this, getString(R.string.automatic_status_updates), getString(R.string.status_currently_being_updated),null));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("AutomaticUpdateService", "OnStart");

        // Trigger time in milliseconds; it defaults to 0 when the extra is missing.
        long triggered_at = intent.getLongExtra("triggerTime",0);
        String triggered_id = intent.getStringExtra("id");
        String entryOrExit = intent.getStringExtra("entryOrExit");
        String triggered_type = intent.getStringExtra("type");

        // Checked before the add so the new event does not count itself; a true value means a send
        // or retry loop is already running and will reach the new event.
        boolean queueCurrentlyHasEvent = doesQueueHaveAnyActiveEvents();

        addEventToQueue(triggered_type, entryOrExit, triggered_id, triggered_at, CurrentDevice.getId());
        if (queueCurrentlyHasEvent) {
            // If the queue currently had an event, the request in progress picks up the new one when it finishes
            SimpleAmazonLogs.addLog("Halted New Event - already in progress");
        } else {
            processNewEventInQueue();
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return(START_REDELIVER_INTENT);
    }

    protected void processNewEventInQueue() {
        // An empty id means no registered device; getDeviceCallback then either sends the queue or
        // schedules a retry of the lookup.
        if (CurrentDevice.getId().isEmpty()) {
            SimpleAmazonLogs.addLog("No Device - Create new device");
            CurrentDevice.find(this, getDeviceCallback());
        } else {
            updateServerWithCurrentQueue();
        }
    }

    protected void addEventToQueue(String type, String entryOrExit, String id, long triggered_at, String device_id) {
        // Converts milliseconds to seconds, e.g. 1500 becomes 1.5.
        BigDecimal time_in_seconds_with_decimals = getTimeInSecondsWithDecimals(triggered_at);

        // A null abandoned_at marks the new event as active; the device id is captured at queue
        // time.
        AutomaticUpdateEvent automaticUpdateEvent = new AutomaticUpdateEvent(device_id, entryOrExit, id, type, time_in_seconds_with_decimals, null);
        triggeredUpdateQueueHelper.triggeredUpdateQueue.add(automaticUpdateEvent);
        triggeredUpdateQueueHelper.saveQueue();
    }

    /**
     * BigDecimal.divide without a scale throws on a non-terminating quotient, but dividing by 1000
     * always terminates, e.g. 1700000000123 becomes 1700000000.123.
     */
    protected BigDecimal getTimeInSecondsWithDecimals(long time_in_miliseconds) {
        BigDecimal bigNumber = new BigDecimal(time_in_miliseconds);
        BigDecimal millisPerSecond = new BigDecimal(1000);
        return(bigNumber.divide(millisPerSecond));
    }

    /**
     * Removes entries from index 0, the oldest since add appends, until at most 25 remain; with 27
     * entries two are removed. Entries still active get an abandoned notification first, and the
     * queue is saved once at the end.
     */
    protected void trimListTo25() {
        boolean needToSave = false;
        while(triggeredUpdateQueueHelper.triggeredUpdateQueue.size() > MAX_QUEUE_SIZE) {
            AutomaticUpdateEvent automaticUpdateEvent = triggeredUpdateQueueHelper.triggeredUpdateQueue.get(0);
            if (automaticUpdateEvent.abandoned_at == null) {
                showAbandonedEventNotification(automaticUpdateEvent);
            }
            SimpleAmazonLogs.addLog("Limit 25 - Trimmed event triggered_at: " + automaticUpdateEvent.triggered_at);
            triggeredUpdateQueueHelper.triggeredUpdateQueue.remove(0);
            needToSave = true;
        }
        if (needToSave) {
            triggeredUpdateQueueHelper.saveQueue();
        }
    }

    /**
     * Active and abandoned counts are split by abandoned_at being null, matching
     * doesQueueHaveAnyActiveEvents.
     */
    protected String getEventsInQueueInfoAsString() {
        int processingCount = 0;
        int abandonedCount = 0;

        for (AutomaticUpdateEvent tempEvent : triggeredUpdateQueueHelper.triggeredUpdateQueue) {
            if (tempEvent.abandoned_at == null) {
                processingCount = processingCount + 1;
            } else {
                abandonedCount = abandonedCount + 1;
            }
        }
        return "There are " + processingCount + " active events and " + abandonedCount + " abandoned events";
    }

    protected void updateServerWithCurrentQueue() {
        trimListTo25();

        SimpleAmazonLogs.addLog("Update Server With Current Queue - " + getEventsInQueueInfoAsString());

        // Every queued entry is sent, abandoned ones included.
        List<AutomaticUpdateEvent> currently_attempted_events = getTemporaryListToSend();

        ((MyApplication) getApplication()).getApi().addAutomaticStatusUpdateEvents(currently_attempted_events, getUpdateStatusCallback(currently_attempted_events));
    }

    /**
     * The copy holds the same event objects, so the callback's removeAll removes exactly what was
     * sent, while events appended during the call stay queued.
     */
    protected List<AutomaticUpdateEvent> getTemporaryListToSend() {
        List<AutomaticUpdateEvent> retList = new ArrayList<>();
        retList.addAll(triggeredUpdateQueueHelper.triggeredUpdateQueue);

        return(retList);
    }

    protected boolean doesQueueHaveAnyActiveEvents() {
        for (AutomaticUpdateEvent tempEvent : triggeredUpdateQueueHelper.triggeredUpdateQueue) {
            if (tempEvent.abandoned_at == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks events abandoned against now plus RETRY_INTERVAL; ends the service if none stay
     * active, otherwise posts a retry after 5 s. deviceIdExists selects whether the retry resends
     * directly or repeats the device lookup.
     */
    public void performRetryLogic(boolean deviceIdExists) {
        updateQueueForNewlyAbandonedEvents(RETRY_INTERVAL);
        if (!doesQueueHaveAnyActiveEvents()) {
            endService();
        } else {
            Handler handler = new Handler();
            handler.postDelayed(retryEventRegistration(deviceIdExists), RETRY_INTERVAL);
        }
    }
    private CurrentDevice.CurrentDeviceCallback getDeviceCallback() {
        return new CurrentDevice.CurrentDeviceCallback() {
            @Override
            public void onReady(Device device, int result) {

                // A device without an id counts as a failed lookup, so the lookup is retried
                // rather than sending events without a device.
                if (device.id == null) {
                    performRetryLogic(false);
                } else {
                    updateServerWithCurrentQueue();
                }
            }
        };
    }

    /**
     * When the shifted time falls outside the active-time window, every active event is abandoned
     * at once. Otherwise each event is judged by age, e.g. triggered_at 1000.0 with now 1121.0
     * gives 1121 - 120 = 1001, which is later than 1000, so the event is abandoned and
     * abandoned_at becomes 1121.0.
     */
    protected void updateQueueForNewlyAbandonedEvents(int time_in_ms_to_add) {
        boolean isTimeValid = getAutomaticUpdateEventHelper().isAllowedByActiveTime(System.currentTimeMillis() + time_in_ms_to_add);
        BigDecimal time_in_seconds_with_decimals = getTimeInSecondsWithDecimals(System.currentTimeMillis());
        boolean didChange = false;

        for (AutomaticUpdateEvent tempEvent : triggeredUpdateQueueHelper.triggeredUpdateQueue) {
            if (tempEvent.abandoned_at == null) {
                if (!isTimeValid || shouldEventBeAbandoned(tempEvent.triggered_at, time_in_seconds_with_decimals)) {
                    SimpleAmazonLogs.addLog("Update Failed - event has been abandoned");
                    didChange = true;
                    tempEvent.abandoned_at = time_in_seconds_with_decimals;
                    showAbandonedEventNotification(tempEvent);
                }
            }
        }
        if (didChange) {
            triggeredUpdateQueueHelper.saveQueue();
        }
    }

    /**
     * Returns true only when triggered_at is strictly earlier than now minus 120 s; an event
     * exactly 120 s old is kept.
     */
    protected boolean shouldEventBeAbandoned(BigDecimal triggered_at, BigDecimal current_time_in_seconds_with_decimals) {
        BigDecimal bigNumberToSubtract = new BigDecimal(SECONDS_BEFORE_EVENT_ABANDONED);
        current_time_in_seconds_with_decimals = current_time_in_seconds_with_decimals.subtract(bigNumberToSubtract);

        int comparisonValue = triggered_at.compareTo(current_time_in_seconds_with_decimals);
        if (comparisonValue == -1) {
            return true;
        } else {
            return false;
        }
    }

    protected CompareMeta getMetaComparator() {
        return new CompareMeta();
    }

    /**
     * Responses are matched to requests by index. On a length mismatch only a Bugsnag error is
     * raised and no per-event error is handled; the sent events have already left the queue by
     * then.
     */
    protected void processResponseListFromServer(List<AutomaticUpdateEventResponse.AutomaticUpdateEventId> response_list, List<AutomaticUpdateEvent> current_request_list) {
        List<String> id_list = new ArrayList<>();

        if (response_list.size() != current_request_list.size()) {
            String message = "Event response list (" + response_list.size() + ") differs from event request list (" + current_request_list.size() + ")";
            MyApplication.addBugsnagEvent(message, Severity.ERROR);
            return;
        }
        for (int i=0; i < response_list.size(); i = i + 1) {
            AutomaticUpdateEventResponse.AutomaticUpdateEventId tempEvent = response_list.get(i);
            if (tempEvent.errors != null) {
                handleResponseError(tempEvent.errors, current_request_list.get(i));
            } else {
                id_list.add(tempEvent.id);
            }
        }
        SimpleAmazonLogs.addLog("Response IDs = " + id_list.toString());
    }

    protected void handleResponseError(JsonObject errors, AutomaticUpdateEvent original_event) {

        // A blank trigger deletes the local trigger. A blank device with a local id present resets
        // the device and re-queues the event. Any other error is only reported.
        if (errors.has("trigger") && errors.get("trigger").getAsString().equalsIgnoreCase("blank")) {
            disableTrigger(original_event.trigger_type, original_event.trigger_id);
        } else if (errors.has("device") && errors.get("device").getAsString().equalsIgnoreCase("blank") && !CurrentDevice.getId().isEmpty()) {
            resetOutOfSyncDevice(original_event);
        } else {
            // Any other error can't be fixed here, so report it to Bugsnag and move on
            String message = "Automatic Update Event Error: " + errors.toString();
            MyApplication.addBugsnagEvent(message, Severity.ERROR);
        }
    }

    /**
     * Deletes the local device and re-queues this event with an empty device_id, so the next pass
     * through checkForNewlyAddedEventsDuringApiCall sends it again.
     */
    private void resetOutOfSyncDevice(AutomaticUpdateEvent original_event) {
        SimpleAmazonLogs.addLog("Device Blank - Remove old device");
        Bugsnag.leaveBreadcrumb("Device ID = " + CurrentDevice.getId());
        MyApplication.addBugsnagEvent("Device out of sync with server on ASU event", Severity.ERROR);
        CurrentDevice.delete();
        original_event.device_id = "";
        triggeredUpdateQueueHelper.triggeredUpdateQueue.add(original_event);
        triggeredUpdateQueueHelper.saveQueue();
    }

    /**
     * Runs after each response: stale events are abandoned first, then the loop continues if
     * events added during the call or re-queued ones are still active.
     */
    protected void checkForNewlyAddedEventsDuringApiCall() {
        updateQueueForNewlyAbandonedEvents(0);

        if (doesQueueHaveAnyActiveEvents()) {
            processNewEventInQueue();
        } else {
            endService();
        }
    }

    /**
     * Sent events must be removed before processResponseListFromServer. resetOutOfSyncDevice
     * re-adds the same object, and a later removeAll would drop it again.
     */
    protected Callback<AutomaticUpdateEventResponse> getUpdateStatusCallback(List<AutomaticUpdateEvent> currently_attempted_events) {
        return new Callback<AutomaticUpdateEventResponse>() {
            @Override
            public void onResponse(Response<AutomaticUpdateEventResponse> response) {
                // Compares the response meta against application state before any queue changes.
                getMetaComparator().compare((MyApplication) getApplication(), response.body().meta);

                triggeredUpdateQueueHelper.triggeredUpdateQueue.removeAll(currently_attempted_events);
                triggeredUpdateQueueHelper.saveQueue();

                processResponseListFromServer(response.body().automatic_update_events, currently_attempted_events);

                checkForNewlyAddedEventsDuringApiCall();
            }

            @Override
            public void onFailure(Throwable throwable) {
                SimpleAmazonLogs.addLog("Failed to register " + currently_attempted_events.size() + " events");

                // A fatal error clears the whole queue, including events added after this request
                // was sent, and stops the service. Any other failure retries with the device id
                // assumed present.
                if (BackgroundErrorHelper.isFatalError(throwable)) {
                    BackgroundErrorHelper.parse(throwable);

                    triggeredUpdateQueueHelper.triggeredUpdateQueue.clear();
                    triggeredUpdateQueueHelper.saveQueue();
                    endService();
                } else {
                    performRetryLogic(true);
                }
            }
        };
    }

    /**
     * A new helper is created on every call, so the active-time check in
     * updateQueueForNewlyAbandonedEvents reads fresh state each time.
     */
    protected AutomaticUpdateEventHelper getAutomaticUpdateEventHelper() {
        return new AutomaticUpdateEventHelper(this);
    }

    /**
     * Runs on the Handler after the delay. true resends the queue as is; false goes back through
     * the device lookup first.
     */
    protected Runnable retryEventRegistration(final boolean deviceIdExists) {
        return new Runnable() {
            public void run()
            {
                if (deviceIdExists) {
                    updateServerWithCurrentQueue();
                } else {
                    CurrentDevice.find(AutomaticUpdateEventService.this, getDeviceCallback());
                }
            }
        };
    }

    /**
     * "Fence" and "Beacon" are matched case-insensitively; any other type is treated as a network.
     * A trigger not found is only logged.
     */
    protected void disableTrigger(String triggerType, String trigger_id) {
        SimpleAmazonLogs.addLog("Trigger Blank - Remove Trigger");

        if (triggerType.equalsIgnoreCase("Fence")) {
            CompanyFences geofence = MyApplication.lookUpGeofenceById(trigger_id);
            if (geofence == null) {
                SimpleAmazonLogs.addLog("Failed to find Geofence when attempting to disable.");
            } else {
                geofence.delete();
            }
        } else if (triggerType.equalsIgnoreCase("Beacon")) {
            CompanyBeacons beacon = MyApplication.lookUpBeaconById(trigger_id);
            if (beacon == null) {
                SimpleAmazonLogs.addLog("Failed to find Beacon when attempting to disable.");
            } else {
                beacon.delete();
            }
        } else {
            CompanyNetworks network = MyApplication.lookUpNetworkById(trigger_id);
            if (network == null) {
                SimpleAmazonLogs.addLog("Failed to find Network when attempting to disable.");
            } else {
                network.delete();
            }
        }
    }

    /**
     * Fields stay null when the lookup fails. A null status does not suppress the notification in
     * showAbandonedEventNotification.
     */
    protected ASUTrigger getTriggerForAbandonedFailedError(String trigger_type, String trigger_id) {
        ASUTrigger trigger = new ASUTrigger();

        if (trigger_type.equalsIgnoreCase("Fence")) {
            CompanyFences geofence = MyApplication.lookUpGeofenceById(trigger_id);
            if (geofence == null) {
                SimpleAmazonLogs.addLog("Failed to find Geofence when attempting to show internet failed error.");
            } else {
                trigger.status_on_entry = geofence.status_on_entry;
                trigger.status_on_exit = geofence.status_on_exit;
                trigger.comment_on_entry = geofence.comment_on_entry;
                trigger.comment_on_exit = geofence.comment_on_exit;
            }
        } else if (trigger_type.equalsIgnoreCase("Beacon")) {
            CompanyBeacons beacon = MyApplication.lookUpBeaconById(trigger_id);
            if (beacon == null) {
                SimpleAmazonLogs.addLog("Failed to find Beacon when attempting to show internet failed error.");
            } else {
                trigger.status_on_entry = beacon.status_on_entry;
                trigger.status_on_exit = beacon.status_on_exit;
                trigger.comment_on_entry = beacon.comment_on_entry;
                trigger.comment_on_exit = beacon.comment_on_exit;
            }
        } else {
            CompanyNetworks network = MyApplication.lookUpNetworkById(trigger_id);
            if (network == null) {
                SimpleAmazonLogs.addLog("Failed to find Network when attempting to show internet failed error.");
            } else {
                trigger.status_on_entry = network.status_on_entry;
                trigger.status_on_exit = network.status_on_exit;
                trigger.comment_on_entry = network.comment_on_entry;
                trigger.comment_on_exit = network.comment_on_exit;
            }
        }
        return(trigger);
    }

    /**
     * Same comparison as shouldEventBeAbandoned but against 300 s; an event exactly 300 s old is
     * not stuck.
     */
    protected boolean didEventGetStuck(AutomaticUpdateEvent automaticUpdateEvent) {
        BigDecimal time_in_seconds_with_decimals = getTimeInSecondsWithDecimals(System.currentTimeMillis());
        BigDecimal bigNumberToSubtract = new BigDecimal(SECONDS_BEFORE_BUGSNAG_STALL_EVENT);
        time_in_seconds_with_decimals = time_in_seconds_with_decimals.subtract(bigNumberToSubtract);

        int comparisonValue = automaticUpdateEvent.triggered_at.compareTo(time_in_seconds_with_decimals);
        if (comparisonValue == -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the generic message, switches to the dated stuck-event text when needed, and picks
     * entry or exit status by event_type, where anything other than "entry" counts as exit. No
     * notification is shown when that status is "off".
     */
    public void showAbandonedEventNotification(AutomaticUpdateEvent event) {
        String message = getString(R.string.update_abandoned_text, getString(R.string.tap_here_to_update));
        if (didEventGetStuck(event)) {
            SimpleAmazonLogs.addLog("ASU Event Stuck");
            Bugsnag.leaveBreadcrumb("Triggered at = " + event.triggered_at.toString());
            Bugsnag.leaveBreadcrumb("Current Time = " + System.currentTimeMillis());
            MyApplication.addBugsnagEvent("ASU Event Stuck", Severity.WARNING);
            // The date is built from triggered_at truncated to whole seconds.
            message = getString(R.string.dead_queue_item, new DateFormat(this, event.triggered_at.longValue()).format(), getString(R.string.tap_here_to_update));
        }
        ASUTrigger trigger = getTriggerForAbandonedFailedError(event.trigger_type, event.trigger_id);
        String status;
        String comment;

        if (event.event_type.equals("entry")) {
            status = trigger.status_on_entry;
            comment = trigger.comment_on_entry;
        } else {
            status = trigger.status_on_exit;
            comment = trigger.comment_on_exit;
        }

        if (status != null && status.equalsIgnoreCase("off")) {
            SimpleAmazonLogs.addLog("Don't show error notification - status = off");
            return;
        }

        // The int cast of this timestamp is both the PendingIntent request code and the
        // notification id, so each abandoned event gets its own notification and extras.
        long reference_id = System.currentTimeMillis();

        Intent intent = getUpdateStatusActivityIntent();
        intent.putExtra("comment", comment);
        intent.putExtra("status", status);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT refreshes the extras if a PendingIntent with the same request code
        // already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) reference_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationGenerator.showErrorNotification(this, getString(R.string.status_update_failed), message, pendingIntent, (int) reference_id);
    }

    protected Intent getUpdateStatusActivityIntent() {
        return (new Intent(this, UpdateStatusActivity.class));
    }

    /**
     * Releases the wake lock before stopSelf; every path that stops the service goes through here.
     */
    protected void endService() {
        SimpleAmazonLogs.addLog("End Service - " + getEventsInQueueInfoAsString());
        releaseWakeLock();
        stopSelf();
    }

    /**
     * WakeLock is reference-counted by default and release on an unheld lock throws, so the isHeld
     * check makes repeated endService calls harmless.
     */
    protected void releaseWakeLock() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Only logs.
     */
    @Override
    public void onDestroy() {

        Log.d("AutomaticUpdateService", "OnDestroy");
        SimpleAmazonLogs.addLog("Automatic Update Event Service Destroyed");
    }

    /**
     * Returns null because the service is only started with intents and offers no binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
