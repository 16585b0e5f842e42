// Stand-in for the news API server's data side (news, categories, users and profiles): holds what
// it loaded from stubs/data/news/*.json and the state the app changes (votes, clicks, profiles,
// logins, feedback). NewsApiServer calls it; answers are the app's own model classes.
package servers.news;

import com.garrevik.android.model.Category;
import com.garrevik.android.model.CustomFeed;
import com.garrevik.android.model.ItemWordFilter;
import com.garrevik.android.model.MostVotedAndClicked;
import com.garrevik.android.model.NewApiNewsItem;
import com.garrevik.android.model.Profile;
import com.garrevik.android.model.SearchItem;
import com.garrevik.android.model.SearchResult;
import com.garrevik.android.model.Source;
import com.garrevik.android.model.Tag;
import com.garrevik.android.model.TickerResponse;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

class NewsStore {

    /** Hours of the most-voted and most-clicked groups, in the order the app heads them; the rest follow. */
    private static final int[] GROUP_HOURS = {1, 3, 6, 12, 24, 48};
    private static final int GROUP_SIZE = 10;
    private static final int PAGE_SIZE = 20;
    private static final int TRENDING_HOURS = 48;

    /** A news item of items.json; timestamp is worked out from minutesAgo at load. */
    static class Item {
        String id, title, link;
        Integer source, category;
        List<String> tags = new ArrayList<>();
        int minutesAgo, clicks, votes;
        boolean featured, important;
        transient long timestamp;
        transient boolean custom;
        transient String sourceName;
        transient Map<String, Integer> votesByClient = new HashMap<>();

        /** A copy of this feed item filed under the category the user chose for the feed. */
        Item inCategory(Integer categoryId) {
            Item copy = new Item();
            copy.id = id;
            copy.title = title;
            copy.link = link;
            copy.category = categoryId;
            copy.timestamp = timestamp;
            copy.sourceName = sourceName;
            copy.custom = true;
            return copy;
        }
    }

    /** A feed of feeds.json: the items the stand-in "fetched" from that URL for users who add it. */
    static class Feed {
        String url, source;
        List<Item> items = new ArrayList<>();
    }

    static class UserFeed {
        Integer id, category;
        String url;
    }

    static class ProfileData {
        List<Integer> categoryWhitelist = new ArrayList<>(), categoryBlacklist = new ArrayList<>(),
                sourceBlacklist = new ArrayList<>(), tagWhitelist = new ArrayList<>(), tagBlacklist = new ArrayList<>();
        List<String> itemWordFilters = new ArrayList<>();
        List<UserFeed> customFeeds = new ArrayList<>();
    }

    static class User {
        Integer id;
        String username, password, name, email;
        boolean emailVerified, passwordResetRequired;
        ProfileData profile = new ProfileData();
    }

    static class Readymade {
        Integer id;
        String name;
        List<Integer> categoryBlacklist = new ArrayList<>();
    }

    private final long now = System.currentTimeMillis() / 1000;
    private final Map<Integer, Category> categories = new LinkedHashMap<>();
    private final Map<Integer, Source> sources = new LinkedHashMap<>();
    private final Map<Integer, Tag> tags = new LinkedHashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Feed> feeds = new HashMap<>();
    private final List<User> users;
    private final List<Readymade> readymade;
    private final TickerResponse tickers;
    private final Map<String, User> tokens = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final List<String> passwordResets = new ArrayList<>();
    private final List<String> votesSent = new ArrayList<>();
    private final List<String> clicksSent = new ArrayList<>();
    private int nextFeedId = 1;

