// AUTO-GENERATED FILE. DO NOT MODIFY.
//
// This class was written by hand in the form Apollo Android 2.5.14's code generator gives a query
// (the Gradle plugin can't run in this Maven build).
//
package com.garrevik.android;

import com.apollographql.apollo.api.Input;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ScalarTypeAdapters;
import com.apollographql.apollo.api.internal.InputFieldMarshaller;
import com.apollographql.apollo.api.internal.InputFieldWriter;
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer;
import com.apollographql.apollo.api.internal.QueryDocumentMinifier;
import com.apollographql.apollo.api.internal.ResponseFieldMapper;
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller;
import com.apollographql.apollo.api.internal.ResponseReader;
import com.apollographql.apollo.api.internal.ResponseWriter;
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;
import java.lang.Double;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

/**
 * Describes one GraphQL query that asks for the city and state at a latitude and longitude. The
 * query text, the variables and the field tables below must agree, because the response is read
 * back through those tables by field name.
 */
public final class GetPointLocationQuery implements Query<GetPointLocationQuery.Data, GetPointLocationQuery.Data, GetPointLocationQuery.Variables> {
  /**
   * Identifier the Apollo runtime can send instead of the query text when automatic persisted
   * queries are used; it belongs to QUERY_DOCUMENT and has to change whenever that text does.
   */
  public static final String OPERATION_ID = "d2667313923881ca323b0031ffc03427ffab721332b26bd12e7e67835e436007";

  /**
   * Whitespace is stripped so the request body stays compact. Every field selected here must also
   * appear in the $responseFields tables, or the mappers will not read it.
   */
  public static final String QUERY_DOCUMENT = QueryDocumentMinifier.minify(
    "query GetPointLocation($lat: Float, $lon: Float) {\n"
        + "  getPointLocation(lat: $lat, lon: $lon) {\n"
        + "    __typename\n"
        + "    location {\n"
        + "      __typename\n"
        + "      city\n"
        + "      state\n"
        + "    }\n"
        + "  }\n"
        + "}"
  );

