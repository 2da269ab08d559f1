// Stand-in for the taxi dispatch server, written from the app's requests: every Driver.svc method, working on the State.
package dispatchserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import dispatchserver.DispatchServer.Call;
import dispatchserver.DispatchServer.Reply;

/**
 * The Driver.svc methods. Each does its work on {@link State}; answers are JSON with the keys of the
 * app's model classes, {"s":bool,"m":"text"} for plain results, or plain text for String results.
 */
public class Api {

    public interface Endpoint {
        Object handle(Call c) throws Exception;
    }

    private Object saveOrderParams(Call c, String done) {
        State.Order o = ownOrder(c);
        if (o == null) return "Нет заказа";
        o.urban = nz(c.any("urban"), o.urban);
        o.interurban = nz(c.any("interurban"), o.interurban);
        o.length = nz(c.any("length"), o.length);
        o.time = nz(c.any("time"), o.time);
        o.finalPrice = computePrice(o);
        return done;
    }

    private final DispatchServer server;
    private final State state;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    /** Methods that need no session token. */
    private final Set<String> open = new HashSet<>();

    Api(DispatchServer server) {
        this.server = server;
        this.state = server.state;
        register();
    }

    /** Adds a method (lower-case lookup). */
    private void put(String method, Endpoint e) {
        endpoints.put(method.toLowerCase(Locale.ROOT), e);
    }

    private void putOpen(String method, Endpoint e) {
        put(method, e);
        open.add(method.toLowerCase(Locale.ROOT));
    }

    Reply dispatch(Call c) throws Exception {
        String key = c.method.toLowerCase(Locale.ROOT);
        Endpoint e = endpoints.get(key);
        if (e == null) {
            return Reply.text(404, "unknown method " + c.method);
        }
        if (!open.contains(key) && c.driver == null) {
            return Reply.text(401, "Unauthorized");
        }
        Object result;
        synchronized (state) {
            result = e.handle(c);
        }
        return toReply(result);
    }

    static Reply toReply(Object result) {
        if (result instanceof Reply) return (Reply) result;
        if (result == null) return Reply.of(200, "application/json; charset=utf-8", new byte[0]);
        if (result instanceof String) return Reply.text(200, (String) result);
        if (result instanceof byte[]) return Reply.of(200, "application/octet-stream", (byte[]) result);
        String json = result instanceof JsonElement ? result.toString() : DispatchServer.GSON.toJson(result);
        return Reply.of(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    // ---- JSON helpers ----

    /** A JSON object from key, value pairs (null values are left out). */
    static JsonObject o(Object... kv) {
        JsonObject obj = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            JsonElement v = el(kv[i + 1]);
            if (!v.isJsonNull()) obj.add((String) kv[i], v);
        }
        return obj;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Character) return new JsonPrimitive(String.valueOf(v));
        return DispatchServer.GSON.toJsonTree(v);
    }

    static JsonArray strings(String... values) {
        JsonArray a = new JsonArray();
        for (String s : values) a.add(s);
        return a;
    }

    /** {"s":ok,"m":message} */
    static JsonObject result(boolean ok, String message) {
        return o("s", ok, "m", message);
    }

