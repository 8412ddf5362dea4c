/*
 * Schedule of a timed trigger: a list of date strings, empty by default, and a single time string.
 */
package kd.bos.nocode.ext.metadata.wf.info;

import java.util.ArrayList;
import java.util.List;

/**
 * 定时触发的日期和时间
 */
public class TriggerTime {

    private List<String> date = new ArrayList<>();
    private String time;

    public List<String> getDate() {
        return date;
    }

    public void setDate(List<String> date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
