/*
 * Reads connection settings from a parameter file, opens a USB serial, MQTT or WiFi link through
 * the shared ServerManager channel, and sends payment, bill-sync, cancel and message requests over
 * it. Each request method returns a CompletableFuture that a channel callback completes, usually
 * with a GenericResponse string. Connect, trans and syncBill record state in the single instance:
 * the package name, serial number, running flag and last request, which later calls read. In USB
 * mode a disconnect during a transaction queues USBConHandler, which reconnects, queries the
 * transaction status and completes the caller's original future. In MQTT mode init queues
 * MqttConHandler, which refreshes the token and retries connecting every ten seconds.
 */
package com.pax.nebula.impl;

import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.pax.nebula.bean.GenericResponse;
import com.pax.nebula.bean.ParamBean;
import com.pax.nebula.bean.Parm;
import com.pax.nebula.bean.TransRequest;
import com.pax.nebula.controller.NebulaService;
import com.pax.nebula.exception.ResultCode;
import com.pax.nebula.mqtt.MqttTransferDevice;
import com.pax.nebula.sdk.ECRClient;
import com.pax.nebula.sdk.JsonUtils;
import com.pax.nebula.sdk.NebulaCode;
import com.pax.nebula.sdk.QueryAppData;
import com.pax.nebula.sdk.ReconResponseProcessor;
import com.pax.nebula.sdk.ServerManager;
import com.pax.nebula.sdk.ServerRequest;
import com.pax.nebula.sdk.SyncBillData;
import com.pax.nebula.sdk.listener.OnCancelListener;
import com.pax.nebula.sdk.listener.OnMsgReceiveListener;
import com.pax.nebula.sdk.listener.OnSyncBillListener;
import com.pax.nebula.sdk.transfer.OnConnectListener;
import com.pax.nebula.sdk.transfer.OnDisconnectListener;
import com.pax.nebula.sdk.transfer.TransferDevice;
import com.pax.nebula.util.FileUtils;
import com.pax.nebula.util.GsonUtils;
import com.pax.nebula.util.LogUtil;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Callers reach the single shared instance through getInstance, so every field here is state
 * shared by all callers and by the background handlers.
 */
public class NebulaManager {
    private static final String TAG = NebulaManager.class.getSimpleName();

    /**
     * Most request methods first check getChannel() for null and return an error, because no
     * channel exists until connect has run init.
     */
    private final ServerManager instance;

    /**
     * Written by the connect and disconnect listeners; the public isConnected() does not read it
     * and asks the channel instead.
     */
    private boolean isConnected = false;

    /**
     * Becomes true on a disconnect and false on the next connect, so it marks a link that was lost
     * and has not yet come back.
     */
    private boolean isFirstConnect = false;

    /**
     * Holds the most recent trans request; cancel acts on this one, so a newer trans replaces what
     * cancel targets.
     */
    private ServerRequest request;

    /**
     * Created lazily by getInstance; getInstance has no locking.
     */
    private static NebulaManager manager;

    /**
     * Rebuilt on every connect call for the current comMode, then passed to ServerManager.init.
     */
    private TransferDevice client;

    /**
     * Static, so a value set through setComPort or init is shared no matter which instance is
     * used.
     */
    private static String comPort = "";

    /**
     * Set just before send and cleared by onResponse, onError, a successful cancel, or any cancel
     * error except ERR_NOT_RUNNING; cancel only runs while it is true.
     */
    private boolean isTransRunning = false; // trans call status

    /**
     * Filled by onChooseApp or by a non-blank package name in the trans request; sendMessage and
     * the reconnect status query both address this package.
     */
    private String packName = ""; // Name of the payment app with trans in progress

    /**
     * In connect, 0 builds a USB serial client, 1 an MQTT client and 2 a WiFi client; any other
     * value builds no client.
     */
    private int comMode = 0;// type of communication, usb, mqtt or wifi

    private String EID = "";

