// Part of the news API stand-in (see NewsApiServer): an error answer, sent as a GenericError body.
package servers.news;

class ApiError extends RuntimeException {
    final int status;

    ApiError(int status, String message) {
        super(message);
        this.status = status;
    }
}
