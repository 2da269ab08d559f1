// Stand-in for the taxi dispatch server, written from the app's requests: its whole state, in memory.
package dispatchserver;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Everything the server knows. Seeded from /dispatch.json (stubs/data/dispatch.json); tests read and
 * change the public fields directly (synchronize on the State when changing several at once).
 */
public class State {

    public static class City {
        public long id;
        public String name;
        public String region;
        public double lat;
        public double lon;
        /** the location the city asks of its drivers: 0 none, 1 wanted, 2 required (log-in "gpsReq") */
        public int gpsReq;
        /** the city's web page under /pages/ and its title (the main menu's item), or null */
        public String page;
        public String pageTitle;
        /** metres around lat/lon (the log-in's pointRadius): a trip beyond it is interurban */
        public int radius;
    }

    public static class Driver {
        public String callsign;
        public String password;
        public String name;
        public String phone;
        public String email;
        public String rating = "5.0";
        public String ratingText;
        public long balance;
        public long cityId = 1;
        public String zone;
        public String subzone;
        /** IN_HOME, EMPTY, PAUSED, MISSION_START, MISSION_START_A, DRIVER_WAIT_ARE, MISSION_PAUSE, MISSION_PAUSE_1, MISSION_DO, MIS_DO_WAITING */
        public String state = "IN_HOME";
        /** the order the driver works on (accepted), or null */
        public String orderId;
        /** an order the dispatcher assigned that waits for the driver's accept (state poll "as"), or null */
        public String assigned;
        /** a free order offered to the driver (state poll "of"), or null */
        public String offer;
        public String car;
        public List<String> cars = new ArrayList<>();
        public boolean autoAssign;
        public int panic;
        public String alarmId;
        public List<String> zoneFilter = new ArrayList<>();
        public List<String> tariffFilter = new ArrayList<>();
        public String shift;
        public boolean chatBan;
        public boolean admin;
        /** the driver accepted the agreement page (AcceptAgreement); until then the log-in sends it */
        public boolean agreed;
        public String pushToken;
        public double lat;
        public double lon;
        public List<String> declined = new ArrayList<>();
        /** chat channel id → the last message id the driver loaded */
        public Map<String, Long> chatRead = new LinkedHashMap<>();
    }

    public static class Address {
        public String main;
        public String sub;
        public double lat;
        public double lon;
        public long streetId;
        public long placeId;
        public String placeName;
        public String rem;
        public int type;
    }

    public static class Order {
        public String id;
        public String zone;
        public String tariff;
        /** FREE, ASSIGNED, ARRIVED, WAITING, DRIVING, PAID_WAIT, PAUSED, COMPLETED, CANCELLED */
        public String state = "FREE";
        public String driver;
        /** the driver accepted the assignment (state poll "ro") */
        public boolean accepted;
        public long price;
        public long finalPrice;
        public String priceText;
        public String payment = "cash";
        public String organization;
        public String organizationColor = "#2196F3";
        public String clientPhone;
        public String comment;
        public String date;
        /** TAXIMETER, "1" (price mode) or "0" */
        public String type = "0";
        public List<Address> addresses = new ArrayList<>();
        public List<String> options = new ArrayList<>();
        /** a free order for later (advance) or one not formed yet (unformed): its page says so */
        public boolean advance, unformed;
        /** a taximeter order whose price or distances and idle time the driver may not change on completion */
        public boolean fixedPrice, fixedParams;
        public long acceptedAt;
        public long arrivedAt;
        public long startedAt;
        public int delay;
        public int paidWait;
        public int addWait, addLength, addLuggage, addTime;
        public String urban = "0", interurban = "0", length = "0", time = "0";
        public float taxUrbanKm, taxInterurbanKm;
        public long taxIdle;
        public String cancelReason;
        public String cancelComment;
        public int rating;
        public String ratingReasons;
        public String ratingComment;
        public boolean audio = true;
        /** what the order allows: chat with the client; no chat with the operator; no money transfer to the client */
        public boolean clientChat, operatorDisabled, moneyTransferDisabled;
        /** the driver saved the route (ChangeRoute) */
        public boolean routeConfirmed;
        /** the rows of Add prices: "1" length, luggage and order time; else wait and luggage */
        public String addPricesMode = "0";
    }