    private String SN = "";

    private String APP_ID = "";

    /**
     * Overwritten by each trans (from the request's sn) and each syncBill (from its sn argument).
     */
    private String OPT_SN = "";

    private String host = "";

    private String clientId = "";

    private String username = "";

    private String password = "";

    /**
     * Used only when comMode is 2, for the WiFi client.
     */
    private int port ;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOPT_SN() {
        return OPT_SN;
    }

    public void setOPT_SN(String OPT_SN) {
        this.OPT_SN = OPT_SN;
    }

    public int getComMode() {
        return comMode;
    }

    public void setComMode(int comMode) {
        this.comMode = comMode;
    }

    public String getEID() {
        return EID;
    }

    public void setEID(String EID) {
        this.EID = EID;
    }

    public String getSN() {
        return SN;
    }

    public void setSN(String SN) {
        this.SN = SN;
    }

    public String getAPP_ID() {
        return APP_ID;
    }

    public void setAPP_ID(String APP_ID) {
        this.APP_ID = APP_ID;
    }

    /**
     * Chooses the serial attributes used by the next USB connect: true gives "115200,8,n,1", false
     * gives "9600,8,n,1".
     */
    public void setIsBaseUart(boolean isBaseUart) {
        this.isBaseUart = isBaseUart;
    }

