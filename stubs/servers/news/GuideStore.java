// Stand-in for the news API server's TV guide and weather data: channels with a daily schedule
// (tv.json, laid out over today and tomorrow at load) and places with forecasts for the coming days
// (weather.json). NewsApiServer calls it; answers are the app's own model classes.
package servers.news;

import com.garrevik.android.model.tv.Channel;
import com.garrevik.android.model.tv.Program;
import com.garrevik.android.model.tv.TVCategory;
import com.garrevik.android.model.tv.TVNow;
import com.garrevik.android.model.tv.TVProgramInfo;
import com.garrevik.android.model.tv.TvInfo;
import com.garrevik.android.model.weather.Forecast;
import com.garrevik.android.model.weather.WeatherData;
import com.garrevik.android.model.weather.WeatherLocation;
import com.garrevik.android.tv.TvChannel;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

class GuideStore {

    private static final int DAYS = 2;
    private static final int NOW_PROGRAMS = 3;
    private static final int DEFAULT_LIMIT = 50;

    static class Slot {
        String time, title, category, description, ratingImdb, linkImdb, ratingTomatoes, linkTomatoes, linkWikipedia;
        Boolean movie;
        transient long id, start, end;
        transient ChannelData channel;
    }

    static class ChannelData {
        int id;
        String name;
        boolean paid;
        List<Slot> schedule = new ArrayList<>();
        transient List<Slot> programs = new ArrayList<>();
    }

    static class Row extends Forecast {
        String time;
    }

    static class Place {
        String id, name;
        double lat, lon;
        List<List<Row>> days = new ArrayList<>();
    }

    static class Guide {
        List<ChannelData> channels = new ArrayList<>();
    }

    static class Weather {
        List<Place> places = new ArrayList<>();
    }

    private final long now = System.currentTimeMillis() / 1000;
    private final LocalDate today = LocalDate.now();
    private final List<ChannelData> channels;
    private final List<Place> places;

    GuideStore(Path dir) throws IOException {
        channels = Json.<Guide>read(dir.resolve("tv.json"), new TypeToken<Guide>() {}).channels;
        ZoneId zone = ZoneId.systemDefault();
        for (ChannelData c : channels) {
            for (int day = 0; day < DAYS; day++) {
                for (int n = 0; n < c.schedule.size(); n++) {
                    Slot s = Json.GSON.fromJson(Json.GSON.toJson(c.schedule.get(n)), Slot.class);
                    s.id = c.id * 1000L + day * 100L + n;
                    s.start = today.plusDays(day).atTime(LocalTime.parse(s.time)).atZone(zone).toEpochSecond();
                    s.channel = c;
                    c.programs.add(s);
                }
            }
            c.programs.sort(Comparator.comparingLong(s -> s.start));
            for (int n = 0; n < c.programs.size(); n++) {
                c.programs.get(n).end = n + 1 < c.programs.size() ? c.programs.get(n + 1).start
                        : today.plusDays(DAYS).atStartOfDay(zone).toEpochSecond();
            }
        }
        places = Json.<Weather>read(dir.resolve("weather.json"), new TypeToken<Weather>() {}).places;
    }

    // ---- TV ----

    /** Free channels, or all with paid=true. */
    List<TvChannel> channels(Map<String, String> q) {
        return shown(q).stream().map(c -> new TvChannel(c.id, c.name)).collect(Collectors.toList());
    }

    /** The running and coming programs of a channel. */
    List<TvInfo> channelPrograms(String channelId, Map<String, String> q) {
        long id = NewsStore.number(channelId, "channelId");
        ChannelData c = channels.stream().filter(x -> x.id == id).findFirst()
                .orElseThrow(() -> new ApiError(404, "no such channel: " + channelId));
        return c.programs.stream().filter(s -> s.end > now).limit(limit(q)).map(s -> {
            TvInfo t = new TvInfo(s.id, null, s.title);
            t.setTimestamp(s.start);
            t.setRatingImdb(s.ratingImdb);
            t.setLinkImdb(s.linkImdb);
            t.setMovie(s.movie);
            return t;
        }).collect(Collectors.toList());
    }

    /** Running and coming programs of one category (sports, movies) on the shown channels. */
    List<TVCategory> category(String category, Map<String, String> q) {
        List<Slot> all = shown(q).stream().flatMap(c -> c.programs.stream())
                .filter(s -> category.equals(s.category)).collect(Collectors.toList());
        if (all.isEmpty()) {
            throw new ApiError(404, "no such category: " + category);
        }
        return all.stream().filter(s -> s.end > now).sorted(Comparator.comparingLong(s -> s.start)).limit(limit(q))
                .map(s -> {
                    TVCategory t = new TVCategory(s.id, null, s.title, s.ratingImdb, s.channel.name);
                    t.setTimestamp(s.start);
                    return t;
                }).collect(Collectors.toList());
    }