    public static class Subzone {
        public String id;
        public String name;
        public double lat;
        public double lon;
    }

    public static class Zone {
        public String id;
        public String name;
        /** the zone's centre: the free driver's title tells the distance to it */
        public double lat;
        public double lon;
        public List<Subzone> subzones = new ArrayList<>();
    }

    public static class Tariff {
        public String id;
        public String name;
        public long basePrice;
        public long kmUrban;
        public long kmInterurban;
        public long idleMinute;
    }

    public static class Channel {
        public String id;
        public String title;
    }

    public static class Message {
        public long id;
        public String channel;
        public String callsign;
        public String nickname;
        public String text;
        public String reply;
        public String to;
        public long time;
        public double lat;
        public double lon;
        public boolean admin;
        public boolean panic;
        public String alarmId;
    }

    public static class AdmMessage {
        public String id;
        public String title;
        public String text;
        public String date;
        /** a survey's page, a path of this server ("/pages/survey/3") */
        public String url;
        public boolean read;
        public String to;
    }

    public static class CancelReason {
        public String id;
        public String name;
        public boolean commentRequired;
        public boolean commentEnabled = true;
        public boolean showCallButton;
    }

    /** A client-rating criterion (the log-in's "ordrtl"): shown under good (or bad) ratings; a comment may be required. */
    public static class RateReason {
        public String id;
        public String name;
        public boolean good;
        public boolean commentRequired;
    }

    public static class Shift {
        public String id;
        public String name;
        public String description;
        public long price;
    }

    public static class Card {
        public String id;
        public String callsign;
        public String name;
    }

    public static class Car {
        public String id;
        public String name;
        public String number;
    }

    public static class Review {
        public String guid;
        public String guidPreview;
        public String callsign;
        public String code;
        public String typeId;
        public String typeName;
        public String status = "New";
        public String comment;
        public String fileComment;
        public String date;
        public boolean deletable = true;
        public int width;
        public int height;
        public transient byte[] data;
    }

    public static class ReviewType {
        public String code;
        public String typeId;
        public String typeName;
    }

    public static class MapFile {
        public String name;
        public String fileName;
        public String directory = "";
        public long size;
        public String md5;
        public transient byte[] data;
    }

    public static class Alarm {
        public String id;
        public String callsign;
        public String text;
        public double lat;
        public double lon;
        public boolean active = true;
    }

    /** One location report, as the app sent it (query parameters and body). */
    public static class Fix {
        public String callsign;
        public String method;
        public double lat;
        public double lon;
        public Map<String, String> params = new LinkedHashMap<>();
        public String body;
        public long received;
    }

    /** One request the app made (any method), for tests to look at. */
    public static class Request {
        public String method;
        public String httpMethod;
        public String callsign;
        public Map<String, String> params = new LinkedHashMap<>();
        public String body;
    }

    public static class Payment {
        public String id;
        public String callsign;
        public long sum;
        public String binding;
        public String requestId;
        public boolean done;
    }

    public static class Update {
        public long versionCode;
        public String versionName;
        public int minSdk = 16;
        public int targetSdk = 28;
        public String lastModified;
        public transient byte[] data;
    }

