/*
 * Serves the REST endpoints that drive a payment terminal through the process-wide NebulaManager
 * singleton, and wraps every outcome in a GenericResponse JSON string. Most handlers follow the
 * same path: reject the call while a USB reconnect is in progress, hand the work to the manager
 * (which returns a Future), block on that Future, and map its result or exception to a result
 * code. Three connection modes share one hex-encoded parameter file at
 * FileUtils.getProOrJarPath(): serial/USB ports (comMode 0), cloud MQTT obtained through binding
 * (comMode 1) and a Wi-Fi host (comMode 2). Binding needs two calls in order: a login that saves
 * tokens, then getMqttParam, which reads those tokens back to fetch broker credentials before
 * connecting. init must run before any handler, because it sets the instance field they all use.
 */
package com.pax.nebula.controller;

import com.google.gson.JsonSyntaxException;
import com.pax.nebula.bean.BindingBean;
import com.pax.nebula.bean.BindingRequest;
import com.pax.nebula.bean.Empty;
import com.pax.nebula.bean.FindComPortResult;
import com.pax.nebula.bean.GenericResponse;
import com.pax.nebula.bean.GetMqttParamRequest;
import com.pax.nebula.bean.ParamBean;
import com.pax.nebula.bean.RefreshMqttTokenReq;
import com.pax.nebula.bean.SyncBillRequest;
import com.pax.nebula.exception.ResultCode;
import com.pax.nebula.impl.HttpClient;
import com.pax.nebula.impl.NebulaManager;
import com.pax.nebula.param.TransResponse;
import com.pax.nebula.util.ConvertUtils;
import com.pax.nebula.util.FileUtils;
import com.pax.nebula.util.GsonUtils;
import com.pax.nebula.util.LogUtil;
import com.pax.nebula.util.OkHttpClientUtil;
import com.pax.nebula.util.SerialUtil;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.net.InetAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * CrossOrigin lets browser pages on other origins call these endpoints, and RestController sends
 * each returned String as the response body.
 */
@CrossOrigin
@RestController
@EnableConfigurationProperties
public class NebulaService implements INebulaRestService {

    /**
     * The manager singleton is assigned in init. Its flags, such as exit, comMode and port, are
     * shared by every request, so one call's configuration changes what later calls see.
     */
    private NebulaManager instance;

    /**
     * Spring injects a proxy for the request that resolves to the current thread's request, so
     * isCallerHost sees the caller of the call in progress.
     */
    @Autowired
    private HttpServletRequest request;

