// Stand-in for the host's business event handed to an event-service plug-in.
package kd.bos.bec.model;

public class KDBizEvent {

    private Long eventId;
    private String source;

    public KDBizEvent() {
    }

    public KDBizEvent(Long eventId, String source) {
        this.eventId = eventId;
        this.source = source;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
