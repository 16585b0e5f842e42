/*! welredor-script 1 */
/* The workspace script that the Welredor server stand-in serves to the SDK, which runs it in
 * Rhino. Each query counts (or sums a property of) the events that match it; once the total
 * reaches min, the user is in the query's segment and gets its reactions: segment ids per ad
 * platform ("dfp" for Ad Manager, "appnexus_adserver" for AppNexus). Every function takes JSON
 * strings and returns the query states as JSON. */
var queries = {
    sports: { name: "page_view", path: ["universal", "primaryCategory"], equals: "Urheilu", min: 2,
              reactions: { dfp: ["0042"], appnexus_adserver: ["007"] } },
    engaged: { name: "page_engagement", sum: "activeTime", min: 60000,
               reactions: { dfp: ["0100"], appnexus_adserver: ["0100"] } }
};
var states = {}, cache = [], data = {}, cacheLimit = 1000;

function valueAt(properties, path) {
    var value = properties;
    for (var i = 0; i < path.length && value != null; i++) value = value[path[i]];
    return value;
}

function apply(event) {
    for (var id in queries) {
        var query = queries[id], state = states[id];
        if (event.name != query.name || (query.path && valueAt(event.properties, query.path) != query.equals)) continue;
        state.state.total += query.sum ? Number(event.properties[query.sum]) || 0 : 1;
        state.result = state.state.total >= query.min;
        state.reactions = state.result ? query.reactions : {};
    }
    cache.push(event);
    if (cache.length > cacheLimit) cache.shift();
}

function result() {
    return JSON.stringify(states);
}

function init(statesJson, cachedJson, eventsJson, dataJson, limitJson) {
    states = JSON.parse(statesJson);
    for (var id in queries) {
        if (!states[id]) states[id] = { result: false, reactions: {}, state: { total: 0 } };
    }
    cache = JSON.parse(cachedJson);
    data = JSON.parse(dataJson);
    cacheLimit = JSON.parse(limitJson);
    JSON.parse(eventsJson).forEach(apply);
    return result();
}

function process(eventsJson) {
    JSON.parse(eventsJson).forEach(apply);
    return result();
}

function setData(dataJson) {
    data = JSON.parse(dataJson);
    return result();
}