    /** For each shown channel, the program running now and the next ones. */
    List<TVNow> now(Map<String, String> q) {
        List<TVNow> out = new ArrayList<>();
        for (ChannelData c : shown(q).stream().limit(limit(q)).collect(Collectors.toList())) {
            Channel channel = new Channel();
            channel.setId(c.id);
            channel.setName(c.name);
            TVNow tvNow = new TVNow();
            tvNow.setChannel(channel);
            tvNow.setProgram(c.programs.stream().filter(s -> s.end > now).limit(NOW_PROGRAMS).map(s -> {
                Program p = new Program();
                p.setId(s.id);
                p.setTimestamp((int) s.start);
                p.setTitle(s.title);
                return p;
            }).collect(Collectors.toList()));
            out.add(tvNow);
        }
        return out;
    }

    TVProgramInfo program(String programId) {
        long id = NewsStore.number(programId, "id");
        Slot s = channels.stream().flatMap(c -> c.programs.stream()).filter(x -> x.id == id).findFirst()
                .orElseThrow(() -> new ApiError(404, "no such program: " + programId));
        TVProgramInfo p = new TVProgramInfo();
        p.setId((int) s.id);
        p.setTimestamp((int) s.start);
        p.setTitle(s.title);
        p.setDescription(s.description);
        p.setRatingImdb(s.ratingImdb);
        p.setLinkImdb(s.linkImdb);
        p.setRatingTomatoes(s.ratingTomatoes);
        p.setLinkTomatoes(s.linkTomatoes);
        p.setLinkWikipedia(s.linkWikipedia);
        p.setMovie(s.movie);
        return p;
    }

    private List<ChannelData> shown(Map<String, String> q) {
        boolean paid = "true".equals(q.get("paid"));
        return channels.stream().filter(c -> paid || !c.paid).collect(Collectors.toList());
    }

    private static long limit(Map<String, String> q) {
        return q.containsKey("limit") ? Math.max(0, NewsStore.number(q.get("limit"), "limit")) : DEFAULT_LIMIT;
    }

    // ---- weather ----

    /** Places whose name contains q. */
    List<WeatherLocation> searchPlaces(Map<String, String> q) {
        String text = NewsStore.required(q, "q").trim().toLowerCase(Locale.ROOT);
        return places.stream().filter(p -> p.name.toLowerCase(Locale.ROOT).contains(text)).map(p -> {
            WeatherLocation l = new WeatherLocation();
            l.setId(p.id);
            l.setName(p.name);
            return l;
        }).collect(Collectors.toList());
    }

    /** The forecast of the place with the id, or of the one nearest to lat and lon, one entry per day. */
    List<WeatherData> forecast(Map<String, String> q) {
        Place place;
        if (q.containsKey("id")) {
            place = places.stream().filter(p -> p.id.equals(q.get("id"))).findFirst()
                    .orElseThrow(() -> new ApiError(404, "no such place: " + q.get("id")));
        } else if (q.containsKey("lat") && q.containsKey("lon")) {
            double lat = coordinate(q, "lat"), lon = coordinate(q, "lon");
            double cos = Math.cos(Math.toRadians(lat));
            place = places.stream().min(Comparator.comparingDouble(p ->
                    Math.pow(p.lat - lat, 2) + Math.pow((p.lon - lon) * cos, 2))).orElseThrow(() -> new ApiError(404, "no places"));
        } else {
            throw new ApiError(400, "id or lat and lon are required");
        }
        List<WeatherData> out = new ArrayList<>();
        for (int day = 0; day < place.days.size(); day++) {
            String date = today.plusDays(day).toString();
            WeatherData d = new WeatherData();
            d.setDate(date);
            d.setLocation(place.name);
            d.setForecasts(place.days.get(day).stream().map(r -> {
                Forecast f = Json.GSON.fromJson(Json.GSON.toJson(r, Forecast.class), Forecast.class);
                f.setDatetime(date + " " + r.time + ":00");
                return f;
            }).collect(Collectors.toList()));
            out.add(d);
        }
        return out;
    }

    private static double coordinate(Map<String, String> q, String key) {
        try {
            return Double.parseDouble(q.get(key).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, key + " must be a number");
        }
    }
}
