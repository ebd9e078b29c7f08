package ie.bradaria.daesu.puddle.utils;

/**
 * Turns a length of time in milliseconds (a duration, not a timestamp) into English words, in the
 * largest whole unit it holds, e.g. 300000 gives "5 minutes".
 */
public class TimeAgo {
    final static String TAG = "TimeAgo";

    private static final long SECOND_MILLIS = 1000L;
    private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;
    private static final long WEEK_MILLIS = 7 * DAY_MILLIS;
    private static final long MONTH_MILLIS = 30 * DAY_MILLIS;
    private static final long YEAR_MILLIS = 365 * DAY_MILLIS;

    /**
     * How long ago, for the time passed since something happened, e.g. "5 minutes ago" or
     * "2 days ago". Under a minute (or a negative time, from clock skew) gives "just now".
     */
    public static String toRelative(long millis) {
        if (millis < MINUTE_MILLIS) {
            return "just now";
        }
        return toDuration(millis) + " ago";
    }

    /**
     * The time still to come, e.g. "3 days" or "5 hours", to follow words like "due in". Under a
     * minute gives "less than a minute".
     */
    public static String toRelativeFuture(long millis) {
        if (millis < MINUTE_MILLIS) {
            return "less than a minute";
        }
        return toDuration(millis);
    }

    /**
     * Whole units, rounded down: 90 minutes gives "1 hour", 36 hours "1 day".
     */
    private static String toDuration(long millis) {
        if (millis >= YEAR_MILLIS) {
            return plural(millis / YEAR_MILLIS, "year");
        } else if (millis >= MONTH_MILLIS) {
            return plural(millis / MONTH_MILLIS, "month");
        } else if (millis >= WEEK_MILLIS) {
            return plural(millis / WEEK_MILLIS, "week");
        } else if (millis >= DAY_MILLIS) {
            return plural(millis / DAY_MILLIS, "day");
        } else if (millis >= HOUR_MILLIS) {
            return plural(millis / HOUR_MILLIS, "hour");
        } else {
            return plural(millis / MINUTE_MILLIS, "minute");
        }
    }

    private static String plural(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s");
    }
}
