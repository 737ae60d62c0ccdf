/*
 * Stand-in for the payment terminal, for development and tests only: no device is here, and this
 * is not one. It plays the terminal's side of the messages the SDK sends and computes every answer
 * from the request it got. Every transport (TCP, serial line, MQTT) feeds this one class.
 */
package com.pax.nebula.stub.terminal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.pax.nebula.param.AdjustParam;
import com.pax.nebula.param.OfflineSaleParam;
import com.pax.nebula.param.PreAuthParam;
import com.pax.nebula.param.QueryStatusParam;
import com.pax.nebula.param.RefundParam;
import com.pax.nebula.param.SaleParam;
import com.pax.nebula.param.ScanCodeParam;
import com.pax.nebula.param.SettleParam;
import com.pax.nebula.param.TransResponse;
import com.pax.nebula.param.VoidParam;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Handles one request at a time: its type, app id, id and body in, one answer out through a
 * {@link Reply}. It keeps the results of payments by voucher number and by request id, and holds
 * payment answers back for the configured delay.
 */
public class Terminal {
    static final String QUERY_APP = "com.pax.nebula.message.Query_App";
    static final String PAYMENT = "com.pax.nebula.message.Payment";
    static final String QUERY_RUNNING = "com.pax.nebula.message.Query_Running";
    static final String CANCEL = "com.pax.nebula.message.Cancel";
    static final String SYNC_BILL = "com.pax.nebula.message.Sync_Bill";
    static final String NORMAL = "com.pax.nebula.message.Normal";
    static final String LAUNCH = "com.pax.nebula.message.Launch";
    /**
     * Key under which the service asks, after a reconnect, for the result of a payment by its id.
     */
    static final String RECONNECT_KEY = "yuzhizhe_is_reconnect_check";
    /**
     * The acquirers this terminal settles with; each result names one.
     */
    static final List<String> ACQUIRERS = List.of("Acquirer One", "Acquirer Two");

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Where the answers to one request go. Each transport gives its own.
     */
    public interface Reply {
        void send(Answer answer);
    }

    /**
     * One answer: the request's app id, id and type, a code from NebulaCode with its text, and
     * the body as JSON (null on errors).
     */
    public static final class Answer {
        final String appId;
        final String id;
        final String type;
        final int code;
        final String msg;
        final String data;

        Answer(String appId, String id, String type, int code, String data) {
            this.appId = appId;
            this.id = id;
            this.type = type;
            this.code = code;
            this.msg = text(code);
            this.data = data;
        }
    }

    /**
     * A payment whose answer is held back.
     */
    private static final class Pending {
        final String packageName;
        ScheduledFuture<?> future;

        Pending(String packageName) {
            this.packageName = packageName;
        }
    }

