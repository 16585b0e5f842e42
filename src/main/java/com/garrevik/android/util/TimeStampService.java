package com.garrevik.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Handles methods that does something with dates and/or time
 */
public class TimeStampService {

    /**
     * Used to find Headings if there aren't any on the list.
     * @param epochNow timestamp as epoch
     * @return String of which heading should be used.
     */
    public String WhatHeadingShouldBeUsed(long epochNow) {

        String headingName;

        // The current time in epoch seconds; all the thresholds below are in seconds.
        long currentEpoch = (new Date().getTime())/1000;
        long epochAmount = currentEpoch - epochNow;

        // Bands: 0–300 s, then up to 900, 1800, 3600, 7200, 18000 and 36000 s. For example, an
        // item 1000 s old gets "+ 15 minuuttia". Future timestamps give a negative age and also
        // fall here.
        if(epochAmount<=300)// tarvittaessa muutettava 300 tähän
        {
            headingName = "Juuri nyt";
        }
        else if(epochAmount>300 && epochAmount<=900)// tarvittaessa muutettava 900 tähän
        {
            headingName = "+ 5 minuuttia";
        }
        else if(epochAmount>900 && epochAmount<=1800)// tarvittaessa muutettava 1800 tähän
        {
            headingName = "+ 15 minuuttia";
        }
        else if(epochAmount>1800 && epochAmount<=3600)// tarvittaessa muutettava 3600 tähän
        {
            headingName = "+ 30 minuuttia";
        }
        else if(epochAmount>3600 && epochAmount<=7200)// tarvittaessa muutettava 7200 tähän
        {
            headingName = "+ 1 tuntia";
        }
        else if(epochAmount>7200 && epochAmount<=18000)// tarvittaessa muutettava 18000 tähän
        {
            headingName = "+ 2 tuntia";
        }
        else if(epochAmount>18000 && epochAmount<=36000)// tarvittaessa muutettava 36000 tähän
        {
            headingName = "+ 5 tuntia";
        }
        else
        {
            headingName = "+ 10 tuntia";
        }

        return headingName;
    }

    /**
     * Method checks if there needs to be a header between second items
     * @param currentHeading Current header that is used
     * @param epochNow starting used epoch time
     * @return returns the timestamp to find any difference
     */
    public String checkIfNeedsHeading(String currentHeading, long epochNow)
    {
        // Returns "" when the heading stays the same; an unknown current heading also gives "".
        String newHeading = "";

        long currentEpoch = (new Date().getTime())/1000;
        long epochDifference = currentEpoch - epochNow;

        // Throws if currentHeading is null. "+ 10 tuntia" has no case because it is the last band.
        switch (currentHeading) {
            case "Juuri nyt":
                // The new heading comes from the actual age and may skip several bands.
                if (epochDifference > 300) { //Tähän lukuunkin tarvittaessa
                    // muutos
                    newHeading = getHeadingByDifference(epochDifference);
                }
                break;
            case "+ 5 minuuttia":
                // This method uses strict '<' bounds in getHeadingByDifference, while
                // WhatHeadingShouldBeUsed uses '<=', so an age of exactly 900 s maps differently
                // in the two.
                if (epochDifference > 900) { //Tähän lukuunkin tarvittaessa
                    // muutos
                    newHeading = getHeadingByDifference(epochDifference);
                }
                break;
            case "+ 15 minuuttia":
                if (epochDifference > 1800) { //Tähän lukuunkin tarvittaessa
                    // muutos
                    newHeading = getHeadingByDifference(epochDifference);
                }
                break;
            case "+ 30 minuuttia":
                if (epochDifference > 3600) { //Tähän lukuunkin tarvittaessa
                    // muutos
                    newHeading = getHeadingByDifference(epochDifference);
                }
                break;
            case "+ 1 tuntia":
                if (epochDifference > 7200) { //Tähän lukuunkin tarvittaessa
                    // muutos
                    newHeading = getHeadingByDifference(epochDifference);
                }
                break;
            case "+ 2 tuntia":
                if (epochDifference > 18000) { //Tähän lukuunkin tarvittaessa
                    // muutos
                    newHeading = getHeadingByDifference(epochDifference);
                }
                break;
            case "+ 5 tuntia":
                if (epochDifference > 36000) { //Tähän lukuunkin tarvittaessa muutos
                    newHeading = getHeadingByDifference(epochDifference);
                }
                break;
        }

        return newHeading;
    }

