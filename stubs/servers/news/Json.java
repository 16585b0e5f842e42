// Part of the news API stand-in (see NewsApiServer): reads the data files and writes answers with
// Gson, keeping only the @Expose fields of the app's models (classes without any, such as
// tv.TvChannel, keep all their fields).
package servers.news;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

final class Json {
    static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(Expose.class) == null && Arrays.stream(f.getDeclaringClass().getDeclaredFields())
                    .anyMatch(x -> x.isAnnotationPresent(Expose.class));
        }

        @Override
        public boolean shouldSkipClass(Class<?> c) {
            return false;
        }
    }).create();

    private static final Gson READER = new Gson();

    private Json() {
    }

    static <T> T read(Path file, TypeToken<?> type) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return READER.fromJson(r, type.getType());
        }
    }
}
