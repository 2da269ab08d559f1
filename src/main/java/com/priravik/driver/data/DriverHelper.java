package com.priravik.driver.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.priravik.driver.app.AppConstants;
import com.priravik.driver.app.AppController;
import com.priravik.driver.app.CacheEntry;
import com.priravik.driver.app.ContextProvider;
import com.priravik.driver.app.DriverApplication;
import com.priravik.driver.app.RequestState;
import com.priravik.driver.app.TrackingStore;
import com.priravik.driver.model.Attachment;
import com.priravik.driver.model.LoginInfo;
import com.priravik.driver.model.MapFileRecord;
import com.priravik.driver.model.ResultMessage;
import com.priravik.driver.ui.utils.ToastUtils;
import com.priravik.driver5.R;

import ru.priravik.tools.CellUtils;
import ru.priravik.tools.UiThread;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One request to the dispatch server: <base><Method>?t=<token>&name=value..., run on a worker thread
 * by DownloadTask, the JSON answer read by Gson into T, and the result handed to onResult on the
 * main thread.
 */
public class DriverHelper<T>
  implements AppConstants
{
  /** Preferences key of the one setting that points the app at a server: the base URL ending in "/". */
  private static final String SERVER_URL_KEY = "server_url";
  private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory()
  {
    public Thread newThread(Runnable runnable)
    {
      Thread thread = new Thread(runnable, "DriverHelper");
      thread.setDaemon(true);
      return thread;
    }
  });
  private static final Gson gson = new Gson();
  /** The server of the list that answered last; log-ins start with it. */
  private static int serverIndex;
  private static String sessionToken;

  protected final Context context;
  protected final WeakReference<AppController> controllerRef;
  protected final Class<T> resultClass;
  private volatile boolean cancelled;
  private volatile DownloadTask task;
  private boolean reportProgress;
  private RequestState lastState;

  public DriverHelper(ContextProvider provider, Class<T> resultClass)
  {
    // An activity is itself the context, so its resources follow the app's locale.
    Context context = provider instanceof Context ? (Context) provider : provider.getAppContext();
    this.context = context != null ? context : DriverApplication.getAppContext();
    this.controllerRef = new WeakReference<AppController>(provider.getController());
    this.resultClass = resultClass;
  }

  public DriverHelper(AppController controller, Class<T> resultClass)
  {
    this.context = controller.getContext();
    this.controllerRef = new WeakReference<AppController>(controller);
    this.resultClass = resultClass;
  }

  private DriverHelper(Context context, Class<T> resultClass)
  {
    this.context = context;
    this.controllerRef = new WeakReference<AppController>(null);
    this.resultClass = resultClass;
  }

  // Callbacks, all on the main thread

  protected void onResult(T result, RequestState state)
  {
    onResponse(result, state);
  }

  protected void onResponse(T result, RequestState state)
  {
    if (!state.isLoaded) {
      onError(state);
    }
  }

  protected void onProgress(int segmentIndex, int segmentCount, int totalDuration) {}

  protected void onError(RequestState state)
  {
    handleError(state);
  }

  /**
   * Toast of the failure: server fault (HTTP 500), refused session (HTTP 401) or no connection.
   */
  public void handleError(RequestState state)
  {
    if (this.context == null) {
      return;
    }
    int text = R.string.ConnectionErrorText;
    if (state != null && state.isCancelled) {
      text = R.string.ServerFaultText;
    } else if (state != null && state.isError) {
      text = R.string.ErrorTryAgain;
    }
    ToastUtils.showToast(this.context, text, false);
  }

  public void showError(RequestState state)
  {
    handleError(state);
  }

  public void showRequestError(RequestState state)
  {
    handleError(state);
  }

  /** No callback follows once cancelled; the running download stops at its next check. */
  public void cancel()
  {
    this.cancelled = true;
    DownloadTask task = this.task;
    if (task != null) {
      task.completed = true;
    }
  }

  public void abort()
  {
    cancel();
  }

  public void setReportProgress(boolean reportProgress)
  {
    this.reportProgress = reportProgress;
  }

  public SharedPreferences getSettings()
  {
    return this.context.getSharedPreferences("Preferences", 0);
  }

  public SharedPreferences getDriverPreferences()
  {
    return getSettings();
  }

  // Log-in data

  /**
   * Stores the callsign and password (when given), the session token and the city of the answer,
   * sets the values the screens read after log-in, and makes the answer the current log-in.
   */
  public void applyLogin(SharedPreferences prefs, LoginInfo info, String callsign, String password)
  {
    SharedPreferences.Editor editor = prefs.edit();
    if (callsign != null) {
      editor.putString("callsign", callsign);
    }
    if (password != null) {
      editor.putString("password", password);
    }
    if (info.text != null) {
      sessionToken = info.text;
      editor.putString("token", info.text);
    }
    // the log-in's city: its offline map is "<cityid>.mbtiles" (CitiesMapsActivity, BaseActivity.loadMapFile)
    if (info.id > 0) {
      TrackingStore.cityId = info.id;
      editor.putString("cityid", String.valueOf(info.id));
    }
    editor.commit();
    TrackingStore.gpsLevel = info.gpsReq;
    TrackingStore.defaultLatitude = info.cityLat;
    TrackingStore.defaultLongitude = info.cityLon;
    // the agreement page opens after log-in until it is accepted (WebViewActivity clears it)
    TrackingStore.tariffInfo = info.agreementUrl;
    // the menu's web page: its link and title
    TrackingStore.tariffCode = info.urlLink;
    TrackingStore.tariffName = info.message;
    // the chat tells own messages (and whether phones stay visible) by this cached callsign
    TrackingStore.callsignCache = prefs.getString("callsign", null);
    // the client-rating criteria (ReviewActivity): kept here, as the parcel handed to MainActivity drops them
    TrackingStore.setOrders(info.orderRoutes);
    DriverApplication.loginInfo = info;
  }

  public void saveLogin(SharedPreferences prefs, LoginInfo info, String callsign, String password)
  {
    applyLogin(prefs, info, callsign, password);
  }

  public void saveLoginInfo(SharedPreferences prefs, LoginInfo info, String callsign, String password)
  {
    applyLogin(prefs, info, callsign, password);
  }

  /** A failed log-in is reported when no answer came at all (connection or server trouble). */
  public boolean shouldReportError()
  {
    RequestState state = this.lastState;
    return state != null && !state.isLoaded;
  }

  /** The position and the mobile cells at the time of the failure. */
  public String getReportData()
  {
    return LocationQuery.currentLocationQuery() + CellInfoCollector.describeCells(this.context);
  }

  public void reportError(String callsign, RequestState state, LoginInfo info, String data)
  {
    new DriverHelper<Void>(this.context, Void.class).submit("ReportError", p("l", callsign) + p("code", state.retryCount)
        + p("error", state.url) + p("m", info == null ? null : info.message) + (data == null ? "" : data), null, false);
  }

  // Server address and session

  public static String getBaseUrl()
  {
    String[] servers = getServerList();
    return servers[serverIndex % servers.length];
  }

  public static String getServerUrl()
  {
    return getBaseUrl();
  }

  /** The setting: preference "server_url" of the app's "Preferences", or null when it is not set. */
  private static String getServerSetting()
  {
    Context context = DriverApplication.getAppContext();
    String url = context == null ? null : context.getSharedPreferences("Preferences", 0).getString(SERVER_URL_KEY, null);
    return TextUtils.isEmpty(url) ? null : url;
  }

  /**
   * The setting when present, else the developer's choice of the beta list, else the production
   * list.
   */
  static String[] getServerList()
  {
    String url = getServerSetting();
    if (url != null) {
      return new String[] { url };
    }
    Context context = DriverApplication.getAppContext();
    SharedPreferences prefs = context == null ? null : context.getSharedPreferences("Preferences", 0);
    if (prefs != null && prefs.getBoolean("is_developer", false)) {
      int index = prefs.getInt("current_developer_service", 0);
      return new String[] { betaServerUrls[Math.max(0, Math.min(index, betaServerUrls.length - 1))] };
    }
    return serverUrls;
  }

  /**
   * The update server's URL with the scheme, host and port of the "server_url" setting when it is
   * set; e.g. https://updates.example/Services/Driver.svc/UpdateInfo becomes
   * http://127.0.0.1:8765/Services/Driver.svc/UpdateInfo.
   */
  public static String getUpdateUrl(String url)
  {
    String setting = getServerSetting();
    if (setting == null) {
      return url;
    }
    try {
      URL server = new URL(setting);
      return new URL(server.getProtocol(), server.getHost(), server.getPort(), new URL(url).getFile()).toString();
    } catch (Throwable e) {
      return url;
    }
  }

  public static String getToken()
  {
    String token = sessionToken;
    if (token == null) {
      Context context = DriverApplication.getAppContext();
      token = context == null ? "" : context.getSharedPreferences("Preferences", 0).getString("token", "");
    }
    return token;
  }

  public static String getSessionToken()
  {
    return getToken();
  }

  /** Server time in ms (the device clock until the first server sync). */
  public static long currentTime()
  {
    long time = TrackingStore.getServerTime();
    return time != 0L ? time : System.currentTimeMillis();
  }

  public static String getCallsign(Context context)
  {
    return context.getSharedPreferences("Preferences", 0).getString("callsign", "");
  }

  /** The key under which the track of an order is stored: the callsign. */
  public static String getStorage(Context context)
  {
    return getCallsign(context);
  }

  /** Reports a push message's status (Delivered, Expired...) without waiting for the answer. */
  public static void notifyStatus(Context context, String messageId, String data, String status)
  {
    new DriverHelper<ResultMessage>(context, ResultMessage.class).sendMessageStatus(messageId, data, status);
  }

  // Transport

  static String p(String name, Object value)
  {
    return value == null ? "" : "&" + name + "=" + Uri.encode(String.valueOf(value));
  }

  /** The location query of the given fix (none without one) and the mobile cells. */
  private String location(Location location)
  {
    return LocationQuery.describeLocation(location, true) + CellInfoCollector.describeCells(this.context);
  }

  private String location()
  {
    return location(DriverApplication.lastLocation);
  }

  private CacheEntry download(String url, byte[] body, boolean json)
  {
    CacheEntry entry = new CacheEntry();
    DownloadTask task = new DownloadTask(entry, url, null, null, body, json);
    this.task = task;
    if (this.cancelled) {
      task.completed = true;
    }
    task.run();
    this.task = null;
    return entry;
  }

  /**
   * Runs the request on this thread. A log-in tries each server of the list in turn until one
   * answers (reporting the attempts to onProgress); any other request that finds its session
   * refused (401) logs in again with the stored callsign and password and is repeated once.
   */
  private CacheEntry load(final String method, String query, byte[] body, boolean json)
  {
    boolean login = "Login".equals(method);
    String[] servers = login ? getServerList() : new String[] { getBaseUrl() };
    final int count = servers.length;
    CacheEntry entry = null;
    for (int i = 0; i < count && !this.cancelled; i++) {
      final int index = (serverIndex + i) % count;
      if (this.reportProgress) {
        final int segment = i;
        UiThread.post(new Runnable()
        {
          public void run()
          {
            if (!DriverHelper.this.cancelled) {
              onProgress(segment, count, 8);
            }
          }
        });
      }
      entry = download(servers[index] + method + "?t=" + Uri.encode(getToken()) + query, body, json);
      RequestState state = entry.state;
      if (state.isLoaded || state.isError || state.isCancelled) {
        if (count > 1) {
          serverIndex = index;
        }
        break;
      }
    }
    if (entry == null) {
      entry = new CacheEntry();
    }
    if ("Logout".equals(method)) {
      // The session ends here whatever the answer; the state poll stops without a token.
      sessionToken = "";
      getSettings().edit().remove("token").commit();
    } else if (!login && entry.state.isError && !this.cancelled && new LoginHandler(this).login()) {
      entry = download(getBaseUrl() + method + "?t=" + Uri.encode(getToken()) + query, body, json);
    }
    return entry;
  }

  private T parse(CacheEntry entry)
  {
    RequestState state = entry.state;
    T result = null;
    if (state.isLoaded) {
      String text = entry.payload == null ? "" : new String(entry.payload, java.nio.charset.StandardCharsets.UTF_8);
      state.message = text;
      try {
        if (this.resultClass == String.class && !text.trim().startsWith("\"")) {
          result = this.resultClass.cast(text);
        } else if (this.resultClass != null && this.resultClass != Void.class && this.resultClass != CacheEntry.class) {
          result = gson.fromJson(text, this.resultClass);
        }
      } catch (Throwable e) {
        // An answer that is not the expected JSON counts as a server fault.
        state.isLoaded = false;
        state.isCancelled = true;
        state.url = e.getMessage();
      }
    }
    state.success = state.isLoaded;
    state.serverFault = state.isCancelled;
    return result;
  }

  /** Sends the request in the background; the answer reaches onResult on the main thread. */
  protected void submit(final String method, final String query, final byte[] body, final boolean json)
  {
    this.cancelled = false;
    executor.execute(new Runnable()
    {
      public void run()
      {
        final CacheEntry entry = load(method, query, body, json);
        final T result = parse(entry);
        DriverHelper.this.lastState = entry.state;
        UiThread.post(new Runnable()
        {
          public void run()
          {
            if (!DriverHelper.this.cancelled) {
              onResult(result, entry.state);
            }
          }
        });
      }
    });
  }

  private void get(String method, String query)
  {
    submit(method, query, null, false);
  }

  /**
   * Synchronous request exactly as given: base + method + "?" + query (the caller adds every
   * parameter). For worker threads.
   */
  public CacheEntry request(String base, String method, String query, byte[] body, boolean json)
  {
    CacheEntry entry = download(base + method + "?" + query, body, json);
    entry.state.success = entry.state.isLoaded;
    entry.state.serverFault = entry.state.isCancelled;
    return entry;
  }

  /** The "r" parameter of a request built by hand: the session token. */
  public String encode(LocationQuery.Timestamp timestamp)
  {
    return Uri.encode(getToken());
  }

  /** Synchronous download of a photo review image (or its preview) by its guid. */
  public CacheEntry getFile(String guid)
  {
    return request(getBaseUrl(), "GetPhotoReview", "r=" + encode(LocationQuery.createTimestamp()) + "&t=" + currentTime()
        + "&guid=" + Uri.encode(guid) + "&0", null, false);
  }

  /** Synchronous upload of one photo review packet; null when it failed. */
  public Object send(byte[] body, boolean json)
  {
    CacheEntry entry = load("UploadPhotoReview", "", body, json);
    return entry.state.isLoaded ? entry : null;
  }

  // Log-in and session

  public void login(String callsign, String password, int mode, String city)
  {
    get("Login", p("l", callsign) + p("p", password) + p("mode", mode) + p("city", city)
        + p("lang", Locale.getDefault().getLanguage()) + p("dev", CellUtils.getUdid(this.context)));
  }

  /** Logs in again with the stored callsign and password, in another city. */
  public void requestLogin(int cityId, String lang, String reason)
  {
    SharedPreferences prefs = getSettings();
    get("Login", p("l", prefs.getString("callsign", null)) + p("p", prefs.getString("password", null)) + p("mode", -1)
        + p("city", cityId) + p("reason", reason) + p("lang", lang != null ? lang : Locale.getDefault().getLanguage())
        + p("dev", CellUtils.getUdid(this.context)));
  }

  /** Logs in again with the stored callsign and password, with another language. */
  public void execute(int mode, String lang, String reason)
  {
    SharedPreferences prefs = getSettings();
    get("Login", p("l", prefs.getString("callsign", null)) + p("p", prefs.getString("password", null)) + p("mode", mode)
        + p("lang", lang) + p("reason", reason) + p("dev", CellUtils.getUdid(this.context)));
  }

  public void requestPassword(String login, String type)
  {
    get("RequestPassword", p("l", login) + p("type", type));
  }

  public void requestCities()
  {
    get("RequestCities", "");
  }

  /**
   * The request without its own name, chosen by the answer's class: the zone filter (ResultMessage;
   * null or the chosen zones), the offline map list (MapFileRecord[]) or the log-out (Void).
   */
  public void execute(String... zones)
  {
    if (this.resultClass == ResultMessage.class) {
      get("SetZoneFilter", zones == null ? "" : p("zones", TextUtils.join(",", zones)));
    } else if (this.resultClass == MapFileRecord[].class) {
      get("GetMaps", "");
    } else {
      get("Logout", "");
    }
  }

  /**
   * By the answer's class: the photo reviews of a code (Attachment[]), the removal of a card binding
   * (ResultMessage), or a request given whole by a web page ("Method?a=b").
   */
  public void execute(String request)
  {
    if (this.resultClass == Attachment[].class) {
      get("GetPhotoReviews", p("code", request));
    } else if (this.resultClass == ResultMessage.class) {
      get("DeleteBinding", p("id", request));
    } else {
      int query = request.indexOf('?');
      get(query < 0 ? request : request.substring(0, query), query < 0 ? "" : "&" + request.substring(query + 1));
    }
  }

  // Orders and driving

  public void drive(String id)
  {
    get("Drive", p("id", id) + location());
  }

  public void driveWithPaidWait(String id, int paidWait)
  {
    get("Drive", p("id", id) + p("paidwait", paidWait) + location());
  }

  public void requestPaidWait(String id)
  {
    get("RequestPaidWait", p("id", id));
  }

  public void setPaidWait(String id, int wait, int carId, int work, int paid)
  {
    get("SetPaidWait", p("id", id) + p("wait", wait) + p("car", carId) + p("work", work) + p("paid", paid));
  }

  public void requestCall(String phone, boolean confirm)
  {
    get("CallClient", p("phone", phone) + p("confirm", confirm ? 1 : 0));
  }

  public void requestClientCall(String id, boolean confirm)
  {
    get("CallClient", p("id", id) + p("confirm", confirm ? 1 : 0));
  }

  public void sendMessage(String id, boolean confirm)
  {
    requestClientCall(id, confirm);
  }

  public void requestCallback(String id)
  {
    get("RequestCallback", p("id", id));
  }

  public void acceptOrder(String id, String minutes)
  {
    get("AcceptOrder", p("id", id) + p("time", minutes) + location());
  }

  public void sendRequest(String id)
  {
    get("SendRequest", p("id", id));
  }

  public void declineOrder(String id)
  {
    get("DeclineOrder", p("id", id));
  }

  public void startOrder(String id)
  {
    get("StartOrder", p("id", id));
  }

  public void startWait(String id)
  {
    get("StartWait", p("id", id));
  }

  public void arrive(String id, boolean ignoredWarning)
  {
    get("Arrive", p("id", id) + p("ignore", ignoredWarning ? 1 : 0) + location());
  }

  public void pauseOrder()
  {
    get("PauseOrder", "");
  }

  public void load(long id)
  {
    get("GetOrder", p("id", id));
  }

  public void requestOrders(String zone)
  {
    get("RequestOrders", p("zone", zone));
  }

  public void loadOrders(String zone, Location location, boolean all)
  {
    get("LoadOrders", p("zone", zone) + p("all", all ? 1 : 0) + location(location));
  }

  public void loadOrderPoints(String id)
  {
    get("LoadOrderPoints", p("id", id));
  }

  public void changeRoute(String id, String route)
  {
    get("ChangeRoute", p("id", id) + p("route", route));
  }

  public void sendDelay(String id, String minutes)
  {
    get("SendDelay", p("id", id) + p("delay", minutes));
  }

  public void requestAddPrices(String id)
  {
    get("RequestAddPrices", p("id", id));
  }

  public void sendAddPrices(String id, int wait, int length, int luggage, int time)
  {
    get("SendAddPrices", p("id", id) + p("wait", wait) + p("length", length) + p("luggage", luggage) + p("time", time));
  }

  /** The cancel reasons of an order. */
  public void fetch(String id)
  {
    get("GetCancelReasons", p("id", id));
  }

  /** Cancels an order with a reason and an optional comment. */
  public void send(String id, String reason, String comment)
  {
    get("CancelOrder", p("id", id) + p("reason", reason) + p("comment", comment));
  }

  public void requestOrderParams(String id)
  {
    get("RequestOrderParams", p("id", id));
  }

  public void sendOrderParams(String id, String urban, String interurban, String length, String time)
  {
    get("SendOrderParams", p("id", id) + p("urban", urban) + p("interurban", interurban) + p("length", length) + p("time", time));
  }

  public void updateOrder(String id, int urban, int length, int interurban, int time)
  {
    get("UpdateOrder", p("id", id) + p("urban", urban) + p("length", length) + p("interurban", interurban) + p("time", time));
  }

  public void requestFinalPrice()
  {
    get("RequestFinalPrice", p("id", TrackingStore.orderId));
  }

  public void completeOrder(String id, String price, boolean ignoredWarning)
  {
    get("CompleteOrder", p("id", id) + p("newPrice", price) + p("ignore", ignoredWarning ? 1 : 0) + location());
  }

  /** The taximeter completion, with the parameters of TrackingStore.buildRequestParams. */
  public void completeTaximeterOrder(String id, String price, float urban, float iurban, long idle)
  {
    get("CompleteOrder", p("newPrice", price) + p("order", id) + p("urban", urban) + p("iurban", iurban) + p("idle", idle) + location());
  }

  public void setTaximeterPrices(String id, float urban, float iurban, int idle)
  {
    getTaxPrices(id, urban, iurban, idle);
  }

  public void getTaxPrices(String id, float urban, float iurban, long idle)
  {
    get("GetTaxPrices", p("id", id) + p("urban", urban) + p("iurban", iurban) + p("idle", idle));
  }

  public void sendTrack(String json)
  {
    submit("SendTrack", "", json.getBytes(java.nio.charset.StandardCharsets.UTF_8), true);
  }

  public void findAddresses(Location location)
  {
    get("FindAddresses", location(location));
  }

  public void searchAddresses(String text, long cityId)
  {
    get("SearchAddresses", p("q", text) + p("city", cityId));
  }

  public void geocodeHouse(String streetId, String house, String city)
  {
    get("GeocodeHouse", p("street", streetId) + p("house", house) + p("city", city));
  }

  // Shift, status and zones

  /** The state poll (DriverService). */
  public void requestState()
  {
    get("GetState", location());
  }

  public void sendLocation(Location location)
  {
    get("SendLocation", location(location));
  }

  /** The fixes kept while offline, a JSON array of LocationReport. */
  public void sendLocations(String json)
  {
    submit("SendLocations", "", json.getBytes(java.nio.charset.StandardCharsets.UTF_8), true);
  }

  public void registerPush(String pushToken)
  {
    get("RegisterPush", p("token", pushToken));
  }

  public void startShift(Location location)
  {
    get("StartShift", location(location));
  }

  public void stopWork()
  {
    get("StopWork", "");
  }

  public void enableAutoAssign()
  {
    get("SetAutoAssign", p("on", 1));
  }

  public void disableAutoAssign()
  {
    get("SetAutoAssign", p("on", 0));
  }

  public void setPanicMode(int mode)
  {
    get("SetPanicMode", p("mode", mode));
  }

  public void sendAlarm(int mode)
  {
    get("SendAlarm", p("mode", mode) + location());
  }

  public void loadAlarm(String alarmId)
  {
    get("LoadAlarm", p("id", alarmId));
  }

  public void notifyPreAlarm()
  {
    get("NotifyPreAlarm", location());
  }

  public void changeZone(String zone)
  {
    get("ChangeZone", p("zone", zone));
  }

  public void leaveHome(String zone)
  {
    get("LeaveHome", p("zone", zone));
  }

  public void loadZones()
  {
    get("LoadZones", "");
  }

  public void loadSubzones(String zone)
  {
    get("LoadSubzones", p("zone", zone));
  }

  /** The zone filter. */
  public void start()
  {
    get("GetZoneFilter", "");
  }

  /** The tariffs. */
  public void load()
  {
    get("GetTariffs", "");
  }

  public void loadAutos()
  {
    get("LoadAutos", "");
  }

  public void changeAuto(String id)
  {
    get("ChangeAuto", p("id", id));
  }

  public void loadShifts()
  {
    get("LoadShifts", "");
  }

  public void buyShift(String id)
  {
    get("BuyShift", p("id", id));
  }

  // Account

  public void requestProfile()
  {
    get("RequestProfile", "");
  }

  public void requestRating()
  {
    get("RequestRating", "");
  }

  public void saveEmail(String email)
  {
    get("SaveEmail", p("email", email));
  }

  public void savePhone(String phone)
  {
    get("SavePhone", p("phone", phone));
  }

  public void requestBindings()
  {
    get("RequestBindings", "");
  }

  public void addFunds(String sum, String bindingId, String requestId)
  {
    get("AddFunds", p("sum", sum) + p("binding", bindingId) + p("request", requestId));
  }

  public void transferMoney(String recipient, String orderId, String sum)
  {
    get("TransferMoney", p("to", recipient) + p("id", orderId) + p("sum", sum));
  }

  public void deletePhotoReview(String guid)
  {
    get("DeletePhotoReview", p("guid", guid));
  }

  // Messages and chat

  public void requestAdmMessages()
  {
    get("RequestAdmMessages", "");
  }

  public void requestAdmSurveys()
  {
    get("RequestAdmSurveys", "");
  }

  public void requestAdmMessage(String id)
  {
    get("RequestAdmMessage", p("id", id));
  }

  public void sendMessageStatus(String messageId, String data, String status)
  {
    get("SendMessageStatus", p("id", messageId) + p("data", data) + p("status", status));
  }

  public void loadChatChannels()
  {
    get("LoadChatChannels", "");
  }

  public void loadChatMessages(String chatId, int lastId)
  {
    get("LoadChatMessages", p("chat", chatId) + p("last", lastId));
  }

  public void sendChatMessage(String text, String reply, String chatId, String lat, String lon)
  {
    get("SendChatMessage", p("text", text) + p("reply", reply) + p("chat", chatId) + p("lat", lat) + p("lon", lon));
  }

  public void sendClientRating(String id, int rating, String reasons, String comment)
  {
    get("SendClientRating", p("id", id) + p("rating", rating) + p("reasons", reasons) + p("comment", comment));
  }

  /**
   * Logs in again in the background after the server refused the session: the stored callsign and
   * password get a new token, and ApplyLogin applies the answer on the main thread.
   */
  static class LoginHandler
  {
    final DriverHelper<?> helper;

    LoginHandler(DriverHelper<?> helper)
    {
      this.helper = helper;
    }

    /** Runs on the worker thread; true when a new token was obtained. */
    boolean login()
    {
      SharedPreferences prefs = this.helper.getSettings();
      String callsign = prefs.getString("callsign", null);
      String password = prefs.getString("password", null);
      if (TextUtils.isEmpty(callsign) || TextUtils.isEmpty(password)) {
        return false;
      }
      DriverHelper<LoginInfo> request = new DriverHelper<LoginInfo>(this.helper.context, LoginInfo.class);
      CacheEntry entry = request.load("Login", p("l", callsign) + p("p", password) + p("mode", -1)
          + p("lang", Locale.getDefault().getLanguage()) + p("dev", CellUtils.getUdid(this.helper.context)), null, false);
      LoginInfo info = request.parse(entry);
      if (info == null || info.status <= 0 || TextUtils.isEmpty(info.text)) {
        return false;
      }
      sessionToken = info.text;
      UiThread.post(new ApplyLogin(this, info, prefs));
      return true;
    }

    static class ApplyLogin
      implements Runnable
    {
      final DriverHelper.LoginHandler handler;
      final LoginInfo info;
      final SharedPreferences preferences;
      
      ApplyLogin(DriverHelper.LoginHandler handler, LoginInfo info, SharedPreferences preferences)
      {
        this.handler = handler;
        this.info = info;
        this.preferences = preferences;
      }
      
      @Override
      public void run()
      {
        // Type 2 wipes all stored preferences; any other type only resets tracking state. Either reset
        // happens before the login is applied.
        if (this.info.status == 2)
        {
          DriverApplication.clearPreferences(this.preferences);
        }
        else
        {
          TrackingStore.resetState(this.preferences);
        }
        this.handler.helper.applyLogin(this.preferences, this.info, null, null);
        // The controller is held by reference and may already be gone, in which case the log-in is
        // not applied to it.
        AppController controller = this.handler.helper.controllerRef.get();
        if (controller != null) {
          controller.applyRelogin(this.info);
        }
      }
    }
  }
}
