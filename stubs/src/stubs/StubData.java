/*
 * Holds fixed routes, stops, buses and address points from which every stop time is derived. A run
 * reaches stop order n at its start minute plus n - 1 times the route's minutes between stops, so
 * a Campus Loop run starting at minute 30 reaches its third stop at minute 44. A run counts on a
 * date only if that weekday's bit is set in its days mask and the date is not a no-service day.
 * Route.runs numbers runs from 1 across calls and hands out the given buses in turn.
 */
package stubs;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the bus operator's database behind its web services (bus system 4, around
 * Shoufeng, Hualien): routes, stops, runs with their days of the week and times, buses and a few
 * address points. Everything the stub server answers is computed from these and the current time
 * in Asia/Taipei.
 */
final class StubData {
    static final ZoneId TIME_ZONE = ZoneId.of("Asia/Taipei");
    static final String BUS_SYSTEM_ID = "4";
    /** DaysOfWeek masks: bit 0 is Monday ... bit 6 is Sunday. */
    static final int EVERY_DAY = 127;
    static final int WEEKDAYS = 31;
    /** Days on which no route runs at all (Lunar New Year). */
    static final List<LocalDate> NO_SERVICE_DATES = Arrays.asList(
            LocalDate.of(2027, 2, 5), LocalDate.of(2027, 2, 6), LocalDate.of(2027, 2, 7));

    static final class Stop {
        final String id, name, address;
        final double lat, lon;

        Stop(String id, String name, String address, double lat, double lon) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.lat = lat;
            this.lon = lon;
        }