    static String formatDate(long millis) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(millis));
    }

    static long now() {
        return System.currentTimeMillis();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    // ---- model renderings (keys are the app's @SerializedName keys) ----

    /** ChatItem field names → their JSON keys (model/ChatItem.java). */
    static final Map<String, String> ITEM_KEYS = new HashMap<>();

    static {
        String[] pairs = {"date", "d", "category", "c", "key", "k", "value", "v", "price", "price", "status", "s",
                "unit", "u", "place", "p", "lat", "lat", "lon", "lon", "id", "id", "name", "n", "title", "t", "text", "tx",
                "detail", "dt", "description", "ds", "extra", "x", "code", "cd", "tag", "tg", "url", "url", "state", "st",
                "type", "tp", "flag", "f", "selected", "sel", "fullMessage", "fm", "shortMessage", "sm",
                "commentEnabled", "ce", "commentRequired", "cr", "showCallButton", "cb", "label", "lb", "mandatory", "mn",
                "sentiment", "sn", "priceMode", "pm", "paramsMode", "prm", "postParams", "pp", "endpoint", "ep",
                "tilesUrl", "tu", "nightTilesUrl", "ntu", "maxZoom", "mz", "limit", "lm", "locationFlag", "lf",
                "unreadCount", "Count"};
        for (int i = 0; i < pairs.length; i += 2) ITEM_KEYS.put(pairs[i], pairs[i + 1]);
    }

    /**
     * A ChatItem: id (also key), name (also title), text (also value), then more field-name/value pairs.
     * Every value but lat/lon is sent as a string; booleans as "1"/"0".
     */
    static JsonObject item(String id, String name, String text, Object... more) {
        Object[] base = {"id", id, "key", id, "name", name, "title", name, "text", text, "value", text};
        JsonObject obj = new JsonObject();
        for (int round = 0; round < 2; round++) {
            Object[] kv = round == 0 ? base : more;
            for (int i = 0; i + 1 < kv.length; i += 2) {
                String field = (String) kv[i];
                String key = ITEM_KEYS.get(field);
                if (key == null) throw new IllegalArgumentException("no ChatItem field " + field);
                Object v = kv[i + 1];
                if (v == null) continue;
                if (key.equals("lat") || key.equals("lon")) obj.addProperty(key, ((Number) v).doubleValue());
                else if (v instanceof Boolean) obj.addProperty(key, (Boolean) v ? "1" : "0");
                else obj.addProperty(key, String.valueOf(v));
            }
        }
        return obj;
    }

    JsonObject mapSource() {
        String tiles = server.rootUrl() + "/tiles/";
        return item("test", "Test tiles", null, "tilesUrl", tiles, "nightTilesUrl", tiles + "night/", "maxZoom", "18",
                "url", tiles, "endpoint", "Test tiles");
    }

    JsonObject loginInfo(State.Driver d, String token) {
        State.City city = state.cityById(d.cityId);
        if (city == null) city = state.city;
        JsonArray maps = new JsonArray();
        maps.add(mapSource());
        JsonArray cz = new JsonArray();
        for (State.City c : state.cities) cz.add(String.valueOf(c.id));
        JsonArray criteria = new JsonArray();
        for (State.RateReason r : state.rateReasons) criteria.add(item(r.id, r.name, r.name, "label", r.name,
                "mandatory", r.commentRequired, "sentiment", r.good));
        // the city's web page: its link in "ul", its title in "m"
        boolean page = city != null && city.page != null;
        return o("s", 1, "id", city == null ? 0 : city.id, "t", token, "token", token, "m", page ? city.pageTitle : null,
                "ul", page ? server.rootUrl() + "/pages/" + city.page : null,
                "ts", now() / 1000, "gp", state.gpsPeriod, "gd", state.gpsDistance, "ltw", state.locationWait,
                "chatBan", d.chatBan ? 1 : 0, "adm", d.admin ? 1 : 0, "cz", cz, "c", d.phone, "o", d.name,
                "gpsReq", city == null ? 0 : city.gpsReq, "agreementurl", d.agreed ? null
                        : state.agreementUrl != null ? state.agreementUrl : server.rootUrl() + "/pages/agreement",
                "photoreviewcode", d.callsign, "map", maps, "ordrtl", criteria,
                "basephone", state.basePhone, "cityLat", city == null ? 0 : city.lat, "cityLon", city == null ? 0 : city.lon,
                "pointRadius", city == null ? 0 : city.radius, "ws", server.webSocket.url(), "webSocketUrl", server.webSocket.url(),
                "callsign", d.callsign, "driverId", d.callsign, "name", d.name, "poll", state.pollSeconds);
    }

    /**
     * AddressPoint. Hardway is the point's code that the app sends back in ChangeRoute ("lat;lon;address");
     * streets (type 2) have none until GeocodeHouse gives one for a house.
     */
    JsonObject addressPoint(State.Address a) {
        return o("Latitude", a.lat, "Longitude", a.lon, "MainAddress", a.main, "SubAddress", a.sub == null ? "" : a.sub,
                "Hardway", a.type == 2 || a.type == 3 ? null : hardway(a.lat, a.lon, a.main), "PlaceId", a.placeId,
                "PlaceName", a.placeName, "StreetId", a.streetId, "PointType", a.type);
    }

    static String hardway(double lat, double lon, String address) {
        return String.format(Locale.US, "%.6f;%.6f;%s", lat, lon, address == null ? "" : address.replace('|', '/'));
    }

    /** A point back from its hardway code, or null. */
    static State.Address fromHardway(String code) {
        String[] parts = code.split(";", 3);
        if (parts.length < 2) return null;
        try {
            State.Address a = new State.Address();
            a.lat = Double.parseDouble(parts[0]);
            a.lon = Double.parseDouble(parts[1]);
            a.main = parts.length > 2 ? parts[2] : "";
            a.sub = "";
            return a;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    String addressesText(State.Order o) {
        StringBuilder sb = new StringBuilder();
        for (State.Address a : o.addresses) {
            if (sb.length() > 0) sb.append(" → ");
            sb.append(a.main);
        }
        return sb.toString();
    }

    String priceText(State.Order o) {
        return o.priceText != null ? o.priceText : o.price + " ₽";
    }

    /** Option: one row of the order list. */
    JsonObject option(State.Order o) {
        JsonArray addresses = new JsonArray();
        for (State.Address a : o.addresses) addresses.add(o("MainAddress", a.main, "SubAddress", a.sub == null ? "" : a.sub,
                "Latitude", a.lat, "Longitude", a.lon));
        return o("ID", Long.parseLong(o.id), "Addresses", addresses, "PriceInfo", o("PriceString", priceText(o), "PricePrefix", ""),
                "Price", o.price, "OrganizationName", o.organization, "DateStartString", o.date,
                "DateCompleteInfo", o.date, "OrganizationColor", o.organizationColor, "LeftMarkerColor", "#4CAF50",
                "RightMarkerColor", "#F44336");
    }

    /**
     * OrderDetails: Info + LocaleInfo, as the driver sees the order. ZoneType: 0 a free order, 1 a free advance
     * order, 2 the driver's closed order, 3 the driver's order not yet started, 4 an unformed order.
     */
    JsonObject orderDetails(State.Order o, State.Driver d) {
        JsonArray lines = new JsonArray();
        for (State.Address a : o.addresses) lines.add(o("MainAddress", a.main, "SubAddress", a.sub == null ? "" : a.sub,
                "RemStart", a.rem, "Latitude", a.lat, "Longitude", a.lon));
        JsonArray options = new JsonArray();
        for (String name : o.options) options.add(o("DataType", 0, "OptionType", 0, "Count", 1, "Name", name));
        State.Tariff t = o.tariff == null ? null : state.tariff(o.tariff);
        JsonArray payments = new JsonArray();
        payments.add(o.payment);
        boolean own = d.callsign.equals(o.driver), closed = own && "COMPLETED".equals(o.state);
        int zoneType = closed ? 2 : own && "ASSIGNED".equals(o.state) ? 3 : o.unformed ? 4 : o.advance ? 1 : 0;
        return o("Info", o("Routes", routesOf(o), "PlayerSupport", o.audio ? "1" : "0", "ClientChatSupport", own && !closed && o.clientChat ? "1" : "0",
                        "OperChatSupport", own && !o.operatorDisabled ? "1" : "0",
                        "MoneyTransferSupport", own && !o.moneyTransferDisabled ? "1" : "0",
                        "ReviewSupport", closed && o.rating == 0 ? "1" : "0", "CallSupport", own && !empty(o.clientPhone) ? "1" : "0",
                        "OrganizationName", o.organization, "ZoneType", zoneType, "DateStartString", o.date),
                "LocaleInfo", o("DateCompleteInfo", o.date, "LengthInfo", routeLengthKm(o) + " km", "Options", options,
                        "TariffTypeName", t == null ? null : t.name, "SubInfo", o.comment, "LengthOutInfo", "",
                        "Addresses", lines, "PriceInfo", o("PriceString", priceText(o), "PricePrefix", "",
                                "PriceBackground", "#FFFFFF", "PriceColor", "#000000", "PriceIconVisible", "1",
                                "PaymentMethods", payments)));
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }

    double routeLengthKm(State.Order o) {
        double km = 0;
        for (int i = 1; i < o.addresses.size(); i++) {
            State.Address a = o.addresses.get(i - 1), b = o.addresses.get(i);
            km += distanceKm(a.lat, a.lon, b.lat, b.lon);
        }
        return Math.round(km * 10) / 10.0;
    }

    static final Map<String, String> STATE_LABELS = new HashMap<>();

    static {
        String[] pairs = {"IN_HOME", "Не на линии", "EMPTY", "Свободен", "PAUSED", "Перерыв", "MISSION_START", "Еду к клиенту",
                "MISSION_START_A", "Еду к клиенту", "DRIVER_WAIT_ARE", "На месте", "MISSION_PAUSE", "Пауза",
                "MISSION_PAUSE_1", "Ожидание клиента", "MISSION_DO", "Выполняю заказ", "MIS_DO_WAITING", "Платное ожидание"};
        for (int i = 0; i < pairs.length; i += 2) STATE_LABELS.put(pairs[i], pairs[i + 1]);
    }

    /** The planned route: each leg between the addresses cut into 10 straight steps, [[lat,lon],…]. */
    JsonArray routePoints(State.Order o) {
        JsonArray r = new JsonArray();
        for (int i = 0; i < o.addresses.size(); i++) {
            State.Address a = o.addresses.get(i);
            State.Address b = i + 1 < o.addresses.size() ? o.addresses.get(i + 1) : null;
            int steps = b == null ? 1 : 10;
            for (int k = 0; k < steps; k++) {
                JsonArray p = new JsonArray();
                p.add(b == null ? a.lat : a.lat + (b.lat - a.lat) * k / steps);
                p.add(b == null ? a.lon : a.lon + (b.lon - a.lon) * k / steps);
                r.add(p);
            }
        }
        return r;
    }

    /** DriverService.StateInfo: the driver's state, as the state poll (GetState) answers it. */
    JsonObject driverState(State.Driver d) {
        State.Order o = state.order(d.orderId);
        // an assigned order waiting for the driver's answer is the current one ("as" id = "o")
        JsonObject s = o("s", d.state, "sl", STATE_LABELS.getOrDefault(d.state, d.state),
                "o", o != null ? o.id : d.assigned != null ? d.assigned : "0", "ac", d.autoAssign ? 1 : 0,
                "ws", server.webSocket.url(), "did", d.callsign, "st", now() / 1000, "pi", state.pollSeconds, "cur", "₽");
        if (o != null) {
            State.Address first = o.addresses.isEmpty() ? null : o.addresses.get(0);
            s.addProperty("ot", o.type);
            s.addProperty("od", addressesText(o));
            s.addProperty("oc", o.comment);
            s.addProperty("cp", o.clientPhone);
            if (first != null) s.addProperty("pl", String.format(Locale.US, "%.6f;%.6f", first.lat, first.lon));
            if ("TAXIMETER".equals(o.type) && "DRIVING".equals(o.state)) countTrip(o, d);
            s.addProperty("pr", String.valueOf("TAXIMETER".equals(o.type) ? taximeterPrice(o) : o.price));
            s.addProperty("ro", o.accepted ? 1 : 0);
            s.addProperty("au", o.audio ? 1 : 0);
            JsonArray hw = new JsonArray();
            for (State.Address a : o.addresses) hw.add(o("MainAddress", a.main, "SubAddress", a.sub == null ? "" : a.sub,
                    "RemStart", a.rem, "Latitude", a.lat, "Longitude", a.lon));
            JsonArray times = new JsonArray();
            long t = o.acceptedAt == 0 ? now() / 1000 : o.acceptedAt;
            for (int i = 0; i < o.addresses.size(); i++) {
                JsonArray p = new JsonArray();
                p.add(t + i * 600L);
                times.add(p);
            }
            s.add("route", o("c", o.id, "a", strings(addressesText(o)), "r", routePoints(o), "rt", times, "hwpoints", hw));
            // the way driven to the client: the driver's fixes reported since taking the order
            JsonArray moved = new JsonArray();
            for (State.Fix f : state.locationsOf(d.callsign)) {
                if (!"ASSIGNED".equals(o.state) || f.received < o.acceptedAt * 1000 || f.lat == 0 && f.lon == 0) continue;
                JsonArray p = new JsonArray();
                p.add(f.lat);
                p.add(f.lon);
                moved.add(p);
            }
            s.add("mr", moved);
            // the route's state changes with its addresses and with the driven track
            s.addProperty("rs", Integer.toHexString((addressesText(o) + moved).hashCode()));
            s.addProperty("rh", true); // the planned route runs through the addresses: no connectors to them
            s.addProperty("cf", d.callsign.equals(o.driver));
            // the client's wait at the pickup has started (StartWait after arriving); false in the trip,
            // where the app then offers START WAIT again after a paid wait and the call button during one
            s.addProperty("wst", "WAITING".equals(o.state));
            s.addProperty("cc", o.clientChat);
            s.addProperty("nop", o.operatorDisabled);
            s.addProperty("nmt", o.moneyTransferDisabled);
            s.addProperty("rc", o.routeConfirmed);
            s.addProperty("apm", o.addPricesMode);
            // at the pickup: the driver's last reported fix within 150 m of it
            s.addProperty("np", first != null && distanceKm(d.lat, d.lon, first.lat, first.lon) < 0.15);
            s.addProperty("lf", "{0} км");
            s.addProperty("if", "{0} мин");
        }
        // the relocate button is toned down (1) for a driver in a zone, in full (0) without one
        s.addProperty("rm", d.zone == null ? 0 : 1);
        s.addProperty("sf", d.shift != null); // the driver bought a shift
        State.Zone zone = state.zone(d.zone);
        if (zone != null && (d.lat != 0 || d.lon != 0)) {
            s.addProperty("dt", String.format(Locale.US, "%.1f км до %s", distanceKm(d.lat, d.lon, zone.lat, zone.lon), zone.name));
        }
        State.Order assigned = state.order(d.assigned);
        if (assigned != null) s.add("as", o("id", assigned.id, "text", priceText(assigned) + ": " + addressesText(assigned)));
        State.Order offer = state.order(d.offer);
        if (offer != null && "FREE".equals(offer.state)) {
            s.add("of", o("id", offer.id, "text", priceText(offer) + ": " + addressesText(offer)));
        }
        // the newest active alarm of another driver is followed; "" ends a followed alarm
        State.Alarm alarm = null;
        for (State.Alarm a : state.alarms) {
            if (a.active && !a.callsign.equals(d.callsign)) alarm = a;
        }
        s.addProperty("al", alarm == null ? "" : alarm.id);
        if (alarm != null) {
            s.addProperty("alt", alarm.text);
            s.addProperty("all", String.format(Locale.US, "%.6f;%.6f", alarm.lat, alarm.lon));
        }
        return s;
    }

    /** OrderDetails.Info.Routes: one route, [[[lat,lon],…]]. */
    JsonArray routesOf(State.Order o) {
        JsonArray all = new JsonArray();
        all.add(routePoints(o));
        return all;
    }

    /** Auto-assign: a free driver with it on gets the first free order of the zone assigned (to accept). */
    void autoAssign(State.Driver d) {
        if (!d.autoAssign || d.orderId != null || d.assigned != null || !("EMPTY".equals(d.state))) return;
        for (State.Order o : freeOrdersFor(d)) {
            if (o.zone != null && o.zone.equals(d.zone)) {
                state.assign(o.id, d.callsign);
                return;
            }
        }
    }

    List<State.Order> freeOrdersFor(State.Driver d) {
        List<State.Order> list = new ArrayList<>();
        for (State.Order o : state.orders) {
            if (!"FREE".equals(o.state) || d.declined.contains(o.id)) continue;
            if (!d.tariffFilter.isEmpty() && o.tariff != null) {
                // the tariff filter holds the tariffs the driver unticked (FilterActivity sends those)
                State.Tariff t = state.tariff(o.tariff);
                if (t != null && (d.tariffFilter.contains(t.name) || d.tariffFilter.contains(t.id))) continue;
            }
            list.add(o);
        }
        return list;
    }

    /** The driver's current order, or the order named by the call (id/order). */
    State.Order orderOf(Call c) {
        String id = c.any("id", "order");
        State.Order o = state.order(id);
        if (o == null && c.driver != null) o = state.order(c.driver.orderId);
        return o;
    }

    /** The driver's own current order named by the call, else null. */
    State.Order ownOrder(Call c) {
        State.Order o = orderOf(c);
        return o != null && c.driver.callsign.equals(o.driver) ? o : null;
    }

    // ---- the methods ----

    private void register() {
        // --- session ---
        putOpen("Login", c -> {
            String callsign = c.get("l");
            String password = c.get("p");
            State.Driver d = null;
            if (callsign == null && c.token != null) {
                // re-login (language / city change) with the current session
                String cs = state.sessions.get(c.token);
                d = cs == null ? null : state.driver(cs);
            } else if (callsign != null) {
                d = state.driver(callsign);
                if (d != null && (password == null || !password.equals(d.password))) d = null;
            }
            if (d == null) {
                return o("s", 0, "m", "Неверный позывной или пароль");
            }
            String city = c.get("city");
            if (!empty(city)) {
                try {
                    long id = Long.parseLong(city);
                    if (state.cityById(id) == null) return o("s", 0, "m", "Город не найден");
                    d.cityId = id;
                } catch (NumberFormatException e) {
                    return o("s", 0, "m", "Город не найден");
                }
            }
            String token = c.token != null && d.callsign.equals(state.sessions.get(c.token)) ? c.token
                    : UUID.randomUUID().toString().replace("-", "");
            state.sessions.put(token, d.callsign);
            // mode 0: a new log-in on this phone ends the driver's other sessions; -1 (the same driver again) keeps them
            if (c.getInt("mode", -1) == 0) {
                for (Map.Entry<String, String> e : state.sessions.entrySet())
                    if (d.callsign.equals(e.getValue()) && !token.equals(e.getKey())) state.sessions.remove(e.getKey());
            }
            return loginInfo(d, token);
        });
        put("Logout", c -> {
            state.sessions.remove(c.token);
            if (c.driver.orderId == null) c.driver.state = "IN_HOME";
            return null;
        });
        // the agreement page's accept link (app:send)
        put("AcceptAgreement", c -> {
            c.driver.agreed = true;
            return "Соглашение принято";
        });
        putOpen("RequestCities", c -> {
            JsonArray a = new JsonArray();
            for (State.City city : state.cities) a.add(o("ID", city.id, "Name", city.name, "Region", city.region));
            return a;
        });
        putOpen("RequestPassword", c -> {
            String login = c.get("l");
            String how = c.get("type");
            State.Driver d = login == null ? null : state.driver(login);
            if (d == null) return "Позывной не найден";
            state.passwordRequests.add(d.callsign + ":" + how);
            return "SMS".equalsIgnoreCase(how) ? "Пароль отправлен по SMS на номер " + d.phone
                    : "Ожидайте звонка на номер " + d.phone;
        });
        put("GetState", c -> {
            recordLocation(c);
            autoAssign(c.driver);
            return driverState(c.driver);
        });

        // --- location reports ---
        Endpoint location = c -> {
            State.Fix f = new State.Fix();
            f.callsign = c.driver.callsign;
            f.method = c.method;
            f.params.putAll(c.params);
            f.params.remove("t");
            f.body = c.body.length == 0 ? null : c.text();
            f.received = now();
            f.lat = c.getDouble("latitude", c.getDouble("_latitude", 0));
            f.lon = c.getDouble("longitude", c.getDouble("_longitude", 0));
            JsonElement body = c.json();
            if (body != null && body.isJsonArray()) {
                // SendLocations: the offline stack, LocationReport[] (Lat, Lon, Time, Speed, DriverStatus, OrderId)
                for (JsonElement e : body.getAsJsonArray()) {
                    if (!e.isJsonObject()) continue;
                    JsonObject r = e.getAsJsonObject();
                    State.Fix one = new State.Fix();
                    one.callsign = f.callsign;
                    one.method = c.method;
                    one.body = r.toString();
                    one.received = f.received;
                    one.lat = num(r, "Lat");
                    one.lon = num(r, "Lon");
                    for (Map.Entry<String, JsonElement> kv : r.entrySet()) {
                        one.params.put(kv.getKey(), kv.getValue().isJsonNull() ? null : kv.getValue().getAsString());
                    }
                    state.locations.add(one);
                }
                return null;
            }
            if (f.lat != 0 || f.lon != 0) {
                c.driver.lat = f.lat;
                c.driver.lon = f.lon;
            }
            state.locations.add(f);
            return null;
        };
        put("SendLocation", location);
        put("SendLocations", location);

        // --- shift / status ---
        put("StartShift", c -> {
            recordLocation(c);
            State.Driver d = c.driver;
            if (!"IN_HOME".equals(d.state)) return result(false, "Смена уже начата");
            d.state = "EMPTY";
            if (d.zone == null && !state.zones.isEmpty()) d.zone = state.zones.get(0).id;
            return result(true, "Смена начата");
        });
        put("StopWork", c -> {
            State.Driver d = c.driver;
            if (d.orderId != null) return "Нельзя завершить работу с заказом";
            State.Order pending = state.order(d.assigned);
            if (pending != null) state.setOrderState(pending, "FREE");
            d.offer = null;
            d.state = "IN_HOME";
            return "Работа завершена";
        });
        put("SetAutoAssign", c -> {
            boolean on = "1".equals(c.get("on"));
            c.driver.autoAssign = on;
            return on ? "Автоназначение включено" : "Автоназначение выключено";
        });
        put("SetPanicMode", c -> {
            int mode = c.getInt("mode", 0);
            c.driver.panic = mode;
            if (mode == 0) {
                for (State.Alarm a : state.alarms) {
                    if (a.callsign.equals(c.driver.callsign)) a.active = false;
                }
                c.driver.alarmId = null;
            }
            return mode == 0 ? "Тревога отменена" : "Тревога";
        });
        put("SendAlarm", c -> {
            recordLocation(c);
            State.Driver d = c.driver;
            State.Alarm a = new State.Alarm();
            a.id = state.newId();
            a.callsign = d.callsign;
            a.text = "Тревога: " + d.callsign;
            a.lat = d.lat;
            a.lon = d.lon;
            state.alarms.add(a);
            d.panic = c.getInt("mode", 1);
            d.alarmId = a.id;
            State.Message m = state.addMessage(null, d.callsign, a.text);
            m.panic = true;
            m.alarmId = a.id;
            m.lat = d.lat;
            m.lon = d.lon;
            return "Тревога отправлена";
        });
        put("NotifyPreAlarm", c -> {
            recordLocation(c);
            state.callRequests.add("prealarm:" + c.driver.callsign);
            return null;
        });
        put("LoadAlarm", c -> {
            String id = c.get("id");
            for (State.Alarm a : state.alarms) {
                if (a.id.equals(id)) {
                    return o("tx", a.active ? a.text : "", "lat", a.lat, "lon", a.lon);
                }
            }
            return o("tx", "");
        });

        // --- zones / tariffs ---
        put("LoadZones", c -> {
            JsonArray zones = new JsonArray();
            for (State.Zone z : state.zones) {
                int drivers = 0, orders = 0;
                for (State.Driver d : state.drivers) {
                    if (z.id.equals(d.zone) && !"IN_HOME".equals(d.state)) drivers++;
                }
                for (State.Order o : state.orders) {
                    if (z.id.equals(o.zone) && "FREE".equals(o.state)) orders++;
                }
                int place = 0;
                if (z.id.equals(c.driver.zone)) {
                    for (State.Driver d : state.drivers) {
                        if (z.id.equals(d.zone) && !"IN_HOME".equals(d.state)) {
                            place++;
                            if (d == c.driver) break;
                        }
                    }
                }
                zones.add(o("id", z.id, "n", z.name + (place > 0 ? " (" + place + ")" : ""), "tp", "zone", "cd", z.id,
                        "dr", String.valueOf(drivers), "or", String.valueOf(orders)));
            }
            return o("c", zones, "hasAnyMyTariff", true);
        });
        put("LoadSubzones", c -> {
            State.Zone z = state.zone(c.get("zone"));
            JsonArray a = new JsonArray();
            if (z != null) {
                for (State.Subzone s : z.subzones) a.add(item(s.id, s.name, s.name, "lat", s.lat, "lon", s.lon,
                        "selected", s.id.equals(c.driver.subzone)));
            }
            return a;
        });
        Endpoint changeZone = c -> {
            String id = c.get("zone");
            State.Zone z = id == null ? null : state.zoneOf(id);
            if (z == null) return "Зона не найдена";
            State.Driver d = c.driver;
            if ("leavehome".equalsIgnoreCase(c.method) && "IN_HOME".equals(d.state)) d.state = "EMPTY";
            d.zone = z.id;
            d.subzone = z.id.equals(id) ? null : id;
            return "Вы в зоне " + z.name;
        };
        put("ChangeZone", changeZone);
        put("LeaveHome", changeZone);
        put("SetZoneFilter", c -> {
            List<String> ids = listParam(c, "zones");
            c.driver.zoneFilter.clear();
            c.driver.zoneFilter.addAll(ids);
            return result(true, ids.isEmpty() ? "Фильтр зон сброшен" : "Фильтр зон сохранён");
        });
        put("GetZoneFilter", c -> strings(c.driver.zoneFilter.toArray(new String[0])));
        put("GetTariffs", c -> {
            JsonArray a = new JsonArray();
            for (State.Tariff t : state.tariffs) a.add(item(t.id, t.name, null,
                    "selected", !c.driver.tariffFilter.contains(t.name) && !c.driver.tariffFilter.contains(t.id)));
            return a;
        });
        put("SetTariffFilter", c -> {
            List<String> names = listParam(c, "tariffs");
            c.driver.tariffFilter.clear();
            c.driver.tariffFilter.addAll(names);
            return names.isEmpty() ? "Фильтр тарифов сброшен" : "Фильтр тарифов сохранён";
        });

        // --- order lists ---
        put("RequestOrders", c -> {
            String zone = c.get("zone");
            JsonArray a = new JsonArray();
            List<State.Order> free = freeOrdersFor(c.driver);
            for (State.Order o : state.orders) {
                // the zone's free orders and the driver's own not started or closed ones (OrderActivity's kinds)
                boolean mine = c.driver.callsign.equals(o.driver) && ("ASSIGNED".equals(o.state) || "COMPLETED".equals(o.state));
                if ((free.contains(o) || mine) && (empty(zone) || "0".equals(zone) || zone.equals(o.zone))) a.add(option(o));
            }
            return a;
        });
        put("LoadOrders", c -> {
            recordLocation(c);
            JsonArray a = new JsonArray();
            for (State.Order o : freeOrdersFor(c.driver)) {
                State.Address first = o.addresses.isEmpty() ? null : o.addresses.get(0);
                if (first == null) continue;
                a.add(item(o.id, priceText(o), addressesText(o), "lat", first.lat, "lon", first.lon,
                        "price", String.valueOf(o.price), "detail", o.date));
            }
            return a;
        });
        put("GetOrder", c -> {
            State.Order o = state.order(c.get("id"));
            if (o == null) return Reply.text(500, "no such order");
            return orderDetails(o, c.driver);
        });
        put("LoadOrderPoints", c -> {
            State.Order o = orderOf(c);
            JsonArray a = new JsonArray();
            if (o != null) {
                for (int i = 0; i < o.addresses.size(); i++) {
                    JsonObject p = addressPoint(o.addresses.get(i));
                    if (i == 0) p.addProperty("PointType", 5);
                    a.add(p);
                }
            }
            return a;
        });
        put("GetOrderAudio", c -> {
            State.Order o = state.order(c.get("id"));
            if (o == null || !o.audio) return Reply.text(404, "no audio");
            return Reply.of(200, "audio/wav", Media.wav(Long.parseLong(o.id), 1500));
        });

        // --- order actions ---
        put("SendRequest", c -> {
            State.Order o = state.order(c.get("id"));
            if (o == null || !"FREE".equals(o.state)) return "";
            // the dispatcher approves a request for a free order at once when the driver is free
            if (state.autoApproveRequests && c.driver.orderId == null && !"IN_HOME".equals(c.driver.state)) {
                state.accept(o.id, c.driver.callsign);
                return "Заказ назначен вам";
            }
            return "Заявка на заказ принята";
        });
        put("AcceptOrder", c -> {
            recordLocation(c);
            State.Order o = state.order(c.get("id"));
            if (o == null) return "Заказ не найден";
            if (o.driver != null && !o.driver.equals(c.driver.callsign)) return "Заказ уже занят";
            if (c.driver.orderId != null && !o.id.equals(c.driver.orderId)) return "У вас уже есть заказ";
            if (o.driver == null && !"FREE".equals(o.state)) return "Заказ уже занят";
            state.accept(o.id, c.driver.callsign);
            return "Заказ принят";
        });
        put("DeclineOrder", c -> {
            State.Order o = state.order(c.get("id"));
            if (o == null) return "Заказ не найден";
            if (!c.driver.declined.contains(o.id)) c.driver.declined.add(o.id);
            if (o.id.equals(c.driver.offer)) c.driver.offer = null;
            if (c.driver.callsign.equals(o.driver) && "ASSIGNED".equals(o.state)) state.setOrderState(o, "FREE");
            return "Вы отказались от заказа";
        });
        put("StartOrder", c -> {
            State.Order o = ownOrder(c);
            if (o == null) return "Заказ не найден";
            o.startedAt = now() / 1000;
            state.setOrderState(o, "DRIVING");
            return "Поездка начата";
        });
        put("Arrive", c -> {
            recordLocation(c);
            State.Order o = ownOrder(c);
            if (o == null) return "Нет заказа";
            o.arrivedAt = now() / 1000;
            state.setOrderState(o, "ARRIVED");
            return "Клиенту сообщено, что вы на месте";
        });
        put("StartWait", c -> {
            // in the trip: paid waiting on/off; after arriving: waiting for the client
            State.Order o = ownOrder(c);
            if (o == null) return "Нет заказа";
            if ("DRIVING".equals(o.state)) {
                state.setOrderState(o, "PAID_WAIT");
                return "Платное ожидание начато";
            }
            if ("PAID_WAIT".equals(o.state)) {
                state.setOrderState(o, "DRIVING");
                return "Платное ожидание окончено";
            }
            if (o.arrivedAt == 0) o.arrivedAt = now() / 1000;
            state.setOrderState(o, "WAITING");
            return "Ожидание клиента";
        });
        put("PauseOrder", c -> {
            State.Order o = ownOrder(c);
            State.Driver d = c.driver;
            if (o == null) {
                // no order: a break (PAUSED) and back
                if ("EMPTY".equals(d.state)) d.state = "PAUSED";
                else if ("PAUSED".equals(d.state)) d.state = "EMPTY";
                else return "Перерыв сейчас невозможен";
                return "PAUSED".equals(d.state) ? "Перерыв" : "Перерыв окончен";
            }
            switch (o.state) {
                case "ARRIVED":
                    o.arrivedAt = now() / 1000;
                    state.setOrderState(o, "WAITING");
                    return "Ожидание клиента";
                case "DRIVING":
                    state.setOrderState(o, "PAUSED");
                    return "Заказ на паузе";
                case "PAUSED":
                    state.setOrderState(o, "DRIVING");
                    return "Заказ продолжен";
                default:
                    return "Пауза сейчас невозможна";
            }
        });
        put("Drive", c -> {
            recordLocation(c);
            State.Order o = ownOrder(c);
            if (o == null) return "Нет заказа";
            boolean paid = "1".equals(c.get("paidwait"));
            if ("WAITING".equals(o.state) && o.arrivedAt != 0 && !paid && now() / 1000 - o.arrivedAt > 600) {
                return "ORDWAIT# " + ((now() / 1000 - o.arrivedAt - 600) / 60 + 1);
            }
            if (paid && o.arrivedAt != 0) o.paidWait = (int) Math.max(1, (now() / 1000 - o.arrivedAt - 600) / 60 + 1);
            if (o.startedAt == 0) o.startedAt = now() / 1000;
            state.setOrderState(o, "DRIVING");
            return "Поехали";
        });
        put("RequestPaidWait", c -> {
            State.Order o = ownOrder(c);
            if (o == null) return strings("0", "0", "0", "0");
            long work = o.startedAt == 0 ? 0 : (now() / 1000 - o.startedAt) / 60;
            return strings(String.valueOf(o.paidWait), String.valueOf(work), c.driver.car == null ? "0" : c.driver.car,
                    o.paidWait > 0 ? "1" : "0");
        });
        put("SetPaidWait", c -> {
            State.Order o = ownOrder(c);
            if (o == null) return "Нет заказа";
            o.paidWait = c.getInt("wait", o.paidWait);
            if ("1".equals(c.get("paid")) && "WAITING".equals(o.state)) state.setOrderState(o, "DRIVING");
            return "Платное ожидание: " + o.paidWait + " мин";
        });
        Endpoint callClient = c -> {
            State.Order o = orderOf(c);
            String phone = c.any("phone");
            state.callRequests.add("client:" + (o != null ? o.id : phone));
            return "Соединяем с клиентом";
        };
        put("CallClient", callClient);
        put("RequestCallback", c -> {
            state.callRequests.add("callback:" + c.driver.callsign);
            return "Диспетчер перезвонит вам";
        });
        put("ChangeRoute", c -> {
            // route = the points' hardway codes joined by "|" (EditPointsAdapter.buildRouteString)
            State.Order o = ownOrder(c);
            if (o == null) return "Нет заказа";
            String route = c.any("route");
            List<State.Address> list = new ArrayList<>();
            if (route != null) {
                for (String code : route.split("\\|")) {
                    State.Address a = fromHardway(code.trim());
                    if (a == null) return "Неверная точка маршрута: " + code;
                    list.add(a);
                }
            }
            if (list.size() < 2) return "Маршрут должен содержать хотя бы две точки";
            o.addresses = list;
            o.routeConfirmed = true;
            return "Маршрут изменён";
        });
        put("SendDelay", c -> {
            State.Order o = ownOrder(c);
            if (o == null) return "Нет заказа";
            o.delay = c.getInt("delay", 0);
            return "Опоздание " + o.delay + " мин";
        });
        put("RequestAddPrices", c -> {
            State.Order o = orderOf(c);
            if (o == null) return strings("0", "0", "0", "0");
            return strings(String.valueOf(o.addWait), String.valueOf(o.addLuggage), String.valueOf(o.addLength),
                    String.valueOf(o.addTime));
        });
        put("SendAddPrices", c -> {
            State.Order o = ownOrder(c);
            if (o == null) return "Нет заказа";
            o.addWait = c.getInt("wait", o.addWait);
            o.addLength = c.getInt("length", o.addLength);
            o.addLuggage = c.getInt("luggage", o.addLuggage);
            o.addTime = c.getInt("time", o.addTime);
            return "Надбавки сохранены";
        });
        put("GetCancelReasons", c -> {
            JsonArray a = new JsonArray();
            for (State.CancelReason r : state.cancelReasons) a.add(item(r.id, r.name, r.name,
                    "commentRequired", r.commentRequired, "commentEnabled", r.commentEnabled,
                    "showCallButton", r.showCallButton));
            return a;
        });
        put("CancelOrder", c -> {
            State.Order o = ownOrder(c);
            if (o == null) return "Нет заказа";
            String reason = c.get("reason");
            State.CancelReason r = null;
            for (State.CancelReason cr : state.cancelReasons) {
                if (cr.id.equals(reason)) r = cr;
            }
            if (r == null) return "Укажите причину";
            String comment = c.any("comment");
            if (r.commentRequired && empty(comment)) return "Укажите комментарий";
            o.cancelReason = r.id;
            o.cancelComment = comment;
            state.setOrderState(o, "CANCELLED");
            return "Заказ отменён";
        });
        put("RequestOrderParams", c -> {
            State.Order o = orderOf(c);
            if (o == null) return strings("0", "0", "0", "0");
            return strings(o.urban, o.interurban, o.length, o.time);
        });
        put("SendOrderParams", c -> saveOrderParams(c, "Параметры сохранены"));
        put("UpdateOrder", c -> saveOrderParams(c, "Заказ обновлён"));
        put("RequestFinalPrice", c -> {
            State.Order o = ownOrder(c);
            if (o == null) return "0";
            return String.valueOf(o.finalPrice > 0 ? o.finalPrice : computePrice(o));
        });
        Endpoint taxPrice = c -> {
            State.Order o = orderOf(c);
            if (o == null) return item("0", null, null, "price", "0", "priceMode", "0", "paramsMode", "0");
            o.taxUrbanKm = (float) c.getDouble("urban", o.taxUrbanKm);
            o.taxInterurbanKm = (float) c.getDouble("iurban", o.taxInterurbanKm);
            o.taxIdle = (long) c.getDouble("idle", o.taxIdle);
            long price = o.fixedPrice ? o.price : taximeterPrice(o);
            return item(o.id, null, String.valueOf(price), "price", String.valueOf(price), "priceMode", o.fixedPrice,
                    "paramsMode", o.fixedParams);
        };
        put("GetTaxPrices", taxPrice);
        put("CompleteOrder", c -> {
            recordLocation(c);
            State.Order o = ownOrder(c);
            if (o == null) return "Нет заказа";
            String price = c.get("newPrice");
            long p = o.price;
            try {
                if (!empty(price)) p = Math.round(Double.parseDouble(price.replace(',', '.')));
            } catch (NumberFormatException e) {
                return "Неверная цена";
            }
            if (c.get("urban") != null) o.taxUrbanKm = (float) c.getDouble("urban", 0);
            if (c.get("iurban") != null) o.taxInterurbanKm = (float) c.getDouble("iurban", 0);
            if (c.get("idle") != null) o.taxIdle = (long) c.getDouble("idle", 0);
            o.finalPrice = p;
            state.setOrderState(o, "COMPLETED");
            return "Заказ выполнен: " + p + " ₽";
        });
        put("SendTrack", c -> {
            state.tracks.add(c.text());
            return null;
        });
        put("SendClientRating", c -> {
            State.Order o = state.order(c.get("id"));
            if (o == null) return "Заказ не найден";
            o.rating = c.getInt("rating", 0);
            o.ratingReasons = c.any("reasons");
            o.ratingComment = c.any("comment");
            return "";
        });

        // --- addresses ---
        put("FindAddresses", c -> {
            // the addresses nearest to the fix: places as they are, streets as their nearest house
            recordLocation(c);
            double lat = c.getDouble("latitude", c.getDouble("_latitude", c.driver.lat));
            double lon = c.getDouble("longitude", c.getDouble("_longitude", c.driver.lon));
            List<State.Address> list = new ArrayList<>();
            for (State.Address s : state.streets) {
                if (s.type != 2) {
                    list.add(s);
                    continue;
                }
                State.Address h = new State.Address();
                int n = (int) Math.max(1, Math.round((lat - s.lat) / 0.00018));
                h.main = s.main + ", " + n;
                h.sub = s.sub;
                h.lat = s.lat + n * 0.00018;
                h.lon = s.lon;
                h.placeId = s.placeId;
                h.placeName = s.placeName;
                h.streetId = s.streetId;
                h.type = 0;
                list.add(h);
            }
            list.sort((x, y) -> Double.compare(distanceKm(lat, lon, x.lat, x.lon), distanceKm(lat, lon, y.lat, y.lon)));
            JsonArray a = new JsonArray();
            for (int i = 0; i < Math.min(5, list.size()); i++) a.add(addressPoint(list.get(i)));
            return a;
        });
        put("SearchAddresses", c -> {
            // cities (type 3) narrow the search; streets (2) need a house number; places (1) are final
            String q = c.get("q");
            long city = (long) c.getDouble("city", 0);
            JsonArray a = new JsonArray();
            if (!empty(q)) {
                String lq = q.toLowerCase(Locale.ROOT);
                if (city == 0) {
                    for (State.City ct : state.cities) {
                        if (ct.name.toLowerCase(Locale.ROOT).contains(lq)) {
                            State.Address p = new State.Address();
                            p.main = ct.name;
                            p.sub = ct.region;
                            p.lat = ct.lat;
                            p.lon = ct.lon;
                            p.placeId = ct.id;
                            p.placeName = ct.name;
                            p.type = 3;
                            a.add(addressPoint(p));
                        }
                    }
                }
                for (State.Address s : state.streets) {
                    if (city != 0 && s.placeId != city) continue;
                    if (s.main.toLowerCase(Locale.ROOT).contains(lq)) a.add(addressPoint(s));
                }
            }
            return a;
        });
        put("GeocodeHouse", c -> {
            String street = c.get("street");
            String house = c.get("house");
            if (empty(house)) return "";
            for (State.Address s : state.streets) {
                if (s.type == 2 && String.valueOf(s.streetId).equals(street)) {
                    // houses lie 20 m apart along the street
                    int n = 1;
                    try {
                        n = Integer.parseInt(house.replaceAll("\\D.*", ""));
                    } catch (Exception ignored) {
                    }
                    return hardway(s.lat + n * 0.00018, s.lon, s.main + ", " + house);
                }
            }
            return "";
        });

        // --- account ---
        put("RequestProfile", c -> {
            State.Driver d = c.driver;
            State.Car car = car(d.car);
            JsonArray a = new JsonArray();
            a.add(item("driver_callsign", "Позывной", d.callsign));
            a.add(item("driver_account", "Счёт", d.callsign, "flag", "1"));
            a.add(item("driver_balance", "Баланс", d.balance + " ₽"));
            a.add(item("driver_balance_dop", "Бонусы", "0 ₽"));
            a.add(item("driver_name", "Водитель", d.name));
            a.add(item("driver_phone", "Телефон", d.phone, "tag", "Driver_PhoneNumber", "extra", d.phone));
            a.add(item("driver_email", "E-mail", d.email, "tag", "Driver_Email"));
            a.add(item("driver_rating", "Рейтинг", d.rating, "tag", "Driver_rating"));
            a.add(item("photo_review", "Фотоосмотр", "", "tag", "photo_review", "code", d.callsign));
            if (car != null) a.add(item("driver_car", "Автомобиль", car.name, "tag", "Driver_Car", "url", server.rootUrl() + "/pages/car"));
            if (d.shift != null) a.add(item("driver_shift", "Смена", d.shift));
            return a;
        });
        put("RequestRating", c -> c.driver.ratingText != null ? c.driver.ratingText : "Ваш рейтинг: " + c.driver.rating);
        put("SaveEmail", c -> {
            String email = c.get("email");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "Неверный e-mail";
            c.driver.email = email;
            return "E-mail сохранён";
        });
        put("SavePhone", c -> {
            String phone = c.get("phone");
            if (phone == null || phone.replaceAll("\\D", "").length() < 10) return "Неверный номер телефона";
            c.driver.phone = phone;
            return "Телефон сохранён";
        });
        put("RequestBindings", c -> {
            JsonArray a = new JsonArray();
            a.add(item("url", "Пополнить через сайт", "Оплата картой", "detail", server.rootUrl() + "/pages/pay"));
            a.add(item("paymentinfo", null, "Минимальная сумма 100 ₽"));
            for (State.Card card : state.cards) {
                if (card.callsign == null || card.callsign.equals(c.driver.callsign)) a.add(item(card.id, card.name, card.name, "state", "1"));
            }
            return a;
        });
        put("AddFunds", c -> {
            long sum;
            try {
                sum = Long.parseLong(c.get("sum").trim());
            } catch (Exception e) {
                return item("0", null, "Неверная сумма", "status", "0");
            }
            if (sum < 100) return item("0", null, "Минимальная сумма 100 ₽", "status", "0");
            String binding = c.get("binding");
            String requestId = c.get("request");
            for (State.Payment p : state.payments) {
                if (requestId != null && requestId.equals(p.requestId)) {
                    return item(p.id, null, "Платёж уже создан", "status", "0");
                }
            }
            State.Payment p = new State.Payment();
            p.id = state.newId();
            p.callsign = c.driver.callsign;
            p.sum = sum;
            p.binding = empty(binding) || "0".equals(binding) ? null : binding;
            p.requestId = requestId;
            state.payments.add(p);
            if (p.binding != null) {
                // a bound card pays at once
                boolean known = false;
                for (State.Card card : state.cards) known |= card.id.equals(p.binding);
                if (!known) return item(p.id, null, "Карта не найдена", "status", "0");
                p.done = true;
                c.driver.balance += sum;
                return item(p.id, null, "Счёт пополнен на " + sum + " ₽", "status", "0");
            }
            return item(p.id, null, "Перейдите к оплате", "status", "1", "state", "1", "detail", server.rootUrl() + "/pages/pay",
                    "postParams", "payment=" + p.id + "&sum=" + sum);
        });
        put("DeleteBinding", c -> {
            String id = c.get("id");
            for (State.Card card : state.cards) {
                if (card.id.equals(id) && (card.callsign == null || card.callsign.equals(c.driver.callsign))) {
                    state.cards.remove(card);
                    return result(true, "Карта удалена");
                }
            }
            return result(false, "Карта не найдена");
        });
        put("LoadShifts", c -> {
            JsonArray a = new JsonArray();
            for (State.Shift s : state.shifts) a.add(item(s.id, s.name, s.name, "price", String.valueOf(s.price),
                    "code", s.price + " ₽", "description", s.description, "selected", s.id.equals(c.driver.shift)));
            return a;
        });
        put("BuyShift", c -> {
            String id = c.get("id");
            State.Shift s = null;
            for (State.Shift x : state.shifts) {
                if (x.id.equals(id)) s = x;
            }
            if (s == null) return "Смена не найдена";
            if (c.driver.balance < s.price) return "Недостаточно средств: нужно " + s.price + " ₽, на счёте " + c.driver.balance + " ₽";
            c.driver.balance -= s.price;
            c.driver.shift = s.id;
            return "Смена куплена: " + s.name;
        });
        put("LoadAutos", c -> {
            JsonArray a = new JsonArray();
            for (String id : c.driver.cars) {
                State.Car car = car(id);
                if (car != null) a.add(item(car.id, car.name, car.number, "selected", car.id.equals(c.driver.car)));
            }
            return a;
        });
        put("ChangeAuto", c -> {
            String id = c.get("id");
            if (id == null || !c.driver.cars.contains(id)) return result(false, "Автомобиль не найден");
            if (c.driver.orderId != null) return result(false, "Нельзя сменить автомобиль на заказе");
            c.driver.car = id;
            return result(true, "Автомобиль изменён: " + car(id).name);
        });
        put("TransferMoney", c -> {
            long sum;
            try {
                sum = Long.parseLong(c.get("sum").trim());
            } catch (Exception e) {
                return "Неверная сумма";
            }
            if (sum <= 0) return "Неверная сумма";
            String to = c.get("to");
            State.Driver recipient = null;
            if (!empty(to)) {
                recipient = state.driver(to);
                if (recipient == null || recipient == c.driver) return "Позывной не найден";
            } else {
                State.Order o = state.order(c.get("id"));
                if (o == null || !c.driver.callsign.equals(o.driver)) return "Заказ не найден";
            }
            if (c.driver.balance < sum) return "Недостаточно средств: на счёте " + c.driver.balance + " ₽";
            c.driver.balance -= sum;
            if (recipient != null) recipient.balance += sum;
            return "";
        });

        // --- messages ---
        Endpoint admList = c -> {
            boolean surveys = c.method.toLowerCase(Locale.ROOT).contains("survey");
            JsonArray a = new JsonArray();
            for (State.AdmMessage m : surveys ? state.admSurveys : state.admMessages) {
                // a survey's detail is the page AdmSurveysActivity opens
                if (m.to == null || m.to.equals(c.driver.callsign)) a.add(item(m.id, m.title, m.text, "detail",
                        surveys ? server.rootUrl() + m.url : m.date, "date", m.date, "state", m.read, "flag", m.read));
            }
            return a;
        };
        put("RequestAdmMessages", admList);
        put("RequestAdmSurveys", admList);
        put("RequestAdmMessage", c -> {
            String id = c.get("id");
            for (State.AdmMessage m : state.admMessages) {
                if (m.id.equals(id)) {
                    m.read = true;
                    return item(m.id, m.title, m.text, "detail", m.date, "date", m.date);
                }
            }
            for (State.AdmMessage m : state.admSurveys) {
                if (m.id.equals(id)) {
                    m.read = true;
                    return item(m.id, m.title, m.text, "detail", m.date, "date", m.date);
                }
            }
            return Reply.text(500, "no such message");
        });
        Endpoint messageStatus = c -> {
            state.messageStatuses.add(new String[]{c.driver == null ? null : c.driver.callsign,
                    c.get("id"), c.get("data"), c.get("status")});
            return result(true, "");
        };
        putOpen("SendMessageStatus", messageStatus);
        // the report is kept in state.requests, as every request is
        putOpen("ReportError", c -> null);
        put("LoadChatChannels", c -> {
            JsonArray a = new JsonArray();
            for (State.Channel ch : state.channels) {
                // unread: others' messages after the last one this driver loaded from the channel
                int count = 0;
                long read = c.driver.chatRead.getOrDefault(ch.id, 0L);
                for (State.Message m : state.messages) {
                    if (ch.id.equals(m.channel) && m.id > read && !c.driver.callsign.equals(m.callsign)) count++;
                }
                a.add(item(ch.id, ch.title, null, "unreadCount", count, "limit", 100, "locationFlag", true));
            }
            return a;
        });
        put("LoadChatMessages", c -> {
            String chat = c.get("chat");
            long last = (long) c.getDouble("last", 0);
            JsonArray a = new JsonArray();
            // newest first: the app reverses the batch (ChatTab → addMessages(results, true, ..)) and takes its last id
            for (int i = state.messages.size() - 1; i >= 0; i--) {
                State.Message m = state.messages.get(i);
                if (m.id <= last) continue;
                boolean channelMatch = chat == null || "0".equals(chat) || chat.equals(m.channel)
                        || "messages".equals(chat) && m.channel == null && (m.to == null || m.to.equals(c.driver.callsign));
                if (channelMatch) {
                    a.add(chatMessage(m, c.driver));
                    if (chat != null) c.driver.chatRead.merge(chat, m.id, Math::max);
                }
            }
            return a;
        });
        put("SendChatMessage", c -> {
            if (c.driver.chatBan) return "Вам запрещено писать в чат";
            String text = c.get("text");
            if (empty(text)) return "Пустое сообщение";
            String chat = c.get("chat");
            State.Message m = state.addMessage(empty(chat) ? null : chat, c.driver.callsign, text);
            m.reply = c.any("reply");
            m.lat = c.getDouble("lat", c.driver.lat);
            m.lon = c.getDouble("lon", c.driver.lon);
            m.nickname = c.driver.name;
            return "";
        });

        // --- photo reviews ---
        put("GetPhotoReviews", c -> {
            String code = c.get("code");
            JsonArray a = new JsonArray();
            for (State.ReviewType t : state.reviewTypes) {
                State.Review r = null;
                for (State.Review x : state.reviews) {
                    if (t.typeId.equals(x.typeId) && c.driver.callsign.equals(x.callsign)) r = x;
                }
                if (r == null) {
                    a.add(o("Status", "", "Delete", 0, "CommentAvailable", 1, "Code", t.code, "TypeId", t.typeId,
                            "TypeName", t.typeName, "Width", 800, "Height", 600));
                }
            }
            for (State.Review r : state.reviews) {
                if (!c.driver.callsign.equals(r.callsign)) continue;
                if (!empty(code) && !"0".equals(code) && !code.equals(r.code) && !code.equals(c.driver.callsign)) continue;
                a.add(attachment(r));
            }
            return a;
        });
        put("GetPhotoReview", c -> {
            String guid = c.get("guid");
            State.Review r = guid == null ? null : state.review(guid);
            if (r == null || r.data == null) return Reply.text(404, "no photo");
            return Reply.of(200, "image/jpeg", r.data);
        });
        Endpoint upload = c -> {
            JsonElement body = c.json();
            if (body == null || !body.isJsonObject()) return Reply.text(500, "bad upload");
            JsonObject p = body.getAsJsonObject();
            String code = str(p, "Code");
            int count = (int) num(p, "PackCount");
            int current = (int) num(p, "PackCurrent");
            String data = str(p, "Data");
            if (code == null || count < 1 || current < 1 || current > count || data == null) {
                return Reply.text(500, "bad upload");
            }
            String key = c.driver.callsign + "/" + code;
            String[] parts = state.uploads.get(key);
            if (parts == null || parts.length != count || current == 1) {
                parts = new String[count];
                state.uploads.put(key, parts);
            }
            parts[current - 1] = data;
            for (String part : parts) {
                if (part == null) return result(true, "Часть " + current + " из " + count);
            }
            state.uploads.remove(key);
            StringBuilder all = new StringBuilder();
            for (String part : parts) all.append(part);
            byte[] bytes = Base64.getMimeDecoder().decode(all.toString());
            State.Review r = new State.Review();
            r.guid = UUID.randomUUID().toString();
            r.guidPreview = r.guid;
            r.callsign = c.driver.callsign;
            r.code = code;
            State.ReviewType type = null;
            for (State.ReviewType t : state.reviewTypes) {
                if (t.code.equals(code) || t.typeId.equals(code)) type = t;
            }
            r.typeId = type == null ? code : type.typeId;
            r.typeName = type == null ? code : type.typeName;
            r.comment = str(p, "Comment");
            r.date = formatDate(now());
            r.status = "New";
            r.data = bytes;
            int[] size = imageSize(bytes);
            r.width = size[0];
            r.height = size[1];
            state.reviews.add(r);
            return result(true, "Фото загружено");
        };
        put("UploadPhotoReview", upload);
        put("DeletePhotoReview", c -> {
            String guid = c.get("guid");
            State.Review r = guid == null ? null : state.review(guid);
            if (r == null || !c.driver.callsign.equals(r.callsign)) return "Фото не найдено";
            if (!r.deletable) return "Фото нельзя удалить";
            state.reviews.remove(r);
            return "Фото удалено";
        });

        // --- offline maps / push / update ---
        put("GetMaps", c -> {
            JsonArray a = new JsonArray();
            for (State.MapFile m : state.maps) {
                a.add(o("MD5", m.md5, "Url", server.rootUrl() + "/maps/" + m.fileName, "Name", m.name, "Size", m.size,
                        "Directory", m.directory, "FileName", m.fileName, "Id", m.md5));
            }
            return a;
        });
        put("RegisterPush", c -> {
            c.driver.pushToken = c.get("token");
            return result(true, "");
        });
        putOpen("UpdateInfo", c -> {
            State.Update u = state.update;
            if (u == null || u.data == null) return o();
            return o("VersionCode", u.versionCode, "VersionName", u.versionName, "MinSdkVersion", u.minSdk,
                    "TargetSdkVersion", u.targetSdk, "Checksum", Media.hex("SHA-1", u.data),
                    "FilePath", server.updateFileUrl(), "FileSize", u.data.length, "LastModified", u.lastModified);
        });
    }

    /** Pages the app opens in its WebView (agreement, the city's tariffs, payment, surveys). The payment page pays when posted. */
    Reply page(Call c) {
        String name = c.method;
        String html;
        if (name.startsWith("pay")) {
            String id = c.any("payment");
            State.Payment paid = null;
            synchronized (state) {
                for (State.Payment p : state.payments) {
                    if (p.id.equals(id) && !p.done) {
                        p.done = true;
                        State.Driver d = state.driver(p.callsign);
                        if (d != null) d.balance += p.sum;
                        paid = p;
                    }
                }
            }
            html = paid != null
                    ? "<html><body><h3>Оплата " + paid.sum + " ₽ принята</h3><a href=\"app:toast('Оплачено')\">OK</a> "
                    + "<a href=\"app:closebrowser\">Закрыть</a></body></html>"
                    : "<html><body><h3>Оплата</h3><p>Платёж не найден</p><a href=\"app:closebrowser\">Закрыть</a></body></html>";
        } else if (name.startsWith("survey/")) {
            // the survey whose url this page is
            html = "<html><body><p>Опрос не найден</p>";
            synchronized (state) {
                for (State.AdmMessage m : state.admSurveys) {
                    if (("/pages/" + name).equals(m.url)) html = "<html><body><h3>" + m.title + "</h3><p>" + m.text + "</p>";
                }
            }
            html += "<a href=\"app:closebrowser\">Закрыть</a></body></html>";
        } else if (name.startsWith("tariffs")) {
            StringBuilder b = new StringBuilder("<html><body><h3>Тарифы</h3>");
            synchronized (state) {
                for (State.Tariff t : state.tariffs)
                    b.append("<p>").append(t.name).append(": ").append(t.basePrice).append(" ₽ + ").append(t.kmUrban).append(" ₽/км</p>");
            }
            html = b.append("</body></html>").toString();
        } else {
            html = "<html><body><h3>Соглашение</h3><p>Тестовое пользовательское соглашение.</p>"
                    + "<a href=\"app:send('AcceptAgreement')\">Принять</a></body></html>";
        }
        return Reply.of(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- small helpers ----

    void recordLocation(Call c) {
        if (c.get("latitude") == null && c.get("_latitude") == null) return;
        State.Fix f = new State.Fix();
        f.callsign = c.driver.callsign;
        f.method = c.method;
        f.params.putAll(c.params);
        f.params.remove("t");
        f.received = now();
        f.lat = c.getDouble("latitude", c.getDouble("_latitude", 0));
        f.lon = c.getDouble("longitude", c.getDouble("_longitude", 0));
        c.driver.lat = f.lat;
        c.driver.lon = f.lon;
        state.locations.add(f);
    }

    JsonObject chatMessage(State.Message m, State.Driver me) {
        return o("i", m.id, "n", m.nickname, "c", m.channel, "m", m.text, "d", formatDate(m.time), "r", m.admin ? "Диспетчер" : null,
                "to", m.to, "panic", m.panic ? m.alarmId : null, "lat", String.valueOf(m.lat), "lon", String.valueOf(m.lon),
                "forMe", m.to != null && m.to.equals(me.callsign), "a", true, "cs", m.callsign, "t", 0, // t 1 makes ChatTab replace its list with the batch
                "adm", m.admin, "pv", m.admin);
    }

    JsonObject attachment(State.Review r) {
        return o("Status", r.status, "Delete", r.deletable ? 1 : 0, "CommentAvailable", 1, "Comment", r.comment,
                "FileComment", r.fileComment, "Date", r.date, "Guid", r.guid, "GuidPreview", r.guidPreview,
                "Code", r.code, "TypeId", r.typeId, "TypeName", r.typeName, "Width", r.width, "Height", r.height);
    }

    State.Car car(String id) {
        for (State.Car car : state.cars) {
            if (car.id.equals(id)) return car;
        }
        return null;
    }

    long computePrice(State.Order o) {
        State.Tariff t = o.tariff == null ? null : state.tariff(o.tariff);
        if (t == null) return o.price;
        double urban = parse(o.urban), inter = parse(o.interurban), time = parse(o.time);
        if (urban == 0 && inter == 0 && time == 0) return o.price;
        return Math.round(t.basePrice + urban * t.kmUrban + inter * t.kmInterurban + time * t.idleMinute);
    }

    /**
     * The taximeter of a TAXIMETER trip, counted as the app counts it, from the fixes the driver reported
     * (SendLocation, SendLocations; other requests only repeat the last one) since the trip started, as they
     * came, timed by the app (lts, or Time of an offline one): the way between two fixes is urban inside the
     * city's radius and interurban outside it; slower than 5 km/h the time between them is idle instead.
     */
    void countTrip(State.Order o, State.Driver d) {
        List<State.Fix> fixes = new ArrayList<>();
        for (State.Fix f : state.locationsOf(d.callsign)) {
            if (f.method.startsWith("SendLocation") && f.received >= o.startedAt * 1000 && (f.lat != 0 || f.lon != 0)) fixes.add(f);
        }
        State.City city = state.cityById(d.cityId);
        double urban = 0, interurban = 0;
        long idle = 0;
        for (int i = 1; i < fixes.size(); i++) {
            State.Fix a = fixes.get(i - 1), b = fixes.get(i);
            double metres = distanceKm(a.lat, a.lon, b.lat, b.lon) * 1000;
            long seconds = Math.round((fixTime(b) - fixTime(a)) / 1000.0);
            if (metres < seconds * 5 / 3.6) idle += seconds;
            else if (city == null || city.radius <= 0 || distanceKm(city.lat, city.lon, b.lat, b.lon) * 1000 <= city.radius) urban += metres;
            else interurban += metres;
        }
        o.taxUrbanKm = (float) (urban / 1000);
        o.taxInterurbanKm = (float) (interurban / 1000);
        o.taxIdle = idle / 60;
    }

    /** A fix's time on the server's clock in ms, as the app sends it. */
    static long fixTime(State.Fix f) {
        String t = f.params.get("lts");
        if (t == null) t = f.params.get("_lts");
        if (t == null) t = f.params.get("Time");
        return (long) parse(t);
    }

    long taximeterPrice(State.Order o) {
        State.Tariff t = o.tariff == null ? null : state.tariff(o.tariff);
        if (t == null) return o.price;
        return Math.round(t.basePrice + o.taxUrbanKm * t.kmUrban + o.taxInterurbanKm * t.kmInterurban
                + o.taxIdle * t.idleMinute);
    }

    static double parse(String s) {
        try {
            return Double.parseDouble(s.replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    static String nz(String v, String def) {
        return v == null ? def : v;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
        } catch (Exception ex) {
            return 0;
        }
    }

    /** A list parameter: the comma-separated value of the name. */
    static List<String> listParam(Call c, String name) {
        List<String> list = new ArrayList<>();
        String v = c.get(name);
        if (v != null) {
            for (String s : v.split(",")) {
                if (!s.trim().isEmpty()) list.add(s.trim());
            }
        }
        return list;
    }

    /** Width and height of a PNG or JPEG, or 0×0. */
    static int[] imageSize(byte[] b) {
        try {
            if (b.length > 24 && (b[0] & 0xFF) == 0x89 && b[1] == 'P') {
                return new int[]{(b[16] & 0xFF) << 24 | (b[17] & 0xFF) << 16 | (b[18] & 0xFF) << 8 | (b[19] & 0xFF),
                        (b[20] & 0xFF) << 24 | (b[21] & 0xFF) << 16 | (b[22] & 0xFF) << 8 | (b[23] & 0xFF)};
            }
            if (b.length > 4 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) {
                int i = 2;
                while (i + 9 < b.length) {
                    if ((b[i] & 0xFF) != 0xFF) return new int[]{0, 0};
                    int marker = b[i + 1] & 0xFF;
                    int len = (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
                    if (marker >= 0xC0 && marker <= 0xC3) {
                        return new int[]{(b[i + 7] & 0xFF) << 8 | (b[i + 8] & 0xFF), (b[i + 5] & 0xFF) << 8 | (b[i + 6] & 0xFF)};
                    }
                    i += 2 + len;
                }
            }
        } catch (Exception ignored) {
        }
        return new int[]{0, 0};
    }
}