    /**
     * Used if there is no static headings for some reason
     * @param currentHeading heading currently in use
     * @param dateOfFirst epoch time of the first day
     * @param dateTimeOfThis epoch time of the second day
     * @return returns if any heading text is needed
     */
    public String CheckHeadingNeed(String currentHeading, long dateOfFirst, long dateTimeOfThis)
    {
        String newHeading = "";

        // The difference is between two items, not relative to now.
        long epochDifference = dateTimeOfThis - dateOfFirst;

        switch (currentHeading) {
            case "Juuri nyt":
                // Each step moves forward by exactly one band, even if the gap covers several.
                if (epochDifference > 300) { //Tähän lukuunkin tarvittaessa
                    // muutos
                    newHeading = "+ 5 minuuttia";
                }
                break;
            case "+ 5 minuuttia":
                if (epochDifference > 900) { //Tähän lukuunkin tarvittaessa
                    // muutos
                    newHeading = "+ 15 minuuttia";
                }
                break;
            case "+ 15 minuuttia":
                if (epochDifference > 1800) { //Tähän lukuunkin tarvittaessa
                    // muutos
                    newHeading = "+ 30 minuuttia";
                }
                break;
            case "+ 30 minuuttia":
                if (epochDifference > 3600) { //Tähän lukuunkin tarvittaessa
                    // muutos
                    newHeading = "+ 1 tuntia";
                }
                break;
            case "+ 1 tuntia":
                if (epochDifference > 7200) { //Tähän lukuunkin tarvittaessa
                    // muutos
                    newHeading = "+ 2 tuntia";
                }
                break;
            case "+ 2 tuntia":
                if (epochDifference > 18000) { //Tähän lukuunkin tarvittaessa
                    // muutos
                    newHeading = "+ 5 tuntia";
                }
                break;
            case "+ 5 tuntia":
                if (epochDifference > 36000) { //Tähän lukuunkin tarvittaessa muutos
                    newHeading = "+ 10 tuntia";
                }
                break;
        }
        return newHeading;
    }

    /**
     * Returns the capitalized day name and the date
     * @param datetime
     * @return e.g. Maanantai 08.10
     */
    public String getDayAndDate(long datetime) {
        String day = getDay(datetime);
        String date = getDate(datetime);
        return day + " " + date;
    }

    /**
     * Returns the date
     * @param date
     * @return e.g. 08.10
     */
    private String getDate(long date) {
        // Uses the default locale and time zone; the input is in seconds, so it is multiplied to
        // milliseconds.
        SimpleDateFormat ft = new SimpleDateFormat("dd.MM");
        return ft.format(date * 1000);
    }

    /**
     * Returns the full day name
     * @param day
     * @return day name with a capitalized first letter
     */
    private String getDay(long day) {
        // The day name is in the device locale, unlike getDayFromDate, which always uses Finnish.
        SimpleDateFormat ft = new SimpleDateFormat("EEEE");
        String dateString = ft.format(day * 1000);

        // Uses the default locale for upper-casing.
        if (dateString.length() > 0) dateString =
                dateString.substring(0, 1).toUpperCase() + dateString.substring(1);

        return dateString;
    }

    /**
     * Only returns the dateString if they differ. Its used to put headings between the items in the
     * same category if the dateString/time is different
     * @param date1 Top element
     * @param date2 Bottom element
     * @return
     */
    public String getNewDayAndDateIfNeeded(long date1, long date2) {
        // Compares day and month only, so the same date in another year counts as equal.
        String date1String = getDate(date1);
        String date2String = getDate(date2);

        String returnString = "";

        if(!date1String.equals(date2String))
        {
            returnString = date2String;
        }

        return returnString;
    }

    /**
     * Method to check out the time of the timestamp
     * @param timestamp epoch time in long
     * @return time in the String
     */
    public String getTime(long timestamp) {
        // Uses the dot separator, unlike makeInfo, which uses a colon.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH.mm");
        return simpleDateFormat.format(timestamp * 1000);
    }

    /**
     * Method to separate date, month and year from date
     * @param date
     * @return Date in the style of "DD.MM"
     */
    public String convertDate(String date)
    {
        //1st we separate the year. After that we have date in a "MM-DD" format
        String subDate = date.substring(date.indexOf("-")+1);

        // Finally we just reformat the date so its easier to read in the format of "DD.MM"
        String finalDate = subDate.substring(subDate.indexOf("-") + 1) +"."+
                subDate.substring(0,subDate.indexOf("-"));

        // For example, "2017-12-13" becomes "13.12". Input without two dashes gives a wrong result
        // or throws.
        return finalDate;
    }