  /**
   * A single shared instance, because the name never varies between query objects.
   */
  public static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "GetPointLocation";
    }
  };

  private final GetPointLocationQuery.Variables variables;

  /**
   * The Input wrappers themselves must be non-null. Input.absent() leaves a variable out of the
   * request, while a defined Input carrying null sends it with a null value.
   */
  public GetPointLocationQuery(Input<Double> lat, Input<Double> lon) {
    Utils.checkNotNull(lat, "lat == null");
    Utils.checkNotNull(lon, "lon == null");
    variables = new GetPointLocationQuery.Variables(lat, lon);
  }

  @Override
  public String operationId() {
    return OPERATION_ID;
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  /**
   * Data is both the parsed and the wrapped type, so no conversion is needed.
   */
  @Override
  public GetPointLocationQuery.Data wrapData(GetPointLocationQuery.Data data) {
    return data;
  }

  @Override
  public GetPointLocationQuery.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<GetPointLocationQuery.Data> responseFieldMapper() {
    // A fresh mapper per call; it builds its own child mappers for the nested objects.
    return new Data.Mapper();
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  @Override
  public Response<GetPointLocationQuery.Data> parse(final BufferedSource source,
      final ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    // All four parse overloads end here: ByteStrings are first wrapped in a Buffer, and a missing
    // adapter set falls back to ScalarTypeAdapters.DEFAULT.
    return SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters);
  }

  @Override
  public Response<GetPointLocationQuery.Data> parse(final ByteString byteString,
      final ScalarTypeAdapters scalarTypeAdapters) throws IOException {
    return parse(new Buffer().write(byteString), scalarTypeAdapters);
  }

  @Override
  public Response<GetPointLocationQuery.Data> parse(final BufferedSource source) throws
      IOException {
    return parse(source, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public Response<GetPointLocationQuery.Data> parse(final ByteString byteString) throws
      IOException {
    return parse(byteString, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public ByteString composeRequestBody(final ScalarTypeAdapters scalarTypeAdapters) {
    // With false and true, persisted queries are off and the full query text is sent each time;
    // the three-argument overload lets callers choose otherwise.
    return OperationRequestBodyComposer.compose(this, false, true, scalarTypeAdapters);
  }

  @Override
  public ByteString composeRequestBody() {
    return OperationRequestBodyComposer.compose(this, false, true, ScalarTypeAdapters.DEFAULT);
  }

  @Override
  public ByteString composeRequestBody(final boolean autoPersistQueries,
      final boolean withQueryDocument, final ScalarTypeAdapters scalarTypeAdapters) {
    // Passes both choices straight through, so with autoPersistQueries true and withQueryDocument
    // false only the operation id travels.
    return OperationRequestBodyComposer.compose(this, autoPersistQueries, withQueryDocument, scalarTypeAdapters);
  }

  public static final class Variables extends Operation.Variables {
    private final Input<Double> lat;

    private final Input<Double> lon;

    /**
     * Built once in the constructor and kept in insertion order, lat before lon. Being transient,
     * it is skipped by Java serialization.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    Variables(Input<Double> lat, Input<Double> lon) {
      this.lat = lat;
      this.lon = lon;
      // Only defined inputs get a key. So new GetPointLocationQuery(Input.fromNullable(60.1),
      // Input.absent()) yields the map {lat=60.1}.
      if (lat.defined) {
        this.valueMap.put("lat", lat.value);
      }
      if (lon.defined) {
        this.valueMap.put("lon", lon.value);
      }
    }

    public Input<Double> lat() {
      return lat;
    }

    public Input<Double> lon() {
      return lon;
    }

    @Override
    public Map<String, Object> valueMap() {
      // A read-only view of the live map, not a snapshot.
      return Collections.unmodifiableMap(valueMap);
    }

    /**
     * Writes exactly the keys valueMap holds, under the same defined checks, so the JSON variables
     * match the map.
     */
    @Override
    public InputFieldMarshaller marshaller() {
      return new InputFieldMarshaller() {
        @Override
        public void marshal(InputFieldWriter writer) throws IOException {
          if (lat.defined) {
            writer.writeDouble("lat", lat.value);
          }
          if (lon.defined) {
            writer.writeDouble("lon", lon.value);
          }
        }
      };
    }
  }

  /**
   * Data from the response after executing this GraphQL operation
   */
  public static class Data implements Operation.Data {
    /**
     * One nullable object field. Its arguments point to the variables lat and lon by name rather
     * than by value, so this static table serves every query instance.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("getPointLocation", "getPointLocation", new UnmodifiableMapBuilder<String, Object>(2)
      .put("lat", new UnmodifiableMapBuilder<String, Object>(2)
        .put("kind", "Variable")
        .put("variableName", "lat")
        .build())
      .put("lon", new UnmodifiableMapBuilder<String, Object>(2)
        .put("kind", "Variable")
        .put("variableName", "lon")
        .build())
      .build(), true, Collections.<ResponseField.Condition>emptyList())
    };

    /**
     * Null when the server returns no point for the coordinates; the field is declared nullable,
     * so callers must check for it.
     */
    final GetPointLocation getPointLocation;

    public Data(GetPointLocation getPointLocation) {
      this.getPointLocation = getPointLocation;
    }

    public GetPointLocation getPointLocation() {
      return this.getPointLocation;
    }

    @SuppressWarnings("unchecked")
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          // A null child is written as null; otherwise the child writes its own fields.
          writer.writeObject($responseFields[0], getPointLocation != null ? getPointLocation.marshaller() : null);
        }
      };
    }

    public static final class Mapper implements ResponseFieldMapper<Data> {
      final GetPointLocation.Mapper getPointLocationFieldMapper = new GetPointLocation.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // The anonymous reader hands the nested object to the child mapper, which reads __typename
        // and location from it.
        final GetPointLocation getPointLocation = reader.readObject($responseFields[0], new ResponseReader.ObjectReader<GetPointLocation>() {
          @Override
          public GetPointLocation read(ResponseReader reader) {
            return getPointLocationFieldMapper.map(reader);
          }
        });
        // Whatever readObject gave, including null, is stored without further checks.
        return new Data(getPointLocation);
      }
    }
  }

  public static class GetPointLocation {
    /**
     * The mapper and the marshaller address these fields by index (0 for __typename, 1 for
     * location), so their order must not change.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forObject("location", "location", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final Location location;

    public GetPointLocation(String __typename, Location location) {
      // __typename is required, so a response object without it fails here rather than later.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.location = location;
    }

    public String __typename() {
      return this.__typename;
    }

    public Location location() {
      return this.location;
    }

    @SuppressWarnings("unchecked")
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeObject($responseFields[1], location != null ? location.marshaller() : null);
        }
      };
    }

    public static final class Mapper implements ResponseFieldMapper<GetPointLocation> {
      final Location.Mapper locationFieldMapper = new Location.Mapper();

      @Override
      public GetPointLocation map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // A null location stays null, while a present one is read by the Location mapper.
        final Location location = reader.readObject($responseFields[1], new ResponseReader.ObjectReader<Location>() {
          @Override
          public Location read(ResponseReader reader) {
            return locationFieldMapper.map(reader);
          }
        });
        return new GetPointLocation(__typename, location);
      }
    }
  }

  public static class Location {
    /**
     * Only __typename is required; a point with no known city or state gives nulls in those
     * fields.
     */
    static final ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("city", "city", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("state", "state", null, true, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String city;

    final String state;

    public Location(String __typename, String city, String state) {
      // Same rule as GetPointLocation: a missing __typename fails here, while a null city or state
      // is allowed.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.city = city;
      this.state = state;
    }

    public String __typename() {
      return this.__typename;
    }

    public String city() {
      return this.city;
    }

    public String state() {
      return this.state;
    }

    @SuppressWarnings("unchecked")
    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeString($responseFields[1], city);
          writer.writeString($responseFields[2], state);
        }
      };
    }

    public static final class Mapper implements ResponseFieldMapper<Location> {
      @Override
      public Location map(ResponseReader reader) {
        // Fields are read by their index in $responseFields, in the same order the marshaller
        // writes them.
        final String __typename = reader.readString($responseFields[0]);
        final String city = reader.readString($responseFields[1]);
        final String state = reader.readString($responseFields[2]);
        return new Location(__typename, city, state);
      }
    }
  }
}
