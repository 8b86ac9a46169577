package games.dmg.spigotevents.delivery;

import games.dmg.spigotevents.outbox.StoredEvent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Posts each batch to the ingest service as one JSON array of CloudEvents.
 */
public final class IngestClient implements BatchSender {
    private final URI ingestUrl;
    private final Duration httpTimeout;
    private final HttpClient client;

    public IngestClient(URI ingestUrl, Duration httpTimeout) {
        this.ingestUrl = ingestUrl;
        this.httpTimeout = httpTimeout;
        this.client = HttpClient.newBuilder().connectTimeout(httpTimeout).build();
    }

    /**
     * True on a 2xx answer, false on any other status. An I/O failure propagates.
     */
    @Override
    public boolean send(List<StoredEvent> events) throws Exception {
        // Each payload is already a JSON object; the commas between them are the one byte per
        // event that OutboundEvent.byteSize counts.
        String body = events.stream()
                .map(StoredEvent::payload)
                .collect(Collectors.joining(",", "[", "]"));
        HttpRequest request = HttpRequest.newBuilder(ingestUrl)
                .timeout(httpTimeout)
                .header("Content-Type", "application/cloudevents-batch+json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        int status = client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
        return status >= 200 && status < 300;
    }
}
