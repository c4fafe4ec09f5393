/*
 * Keeps the current time and default zone from the no-argument constructor; toString goes through
 * toZonedDateTime so the offset is written, as +02:00 or as Z for zero.
 */
package net.obbebex.gameserver.util;

import java.time.format.DateTimeFormatter;
import java.util.GregorianCalendar;

/**
 * A calendar set to the time it was made, written in ISO 8601.
 */
public class Calendar extends GregorianCalendar
{
    private static final long serialVersionUID = 1L;

    @Override
    public String toString()
    {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(toZonedDateTime());
    }
}