    NewsStore(Path dir) throws IOException {
        for (Category c : Json.<List<Category>>read(dir.resolve("categories.json"), new TypeToken<List<Category>>() {})) {
            categories.put(c.getId(), c);
        }
        for (Source s : Json.<List<Source>>read(dir.resolve("sources.json"), new TypeToken<List<Source>>() {})) {
            sources.put(s.getId(), s);
        }
        for (Tag t : Json.<List<Tag>>read(dir.resolve("tags.json"), new TypeToken<List<Tag>>() {})) {
            tags.put(t.getId(), t);
        }
        for (Item i : Json.<List<Item>>read(dir.resolve("items.json"), new TypeToken<List<Item>>() {})) {
            i.timestamp = now - i.minutesAgo * 60L;
            i.sourceName = sources.get(i.source).getName();
            items.put(i.id, i);
        }
        for (Feed f : Json.<List<Feed>>read(dir.resolve("feeds.json"), new TypeToken<List<Feed>>() {})) {
            for (Item i : f.items) {
                i.timestamp = now - i.minutesAgo * 60L;
                i.sourceName = f.source;
                i.custom = true;
            }
            feeds.put(f.url, f);
        }
        users = Json.read(dir.resolve("users.json"), new TypeToken<List<User>>() {});
        for (User u : users) {
            for (UserFeed f : u.profile.customFeeds) {
                f.id = nextFeedId++;
            }
        }
        readymade = Json.read(dir.resolve("readymadeprofiles.json"), new TypeToken<List<Readymade>>() {});
        tickers = Json.read(dir.resolve("tickers.json"), new TypeToken<TickerResponse>() {});
    }

    // ---- news lists ----

    synchronized List<NewApiNewsItem> list(Map<String, String> q, User user, boolean mine) {
        return page(filter(q, user, mine), q).stream().map(this::newsItem).collect(Collectors.toList());
    }

