/*
 * Holds one worker_events row as text, filled by DatabaseToolkit, with times already cut to hours
 * and minutes by the query.
 */
package app;

public class WorkerEvent {

    private String title;
    private String date;
    private String startTime;
    private String endTime;

    public WorkerEvent(String title, String date, String startTime, String endTime) {
        this.title = title;
        this.date = date;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getTitle() {
        return title;
    }

    // yyyy-MM-dd
    public String getDate() {
        return date;
    }

    // HH:mm
    public String getStartTime() {
        return startTime;
    }

    /**
     * In the same HH:mm form as the start time.
     */
    public String getEndTime() {
        return endTime;
    }
}
