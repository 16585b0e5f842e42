package com.garrevik.android.util;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The age headings and the info line that the news list puts on its rows. */
@RunWith(RobolectricTestRunner.class)
public class TimeStampServiceTest {

    private final TimeStampService service = new TimeStampService();

    private static long secondsAgo(long seconds) {
        return System.currentTimeMillis() / 1000 - seconds;
    }

    @Test
    public void headingsFollowTheItemsAge() {
        assertEquals("Juuri nyt", service.WhatHeadingShouldBeUsed(secondsAgo(60)));
        assertEquals("+ 15 minuuttia", service.WhatHeadingShouldBeUsed(secondsAgo(1000)));
        assertEquals("+ 10 tuntia", service.WhatHeadingShouldBeUsed(secondsAgo(40000)));
        // A later, older row gets a new heading only once it leaves the current band.
        assertEquals("", service.checkIfNeedsHeading("+ 15 minuuttia", secondsAgo(1700)));
        assertEquals("+ 1 tuntia", service.checkIfNeedsHeading("+ 15 minuuttia", secondsAgo(4000)));
    }

    @Test
    public void infoLineNamesSourceCategoryAndTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("hs.fi (kotimaa), 07:18", service.makeInfo("hs.fi", "kotimaa", 1508224682L, false));
        assertEquals("hs.fi (kotimaa), 17.10 07:18", service.makeInfo("hs.fi", "kotimaa", 1508224682L, true));
        assertEquals("369/+3", service.makeStats(369, 3, false));
    }
}