    public City city;
    public List<City> cities = new ArrayList<>();
    public List<Driver> drivers = new ArrayList<>();
    public List<Zone> zones = new ArrayList<>();
    public List<Tariff> tariffs = new ArrayList<>();
    public List<Order> orders = new ArrayList<>();
    public List<Channel> channels = new ArrayList<>();
    public List<Message> messages = new ArrayList<>();
    public List<AdmMessage> admMessages = new ArrayList<>();
    public List<AdmMessage> admSurveys = new ArrayList<>();
    public List<CancelReason> cancelReasons = new ArrayList<>();
    public List<Shift> shifts = new ArrayList<>();
    public List<Card> cards = new ArrayList<>();
    public List<Car> cars = new ArrayList<>();
    public List<Review> reviews = new ArrayList<>();
    public List<ReviewType> reviewTypes = new ArrayList<>();
    public List<MapFile> maps = new ArrayList<>();
    public List<Alarm> alarms = new ArrayList<>();
    public List<Address> streets = new ArrayList<>();
    public List<RateReason> rateReasons = new ArrayList<>();
    public String agreementUrl;
    public String basePhone = "+70000000000";
    public int pollSeconds = 15;
    /** the location reports the log-in asks for: seconds, metres, and the wait in seconds */
    public int gpsPeriod = 5;
    public int gpsDistance = 10;
    public int locationWait = 30;
    public Update update;
    /** SendRequest for a free order assigns it at once when the driver is free (else it is only answered). */
    public boolean autoApproveRequests = true;

    // run-time records (not in the seed file)
    public final List<Fix> locations = new ArrayList<>();
    public final List<Request> requests = new ArrayList<>();
    public final List<Payment> payments = new ArrayList<>();
    public final List<String> tracks = new ArrayList<>();
    public final List<String[]> messageStatuses = new ArrayList<>();
    public final List<String> passwordRequests = new ArrayList<>();
    public final List<String> callRequests = new ArrayList<>();
    /** token → callsign */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** photo uploads in progress: code + callsign → chunks */
    public final transient Map<String, String[]> uploads = new ConcurrentHashMap<>();
    /** tile requests by "z/x/y" */
    public final Map<String, Integer> tileHits = new ConcurrentHashMap<>();
    public long nextId = 9000;

