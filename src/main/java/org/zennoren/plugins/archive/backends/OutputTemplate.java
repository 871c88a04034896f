/*
 * Expands ${name} placeholders in an output path template with the parts of one creation time. The
 * constructor computes the six values once, so an instance formats any template for that time;
 * isValid should pass before format is used.
 */
package org.zennoren.plugins.archive.backends;

import com.google.common.collect.ImmutableMap;
import com.google.inject.assistedinject.Assisted;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Formats an output path template with the archive's creation date: ${year}, ${month}, ${day},
 * ${hour}, ${minute} and ${second}, in UTC and zero padded.
 */
public class OutputTemplate {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)}");

    private final Map<String, String> values;

    public interface Factory {
        OutputTemplate create(String archiveId, DateTime creationDate);
    }

    @Inject
    public OutputTemplate(@Assisted String archiveId, @Assisted DateTime creationDate) {
        // Converting to UTC first can move a creation time given in another zone to a different
        // hour or day; padding turns month 3 into 03 and year 987 into 0987.
        final DateTime date = creationDate.withZone(DateTimeZone.UTC);
        this.values = ImmutableMap.<String, String>builder()
                .put("year", String.format(Locale.ENGLISH, "%04d", date.getYear()))
                .put("month", String.format(Locale.ENGLISH, "%02d", date.getMonthOfYear()))
                .put("day", String.format(Locale.ENGLISH, "%02d", date.getDayOfMonth()))
                .put("hour", String.format(Locale.ENGLISH, "%02d", date.getHourOfDay()))
                .put("minute", String.format(Locale.ENGLISH, "%02d", date.getMinuteOfHour()))
                .put("second", String.format(Locale.ENGLISH, "%02d", date.getSecondOfMinute()))
                .build();
    }

    /**
     * Valid when every "${" is closed and names a known placeholder.
     */
    public boolean isValid(String template) {
        final Matcher matcher = PLACEHOLDER.matcher(template);
        int placeholders = 0;
        while (matcher.find()) {
            if (!values.containsKey(matcher.group(1))) {
                return false;
            }
            placeholders++;
        }
        // Counting every "${" catches unclosed ones the pattern skips: in "/a/${year}/${mon" one
        // placeholder matches but the split gives three parts, so 1 != 2 and the template is
        // invalid; an empty template is valid.
        return placeholders == template.split("\\$\\{", -1).length - 1;
    }

    public String format(String template) {
        // Needs only known names, as isValid ensures, since replaceAll fails on a null
        // replacement.
        return PLACEHOLDER.matcher(template).replaceAll(match -> values.get(match.group(1)));
    }
}