    /**
     * Generates the info-TextView from the input
     * @param providerName name of the provider e.g. "hs.fi"
     * @param categoryName the name of the category e.g. "uutiset kotimaa"
     * @param articleTime timestamp e.g. 1508224282
     * @param doReverseDate if true then format is "dd.MM HH:mm" otherwise "HH:mm"
     * @return generated string like "hs.fi (uutiset kotimaa), 15.10 11:14"
     */
    public String makeInfo(String providerName, String categoryName, Long articleTime, boolean doReverseDate){
        String finalString;

        SimpleDateFormat dateFormat;
        if(doReverseDate)
            dateFormat = new SimpleDateFormat("dd.MM HH:mm");
        else
            dateFormat = new SimpleDateFormat("HH:mm");

        // articleTime is in seconds; a null value throws when it is unboxed.
        String time = dateFormat.format(articleTime * 1000);
        finalString = providerName +" " +"(" +categoryName +"), " +time;
        return finalString;
    }

    /**
     * Generate the stat/votes text TextView from the input
     * @param clickedCount number of times article has clicked
     * @param votesCount sum of the votes of the article
     * @param isPromoted if element is promoted
     * @return generated string like "369/+3"
     */
    public String makeStats(Integer clickedCount, Integer votesCount, boolean isPromoted){
        String finalString;

        if(isPromoted){
            finalString = "";
        } else {
            // With zero or null votes only the click count is shown. A null clickedCount prints
            // "null".
            if(votesCount != null && votesCount != 0) {
                finalString = clickedCount + "/" + check(votesCount);
            }else {
                finalString = String.valueOf(clickedCount);
            }
        }

        return finalString;
    }

    /**
     * Adds a + character in front of positive vote values
     * @param scoreValue value of the votes received
     * @return checked amount of votes made
     */
    private String check(Integer scoreValue){
        String finalString;
        if(scoreValue > 0){
            finalString = "+"+scoreValue;
        } else {
            finalString = String.valueOf(scoreValue);
        }

        return finalString;
    }

    /**
     * Takes the date and time and returns just time
     * @param dateString date and time as String
     * @return time as String
     */
    public String getTimeFromTimeAndDate(String dateString)
    {
        // For example, "2017-10-15 11:14:00" gives "11:14". The string must end with HH:mm:ss.
        int startIndex = dateString.length() - 3 - 5; // HH:mm starts eight characters from the end

        return dateString.substring(startIndex, startIndex + 5);
    }


    /**
     * Returns the Finnish day name of a date
     * @param dateTo Date in the format of "yyyy-MM-dd"
     * @return Day as String
     */
    public String getDayFromDate(String dateTo)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date date = simpleDateFormat.parse(dateTo);
            // A Finnish day name is forced no matter what the device locale is.
            return new SimpleDateFormat("EEEE", new Locale("fi")).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Changes the date to <date>-<month>-<year>
     * @param unFormattedDate original date
     * @return date in the format of <date>-<month>-<year>
     */
    public String convertDateInDifferentFormat(String unFormattedDate)
    {
        // unFormattedDate format: 2017-12-13
        String year = unFormattedDate.substring(0,4);
        // The fixed offsets require exactly the "yyyy-MM-dd" layout; a shorter string throws.
        String month = unFormattedDate.substring(5,7);
        String date = unFormattedDate.substring(8,10);

        // We generate new date in the format of "date-month-year" e.g. 13-12-2017
        return date +"-" +month
                +"-"+year;
    }

    /**
     * Used to find what header should be used on time difference
     * @param epochDifference time difference
     * @return which heading should be used
     */
    private String getHeadingByDifference(long epochDifference)
    {
        String headingName = "";

        // The bounds here are exclusive, one second off from WhatHeadingShouldBeUsed at each edge.
        if(epochDifference<300)
        {
            headingName = "Juuri nyt";
        }
        else if(epochDifference<900)
        {
            headingName = "+ 5 minuuttia";
        }
        else if(epochDifference<1800)
        {
            headingName = "+ 15 minuuttia";
        }
        else if(epochDifference<3600)
        {
            headingName = "+ 30 minuuttia";
        }
        else if(epochDifference<7200)
        {
            headingName = "+ 1 tuntia";
        }
        else if(epochDifference<18000)
        {
            headingName = "+ 2 tuntia";
        }
        else if(epochDifference<36000)
        {
            headingName = "+ 5 tuntia";
        }
        else
        {
            headingName = "+ 10 tuntia";
        }

        return headingName;
    }
}
