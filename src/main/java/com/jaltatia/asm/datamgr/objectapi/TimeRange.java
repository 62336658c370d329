/*
 * Describes a weekly window: seven day-of-week flags plus a start and a stop time of day. Callers
 * look up a day with a Calendar day constant and read the two times through getters. equals and
 * hashCode both cover all nine fields, so two ranges with the same days and times count as one in
 * hash-based collections. toString shifts the times to GMT before printing them.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.sql.Time;
import java.util.Calendar;

public class TimeRange {

    private final boolean includesSunday;

    private final boolean includesMonday;

    private final boolean includesTuesday;

    private final boolean includesWednesday;

    private final boolean includesThursday;

    private final boolean includesFriday;

    private final boolean includesSaturday;

    /**
     * Times of day as java.sql.Time, in milliseconds like any Date; toString assumes both are
     * non-null.
     */
    private final Time startTime;

    private final Time stopTime;

    public TimeRange(
            boolean includesSunday,
            boolean includesMonday,
            boolean includesTuesday,
            boolean includesWednesday,
            boolean includesThursday,
            boolean includesFriday,
            boolean includesSaturday,
            Time startTime,
            Time stopTime) {

        this.includesSunday = includesSunday;
        this.includesMonday = includesMonday;
        this.includesTuesday = includesTuesday;
        this.includesWednesday = includesWednesday;
        this.includesThursday = includesThursday;
        this.includesFriday = includesFriday;
        this.includesSaturday = includesSaturday;
        this.startTime = startTime;
        this.stopTime = stopTime;
    }

    /**
     * Expects a Calendar day constant (SUNDAY is 1 through SATURDAY 7); any other value, such as 0
     * or 8, falls through the switch and yields false.
     */
    public Boolean getIncludesDayOfWeek(int day) {

        // Each case returns a primitive boolean that is autoboxed into the Boolean result, so the
        // method never returns null.
        switch (day) {
            case Calendar.SUNDAY:
                return this.includesSunday;
            case Calendar.MONDAY:
                return this.includesMonday;
            case Calendar.TUESDAY:
                return this.includesTuesday;
            case Calendar.WEDNESDAY:
                return this.includesWednesday;
            case Calendar.THURSDAY:
                return this.includesThursday;
            case Calendar.FRIDAY:
                return this.includesFriday;
            case Calendar.SATURDAY:
                return this.includesSaturday;
        }

        return false;
    }

    public Time getStartTime() {
        return startTime;
    }

    public Time getStopTime() {
        return stopTime;
    }

    @Override
    public int hashCode() {
        // Classic 31-multiplier hash over the same nine fields that equals compares; 1231 and 1237
        // are the values Boolean.hashCode uses for true and false.
        final int prime = 31;
        int result = 1;
        result = prime * result + (includesFriday ? 1231 : 1237);
        result = prime * result + (includesMonday ? 1231 : 1237);
        result = prime * result + (includesSaturday ? 1231 : 1237);
        result = prime * result + (includesSunday ? 1231 : 1237);
        result = prime * result + (includesThursday ? 1231 : 1237);
        result = prime * result + (includesTuesday ? 1231 : 1237);
        result = prime * result + (includesWednesday ? 1231 : 1237);
        // A null time adds 0, matching the null-safe comparison in equals.
        result = prime * result + ((startTime == null) ? 0 : startTime.hashCode());
        result = prime * result + ((stopTime == null) ? 0 : stopTime.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals a TimeRange even with
        // identical fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TimeRange other = (TimeRange) obj;
        if (includesFriday != other.includesFriday) {
            return false;
        }
        if (includesMonday != other.includesMonday) {
            return false;
        }
        if (includesSaturday != other.includesSaturday) {
            return false;
        }
        if (includesSunday != other.includesSunday) {
            return false;
        }
        if (includesThursday != other.includesThursday) {
            return false;
        }
        if (includesTuesday != other.includesTuesday) {
            return false;
        }
        if (includesWednesday != other.includesWednesday) {
            return false;
        }
        // Two null start times count as equal; otherwise Time.equals compares the underlying
        // millisecond values.
        if (startTime == null) {
            if (other.startTime != null) {
                return false;
            }
        } else if (!startTime.equals(other.startTime)) {
            return false;
        }
        if (stopTime == null) {
            if (other.stopTime != null) {
                return false;
            }
        } else if (!stopTime.equals(other.stopTime)) {
            return false;
        }
        return true;
    }

    public String toString() {
        // convert to GMT time
        Calendar utc = Calendar.getInstance();
        // The zone and DST offsets of the current instant are subtracted, so Time.toString, which
        // prints in the local zone, shows the GMT wall time; e.g. at UTC+1 with no DST, a 09:00
        // local start is shifted back one hour and prints as 08:00. During summer time the DST
        // offset of today is used for every stored time.
        Time newStartTime = new Time(startTime.getTime() - utc.get(Calendar.ZONE_OFFSET) - utc.get(Calendar.DST_OFFSET));
        // The stop time is shifted by exactly the same two offsets as the start time, so the
        // printed interval keeps its length.
        Time newStopTime = new Time(stopTime.getTime() - utc.get(Calendar.ZONE_OFFSET) - utc.get(Calendar.DST_OFFSET));

        return new StringBuilder()
            .append("TimeRange[")
            .append("includesSunday: '").append(this.includesSunday).append("', ")
            .append("includesMonday: '").append(this.includesMonday).append("', ")
            .append("includesTuesday: '").append(this.includesTuesday).append("', ")
            .append("includesWednesday: '").append(this.includesWednesday).append("', ")
            .append("includesThursday: '").append(this.includesThursday).append("', ")
            .append("includesFriday: '").append(this.includesFriday).append("', ")
            .append("includesSaturday: '").append(this.includesSaturday).append("', ")
            .append("startTime: '").append(newStartTime).append("', ")
            .append("stopTime: '").append(newStopTime).append("']")
            .toString();
    }

}