    /**
     * A payment the terminal turns down, with the code it answers.
     */
    private static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code) {
            super(text(code));
            this.code = code;
        }
    }

    private final Map<String, String> apps;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "terminal-timer");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Pending> pending = new HashMap<>();
    /**
     * Results are held only in memory, so after a restart every void, adjust or status query on an
     * earlier voucher finds nothing.
     */
    private final Map<Integer, JsonObject> byVoucher = new HashMap<>();
    private final Map<String, JsonObject> byId = new HashMap<>();
    private volatile long delay;
    private int lastVoucher;
    private int batchNo = 1;

    /**
     * @param apps  installed payment apps, package name to app name
     * @param delay milliseconds each payment answer is held back
     */
    public Terminal(Map<String, String> apps, long delay) {
        this.apps = apps;
        this.delay = delay;
    }

    /**
     * Changes how long each payment answer is held back, from the next payment on.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * Drops the answers still held back.
     */
    public void stop() {
        timer.shutdownNow();
    }

    /**
     * Handles one request and sends its answer, now or, for a held-back payment, later.
     */
    public void handle(String type, String appId, String id, String data, Reply reply) {
        Answer answer;
        try {
            JsonObject body = data == null || data.isEmpty() ? new JsonObject()
                    : JsonParser.parseString(data).getAsJsonObject();
            answer = answer(String.valueOf(type), appId, id, body, reply);
        } catch (JsonParseException | IllegalStateException e) {
            log("unreadable " + type + " body: " + data);
            answer = new Answer(appId, id, type, -6, null);
        }
        if (answer != null) {
            reply.send(answer);
        }
    }

    private Answer answer(String type, String appId, String id, JsonObject body, Reply reply) {
        String pkg = str(body, "packageName");
        switch (type) {
            case QUERY_APP:
                JsonArray list = new JsonArray();
                apps.forEach((p, name) -> {
                    JsonObject app = new JsonObject();
                    app.addProperty("name", name);
                    app.addProperty("packageName", p);
                    list.add(app);
                });
                return ok(appId, id, type, "appDataList", list);
            case PAYMENT:
                return payment(appId, id, body, reply);
            case QUERY_RUNNING:
                synchronized (this) {
                    return ok(appId, id, type, "isRunning", GSON.toJsonTree(find(pkg) != null));
                }
            case CANCEL:
                boolean canceled;
                synchronized (this) {
                    String pendingId = find(pkg);
                    canceled = pendingId != null;
                    if (canceled) {
                        pending.remove(pendingId).future.cancel(false);
                        log("payment " + pendingId + " canceled");
                    }
                }
                return ok(appId, id, type, "isCanceled", GSON.toJsonTree(canceled));
            case SYNC_BILL:
                return syncBill(appId, id, body);
            case NORMAL:
                String message = str(body, "message");
                log("message for " + pkg + ": " + message);
                JsonObject echo = new JsonObject();
                echo.addProperty("packageName", pkg);
                echo.addProperty("message", "echo: " + message);
                return new Answer(appId, id, type, 0, echo.toString());
            case LAUNCH:
                log("launch " + pkg + " " + body);
                return new Answer(appId, id, type, 0, "{}");
            default:
                log("unknown message type " + type);
                return new Answer(appId, id, type, -6, null);
        }
    }

    /**
     * No card is read and no acquirer is asked: a payment for an installed app whose parameters
     * parse is approved, at once when the delay is zero or less and otherwise after the delay,
     * whereas a real terminal's outcome depends on the cardholder and the acquirer.
     */
    private Answer payment(String appId, String id, JsonObject body, Reply reply) {
        String pkg = str(body, "packageName");
        String category = str(body, "category");
        String params = str(body, "jsonData");
        log("payment " + id + ": " + category + " " + params + " for " + pkg);
        if (!apps.containsKey(pkg)) {
            return new Answer(appId, id, PAYMENT, -2, null);
        }
        synchronized (this) {
            if (find(pkg) != null) {
                return new Answer(appId, id, PAYMENT, -3, null);
            }
            if (delay <= 0) {
                return result(appId, id, category, params);
            }
            Pending held = new Pending(pkg);
            pending.put(id, held);
            held.future = timer.schedule(() -> {
                Answer answer;
                synchronized (this) {
                    if (pending.remove(id) == null) {
                        return;
                    }
                    answer = result(appId, id, category, params);
                }
                reply.send(answer);
            }, delay, TimeUnit.MILLISECONDS);
        }
        return null;
    }

    /**
     * Computes the result of one payment and remembers it. Called with the lock held.
     */
    private Answer result(String appId, String id, String category, String params) {
        JsonObject result;
        try {
            result = transaction(String.valueOf(category), params);
        } catch (Refusal e) {
            return new Answer(appId, id, PAYMENT, e.code, null);
        } catch (RuntimeException e) {
            // No parameters, or parameters of the wrong shape.
            return new Answer(appId, id, PAYMENT, -5, null);
        }
        byId.put(id, result);
        if (!QueryStatusParam.CATEGORY.equals(category) && result.has("voucherNo")) {
            byVoucher.put(result.get("voucherNo").getAsInt(), result);
        }
        log("result " + id + ": " + result);
        JsonObject answer = new JsonObject();
        answer.addProperty("jsonData", result.toString());
        return new Answer(appId, id, PAYMENT, 0, answer.toString());
    }

    private JsonObject transaction(String category, String params) {
        switch (category) {
            case SaleParam.CATEGORY:
                SaleParam.Request sale = GSON.fromJson(params, SaleParam.Request.class);
                return newTrans(new SaleParam.Response(), sale.getAmount(), sale.getCurrencyCode());
            case OfflineSaleParam.CATEGORY:
                OfflineSaleParam.Request offline = GSON.fromJson(params, OfflineSaleParam.Request.class);
                return newTrans(new OfflineSaleParam.Response(), offline.getAmount(), offline.getCurrencyCode());
            case PreAuthParam.CATEGORY:
                PreAuthParam.Request preAuth = GSON.fromJson(params, PreAuthParam.Request.class);
                return newTrans(new PreAuthParam.Response(), preAuth.getAmount(), preAuth.getCurrencyCode());
            case RefundParam.CATEGORY:
                RefundParam.Request refund = GSON.fromJson(params, RefundParam.Request.class);
                return newTrans(new RefundParam.Response(), refund.getAmount(), refund.getCurrencyCode());
            case ScanCodeParam.CATEGORY:
                ScanCodeParam.Request scan = GSON.fromJson(params, ScanCodeParam.Request.class);
                JsonObject scanned = newTrans(new ScanCodeParam.Response(), scan.getAmount(), scan.getCurrencyCode());
                scanned.addProperty("scanMode", scan.getScanMode() == null ? null : scan.getScanMode().name());
                return scanned;
            case VoidParam.CATEGORY:
                return named(GSON.fromJson(params, VoidParam.Request.class).getVoucherNo());
            case AdjustParam.CATEGORY:
                AdjustParam.Request adjust = GSON.fromJson(params, AdjustParam.Request.class);
                JsonObject adjusted = named(adjust.getVoucherNo());
                adjusted.addProperty("tipAmount", adjust.getTipAmount());
                return adjusted;
            case SettleParam.CATEGORY:
                return settle(GSON.fromJson(params, SettleParam.Request.class));
            case QueryStatusParam.CATEGORY:
                return queryStatus(JsonParser.parseString(params).getAsJsonObject());
            default:
                throw new Refusal(-8);
        }
    }

    /**
     * A new transaction: the next voucher number, the amount and currency asked for.
     */
    private JsonObject newTrans(TransResponse response, long amount, String currencyCode) {
        int voucher = ++lastVoucher;
        response.setVoucherNo(voucher);
        response.setBatchNo(batchNo);
        response.setAmount(String.valueOf(amount));
        // The acquirer alternates with the voucher number rather than following the card: voucher
        // 1 gets Acquirer One, 2 gets Acquirer Two, and 3 gets Acquirer One again.
        response.setAcquirerName(ACQUIRERS.get((voucher - 1) % ACQUIRERS.size()));
        response.setRefNo(String.format("%012d", voucher));
        // The authorisation code is computed from the voucher number instead of coming from an
        // approval: voucher 3 gives 3 * 7919 = 23757, printed as 023757.
        response.setAuthCode(String.format("%06d", voucher * 7919L % 1000000));
        response.setTransTime(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        JsonObject json = GSON.toJsonTree(response).getAsJsonObject();
        if (currencyCode != null) {
            json.addProperty("currencyCode", currencyCode);
        }
        return json;
    }

    /**
     * The result of a transaction on an earlier voucher (void, adjust): that voucher's result.
     */
    private JsonObject named(int voucherNo) {
        JsonObject original = byVoucher.get(voucherNo);
        if (original == null) {
            throw new Refusal(-5);
        }
        // Nothing marks the earlier voucher as voided or adjusted, so the same voucher can be
        // voided or adjusted again and again here.
        JsonObject json = original.deepCopy();
        json.addProperty("transTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        return json;
    }

    /**
     * Settlement reaches no acquirer: a name succeeds just when it is in ACQUIRERS, and the batch
     * number goes up by one even when every name failed or the list was empty.
     */
    private JsonObject settle(SettleParam.Request request) {
        List<String> names = request.isAllAcquirer() || request.getAcquirerNameList() == null
                ? ACQUIRERS : request.getAcquirerNameList();
        List<SettleParam.Result> results = new ArrayList<>();
        for (String name : names) {
            SettleParam.Result result = new SettleParam.Result();
            result.setAcquirerName(name);
            result.setSuccess(ACQUIRERS.contains(name));
            result.setBatchNo(batchNo);
            result.setTxnTime(System.currentTimeMillis());
            result.setTxnDate(new SimpleDateFormat("yyyyMMdd").format(new Date()));
            results.add(result);
        }
        batchNo++;
        SettleParam.Response response = new SettleParam.Response();
        response.setResultList(results);
        return GSON.toJsonTree(response).getAsJsonObject();
    }

    private JsonObject queryStatus(JsonObject params) {
        JsonObject found;
        int voucherNo = 0;
        if (params.has(RECONNECT_KEY)) {
            found = byId.get(str(params, RECONNECT_KEY));
        } else {
            voucherNo = GSON.fromJson(params, QueryStatusParam.Request.class).getVoucherNo();
            found = byVoucher.get(voucherNo);
        }
        QueryStatusParam.Response response = found == null ? new QueryStatusParam.Response()
                : GSON.fromJson(found, QueryStatusParam.Response.class);
        response.setSuccess(found != null);
        if (found == null) {
            response.setVoucherNo(voucherNo);
        }
        JsonObject json = GSON.toJsonTree(response).getAsJsonObject();
        if (found != null && found.has("currencyCode")) {
            json.add("currencyCode", found.get("currencyCode"));
        }
        return json;
    }

    /**
     * The bill is only logged and its total is kept nowhere: items of 2 at 150 and 1 at 300 log a
     * total of 600, and a successful answer's body is always {}.
     */
    private Answer syncBill(String appId, String id, JsonObject body) {
        JsonElement list = body.get("list");
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().size() == 0) {
            return new Answer(appId, id, SYNC_BILL, -5, null);
        }
        String currency = str(body, "currencyCode");
        long total = 0;
        for (JsonElement element : list.getAsJsonArray()) {
            JsonObject item = element.getAsJsonObject();
            long number = item.has("number") ? item.get("number").getAsLong() : 0;
            long amount = item.has("amount") ? item.get("amount").getAsLong() : 0;
            log("bill item: " + str(item, "name") + " x " + number + " at " + amount + " " + currency);
            total += number * amount;
        }
        log("bill total: " + total + " " + currency);
        return new Answer(appId, id, SYNC_BILL, 0, "{}");
    }

    /**
     * The id of a held-back payment for the package, or for any package when it is null.
     */
    private String find(String pkg) {
        for (Map.Entry<String, Pending> entry : pending.entrySet()) {
            if (pkg == null || pkg.equals(entry.getValue().packageName)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static Answer ok(String appId, String id, String type, String key, JsonElement value) {
        JsonObject body = new JsonObject();
        body.add(key, value);
        return new Answer(appId, id, type, 0, body.toString());
    }

    /**
     * The member as text (objects as their JSON), or null when it is missing.
     */
    static String str(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null
                : element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    /**
     * The text NebulaCode gives each code.
     */
    static String text(int code) {
        switch (code) {
            case 0: return "Success";
            case -2: return "Paysrv not found in device";
            case -3: return "Paysrv is already running";
            case -5: return "Param error";
            case -6: return "Request error(format, argument)";
            case -8: return "category not support";
            default: return "other error";
        }
    }

    static void log(String line) {
        System.out.println("[terminal] " + line);
    }
}
