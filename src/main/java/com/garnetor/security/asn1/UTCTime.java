package com.garnetor.security.asn1;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * An ASN.1 UTCTime, YYMMDDhhmmssZ, to the second.
 */
public class UTCTime extends Primitive {

    UTCTime() {
        tagNum = 23;
    }

    public UTCTime(Date date) {
        this();
        contents = format().format(date).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Returns the time, or null when the contents are not a UTCTime.
     */
    public Date getDate() {
        try {
            return format().parse(new String(contents, StandardCharsets.US_ASCII));
        } catch (ParseException e) {
            return null;
        }
    }

    private static SimpleDateFormat format() {
        // A new format each call, since SimpleDateFormat is not thread-safe. Two-digit years parse
        // to within 80 years before and 20 after now.
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        // UTC, so the literal Z holds.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }
}