    private NebulaManager() {
        instance = ServerManager.getInstance();
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static NebulaManager getInstance() {
        if (manager == null) {
            manager = new NebulaManager();
        }
        return manager;
    }

    // sdk init, get parameters, start up and reconnect mqtt
    public void init()
    {
        // When the parameter file is missing, init returns at once, so all fields keep their
        // defaults and no MQTT thread starts.
        String filePath = FileUtils.getProOrJarPath();
        if(!FileUtils.isFileExist(filePath))
        {
            return;
        }
        String content = FileUtils.read(filePath);
        LogUtil.d("init()，cloud Param loaded");
        // If parsing yields null, comMode keeps its earlier value and only the comMode check below
        // still runs.
        ParamBean mqttParamBean = JsonUtils.fromJson(content, ParamBean.class);
        if(mqttParamBean != null)
        {
            // Only the fields that the chosen mode needs are copied; for example, in mode 2 the
            // MQTT credentials stay as they were.
            comMode = mqttParamBean.getComMode();
            if(comMode == 0)
            {
                comPort =mqttParamBean.getComPort();
            }else if(comMode == 1)
            {
                host = mqttParamBean.getHost();
                clientId = mqttParamBean.getClientId();
                username = mqttParamBean.getUsername();
                password = mqttParamBean.getPassword();
                APP_ID = mqttParamBean.getAppId();
                SN = mqttParamBean.getSn();
                EID = mqttParamBean.getEid();
            }else if(comMode == 2)
            {
                host = mqttParamBean.getHost();
                port = mqttParamBean.getPort();
            }
        }
        if(comMode == 1) {
            // The exit flag is cleared first because a previous successful MQTT connect sets it to
            // true; without this the new handler would leave its loop at once.
            NebulaManager.getInstance().setExit(false);
            NebulaManager.getInstance().reTodoMqttConn();//if mqtt mode,start up mqtt reconnect thread
        }
    }

    public Future<Boolean> connect() {
        // Yields "" when no port was configured, and the USB builder still receives that value.
        final String port = getSerialCommPort();
        // A CompletableFuture completes only once, so whichever of the listener or the init result
        // comes first decides the value; a later disconnect after a connect does not change it.
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        int retInitCode = 0;
        if (comMode == 0) {
            // The connect timeout here is 20000 ms normally and 800 ms while USBConHandler is
            // retrying, so each reconnect attempt fails fast.
            client = new ECRClient.USBBuilder(port)
                    .setConnectTimeout(timeoutUsbRecon)
                    .setOnConnectListener(new OnConnectListener() {
                        @Override
                        public void onConnect() {
                            LogUtil.d("setOnConnectListener");
                            // The connect listener installs the message listener before completing
                            // the future, so messages are forwarded as soon as a caller sees true.
                            isConnected = true;
                            if (isFirstConnect)
                            {
                                isFirstConnect = false;
                            }
                            receiveMessage();
                            future.complete(true);
                        }
                    })
                    .setAttr(isBaseUart ? "115200,8,n,1" : "9600,8,n,1")
                    .setOnDisconnectListener(new OnDisconnectListener() {
                        @Override
                        public void onDisconnect() {
                            LogUtil.d("setOnDisconnectListener");
                            isConnected = false;
                            if (!isFirstConnect)
                            {
                                isFirstConnect = true;
                            }
                            // This false result only reaches the caller if the disconnect arrives
                            // before any connect.
                            future.complete(false);
                        }
                    })
                    .build();
            retInitCode = instance.init(client);
        } else if(comMode == 1) {
            // The username is passed both as the MQTT username and as the app key.
            client = new MqttTransferDevice.MqttBuilder()
                    .setServerUri(getHost())
                    .setClientId(getClientId())
                    .setUsername(getUsername())
                    .setPassword(getPassword())
                    .setAppKey(getUsername())
                    .setConnectListener(new OnConnectListener() {
                        @Override
                        public void onConnect() {
                            LogUtil.d("setOnConnectListener");
                            isConnected = true;
                            if (isFirstConnect)
                            {
                                isFirstConnect = false;
                            }
                            receiveMessage();
                            future.complete(true);
                        }
                    })
                    .setDisconnectListener(new OnDisconnectListener() {
                        @Override
                        public void onDisconnect() {
                            LogUtil.d("setOnDisconnectListener");
                            isConnected = false;
                            if (!isFirstConnect)
                            {
                                isFirstConnect = true;
                            }
                            future.complete(false);
                        }
                    })
                    .build();
            // MQTT mode also passes APP_ID to init, which the other two modes do not.
            retInitCode = instance.init(NebulaManager.getInstance().APP_ID,client);
        } else if(comMode == 2) {
            // WiFi mode uses host and port from init or the setters and has no connect timeout
            // setting.
            client = new ECRClient.WiFiBuilder(getHost(), getPort())
                    .setOnConnectListener(new OnConnectListener() {
                        @Override
                        public void onConnect() {
                            LogUtil.d("setOnConnectListener");
                            isConnected = true;
                            if (isFirstConnect)
                            {
                                isFirstConnect = false;
                            }
                            receiveMessage();
                            future.complete(true);
                        }
                    })
                    .setOnDisconnectListener(new OnDisconnectListener() {
                        @Override
                        public void onDisconnect() {
                            LogUtil.d("setOnDisconnectListener");
                            isConnected = false;
                            if (!isFirstConnect)
                            {
                                isFirstConnect = true;
                            }
                            future.complete(false);
                        }
                    })
                    .build();
            retInitCode = instance.init(client);
        }
        // A zero init result starts the channel thread, and a listener completes the future later.
        // -12 completes it with true at once without starting the thread. Any other code completes
        // it with false.
        if(retInitCode == NebulaCode.SUCCESS) {
            instance.getChannel().start();//start up thread connecting
        } else if(retInitCode == NebulaCode.ERR_CONNECTED)
        {
            future.complete(true);
        } else {
            future.complete(false);
        }
        return future;
    }

    /**
     * Checks the channel, parses the request, cleans up amounts, builds a channel request whose
     * callback completes the returned future, then sends it.
     */
    public Future<String> trans(String json) {
        CompletableFuture<String> transFuture = new CompletableFuture<>();
        if (instance.getChannel() == null) {
            transFuture.complete(generateErrorResponse(ResultCode.ERROR_CODE, "Please connect device first"));
            return transFuture;
        }
        TransRequest transRequest;
        String data;
        try {
            // Only a JsonSyntaxException from this step is turned into an ERROR_JSON_STR_EX
            // response; getTransData re-serializes just the request's parm object as the data
            // string.
            transRequest = GsonUtils.fromJson(json, TransRequest.class);
            data = getTransData(transRequest);
        } catch (JsonSyntaxException e) {
            transFuture.complete(generateErrorResponse(ResultCode.ERROR_JSON_STR_EX, "Invalid JSON"));
            return transFuture;
        }
        String type = getTransType(transRequest);
        //If it's AMOUNT or TIPAMOUNT  less than 0, switch it to 0
        if ("com.pax.payment.Sale".equals(type) || "com.pax.payment.OfflineSale".equals(type) ||
                "com.pax.payment.PreAuth".equals(type) || "com.pax.payment.Refund".equals(type) ||
                "com.pax.payment.Adjust".equals(type)) {
            Parm parm = null;
            try {
                parm = GsonUtils.fromJson(data, Parm.class);
            }
            catch (Exception ex) {
                // If the parm data cannot be parsed, it is replaced by a zero-amount, zero-tip USD
                // Parm rather than rejected.
                parm = new Parm(0, 0, "USD", 0);
                data = GsonUtils.toJson(parm);
            }
            if(parm != null) {
                // For example, amount 500 with tip -1 fails this check and the whole parm, amount
                // included, becomes Parm(0, 0, "USD", 0).
                if (parm.getAmount() < 0 || parm.getTipAmount() < 0) {
                    parm = new Parm(0, 0, "USD", 0);
                    data = GsonUtils.toJson(parm);
                }
            }
            else
            {
                parm = new Parm(0, 0, "USD", 0);
                data = GsonUtils.toJson(parm);
            }
        }
        request = instance.getChannel().createRequest(type, data, String.class, new ServerRequest.Callback<String>() {

            @Override
            public String onChooseApp(List<QueryAppData> appDataList) {
                LogUtil.d("onChooseApp <--" + appDataList.toString());
                /**
                 * process on your own that ro choose which application is fit for payment when multi-application is installed
                 * return an existing package name of application
                 */
                String packageName = HttpClient.getInstance().sendRequest(appDataList);
                // The package chosen through HttpClient is kept so that later sendMessage calls
                // and reconnect queries go to the same app.
                packName = packageName;
                return packageName;
            }

            @Override
            public void onResponse(String response) {
                LogUtil.d("onResponse <-- " + response);
                String result = generateResponse(response);
                isTransRunning = false;
                transFuture.complete(result);
            }

            @Override
            public void onError(int code, String message) {
                LogUtil.d("onError <-- " + code + " -- " + message);
                isTransRunning = false;
                // Reconnect is tried only for USB mode, when no reconnect is already running, when
                // the error is ERR_DISCONNECT with message "Device disconnect" in any case, and
                // when the processor reports a function number of at least 2.
                if (usbReConnecting == false && comMode == 0 && code == NebulaCode.ERR_DISCONNECT && "Device disconnect".equalsIgnoreCase(message) && (ReconResponseProcessor.getInstance().getFuncNum() >= 2)) {
                    //The transaction encountered an error due to a device disconnection and requires reconnection to continue.
                    transFutureTemp = transFuture;
                    //connect
                    isUsbExit = false;
                    usbReConnecting = true;
                    LogUtil.d("USBConHandler-------->reconnect 0");
                    //Start thread for query
                    JsonObject json = new JsonObject();
                    // The status query data is a JSON object carrying the processor's UUID, so the
                    // device can look up the interrupted transaction.
                    json.addProperty("yuzhizhe_is_reconnect_check", ReconResponseProcessor.getInstance().getUUID());
                    reconQueryJsonStr = json.toString();
                    // The scheduler only waits 1100 ms and then hands USBConHandler to the
                    // single-thread executor, so it runs after any task already queued there, such
                    // as MqttConHandler.
                    scheduler.schedule(() -> executorService.submit(new USBConHandler()), 1100, TimeUnit.MILLISECONDS);
                } else {
                    // Every other error finishes the transaction with a GenericResponse carrying
                    // the device's code and message.
                    transFuture.complete(generateErrorResponse(code, message));
                }
            }
        });
        // The serial number is read from the request after the request is built and before it is
        // sent; a null request gives null.
        OPT_SN = getTransSN(transRequest);
        // A non-blank package name in the request bypasses app choice: it is trimmed, stored in
        // packName and set on the request.
        if (transRequest != null && transRequest.getPackageName() != null && !transRequest.getPackageName().trim().isEmpty()) {
            packName = transRequest.getPackageName().trim();
            request.setPaymentRequestPkgName(packName);
        }
        // The running flag is set before send so that a cancel issued right after trans finds the
        // request active.
        isTransRunning = true;
        request.send();
        LogUtil.d("trans  send ..... ");
        return transFuture;
    }
    /**
     * A null request, such as one parsed from empty input, gives null data and a null type instead
     * of throwing.
     */
    private String getTransData(TransRequest transRequest) {
        if (transRequest == null) return null;
        return GsonUtils.toJson(transRequest.getParm());
    }

    private String getTransType(TransRequest transRequest) {
        if (transRequest == null) return null;
        return transRequest.getCATEGORY();
    }

    private String getTransSN(TransRequest transRequest) {
        if (transRequest == null) return null;
        return transRequest.getSn();
    }


    /**
     * Wraps the device's raw JSON as the response field of a GenericResponse with SUCCESS_CODE and
     * a fixed message.
     */
    public String generateResponse(String responseJson) {
        LogUtil.d("response  <--" + responseJson);
        GenericResponse response = new GenericResponse();
        response.setMessage("createRequest success");
        response.setResponse(responseJson);
        response.setResultCode(ResultCode.SUCCESS_CODE);
        return  response.toString();
    }

    /**
     * A null error message is replaced by a default text so the response always carries a message.
     */
    private String generateErrorResponse(int code, String error) {
        LogUtil.d("receiveMessage <-- " + error);
        GenericResponse response = new GenericResponse();
        if (error == null) {
            error = "ERROR: Invalid Params received.";
        }
        response.setMessage(error);
        response.setResultCode(code);
        return  response.toString();
    }


    /**
     * Unlike trans, the future's value is a plain string: "success", the device's error message,
     * or the not-connected text, with no GenericResponse wrapper.
     */
    public Future<String> syncBill(List<SyncBillData> list, String currencyCode, String sn) {
        CompletableFuture<String> future = new CompletableFuture<>();
        if (instance.getChannel() == null) {
            future.complete("Please connect device first");
            return future;
        }
        OPT_SN = sn;
        instance.getChannel().sendBill(list, currencyCode,new OnSyncBillListener() {
            @Override
            public void onSync() {
                LogUtil.d("syncBill --> onSync");
                future.complete("success");
            }

            @Override
            public void onError(int code, @Nullable String message) {
                // The error code is dropped and only the message is returned, which may be null.
                future.complete(message);
            }
        });
        return future;
    }

    /**
     * With no running request the future completes at once with ERROR_CANCEL_TRANS; otherwise the
     * device's cancel callback completes it.
     */
    public Future<String> cancel() {
        LogUtil.d("cancel  ..... ");
        CompletableFuture<String> futureCancel = new CompletableFuture<>();
        if  (request != null && isTransRunning == true) {
            request.cancel(new OnCancelListener() {
                @Override
                public void onCancel(boolean success) {
                    if (success) {
                        // Only a confirmed cancel clears the running flag and returns
                        // SUCCESS_CODE.
                        isTransRunning = false;
                        GenericResponse response = new GenericResponse();
                        response.setMessage("cancel success");
                        response.setResultCode(ResultCode.SUCCESS_CODE);
                        futureCancel.complete(response.toString());
                    }
                    else
                    {
                        // A refused cancel leaves isTransRunning true, so the transaction is still
                        // treated as running and can be cancelled again.
                        futureCancel.complete(generateErrorResponse(ResultCode.ERROR_CANCEL_TRANS, "cancel error"));
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if(code != NebulaCode.ERR_NOT_RUNNING) { // on -4 the transaction stays marked as running
                        isTransRunning = false;
                    }
                    futureCancel.complete(generateErrorResponse(code, message));
                }
            });
        }else{
            futureCancel.complete(generateErrorResponse(ResultCode.ERROR_CANCEL_TRANS, "cancel error"));
        }
        return futureCancel;
    }

    public void sendMessage(String message) {
        // With no channel or no known target package the message is dropped without any error.
        if (instance.getChannel() == null || packName == null || packName.isEmpty()) {
            return;
        }
        instance.getChannel().sendMessage(packName, message);
        LogUtil.d("sendMessage  ..... ");
    }

    public void receiveMessage() {
        // Existing listeners are removed first, so each reconnect leaves exactly one forwarding
        // listener rather than a growing set.
        instance.getChannel().clearMessageListeners();
        // set message listener
        OnMsgReceiveListener listener = new OnMsgReceiveListener() {
            @Override
            public void onReceive(String packageName, String message) {
                LogUtil.d("receiveMessage onReceive  <--" + packageName + "--" + message);
                // Every incoming message is passed on to HttpClient together with the sending
                // package name.
                HttpClient.getInstance().sendRequest(packageName,message);
            }
        };
        instance.getChannel().addMessageListener(listener);
        LogUtil.d("receiveMessage add  ..... ");
    }

    public boolean isConnected() {
        boolean retConnected = false;
        if(instance.getChannel() != null)
        {
            // Asks the channel itself, so the answer follows the live link rather than the
            // isConnected field.
            retConnected = instance.getChannel().isConnected();
        }
        return retConnected;
    }

    public void transReqTimeout()
    {
        if(instance.getChannel() != null)
        {
            // Does nothing when no channel exists.
            instance.getChannel().transTimeout();
        }
    }

    public String disConnect() {
        // Resets the ServerManager and always reports "success", whatever the reset did.
        instance.reset();
        return "success";
    }

    private String getSerialCommPort() {
        // A null or empty comPort gives "", so the caller never receives null.
        if (comPort != null && !comPort.isEmpty())//from mqtt para
        {
            return comPort;
        }
        return "";
    }

    public void setComPort(String comPortValue)
    {
        comPort = comPortValue;
    }

    //Start the reconnect thread
    public void reTodoMqttConn()
    {
        // Queues MqttConHandler on the single-thread executor; it runs once the tasks queued
        // before it have finished.
        executorService.submit(new MqttConHandler());//connected successfully and exit while
    }

    /**
     * One thread, used only to delay the USB reconnect task.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * One thread runs both the MQTT and USB handlers in turn, so one handler waits until the
     * other's loop has ended.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Read on every USBConHandler cycle; setting it to true ends the loop at the next check.
     */
    private volatile boolean isUsbExit;

    private volatile boolean isBaseUart = false;

    /**
     * Given to the USB builder on each connect: 20000 ms normally, 800 ms while USBConHandler
     * retries, and reset to 20000 on every exit path.
     */
    private volatile int timeoutUsbRecon = 20000;

    public void setUsbExit(boolean exit)
    {
        isUsbExit = exit;
    }

    public void setTimeoutUsbRecon(int timeoutUsbRecon) {
        this.timeoutUsbRecon = timeoutUsbRecon;
    }

    public int getTimeoutUsbRecon() {
        return timeoutUsbRecon;
    }

    /**
     * Blocks a second reconnect from starting in trans onError until USBConHandler finishes.
     */
    private volatile boolean usbReConnecting;

    public boolean isUsbReConnecting() {
        return usbReConnecting;
    }

    /**
     * The status query data built in onError; an empty value lets the handler reconnect but never
     * query.
     */
    private String reconQueryJsonStr = "";

    /**
     * The open trans future waiting for the reconnect result; it is set by onError and completed
     * by USBConHandler.
     */
    CompletableFuture<String> transFutureTemp;

    /**
     * Every cycle of at least 1100 ms connects if needed, then queries the interrupted
     * transaction, until a result arrives, three minutes pass, or the exit flag is set.
     */
    class USBConHandler implements Runnable
    {
        @Override
        public void run() {
            long timeout = 180000;
            long startTime = System.currentTimeMillis();
            long interval = 1100;
            timeoutUsbRecon = 800; //driver timeout, unit:ms
            LogUtil.d("log_recon:start reConnection:reconQueryJsonStr=" + reconQueryJsonStr);
            while (!isUsbExit) {
                long cycleStart = System.currentTimeMillis();

                // The three-minute limit is checked only at the top of a cycle, so a query wait of
                // up to 120 s that starts near the limit can run past it.
                if (cycleStart - startTime > timeout) {
                    timeoutUsbRecon = 20000;
                    LogUtil.d("log_recon:USBConHandler - reConnection timeout after 3 minutes");
                    String result = generateErrorResponse(ResultCode.RECONNECT_QUERY_TIMEOUT_CODE, "Reconnection and query timeout");
                    if(transFutureTemp != null)
                    {
                        transFutureTemp.complete(result);
                    }
                    break;
                }

                Boolean retCon = false;
                // An already connected channel is reused; otherwise connect is called again, with
                // the 800 ms driver timeout set above.
                if (instance.getChannel() != null && instance.getChannel().isConnected()) {
                    retCon = true;
                } else {
                    Future<Boolean> usbConnectFuture = connect();
                    try {
                        // Waits with no time limit, relying on connect to complete its future
                        // through a listener or the init result.
                        retCon = usbConnectFuture.get();
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }
                    if (retCon == true) {
                        LogUtil.d("log_recon:reConnection,retCon=true");
                    }
                }
                if (retCon == true && reconQueryJsonStr != null && !reconQueryJsonStr.isEmpty()) {
                    if (isUsbExit) {
                        break;
                    }
                    CompletableFuture<String> queryFuture = new CompletableFuture<>();
                    // A QueryStatus request to the same package as the interrupted transaction.
                    ServerRequest<String> queryReq = instance.getChannel().createRequest("com.pax.payment.QueryStatus" /* type */, reconQueryJsonStr /* data */, String.class, new ServerRequest.Callback<String>() {
                        @Nullable
                        @Override
                        public String onChooseApp(@NotNull List<QueryAppData> list) {
                            // Returns an empty package name when asked to choose an app, since the
                            // target package is set on the request below.
                            return "";
                        }

                        @Override
                        public void onError(int code, @Nullable String message) {
                            if (code == NebulaCode.ERR_RUNNING || code == NebulaCode.ERR_DISCONNECT || code == NebulaCode.ERR_CHECK_NOT_FOUND) {// keep retrying on these errors
                                // An empty string means "try again", because the loop only stops
                                // on a non-empty result.
                                queryFuture.complete("");
                            } else {
                                queryFuture.complete(generateErrorResponse(code, message));
                            }
                        }

                        @Override
                        public void onResponse(@NotNull String s) {
                            queryFuture.complete(generateResponse(s));
                        }
                    });

                    queryReq.setPaymentRequestPkgName(packName);
                    queryReq.send();

                    String queryResult = null;
                    try {
                        // An interrupt or execution failure leaves the result null, so the next
                        // cycle retries; only a timeout makes an error result.
                        queryResult = queryFuture.get(120, TimeUnit.SECONDS);
                    } catch (InterruptedException | ExecutionException e) {
                        LogUtil.d("log_recon:queryTrans:" + reconQueryJsonStr + " Exception");
                    } catch (TimeoutException e) {
                        LogUtil.d("log_recon:queryTrans:" + reconQueryJsonStr + " Timeout");
                        queryResult = generateErrorResponse(ResultCode.RECONNECT_QUERY_ERROR_CODE, "Reconnection and query error");
                    }

                    // Any non-empty result, whether success or an error response, is final and
                    // completes the caller's trans future.
                    if (queryResult != null && !queryResult.isEmpty()) {
                        timeoutUsbRecon = 20000;
                        LogUtil.d("log_recon:queryTrans result:" + queryResult);
                        if (transFutureTemp != null) {
                            transFutureTemp.complete(queryResult);
                        }
                        break;
                    }
                }
                long elapsed = System.currentTimeMillis() - cycleStart;
                // For example, a cycle that took 300 ms sleeps 800 ms, while one that took 2000 ms
                // does not sleep.
                long sleepTime = interval - elapsed;
                if (sleepTime > 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        // An interrupt resets the reconnect state, restores the thread's interrupt
                        // flag and fails the waiting trans with RECONNECT_QUERY_ERROR_CODE.
                        usbReConnecting = false;
                        reconQueryJsonStr = "";
                        Thread.currentThread().interrupt();
                        LogUtil.d("log_recon:USBConHandler - Sleep interrupted, reConnection fail");
                        String result = generateErrorResponse(ResultCode.RECONNECT_QUERY_ERROR_CODE, "Reconnection and query error");
                        timeoutUsbRecon = 20000;
                        if(transFutureTemp != null)
                        {
                            transFutureTemp.complete(result);
                        }
                        break;
                    }
                }
            }
            // Runs after every way out of the loop, so a later disconnect can start a new
            // reconnect with the normal 20000 ms timeout.
            usbReConnecting = false;
            timeoutUsbRecon = 20000;
            reconQueryJsonStr = "";
        }
    }

    /**
     * Cleared by init before MqttConHandler starts and set to true by the handler once a connect
     * succeeds.
     */
    private volatile boolean isExit;

    public void setExit(boolean exit)
    {
        isExit = exit;
    }

    /**
     * Each pass refreshes the token, fetches the MQTT parameters, connects and waits up to 20 s,
     * stopping after the first success and otherwise retrying every 10 s.
     */
    class MqttConHandler implements Runnable
    {
        @Override
        public void run() {
            while(!isExit) {
                //Refresh the token
                boolean successRefresh = false;
                try {
                    // A thrown exception counts as a failed refresh and leads to the 10 s sleep
                    // and another try.
                    successRefresh = NebulaService.refreshMqttToken(null,null);
                }catch(Exception exception){
                    LogUtil.d(TAG + ":MqttConHandler-refreshMqttToken-exception:"+exception);
                }
                // The exit flag is checked after each blocking service call, so a setExit(true)
                // made meanwhile stops the loop before the next step.
                if(isExit)
                {
                    break;
                }
                //If refreshed successfully, and get the MQTT parameter again
                if(successRefresh && comMode==1) {
                    boolean mqttParamSuccess = NebulaService.getMqttParam();
                    if(isExit)
                    {
                        break;
                    }
                    //If refreshed successfully, get the MQTT parameter again, and connect with new parameter
                    if (mqttParamSuccess && comMode==1) {
                        if(isExit)
                        {
                            break;
                        }
                        Future<Boolean> tempConnectFuture = connect();
                        try {
                            // A true result within 20 s ends the loop; false, a timeout or an
                            // exception leaves the flag unset so the next pass tries again.
                            if(tempConnectFuture.get(20, TimeUnit.SECONDS)) {
                                isExit = true;
                            }
                        }catch(InterruptedException | ExecutionException | TimeoutException e){
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    // This sleep also runs after a successful connect, so the executor thread
                    // stays busy for 10 s more before a queued USB handler can start.
                    Thread.sleep(10000);
                }catch(InterruptedException e){
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
}
