/*
 * Serves each request through handle, which picks the answer by path alone. Tile and stop photo
 * paths give PNGs from MapImages, and GetMapImg.aspx gives an area image. Any other last path
 * segment is looked up as a service method answered in XML or JSON, or 404 when unknown. Query
 * fields come from the URL, and body fields from a regex over a flat JSON body. Tracking events
 * and estimates are computed from StubData and the clock at each request, so repeated calls change
 * over time. Any runtime exception becomes a 400 carrying its text.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.StubData.Address;
import stubs.StubData.Bus;
import stubs.StubData.Route;
import stubs.StubData.Run;
import stubs.StubData.Stop;

/**
 * Stand-in for the web services the app calls, which can't be reached here: the bus service
 * (BusSrv.asmx under /TransitBus/, /BusService/ and /ShuttleService/, and the stop photos), the map
 * services on port 8080 (ReverseGeocode, FindRoute, GetMapImg.aspx) and the Google and
 * OpenStreetMap tile servers. It is run as the app's HTTP proxy (http.proxyHost/http.proxyPort),
 * so it takes absolute-form requests for any host and answers by path, from StubData.
 *
 * Start it alone with: java -cp target/test-classes stubs.StubServer PORT
 */
public final class StubServer {
    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"?([^\",}]*)\"?");
    private static final Pattern GOOGLE_TILE = Pattern.compile("/vt/x=(\\d+)&y=(\\d+)&z=(\\d+)");
    private static final Pattern OSM_TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern STOP_PHOTO = Pattern.compile("/ShuttleService/files/stopPhotos/(\\w+)\\.png");
    /** How far a reverse geocode looks for an address point, per mile of the request's radius. */
    private static final double METRES_PER_MILE = 1609.344;

    private final HttpServer mServer;
    private int mRouteCount = 0;

    private StubServer(HttpServer server) {
        mServer = server;
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static StubServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubServer stub = new StubServer(server);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return stub;
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(Integer.parseInt(args[0]));
        System.out.println("stub services on 127.0.0.1:" + stub.port() + " (use it as the HTTP proxy)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Map<String, String> body = jsonFields(exchange.getRequestBody());
            String method = path.substring(path.lastIndexOf('/') + 1);
            Matcher matcher;
            if ((matcher = GOOGLE_TILE.matcher(path)).matches() || (matcher = OSM_TILE.matcher(path)).matches()) {
                boolean google = path.startsWith("/vt/");
                int x = Integer.parseInt(matcher.group(google ? 1 : 2));
                int y = Integer.parseInt(matcher.group(google ? 2 : 3));
                int z = Integer.parseInt(matcher.group(google ? 3 : 1));
                send(exchange, 200, "image/png", MapImages.tile(google ? MapImages.GOOGLE : MapImages.OSM, z, x, y));
            } else if ((matcher = STOP_PHOTO.matcher(path)).matches()) {
                Stop stop = StubData.stop(matcher.group(1));
                if (stop == null)
                    send(exchange, 404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
                else
                    send(exchange, 200, "image/png", MapImages.photo(stop.name));
            } else if (method.equals("GetMapImg.aspx")) {
                send(exchange, 200, "image/png", MapImages.area(Double.parseDouble(query.get("centerLat")),
                        Double.parseDouble(query.get("centerLon")), Double.parseDouble(query.get("mapWidthInMiles"))));
            } else {
                String answer = answer(method, query, body);
                if (answer == null)
                    send(exchange, 404, "text/plain", ("unknown service " + path).getBytes(StandardCharsets.UTF_8));
                else
                    send(exchange, 200, answer.startsWith("<") ? "text/xml; charset=utf-8" : "application/json; charset=utf-8",
                            answer.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String answer(String method, Map<String, String> query, Map<String, String> body) {
        switch (method) {
        case "GetBusRouteNamesXml":
            return routeNames(query.get("busSystemId"));
        case "GetBusRouteXml":
            return route(StubData.route(query.get("routeId")));
        case "GetDeviceBusesBySystemXml":
            return buses(query.get("busSystemId"));
        case "GetLastTrackingEventsByRouteXml":
            return trackingEvents(StubData.route(query.get("routeId")));
        case "GetBusRoutesByDateTimeJson":
            return routesByDate(body.get("dateTime"));
        case "SpatialSearchBusStopsByRouteJson":
            return nearestStops(body);
        case "GetRouteEtasJson":
            return routeEtas(StubData.route(body.get("routeId")));
        case "GetRouteStopEtasJson":
            return routeStopEtas(StubData.route(body.get("routeId")), body.get("stopOrder"));
        case "ReverseGeocode":
            return reverseGeocode(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")),
                    Double.parseDouble(query.get("radius")));
        case "FindRoute":
            return findRoute(Double.parseDouble(query.get("oLat")), Double.parseDouble(query.get("oLon")),
                    Double.parseDouble(query.get("dLat")), Double.parseDouble(query.get("dLon")));
        default:
            return null;
        }
    }

    // ---- bus service, XML ----

    private static String routeNames(String systemId) {
        StringBuilder xml = new StringBuilder("<ArrayOfBusRouteName>");
        if (StubData.BUS_SYSTEM_ID.equals(systemId))
            for (Route route : StubData.ROUTES)
                xml.append("<BusRouteName><RouteId>").append(route.id).append("</RouteId><Name>")
                        .append(escape(route.name)).append("</Name></BusRouteName>");
        return xml.append("</ArrayOfBusRouteName>").toString();
    }

    /** Stop names sit at depth 5 (BusRoute/Stops/Stop/BusStop/Name); the route's name does not. */
    private static String route(Route route) {
        if (route == null)
            return "<BusRoute><Err><Code>1</Code><Message>Unknown route</Message></Err></BusRoute>";
        StringBuilder xml = new StringBuilder("<BusRoute><RouteId>").append(route.id).append("</RouteId><Name>")
                .append(escape(route.name)).append("</Name><Stops>");
        StringBuilder shape = new StringBuilder();
        for (int i = 0; i < route.stops.size(); i++) {
            Stop stop = route.stops.get(i);
            xml.append("<Stop order=\"").append(i + 1).append("\"><RouteStopId>").append(routeStopId(route, i + 1))
                    .append("</RouteStopId><BusStop><Name>").append(escape(stop.name)).append("</Name><StopId>")
                    .append(stop.id).append("</StopId><PhotoUrl>").append(stop.photoPath()).append("</PhotoUrl><Address>")
                    .append(escape(stop.address)).append("</Address><Latitude>").append(stop.lat)
                    .append("</Latitude><Longitude>").append(stop.lon).append("</Longitude></BusStop></Stop>");
            shape.append(i == 0 ? "" : " ").append(stop.lon).append(',').append(stop.lat);
        }
        xml.append("</Stops><ShapePoints>").append(shape).append("</ShapePoints><Runs>");
        for (Run run : route.runs) {
            xml.append("<Run number=\"").append(run.number).append("\"><RunId>").append(run.id())
                    .append("</RunId><DaysOfWeek>").append(run.daysOfWeek).append("</DaysOfWeek><StopTimes>");
            for (int order = 1; order <= route.stops.size(); order++)
                xml.append("<StopTime><RouteStopId>").append(routeStopId(route, order))
                        .append("</RouteStopId><ScheduledOrPredictedTime>").append(StubData.hhmm(run.minuteAt(order)))
                        .append("</ScheduledOrPredictedTime></StopTime>");
            xml.append("</StopTimes></Run>");
        }
        return xml.append("</Runs></BusRoute>").toString();
    }

    private static String routeStopId(Route route, int order) {
        return route.id + String.format("%02d", order);
    }

    /** PhotoUrl closes each bus. */
    private static String buses(String systemId) {
        StringBuilder xml = new StringBuilder("<ArrayOfDeviceBus>");
        if (StubData.BUS_SYSTEM_ID.equals(systemId))
            for (Bus bus : StubData.BUSES)
                xml.append("<DeviceBus><VehicleId>").append(bus.vehicleId).append("</VehicleId><DeviceId>")
                        .append(bus.deviceId).append("</DeviceId><Nickname>").append(escape(bus.nickname))
                        .append("</Nickname><Company>").append(escape(bus.company)).append("</Company><Capacity>")
                        .append(bus.capacity).append("</Capacity><IconUrl>Images/Buses/").append(bus.icon)
                        .append(".png</IconUrl><PhotoUrl>Images/Photos/").append(bus.photo).append("</PhotoUrl></DeviceBus>");
        return xml.append("</ArrayOfDeviceBus>").toString();
    }

    /**
     * One event for each run in progress now: its bus placed between the stops it is between, in
     * proportion to the time, facing along that stretch. TimeToNextStopMinutes closes each event.
     */
    private static String trackingEvents(Route route) {
        if (route == null)
            return "<ArrayOfTrackingEvent><Err><Code>1</Code><Message>Unknown route</Message></Err></ArrayOfTrackingEvent>";
        ZonedDateTime now = StubData.now();
        double minute = StubData.minuteOfDay(now);
        StringBuilder xml = new StringBuilder("<ArrayOfTrackingEvent>");
        for (Run run : route.runs) {
            if (!run.inProgress(now.toLocalDate(), minute))
                continue;
            int next = run.nextStopOrder(minute);
            Stop from = route.stops.get(next - 2), to = route.stops.get(next - 1);
            double part = (minute - run.minuteAt(next - 1)) / route.minutesBetweenStops;
            xml.append("<TrackingEvent><DeviceId>").append(run.bus.deviceId).append("</DeviceId><RunNumber>")
                    .append(run.number).append("</RunNumber><SnapLatitude>").append(from.lat + (to.lat - from.lat) * part)
                    .append("</SnapLatitude><SnapLongitude>").append(from.lon + (to.lon - from.lon) * part)
                    .append("</SnapLongitude><RouteHeading>").append(StubData.heading(from.lat, from.lon, to.lat, to.lon))
                    .append("</RouteHeading><NextStopOrder>").append(next).append("</NextStopOrder><TimeToNextStopMinutes>")
                    .append((int) (run.minuteAt(next) - minute)).append("</TimeToNextStopMinutes></TrackingEvent>");
        }
        return xml.append("</ArrayOfTrackingEvent>").toString();
    }

    // ---- bus service, JSON ----

    private static String ok(String fields) {
        return "{\"d\":{\"Err\":{\"Code\":0,\"Message\":\"\"}," + fields + "}}";
    }

    private static String error(String message) {
        return "{\"d\":{\"Err\":{\"Code\":1,\"Message\":\"" + message + "\"}}}";
    }

    /** The routes with runs on that date, each run's start time, earliest first. */
    private static String routesByDate(String dateTime) {
        LocalDate date = LocalDate.parse(dateTime.substring(0, 10));
        List<String> routes = new ArrayList<>();
        for (Route route : StubData.ROUTES) {
            List<Run> runs = new ArrayList<>();
            for (Run run : route.runs)
                if (run.runsOn(date))
                    runs.add(run);
            if (runs.isEmpty())
                continue;
            runs.sort(Comparator.comparingInt(run -> run.startMinute));
            List<String> starts = new ArrayList<>();
            for (Run run : runs)
                starts.add("{\"RunNumber\":" + run.number + ",\"StartTime\":\"" + StubData.hhmm(run.startMinute) + "\"}");
            routes.add("{\"RouteId\":\"" + route.id + "\",\"Name\":\"" + route.name + "\",\"Runs\":[" + String.join(",", starts) + "]}");
        }
        return ok("\"RouteBasics\":[" + String.join(",", routes) + "]");
    }

    /** The route's stops within the radius (metres) of the point, nearest first, up to maxReturn. */
    private static String nearestStops(Map<String, String> request) {
        Route route = StubData.route(request.get("routeId"));
        if (route == null)
            return error("Unknown route");
        double lat = Double.parseDouble(request.get("lat")), lon = Double.parseDouble(request.get("lon"));
        double radius = Double.parseDouble(request.get("radius"));
        List<Integer> orders = new ArrayList<>();
        for (int order = 1; order <= route.stops.size(); order++)
            if (distanceTo(route, order, lat, lon) <= radius)
                orders.add(order);
        orders.sort(Comparator.comparingDouble(order -> distanceTo(route, order, lat, lon)));
        List<String> stops = new ArrayList<>();
        for (int order : orders.subList(0, Math.min(orders.size(), Integer.parseInt(request.get("maxReturn"))))) {
            Stop stop = route.stops.get(order - 1);
            stops.add("{\"StopOrder\":" + order + ",\"StopId\":\"" + stop.id + "\",\"Name\":\"" + stop.name
                    + "\",\"Distance\":" + Math.round(distanceTo(route, order, lat, lon)) + "}");
        }
        return ok("\"Stops\":[" + String.join(",", stops) + "]");
    }

    private static double distanceTo(Route route, int order, double lat, double lon) {
        Stop stop = route.stops.get(order - 1);
        return StubData.distance(lat, lon, stop.lat, stop.lon);
    }

    /** For each run in progress, the minutes to each stop it has not reached yet. */
    private static String routeEtas(Route route) {
        if (route == null)
            return error("Unknown route");
        ZonedDateTime now = StubData.now();
        double minute = StubData.minuteOfDay(now);
        List<String> runs = new ArrayList<>();
        for (Run run : route.runs) {
            if (!run.inProgress(now.toLocalDate(), minute))
                continue;
            List<String> stops = new ArrayList<>();
            for (int order = run.nextStopOrder(minute); order <= route.stops.size(); order++)
                stops.add("{\"StopOrder\":" + order + ",\"EtaInMinutes\":" + (int) (run.minuteAt(order) - minute) + "}");
            runs.add("{\"RunNumber\":" + run.number + ",\"Stops\":[" + String.join(",", stops) + "]}");
        }
        return ok("\"Runs\":[" + String.join(",", runs) + "]");
    }

    /** For each run in progress that has not reached the stop yet, the minutes to it. */
    private static String routeStopEtas(Route route, String stopOrder) {
        if (route == null)
            return error("Unknown route");
        int order = Integer.parseInt(stopOrder);
        ZonedDateTime now = StubData.now();
        double minute = StubData.minuteOfDay(now);
        List<String> runs = new ArrayList<>();
        for (Run run : route.runs)
            if (run.inProgress(now.toLocalDate(), minute) && run.nextStopOrder(minute) <= order)
                runs.add("{\"RunNumber\":" + run.number + ",\"EtaInMinutes\":" + (int) (run.minuteAt(order) - minute) + "}");
        return ok("\"Runs\":[" + String.join(",", runs) + "]");
    }

    // ---- map services ----

    /** The address point nearest to the point within the radius (miles), or none. */
    private static String reverseGeocode(double lat, double lon, double radiusMiles) {
        Address nearest = null;
        double best = radiusMiles * METRES_PER_MILE;
        for (Address address : StubData.ADDRESSES) {
            double distance = StubData.distance(lat, lon, address.lat, address.lon);
            if (distance <= best) {
                best = distance;
                nearest = address;
            }
        }
        StringBuilder xml = new StringBuilder("<ArrayOfAddress>");
        if (nearest != null)
            xml.append("<Address><AddressLine>").append(escape(nearest.line)).append("</AddressLine><CityName>")
                    .append(escape(nearest.city)).append("</CityName><State>").append(escape(nearest.state))
                    .append("</State><Zip>").append(nearest.zip).append("</Zip></Address>");
        return xml.append("</ArrayOfAddress>").toString();
    }

    /**
     * A route along the north-south street from the origin to the destination's latitude, then along
     * the east-west street to the destination. Vertices: the count, the first point, then each
     * step as a latitude and longitude difference, all in 1/100000 degree.
     */
    private synchronized String findRoute(double oLat, double oLon, double dLat, double dLon) {
        long[][] points = { { e5(oLat), e5(oLon) }, { e5(dLat), e5(oLon) }, { e5(dLat), e5(dLon) } };
        StringBuilder vertices = new StringBuilder().append(points.length).append(',').append(points[0][0]).append(',').append(points[0][1]);
        for (int i = 1; i < points.length; i++)
            vertices.append(',').append(points[i][0] - points[i - 1][0]).append(',').append(points[i][1] - points[i - 1][1]);
        return "<RouteResult><RouteID>R" + (++mRouteCount) + "</RouteID><Vertices>" + vertices + "</Vertices></RouteResult>";
    }

    private static long e5(double degrees) {
        return Math.round(degrees * 100000);
    }

    // ---- plumbing ----

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> fields = new HashMap<>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    fields.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        return fields;
    }

    /** The top-level fields of a flat JSON body, as text. */
    private static Map<String, String> jsonFields(InputStream in) throws IOException {
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = JSON_FIELD.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        while (matcher.find())
            fields.put(matcher.group(1), matcher.group(2).trim());
        return fields;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
