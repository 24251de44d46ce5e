/*
 * Drives a home-screen widget that lists up to twelve lock devices, read from the "DEVICES" JSON
 * array in the "QuickActionKey" preferences, and lets the user pick one and send it an unlock or
 * lock command. Every path ends in onUpdate, which reparses that array into the static devices
 * field and rebuilds each widget's RemoteViews from scratch. Taps come back to onReceive as
 * broadcasts. A slot tap toggles the static selectedIndex, and an open or close tap reads the
 * selected entry from devices and starts QuickActionService with its fields. Status broadcasts set
 * the message that onUpdate writes into the label of the row that holds the selection.
 */
package welnelin.iot.home;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class DeviceWidgetProvider extends AppWidgetProvider {

  /**
   * Extra keys for the device name and hardware address, used both when onReceive starts
   * QuickActionService and when scheduleLockJob fills its job extras.
   */
  public static final String EXTRA_MAC_ADDR = "MAC_ADDR";
  public static final String EXTRA_DEVICE_NAME = "DEVICE_NAME";
  /**
   * Custom broadcast actions handled in onReceive. ACTION_DEVICE_UPDATE only rebuilds all widgets,
   * ACTION_UPDATE_STATUS first takes an optional message and status, and ACTION_DISPLAY_DETAIL is
   * the action of every slot tap set in bindDeviceItem.
   */
  public static final String ACTION_DEVICE_UPDATE = "DEVICE_UPDATE_ACTION";
  public static final String ACTION_UPDATE_STATUS = "UpdateStatusAction";
  public static final String ACTION_DISPLAY_DETAIL = "DISPLAY_DETAIL_ACTION";
  /**
   * Zero-based position in devices of the slot the user picked, or -1 for none. Being static, it
   * is shared by every widget of this provider and lasts between broadcasts only while the process
   * lives. onUpdate does not reset it when the stored list shrinks, so a later lock tap fails at
   * getJSONObject and is only logged.
   */
  private static int selectedIndex = -1;
  /**
   * List parsed by the last onUpdate. The lock branch of onReceive reads the selected entry from
   * here rather than from preferences, so it depends on onUpdate having run earlier in this
   * process; until then the array is empty.
   */
  private static JSONArray devices = new JSONArray();
  /**
   * Text for the status label of the selected row, set by the lock branch and by
   * ACTION_UPDATE_STATUS just before each calls onUpdate within the same onReceive.
   */
  private String statusMessage = "";
  private int status = 0;


  /**
   * Maps selectedIndex onto three rows of four slots. Indexes 0-3 reveal the first control group,
   * 4-7 the second and anything above 7 the third, while a negative index hides all three. It then
   * hides all twelve indicators and shows the one that matches; e.g. selectedIndex 6 shows
   * controlLayoutGroup2 and indicator7.
   */
  private void showSelectedIndicator(RemoteViews views){
      if(selectedIndex >= 0 && selectedIndex <= 3){
        views.setViewVisibility(R.id.controlLayoutGroup1, View.VISIBLE);
        views.setViewVisibility(R.id.controlLayoutGroup2, View.GONE);
        views.setViewVisibility(R.id.controlLayoutGroup3, View.GONE);
      }else if(selectedIndex > 3 && selectedIndex <= 7){
        views.setViewVisibility(R.id.controlLayoutGroup1, View.GONE);
        views.setViewVisibility(R.id.controlLayoutGroup2, View.VISIBLE);
        views.setViewVisibility(R.id.controlLayoutGroup3, View.GONE);
      }else if(selectedIndex > 7){
        views.setViewVisibility(R.id.controlLayoutGroup1, View.GONE);
        views.setViewVisibility(R.id.controlLayoutGroup2, View.GONE);
        views.setViewVisibility(R.id.controlLayoutGroup3, View.VISIBLE);
      }else{
          views.setViewVisibility(R.id.controlLayoutGroup1, View.GONE);
          views.setViewVisibility(R.id.controlLayoutGroup2, View.GONE);
          views.setViewVisibility(R.id.controlLayoutGroup3, View.GONE);
      }
    // Every indicator is reset first so that, whatever the layout default, at most one is visible
    // after the chain below.
    views.setViewVisibility(R.id.indicator1, View.INVISIBLE);
    views.setViewVisibility(R.id.indicator2, View.INVISIBLE);
    views.setViewVisibility(R.id.indicator3, View.INVISIBLE);
    views.setViewVisibility(R.id.indicator4, View.INVISIBLE);
    views.setViewVisibility(R.id.indicator5, View.INVISIBLE);
    views.setViewVisibility(R.id.indicator6, View.INVISIBLE);
    views.setViewVisibility(R.id.indicator7, View.INVISIBLE);
    views.setViewVisibility(R.id.indicator8, View.INVISIBLE);
    views.setViewVisibility(R.id.indicator9, View.INVISIBLE);
    views.setViewVisibility(R.id.indicator10, View.INVISIBLE);
    views.setViewVisibility(R.id.indicator11, View.INVISIBLE);
    views.setViewVisibility(R.id.indicator12, View.INVISIBLE);

    // Only indexes 0-11 have an indicator; an index of 12 or more shows the third control group
    // but leaves all indicators hidden.
    if(selectedIndex == 0){
      views.setViewVisibility(R.id.indicator1, View.VISIBLE);
    }else if(selectedIndex == 1){
      views.setViewVisibility(R.id.indicator2, View.VISIBLE);
    }else if(selectedIndex == 2){
      views.setViewVisibility(R.id.indicator3, View.VISIBLE);
    }else if(selectedIndex == 3){
      views.setViewVisibility(R.id.indicator4, View.VISIBLE);
    }else if(selectedIndex == 4){
      views.setViewVisibility(R.id.indicator5, View.VISIBLE);
    }else if(selectedIndex == 5){
      views.setViewVisibility(R.id.indicator6, View.VISIBLE);
    }else if(selectedIndex == 6){
      views.setViewVisibility(R.id.indicator7, View.VISIBLE);
    }else if(selectedIndex == 7){
      views.setViewVisibility(R.id.indicator8, View.VISIBLE);
    }else if(selectedIndex == 8){
      views.setViewVisibility(R.id.indicator9, View.VISIBLE);
    }else if(selectedIndex == 9){
      views.setViewVisibility(R.id.indicator10, View.VISIBLE);
    }else if(selectedIndex == 10){
      views.setViewVisibility(R.id.indicator11, View.VISIBLE);
    }else if(selectedIndex == 11){
      views.setViewVisibility(R.id.indicator12, View.VISIBLE);
    }
  }
  /**
   * Routes a tap on an open or close button back to this provider as an "unlock" or "lock"
   * broadcast. The intent names no device, so onReceive acts on whatever selectedIndex holds when
   * it arrives. Using the view id as request code gives each button its own PendingIntent, but
   * buttons of the same kind in different rows send identical broadcasts.
   */
  private void setLockClickIntent(RemoteViews views, int viewId, Context context, boolean open) {
    Intent intent = new Intent(context, DeviceWidgetProvider.class);
    intent.setAction(open?"unlock":"lock");
    views.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context, viewId, intent, 0));
  }

  /**
   * Queues a job for JobActionService that runs between one and three seconds from now and carries
   * the action and the lock's fields as a PersistableBundle.
   */
  private void scheduleLockJob(Context context, Intent intent, JSONObject lock) {
    ComponentName componentName = new ComponentName(context, JobActionService.class);
    // The job id is the millisecond clock cut to an int, so calls made in different milliseconds
    // get different ids; scheduling with the id of a pending job replaces that job.
    JobInfo.Builder builder = new JobInfo.Builder((int)System.currentTimeMillis(), componentName);
    // The minimum latency delays the start by at least 1000 ms, and the override deadline makes
    // the job run by 3000 ms at the latest.
    builder.setMinimumLatency(1000);
    builder.setOverrideDeadline(3000);
    PersistableBundle extras = new PersistableBundle();

    // Keys are copied in this order. If one is missing from the lock object, the exception stops
    // the copying there, and the job is still scheduled with only the keys copied before it.
    try {
      extras.putString("action", intent.getAction());
      extras.putString(EXTRA_DEVICE_NAME, lock.getString("name"));
      extras.putString(EXTRA_MAC_ADDR, lock.getString("macAddress"));
      extras.putInt("keyid", lock.getInt("keyid"));
      extras.putString("keyName", lock.getString("keyName"));
      extras.putString("data", lock.getString("data"));
      extras.putString("data_shared", lock.getString("data_shared"));
      extras.putInt("type", lock.getInt("type"));
    }catch(JSONException e){e.printStackTrace();}

    JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
    builder.setExtras(extras);
    jobScheduler.schedule(builder.build());
    Log.e("Provider", "Schedule job!");
  }

  private void clearViews(RemoteViews views){

  }

  /**
   * Binds one device to a slot. Its image becomes the tap target and shows one of three drawables
   * chosen by the type field, and its name goes into the text view. A tap sends
   * ACTION_DISPLAY_DETAIL with the slot index back to onReceive.
   */
  private void bindDeviceItem(Context context, RemoteViews views, int index, int imgId, int nameId, JSONObject device){
    Intent intent = new Intent(context, DeviceWidgetProvider.class);
    intent.putExtra("object", device.toString());
    intent.putExtra("index", index);
    intent.setAction(ACTION_DISPLAY_DETAIL);
    // The slot index is the request code, so each slot keeps its own PendingIntent.
    // FLAG_UPDATE_CURRENT replaces the stored extras on every rebuild, so a slot always carries
    // the device now in that position.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, index, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    // The click is attached before any JSON is read. A device with a missing type or name
    // therefore still toggles the selection, while its image and label keep what the layout
    // defines.
    views.setOnClickPendingIntent(imgId, pendingIntent);
    try {
      int type = device.getInt("type");
      // Types 0 and 1 each have their own drawable; any other value, including negatives, uses the
      // third one.
      if(type == 0){
        views.setImageViewResource(imgId, R.drawable.an1_sm);
      }else if(type == 1){
        views.setImageViewResource(imgId, R.drawable.as1);
      }else{
        views.setImageViewResource(imgId, R.drawable.am2);
      }
      views.setTextViewText(nameId, device.getString("name"));
    }catch(JSONException e){
      e.printStackTrace();
    }
  }

  /**
   * Only logs the size change and hands it to the base class; the layout is not rebuilt for the
   * new size here.
   */
  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    Log.e("Provider", "onAppWidget option change");
    super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
  }

  /**
   * Dispatches by action. super.onReceive first turns the standard widget broadcasts into calls
   * such as onUpdate; it ignores the custom actions. Each custom branch ends by rebuilding every
   * widget of this provider, and intents with no action or an unknown one only produce a log line.
   */
  @Override
  public void onReceive(Context context, Intent intent){
    super.onReceive(context, intent);
    Log.e("Widget", "onReceive:"+(intent!=null&&intent.getAction()!=null?intent.getAction():"no data"));
    if(intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_DEVICE_UPDATE)){
      AppWidgetManager manager = AppWidgetManager.getInstance(context);
      // A custom broadcast carries no widget ids, so they are looked up here, which refreshes
      // every placed instance.
      onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, DeviceWidgetProvider.class)));
    }else if(intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_DISPLAY_DETAIL)){
        // Tapping the selected slot again clears the selection, and tapping any other slot selects
        // it. E.g. with selectedIndex 2, a tap on slot 2 gives -1 and a tap on slot 5 gives 5. A
        // missing index extra gives -1 in both cases.
        int detailIndex = intent.getIntExtra("index", -1);
        Log.e("Provider", "Extra index::" + detailIndex);
        if(selectedIndex == detailIndex){//hide indicator
            selectedIndex = -1;
        }else{//show indicator
            selectedIndex = detailIndex;
        }
        Log.e("Provider", "selected index:" + selectedIndex);
      // Rebuilds so the indicator, control group and status label follow the new selection.
      AppWidgetManager manager = AppWidgetManager.getInstance(context);
      onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, DeviceWidgetProvider.class)));
    }else if (intent != null && intent.getAction() != null && (intent.getAction().equals("unlock") || intent.getAction().equals("lock"))) {
      // Open and close buttons carry no device, so without a selection there is nothing to act on,
      // and the widget is left unchanged.
      if (selectedIndex < 0) {
          Log.e("Provider", "IGNORE open action due to index invalid");
          return;
      }
      JSONObject lock = null;
      try {
          SharedPreferences prefs = context.getSharedPreferences("QuickActionKey", Context.MODE_PRIVATE);
          // The language preference defaults to "vi", which gives the Vietnamese message. Any
          // other stored value gives the English one, which embeds the raw action name, e.g.
          // "Start to unlock".
          String lang = prefs.getString("language", "vi");
          statusMessage = lang.equals("vi")?("Bắt đầu "+ (intent.getAction().equals("unlock")?"mở khóa":"đóng khóa")) : ("Start to "+intent.getAction());
          // Reads the cached list from the last onUpdate. An index at or beyond its length throws
          // here and lands in the catch below, which logs lock as null.
          lock = devices.getJSONObject(selectedIndex);
          // The service gets the same action plus every field of the stored lock entry. A missing
          // key throws before the service is started, and then the new statusMessage is not shown
          // by this broadcast.
          Intent serviceIntent = new Intent(context, QuickActionService.class);
          serviceIntent.setAction(intent.getAction());
          serviceIntent.putExtra(EXTRA_DEVICE_NAME, lock.getString("name"));
          serviceIntent.putExtra(EXTRA_MAC_ADDR, lock.getString("macAddress"));
          serviceIntent.putExtra("keyid", lock.getInt("keyid"));
          serviceIntent.putExtra("keyName", lock.getString("keyName"));
          serviceIntent.putExtra("data", lock.getString("data"));
          serviceIntent.putExtra("data_shared", lock.getString("data_shared"));
          serviceIntent.putExtra("type", lock.getInt("type"));
          // From Android 8.0 the service must be started with startForegroundService, and the
          // started service is then required to call startForeground shortly after.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              context.startForegroundService(serviceIntent);
          } else {
              Log.e("Provier", "Start service");
              context.startService(serviceIntent);
          }
          //refresh widgets so the selected lock stays marked
          AppWidgetManager manager = AppWidgetManager.getInstance(context);
          onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, DeviceWidgetProvider.class)));
      }catch(JSONException e){
          Log.e("Provider", "JSON:" + String.valueOf(lock));
          e.printStackTrace();
      }
  }else if(intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_UPDATE_STATUS)){
    // Both extras are optional; an extra absent from the intent leaves its field as it is on this
    // receiver object.
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] ids = manager.getAppWidgetIds(new ComponentName(context, DeviceWidgetProvider.class));
    if(intent.hasExtra("msg")) {
        statusMessage = intent.getStringExtra("msg");
    }
    Log.e("Widget", "Current msg:" + statusMessage);
    if(intent.hasExtra("status")){
        status = intent.getIntExtra("status", 0);
    }
    // The message is shown only in the row of the current selection, so with selectedIndex -1 it
    // is stored but no label displays it.
    onUpdate(context, manager, ids);
  }
  }
  /**
   * Rebuilds every listed widget from a fresh RemoteViews. It reparses the stored list, resets
   * click targets, binds up to twelve devices to slots, sizes the three rows by the device count,
   * then applies the selection and status text. Because the views are built anew on each call,
   * anything not set during this pass shows the layout's default.
   */
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    // There may be multiple widgets active, so update all of them
    Log.e("WidgetProvider", "onUpdate");
    super.onUpdate(context, appWidgetManager, appWidgetIds);
    final int N = appWidgetIds.length;

    SharedPreferences prefs = context.getSharedPreferences("QuickActionKey", Context.MODE_PRIVATE);
    // A missing key reads as "[]", which parses to an empty list.
    String jsonDevices = prefs.getString("DEVICES", "[]");
    Log.e("WidgetProvider", "List devices:" + jsonDevices);
    // The array is reset before parsing. With malformed JSON the constructor throws before
    // assigning, so devices stays empty rather than keeping the previous list, hasDevices stays
    // false and the placeholder appears.
    devices = new JSONArray();
    boolean hasDevices = false;
    try{
        devices = new JSONArray(jsonDevices);
        if(devices.length() > 0){
          hasDevices = true;
        }
    }catch(JSONException e){
        e.printStackTrace();
    }
    // Perform this loop procedure for each App Widget that belongs to this provider
    for (int i = 0; i < N; i++) {
      int appWidgetId = appWidgetIds[i];

      // Construct the RemoteViews object
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.device_widget_new);
      // The placeholder shows only when the list is empty or cannot be parsed.
      views.setViewVisibility(R.id.noDevice, hasDevices?View.GONE:View.VISIBLE);
      Log.e("Provider", "Reset clear all clicks");
      // Clears fill-in intents on all twelve slot images before bindDeviceItem attaches a
      // PendingIntent to each slot that holds a device.
      views.setOnClickFillInIntent(R.id.lockImg1, null);
      views.setOnClickFillInIntent(R.id.lockImg2, null);
      views.setOnClickFillInIntent(R.id.lockImg3, null);
      views.setOnClickFillInIntent(R.id.lockImg4, null);
      views.setOnClickFillInIntent(R.id.lockImg5, null);
      views.setOnClickFillInIntent(R.id.lockImg6, null);
      views.setOnClickFillInIntent(R.id.lockImg7, null);
      views.setOnClickFillInIntent(R.id.lockImg8, null);
      views.setOnClickFillInIntent(R.id.lockImg9, null);
      views.setOnClickFillInIntent(R.id.lockImg10, null);
      views.setOnClickFillInIntent(R.id.lockImg11, null);
      views.setOnClickFillInIntent(R.id.lockImg12, null);

      // Each of the three rows has one open and one close button, and all rows send the same two
      // broadcasts. Which row's buttons can be reached depends on the control group that
      // showSelectedIndicator leaves visible.
      setLockClickIntent(views, R.id.openLock1, context, true);
      setLockClickIntent(views, R.id.closeLock1, context, false);
      setLockClickIntent(views, R.id.openLock2, context, true);
      setLockClickIntent(views, R.id.closeLock2, context, false);
      setLockClickIntent(views, R.id.openLock3, context, true);
      setLockClickIntent(views, R.id.closeLock3, context, false);

      Log.e("Provider", "Set all click details");

      // Position j goes to slot j+1, so slot 1 shows devices[0]. Entries at position 12 and beyond
      // match no branch and are not shown, and a malformed entry is skipped, leaving its slot as
      // the layout defines it.
      for(int j = 0; j < devices.length(); j++){
        if(j == 0){
            try {
                bindDeviceItem(context, views, j, R.id.lockImg1, R.id.lockName1, devices.getJSONObject(j));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(j == 1){
          try {
              bindDeviceItem(context, views, j, R.id.lockImg2, R.id.lockName2, devices.getJSONObject(j));
          } catch (JSONException e) {
              e.printStackTrace();
          }
        }else if(j == 2){
          try {
              bindDeviceItem(context, views, j, R.id.lockImg3, R.id.lockName3, devices.getJSONObject(j));
          } catch (JSONException e) {
              e.printStackTrace();
          }
        }else if(j == 3){
          try {
              bindDeviceItem(context, views, j, R.id.lockImg4, R.id.lockName4, devices.getJSONObject(j));
          } catch (JSONException e) {
              e.printStackTrace();
          }
        }else if(j == 4){
          try {
              bindDeviceItem(context, views, j, R.id.lockImg5, R.id.lockName5, devices.getJSONObject(j));
          } catch (JSONException e) {
              e.printStackTrace();
          }
        }else if(j == 5){
          try {
              bindDeviceItem(context, views, j, R.id.lockImg6, R.id.lockName6, devices.getJSONObject(j));
          } catch (JSONException e) {
              e.printStackTrace();
          }
        }else if(j == 6){
          try {
              bindDeviceItem(context, views, j, R.id.lockImg7, R.id.lockName7, devices.getJSONObject(j));
          } catch (JSONException e) {
              e.printStackTrace();
          }
        }else if(j == 7){
          try {
              bindDeviceItem(context, views, j, R.id.lockImg8, R.id.lockName8, devices.getJSONObject(j));
          } catch (JSONException e) {
              e.printStackTrace();
          }
        }else if(j == 8){
          try {
              bindDeviceItem(context, views, j, R.id.lockImg9, R.id.lockName9, devices.getJSONObject(j));
          } catch (JSONException e) {
              e.printStackTrace();
          }
        }else if(j == 9){
          try {
              bindDeviceItem(context, views, j, R.id.lockImg10, R.id.lockName10, devices.getJSONObject(j));
          } catch (JSONException e) {
              e.printStackTrace();
          }
        }else if(j == 10){
          try {
              bindDeviceItem(context, views, j, R.id.lockImg11, R.id.lockName11, devices.getJSONObject(j));
          } catch (JSONException e) {
              e.printStackTrace();
          }
        }else if(j == 11){
          try {
              bindDeviceItem(context, views, j, R.id.lockImg12, R.id.lockName12, devices.getJSONObject(j));
          } catch (JSONException e) {
              e.printStackTrace();
          }
        }
      }
      // All control groups start hidden; showSelectedIndicator, called after this block, sets
      // their final state from the selection.
      views.setViewVisibility(R.id.controlLayoutGroup1, View.GONE);
      views.setViewVisibility(R.id.controlLayoutGroup2, View.GONE);
      views.setViewVisibility(R.id.controlLayoutGroup3, View.GONE);
      // Each row appears from the count that fills its first slot: groupMain1 from 1, groupMain2
      // from 5 and groupMain3 from 9. Unfilled slots in a shown row are INVISIBLE rather than
      // GONE, so filled slots keep their positions. E.g. 6 devices show rows one and two, with
      // slots 1-6 visible and 7-12 invisible.
      if(devices.length() == 0 ){
        // With no devices every row is hidden, and only the noDevice placeholder set above
        // remains.
        views.setViewVisibility(R.id.groupMain1, View.GONE);
        views.setViewVisibility(R.id.groupMain2, View.GONE);
        views.setViewVisibility(R.id.groupMain3, View.GONE);
      }else if(devices.length() == 1){
        views.setViewVisibility(R.id.groupMain1, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain2, View.GONE);
        views.setViewVisibility(R.id.groupMain3, View.GONE);

        views.setViewVisibility(R.id.lockLayout1, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout2, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout3, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout4, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout5, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout6, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout7, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout8, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout9, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout10, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout11, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout12, View.INVISIBLE);
      }else if(devices.length() == 2){
        views.setViewVisibility(R.id.groupMain1, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain2, View.GONE);
        views.setViewVisibility(R.id.groupMain3, View.GONE);

        views.setViewVisibility(R.id.lockLayout1, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout2, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout3, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout4, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout5, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout6, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout7, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout8, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout9, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout10, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout11, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout12, View.INVISIBLE);
      }else if(devices.length() == 3){
        views.setViewVisibility(R.id.groupMain1, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain2, View.GONE);
        views.setViewVisibility(R.id.groupMain3, View.GONE);

        views.setViewVisibility(R.id.lockLayout1, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout2, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout3, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout4, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout5, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout6, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout7, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout8, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout9, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout10, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout11, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout12, View.INVISIBLE);
      }else if(devices.length() == 4){
        views.setViewVisibility(R.id.groupMain1, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain2, View.GONE);
        views.setViewVisibility(R.id.groupMain3, View.GONE);

        views.setViewVisibility(R.id.lockLayout1, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout2, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout3, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout4, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout5, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout6, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout7, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout8, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout9, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout10, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout11, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout12, View.INVISIBLE);
      }else if(devices.length() == 5){
        views.setViewVisibility(R.id.groupMain1, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain2, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain3, View.GONE);

        views.setViewVisibility(R.id.lockLayout1, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout2, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout3, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout4, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout5, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout6, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout7, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout8, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout9, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout10, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout11, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout12, View.INVISIBLE);
      }else if(devices.length() == 6){
        views.setViewVisibility(R.id.groupMain1, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain2, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain3, View.GONE);

        views.setViewVisibility(R.id.lockLayout1, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout2, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout3, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout4, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout5, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout6, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout7, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout8, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout9, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout10, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout11, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout12, View.INVISIBLE);
      }else if(devices.length() == 7){
        views.setViewVisibility(R.id.groupMain1, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain2, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain3, View.GONE);

        views.setViewVisibility(R.id.lockLayout1, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout2, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout3, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout4, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout5, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout6, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout7, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout8, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout9, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout10, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout11, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout12, View.INVISIBLE);
      }else if(devices.length() == 8){
        views.setViewVisibility(R.id.groupMain1, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain2, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain3, View.GONE);

        views.setViewVisibility(R.id.lockLayout1, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout2, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout3, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout4, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout5, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout6, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout7, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout8, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout9, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout10, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout11, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout12, View.INVISIBLE);
      }else if(devices.length() == 9){
        views.setViewVisibility(R.id.groupMain1, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain2, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain3, View.VISIBLE);

        views.setViewVisibility(R.id.lockLayout1, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout2, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout3, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout4, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout5, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout6, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout7, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout8, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout9, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout10, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout11, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout12, View.INVISIBLE);
      }else if(devices.length() == 10){
        views.setViewVisibility(R.id.groupMain1, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain2, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain3, View.VISIBLE);

        views.setViewVisibility(R.id.lockLayout1, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout2, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout3, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout4, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout5, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout6, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout7, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout8, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout9, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout10, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout11, View.INVISIBLE);
        views.setViewVisibility(R.id.lockLayout12, View.INVISIBLE);
      }else if(devices.length() == 11){
        views.setViewVisibility(R.id.groupMain1, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain2, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain3, View.VISIBLE);

        views.setViewVisibility(R.id.lockLayout1, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout2, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout3, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout4, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout5, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout6, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout7, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout8, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout9, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout10, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout11, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout12, View.INVISIBLE);
      }else if(devices.length() >= 12){
        views.setViewVisibility(R.id.groupMain1, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain2, View.VISIBLE);
        views.setViewVisibility(R.id.groupMain3, View.VISIBLE);

        views.setViewVisibility(R.id.lockLayout1, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout2, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout3, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout4, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout5, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout6, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout7, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout8, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout9, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout10, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout11, View.VISIBLE);
        views.setViewVisibility(R.id.lockLayout12, View.VISIBLE);
      }
      // Must run after the block that hides the control groups, since it decides their final
      // visibility and the indicators.
      showSelectedIndicator(views);
      Log.e("WidgetProvider", "showIndex:" + selectedIndex);
      // The status message goes only into the label of the row that holds the selection, and the
      // other two labels are blanked; e.g. selectedIndex 9 writes it into labelStatus3. With no
      // selection no label is touched, so each keeps its layout text.
      if(selectedIndex >= 0 && selectedIndex <= 3){
          views.setTextViewText(R.id.labelStatus1, this.statusMessage);
          views.setTextViewText(R.id.labelStatus2, "");
          views.setTextViewText(R.id.labelStatus3, "");
      }else if(selectedIndex > 3 && selectedIndex <= 7){
          views.setTextViewText(R.id.labelStatus1, "");
          views.setTextViewText(R.id.labelStatus2, this.statusMessage);
          views.setTextViewText(R.id.labelStatus3, "");
      }else if(selectedIndex > 7){
          views.setTextViewText(R.id.labelStatus1, "");
          views.setTextViewText(R.id.labelStatus2, "");
          views.setTextViewText(R.id.labelStatus3, this.statusMessage);
      }
      // Instruct the widget manager to update the widget
      appWidgetManager.updateAppWidget(appWidgetId, views);
    }
  }
}
