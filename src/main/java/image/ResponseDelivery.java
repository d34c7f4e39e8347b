package image;

/**
 * Hands answers to their requests on the calling thread. A cancelled request gets none, and a null
 * answer (an unusable cache entry) is skipped.
 */
public class ResponseDelivery {

    @SuppressWarnings("unchecked")
    public void postResponse(Request2<?> request, Response2<?> response) {
        if (request.isCanceled()) {
            request.finish("canceled-at-delivery");
            return;
        }
        if (response == null) {
            return;
        }
        Request2<Object> target = (Request2<Object>) request;
        if (response.isSuccess()) {
            target.deliverResponse(response.result);
        } else {
            target.deliverError(response.error);
        }
        if (response.intermediate) {
            request.addMarker("intermediate-response");
        } else {
            request.finish("done");
        }
    }
}