        String photoPath() {
            return "files/stopPhotos/" + id + ".png";
        }
    }

    static final class Run {
        final Route route;
        final int number;
        final int startMinute, daysOfWeek;
        final Bus bus;

        Run(Route route, int number, int startMinute, int daysOfWeek, Bus bus) {
            this.route = route;
            this.number = number;
            this.startMinute = startMinute;
            this.daysOfWeek = daysOfWeek;
            this.bus = bus;
        }

        String id() {
            return route.id + "-" + number;
        }

        /** Minute of the day at which the run is at its stop of the given order (1-based). */
        int minuteAt(int order) {
            return startMinute + (order - 1) * route.minutesBetweenStops;
        }

        boolean runsOn(LocalDate date) {
            return !NO_SERVICE_DATES.contains(date) && (daysOfWeek & (1 << (date.getDayOfWeek().getValue() - 1))) != 0;
        }

        /** Whether the bus is between its first and last stop at that minute of the day. */
        boolean inProgress(LocalDate date, double minute) {
            return runsOn(date) && minute >= startMinute && minute < minuteAt(route.stops.size());
        }

        /** Order of the first stop still ahead at that minute. */
        int nextStopOrder(double minute) {
            int order = 1;
            while (minuteAt(order) <= minute)
                order++;
            return order;
        }
    }

    static final class Route {
        final String id, name;
        final int minutesBetweenStops;
        final List<Stop> stops;
        final List<Run> runs = new ArrayList<>();

        Route(String id, String name, int minutesBetweenStops, Stop... stops) {
            this.id = id;
            this.name = name;
            this.minutesBetweenStops = minutesBetweenStops;
            this.stops = Arrays.asList(stops);
        }

        /** Adds runs from the first start to the last, every given minutes, its buses taking turns. */
        Route runs(int first, int last, int every, int daysOfWeek, Bus... buses) {
            for (int start = first; start <= last; start += every)
                runs.add(new Run(this, runs.size() + 1, start, daysOfWeek, buses[runs.size() % buses.length]));
            return this;
        }
    }

    static final class Bus {
        final String vehicleId, deviceId, nickname, company, capacity, icon, photo;

        Bus(String vehicleId, String deviceId, String nickname, String company, String capacity, String icon, String photo) {
            this.vehicleId = vehicleId;
            this.deviceId = deviceId;
            this.nickname = nickname;
            this.company = company;
            this.capacity = capacity;
            this.icon = icon;
            this.photo = photo;
        }
    }

    static final class Address {
        final String line, city, state, zip;
        final double lat, lon;

        Address(String line, String city, String state, String zip, double lat, double lon) {
            this.line = line;
            this.city = city;
            this.state = state;
            this.zip = zip;
            this.lat = lat;
            this.lon = lon;
        }
    }

    static final List<Bus> BUSES = Arrays.asList(
            new Bus("V101", "D101", "Campus 1", "DongHwa Bus", "42", "largebus", "bus_101.png"),
            new Bus("V102", "D102", "Campus 2", "DongHwa Bus", "30", "mediumbus", "bus_102.png"),
            new Bus("V201", "D201", "Express 1", "Hualien Transit", "24", "b32x32", "bus_201.png"),
            new Bus("V202", "D202", "Express 2", "Hualien Transit", "24", "o32x32", "bus_202.png"),
            new Bus("V301", "D301", "Green 1", "DongHwa Bus", "20", "ebus", "bus_301.png"));

    /** In the order the service lists them. */
    static final List<Route> ROUTES = Arrays.asList(
            new Route("12", "Station Express", 8,
                    new Stop("S1201", "Train Station", "100 Zhongshan Rd", 23.9160, 121.5600),
                    new Stop("S1202", "Market", "12 Zhongzheng Rd", 23.9100, 121.5520),
                    new Stop("S1203", "Temple", "8 Minquan Rd", 23.9040, 121.5460),
                    new Stop("S1204", "Main Gate", "1 Daxue Rd", 23.8975, 121.5425),
                    new Stop("S1205", "Library", "1 Daxue Rd", 23.8990, 121.5385))
                    .runs(15, 23 * 60 + 15, 60, EVERY_DAY, BUSES.get(2))
                    .runs(45, 22 * 60 + 45, 60, WEEKDAYS, BUSES.get(3)),
            new Route("11", "Campus Loop", 7,
                    new Stop("S1101", "Library", "1 Daxue Rd", 23.8990, 121.5380),
                    new Stop("S1102", "Science Hall", "1 Daxue Rd", 23.8985, 121.5410),
                    new Stop("S1103", "Main Gate", "1 Daxue Rd", 23.8972, 121.5422),
                    new Stop("S1104", "Dormitory", "3 Daxue Rd", 23.8950, 121.5440),
                    new Stop("S1105", "Sports Center", "5 Daxue Rd", 23.8930, 121.5460),
                    new Stop("S1106", "Hospital", "50 Zhiqiang Rd", 23.8905, 121.5480))
                    .runs(0, 23 * 60, 30, EVERY_DAY, BUSES.get(0), BUSES.get(1))
                    .runs(23 * 60 + 20, 23 * 60 + 20, 30, EVERY_DAY, BUSES.get(1)),
            new Route("13", "eBus Green Line", 6,
                    new Stop("S1301", "Visitor Center", "2 Daxue Rd", 23.8960, 121.5350),
                    new Stop("S1302", "Lake", "2 Daxue Rd", 23.8940, 121.5390),
                    new Stop("S1303", "Main Gate East", "1 Daxue Rd", 23.8968, 121.5430),
                    new Stop("S1304", "Art Museum", "9 Daxue Rd", 23.9000, 121.5470))
                    .runs(40, 23 * 60 + 40, 60, EVERY_DAY, BUSES.get(4)));

    static final List<Address> ADDRESSES = Arrays.asList(
            new Address("1 Daxue Rd, Sec. 2", "Shoufeng", "Hualien", "974", 23.8972, 121.5422),
            new Address("50 Zhiqiang Rd", "Shoufeng", "Hualien", "974", 23.8905, 121.5480),
            new Address("100 Zhongshan Rd", "Ji'an", "Hualien", "973", 23.9160, 121.5600),
            new Address("8 Minquan Rd", "Ji'an", "Hualien", "973", 23.9040, 121.5460));

    private StubData() {
    }

    static Route route(String id) {
        for (Route route : ROUTES)
            if (route.id.equals(id))
                return route;
        return null;
    }

    static Stop stop(String id) {
        for (Route route : ROUTES)
            for (Stop stop : route.stops)
                if (stop.id.equals(id))
                    return stop;
        return null;
    }

    static ZonedDateTime now() {
        return ZonedDateTime.now(TIME_ZONE);
    }

    /** Minutes since midnight, with the seconds as a fraction. */
    static double minuteOfDay(ZonedDateTime time) {
        return time.getHour() * 60 + time.getMinute() + time.getSecond() / 60.0;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Compass heading in degrees (0 north, 90 east) from one point to another. */
    static double heading(double lat1, double lon1, double lat2, double lon2) {
        double y = Math.sin(Math.toRadians(lon2 - lon1)) * Math.cos(Math.toRadians(lat2));
        double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1));
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    static String hhmm(int minuteOfDay) {
        return String.format("%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
    }
}