    synchronized SearchResult search(Map<String, String> q) {
        String text = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            throw new ApiError(400, "q is required");
        }
        List<String> words = Arrays.asList(text.split("\\s+"));
        List<Item> found = filter(q, null, false).stream()
                .filter(i -> words.stream().allMatch(w -> i.title.toLowerCase(Locale.ROOT).contains(w)))
                .collect(Collectors.toList());
        SearchResult result = new SearchResult();
        result.setNumberOfResults(found.size());
        result.setSearchItems(page(found, q).stream().map(this::searchItem).collect(Collectors.toList()));
        return result;
    }

    /** The 1, 3, 6, 12, 24 and 48 hour groups and the older rest, each its ten most voted or clicked. */
    synchronized List<MostVotedAndClicked> most(Map<String, String> q, User user, boolean byVotes) {
        List<Item> pool = filter(q, user, false).stream().filter(i -> !i.custom).collect(Collectors.toList());
        Comparator<Item> order = Comparator.<Item>comparingInt(i -> byVotes ? i.votes : i.clicks).reversed()
                .thenComparing(Comparator.comparingLong((Item i) -> i.timestamp).reversed());
        List<MostVotedAndClicked> groups = new ArrayList<>();
        // Each item falls in one group: newer than its hours and not newer than the group before.
        for (int g = 0; g <= GROUP_HOURS.length; g++) {
            long since = g < GROUP_HOURS.length ? now - GROUP_HOURS[g] * 3600L : Long.MIN_VALUE;
            long before = g > 0 ? now - GROUP_HOURS[g - 1] * 3600L : Long.MAX_VALUE;
            MostVotedAndClicked group = new MostVotedAndClicked();
            group.setItems(pool.stream().filter(i -> i.timestamp >= since && i.timestamp < before).sorted(order)
                    .limit(GROUP_SIZE).map(this::newsItem).collect(Collectors.toList()));
            groups.add(group);
        }
        return groups;
    }

    synchronized void vote(String id, Map<String, String> f) {
        Item item = item(id);
        String client = required(f, "client_token");
        String vote = required(f, "vote");
        if (!vote.equals("1") && !vote.equals("-1")) {
            throw new ApiError(400, "vote must be 1 or -1");
        }
        String special = f.getOrDefault("special", "");
        if (!special.isEmpty() && !Arrays.asList("not_working", "spam", "paywall").contains(special)) {
            throw new ApiError(400, "unknown special: " + special);
        }
        // One vote per client and kind (plain vote or a report); a repeat replaces the earlier one.
        Integer before = item.votesByClient.put(client + "|" + special, Integer.valueOf(vote));
        votesSent.add((id + " " + vote + " " + special).trim());
        item.votes += Integer.parseInt(vote) - (before == null ? 0 : before);
    }

    synchronized void click(String id, Map<String, String> f) {
        Item item = item(id);
        required(f, "client_token");
        item.clicks++;
        clicksSent.add(id);
    }

    private Item item(String id) {
        Item item = items.get(id);
        if (item == null) {
            throw new ApiError(404, "no such item: " + id);
        }
        return item;
    }

    /** Everything the params and the user's profile let through, newest first. */
    private List<Item> filter(Map<String, String> q, User user, boolean mine) {
        List<Item> pool = new ArrayList<>(items.values());
        if (user != null) {
            for (UserFeed uf : user.profile.customFeeds) {
                Feed feed = feeds.get(uf.url);
                if (feed != null) {
                    for (Item i : feed.items) {
                        pool.add(i.inCategory(uf.category));
                    }
                }
            }
        }
        Integer category = q.containsKey("category") ? number(q.get("category"), "category").intValue() : null;
        Set<String> tagFilter = q.containsKey("tags") ? new LinkedHashSet<>(Arrays.asList(q.get("tags").split(","))) : null;
        List<Integer> blacklisted = ids(q.get("blacklisted_categories"), "blacklisted_categories");
        Long max = q.containsKey("max_timestamp") ? number(q.get("max_timestamp"), "max_timestamp") : null;
        boolean featured = "true".equals(q.get("featured"));
        boolean important = "true".equals(q.get("important"));

        List<Item> out = new ArrayList<>();
        for (Item i : pool) {
            if (category != null && !inCategory(i, List.of(category))
                    || tagFilter != null && i.tags.stream().noneMatch(tagFilter::contains)
                    || inCategory(i, blacklisted)
                    || max != null && i.timestamp >= max
                    || featured && !i.featured
                    || important && !i.important) {
                continue;
            }
            if (user != null) {
                ProfileData p = user.profile;
                String title = i.title.toLowerCase(Locale.ROOT);
                if (inCategory(i, p.categoryBlacklist)
                        || !i.custom && p.sourceBlacklist.contains(i.source)
                        || hasTag(i, p.tagBlacklist)
                        || p.itemWordFilters.stream().anyMatch(w -> title.contains(w.toLowerCase(Locale.ROOT)))) {
                    continue;
                }
                // The user's own list: what the whitelists name, or everything when they name nothing.
                boolean anyWhitelist = !p.categoryWhitelist.isEmpty() || !p.tagWhitelist.isEmpty();
                if (mine && anyWhitelist && !i.custom && !inCategory(i, p.categoryWhitelist) && !hasTag(i, p.tagWhitelist)) {
                    continue;
                }
            }
            out.add(i);
        }
        out.sort(Comparator.comparingLong((Item i) -> i.timestamp).reversed());
        return out;
    }

    private List<Item> page(List<Item> list, Map<String, String> q) {
        int limit = q.containsKey("limit") ? number(q.get("limit"), "limit").intValue() : PAGE_SIZE;
        return list.subList(0, Math.min(Math.max(limit, 0), list.size()));
    }

    /** True when the item's category or its parent is one of ids. */
    private boolean inCategory(Item i, List<Integer> ids) {
        if (i.category == null) {
            return false;
        }
        Category c = categories.get(i.category);
        return ids.contains(i.category) || c != null && ids.contains(c.getParentId());
    }

    private boolean hasTag(Item i, List<Integer> tagIds) {
        return tagIds.stream().map(tags::get).anyMatch(t -> t != null && i.tags.contains(t.getTag()));
    }

    private NewApiNewsItem newsItem(Item i) {
        return fill(new NewApiNewsItem(), i);
    }

    private SearchItem searchItem(Item i) {
        return fill(new SearchItem(), i);
    }

    private <T extends NewApiNewsItem> T fill(T n, Item i) {
        n.setId(i.id);
        n.setTitle(i.title);
        n.setLink(i.link);
        n.setSource(i.sourceName);
        n.setCategory(categoryName(i.category));
        n.setTimestamp(i.timestamp);
        n.setClicks(i.clicks);
        n.setVotes(i.votes);
        n.setIsCustomItem(i.custom);
        return n;
    }

    private String categoryName(Integer id) {
        Category c = id == null ? null : categories.get(id);
        return c == null ? "" : c.getProperName();
    }

    // ---- catalogues ----

    synchronized List<Category> categories() {
        return new ArrayList<>(categories.values());
    }

    synchronized List<Source> sources() {
        return sources.values().stream().sorted(Comparator.comparing(Source::getName)).collect(Collectors.toList());
    }

    /** Tags of the items, most used in the last 48 hours first. */
    synchronized List<Tag> trendingTags() {
        Map<Tag, Long> recent = new LinkedHashMap<>();
        for (Tag t : tags.values()) {
            if (items.values().stream().anyMatch(i -> i.tags.contains(t.getTag()))) {
                recent.put(t, items.values().stream()
                        .filter(i -> i.tags.contains(t.getTag()) && i.timestamp >= now - TRENDING_HOURS * 3600L).count());
            }
        }
        return recent.entrySet().stream().sorted(Map.Entry.<Tag, Long>comparingByValue().reversed())
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    synchronized List<Profile> readymadeProfiles() {
        List<Profile> out = new ArrayList<>();
        for (Readymade r : readymade) {
            Profile p = emptyProfile();
            p.setId(r.id);
            p.setName(r.name);
            p.setPublic(true);
            p.setCategoryBlacklist(categoryList(r.categoryBlacklist));
            out.add(p);
        }
        return out;
    }

    synchronized TickerResponse tickers() {
        return tickers;
    }

    // ---- users ----

    synchronized String login(Map<String, String> f) {
        String username = required(f, "username");
        String password = required(f, "password");
        User u = userNamed(username);
        if (u == null || !u.password.equals(password)) {
            throw new ApiError(401, "wrong username or password");
        }
        if (!u.emailVerified) {
            throw new ApiError(403, "email not verified");
        }
        if (u.passwordResetRequired) {
            throw new ApiError(403, "password reset required");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        return token;
    }

    synchronized void requestPasswordReset(Map<String, String> f) {
        User u = userNamed(required(f, "username"));
        if (u == null) {
            throw new ApiError(404, "no such user");
        }
        passwordResets.add(u.username);
    }

    private User userNamed(String name) {
        return users.stream().filter(u -> u.username.equalsIgnoreCase(name) || u.email.equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    /** The user of the token, null without one; a token that isn't known is refused. */
    synchronized User user(String token, boolean required) {
        if (token == null || token.isEmpty()) {
            if (required) {
                throw new ApiError(401, "login required");
            }
            return null;
        }
        User u = tokens.get(token);
        if (u == null) {
            throw new ApiError(401, "invalid token");
        }
        return u;
    }

    synchronized com.garrevik.android.model.User userInfo(User u) {
        com.garrevik.android.model.User out = new com.garrevik.android.model.User();
        out.setName(u.name);
        out.setEmail(u.email);
        ProfileData d = u.profile;
        Profile p = emptyProfile();
        p.setId(u.id);
        p.setUserId(u.id);
        p.setName(u.name);
        p.setPublic(false);
        p.setCategoryWhitelist(categoryList(d.categoryWhitelist));
        p.setCategoryBlacklist(categoryList(d.categoryBlacklist));
        p.setSourceBlacklist(d.sourceBlacklist.stream().map(sources::get).collect(Collectors.toList()));
        p.setTagWhitelist(d.tagWhitelist.stream().map(tags::get).collect(Collectors.toList()));
        p.setTagBlacklist(d.tagBlacklist.stream().map(tags::get).collect(Collectors.toList()));
        p.setItemWordFilters(d.itemWordFilters.stream().map(w -> {
            ItemWordFilter filter = new ItemWordFilter();
            filter.setText(w);
            return filter;
        }).collect(Collectors.toList()));
        p.setCustomFeeds(d.customFeeds.stream().map(f -> {
            CustomFeed feed = new CustomFeed();
            feed.setId(f.id);
            feed.setUrl(f.url);
            feed.setCategory(f.category == null ? null : categories.get(f.category));
            return feed;
        }).collect(Collectors.toList()));
        out.setProfile(p);
        return out;
    }

    // ---- profile changes ----

    synchronized void categoryList(User u, boolean white, boolean add, Map<String, String> f) {
        Integer id = existing(categories, f, "category_id");
        List<Integer> list = white ? u.profile.categoryWhitelist : u.profile.categoryBlacklist;
        change(list, id, add);
        if (!white && add) {
            // The app drops a blacklisted category from its own copy of the whitelist, too.
            u.profile.categoryWhitelist.remove(id);
        }
    }

    synchronized void sourceBlacklist(User u, boolean add, Map<String, String> f) {
        change(u.profile.sourceBlacklist, existing(sources, f, "source_id"), add);
    }

    synchronized void tagWhitelist(User u, boolean add, Map<String, String> f) {
        change(u.profile.tagWhitelist, existing(tags, f, "tag_id"), add);
    }

    synchronized void wordFilter(User u, boolean add, Map<String, String> f) {
        String word = required(f, "filter").trim();
        List<String> filters = u.profile.itemWordFilters;
        if (add) {
            if (!filters.contains(word)) {
                filters.add(word);
            }
        } else if (!filters.remove(word)) {
            throw new ApiError(404, "no such word filter: " + word);
        }
    }

    synchronized void addFeed(User u, Map<String, String> f) {
        String url = required(f, "url").trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new ApiError(400, "url must be an http(s) address");
        }
        UserFeed feed = new UserFeed();
        feed.id = nextFeedId++;
        feed.url = url;
        u.profile.customFeeds.add(feed);
    }

    /** Sets the feed's category, or clears it when category_id is left out. */
    synchronized void updateFeed(User u, Map<String, String> f) {
        UserFeed feed = feed(u, f);
        feed.category = f.containsKey("category_id") ? existing(categories, f, "category_id") : null;
    }

    synchronized void deleteFeed(User u, Map<String, String> f) {
        u.profile.customFeeds.remove(feed(u, f));
    }

    private UserFeed feed(User u, Map<String, String> f) {
        long id = number(required(f, "feed_id"), "feed_id");
        return u.profile.customFeeds.stream().filter(x -> x.id == id).findFirst()
                .orElseThrow(() -> new ApiError(404, "no such feed: " + id));
    }

    synchronized void feedback(Map<String, String> f) {
        if (f.getOrDefault("message", "").trim().isEmpty()) {
            throw new ApiError(400, "message is required");
        }
        feedback.add(new LinkedHashMap<>(f));
    }

    synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    synchronized List<String> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    synchronized List<String> votes() {
        return new ArrayList<>(votesSent);
    }

    synchronized List<String> clicks() {
        return new ArrayList<>(clicksSent);
    }

    // ---- helpers ----

    private static void change(List<Integer> list, Integer id, boolean add) {
        if (add && !list.contains(id)) {
            list.add(id);
        } else if (!add) {
            list.remove(id);
        }
    }

    private static Integer existing(Map<Integer, ?> map, Map<String, String> f, String key) {
        Integer id = number(required(f, key), key).intValue();
        if (!map.containsKey(id)) {
            throw new ApiError(404, "unknown " + key + ": " + id);
        }
        return id;
    }

    private List<Category> categoryList(List<Integer> ids) {
        return ids.stream().map(categories::get).collect(Collectors.toList());
    }

    private static Profile emptyProfile() {
        Profile p = new Profile();
        p.setCategoryWhitelist(new ArrayList<>());
        p.setCategoryBlacklist(new ArrayList<>());
        p.setSourceBlacklist(new ArrayList<>());
        p.setTagWhitelist(new ArrayList<>());
        p.setTagBlacklist(new ArrayList<>());
        p.setItemWordFilters(new ArrayList<>());
        p.setCustomFeeds(new ArrayList<>());
        return p;
    }

    static String required(Map<String, String> f, String key) {
        String value = f.get(key);
        if (value == null || value.trim().isEmpty()) {
            throw new ApiError(400, key + " is required");
        }
        return value;
    }

    static Long number(String value, String key) {
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, key + " must be a number");
        }
    }

    private static List<Integer> ids(String value, String key) {
        List<Integer> out = new ArrayList<>();
        if (value != null) {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    out.add(number(part, key).intValue());
                }
            }
        }
        return out;
    }
}