    public static State load(String resource) {
        try (InputStream in = State.class.getResourceAsStream(resource)) {
            if (in == null) {
                return new State();
            }
            State s = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), State.class);
            s.settle();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("can not read " + resource + ": " + e, e);
        }
    }

    /** Puts each driver with an assigned order into that order's state; seeded photo reviews get an image. */
    public synchronized void settle() {
        for (Review r : reviews) {
            if (r.data == null) {
                r.width = r.width == 0 ? 64 : r.width;
                r.height = r.height == 0 ? 48 : r.height;
                r.data = Media.solidPng(r.width, r.height, 0x3366CC);
            }
            if (r.guidPreview == null) r.guidPreview = r.guid;
        }
        for (Order o : orders) {
            if (o.driver != null && !"FREE".equals(o.state) && !"COMPLETED".equals(o.state) && !"CANCELLED".equals(o.state)) {
                Driver d = driver(o.driver);
                if (d != null && "ASSIGNED".equals(o.state) && !o.accepted) {
                    d.assigned = o.id;
                } else if (d != null) {
                    d.orderId = o.id;
                    d.state = driverStateFor(o.state);
                    if (o.acceptedAt == 0) o.acceptedAt = System.currentTimeMillis() / 1000L;
                }
            }
        }
    }

    public synchronized String newId() {
        return String.valueOf(++nextId);
    }

    public synchronized Driver driver(String callsign) {
        for (Driver d : drivers) {
            if (d.callsign.equals(callsign)) return d;
        }
        return null;
    }

    public synchronized Order order(String id) {
        if (id == null) return null;
        for (Order o : orders) {
            if (o.id.equals(id)) return o;
        }
        return null;
    }

    public synchronized Zone zone(String id) {
        for (Zone z : zones) {
            if (z.id.equals(id)) return z;
        }
        return null;
    }

    /** The zone that holds this subzone, or the zone with this id. */
    public synchronized Zone zoneOf(String zoneOrSubzone) {
        for (Zone z : zones) {
            if (z.id.equals(zoneOrSubzone)) return z;
            for (Subzone s : z.subzones) {
                if (s.id.equals(zoneOrSubzone)) return z;
            }
        }
        return null;
    }

    public synchronized Tariff tariff(String id) {
        for (Tariff t : tariffs) {
            if (t.id.equals(id) || t.name.equals(id)) return t;
        }
        return null;
    }

    public synchronized City cityById(long id) {
        for (City c : cities) {
            if (c.id == id) return c;
        }
        return null;
    }

    public synchronized Review review(String guid) {
        for (Review r : reviews) {
            if (guid.equals(r.guid) || guid.equals(r.guidPreview)) return r;
        }
        return null;
    }

    /** Order states of a driver's current order → the driver state the app shows. */
    public static String driverStateFor(String orderState) {
        switch (orderState) {
            case "ASSIGNED": return "MISSION_START";
            case "ARRIVED": return "DRIVER_WAIT_ARE";
            case "WAITING": return "MISSION_PAUSE_1";
            case "DRIVING": return "MISSION_DO";
            case "PAID_WAIT": return "MIS_DO_WAITING";
            case "PAUSED": return "MISSION_PAUSE";
            default: return "EMPTY";
        }
    }

    /**
     * The dispatcher assigns an order to a driver: the next state poll carries it in "as" (the assign
     * dialog) until the driver accepts it (AcceptOrder) or declines it (DeclineOrder).
     */
    public synchronized Order assign(String orderId, String callsign) {
        Order o = order(orderId);
        Driver d = driver(callsign);
        if (o == null || d == null) return null;
        o.driver = callsign;
        o.state = "ASSIGNED";
        o.accepted = false;
        d.assigned = orderId;
        if (orderId.equals(d.offer)) d.offer = null;
        return o;
    }

    /** The driver takes the order: the driver state becomes MISSION_START. */
    public synchronized Order accept(String orderId, String callsign) {
        Order o = order(orderId);
        Driver d = driver(callsign);
        if (o == null || d == null) return null;
        o.driver = callsign;
        o.state = "ASSIGNED";
        o.accepted = true;
        o.acceptedAt = System.currentTimeMillis() / 1000L;
        if (orderId.equals(d.assigned)) d.assigned = null;
        if (orderId.equals(d.offer)) d.offer = null;
        d.orderId = orderId;
        d.state = driverStateFor(o.state);
        return o;
    }

    /** Offers a free order to the driver: the next state poll carries it in "of" (the offer dialog). */
    public synchronized Order offer(String orderId, String callsign) {
        Order o = order(orderId);
        Driver d = driver(callsign);
        if (o == null || d == null) return null;
        d.offer = orderId;
        return o;
    }

    /** Moves a driver's order to a new order state and the driver with it. */
    public synchronized void setOrderState(Order o, String orderState) {
        o.state = orderState;
        Driver d = o.driver == null ? null : driver(o.driver);
        if (d == null) return;
        if ("COMPLETED".equals(orderState) || "CANCELLED".equals(orderState) || "FREE".equals(orderState)) {
            if (o.id.equals(d.orderId)) {
                d.orderId = null;
                d.state = "EMPTY";
            }
            if (o.id.equals(d.assigned)) d.assigned = null;
            if ("FREE".equals(orderState)) {
                o.driver = null;
                o.accepted = false;
            }
        } else {
            d.orderId = o.id;
            d.state = driverStateFor(orderState);
        }
    }

    /** Adds a chat message (as the dispatcher or another driver would). */
    public synchronized Message addMessage(String channel, String callsign, String text) {
        Message m = new Message();
        m.id = ++nextId;
        m.channel = channel;
        m.callsign = callsign;
        m.nickname = callsign;
        m.text = text;
        m.time = System.currentTimeMillis();
        messages.add(m);
        return m;
    }

    public synchronized List<Fix> locationsOf(String callsign) {
        List<Fix> list = new ArrayList<>();
        for (Fix f : locations) {
            if (callsign == null || callsign.equals(f.callsign)) list.add(f);
        }
        return list;
    }

    public synchronized List<Request> requestsOf(String method) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests) {
            if (method == null || method.equalsIgnoreCase(r.method)) list.add(r);
        }
        return list;
    }
}