    // Subscription Callback Address
    @Override
    @ApiOperation(value = "", notes = "Subscription Service")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "replyURL", value = "The address where the server replies to the client's data, on the client's own host or this machine", required = true, paramType = "query", example = "localhost:9092/reply")})
    @ApiResponses({
            @ApiResponse(code = 200, message = "subscribe success", response = TransResponse.class),
            @ApiResponse(code = -9, message = "subscribe error")
    })

    public String subscribe(String replyURL) {
        LogUtil.d("replyURL --> " + replyURL);
        // A rejected URL returns before setBaseUrl, so the previously subscribed reply address
        // stays in effect.
        if (!isCallerHost(replyURL)) {
            return generateErrorResponse(ResultCode.ERROR_SUBSCRIBE, "subscribe error");
        }
        // The HttpClient singleton holds a single base URL, so the latest accepted subscription
        // receives the replies for all clients.
        HttpClient.getInstance().setBaseUrl(replyURL);
        return generateResponse("subscribe success");
    }

    // Replies go only to the subscribing client's host or to this machine; a blank URL keeps the local default
    private boolean isCallerHost(String replyURL) {
        if (replyURL == null || replyURL.trim().isEmpty()) {
            return true;
        }
        try {
            // The scheme is prepended to bare inputs such as "localhost:9092/reply" so the parser
            // reads "localhost" as the host instead of treating it as a scheme. Any input starting
            // with "http", including "https", is left as it is.
            String url = replyURL.startsWith("http") ? replyURL : HttpClient.HTTP_PROTO_HEAD_STR + replyURL;
            String host = UriComponentsBuilder.fromUriString(url).build().getHost();
            if (host == null) {
                return false;
            }
            // Resolving the name can block on DNS, and an unknown host throws, which the catch
            // below turns into a rejection.
            InetAddress target = InetAddress.getByName(host);
            InetAddress caller = InetAddress.getByName(request.getRemoteAddr());
            return target.equals(caller) || (target.isLoopbackAddress() && caller.isLoopbackAddress());
        } catch (Exception e) {
            return false;
        }
    }
    // Request transaction data
    @Override
    @ApiOperation(value = "", notes = "Initiate transaction requests")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "json", value = "transaction including: Sale, PreAuth, Adjust, OfflineSale, QueryStatus, Refund, Void, Settlement", required = true, paramType = "body", example = "{\n" +
                    "    \"CATEGORY\":\"com.pax.payment.Sale\",\n" +
                    "    \"parm\":{\n" +
                    "        \"amount\":100,\n" +
                    "        \"tipAmount\":10,\n" +
                    "        \"currencyCode\":\"USD\"\n" +
                    "        }\n" +
                    "}")})

    @ApiResponses({
            @ApiResponse(code = 200, message = "createRequest success", response = TransResponse.class),
            @ApiResponse(code = -1, message = "createRequest error")

    })
    public String createRequest(String json) {
        LogUtil.d("================================START==================================");
        LogUtil.d("createRequest --> " + json);
        // New transactions are refused while the manager is reconnecting USB, so a request cannot
        // start on a link that is being rebuilt.
        if(instance.isUsbReConnecting()){
            return generateErrorResponse(ResultCode.ERROR_USB_RE_CON,"The connection was disconnected during the transaction and is being attempted to reconnect.");
        }
        Future<String> trans = instance.trans(json);
        try {
            // The wait is capped at 300 seconds. On success, the manager's string is returned
            // unchanged and is not wrapped in GenericResponse.
            String ret = trans.get(300, TimeUnit.SECONDS);
            LogUtil.d("================================END==================================");
            return ret;
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return generateErrorResponse(ResultCode.ERROR_CODE, "createRequest error");
        } catch (TimeoutException e) {
            LogUtil.d("================================END=Timeout=300s====================");
            // If the operation is not completed after 300 seconds, it will timeout
            instance.setUsbExit(true);
            instance.transReqTimeout();
            return generateErrorResponse(ResultCode.ERROR_TIMEOUT_TRANS_REQ, "Transaction request timeout");
        }
    }

    @Override
    @ApiOperation(value = "", notes = "Sending messages during transactions")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "packageName", value = "The package name of the payment application", required = true, paramType = "query", example = "com.pax.nebula.demo.payment"),
            @ApiImplicitParam(name = "message", value = "Message content", required = true, paramType = "query", example = "Message")
    })
    @ApiResponses({
            @ApiResponse(code = 200, message = "sendMessage success", response = Empty.class),
    })

    public String sendMessage(String message) {
        LogUtil.d("sendMessage --> " + "--" + message);
        // The message is handed to the manager without waiting, so the reply reports success
        // whatever the manager does with it.
        instance.sendMessage(message);
        return generateResponse("sendMessage success");
    }
    // Call payment application to receive data
    @Override
    @ApiOperation(value = "", notes = "Receive messages from payment applications")
    @ApiResponses({
            @ApiResponse(code = 200, message = "receive success", response = Empty.class),

    })

    public String receiveMessage() {
        LogUtil.d("receiveMessage -->");
        // As with sendMessage, success is reported as soon as the manager call returns.
        instance.receiveMessage();
        return generateResponse("receive success");
    }

    @Override
    public String isConnected() {
        if(instance.isConnected()){
            // generateErrorResponse only builds the envelope, so it is used here with SUCCESS_CODE
            // to report the connected state.
            return generateErrorResponse( ResultCode.SUCCESS_CODE, "connected");
        }
        return generateErrorResponse(ResultCode.DISCONNECTED, "disconnected");
    }

    // Connecting directly is not supported; the port configuration endpoints connect instead
    @Override
    @ApiOperation(value = "", notes = "Before connecting, please set the port number first")
    @ApiResponses({
            @ApiResponse(code = 200, message = "connect success", response = Empty.class),
            @ApiResponse(code = -111, message = "connect error")
    })
    public String connect() {
        // Always returns ERROR_CONNECT. Connections are opened only through the port, binding and
        // Wi-Fi configuration endpoints.
        return generateErrorResponse(ResultCode.ERROR_CONNECT, "connect error");
    }
    //Setting the serial port number for the device
    @ApiOperation(value = "", notes = "set the port number and connect")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "comPort", value = "comPort, for example:COM6", required = true, paramType = "query", example = "COM6"),
    } )
    @ApiResponses({
            @ApiResponse(code = 200, message = "COM config success", response = Empty.class),
            @ApiResponse(code = -112, message = "COM config error")
    })
    @Override
    public String serialPortConfig(String comPort) {
        // The current link is closed before the port changes. The false UART flag marks the
        // device's own serial port, as opposed to the base board's.
        instance.disConnect();
        instance.setIsBaseUart(false);
        return comPortConfig(comPort);
    }

    // Setting the serial port number of the PCB board
    @ApiOperation(value = "", notes = "set the port number and connect")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "comPort", value = "comPort, for example:COM6", required = true, paramType = "query", example = "COM6"),
    } )
    @ApiResponses({
            @ApiResponse(code = 200, message = "COM config success", response = Empty.class),
            @ApiResponse(code = -112, message = "COM config error")
    })
    @Override
    public String baseSerialPortConfig(String comPort) {
        // Same sequence as serialPortConfig, but with the UART flag set to true for the PCB board.
        instance.disConnect();
        instance.setIsBaseUart(true);
        return comPortConfig(comPort);
    }

    @ApiResponses({
            @ApiResponse(code = 200, message = "COM config success", response = Empty.class),
            @ApiResponse(code = -112, message = "COM config error")
    })
    @Override
    public String btPortConfig(String comPort) {
        instance.disConnect();
        // Like baseSerialPortConfig, this disconnects first and sets the UART flag to true before
        // the shared configuration path.
        instance.setIsBaseUart(true);
        return comPortConfig(comPort);
    }
    // Setting up USB mode
    @ApiOperation(value = "", notes = "set the port number and connect")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "comPort", value = "comPort, for example:COM6", required = true, paramType = "query", example = "COM6"),
    } )
    @ApiResponses({
            @ApiResponse(code = 200, message = "COM config success", response = Empty.class),
            @ApiResponse(code = -112, message = "COM config error")
    })
    @Override
    public String usbPortConfig(String comPort) {

        // Only the UART flag is set before the shared configuration path. No disconnect is issued
        // here.
        instance.setIsBaseUart(true);
        return comPortConfig(comPort);
    }

    /**
     * Shared by all port endpoints. It resolves the port, saves it with comMode 0, then blocks on
     * the manager's connect with no time limit.
     */
    private String  comPortConfig(String comPort) {

        LogUtil.d("comPortConfig-comPort=" + comPort);
        if (instance.isUsbReConnecting()) {
            return generateErrorResponse(ResultCode.ERROR_USB_RE_CON, "The connection was disconnected during the transaction and is being attempted to reconnect.");
        }
        // A missing or whitespace-only port, or the literal text "null" in any case (as sent by a
        // client that stringifies a null value), triggers auto-detection.
        if (comPort == null || comPort.trim().isEmpty() || comPort.trim().equalsIgnoreCase("null")) {
            LogUtil.d("comPortConfig-comPort=blank");
            FindComPortResult findComPortRet = SerialUtil.getCommPorts();
            LogUtil.d("comPortConfig-check-Port=" + findComPortRet);
            // Return code 100 marks a successful detection, and getMsg then holds the port name.
            // Any other code is passed to the client together with its message.
            if (findComPortRet.getRetCode() != 100) {
                return generateErrorResponse(findComPortRet.getRetCode(), findComPortRet.getMsg());
            }
            comPort = findComPortRet.getMsg();
        }
        // A trimmed length over 3 accepts names like "COM6" (4 characters) and rejects "COM" (3
        // characters), which falls through to ERROR_COM_PORT_CONFIG. A detected port is checked
        // the same way.
        if (comPort != null && comPort.trim().length() > 3) {
            // The exit flag is raised on the manager before the new port is stored and connect is
            // started, as the binding and Wi-Fi paths also do.
            instance.setExit(true);
            instance.setComPort(comPort.trim());
            String filePath = FileUtils.getProOrJarPath();
            ParamBean paramBean = new ParamBean();
            paramBean.setComMode(0);
            paramBean.setComPort(comPort.trim());
            // Stored as JSON, then its bytes as a hex string. The fresh ParamBean carries only the
            // mode and port, and a failed save returns before any connect attempt.
            if (!FileUtils.save(filePath, ConvertUtils.bytes2HexString(ConvertUtils.string2Bytes((GsonUtils.toJson(paramBean)))))) {
                return generateErrorResponse(ResultCode.ERROR_GETMQTT, "Parameter retrieval error");
            }
            NebulaManager.getInstance().setComMode(0);
            Future<Boolean> connect = instance.connect();
            try {
                // get() has no timeout, so this request waits as long as the manager's connect
                // takes.
                Boolean connected = connect.get();
                if (connected) {
                    return generateResponse("connect success");
                }
                return generateErrorResponse(ResultCode.ERROR_CONNECT, "connect error");
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                return generateErrorResponse(ResultCode.ERROR_CONNECT, "connect error");

            }
        }
        return generateErrorResponse(ResultCode.ERROR_COM_PORT_CONFIG, "COM config error");
    }

    @Override
    @ApiOperation(value = "", notes = "Cancel ongoing transactions")
    @ApiResponses({
            @ApiResponse(code = 200, message = "cancel success", response = Empty.class),
            @ApiResponse(code = -113, message = "cancel error")
    })

    public String cancelTrans() {
        if (instance.isUsbReConnecting()) {
            return generateErrorResponse(ResultCode.ERROR_USB_RE_CON, "The connection was disconnected during the transaction and is being attempted to reconnect.");
        }
        // Cancellation is also refused during a USB reconnect. Otherwise it blocks with no timeout
        // and returns the manager's string unchanged.
        Future<String> cancel = instance.cancel();
        try {
            return cancel.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return generateErrorResponse(ResultCode.ERROR_CANCEL_TRANS, "cancel error");
        }
    }

    /**
     * Always uses SUCCESS_CODE. The message is logged and placed in the envelope that
     * GenericResponse.toString renders.
     */
    public String generateResponse(String message) {
        LogUtil.d("response  <--"+ message);
        GenericResponse response = new GenericResponse();
        response.setMessage(message);
        response.setResultCode(ResultCode.SUCCESS_CODE);
        return response.toString();
    }

    private String generateErrorResponse(int code, String error) {
        LogUtil.d("generateErrorResponse <-- " + error);
        GenericResponse response = new GenericResponse();
        // A null message is replaced with a default text. The code is passed through unchanged, so
        // success codes are possible here too.
        if (error == null) {
            error = "ERROR: Invalid Params received.";
        }
        response.setMessage(error);
        response.setResultCode(code);
        return response.toString();
    }
    //Upload bills
    @Override
    @ApiOperation(value = "", notes = "Initiate synchronized billing")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "json", value = "", required = true, paramType = "body", example = "{\n" +
                    "    \"currencyCode\":\"USD\",\n" +
                    "    \"list\":[{\"name\":\"aaa\",\"number\":111,\"amount\":111},{\"name\":\"aaa\",\"number\":111,\"amount\":111},{\"name\":\"aaa\",\"number\":111,\"amount\":111},{\"name\":\"aaa\",\"number\":111,\"amount\":111}]\n" +
                    "}")})
    @ApiResponses({
            @ApiResponse(code = 200, message = "syncBill success"),
            @ApiResponse(code = -10, message = "syncBill error")
    })

    public String syncBill(String json) {
        SyncBillRequest syncBillRequest;
        try {
            // Any parsing exception is reported as a format error. A null result, such as from an
            // empty body, is caught by the check below.
            syncBillRequest = GsonUtils.fromJson(json, SyncBillRequest.class);
        } catch (Exception e) {
            return generateErrorResponse(ResultCode.ERROR_BILL, "Parameter format error");
        }
        if (syncBillRequest == null) {
            return generateErrorResponse(ResultCode.ERROR_BILL, "syncBill error");
        }
        // The list, currency code and serial number go to the manager. Only an exact "success"
        // string, case included, counts as success.
        Future<String> syncFuture = instance.syncBill(syncBillRequest.getList(), syncBillRequest.getCurrencyCode(), syncBillRequest.getSn());
        try {
            if ("success".equals(syncFuture.get())) {
                return generateResponse("syncBill success");
            }
            return generateErrorResponse(ResultCode.ERROR_BILL, "syncBill error");
        } catch (InterruptedException | ExecutionException e) {
            return generateErrorResponse(ResultCode.ERROR_BILL, "syncBill error");
        }
    }


    @Override
    @ApiOperation(value = "", notes = "Nebula Cloud binding")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "json", value = "", required = true, paramType = "body", example = "{\n" +
                    "    \"code\":\"68728\",\n" +
                    "    \"eid\":\"9100088\",\n" +
                    "}")})
    @ApiResponses({
            @ApiResponse(code = 200, message = "{\n" +
                    "    \"resultCode\": \"200\",\n" +
                    "    \"message\": \"binding success\"\n" +
                    "}"),
            @ApiResponse(code = -11, message = "binding error")

    })
    public String binding(String json) {

        // Binding is refused during a USB reconnect but, unlike createRequest, answers with the
        // text "connect error".
        if (instance.isUsbReConnecting()) {
            return generateErrorResponse(ResultCode.ERROR_USB_RE_CON, "connect error");
        }

        BindingBean bindingBean;
        try {
            bindingBean = GsonUtils.fromJson(json, BindingBean.class);
        } catch (JsonSyntaxException e) {
            return generateErrorResponse(ResultCode.ERROR_JSON_STR_EX, "Invalid JSON");
        }
        if (bindingBean == null) {
            return generateErrorResponse(ResultCode.ERROR_BINDING, "binding error");
        }
        // Both code and eid must be non-null and non-empty. appId is optional and is copied into
        // the request only when present.
        if ((bindingBean.getCode() == null || bindingBean.getCode().isEmpty()) || (bindingBean.getEid() == null || bindingBean.getEid().isEmpty())) {
            return generateErrorResponse(ResultCode.ERROR_BINDING, "binding error");
        }
        // The exit flag is raised on the manager before the login call and the later reconnect.
        instance.setExit(true);
        ParamBean mqttParamBean = new ParamBean();
        String filePath = FileUtils.getProOrJarPath();
        LogUtil.d("binding--" + filePath);
        // okHttpClient() is called before every doPostJson in this file.
        OkHttpClientUtil.okHttpClient();
        BindingRequest bindingReq = new BindingRequest(bindingBean.getCode(), bindingBean.getEid());
        if (bindingBean.getAppId() != null && !bindingBean.getAppId().isEmpty()) {
            bindingReq.setAppId(bindingBean.getAppId());
        }
        Future<String> loginCall = OkHttpClientUtil.doPostJson("https://ap.cloud-gateway.example/nebula-acs/api/v1/webservice-login", GsonUtils.toJson(bindingReq));
        ParamBean paramBean;
        try {
            // Blocks with no timeout until the login post finishes. An empty body or a null parse
            // result is reported as a network or server error.
            String body = loginCall.get();
            paramBean = GsonUtils.fromJson(body, ParamBean.class);
            if (body == null || body.isEmpty() || paramBean == null) {
                return generateErrorResponse(ResultCode.ERROR_BINDING, "network error or server error");
            }
            // Success is signalled only by an errorCode equal to the empty string. A null
            // errorCode fails this test and takes the error branch.
            if ("".equals(paramBean.getErrorCode())) {
                // Persists serial number, eid, both tokens and expiry. comMode is left unset here;
                // getMqttParam sets it to 1 when it adds the broker details.
                mqttParamBean.setSn(paramBean.getSn());
                mqttParamBean.setEid(bindingBean.getEid());
                mqttParamBean.setRefreshToken(paramBean.getRefreshToken());
                mqttParamBean.setAccessToken(paramBean.getAccessToken());
                mqttParamBean.setExpiresIn(paramBean.getExpiresIn());
                //save mqtt param
                if (!FileUtils.save(filePath, ConvertUtils.bytes2HexString(ConvertUtils.string2Bytes((GsonUtils.toJson(mqttParamBean)))))) {
                    return generateErrorResponse(ResultCode.ERROR_BINDING, "binding error");
                }
            } else {
                // The server's own error message is passed to the client when it is non-empty;
                // otherwise a generic binding error is returned.
                if (paramBean.getErrorMessage() != null && !paramBean.getErrorMessage().isEmpty()) {
                    return generateErrorResponse(ResultCode.ERROR_BINDING, paramBean.getErrorMessage());

                }
                return generateErrorResponse(ResultCode.ERROR_BINDING, "binding error");
            }
        } catch (InterruptedException | ExecutionException e) {
            LogUtil.d("binding" + e);
            e.printStackTrace();
            return generateErrorResponse(ResultCode.ERROR_BINDING, "binding error");
        }

        // getMqttParam reads back the file saved just above, so that save must succeed first or
        // the access request would lack the new token.
        boolean haveSuccessMqttParam = getMqttParam();
        LogUtil.d("haveSuccessMqttParam:" + haveSuccessMqttParam );

        if (!haveSuccessMqttParam) {
            return generateErrorResponse(ResultCode.ERROR_GETMQTT, "Parameter retrieval error");
        }
        Future<Boolean> connect = instance.connect();
        try {
            Boolean connected = connect.get();
            if (connected) {
                // Built directly instead of through generateResponse so the reply can carry the
                // serial number returned by the login.
                GenericResponse response = new GenericResponse();
                response.setMessage("connect success");
                response.setResultCode(ResultCode.SUCCESS_CODE);
                response.setSn(paramBean.getSn());
                return response.toString();
            }
            return generateErrorResponse(ResultCode.ERROR_CONNECT, "connect error");
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return generateErrorResponse(ResultCode.ERROR_CONNECT, "connect error");

        }
    }

    /**
     * Requests the MQTT access parameters with the saved access token and stores them.
     *
     * @return true if the parameters were retrieved and saved
     */
    public static boolean getMqttParam() {
        // Static so it can also be called without a service instance. Reads the saved parameters,
        // and any parsing exception returns false.
        String filePath = FileUtils.getProOrJarPath();
        String content = FileUtils.read(filePath);
        LogUtil.d("getMqttParam--" + filePath);
        ParamBean mqttParamBean = null;
        try {
            mqttParamBean = GsonUtils.fromJson(content, ParamBean.class);
        }
        catch (Exception e){
            return false;
        }
        GetMqttParamRequest mqttParamRequest = new GetMqttParamRequest();
        // The access request carries the token and eid saved by binding or refreshMqttToken.
        mqttParamRequest.setAccessToken(mqttParamBean.getAccessToken());
        mqttParamRequest.setEid(mqttParamBean.getEid());


        OkHttpClientUtil.okHttpClient();
        // Blocks with no timeout on the access-applying post.
        Future<String> accessCall = OkHttpClientUtil.doPostJson("https://ap.cloud-gateway.example/nebula-acs/api/v1/webservice-access-applying", GsonUtils.toJson(mqttParamRequest));
        try {
            String body = accessCall.get();
            ParamBean paramBean = GsonUtils.fromJson(body, ParamBean.class);
            if (body == null || body.isEmpty() || paramBean == null) {
                return false;
            }
            // As in binding, only an empty-string errorCode means success. Any other value,
            // including null, returns false and leaves the file unchanged.
            if ("".equals(paramBean.getErrorCode())) {
                //get access success
                if (paramBean.getHost() != null) {
                    mqttParamBean.setHost(paramBean.getHost().replace("mqtts:", "ssl:").replace("mqtt:", "tcp:"));
                }
                mqttParamBean.setUsername(paramBean.getUsername());
                mqttParamBean.setPassword(paramBean.getPassword());
                mqttParamBean.setClientId(paramBean.getClientId());
                // The app id is taken from the broker username.
                mqttParamBean.setAppId(paramBean.getUsername());
                mqttParamBean.setComMode(1);

                // Saved together with the tokens already in the file. If saving fails, the manager
                // is not updated, so the file and the manager stay consistent.
                if (!FileUtils.save(filePath, ConvertUtils.bytes2HexString(ConvertUtils.string2Bytes((GsonUtils.toJson(mqttParamBean)))))) {
                    return false;
                }
                // The manager receives every broker setting only after the file is written, so
                // both hold the same values when connect runs.
                NebulaManager.getInstance().setAPP_ID(mqttParamBean.getAppId());
                NebulaManager.getInstance().setEID(mqttParamBean.getEid());
                NebulaManager.getInstance().setSN(mqttParamBean.getSn());
                NebulaManager.getInstance().setComMode(mqttParamBean.getComMode());
                NebulaManager.getInstance().setHost(mqttParamBean.getHost());
                NebulaManager.getInstance().setClientId(mqttParamBean.getClientId());
                NebulaManager.getInstance().setUsername(mqttParamBean.getUsername());
                NebulaManager.getInstance().setPassword(mqttParamBean.getPassword());
                return true;
            } else {
                return false;
            }
        } catch (InterruptedException | ExecutionException e) {
            LogUtil.d("getMqttParam" + e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The token and eid sent to the server are read from the saved file, not taken from the
     * arguments. Returns true only when a refreshed token has been saved.
     */
    public static boolean refreshMqttToken(String eid, String refreshToken) {
        String filePath = FileUtils.getProOrJarPath();
        String content = FileUtils.read(filePath);
        LogUtil.d("refreshMqttToken--" + filePath);
        ParamBean paramBean = null;
        try {
            paramBean = GsonUtils.fromJson(content, ParamBean.class);
        }
        catch (Exception e){
            return false;
        }
        // A missing file content, refresh token or eid ends the refresh before any network call.
        if(paramBean == null || paramBean.getRefreshToken()==null || paramBean.getRefreshToken().isEmpty() || paramBean.getEid()==null || paramBean.getEid().isEmpty()){
            return false;
        }
        RefreshMqttTokenReq refreshRequest = new RefreshMqttTokenReq();
        refreshRequest.setRefreshToken(paramBean.getRefreshToken());
        refreshRequest.setEid(paramBean.getEid());

        OkHttpClientUtil.okHttpClient();
        Future<String> refreshTokenFuture = OkHttpClientUtil.doPostJson("https://ap.cloud-gateway.example/nebula-acs/api/v1/webservice-refresh-token", GsonUtils.toJson(refreshRequest));
        try {
            String body = refreshTokenFuture.get();
            ParamBean refreshTokenRes = GsonUtils.fromJson(body, ParamBean.class);
            if (body == null || body.isEmpty() || refreshTokenRes == null) {
                return false;
            }
            // On success, the tokens, expiry and serial number are replaced. Broker host and
            // credentials in the file are kept because the loaded bean is saved back.
            if ("".equals(refreshTokenRes.getErrorCode())) {
                paramBean.setAccessToken(refreshTokenRes.getAccessToken());
                paramBean.setRefreshToken(refreshTokenRes.getRefreshToken());
                paramBean.setExpiresIn(refreshTokenRes.getExpiresIn());
                paramBean.setSn(refreshTokenRes.getSn());
                if (!FileUtils.save(filePath, ConvertUtils.bytes2HexString(ConvertUtils.string2Bytes((GsonUtils.toJson(paramBean)))))) {
                    return false;
                }
                return true;
            } else {
                // Only error codes whose trimmed text starts with "400" or "401" are examined
                // further. For example, "401002" continues, while "500" or a null code returns
                // false at once.
                if (refreshTokenRes.getErrorCode() == null || !(refreshTokenRes.getErrorCode().trim().startsWith("401") || refreshTokenRes.getErrorCode().trim().startsWith("400"))) {
                    return false;
                }
                String errorMessage = refreshTokenRes.getErrorMessage();
                if (errorMessage != null) {
                    // Whitespace runs are collapsed first, so "Token \n  expired" becomes "Token
                    // expired" and matches.
                    String normalized = errorMessage.replaceAll("\\s+", " ").trim();
                    if (normalized.contains("Token expired") || normalized.contains("token expired") || normalized.contains("POS Device has been unbound")) {
                        LogUtil.d("refreshMqttToken:" + errorMessage);
                        // An expired token or an unbound device raises the manager's exit flag.
                        // The method still returns false afterwards.
                        NebulaManager.getInstance().setExit(true);
                    }
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            LogUtil.d("refreshMqttToken" + e);
            e.printStackTrace();
            return false;
        }
        // Every path that does not save refreshed tokens reaches this point or an earlier false.
        return false;
    }

    // Wi-Fi mode: save the host and connect
    @Override
    @ApiOperation(value = "", notes = "set WiFi parameters")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "json", value = "", required = true, paramType = "body", example = "{\n" +
                    "    \"eid\":\"248093\", \n" +
                    "    \"sn\":[\"1850151137\",\"2210003710\"],\n" +
                    "    \"isWebsocket\": false\n" +
                    "}")
    })
    @ApiResponses({
            @ApiResponse(code = 200, message = "{\n" +
                    "    \"resultCode\": \"200\",\n" +
                    "    \"message\": \"{\\\"host\\\":\\\"mqtts://mqtt.broker.example:9008\\\",\\\"clientId\\\":\\\"ecr100xxxx\\\",\\\"username\\\":\\\"9000016\\\",\\\"password\\\":\\\"PASSWORD_PLACEHOLDER\\\"}\"\n" +
                    "}"),
            @ApiResponse(code = -12, message = "Parameter retrieval error")

    })

    public String setWiFiParam(String host) {
        // Wi-Fi setup is refused during a USB reconnect, with the same "connect error" text that
        // binding uses.
        if (instance.isUsbReConnecting()) {
            return generateErrorResponse(ResultCode.ERROR_USB_RE_CON, "connect error");
        }
        String filePath = FileUtils.getProOrJarPath();
        NebulaManager.getInstance().setExit(true);
        ParamBean paramBean = new ParamBean();
        paramBean.setHost(host);
        // The port is fixed at 30999 and the mode at 2. A fresh bean is saved, so only host, port
        // and mode go into the file.
        paramBean.setPort(30999);
        paramBean.setComMode(2);
        if (!FileUtils.save(filePath, ConvertUtils.bytes2HexString(ConvertUtils.string2Bytes((GsonUtils.toJson(paramBean)))))) {
            return generateErrorResponse(ResultCode.ERROR_GETMQTT, "Parameter retrieval error");
        }
        // The manager is updated only after the file save succeeds, matching the order used in
        // getMqttParam.
        NebulaManager.getInstance().setHost(host);
        NebulaManager.getInstance().setPort(30999);
        NebulaManager.getInstance().setComMode(2);

        Future<Boolean> connect = instance.connect();
        try {
            // Blocks with no timeout until the manager reports whether the Wi-Fi connection
            // opened.
            Boolean connected = connect.get();
            if (connected) {
                return generateResponse("connect success");
            }
            return generateErrorResponse(ResultCode.ERROR_CONNECT, "connect error");
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return generateErrorResponse(ResultCode.ERROR_CONNECT, "connect error");

        }
    }

    /**
     * Runs once after Spring builds the bean and before it serves requests. It assigns the manager
     * that every handler dereferences.
     */
    @Override
    @PostConstruct
    public void init() {
        LogUtil.d("service init  .......");
        instance = NebulaManager.getInstance();
        instance.init();
    }

}
