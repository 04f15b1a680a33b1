package selmevia.calendar.backup.ics;

import static org.junit.Assert.assertEquals;
import static selmevia.calendar.backup.ics.CalendarTestSupport.ms;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import selmevia.calendar.backup.ics.ui.CalendarHelper;

/**
 * The date forms CalendarHelper.getTimeInMs reads, which the import stores and its duplicate
 * check compares: a date is UTC midnight, TZID;date[Ttime] is read in that zone, a date-time
 * with Z is UTC and one without it is local.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {
    final CalendarTestSupport t = new CalendarTestSupport();

    @After
    public void tearDown() {
        t.close();
    }

    @Test
    public void getTimeInMsReadsEachDateForm() {
        String[][] forms = {{"20240308", "2024-03-08T00:00", "UTC"}, {"Asia/Tokyo;20240308T090000", "2024-03-08T09:00", "Asia/Tokyo"},
                {"Asia/Tokyo;20240308", "2024-03-08T00:00", "Asia/Tokyo"}, {"20240308T090000Z", "2024-03-08T09:00", "UTC"},
                {"20240308T090000", "2024-03-08T09:00", "Europe/Berlin"}};
        for (String[] form : forms) {
            assertEquals(form[0], ms(form[1], form[2]), CalendarHelper.getTimeInMs(form[0]));
        }
    }
}
